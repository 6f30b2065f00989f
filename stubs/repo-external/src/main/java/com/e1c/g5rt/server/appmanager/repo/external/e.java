package com.e1c.g5rt.server.appmanager.repo.external;

import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationErrorMessage;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStorage;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the state store e (module com.e1c.g5rt.server.appmanager.repo.external), kept in memory. It keeps one record an application: its
 * state, error message and external version here, and its external settings, which the settings
 * store d writes into the same record.
 */
public class e {
    final Map<G5ApplicationId, Row> rows = new ConcurrentHashMap<>();

    /**
     * Stores the state and the version. The previous state the caller knew is not needed here.
     */
    public void a(ApplicationState state, ApplicationStateType previous, Version version) {
        Row row = row(state.getApplicationId());
        row.state = state.getState();
        row.version = version;
    }

    public void a(ApplicationState state, Version version, ApplicationDatabaseSettings database) {
        a(state, null, version);
        row(state.getApplicationId()).database = database;
    }

    public void a(ApplicationState state, ApplicationStateType previous, ApplicationErrorMessage errorMessage,
                  Version version) {
        a(state, previous, version);
        row(state.getApplicationId()).errorMessage = errorMessage;
    }

    public Optional<ApplicationState> b(G5ApplicationId applicationId) {
        return Optional.ofNullable(rows.get(applicationId))
                .filter(row -> row.state != null)
                .map(row -> new ApplicationState(applicationId, row.state));
    }

    public Optional<ApplicationErrorMessage> c(G5ApplicationId applicationId) {
        return Optional.ofNullable(rows.get(applicationId)).map(row -> row.errorMessage);
    }

    Row row(G5ApplicationId applicationId) {
        return rows.computeIfAbsent(applicationId, id -> new Row());
    }

    /**
     * The record of one application.
     */
    static final class Row {
        ApplicationSettingsBuilder<?> settings;
        Version version;
        UUID defaultStorageId;
        List<ApplicationStorage> storages = List.of();
        ApplicationStateType state;
        ApplicationErrorMessage errorMessage;
        ApplicationDatabaseSettings database;
    }
}
