package com.e1c.g5rt.app.manager.domain.application;

/**
 * Stand-in for Version (module com.e1c.g5rt.server.appmanager.app.api): a version, equal by value.
 */
public record Version(String value) {
}
