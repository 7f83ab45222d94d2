package com.dorrolia.df.cybertriage.listener;

import com.dorrolia.df.cybertriage.core.event.TaskInfo;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;

/**
 * The background tasks of one collection, as their TaskEvents describe them. Each task is shown by
 * an EventUpdateManagerTask that follows the snapshots with the task's id and leaves the list when
 * the task succeeds, fails or is cancelled. The list changes on the JavaFX thread only.
 */
public class TaskEventListener {

    /**
     * Runs the stand-in tasks, each until the task it stands for has ended.
     */
    private static final ExecutorService STAND_IN_EXECUTOR = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("TaskEventListener-%d").setDaemon(true).build());

    private final ObservableList<Task<?>> tasks = FXCollections.observableArrayList();

    /**
     * Stand-ins by task id; used on the JavaFX thread only.
     */
    private final Map<String, EventUpdateManagerTask> tasksById = new HashMap<>();

    /**
     * Instances come from TaskEventListenerManager, which keeps one per collection id.
     */
    TaskEventListener() {
    }

    public ObservableList<Task<?>> getTasks() {
        return tasks;
    }

    /**
     * Applies a snapshot. A task first seen through any snapshot other than an end state is added,
     * so a view opened while a task runs picks it up at its next update.
     */
    void handle(TaskInfo info) {
        // The map and the list are touched only inside runnables passed here, which confines them
        // to the JavaFX thread and so needs no locks.
        FXUtils.executeOnFxThread(() -> {
            EventUpdateManagerTask task = tasksById.get(info.getTaskId());
            // An end state for an unknown id, e.g. a task that finished before any view asked for
            // the listener, is ignored.
            if (isEndState(info.getTaskState())) {
                if (task != null) {
                    tasksById.remove(info.getTaskId());
                    tasks.remove(task);
                    task.end(info.getTaskState());
                }
                return;
            }
            if (task == null) {
                task = new EventUpdateManagerTask();
                // Filling in title and progress before the task joins the list means the first row
                // shown is already complete.
                task.update(info);
                tasksById.put(info.getTaskId(), task);
                tasks.add(task);
                STAND_IN_EXECUTOR.submit(task);
            } else {
                task.update(info);
            }
        });
    }

    /**
     * Ends every stand-in; the view showing them has closed.
     */
    void close() {
        FXUtils.executeOnFxThread(() -> {
            tasksById.values().forEach(task -> task.end(Worker.State.CANCELLED));
            tasksById.clear();
            tasks.clear();
        });
    }

    private static boolean isEndState(Worker.State state) {
        return state == Worker.State.SUCCEEDED || state == Worker.State.FAILED || state == Worker.State.CANCELLED;
    }

    /**
     * Stands for a task that runs elsewhere (another thread, or the server). It runs until that
     * task ends and ends the same way, and shows its title, message and progress.
     */
    public static class EventUpdateManagerTask extends Task<Void> {

        /**
         * Released once by end for success or failure; cancellation goes through cancel instead.
         */
        private final CountDownLatch ended = new CountDownLatch(1);
        /**
         * Written on the JavaFX thread and read by the pool thread running call.
         */
        private volatile boolean failed;
        private volatile String failureMessage;
        /**
         * Starts at 0 and changes only when a snapshot carries a value.
         */
        private volatile int displayOrder;

        /**
         * Where the task ranks in the dashboard; higher shows first.
         */
        public int getDisplayOrder() {
            return displayOrder;
        }

        /**
         * Copies what the snapshot sets. A message update leaves the progress as it is.
         */
        private void update(TaskInfo info) {
            if (info.getTitle() != null) {
                updateTitle(info.getTitle());
            }
            if (info.getMessage() != null) {
                updateMessage(info.getMessage());
            }
            // A MessageUpdate snapshot's work figures are not applied, so 40 of 100 shown before a
            // message update stays 40 of 100 afterwards.
            if (info.getTaskType() != TaskInfo.TaskType.MessageUpdate) {
                updateProgress(info.getWorkDone(), info.getMax());
            }
            // A null display order keeps whatever value was set last.
            if (info.getDisplayOrder() != null) {
                displayOrder = info.getDisplayOrder();
            }
        }

        /**
         * Called on the JavaFX thread, where the message may be read.
         */
        private void end(Worker.State state) {
            // cancel(true) sets the state to CANCELLED and interrupts the await in call; once the
            // state is CANCELLED, the exception that follows in call does not change it.
            if (state == Worker.State.CANCELLED) {
                cancel(true);
            } else {
                failed = state == Worker.State.FAILED;
                failureMessage = getMessage();
                // Counting down after the fields are set lets call see them once await returns.
                ended.countDown();
            }
        }

        @Override
        protected Void call() throws Exception {
            // Blocks until end runs; throwing here makes Task finish as FAILED with this
            // exception, while a normal return makes it SUCCEEDED.
            ended.await();
            if (failed) {
                throw new IllegalStateException(failureMessage);
            }
            return null;
        }
    }
}
