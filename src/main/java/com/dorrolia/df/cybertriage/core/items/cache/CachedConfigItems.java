/*
 * Caches each collection's configuration items as a CQEngine indexed collection, held in a Guava
 * LoadingCache keyed by collection id that loads from SessionItemsManager on first access. Items
 * are indexed by sub-type through a hash index on CONFIG_TYPE and by RID through a unique index.
 * getAll selects items of one or more sub-types while holding the read lock supplied by
 * CachedItemsManager. getStartupItems and getScheduledTasks each restrict getAll to a single
 * sub-type and cast the results to a concrete class.
 */
package com.dorrolia.df.cybertriage.core.items.cache;

import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTScheduledTasks;
import com.dorrolia.df.cybertriage.core.items.type.CTStartupItems;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.googlecode.cqengine.ConcurrentIndexedCollection;
import com.googlecode.cqengine.IndexedCollection;
import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.attribute.SimpleAttribute;
import com.googlecode.cqengine.index.hash.HashIndex;
import com.googlecode.cqengine.index.unique.UniqueIndex;
import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.QueryFactory;
import com.googlecode.cqengine.query.option.QueryOptions;
import com.googlecode.cqengine.resultset.ResultSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedConfigItems extends CachedItemsManager<CTConfig> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CachedConfigItems.class);

    private static CachedConfigItems INSTANCE = new CachedConfigItems();

    private CachedConfigItems() {}

    /**
     * On a miss, get runs the loader, so a collection that was evicted is read again from
     * SessionItemsManager the next time it is requested.
     */
    private final LoadingCache<Long, IndexedCollection<CTConfig>> sessionConfigItemsCache =
            CacheBuilder.newBuilder()
                    .maximumSize(getMaximumSessionsInCacheSize())
                    .build(new CacheLoader<Long, IndexedCollection<CTConfig>>() {
                        @Override
                        public IndexedCollection<CTConfig> load(Long collectionId) throws Exception {
                            return getIndexedConfigItems(collectionId);
                        }
                    });

    /**
     * Every CONFIG_ITEM item is cast to CTConfig, so an item of any other class causes a
     * ClassCastException. An AppException from the fetch comes out of the loader.
     */
    private IndexedCollection<CTConfig> getIndexedConfigItems(Long collectionId) throws AppException {
        List<CTConfig> allConfigItems = SessionItemsManager.getInstance().getItems(collectionId, DataTypeName.CONFIG_ITEM)
                .stream().map(i -> (CTConfig)i).collect(Collectors.toList());
        LOGGER.trace("all config items {} : {}", collectionId, allConfigItems);
        return getIndexedItems(allConfigItems);
    }

    @Override
    protected LoadingCache<Long, IndexedCollection<CTConfig>> getItemsCache() {
        return sessionConfigItemsCache;
    }

    @Override
    protected Class getObjectType() {
        return CTConfig.class;
    }


    /**
     * The indexes are added after addAll, and CQEngine builds them over the objects already in the
     * collection.
     */
    @Override
    protected  IndexedCollection<CTConfig> getIndexedItems(List<CTConfig> items) {
        IndexedCollection<CTConfig> indexedConfigItems =
                new ConcurrentIndexedCollection<>();
        indexedConfigItems.addAll(items);

        indexedConfigItems.addIndex(HashIndex.onAttribute(CONFIG_TYPE));
        // A unique index expects each RID value to appear only once in a collection.
        indexedConfigItems.addIndex(UniqueIndex.onAttribute(RID));

        return indexedConfigItems;
    }

    @Override
    protected DataTypeName getDataTypeName() {
        return DataTypeName.CONFIG_ITEM;
    }

    public static CachedConfigItems get() {
        return INSTANCE;
    }

    /**
     * Every item whose sub-type is STARTUP_PROGRAM must be a CTStartupItems, or the cast fails.
     * The same applies to SCHEDULED_TASK items in getScheduledTasks.
     */
    public final List<CTStartupItems> getStartupItems(Long collectionId)
    {
        return getAll(collectionId, CTConfig.ConfigItemType.STARTUP_PROGRAM).stream()
                .map(CTStartupItems.class::cast).collect(Collectors.toList());
    }

    public final List<CTScheduledTasks> getScheduledTasks(Long collectionId)
    {
        return getAll(collectionId, CTConfig.ConfigItemType.SCHEDULED_TASK).stream()
                .map(CTScheduledTasks.class::cast).collect(Collectors.toList());
    }

    /**
     * Calling with no types returns the shared immutable empty list straight away, without taking
     * the lock or loading. Otherwise it returns a new mutable list of the matches.
     */
    public final List<CTConfig> getAll(Long collectionId, CTConfig.ConfigItemType...types) {
        if(types.length == 0)
            return Collections.EMPTY_LIST;

        getLock().readLock().lock();
        try {
            // On a miss, the load runs inside get while this thread holds the read lock.
            IndexedCollection<CTConfig> indexedEvents = sessionConfigItemsCache.get(collectionId);
            // in matches any of the given types, so passing both STARTUP_PROGRAM and
            // SCHEDULED_TASK returns both kinds of item.
            Query<CTConfig> typeQuery = QueryFactory.in(CONFIG_TYPE, types);

            ResultSet<CTConfig> result = indexedEvents.retrieve(typeQuery);
            List<CTConfig> configList = new ArrayList<>();
            result.iterator().forEachRemaining(evt -> configList.add(evt));
            return configList;
        } catch (ExecutionException ex) {
            LOGGER.error("Config Items lookup failed", ex.getCause());
        }
        finally {
            getLock().readLock().unlock();
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * The hash index and the type query both read each item's sub-type through this attribute.
     */
    private static final Attribute<CTConfig, CTConfig.ConfigItemType> CONFIG_TYPE = new SimpleAttribute<CTConfig, CTConfig.ConfigItemType>("config_type") {
        @Override
        public CTConfig.ConfigItemType getValue(CTConfig ctconfig, QueryOptions qo) {
            return ctconfig.getSubType();
        }
    };
}
