/*
 * Signals that the local NSRL setting changed; it carries only the sender.
 */
package com.dorrolia.fx.event;

public class LocalNSRLSettingChangedEvent extends AbstractUIEvent {

    public LocalNSRLSettingChangedEvent(Object eventSource) {
        super(eventSource);
    }
}
