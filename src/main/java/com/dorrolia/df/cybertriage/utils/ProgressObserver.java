/*
 * Turns a JavaFX Task's current state into TaskEvent messages on the global event bus. Each public
 * update method builds a TaskInfo of one update type, keyed by the task's identity hash so that
 * updates from the same task share an id. It then fills the TaskInfo with a snapshot of the task's
 * message, title, total work, work done and state, and posts it with the collection id.
 */
package com.dorrolia.df.cybertriage.utils;

import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.TaskInfo;
import com.dorrolia.df.cybertriage.core.event.session.TaskEvent;

import javafx.concurrent.Task;

import org.slf4j.Logger;

public class ProgressObserver {

    /**
     * The logger is supplied by the caller, so trace output appears under the caller's logger
     * name.
     */
    private final Logger LOGGER;

    public ProgressObserver(Logger LOGGER) {
        this.LOGGER = LOGGER;
    }

    public void updateMessage(Long collectionId, Task<?> task) {
        TaskInfo info = new TaskInfo(String.valueOf(System.identityHashCode(task)), TaskInfo.TaskType.MessageUpdate);
        LOGGER.trace("Posting update message Info");
        postProgresUpdateOnBus(collectionId, info, task);
    }

    public void updateTitle(Long collectionId, Task<?> task) {
        TaskInfo info = new TaskInfo(String.valueOf(System.identityHashCode(task)), TaskInfo.TaskType.TitleUpdate);
        LOGGER.trace("Posting update message Title");
        postProgresUpdateOnBus(collectionId, info, task);
    }

    public void updateProgress(Long collectionId, Task<?> task) {
        TaskInfo info = new TaskInfo(String.valueOf(System.identityHashCode(task)), TaskInfo.TaskType.ProgressUpdate);
        LOGGER.trace("Posting update message Progress");
        postProgresUpdateOnBus(collectionId, info, task);
    }

    public void updateState(Long collectionId, Task<?> task) {
        TaskInfo info = new TaskInfo(String.valueOf(System.identityHashCode(task)), TaskInfo.TaskType.StateChange);
        LOGGER.trace("Posting update message State");
        postProgresUpdateOnBus(collectionId, info, task);
    }

    private void postProgresUpdateOnBus(Long collectionId, TaskInfo info, Task<?> task) {
        info = updateTaskInfo(info, task);
        LOGGER.trace("Posting {} to global event bus", info);
        GlobalEventManager.get().postEvent(new TaskEvent(collectionId, info));
    }

    /**
     * Changes and returns the same TaskInfo. The values are read at call time, so each event
     * carries a full snapshot whatever its update type.
     */
    public TaskInfo updateTaskInfo(TaskInfo info, Task<?> task) {
        info.setMessage(task.getMessage());
        info.setTitle(task.getTitle());
        info.setMax(task.getTotalWork());
        info.setWorkDone(task.getWorkDone());
        info.setTaskState(task.getState());
        return info;
    }
}
