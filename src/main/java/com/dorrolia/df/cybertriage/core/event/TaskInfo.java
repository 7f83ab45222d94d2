/*
 * Describes one progress snapshot of a background task, as sent from the task to its views and
 * rebuilt by Jackson on arrival. The constructor fixes the task id and the kind of change. Jackson
 * or the poster then fills only the fields relevant to that change through the setters. Views use
 * the id to match the snapshot to rows they already show, and the type to decide which fields to
 * read.
 */
package com.dorrolia.df.cybertriage.core.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import javafx.concurrent.Worker;

/**
 * Snapshot of a background task's progress, carried by a TaskEvent to the views that show it.
 * The task id ties the snapshots of one task together; the task type says what changed. Fields
 * that were never set stay null (or -1 for the progress values, which means indeterminate).
 */
public class TaskInfo {

    /**
     * What a snapshot reports: a new task, or a change to its title, message, progress or state.
     */
    public enum TaskType {
        NewTask,
        TitleUpdate,
        MessageUpdate,
        ProgressUpdate,
        StateChange
    }

    /**
     * Every snapshot of the same task carries the same id; the constructor sets it and it never
     * changes afterwards.
     */
    private final String taskId;
    /**
     * The type tells a view which of the mutable fields this snapshot sets.
     */
    private final TaskType taskType;
    private String title;
    private String message;
    /**
     * -1 means no maximum is known, so a view shows indeterminate progress until a ProgressUpdate
     * sets it.
     */
    private double max = -1;
    /**
     * This also starts at -1. A view can compute a fraction as workDone/max, for example 25/100 =
     * 0.25, only when both values are set.
     */
    private double workDone = -1;
    /**
     * This stays null except on snapshots that report a change of state.
     */
    private Worker.State taskState;
    /**
     * This is an Integer rather than an int, so null can mean the snapshot leaves the order alone.
     */
    private Integer displayOrder;

    /**
     * Only the id and type go through the creator. Jackson then fills title, message, progress,
     * state and order through the setters.
     */
    @JsonCreator
    public TaskInfo(@JsonProperty("taskId") String taskId, @JsonProperty("taskType") TaskType taskType) {
        this.taskId = taskId;
        this.taskType = taskType;
    }

    public String getTaskId() {
        return taskId;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public double getWorkDone() {
        return workDone;
    }

    public void setWorkDone(double workDone) {
        this.workDone = workDone;
    }

    public Worker.State getTaskState() {
        return taskState;
    }

    public void setTaskState(Worker.State taskState) {
        this.taskState = taskState;
    }

    /**
     * Null when the snapshot does not set an order; views then keep the order they had.
     */
    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    @Override
    public String toString() {
        // Both progress values are included even when they are -1, so logs show whether progress
        // was indeterminate.
        return MoreObjects.toStringHelper(this)
                .add("taskId", taskId)
                .add("taskType", taskType)
                .add("title", title)
                .add("message", message)
                .add("workDone", workDone)
                .add("max", max)
                .add("taskState", taskState)
                .add("displayOrder", displayOrder)
                .toString();
    }
}
