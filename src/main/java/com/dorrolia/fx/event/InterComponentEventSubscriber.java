package com.dorrolia.fx.event;

/**
 * An interface that can be used to annotate the subscriber classes that consume events or escalate the
 * events coming from lower stage. Marking this interface is not mandatory to register any listener class
 * for an event.
 */
public interface InterComponentEventSubscriber {

    /**
     * Returns false for null; registering a listener does not require this interface.
     */
    static boolean isSubscriber(Object obj){
        return obj instanceof InterComponentEventSubscriber;
    }
}
