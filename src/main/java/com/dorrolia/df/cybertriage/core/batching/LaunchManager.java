/*
 * Turns launch events into session creation tasks and runs them one at a time on a single worker
 * thread. A static map from collection id to task gains an entry when a task is submitted and
 * loses it in the task's success, cancel or failure handler. The static query and cancel methods
 * read that map. After each submission a CollectionQueuedClientEvent reports whether the queue was
 * empty before this task.
 */
package com.dorrolia.df.cybertriage.core.batching;

import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.ClientBatchJobState;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.session.LaunchClientCollectionEvent;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.ui.views.home.CreateSessionClientModeTask;
import com.dorrolia.df.cybertriage.ui.views.home.CreateSessionStandardModeTask;
import com.dorrolia.df.cybertriage.ui.views.home.CreateSessionTask;
import com.dorrolia.fx.event.CollectionQueuedClientEvent;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.concurrent.Task;

import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaunchManager {
    private final static Logger LOGGER = LoggerFactory.getLogger(LaunchManager.class);
    
    private final ExecutorService executorService;
    
    /**
     * Static, so every LaunchManager instance and the static helpers share one map; an entry
     * exists from submission until one of the task's completion handlers removes it.
     */
    private static final Map<Long, CreateSessionTask> collectionIdToTaskMap = new ConcurrentHashMap<>();
    
    public LaunchManager() {
        // One thread means tasks run strictly in submission order, so a second collection waits
        // until the first task ends.
        executorService = Executors.newFixedThreadPool(1,
                new ThreadFactoryBuilder().setNameFormat("LaunchManager-Executor").build());
    }
    
    /**
     * The manager's event bus calls this on the posting thread; this method only builds and
     * submits a task, and the task itself runs on the executor.
     */
    @Subscribe
    public void handle(LaunchClientCollectionEvent event) {
        long collectionId = event.getCollectionId();
        long jobId = event.getJobId();
        
        try {
            final CreateSessionTask createSessionTask;
            
            // Only CLIENT and STAND_ALONE modes launch anything; in any other mode the event is
            // dropped with no task and no queued event.
            if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
                createSessionTask = new CreateSessionClientModeTask(collectionId);
            } else if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.STAND_ALONE) {
                createSessionTask = new CreateSessionStandardModeTask(collectionId);
            } else {
                createSessionTask = null;
            }

            if(createSessionTask != null) {
                // Read before this collection is put in the map, so EMPTY means no other task was
                // waiting or running; for example, with collection 7 already queued, launching 8
                // reports NONEMPTY.
                CollectionQueuedClientEvent.QueueState queueState = CollectionQueuedClientEvent.QueueState.NONEMPTY;
                if(getQueuedCollectionIds().isEmpty()) {
                    queueState = CollectionQueuedClientEvent.QueueState.EMPTY;
                }
                // A second launch for the same collection id replaces the map entry.
                collectionIdToTaskMap.put(collectionId, createSessionTask);
                
                // JavaFX runs these handlers on its application thread; each one removes the map
                // entry before any error handling.
                createSessionTask.setOnSucceeded( (workerEvent) -> {
                    collectionIdToTaskMap.remove(collectionId);
                    // If the job has an error state, then move the collection to error.
                    if(createSessionTask.getJobState() == ClientBatchJobState.ERROR) {
                        try {
                            IncidentManager.getInstance().moveCollectionToError(collectionId);
                        } catch (AppException ex) {
                            LOGGER.error("Failed to move collection to error for collection: " + collectionId, ex);
                        }
                    }
                });
                
                createSessionTask.setOnCancelled((workerEvent) -> { 
                    collectionIdToTaskMap.remove(collectionId);
                    // If the job has an error state, then move the collection to error.
                    if(createSessionTask.getJobState() == ClientBatchJobState.ERROR) {
                        try {
                            IncidentManager.getInstance().moveCollectionToError(collectionId);
                        } catch (AppException ex) {
                            LOGGER.error("Failed to move collection to error for collection: " + collectionId, ex);
                        }
                    }                    
                });
                
                // Unlike the other two handlers, a failure moves the collection to error whatever
                // the job state is.
                createSessionTask.setOnFailed( (workerEvent) -> {
                    collectionIdToTaskMap.remove(collectionId);
                    
                    try {
                        IncidentManager.getInstance().moveCollectionToError(collectionId);
                    } catch (AppException ex) {
                        LOGGER.error("Failed to move collection to error for collection: " + collectionId, ex);
                    }
                });
                
                // Handlers are attached before submission so none can be missed if the task
                // finishes quickly.
                executorService.submit(createSessionTask);

                CollectionQueuedClientEvent queudEvent = new CollectionQueuedClientEvent(jobId, collectionId, queueState, this);
                GlobalEventManager.getAsync().postEvent(queudEvent);
            }
        } catch (TskCoreException ex) {
            // The exception is logged and not rethrown, so the poster of the event sees no error.
            LOGGER.error("error handling LaunchClientSessionEvent", ex);
        }
    }
    
    /**
     * Cancels all current activities.
     */
    public static void cancelAllActivities() {
        // Iterates the live ConcurrentHashMap, which allows completion handlers to remove entries
        // during the loop; one failing cancel is logged and the rest still run.
        collectionIdToTaskMap.forEach((collectionId, task) -> {
            try {
                LOGGER.info("Cancelling Task. Collection ID " + collectionId);
                task.cancel(true, false);
            } catch (Throwable ex) {
                LOGGER.error("Error cancelling Task. Collection ID " + collectionId, ex);
            }                    
        });
    }
    
    public static boolean cancelForCollection(Long collectionId) {
        // Returns false when no task is mapped for the collection, otherwise whatever Task.cancel
        // reports, which is false for a task that has already finished.
        Task<Boolean> task = collectionIdToTaskMap.get(collectionId);
        if(task != null) {
            return task.cancel();
        }
        return false;
    }
    
    /**
     * Get the current collection ids that have been scheduled by the
     * launch manager.
     * 
     * @return the queued collection ids
     */
    public static Set<Long> getQueuedCollectionIds() {
        // An immutable copy, so the caller's set does not change as tasks finish.
        return ImmutableSet.copyOf(collectionIdToTaskMap.keySet());
    }   
    
    /**
     * Tests to see if the collectionId is currently queued.
     * 
     * @param collectionId
     * @return True if the collectionId is currently queued, False otherwise.  
     */
    public static boolean isQueued(Long collectionId) {
        // ConcurrentHashMap rejects a null key with NullPointerException, so collectionId must not
        // be null.
        return collectionIdToTaskMap.containsKey(collectionId);
    }
}
