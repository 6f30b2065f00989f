/**
 * Stand-in for the module com.e1c.g5rt.server.appmanager.app.api: the listener contract of the
 * application manager and the domain types it carries.
 */
module com.e1c.g5rt.server.appmanager.app.api {
    requires transitive org.threeten.bp;

    exports com.e1c.g5rt.server.appmanager.app.api.application;
    exports com.e1c.g5rt.appengine.core.variant.shared.application;
    exports com.e1c.g5rt.utils.crypto;
    exports com.e1c.g5rt.app.manager.domain.application;
    exports com.e1c.g5rt.app.manager.domain.application.read;
    exports com.e1c.g5rt.app.manager.domain.allowedauth;
    exports com.e1c.g5rt.app.manager.domain.permissions;
    exports com.e1c.g5rt.app.manager.domain.userlist;
}
