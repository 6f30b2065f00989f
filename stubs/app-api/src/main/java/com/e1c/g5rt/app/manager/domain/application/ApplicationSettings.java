package com.e1c.g5rt.app.manager.domain.application;

import com.e1c.g5rt.app.manager.domain.permissions.Permissions;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.utils.crypto.G5AesSivKey;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.threeten.bp.ZoneId;

/**
 * Stand-in for ApplicationSettings (module com.e1c.g5rt.server.appmanager.app.api): the settings
 * of an application, built from a builder of its kind. The instance part (id, publication URI,
 * database, auth, instance version) lives in the instance store, the rest, the external part, in
 * the external store.
 */
public abstract class ApplicationSettings {
    private final ApplicationSettingsBuilder<?> values;

    protected ApplicationSettings(ApplicationSettingsBuilder<?> builder) {
        this.values = builder.createCopy();
    }

    public G5ApplicationId applicationId() {
        return values.getApplicationId();
    }

    public String publicationUri() {
        return values.getPublicationUri();
    }

    public ApplicationDatabaseSettings database() {
        return values.getDatabase();
    }

    public ApplicationAuthSettings auth() {
        return values.getAuth();
    }

    public CompoundVersion compoundVersion() {
        return new CompoundVersion(values.getInstanceVersion(), values.getExternalVersion());
    }

    /**
     * A new builder of the same kind with all values of these settings.
     */
    public ApplicationSettingsBuilder<?> toBuilder() {
        return values.createCopy();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + values;
    }

    /**
     * The version of the instance part and of the external part.
     */
    public record CompoundVersion(Version instanceVersion, Version externalVersion) {
    }

    public enum ApplicationType {
        DEFAULT(DefaultApplicationSettings.DefaultApplicationSettingsBuilder.class),
        ANS(AnsApplicationSettings.AnsApplicationSettingsBuilder.class),
        EMBEDDED(EmbeddedApplicationSettings.EmbeddedApplicationSettingsBuilder.class);

        private final Class<? extends ApplicationSettingsBuilder<?>> builderType;

        ApplicationType(Class<? extends ApplicationSettingsBuilder<?>> builderType) {
            this.builderType = builderType;
        }

        public Class<? extends ApplicationSettingsBuilder<?>> getBuilderType() {
            return builderType;
        }
    }

