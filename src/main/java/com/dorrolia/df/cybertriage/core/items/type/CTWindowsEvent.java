/*
 * Models one Windows event log record as a threat item, read from a map keyed by FieldName strings
 * and written back to the same keys by toMap, so a map from toMap can rebuild an equal event
 * through the factory. The nested LogType turns the raw channel name stored in the data into a
 * constant with a UI label. The details view and the timeline entry are both built from these
 * fields, and their description text comes from WindowsEventDescriptionFactory on each call.
 * Setters can change any field after construction.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.ingest.windowsevent.WindowsEventDescriptionFactory;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.dorrolia.df.cybertriage.utils.DataTransferHelper;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CTWindowsEvent extends UserThreatItemBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(CTWindowsEvent.class.getName());

    /**
     * Each constant pairs a UI label with the channel name found in the data; SECURITY_XP and
     * SECURITY share the label "Security" but are told apart by their stored names, "SecEvent"
     * versus "Security".
     */
    public enum LogType {
        SECURITY_XP("Security", "SecEvent"),
        SECURITY("Security", "Security"),
        TERMINAL_SERVICES_LSM("Terminal services", "Microsoft-Windows-TerminalServices-LocalSessionManager/Operational"),
        TERMINAL_SERVICES_RDP("Terminal Services RDP Client", "microsoft-windows-terminalservices-rdpclient/operational"),
        BITS_EVENT_LOG("BITS Client", "Microsoft-Windows-Bits-Client/Operational"),
        SYSTEM("System", "System"),
        UNKNOWN("Unknown", "Unknown");

        private final String label;
        private final String logName;

        /**
         * Compares the given name with each constant's logName case-insensitively, in declaration
         * order, e.g. "system" gives SYSTEM; null or any unlisted name gives UNKNOWN instead of
         * throwing.
         */
        static public LogType fromString(String logName) {
            Optional<LogType> result = Arrays.stream(LogType.values())
                    .filter(val -> val.getLogName().equalsIgnoreCase(logName))
                    .findFirst();

            if (result.isPresent()) {
                return result.get();
            }
            return UNKNOWN;
        }

        /**
         * Return the string to be displayed in the UI.
         *
         * @return
         */
        @Override
        public String toString() {
            return label;
        }

        public String getLogName() {
            return logName;
        }

        LogType(String label, String logName) {
            this.label = label;
            this.logName = logName;
        }
    }

    /**
     * Stays null when the input map has no log name key; toMap and the details view both check for
     * that.
     */
    private LogType logName;
    private Long eventId;
    private Long eventRecordId;
    /**
     * Held in UTC when set from the input map.
     */
    private ZonedDateTime timestamp;
    private Map<String, Object> payload;

    /**
     * CTWindowsEvent ThreatItem constructor based on input map
     *
     * @param inputMap Input map with keys/values used to populate field on this
     * object
     */
    public CTWindowsEvent(@Nonnull Map<String, Object> inputMap) {
        super(inputMap);
        if (inputMap.containsKey(FieldName.LOG_NAME.toString())) {
            // When the key is present its value goes through fromString, so an unrecognized name
            // becomes UNKNOWN rather than null.
            this.logName = LogType.fromString((String) inputMap.getOrDefault(FieldName.LOG_NAME.toString(), ""));
        }
        if (inputMap.containsKey(FieldName.EVENT_ID.toString())) {
            // Cast to Number rather than Long so either an Integer or a Long value is accepted,
            // e.g. Integer 4624 becomes 4624L.
            this.eventId = ((Number) inputMap.get(FieldName.EVENT_ID.toString())).longValue();
        }
        if (inputMap.containsKey(FieldName.RECORD_ID.toString())) {
            this.eventRecordId = ((Number) inputMap.get(FieldName.RECORD_ID.toString())).longValue();
        }

        // The callback turns a non-null epoch-millisecond value into a UTC ZonedDateTime, e.g. 0
        // becomes 1970-01-01T00:00Z; a null value leaves timestamp null.
        DataTransferHelper.mapValue(FieldName.TIME, epoch -> {
            if (Objects.nonNull(epoch)) {
                this.timestamp = Instant.ofEpochMilli(((Number) epoch).longValue()).atZone(ZoneId.of("UTC"));
            }
        }, null, inputMap);

        if (inputMap.containsKey(FieldName.PAYLOAD.toString())) {
            // The payload map instance from the input is kept as-is under an unchecked cast; its
            // values are not converted.
            this.payload = (Map<String, Object>) inputMap.get(FieldName.PAYLOAD.toString());
        }
    }

    /**
     * CTWindowsEvent ThreatItem to map
     *
     * @return the map representation of this object
     */
    @Override
    public Map<String, Object> toMap() {
        // Starts from the base class map and adds only non-null fields, under the same keys the
        // constructor reads.
        Map<String, Object> objectMap = super.toMap();
        if (getLogName() != null) {
            // Writes the raw channel name, not the UI label, so fromString can map it back;
            // UNKNOWN is written as "Unknown".
            objectMap.put(FieldName.LOG_NAME.toString(), getLogName().getLogName());
        }

        if (getEventId() != null) {
            objectMap.put(FieldName.EVENT_ID.toString(), getEventId());
        }
        if (getRecordId() != null) {
            objectMap.put(FieldName.RECORD_ID.toString(), getRecordId());
        }

        if (getTimestamp() != null) {
            // Reverses the constructor's conversion, turning the UTC time back into epoch
            // milliseconds.
            objectMap.put(FieldName.TIME.toString(), getTimestamp().toInstant().toEpochMilli());
        }

        if (getPayload() != null) {
            objectMap.put(FieldName.PAYLOAD.toString(), getPayload());
        }

        return objectMap;
    }

    @Override
    public String getItemName() {
        // Concatenates the boxed id, so an event without an id is named "Windows Event ID null".
        return "Windows Event ID " + eventId;
    }

    @Override
    public ThreatTypeName getThreatItemType() {
        return ThreatTypeName.WINDOWS_EVENT;
    }

    @Override
    public String getStyleClass() {
        return "eventIcon";
    }

    @Override
    public DataTypeName getObjectType() {
        return DataTypeName.WINDOWS_EVENT;
    }

    @Override
    public ThreatFactory<? extends ThreatItem> getFactory() {
        // The constructor reference serves as the factory, building a new event from a field map.
        return CTWindowsEvent::new;
    }

    /**
     * Returns the name of the event log.
     *
     * @return
     */
    public LogType getLogName() {
        return this.logName;
    }

    @Override
    public Map<String, DetailNameValuePair<?>> getThreatItemDetails() {
        // LinkedHashMap keeps insertion order, so rows show as header, fixed fields, payload title
        // and entries, then footer.
        HashMap<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();

        getThreatItemDetailsHeader(detailsMap);

        // Shows the raw channel name rather than the LogType label.
        detailsMap.put("Log Type", new DetailNameValuePair.Bldr<>().labelName("Log Type").value(this.getLogName() != null ? this.getLogName().getLogName() : null).bld());
        detailsMap.put("Event Id", new DetailNameValuePair.Bldr<>().labelName("Event Id").value(this.getEventId()).bld());
        detailsMap.put("Event Description", new DetailNameValuePair.Bldr<>().labelName("Event Description").value(this.getDescription()).bld());
        detailsMap.put("Record Id", new DetailNameValuePair.Bldr<>().labelName("Record Id").value(this.getEventRecordId()).bld());
        detailsMap.put("Time", new DetailNameValuePair.Bldr<>().labelName("Time").value(TimestampUtil.formatForDisplay(this.getTimestamp())).bld());

        Map<String, Object> payload = this.getPayload();

        // The payload title row is added only when the payload has at least one entry.
        if (payload != null && !payload.isEmpty()) {
            detailsMap.put("Payload", new DetailNameValuePair.Bldr<>().bldTitleRow("Payload"));

            payload.keySet().forEach(key -> {
                // Payload keys are used directly as map keys and their labels are indented by four
                // spaces; a key equal to an earlier one such as "Time" replaces that entry's value
                // while keeping its original position.
                detailsMap.put(key, new DetailNameValuePair.Bldr<>().labelName("    " + key).value(payload.get(key)).bld());
            }
            );
        }

        this.getThreatItemDetailsFooter(detailsMap);
        return detailsMap;
    }

    @Override
    public List<TimelineEvent> getTimelineEvents(int type) {
        List<TimelineEvent> evt = new ArrayList<>();
        // Only type 1 produces an entry; any other value returns an immutable empty list.
        if (type == 1) {
            if(timestamp != null) {
                evt.add(new TimelineEvent(timestamp, this,
                        WindowsEventDescriptionFactory.getInstance().getShortDescription(this),
                        "Windows Event Log"));
            }
            // Drops events at or before the epoch: a timestamp 500 ms after 1970-01-01T00:00Z has
            // toEpochSecond 0 and is filtered out.
            return evt.stream().filter(e -> e.getZonedDateTimeUTC().toEpochSecond() > 0).collect(Collectors.toList());
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * @param logName the logName to set
     */
    public void setLogName(LogType logName) {
        this.logName = logName;
    }

    /**
     * @return the eventId
     */
    public Long getEventId() {
        return eventId;
    }

    /**
     * @param eventId the eventId to set
     */
    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    /**
     * @return the eventRecordId
     */
    public Long getEventRecordId() {
        return eventRecordId;
    }

    /**
     * @param eventRecordId the eventRecordId to set
     */
    public void setEventRecordId(Long eventRecordId) {
        this.eventRecordId = eventRecordId;
    }

    /**
     * @return the timestamp
     */
    public ZonedDateTime getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp the timestamp to set
     */
    public void setTimestamp(ZonedDateTime timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Get the event data/payload.
     *
     * @return
     */
    public Map<String, Object> getPayload() {
        return payload;
    }

    /**
     * @param payload the payload to set
     */
    public void setPayload(Map<String, Object> payload) {
        this.payload = payload;
    }

    /**
     * @return the long description of this event
     */
    public String getDescription() {
        // Computed by the description factory on every call rather than stored on the object.
        return WindowsEventDescriptionFactory.getInstance().getLongDescription(this);
    }
}
