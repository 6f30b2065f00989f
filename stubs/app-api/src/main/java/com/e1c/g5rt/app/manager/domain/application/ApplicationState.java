package com.e1c.g5rt.app.manager.domain.application;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.Objects;

/**
 * Stand-in for ApplicationState (module com.e1c.g5rt.server.appmanager.app.api): the state of one application, equal by value.
 */
public final class ApplicationState {
    private final G5ApplicationId applicationId;
    private final ApplicationStateType state;

    public ApplicationState(G5ApplicationId applicationId, ApplicationStateType state) {
        this.applicationId = applicationId;
        this.state = state;
    }

    public G5ApplicationId getApplicationId() {
        return applicationId;
    }

    public ApplicationStateType getState() {
        return state;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationState
                && Objects.equals(applicationId, ((ApplicationState) o).applicationId)
                && state == ((ApplicationState) o).state;
    }

    @Override
    public int hashCode() {
        return Objects.hash(applicationId, state);
    }

    @Override
    public String toString() {
        return "ApplicationState[" + applicationId + ", " + state + "]";
    }
}