    /**
     * Holds the values of settings of one kind; setters return the builder itself.
     */
    public abstract static class ApplicationSettingsBuilder<B extends ApplicationSettingsBuilder<B>>
            implements Cloneable {
        private G5ApplicationId applicationId;
        private String publicationUri;
        private ApplicationDatabaseSettings database;
        private ApplicationAuthSettings auth;
        private Version instanceVersion;

        private Version externalVersion;
        private String description;
        private String displayName;
        private String defaultLocale;
        private G5AesSivKey anonymousUserBinaryDataKey;
        private Permissions permissions;
        private UUID defaultStorageId;
        private ZoneId timeZone;
        private Long maxDataUploadSizeKb;
        private Boolean devMode;
        private Boolean autostartingScheduledJobsEnabled;
        private Boolean autostartingEsbEnabled;
        private Boolean anonymousUserDataUploadEnabled;
        private Map<UUID, ApplicationStorage> storages = new LinkedHashMap<>();

        protected ApplicationSettingsBuilder() {
        }

        /**
         * The settings of this builder's kind.
         */
        protected abstract ApplicationSettings newSettings();

        /**
         * True when the instance part is there: id, publication URI and instance version.
         */
        public boolean isReadyToBeBuilt() {
            return applicationId != null && publicationUri != null && instanceVersion != null;
        }

        public ApplicationSettings build() {
            if (!isReadyToBeBuilt()) {
                throw new IllegalStateException("The instance part of the settings is not filled: " + this);
            }
            return newSettings();
        }

        @SuppressWarnings("unchecked")
        public B createCopy() {
            try {
                B copy = (B) super.clone();
                ((ApplicationSettingsBuilder<?>) copy).storages = new LinkedHashMap<>(storages);
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        public G5ApplicationId getApplicationId() {
            return applicationId;
        }

        public B setApplicationId(G5ApplicationId applicationId) {
            this.applicationId = applicationId;
            return self();
        }

        public String getPublicationUri() {
            return publicationUri;
        }

        public B setPublicationUri(String publicationUri) {
            this.publicationUri = publicationUri;
            return self();
        }

        public ApplicationDatabaseSettings getDatabase() {
            return database;
        }

        public B setDatabase(ApplicationDatabaseSettings database) {
            this.database = database;
            return self();
        }

        public ApplicationAuthSettings getAuth() {
            return auth;
        }

        public B setAuth(ApplicationAuthSettings auth) {
            this.auth = auth;
            return self();
        }

        public Version getInstanceVersion() {
            return instanceVersion;
        }

        public B setInstanceVersion(Version instanceVersion) {
            this.instanceVersion = instanceVersion;
            return self();
        }

        public Version getExternalVersion() {
            return externalVersion;
        }

        public B setExternalVersion(Version externalVersion) {
            this.externalVersion = externalVersion;
            return self();
        }

        public String getDescription() {
            return description;
        }

        public B setDescription(String description) {
            this.description = description;
            return self();
        }

        public String getDisplayName() {
            return displayName;
        }

        public B setDisplayName(String displayName) {
            this.displayName = displayName;
            return self();
        }

        public String getDefaultLocale() {
            return defaultLocale;
        }

        public B setDefaultLocale(String defaultLocale) {
            this.defaultLocale = defaultLocale;
            return self();
        }

        public G5AesSivKey getAnonymousUserBinaryDataKey() {
            return anonymousUserBinaryDataKey;
        }

        public B setAnonymousUserBinaryDataKey(G5AesSivKey anonymousUserBinaryDataKey) {
            this.anonymousUserBinaryDataKey = anonymousUserBinaryDataKey;
            return self();
        }

        public Permissions getPermissions() {
            return permissions;
        }

        public B setPermissions(Permissions permissions) {
            this.permissions = permissions;
            return self();
        }

        public UUID getDefaultStorageId() {
            return defaultStorageId;
        }

        public B setDefaultStorageId(UUID defaultStorageId) {
            this.defaultStorageId = defaultStorageId;
            return self();
        }

        public ZoneId getTimeZone() {
            return timeZone;
        }

        public B setTimeZone(ZoneId timeZone) {
            this.timeZone = timeZone;
            return self();
        }

        public Long getMaxDataUploadSizeKb() {
            return maxDataUploadSizeKb;
        }

        public B setMaxDataUploadSizeKb(Long maxDataUploadSizeKb) {
            this.maxDataUploadSizeKb = maxDataUploadSizeKb;
            return self();
        }

        public Boolean isDevMode() {
            return devMode;
        }

        public B setDevMode(Boolean devMode) {
            this.devMode = devMode;
            return self();
        }

        public Boolean isAutostartingScheduledJobsEnabled() {
            return autostartingScheduledJobsEnabled;
        }

        public B setAutostartingScheduledJobsEnabled(Boolean autostartingScheduledJobsEnabled) {
            this.autostartingScheduledJobsEnabled = autostartingScheduledJobsEnabled;
            return self();
        }

        public Boolean isAutostartingEsbEnabled() {
            return autostartingEsbEnabled;
        }

        public B setAutostartingEsbEnabled(Boolean autostartingEsbEnabled) {
            this.autostartingEsbEnabled = autostartingEsbEnabled;
            return self();
        }

        public Boolean isAnonymousUserDataUploadEnabled() {
            return anonymousUserDataUploadEnabled;
        }

        public B setAnonymousUserDataUploadEnabled(Boolean anonymousUserDataUploadEnabled) {
            this.anonymousUserDataUploadEnabled = anonymousUserDataUploadEnabled;
            return self();
        }

        /**
         * The storages by id, in the order they were put.
         */
        public Map<UUID, ApplicationStorage> getStorages() {
            return storages;
        }

        /**
         * Adds the storages, replacing any with the same id.
         */
        public B putStorages(List<ApplicationStorage> storages) {
            storages.forEach(s -> this.storages.put(s.getId(), s));
            return self();
        }

        @Override
        public String toString() {
            // The credentials stay out of logs.
            return "[applicationId=" + applicationId + ", publicationUri=" + publicationUri
                    + ", database=" + database + ", auth=" + (auth == null ? null : "SET")
                    + ", instanceVersion=" + instanceVersion + ", externalVersion=" + externalVersion
                    + ", description=" + description + ", displayName=" + displayName
                    + ", defaultLocale=" + defaultLocale + ", permissions=" + permissions
                    + ", defaultStorageId=" + defaultStorageId + ", storages=" + storages.values()
                    + ", timeZone=" + timeZone + ", devMode=" + devMode + "]";
        }
    }
}
