package com.e1c.g5rt.app.manager.domain.allowedauth;

/**
 * Stand-in for AllowedAuth (module com.e1c.g5rt.server.appmanager.app.api): a kind of authentication allowed for an application, equal by value.
 */
public record AllowedAuth(String name) {
}
