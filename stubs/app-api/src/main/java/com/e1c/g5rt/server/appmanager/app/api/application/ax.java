package com.e1c.g5rt.server.appmanager.app.api.application;

/**
 * Stand-in for ax (module com.e1c.g5rt.server.appmanager.app.api): a source of application events that listeners register with.
 */
public interface ax {

    void a(aw listener);
}
