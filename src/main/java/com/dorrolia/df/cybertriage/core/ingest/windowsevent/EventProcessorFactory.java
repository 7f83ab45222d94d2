/*
 * Chooses the EventProcessor for one event record from its log name and id: logon types are
 * checked first, then service-creation types, and anything else gets a processor that writes
 * nothing.
 */
package com.dorrolia.df.cybertriage.core.ingest.windowsevent;

public class EventProcessorFactory {

    public static EventProcessor getEventProcessor(String logName, Long eventId) {

        if (WindowsEventHelper.isLogonEvent(logName, eventId)) {
            return new LogonEventProcessor();
        } else if (WindowsEventHelper.isServiceCreatedEvent(logName, eventId)) {
            return new ServiceCreatedEventProcessor();
        } else {
            // return no-op processor
            return new DefaultEventProcessor();
        }
    }
}
