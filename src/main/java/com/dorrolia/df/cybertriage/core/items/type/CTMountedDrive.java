/*
 * Models a mounted network share (host plus optional share name) as a user threat item that also
 * acts as a network connection descriptor. One constructor rebuilds it from a database record map
 * and rejects any other descriptor type. The other parses a "//host/share" path and marks the item
 * as inferred. toMap writes back only non-default fields, which the record constructor treats as
 * absent, so a stored record reads back the same. Display name, details, time and timeline events
 * come from the host, the share and the source's last-write timestamp.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Model representation of a mounted network drive (network share).
 */
public class CTMountedDrive extends UserThreatItemBase implements NetworkConnectionDescriptor {
    /**
     * Host name is the only watchlist entry type checked, for both blacklist and whitelist
     * matching.
     */
    private static final List<WatchlistEntry.WatchlistEntryType> blacklistFields = Arrays.asList(WatchlistEntry.WatchlistEntryType.HOSTNAME);
    private static final List<WatchlistEntry.WatchlistEntryType> whitelistFields = Arrays.asList(WatchlistEntry.WatchlistEntryType.HOSTNAME);

    /**
     * Group "host" is the text after the leading "//" up to the next slash; "share" is the
     * following segment. For example, "//srv/data/dir" gives host "srv" and share "data", while
     * "//srv" leaves the share group unmatched.
     */
    private final Pattern shareNamePattern = Pattern.compile("^//(?<host>[^/]*)(/(?<share>[^/]*)(/.*)?)?");
    /**
     * True for items built from a share path, and for database records whose IS_INFERRED value is
     * non-zero.
     */
    private final boolean inferred;

    private String remoteHostName;
    private String shareName;

    /**
     * Stays null until set or read from a record, and toMap writes it only when non-null.
     */
    private Long remoteHostAddressObjectId = null;
    private MulticastStatus multicastStatus = MulticastStatus.UNKNOWN;

    @Override
    public Map<String, DetailNameValuePair<?>> getThreatItemDetails() {
        // A LinkedHashMap keeps insertion order, so the header rows, share name, local user, date
        // and footer rows display in that sequence.
        HashMap<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();
        getThreatItemDetailsHeader(detailsMap);
        detailsMap.put("Network Share Name", new DetailNameValuePair.Bldr<>("Network Share Name", getItemName()).bld());
        detailsMap.put("Local User", new DetailNameValuePair.Bldr<>("Local User", getUserInfo()).labelStyleClassName("userIcon").bld());
        detailsMap.put("Date/Time", new DetailNameValuePair.Bldr<>("Date/Time", Objects.nonNull(getTime()) ? TimestampUtil.formatForDisplay(getTime()) : "Unknown").bld());
        getThreatItemDetailsFooter(detailsMap);
        return detailsMap;
    }

    /**
     * Record constructor to read the fields from DB.
     *
     * @param inputMap
     */
    public CTMountedDrive(@Nonnull Map<String, Object> inputMap) {
        super(inputMap);
        // The TYPE field must resolve to MOUNTED_DRIVE; any other descriptor type throws, so only
        // mounted-drive records can build this class.
        if (NetworkConnectionDescriptor.NwConnDescriptorType
                .fromString((String) inputMap.get(FieldName.TYPE.toString()))
                != NetworkConnectionDescriptor.NwConnDescriptorType.MOUNTED_DRIVE) {
            throw new IllegalArgumentException();
        }
        this.remoteHostName = (String) inputMap.get(FieldName.REMOTE_HOST_NAME.toString());
        this.shareName = (String) inputMap.get(FieldName.REMOTE_SHARE_NAME.toString());

        // When a key is absent, the field keeps its default: UNKNOWN for multicast status, null
        // for the address object id.
        if (inputMap.containsKey(FieldName.IS_MULTICAST_ADDRESS.toString())) {
            multicastStatus = MulticastStatus
                    .fromString((String) inputMap.get(FieldName.IS_MULTICAST_ADDRESS.toString()));
        }

        if (inputMap.containsKey(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID.toString())) {
            remoteHostAddressObjectId = ((Number) inputMap.get(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID.toString()))
                    .longValue();
        }

        // A missing IS_INFERRED defaults to 0, which means false. Casting to Number accepts any
        // numeric type the database returns.
        inferred = ((Number) inputMap.getOrDefault(FieldName.IS_INFERRED.toString(), 0)).intValue() != 0;
    }

    /**
     * Required to get DB record
     *
     * @return
     */
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> objectMap = super.toMap();
        objectMap.put(FieldName.TYPE.toString(), getDescriptorType().toString());

        // The flag is stored only when true, because the record constructor reads a missing key as
        // false.
        if (isInferred()) {
            objectMap.put(FieldName.IS_INFERRED.toString(), isInferred() ? 1 : 0);
        }

        if (getRemoteHostName() != null) {
            objectMap.put(FieldName.REMOTE_HOST_NAME.toString(), getRemoteHostName());
        }

