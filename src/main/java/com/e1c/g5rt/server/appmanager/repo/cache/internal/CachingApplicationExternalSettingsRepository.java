/*
 * Caches application settings, state, error messages and storage lists per application id in a
 * ConcurrentHashMap, in front of the repo and stateRepo collaborators. Each write, and each read
 * that misses, runs inside ConcurrentHashMap.compute for that id. The repository call and the
 * cache update for one application are therefore atomic with respect to other calls on the same
 * id. Entries are immutable ExternalApplicationSettings snapshots that may be only partly known:
 * settings, state, error holder and storages can each be absent, and reads load the missing parts
 * on demand. After compute returns, registered listeners are told about loaded or written
 * settings, state changes and deletions.
 */
package com.e1c.g5rt.server.appmanager.repo.cache.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.allowedauth.AllowedAuth;
import com.e1c.g5rt.app.manager.domain.application.AnsApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationErrorMessage;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStorage;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings.StatefulApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.permissions.Permissions;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.aw;
import com.e1c.g5rt.server.appmanager.app.api.application.ax;
import com.e1c.g5rt.server.appmanager.repo.cache.IApplicationExternalSettingsRepositoryCache;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalSettingsRepository;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalStateRepository;
import com.e1c.g5rt.server.appmanager.repo.external.d;
import com.e1c.g5rt.server.appmanager.repo.external.e;
import com.e1c.g5rt.utils.crypto.G5AesSivKey;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.threeten.bp.ZoneId;

/**
 * Spring registers this class under the explicit bean name, so it can be looked up by that name
 * and not only by the several interfaces it implements.
 */
