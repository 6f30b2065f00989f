package com.e1c.g5rt.app.manager.domain.application;

/**
 * Stand-in for ApplicationStateType (module com.e1c.g5rt.server.appmanager.app.api): the states of an application.
 */
public enum ApplicationStateType {
    CREATING,
    RUNNING,
    STOPPED,
    ERROR
}
