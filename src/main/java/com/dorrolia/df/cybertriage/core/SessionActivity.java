/*
 * Records one unit of work carried out for a collection: the kind of task, when it was created, a
 * heartbeat counter, error and cancellation flags, and the object doing the work so it can be
 * cancelled. The three-argument constructor is for live tasks. The JSON constructor rebuilds only
 * the serializable fields and leaves the collection id and task reference null. The counter stays
 * at -1 until pulse sets it to 0; after that, incrementAndGetMonitor counts up until the next
 * pulse.
 */
package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionActivity.class);

    private final long createdTime;

    private final Task task;

    // Object running the task; cancelled through cancel() when it is a CancellableTask
    private final Object taskObjectReference;

    /**
     * -1 marks a task that has never pulsed; incrementAndGetMonitor leaves that value unchanged.
     */
    private final AtomicInteger activityMonitor = new AtomicInteger(-1);

    private final Long collectionId;

    // Set when the task reports an error
    private boolean error = false;

    // Set when cancellation of this task has been requested
    private boolean cancel = false;

    private Throwable trace;

    /**
     * Each constant carries two flags, bandwidthRequired first and then manageNonExclusiveLock.
     * For example, SESSION_DELETE sets only the first and REMOTE_COLLECTION_PSEXEC only the
     * second.
     */
    public enum Task {

        REQUEST_HANDLING(true, true),
        JSON_PARSING(true, true),
        ITEM_INGEST(true, true),
        ITEM_QUERY(true, true),
        PIPELINE_PROCESSING_PHASE1(true, true),
        PIPELINE_PROCESSING_PHASE2(true, true),
        PIPELINE_PROCESSING_RESCAN(true, true),
        POST_PIPELINE_PROCESSING_PHASE1(true, true),
        POST_PIPELINE_PROCESSING_PHASE2(true, true),
        POST_PIPELINE_PROCESSING_RESCAN(true, true),
        MALWARE_HASH_SCAN(true, true),
        YARA_SCAN(true, true),
        SESSION_DELETE(true, false),
        SESSION_TASK_SPOT_RESERVATION(true, true),
        REMOTE_COLLECTION_PSEXEC(false, true),
        MEMORY_IMAGE_SCAN(false, true),
        DISK_IMAGE_SCAN(false, true),
        JSON_STREAMING(false, true),
        STREAMING_JSON_TO_DISK(false, true),
        COLLECTION_FINALIZE(true, true);

        final boolean bandwidthRequired;

        final boolean manageNonExclusiveLock;

        private Task(boolean val, boolean lock) {
            this.bandwidthRequired = val;
            this.manageNonExclusiveLock = lock;
        }

        public boolean isBandwidthRequired() {
            return bandwidthRequired;
        }

        public boolean isManageNonExclusiveLock() {
            return manageNonExclusiveLock;
        }

    }

    public SessionActivity(Long collectionId, Task task, Object taskObjectReference) {
        this.collectionId = collectionId;
        this.task = task;
        this.taskObjectReference = taskObjectReference;
        this.createdTime = Instant.now().toEpochMilli();
    }

    @JsonCreator
    public SessionActivity(
            @JsonProperty("task") Task task,
            @JsonProperty("error") boolean error,
            @JsonProperty("monitor") int monitor,
            @JsonProperty("createdTime") long createdTime,
            @JsonProperty("cancel") boolean cancel) {
        this.task = task;
        this.error = error;
        this.activityMonitor.set(monitor);
        this.taskObjectReference = null;
        this.collectionId = null;
        this.createdTime = createdTime;
        this.cancel = cancel;
    }

    public Task getTask() {
        return task;

    }

    @JsonIgnore
    public Long getCollectionId() {
        return collectionId;
    }

    public void pulse() {
        activityMonitor.set(0);
    }

    /**
     * Increments atomically, and only when the value is zero or above. Example: pulse gives 0, two
     * calls return 1 then 2, and a further pulse resets the counter to 0. With no pulse, every
     * call returns -1.
     */
    public int incrementAndGetMonitor() {
        return activityMonitor.updateAndGet(
                cval -> {
                    if (cval >= 0) {
                        return ++cval;
                    }
                    return cval;
                }
        );
    }

    public int getMonitor() {
        return activityMonitor.get();
    }

    @JsonIgnore
    public Object getTaskObjectReference() {
        return taskObjectReference;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isError() {
        return error;
    }

    /**
     * The throwable is kept only for toString. No getter exposes it, so it is not serialized.
     */
    public void setError(Throwable error) {
        this.trace = error;
        this.error = true;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    @JsonIgnore
    public String getCreatedTimeFormatted() {
        return TimestampUtil.formatForDisplay(createdTime);
    }

    /**
     * Null entries are left out, such as collectionId on a deserialized activity or trace before
     * any error.
     */
    @Override
    public java.lang.String toString() {
        return MoreObjects.toStringHelper(SessionActivity.class)
                .add("Task", getTask().name())
                .add("Session", collectionId)
                .add("Activity Monitor", activityMonitor.get())
                .add("isError", isError())
                .add("TaskRef", getTaskObjectReference())
                .add("Trace", trace)
                .add("Created Time", getCreatedTimeFormatted())
                .omitNullValues()
                .toString();
    }

    /**
     * Only objects implementing CancellableTask can be stopped. This does not set the cancel flag,
     * which only setCancel changes. A deserialized activity has no reference, so nothing happens
     * for it.
     */
    public void cancel() {
        if (Objects.nonNull(taskObjectReference)) {
            if (taskObjectReference instanceof CancellableTask) {
                ((CancellableTask) taskObjectReference).cancelTask();
            } else {
                LOGGER.warn("Cancel attempted on unknonw task reference. {} {}",
                        taskObjectReference.getClass().getCanonicalName(),
                        taskObjectReference.toString()
                );
            }
        }
    }

}