@Service("AppManager.CachingApplicationExternalSettingsRepository")
public class CachingApplicationExternalSettingsRepository implements ax,
                                                              IApplicationExternalSettingsRepositoryCache,
                                                              IApplicationExternalSettingsRepository,
                                                              IApplicationExternalStateRepository
{
    /**
     * The logger uses a fixed category name instead of this class, so all of the trace output here
     * is switched on through that category.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("com.e1c.g5rt.server.appmanager.repo.cache.RepositoriesCache");

    /**
     * Receives whole-settings writes, storage writes, deletions and builder loads. Every call to
     * it except the unkeyed read paths runs inside the compute for the affected id.
     */
    private final d repo;
    /**
     * Receives state and error-message writes and serves state and error-message loads, also from
     * inside compute.
     */
    private final e stateRepo;
    /**
     * An absent key means nothing is cached for that application. The map cannot hold null values,
     * so a remapping function that returns null removes the entry, or adds none.
     */
    private final Map<G5ApplicationId, ExternalApplicationSettings> cache = new ConcurrentHashMap<>();

    /**
     * CopyOnWriteArrayList lets the notify loops iterate while another thread registers a
     * listener, without ConcurrentModificationException. Nothing deduplicates entries, so a
     * listener added twice is called twice per event.
     */
    private final List<aw> listeners = new CopyOnWriteArrayList<>();
    
    /**
     * Only its t(applicationId) result is used. When it returns false, the stateful read and the
     * state read ignore a cached entry and reload it from the repository, and the error-message
     * read reloads the error.
     */
    private final com.e1c.g5rt.server.appmanager.repo.external.internal.e availabilityManager;
    
//=================================================================================================
//					Public methods section
//=================================================================================================

    @Autowired
    public CachingApplicationExternalSettingsRepository(
            d repo, 
            e stateRepo,
            com.e1c.g5rt.server.appmanager.repo.external.internal.e availabilityManager)
    {
        super();

        this.repo = repo;
        this.stateRepo = stateRepo;
        this.availabilityManager = availabilityManager;
    }

    /**
     * Listeners registered here are only appended. Nothing shown removes them.
     */
    public void a(aw listener)
    {
        listeners.add(listener);
    }

    /**
     * If repo.a throws, the exception escapes compute, the cached entry stays as it was and no
     * listener is notified.
     */
    public void write(ApplicationSettings settings)
    {
        if (LOGGER.isTraceEnabled())
            LOGGER.trace("CacheExtState: write ApplicationSettings {}", settings);

        // A lambda cannot assign a local variable, so the holder carries the written settings out
        // of compute for the notification that follows.
        AtomicReference<ApplicationSettings> storedSettings = new AtomicReference<>(null);

        cache.compute(settings.applicationId(), (applicationId, cachedExternalSettings) -> {
            repo.a(settings);
            // This is set only after repo.a returned normally, so a notification always refers to
            // settings that reached the repository.
            storedSettings.set(settings);

            final ExternalApplicationSettings extSettings;
            // The new entry takes every settings field from the written settings. It keeps the
            // previous entry's state and error holder, or leaves both unknown when there was no
            // entry.
            extSettings = ExternalApplicationSettings.of(settings, cachedExternalSettings);

            if (LOGGER.isTraceEnabled())
            {
                LOGGER.trace(
                    "CacheExtState: Application settings written to DB {}; cached {}",
                    settings, extSettings);
            }

            return extSettings;
        });

        // Listeners run after compute has finished. A listener that calls back into this cache for
        // the same id is then not nested inside the update of that key.
        if (storedSettings.get() != null) {
            notifyChanged(storedSettings.get());
        }
    }

    /**
     * Unlike the other writes, this storage write notifies no listener.
     */
    public void write(G5ApplicationId applicationId, 
                Version appVersion, 
                UUID binaryContentStorageId, 
                List<ApplicationStorage> storages)
    {
        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace(
                "CacheExtState: Application storages write: {}, {}, {}",
                binaryContentStorageId,
                storages,
                appVersion);
        }
        cache.compute(applicationId, (appId, cachedExternalSettings) -> {
            repo.a(applicationId, appVersion, binaryContentStorageId, storages);

            final ExternalApplicationSettings extSettings;
            // Without a cached entry there is no state and no error holder either, so later reads
            // load them from stateRepo.
            if (cachedExternalSettings == null)
            {
                // Without a cached entry, only storages and version are known. Settings stay
                // unfilled, so a plain read loads them from the repository.
                extSettings = ExternalApplicationSettings.of(binaryContentStorageId, storages, appVersion);
            }
            else
            {
                // with replaces the storage id, the storage list and the version unconditionally,
                // so a null appVersion clears the cached version here. The list is cached in the
                // order given and is not sorted by priority.
                extSettings = cachedExternalSettings.with(binaryContentStorageId, storages, appVersion);
            }
            return extSettings;
        });
    }

    /**
     * Fills the caller's builder either from the cache or through repo.a. Only a load through
     * repo.a notifies listeners; a cache hit notifies none.
     */
    public void read(ApplicationSettingsBuilder<?> settingsBuilder)
    {
        // A null builder is rejected before any cache or repository access.
        if (settingsBuilder == null)
            throw new IllegalArgumentException("settingsBuilder must not be null");

        // A builder without an application id has no cache key, so it goes straight to repo.a and
        // nothing is cached or notified.
        if (settingsBuilder.getApplicationId() == null) {
            repo.a(settingsBuilder);
            return;
        }

        AtomicReference<ApplicationSettings> storedSettings = new AtomicReference<>(null);

        cache.compute(settingsBuilder.getApplicationId(), (applicationId, cachedExternalSettings) -> {
            // An entry created only by a state, error or storage write has no settings type, so it
            // counts as a miss here just like an absent entry.
            if (cachedExternalSettings == null || !cachedExternalSettings.isSettingsFilled())
            {
                repo.a(settingsBuilder);

                final ApplicationSettings createdSettings;
                // After repo.a the builder must be buildable. Otherwise the
                // IllegalArgumentException leaves compute and the cached entry stays unchanged.
                if (settingsBuilder.isReadyToBeBuilt())
                {                
                    // The snapshot is built from createCopy(), not from the caller's builder, and
                    // is also what the listeners receive.
                    createdSettings = settingsBuilder.createCopy().build();
                    storedSettings.set(createdSettings);
                }
                else
                {
                    throw new IllegalArgumentException("CacheExtState: Settings builder must have instance part to be filled. " + settingsBuilder);
                }
                
                final ExternalApplicationSettings extSettings;
                // State and error message of an entry without settings are kept. A fresh entry has
                // neither, so a later stateful read reloads it from the repository.
                extSettings = ExternalApplicationSettings.of(createdSettings, cachedExternalSettings);

                if (LOGGER.isTraceEnabled())
                {
                    LOGGER.trace(
                        "CacheExtState: Application settings read from DB {}; cached {}",
                        settingsBuilder, extSettings);
                }
                return extSettings;
            }
            else
            {
                // fill copies the cached values into the caller's builder. It throws
                // IllegalArgumentException when the builder class does not match the cached type,
                // and the entry then stays as it was.
                cachedExternalSettings.fill(settingsBuilder);

                if (LOGGER.isTraceEnabled())
                {
                    LOGGER.trace(
                        "CacheExtState: Application settings from cache: {}, cached {}",
                        settingsBuilder, cachedExternalSettings);
                }
                return cachedExternalSettings;
            }
        });

        if (storedSettings.get() != null) {
            notifyChanged(storedSettings.get());
        }
    }

    /**
     * Reads the map only, never a repository. Null means either no entry or an entry whose state
     * is not yet known.
     */
    @Override
    public @Nullable ApplicationStateType readCachedState(G5ApplicationId applicationId)
    {
        ExternalApplicationSettings extSettings = cache.get(applicationId);
        return extSettings == null ? null : extSettings.getState();
    }

    /**
     * repo.a runs inside compute, so a concurrent read for the same id cannot put the old entry
     * back between the repository call and its removal.
     */
    public void delete(G5ApplicationId applicationId)
    {
        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace(
                "CacheExtState: delete application data for applicationId={}", applicationId);
        }
        // Returning null from the remapping function removes the entry, or adds none.
        cache.compute(applicationId, (appId, cachedExternalSettings) -> {
            repo.a(applicationId);
            return null;
        });
        
        // Listeners are told about the deletion even when nothing was cached. If repo.a threw,
        // this line is never reached and the entry remains.
        notifyDeleted(applicationId);
    }

    /**
     * Fills both the inner settings builder and the state and error message of a stateful builder.
     * It reloads everything when the entry is missing, when availabilityManager.t returns false,
     * or when settings, state or error holder are unknown.
     */
    public void read(StatefulApplicationSettingsBuilder statefulSettingsBuilder)
    {
        if (statefulSettingsBuilder == null)
            throw new IllegalArgumentException("settingsBuilder must not be null");

        // A builder without an application id has no cache key, so it is passed straight to repo.a
        // and nothing is cached.
        if (statefulSettingsBuilder.getApplicationId() == null) {
            repo.a(statefulSettingsBuilder);
            return;
        }

        AtomicReference<ApplicationSettings> storedSettings = new AtomicReference<>(null);

        cache.compute(statefulSettingsBuilder.getApplicationId(), (applicationId, cachedExternalSettings) -> {
            // A false result from availabilityManager.t discards even a complete cached entry in
            // favour of a fresh repository load.
            if (cachedExternalSettings == null || !availabilityManager.t(applicationId))
            {
                repo.a(statefulSettingsBuilder);

                final ApplicationSettings createdSettings;
                // Unlike the plain read, a builder that is not buildable here raises no exception.
                // Only a buildable one yields the settings passed to listeners.
                if (statefulSettingsBuilder.isReadyToBeBuilt())
                {                
                    createdSettings = statefulSettingsBuilder.getSettingsBuilder().createCopy().build();
                    storedSettings.set(createdSettings);
                }

                // The new entry replaces the old one as a whole, built from the inner builder plus
                // the loaded state and error. of throws for a null inner builder or an unsupported
                // builder class, which leaves the cache unchanged.
                cachedExternalSettings = 
                    ExternalApplicationSettings.of(
                            statefulSettingsBuilder.getSettingsBuilder(), 
                            statefulSettingsBuilder.getStateType(), 
                            new AtomicReference<>(statefulSettingsBuilder.getErrorMessage()));

                if (LOGGER.isTraceEnabled())
                {
                    LOGGER.trace(
                            "CacheExtState: StatefulApplicationSettings read from DB {}; cached {}",
                            statefulSettingsBuilder, cachedExternalSettings);
                }
                // This returns early because the builder already holds what was just loaded, so
                // the fill below is not needed.
                return cachedExternalSettings;
            }
            else if (
                    !cachedExternalSettings.isSettingsFilled()
                    || cachedExternalSettings.getState() == null
                    || cachedExternalSettings.getErrorMessage() == null)
            {
                repo.a(statefulSettingsBuilder);

                final ApplicationSettings createdSettings;
                if (statefulSettingsBuilder.isReadyToBeBuilt())
                {                
                    createdSettings = statefulSettingsBuilder.getSettingsBuilder().createCopy().build();
                    storedSettings.set(createdSettings);
                }
                
                cachedExternalSettings = 
                    ExternalApplicationSettings.of(
                            statefulSettingsBuilder.getSettingsBuilder(), 
                            statefulSettingsBuilder.getStateType(), 
                            new AtomicReference<>(statefulSettingsBuilder.getErrorMessage()));
            }
            
            // Reached on a plain cache hit and after the in-place reload. After a reload it writes
            // back the values the builder already has.
            cachedExternalSettings.fill(statefulSettingsBuilder.getSettingsBuilder());
            // Only a known state is copied, so an unknown cached state leaves the builder's own
            // state type untouched.
            if (cachedExternalSettings.getState() != null) {
                statefulSettingsBuilder.setStateType(cachedExternalSettings.getState());
            }
            if (cachedExternalSettings.getErrorMessage() != null) {
                // A holder that contains null sets the builder's error message to null, which
                // stands for a known absence of an error.
                statefulSettingsBuilder.setErrorMessage(cachedExternalSettings.getErrorMessage().get());
            }

            if (LOGGER.isTraceEnabled())
            {
                LOGGER.trace(
                        "CacheExtState: StatefulApplicationSettings read from cache {}; cached {}",
                        statefulSettingsBuilder, cachedExternalSettings);
            }
            return cachedExternalSettings;
        });

        if (storedSettings.get() != null) {
            notifyChanged(storedSettings.get());
        }
    }

    /**
     * The previously cached state, or null without an entry, is passed to stateRepo.a alongside
     * the new state.
     */
    public void write(ApplicationState state, Version appVersion)
    {
        if (LOGGER.isTraceEnabled())
            LOGGER.trace("CacheExtState: Application state write: {}, {}", state, appVersion);

        // Stays null when there was no entry. The comparison below then notifies for any non-null
        // new state on the first write for an id.
        AtomicReference<ApplicationStateType> statePrev = new AtomicReference<>(null);

        cache.compute(state.getApplicationId(), (applicationId, extSettings) -> {
            ApplicationStateType stateType = Optional.ofNullable(extSettings).map(s -> s.getState()).orElse(null);
            stateRepo.a(state, stateType, appVersion);

            if (extSettings == null)
            {
                // A new entry holds only state and version. Settings and error holder remain
                // unknown, so later reads load them from the repositories.
                return ExternalApplicationSettings.of(state.getState(), appVersion);
            }
            else
            {
                statePrev.set(extSettings.getState()); 

                // with rejects a null new state with IllegalArgumentException, which leaves
                // compute after stateRepo.a has already run. The cached entry then stays as it
                // was.
                return extSettings.with(state.getState(), appVersion);
            }
        });

        // The states are compared by reference. With a cached state X, writing X notifies nobody,
        // while writing Y calls every listener once with the id and Y.
        if (state.getState() != statePrev.get())
        {
            notify(state);
        }
    }
    
    /**
     * Same cache and notification rules as the two-argument state write. stateRepo.a here receives
     * the database settings but not the previously cached state.
     */
    public void write(ApplicationState state, Version appVersion, ApplicationDatabaseSettings dbSettings)
    {
        if (LOGGER.isTraceEnabled())
            LOGGER.trace("CacheExtState: Application state write: {}, {}", state, appVersion);

        AtomicReference<ApplicationStateType> statePrev = new AtomicReference<>(null);

        cache.compute(state.getApplicationId(), (applicationId, extSettings) -> {
            stateRepo.a(state, appVersion, dbSettings);

            if (extSettings == null)
            {
                return ExternalApplicationSettings.of(state.getState(), appVersion);
            }
            else
            {
                statePrev.set(extSettings.getState());

                return extSettings.with(state.getState(), appVersion);
            }
        });

        if (state.getState() != statePrev.get())
        {
            notify(state);
        }
    }
    
    /**
     * Both branches replace the error holder with a new one around errorMessage. A null message is
     * stored as a known absence of an error rather than as an unknown one.
     */
    public void write(ApplicationState state, ApplicationErrorMessage errorMessage, Version appVersion)
    {
        if (LOGGER.isTraceEnabled())
            LOGGER.trace("CacheExtState: Application state write: {}, {}, {}", state, errorMessage, appVersion);

        AtomicReference<ApplicationStateType> statePrev = new AtomicReference<>(null);
        
        cache.compute(state.getApplicationId(), (applicationId, extSettings) -> {
            ApplicationStateType stateType = Optional.ofNullable(extSettings).map(s -> s.getState()).orElse(null);
            stateRepo.a(state, stateType, errorMessage, appVersion);

            if (extSettings == null)
            {
                return ExternalApplicationSettings.of(state.getState(), appVersion, new AtomicReference<>(errorMessage));
            }
            else
            {
                statePrev.set(extSettings.getState());

                return extSettings.with(state.getState(), appVersion, new AtomicReference<>(errorMessage));
            }
        });

        if (state.getState() != statePrev.get())
        {
            notify(state);
        }
    }

    /**
     * An empty result means stateRepo.b had no state for the id, or that no state is known after
     * the lookup.
     */
    public Optional<ApplicationState> readState(G5ApplicationId applicationId)
    {
        ExternalApplicationSettings extSettings = getCachedStateValueOrReadRepo(applicationId);

        return extSettings == null || extSettings.getState() == null 
                ? Optional.empty() 
                : Optional.of(new ApplicationState(applicationId, extSettings.getState()));
    }

    /**
     * An absent entry, an absent holder and a holder containing null all produce Optional.empty().
     */
    public Optional<ApplicationErrorMessage> readErrorMessage(G5ApplicationId applicationId)
    {
        ExternalApplicationSettings extSettings = getCachedErrorMessageOrReadRepo(applicationId);

        if (extSettings == null)
        {
            return Optional.empty();
        }
        else
        {
            if (extSettings.getErrorMessage() == null)
            {
                return Optional.empty();
            }
            else
            {
                return Optional.ofNullable(extSettings.getErrorMessage().get());
            }
        }
    }

    /**
     * Reads the map only. It throws IllegalStateException when the id has no entry at all, and
     * returns null when the error holder is missing or empty.
     */
    public @Nullable ApplicationErrorMessage getCachedErrorMessage(G5ApplicationId applicationId)
    {
        ExternalApplicationSettings extSettings = cache.get(applicationId);
        if (extSettings == null)
            throw new IllegalStateException("There was no state cached for applicationId=" + applicationId);
        else
            return extSettings.getErrorMessage() == null ? null : extSettings.errorMessage.get();
    }
    
    /**
     * Removes the cached entry only; the repository is not touched.
     */
    void clear(@Nonnull G5ApplicationId applicationId)
    {
        // A later read for this id goes back to the repositories.
        cache.remove(applicationId);
    }

