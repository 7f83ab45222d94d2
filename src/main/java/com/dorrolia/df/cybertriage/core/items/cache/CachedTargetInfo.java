/*
 * Keeps a small cache of target info maps per collection, loaded from SessionItemsManager on
 * demand and patched in place when a TargetInfoUpdatedEvent arrives. A read-write lock guards
 * every access to the cache: loads and merges take the write lock, and lookups take the read lock.
 * Readers get an immutable copy, never the cached map itself. getTargetInfo loads on a miss and
 * falls back to an empty map on failure, while getCachedTargetInfo never loads. After each update
 * event, an asynchronous UI refresh event is posted for the collection.
 */
package com.dorrolia.df.cybertriage.core.items.cache;

import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.TargetInfoUpdatedEvent;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.fx.event.RefreshCollectionUIEvent;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.Subscribe;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedTargetInfo {

    private static final Logger LOGGER = LoggerFactory.getLogger(CachedTargetInfo.class);

    private static final CachedTargetInfo INSTANCE = new CachedTargetInfo();

    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

    public static CachedTargetInfo get() {
        return INSTANCE;
    }

    /**
     * Holds at most 10 collections, and Guava may evict any of them between two calls, so each
     * read fetches the entry again under the lock.
     */
    private final Cache<Long, Map<String, Object>> targetInfoCache
            = CacheBuilder.newBuilder()
            .maximumSize(10)
            .build();

    /**
     * An empty result counts as a failure. Every failure, the empty case included, is logged and
     * rethrown as IllegalStateException wrapping the cause, and the cache is left unchanged.
     */
    private void loadTargetInfo(Long collectionId) {

        rwl.writeLock().lock();
        try {
            Map<String, Object> tInfoMap = SessionItemsManager.getInstance().getTargetInfo(collectionId);
            if (tInfoMap.isEmpty()) {
                LOGGER.error("Target info is empty for collection: {} ", collectionId);
                throw new IllegalStateException("Target info not found " + collectionId);
            }
            targetInfoCache.put(collectionId, tInfoMap);
        } catch (Throwable firewall) {
            LOGGER.error("Target info lookup failed for collection: {} ", collectionId, firewall);
            throw new IllegalStateException("Target info lookup for collection " + collectionId + " failed", firewall);
        } finally {
            rwl.writeLock().unlock();
        }
    }

    public boolean isCached(Long collectionId) {
        rwl.readLock().lock();
        try {
            return Objects.nonNull(targetInfoCache.getIfPresent(collectionId));
        } finally {
            rwl.readLock().unlock();
        }
    }

    public Map<String, Object> getTargetInfo(Long collectionId) {
        // Load failures are logged and yield an empty map instead of an exception
        if (!isCached(collectionId)) {
            try {
                loadTargetInfo(collectionId);
            } catch (Throwable ex) {
                LOGGER.error("Unexpected Error when loading Target info map for collection {}", collectionId);
                return Collections.EMPTY_MAP;
            }
        }

        // after loading, need to use a local variable and not cache which could go away at any time
        rwl.readLock().lock();
        try {
            Map<String, Object> tInfoMap = targetInfoCache.getIfPresent(collectionId);
            if (tInfoMap != null) {
                // Copying while the read lock is held means callers cannot observe or cause
                // changes while updateCacheData is writing into the cached map.
                return ImmutableMap.copyOf(tInfoMap);
            }
            LOGGER.error("Unexpected Null Target info map returned for collection {}", collectionId);
            return Collections.EMPTY_MAP;
        } finally {
            rwl.readLock().unlock();
        }
    }

    /**
     * A missing property yields the empty string, while a key mapped to null yields the string
     * "null" through String.valueOf.
     */
    public String getTargetInfo(Long collectionId, String property) {
        Object ret = getTargetInfo(collectionId).getOrDefault(property, "");
        return String.valueOf(ret);
    }
    
    /**
     * Never loads, so a collection that is not cached gives an empty map.
     */
    public Map<String, Object> getCachedTargetInfo(Long collectionId) {
        rwl.readLock().lock();
        try {
            Map<String, Object> tInfoMap = targetInfoCache.getIfPresent(collectionId);
            if (Objects.isNull(tInfoMap)) {
                return Collections.EMPTY_MAP ;
            }
            return ImmutableMap.copyOf(tInfoMap);
        } finally {
            rwl.readLock().unlock();
        }
    }

    public String getCachedTargetInfo(Long collectionId, String property) {
        return String.valueOf(getCachedTargetInfo(collectionId).getOrDefault(property, ""));
    }

    /**
     * Merges into the cached map itself, so later readers see the new values. Returns false
     * without loading when the collection is not cached.
     */
    private boolean updateCacheData(Long collectionId, Map<String,Object> values) {
        rwl.writeLock().lock();
        try {
           Map<String, Object> tic = targetInfoCache.getIfPresent(collectionId);
           if (!Objects.nonNull(tic)) {
              return false;
           }
           tic.putAll(values);
           return true;
        } finally {
            rwl.writeLock().unlock();
        }
    }

    @Subscribe
    public void handle(TargetInfoUpdatedEvent event) {
        // On a miss the full info is loaded first so the updates land on a complete map. A load
        // failure throws out of the handler before the refresh event is posted.
        if (isCached(event.getCollectionId())) {
            updateCacheData(event.getCollectionId(),event.getUpdates());
        } else {
            loadTargetInfo(event.getCollectionId());
            updateCacheData(event.getCollectionId(),event.getUpdates());
        }
        GlobalEventManager.getAsync().postEvent(new RefreshCollectionUIEvent(this,event.getCollectionId()));

    }
}
