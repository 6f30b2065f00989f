package com.e1c.g5rt.server.appmanager.repo.instance.application;

import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationType;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.List;
import java.util.Optional;

/**
 * Stand-in for IApplicationInstanceSettingsRepository (module com.e1c.g5rt.server.appmanager.repo.instance): the instance part of application
 * settings.
 */
public interface IApplicationInstanceSettingsRepository {

    void write(ApplicationSettings settings);

    Optional<ApplicationSettingsBuilder<?>> read(G5ApplicationId applicationId);

    /**
     * The settings of every application of one of the given types.
     */
    List<ApplicationSettingsBuilder<?>> list(ApplicationType... types);

    void delete(G5ApplicationId applicationId);

    boolean existsWithPublicationUri(String publicationUri);
}
