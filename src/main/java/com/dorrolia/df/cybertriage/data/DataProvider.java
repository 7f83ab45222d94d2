/*
 * Feeds one collection's threat items to a fixed set of per-kind item processors and tells
 * listeners on an event bus which processor views changed. Items arrive three ways: record IDs
 * queued by handleItem and drained in batches by throttled executors, ThreatItem objects queued
 * and drained the same way, and bulk JavaFX load tasks per data type submitted through
 * SessionTasksAdmin. Each path hands its items to loadThreatItemsIntoDataProviders, which offers
 * each item to every registered processor and then posts one DataLoadTaskStatusEvent per affected
 * task. The two queues are shared with background threads and guarded by single-permit semaphores,
 * while atomic flags stop a second drain job from being submitted while one is pending or running.
 */
package com.dorrolia.df.cybertriage.data;

import static com.dorrolia.df.cybertriage.core.error.CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE;

import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.MQBroadcastEvent;
import com.dorrolia.df.cybertriage.core.event.session.CTErrorEvent;
import com.dorrolia.df.cybertriage.core.event.session.ThreatItemScoreChangeEvent;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedProcessInstanceItems;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTDNSCacheEntry;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTHostAddress;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.core.items.type.CTOsConfigSetting;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.CTUserAccessedData;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.NetworkConnectionDescriptor;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.utils.ThrottledAsyncExecutor;
import com.dorrolia.fx.event.ActivateTableViewEvent;
import com.dorrolia.fx.event.DataLoadTaskStatusEvent;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one session, the Collection passed in; the cache lookups, task submissions
 * and error events made here use that collection's ID, except forceReloadThreatItems, which
 * submits its task for the collection ID it is given.
 */
