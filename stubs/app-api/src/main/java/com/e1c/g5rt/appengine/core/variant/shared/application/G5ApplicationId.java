package com.e1c.g5rt.appengine.core.variant.shared.application;

/**
 * Stand-in for G5ApplicationId (module com.e1c.g5rt.server.appmanager.app.api): the id of an application, equal by value.
 */
public record G5ApplicationId(String value) {
}
