/*
 * Caches, per collection ID, an indexed set of that collection's Windows events marked NOTABLE or
 * LIKELY_NOTABLE, built on first lookup and evicted once the cache exceeds its size limit. On a
 * miss the loader pages through each significance level in turn and appends the second list to the
 * first. It then keeps one event per record ID and indexes the result uniquely on RID. Any
 * AppException while paging fails the whole load.
 */
package com.dorrolia.df.cybertriage.core.items.cache;

import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.googlecode.cqengine.ConcurrentIndexedCollection;
import com.googlecode.cqengine.IndexedCollection;
import com.googlecode.cqengine.index.unique.UniqueIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.sleuthkit.datamodel.Score;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages item collections by session ID using a cache. Collections are fetched
 * when not found in the cache.  Collections are indexed for fast
 * querying.
 */
public class CachedWindowsEventItems extends CachedItemsManager<CTWindowsEvent> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CachedWindowsEventItems.class);
    private static final CachedWindowsEventItems INSTANCE = new CachedWindowsEventItems();

    private CachedWindowsEventItems() {}

    private final LoadingCache<Long, IndexedCollection<CTWindowsEvent>>
            windowsEventItemsCache = CacheBuilder.newBuilder()
            .maximumSize(getMaximumSessionsInCacheSize())
            .build(
                new CacheLoader<Long, IndexedCollection<CTWindowsEvent>>() {
                    @Override
                    public IndexedCollection<CTWindowsEvent> load(Long collectionId) throws Exception {
                        return getIndexedWindowsEventItems(collectionId);
                    }
                });

    private IndexedCollection<CTWindowsEvent> getIndexedWindowsEventItems(Long collectionId) throws AppException {
        List<CTWindowsEvent> items = getAllWindowsEvents(collectionId, Score.Significance.NOTABLE);

        List<CTWindowsEvent> suspiciousItems = getAllWindowsEvents(collectionId, Score.Significance.LIKELY_NOTABLE);

        // NOTABLE events come first, so when a record appears at both levels the merge function
        // below keeps its NOTABLE copy.
        items.addAll(suspiciousItems);

        // Drop duplicates by record id, keeping the first occurrence
        List<CTWindowsEvent> distinctItems = items.stream()
                .collect(Collectors.toMap(ti -> ti.getRecordId(), ti -> ti, (p, q) -> p))
                .values()
                .stream().collect(Collectors.toList());

        // distinctItems follows the map's iteration order, not the order in which events were
        // fetched.
        return getIndexedItems(distinctItems);
    }

    /**
     * Pages through the events of one significance level. On AppException the error is logged and
     * rethrown, so the loader fails and no partial list is cached.
     */
    private List<CTWindowsEvent> getAllWindowsEvents(Long collectionId, Score.Significance signifigance) throws AppException {
        // The caller appends the second significance level to the list returned here, so it must
        // stay a mutable list.
        List<CTWindowsEvent> items = new ArrayList();
        try {
            Long limit = 1000L;
            Long offset = 0L;
            int numRetrieved = 0;
            // Fetch page by page until a short page is returned
            do {
                List<CTWindowsEvent> events = SessionItemsManager.getInstance().getWindowsEvents(collectionId, signifigance,
                        null, null, null, null, offset, limit);
                numRetrieved = events.size();
                // Offset advances by the count actually returned: with 2500 events the pages are
                // 1000, 1000 and 500 at offsets 0, 1000 and 2000, and the short page ends the
                // loop; with exactly 2000, a third call returns 0 and ends it.
                offset += numRetrieved;
                items.addAll(events);
            } while(numRetrieved >= limit);
        } catch (AppException e) {
            LOGGER.error("Error getting windows events", e);
            throw e;
        }
        return items;
    }

    @Override
    protected LoadingCache<Long, IndexedCollection<CTWindowsEvent>> getItemsCache() {
        return windowsEventItemsCache;
    }

    @Override
    protected Class getObjectType ( ) {
        return CTWindowsEvent.class;
    }

    @Override
    protected IndexedCollection<CTWindowsEvent> getIndexedItems(List<CTWindowsEvent> items) {
        IndexedCollection<CTWindowsEvent> indexedItems = new ConcurrentIndexedCollection<CTWindowsEvent>();
        indexedItems.addAll(items);
        // Record IDs were made distinct before this; the unique RID index still requires that no
        // two events share a RID.
        indexedItems.addIndex(UniqueIndex.onAttribute(RID));
        return indexedItems;
    }

    @Override
    protected DataTypeName getDataTypeName() {
        return DataTypeName.WINDOWS_EVENT;
    }

    public static CachedWindowsEventItems get() {
        return INSTANCE;
    }
}
