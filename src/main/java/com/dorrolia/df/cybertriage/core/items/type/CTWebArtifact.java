/*
 * Models one browser artifact record (history entry, cookie, download, bookmark or search) read
 * from a field map, and exposes it both as a threat item and as a network connection descriptor.
 * The constructor turns map values (enum names, text visit counts, epoch-millisecond dates, nested
 * history records) into typed fields. toMap writes the non-empty ones back under the same keys,
 * with dates converted back to epoch milliseconds. The typed fields then drive the details panel,
 * the URL-based watchlist lookups and the descriptor getters, while the nested enums translate raw
 * browser codes and names into VisitType and ArtifactType values.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry.WatchlistEntryType;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.dorrolia.df.cybertriage.utils.DataTransferHelper;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class instantiated for items of Threat Type "Web artifact" inherits from
 * {@link ThreatItem} Implements #FileCorrelatedThreat interface to have list of
 * file check in it.
 *
 */
public class CTWebArtifact extends UserThreatItemBase implements FileCorrelatedThreat, NetworkConnectionDescriptor {

    /**
     * Also used by the static fromName methods of the nested enums to log unknown names.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CTWebArtifact.class.getName());
    private ArtifactType artifactType;
    private VisitType visitType;
    private String url;
    private String refURL;
    private String remoteHostIdentifier;
    /**
     * The only descriptor field with a setter, so it can be filled after construction and is then
     * included by toMap.
     */
    private Long remoteHostAddressObjectId = null;

    private String title;
    private long visitCount;
    /**
     * Held in the UTC zone; null when the map has no usable access date, and getTime passes that
     * null on unchanged.
     */
    private ZonedDateTime accessDate; // last access date;
    private ZonedDateTime createDate; // creation date
    /**
     * Stays null when the constructor's history callback does not run; otherwise holds one History
     * per nested record.
     */
    private List<History> history;
    private String path;
    private String query;

