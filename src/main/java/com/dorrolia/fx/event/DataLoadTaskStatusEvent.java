/*
 * Reports a status update for a DataProvider data-load task together with the ids of the items it
 * affected.
 */
package com.dorrolia.fx.event;

import com.dorrolia.df.cybertriage.data.DataProvider;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class DataLoadTaskStatusEvent extends AbstractUIEvent {

    private final DataProvider.DataLoadTask dataLoadTaskId;
    private final DataProvider.UpdateType taskStatus;
    private final Set<Long> impactedItemIds;

    public DataLoadTaskStatusEvent(DataProvider.DataLoadTask taskId, DataProvider.UpdateType taskStatus, Set<Long> impactedItemIds, Object eventSource) {
        super(eventSource);
        dataLoadTaskId = taskId;
        this.taskStatus = taskStatus;
        // Copies into a private HashSet so later changes to the caller's set don't reach the
        // event; a null argument yields an empty set.
        this.impactedItemIds = new HashSet<>();
        if(Objects.nonNull(impactedItemIds)){
            this.impactedItemIds.addAll(impactedItemIds);
        }
    }

    public DataProvider.DataLoadTask getDataLoadTaskId() {
        return dataLoadTaskId;
    }

    public DataProvider.UpdateType getTaskStatus() {
        return taskStatus;
    }

    /**
     * Returns a new unmodifiable copy on each call; Set.copyOf throws NullPointerException if the
     * ids include null.
     */
    public Set<Long> getImpactedItemIds() {
        return Set.copyOf(impactedItemIds);
    }
}
