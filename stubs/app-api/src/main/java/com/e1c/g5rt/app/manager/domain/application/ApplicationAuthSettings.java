package com.e1c.g5rt.app.manager.domain.application;

/**
 * Stand-in for ApplicationAuthSettings (module com.e1c.g5rt.server.appmanager.app.api): the credentials of an application, equal by value.
 */
public record ApplicationAuthSettings(String login, String password) {
}
