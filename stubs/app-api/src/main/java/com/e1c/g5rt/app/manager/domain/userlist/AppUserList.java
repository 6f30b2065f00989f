package com.e1c.g5rt.app.manager.domain.userlist;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.UUID;

/**
 * Stand-in for AppUserList (module com.e1c.g5rt.server.appmanager.app.api): a user list of an application, equal by value.
 */
public record AppUserList(G5ApplicationId appId, UUID userListId, boolean isDefault) {
}
