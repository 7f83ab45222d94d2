/*
 * Keeps, per collection ID, an indexed in-memory set of the user accounts in that collection,
 * built on first request and held in a size-bounded cache. On a miss the Guava loading cache runs
 * the loader, which fetches every USER item for the collection from the session items manager. The
 * loader casts each item to CTUser and passes the list to getIndexedItems, which builds a unique
 * RID index. The constructor is private, so all callers reach the one shared instance through
 * get().
 */
package com.dorrolia.df.cybertriage.core.items.cache;

import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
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

/**
 * Manages user account collections by collection ID using a cache. Collections
 * are fetched when not found in the cache.
 */
public class CachedUserAccounts extends CachedItemsManager<CTUser> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CachedUserAccounts.class);

    /**
     * Created eagerly when the class loads; get() always hands back this object, so all callers
     * share one cache.
     */
    private static CachedUserAccounts INSTANCE = new CachedUserAccounts();

    private CachedUserAccounts() {}

    /**
     * Holds at most getMaximumSessionsInCacheSize() collections; past that the cache evicts
     * entries, and a later lookup for an evicted ID rebuilds it through the loader.
     */
    private final LoadingCache<Long, IndexedCollection<CTUser>>
        sessionUsersCache = CacheBuilder.newBuilder()
            .maximumSize(getMaximumSessionsInCacheSize())
            .build(
                new CacheLoader<Long, IndexedCollection<CTUser>>() {
                  @Override
                  public IndexedCollection<CTUser> load(Long collectionId) throws Exception {
                    return getIndexedUserAccounts(collectionId);
                  }
                });

    private IndexedCollection<CTUser> getIndexedUserAccounts(Long collectionId) throws AppException {
        // Every returned item must be a CTUser; any other type makes the cast throw
        // ClassCastException and the cache load fails.
        List<CTUser> allUsers = SessionItemsManager.getInstance().getItems(collectionId, DataTypeName.USER)
                .stream().map(i -> (CTUser)i).collect(Collectors.toList());
        return getIndexedItems(allUsers);
    }

    @Override
    protected LoadingCache<Long, IndexedCollection<CTUser>> getItemsCache() {
        return sessionUsersCache;
    }

    @Override
    protected Class getObjectType ( ) {
        return CTUser.class;
    }

    @Override
    protected DataTypeName getDataTypeName() {
        return DataTypeName.USER;
    }

    @Override
    protected IndexedCollection<CTUser> getIndexedItems(List<CTUser> items) {
        IndexedCollection<CTUser> indexedUsers = new ConcurrentIndexedCollection<CTUser>();
        indexedUsers.addAll(items);
        // The index is added after the items, so it is built over all of them at once; the unique
        // index requires that no two users share a RID.
        indexedUsers.addIndex(UniqueIndex.onAttribute(RID));
        return indexedUsers;
    }

    public static CachedUserAccounts get() {
        return INSTANCE;
    }

}
