/*
 * Tells receivers whether the cancel button should be disabled: true means disabled, false means
 * enabled.
 */
package com.dorrolia.fx.event;

public class CancelButtonStateUIEvent extends AbstractUIEvent {


    private final boolean disabled;

    public CancelButtonStateUIEvent(boolean disabled, Object eventSource) {
        super(eventSource);
        this.disabled = disabled;
    }


    public boolean isDisabled(){
        return disabled;
    }
}
