/*
 * Pairs a queued batch job with the collection to start for it; both ids are fixed at construction
 * and read back by whoever handles the event.
 */
package com.dorrolia.df.cybertriage.core.event.session;

import com.dorrolia.df.cybertriage.core.event.CollectionEvent;

/**
 * Asks the launch manager to start a queued batch job's collection. It travels only on the batch
 * manager's own event bus, never to the broker.
 */
public class LaunchClientCollectionEvent implements CollectionEvent {

    private final Long jobId;
    private final Long collectionId;

    public LaunchClientCollectionEvent(Long jobId, Long collectionId) {
        this.jobId = jobId;
        this.collectionId = collectionId;
    }

    public Long getJobId() {
        return jobId;
    }

    /**
     * Implements CollectionEvent directly instead of extending SessionEventBase, so the collection
     * id is held in this class.
     */
    @Override
    public Long getCollectionId() {
        return collectionId;
    }
}
