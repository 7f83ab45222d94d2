/*
 * Caches each collection's DNS cache entries in a Guava LoadingCache keyed by collection id,
 * loading every DNS_CACHE_ENTRY item on first access. The entries are held in a CQEngine
 * collection with a unique index on RID. The overridden hooks give CachedItemsManager this cache,
 * the item class, the indexing step and the data type.
 */
package com.dorrolia.df.cybertriage.core.items.cache;

import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTDNSCacheEntry;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.googlecode.cqengine.ConcurrentIndexedCollection;
import com.googlecode.cqengine.IndexedCollection;
import com.googlecode.cqengine.index.unique.UniqueIndex;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedDNSCacheItems extends CachedItemsManager<CTDNSCacheEntry> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CachedDNSCacheItems.class);

    private static CachedDNSCacheItems INSTANCE = new CachedDNSCacheItems();

    private CachedDNSCacheItems() {}

    /**
     * The size limit comes from the base class. When an entry is evicted, the next get for that id
     * runs the loader again.
     */
    private final LoadingCache<Long, IndexedCollection<CTDNSCacheEntry>> sessionDnsCacheItemsCache =
            CacheBuilder.newBuilder()
                    .maximumSize(getMaximumSessionsInCacheSize())
                    .build(new CacheLoader<Long, IndexedCollection<CTDNSCacheEntry>>() {
                        @Override
                        public IndexedCollection<CTDNSCacheEntry> load(Long collectionId) throws Exception {
                            return getIndexedConfigItems(collectionId);
                        }
                    });

    /**
     * Each fetched item is cast to CTDNSCacheEntry. An AppException from the fetch passes through
     * the loader, and Guava wraps it in ExecutionException for callers of get.
     */
    private IndexedCollection<CTDNSCacheEntry> getIndexedConfigItems(Long collectionId) throws AppException {
        List<CTDNSCacheEntry> allDnsCacheItems = SessionItemsManager.getInstance().getItems(collectionId, DataTypeName.DNS_CACHE_ENTRY)
                .stream().map(i -> (CTDNSCacheEntry)i).collect(Collectors.toList());
        LOGGER.trace("all dns cache items {} : {}", collectionId, allDnsCacheItems);
        return getIndexedItems(allDnsCacheItems);
    }

    @Override
    protected LoadingCache<Long, IndexedCollection<CTDNSCacheEntry>> getItemsCache() {
        return sessionDnsCacheItemsCache;
    }

    @Override
    protected Class getObjectType() {
        return CTDNSCacheEntry.class;
    }


    /**
     * Only RID is indexed here, so this collection has no sub-type index like the one on
     * configuration items.
     */
    @Override
    protected  IndexedCollection<CTDNSCacheEntry> getIndexedItems(List<CTDNSCacheEntry> items) {
        IndexedCollection<CTDNSCacheEntry> indexedConfigItems =
                new ConcurrentIndexedCollection<>();
        indexedConfigItems.addAll(items);
        // Added after addAll, so the index is built over the entries already held, and it expects
        // each RID value to appear only once.
        indexedConfigItems.addIndex(UniqueIndex.onAttribute(RID));
        return indexedConfigItems;
    }

    @Override
    protected DataTypeName getDataTypeName() {
        return DataTypeName.DNS_CACHE_ENTRY;
    }

    public static CachedDNSCacheItems get() {
        return INSTANCE;
    }

}