//=================================================================================================
//					Private methods section
//=================================================================================================
    private @Nullable ExternalApplicationSettings getCachedStateValueOrReadRepo(G5ApplicationId applicationId)
    {
        // Returns the entry only if it ends up with a known state, loading the state through
        // stateRepo.b when the entry is missing, rejected by availabilityManager.t, or stateless.
        AtomicReference<ApplicationState> stateChanged = new AtomicReference<>(null);
        
        ExternalApplicationSettings extSettings = cache.compute(applicationId, (appId, cachedExternalSettings) -> {
            if (cachedExternalSettings == null || !availabilityManager.t(applicationId))
            {
                Optional<ApplicationState> state = stateRepo.b(applicationId);
                if (state.isPresent())
                {
                    stateChanged.set(state.get());
                    // This replaces the whole entry with a state-only one. Any cached settings,
                    // storages and error holder are dropped, so the next settings read goes back
                    // to repo.
                    cachedExternalSettings = ExternalApplicationSettings.of(state.get().getState(), null);
                    if (LOGGER.isTraceEnabled())
                    {
                        LOGGER.trace(
                            "CacheExtState: Application state read from DB {}; cached {}",
                            state.get(), cachedExternalSettings);
                    }
                }
                else
                {
                    // Returning null also removes an existing entry that availabilityManager.t
                    // rejected when stateRepo.b finds no state for the id.
                    return null;
                }
            }
            else if (cachedExternalSettings.getState() == null)
            {
                Optional<ApplicationState> state = stateRepo.b(applicationId);
                if (state.isPresent())
                {
                    stateChanged.set(state.get());
                    cachedExternalSettings = cachedExternalSettings.with(state.get().getState(), null);
                    if (LOGGER.isTraceEnabled())
                    {
                        LOGGER.trace(
                           "CacheExtState: Application state read from DB {}; cached {}",
                            state.get(), cachedExternalSettings);
                    }
                }
            }

            return cachedExternalSettings;
        });

        if (stateChanged.get() != null) {
            // Every state loaded from stateRepo notifies listeners, even if it equals a state that
            // was cached before.
            notify(stateChanged.get());
        }
        
        return extSettings != null && extSettings.getState() != null
                ? extSettings
                : null;
    }

    /**
     * Returns the entry only if it ends up with an error holder, loading the error message through
     * stateRepo.c when it is missing or when availabilityManager.t rejects the entry.
     */
    private @Nullable ExternalApplicationSettings getCachedErrorMessageOrReadRepo(G5ApplicationId applicationId)
    {
        AtomicReference<ApplicationState> stateChanged = new AtomicReference<>(null);
        
        ExternalApplicationSettings extSettings = cache.compute(applicationId, (appId, cachedExternalSettings) -> {
            if (cachedExternalSettings == null)
            {
                // On a miss, a found message becomes an entry holding only the error. Finding none
                // returns null, so no entry is added.
                cachedExternalSettings =
                        stateRepo.c(applicationId)
                            .map(ExternalApplicationSettings::of)
                            .orElse(null);
                
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(
                        "CacheExtState: Application error message read from DB and cached {}",
                        cachedExternalSettings
                    );
                }
                return cachedExternalSettings;
            }
            else if (cachedExternalSettings.getErrorMessage() == null 
                    || !availabilityManager.t(applicationId))
            {
                cachedExternalSettings =
                        stateRepo.c(applicationId)
                            .map(cachedExternalSettings::with)
                            .orElse(cachedExternalSettings);
                
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(
                        "CacheExtState: Application error message read from DB and cached {}",
                        cachedExternalSettings
                    );
                }
                return cachedExternalSettings;
            }
            return cachedExternalSettings;
        });

        if (stateChanged.get() != null) {
            notify(stateChanged.get());
        }
        // An entry whose holder contains null is still returned here; readErrorMessage turns that
        // into an empty Optional.
        return extSettings != null && extSettings.getErrorMessage() != null
                ? extSettings
                : null;
    }
    
    /**
     * Calls every listener with the application id and its state. This is only invoked after
     * compute has returned.
     */
    private void notify(ApplicationState state)
    {
        for (aw listener : listeners) {
            listener.a(state.getApplicationId(), state.getState());
        }
    }

    /**
     * Calls every listener with the application id and the full settings snapshot.
     */
    private void notifyChanged(ApplicationSettings appSettings)
    {
        for (aw listener : listeners) {
            listener.a(appSettings.applicationId(), appSettings);
        }
    }

    /**
     * Calls every listener's d method with the id of the deleted application.
     */
    private void notifyDeleted(G5ApplicationId applicationId)
    {
        for (aw listener : listeners) {
            listener.d(applicationId);
        }
    }

