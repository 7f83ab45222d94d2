/*
 * Singleton cache of logon sessions per collection, built on the base class's lock, record-id
 * lookup and refresh logic. On a cache miss the loader queries SessionItemsManager page by page
 * for sessions of notable or likely-notable significance, drops record-id duplicates and wraps the
 * rest in a concurrent indexed collection with a unique RID index.
 */
package com.dorrolia.df.cybertriage.core.items.cache;

import com.dorrolia.df.cybertriage.core.db.LogonSessionQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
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
 * Caches logon sessions in indexed in memory collections for efficient
 * retrieval by various attributes
 *
 */
public class CachedLogonSessionItems extends CachedItemsManager<CTLogonSession> {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CachedLogonSessionItems.class);    
    
    /**
     * Created during class initialization; with the constructor private, get() is the only way to
     * reach this cache.
     */
    private static final CachedLogonSessionItems INSTANCE = new CachedLogonSessionItems();

    private CachedLogonSessionItems() {
        
    }
    
    /**
     * A loader failure reaches callers as ExecutionException from get, and Guava caches nothing
     * for that id, so the next get tries the load again.
     */
    private final LoadingCache<Long, IndexedCollection<CTLogonSession>> logonSessionsItemsCache
                = CacheBuilder.newBuilder()
                .maximumSize(getMaximumSessionsInCacheSize())
                .build(new CacheLoader<Long, IndexedCollection<CTLogonSession>>() {
                    public IndexedCollection<CTLogonSession> load(Long collectionId) throws Exception {
                        return getIndexedLogonSessionItems(collectionId);
                    }
                }); 

    /**
     * Performs database query to get and index logon session events for the given session id
     */
    private IndexedCollection<CTLogonSession> getIndexedLogonSessionItems(Long collectionId) throws AppException {
        List<CTLogonSession> items = new ArrayList<>();
        try {           
            // loading in pages of fixed size
            // TODO: optimize by using streaming API
            /* Only notable or likely notable sessions are loaded, so that Low entries
               are left out.
            */
            LogonSessionQueryConstraints constraints = new LogonSessionQueryConstraints();
            constraints.setSignificance(List.of(Score.Significance.NOTABLE.getName(), Score.Significance.LIKELY_NOTABLE.getName()));
            
            // Pages hold up to 1000 sessions and the loop goes on while a page comes back full:
            // with 2500 matching sessions it fetches 1000, 1000 and 500 and stops; with exactly
            // 2000 a third, empty page ends it.
            Long limit = 1000L;
            Long offset = 0L;
            int numRetrieved = 0;
            do {
                constraints.setLimit(limit);
                constraints.setOffset(offset);                
                 List<CTLogonSession> sessions = SessionItemsManager.getInstance().getLogonSessions(collectionId, new LogonSessionQueryConstraints.JSONParamAdaptor(constraints));
                 numRetrieved = sessions.size();
                 // The offset advances by the count actually returned, so the next page starts
                 // right after the last session received.
                 offset = offset + numRetrieved;
                 
                items.addAll(sessions);
            } while (numRetrieved >= limit);
            
        } catch (AppException e) {
            // The error is passed on, so the loader fails and no partial collection is cached.
            LOGGER.error("Error getting logon sessions", e);
            throw e;
        } 
        // Sessions seen on more than one page collapse to the first copy per record id, so each id
        // appears once before the unique RID index is built.
        List<CTLogonSession> distinctItems = items.stream().collect(Collectors.toMap(ThreatItem::getRecordId, ti -> ti, (p, q) -> p)).values().stream().collect(Collectors.toList());        
        return getIndexedItems(distinctItems);
    }

    @Override
    protected LoadingCache<Long, IndexedCollection<CTLogonSession>> getItemsCache() {
        return logonSessionsItemsCache;
    }
    
    @Override
    protected Class getObjectType() {
        return CTLogonSession.class;
    }

    @Override
    protected IndexedCollection<CTLogonSession> getIndexedItems(List<CTLogonSession> items) {
        IndexedCollection<CTLogonSession> indexedItems = new ConcurrentIndexedCollection<>();
        // Items are added before the index is created, and CQEngine builds the index from the
        // items already present; the loader, rebuildIndex and initIndex all pass lists with
        // distinct record ids.
        indexedItems.addAll(items); 
        
        indexedItems.addIndex(UniqueIndex.onAttribute(RID));
        
        return indexedItems;
    }
    
    @Override
    protected DataTypeName getDataTypeName() {
        return DataTypeName.LOGON_SESSION;
    }
    
    public static CachedLogonSessionItems get() {
        return INSTANCE;
    }
}
