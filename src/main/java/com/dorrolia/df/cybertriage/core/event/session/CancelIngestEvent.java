package com.dorrolia.df.cybertriage.core.event.session;

import com.dorrolia.df.cybertriage.core.event.SessionEventBase;

/**
 * Asks for the ingest of a collection to be cancelled. It is only ever received from the bus.
 */
public class CancelIngestEvent extends SessionEventBase {

    /**
     * Used by Jackson when the event arrives from the bus; the collection id comes through the
     * base class setter.
     */
    private CancelIngestEvent() {
    }
}
