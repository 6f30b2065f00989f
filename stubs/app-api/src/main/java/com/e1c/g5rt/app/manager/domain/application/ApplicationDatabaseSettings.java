package com.e1c.g5rt.app.manager.domain.application;

/**
 * Stand-in for ApplicationDatabaseSettings (module com.e1c.g5rt.server.appmanager.app.api): where the database of an application lies, equal by value.
 */
public record ApplicationDatabaseSettings(String connectionString) {
}
