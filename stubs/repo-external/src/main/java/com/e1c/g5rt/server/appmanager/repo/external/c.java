package com.e1c.g5rt.server.appmanager.repo.external;

import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the user list store c (module com.e1c.g5rt.server.appmanager.repo.external), kept in memory: the user lists of each application, in
 * the order they were added.
 */
public class c {
    private final Map<G5ApplicationId, Map<UUID, AppUserList>> lists = new ConcurrentHashMap<>();

    /** Adds the list, or replaces one with the same id. */
    public void a(AppUserList list) {
        lists.computeIfAbsent(list.appId(), id -> new LinkedHashMap<>()).put(list.userListId(), list);
    }

    /** Replaces the stored list with the same id; an unknown list is not added. */
    public void b(AppUserList list) {
        lists.getOrDefault(list.appId(), new LinkedHashMap<>()).replace(list.userListId(), list);
    }

    public void c(AppUserList list) {
        lists.getOrDefault(list.appId(), new LinkedHashMap<>()).remove(list.userListId());
    }

    /** Removes every list of the application. */
    public void d(G5ApplicationId appId) {
        lists.remove(appId);
    }

    public List<AppUserList> f(G5ApplicationId appId) {
        return List.copyOf(lists.getOrDefault(appId, Map.of()).values());
    }
}
