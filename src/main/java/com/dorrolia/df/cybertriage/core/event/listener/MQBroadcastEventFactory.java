/*
 * Turns an event name and its JSON text, as taken from an MQ message, into a concrete
 * MQBroadcastEvent subclass. The name alone picks the target class through a fixed switch, and the
 * payload is then bound to that class with a new Jackson ObjectMapper. A blank name or payload
 * throws IllegalArgumentException. An unknown name or a JSON error ends in
 * MQBroadcastEventDeserializationException. A successful parse returns whatever readValue
 * produced.
 */
package com.dorrolia.df.cybertriage.core.event.listener;

import com.dorrolia.df.cybertriage.core.batching.CollectionReceivedServerEvent;
import com.dorrolia.df.cybertriage.core.event.MQBroadcastEvent;
import com.dorrolia.df.cybertriage.core.event.psa.BlackListChangedEvent;
import com.dorrolia.df.cybertriage.core.event.psa.BlacklistUpdateCompleteEvent;
import com.dorrolia.df.cybertriage.core.event.psa.CTGeneralErrorEvent;
import com.dorrolia.df.cybertriage.core.event.psa.CTServiceShutdownRequestEvent;
import com.dorrolia.df.cybertriage.core.event.psa.CancelTaskEvent;
import com.dorrolia.df.cybertriage.core.event.psa.CollectionDeleteEvent;
import com.dorrolia.df.cybertriage.core.event.psa.CollectionInfoUpdatedEvent;
import com.dorrolia.df.cybertriage.core.event.psa.CollectionUpdatedEvent;
import com.dorrolia.df.cybertriage.core.event.psa.DynamicDNSChangedEvent;
import com.dorrolia.df.cybertriage.core.event.psa.HostInfoUpdatedEvent;
import com.dorrolia.df.cybertriage.core.event.psa.IncidentDeleteEvent;
import com.dorrolia.df.cybertriage.core.event.psa.IncidentUpdateEvent;
import com.dorrolia.df.cybertriage.core.event.psa.IncidentUpdated;
import com.dorrolia.df.cybertriage.core.event.psa.IncidentUpgradeEvent;
import com.dorrolia.df.cybertriage.core.event.psa.IngestErrorEvent;
import com.dorrolia.df.cybertriage.core.event.psa.MalwareScanServiceLimitReached;
import com.dorrolia.df.cybertriage.core.event.psa.MalwareScanStats;
import com.dorrolia.df.cybertriage.core.event.psa.NewCollectionEvent;
import com.dorrolia.df.cybertriage.core.event.psa.NewIncidentEvent;
import com.dorrolia.df.cybertriage.core.event.psa.NewRemoteCollectionEvent;
import com.dorrolia.df.cybertriage.core.event.psa.TargetInfoUpdatedEvent;
import com.dorrolia.df.cybertriage.core.event.psa.WatchlistReloadNeeded;
import com.dorrolia.df.cybertriage.core.event.psa.WhiteListChangedEvent;
import com.dorrolia.df.cybertriage.core.event.session.CTErrorEvent;
import com.dorrolia.df.cybertriage.core.event.session.CancelIngestEvent;
import com.dorrolia.df.cybertriage.core.event.session.ControlMessageEvent;
import com.dorrolia.df.cybertriage.core.event.session.MalwareScanLicenseExpiredEvent;
import com.dorrolia.df.cybertriage.core.event.session.MalwareScanLimitEvent;
import com.dorrolia.df.cybertriage.core.event.session.MalwareScanUpdateEvent;
import com.dorrolia.df.cybertriage.core.event.session.NewFalsePositiveIdentifiedEvent;
import com.dorrolia.df.cybertriage.core.event.session.NewItemIngestedEvent;
import com.dorrolia.df.cybertriage.core.event.session.NewNoteEvent;
import com.dorrolia.df.cybertriage.core.event.session.PipelineDoneEvent;
import com.dorrolia.df.cybertriage.core.event.session.RFutureSessionUpdateEvent;
import com.dorrolia.df.cybertriage.core.event.session.RemoteNotificationDialogEvent;
import com.dorrolia.df.cybertriage.core.event.session.SessionProcessingComplete;
import com.dorrolia.df.cybertriage.core.event.session.TaskEvent;
import com.dorrolia.df.cybertriage.core.event.session.ThreatItemChangeEvent;
import com.dorrolia.df.cybertriage.core.event.session.ThreatItemScoreChangeEvent;
import com.dorrolia.df.cybertriage.core.event.session.UserCommentChangeEvent;
import com.dorrolia.df.cybertriage.core.event.session.WizardClosedEvent;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Factory to create MQBroadcastEvent objects from an event name and its JSON payload.
 *
 */
