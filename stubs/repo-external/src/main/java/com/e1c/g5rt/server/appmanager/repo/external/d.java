package com.e1c.g5rt.server.appmanager.repo.external;

import com.e1c.g5rt.app.manager.domain.application.AnsApplicationSettings.AnsApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStorage;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings.DefaultApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings.StatefulApplicationSettingsBuilder;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the external settings store d (module com.e1c.g5rt.server.appmanager.repo.external), kept in memory, in the records of the state
 * store e: the external part of each application's settings, its version and storages.
 */
public class d {
    private final e states;

    public d(e states) {
        this.states = states;
    }

    /**
     * Stores the external part of the settings.
     */
    public void a(ApplicationSettings settings) {
        ApplicationSettingsBuilder<?> builder = settings.toBuilder();
        e.Row row = states.row(settings.applicationId());
        row.settings = builder;
        a(settings.applicationId(), builder.getExternalVersion(), builder.getDefaultStorageId(),
                List.copyOf(builder.getStorages().values()));
    }

    public void a(G5ApplicationId applicationId, Version version, UUID defaultStorageId,
                  List<ApplicationStorage> storages) {
        e.Row row = states.row(applicationId);
        row.version = version;
        row.defaultStorageId = defaultStorageId;
        row.storages = List.copyOf(storages);
    }

    /**
     * Fills the external part of the builder from the application's record. A builder without an
     * id, or one of an application with no record, is left as it is.
     */
    public void a(ApplicationSettingsBuilder<?> builder) {
        e.Row row = find(builder.getApplicationId());
        if (row == null) {
            return;
        }
        builder.setExternalVersion(row.version).setDefaultStorageId(row.defaultStorageId).putStorages(row.storages);
        ApplicationSettingsBuilder<?> stored = row.settings;
        if (stored == null) {
            return;
        }
        builder.setDescription(stored.getDescription())
                .setDisplayName(stored.getDisplayName())
                .setDefaultLocale(stored.getDefaultLocale())
                .setAnonymousUserBinaryDataKey(stored.getAnonymousUserBinaryDataKey())
                .setPermissions(stored.getPermissions())
                .setTimeZone(stored.getTimeZone())
                .setMaxDataUploadSizeKb(stored.getMaxDataUploadSizeKb())
                .setDevMode(stored.isDevMode())
                .setAutostartingScheduledJobsEnabled(stored.isAutostartingScheduledJobsEnabled())
                .setAutostartingEsbEnabled(stored.isAutostartingEsbEnabled())
                .setAnonymousUserDataUploadEnabled(stored.isAnonymousUserDataUploadEnabled());
        if (builder instanceof DefaultApplicationSettingsBuilder && stored instanceof DefaultApplicationSettingsBuilder) {
            ((DefaultApplicationSettingsBuilder) builder)
                    .setDebugEnabled(((DefaultApplicationSettingsBuilder) stored).isDebugEnabled())
                    .setAllowedAuths(((DefaultApplicationSettingsBuilder) stored).getAllowedAuths());
        } else if (builder instanceof AnsApplicationSettingsBuilder && stored instanceof AnsApplicationSettingsBuilder) {
            ((AnsApplicationSettingsBuilder) builder).setV8Url(((AnsApplicationSettingsBuilder) stored).getV8Url());
        }
    }

    /**
     * Fills the settings as above, then the state and the error message.
     */
    public void a(StatefulApplicationSettingsBuilder builder) {
        a(builder.getSettingsBuilder());
        e.Row row = find(builder.getApplicationId());
        if (row != null) {
            builder.setStateType(row.state).setErrorMessage(row.errorMessage);
        }
    }

    /**
     * Deletes the application's record, its state included.
     */
    public void a(G5ApplicationId applicationId) {
        states.rows.remove(applicationId);
    }

    private e.Row find(G5ApplicationId applicationId) {
        return applicationId == null ? null : states.rows.get(applicationId);
    }
}
