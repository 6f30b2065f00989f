package com.e1c.g5rt.server.appmanager.repo.external.api;

import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationErrorMessage;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.Optional;

/**
 * Stand-in for IApplicationExternalStateRepository (module com.e1c.g5rt.server.appmanager.repo.external.api): the state and error message of
 * applications.
 */
public interface IApplicationExternalStateRepository {

    void write(ApplicationState state, Version appVersion);

    void write(ApplicationState state, Version appVersion, ApplicationDatabaseSettings dbSettings);

    void write(ApplicationState state, ApplicationErrorMessage errorMessage, Version appVersion);

    Optional<ApplicationState> readState(G5ApplicationId applicationId);

    Optional<ApplicationErrorMessage> readErrorMessage(G5ApplicationId applicationId);
}
