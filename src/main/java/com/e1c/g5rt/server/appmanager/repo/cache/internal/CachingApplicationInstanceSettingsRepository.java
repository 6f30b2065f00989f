/*
 * Caches a reduced snapshot of each application's settings by application id, passing every write,
 * read miss and delete to repo inside ConcurrentHashMap.compute so storage and cache change
 * together per key. Single-key operations hold the read lock of listLock, while list holds the
 * write lock, so a bulk load and its marking of cachedAppTypes cannot interleave with them. Once a
 * set of application types has been listed, later list calls for those types are answered from the
 * cache. Listeners are told after the locks are released: of settings that are new to the cache or
 * differ from the snapshot, and of every delete.
 */
package com.e1c.g5rt.server.appmanager.repo.cache.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.application.AnsApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.AnsApplicationSettings.AnsApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationAuthSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationType;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings.DefaultApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationSettings.EmbeddedApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.aw;
import com.e1c.g5rt.server.appmanager.app.api.application.ax;
import com.e1c.g5rt.server.appmanager.repo.cache.IApplicationInstanceSettingsRepositoryCache;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInstanceSettingsRepository;
import com.e1c.g5rt.server.appmanager.repo.instance.application.internal.a;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Кэширующая реализация репозитория настроек приложения
 */
