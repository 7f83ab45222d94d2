/*
 * Keeps per-collection in-memory indexes of threat items: a Guava LoadingCache maps a collection
 * id to a CQEngine IndexedCollection, and subclasses supply that cache, the loader that fills a
 * collection on a miss, the indexes built over it and the data type they handle. One read-write
 * lock guards the cached collections: mutators add, swap or remove items under the write lock, and
 * readers query under the read lock. Single items are found by record id through the RID
 * attribute, which both subclasses index uniquely. The refresh methods fetch fresh copies from
 * SessionItemsManager and swap them into the cached collection.
 */
package com.dorrolia.df.cybertriage.core.items.cache;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.googlecode.cqengine.IndexedCollection;
import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.attribute.SimpleAttribute;
import com.googlecode.cqengine.index.unique.UniqueIndex;
import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.QueryFactory;
import com.googlecode.cqengine.query.option.IsolationLevel;
import com.googlecode.cqengine.query.option.QueryOptions;
import com.googlecode.cqengine.resultset.ResultSet;
import com.googlecode.cqengine.resultset.common.NoSuchObjectException;
import com.googlecode.cqengine.resultset.common.NonUniqueObjectException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses of this class handles retrieving and caching of data items.
 *
 * Items can be retrieved by Record Id or by other attributes.
 *
 * @param <T> Underlying threat item type
 */
