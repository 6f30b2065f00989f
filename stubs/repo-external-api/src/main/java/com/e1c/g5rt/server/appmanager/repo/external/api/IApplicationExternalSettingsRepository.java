package com.e1c.g5rt.server.appmanager.repo.external.api;

import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStorage;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings.StatefulApplicationSettingsBuilder;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in for IApplicationExternalSettingsRepository (module com.e1c.g5rt.server.appmanager.repo.external.api): the external part of application
 * settings.
 */
public interface IApplicationExternalSettingsRepository {

    void write(ApplicationSettings settings);

    void write(G5ApplicationId applicationId, Version appVersion, UUID binaryContentStorageId,
               List<ApplicationStorage> storages);

    /**
     * Fills the external part of the builder.
     */
    void read(ApplicationSettingsBuilder<?> settingsBuilder);

    /**
     * Fills the external part of the settings, the state and the error message.
     */
    void read(StatefulApplicationSettingsBuilder statefulSettingsBuilder);

    void delete(G5ApplicationId applicationId);
}
