/*
 * Wraps one TaskInfo with the id of the collection it belongs to; both are set once through the
 * Jackson creator, and the TaskInfo is kept as the reference given, not copied.
 */
package com.dorrolia.df.cybertriage.core.event.session;

import com.dorrolia.df.cybertriage.core.event.SessionEventBase;
import com.dorrolia.df.cybertriage.core.event.TaskInfo;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Progress of a background task working on a collection, for the views that list its tasks.
 */
public class TaskEvent extends SessionEventBase {

    private final TaskInfo taskInfo;

    @JsonCreator
    public TaskEvent(@JsonProperty("collectionId") Long collectionId,
                     @JsonProperty("taskInfo") TaskInfo taskInfo) {
        super(collectionId);
        this.taskInfo = taskInfo;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }
}
