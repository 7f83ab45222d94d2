/*
 * Keeps up to ten collection-info records in memory, keyed by collection id, and loads each one
 * from SessionItemsManager the first time it is asked for. One static instance owns the cache and
 * a read-write lock: puts and in-place updates take the write lock, and reads take the read lock.
 * getCollectionInfo loads the record on a miss, while getCachedCollectionInfo only reads what is
 * already held. handle is an event-bus subscriber: it applies CollectionInfoUpdatedEvent updates
 * to the cached record, loading it first if needed, and then posts an asynchronous UI refresh
 * event for that collection.
 */
package com.dorrolia.df.cybertriage.core.items.cache;

import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.CollectionInfoUpdatedEvent;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTCollectionInfo;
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

public class CachedCollectionInfo {

    private static final Logger LOGGER = LoggerFactory.getLogger(CachedCollectionInfo.class);
    private final static CachedCollectionInfo INSTANCE = new CachedCollectionInfo();

    /**
     * Readers hold the read lock while they build their result from an entry, so an update under
     * the write lock cannot change that entry halfway through a read.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

    public static CachedCollectionInfo get() {
        return INSTANCE;
    }

    /**
     * Guava evicts entries once more than ten are held. An id that isCached reported can therefore
     * be gone by the next read, which is why the read paths still check for null.
     */
    private final Cache<Long, CTCollectionInfo> collectionInfoCache = CacheBuilder.newBuilder()
            .maximumSize(10)
            .build();

    /**
     * The database lookup runs outside the lock so a slow query does not block readers; only the
     * put takes the write lock. A Throwable from the lookup is rethrown as IllegalStateException
     * with the original cause, and so is a null result. In both cases the cache is left unchanged.
     */
    private void loadCollectionInfo(Long collectionId) {

        // Load the map from database
        CTCollectionInfo ctCollectionInfo;
        try {
            ctCollectionInfo = SessionItemsManager.getInstance().getCollectionInfo(collectionId);
        } catch (Throwable firewall) {
            LOGGER.error("Collection info lookup failed for collection: {} ", collectionId, firewall);
            throw new IllegalStateException("Collection info lookup for collection " + collectionId + " failed", firewall);
        }
        if(Objects.isNull(ctCollectionInfo)) {
            LOGGER.error("Collection info is empty for collection: {} ", collectionId);
            throw new IllegalStateException("Collection info not found " + collectionId);
        }

        // add the map to the cache
        rwl.writeLock().lock();
        try {
            collectionInfoCache.put(collectionId, ctCollectionInfo);
        }
        finally {
            rwl.writeLock().unlock();
        }
    }

    public boolean isCached(Long collectionId) {
        rwl.readLock().lock();
        try {
            return Objects.nonNull(collectionInfoCache.getIfPresent(collectionId));
        }
        finally {
            rwl.readLock().unlock();
        }
    }
    /**
     *
     * @param collectionId
     * @return Optional empty if there are any errors
     */
    public Optional<CTCollectionInfo> getCollectionInfo(Long collectionId) {

        // The check and the load are two separate steps. If two threads miss at the same time,
        // both load, and the second put replaces the first. Any failure from the load is turned
        // into an empty result here.
        if(!isCached(collectionId))
            //load from DB
            try {
                loadCollectionInfo(collectionId);
            }
            catch (Throwable ex) {
                LOGGER.error("Unexpected Error when loading Collecttion info map for collection {}", collectionId);
                return Optional.empty();
            }

        // read from cache
        rwl.readLock().lock();
        try {
            // The entry can be evicted between the load and this read, which leads to the empty
            // branch below.
            CTCollectionInfo collectionInfo = collectionInfoCache.getIfPresent(collectionId);
            if (collectionInfo != null)
                // send a copy, to avoid updates to the cached copy without a lock.
                return Optional.of(new CTCollectionInfo(collectionInfo.toMap()));
            else {
                LOGGER.error("Unexpected Null Collection info map returned for collection {}", collectionId);
                return Optional.empty();
            }
        }
        finally {
            rwl.readLock().unlock();
        }
    }

    /**
     * Never touches the database: returns empty whenever the id is not already cached.
     */
    public Optional<CTCollectionInfo> getCachedCollectionInfo(Long collectionId) {
        rwl.readLock().lock();
        try {
            CTCollectionInfo collectionInfo = collectionInfoCache.getIfPresent(collectionId);
            if (Objects.isNull(collectionInfo))
                return Optional.empty();
            else
                // send a copy, to avoid updates to the cached copy without a lock.
                return Optional.of(new CTCollectionInfo(collectionInfo.toMap()));
        }
        finally {
            rwl.readLock().unlock();
        }
    }

    /**
     * Looks up a single key in the entry's map. A key that is absent or maps to null gives empty,
     * and any other value becomes text through String.valueOf, so the number 5 comes back as "5".
     */
    public Optional<String> getCachedCollectionInfo(Long collectionId, String property) {
        CTCollectionInfo collectionInfo = collectionInfoCache.getIfPresent(collectionId);
        if ( Objects.nonNull(collectionInfo)) {
            Object value = collectionInfo.toMap().getOrDefault(property, null);
            if(Objects.nonNull(value))
                return Optional.of(String.valueOf(value));
            else
                return Optional.empty();
        }
        else
            return Optional.empty();
    }

    /**
     * Changes the cached object itself through update. Returns false, without loading anything,
     * when the id is not cached, for example after eviction. handle does not read this result.
     */
    private boolean updateCacheData(Long collectionId, Map<String, Object> values) {
        rwl.writeLock().lock();
        try {
            CTCollectionInfo collectionInfo = collectionInfoCache.getIfPresent(collectionId);
            if (Objects.nonNull(collectionInfo)) {
                collectionInfo.update(values);
                return true;
            } else
                return false;
        }
        finally {
            rwl.writeLock().unlock();
        }
    }

    /**
     * Loading before updating means an update for an uncached collection is applied to a full
     * record rather than dropped. If the load throws, the exception leaves the handler and no
     * refresh event is posted.
     */
    @Subscribe
    public void handle(CollectionInfoUpdatedEvent event) {

        //Update the cache
        if(isCached(event.getCollectionId())) {
            updateCacheData(event.getCollectionId(), event.getUpdates());
        }
        else {
            //Load first
            loadCollectionInfo(event.getCollectionId());
            updateCacheData(event.getCollectionId(), event.getUpdates());
        }

        // Posted only after the cache has changed, so a UI that reacts by calling
        // getCollectionInfo reads the updated values.
        GlobalEventManager.getAsync().postEvent(new RefreshCollectionAndHostInfoUIEvent(this, event.getCollectionId()));
    }

}