    /**
     * Web artifact item is constructed from a map of strings to objects. This is
     * the format used for the data result sets.
     *
     * @param inputMap Map of String keys and Object values representing columns and
     *                 rows of the CTWebArtifact objects.
     */
    public CTWebArtifact(@Nonnull Map<String, Object> inputMap) {
        super(inputMap);
        if (inputMap.containsKey(FieldName.TYPE.toString())) {
            // Enum names are matched exactly; an unrecognized name is logged and stored as
            // UNKNOWN, while a missing key leaves the type null.
            this.artifactType = ArtifactType.fromName((String) inputMap.get(FieldName.TYPE.toString()));
        }
        if (inputMap.containsKey(FieldName.VISIT_TYPE.toString())) {
            this.visitType = VisitType.fromName((String) inputMap.get(FieldName.VISIT_TYPE.toString()));
        }
        this.url = (String) inputMap.get(FieldName.URL.toString());
        this.refURL = (String) inputMap.get(FieldName.REF_URL.toString());
        this.title = (String) inputMap.get(FieldName.TITLE.toString());
        this.path = (String) inputMap.get(FieldName.PATH.toString());
        this.remoteHostIdentifier = (String) inputMap.get(FieldName.REMOTE_HOST_NAME.toString());

        if(inputMap.containsKey(FieldName.QUERY.toString())) {
            this.query = (String) inputMap.get(FieldName.QUERY.toString());
        }

        // Visit counts stored as text are parsed and written back into the caller's map as an
        // Integer, so construction changes that map, and a non-numeric string throws
        // NumberFormatException. Example: "12" becomes 12 and visitCount becomes 12; a missing key
        // gives 0.
        if (inputMap.getOrDefault(FieldName.VISIT_COUNT.toString(), 0) instanceof String) {
            inputMap.put(FieldName.VISIT_COUNT.toString(), Integer.valueOf((String) inputMap.getOrDefault(FieldName.VISIT_COUNT.toString(), 0)));
        }
        visitCount = ((Number) inputMap.getOrDefault(FieldName.VISIT_COUNT.toString(), 0)).longValue();
        DataTransferHelper.addLongFieldToMap(inputMap, FieldName.ACCESS_DATE);
        // The callback casts the value to Long and converts those epoch milliseconds to a UTC
        // ZonedDateTime, assigning it only for a non-null value; for example 86400000 becomes
        // 1970-01-02T00:00Z.
        DataTransferHelper.mapValue(FieldName.ACCESS_DATE, epocMilli -> {
            if (Objects.nonNull(epocMilli)) {
                this.accessDate = Instant.ofEpochMilli((Long) epocMilli).atZone(ZoneId.of("UTC"));
            }
        }, null, inputMap);
        DataTransferHelper.addLongFieldToMap(inputMap, FieldName.CREATE_DATE);
        // Same conversion for the creation date; a value of 0 gives the epoch instant, which the
        // details view later shows as an unknown first access.
        DataTransferHelper.mapValue(FieldName.CREATE_DATE, epocMilli -> {
            if (Objects.nonNull(epocMilli)) {
                this.createDate = Instant.ofEpochMilli((Long)epocMilli).atZone(ZoneId.of("UTC"));
            }

        }, null, inputMap);

        if (inputMap.containsKey(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID.toString())) {
            // Accepts any Number and widens it to long; a present key holding a non-number throws
            // ClassCastException.
            remoteHostAddressObjectId = ((Number) inputMap.get(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID.toString())).longValue();
        }

        // Each element of the HISTORY value is treated as a field map and wrapped in a History;
        // because History is an inner class, every record keeps a reference to this artifact. The
        // list is created fresh inside the callback.
        DataTransferHelper.mapValue(FieldName.HISTORY, records -> {
            this.history = new ArrayList<History>();
            for (Map<String, Object> record : (Iterable<Map<String, Object>>) records) {
                this.history.add(new History(record));
            }
        }, Collections.EMPTY_LIST, inputMap);
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> objectMap = super.toMap();

        if (this.getArtifactType() != null) {
            // Written with name(), the exact form that ArtifactType.fromName and
            // VisitType.fromName expect, so a round trip through the constructor restores the same
            // constants.
            objectMap.put(FieldName.TYPE.toString(), this.getArtifactType().name());
        }

        if (this.getVisitType() != null) {
            objectMap.put(FieldName.VISIT_TYPE.toString(), this.getVisitType().name());
        }

        if (this.getURL() != null) {
            objectMap.put(FieldName.URL.toString(), this.getURL());
        }
        // getTitle maps null to "", and blank titles are skipped, so a null or whitespace-only
        // title is absent from the map.
        if (StringUtils.isNotBlank(this.getTitle())) {
            objectMap.put(FieldName.TITLE.toString(), this.getTitle());
        }
        if (this.getRefURL() != null) {
            objectMap.put(FieldName.REF_URL.toString(), this.getRefURL());
        }
        if (this.getRemoteHostIdentifier() != null) {
            objectMap.put(FieldName.REMOTE_HOST_NAME.toString(), this.getRemoteHostIdentifier());
        }

        if (this.getTime() != null) {
            // Dates go back as epoch milliseconds, the same unit the constructor reads, so the
            // instant survives a round trip unchanged.
            objectMap.put(FieldName.ACCESS_DATE.toString(), this.getTime().toInstant().toEpochMilli());
        }
        if (this.getCreatedTime() != null) {
            objectMap.put(FieldName.CREATE_DATE.toString(), this.getCreatedTime().toInstant().toEpochMilli());
        }
        // A zero count is omitted, and the constructor's default of 0 restores it when the map is
        // read again.
        if (this.getVisitCount() > 0) {
            objectMap.put(FieldName.VISIT_COUNT.toString(), this.getVisitCount());
        }
        if (this.getPath() != null) {
            objectMap.put(FieldName.PATH.toString(), this.getPath());
        }
        if (this.getQuery() != null) {
            objectMap.put(FieldName.QUERY.toString(), this.getQuery());
        }
        if (this.getRemoteHostAddressObjectId() != null) {
            objectMap.put(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID.toString(), this.getRemoteHostAddressObjectId());
        }

        return objectMap;
    }

    /**
     * Gets the title.
     *
     * @return the title
     */
    public String getTitle() {
        // Null becomes "" so callers can pass the title to isNotBlank or display it directly.
        return Objects.nonNull(this.title) ? this.title : "";
    }

    /**
     * Gets the url.
     *
     * @return the url
     */
    public String getURL() {
        return this.url;
    }

    /**
     * Gets the ref url.
     *
     * @return String: refURL
     */
    public String getRefURL() {
        return this.refURL;
    }

    /**
     * Gets the visit count.
     *
     * @return the visit count
     */
    public long getVisitCount() {
        return this.visitCount;
    }

    public String getQuery() {
        return query;
    }

