/*
 * Keeps, per application id, a map of user lists plus the list treated as default, passing every
 * change to repo and applying it to the cached entry. Every mutation runs inside
 * ConcurrentHashMap.compute on the application's key, so the repo call and the cache update for
 * one application are serialized while other applications proceed in parallel. Reads build an
 * application's entry from repo.f on first access and serve later calls from memory;
 * getCachedUserLists alone never builds one.
 */
package com.e1c.g5rt.server.appmanager.repo.cache.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalUserListRepository;
import com.e1c.g5rt.server.appmanager.repo.external.c;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Кэширующая реализация репозитория размещения пользовательских списков
 */
@Service("AppManager.CachingApplicationUserListRepository")
public class CachingApplicationExternalUserListRepository implements IApplicationExternalUserListRepository {

    private final c repo;
    /**
     * One Value per application; an absent key means the application has not been loaded yet, not
     * that it has no lists.
     */
    private final Map<G5ApplicationId, Value> cache = new ConcurrentHashMap<>();

    @Autowired
    public CachingApplicationExternalUserListRepository(c repo) {
        this.repo = repo;
    }

    @Override
    public void clear(G5ApplicationId appId) {
        // This runs whether or not the id is cached.
        cache.compute(appId, (id, v) -> {
            // The repo call runs under the key's lock, so a concurrent register or load for the
            // same application waits until the entry is dropped; if it throws, compute rethrows
            // and the cached entry stays.
            repo.d(appId);
            // null - удаление записи из кэша
            return null;
        });
    }

    @Override
    public void register(AppUserList appUserList) {
        cache.compute(appUserList.appId(), (appId, v) -> {
            repo.a(appUserList);
            // A loaded entry is patched in place; an unloaded one is replaced by a new Value built
            // from repo.f after repo.a, rather than by a Value holding only this list.
            if (v != null) {
                v.registerOrUpdate(appUserList);
                return v;
            }
            return new Value(repo.f(appUserList.appId()));
        });
    }

    @Override
    public void register(List<AppUserList> appUserLists) {
        // Each list gets its own compute call, so a failure midway leaves earlier lists registered
        // and cached and later ones untouched.
        for (AppUserList userList : appUserLists) {
            cache.compute(userList.appId(), (appId, v) -> {
                repo.a(userList);
                if (v != null) {
                    v.registerOrUpdate(userList);
                    return v;
                }
                return new Value(repo.f(userList.appId()));
            });
        }
    }

    @Override
    public void update(AppUserList appUserList) {
        cache.compute(appUserList.appId(), (appId, v) -> {
            repo.b(appUserList);
            if (v != null) {
                v.registerOrUpdate(appUserList);
                return v;
            }
            return new Value(repo.f(appUserList.appId()));
        });
    }

    @Override
    public void remove(AppUserList appUserList) {
        cache.compute(appUserList.appId(), (id, v) -> {
            repo.c(appUserList);
            // Nothing is loaded when the application is not cached; returning v, which is then
            // null, keeps it absent.
            if (v != null) {
                v.remove(appUserList);
            }
            return v;
        });
    }

    @Nonnull
    @Override
    public AppUserList getDefaultUserList(G5ApplicationId appId) {
        return readFromRepoAndCache(appId).getDef();
    }

    @Nonnull
    @Override
    public List<AppUserList> getUserLists(G5ApplicationId appId) {
        return List.copyOf(readFromRepoAndCache(appId).getAll().values());
    }

    @Nonnull
    @Override
    public ApplicationUserListInfo getApplicationUserListsInfo(G5ApplicationId appId) {
        return readFromRepoAndCache(appId).toInfo();
    }

    @Nonnull
    @Override
    public Optional<AppUserList> getUserList(UUID userListId, G5ApplicationId appId) {
        return Optional.ofNullable(readFromRepoAndCache(appId).get(userListId));
    }

    @Nonnull
    @Override
    public List<AppUserList> getCachedUserLists(G5ApplicationId appId) {
        // A plain get, so an unloaded application yields an empty list instead of being loaded.
        Value val = cache.get(appId);
        return val == null ? List.of() : List.copyOf(val.getAll().values());
    }

    @Nonnull
    private Value readFromRepoAndCache(G5ApplicationId appId) {
        // If the Value constructor throws on a null list from repo.f, computeIfAbsent records
        // nothing and the exception reaches the caller.
        return cache
                .computeIfAbsent(appId, r -> new Value(repo.f(appId)));
    }

    /**
     * Lists of one application by id, plus the one treated as default; it is only changed from
     * within compute on its application's key.
     */
    private static final class Value {
        private final Map<UUID, AppUserList> all = new ConcurrentHashMap<>();
        private AppUserList def;

        Value(List<AppUserList> lst) {
            if (lst == null) {
                throw new IllegalArgumentException("lst must not be null");
            }
            // When several lists are flagged default, the last in list order wins: for
            // [A(default), B(default)] def ends as B.
            lst.forEach(v -> {
                all.put(v.userListId(), v);
                if (v.isDefault()) {
                    def = v;
                }
            });
        }

        public void registerOrUpdate(@Nonnull AppUserList userList) {
            if (userList.isDefault()) {
                def = userList;
            } else if (def != null && def.userListId().equals(userList.userListId())) {
                def = null;
            }
            all.put(userList.userListId(), userList);
        }

        public void remove(@Nonnull AppUserList userList) {
            // When the id was not present, deleted is null and def.equals(null) is false, so def
            // is kept.
            AppUserList deleted = all.remove(userList.userListId());
            // если удалили список по умолчанию, ищем среди оставшихся другой список по умолчанию
            if (def != null && def.equals(deleted)) {
                // The replacement is the first default in map iteration order, so the choice
                // among several is arbitrary. It is null when none remains.
                AppUserList newDefault = null;
                for (AppUserList r : all.values()) {
                    if (r.isDefault()) {
                        newDefault = r;
                        break;
                    }
                }
                this.def = newDefault;
            }
        }

        @Nonnull
        Map<UUID, AppUserList> getAll() {
            return all;
        }

        @Nullable
        AppUserList get(UUID userListId) {
            return all.get(userListId);
        }

        AppUserList getDef() {
            return def;
        }

        @Nonnull
        ApplicationUserListInfo toInfo() {
            // The default id is null when no default is known.
            return new ApplicationUserListInfo(List.copyOf(all.keySet()), def == null ? null : def.userListId());
        }
    }
}
