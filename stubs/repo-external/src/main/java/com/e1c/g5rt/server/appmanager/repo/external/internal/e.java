package com.e1c.g5rt.server.appmanager.repo.external.internal;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/**
 * Stand-in for the availability manager e (module com.e1c.g5rt.server.appmanager.repo.external). It serves one server alone, where no one else
 * changes the stores behind the caches, so a cached entry can always be trusted.
 */
public class e {

    /**
     * Whether what is cached for the application can be trusted.
     */
    public boolean t(G5ApplicationId applicationId) {
        return true;
    }
}
