package com.e1c.g5rt.server.appmanager.repo.external.api;

import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Stand-in for IApplicationExternalUserListRepository (module com.e1c.g5rt.server.appmanager.repo.external.api): the user lists of applications.
 */
public interface IApplicationExternalUserListRepository {

    /**
     * Removes every user list of the application.
     */
    void clear(G5ApplicationId appId);

    void register(AppUserList appUserList);

    void register(List<AppUserList> appUserLists);

    void update(AppUserList appUserList);

    void remove(AppUserList appUserList);

    /**
     * The default user list of the application.
     */
    AppUserList getDefaultUserList(G5ApplicationId appId);

    List<AppUserList> getUserLists(G5ApplicationId appId);

    ApplicationUserListInfo getApplicationUserListsInfo(G5ApplicationId appId);

    Optional<AppUserList> getUserList(UUID userListId, G5ApplicationId appId);

    /**
     * The user lists held in a cache, without reading the store.
     */
    List<AppUserList> getCachedUserLists(G5ApplicationId appId);

    /**
     * The ids of an application's user lists and the id of its default one, null when none.
     */
    record ApplicationUserListInfo(List<UUID> userListIds, UUID defaultUserListId) {
    }
}
