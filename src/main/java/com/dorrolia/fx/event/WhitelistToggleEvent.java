/*
 * Carries the whitelist toggle state as a boolean, read back through getWhitelistState.
 */
package com.dorrolia.fx.event;

public class WhitelistToggleEvent extends AbstractUIEvent {

    private final boolean state;

    public WhitelistToggleEvent(boolean state, Object eventSource) {
        super(eventSource);
        this.state = state;
    }

    public boolean getWhitelistState() {
        return state;
    }
}
