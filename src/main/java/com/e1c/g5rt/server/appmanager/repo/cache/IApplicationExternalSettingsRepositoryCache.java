/*
 * Declares one lookup that returns the cached ApplicationStateType for an application id, or null
 * when the cache yields none.
 */
package com.e1c.g5rt.server.appmanager.repo.cache;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/**
 * Интерфейс кэша размещения приложения.
 */
public interface IApplicationExternalSettingsRepositoryCache {

    @Nullable
    ApplicationStateType readCachedState(G5ApplicationId applicationId);

}
