/*
 * Builds a Spring context by hand, registering five beans under fixed names and scanning the cache
 * package, then fetches the three caching repositories by bean name. It runs them through a write,
 * read and delete sequence and prints each result. One listener is attached to the instance and
 * external caches before any write, so calls made during the writes can reach it. writeAndRead
 * runs once per settings type. The final delete clears the first application from the external
 * cache, the instance cache and the user lists, then prints what each one still returns.
 */
package com.e1c.g5rt.server.appmanager.repo.cache.example;

import com.e1c.g5rt.app.manager.domain.application.ApplicationAuthSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationErrorMessage;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStorage;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings.StatefulApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.aw;
import com.e1c.g5rt.server.appmanager.repo.cache.internal.CachingApplicationExternalSettingsRepository;
import com.e1c.g5rt.server.appmanager.repo.cache.internal.CachingApplicationExternalUserListRepository;
import com.e1c.g5rt.server.appmanager.repo.cache.internal.CachingApplicationInstanceSettingsRepository;
import com.e1c.g5rt.server.appmanager.repo.external.c;
import com.e1c.g5rt.server.appmanager.repo.external.d;
import com.e1c.g5rt.server.appmanager.repo.external.e;
import com.e1c.g5rt.server.appmanager.repo.instance.application.internal.a;

import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Does the server's part: a Spring context with the stores registered and the cache package
 * scanned makes the three caches; then two applications are written and read back through them,
 * and one is deleted.
 */
public final class CacheExample {

    public static void main(String[] args) {
        // try-with-resources closes the context when main returns or throws, and closing destroys
        // the beans it created.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Two stores are named e, so each store gets a bean name of its own.
            context.registerBean("instanceSettingsStore", a.class);
            context.registerBean("userListStore", c.class);
            context.registerBean("stateStore", e.class);
            context.registerBean("externalSettingsStore", d.class);
            context.registerBean("availabilityManager",
                    com.e1c.g5rt.server.appmanager.repo.external.internal.e.class);
            // Scanning has to come after the registrations and before refresh, so that refresh can
            // find the registered beans the scanned caches are built from.
            context.scan("com.e1c.g5rt.server.appmanager.repo.cache.internal");
            // refresh is what instantiates the beans; calling getBean before it throws
            // IllegalStateException.
            context.refresh();

            // Beans are fetched by explicit name and type. The user-list cache's bean name lacks
            // the word External that its class name has, so the name must be copied exactly.
            CachingApplicationInstanceSettingsRepository instances = context.getBean(
                    "AppManager.CachingApplicationInstanceSettingsRepository", CachingApplicationInstanceSettingsRepository.class);
            CachingApplicationExternalSettingsRepository external = context.getBean(
                    "AppManager.CachingApplicationExternalSettingsRepository", CachingApplicationExternalSettingsRepository.class);
            CachingApplicationExternalUserListRepository userLists = context.getBean(
                    "AppManager.CachingApplicationUserListRepository", CachingApplicationExternalUserListRepository.class);

            // The listener prints in each callback. The two overloads of a are told apart by their
            // second parameter: settings or a state type.
            aw listener = new aw() {
                @Override
                public void a(G5ApplicationId applicationId, ApplicationSettings settings) {
                    System.out.println("  listener: settings of " + applicationId.value() + ": " + settings);
                }

                @Override
                public void a(G5ApplicationId applicationId, ApplicationStateType state) {
                    System.out.println("  listener: state of " + applicationId.value() + ": " + state);
                }

                @Override
                public void d(G5ApplicationId applicationId) {
                    System.out.println("  listener: " + applicationId.value() + " deleted");
                }
            };
            // The same listener goes to the instance and the external cache; the user-list cache
            // gets none.
            instances.a(listener);
            external.a(listener);

            // The two runs differ in the builder type, so the class name printed for each read
            // shows which builder type comes back.
            writeAndRead(instances, external, userLists, new G5ApplicationId("app-default"),
                    DefaultApplicationSettings.builder().setDebugEnabled(true));
            writeAndRead(instances, external, userLists, new G5ApplicationId("app-embedded"),
                    EmbeddedApplicationSettings.builder().setEmbeddedProjectVersion("3.1"));

            // The id is built anew with the value written first, so the reads after the delete
            // show what is left for that application.
            G5ApplicationId deleted = new G5ApplicationId("app-default");
            System.out.println("delete " + deleted.value());
            // The external cache is deleted first, then the instance cache, then the user lists.
            // CacheWiringTest shows the instance delete also clearing the state cached in the
            // external cache.
            external.delete(deleted);
            instances.delete(deleted);
            userLists.clear(deleted);
            // Prints the Optionals from read and readState and the list from getUserLists for the
            // deleted id.
            System.out.println("  settings: " + instances.read(deleted) + ", state: " + external.readState(deleted)
                    + ", user lists: " + userLists.getUserLists(deleted));
        }
    }

    /**
     * Writes one application's settings, an error state and two user lists through the caches,
     * then reads them back and prints them. The builder passed in picks the settings type, and
     * every other field is filled here.
     */
    private static void writeAndRead(CachingApplicationInstanceSettingsRepository instances,
                                     CachingApplicationExternalSettingsRepository external,
                                     CachingApplicationExternalUserListRepository userLists,
                                     G5ApplicationId id, ApplicationSettingsBuilder<?> builder) {
        System.out.println("write " + id.value());
        ApplicationSettings settings = builder.setApplicationId(id)
                .setPublicationUri("/" + id.value())
                .setDatabase(new ApplicationDatabaseSettings("jdbc:postgresql://localhost/" + id.value()))
                .setAuth(new ApplicationAuthSettings("admin", "secret"))
                .setInstanceVersion(new Version("1.0"))
                .setExternalVersion(new Version("1.1"))
                .setDisplayName("Application " + id.value())
                .putStorages(List.of(new ApplicationStorage(UUID.randomUUID(), 1)))
                .build();
        // The same settings object is written to both caches. In the tests, each cache keeps its
        // own part: the instance part, or the external part such as the display name.
        instances.write(settings);
        external.write(settings);
        // The state is written after the settings, with ERROR, an error message and version 1.2;
        // the stateful read below should show both.
        external.write(new ApplicationState(id, ApplicationStateType.ERROR),
                new ApplicationErrorMessage("database of " + id.value() + " unreachable"), new Version("1.2"));
        // Only the first list is flagged true. The user-list tests show the list flagged true
        // being returned as the default, so the default printed below is the first one.
        userLists.register(List.of(new AppUserList(id, UUID.randomUUID(), true),
                new AppUserList(id, UUID.randomUUID(), false)));

        System.out.println("read " + id.value());
        // orElseThrow makes main fail with NoSuchElementException if the instance cache has
        // nothing for the id just written.
        ApplicationSettingsBuilder<?> read = instances.read(id).orElseThrow();
        // The instance part is wrapped so external.read can add the external settings, state and
        // error message. The tests show read refusing a builder that lacks the instance part.
        StatefulApplicationSettingsBuilder stateful = new StatefulApplicationSettingsBuilder(read);
        external.read(stateful);
        // The builder's simple class name is printed directly followed by its toString, with no
        // separator.
        System.out.println("  settings: " + read.getClass().getSimpleName() + read);
        System.out.println("  state: " + stateful.getStateType() + ", error message: " + stateful.getErrorMessage());
        System.out.println("  user lists: " + userLists.getUserLists(id));
        System.out.println("  default user list: " + userLists.getDefaultUserList(id));
    }
}