    @Override
    public Map<String, DetailNameValuePair<?>> getThreatItemDetails() {
        Map<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();
        getThreatItemDetailsHeader(detailsMap);

        // Type is always listed, using the capitalized artifact type name from getSubTypeDesc.
        detailsMap.put("Type",
                new DetailNameValuePair.Bldr<String>()
                        .labelName("Type")
                        .value(this.getSubTypeDesc())
                        .bld());

        if (StringUtils.isNotBlank(this.getTitle())) {
            detailsMap.put("Title",
                    new DetailNameValuePair.Bldr<String>()
                            .labelName("Title")
                            .value(this.getTitle())
                            .bld());
        }
        if (Objects.nonNull(this.getVisitType())) {
            detailsMap.put("Visit Type",
                    new DetailNameValuePair.Bldr<String>()
                            .labelName("Visit Type")
                            .value(this.getVisitType().getDescription())
                            .bld());
        }


        // Only DOWNLOAD artifacts get this row; the link is the fixed prefix followed by the path,
        // and an absent path leaves just the prefix because getPath returns "".
        if (this.artifactType == ArtifactType.DOWNLOAD) {
            detailsMap.put("Download File Path",
                    new DetailNameValuePair.Bldr<String>()
                            .labelName("Download File Path")
                            .value(this.getPath())
                            .linkURL("fileTab://fileDetailsTab://" + this.getPath())
                            .bld());
        }

        // Only SEARCH artifacts show the query, which is null if the map had no QUERY key.
        if (this.artifactType == ArtifactType.SEARCH) {
            detailsMap.put("Search Query",
                    new DetailNameValuePair.Bldr<String>()
                            .labelName("Search Query")
                            .value(this.getQuery())
                            .bld());
        }

        // Last Access is always added, and it also carries a timeline reference to the same time.
        detailsMap.put("Last Access",
                new DetailNameValuePair.Bldr<String>()
                        .labelName("Last Access")
                        .value(TimestampUtil.formatForDisplay(this.getTime()))
                        .viewInTimeline(this.getTime(), this)
                        .bld());
        // A missing creation date, or one equal to the epoch instant at offset UTC, is shown as
        // "Unknown" with no timeline link. Because createDate is built in the UTC zone, its offset
        // is Z, so a stored 0 matches; for example a CREATE_DATE of 0 gives "Unknown", while 1000
        // gives a formatted time.
        if (Objects.isNull(this.getCreatedTime())
                || this.getCreatedTime().toOffsetDateTime().equals(OffsetDateTime.from(new Date(0L).toInstant().atZone(ZoneOffset.UTC)))) {
            detailsMap.put("First Access",
                    new DetailNameValuePair.Bldr<String>()
                            .labelName("First Access")
                            .value("Unknown")
                            .bld());
        } else {
            detailsMap.put("First Access",
                new DetailNameValuePair.Bldr<String>()
                        .labelName("First Access")
                        .value(TimestampUtil.formatForDisplay(this.getCreatedTime()))
                        .viewInTimeline(this.getCreatedTime(), this)
                        .bld());
        }
        getThreatItemDetailsFooter(detailsMap);

        return detailsMap;
    }


    /*
     * (non-Javadoc)
     *
     * @see
     * com.dorrolia.df.cybertriage.core.items.type.ThreatItem#getStyleClass
     * ()
     */
    @Override
    public String getStyleClass() {
        return "wwwIcon";
    }

