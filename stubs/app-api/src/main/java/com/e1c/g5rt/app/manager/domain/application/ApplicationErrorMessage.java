package com.e1c.g5rt.app.manager.domain.application;

/**
 * Stand-in for ApplicationErrorMessage (module com.e1c.g5rt.server.appmanager.app.api): the error message of an application, equal by value.
 */
public record ApplicationErrorMessage(String message) {
}
