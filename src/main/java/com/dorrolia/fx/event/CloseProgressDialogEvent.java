/*
 * Carries a uuid naming which progress dialog to close, alongside the sender.
 */
package com.dorrolia.fx.event;

public class CloseProgressDialogEvent extends AbstractUIEvent {

    private final String uuid;
    public CloseProgressDialogEvent(Object eventSource, String uuid) {
        super(eventSource);
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
}
