/*
 * Tests the caching external-settings repository over a d and an e created per test instance, with
 * events recording every listener callback. Most tests write or read through the cache, then
 * change the stores behind its back and read again. A stale value then proves a cache hit, and a
 * fresh one proves a store read. The flag passed to cache is what the anonymous t returns. With
 * false, state reads go back to the store each time. instancePart gives the builder shape the
 * cache reads into.
 */
package com.e1c.g5rt.server.appmanager.repo.cache.internal;

import static com.e1c.g5rt.server.appmanager.repo.cache.internal.Fixtures.ID;
import static com.e1c.g5rt.server.appmanager.repo.cache.internal.Fixtures.builder;
import static com.e1c.g5rt.server.appmanager.repo.cache.internal.Fixtures.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationErrorMessage;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStorage;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings.StatefulApplicationSettingsBuilder;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.external.d;
import com.e1c.g5rt.server.appmanager.repo.external.e;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CachingApplicationExternalSettingsRepositoryTest {
    /**
     * All constants use ID, so every state write in a test hits the same application unless
     * another id is given.
     */
    private static final ApplicationState RUNNING = new ApplicationState(ID, ApplicationStateType.RUNNING);
    private static final ApplicationState STOPPED = new ApplicationState(ID, ApplicationStateType.STOPPED);
    private static final ApplicationErrorMessage FAILED = new ApplicationErrorMessage("failed");
    private static final Version V1 = new Version("1");

    private final e states = new e();
    private final d store = new d(states);
    private final Fixtures.Events events = new Fixtures.Events();
    /**
     * Field initialisers run in order, so states and store exist before this line; the default
     * cache's t returns true.
     */
    private final CachingApplicationExternalSettingsRepository cache = cache(store, true);

    /**
     * Builds a cache over the given settings store and the shared states, with an anonymous
     * subclass whose t returns available for any id. It then hands events to the cache through a,
     * which the events.heard assertions rely on.
     */
    private CachingApplicationExternalSettingsRepository cache(d settingsStore, boolean available) {
        CachingApplicationExternalSettingsRepository cache = new CachingApplicationExternalSettingsRepository(
                settingsStore, states, new com.e1c.g5rt.server.appmanager.repo.external.internal.e() {
                    @Override
                    public boolean t(G5ApplicationId applicationId) {
                        return available;
                    }
                });
        cache.a(events);
        return cache;
    }

    /** A builder of {@link #ID} with the instance part only, as the instance cache gives it. */
    private static ApplicationSettingsBuilder<?> instancePart() {
        // With a null display name and the external version cleared, only the instance fields are
        // left: /one, database db-1 and instance version 1.
        return builder("/one", null).setExternalVersion(null);
    }

    @Test
    void writeSettingsStoresTheExternalPartAndKeepsStateAndErrorMessage() {
        // The state is written before the settings, so the assertions check that the later
        // settings write keeps the cached state and error message.
        cache.write(RUNNING, FAILED, V1);
        cache.write(settings("/one", "One"));

        ApplicationSettingsBuilder<?> stored = instancePart();
        // Reading the store directly shows that the write reached the store, not only the cache.
        store.a(stored);
        assertEquals("One", stored.getDisplayName());
        assertEquals(ApplicationStateType.RUNNING, cache.readCachedState(ID));
        assertEquals(FAILED, cache.getCachedErrorMessage(ID));
        // One callback per write, in write order.
        assertEquals(List.of("state app-1 RUNNING", "settings app-1 /one"), events.heard);
    }

    @Test
    void writeStoragesStoresAndCachesThem() {
        ApplicationStorage storage = new ApplicationStorage(UUID.randomUUID(), 1);
        cache.write(settings("/one", "One"));
        // Version 3 and the storage's own id as default replace the version 2 written with the
        // settings.
        cache.write(ID, new Version("3"), storage.getId(), List.of(storage));

        ApplicationSettingsBuilder<?> stored = instancePart();
        store.a(stored);
        ApplicationSettingsBuilder<?> cached = instancePart();
        cache.read(cached);
        // Both the store copy and the cached copy must show the new version, the default storage
        // and the storage list.
        for (ApplicationSettingsBuilder<?> filled : List.of(stored, cached)) {
            assertEquals(new Version("3"), filled.getExternalVersion());
            assertEquals(storage.getId(), filled.getDefaultStorageId());
            assertEquals(List.of(storage), List.copyOf(filled.getStorages().values()));
        }
    }

    @Test
    void readFillsFromTheStoreOnceThenFromTheCache() {
        store.a(settings("/one", "One"));

        ApplicationSettingsBuilder<?> first = instancePart();
        cache.read(first);
        // The store is changed behind the cache; the second read still giving One proves it was
        // served from memory.
        store.a(settings("/one", "Two"));
        ApplicationSettingsBuilder<?> second = instancePart();
        cache.read(second);

        assertEquals("One", first.getDisplayName());
        assertEquals("One", second.getDisplayName());
        // The load from the store gives one settings callback, on the first read only.
        assertEquals(List.of("settings app-1 /one"), events.heard);
    }

    @Test
    void readRefusesABuilderWithoutInstancePartAndSendsOneWithoutIdToTheStoreAlone() {
        store.a(settings("/one", "One"));
        // A builder with an id but no instance part is rejected with IllegalArgumentException.
        // Afterwards getCachedErrorMessage still throws IllegalStateException, as it does for an
        // id never loaded.
        assertThrows(IllegalArgumentException.class,
                () -> cache.read(DefaultApplicationSettings.builder().setApplicationId(ID)));
        assertThrows(IllegalStateException.class, () -> cache.getCachedErrorMessage(ID));

        AtomicInteger storeReads = new AtomicInteger();
        // A counting subclass of d shows that a builder without an id is read from the store
        // exactly once and produces no callback.
        CachingApplicationExternalSettingsRepository counted = cache(new d(states) {
            @Override
            public void a(ApplicationSettingsBuilder<?> builder) {
                storeReads.incrementAndGet();
                super.a(builder);
            }
        }, true);
        counted.read(DefaultApplicationSettings.builder().setPublicationUri("/one"));
        assertEquals(1, storeReads.get());
        assertTrue(events.heard.isEmpty());
    }

    @Test
    void statefulReadFillsSettingsStateAndErrorMessageFromTheStoreOnceThenFromTheCache() {
        store.a(settings("/one", "One"));
        // The first stateful read loads RUNNING and FAILED; then the store is set to STOPPED with
        // no message behind the cache.
        states.a(RUNNING, null, FAILED, V1);
        cache.read(new StatefulApplicationSettingsBuilder(instancePart()));
        states.a(STOPPED, null, null, V1);

        StatefulApplicationSettingsBuilder stateful = new StatefulApplicationSettingsBuilder(instancePart());
        // The second read must give the values cached by the first read, not the store's STOPPED.
        cache.read(stateful);

        assertEquals("One", stateful.getSettingsBuilder().getDisplayName());
        assertEquals(ApplicationStateType.RUNNING, stateful.getStateType());
        assertEquals(FAILED, stateful.getErrorMessage());
    }

    @Test
    void stateWritesStoreAndCache() {
        // Each of the three state-write overloads is checked against the state store right after
        // it runs.
        cache.write(RUNNING, V1);
        assertEquals(RUNNING, states.b(ID).orElseThrow());
        cache.write(STOPPED, V1, new ApplicationDatabaseSettings("db-2"));
        assertEquals(STOPPED, states.b(ID).orElseThrow());
        // The overload with an error message stores it as well as caching it.
        cache.write(RUNNING, FAILED, V1);

        assertEquals(FAILED, states.c(ID).orElseThrow());
        assertEquals(ApplicationStateType.RUNNING, cache.readCachedState(ID));
        assertEquals(FAILED, cache.getCachedErrorMessage(ID));
    }

    @Test
    void listenersHearOnlyOfAChangedState() {
        // Writing RUNNING twice gives one callback, and STOPPED gives a second. The error message
        // does not appear in the callback.
        cache.write(RUNNING, V1);
        cache.write(RUNNING, V1);
        cache.write(STOPPED, FAILED, V1);

        assertEquals(List.of("state app-1 RUNNING", "state app-1 STOPPED"), events.heard);
    }

    @Test
    void readStateLoadsFromTheStoreOnceThenServesTheCache() {
        states.a(RUNNING, null, V1);
        assertEquals(RUNNING, cache.readState(ID).orElseThrow());
        states.a(STOPPED, null, V1);
        assertEquals(RUNNING, cache.readState(ID).orElseThrow());
        // An unknown id gives an empty Optional rather than null or an exception.
        assertTrue(cache.readState(new G5ApplicationId("unknown")).isEmpty());
    }

    @Test
    void readStateAndStatefulReadGoBackToTheStoreWhenTheCacheIsNotTrusted() {
        // With the flag false, readState and the stateful read both go to the state store each
        // time, so the STOPPED and then RUNNING written behind the cache are seen.
        CachingApplicationExternalSettingsRepository untrusted = cache(store, false);
        states.a(RUNNING, null, V1);
        untrusted.readState(ID);
        states.a(STOPPED, null, V1);
        assertEquals(STOPPED, untrusted.readState(ID).orElseThrow());

        untrusted.read(new StatefulApplicationSettingsBuilder(instancePart()));
        states.a(RUNNING, null, V1);
        StatefulApplicationSettingsBuilder stateful = new StatefulApplicationSettingsBuilder(instancePart());
        untrusted.read(stateful);
        assertEquals(ApplicationStateType.RUNNING, stateful.getStateType());
    }

    @Test
    void readErrorMessageLoadsFromTheStore() {
        states.a(RUNNING, null, FAILED, V1);

        assertEquals(FAILED, cache.readErrorMessage(ID).orElseThrow());
        // An id with nothing in the store gives an empty Optional.
        assertTrue(cache.readErrorMessage(new G5ApplicationId("unknown")).isEmpty());
    }

    @Test
    void cachedReadsNeverReadTheStore() {
        states.a(RUNNING, null, FAILED, V1);

        // Before any loading read, readCachedState gives null and getCachedErrorMessage throws,
        // even though the store holds a state. After readState, the cached state is there.
        assertNull(cache.readCachedState(ID));
        assertThrows(IllegalStateException.class, () -> cache.getCachedErrorMessage(ID));
        cache.readState(ID);
        assertEquals(ApplicationStateType.RUNNING, cache.readCachedState(ID));
    }

    @Test
    void deleteClearsStoreAndCacheAndTellsListeners() {
        cache.write(settings("/one", "One"));
        cache.write(RUNNING, V1);
        // Callbacks from the setup writes are dropped, so only the delete's callback is asserted.
        events.heard.clear();

        cache.delete(ID);

        assertTrue(states.b(ID).isEmpty());
        assertNull(cache.readCachedState(ID));
        ApplicationSettingsBuilder<?> stored = instancePart();
        store.a(stored);
        // A null display name shows the external settings were removed from the store too.
        assertNull(stored.getDisplayName());
        assertEquals(List.of("deleted app-1"), events.heard);

        // A second delete, with nothing cached and the state written straight to the store, still
        // clears the store.
        states.a(RUNNING, null, V1);
        cache.delete(ID);
        assertTrue(states.b(ID).isEmpty());
    }

    @Test
    void readAfterAStateWriteFillsFromTheStoreAndKeepsTheState() {
        store.a(settings("/one", "One"));
        // The state write caches a state without settings; the read must still fill the settings
        // from the store and keep that state.
        cache.write(RUNNING, V1);

        ApplicationSettingsBuilder<?> filled = instancePart();
        cache.read(filled);

        assertEquals("One", filled.getDisplayName());
        assertEquals(ApplicationStateType.RUNNING, cache.readCachedState(ID));
    }

    @Test
    void readStateKeepsTheCachedExternalVersion() {
        // The settings write caches external version 2, and loading the state afterwards must not
        // replace it.
        cache.write(settings("/one", "One"));
        states.a(RUNNING, null, V1);
        cache.readState(ID);

        ApplicationSettingsBuilder<?> filled = instancePart();
        cache.read(filled);
        assertEquals(new Version("2"), filled.getExternalVersion());
    }
}