class MQBroadcastEventFactory {

    /**
     * Shared by every call; createEvent is static and the class keeps no other state.
     */
    private static final Logger log = LoggerFactory.getLogger(MQBroadcastEventFactory.class);


    /**
     * Creates a MQBroadcastEvent object by deserializing a JSON payload based on it's event name.
     * The JSON payload is typically on the JMS queue.
     *
     * @param eventName Name of the event to be returned.  Important as we use this to determine class of the event object.
     * @param payload A serialized JSON string of the event object.
     *
     * @return the MQBroadcastEvent object.
     *
     * @throws MQBroadcastEventDeserializationException In case of a JSON deserialisation error or an unknown event name.
     */
    static MQBroadcastEvent createEvent(String eventName, String payload) throws MQBroadcastEventDeserializationException {
        // Only JsonProcessingException is caught below, so the IllegalArgumentException from the
        // blank check reaches the caller unwrapped as an unchecked exception.
        try{
            // StringUtils.isBlank treats null, empty and whitespace-only strings alike, so an
            // eventName of three spaces, or an empty payload, stops here before any mapping.
            if(StringUtils.isBlank(eventName) || StringUtils.isBlank(payload)){
                throw new IllegalArgumentException(String.format("Blank eventname%s or payload %s", eventName, payload));
            }

            // A fresh mapper with default settings on each call means nothing is shared between
            // calls, and binding is driven only by the Jackson annotations on the event classes.
            ObjectMapper mapper = new ObjectMapper();

            // The String switch matches exactly and is case-sensitive: "TaskEvent" binds to
            // TaskEvent, while "taskEvent" or a fully qualified class name falls through to
            // default.
            switch(eventName){
                // CollectionEvent Classes
                case "CollectionReceivedServerEvent": return mapper.readValue(payload, CollectionReceivedServerEvent.class);
                // Each case returns straight from inside the try, so a JSON error from any of them
                // reaches the one catch at the end; the order of the cases does not matter because
                // every label is distinct.
                case "CTErrorEvent": return mapper.readValue(payload, CTErrorEvent.class);
                case "ControlMessageEvent": return mapper.readValue(payload, ControlMessageEvent.class);
                case "MalwareScanLicenseExpiredEvent": return mapper.readValue(payload, MalwareScanLicenseExpiredEvent.class);
                case "MalwareScanLimitEvent": return mapper.readValue(payload, MalwareScanLimitEvent.class);
                case "MalwareScanUpdateEvent": return mapper.readValue(payload, MalwareScanUpdateEvent.class);
                case "NewFalsePositiveIdentifiedEvent": return mapper.readValue(payload, NewFalsePositiveIdentifiedEvent.class);
                // The sending side must use this exact spelling as eventName in the envelope, or
                // the payload is never bound to this class.
                case "NewItemIngestedEvent": return mapper.readValue(payload, NewItemIngestedEvent.class);
                case "NewNoteEvent": return mapper.readValue(payload, NewNoteEvent.class);
                case "PipelineDoneEvent": return mapper.readValue(payload, PipelineDoneEvent.class);
                case "RFutureSessionUpdateEvent": return mapper.readValue(payload, RFutureSessionUpdateEvent.class);
                case "RemoteNotificationDialogEvent": return mapper.readValue(payload, RemoteNotificationDialogEvent.class);
                case "SessionProcessingComplete": return mapper.readValue(payload, SessionProcessingComplete.class);
                // The class chosen here must match the JSON shape, because the mapper binds the
                // payload to this class whatever class produced it.
                case "TaskEvent": return mapper.readValue(payload, TaskEvent.class);
                case "ThreatItemChangeEvent": return mapper.readValue(payload, ThreatItemChangeEvent.class);
                case "ThreatItemScoreChangeEvent": return mapper.readValue(payload, ThreatItemScoreChangeEvent.class);
                case "UserCommentChangeEvent": return mapper.readValue(payload, UserCommentChangeEvent.class);
                case "WizardClosedEvent": return mapper.readValue(payload, WizardClosedEvent.class);

                //PSA Classes
                case "BlackListChangedEvent": return mapper.readValue(payload, BlackListChangedEvent.class);
                // The PSA group works the same way; to support a new event type, add a case with
                // its exact name and the matching import, or messages carrying it end in the
                // default branch.
                case "BlacklistUpdateCompleteEvent": return mapper.readValue(payload, BlacklistUpdateCompleteEvent.class);
                case "CTServiceShutdownRequestEvent": return mapper.readValue(payload, CTServiceShutdownRequestEvent.class);
                case "CancelTaskEvent": return mapper.readValue(payload, CancelTaskEvent.class);
                case "CollectionDeleteEvent": return mapper.readValue(payload, CollectionDeleteEvent.class);
                case "CollectionInfoUpdatedEvent": return mapper.readValue(payload, CollectionInfoUpdatedEvent.class);
                case "CollectionUpdatedEvent": return mapper.readValue(payload, CollectionUpdatedEvent.class);
                case "DynamicDNSChangedEvent": return mapper.readValue(payload, DynamicDNSChangedEvent.class);
                case "HostInfoUpdatedEvent": return mapper.readValue(payload, HostInfoUpdatedEvent.class);
                case "IncidentDeleteEvent": return mapper.readValue(payload, IncidentDeleteEvent.class);
                case "IncidentUpdateEvent": return mapper.readValue(payload, IncidentUpdateEvent.class);
                // IncidentUpdated and IncidentUpdateEvent are separate names bound to separate
                // classes, so a message sent under one name is never read as the other.
                case "IncidentUpdated": return mapper.readValue(payload, IncidentUpdated.class);
                case "IncidentUpgradeEvent": return mapper.readValue(payload, IncidentUpgradeEvent.class);
                case "IngestErrorEvent": return mapper.readValue(payload, IngestErrorEvent.class);
                // Names without an Event suffix, like this one and MalwareScanStats, still match
                // only their exact spelling.
                case "MalwareScanServiceLimitReached": return mapper.readValue(payload, MalwareScanServiceLimitReached.class);
                case "MalwareScanStats": return mapper.readValue(payload, MalwareScanStats.class);
                case "NewCollectionEvent": return mapper.readValue(payload, NewCollectionEvent.class);
                case "NewIncidentEvent": return mapper.readValue(payload, NewIncidentEvent.class);
                case "NewRemoteCollectionEvent": return mapper.readValue(payload, NewRemoteCollectionEvent.class);
                case "TargetInfoUpdatedEvent": return mapper.readValue(payload, TargetInfoUpdatedEvent.class);
                case "WatchlistReloadNeeded": return mapper.readValue(payload, WatchlistReloadNeeded.class);
                case "WhiteListChangedEvent": return mapper.readValue(payload, WhiteListChangedEvent.class);

                //Other common Events
                case "CancelIngestEvent": return mapper.readValue(payload, CancelIngestEvent.class);
                // Cases in this last group behave the same way as those above; the grouping only
                // orders the labels.
                case "CTGeneralErrorEvent": return mapper.readValue(payload, CTGeneralErrorEvent.class);

                // Reached for any non-blank name not listed above, such as a name added to an
                // event class but not to this switch.
                default:
                    log.error("Failed to create event object for {}. "
                            + "If this is a new event, please ensure that MQBroadcastEventFactory "
                                    + "has been updated to handle it.",eventName);
                    // This exception is thrown inside the try but is not a
                    // JsonProcessingException, so it passes the catch unchanged and the caller
                    // sees the unknown-name message.
                    throw new MQBroadcastEventDeserializationException("Unknown MQ event " + eventName);


            }
        }catch(JsonProcessingException ex){
            // Only the event name is logged here, not the payload; the Jackson cause is kept on
            // the exception thrown next.
            log.error(String.format("Error deserialzing MQ event %s from JSON.", eventName));
            // Wrapping turns the Jackson exception into the checked type that createEvent
            // declares, which MQBroadcastEventTopicListener catches and logs.
            throw new MQBroadcastEventDeserializationException("JSON processing exception deserialzing MQ event from JSON", ex);
        }
    }


}
