/*
 * Holds one record of user-accessed data (a path plus optional access timestamps), read from a
 * field map and written back to one. The constructor pulls PATH, ACCESS_DATE and
 * MAX_LAST_ACCESS_DATE out of the map. toMap puts back only the fields that carry a value, so
 * missing values stay missing across a round trip. The same fields feed the details view, the
 * timeline and the item name, and the path is the single watchlist field for both lists.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry.WatchlistEntryType;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Class instantiated for items of Threat Type "User Accessed Data" inherits from {@link ThreatItem}
 *
 */
public class CTUserAccessedData extends UserThreatItemBase implements FileCorrelatedThreat {

    private static final long serialVersionUID = 1L;
    /**
     * Only assigned at its declaration in this class; getStyleClass and getAccessedDataType read
     * it.
     */
    private AccessedDataType accessedDataType = AccessedDataType.FILE;
    private String path;

    /**
     * Boxed and null by default, so an absent map value stays distinct from a real zero; the
     * getters wrap it in Optional.
     */
    private Long accessDate = null;
    private Long maxLastAccessDate = null;

    /**
     * Fixed-size lists from Arrays.asList, built once and returned as-is by the watchlist getters,
     * so every instance hands out the same list object.
     */
    private static final List<WatchlistEntryType> goodlistFields = Arrays.asList(WatchlistEntryType.PATH);
    private static final List<WatchlistEntryType> badlistFields = Arrays.asList(WatchlistEntryType.PATH);

    /**
     * Instantiates a new CT user accessed data.
     *
     * @param inputMap
     *                 the input map
     */
    public CTUserAccessedData(@Nonnull Map<String, Object> inputMap) {
        super(inputMap);

        // A missing PATH key becomes an empty string, but a key that is present and mapped to null
        // still yields null, since getOrDefault only falls back on absent keys.
        path = (String) inputMap.getOrDefault(FieldName.PATH.toString(), "");

        if (inputMap.containsKey(FieldName.ACCESS_DATE.toString())) {
            // Cast to Number and then widened with longValue, so both Integer and Long values from
            // the map are accepted; any other value type throws ClassCastException.
            accessDate = ((Number) inputMap.get(FieldName.ACCESS_DATE.toString())).longValue();
        }

        if (inputMap.containsKey(FieldName.MAX_LAST_ACCESS_DATE.toString())) {
            maxLastAccessDate = ((Number) inputMap.get(FieldName.MAX_LAST_ACCESS_DATE.toString())).longValue();
        }
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> objectMap = super.toMap();
        // Blank paths, including the empty default from the constructor, are left out, and the
        // constructor turns the missing key back into "" when the map is read again.
        if (StringUtils.isNotBlank(getPath())) {
            objectMap.put(FieldName.PATH.toString(), getPath());
        }
        if (this.getAccessDate().isPresent()) {
            objectMap.put(FieldName.ACCESS_DATE.toString(), this.getAccessDate().get());
        }
        if (this.getMaxLastAccessDate().isPresent()) {
            objectMap.put(FieldName.MAX_LAST_ACCESS_DATE.toString(), this.getMaxLastAccessDate().get());
        }
        return objectMap;
    }
    /* (non-Javadoc)
     * @see com.dorrolia.df.cybertriage.core.items.type.ThreatItem#getThreatItemType()
     */
    @Override
    public ThreatTypeName getThreatItemType() {
        return ThreatTypeName.DATA_ACCESSED;
    }

    /* (non-Javadoc)
     * @see com.dorrolia.df.cybertriage.core.items.type.ThreatItem#getStyleClass()
     */
    @Override
    public String getStyleClass() {
        return accessedDataType == AccessedDataType.FILE ? "fileIcon" : "wwwIcon";
    }

    @Override
    public List<TimelineEvent> getTimelineEvents(int usernode) {
        List<TimelineEvent> evt = new ArrayList<>();

        if (this.getAccessDate().isPresent()) {
            evt.add(new TimelineEvent(this.getAccessDate().get(), this, "Data Accessed", "Data Accessed"));
        }
        // The stream drops any event whose UTC epoch second is zero or negative, so an access date
        // at or before the epoch yields an empty list; the result never holds more than one event.
        return evt.stream().filter(e -> e.getZonedDateTimeUTC().toEpochSecond() > 0).collect(Collectors.toList());
    }

