/*
 * Reports a job and collection id pair together with whether a queue is EMPTY or NONEMPTY. The ids
 * are primitive longs, so unlike queueState they can never be null.
 */
package com.dorrolia.fx.event;

public class CollectionQueuedClientEvent extends AbstractUIEvent {

    private final long jobId;
    private final long collectionId;
    private final QueueState queueState;

    public CollectionQueuedClientEvent(long jobId, long collectionId, QueueState queueState, Object eventSource) {
        super(eventSource);
        this.jobId = jobId;
        this.collectionId = collectionId;
        this.queueState = queueState;
    }

    public long getJobId() {
        return jobId;
    }

    public long getCollectionId() {
        return collectionId;
    }

    public QueueState getQueueState() {
        return queueState;
    }

    /**
     * Only two states exist; no count of queued items is carried.
     */
    public enum QueueState {
        EMPTY,
        NONEMPTY;
    }
}
