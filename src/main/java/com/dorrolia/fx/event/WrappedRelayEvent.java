/*
 * Wraps an MQBroadcastEvent in an AbstractUIEvent so it carries a sender for loopback checks;
 * getEvent returns the wrapped event unchanged.
 */
package com.dorrolia.fx.event;

import com.dorrolia.df.cybertriage.core.event.MQBroadcastEvent;

/**
 * Class to wrap the MQ broadcast event
 */
public class WrappedRelayEvent extends AbstractUIEvent {
    private final MQBroadcastEvent event;

    public WrappedRelayEvent(Object eventSource, MQBroadcastEvent event) {
        super(eventSource);
        this.event = event;
    }

    public MQBroadcastEvent getEvent() {
        return this.event;
    }
}