    /* (non-Javadoc)
     * @see com.dorrolia.df.cybertriage.core.items.type.ThreatItem#getObjectType()
     */
    @Override
    public DataTypeName getObjectType() {
        return DataTypeName.USER_ACCESSED_DATA;
    }

    @Override
    public ThreatFactory<? extends ThreatItem> getFactory() {
        // Constructor reference used as the factory, so a new instance is built from a field map
        // exactly as the public constructor does.
        return CTUserAccessedData::new;
    }

    /* (non-Javadoc)
     * @see com.dorrolia.df.cybertriage.core.items.type.ThreatItem#getItemName()
     */
    @Override
    public String getItemName() {
        return getPath();
    }

    /* (non-Javadoc)
     * @see com.dorrolia.df.cybertriage.core.items.type.ThreatItem#isRun()
     */
    @Override
    public boolean isRun() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.dorrolia.df.cybertriage.core.items.type.ThreatItem#getThreatItemDetails()
     */
    @Override
    public Map<String, DetailNameValuePair<?>> getThreatItemDetails() {
        Map<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();
        // The map is a LinkedHashMap, so entries display in insertion order: header entries, Path,
        // the optional dates, then footer entries.
        getThreatItemDetailsHeader(detailsMap);

        detailsMap.put("Path",
                new DetailNameValuePair.Bldr<String>()
                        .labelName("Path")
                        .value(getPath())
                        .bld());

        // Reads the field directly, which is the same test as getAccessDate().isPresent().
        if (accessDate != null) {
            detailsMap.put("Access date",
                    new DetailNameValuePair.Bldr<String>()
                            .labelName("Access date")
                            .value(TimestampUtil.formatForDisplay(accessDate))
                            .bld());
        }

        if (this.getMaxLastAccessDate().isPresent()) {
            detailsMap.put("Max last accessed date",
                    new DetailNameValuePair.Bldr<String>()
                            .labelName("Max last accessed date")
                            .value(TimestampUtil.formatForDisplay(this.getMaxLastAccessDate().get()))
                            .bld());
        }

        getThreatItemDetailsFooter(detailsMap);

        return detailsMap;
    }

    /**
     * Gets the accessed data type.
     *
     * @return the accessed data type
     */
    public AccessedDataType getAccessedDataType() {
        return accessedDataType;
    }

    /**
     * Gets the path.
     *
     * @return the path
     */
    @Override
    public String getPath() {
        return path;
    }


    /**
     * An Optional for accessDate is used since the access date may or may not exist.
     *
     * @return java.util.Optional<java.lang.Long>
     */
    public Optional<Long> getAccessDate() {
        return Optional.ofNullable(accessDate);
    }

    /**
     * Gets the max last access date.
     *
     * @return the max last access date, if present
     */
    public Optional<Long> getMaxLastAccessDate() {
        return Optional.ofNullable(maxLastAccessDate);
    }

    /**
     * Value object that determines the access type.
     */
    public enum AccessedDataType {
        UNKNOWN("UNKNOWN", "Unknown"), FILE("FILE", "File");

        private final String label;
        private final String displayString;

        AccessedDataType(String labelText, String displayString) {
            this.label = labelText;
            this.displayString = displayString;
        }

        // update toString to serialize to proper string
        @Override
        @JsonValue
        public String toString() {
            // Jackson serializes the constant through this label because of JsonValue, and
            // stringToEnum reads the same label back.
            return this.label;
        }

        public String getDisplayString() {
            return displayString;
        }

        public static AccessedDataType stringToEnum(String s) {
            // Case-insensitive label match, so "file" gives FILE; null or an unmatched string such
            // as "url" falls back to UNKNOWN, since equalsIgnoreCase(null) is false.
            return Arrays.stream(values()).filter(val -> val.label.equalsIgnoreCase(s)).findFirst().orElse(UNKNOWN);
        }
    }

    /**
     *  get whitelisted entry type.
     * @return
     *  entry type list.
     */
    @Override
    public List<WatchlistEntryType> getWhitelistEntryTypes() {
        return goodlistFields;
    }

    /**
     *  get blacklisted entry type.
     * @return
     *  entry type list.
     */
    @Override
    public List<WatchlistEntryType> getBlacklistEntryTypes() {
        return badlistFields;
    }

    /**
     * get whether it can be whitelisted.
     * @return true
     */
    @Override
    public boolean canBeWhitelisted() {
        return true;
    }
}
