package com.e1c.g5rt.server.appmanager.repo.cache;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/**
 * Интерфейс кэширующего репозитория настроек приложения
 */
public interface IApplicationInstanceSettingsRepositoryCache {

    /**
     * Вернет кэшированные настройки приложения без обращения в хранилище данных.
     *
     * @param applicationId Идентификатор приложения
     * @return настройки приложения или {@code null}, если в кэше таких нет
     */
    @Nullable
    ApplicationSettings.ApplicationSettingsBuilder<?> readCached(G5ApplicationId applicationId);

}
