/**
 * Stand-in for the module com.e1c.g5rt.server.appmanager.repo.external: the stores of external
 * settings, state and user lists, kept in memory.
 */
module com.e1c.g5rt.server.appmanager.repo.external {
    requires transitive com.e1c.g5rt.server.appmanager.app.api;

    exports com.e1c.g5rt.server.appmanager.repo.external;
    exports com.e1c.g5rt.server.appmanager.repo.external.internal;
}
