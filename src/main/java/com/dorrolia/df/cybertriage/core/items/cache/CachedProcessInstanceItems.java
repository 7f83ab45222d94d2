/*
 * Caches, per collection id, a collection's process instances in a concurrent indexed collection
 * and finds them by PID. Entries are built on first access by the Guava loader or replaced by
 * reloadProcesses, both through getIndexedProcessInstanceItems. That method pages through
 * SessionItemsManager.getProcessInstance with fixed query constraints, then indexes the result on
 * RID. Lookups hold the shared read lock from getLock() and reloads hold the write lock, so a
 * reader never sees a set mid-replacement. getProcessByPID folds same-PID services into one
 * non-service process, while getProcessesByPID returns every match.
 */
package com.dorrolia.df.cybertriage.core.items.cache;

import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.model.ProcessQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.googlecode.cqengine.ConcurrentIndexedCollection;
import com.googlecode.cqengine.IndexedCollection;
import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.attribute.SimpleAttribute;
import com.googlecode.cqengine.index.unique.UniqueIndex;
import com.googlecode.cqengine.query.QueryFactory;
import com.googlecode.cqengine.query.option.QueryOptions;
import com.googlecode.cqengine.resultset.ResultSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.sleuthkit.datamodel.Score;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process instance items for sessions
 * 
 */
public class CachedProcessInstanceItems extends CachedItemsManager <CTProcessInstance> {

	private static final Logger LOGGER = LoggerFactory.getLogger(CachedProcessInstanceItems.class);
	
	private static CachedProcessInstanceItems INSTANCE = new CachedProcessInstanceItems();
	
	private CachedProcessInstanceItems() {	}
	
	/**
	 * Bounded to getMaximumSessionsInCacheSize() collections; an evicted one is fetched again in
	 * full, all pages, on its next lookup.
	 */
	private final LoadingCache<Long, IndexedCollection<CTProcessInstance>> processConfigItemsCache =  CacheBuilder.newBuilder()
	           .maximumSize(getMaximumSessionsInCacheSize())
	           .build(new CacheLoader<Long, IndexedCollection<CTProcessInstance>>() { 
	             @Override
	             public IndexedCollection<CTProcessInstance> load(Long collectionId) throws Exception {
	               return getIndexedProcessInstanceItems(collectionId);
	           }});
	
	/**
	 * Rebuilds the processes for a collection and replaces the cached set. The write lock keeps
	 * readers out until the new set is in place. On a fetch error the cached set is kept.
	 */
	public void reloadProcesses(Long collectionId) throws AppException {
		getLock().writeLock().lock();
		try {
			// The new set is built while the write lock is held, so readers wait for the whole
			// paged fetch, not only for the put.
			IndexedCollection<CTProcessInstance> indexProcesses = getIndexedProcessInstanceItems(collectionId);
			getItemsCache().put(collectionId, indexProcesses);
		} finally {
			getLock().writeLock().unlock();
		}
	}
	
	private IndexedCollection<CTProcessInstance> getIndexedProcessInstanceItems(Long collectionId) throws AppException {
		List<CTProcessInstance> items = new ArrayList<>();
		try {
			// Run a query to get the processes
			ProcessQueryConstraints constraints = new ProcessQueryConstraints();
			// The query asks for the NOTABLE and LIKELY_NOTABLE significance names and, with the
			// INCLUDE filter setting, the LIVE_SNAPSHOT observation type.
			constraints.setSignificance( List.of(Score.Significance.NOTABLE.getName(),
 					Score.Significance.LIKELY_NOTABLE.getName() ));
			constraints.setObservationType(CTProcessConfig.ObservationType.LIVE_SNAPSHOT);
			constraints.setObservationTypeFilterSetting(ProcessQueryConstraints.FilterSetting.INCLUDE);

			// Fetch in pages until a page comes back short
			Long limit = 1000L;
			Long offset = 0L;
			int numRetrieved = 0;
			// A page shorter than limit ends the loop: with 2500 matches the pages hold 1000, 1000
			// and 500, leaving offset at 2500; with exactly 2000, a third request returns 0 and
			// ends it.
			do {
				constraints.setLimit(limit);
				constraints.setOffset(offset);
				List<CTProcessInstance> processes = SessionItemsManager.getInstance().getProcessInstance(collectionId, 
					new ProcessQueryConstraints.JSONParamAdaptor(constraints));

				numRetrieved = processes.size();
				// The offset advances by the count actually returned, so the next page starts
				// right after the last item received.
				offset += numRetrieved;

				items.addAll(processes);
			} while (numRetrieved >= limit);
		} catch (AppException e) {
			// The error is passed on, so no partial set is cached.
			LOGGER.error("Error getting processes", e);
			throw e;
		}
		return getIndexedItems(items);
	}
	
