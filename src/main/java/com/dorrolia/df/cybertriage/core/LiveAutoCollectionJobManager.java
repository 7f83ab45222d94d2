/*
 * Queues automatic live-collection sessions and launches the collection tool on each target host
 * through PsExec. Callers get the single manager through getInstance, call startScheduler to put
 * the scheduler loop on a supplied executor, and feed sessions in with addSessionToQueue. The
 * scheduler takes sessions in queue-position order. When no remote collection is already active
 * for that session's host, it hands a LiveAutoCollectionJob to the PsExec launch pool; otherwise
 * it puts the session back in the queue. Each job resolves the cached collection, builds the scan
 * options and runs a PsExecLaunchTask, posting an event if anything throws.
 */
package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.api.services.model.SessionDTO;
import com.dorrolia.df.cybertriage.core.config.ConfigManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.NewRemoteCollectionEvent;
import com.dorrolia.df.cybertriage.process.PsExecLaunchTask;
import com.dorrolia.df.cybertriage.utils.ExecutorFactory;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles automatic collection live scans by using PsExec to launch the collection tool.
 *
 */
public class LiveAutoCollectionJobManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(LiveAutoCollectionJobManager.class);

    // Guards against starting the scheduler more than once.
    private final AtomicBoolean serviceStarted = new AtomicBoolean(false);

    // Scheduled automatic collections are added to this queue.
    private LiveCollectionPendingJobScheduler liveCollectionJobScheduler = new LiveCollectionPendingJobScheduler();


    /**
     * Private so that the only instance is the one Holder creates.
     */
    private LiveAutoCollectionJobManager() {

    }

    /**
     * Only the first call submits the scheduler, because compareAndSet flips the flag from false
     * to true once. Later calls return without doing anything, even when they pass a different
     * executor. Sessions added before the first call simply wait in the queue.
     */
    public void startScheduler(ExecutorService executorService) {
        if (serviceStarted.compareAndSet(false, true)) {
            executorService.submit(this.liveCollectionJobScheduler);
        }
    }

    /**
     * The session gets a queue position here if its position is negative; see the scheduler's
     * addSessionToQueue.
     */
    public void addSessionToQueue(SessionDTO session) {
        this.liveCollectionJobScheduler.addSessionToQueue(session);
    }

    public List<SessionDTO> getCurrentPendingSessionsList() {
        return this.liveCollectionJobScheduler.getCurrentPendingSessionsList();
    }

    /**
     * Removes every queued session whose collection id equals the given one and returns true if
     * any was removed. A session the scheduler has already taken from the queue is not affected.
     */
    public boolean removePendingCollection(Long collectionId) {
        return this.liveCollectionJobScheduler.removePendingCollection(collectionId);
    }

    /**
     * Holds the priority queue and the loop that drains it. The manager's public methods forward
     * here, so enqueueing, listing and removal all act on this one queue.
     */
    private class LiveCollectionPendingJobScheduler implements Runnable {

        /**
         * Ordered by ascending queue position, so the smallest position is taken first. The
         * capacity of 100 is only the initial size, because this queue grows without bound.
         */
        private final PriorityBlockingQueue<SessionDTO> liveCollectionPendingSessionsQueue =
                new PriorityBlockingQueue<>(100, (s1, s2) -> Long.compare(s1.getQueuePosition(), s2.getQueuePosition()));

        /**
         * Source of queue positions; the first one handed out is 1 because incrementAndGet runs
         * before the value is used.
         */
        private final AtomicLong queuePosition = new AtomicLong(0);

        /**
         * Returns a snapshot copy, so callers cannot change the queue through it. It follows the
         * queue's iteration order, which for a priority queue is not guaranteed to be sorted by
         * position.
         */
        List<SessionDTO> getCurrentPendingSessionsList() {
            return ImmutableList.copyOf(liveCollectionPendingSessionsQueue);
        }

        /**
         * A negative position means the session has not been placed yet, so it gets the next
         * counter value and sorts behind sessions numbered earlier. A session that already has a
         * position keeps it. Example: with the counter at 4, a new session with position -1 gets
         * 5.
         */
        void addSessionToQueue(SessionDTO session) {
            if (session.getQueuePosition() < 0) {
                session.setQueuePosition(this.queuePosition.incrementAndGet());
            }
            liveCollectionPendingSessionsQueue.add(session);
        }

        boolean removePendingCollection(Long collectionId) {
            return liveCollectionPendingSessionsQueue.removeIf(session -> session.getCollectionId().equals(collectionId));
        }

        /**
         * The loop has no exit. take() blocks until a session arrives, and every Throwable is
         * caught so the loop keeps running.
         */
        @Override
        public void run() {
            boolean requeue;
            while (true) {
                requeue = false;
                SessionDTO currentSession = null;
                try {
                    // Blocks while the queue is empty. If this throws, currentSession stays null
                    // and the finally block requeues nothing.
                    currentSession = liveCollectionPendingSessionsQueue.take();

                    // Find if a remote collection job is already active in some thread
                    boolean hostCollectionActive = SessionTasksAdmin.isRemoteCollectionActiveForHost(currentSession.getHostName());
                    // The job runs on the PsExec launch pool, so this loop goes straight on to the
                    // next session after submitting.
                    if (!hostCollectionActive) {
                        ExecutorFactory.getPsExecLaunchPool().submit(new LiveAutoCollectionJob(currentSession));
                    } else {
                        // If a live collection job is active, then add current job back to the queue
                        if (getCurrentPendingSessionsList().size() > 0) {
                            // change queue position to the end of the queue and add to the queue
                            currentSession.setQueuePosition(this.queuePosition.incrementAndGet());
                            // The position is already set, so addSessionToQueue keeps it rather
                            // than assigning another.
                            addSessionToQueue(currentSession);
                            // dont requeue. already queued above
                            requeue = false;
                        } else {
                            // Else wait for 1.41 seconds, this is to prevent tight looping
                            LockSupport.parkNanos(1_410_065_408L);
                            // and put the same session back to the queue
                            addSessionToQueue(currentSession);
                            requeue = false;
                        }
                    }
                } catch (Throwable ex) {
                    // Any failure after take, such as a rejected submission or an error from the
                    // host check, puts the session back in the finally block. It keeps the
                    // position it currently has, so it stays ahead of sessions with larger
                    // positions.
                    requeue = true;
                    LOGGER.error(" LiveCollectionPendingJobScheduler encountered an error", ex);
                } finally {
                    if (requeue && Objects.nonNull(currentSession)) {
                        addSessionToQueue(currentSession);
                    }
                }
            }
        }
    }

    /**
     * Runs one scheduled session on a PsExec launch pool thread: it resolves the collection,
     * builds the scan options and runs the launch task synchronously. The pool thread stays busy
     * until PsExecLaunchTask.run returns.
     */
    private class LiveAutoCollectionJob implements Runnable {

        private final SessionDTO scheduledSession;

        public LiveAutoCollectionJob(SessionDTO scheduledSession) {
            this.scheduledSession = scheduledSession;
        }

        @Override
        public void run() {

            // Get a unique identifier for the task so it can be traced across logs.
            String taskId = UUID.randomUUID().toString();

            try {

                LOGGER.info("Starting Live automatic collection. Incident: {} Host: {} Timestamp: {}. Collection Id: {}. Ref Id {}",
                        scheduledSession.getIncidentName(),
                        scheduledSession.getHostName(),
                        scheduledSession.getTimestamp(),
                        scheduledSession.getCollectionId(),
                        taskId
                );

                // Validates the session source; throws on an unknown value.
                SessionIngestType.valueOf(scheduledSession.getSessionSource());

                // Looks the collection up by the session's collection id. If it is absent, the job
                // only logs an error and launches nothing.
                Optional<Collection> oSession = CachedCollections.get().getCollection(scheduledSession.getCollectionId());
                // Filled from the cached collection rather than from the DTO, and then passed to
                // the launch task.
                Long collectionId = null;
                if (oSession.isPresent()) {

                    Collection collection = oSession.get();
                    collectionId = collection.getCollectionId();

                    // Check if the collection has been cancelled.
                    // Do not proceed with collection processing.
                    // This situation would happen if user cancels a running collection.
                    if (collection.getIngestState() == SessionState.CANCELED) {
                        LOGGER.info("Collection by Id {} is in CANCELED state. ", scheduledSession.getCollectionId());
                        // Returning still runs the finally block, so the completion line is logged
                        // for cancelled collections too.
                        return;
                    }

                    // Building the scan options to transmit to the collector running on
                    // the end-point.
                    List<ScanOption> scanOptions = new ArrayList<>(Arrays.asList(ScanOption.values()));

                    // The scan options can be set directly in the DTO or we are forced to base the
                    // current options derived in the fast scan setting.
                    if (StringUtils.isNotBlank(scheduledSession.getScanOptions())) {
                        // An explicit comma-separated list replaces the defaults entirely and is
                        // used as given, with each id mapped through ScanOption.fromId. For
                        // example, a value holding two ids separated by a comma yields two options
                        // in that order.
                        scanOptions = Arrays.stream(scheduledSession.getScanOptions().split(","))
                                .map(op -> ScanOption.fromId(op))
                                .collect(Collectors.toList());
                    } else {
                        // Without an explicit list, every option except UNKNOWN is used, and a
                        // fast scan also drops ALL_FILES.
                        if (scheduledSession.isFastScan()) {
                            scanOptions.remove(ScanOption.ALL_FILES);
                        }

                        scanOptions.remove(ScanOption.UNKNOWN);
                    }

                    // The collection tool port is read from configuration on every job, so a
                    // change applies from the next launch on.
                    Integer collectionToolPort = ConfigManager.getInstance().getCollectionToolCommunicationPortNumber().getData();

                    PsExecLaunchTask psexecLaunchTask = new PsExecLaunchTask(

                            collectionId,

                            scheduledSession.getUserDomain(),

                            scheduledSession.getUserId(),

                            scheduledSession.getPassword(),

                            LocalRuntimeConfigMgr.getRuntimeConfig().getPsExecPath(),

                            true,

                            LocalRuntimeConfigMgr.getRuntimeConfig().getCyberTriageRemoteLiveCollectionToolPath() /* target dir */,

                            scheduledSession.getHostName(),
                            LocalRuntimeConfigMgr.getRuntimeConfig().getHostName(),

                            scanOptions,

                            scheduledSession.getContentCollectFilePath(),

                            null /* no keyfile path */,

                            collectionToolPort,

                            scheduledSession.isSkipFileContentCollection()

                    );

                    // Runs on this thread rather than being submitted elsewhere, so its exceptions
                    // reach the catch below.
                    psexecLaunchTask.run();

                } else {
                    LOGGER.error("Collection by Id {} not found. ", scheduledSession.getCollectionId());
                }

            } catch (Throwable ex) {
                LOGGER.error("Unknown error occurred initializing live automatic scan. Incident: {} Host: {} Timestamp: {} Ref Id {}",
                        scheduledSession.getIncidentName(),
                        scheduledSession.getHostName(),
                        scheduledSession.getTimestamp(),
                        taskId,
                        ex);

                // Reports the failure as an event keyed by the DTO's collection id and carrying
                // the exception message. The error is not rethrown, so it does not end the pool
                // thread.
                GlobalEventManager.get().postEvent(new NewRemoteCollectionEvent(scheduledSession.getCollectionId(), "Unknown error occurred", ExceptionUtils.getMessage(ex)));
            } finally {
                LOGGER.info("PsExec task complete  Ref Id {}", taskId);
            }
        }

    }

    /**
     * Lazy singleton: the JVM creates Holder.instance when Holder is first initialized, which
     * happens on the first call here, and class initialization makes that creation thread-safe.
     */
    public static LiveAutoCollectionJobManager getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        private static LiveAutoCollectionJobManager instance = new LiveAutoCollectionJobManager();
    }

}
