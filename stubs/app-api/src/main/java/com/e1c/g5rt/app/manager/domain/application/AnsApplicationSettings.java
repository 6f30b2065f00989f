package com.e1c.g5rt.app.manager.domain.application;

/**
 * Stand-in for AnsApplicationSettings (module com.e1c.g5rt.server.appmanager.app.api): settings of an application of the ANS kind.
 */
public final class AnsApplicationSettings extends ApplicationSettings {

    private AnsApplicationSettings(AnsApplicationSettingsBuilder builder) {
        super(builder);
    }

    public static AnsApplicationSettingsBuilder builder() {
        return new AnsApplicationSettingsBuilder();
    }

    public static final class AnsApplicationSettingsBuilder
            extends ApplicationSettingsBuilder<AnsApplicationSettingsBuilder> {
        private String v8Url;

        private AnsApplicationSettingsBuilder() {
        }

        @Override
        protected ApplicationSettings newSettings() {
            return new AnsApplicationSettings(this);
        }

        public String getV8Url() {
            return v8Url;
        }

        public AnsApplicationSettingsBuilder setV8Url(String v8Url) {
            this.v8Url = v8Url;
            return this;
        }

        @Override
        public String toString() {
            return super.toString() + "[v8Url=" + v8Url + "]";
        }
    }
}
