/*
 * Caches, per collection id, the PROCESS_CONFIG items fetched from SessionItemsManager as a
 * concurrent indexed collection, and returns those tied to one user sorted by latest time. The
 * Guava loader builds each entry on first access through getIndexedProcessConfigItems and
 * getIndexedItems, which add a hash index on USER_RID and a unique index on RID.
 * getExecutionEvents queries through the USER_RID index under the shared read lock from getLock(),
 * and the single instance is reached through get().
 */
package com.dorrolia.df.cybertriage.core.items.cache;

import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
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
import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.QueryFactory;
import com.googlecode.cqengine.query.option.QueryOptions;
import com.googlecode.cqengine.resultset.ResultSet;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.collections4.comparators.NullComparator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executed command items for sessions
 * 
 */
public class CachedProcessConfigItems extends CachedItemsManager <CTProcessConfig> {

	private static final Logger LOGGER = LoggerFactory.getLogger(CachedProcessConfigItems.class);
	
	private static CachedProcessConfigItems INSTANCE = new CachedProcessConfigItems();
	
	private CachedProcessConfigItems() {	}
	
	/**
	 * Bounded to getMaximumSessionsInCacheSize() entries; an evicted collection is fetched again
	 * on its next lookup.
	 */
	private final LoadingCache<Long, IndexedCollection<CTProcessConfig>> processConfigItemsCache =  CacheBuilder.newBuilder()
	           .maximumSize(getMaximumSessionsInCacheSize())
	           .build(new CacheLoader<Long, IndexedCollection<CTProcessConfig>>() { 
	             @Override
	             public IndexedCollection<CTProcessConfig> load(Long collectionId) throws Exception {
	               return getIndexedProcessConfigItems(collectionId);
	           }});
	
	private IndexedCollection<CTProcessConfig> getIndexedProcessConfigItems(Long collectionId) throws AppException {
		// A failing fetch throws AppException out of the loader, which the cache reports as
		// ExecutionException without storing an entry.
		List<CTProcessConfig> items = SessionItemsManager.getInstance().getItems(collectionId, DataTypeName.PROCESS_CONFIG).stream()
				.map(i -> (CTProcessConfig)i).collect(Collectors.toList());
		return getIndexedItems(items);
	}
	
	@Override
	protected LoadingCache<Long, IndexedCollection<CTProcessConfig>> getItemsCache() {
		return processConfigItemsCache;
	}

	@Override
	protected Class getObjectType() {
		return CTProcessConfig.class;
	}
	
	@Override
	protected DataTypeName getDataTypeName() {
		return DataTypeName.PROCESS_CONFIG;
	}

	@Override
	protected IndexedCollection<CTProcessConfig> getIndexedItems(List<CTProcessConfig> items) {
		IndexedCollection<CTProcessConfig> indexedItems = new ConcurrentIndexedCollection<>();
		indexedItems.addAll(items);
		// The hash index lets the equal query on USER_RID be answered without scanning every item.
		indexedItems.addIndex(HashIndex.onAttribute(USER_RID));
		indexedItems.addIndex(UniqueIndex.onAttribute(RID));
		return indexedItems;
	}
	
	public List<CTProcessConfig> getExecutionEvents(Long collectionId, CTUser user) {
		getLock().readLock().lock();
		try {
			IndexedCollection<CTProcessConfig> indexedEvents = processConfigItemsCache.get(collectionId);
			// Matches items whose OS account id equals the user's record id; items with a null
			// account id never match, because the nullable attribute yields no value for them.
			Query<CTProcessConfig> eventQuery = QueryFactory.equal(USER_RID, user.getRecordId());
			ResultSet<CTProcessConfig> result = indexedEvents.retrieve(eventQuery);
			// NullComparator(false) puts null latest times before all others and orders the rest
			// naturally, so times 5, null, 3 come out as null, 3, 5.
			List<CTProcessConfig> eventsList = result.stream().sorted((e1, e2) ->
			new NullComparator(false)
				.compare(e1.getLatestTime(), e2.getLatestTime()))
				.collect(Collectors.toList());
			return eventsList;
		} catch (ExecutionException ex) {
			// After logging the cause, the method falls through to an empty list, which is
			// immutable, so callers must not add to it.
			LOGGER.error("Event lookup failed", ex.getCause());
		} finally {
			getLock().readLock().unlock();
		}
		return Collections.EMPTY_LIST;
	}

	public static CachedProcessConfigItems get() {
		return INSTANCE;
	}
	
	/**
	 * Maps each item to its OS account id for both the USER_RID hash index and the user query.
	 */
	private static final Attribute<CTProcessConfig, Long> USER_RID = new SimpleNullableAttribute<CTProcessConfig, Long>("UserRID") {
		@Override
		public Long getValue(CTProcessConfig config, QueryOptions queryOptions) {
			return config.getOsAccountId();
		}
	};

}