@Service("AppManager.CachingApplicationInstanceSettingsRepository")
public class CachingApplicationInstanceSettingsRepository implements ax, IApplicationInstanceSettingsRepositoryCache,
        IApplicationInstanceSettingsRepository {

    /**
     * Logs under a fixed category name rather than this class's name; its trace lines carry the
     * CacheInstState prefix.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("com.e1c.g5rt.server.appmanager.repo.cache.RepositoriesCache");

    private final a repo;
    private final CachingApplicationExternalSettingsRepository extSettingsCache;
    /**
     * Snapshots keyed by application id; an absent key means not read yet, deleted, or not found
     * in repo.
     */
    private final Map<G5ApplicationId, InstanceApplicationSettings> cache = new ConcurrentHashMap<>();
    /**
     * The read lock is shared by write, read and delete, which the concurrent map already orders
     * per key; the write lock lets list check cachedAppTypes, load and mark types while none of
     * them is in progress.
     */
    private final ReadWriteLock listLock = new ReentrantReadWriteLock();
    /**
     * Marker set of types whose full listing has been loaded; only the key matters. It is read and
     * written only under the write lock, and no code here removes a key, so a type stays marked
     * after deletes.
     */
    private final EnumMap<ApplicationType, Object> cachedAppTypes = new EnumMap<>(ApplicationType.class);

    /**
     * Copy-on-write, so a notification loop iterates a snapshot and a listener added through
     * a(...) meanwhile is not called for it.
     */
    private final List<aw> listeners = new CopyOnWriteArrayList<>();

    @Autowired
    public CachingApplicationInstanceSettingsRepository(a repo,
                                                        CachingApplicationExternalSettingsRepository extSettingsCache) {
        this.repo = repo;
        this.extSettingsCache = extSettingsCache;
    }

    @Override
    public void a(aw listener) {
        listeners.add(listener);
    }

    @Nullable
    @Override
    public ApplicationSettingsBuilder<?> readCached(G5ApplicationId applicationId) {
        // Never calls repo; each call builds a new builder from the snapshot, so callers can
        // change it without touching the cache.
        InstanceApplicationSettings s = cache.get(applicationId);
        return s == null ? null : s.toBuilder();
    }

    @Override
    public void write(ApplicationSettings settings) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("CacheInstState: write ApplicationSettings {}", settings);
        }
        // Lambdas cannot assign locals, so the callback records here whether to notify; the
        // notification itself runs only after compute and the lock have been released.
        AtomicReference<ApplicationSettings> notifiedSettings = new AtomicReference<>(null);
        // Добавляем блокировку чтения для ожидания завершения и не селать обновление списка записей (см. list())
        listLock.readLock().lock();
        try {
            cache.compute(settings.applicationId(), (k, v) -> {
                // If repo.write throws, compute rethrows, the old snapshot is kept and no listener
                // is told.
                repo.write(settings);
                // A first cache entry always notifies, even when the stored data matches;
                // otherwise changed decides, and the snapshot is replaced either way.
                if (v == null || v.changed(settings)) {
                    notifiedSettings.set(settings);
                }
                InstanceApplicationSettings newV = InstanceApplicationSettings.of(settings);
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("CacheInstState: Application settings written to DB {}; cached {}", settings, newV);
                }
                return newV;
            });
        } finally {
            listLock.readLock().unlock();
        }

        if (notifiedSettings.get() != null) {
            notifyChanged(settings);
        }
    }

    @Override
    public Optional<ApplicationSettingsBuilder<?>> read(G5ApplicationId applicationId) {
        AtomicReference<ApplicationSettingsBuilder<?>> notifiedSetting = new AtomicReference<>(null);

        // Добавляем блокировку чтения для ожидания завершения и не селать обновление списка записей (см. list())
        InstanceApplicationSettings s;
        listLock.readLock().lock();
        try {
            // Returning null from the callback stores nothing, so an application missing from repo
            // is queried again on every read and never notifies.
            s = cache.computeIfAbsent(applicationId, (k) -> {
                Optional<ApplicationSettingsBuilder<?>> ret = repo.read(applicationId);
                if (ret.isPresent()) {
                    // Listeners get a copy taken before the snapshot is made, and only if that
                    // builder is ready to be built (see notifyChanged).
                    notifiedSetting.set(ret.get().createCopy());
                    InstanceApplicationSettings toCache = InstanceApplicationSettings.of(ret.get());
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("CacheInstState: Application settings read from DB {}; cached {}", ret.get(), toCache);
                    }
                    return toCache;
                }
                return null;
            });
        } finally {
            listLock.readLock().unlock();
        }

        if (notifiedSetting.get() != null) {
            notifyChanged(notifiedSetting.get());
        }

        // The caller receives a builder rebuilt from the snapshot, holding only the fields the
        // snapshot keeps.
        return Optional.ofNullable(s).map(InstanceApplicationSettings::toBuilder);
    }

    @Override
    public List<ApplicationSettingsBuilder<?>> list(ApplicationSettings.ApplicationType... types) {
        List<ApplicationSettingsBuilder<?>> ret;
        List<ApplicationSettingsBuilder<?>> notifies;

        // Block other writing to cache while we are checking and updating it
        listLock.writeLock().lock();
        try {
            // With no types given, the check passes vacuously and hasSuitableType rejects every
            // entry, so list() returns an empty list without calling repo.
            if (areAllTypesCached(types)) {
                ret = new ArrayList<>();
                // Берем из кэша
                for (InstanceApplicationSettings s : cache.values()) {
                    if (hasSuitableType(s, types)) {
                        ret.add(s.toBuilder());
                    }
                }
                notifies = List.of();
            } else {
                // Иначе вычитываем из БД и складываем в кэш
                ret = repo.list(types);
                notifies = cacheAndNotifyOfList(ret);
                // После чего все типы из списка помечаем, как закэшированные
                for (ApplicationType t : types) {
                    // Each requested type is marked even if repo returned none of it, so a later
                    // list for that type returns an empty result from the cache.
                    cachedAppTypes.put(t, new Object());
                }
            }
        } finally {
            listLock.writeLock().unlock();
        }

        // Runs after the write lock is released; each builder notifies only if it is ready to be
        // built.
        notifies.forEach(this::notifyChanged);
        return ret;
    }

    @Override
    public void delete(G5ApplicationId applicationId) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("CacheInstState: delete application data for applicationId={}", applicationId);
        }
        // Добавляем блокировку чтения для ожидания завершения и не селать обновление списка записей (см. list())
        listLock.readLock().lock();
        try {
            // Returning null removes the snapshot; if repo.delete throws, the entry stays and
            // neither extSettingsCache nor the listeners are touched.
            cache.compute(applicationId, (k, v) -> {
                repo.delete(applicationId);
                return null;
            });
        } finally {
            listLock.readLock().unlock();
        }
        // Runs whether or not a snapshot was cached, and outside the lock.
        extSettingsCache.clear(applicationId);
        notifyDeleted(applicationId);
    }

    @Override
    public boolean existsWithPublicationUri(String publicationUri) {
        // Answered by repo alone; the cache keeps publicationUri but is not consulted here.
        return repo.existsWithPublicationUri(publicationUri);
    }

    /**
     * Проверяет, подходит ли тип кэшированных настроек хотя бы под один из указанных типов приложения
     */
    private boolean hasSuitableType(InstanceApplicationSettings settings, ApplicationSettings.ApplicationType... types) {
        for (ApplicationType t : types) {
            // Matches when the requested type's builder class is the cached builder class or a
            // subclass of it.
            if (settings.type.isAssignableFrom(t.getBuilderType())) {
                return true;
            }
        }
        return false;

    }

    private boolean areAllTypesCached(ApplicationType... types) {
        for (ApplicationType t : types) {
            if (!cachedAppTypes.containsKey(t)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Производит кэширование списка записей из БД и возвращает список записей, записанных в кэш как новые или
     * измененные
     */
    private List<ApplicationSettingsBuilder<?>> cacheAndNotifyOfList(List<ApplicationSettingsBuilder<?>> records) {
        // Called under the write lock; each record replaces its snapshot, and records that are new
        // or differ are collected as copies for notification after unlock.
        ArrayList<ApplicationSettingsBuilder<?>> changed = new ArrayList<>();
        for (ApplicationSettingsBuilder<?> r : records) {
            cache.compute(r.getApplicationId(), (appId, oldV) -> {
                if (oldV == null || oldV.changed(r)) {
                    changed.add(r.createCopy());
                }
                InstanceApplicationSettings newV = InstanceApplicationSettings.of(r);
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("CacheInstState: Application settings read from DB {}; cached {}", r, newV);
                }
                return newV;
            });
        }
        return changed;
    }

    private void notifyChanged(ApplicationSettingsBuilder<?> setting) {
        // Builders that are not ready to be built are skipped silently, so such a change reaches
        // no listener.
        if (setting.isReadyToBeBuilt()) {
            notifyChanged(setting.build());
        }
    }

    private void notifyChanged(ApplicationSettings setting) {
        for (aw l : listeners) {
            l.a(setting.applicationId(), setting);
        }
    }

    private void notifyDeleted(G5ApplicationId applicationId) {
        for (aw l : listeners) {
            l.d(applicationId);
        }
    }

    /**
     * Упрощенный класс настроек для внутреннего кэширования
     */
    private static class InstanceApplicationSettings {
        /**
         * Builder class chosen from the runtime class in of(); toBuilder uses it to pick the
         * factory and hasSuitableType to filter by type.
         */
        private final Class<? extends ApplicationSettingsBuilder<?>> type;
        private final G5ApplicationId appId;
        private final String publicationUri;
        private final ApplicationDatabaseSettings database;
        private final ApplicationAuthSettings auth;
        private final Version instanceVersion;
        /**
         * Set only for embedded settings; null for the other two kinds.
         */
        private final String embeddedConfigurationVersion;

        InstanceApplicationSettings(Class<? extends ApplicationSettingsBuilder<?>> type,
                                    G5ApplicationId appId,
                                    String publicationUri,
                                    ApplicationDatabaseSettings database,
                                    ApplicationAuthSettings auth,
                                    Version instanceVersion,
                                    String embeddedConfigurationVersion) {
            this.type = type;
            this.appId = appId;
            this.publicationUri = publicationUri;
            this.database = database;
            this.auth = auth;
            this.instanceVersion = instanceVersion;
            this.embeddedConfigurationVersion = embeddedConfigurationVersion;
        }

        @Nonnull
        static InstanceApplicationSettings of(ApplicationSettings settings) {
            Class<? extends ApplicationSettingsBuilder<?>> type;
            String embeddedConfigurationVersion = null;
            // The checks run in this order and the first match wins; any other subclass throws
            // IllegalStateException, which escapes the surrounding compute and leaves the previous
            // snapshot in place.
            if (settings instanceof DefaultApplicationSettings) {
                type = DefaultApplicationSettingsBuilder.class;
            } else if (settings instanceof AnsApplicationSettings) {
                type = AnsApplicationSettingsBuilder.class;
            } else if (settings instanceof EmbeddedApplicationSettings) {
                type = EmbeddedApplicationSettingsBuilder.class;
                EmbeddedApplicationSettings s = (EmbeddedApplicationSettings) settings;
                embeddedConfigurationVersion = s.embeddedProjectVersion();
            } else {
                throw new IllegalStateException("Unsupported ApplicationSettings type " + settings.getClass().getName());
            }

            return new InstanceApplicationSettings(
                    type,
                    settings.applicationId(),
                    settings.publicationUri(),
                    settings.database(),
                    settings.auth(),
                    settings.compoundVersion().instanceVersion(),
                    embeddedConfigurationVersion
            );
        }

        @Nonnull
        static InstanceApplicationSettings of(ApplicationSettingsBuilder<?> builder) {
            Class<? extends ApplicationSettingsBuilder<?>> type;
            String embeddedConfigurationVersion = null;
            // Same mapping as the settings overload, read from the builder getters.
            if (builder instanceof DefaultApplicationSettingsBuilder) {
                type = DefaultApplicationSettingsBuilder.class;
            } else if (builder instanceof AnsApplicationSettingsBuilder) {
                type = AnsApplicationSettingsBuilder.class;
            } else if (builder instanceof EmbeddedApplicationSettingsBuilder) {
                type = EmbeddedApplicationSettingsBuilder.class;
                EmbeddedApplicationSettingsBuilder b = (EmbeddedApplicationSettingsBuilder) builder;
                embeddedConfigurationVersion = b.getEmbeddedProjectVersion();
            } else {
                throw new IllegalStateException("Unsupported ApplicationSettingsBuilder type " + builder.getClass().getName());
            }

            return new InstanceApplicationSettings(
                    type,
                    builder.getApplicationId(),
                    builder.getPublicationUri(),
                    builder.getDatabase(),
                    builder.getAuth(),
                    builder.getInstanceVersion(),
                    embeddedConfigurationVersion
            );
        }

        @Nonnull
        ApplicationSettingsBuilder<?> toBuilder() {
            // Guards against a snapshot built with no application id.
            if (appId == null) {
                throw new IllegalStateException("Empty InstanceApplicationSettings");
            }
            ApplicationSettingsBuilder<?> settings;
            // Checks run in the same order as in of(); the first builder class that type accepts
            // picks the factory.
            if (type.isAssignableFrom(DefaultApplicationSettingsBuilder.class)) {
                settings = DefaultApplicationSettings.builder();
            } else if (type.isAssignableFrom(AnsApplicationSettingsBuilder.class)) {
                settings = AnsApplicationSettings.builder();
            } else if (type.isAssignableFrom(EmbeddedApplicationSettingsBuilder.class)) {
                settings = EmbeddedApplicationSettings.builder().setEmbeddedProjectVersion(embeddedConfigurationVersion);
            } else {
                throw new IllegalStateException("Unsupported builder type " + type.getName());
            }

            // Only the snapshot's fields are set, so any other settings the original carried are
            // absent from the returned builder.
            settings.setApplicationId(appId);
            settings.setPublicationUri(publicationUri);
            settings.setDatabase(database);
            settings.setAuth(auth);
            settings.setInstanceVersion(instanceVersion);

            return settings;
        }

        /**
         * Compares only the four core fields and, for embedded settings, the embedded version;
         * settings that differ only in a field the snapshot does not keep count as unchanged, so
         * write() does not notify.
         */
        boolean changed(ApplicationSettings settings) {
            // Throws when the ids differ; both callers compare against the snapshot stored under
            // the same id.
            if (!Objects.equals(appId, settings.applicationId())) {
                throw new IllegalArgumentException("Comparing ApplicationSettings with applicationId " +
                        settings.applicationId() + " with cached data for applicationId " + appId);
            }

            // Основные поля поля
            if (!Objects.equals(publicationUri, settings.publicationUri())) {
                return true;
            }

            if (!Objects.equals(instanceVersion, settings.compoundVersion().instanceVersion())) {
                return true;
            }

            if (!Objects.equals(auth, settings.auth())) {
                return true;
            }

            if (!Objects.equals(database, settings.database())) {
                return true;
            }

            // The snapshot's type is not compared, and the embedded version is compared only when
            // the new settings are embedded: switching from embedded to default with equal core
            // fields reports no change.
            if (settings instanceof EmbeddedApplicationSettings) {
                EmbeddedApplicationSettings embeddedSettings = (EmbeddedApplicationSettings) settings;
                if (!Objects.equals(embeddedConfigurationVersion, embeddedSettings.embeddedProjectVersion())) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Builder counterpart of the settings overload, comparing the same fields and likewise not
         * comparing type.
         */
        boolean changed(ApplicationSettingsBuilder<?> builder) {
            if (!Objects.equals(appId, builder.getApplicationId())) {
                throw new IllegalArgumentException("Comparing ApplicationSettingsBuilder with applicationId " +
                        builder.getApplicationId() + " with cached data for applicationId " + appId);
            }

            // Основные поля поля
            if (!Objects.equals(publicationUri, builder.getPublicationUri())) {
                return true;
            }

            if (!Objects.equals(instanceVersion, builder.getInstanceVersion())) {
                return true;
            }

            if (!Objects.equals(auth, builder.getAuth())) {
                return true;
            }

            if (!Objects.equals(database, builder.getDatabase())) {
                return true;
            }

            // Доп. поля в соответсвии с типом кэша
            if (builder instanceof EmbeddedApplicationSettingsBuilder) {
                EmbeddedApplicationSettingsBuilder b = (EmbeddedApplicationSettingsBuilder) builder;
                if (!Objects.equals(embeddedConfigurationVersion, b.getEmbeddedProjectVersion())) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("InstanceApplicationSettings [");
            builder.append("type=[").append(type).append(']');
            builder.append(", appId=[").append(appId).append(']');
            builder.append(", publicationUri=[").append(publicationUri).append(']');
            // Database shows only its class name and auth only SET or null, so trace logs do not
            // print their contents.
            builder.append(", database=[").append(database == null ? "null" : database.getClass().getSimpleName()).append(']');
            builder.append(", auth=[").append(auth == null ? "null" : "SET").append(']');
            builder.append(", instanceVersion=[").append(instanceVersion).append(']');
            builder.append(", embeddedConfigurationVersion=[").append(embeddedConfigurationVersion).append(']');
            builder.append(']');
            return builder.toString();
        }

    }

}