//=================================================================================================
//					Inner classes section
//=================================================================================================
    private static final class ExternalApplicationSettings {
        /**
         * Null marks an entry that holds no settings. isSettingsFilled and fill depend on this,
         * and the settings-reading paths treat such an entry as a miss.
         */
        private final Class<? extends ApplicationSettingsBuilder<?>> type;

        private final String description;
        private final String displayName;
        private final String defaultLocale;
        private final G5AesSivKey anonymousUserBinaryDataKey;
        private final Version externalVersion;

        /**
         * These boxed fields are filled only for default builders and stay null for the other
         * builder kinds. fill skips some of them when null.
         */
        private final Boolean isDevMode;
        private final Boolean autostartingScheduledJobsEnabled;
        private final Boolean autostartingEsbEnabled;
        private final Long maxDataUploadSizeKb;
        private final Boolean anonymousUserDataUploadEnabled;
        private final ZoneId timeZone;
        private final Permissions permissions;
        
        private final Boolean debugEnabled;
        private final List<AllowedAuth> allowedAuths;

        private final String v8Url;

        /**
         * Null means the state is not known yet, not that the application has no state.
         */
        private final ApplicationStateType state;
        /**
         * A null field means the error message was never loaded. A holder containing null means it
         * was loaded and there is no error.
         */
        private final AtomicReference<ApplicationErrorMessage> errorMessage;

        private final UUID defaultStorageId;
        /**
         * Lists built from a settings builder are sorted by ascending priority, while storage
         * writes cache the list in the order they receive it.
         */
        private final List<ApplicationStorage> storages;

        private ExternalApplicationSettings(
                Class<? extends ApplicationSettingsBuilder<?>> type,
                String description,
                String displayName,
                String defaultLocale,
                G5AesSivKey anonymousUserBinaryDataKey,
                Version externalVersion,
                Boolean isDevMode,
                Boolean autostartingScheduledJobsEnabled,
                Boolean autostartingEsbEnabled,
                Long maxDataUploadSizeKb,
                Boolean anonymousUserDataUploadEnabled,
                ZoneId timeZone,
                Boolean debugEnabled,
                List<AllowedAuth> allowedAuths,
                String v8Url, 
                ApplicationStateType state, 
                AtomicReference<ApplicationErrorMessage> errorMessage,
                UUID defaultStorageId, 
                List<ApplicationStorage> storages,
                Permissions permissions)
        {
            this.type = type;
            this.description = description;
            this.displayName = displayName;
            this.defaultLocale = defaultLocale;
            this.anonymousUserBinaryDataKey = anonymousUserBinaryDataKey;
            this.externalVersion = externalVersion;
            this.isDevMode = isDevMode;
            this.autostartingScheduledJobsEnabled = autostartingScheduledJobsEnabled;
            this.autostartingEsbEnabled = autostartingEsbEnabled;
            this.maxDataUploadSizeKb = maxDataUploadSizeKb;
            this.anonymousUserDataUploadEnabled = anonymousUserDataUploadEnabled;
            this.timeZone = timeZone;
            this.debugEnabled = debugEnabled;
            this.allowedAuths = allowedAuths;
            this.v8Url = v8Url;
            this.state = state;
            this.errorMessage = errorMessage;
            this.defaultStorageId = defaultStorageId;
            this.storages = storages;
            this.permissions = permissions;
        }
        
        /**
         * Leaves type and every settings field null, so entries from this constructor report
         * isSettingsFilled() as false.
         */
        private ExternalApplicationSettings(
                ApplicationStateType state, 
                Version externalVersion, 
                AtomicReference<ApplicationErrorMessage> errorMessage, 
                UUID defaultStorageId, 
                List<ApplicationStorage> storages)
        {
            this.type = null;
            this.description = null;
            this.displayName = null;
            this.defaultLocale = null;
            this.anonymousUserBinaryDataKey = null;
            this.externalVersion = externalVersion;
            this.isDevMode = null;
            this.autostartingScheduledJobsEnabled = null;
            this.autostartingEsbEnabled = null;
            this.maxDataUploadSizeKb = null;
            this.anonymousUserDataUploadEnabled = null;
            this.timeZone = null;
            this.debugEnabled = null;
            this.allowedAuths = null;
            this.v8Url = null;
            this.state = state;
            this.errorMessage = errorMessage;
            this.defaultStorageId = defaultStorageId;
            this.storages = storages;
            this.permissions = null;
        }
        
        /**
         * The previous entry's error holder instance is carried over as it is, not rewrapped, so
         * both snapshots refer to the same holder.
         */
        @Nonnull static ExternalApplicationSettings of(@Nullable ApplicationSettings settings, @Nullable ExternalApplicationSettings previous)
        {
            if (settings == null)
                throw new IllegalArgumentException("settings must not be null");

            ApplicationSettingsBuilder<?> builder = settings.toBuilder();
            return previous == null
                    ? of(builder, null, null)
                    : of(builder, previous.getState(), previous.getErrorMessage());
        }
        
        /**
         * Gives an entry with state and version but no error holder, so a later error read still
         * consults stateRepo.
         */
        @Nonnull static ExternalApplicationSettings of(@Nullable ApplicationStateType state, Version appVersion)
        {
            return new ExternalApplicationSettings(state, appVersion, null, null, null);
        }
        
        @Nonnull static ExternalApplicationSettings of(@Nullable ApplicationStateType state,
                Version appVersion,
                AtomicReference<ApplicationErrorMessage> errorMessage)
        {
            return new ExternalApplicationSettings(state, appVersion, errorMessage, null, null);
        }
        
        /**
         * Gives an entry with an error holder only. State and version are null, so a later state
         * read loads the state.
         */
        @Nonnull static ExternalApplicationSettings of(ApplicationErrorMessage errorMessage)
        {
            return new ExternalApplicationSettings(null, null, new AtomicReference<>(errorMessage), null, null);
        }

        /**
         * Gives an entry with storages and version only. Settings, state and error holder stay
         * unknown.
         */
        @Nonnull static ExternalApplicationSettings of(
                UUID binaryContentStorageId, 
                List<ApplicationStorage> storages,
                Version appVersion)
        {
            return new ExternalApplicationSettings(null, appVersion, null, binaryContentStorageId, storages);
        }

        /**
         * Captures every settings field from the builder, choosing which specific fields to take
         * by the builder's concrete class. State and error holder are passed in unchanged.
         */
        @Nonnull static ExternalApplicationSettings of(
                ApplicationSettingsBuilder<?> settings, 
                @Nullable ApplicationStateType state, 
                @Nullable AtomicReference<ApplicationErrorMessage> errorMessage)
        {
            if (settings == null)
                throw new IllegalArgumentException("settings must not be null");
            
            String description = settings.getDescription();
            String displayName = settings.getDisplayName();
            String defaultLocale = settings.getDefaultLocale();
            G5AesSivKey anonymousUserBinaryDataKey = settings.getAnonymousUserBinaryDataKey();
            Version externalVersion = settings.getExternalVersion();
            Permissions permissions = settings.getPermissions();

            final Class<? extends ApplicationSettingsBuilder<?>> type;

            final Boolean isDevMode;
            final Boolean autostartingScheduledJobsEnabled;
            final Boolean autostartingEsbEnabled;
            final Long maxDataUploadSizeKb;
            final Boolean anonymousUserDataUploadEnabled;
            final ZoneId timeZone;
            
            final Boolean debugEnabled;
            final List<AllowedAuth> allowedAuths;
            
            final String v8Url;
            
            // The recorded builder class is later used by fill to reject builders of another kind.
            if (settings instanceof DefaultApplicationSettings.DefaultApplicationSettingsBuilder)
            {
                type = DefaultApplicationSettings.DefaultApplicationSettingsBuilder.class;

                isDevMode = settings.isDevMode();
                autostartingScheduledJobsEnabled = settings.isAutostartingScheduledJobsEnabled();
                autostartingEsbEnabled = settings.isAutostartingEsbEnabled();
                maxDataUploadSizeKb = settings.getMaxDataUploadSizeKb();
                anonymousUserDataUploadEnabled = settings.isAnonymousUserDataUploadEnabled();
                timeZone = settings.getTimeZone();

                debugEnabled = ((DefaultApplicationSettings.DefaultApplicationSettingsBuilder)settings).isDebugEnabled();
                allowedAuths = ((DefaultApplicationSettings.DefaultApplicationSettingsBuilder)settings).getAllowedAuths();
                
                v8Url = null;
            }
            else if (settings instanceof AnsApplicationSettings.AnsApplicationSettingsBuilder)
            {
                type = AnsApplicationSettings.AnsApplicationSettingsBuilder.class;

                isDevMode = null;
                autostartingScheduledJobsEnabled = null;
                autostartingEsbEnabled = null;
                maxDataUploadSizeKb = null;
                anonymousUserDataUploadEnabled = null;
                timeZone = null;

                debugEnabled = null;
                allowedAuths = null;
                
                v8Url = ((AnsApplicationSettings.AnsApplicationSettingsBuilder)settings).getV8Url();
            }
            else if (settings instanceof EmbeddedApplicationSettings.EmbeddedApplicationSettingsBuilder)
            {
                type = EmbeddedApplicationSettings.EmbeddedApplicationSettingsBuilder.class;

                isDevMode = null;
                autostartingScheduledJobsEnabled = null;
                autostartingEsbEnabled = null;
                maxDataUploadSizeKb = null;
                anonymousUserDataUploadEnabled = null;
                timeZone = null;
                
                debugEnabled = null;
                allowedAuths = null;

                v8Url = null;
            }
            else
            {
                // Any other builder kind is rejected, so a cached entry always has one of the
                // three types above or none.
                throw new IllegalStateException("Unsupported ApplicationSettingsBuilder type " + settings.getClass().getName());
            }

            return new ExternalApplicationSettings(
                    type, 
                    description, 
                    displayName, 
                    defaultLocale, 
                    anonymousUserBinaryDataKey,
                    externalVersion,
                    isDevMode,
                    autostartingScheduledJobsEnabled,
                    autostartingEsbEnabled,
                    maxDataUploadSizeKb,
                    anonymousUserDataUploadEnabled,
                    timeZone,
                    debugEnabled,
                    allowedAuths,
                    v8Url,
                    state,
                    errorMessage,
                    settings.getDefaultStorageId(),
                    settings.getStorages().values()
                        .stream()
                            .sorted(Comparator.comparingInt(ApplicationStorage::getPriority))
                            .collect(Collectors.toUnmodifiableList()),
                    permissions);
        }
        
        /**
         * A null appVersion keeps the cached version. The given error holder replaces the old one,
         * even when it is null.
         */
        @Nonnull ExternalApplicationSettings with(
                @Nullable ApplicationStateType newState, 
                Version appVersion,
                AtomicReference<ApplicationErrorMessage> errorMessage)
        {
            if (newState == null)
                throw new IllegalArgumentException("newState must not be null");
            return new ExternalApplicationSettings(
                    this.type, 
                    this.description, 
                    this.displayName, 
                    this.defaultLocale, 
                    this.anonymousUserBinaryDataKey,
                    appVersion == null ? this.externalVersion : appVersion,
                    this.isDevMode,
                    this.autostartingScheduledJobsEnabled,
                    this.autostartingEsbEnabled,
                    this.maxDataUploadSizeKb,
                    this.anonymousUserDataUploadEnabled,
                    this.timeZone,
                    this.debugEnabled,
                    this.allowedAuths,
                    this.v8Url,
                    newState,
                    errorMessage, 
                    defaultStorageId,
                    storages,
                    permissions);
        }
        
        /**
         * The state is replaced, and the error holder is kept. A null appVersion keeps the cached
         * version.
         */
        @Nonnull ExternalApplicationSettings with(@Nullable ApplicationStateType newState, Version appVersion)
        {
            // Rejects a null state for the same reason as the three-argument variant, before any
            // copy is made.
            if (newState == null)
                throw new IllegalArgumentException("newState must not be null");
            return new ExternalApplicationSettings(
                    this.type, 
                    this.description, 
                    this.displayName, 
                    this.defaultLocale, 
                    this.anonymousUserBinaryDataKey,
                    appVersion == null ? this.externalVersion : appVersion,
                    this.isDevMode,
                    this.autostartingScheduledJobsEnabled,
                    this.autostartingEsbEnabled,
                    this.maxDataUploadSizeKb,
                    this.anonymousUserDataUploadEnabled,
                    this.timeZone,
                    this.debugEnabled,
                    this.allowedAuths,
                    this.v8Url,
                    newState,
                    this.errorMessage, 
                    defaultStorageId,
                    storages,
                    permissions);
        }

        /**
         * The state, version, settings and storages are kept. The message is wrapped in a new
         * holder, so null becomes a known absence of an error.
         */
        @Nonnull ExternalApplicationSettings with(@Nullable ApplicationErrorMessage errorMessage)
        {
            return new ExternalApplicationSettings(
                    this.type,
                    this.description,
                    this.displayName,
                    this.defaultLocale,
                    this.anonymousUserBinaryDataKey,
                    this.externalVersion,
                    this.isDevMode,
                    this.autostartingScheduledJobsEnabled,
                    this.autostartingEsbEnabled,
                    this.maxDataUploadSizeKb,
                    this.anonymousUserDataUploadEnabled,
                    this.timeZone,
                    this.debugEnabled,
                    this.allowedAuths,
                    this.v8Url,
                    this.state,
                    new AtomicReference<>(errorMessage),
                    defaultStorageId,
                    storages,
                    permissions);
        }
        
        /**
         * Unlike the state variants, a null appVersion overwrites the cached version instead of
         * keeping it.
         */
        @Nonnull ExternalApplicationSettings with(
                UUID defaultStorageId, 
                List<ApplicationStorage> storages, Version appVersion)
        {
            return new ExternalApplicationSettings(
                    this.type, 
                    this.description, 
                    this.displayName, 
                    this.defaultLocale, 
                    this.anonymousUserBinaryDataKey,
                    appVersion,
                    this.isDevMode,
                    this.autostartingScheduledJobsEnabled,
                    this.autostartingEsbEnabled,
                    this.maxDataUploadSizeKb,
                    this.anonymousUserDataUploadEnabled,
                    this.timeZone,
                    this.debugEnabled,
                    this.allowedAuths,
                    this.v8Url,
                    this.state,
                    this.errorMessage,
                    defaultStorageId,
                    storages, permissions);
        }

        /**
         * Copies the cached values into the builder, including the storage id and storage list,
         * and does nothing for an entry without settings.
         */
        void fill(ApplicationSettingsBuilder<?> settingsBuilder)
        {
            if (this.type == null)
            {
                // Nothing to fill.
                return;
            }
            else if (!(this.type.isAssignableFrom(settingsBuilder.getClass())))
            {
                throw new IllegalArgumentException(
                        "Inconsistent ApplicationSettingsBuilder types: cached "
                        + this.type.getName() + " vs proposed " + settingsBuilder.getClass().getName());
            }

            settingsBuilder.setDescription(this.description);
            settingsBuilder.setDisplayName(this.displayName);
            settingsBuilder.setDefaultLocale(this.defaultLocale);
            settingsBuilder.setAnonymousUserBinaryDataKey(this.anonymousUserBinaryDataKey);
            settingsBuilder.setExternalVersion(this.externalVersion);
            settingsBuilder.setDefaultStorageId(defaultStorageId);
            settingsBuilder.putStorages(storages);
            settingsBuilder.setPermissions(this.permissions);

            if (settingsBuilder instanceof DefaultApplicationSettings.DefaultApplicationSettingsBuilder)
            {
                // The guarded setters leave the builder's own value when the cached one is null.
                // The unguarded ones, such as the time zone and the two autostarting flags, write
                // null through.
                if (this.isDevMode != null) {
                    settingsBuilder.setDevMode(this.isDevMode);
                }
                settingsBuilder.setAutostartingScheduledJobsEnabled(this.autostartingScheduledJobsEnabled);
                settingsBuilder.setAutostartingEsbEnabled(this.autostartingEsbEnabled);
                if (this.maxDataUploadSizeKb != null) {
                    settingsBuilder.setMaxDataUploadSizeKb(this.maxDataUploadSizeKb);
                }
                if (this.anonymousUserDataUploadEnabled != null) {
                    settingsBuilder.setAnonymousUserDataUploadEnabled(this.anonymousUserDataUploadEnabled);
                }
                settingsBuilder.setTimeZone(this.timeZone);

                if (this.debugEnabled != null) {
                    ((DefaultApplicationSettings.DefaultApplicationSettingsBuilder)settingsBuilder)
                            .setDebugEnabled(this.debugEnabled);
                }
                if (this.allowedAuths != null) {
                    ((DefaultApplicationSettings.DefaultApplicationSettingsBuilder)settingsBuilder)
                            .setAllowedAuths(this.allowedAuths);
                }
            }
            else if (settingsBuilder instanceof AnsApplicationSettings.AnsApplicationSettingsBuilder)
            {
                ((AnsApplicationSettings.AnsApplicationSettingsBuilder)settingsBuilder)
                        .setV8Url(v8Url);
            }
            else if (settingsBuilder instanceof EmbeddedApplicationSettings.EmbeddedApplicationSettingsBuilder)
            {
                // No implementation specific settings to fill
            }
            else
            {
                throw new IllegalStateException("Unsupported ApplicationSettingsBuilder type " + settingsBuilder.getClass().getName());
            }
        }

        /**
         * True only for entries built from a settings builder, since only those set type.
         */
        boolean isSettingsFilled()
        {
            return this.type != null;
        }
        
        @Nullable ApplicationStateType getState()
        {
            return state;
        }

        /**
         * Returns the holder itself, not a copy of the message. Callers test it for null to tell a
         * missing error holder from a holder that contains null.
         */
        @Nullable AtomicReference<ApplicationErrorMessage> getErrorMessage()
        {
            return errorMessage;
        }

        /**
         * Used by the trace messages above to show the cached snapshot.
         */
        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();

            sb.append("ExternalApplicationSettings [");
            sb.append("type=[").append(type).append(']');
            sb.append(", description=[").append(description).append(']');
            sb.append(", displayName=[").append(displayName).append(']');
            sb.append(", defaultLocale=[").append(defaultLocale).append(']');
            sb.append(", anonymousUserBinaryDataKey=[").append(anonymousUserBinaryDataKey).append(']');
            sb.append(", externalVersion=[").append(externalVersion).append(']');
            sb.append(", isDevMode=[").append(isDevMode).append(']');
            sb.append(", autostartingScheduledJobsEnabled=[").append(autostartingScheduledJobsEnabled).append(']');
            sb.append(", autostartingEsbEnabled=[").append(autostartingEsbEnabled).append(']');
            sb.append(", maxDataUploadSizeKb=[").append(maxDataUploadSizeKb).append(']');
            sb.append(", anonymousUserDataUploadEnabled=[").append(anonymousUserDataUploadEnabled).append(']');
            sb.append(", timeZone=[").append(timeZone).append(']');
            sb.append(", debugEnabled=[").append(debugEnabled).append(']');
            sb.append(", allowedAuths=[").append(allowedAuths).append(']');
            sb.append(", v8Url=[").append(v8Url).append(']');
            sb.append(", state=[").append(state).append(']');
            // Prints "not initialized" for a missing holder and "[null]" for a holder that
            // contains null, so the trace output tells the two states apart.
            if (errorMessage == null) {
                sb.append(", errorMessage=[not initialized]");
            } else {
                sb.append(", errorMessage=[").append(errorMessage.get()).append(']');
            }
            sb.append(", defaultStorageId=[").append(defaultStorageId).append(']');
            sb.append(", storages=[").append(storages).append(']');
            sb.append(", permissions=[").append(permissions).append(']');
            sb.append(']');

            return sb.toString();
        }
    }
}
