/*
 * Tests the user-list cache over a c built fresh for each test, using three lists of ID: first and
 * third are flagged true, second false. Store contents are read through f to check that each write
 * reached the store as well as the cache. Some tests fill the store directly to check what the
 * cache loads or acts on.
 */
package com.e1c.g5rt.server.appmanager.repo.cache.internal;

import static com.e1c.g5rt.server.appmanager.repo.cache.internal.Fixtures.ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalUserListRepository.ApplicationUserListInfo;
import com.e1c.g5rt.server.appmanager.repo.external.c;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CachingApplicationExternalUserListRepositoryTest {
    private final AppUserList first = new AppUserList(ID, UUID.randomUUID(), true);
    private final AppUserList second = new AppUserList(ID, UUID.randomUUID(), false);
    private final AppUserList third = new AppUserList(ID, UUID.randomUUID(), true);

    private final c store = new c();
    private final CachingApplicationExternalUserListRepository cache = new CachingApplicationExternalUserListRepository(store);

    @Test
    void registerStoresAndCachesOneOrMany() {
        cache.register(first);
        cache.register(List.of(second, third));

        assertEquals(List.of(first, second, third), store.f(ID));
        // The cache is compared as a set, so only membership is checked there, while the store is
        // expected to keep registration order.
        assertEquals(Set.of(first, second, third), Set.copyOf(cache.getCachedUserLists(ID)));
    }

    @Test
    void updateStoresAndCaches() {
        cache.register(second);
        // Same user-list id with the flag set to true replaces the entry rather than adding one.
        AppUserList madeDefault = new AppUserList(ID, second.userListId(), true);
        cache.update(madeDefault);

        assertEquals(List.of(madeDefault), store.f(ID));
        assertEquals(madeDefault, cache.getDefaultUserList(ID));
        // Updating back to false leaves no list flagged true, so there is no default.
        cache.update(second);
        assertNull(cache.getDefaultUserList(ID));
    }

    @Test
    void removingTheDefaultMakesAnotherDefaultTheDefaultOrNone() {
        cache.register(List.of(first, second, third));

        // With first and third both flagged, removing third leaves first as the default. Removing
        // first then leaves only second, which is flagged false, so there is no default.
        cache.remove(third);
        assertEquals(first, cache.getDefaultUserList(ID));
        cache.remove(first);
        assertNull(cache.getDefaultUserList(ID));
        assertEquals(List.of(second), store.f(ID));
        assertEquals(List.of(second), cache.getUserLists(ID));
    }

    @Test
    void clearEmptiesStoreAndCache() {
        cache.register(List.of(first, second));
        cache.clear(ID);

        assertTrue(store.f(ID).isEmpty());
        assertTrue(cache.getCachedUserLists(ID).isEmpty());
    }

    @Test
    void removeAndClearReachTheStoreWhenNothingIsCached() {
        // Written straight to the store, so remove and clear must reach the store with nothing
        // cached.
        store.a(first);
        store.a(second);

        cache.remove(first);
        assertEquals(List.of(second), store.f(ID));
        cache.clear(ID);
        assertTrue(store.f(ID).isEmpty());
    }

    @Test
    void gettersLoadFromTheStoreThroughTheCache() {
        store.a(first);
        store.a(second);

        assertEquals(first, cache.getDefaultUserList(ID));
        assertEquals(Set.of(first, second), Set.copyOf(cache.getUserLists(ID)));
        // The info holds every list id plus the default's id, here first's.
        ApplicationUserListInfo info = cache.getApplicationUserListsInfo(ID);
        assertEquals(Set.of(first.userListId(), second.userListId()), Set.copyOf(info.userListIds()));
        assertEquals(first.userListId(), info.defaultUserListId());
        assertEquals(second, cache.getUserList(second.userListId(), ID).orElseThrow());
    }

    @Test
    void getCachedUserListsNeverReadsTheStore() {
        store.a(first);

        // Before getUserLists loads the store, getCachedUserLists gives an empty list, not null.
        assertTrue(cache.getCachedUserLists(ID).isEmpty());
        cache.getUserLists(ID);
        assertEquals(List.of(first), cache.getCachedUserLists(ID));
    }
}
