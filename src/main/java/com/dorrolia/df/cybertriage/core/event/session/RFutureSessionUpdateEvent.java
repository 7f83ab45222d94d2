package com.dorrolia.df.cybertriage.core.event.session;

import com.dorrolia.df.cybertriage.core.event.SessionEventBase;

/**
 * Announces that sandbox results for a collection were updated. It is only ever received from the
 * bus.
 */
public class RFutureSessionUpdateEvent extends SessionEventBase {

    /**
     * Used by Jackson when the event arrives from the bus.
     */
    private RFutureSessionUpdateEvent() {
    }
}
