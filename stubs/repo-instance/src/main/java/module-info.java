/**
 * Stand-in for the module com.e1c.g5rt.server.appmanager.repo.instance: the store of the instance
 * part of application settings, kept in memory.
 */
module com.e1c.g5rt.server.appmanager.repo.instance {
    requires transitive com.e1c.g5rt.server.appmanager.app.api;

    exports com.e1c.g5rt.server.appmanager.repo.instance.application;
    exports com.e1c.g5rt.server.appmanager.repo.instance.application.internal;
}
