/*
 * Keeps the instance part of each application's settings in a concurrent map keyed by application
 * id: write rebuilds a builder of the matching settings subtype, and read and list pass each
 * stored builder through createCopy before returning it.
 */
package com.e1c.g5rt.server.appmanager.repo.instance.application.internal;

import com.e1c.g5rt.app.manager.domain.application.AnsApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationType;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationSettings;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInstanceSettingsRepository;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Stand-in for the instance settings store a (module com.e1c.g5rt.server.appmanager.repo.instance), kept in memory: it holds the instance part of
 * each application's settings and hands out copies of it.
 */
public class a implements IApplicationInstanceSettingsRepository {
    private final Map<G5ApplicationId, ApplicationSettingsBuilder<?>> store = new ConcurrentHashMap<>();

    @Override
    public void write(ApplicationSettings settings) {
        ApplicationSettingsBuilder<?> builder = settings instanceof EmbeddedApplicationSettings
                ? EmbeddedApplicationSettings.builder()
                        .setEmbeddedProjectVersion(((EmbeddedApplicationSettings) settings).embeddedProjectVersion())
                : settings instanceof AnsApplicationSettings
                        ? AnsApplicationSettings.builder()
                        : DefaultApplicationSettings.builder();
        builder.setApplicationId(settings.applicationId())
                .setPublicationUri(settings.publicationUri())
                .setDatabase(settings.database())
                .setAuth(settings.auth())
                .setInstanceVersion(settings.compoundVersion().instanceVersion());
        store.put(settings.applicationId(), builder);
    }

    @Override
    public Optional<ApplicationSettingsBuilder<?>> read(G5ApplicationId applicationId) {
        return Optional.ofNullable(store.get(applicationId)).map(ApplicationSettingsBuilder::createCopy);
    }

    @Override
    public List<ApplicationSettingsBuilder<?>> list(ApplicationType... types) {
        return store.values().stream()
                .filter(b -> Arrays.stream(types).anyMatch(t -> t.getBuilderType().isInstance(b)))
                .map(ApplicationSettingsBuilder::createCopy)
                .collect(Collectors.toList());
    }

    @Override
    public void delete(G5ApplicationId applicationId) {
        store.remove(applicationId);
    }

    @Override
    public boolean existsWithPublicationUri(String publicationUri) {
        return store.values().stream().anyMatch(b -> Objects.equals(b.getPublicationUri(), publicationUri));
    }
}
