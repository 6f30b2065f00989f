package com.e1c.g5rt.app.manager.domain.application.read;

import com.e1c.g5rt.app.manager.domain.application.ApplicationErrorMessage;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/**
 * Stand-in for StatefulApplicationSettings (module com.e1c.g5rt.server.appmanager.app.api): settings of an application read together with
 * its state and error message.
 */
public final class StatefulApplicationSettings {

    private StatefulApplicationSettings() {
    }

    /**
     * Wraps a settings builder and adds the state and the error message to it.
     */
    public static final class StatefulApplicationSettingsBuilder {
        private final ApplicationSettingsBuilder<?> settingsBuilder;
        private ApplicationStateType stateType;
        private ApplicationErrorMessage errorMessage;

        public StatefulApplicationSettingsBuilder(ApplicationSettingsBuilder<?> settingsBuilder) {
            this.settingsBuilder = settingsBuilder;
        }

        public G5ApplicationId getApplicationId() {
            return settingsBuilder.getApplicationId();
        }

        public boolean isReadyToBeBuilt() {
            return settingsBuilder.isReadyToBeBuilt();
        }

        public ApplicationSettingsBuilder<?> getSettingsBuilder() {
            return settingsBuilder;
        }

        public ApplicationStateType getStateType() {
            return stateType;
        }

        public StatefulApplicationSettingsBuilder setStateType(ApplicationStateType stateType) {
            this.stateType = stateType;
            return this;
        }

        public ApplicationErrorMessage getErrorMessage() {
            return errorMessage;
        }

        public StatefulApplicationSettingsBuilder setErrorMessage(ApplicationErrorMessage errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        @Override
        public String toString() {
            return settingsBuilder + ", state=" + stateType + ", errorMessage=" + errorMessage;
        }
    }
}
