package com.dorrolia.fx.event;

/**
 * Clears selection of all tabs of the tab pane.
 */
public class ClearSelectionUIEvent extends AbstractUIEvent {

    /**
     * Carries no data; subscribers react to the event type alone.
     */
    public ClearSelectionUIEvent(Object eventSource) {
        super(eventSource);
    }

}
