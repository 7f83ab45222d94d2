/*
 * Builds and caches, for each collection, an indexed in-memory set of user accessed data items for
 * the cached-items manager base class. On a cache miss, the loader reads every USER_ACCESSED_DATA
 * item of the collection from SessionItemsManager and casts each one. It then puts them in a
 * CQEngine concurrent collection indexed by record id and by OS account id. The base class reaches
 * this cache, the type and the indexing through the overridden hooks.
 */
package com.dorrolia.df.cybertriage.core.items.cache;

import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTUserAccessedData;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.googlecode.cqengine.ConcurrentIndexedCollection;
import com.googlecode.cqengine.IndexedCollection;
import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.attribute.SimpleNullableAttribute;
import com.googlecode.cqengine.index.hash.HashIndex;
import com.googlecode.cqengine.index.unique.UniqueIndex;
import com.googlecode.cqengine.query.option.QueryOptions;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedUserAccessedDataItems extends CachedItemsManager<CTUserAccessedData> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CachedUserAccessedDataItems.class);
    
    private static CachedUserAccessedDataItems INSTANCE = new CachedUserAccessedDataItems();

    private CachedUserAccessedDataItems() {
    }

    /**
     * Bounded by getMaximumSessionsInCacheSize. A load that throws is not cached, so the next get
     * for that collection reloads it from the store.
     */
    private final LoadingCache<Long, IndexedCollection<CTUserAccessedData>> userAccessedDataItemsCache
            = CacheBuilder.newBuilder()
            .maximumSize(getMaximumSessionsInCacheSize())
            .build(
                    new CacheLoader<Long, IndexedCollection<CTUserAccessedData>>() {
                @Override
                public IndexedCollection<CTUserAccessedData> load(Long collectionId) throws Exception {
                    return getIndexedUserAccessedDataItems(collectionId);
                }
            });

    private IndexedCollection<CTUserAccessedData> getIndexedUserAccessedDataItems(Long collectionId) throws AppException {

        // Every item returned for USER_ACCESSED_DATA is cast to CTUserAccessedData, so the store
        // must return only that type for this name.
        List<CTUserAccessedData> items = SessionItemsManager.getInstance().getItems(collectionId, DataTypeName.USER_ACCESSED_DATA)
                .stream()
                .map(i -> (CTUserAccessedData) i)
                .collect(Collectors.toList());
        return getIndexedItems(items);
    }

    @Override
    protected LoadingCache<Long, IndexedCollection<CTUserAccessedData>> getItemsCache() {
        return userAccessedDataItemsCache;
    }

    @Override
    protected Class getObjectType() {
        return CTUserAccessedData.class;
    }

    @Override
    protected DataTypeName getDataTypeName() {
        return DataTypeName.USER_ACCESSED_DATA;
    }

    /**
     * Items are added before the indexes, and CQEngine builds each index over the existing
     * contents as it is added. The unique index expects one item per record id, while the hash
     * index allows many items per account.
     */
    @Override
    protected IndexedCollection<CTUserAccessedData> getIndexedItems(List<CTUserAccessedData> items) {
        IndexedCollection<CTUserAccessedData> indexedItems = new ConcurrentIndexedCollection<>();
        indexedItems.addAll(items);
        indexedItems.addIndex(HashIndex.onAttribute(USER_RID));
        indexedItems.addIndex(UniqueIndex.onAttribute(RID));
        return indexedItems;
    }

    public static CachedUserAccessedDataItems get() {
        return INSTANCE;
    }

    /**
     * As a nullable attribute, it leaves items whose getOsAccountId is null out of the USER_RID
     * index. Static fields initialize in textual order, so this field is still null while INSTANCE
     * is being built. It is first read later, when a collection loads.
     */
    private static final Attribute<CTUserAccessedData, Long> USER_RID = new SimpleNullableAttribute<CTUserAccessedData, Long>("UserRID") {
        @Override
        public Long getValue(CTUserAccessedData config, QueryOptions queryOptions) {
            return config.getOsAccountId();
        }
    };
    
}
