/*
 * Routes TaskEvents to per-collection TaskEventListeners kept in static maps, together with a
 * count of the views using each. get and remove are synchronized on the class, so a count change
 * and the matching listener change happen as one step, while handle reads the listener map without
 * that lock.
 */
package com.dorrolia.df.cybertriage.listener;

import com.dorrolia.df.cybertriage.core.event.session.TaskEvent;
import com.google.common.eventbus.Subscribe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each TaskEvent to the task listener of its collection. Views ask for the listener of the
 * collection they show and remove it when they close; events for collections that no view shows
 * are dropped. One instance is registered on each global bus, and all share the listeners.
 */
public class TaskEventListenerManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskEventListenerManager.class);

    /**
     * Shared by every manager instance and by the static methods; concurrent because handle reads
     * it outside the lock.
     */
    private static final Map<Long, TaskEventListener> LISTENERS = new ConcurrentHashMap<>();

    /**
     * Number of views using each collection's listener; an entry disappears when its count would
     * reach zero.
     */
    private static final Map<Long, Integer> VIEW_COUNTS = new ConcurrentHashMap<>();

    /**
     * Returns the collection's listener, creating it on first use. Views of the same collection
     * share it.
     */
    public static synchronized TaskEventListener getTaskEventListener(Long collectionId) {
        // The count goes up on every call, even when the listener already exists, so each get must
        // be matched by one remove.
        VIEW_COUNTS.merge(collectionId, 1, Integer::sum);
        return LISTENERS.computeIfAbsent(collectionId, id -> new TaskEventListener());
    }

    /**
     * Releases one view's use of the collection's listener; when no view uses it any more, forgets
     * it and ends the tasks it shows.
     */
    public static synchronized void removeTaskEventListener(Long collectionId) {
        // Two views: the count goes 2 to 1 and the listener stays; the second remove maps 1 to
        // null, which deletes the entry and falls through to remove and close the listener. A
        // remove with no count at all also closes any listener.
        if (VIEW_COUNTS.computeIfPresent(collectionId, (id, n) -> n > 1 ? n - 1 : null) != null) {
            return;
        }
        TaskEventListener listener = LISTENERS.remove(collectionId);
        if (listener != null) {
            listener.close();
        }
    }

    @Subscribe
    public void handle(TaskEvent event) {
        // Without a collection id or a snapshot the event cannot be routed.
        if (event.getCollectionId() == null || event.getTaskInfo() == null) {
            return;
        }
        // No listener means no view shows this collection, so the snapshot is dropped.
        TaskEventListener listener = LISTENERS.get(event.getCollectionId());
        if (listener != null) {
            LOGGER.trace("Task update for collection {}: {}", event.getCollectionId(), event.getTaskInfo());
            listener.handle(event.getTaskInfo());
        }
    }
}