        if (getRemoteShareName() != null) {
            objectMap.put(FieldName.REMOTE_SHARE_NAME.toString(), getRemoteShareName());
        }
        // UNKNOWN is left out for the same reason: a record without the key reads back as UNKNOWN.
        if (getMulticastStatus() != MulticastStatus.UNKNOWN) {
            objectMap.put(FieldName.IS_MULTICAST_ADDRESS.toString(), getMulticastStatus().toString());
        }
        if (getRemoteHostAddressObjectId() != null) {
            objectMap.put(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID.toString(), getRemoteHostAddressObjectId());
        }


        return objectMap;
    }

    /**
     * Constructor to create a mounted drive from a share path of the form //host/share.
     *
     * @param inputMap
     * @param path
     */
    public CTMountedDrive(@Nonnull Map<String, Object> inputMap, String path) {
        super(inputMap);
        Matcher matcher = shareNamePattern.matcher(path);
        // If the path does not begin with "//", nothing matches and host and share stay null. A
        // blank or unmatched group becomes an empty string.
        if (matcher.find()) {
            this.remoteHostName = (StringUtils.isNotBlank(matcher.group("host"))) ? matcher.group("host") : "";
            this.shareName = (StringUtils.isNotBlank(matcher.group("share"))) ? matcher.group("share") : "";
        }
        LOGGER.debug(" >> Path {} , host {} share {}", path, remoteHostName, shareName);
        // Items built from a path start with an empty list of analysis results.
        this.updateAnalysisResults(new ArrayList<>());
        inferred = true;
    }

    public String getRemoteHostName() {
        return remoteHostName;
    }

    public String getRemoteShareName() {
        return shareName;
    }


    public boolean isInferred() {
        return inferred;
    }

    @Override
    public NwConnDescriptorType getDescriptorType() {
        return NwConnDescriptorType.MOUNTED_DRIVE;
    }

    @Override
    public MulticastStatus getMulticastStatus() {
        return multicastStatus;
    }

    @Override
    public void setMulticastStatus(MulticastStatus status) {
        multicastStatus = status;
    }

    @Override
    public String getStyleClass() {
        return "driveShareIcon";
    }

    @Override
    public List<WatchlistEntry.WatchlistEntryType> getBlacklistEntryTypes() {
        // Returns a new unmodifiable copy each call, so callers cannot change the shared static
        // list.
        return List.copyOf(blacklistFields);
    }

    @Override
    public List<WatchlistEntry.WatchlistEntryType> getWhitelistEntryTypes() {
        return whitelistFields;
    }

    @Override
    public String getItemName() {
        // Host "srv" with share "data" gives "//srv/data"; with an empty or null share it gives
        // just "//srv".
        return "//" + remoteHostName + (StringUtils.isNotEmpty(shareName) ? "/" + shareName : "");
    }

    @Override
    public String getSubTypeDesc() {
        if (inferred) {
            return "Network Share";
        }
        return "Mounted Drive";
    }

    @Override
    public DataTypeName getObjectType() {
        return DataTypeName.NW_CONNECTION_DESCRIPTOR;
    }

    @Override
    public ZonedDateTime getTime() {

        // The last-write timestamp is epoch milliseconds and is shown in the user's preferred time
        // zone. With no timestamp this returns null, which the details view shows as "Unknown".
        if (getSourceInfo().getLastWriteTimestamp().isPresent()) {
            Instant ofEpochMilli = Instant.ofEpochMilli(getSourceInfo().getLastWriteTimestamp().get());
            return ZonedDateTime.ofInstant(ofEpochMilli, TimestampUtil.getUserPreferredTimezone());
        }
        return null;
    }

    @Override
    public String getRemoteHostIdentifier() {
        // Lower-casing makes host comparisons ignore case; a null host name stays null.
        return StringUtils.lowerCase(getRemoteHostName());
    }

    @Override
    public void setRemoteHostAddressObjectId(Long objectId) {
        remoteHostAddressObjectId = objectId;
    }

    @Override
    public Long getRemoteHostAddressObjectId() {
        return remoteHostAddressObjectId;
    }

    @Override
    public NetworkConnectionDescriptor.ActiveState getActiveState() {
        // Share records carry no live connection state, so this is always UNKNOWN.
        return NetworkConnectionDescriptor.ActiveState.UNKNOWN;
    }

    @Override
    public ThreatTypeName getThreatItemType() {
        return ThreatTypeName.MOUNTED_DRIVE;
    }

    @Override
    public List<TimelineEvent> getTimelineEvents(int type) {
        List<TimelineEvent> evt = new ArrayList<>();
        // Produces at most one event, at the last-write time. The filter drops an event at or
        // before the Unix epoch, so a timestamp of 0 yields an empty list.
        if (Objects.nonNull(getTime())) {
            evt.add(new TimelineEvent(getTime(), this, "Mounted Point Created", "Network Share"));
            return evt.stream()
                    .filter(e->e.getZonedDateTimeUTC().toEpochSecond() > 0L)
                    .collect(Collectors.toList());
        }
        return Collections.EMPTY_LIST;
    }
}
