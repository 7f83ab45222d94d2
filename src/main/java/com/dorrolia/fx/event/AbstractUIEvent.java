package com.dorrolia.fx.event;

/**
 * Base for the UI events in this package; each event keeps the object that sent it so receivers
 * can compare identity.
 */
public class AbstractUIEvent {

    private final Object eventSource;

    public AbstractUIEvent(Object eventSource) {
        this.eventSource = eventSource;
    }

    /**
     * Sender should not receive its own event. Uses sender identity to cancel the loopback.
     * @param eventReceiver the object receiving the event
     * @return true if the receiver is the sender of this event
     */
    public boolean isLoopbackEvent(Object eventReceiver){
        return eventSource == eventReceiver;
    }
    /**
     * Matches the exact runtime class only, so a subclass of publisher does not count; throws
     * NullPointerException when the source is null.
     */
    public boolean isPublishedBy(Class publisher) {
        return eventSource.getClass() == publisher;
    }
    public boolean isPublishedBy(Object publisher) {
        return eventSource == publisher;
    }
}
