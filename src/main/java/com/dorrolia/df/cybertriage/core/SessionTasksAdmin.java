/*
 * Coordinates background work for collections. A singleton runs JavaFX tasks on a cached thread
 * pool or on a single-thread pool, announces each task on the global event bus, and forwards its
 * title, message, progress and state changes to a progress observer. Static maps track the running
 * activities and item queries for each collection ID. Callers register work with the start methods
 * and remove it with the matching end methods, which also take and release non-exclusive incident
 * locks and can trigger finalization or closing of the incident database. Spot reservation caps
 * how many collections may run bandwidth-consuming work at once, using the license limit.
 */
package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.core.batching.LaunchManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.TaskInfo;
import com.dorrolia.df.cybertriage.core.event.session.CancelIngestEvent;
import com.dorrolia.df.cybertriage.core.event.session.TaskEvent;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.utils.CTHostIDGenerationUtil;
import com.dorrolia.df.cybertriage.utils.ProgressObserver;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionTasksAdmin {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionTasksAdmin.class);

    /**
     * Cached pool with threads named SessionManager-N. It serves the plain submits and PARALLEL
     * mode, so these tasks can run concurrently without a fixed limit.
     */
    private final ExecutorService executor;
    /**
     * Single thread, so tasks submitted in SERIAL mode run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService serialExecutor;


    /**
     * Receives every listener callback wired up in postTaskOnEventBus, together with the session
     * ID given at submit time.
     */
    private final ProgressObserver progressObserver = new ProgressObserver(SessionTasksAdmin.LOGGER);

    /**
     * Maps the task ID posted on the bus to a weak reference, so this map alone does not keep a
     * finished task reachable. It is a plain HashMap and is written only from postTaskOnEventBus,
     * which runs under the synchronized submitTask.
     */
    private final Map<String, WeakReference<Task<?>>> tasksMap = new HashMap<>();


    /**
     * The holder class is loaded on the first call, so the constructor, including its event-bus
     * registration, runs exactly once under the JVM's class-initialization locking.
     */
    public static SessionTasksAdmin getInstance() {
        return Holder.instance;
    }

    /**
     * Initialization-on-demand holder idiom
     */
    private static class Holder {

        private static SessionTasksAdmin instance = new SessionTasksAdmin();
    }



    /**
     * Registering with the global event bus is what lets handleTaskCancellation receive
     * CancelIngestEvent posts.
     */
    private SessionTasksAdmin() {
        this.executor = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("SessionManager-%d").build()); //NON-NLS
        this.serialExecutor = Executors.newFixedThreadPool(1, new ThreadFactoryBuilder().setNameFormat("SessionManager-SerialExecutor").build()); //NON-NLS
        GlobalEventManager.get().registerEventSubscriber(SessionTasksAdmin.this);
    }

    WeakReference<Task<?>> ingestTaskRef = new WeakReference<>(null);


    /**
     * Plain submit. The task is not announced on the bus and no property listeners are attached,
     * so its progress is not reported through the progress observer.
     */
    public synchronized Future<?> submitTask(Task<?> task) {
        return (Future<?>) this.executor.submit(task);
    }

    public synchronized Future<?> submitTask(Runnable runnableTask) {
        return (Future<?>) this.executor.submit(runnableTask);
    }

    /**
     * Submits the task object for observance notifications on the UI...
     *
     * @param task      Javafx task object
     * @param sessionId Session ID
     */
    public synchronized Future<?> observeFxTaskUpdates(Task<?> task, Long sessionId, CancelTaskType cancelTaskType) {
        // runInPool is false here, so the task is announced and observed but not started. The
        // method returns null, and the caller must run the task itself.
        return submitTask(task, sessionId, false, cancelTaskType, ExecutionMode.PARALLEL, "");
    }

    public synchronized Future<?> submitTask(Task<?> task, Long sessionId, boolean runInPool, CancelTaskType cancelTaskType) {
        // Always uses PARALLEL mode and an empty title.
        return submitTask(task, sessionId, runInPool, cancelTaskType, ExecutionMode.PARALLEL,"");
    }

    /**
     * Decides whether a submitted task is flagged as cancellable. CANCELLABLE_IF_STANDALONE is
     * resolved against the runtime mode at the moment of submission.
     */
    public enum CancelTaskType {
        ALWAYS_CANCELLABLE,
        NEVER_CANCELLABLE,
        CANCELLABLE_IF_STANDALONE
    }

    public synchronized Future<?> submitTask(Task<?> task, Long sessionId, boolean runInPool, CancelTaskType cancelTaskType, ExecutionMode mode, String taskTitle) {
        // The runtime mode is read once per submit. For example, with CANCELLABLE_IF_STANDALONE in
        // CLIENT mode, cancellable becomes false; the same call in STAND_ALONE mode yields true.
        boolean cancellable = switch (cancelTaskType) {
            case ALWAYS_CANCELLABLE -> true;
            case NEVER_CANCELLABLE -> false;
            default ->
                // default is the same for cancelTaskType "CANCELLABLE_IF_STANDALONE"
                LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.STAND_ALONE;
        };
        return submitTask(task, sessionId, runInPool, cancellable, mode, taskTitle);
    }

    private synchronized Future<?> submitTask(Task<?> task, Long sessionId, boolean runInPool, boolean cancellable, ExecutionMode mode, String taskTitle) {

        // The task is announced and its listeners are scheduled before it is handed to a pool, so
        // the NewTask event always precedes execution.
        postTaskOnEventBus(task, sessionId, taskTitle, cancellable);

        if (runInPool) {
            // PARALLEL goes to the cached pool, and SERIAL goes to the single-thread pool.
            switch (mode) {
                case PARALLEL -> {
                    return (Future<?>) this.executor.submit(task);
                }
                case SERIAL -> {
                    return (Future<?>) this.serialExecutor.submit(task);
                }
            }
        }
        // Reached when runInPool is false, so callers of the non-pool path get null rather than a
        // Future.
        return null;
    }

    private void postTaskOnEventBus(Task<?> task, Long sessionId, String taskTitle, boolean cancellable) {
        // The task ID is the task's identity hash code as a string. The same string is used for
        // the bus event and as the key in tasksMap.
        TaskInfo info = new TaskInfo(String.valueOf(System.identityHashCode(task)), TaskInfo.TaskType.NewTask);
        info.setTitle(taskTitle);

        LOGGER.trace("Posting New Task Create Event {} ", info); //NON-NLS
        GlobalEventManager.get().postEvent(new TaskEvent(sessionId, info));

        tasksMap.put(info.getTaskId(), new WeakReference<>(task));

        // Listeners are added inside Platform.runLater, so they are attached on the FX application
        // thread. Property changes that happen before this runnable executes are not reported
        // through them.
        Platform.runLater(() -> {
            // The InvalidationListener cast selects that addListener overload. Each handler
            // ignores the observable it is given and reads the current value from the task through
            // the progress observer.
            task.titleProperty().addListener((InvalidationListener) changeListener -> {
                LOGGER.trace("Title property Updataed ", task.getTitle());
                progressObserver.updateTitle(sessionId, task);
            });
            task.messageProperty().addListener((InvalidationListener) changeListener -> progressObserver.updateMessage(sessionId, task));
            task.progressProperty().addListener((InvalidationListener) changeListener -> progressObserver.updateProgress(sessionId, task));
            task.stateProperty().addListener((InvalidationListener) changeListener -> progressObserver.updateState(sessionId, task));
        });
    }



    /**
     * Fired by a CancelIngestEvent on the global bus. In CLIENT mode, only the activities tracked
     * locally are cancelled. In other modes, the cancellation goes to IncidentManager, and any
     * AppException is logged rather than rethrown.
     */
    @Subscribe
    public void handleTaskCancellation(CancelIngestEvent cancelTaskEvent) {

        // cancel ingest tasks
        LOGGER.info("Cancelling Tasks. Collection Id {} ", cancelTaskEvent.getCollectionId()); //NON-NLS

        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
            cancelSessionActivities(cancelTaskEvent.getCollectionId());

        } else {
            try {
                IncidentManager.getInstance().cancelCollection(cancelTaskEvent.getCollectionId());
            } catch (AppException ex) {
                LOGGER.error("Error cancelling the collection {}", cancelTaskEvent.getCollectionId(), ex);

            }

        }
    }

    public enum ExecutionMode {
        PARALLEL,
        SERIAL
    };

    // active activities and item queries, keyed by collection ID
    private static final Map<Long, List<SessionActivity>> SESSION_ACTIVITY_MAP = new ConcurrentHashMap<>();
    /**
     * ITEM_QUERY activities are kept only in this second map; all other activity types go in the
     * first. The value lists are CopyOnWriteArrayList, so streams over them never throw while
     * other threads add or remove entries.
     */
    private static final Map<Long, List<SessionActivity>> SESSION_ITEM_QUERY_MAP = new ConcurrentHashMap<>();

    /**
     * Returns an unmodifiable view of the activities registered for a collection.
     *
     * @param collectionId collection ID
     *
     * @return the activities of the collection, or an empty list
     */
    public static List<SessionActivity> getSessionActivityList(Long collectionId) {
        // The result is a read-only view of the live list, not a copy. An unknown collection ID
        // yields an empty list.
        return Collections.unmodifiableList(SESSION_ACTIVITY_MAP.getOrDefault(collectionId, Collections.emptyList()));
    }

    /**
     * Returns true if there are any "in-progress" collections/scans related to a given incident.
     * <p>
     * 
     * @param incidentId id of a possibly-active incident
     *
     * @return true if this incident is being worked
     */
    public static boolean isIncidentActive(Long incidentId) {
		// Takes the union of both key sets, so a collection that has both activities and item
		// queries is checked only once.
		Set<Long> activeCollectionIds = new HashSet<>();
		activeCollectionIds.addAll(SESSION_ACTIVITY_MAP.keySet());
		activeCollectionIds.addAll(SESSION_ITEM_QUERY_MAP.keySet());
		for (Long activeCollectionId : activeCollectionIds) {
			try {
				// check that there is an actual, real collection linked to this so we don't
				// error out with a "not found" collection error.
				if (activeCollectionId <= 0) {
					continue;
				}

				// get the incident id for this active collection
				Long collectionsIncidentId = IncidentManager.getInstance().getIncidentId(activeCollectionId)
						.orElseThrow(() -> new AppException(
								"Error during incident id lookup for collection " + activeCollectionId));

				// check if we match
				if (!Objects.equals(collectionsIncidentId, incidentId)) {
					continue;
				}

				// found a match
				return true;
			} catch (AppException ex) {
				LOGGER.error("Error during incident id lookup for collection {}", activeCollectionId, ex);
			}
		}

		return false;
	}

    
    /**
     * The result is a read-only view of the item-query list, or an empty list for an unknown ID.
     */
    public static List<SessionActivity> getSessionItemQueryList(Long collectionId) {
        return Collections.unmodifiableList(SESSION_ITEM_QUERY_MAP.getOrDefault(collectionId, Collections.emptyList()));
    }

    /**
     * Returns the live entry set of the concurrent map. Callers see later changes, and removing
     * through this set removes from the map.
     */
    public static Set<Map.Entry<Long, List<SessionActivity>>> getActiveSessionsWithActivityList() {
        return SESSION_ACTIVITY_MAP.entrySet();
    }

    public static Set<Map.Entry<Long, List<SessionActivity>>> getActiveSessionsWithItemQueryList() {
        return SESSION_ITEM_QUERY_MAP.entrySet();
    }

    public static boolean isRemoteCollectionActiveForHost(String hostname) {
        // A collection matches only if one of its activities is a PsExec remote collection or a
        // spot reservation, and its cached collection's host name equals the argument ignoring
        // case. Collections missing from the cache never match.
        return getActiveSessionsWithActivityList().stream()
                .flatMap(e -> e.getValue().stream())
                .anyMatch(activity ->
                  (activity.getTask() == SessionActivity.Task.REMOTE_COLLECTION_PSEXEC || activity.getTask() == SessionActivity.Task.SESSION_TASK_SPOT_RESERVATION)
                        && CachedCollections.get().getCollection(activity.getCollectionId()).isPresent()
                        && CachedCollections.get().getCollection(activity.getCollectionId()).get().getHostName().equalsIgnoreCase(hostname)
                 );

    }

    /**
     * Example: the license allows 2, and collections 5 and 7 each have a bandwidth-requiring
     * activity. A request for 9 then counts 2, which is not below 2, so it is rejected. If only 5
     * were active, the count would be 1, and 9 would get a reservation. Being static synchronized,
     * this method serializes with the other static synchronized methods here.
     */
    public static synchronized boolean tryReserveSessionSpotIfBandwidthAvailable(Long collectionId) {

        // A collection that already has entries passes this check only if none of its activities
        // require bandwidth. Such a collection is then counted below only if it has a
        // bandwidth-requiring activity, so it normally adds nothing to the count.
        if (SESSION_ACTIVITY_MAP.containsKey(collectionId)) {
            // a collection that already runs bandwidth-consuming activities cannot reserve another spot
            boolean isReservable = getSessionActivityList(collectionId).stream()
                    .allMatch(i -> !i.getTask().isBandwidthRequired());
            if (!isReservable) {
                LOGGER.warn("Attempted collection processing spot reservation for collection already in progress is rejected. {}", collectionId);
                return false;
            }
            LOGGER.debug("Activity detected for {}. These do not consume bandwidth. ", collectionId);
        }

        int maxConcurrentSessionCount = LicenseManager.getInstance().getLicense().getMaxConcurrentCollections();
        long activeCollectionCount = SESSION_ACTIVITY_MAP.entrySet().stream()
                .filter((entry) -> entry.getValue().stream().anyMatch(act -> act.getTask().isBandwidthRequired()))
                .count();

        LOGGER.debug("Max concurrent allowed {}. Current count {}", maxConcurrentSessionCount, activeCollectionCount);

        if (activeCollectionCount < maxConcurrentSessionCount) {
            //add to activities only if the spot reservation is successful
            SessionActivity spotReservation = new SessionActivity(collectionId, SessionActivity.Task.SESSION_TASK_SPOT_RESERVATION, null);
            spotReservation.pulse();
            // The reservation joins the collection's regular activity list. Later reservations
            // count it only if its task type reports isBandwidthRequired, and sessionActivityStart
            // looks it up here in order to remove it.
            SESSION_ACTIVITY_MAP.computeIfAbsent(collectionId, id -> new CopyOnWriteArrayList<>())
                    .add(spotReservation);

            LOGGER.debug("Spot reservation for collection {} Successful", collectionId);
            return true;
        }
        LOGGER.debug("Spot reservation for collection {} rejected. Max collection count reached", collectionId);
        return false;
    }

    /**
     * Retrieve a session activity task based on collection ID and task type
     *
     * @param collectionId collection ID
     * @param task type of task
     *
     * @return optional of SessionActivity based on given collection ID and task type.
     */
    public static Optional<SessionActivity> getSessionActivityTask(Long collectionId, SessionActivity.Task task) {
        // Only activities whose monitor value is 0 or more are eligible. The first match in
        // insertion order is returned.
        return getSessionActivityList(collectionId).stream()
                .filter(activity -> activity.getTask() == task && activity.getMonitor() >= 0)
                .findFirst();
    }

    /**
     * Registers a non-item-query activity. The lock attempt happens only when the collection is
     * cached and the task type manages the non-exclusive lock, and its result is not checked.
     */
    public static synchronized void sessionActivityStart(SessionActivity activity) {

        // item query activities should be registered through sessionItemQueryStart
        if (activity.getTask() == SessionActivity.Task.ITEM_QUERY) {
            LOGGER.warn("Item query activity should be registered with sessionItemQueryStart . Collection Id {}. Activity {}", activity.getCollectionId(), activity);
            return;
        }

        SESSION_ACTIVITY_MAP.computeIfAbsent(activity.getCollectionId(), id -> new CopyOnWriteArrayList<>())
                .add(activity);

        Optional<Collection> session = CachedCollections.get().getCollection(activity.getCollectionId());
        if (session.isPresent() && activity.getTask().isManageNonExclusiveLock()) {
            IncidentLockManager.get().tryNonExclusive(session.get().getIncidentId(), CTHostIDGenerationUtil.generateBearerIdForClient());
        }

        // Once a real activity has been added, the collection's first eligible spot reservation is
        // removed. In effect, the reservation is handed over to the activity that uses the spot.
        Optional<SessionActivity> spotResActivity = getSessionActivityTask(activity.getCollectionId(), SessionActivity.Task.SESSION_TASK_SPOT_RESERVATION);
        if (spotResActivity.isPresent()) {
            SESSION_ACTIVITY_MAP.computeIfAbsent(activity.getCollectionId(), id -> new CopyOnWriteArrayList<>()).remove(spotResActivity.get());
        }
    }

    /**
     * Returns false without registering when the activity is not an item query or its collection
     * is not cached. Otherwise the activity is added before the lock attempt, and the result of
     * that attempt is returned.
     */
    public static synchronized boolean sessionItemQueryStart(SessionActivity activity) {

        // non-item query activities should be registered through sessionActivityStart
        if (activity.getTask() != SessionActivity.Task.ITEM_QUERY) {
            LOGGER.warn("Activity is not an item query. Collection Id {}. Activity {}", activity.getCollectionId(), activity);
            return false;
        }

        Optional<Collection> session = CachedCollections.get().getCollection(activity.getCollectionId());
        if (session.isPresent()) {
            SESSION_ITEM_QUERY_MAP.computeIfAbsent(activity.getCollectionId(), id -> new CopyOnWriteArrayList<>())
                    .add(activity);
            return IncidentLockManager.get().tryNonExclusive(session.get().getIncidentId(), CTHostIDGenerationUtil.generateBearerIdForClient());
        }

        return false;
    }

    public static synchronized void sessionActivityEnd(SessionActivity activity) {

        // A null activity is ignored, so callers may pass the result of a start that never
        // happened.
        if (Objects.isNull(activity)) {
            return;
        }

        Optional<Collection> session = CachedCollections.get().getCollection(activity.getCollectionId());
        if (!session.isPresent()) {
            LOGGER.error("Activity end requested for Collection ID {}. Collection ID was not found. Activity {} ", activity.getCollectionId(), activity);

        }
        Long collectionId = activity.getCollectionId();
        // When the collection is missing from the cache, the error above is only logged.
        // incidentId stays null, so the lock release and the database close below are skipped.
        Long incidentId = session.isPresent() ? session.get().getIncidentId() : null;

        if (activity.getTask() == SessionActivity.Task.ITEM_QUERY) {
            LOGGER.warn("Item query activity should be removed with sessionItemQueryEnd . Collection Id {}. Activity {}", collectionId, activity);
            return;
        }

        LOGGER.debug("Activity Completed. Collection Id {}. Activity {}", collectionId, activity);
        SESSION_ACTIVITY_MAP.computeIfAbsent(collectionId, id -> new CopyOnWriteArrayList<>()).remove(activity);

        if (activity.getTask().isManageNonExclusiveLock() && incidentId != null) {
            String bearerId = CTHostIDGenerationUtil.generateBearerIdForClient();
            IncidentLockManager.get().releaseNonExclusive(incidentId, bearerId);
        }

        // finalize the collection once only non-finalizing work is left
        if (activity.getTask() != SessionActivity.Task.SESSION_DELETE && activity.getTask() != SessionActivity.Task.COLLECTION_FINALIZE && !NON_FINALIZE_TASKS.contains(activity.getTask())) {
            if (!SESSION_ACTIVITY_MAP.computeIfAbsent(collectionId, id -> new CopyOnWriteArrayList<>()).isEmpty()
                    && !isOnlyNonFinalizeTasksRemain(SESSION_ACTIVITY_MAP.get(collectionId))) {
                LOGGER.debug("Collection Processing in progress. Collection Id {}. Activity List {}", collectionId, SESSION_ACTIVITY_MAP.get(collectionId));
            } else if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() != RuntimeMode.CLIENT) {
                getInstance().submitTask(new FinalizeCollectionTask(collectionId));
            }
            return;
        }

        // Reached only when the ended task is SESSION_DELETE, COLLECTION_FINALIZE or a
        // non-finalizing task. If nothing remains, the key is dropped and the incident database is
        // closed.
        if (SESSION_ACTIVITY_MAP.computeIfAbsent(collectionId, id -> new CopyOnWriteArrayList<>()).isEmpty()) {
            SESSION_ACTIVITY_MAP.remove(collectionId);
            if (incidentId != null) {
                IncidentDatabaseProvider.getInstance().closeIncidentDatabase(incidentId, true);
            }
            LOGGER.info("All Collection Processing activities Complete. Collection Id {}", collectionId);
        }
    }

    /**
     * Only a one-element list can qualify. An empty list, or two non-finalizing tasks, returns
     * false.
     */
    private static boolean isOnlyNonFinalizeTasksRemain(List<SessionActivity> allActivities) {
        if (allActivities.size() == 1) {
            return NON_FINALIZE_TASKS.contains(allActivities.get(0).getTask());
        }
        return false;
    }

    /**
     * Tasks whose completion does not trigger finalization. When one of them is the only activity
     * left, finalization is allowed.
     */
    private static final Set<SessionActivity.Task> NON_FINALIZE_TASKS = ImmutableSet.of(SessionActivity.Task.SESSION_DELETE,
            SessionActivity.Task.STREAMING_JSON_TO_DISK,
            SessionActivity.Task.REMOTE_COLLECTION_PSEXEC,
            SessionActivity.Task.DISK_IMAGE_SCAN,
            SessionActivity.Task.MEMORY_IMAGE_SCAN
    );

    public static synchronized void sessionItemQueryEnd(SessionActivity activity) {

        if (Objects.isNull(activity)) {
            return;
        }

        // non-item query activities should be removed with sessionActivityEnd
        if (activity.getTask() != SessionActivity.Task.ITEM_QUERY) {
            LOGGER.warn("Activity is not an item query. Collection Id {}. Activity {}", activity.getCollectionId(), activity);
            return;
        }

        // The bearer ID identifies this client to IncidentLockManager, and the same value is used
        // in the start methods when the lock was taken.
        String bearerId = CTHostIDGenerationUtil.generateBearerIdForClient();

        LOGGER.debug("Item Query Completed. Collection Id {}. Activity {}", activity.getCollectionId(), activity);
        SESSION_ITEM_QUERY_MAP.computeIfAbsent(activity.getCollectionId(), id -> new CopyOnWriteArrayList<>()).remove(activity);

        Optional<Collection> session = CachedCollections.get().getCollection(activity.getCollectionId());
        if (session.isPresent()) {
            IncidentLockManager.get().releaseNonExclusive(session.get().getIncidentId(), bearerId);
        }
        // The incident database is closed only when no item queries remain for the collection and
        // the collection also has no entry in the activity map. This prevents closing it under
        // running activities.
        if (SESSION_ITEM_QUERY_MAP.computeIfAbsent(activity.getCollectionId(), id -> new CopyOnWriteArrayList<>()).isEmpty()) {
            SESSION_ITEM_QUERY_MAP.remove(activity.getCollectionId());
            if (session.isPresent() && !SESSION_ACTIVITY_MAP.containsKey(activity.getCollectionId())) {
                IncidentDatabaseProvider.getInstance().closeIncidentDatabase(session.get().getIncidentId(), true);
            }
            return;
        } else {
            LOGGER.debug("Item queries in progress. Collection Id {}. Activity List {}", activity.getCollectionId(), SESSION_ITEM_QUERY_MAP.get(activity.getCollectionId()));
        }
    }

    /**
     * Each cancel runs in its own try block, so one activity that throws does not stop the others.
     * The whole entry is then removed directly, bypassing sessionActivityEnd, so no lock release
     * or finalization runs from here.
     */
    public static synchronized void cancelSessionActivities(Long collectionId) {
        getSessionActivityList(collectionId).stream()
                .forEach(activity -> {
                    try {
                        LOGGER.info("Cancelling Task . {} -  {} ", activity.getCollectionId(), activity.getTask()); //NON-NLS
                        activity.cancel();
                    } catch (Throwable ex) {
                        LOGGER.error("Error cancelling Task . {} -  {} ", activity.getCollectionId(), activity.getTask(), ex); //NON-NLS
                    }
                });

        SESSION_ACTIVITY_MAP.remove(collectionId);

    }

    /**
     * Not synchronized. Item queries are cancelled first, then activities, each guarded per
     * activity. Afterwards, only the activity map is cleared.
     */
    public static void cancelAllActivities() {
        getActiveSessionsWithItemQueryList().stream()
                .forEach(
                        entry -> {
                            entry.getValue().stream()
                                    .forEach(activity -> {
                                        try {
                                            LOGGER.info("Cancelling Task. Collection ID{} {} -  {} ", entry.getKey(), activity.getCollectionId(), activity.getTask()); //NON-NLS
                                            activity.cancel();
                                        } catch (Throwable ex) {
                                            LOGGER.error("Error cancelling Task.Collection ID {} {} -  {} ", entry.getKey(), activity.getCollectionId(), activity.getTask(), ex); //NON-NLS
                                        }
                                    });

                        });

        getActiveSessionsWithActivityList().stream()
                .forEach(
                        entry -> {
                            entry.getValue().stream()
                                    .forEach(activity -> {
                                        try {
                                            LOGGER.info("Cancelling Task. Collection ID{} {} -  {} ", entry.getKey(), activity.getCollectionId(), activity.getTask()); //NON-NLS
                                            activity.cancel();
                                        } catch (Throwable ex) {
                                            LOGGER.error("Error cancelling Task.Collection ID {} {} -  {} ", entry.getKey(), activity.getCollectionId(), activity.getTask(), ex); //NON-NLS
                                        }
                                    });

                        });

        SESSION_ACTIVITY_MAP.clear();

    }

    /**
     * Logs one line for each collection that has an entry in the activity map.
     */
    public static void logSessionActivity() {
        SESSION_ACTIVITY_MAP.forEach((collectionId, activityList) -> {
            LOGGER.info("Collection Processing in progress. Collection Id {}. Activity List {}", collectionId, activityList);
        });
    }

    /**
     * Tries three cancellation routes in order and stops at the first that succeeds: removing a
     * pending auto-collection, cancelling through LaunchManager, then cancelling locally tracked
     * activities. A collection ID of 0 or less always returns false.
     */
    synchronized boolean cancelSession(Long collectionId) {
        if (collectionId > 0) {
            boolean result = LiveAutoCollectionJobManager.getInstance().removePendingCollection(collectionId);
            if (!result) {
                result = LaunchManager.cancelForCollection(collectionId);
                if (!result && SESSION_ACTIVITY_MAP.containsKey(collectionId)) {                    
                    cancelSessionActivities(collectionId);
                    result = true;
                }
            }

            return result;
        }
        return false;
    }

}
