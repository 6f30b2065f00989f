/*
 * Holds shared data for the cache tests: one application id and a default-settings builder with
 * both the instance and external parts filled. It also has a listener that records each callback
 * as a string, so a test can compare the callback sequence with a list.
 */
package com.e1c.g5rt.server.appmanager.repo.cache.internal;

import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.aw;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for the tests, and a listener that records what it hears.
 */
final class Fixtures {
    static final G5ApplicationId ID = new G5ApplicationId("app-1");

    private Fixtures() {
    }

    /** Default settings of {@link #ID} with both parts filled. */
    static ApplicationSettingsBuilder<?> builder(String uri, String displayName) {
        // Database db-1, instance version 1 and external version 2 are fixed. Tests vary only the
        // URI and display name, and pass a null display name to get an instance-only part.
        return DefaultApplicationSettings.builder()
                .setApplicationId(ID)
                .setPublicationUri(uri)
                .setDatabase(new ApplicationDatabaseSettings("db-1"))
                .setInstanceVersion(new Version("1"))
                .setExternalVersion(new Version("2"))
                .setDisplayName(displayName);
    }

    /**
     * Built settings are used for writes; builder is used for reads that fill a builder in place.
     */
    static ApplicationSettings settings(String uri, String displayName) {
        return builder(uri, displayName).build();
    }

    static final class Events implements aw {
        /**
         * Each entry is the kind, the id value and a detail, e.g. "settings app-1 /one", "state
         * app-1 RUNNING" or "deleted app-1". Tests clear this list to drop the callbacks from
         * setup.
         */
        final List<String> heard = new ArrayList<>();

        @Override
        public void a(G5ApplicationId applicationId, ApplicationSettings settings) {
            heard.add("settings " + applicationId.value() + " " + settings.publicationUri());
        }

        @Override
        public void a(G5ApplicationId applicationId, ApplicationStateType state) {
            heard.add("state " + applicationId.value() + " " + state);
        }

        @Override
        public void d(G5ApplicationId applicationId) {
            heard.add("deleted " + applicationId.value());
        }
    }
}
