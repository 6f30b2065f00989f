package com.e1c.g5rt.app.manager.domain.permissions;

import java.util.List;

/**
 * Stand-in for Permissions (module com.e1c.g5rt.server.appmanager.app.api): the permissions granted to an application, equal by value.
 */
public record Permissions(List<String> granted) {
}