    @Override
    public DataTypeName getObjectType() {
        return DataTypeName.WEB_ARTIFACT;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dorrolia.df.cybertriage.core.items.type.NetworkConnectionDescriptor
     * #getTime()
     */
    @Override
    public ZonedDateTime getTime() {
        // Returns the last access date, which is null if the map had none.
        return accessDate;
    }

    /**
     * Gets the creation time.
     *
     * @return the creation time
     */
    public ZonedDateTime getCreatedTime() {
        return createDate;
    }


    /*
     * (non-Javadoc)
     *
     * @see
     * com.dorrolia.df.cybertriage.core.items.type.NetworkConnectionDescriptor
     * #getRemoteHostIdentifier()
     */
    @Override
    public String getRemoteHostIdentifier() {
        return remoteHostIdentifier;
    }

    @Override
    public void setRemoteHostAddressObjectId(Long remoteHostAddressObjectId) {
        // Replaces whatever value the constructor read from REMOTE_HOST_ADDRESS_OBJECT_ID.
        this.remoteHostAddressObjectId = remoteHostAddressObjectId;
    }

    @Override
    public Long getRemoteHostAddressObjectId() {
        return this.remoteHostAddressObjectId;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dorrolia.df.cybertriage.core.items.type.NetworkConnectionDescriptor
     * #getDescriptorType()
     */
    @Override
    public NwConnDescriptorType getDescriptorType() {
        return NwConnDescriptorType.WEB_ARTIFACT;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dorrolia.df.cybertriage.core.items.type.NetworkConnectionDescriptor
     * #getMulticastStatus()
     */
    @Override
    public MulticastStatus getMulticastStatus() {
        // Web artifacts are never reported as multicast; setMulticastStatus ignores its input, so
        // this stays constant.
        return MulticastStatus.NOT_MULTICAST;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dorrolia.df.cybertriage.core.items.type.NetworkConnectionDescriptor
     * #setMulticastStatus(com.dorrolia.df.cybertriage.core.items.
     * type.NetworkConnectionDescriptor.MulticastStatus)
     */
    @Override
    public void setMulticastStatus(MulticastStatus status) {
        // DO NOTHING since multicast status is not applicable.
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dorrolia.df.cybertriage.core.items.type.NetworkConnectionDescriptor
     * #getActiveState()
     */
    @Override
    public ActiveState getActiveState() {
        // return HISTORICAL as active state.
        return ActiveState.HISTORICAL;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dorrolia.df.cybertriage.core.items.type.FileCorrelatedThreat#getPath(
     * )
     */
    @Override
    public String getPath() {
        // Null path becomes "", unlike getItemName, which returns the raw URL and may be null.
        return Objects.nonNull(this.path) ? this.path : "";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dorrolia.df.cybertriage.core.items.type.ThreatItem#isRun()
     */
    @Override
    public boolean isRun() {
        // Boolean.FALSE auto-unboxes to false.
        return Boolean.FALSE;
    }

    /**
     * Artifact type
     *
     * @return ArtifactType
     */
    public ArtifactType getArtifactType() {
        return artifactType;
    }

    /* (non-Javadoc)
     * @see com.dorrolia.df.cybertriage.core.items.type.ThreatItem#getSubTypeDesc()
     */
    @Override
    public String getSubTypeDesc() {
        // Lowercases and then capitalizes the constant name: for example DOWNLOAD becomes
        // "Download" and UNKNOWN becomes "Unknown".
        return StringUtils.capitalize(this.artifactType.toString().toLowerCase());
    }

    /**
     * Visit type
     *
     * @return VisitType
     */
    public VisitType getVisitType() {
        return visitType;
    }

    /* (non-Javadoc)
     * @see com.dorrolia.df.cybertriage.core.items.type.ThreatItem#getThreatItemType()
     */
    @Override
    public ThreatTypeName getThreatItemType() {
        return ThreatTypeName.WEB_ARTIFACTS;
    }

    /**
     * Represents the Web History information
     *
     */
    public class History {

        /**
         * Stays null when the record's access date text cannot be parsed.
         */
        private ZonedDateTime time;
        private String refURL;

        /**
         * History record is constructed from a map of strings to objects. This is the
         * format used for the data result sets.
         *
         * @param map Map of String keys and Object values representing columns and
         *            rows of the History record objects.
         */
        public History(Map<String, Object> map) {
            this.refURL = (String) map.get(FieldName.REF_URL.toString());
            // A string date is parsed as epoch milliseconds, and a non-numeric string leaves time
            // null; any other value must be a Number. For example "1500" gives
            // 1970-01-01T00:00:01.500Z.
            Object accessDtObj = map.get(FieldName.ACCESS_DATE.toString());
            Long epochMilli;
            if (accessDtObj instanceof String) {
               try {
                   epochMilli = Long.valueOf((String) accessDtObj);
               } catch (NumberFormatException e) {
                   epochMilli = null;
               }
            } else {
               epochMilli = ((Number) accessDtObj).longValue();
            }

            if (Objects.nonNull(epochMilli)) {
                this.time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochMilli), ZoneId.of("UTC"));
            }
        }

        /**
         * Gets the time.
         *
         * @return ZonedDateTime: time
         */
        public ZonedDateTime getTime() {
            return time;
        }

        /**
         * Gets the ref url.
         *
         * @return String: refURL
         */
        public String getRefURL() {
            return refURL;
        }

    }


    /**
     * Represents the Type of Web Artifact
     *
     */
    public enum ArtifactType {
        /**
         * fromName relies on these exact names, which toMap writes with name().
         */
        HISTORY, COOKIE, DOWNLOAD, BOOKMARK, SEARCH, UNKNOWN;

        public static ArtifactType fromName(String name) {
            try {
                return valueOf(name);
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Unknown ArtifactType: {}", name);
                return UNKNOWN;
            }
        }
    }

    /**
     * Types of visits
     *
     */
    public enum VisitType {
        /**
         * Declaration order matters: getFireFoxVisitType indexes values() by position, so indexes
         * 1 to 6 map to LINK through TEMPORARY_REDIRECT, and reordering or inserting constants
         * before TEMPORARY_REDIRECT changes that mapping.
         */
        UNKNOWN("Unknown"),
        LINK("User followed link"),
        TYPED("User typed/allowed the autocomplete feature to complete the URL"),
        BOOKMARK("User clicked on an existing bookmark"),
        EMBEDDED_URL("Embedded URL"),
        PERMANENT_REDIRECT("A permanent redirect"),
        TEMPORARY_REDIRECT("A temporary redirect"),
        AUTO_SUBFRAME("Subframe navigation, content automatically loaded. Eg Ads within a frame"),
        MANUAL_SUBFRAME("Explicitly requested by sub frame content by the user"),
        GENERATED("URL from Keyworkd etc."),
        AUTO_TOPLEVEL("Command line or is the start page"),
        FORM_SUBMIT("User filled out values in a form and submitted it"),
        RELOAD("The user reloaded the page"),
        KEYWORD ("The URL was generated from a replaceable keyword");

        private String description;

        private VisitType(String description) {
            this.description = description;
        }

        /**
         * Gets the description.
         *
         * @return the description
         */
        public String getDescription() {
            return description;
        }

        /**
         * Get Firefox visit type.
         *
         * @param val int
         * @return VisitType
         */
        public static VisitType getFireFoxVisitType(int val) {
            // Inputs 1 to 6 select by ordinal, for example 1 gives LINK and 4 gives EMBEDDED_URL;
            // 0, negatives and values above 6 give UNKNOWN, which also keeps the array index in
            // range.
            return (val > 0 && val <= 6) ? VisitType.values()[val] : VisitType.UNKNOWN;
        }

        /**
         * Get IE visit type.
         *
         * @return VisitType
         */
        public static VisitType getIEVisitType() {
            // Takes no input, so every IE visit is reported as a followed link.
            return LINK;
        }

        /**
         * Get Chrome visit type.
         *
         * @param val int
         * @return VisitType
         */
        public static VisitType getChromeVisitType(int val) {
            // only the low byte holds the core transition type
            switch (val & 0xff) {
                // Higher bits are ignored by the mask: 0x30000001 & 0xff is 1, giving TYPED, and
                // 0x109 & 0xff is 9, giving KEYWORD. Codes 9 and 10 both map to KEYWORD, and 11 to
                // 255 fall to UNKNOWN.
                case 0:
                    return LINK;
                case 1:
                    return TYPED;
                case 2:
                    return BOOKMARK;
                case 3:
                    return AUTO_SUBFRAME;
                case 4:
                    return MANUAL_SUBFRAME;
                case 5:
                    return GENERATED;
                case 6:
                    return AUTO_TOPLEVEL;
                case 7:
                    return FORM_SUBMIT;
                case 8:
                    return RELOAD;
                case 9:
                case 10:
                    return KEYWORD;
                default:
                    return UNKNOWN;
            }
        }

        public static VisitType fromName(String name) {
            try {
                // Same exact, case-sensitive lookup as ArtifactType.fromName; an unknown name is
                // logged and gives UNKNOWN.
                return valueOf(name);
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Unknown VisitType: {}", name);
                return VisitType.UNKNOWN;
            }
        }
    }

    /**
     * Built once per class; the getters hand out List.copyOf copies, which are unmodifiable, so
     * callers cannot change these lists through them.
     */
    private static final List<WatchlistEntryType> blacklistFields =
            Arrays.asList(WatchlistEntryType.URL);
    private static final List<WatchlistEntryType> whitelistFields =
            Arrays.asList(WatchlistEntryType.URL);

    /**
     * get blacklisted entry type.
     * @return
     * entry type list.
     */
    @Override
    public List<WatchlistEntryType> getBlacklistEntryTypes() {
        return List.copyOf(blacklistFields);
    }

    /**
     * get whether it can be blacklisted.
     * @return true
     */
    @Override
    public boolean canBeBlacklisted() {
        return true;
    }

    /**
     * get whitelisted entry type.
     * @return
     * entry type list.
     */
    @Override
    public List<WatchlistEntryType> getWhitelistEntryTypes() {
        return List.copyOf(whitelistFields);
    }

    /**
     * get whether it can be whitelisted.
     * @return true
     */
    @Override
    public boolean canBeWhitelisted() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.dorrolia.df.cybertriage.core.items.type.ThreatItem#getItemName()
     */
    @Override
    public String getItemName() {
        // May be null when the map had no URL key, since the constructor stores the raw value.
        return this.url;
    }
}
