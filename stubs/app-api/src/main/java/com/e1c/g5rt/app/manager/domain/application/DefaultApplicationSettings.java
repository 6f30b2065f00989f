package com.e1c.g5rt.app.manager.domain.application;

import com.e1c.g5rt.app.manager.domain.allowedauth.AllowedAuth;

import java.util.List;

/**
 * Stand-in for DefaultApplicationSettings (module com.e1c.g5rt.server.appmanager.app.api): settings of an application of the default kind.
 */
public final class DefaultApplicationSettings extends ApplicationSettings {

    private DefaultApplicationSettings(DefaultApplicationSettingsBuilder builder) {
        super(builder);
    }

    public static DefaultApplicationSettingsBuilder builder() {
        return new DefaultApplicationSettingsBuilder();
    }

    public static final class DefaultApplicationSettingsBuilder
            extends ApplicationSettingsBuilder<DefaultApplicationSettingsBuilder> {
        private Boolean debugEnabled;
        private List<AllowedAuth> allowedAuths;

        private DefaultApplicationSettingsBuilder() {
        }

        @Override
        protected ApplicationSettings newSettings() {
            return new DefaultApplicationSettings(this);
        }

        public Boolean isDebugEnabled() {
            return debugEnabled;
        }

        public DefaultApplicationSettingsBuilder setDebugEnabled(Boolean debugEnabled) {
            this.debugEnabled = debugEnabled;
            return this;
        }

        public List<AllowedAuth> getAllowedAuths() {
            return allowedAuths;
        }

        public DefaultApplicationSettingsBuilder setAllowedAuths(List<AllowedAuth> allowedAuths) {
            this.allowedAuths = allowedAuths;
            return this;
        }

        @Override
        public String toString() {
            return super.toString() + "[debugEnabled=" + debugEnabled + ", allowedAuths=" + allowedAuths + "]";
        }
    }
}
