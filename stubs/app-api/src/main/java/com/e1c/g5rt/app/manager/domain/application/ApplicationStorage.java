package com.e1c.g5rt.app.manager.domain.application;

import java.util.Objects;
import java.util.UUID;

/**
 * Stand-in for ApplicationStorage (module com.e1c.g5rt.server.appmanager.app.api): a binary data storage of an application; a lower
 * priority comes first. Equal by value.
 */
public final class ApplicationStorage {
    private final UUID id;
    private final int priority;

    public ApplicationStorage(UUID id, int priority) {
        this.id = id;
        this.priority = priority;
    }

    public UUID getId() {
        return id;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationStorage
                && Objects.equals(id, ((ApplicationStorage) o).id)
                && priority == ((ApplicationStorage) o).priority;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, priority);
    }

    @Override
    public String toString() {
        return "ApplicationStorage[" + id + ", priority " + priority + "]";
    }
}
