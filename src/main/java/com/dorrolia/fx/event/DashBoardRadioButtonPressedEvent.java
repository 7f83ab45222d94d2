/*
 * Signals a dashboard radio button press; it carries only the sender.
 */
package com.dorrolia.fx.event;

public class DashBoardRadioButtonPressedEvent extends AbstractUIEvent{

    public DashBoardRadioButtonPressedEvent(Object eventSource) {
        super(eventSource);
    }

}
