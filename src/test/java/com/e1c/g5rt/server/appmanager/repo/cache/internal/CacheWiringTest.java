/*
 * Checks that a context built from the same five registered beans plus the scanned cache package
 * yields all three caching repositories under their bean names. It also checks that the instance
 * cache is wired to the same external cache the context exposes: a delete through the instance
 * cache clears a state written through the external one. The getBean for the user-list cache has
 * no assertion; it passes as long as that bean exists, since getBean throws otherwise.
 */
package com.e1c.g5rt.server.appmanager.repo.cache.internal;

import static com.e1c.g5rt.server.appmanager.repo.cache.internal.Fixtures.ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.server.appmanager.repo.external.c;
import com.e1c.g5rt.server.appmanager.repo.external.d;
import com.e1c.g5rt.server.appmanager.repo.external.e;
import com.e1c.g5rt.server.appmanager.repo.instance.application.internal.a;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class CacheWiringTest {

    @Test
    void contextMakesTheThreeServicesAndHandsTheExternalCacheToTheInstanceCache() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.registerBean("instanceSettingsStore", a.class);
            context.registerBean("userListStore", c.class);
            context.registerBean("stateStore", e.class);
            context.registerBean("externalSettingsStore", d.class);
            context.registerBean("availabilityManager", com.e1c.g5rt.server.appmanager.repo.external.internal.e.class);
            context.scan("com.e1c.g5rt.server.appmanager.repo.cache.internal");
            context.refresh();

            CachingApplicationExternalSettingsRepository external = context.getBean(
                    "AppManager.CachingApplicationExternalSettingsRepository", CachingApplicationExternalSettingsRepository.class);
            context.getBean("AppManager.CachingApplicationUserListRepository", CachingApplicationExternalUserListRepository.class);
            // A RUNNING state is cached first, so the null after the delete proves the delete
            // cleared it.
            external.write(new ApplicationState(ID, ApplicationStateType.RUNNING), new Version("1"));
            assertEquals(ApplicationStateType.RUNNING, external.readCachedState(ID));

            // The delete goes through the instance cache only. The null afterwards holds only if
            // that cache shares the external cache bean fetched above.
            context.getBean("AppManager.CachingApplicationInstanceSettingsRepository",
                    CachingApplicationInstanceSettingsRepository.class).delete(ID);
            assertNull(external.readCachedState(ID));
        }
    }
}
