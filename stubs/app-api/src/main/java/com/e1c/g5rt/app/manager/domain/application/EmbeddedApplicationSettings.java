package com.e1c.g5rt.app.manager.domain.application;

/**
 * Stand-in for EmbeddedApplicationSettings (module com.e1c.g5rt.server.appmanager.app.api): settings of an embedded application, which
 * carries the version of its project in its instance part.
 */
public final class EmbeddedApplicationSettings extends ApplicationSettings {
    private final String embeddedProjectVersion;

    private EmbeddedApplicationSettings(EmbeddedApplicationSettingsBuilder builder) {
        super(builder);
        this.embeddedProjectVersion = builder.getEmbeddedProjectVersion();
    }

    public static EmbeddedApplicationSettingsBuilder builder() {
        return new EmbeddedApplicationSettingsBuilder();
    }

    public String embeddedProjectVersion() {
        return embeddedProjectVersion;
    }

    public static final class EmbeddedApplicationSettingsBuilder
            extends ApplicationSettingsBuilder<EmbeddedApplicationSettingsBuilder> {
        private String embeddedProjectVersion;

        private EmbeddedApplicationSettingsBuilder() {
        }

        @Override
        protected ApplicationSettings newSettings() {
            return new EmbeddedApplicationSettings(this);
        }

        public String getEmbeddedProjectVersion() {
            return embeddedProjectVersion;
        }

        public EmbeddedApplicationSettingsBuilder setEmbeddedProjectVersion(String embeddedProjectVersion) {
            this.embeddedProjectVersion = embeddedProjectVersion;
            return this;
        }

        @Override
        public String toString() {
            return super.toString() + "[embeddedProjectVersion=" + embeddedProjectVersion + "]";
        }
    }
}
