/*
 * Holds where an item came from as an immutable value: a required source type plus optional
 * details such as a path, a registry key and value, event log name and IDs, a WMI namespace, a
 * last-write time and a source object ID. The map constructor reads these under FieldName keys,
 * and toMap writes them back under the same keys while skipping absent values. Apart from the
 * timestamp rule in toMap, the two form a round trip. Two nested enums convert between the stored
 * strings and typed constants, and equals and hashCode compare the fields by value.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceInfo {

    private static final Logger LOGGER = LoggerFactory.getLogger(SourceInfo.class);
    private final SourceType sourceType;
    /**
     * Every Optional field is empty rather than null when its value is absent, so callers can
     * chain getters without null checks.
     */
    private final Optional<SourceSubType> subType;
    private final Optional<String> path;
    private final Optional<String> keyName;
    private final Optional<String> valueName;
    private final Optional<String> eventLogName;
    private final Optional<String> eventLogRecordId;
    private final Optional<String> wmiNameSpace;
    private final Optional<Long> lastWriteTimestamp;
    private final Optional<String> eventLogEventId;
    /**
     * The "Source" OBJ_ID for the item.
     */
    private final Optional<Long> sourceObjectId;

    /**
     * Construct a SourceInfo from a json/map.
     *
     * @param inputMap The map representing the object.
     */
    public SourceInfo(@Nonnull Map<String, Object> inputMap) {
        // A missing type key defaults to the empty string, which matches no SourceType value, so
        // the else branch throws. A value that is not a String fails the cast with
        // ClassCastException. The legacy "EventLog" string is accepted but resolves to
        // WINDOWS_EVENT.
        Optional<SourceType> ost = SourceType.fromString((String) inputMap.getOrDefault(FieldName.SOURCE_TYPE.toString(), ""));
        if (ost.isPresent()) {
            this.sourceType = ost.get();
            // A missing, empty or unrecognised subtype string gives an empty Optional without any
            // error. Matching is exact and case-sensitive on the stored value: "Prefetch file"
            // maps to Prefetch_File, but "Prefetch File" does not.
            this.subType = SourceSubType.fromString((String) inputMap.getOrDefault(FieldName.SUB_TYPE.toString(), ""));
            // An absent key and an explicit null value both become empty Optionals.
            this.path = Optional.ofNullable((String) inputMap.get(FieldName.PATH.toString()));
            this.keyName = Optional.ofNullable((String) inputMap.get(FieldName.KEY_NAME.toString()));
            this.valueName = Optional.ofNullable((String) inputMap.get(FieldName.VALUE_NAME.toString()));
            this.eventLogName = Optional.ofNullable((String) inputMap.get(FieldName.EVENT_LOG_NAME.toString()));
            this.eventLogRecordId = Optional.ofNullable((String) inputMap.get(FieldName.EVENT_LOG_RECORD_ID.toString()));
            this.wmiNameSpace = Optional.ofNullable((String) inputMap.get(FieldName.WMI_NAMESPACE.toString()));

            Optional<Long> temp = Optional.empty();
            try {
                // A non-null value must be a Number of any kind. longValue truncates fractions, so
                // a Double 1700.9 is stored as 1700.
                temp = Optional.ofNullable(Objects.nonNull(inputMap.get(FieldName.LAST_WRITE_TIME.toString()))
                        ? ((Number) inputMap.get(FieldName.LAST_WRITE_TIME.toString())).longValue()
                        : null);
            } catch (NumberFormatException ex) {
                // On this path the timestamp stays empty. The offending value is logged at warn,
                // and the stack trace only at debug.
                LOGGER.warn("{} value {} cannot be converted to long."
                ,       FieldName.LAST_WRITE_TIME.toString()
                ,       inputMap.get(FieldName.LAST_WRITE_TIME.toString()));
                LOGGER.debug("Trace: ", ex);
            }
            this.lastWriteTimestamp = temp;
            this.eventLogEventId = Optional.ofNullable((String) inputMap.get(FieldName.EVENT_LOG_EVENT_ID.toString()));
            // Key presence, not a non-null value, selects this branch, so a present key must hold
            // a Number.
            if (inputMap.containsKey(FieldName.SOURCE_OBJ_ID.toString())) {
                this.sourceObjectId = Optional.ofNullable(((Number) inputMap.get(FieldName.SOURCE_OBJ_ID.toString())).longValue());
            } else {
                this.sourceObjectId = Optional.empty();
            }
        } else {
            // Throwing here means every instance built from a map has a concrete, non-null
            // sourceType.
            throw new IllegalStateException("Source info -> Source type is invalid. Value found: " + inputMap.get(FieldName.SOURCE_TYPE.toString()));
        }
    }

    /**
     * Returns the object as a json/map.
     *
     * @return A map representation of the object.
     */
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps insertion order, so keys always come out in the fixed sequence below
        // and serialized output stays stable.
        HashMap<String, Object> objectMap = new LinkedHashMap<>();

        // Enums are written through toString, that is their stored value strings, which is exactly
        // what the map constructor parses back.
        objectMap.put(FieldName.SOURCE_TYPE.toString(), this.getSourceType().toString());
        // An empty Optional adds no key at all rather than a null entry.
        this.getSubType().ifPresent(val -> objectMap.put(FieldName.SUB_TYPE.toString(), val.toString()));
        this.getPath().ifPresent(val -> objectMap.put(FieldName.PATH.toString(), val));
        this.getKeyName().ifPresent(val -> objectMap.put(FieldName.KEY_NAME.toString(), val));
        this.getValueName().ifPresent(val -> objectMap.put(FieldName.VALUE_NAME.toString(), val));
        this.getEventLogName().ifPresent(val -> objectMap.put(FieldName.EVENT_LOG_NAME.toString(), val));
        this.getEventLogRecordId().ifPresent(val -> objectMap.put(FieldName.EVENT_LOG_RECORD_ID.toString(), val));
        this.getWmiNameSpace().ifPresent(val -> objectMap.put(FieldName.WMI_NAMESPACE.toString(), val));
        // The last-write time is written only for registry keys. For any other type, a timestamp
        // read by the map constructor is lost here, and rebuilding from this map yields an object
        // that is not equal to the original.
        if (this.getSourceType() == SourceType.REGISTRY_KEY) {
            this.getLastWriteTimestamp().ifPresent(val -> objectMap.put(FieldName.LAST_WRITE_TIME.toString(), val));
        }
        this.getEventLogEventId().ifPresent(val -> objectMap.put(FieldName.EVENT_LOG_EVENT_ID.toString(), val));
        this.getSourceObjectId().ifPresent(val -> objectMap.put(FieldName.SOURCE_OBJ_ID.toString(), val));
        return objectMap;
    }

    /**
     * Constructor for SourceInfo
     */
    public SourceInfo() {
        // Defaults to UNKNOWN with every optional field empty. UNKNOWN's "unknown" string also
        // parses back through fromString.
        this(SourceType.UNKNOWN);
    }

    /**
     * Builds a type-only instance, and toMap on it emits just the source type key.
     */
    public SourceInfo(SourceType st) {
        this.sourceType = st;
        this.subType = Optional.empty();
        this.path = Optional.empty();
        this.keyName = Optional.empty();
        this.valueName = Optional.empty();
        this.eventLogName = Optional.empty();
        this.eventLogRecordId = Optional.empty();
        this.wmiNameSpace = Optional.empty();
        this.lastWriteTimestamp = Optional.empty();
        this.eventLogEventId = Optional.empty();
        this.sourceObjectId = Optional.empty();
    }

    public SourceType getSourceType() {
        return this.sourceType;
    }

    public Optional<SourceSubType> getSubType() {
        return subType;
    }

    public Optional<String> getEventLogRecordId() {
        return eventLogRecordId;
    }

    public Optional<String> getPath() {
        return this.path;
    }

    public Optional<String> getKeyName() {
        return this.keyName;
    }

    public Optional<String> getValueName() {
        return this.valueName;
    }

    public Optional<String> getEventLogName() {
        return this.eventLogName;
    }

    public Optional<String> getWmiNameSpace() {
        return this.wmiNameSpace;
    }

    public Optional<Long> getLastWriteTimestamp() {
        return lastWriteTimestamp;
    }

    public Optional<String> getEventLogEventId(){
        return eventLogEventId;
    }

    /**
     * The "Source" OBJ_ID for the item.
     *
     * @return the source object id or the 'empty' optional if not available.
     */
    public Optional<Long> getSourceObjectId() {
        return sourceObjectId;
    }


    public enum SourceType {
        FILE_SYSTEM("FileSystem"),
        FOLDER("Folder"),
        FILE("File"),
        REGISTRY_KEY("RegistryKey"),
        MEMORY("Memory"),
        /**
         * The constant remains and its string still parses, but fromString swaps it for
         * WINDOWS_EVENT.
         */
        @Deprecated(since="3.4.0")
        EVENT_LOG("EventLog"),
        WINDOWS_EVENT("WindowsEvent"),
        UNKNOWN("unknown");

        private final String value;

        private SourceType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

        /**
         * Matching is exact and case-sensitive, and a null or unknown string yields empty.
         * EVENT_LOG is never returned: "EventLog" is remapped to WINDOWS_EVENT, so it writes back
         * as "WindowsEvent".
         */
        public static Optional<SourceType> fromString(String value) {
            Optional<SourceType> sourceType = Stream.of(SourceType.values())
                    .filter(s -> s.toString().equals(value))
                    .findFirst();
            if (sourceType.isPresent() && sourceType.get() == EVENT_LOG) {
                sourceType = Optional.of(WINDOWS_EVENT);
            }
            return sourceType;
        }
    }

    /**
     * Uses the subtype's stored value, not its display string. For example,
     * Bam_Dam_Activity_Moderator shows "Activity Moderator" rather than "BAM/DAM". With no
     * subtype, the source type's string, such as "RegistryKey", is used.
     */
    public String getDisplayName() {
        String displayName;
        if (this.getSubType().isPresent()) {
            displayName = this.getSubType().get().toString();
        } else {
            displayName = this.getSourceType().toString();
        }
        return displayName;
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares and leaves out eventLogEventId in both,
        // so instances differing only in event ID are equal and hash alike. HashCodeBuilder
        // requires both seed numbers to be odd.
        return new HashCodeBuilder(107, 101).
                append(sourceType).
                append(subType).
                append(path).
                append(keyName).
                append(valueName).
                append(eventLogName).
                append(eventLogRecordId).
                append(wmiNameSpace).
                append(lastWriteTimestamp).
                append(sourceObjectId).
                toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Comparing exact classes means a subclass instance is never equal to a plain SourceInfo,
        // which keeps equals symmetric.
        if (obj.getClass() != getClass()) {
            return false;
        }
        SourceInfo rhs = (SourceInfo) obj;
        return new EqualsBuilder()
                .append(this.sourceType, rhs.sourceType)
                .append(this.subType, rhs.subType)
                .append(this.path, rhs.path)
                .append(this.keyName, rhs.keyName)
                .append(this.valueName, rhs.valueName)
                .append(this.eventLogName, rhs.eventLogName)
                .append(this.eventLogRecordId, rhs.eventLogRecordId)
                .append(this.wmiNameSpace, rhs.wmiNameSpace)
                .append(lastWriteTimestamp, rhs.lastWriteTimestamp)
                .append(sourceObjectId, rhs.sourceObjectId)
                .isEquals();
    }

    /**
     * Each constant carries a stored value, used by toString and in maps, and a separate display
     * string for presentation.
     */
    public enum SourceSubType {

        MUI_Cache("MUI Cache", "MUI Cache"),
        Run_MRU("Run MRU", "Run MRU"),
        UserAssist("UserAssist", "User Assist"),
        AppCompat_Cache("AppCompat Cache", "AppCompat Cache"),
        Prefetch_File("Prefetch file", "Prefetch File"),
        Bam_Dam_Activity_Moderator("Activity Moderator", "BAM/DAM"),
        TASK_ACTION_AUDIT("Task Action Audit", "Action Started Event (ID 200)"),
        PROCESS_CREATION_AUDIT("Process Creation Audit", "Process Creation Event (ID 4688)"),
        STARTUP_INFO("Startup Info", "Startup Info"),
        WMI_TASK("WMI Scheduled Task", "WMI Tasks"),
        WINDOWS_RECENTS_FOLDER("Windows Recents Folder", "Windows Recents Folder"),
        OFFICE_RECENTS_FOLDER("Office Recents Folder", "Office Recents Folder"),
        OFFICE_RECENTS_REGISTRY("Office Recents Registry", "Office Recents Registry"),
        WINDOWS_OPENSAVE_MRU("Windows Open/Save MRU", "Windows Open/Save MRU"),
        IE_HISTORY("IE History", "IE History"),
        EDGE_HISTORY("Edge History", "Edge History"),
        CHROME_HISTORY("Chrome History", "Chrome History"),
        FIREFOX_HISTORY("Firefox History", "Firefox History");

        private final String value;
        private final String displayString;

        private SourceSubType(String value, String displayString) {
            this.value = value;
            this.displayString = displayString;
        }

        @Override
        public String toString() {
            return this.value;
        }

        public String getDisplayString() {
            return this.displayString;
        }

        /**
         * Null or empty input returns empty at once. Otherwise the first constant whose stored
         * value equals the input exactly is returned.
         */
        public static Optional<SourceSubType> fromString(String value) {
            if (!Objects.isNull(value) && !value.isEmpty()) {
                return Stream.of(SourceSubType.values())
                        .filter(s -> s.toString().equals(value))
                        .findFirst();
            } else {
                return Optional.empty();
            }
        }

        /**
         * Same lookup keyed on display strings: "User Assist" gives UserAssist, while "UserAssist"
         * matches nothing here.
         */
        public static Optional<SourceSubType> fromDisplayString(String value) {
            if (!Objects.isNull(value) && !value.isEmpty()) {
                return Stream.of(SourceSubType.values())
                        .filter(s -> s.getDisplayString().equals(value))
                        .findFirst();
            } else {
                return Optional.empty();
            }
        }
    }
}