abstract class CachedItemsManager<T extends ThreatItem> {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CachedItemsManager.class);
    
    /**
     * initIndex and invalidateIndex synchronize on the instance rather than taking this lock, and
     * isSessionLoaded takes no lock at all.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    
    protected final ReentrantReadWriteLock getLock() {
        return rwl;
    }
    
    /**
     * Adds a data item to the local cache
     */
    public final boolean add(T threatItem) {
        rwl.writeLock().lock();
        try {
            Long collectionId = threatItem.getCollectionId();
            // get runs the subclass loader when this collection is not cached, so adding to an
            // unloaded collection first loads all of it; a load failure arrives as
            // ExecutionException and makes add return false.
            IndexedCollection<T> indexedItems = getItemsCache().get(collectionId);            
            try {
                // The unique RID index rejects a second item with the same record id, and the
                // handler swaps the cached copy for the new object, so add acts as
                // replace-by-record-id.
                indexedItems.add(threatItem);
            } catch (UniqueIndex.UniqueConstraintViolatedException ex) {
                // a unique constraint is violated, we may have already loaded this item.
                
                // Get the previous copy and replace it with new object
                Query<T> itemQuery = QueryFactory.equal(RID, threatItem.getRecordId());
                ResultSet<T> result = indexedItems.retrieve(itemQuery, QueryFactory.queryOptions(IsolationLevel.READ_COMMITTED));
                T oldItem = result.uniqueResult();
                indexedItems.remove(oldItem);
                indexedItems.add(threatItem);
                LOGGER.debug("Swapping object {} with new one {}", oldItem, threatItem);
            }
            // True for both a fresh insert and a swap.
            return true;
        } catch (ExecutionException ex) {
            LOGGER.error("Error adding item {}", threatItem, ex);
            return false;
        } finally {
            rwl.writeLock().unlock();
        } 
    }    
    
    /**
     * Unlike add, looks up the record id first instead of relying on the unique-index exception;
     * returns false after logging the matches if uniqueResult throws, and on a load failure.
     */
    public final boolean upsert(T threatItem) {        
        rwl.writeLock().lock();
        try {
            Long collectionId = threatItem.getCollectionId();
            IndexedCollection<T> indexedItems = getItemsCache().get(collectionId);            

            Query<T> itemQuery = QueryFactory.equal(RID, threatItem.getRecordId());
            ResultSet<T> result = indexedItems.retrieve(itemQuery, QueryFactory.queryOptions(IsolationLevel.READ_COMMITTED));
            if (! result.isNotEmpty()) {
                indexedItems.add(threatItem); 
                return true;
            } else {
                try {
                    T existingItem = result.uniqueResult();
                    indexedItems.remove(existingItem);
                    indexedItems.add(threatItem);
                    return true;
                } catch(NonUniqueObjectException | NoSuchObjectException ex) {
                    LOGGER.error("Unexpected exception while upsert item id:{} {}", threatItem.getRecordId(), result.stream().map(item -> item).collect(Collectors.toList()), ex);
                    return false;
                }
            }            
        } catch (ExecutionException ex) {
            LOGGER.error("Error adding item {}", threatItem, ex);
            return false;
        } finally {
            rwl.writeLock().unlock();
        } 
    }
    
    /**
     * Removing and re-adding the same object makes the collection index it again from its current
     * attribute values; an item that was not present is simply added.
     */
    public final boolean update(T item) {
        rwl.writeLock().lock();
        try {
            Long collectionId = item.getCollectionId();
            IndexedCollection<T> indexedItems = getItemsCache().get(collectionId);            
            indexedItems.remove(item);
            indexedItems.add(item);

            return true;
        } catch (ExecutionException ex) {
            LOGGER.error("Error adding item {}", item, ex);
            return false;
        } finally {
            rwl.writeLock().unlock();
        } 
    }
    
    /**
     * The collection is chosen by oldItem's collection id; newItem's own collection id is not
     * consulted.
     */
    public final boolean update(T oldItem, T newItem) {
        rwl.writeLock().lock();
        try {
            Long collectionId = oldItem.getCollectionId();
            IndexedCollection<T> indexedItems = getItemsCache().get(collectionId);            
            indexedItems.remove(oldItem);
            indexedItems.add(newItem);
            return true;
        } catch (ExecutionException ex) {
            LOGGER.error("Error adding item {}", newItem, ex);
            return false;
        } finally {
            rwl.writeLock().unlock();
        } 
    }    

    /**
     * Both steps run under one write-lock hold, so readers never see the old items gone while the
     * new ones are still missing.
     */
    public final boolean update(Long collectionId, List<T> oldItems, List<T> newItems) {
        rwl.writeLock().lock();
        try {
            IndexedCollection<T> indexedItems = getItemsCache().get(collectionId);
            indexedItems.removeAll(oldItems);
            indexedItems.addAll(newItems);
            return true;
        } catch (ExecutionException ex) {
            LOGGER.error("Error updating indexed items {}", newItems, ex);
            return false;
        } finally {
            rwl.writeLock().unlock();
        }
    }

    /**
     * getAll takes the read lock while this thread holds the write lock, which
     * ReentrantReadWriteLock permits. If loading fails getAll returns an empty list and an empty
     * collection is cached, so load errors don't show here and the method returns true unless an
     * unchecked exception escapes.
     */
    public final boolean rebuildIndex(Long collectionId) {
        rwl.writeLock().lock();
        try {
            List<T> allItems = getAll(collectionId);
            IndexedCollection<T> indexedEvents = getIndexedItems(allItems);
            getItemsCache().put(collectionId, indexedEvents);
            return true;
        } finally {
            rwl.writeLock().unlock();
        } 
    }


    /**
     * Gets all items for the given session/collection id
     *
     */
    public final List<T> getAll(Long collectionId) {
        rwl.readLock().lock();
        try {
            IndexedCollection<T> indexedItems = getItemsCache().get(collectionId);
            ResultSet<T> result = indexedItems.retrieve(QueryFactory.all(getObjectType()));                        
            // The map keyed by record id drops duplicates and keeps the first seen, so items with
            // ids 5, 5 and 7 give two results; the list follows the map's iteration order, not the
            // collection's.
            return result.stream().map(item -> item ).collect(Collectors.toMap(ThreatItem::getRecordId, ti -> ti,  (p, q) -> p)).values().stream().collect(Collectors.toList());                
        } catch (ExecutionException ex) {
            LOGGER.error("Event lookup failed", ex.getCause());
        } finally {
            rwl.readLock().unlock();
        }
        // Reached only after a load failure; the empty list is immutable, so callers must not add
        // to the result.
        return Collections.EMPTY_LIST;
    }
    
    /**
     * Get multiple items by RID
     */
    public List<T> getItemsByRID(Long collectionId, Set<Long> rids) {
        getLock().readLock().lock();
        try {
            IndexedCollection<T> indexedItems = getItemsCache().get(collectionId);
            // Like getAll this loads the collection on a miss; ids with no cached item are left
            // out, so the result can be shorter than rids.
            Query<T> itemsQuery = QueryFactory.in(RID, rids);
            ResultSet<T> result = indexedItems.retrieve(itemsQuery, QueryFactory.queryOptions(IsolationLevel.READ_COMMITTED));
            return result.stream().map(item -> item).collect(Collectors.toList());
        } catch (ExecutionException ex) {
            LOGGER.error("Event lookup failed", ex.getCause());
        } finally {
            getLock().readLock().unlock();
        }        
        return Collections.EMPTY_LIST;
    }
    
    public Optional<T> getItemByRID(Long collectionId, Long rid) {        
        if (Objects.isNull(rid)) {
            return Optional.empty();
        }        
        getLock().readLock().lock();
        try {
            // getIfPresent never runs the loader, so an uncached or evicted collection gives an
            // empty Optional rather than a database load.
            IndexedCollection<T> indexedItems = getItemsCache().getIfPresent(collectionId);
            if (indexedItems == null) {
                return Optional.empty();
            }
            Query<T> itemQuery = QueryFactory.equal(RID, rid);
            ResultSet<T> result = indexedItems.retrieve(itemQuery, QueryFactory.queryOptions(IsolationLevel.READ_COMMITTED));
            // Only exactly one match counts; none or several give an empty Optional.
            if (result.size() == 1) {
                return Optional.of(Iterators.getOnlyElement(result.iterator()));
            }
        } finally {
            getLock().readLock().unlock();
        }
        return Optional.empty();
    }
    
    /**
     * Caches an empty collection, replacing any cached one, so later lookups for this id find it
     * instead of running the loader.
     */
    public synchronized void initIndex(Long collectionId) {
        IndexedCollection<T> indexedItems = getIndexedItems(new ArrayList<>());
        getItemsCache().put(collectionId, indexedItems);
    }
    
    /**
     * The next get for this id runs the loader again; until then getItemByRID and isSessionLoaded
     * treat the collection as absent.
     */
    public synchronized void invalidateIndex(Long collectionId) {
        getItemsCache().invalidate(collectionId);
    }
        
    /**
     * Underlying cache for the object type 
     */
    protected abstract LoadingCache<Long, IndexedCollection<T>> getItemsCache();
    
    /**
     * Also called by the RID initializer while the base class is still being constructed, so
     * overrides must return a value without reading subclass fields.
     */
    protected abstract Class getObjectType();
    
    /**
     * Builds a fresh indexed collection from items; rebuildIndex and initIndex use it to replace
     * the cached collection for an id.
     */
    protected abstract IndexedCollection<T> getIndexedItems(List<T> items);
    
    
    /**
     * Record-id attribute behind every RID query here; subclasses put a unique index on it.
     */
    protected final Attribute<T, Long> RID = new SimpleAttribute< T, Long>(getObjectType(), Long.class, "rid") {
        @Override
        public Long getValue(T item, QueryOptions queryOptions) {
            return item.getRecordId();
        }
    };
    
    /**
     * Used as each subclass cache's maximumSize when that cache is built: 12 collections in server
     * mode, 3 otherwise; Guava evicts beyond that, and a later get reloads the evicted collection.
     */
    protected final int getMaximumSessionsInCacheSize() {
        return LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.SERVER ? 12 : 3;
    }

    protected abstract DataTypeName getDataTypeName();

    /**
     * Refreshes one cached item; returns false when it isn't cached (no load is triggered), when
     * the reload finds nothing, or on AppException. Only the first reloaded item is used and it is
     * cast to T unchecked, so rid must belong to this manager's data type.
     */
    public final boolean update(Long collectionId, Long rid) {
        Optional<T> item = getItemByRID(collectionId, rid);
        if (item.isPresent()) {
            T threatItem = item.get();
            try {
                List<ThreatItem> items = SessionItemsManager.getInstance().getItems(collectionId, ImmutableSet.of(rid));
                if (items.isEmpty()) {
                    return false;
                }
                
                ThreatItem reloadedItem = items.get(0);
                update(threatItem, (T) reloadedItem);
                return true;
            } catch (AppException ex) {
                LOGGER.error("Could not load item {}. DB Error occurred", rid, ex);
            }
        }
        return false;
    }
    
    /**
     * Loads the given data type item into the cache
     * 
     * @param dataType
     * 
     * @return always true
     */
    public final boolean loadItem(Long collectionId, Long rid, DataTypeName dataType) {
        // Every path that returns gives true, including a type mismatch and a database error, so
        // the result doesn't tell whether anything was loaded.
        if (dataType == getDataTypeName()) {
            try {
                Optional<T> existingItem = getItemByRID(collectionId, rid);
                // A cached item is refreshed through update; otherwise each fetched item is added,
                // which first loads the whole collection if uncached and swaps out any copy that
                // load already holds.
                if (existingItem.isPresent()) {
                    update(collectionId, rid);
                } else {
                    // load and upsert
                    List<ThreatItem> items = SessionItemsManager.getInstance().getItems(collectionId, ImmutableSet.of(rid));
                    for(ThreatItem item: items) {
                        add((T) item);
                    }
                }
                return true;
            } catch (AppException ex) {
                LOGGER.error("Could not load item {}. DB Error occurred", rid, ex);
                return true;
            }
        } else {
            return true; // not handled
        }
    }
    
    /**
     * Takes no lock and never loads; an evicted or invalidated collection counts as not loaded.
     */
    public boolean isSessionLoaded(Long collectionId) {
        return getItemsCache().getIfPresent(collectionId) != null;
    }

    /**
     * Same effect on the cache as invalidateIndex, but ordered with the other writers through the
     * write lock instead of the instance monitor.
     */
    public void clearForCollection(Long collectionId) {
        rwl.writeLock().lock();
        try {
            getItemsCache().invalidate(collectionId);
        } finally {
            rwl.writeLock().unlock();
        }
    }
}
