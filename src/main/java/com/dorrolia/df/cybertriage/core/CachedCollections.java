/*
 * Caches Collection objects in memory, with a unique index on collection id, so lookups by id do
 * not need a round trip to IncidentManager. A read-write lock guards every access. loadSessions
 * rebuilds the whole cache. getCollection serves hits under the read lock and, on a miss, falls
 * back to upsertCollection, which fetches from IncidentManager and inserts or refreshes the entry
 * under the write lock. Event-bus handlers keep the cache and the UI in step as collections and
 * incidents are created, updated or deleted, with some steps taken only in client mode. One shared
 * instance is reached through get().
 */
package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.CollectionDeleteEvent;
import com.dorrolia.df.cybertriage.core.event.psa.CollectionUpdatedEvent;
import com.dorrolia.df.cybertriage.core.event.psa.IncidentDeleteEvent;
import com.dorrolia.df.cybertriage.core.event.psa.NewCollectionEvent;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.local.SessionAccessHistory;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.utils.DeleteState;
import com.dorrolia.fx.event.RefreshCollectionUIEvent;
import com.dorrolia.fx.event.SessionDeleteUIEvent;
import com.google.common.eventbus.Subscribe;
import com.googlecode.cqengine.ConcurrentIndexedCollection;
import com.googlecode.cqengine.IndexedCollection;
import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.attribute.SimpleAttribute;
import com.googlecode.cqengine.index.unique.UniqueIndex;
import com.googlecode.cqengine.query.QueryFactory;
import com.googlecode.cqengine.query.option.QueryOptions;
import com.googlecode.cqengine.resultset.ResultSet;
import com.googlecode.cqengine.resultset.common.NoSuchObjectException;
import com.googlecode.cqengine.resultset.common.NonUniqueObjectException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedCollections {
    private static final Logger LOGGER = LoggerFactory.getLogger(CachedCollections.class);
    /**
     * The read lock covers lookups and the write lock covers every change. ReentrantReadWriteLock
     * cannot upgrade a held read lock to a write lock, so methods release the read lock before any
     * path that writes.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final IndexedCollection<com.dorrolia.df.cybertriage.core.datamodel.Collection> collections;

    private CachedCollections() {
        this.collections = new ConcurrentIndexedCollection<>();
        // The unique index lets uniqueResult tell "no match" from "several matches" through its
        // two exceptions.
        collections.addIndex(UniqueIndex.onAttribute(COLLECTION_ID));
    }

    public void loadSessions() {
        rwl.writeLock().lock();
        try {
            // The cache is cleared before the reload. If IncidentManager throws AppException, the
            // cache is left empty or holds only the collections added before the failure.
            this.collections.clear();
            Map<Long, Long> recentSessionsMap = loadSessionAccessTimes();
            CachedIncidents.get().listIncidents();
            IncidentManager im = IncidentManager.getInstance();
            List<com.dorrolia.df.cybertriage.core.datamodel.Collection> _collections = im.listAllCollections();
            for (com.dorrolia.df.cybertriage.core.datamodel.Collection session : _collections) {
                // Collections with id -1 are logged and left out of the cache. Any other
                // collection whose id appears in the access-time map gets that time before it is
                // added.
                if (session.getCollectionId().equals(-1L)) {
                    LOGGER.error("Collection with -1 collection id detected. {}", session);
                    continue;
                }
                if (recentSessionsMap.containsKey(session.getCollectionId())) {
                    session.setLastAccessTimestamp(recentSessionsMap.get(session.getCollectionId()));
                }
                collections.add(session);
            }

        } catch (AppException ex) {
            LOGGER.error("Error looking up Collections ", ex);
        }
        finally {
            rwl.writeLock().unlock();
        }
    }

    /**
     * Throws IllegalStateException naming the id when no collection is found. It goes through
     * getCollection, so a cache miss still loads from IncidentManager before giving up.
     */
    public com.dorrolia.df.cybertriage.core.datamodel.Collection getCollectionIfPresent(Long collectionId) {
        return getCollection(collectionId).orElseThrow(() -> new IllegalStateException("Collection by Id: " + collectionId + " is not found."));
    }

    public Optional<com.dorrolia.df.cybertriage.core.datamodel.Collection> getCollection(Long collectionId) {
        Optional<com.dorrolia.df.cybertriage.core.datamodel.Collection> _collection = Optional.empty();
        rwl.readLock().lock();
        try {
            // uniqueResult throws NoSuchObjectException for zero matches and
            // NonUniqueObjectException for more than one. A miss is swallowed so the method falls
            // through to loading; duplicates return empty without touching the database.
            _collection = Optional.of(collections.retrieve(QueryFactory.equal(COLLECTION_ID, collectionId)).uniqueResult());
        } catch (NonUniqueObjectException ex) {
            LOGGER.error("Multiple collections found with collection id. {}", collectionId);
            return Optional.empty();
        } catch (NoSuchObjectException ignored) {
        } finally {
            rwl.readLock().unlock();
        }
        if (_collection.isPresent()) {
            return _collection;
        }
        // This runs after the finally block has released the read lock. upsertCollection takes the
        // write lock, and a thread still holding the read lock would wait forever for it. Returns
        // empty when IncidentManager has no such collection or the upsert fails.
        return Optional.ofNullable(upsertCollection(collectionId));
    }

    /**
     * Does the same lookup as getCollection but never loads from IncidentManager, so it reports
     * only what is already cached; duplicates count as absent.
     */
    public boolean isCollectionInCache(Long collectionId) {
        Optional<com.dorrolia.df.cybertriage.core.datamodel.Collection> _collection = Optional.empty();
        rwl.readLock().lock();
        try {
            _collection = Optional.of(collections.retrieve(QueryFactory.equal(COLLECTION_ID, collectionId)).uniqueResult());
        } catch (NonUniqueObjectException ex) {
            LOGGER.error("Multiple collections found with collection id. {}", collectionId);
            return false;
        } catch (NoSuchObjectException ignored) {
        } finally {
            rwl.readLock().unlock();
        }
        return _collection.isPresent();
    }

    /**
     * Reads the collection from IncidentManager before taking the write lock, then either adds it
     * or refreshes the cached object. Returns the cached object, or null when IncidentManager has
     * no such collection or an exception is caught.
     */
    private com.dorrolia.df.cybertriage.core.datamodel.Collection upsertCollection(Long collectionId) {
        // Records whether the write lock was taken. IncidentManager.getCollection can throw
        // AppException before the lock is acquired, and unlocking a write lock that is not held
        // throws IllegalMonitorStateException.
        boolean writeLocked = false;
        try {
            Optional<com.dorrolia.df.cybertriage.core.datamodel.Collection> collection = IncidentManager.getInstance().getCollection(collectionId);
            if (!collection.isPresent()) {
                LOGGER.error("Upsert failed. No collection found with id {}", collectionId);
                return null;
            }
            if (collectionId.equals(-1L) || collection.get().getCollectionId().equals(-1L)) {
                LOGGER.error("Cannot add collection Collection Id : {} {}", collectionId, collection.get());
            }
            rwl.writeLock().lock();
            writeLocked = true;
            com.dorrolia.df.cybertriage.core.datamodel.Collection _currentSessionObj = null;
            // The lookup is repeated under the write lock because another thread may have added
            // the collection since the caller's read-locked miss.
            ResultSet<com.dorrolia.df.cybertriage.core.datamodel.Collection> sessionResultset = collections.retrieve(QueryFactory.equal(COLLECTION_ID, collectionId));
            if (sessionResultset.isEmpty()) {
                if (collection.isPresent()) {
                    collections.add(collection.get());
                    _currentSessionObj = collection.get();
                } else {
                    LOGGER.warn("Collection ID {} upsert failed. Could not locate the collection id in memory and database. ", collectionId);
                }
            } else {
                _currentSessionObj = collections.retrieve(QueryFactory.equal(COLLECTION_ID, collectionId)).uniqueResult();
                // The cached object is taken out, has update applied with the database copy, and
                // is added back, so the unique index reads its id again after the update.
                collections.remove(_currentSessionObj);
                _currentSessionObj.update(collection.get());
                collections.add(_currentSessionObj);
            }
            return _currentSessionObj;
        } catch (NoSuchObjectException | NonUniqueObjectException | AppException ex) {
            LOGGER.error("Upsert failed {}. No unique collection object found in memory.", collectionId, ex);
        } catch (IllegalStateException ex) {
            LOGGER.error("Upsert failed {}. Error looking up collection.", collectionId, ex);
        } finally {
            if (writeLocked) {
                rwl.writeLock().unlock();
            }
        }
        return null;
    }

    /**
     * Adds a collection the caller already has, without a database lookup, and refuses id -1. The
     * UI refresh is posted after the write lock is released.
     */
    public void addNewSession(com.dorrolia.df.cybertriage.core.datamodel.Collection collection) {
        if (collection.getCollectionId().equals(-1L)) {
            LOGGER.error("Collection with id -1 added. {}", collection);
            return;
        }
        try {
            rwl.writeLock().lock();
            collections.add(collection);
        } finally {
            rwl.writeLock().unlock();
        }
        GlobalEventManager.getAsync().postEvent(new RefreshCollectionUIEvent(this, collection.getCollectionId()));
    }

    /**
     * Parses entries of the form "id#time" into a map from collection id to access time; for
     * example "42#1000" gives 42 → 1000. Entries without '#' are skipped, and entries whose parts
     * are not numbers are dropped through the ignored NumberFormatException.
     */
    private Map<Long, Long> loadSessionAccessTimes() {
        List<String> recentSessions = SessionAccessHistory.getRecentCollectionIds();
        Map<Long, Long> recentSessionsMap = new HashMap<>();
        for (String recentSession : recentSessions) {
            if (recentSession.contains("#")) {
                String[] split = recentSession.split("#");
                try {
                    recentSessionsMap.put(Long.valueOf(split[0]), Long.valueOf(split[1]));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return recentSessionsMap;
    }

    /**
     * Acts only in client mode. It loads the new collection into the cache, reloads its owning
     * incident in CachedIncidents, and posts a UI refresh. The last two steps are skipped when the
     * upsert returns null.
     */
    @Subscribe
    public void handle(NewCollectionEvent event) {
        // Only the client mode syncs the cache here
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() != RuntimeMode.CLIENT) {
            return;
        }
        LOGGER.debug("Handling NewSessionEvent - upsertSession called {}", event.getCollectionId());

        com.dorrolia.df.cybertriage.core.datamodel.Collection collection = upsertCollection(event.getCollectionId());
        if (null != collection) {
            CachedIncidents.get().handleNewSessionEvent(collection.getIncidentId());
            GlobalEventManager.getAsync().postEvent(new RefreshCollectionUIEvent(this, event.getCollectionId()));
        }
    }

    /**
     * A STARTED delete removes the collection only in client mode, while any other delete state
     * removes it in every mode. Outside server mode the delete state is forwarded to the UI bus.
     */
    @Subscribe
    public void handle(CollectionDeleteEvent event) {
        if (event.getDeleteState() == DeleteState.STARTED) {
            if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
                deleteSessionWithSessionId(event.getCollectionId());
            }
        } else {
            deleteSessionWithSessionId(event.getCollectionId());
        }
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() != RuntimeMode.SERVER) {
            GlobalEventManager.getUIAsync().postEvent(new SessionDeleteUIEvent(this, event.getDeleteState(), event.getCollectionId()));
        }
    }

    /**
     * Removes every cached collection of the deleted incident under one write lock. For a STARTED
     * delete this happens only in client mode. For other states it happens in every mode and first
     * invalidates each collection's index in CachedSessionItems, which therefore runs while the
     * write lock is held.
     */
    @Subscribe
    public void handle(IncidentDeleteEvent event) {
        rwl.writeLock().lock();
        try {
            if (event.getDeleteState() == DeleteState.STARTED) {
                if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
                    collections.removeIf(session -> session.getIncidentId() == event.getIncidentId().longValue());
                }
            } else {
                // The matches are collected into a list first so the invalidation and the removal
                // act on the same set.
                List<com.dorrolia.df.cybertriage.core.datamodel.Collection> incidentSessions = collections.stream().filter(session -> session.getIncidentId() == event.getIncidentId().longValue()).collect(Collectors.toList());
                incidentSessions.forEach(s -> CachedSessionItems.get().invalidateIndex(s.getCollectionId()));
                collections.removeAll(incidentSessions);
            }
        } finally {
            rwl.writeLock().unlock();
        }
    }

    /**
     * Matches with equals on the boxed id, so a different Long object holding the same value still
     * matches.
     */
    private void deleteSessionWithSessionId(Long sessionId) {
        rwl.writeLock().lock();
        try {
            collections.removeIf(session -> session.getCollectionId().equals(sessionId));
        } finally {
            rwl.writeLock().unlock();
        }
    }

    /**
     * In client mode the collection is refreshed from IncidentManager. Because getCollection loads
     * on a miss, the check passes whenever IncidentManager knows the id. The UI refresh is posted
     * in every mode.
     */
    @Subscribe
    public void handle(CollectionUpdatedEvent event) {
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
            if (getCollection(event.getCollectionId()).isPresent()) {
                upsertCollection(event.getCollectionId());
            }
        }
        GlobalEventManager.getUIAsync().postEvent(new RefreshCollectionUIEvent(this, event.getCollectionId()));
    }


    public static CachedCollections get() {
        return INSTANCE;
    }

    /**
     * The key attribute used by the unique index and every id query; it reads getCollectionId from
     * each collection.
     */
    private static final Attribute<com.dorrolia.df.cybertriage.core.datamodel.Collection, Long> COLLECTION_ID = new SimpleAttribute<com.dorrolia.df.cybertriage.core.datamodel.Collection, Long>("collectionId") {
        @Override
        public Long getValue(com.dorrolia.df.cybertriage.core.datamodel.Collection session, QueryOptions queryOptions) {
            return session.getCollectionId();
        }
    };
    /**
     * Declared after COLLECTION_ID because static fields are initialized in textual order. The
     * constructor passes COLLECTION_ID to the index, and if INSTANCE came first it would see null.
     */
    private static CachedCollections INSTANCE = new CachedCollections();
}
