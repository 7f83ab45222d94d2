package com.dorrolia.df.cybertriage.core.event.psa;

import com.dorrolia.df.cybertriage.core.event.ServiceAnnouncementBase;

/**
 * Task cancellation announcement. It is only ever received from the bus and carries no fields
 * here; extra fields in the payload are ignored.
 */
public class CancelTaskEvent extends ServiceAnnouncementBase {

    /**
     * Used by Jackson when the event arrives from the bus.
     */
    private CancelTaskEvent() {
    }
}
