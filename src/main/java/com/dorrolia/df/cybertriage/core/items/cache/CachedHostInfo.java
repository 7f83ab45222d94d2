package com.dorrolia.df.cybertriage.core.items.cache;

import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.HostInfoUpdatedEvent;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTHostInfo;
import com.dorrolia.fx.event.RefreshCollectionAndHostInfoUIEvent;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.eventbus.Subscribe;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton like class to cache ctHostInfo per collection.
 *
 */
public class CachedHostInfo {

    private static final Logger LOGGER = LoggerFactory.getLogger(CachedHostInfo.class);

    private static final CachedHostInfo INSTANCE = new CachedHostInfo();

    /**
     * Makes the check-then-load and read-modify-write steps on hostInfoCache exclusive against
     * each other; the Guava cache itself is already thread-safe.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

    public static CachedHostInfo get() {
        return INSTANCE;
    }

    /**
     * Holds at most 10 collections. An evicted entry is reloaded by the next getHostInfo call.
     */
    private final Cache<Long, CTHostInfo> hostInfoCache
            = CacheBuilder.newBuilder()
            .maximumSize(10)
            .build();

    /**
     * This function throws an IllegalStateException if it fails to lookup and cache the data
     *
     * @param collectionId
     */
    private void loadHostInfo(Long collectionId) {
        // The write lock is held through the database call, so all readers wait for it.
        rwl.writeLock().lock();
        try {
            CTHostInfo ctHostInfo = SessionItemsManager.getInstance().getHostInfo(collectionId);
            if (Objects.isNull(ctHostInfo)) {
                LOGGER.error("Host info is empty for collection: {} ", collectionId);
                throw new IllegalStateException("Collection info not found " + collectionId);
            }
            hostInfoCache.put(collectionId, ctHostInfo);
        } catch (Throwable firewall) {
            LOGGER.error("Host info lookup failed for collection: {} ", collectionId, firewall);
            throw new IllegalStateException("Host info lookup for collection "
                    + collectionId + " failed", firewall);
        } finally {
            rwl.writeLock().unlock();
        }
    }

    public boolean isCached(Long collectionId) {
        rwl.readLock().lock();
        try {
            return (Objects.nonNull(hostInfoCache.getIfPresent(collectionId)));
        } finally {
            rwl.readLock().unlock();
        }
    }

    /**
     * get ctHostInfo related to given collection, loading it if it is not cached
     *
     * @param collectionId
     * @return Empty if the lookup fails.
     */
    public Optional<CTHostInfo> getHostInfo(Long collectionId) {

        // isCached and loadHostInfo are separate lock sections, so two threads may both load; the
        // later put replaces the earlier one.
        if (!isCached(collectionId)) {
            try {
                loadHostInfo(collectionId);
            } catch (Throwable ex) {
                LOGGER.error("Unexpected Error when loading host info map for collection {}", collectionId);
                return Optional.empty();
            }
        }

        //return clone of the collection hostInfo map
        rwl.readLock().lock();

        try {

            CTHostInfo hostInfo = hostInfoCache.getIfPresent(collectionId);
            if (hostInfo != null) {
                // Callers get a new CTHostInfo, never the cached instance itself.
                return Optional.of(new CTHostInfo(hostInfo.toMap()));
            }

        } finally {
            rwl.readLock().unlock();
        }

        // Reached if the entry was evicted between the load and this read.
        LOGGER.error("Unexpected Null host info map returned for collection {}", collectionId);

        return Optional.empty();

    }
    
    public Optional<CTHostInfo> getCachedHostInfo(Long collectionId) {
        rwl.readLock().lock();

        try {
            CTHostInfo hostInfo = hostInfoCache.getIfPresent(collectionId);
            if (Objects.isNull(hostInfo)) {
                return  Optional.empty();
            }
            return Optional.of(new CTHostInfo(hostInfo.toMap()));
        } finally {
            rwl.readLock().unlock();
        }
    }

    /**
     * return the host info property value from cached host info(note: does not load cache if
     * absent)
     *
     * @param collectionId
     * @param property
     * @return
     */
    public Optional<String> getCachedHostInfo(Long collectionId, String property) {
        CTHostInfo hostInfo = hostInfoCache.getIfPresent(collectionId);
        if (Objects.nonNull(hostInfo)) {
            // A property that is absent or mapped to null gives empty either way. Other values are
            // converted with String.valueOf.
            Object value =  hostInfo.toMap().getOrDefault(property, null);
            if (Objects.nonNull(value)) {
                return Optional.of (String.valueOf(value));
            } else {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * update the cache data. This function will not load or refresh data from source. This
     * function must be called after loadHostInfo(collectionId)
     *
     * @param collectionId
     * @param values
     * @return true: successfully updated false: cache miss
     */
    private boolean updateCacheData(Long collectionId, Map<String, Object> values) {
        rwl.writeLock().lock();

        try {
            CTHostInfo hostInfo = hostInfoCache.getIfPresent(collectionId);
            // Returns false when the collection is not cached, including after eviction. Otherwise
            // the values are merged into the cached instance in place.
            if (!Objects.nonNull(hostInfo)) {
                return false;
            }

            hostInfo.update(values);

        } finally {
            rwl.writeLock().unlock();
        }
        return true;
    }

    /**
     * Respond to changes to Host info.
     *
     * @param event
     */
    @Subscribe
    public void handle(HostInfoUpdatedEvent event) {

        if (isCached(event.getCollectionId())) {
            updateCacheData(event.getCollectionId(), event.getUpdates());
        } else {
            // A failed load throws IllegalStateException out of handle, so the refresh event below
            // is not posted.
            loadHostInfo(event.getCollectionId());
            updateCacheData(event.getCollectionId(), event.getUpdates());
        }

        // Posted only after the cache holds the update, so a UI refresh reads the new values.
        GlobalEventManager.getAsync().postEvent(
                new RefreshCollectionAndHostInfoUIEvent(this, event.getCollectionId()));

    }

}