	@Override
	protected LoadingCache<Long, IndexedCollection<CTProcessInstance>> getItemsCache() {
		return processConfigItemsCache;
	}

	@Override
	protected Class getObjectType() {
		return CTProcessInstance.class;
	}
	
	@Override
	protected DataTypeName getDataTypeName() {
		return DataTypeName.PROCESS_INSTANCE;
	}

	@Override
	protected IndexedCollection<CTProcessInstance> getIndexedItems(List<CTProcessInstance> items) {
		IndexedCollection<CTProcessInstance> indexedItems = new ConcurrentIndexedCollection<>();
		indexedItems.addAll(items);
		// The unique RID index is built over the items already added and expects every RID to
		// occur once.
		indexedItems.addIndex(UniqueIndex.onAttribute(RID));
		return indexedItems;
	}
		
	public Optional<CTProcessInstance> getProcessByPID(Long collectionId, long pid) {
		Optional<CTProcessInstance> returnProcess = Optional.empty();
		// A PID of zero or less returns empty without taking the lock or loading the cache.
		if ( pid > 0 ) {
			getLock().readLock().lock();
			try {
				IndexedCollection<CTProcessInstance> processes = getItemsCache().get(collectionId);
				// PID has no index here, so the equal query is answered by scanning the
				// collection.
				ResultSet<CTProcessInstance> result = processes.retrieve(QueryFactory.equal(PID, pid));

				List<CTProcessInstance> itemsList = new ArrayList<>();
				result.iterator().forEachRemaining(item -> itemsList.add(item));
				
				// Only return the non-service if possible. If no non-services, then return the
				// service.
				Optional<CTProcessInstance> process = itemsList.stream().filter(proc -> !proc.isService()).findFirst();

				// Add the services as hosted services
				if ( process.isPresent() ) {
					// Each service with the same PID is attached to the chosen process under its
					// display name; this runs on each call and changes the object held in the
					// cached set.
					itemsList.stream().filter(proc -> proc.isService()).forEach(svc -> {
						process.get().addHostedService(svc.getDisplayName(), svc);
					});
					returnProcess = process;
				} else {
					// When every match is a service, the first one is returned unchanged; with no
					// matches this is empty.
					returnProcess = itemsList.stream().findFirst();
				}
			} catch (ExecutionException ex) {
				// A failed load is logged and leaves returnProcess empty.
				LOGGER.error("Process lookup failed", ex.getCause());
			} finally {
				getLock().readLock().unlock();
			}
		}
		return returnProcess;
	}
	
	public List<CTProcessInstance> getProcessesByPID(Long collectionId, long pid) {
		if ( pid > 0 ) {
			getLock().readLock().lock();
			try {
				IndexedCollection<CTProcessInstance> processes = getItemsCache().get(collectionId);
				ResultSet<CTProcessInstance> result = processes.retrieve(QueryFactory.equal(PID, pid));

				List<CTProcessInstance> itemsList = new ArrayList<>();
				result.iterator().forEachRemaining(item -> itemsList.add(item));
				// Unlike getProcessByPID, services come back as separate entries and nothing is
				// merged.
				return itemsList;
			} catch (ExecutionException ex) {
				LOGGER.error("Process lookup failed", ex.getCause());
			} finally {
				getLock().readLock().unlock();
			}
		}
		// Reached for a non-positive PID or a failed load; Collections.EMPTY_LIST is immutable.
		return Collections.EMPTY_LIST;
	}

	public static CachedProcessInstanceItems get() {
		return INSTANCE;
	}
	
	/**
	 * Supplies the PID that both lookup methods compare in their equal queries.
	 */
	private static final Attribute<CTProcessInstance, Long> PID = new SimpleAttribute<CTProcessInstance, Long>("PID") {
		@Override
		public Long getValue(CTProcessInstance process, QueryOptions queryOptions) {
			return process.getPID();
		}
	};
}
