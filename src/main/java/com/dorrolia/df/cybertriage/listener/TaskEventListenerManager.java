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

    private static final Map<Long, TaskEventListener> LISTENERS = new ConcurrentHashMap<>();

    /**
     * Returns the collection's listener, creating it on first use. Views of the same collection
     * share it.
     */
    public static TaskEventListener getTaskEventListener(Long collectionId) {
        return LISTENERS.computeIfAbsent(collectionId, id -> new TaskEventListener());
    }

    /**
     * Forgets the collection's listener and ends the tasks it shows.
     */
    public static void removeTaskEventListener(Long collectionId) {
        TaskEventListener listener = LISTENERS.remove(collectionId);
        if (listener != null) {
            listener.close();
        }
    }

    @Subscribe
    public void handle(TaskEvent event) {
        if (event.getCollectionId() == null || event.getTaskInfo() == null) {
            return;
        }
        TaskEventListener listener = LISTENERS.get(event.getCollectionId());
        if (listener != null) {
            LOGGER.trace("Task update for collection {}: {}", event.getCollectionId(), event.getTaskInfo());
            listener.handle(event.getTaskInfo());
        }
    }
}
