/**
 * Stand-in for the module com.e1c.g5rt.server.appmanager.repo.external.api: the contracts of the
 * repositories of external settings, state and user lists.
 */
module com.e1c.g5rt.server.appmanager.repo.external.api {
    requires transitive com.e1c.g5rt.server.appmanager.app.api;

    exports com.e1c.g5rt.server.appmanager.repo.external.api;
}
