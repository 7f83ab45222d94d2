/*
 * Caches the host address records of each collection in a CQEngine indexed collection, loaded on
 * first access from SessionItemsManager and reached through the single instance returned by get().
 * The loader builds the collection with a hash index on the lowercased remote host name and a
 * unique index on RID. getHostByName queries that collection under the inherited read lock.
 */
package com.dorrolia.df.cybertriage.core.items.cache;

import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTHostAddress;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Iterators;
import com.googlecode.cqengine.ConcurrentIndexedCollection;
import com.googlecode.cqengine.IndexedCollection;
import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.attribute.SimpleAttribute;
import com.googlecode.cqengine.index.hash.HashIndex;
import com.googlecode.cqengine.index.unique.UniqueIndex;
import com.googlecode.cqengine.query.QueryFactory;
import com.googlecode.cqengine.query.option.QueryOptions;
import com.googlecode.cqengine.resultset.ResultSet;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton like class to cache all ctHostAddress items related to collections.
 *
 */
public class CachedHosts extends CachedItemsManager<CTHostAddress> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CachedHosts.class);

    /**
     * @return the INSTANCE
     */
    public static CachedHosts get() {
        return INSTANCE;
    }

    /**
     * Set by the static initializer, so get() returns this same instance once the class is loaded.
     */
    private static CachedHosts INSTANCE = new CachedHosts();

    private CachedHosts() {
    }

    /**
     * Per-collection cache capped at getMaximumSessionsInCacheSize() entries; a miss on get() runs
     * getIndexedHosts.
     */
    private final LoadingCache<Long, IndexedCollection<CTHostAddress>> sessionHostsCache
            = CacheBuilder.newBuilder()
            .maximumSize(getMaximumSessionsInCacheSize())
            .build(new CacheLoader<Long, IndexedCollection<CTHostAddress>>() {
                @Override
                public IndexedCollection<CTHostAddress> load(Long collectionId) throws Exception {
                    return getIndexedHosts(collectionId);
                }
            });

    private IndexedCollection<CTHostAddress> getIndexedHosts(Long collectionId) throws AppException{
         // Every item of type HOST is cast to CTHostAddress. An AppException from the lookup
         // propagates out of the loader, and the cache reports it to the caller of get() as an
         // ExecutionException.
         List<CTHostAddress> allHosts = SessionItemsManager.getInstance().getItems(collectionId,DataTypeName.HOST)
                .stream().map(i->(CTHostAddress)i).collect(Collectors.toList());
         LOGGER.trace("all hosts {} : {}", collectionId, allHosts);
    return getIndexedItems(allHosts);
    }
    @Override
    protected LoadingCache<Long, IndexedCollection<CTHostAddress>> getItemsCache() {
        return sessionHostsCache;
    }

    @Override
    protected Class getObjectType() {
        return CTHostAddress.class;
    }

    @Override
    protected DataTypeName getDataTypeName() {
        return DataTypeName.HOST;
    }

    @Override
    protected IndexedCollection<CTHostAddress> getIndexedItems(List<CTHostAddress> items) {
        IndexedCollection<CTHostAddress> indexedHosts = new ConcurrentIndexedCollection<CTHostAddress>();
        indexedHosts.addAll(items);

        indexedHosts.addIndex(HashIndex.onAttribute(HOSTNAME));

        indexedHosts.addIndex(UniqueIndex.onAttribute(RID));

        return indexedHosts;
    }


   public Optional<CTHostAddress> getHostByName(Long collectionId, String hostName){
        getLock().readLock().lock();
        try {
            // sessionHostsCache is the same object that getItemsCache() returns. A miss loads the
            // collection here while the read lock is held.
            IndexedCollection<CTHostAddress> hosts = sessionHostsCache.get(collectionId);
            ResultSet<CTHostAddress> result
                    = hosts.retrieve(QueryFactory.equal(HOSTNAME, hostName.toLowerCase()));
            // Only a single match is returned. Zero matches, or several such as two records with
            // the same name, give empty.
            if (result.size() == 1) {
                return Optional.of(Iterators.getOnlyElement(result.iterator()));
            }

        } catch (ExecutionException ex) {
            LOGGER.error("Host lookup failed", ex.getCause());
        } finally {
            getLock().readLock().unlock();
        }
        return Optional.empty();
    }
    //cqengine Attributes ...
    private static final Attribute<CTHostAddress, String> HOSTNAME = new SimpleAttribute<CTHostAddress, String>("hostName") {
        @Override
        public String getValue(CTHostAddress host, QueryOptions queryOptions) {
            // Lowercased so the hash index matches the lowercased query built in getHostByName.
            return host.getRemoteHostName().toLowerCase();
        }
    };


}
