/*
 * Singleton cache of network connection descriptors per collection, filled by a single
 * SessionItemsManager call for the NW_CONNECTION_DESCRIPTOR data type. Each collection gets a hash
 * index on descriptor type and a unique index on record id. The type index lets callers fetch all
 * listening ports or active connections of a collection with one query, while the record-id index
 * serves the base class's lookups and replacements.
 */
package com.dorrolia.df.cybertriage.core.items.cache;

import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTActiveConnection;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.NetworkConnectionDescriptor;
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

/**
 * Caches network connection descriptors in indexed in memory collections for efficient
 * retrieval by various attributes
 *
 */
public class CachedNWConnDesc extends CachedItemsManager<NetworkConnectionDescriptor> {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CachedNWConnDesc.class);      
    
    /**
     * Initialized before NW_TYPE in textual order; the constructor and cache builder never read
     * NW_TYPE, which is first used by getIndexedItems when a collection loads, after class
     * initialization has finished.
     */
    private static CachedNWConnDesc INSTANCE = new CachedNWConnDesc();

    private CachedNWConnDesc() {    
    }
    
    /**
     * Bounded by getMaximumSessionsInCacheSize; a failed load is not cached and reaches callers as
     * ExecutionException.
     */
    private final LoadingCache<Long, IndexedCollection<NetworkConnectionDescriptor>> sessionNetworkConnectionDescriptorsCache = CacheBuilder.newBuilder()
                .maximumSize(getMaximumSessionsInCacheSize())
                .build(
                        new CacheLoader<Long, IndexedCollection<NetworkConnectionDescriptor>>() {
                            @Override
                            public IndexedCollection<NetworkConnectionDescriptor> load(Long collectionId) throws Exception {
                                return getIndexedNWConnDescrs(collectionId);
                            }
                        });
        
    private IndexedCollection<NetworkConnectionDescriptor> getIndexedNWConnDescrs(Long collectionId) throws AppException {
        // Fetches every descriptor of the collection in one call, with no paging or record-id
        // deduplication, and casts each item to NetworkConnectionDescriptor; the unique RID index
        // added later needs the fetched records to have distinct ids.
        List<NetworkConnectionDescriptor> allNetworkDescrs = SessionItemsManager.getInstance().getItems(collectionId, DataTypeName.NW_CONNECTION_DESCRIPTOR).stream()
                .map(i -> (NetworkConnectionDescriptor) i)
                .collect(Collectors.toList());
        return getIndexedItems(allNetworkDescrs);
    }

    @Override
    protected LoadingCache<Long, IndexedCollection<NetworkConnectionDescriptor>> getItemsCache() {
        return sessionNetworkConnectionDescriptorsCache;
    }

    @Override
    protected Class getObjectType() {
        return NetworkConnectionDescriptor.class;
    }
    
    @Override
    protected DataTypeName getDataTypeName() {
        return DataTypeName.NW_CONNECTION_DESCRIPTOR;
    }

    @Override
    protected IndexedCollection<NetworkConnectionDescriptor> getIndexedItems(List<NetworkConnectionDescriptor> items) {
        IndexedCollection<NetworkConnectionDescriptor> indexedEvents = new ConcurrentIndexedCollection<>();
        indexedEvents.addAll(items);      
        // add index on type
        indexedEvents.addIndex(HashIndex.onAttribute(NW_TYPE));
        indexedEvents.addIndex(UniqueIndex.onAttribute(RID));
        return indexedEvents;
    }

    /**
     * Each result is cast to CTListeningPort, so every descriptor of type LISTENING_PORT must be
     * an instance of it; getActiveConnections below does the same for ACTIVE_CONNECTION and
     * CTActiveConnection.
     */
    public final List<CTListeningPort> getListeningPorts(Long collectionId) {
        return getAll(collectionId, NetworkConnectionDescriptor.NwConnDescriptorType.LISTENING_PORT).stream()
                .map(i -> (CTListeningPort) i) 
                .collect(Collectors.toList());
    }
    
    public final List<CTActiveConnection> getActiveConnections(Long collectionId) {
         return getAll(collectionId, NetworkConnectionDescriptor.NwConnDescriptorType.ACTIVE_CONNECTION).stream()
                .map(i -> (CTActiveConnection) i) 
                .collect(Collectors.toList());
    }

    /**
     * With no types it returns an empty list without loading; otherwise it loads the collection on
     * a miss and returns an empty list if that load fails.
     */
    public final List<NetworkConnectionDescriptor> getAll(Long collectionId, NetworkConnectionDescriptor.NwConnDescriptorType... types) {
        if (types.length == 0) {
            return Collections.EMPTY_LIST;
        }

        getLock().readLock().lock();
        try {
            // Reads the cache field directly, the same object getItemsCache returns.
            IndexedCollection<NetworkConnectionDescriptor> indexedEvents = sessionNetworkConnectionDescriptorsCache.get(collectionId);           

            // An in query over the type hash index, so passing LISTENING_PORT and
            // ACTIVE_CONNECTION together yields both kinds in one list.
            Query<NetworkConnectionDescriptor> typeQuery = QueryFactory.in(NW_TYPE, types);
            ResultSet<NetworkConnectionDescriptor> result = indexedEvents.retrieve(typeQuery);
        
            List<NetworkConnectionDescriptor> nwList = new ArrayList<>();
            // Results are copied into a new mutable list while the read lock is still held.
            result.iterator().forEachRemaining(evt -> nwList.add(evt));
            return nwList;
            
        } catch (ExecutionException ex) {
            LOGGER.error("Network items lookup failed", ex.getCause());
        } finally {
            getLock().readLock().unlock();
        }
        return Collections.EMPTY_LIST;
    }
       
    public static CachedNWConnDesc get() {
        return INSTANCE;
    }


    /**
     * Maps each descriptor to its type for the hash index and the in queries; it is static, so
     * every cached collection shares it.
     */
    private static final Attribute<NetworkConnectionDescriptor, NetworkConnectionDescriptor.NwConnDescriptorType> NW_TYPE = new SimpleAttribute<NetworkConnectionDescriptor, NetworkConnectionDescriptor.NwConnDescriptorType>("nw_con_des_type") {
        public NetworkConnectionDescriptor.NwConnDescriptorType getValue(NetworkConnectionDescriptor nw, QueryOptions queryOptions) {
            return nw.getDescriptorType();
        }
    };
}
