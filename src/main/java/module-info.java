module com.e1c.g5rt.server.appmanager.repo.cache {
    requires transitive com.e1c.g5rt.server.appmanager.app.api;
    requires transitive com.e1c.g5rt.server.appmanager.repo.external.api;
    requires com.e1c.g5rt.server.appmanager.repo.external;
    requires transitive com.e1c.g5rt.server.appmanager.repo.instance;
    requires transitive com.e1c.annotations;
    requires spring.beans;
    requires spring.context;
    requires org.slf4j;

    exports com.e1c.g5rt.server.appmanager.repo.cache;

    opens com.e1c.g5rt.server.appmanager.repo.cache.internal to spring.context, spring.beans, spring.core;
}
