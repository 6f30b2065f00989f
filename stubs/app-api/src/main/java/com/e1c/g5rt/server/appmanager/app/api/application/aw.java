package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/**
 * Stand-in for aw (module com.e1c.g5rt.server.appmanager.app.api): a listener of application events.
 */
public interface aw {

    /** Settings of the application are new or changed. */
    void a(G5ApplicationId applicationId, ApplicationSettings settings);

    /** The state of the application is new or changed. */
    void a(G5ApplicationId applicationId, ApplicationStateType state);

    /** The application is deleted. */
    void d(G5ApplicationId applicationId);
}
