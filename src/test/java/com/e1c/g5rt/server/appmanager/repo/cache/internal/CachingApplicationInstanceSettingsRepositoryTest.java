/*
 * Tests the instance-settings cache over an a and an external cache built from d, e and
 * internal.e, all created per test instance, with the listener registered in the constructor.
 * Tests write through the cache and check the store, or change the store directly and check that
 * the cache still answers from memory. The external cache is kept in a field so the delete test
 * can check that deleting instance settings also clears the state it cached.
 */
package com.e1c.g5rt.server.appmanager.repo.cache.internal;

import static com.e1c.g5rt.server.appmanager.repo.cache.internal.Fixtures.ID;
import static com.e1c.g5rt.server.appmanager.repo.cache.internal.Fixtures.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.external.d;
import com.e1c.g5rt.server.appmanager.repo.external.e;
import com.e1c.g5rt.server.appmanager.repo.instance.application.internal.a;

import java.util.List;

import org.junit.jupiter.api.Test;

class CachingApplicationInstanceSettingsRepositoryTest {
    private final a store = new a();
    private final e states = new e();
    private final CachingApplicationExternalSettingsRepository external = new CachingApplicationExternalSettingsRepository(
            new d(states), states, new com.e1c.g5rt.server.appmanager.repo.external.internal.e());
    private final CachingApplicationInstanceSettingsRepository cache =
            new CachingApplicationInstanceSettingsRepository(store, external);
    private final Fixtures.Events events = new Fixtures.Events();

    /**
     * JUnit creates a new instance for each test method, so the listener is registered afresh and
     * heard starts empty every time.
     */
    CachingApplicationInstanceSettingsRepositoryTest() {
        cache.a(events);
    }

    @Test
    void writeStoresCachesAndAnnounces() {
        cache.write(settings("/one", "One"));

        // store.read shows the write reached the store, and readCached shows the cache holds the
        // settings too.
        assertEquals("/one", store.read(ID).orElseThrow().getPublicationUri());
        assertEquals("/one", cache.readCached(ID).getPublicationUri());
        assertEquals(List.of("settings app-1 /one"), events.heard);
    }

    @Test
    void rewritingIdenticalSettingsIsSilentAndAChangeIsHeard() {
        // Identical settings written twice give one callback; the changed URI gives a second.
        cache.write(settings("/one", "One"));
        cache.write(settings("/one", "One"));
        cache.write(settings("/two", "One"));

        assertEquals(List.of("settings app-1 /one", "settings app-1 /two"), events.heard);
    }

    @Test
    void readLoadsFromTheStoreOnceThenServesTheCache() {
        store.write(settings("/one", "One"));

        assertEquals("/one", cache.read(ID).orElseThrow().getPublicationUri());
        // The store is changed behind the cache; still getting /one shows the cached copy. The
        // load itself produced the one callback.
        store.write(settings("/two", "One"));
        assertEquals("/one", cache.read(ID).orElseThrow().getPublicationUri());
        assertEquals(List.of("settings app-1 /one"), events.heard);
        // An unknown id gives an empty Optional.
        assertTrue(cache.read(new G5ApplicationId("unknown")).isEmpty());
    }

    @Test
    void listLoadsTheTypesOnceThenServesTheCache() {
        store.write(settings("/one", "One"));
        store.write(EmbeddedApplicationSettings.builder().setEmbeddedProjectVersion("3")
                .setApplicationId(new G5ApplicationId("app-2")).setPublicationUri("/two")
                .setInstanceVersion(new Version("1")).build());

        // app-2 is embedded, so only /one is of type DEFAULT. After the store delete, the second
        // list still has /one, which shows the type list is served from the cache.
        List<ApplicationSettingsBuilder<?>> first = cache.list(ApplicationType.DEFAULT);
        store.delete(ID);
        List<ApplicationSettingsBuilder<?>> second = cache.list(ApplicationType.DEFAULT);

        assertEquals(List.of("/one"), first.stream().map(ApplicationSettingsBuilder::getPublicationUri).toList());
        assertEquals(List.of("/one"), second.stream().map(ApplicationSettingsBuilder::getPublicationUri).toList());
    }

    @Test
    void deleteClearsStoreCacheAndExternalCacheAndTellsListeners() {
        cache.write(settings("/one", "One"));
        // A state is cached in the external cache first, so the delete's effect on it can be
        // checked.
        external.write(new ApplicationState(ID, ApplicationStateType.RUNNING), new Version("2"),
                new ApplicationDatabaseSettings("db-1"));
        events.heard.clear();

        cache.delete(ID);

        assertTrue(store.read(ID).isEmpty());
        assertNull(cache.readCached(ID));
        assertNull(external.readCachedState(ID));
        assertEquals(List.of("deleted app-1"), events.heard);

        // With nothing cached, delete still removes settings written straight to the store.
        store.write(settings("/one", "One"));
        cache.delete(ID);
        assertTrue(store.read(ID).isEmpty());
    }

    @Test
    void existsWithPublicationUriAsksTheStore() {
        cache.write(settings("/one", "One"));

        assertTrue(cache.existsWithPublicationUri("/one"));
        assertFalse(cache.existsWithPublicationUri("/two"));
    }

    @Test
    void readCachedNeverReadsTheStore() {
        store.write(settings("/one", "One"));

        // Before read loads the store, readCached gives null, not an empty Optional.
        assertNull(cache.readCached(ID));
        cache.read(ID);
        assertNotNull(cache.readCached(ID));
    }
}