public class DataProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataProvider.class);
    
    /**
     * Session whose collection ID keys the cache lookups, task submissions and error events of the
     * load tasks and drain jobs.
     */
    private final Collection thisSession;
    /**
     * Bus on which refresh posts status events; the constructor also hands it to the item load
     * notifier.
     */
    private final EventBus eventBus;
    
    /**
     * Keys of processorRegistry and the task ID carried by each status event. PROCESS and SEARCH
     * get no processor in the constructor, so getItemProcessor returns null for them.
     */
    public enum DataLoadTask {
        BAD_ITEMS,
        SUSPICIOUS_ITEMS,
        ITEMS_SCORE,
        NETWORK_SHARE,
        ACTIVE_CONNECTION,
        DNS_LOOKUP,
        PORT,
        USER,
        WEB_ARTIFACT,      
        SCHEDULED_TASK, 
        PROGRAM_RUN_INSTANCE,
        PROCESS,
        STARTUP_ITEM,
        REGISTRY_ENTRY,
        FILE,
        NOTIFIER,
        OS_CONFIG_SETTING,
        SEARCH,
        USER_ACCESSED_DATA,
        LOGON_SESSIONS, 
        WINDOWS_EVENTS
    }
    
    /**
     * Kind of change a status event reports: ITEMS_UPDATED when a processor accepted an item at
     * all, NEW_ITEMS when its process call also returned true.
     */
    public enum UpdateType{
        NEW_ITEMS,
        ITEMS_UPDATED
    }
    
    /**
     * One processor per kind of view. Each is registered under a DataLoadTask in the constructor,
     * and callers reach the same instances through getItemProcessor and getScoreKeeper.
     */
    private final BadItems  badItems = new BadItems();
    private final SuspiciousItems  suspiciousItems = new SuspiciousItems();
    private final ScoreKeeper scoreKeeper = new ScoreKeeper();         
    private final LogonSessionItems logonSessionItems = new LogonSessionItems();
    private final NetworkShareItems networkShareItems = new NetworkShareItems();
    private final DNSCacheentryItems dNSCacheentryItems = new DNSCacheentryItems();
    private final ActiveConnectionItems activeConnectionItems = new ActiveConnectionItems();
    private final PortItems portItems = new PortItems();
    private final WebArtifactItems webArtifactItems = new WebArtifactItems();
    private final UserItems userItems = new UserItems();
    private final ScheduledTaskItems scheduledTaskItems = new ScheduledTaskItems();
    private final ProcessInstanceItems processInstanceItems = new ProcessInstanceItems();
    private final StartupItems startupItems = new StartupItems();
    private final RegistryEntryItems registryEntryItems = new RegistryEntryItems();
    /**
     * The only processor that is given the event bus, in the constructor.
     */
    private final ItemLoadNotifier itemLoadNotifier =  new ItemLoadNotifier();   
    private final OsConfigSettingItems osConfigSettingItems = new OsConfigSettingItems();     
    private final UserAccessedDataItems userAccessedDataItems = new UserAccessedDataItems(); 
    private final FileItems fileItems = new FileItems();
    private final WindowsEventItems windowsEventItems = new WindowsEventItems();
        
    /**
     * Fair single-permit semaphore used as a mutex over both ID lists. handleItem adds under it,
     * and the drain job copies and clears both lists in one hold, so no ID can slip in between the
     * copy and the clear.
     */
    private final Semaphore itemsLock = new Semaphore(1, true);
    /**
     * Same role for threatItemsToUpdate. A separate semaphore means queuing IDs and queuing item
     * objects never wait on each other.
     */
    private final Semaphore threatItemsLock = new Semaphore(1, true);
    
    /**
     * Record IDs of items to load. Duplicates may pile up here; they collapse when the drain job
     * copies the list into a set.
     */
    private final List<Long> itemsToLoadList = new ArrayList<>();
    /**
     * Record IDs of items already known whose stored state changed; the drain job refreshes these
     * from the store before pushing them.
     */
    private final List<Long>  itemsToReLoadList = new ArrayList<>();
    
    /**
     * Item objects queued by handleItem(ThreatItem), guarded by threatItemsLock and drained by
     * submitThreatItemsUpdate.
     */
    private final List<ThreatItem> threatItemsToUpdate = new ArrayList<>();
    
    /**
     * Filled once in the constructor and only read afterwards. As a HashMap it gives no fixed
     * order in which processors see an item.
     */
    private final Map<DataLoadTask, ItemProcessor> processorRegistry = new HashMap<>();
    
    /**
     * A LinkedHashMap, so loadAllThreatItems submits tasks in registration order. Several keys can
     * share one Task object, as the config task does for three data types.
     */
    private final Map<DataTypeName, Task<?>> taskMappingForDataType = new LinkedHashMap<>();
    
    /**
     * Wires the bus into the notifier, registers the 19 processors, then builds the load tasks.
     * The tasks only capture thisSession here and do not run until a load method submits them.
     */
    public DataProvider(Collection session, EventBus eventBus) {
        
        thisSession = session;
        this.eventBus = eventBus;
        this.itemLoadNotifier.setEventBus(this.eventBus);
             
        processorRegistry.put(DataLoadTask.BAD_ITEMS, badItems);
        processorRegistry.put(DataLoadTask.SUSPICIOUS_ITEMS , suspiciousItems);
        processorRegistry.put(DataLoadTask.ITEMS_SCORE , scoreKeeper);
        processorRegistry.put(DataLoadTask.NETWORK_SHARE , networkShareItems);
        processorRegistry.put(DataLoadTask.ACTIVE_CONNECTION, activeConnectionItems);
        processorRegistry.put(DataLoadTask.DNS_LOOKUP , dNSCacheentryItems);
        processorRegistry.put(DataLoadTask.PORT, portItems);
        processorRegistry.put(DataLoadTask.WEB_ARTIFACT, webArtifactItems);
        processorRegistry.put(DataLoadTask.USER, userItems);
        processorRegistry.put(DataLoadTask.SCHEDULED_TASK, scheduledTaskItems);
        processorRegistry.put(DataLoadTask.PROGRAM_RUN_INSTANCE, processInstanceItems);
        processorRegistry.put(DataLoadTask.STARTUP_ITEM, startupItems);
        processorRegistry.put(DataLoadTask.REGISTRY_ENTRY, registryEntryItems);
        processorRegistry.put(DataLoadTask.FILE, fileItems);
        processorRegistry.put(DataLoadTask.NOTIFIER, itemLoadNotifier);
        processorRegistry.put(DataLoadTask.OS_CONFIG_SETTING, osConfigSettingItems);
        processorRegistry.put(DataLoadTask.USER_ACCESSED_DATA, userAccessedDataItems);
        processorRegistry.put(DataLoadTask.LOGON_SESSIONS, logonSessionItems);
        processorRegistry.put(DataLoadTask.WINDOWS_EVENTS, windowsEventItems);
        
        registerLoadTasks();
        
    }
            
    /**
     * Posts one status event naming the task, the kind of change and the affected record IDs, with
     * this provider as the event source.
     */
    protected void refresh(DataLoadTask taskId, UpdateType type, Set<Long> threatItemIds) {
        eventBus.post(new DataLoadTaskStatusEvent(taskId, type, threatItemIds, DataProvider.this));
    }
    
    /**
     * Handle new ID of threat item to load. 
     * Item is queued to update. This is called when a new threat item is created.
     * 
     * @param recordId recordId of the item
     * @param delayed to specifiy if this event can be delayed
     * @param reload Should be true if the item already exists and this an update instruction
     */
    public void handleItem(Long recordId, boolean delayed, boolean reload){
        // Queues the ID under itemsLock, then asks the matching executor for a drain job. Only the
        // caller whose compareAndSet flips the flag from false to true submits; later callers just
        // queue and rely on the pending job to take their IDs.
        try {
            itemsLock.acquire();
            // A reload ID goes to its own list so the drain job refreshes it from the store before
            // use.
            if(reload){
                itemsToReLoadList.add(recordId);
            } else {
                itemsToLoadList.add(recordId);
            }            
            itemsLock.release();
            
            // Delayed and real-time requests use separate flags and executors, so a pending
            // delayed job never holds back a real-time one. Both jobs drain the same two lists, so
            // whichever runs first takes every queued ID.
            if(delayed){
                if(delayedScheduleMonitor.compareAndSet(false, true)){                
                    scheduleUpdateTask(delayedItemsLoaderTask, delayedScheduleMonitor);
                    LOGGER.trace("A delayed loader scheduled .. Load item count {}. Reload Item count {}", itemsToLoadList.size(), itemsToReLoadList.size());
                }                            
            } else {
                if(realTimeScheduleMonitor.compareAndSet(false, true)){
                    scheduleUpdateTask(realTimeitemsLoaderTask, realTimeScheduleMonitor);
                    LOGGER.trace("A Realtime loader scheduled .. Load item count {}. Reload Item count {}", itemsToLoadList.size(), itemsToReLoadList.size());
                }                                
            } 
            
        } catch (InterruptedException ex) {
            // Interruption here happens before the add, so the ID is dropped and no job is
            // scheduled.
            LOGGER.error("Error acquireing lock", ex);
        }
    }
    
     /**
     * Handle new threat item to load. 
     * Item is queued to update and loaded into the data providers.
     * 
     * @param item the threat item to process
     */
    public void handleItem(ThreatItem item){        
        // Same pattern as the ID variant with a single executor: queue under threatItemsLock, then
        // only the caller that flips threatItemUpdateMonitor from false to true submits the drain
        // job.
        try {
            threatItemsLock.acquire();
            threatItemsToUpdate.add(item);
            threatItemsLock.release();
            
            if(threatItemUpdateMonitor.compareAndSet(false, true)){
                submitThreatItemsUpdate();
            }
        } catch (InterruptedException ex) {
            LOGGER.error("Error acquireing lock", ex);
        }
    }

    /**
     * Submits a job that loads the queued threat items.
     */
    private void submitThreatItemsUpdate(){
                // The job snapshots and clears the queue under the lock, then pushes the snapshot
                // outside it so callers can keep queuing while the processors work.
                threatItemsUpdateTask.submit(() -> {                           
                    try {
                        threatItemsLock.acquire();                        
                        List<ThreatItem> items = ImmutableList
                                .copyOf(threatItemsToUpdate.stream()
                                        .collect(Collectors.toList()));
                        threatItemsToUpdate.clear();
                        threatItemsLock.release();
                        
                        loadThreatItemsIntoDataProviders(items);
                                              
                    } catch (InterruptedException ex) {
                        // If interrupted before the snapshot, the queue is left as it was and the
                        // finally block below resubmits for it.
                        LOGGER.error("Error acquireing lock", ex);
                    } finally {
                        // The flag is reset before the leftover check. For example, item A is
                        // drained and, while A loads, item B is queued; B's handleItem sees the
                        // flag still true and submits nothing, so only this check gets B loaded.
                        // The compareAndSet keeps a concurrent handleItem from submitting a second
                        // job.
                        threatItemUpdateMonitor.set(false);
                        // Uninterruptible so the leftover check still runs when the job itself was
                        // interrupted.
                        threatItemsLock.acquireUninterruptibly();
                        boolean pending = !threatItemsToUpdate.isEmpty();
                        threatItemsLock.release();
                        if(pending && threatItemUpdateMonitor.compareAndSet(false, true)){
                            submitThreatItemsUpdate();
                        }
                    }
                });
    }
    
    /**
     * Turns a score change into an ID load request. The load is real-time when either score is at
     * or above LIKELY_NOTABLE by enum order, otherwise delayed; it is a reload only when the event
     * came from a remote source.
     */
    public void handleScoreChange(ThreatItemScoreChangeEvent event, boolean itemIsSelected){
           
        // For example, a change from a score below LIKELY_NOTABLE up to LIKELY_NOTABLE is
        // real-time, and so is a drop from LIKELY_NOTABLE to a lower score, while a change between
        // two lower scores waits for the delayed executor.
        boolean realtimeLoad = event.getNewScore().ordinal() >= CTScore.LIKELY_NOTABLE.ordinal() ||
                                event.getOldScore().ordinal() >= CTScore.LIKELY_NOTABLE.ordinal();
        
        // A locally sourced change goes to the plain load list and is served from the cache
        // without a store refresh.
        handleItem(event.getThreatItemUUID(), 
                !realtimeLoad, 
                event.getEventSource() == MQBroadcastEvent.Source.Remote );        
    }
    
    /**
     * Each flag is true while its executor has a drain job pending or running; handleItem sets it
     * and the job's finally block clears it.
     */
    private final AtomicBoolean realTimeScheduleMonitor = new AtomicBoolean(false);
    private final AtomicBoolean delayedScheduleMonitor = new AtomicBoolean(false);
    private final AtomicBoolean threatItemUpdateMonitor = new AtomicBoolean(false);
    
    
    /**
     * Separate executors for real-time and delayed ID batches, each built with its own first
     * argument and thread name, so the two paths are scheduled independently.
     */
    private final ThrottledAsyncExecutor realTimeitemsLoaderTask = new ThrottledAsyncExecutor(500,  "Data-Provider-Realtime");
    private final ThrottledAsyncExecutor delayedItemsLoaderTask = new ThrottledAsyncExecutor(10000,  "Data-Provider-Delayed");

    /**
     * Executor for the item-object drain jobs submitted by submitThreatItemsUpdate.
     */
    private final ThrottledAsyncExecutor threatItemsUpdateTask = new ThrottledAsyncExecutor(1500,  "Data-Provider-ThreatItem");
    
        
    /**
     * Schedules a task that loads the queued item IDs
     * @param scheduler The scheduler to run task
     * @param scheduleMonitor the schedule monitor
     */
    private void scheduleUpdateTask(ThrottledAsyncExecutor scheduler, AtomicBoolean scheduleMonitor){
        
        // The job copies both lists into immutable sets, which removes duplicate IDs, and clears
        // them in the same lock hold. For example, load IDs 7, 7 and 9 become the set {7, 9} and
        // each is processed once.
        scheduler.submit(() -> {                                
            try {
                itemsLock.acquire();
                Set<Long> copyLoadList = ImmutableSet
                        .copyOf(itemsToLoadList.stream()
                                .collect(Collectors.toSet()));
                 Set<Long> copyReloadList = ImmutableSet
                        .copyOf(itemsToReLoadList.stream()
                                .collect(Collectors.toSet()));
                 
                 itemsToLoadList.clear();
                 itemsToReLoadList.clear();
                 itemsLock.release();
                 
                 // New IDs are processed before reloads, so an ID in both lists is first pushed
                 // from the cache and then refreshed from the store and pushed again.
                 if(copyLoadList.size() > 0){
                     processThreatItemIds(copyLoadList, false);
                 }
                 
                  if(copyReloadList.size() > 0){
                     processThreatItemIds(copyReloadList, true);
                 }
                
            } catch (InterruptedException ex) {
                // If interrupted before the copy, both lists stay intact and the finally block
                // reschedules for them.
                LOGGER.error("Error acquireing lock", ex);
            } finally {
                // Resets this executor's flag, then resubmits if either list filled while the
                // batch ran. handleItem calls made during the batch saw the flag set and scheduled
                // nothing, so without this check their IDs would wait for some later call.
                scheduleMonitor.set(false);
                // Uninterruptible so the pending check runs even after an interrupted job.
                itemsLock.acquireUninterruptibly();
                boolean pending = !itemsToLoadList.isEmpty() || !itemsToReLoadList.isEmpty();
                itemsLock.release();
                if(pending && scheduleMonitor.compareAndSet(false, true)){
                    scheduleUpdateTask(scheduler, scheduleMonitor);
                }
            }
        });        
    } 
    
    /**
     * Resolves IDs to items through the session cache and pushes them. Cached items go out first;
     * IDs the cache lacks are fetched into it by addItemsToCache and pushed as a second batch.
     */
    private void processThreatItemIds(Set<Long> itemIds, boolean reload){
        try {
            // A reload refreshes the cached copies from the store first, so the cache lookup below
            // returns the updated items.
            if(reload){                
                CachedSessionItems.get().reloadItemFromStore(thisSession.getCollectionId(), itemIds);
            }
            
            List<ThreatItem> cachedthreatItems = CachedSessionItems.get().getItemsFromCache(thisSession.getCollectionId(), itemIds);
            Set<Long> itemIdsLoadedFromCache  = cachedthreatItems.stream()
                    .map(item -> item.getRecordId())
                    .collect(Collectors.toSet());
            
            // For example, IDs {1, 2, 3} with 1 and 3 cached leave the difference {2}, the only ID
            // addItemsToCache has to fetch.
            Sets.SetView<Long> itemsIdsNotInCache = Sets.difference(itemIds, itemIdsLoadedFromCache);            
            loadThreatItemsIntoDataProviders(cachedthreatItems);
            
            List<ThreatItem> loadedThreatItems = CachedSessionItems.get().addItemsToCache(thisSession.getCollectionId(), itemsIdsNotInCache);
            loadThreatItemsIntoDataProviders(loadedThreatItems);
            
        } catch (Exception ex) {
            // Any failure ends the batch: it is logged and reported as a background task error
            // bubble for this collection, and IDs not yet pushed are not requeued.
            LOGGER.error("Unexpected error occured", ex);
            GlobalEventManager.get().postEvent(
                        new CTErrorEvent(
                                new CTError(CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE, 
                                        ERR_NOTIFICATION_BUBBLE, 
                                        thisSession.getCollectionId(), 
                                        "Cyber Triage", 
                                        "Error loading threat items.", 
                                        "Cyber Triage Error : BT_100")));
        }
    }
     
    /**
     * Offers every item to every registered processor and reports the results. The ID sets are
     * shared across tasks, so each event carries every ID any processor accepted in the batch. For
     * example, if USER accepts a user item and FILE accepts a new file item, both tasks get
     * ITEMS_UPDATED with both IDs and FILE also gets NEW_ITEMS with the file's ID. It takes no
     * lock and is called from the drain executors and from the load tasks.
     */
    void loadThreatItemsIntoDataProviders(List<? extends ThreatItem> items){
        
        // An empty batch posts no events at all.
        if(items.isEmpty()){
            return;
        }
        
        Set<DataLoadTask> providersWithUpdates = new HashSet<>();
        Set<DataLoadTask> itemsListChange = new HashSet<>();
        Set<Long> updatedThreatItemIds = new HashSet<>();
        Set<Long> newThreatItemIds = new HashSet<>();
        
        items.forEach((item) -> {
           
            processorRegistry.forEach((taskId, processor) -> {
                // One item can be accepted by several processors. canProcess gates the call, and
                // process returning true marks the item as new to that processor's list.
                if(processor.canProcess(item)){
                    providersWithUpdates.add(taskId);
                    updatedThreatItemIds.add(item.getRecordId());
                    if(processor.process(item)){
                        itemsListChange.add(taskId);
                        newThreatItemIds.add(item.getRecordId());
                    }
                }
            });
        });                 
        
        // Every ITEMS_UPDATED event is posted before any NEW_ITEMS event; order among tasks
        // follows HashSet iteration and is not fixed.
        providersWithUpdates.forEach((taskId) -> {                           
             refresh(taskId, UpdateType.ITEMS_UPDATED, updatedThreatItemIds);                
        });
         
        itemsListChange.forEach((taskId) -> {                           
             refresh(taskId, UpdateType.NEW_ITEMS, newThreatItemIds);                
        });
    }
            
    /**
     * Returns the item processor for the given task ID
     * @param taskId the load task
     * @return the registered item processor, or null if none
     */
    public ItemProcessor getItemProcessor(DataLoadTask taskId) {
        return processorRegistry.get(taskId);
    }
   
    /**
     * Registers a load task for each data type.
     * The tasks are not started here; loadAllThreatItems or loadThreatitems
     * submit them.
     */    
    private void registerLoadTasks() {
        
        // Each task reads one kind of item for this collection through CachedSessionItems, pushes
        // it to the processors inside call, and returns the list as its value. failed is the
        // JavaFX Task callback run on the application thread after call throws.
        Task<List<CTUser>> loadUserTask = new Task<List<CTUser>>() {         
            @Override
            protected List<CTUser> call() throws Exception {
                
                // Sets the task's title property, which observers of the task can display while it
                // runs.
                updateTitle("Loading Users");
                List<CTUser> items =  CachedSessionItems.getUsers(thisSession.getCollectionId());
                loadThreatItemsIntoDataProviders(items);
                return items;
            }         
            
            @Override
            protected void failed() {
                // super.failed() keeps the Task base behaviour before the error is logged and
                // posted as a background task bubble for this session.
                super.failed();
                LOGGER.error("Error Loading user data ", getException());
                
                GlobalEventManager.get().postEvent(
                        new CTErrorEvent(
                                new CTError(CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE, 
                                        ERR_NOTIFICATION_BUBBLE, 
                                        thisSession.getCollectionId(), 
                                        "Cyber Triage", 
                                        "Error looking up user data.", 
                                        "Cyber Triage Error : BT_001")));
            }
        };
        
        // Unlike the other tasks, this one returns the hosts without passing them to
        // loadThreatItemsIntoDataProviders, so no processor receives them from here.
        Task<List<CTHostAddress>> loadHostAddressesTask = new Task<List<CTHostAddress>>() {         
            @Override
            protected List<CTHostAddress> call() throws Exception {
                
                updateTitle("Loading Host Addresses");
                List<CTHostAddress> items =  CachedSessionItems.getHosts(thisSession.getCollectionId());
                return items;
            }         
            
            @Override
            protected void failed() {
                super.failed();
                LOGGER.error("Error Loading host addresses data ", getException());
                
                GlobalEventManager.get().postEvent(
                        new CTErrorEvent(
                                new CTError(CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE, 
                                        ERR_NOTIFICATION_BUBBLE, 
                                        thisSession.getCollectionId(), 
                                        "Cyber Triage", 
                                        "Error looking up host addrresses.", 
                                        "Cyber Triage Error : BT_001")));
            }
        };
         
        
        // Logon sessions go through the same push as users; the failure event uses error code
        // BT_009.
        Task<List<CTLogonSession>> loadLogonSessionsTask = new Task<List<CTLogonSession>>(){
            
            @Override
            protected List<CTLogonSession> call() throws Exception {
                this.updateTitle("Loading logon sessions");
                List<CTLogonSession> items = CachedSessionItems.getLogonSessions(thisSession.getCollectionId());
                loadThreatItemsIntoDataProviders(items);
                return items;
            }
            
            @Override
            protected void failed() {
                super.failed();
                LOGGER.error("Error loading logon sessions ", getException());
                GlobalEventManager.get()
                        .postEvent(
                        new CTErrorEvent(
                                new CTError(CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE, 
                                        ERR_NOTIFICATION_BUBBLE, 
                                        thisSession.getCollectionId(), 
                                        "Cyber Triage", 
                                        "Error loading logon sessions.", 
                                        "Cyber Triage Error : BT_009")));
            }            
            
        };
         
        
        // Network connection descriptors are fetched in one call and pushed as a single batch, so
        // all accepting processors get one event each.
        Task<List<NetworkConnectionDescriptor>> loadNetworkItemsTask = new Task<List<NetworkConnectionDescriptor>>(){
            
            @Override
            protected List<NetworkConnectionDescriptor> call() throws Exception {
                this.updateTitle("Loading Network items");
                List<NetworkConnectionDescriptor> items = CachedSessionItems.getNWConnectionDescriptors(thisSession.getCollectionId());
                loadThreatItemsIntoDataProviders(items);
                return items;
            }
            
            @Override
            protected void failed() {
                super.failed();
                LOGGER.error("Error Loading Network items", getException());
                GlobalEventManager.get()
                        .postEvent(
                        new CTErrorEvent( 
                                new CTError(CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE, 
                                        ERR_NOTIFICATION_BUBBLE, 
                                        thisSession.getCollectionId(), 
                                "Cyber Triage", "Error loading Network items.", 
                                "Cyber Triage Error : BT_004")));   
            }            
            
        };
        
        // Config items back three data types: the map below registers this one Task under
        // CONFIG_ITEM, STARTUP_ITEM and SCHEDULED_TASK, so a request for any of them runs this
        // same object.
        Task<List<CTConfig>> loadConfigItemsTask = new Task<List<CTConfig>>(){
            
            @Override
            protected List<CTConfig> call() throws Exception {
                this.updateTitle("Loading Startup items");
                List<CTConfig> items = CachedSessionItems.getConfigItems(thisSession.getCollectionId());
                loadThreatItemsIntoDataProviders(items);
                return items;
            }
            
            @Override
            protected void failed() {
                super.failed();
                LOGGER.error("Error Loading Startup items ", getException());
                GlobalEventManager.get()
                        .postEvent(new CTErrorEvent(new CTError(CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE, 
                                        ERR_NOTIFICATION_BUBBLE, thisSession.getCollectionId(), 
                                        "Cyber Triage", "Error loading Startup items.", 
                                        "Cyber Triage Error : BT_003")));
            }            
            
        };
        
        // forceReloadThreatItems with PROCESS uses the same getter after reloading the process
        // cache.
        Task<List<CTProcessInstance>> loadProgramrunInstanceItemsTask = new Task<List<CTProcessInstance>>(){
            
            @Override
            protected List<CTProcessInstance> call() throws Exception {
                this.updateTitle("Loading Process instance items");
                List<CTProcessInstance> items = CachedSessionItems.getProcessInstanceItems(thisSession.getCollectionId());
                loadThreatItemsIntoDataProviders(items);
                return items;
            }
            
            @Override
            protected void failed() {
                super.failed();
                LOGGER.error("Error Loading Process instance items ", getException());
                GlobalEventManager.get()
                        .postEvent(new CTErrorEvent( new CTError(CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE, 
                                ERR_NOTIFICATION_BUBBLE, 
                                thisSession.getCollectionId(), "Cyber Triage", 
                                "Error loading Programrun instance items.", 
                                "Cyber Triage Error : BT_009")));
            }            
            
        };
               
        Task<List<CTWebArtifact>> loadWebArtifactsTask = new Task<List<CTWebArtifact>>(){            
            
            @Override
            protected List<CTWebArtifact> call() throws Exception {                               
                this.updateTitle("Loading Web Artifacts");
                List<CTWebArtifact> items = CachedSessionItems.getWebArtifacts(thisSession.getCollectionId());               
                loadThreatItemsIntoDataProviders(items);
                return items;
            }
            
            @Override
            protected void failed() {
                super.failed();
                LOGGER.error("Error Loading  Web Artifacts", getException());
                 GlobalEventManager.get()
                        .postEvent(
                        new CTErrorEvent(
                                new CTError(CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE, 
                                        ERR_NOTIFICATION_BUBBLE, 
                                        thisSession.getCollectionId(), 
                                        "Cyber Triage",
                                        "Error loading Events.",
                                        "Cyber Triage Error : BT_005")));   
            }            
        };
        
        // DNS cache entries are pushed as one batch; the processor registered under DNS_LOOKUP
        // receives them if it accepts them.
        Task<List<CTDNSCacheEntry>> loadDNSItemsTask = new Task<List<CTDNSCacheEntry>>(){
            
            @Override
            protected List<CTDNSCacheEntry> call() throws Exception {
                
                this.updateTitle("Loading DNS entries");
                List<CTDNSCacheEntry> items = CachedSessionItems.getDNSEntries(thisSession.getCollectionId());
                loadThreatItemsIntoDataProviders(items);
                return items;
            }
            
            @Override
            protected void failed() {
                super.failed();
                LOGGER.error("Error Loading DNS entries", getException());
                GlobalEventManager.get()
                        .postEvent(new CTErrorEvent( 
                                new CTError(CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE, 
                                        ERR_NOTIFICATION_BUBBLE, 
                                        thisSession.getCollectionId(), 
                                        "Cyber Triage", 
                                        "Error loading DNS entries.", 
                                        "Cyber Triage Error : BT_006")));  
            }            
            
        };               
        
        // The file list is whatever getCategorizedAndContentFiles returns for this collection.
        Task<List<CTFile>> loadFilesTask = new Task<List<CTFile>>(){
            
            @Override
            protected List<CTFile> call() throws Exception {
                this.updateTitle("Loading Files");
                List<CTFile> items = CachedSessionItems.getCategorizedAndContentFiles(thisSession.getCollectionId());
               
                loadThreatItemsIntoDataProviders(items);
                return items;
            }
            
            @Override
            protected void failed() {
                super.failed();
                LOGGER.error("Error Loading files", getException());
                GlobalEventManager.get()
                        .postEvent(new CTErrorEvent( 
                                new CTError(CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE, 
                                        ERR_NOTIFICATION_BUBBLE, 
                                        thisSession.getCollectionId(), 
                                        "Cyber Triage", "Error loading Events.", 
                                        "Cyber Triage Error : BT_007")));   
            }            
            
        };
        
        Task<List<CTOsConfigSetting>> loadOsConfigSettingsTask = new Task<List<CTOsConfigSetting>>(){
            
            @Override
            protected List<CTOsConfigSetting> call() throws Exception {
                
                this.updateTitle("Loading OS Config Settings");
                List<CTOsConfigSetting> items = CachedSessionItems.getOsConfigSettings(thisSession.getCollectionId());
                loadThreatItemsIntoDataProviders(items);
                return items;
            }
            
            @Override
            protected void failed() {
                super.failed();
                LOGGER.error("Error Loading OS Config Settings", getException());
                GlobalEventManager.get()
                        .postEvent(new CTErrorEvent( 
                                new CTError(CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE, 
                                        ERR_NOTIFICATION_BUBBLE, 
                                        thisSession.getCollectionId(), 
                                        "Cyber Triage", 
                                        "Error loading OS Config Settings.", 
                                        "Cyber Triage Error : BT_008")));   
            }            
            
        };
        
        Task<List<CTUserAccessedData>> loadUserAccessedDataItemsTask = new Task<List<CTUserAccessedData>>(){
            
            @Override
            protected List<CTUserAccessedData> call() throws Exception {
                this.updateTitle("Loading user accessed data items");
                List<CTUserAccessedData> items = CachedSessionItems.getUserAccessedDataItems(thisSession.getCollectionId());
                loadThreatItemsIntoDataProviders(items);
                return items;
            }
            
            @Override
            protected void failed() {
                super.failed();
                LOGGER.error("Error loading user accedded data items ", getException());
                GlobalEventManager.get()
                        .postEvent(new CTErrorEvent( 
                                new CTError(CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE, 
                                        ERR_NOTIFICATION_BUBBLE, 
                                        thisSession.getCollectionId(), 
                                        "Cyber Triage", 
                                        "Error loading user accessed data items.", 
                                        "Cyber Triage Error : BT_009")));   
            }            
            
        };
        
         // Windows events are pushed as one batch; the failure event uses error code BT_009.
         Task<List<CTWindowsEvent>> loadWindowsEventItemsTask = new Task<List<CTWindowsEvent>>(){
            
            @Override
            protected List<CTWindowsEvent> call() throws Exception {
                this.updateTitle("Loading user accessed data items");
                List<CTWindowsEvent> items = CachedSessionItems.getWindowsEventItems(thisSession.getCollectionId());
                loadThreatItemsIntoDataProviders(items);
                return items;
            }
            
            @Override
            protected void failed() {
                super.failed();
                LOGGER.error("Error loading Windows event items ", getException());
                GlobalEventManager.get()
                        .postEvent(new CTErrorEvent( 
                                new CTError(CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE, 
                                        ERR_NOTIFICATION_BUBBLE, 
                                        thisSession.getCollectionId(), 
                                        "Cyber Triage", 
                                        "Error loading Windows event items.", 
                                        "Cyber Triage Error : BT_009")));   
            }            
            
        };
               
        // Keys are the data types callers pass to loadThreatitems; a type with no entry here, such
        // as PROCESS, is ignored there. Insertion order is the order loadAllThreatItems submits
        // the tasks after users and hosts.
        taskMappingForDataType.put(DataTypeName.USER,                       loadUserTask);
        taskMappingForDataType.put(DataTypeName.DNS_CACHE_ENTRY,            loadDNSItemsTask);
        taskMappingForDataType.put(DataTypeName.NW_CONNECTION_DESCRIPTOR,   loadNetworkItemsTask);                
        taskMappingForDataType.put(DataTypeName.CONFIG_ITEM,                loadConfigItemsTask);
        taskMappingForDataType.put(DataTypeName.STARTUP_ITEM,               loadConfigItemsTask);
        taskMappingForDataType.put(DataTypeName.SCHEDULED_TASK,             loadConfigItemsTask);
        taskMappingForDataType.put(DataTypeName.LOGON_SESSION,              loadLogonSessionsTask);
        taskMappingForDataType.put(DataTypeName.PROCESS_INSTANCE,           loadProgramrunInstanceItemsTask);
        taskMappingForDataType.put(DataTypeName.WEB_ARTIFACT,               loadWebArtifactsTask);
        taskMappingForDataType.put(DataTypeName.FILE,                       loadFilesTask);
        taskMappingForDataType.put(DataTypeName.HOST,                       loadHostAddressesTask);
        taskMappingForDataType.put(DataTypeName.OS_CONFIG_SETTING,          loadOsConfigSettingsTask);
        taskMappingForDataType.put(DataTypeName.USER_ACCESSED_DATA,         loadUserAccessedDataItemsTask);
        taskMappingForDataType.put(DataTypeName.WINDOWS_EVENT,              loadWindowsEventItemsTask);
    }
       
    /**
     * Builds a fresh task on each call, so it can be repeated, and submits it as always
     * cancellable, unlike the registered tasks. It does not use the registered tasks: PROCESS
     * reloads the process cache first, and any other type is fetched through SessionItemsManager
     * and added to the session cache item by item before the push.
     */
    public void forceReloadThreatItems(Long collectionId, DataTypeName datatype){
          
        Task<List<ThreatItem>> loadThreatItemsByDatatypeTask = new Task<List<ThreatItem>>(){
            
            @Override
            protected List<ThreatItem> call() throws Exception {                               
                this.updateTitle("Loading " + datatype.getDisplayName());
             
                // PROCESS has no entry in the load task map, so this branch reloads the process
                // cache and then reads through the process instance getter.
                if(datatype == DataTypeName.PROCESS){
                    
                    CachedProcessInstanceItems.get().reloadProcesses(collectionId);
                    List<CTProcessInstance> processes = CachedSessionItems.getProcessInstanceItems(collectionId);                    
                    loadThreatItemsIntoDataProviders(processes);
                    // The double cast goes through List<?> because List<CTProcessInstance> cannot
                    // be cast to List<ThreatItem> directly; it is unchecked.
                    return (List<ThreatItem>) (List<?>) processes;
                }
                
                List<ThreatItem> items =  SessionItemsManager.getInstance().getItems(collectionId, datatype);     
                // Each item is put in the session cache before the push, so later ID-based loads
                // find it there.
                for(ThreatItem item: items){
                     CachedSessionItems.get().addItemToCache(item);
                }           
                loadThreatItemsIntoDataProviders(items);
                return items;
            }
            
            @Override
            protected void failed() {
                super.failed();
                LOGGER.error("Error Loading {} entries ", datatype.getDisplayName(), getException());
                GlobalEventManager.get()
                        .postEvent(new CTErrorEvent( 
                                new CTError(CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE, 
                                        ERR_NOTIFICATION_BUBBLE, 
                                        thisSession.getCollectionId(), 
                                        "Cyber Triage", 
                                        "Error loading Registry entries.", 
                                        "Cyber Triage Error : BT_008")));   
            }            
            
        };
       
        SessionTasksAdmin sm = SessionTasksAdmin.getInstance();        
        // The task is submitted for the collectionId argument, while its failure event names
        // thisSession's collection.
        sm.submitTask(loadThreatItemsByDatatypeTask, collectionId, true,  SessionTasksAdmin.CancelTaskType.ALWAYS_CANCELLABLE);
         
    }    
    
    /**
     * Loads users and hosts first and waits for them, then submits
     * all other registered load tasks
     */
    public void loadAllThreatItems() {
      
        // Blocks the calling thread until both futures complete. A failure or interruption in
        // either is only logged, so the remaining tasks still start after users or hosts failed.
        SessionTasksAdmin sm = SessionTasksAdmin.getInstance();
        
        Task<List<CTUser>> loadUserTask = (Task<List<CTUser>>) taskMappingForDataType.get(DataTypeName.USER);
        Task<List<CTHostAddress>> loadHostsTask = (Task<List<CTHostAddress>>) taskMappingForDataType.get(DataTypeName.HOST);
        
        // Both are submitted before either is awaited, so users and hosts can load at the same
        // time if SessionTasksAdmin runs tasks in parallel.
        Future<?> userLoadFuture = sm.submitTask(loadUserTask, thisSession.getCollectionId(), 
                                        true, SessionTasksAdmin.CancelTaskType.NEVER_CANCELLABLE);  
        Future<?> hostLoadFuture = sm.submitTask(loadHostsTask, thisSession.getCollectionId(), 
                                                    true, SessionTasksAdmin.CancelTaskType.NEVER_CANCELLABLE);   
       
        try {
            userLoadFuture.get();
        } catch (InterruptedException | ExecutionException ex) {
            LOGGER.error("An error happened while loading users.", ex);        
        }
        
        try {
            hostLoadFuture.get();
        } catch (InterruptedException | ExecutionException ex) {
            LOGGER.error("An error happened while loading hosts.", ex);        
        }
        
        
        // Submits each remaining entry in map order; the config task sits under three keys, so
        // submitTask receives that same object once per key.
        for (Map.Entry<DataTypeName, Task<?>> entry : taskMappingForDataType.entrySet()) {
            if(entry.getKey() != DataTypeName.USER && entry.getKey() != DataTypeName.HOST)
                sm.submitTask(entry.getValue(), thisSession.getCollectionId(), 
                                              true, SessionTasksAdmin.CancelTaskType.NEVER_CANCELLABLE);                               
        }
    }
    
    /**
     * Submits the registered task for one data type; a type without a task is ignored without
     * error or log. The Task passed is the object kept in the map, not a new one.
     */
    public void loadThreatitems(DataTypeName typeName) {
       if(taskMappingForDataType.containsKey(typeName)){
            SessionTasksAdmin sm = SessionTasksAdmin.getInstance();
            sm.submitTask(taskMappingForDataType.get(typeName), thisSession.getCollectionId(), 
                                          true, SessionTasksAdmin.CancelTaskType.NEVER_CANCELLABLE);
       } 
    }

    /**
     * Last table view activation event recorded by callers; null until set and again after clear.
     */
    private ActivateTableViewEvent activateTableViewEvent = null;
    
    public ActivateTableViewEvent getLatestActivateTableViewEvent(){
        return activateTableViewEvent;
    }
    
    public void setLatestActivateTableViewEvent(ActivateTableViewEvent event) {       
        this.activateTableViewEvent = event;
    }
    
    public void clearLatestActivateTableViewEvent() {       
        this.activateTableViewEvent = null;
    }
    
    /**
     * @return the scoreKeeper
     */
    public ScoreKeeper getScoreKeeper() {
        // Same ScoreKeeper instance that is registered under ITEMS_SCORE and receives every pushed
        // item.
        return scoreKeeper;
    }  

}
