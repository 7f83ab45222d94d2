/*
 * Serves per-collection lists of cached threat items by passing each request to a registry of
 * type-specific item managers keyed by DataTypeName. A bounded Guava cache of loaded collection
 * ids controls how long those managers keep their data. Loading an id into that cache asks every
 * registered manager to build its index. Any removal of the id, whether by eviction, expiry or
 * explicit invalidation, asks every manager to drop that index again. Single items are routed to
 * the manager for their object type on add and update, and are looked up across all managers by
 * record id. Event-bus handlers invalidate a collection when it is deleted and trim file items
 * once session processing completes.
 */
package com.dorrolia.df.cybertriage.core.items.cache;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.error.SessionErrorRecord;
import com.dorrolia.df.cybertriage.core.event.psa.CollectionDeleteEvent;
import com.dorrolia.df.cybertriage.core.event.session.SessionProcessingComplete;
import com.dorrolia.df.cybertriage.core.items.SessionErrorManager;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTActiveConnection;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTDNSCacheEntry;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTHostAddress;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.core.items.type.CTOsConfigSetting;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTScheduledTasks;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.CTUserAccessedData;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.NetworkConnectionDescriptor;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedSessionItems {

    private static final Logger LOGGER = LoggerFactory.getLogger(CachedSessionItems.class);

    /**
     * Built during class initialization, and its constructor calls get() on each manager class, so
     * those classes are initialized first.
     */
    private static CachedSessionItems INSTANCE = new CachedSessionItems();

    /**
     * These static accessors go straight to the individual manager singletons and never pass
     * through initIndex or collectionIdCache.
     */
    public static List<CTUser> getUsers(Long collectionId) {
        return CachedUserAccounts.get().getAll(collectionId);
    }

    public static List<CTFile> getFilesWithHashesOrContent(Long collectionId) {
        return CachedFileItems.get().getFilesWithHashesOrContent(collectionId);
    }
    
    public static List<NetworkConnectionDescriptor> getNWConnectionDescriptors(Long collectionId) {
        return CachedNWConnDesc.get().getAll(collectionId);
    }

    public static List<CTWebArtifact> getWebArtifacts(Long collectionId) {
        return CachedWebArtifacts.get().getAll(collectionId);
    }

    /**
     * Error-manager failures are logged without the exception and become an empty list, so a
     * caller sees the same result as for a session with no errors.
     */
    public static List<SessionErrorRecord> getErrors(Long collectionId) {
        try {
            return SessionErrorManager.getInstance().getErrors(collectionId);
        } catch (AppException ex) {
            LOGGER.error("Failed to get errors for session : {}", collectionId);
            return Collections.EMPTY_LIST;
        }
    }

    public static List<CTHostAddress> getHosts(Long collectionId) {
        return CachedHosts.get().getAll(collectionId);
    }

    /**
     * Returns the same cached process instances as getProcessInstanceItems, narrowed to those
     * whose isRunningProcess is true.
     */
    public static List<CTProcessInstance> getProcesses(Long collectionId) {
        return CachedProcessInstanceItems.get().getAll(collectionId)
                .stream()
                .filter(p -> p.isRunningProcess())
                .collect(Collectors.toList());
    }

    public static List<CTProcessInstance> getProcessInstanceItems(Long collectionId) {
        return CachedProcessInstanceItems.get().getAll(collectionId);
    }

    /**
     * Keeps only scheduled tasks whose source sub-type is present and equals WMI_TASK, so tasks
     * with no sub-type are dropped.
     */
    public static List<CTScheduledTasks> getWMITasks(Long collectionId) {
        return CachedConfigItems.get().getScheduledTasks(collectionId)
                .stream()
                .filter(st -> st.getSourceInfo().getSubType().isPresent()
                && st.getSourceInfo().getSubType().get() == SourceInfo.SourceSubType.WMI_TASK)
                .collect(Collectors.toList());
    }

    public static List<CTConfig> getConfigItems(Long collectionId) {
        return CachedConfigItems.get().getAll(collectionId);
    }

    public static List<CTDNSCacheEntry> getDNSEntries(Long collectionId) {
        return CachedDNSCacheItems.get().getAll(collectionId);
    }

    public static List<CTOsConfigSetting> getOsConfigSettings(Long collectionId) {
        return CachedOsConfigSettings.get().getAll(collectionId);
    }

    public static List<CTProcessConfig> getProcessConfigItems(Long collectionId) {
        return CachedProcessConfigItems.get().getAll(collectionId);
    }

    public static List<CTUserAccessedData> getUserAccessedDataItems(Long collectionId) {
        return CachedUserAccessedDataItems.get().getAll(collectionId);
    }

    public static List<CTLogonSession> getLogonSessions(Long collectionId) {
        return CachedLogonSessionItems.get().getAll(collectionId);
    }

    public static List<CTWindowsEvent> getWindowsEventItems(Long collectionId) {
        return CachedWindowsEventItems.get().getAll(collectionId);
    }

    public static Set<CTActiveConnection> getActiveConnections(Long collectionId) {
        // Copying into a HashSet collapses entries that are equal and loses the manager's order.
        return new HashSet<>(CachedNWConnDesc.get().getActiveConnections(collectionId));
    }

    public static List<CTFile> getCategorizedAndContentFiles(Long collectionId) {
        return CachedFileItems.get().getFilesCategorizedORContent(collectionId);
    }

    public static List<CTFile> getFilesByPath(Long collectionId, String path) {
        return CachedFileItems.get().getFilesByPath(collectionId, path);
    }

    public static Set<CTListeningPort> getListeningPorts(Long collectionId) {
        return new HashSet<>(CachedNWConnDesc.get().getListeningPorts(collectionId));
    }
    /**
     * Holds thirteen type-to-manager entries, and each manager appears under one type; a type
     * absent here makes addItemToCache and updateItemInCache return false.
     */
    private final Map<DataTypeName, CachedItemsManager> cacheRegistry = new HashMap<>();

    /**
     * Instance field initializers run before this body, so collectionIdCache already exists here;
     * its loader and removal listener read cacheRegistry only when they are called later, after
     * these entries are in place.
     */
    private CachedSessionItems() {
        cacheRegistry.put(DataTypeName.CONFIG_ITEM, CachedConfigItems.get());
        cacheRegistry.put(DataTypeName.DNS_CACHE_ENTRY, CachedDNSCacheItems.get());
        cacheRegistry.put(DataTypeName.FILE, CachedFileItems.get());
        cacheRegistry.put(DataTypeName.HOST, CachedHosts.get());
        cacheRegistry.put(DataTypeName.NW_CONNECTION_DESCRIPTOR, CachedNWConnDesc.get());
        cacheRegistry.put(DataTypeName.USER, CachedUserAccounts.get());
        cacheRegistry.put(DataTypeName.WEB_ARTIFACT, CachedWebArtifacts.get());
        cacheRegistry.put(DataTypeName.OS_CONFIG_SETTING, CachedOsConfigSettings.get());
        cacheRegistry.put(DataTypeName.PROCESS_CONFIG, CachedProcessConfigItems.get());
        cacheRegistry.put(DataTypeName.PROCESS_INSTANCE, CachedProcessInstanceItems.get());
        cacheRegistry.put(DataTypeName.USER_ACCESSED_DATA, CachedUserAccessedDataItems.get());
        cacheRegistry.put(DataTypeName.LOGON_SESSION, CachedLogonSessionItems.get());
        cacheRegistry.put(DataTypeName.WINDOWS_EVENT, CachedWindowsEventItems.get());
    }

    public static CachedSessionItems get() {
        return INSTANCE;
    }

    // Tracks loaded collections; evicting one drops its indexes in every registered items manager
    private final LoadingCache<Long, Boolean> collectionIdCache
            = CacheBuilder.newBuilder()
                    .maximumSize(getMaximumSessionsInCacheSize())
                    .expireAfterAccess(60, TimeUnit.MINUTES)
                    .removalListener(
                            notification -> cacheRegistry.values().forEach(
                                    im -> im.invalidateIndex((Long) notification.getKey())))
                    .build(
                            new CacheLoader<Long, Boolean>() {
                        @Override
                        public Boolean load(Long collectionId) throws Exception {
                            // Runs only on a cache miss, and the stored true is just a marker. An
                            // exception thrown here reaches callers of collectionIdCache.get
                            // wrapped by Guava, and the id stays uncached, so the next get retries
                            // the load.
                            cacheRegistry.values().forEach(im -> im.initIndex(collectionId));
                            return true;
                        }
                    });

    /**
     * Returns 12 in SERVER mode and 3 in any other mode. It is read once while collectionIdCache
     * is built, so a later mode change does not resize the cache. With a limit of 3, loading a
     * fourth collection makes Guava evict one, which runs the removal listener and drops that
     * collection's indexes in every manager.
     */
    public final int getMaximumSessionsInCacheSize() {
        return LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.SERVER ? 12 : 3;
    }

    /**
     * Each manager's initIndex runs only on a miss. For an id that is already loaded, this call
     * just renews its access time for the 60-minute expiry, although the info line is logged
     * either way.
     */
    public void initIndex(Long collectionId) {
        LOGGER.info("Items Cache Initialized for session : {}", collectionId);
        try {
            collectionIdCache.get(collectionId);
        } catch (ExecutionException ex) {
            // Only checked load failures are caught; they are logged without their cause and the
            // method returns normally.
            LOGGER.error("Error initializing cache for session {}", collectionId);
        }

    }

    @Subscribe
    public void handle(CollectionDeleteEvent event) {
        // In CLIENT mode a deletion leaves the cached indexes in place until eviction or expiry.
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() != RuntimeMode.CLIENT) {
            invalidateIndex(event.getCollectionId());
        }
    }
    @Subscribe
    public void handle(SessionProcessingComplete event) {
        CachedFileItems.get().truncateCache(event.getCollectionId());
    }
    /**
     * The removal listener fires only if the id was loaded, and it then runs every manager's
     * invalidateIndex for it.
     */
    public void invalidateIndex(Long collectionId) {
        collectionIdCache.invalidate(collectionId);
    }

    /**
     * Returns the manager's upsert result. For unregistered types it returns false, and only
     * routing-table and ARP entries skip the warning.
     */
    public boolean addItemToCache(ThreatItem threatItem) {
        CachedItemsManager imgr = cacheRegistry.get(threatItem.getObjectType());
        if (Objects.nonNull(imgr)) {
            return imgr.upsert(threatItem);
        }
        if (threatItem.getObjectType() != DataTypeName.ROUTING_TABLE_ENTRY
                && threatItem.getObjectType() != DataTypeName.ARP_CACHE_ENTRY) {
            LOGGER.warn("Add to cache rejected. No type found. Type {}, ThreatItem {}", threatItem.getObjectType(), threatItem);
        }
        return false;
    }

    /**
     * Returns true for any registered type even when nothing changes. The update happens only if
     * the manager has the session loaded and already holds an item with this record id, so items
     * that are not yet cached are never added here.
     */
    public boolean updateItemInCache(ThreatItem threatItem) {
        CachedItemsManager imgr = cacheRegistry.get(threatItem.getObjectType());
        if (Objects.nonNull(imgr)) {
            if (imgr.isSessionLoaded(threatItem.getCollectionId())
                    && imgr.getItemByRID(threatItem.getCollectionId(), threatItem.getRecordId()).isPresent()) {
                imgr.update(threatItem);
            }
            return true;
        }
        if (threatItem.getObjectType() != DataTypeName.ROUTING_TABLE_ENTRY
                && threatItem.getObjectType() != DataTypeName.ARP_CACHE_ENTRY) {
            LOGGER.warn("Update to cached item rejected. No type found. Type {}, ThreatItem {}", threatItem.getObjectType(), threatItem);
        }
        return false;
    }

    /**
     * Store failures propagate as AppException, and only items a manager accepted are returned.
     * Example: for ids {1,2,3} where 3 is an ARP entry, the list holds items 1 and 2, given that
     * their managers' upsert returns true.
     */
    public List<ThreatItem> addItemsToCache(Long collectionId, Set<Long> itemIdsToLoad) throws AppException {
        LOGGER.debug("Adding items to cache {}", itemIdsToLoad);
        SessionItemsManager sim = SessionItemsManager.getInstance();
        List<ThreatItem> retList = new ArrayList<>();
        List<ThreatItem> items = sim.getItems(collectionId, itemIdsToLoad);
        for (ThreatItem item : items) {
            if (addItemToCache(item)) {
                retList.add(item);
            }
        }
        return retList;
    }

    /**
     * Managers without the session loaded are skipped rather than made to load. Results follow
     * HashMap iteration order of the registry.
     */
    public List<ThreatItem> getItemsFromCache(Long collectionId, Set<Long> itemIds) {
        List<ThreatItem> items = new ArrayList<>();
        cacheRegistry.values().forEach(
                im -> {
                    if (im.isSessionLoaded(collectionId)) {
                        items.addAll(im.getItemsByRID(collectionId, itemIds));
                    }
                });
        return items;
    }

    /**
     * Returns the first manager hit in registry order. Unlike the set version, it calls
     * getItemByRID without checking isSessionLoaded first.
     */
    public Optional<ThreatItem> getItemsFromCache(Long collectionId, Long itemId) {
        for (CachedItemsManager mgr : cacheRegistry.values()) {
            Optional<ThreatItem> oItem = mgr.getItemByRID(collectionId, itemId);
            if (oItem.isPresent()) {
                return oItem;
            }
        }
        return Optional.empty();
    }

    /**
     * Only the first manager holding a record id gets the update, and reloaded items that no
     * manager holds are ignored rather than added. A store failure happens before any update, so
     * it leaves every cached item unchanged.
     */
    public void reloadItemFromStore(Long collectionId, Set<Long> recordIds) {
        try {
            List<ThreatItem> items =  SessionItemsManager.getInstance().getItems(collectionId, recordIds);
            
            for (ThreatItem reloadedItem : items) {
                for (CachedItemsManager im : cacheRegistry.values()) {
                    Optional<ThreatItem> existingItem = im.getItemByRID(collectionId, reloadedItem.getRecordId());
                    if (existingItem.isPresent()) {
                        im.update(existingItem.get(), reloadedItem);
                        break;
                    }
                }
            }
        } catch (AppException ex) {
            LOGGER.error("Could not load item {}. loading Error occurred", recordIds, ex); 
        }
        
    }
    
    public List<ThreatItem> getItemsFromCache(Long collectionId, DataTypeName datatype) {

        // getIfPresent counts as an access, so a hit here also renews the collection's expiry. A
        // thread that also missed and then waits on the lock still calls initIndex, but
        // collectionIdCache.get finds the id by then and skips the load.
        if (collectionIdCache.getIfPresent(collectionId) == null) {
            // One time initialization of a session.
            // Synchronized so only the first caller runs it and the
            // others can execute in parallel after that
            synchronized (INSTANCE) {
                initIndex(collectionId);
            }
        }
        return cacheRegistry.get(datatype).getAll(collectionId);
    }

    /**
     * Invalidating first triggers each manager's invalidateIndex through the removal listener.
     * clearForCollection then runs on every manager even when the id was never loaded.
     */
    public void clearCachesForCollection(Long collectionId) {
        invalidateIndex(collectionId);
        cacheRegistry.values().forEach(
                c -> c.clearForCollection(collectionId));
    }

}
