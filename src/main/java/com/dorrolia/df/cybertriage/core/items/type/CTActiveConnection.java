/*
 * Models one active network connection as a threat item, built from a field-name map and written
 * back to one by toMap with the same keys. The constructor reads each field with a default and
 * rejects maps whose TYPE is not an active connection. getThreatItemDetails turns the fields into
 * ordered display rows. User and account data come from the owning process. getRelativeDirection
 * compares the local port with the cached listening ports of the same collection, and getItemName
 * uses the result. The remote host address object id and the multicast status stay mutable after
 * construction through their setters.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.items.cache.CachedNWConnDesc;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry;
import com.dorrolia.df.cybertriage.cyberDbManager.ConnectionState;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.dorrolia.df.cybertriage.utils.DataTransferHelper;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds mostly final connection fields. Only time, remoteHostAddressObjectId and multicastStatus
 * are set outside the field initialisers, and only the last two can change after the constructor
 * returns.
 */
public class CTActiveConnection extends UserThreatItemBase implements OwnedByProcess, BoundPortNWDescriptor {

    private static final Logger LOGGER = LoggerFactory.getLogger(CTActiveConnection.class.getName());
    /**
     * entries in the watchlist that match these types can be classified as blacklist.
     */
    private static final List<WatchlistEntry.WatchlistEntryType> blacklistFields = Arrays.asList(
            WatchlistEntry.WatchlistEntryType.IP,
            WatchlistEntry.WatchlistEntryType.HOSTNAME
    );
    /**
     * entries in the watchlist that match these types can be classified as whitelist.
     */
    private static final List<WatchlistEntry.WatchlistEntryType> whitelistFields = Arrays.asList(
            WatchlistEntry.WatchlistEntryType.IP,
            WatchlistEntry.WatchlistEntryType.HOSTNAME
    );
    /**
     * Free-form text read from CONNECTION_TYPE, or an empty string when the map has no such key.
     * Unlike state, it is not parsed into an enum.
     */
    private final String connectionType;
    /**
     * The PID
     */
    private final long pid;
    /**
     * The state of the connection
     */
    private final ConnectionState state;
    /**
     * The local IP Address
     */
    private final String localIP;

    private final String localHostName;

    /**
     * The local port number
     */
    private final long localPort;
    /**
     * The remote IP Address
     */
    private final String remoteIP;

    /**
     * The remote host name
     */
    private final String remoteHostName;
    /**
     * Stays null until the map carries REMOTE_HOST_ADDRESS_OBJECT_ID or the setter supplies a
     * value; toMap leaves the key out while it is null.
     */
    private Long remoteHostAddressObjectId = null;

    /**
     * The remote port number
     */
    private final long remotePort;
    /**
     * The time of the connection
     */
    private ZonedDateTime time;

    /**
     * UNKNOWN is both the default and the value toMap skips, so an item whose status was never set
     * reloads as UNKNOWN.
     */
    private NetworkConnectionDescriptor.MulticastStatus multicastStatus = NetworkConnectionDescriptor.MulticastStatus.UNKNOWN;

    /**
     * Reads every field from inputMap after the base class has taken its own fields from the same
     * map.
     */
    public CTActiveConnection(@Nonnull Map<String, Object> inputMap) {
        super(inputMap);
        // Any TYPE that does not parse to ACTIVE_CONNECTION, including a missing key read as an
        // empty string, ends in IllegalArgumentException before any field is set.
        NetworkConnectionDescriptor.NwConnDescriptorType descType = NetworkConnectionDescriptor.NwConnDescriptorType.fromString(
                (String) inputMap.getOrDefault(FieldName.TYPE.toString(), ""));
        if (descType != NetworkConnectionDescriptor.NwConnDescriptorType.ACTIVE_CONNECTION) {
            throw new IllegalArgumentException();
        }

        connectionType = (String) inputMap.getOrDefault(FieldName.CONNECTION_TYPE.toString(), "");
        // Numeric fields are cast to Number and then widened, so Integer and Long values both
        // work; an absent PID, local port or remote port becomes -999.
        pid = ((Number) inputMap.getOrDefault(FieldName.PID.toString(), -999L)).longValue();
        state = ConnectionState.fromString((String) inputMap.getOrDefault(FieldName.STATE.toString(), ""));
        localIP = (String) inputMap.getOrDefault(FieldName.LOCAL_IP.toString(), "");
        localPort = ((Number) inputMap.getOrDefault(FieldName.LOCAL_PORT.toString(), -999L)).longValue();
        localHostName = (String) inputMap.getOrDefault(FieldName.LOCAL_HOST_NAME.toString(), "");
        remoteIP = (String) inputMap.getOrDefault(FieldName.REMOTE_IP.toString(), "");
        remotePort = ((Number) inputMap.getOrDefault(FieldName.REMOTE_PORT.toString(), -999L)).longValue();
        remoteHostName = (String) inputMap.getOrDefault(FieldName.REMOTE_HOST_NAME.toString(), "");
        // The containsKey guard keeps the UNKNOWN default when the key is absent rather than
        // parsing an empty string.
        if (inputMap.containsKey(FieldName.IS_MULTICAST_ADDRESS.toString())) {
            multicastStatus = NetworkConnectionDescriptor.MulticastStatus.fromString((String) inputMap.getOrDefault(FieldName.IS_MULTICAST_ADDRESS.toString(), ""));
        }
        if (inputMap.containsKey(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID.toString())) {
            // Read only when the key exists; the value must be a Number or the cast fails.
            this.remoteHostAddressObjectId = ((Number) inputMap.get(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID.toString())).longValue();
        }
        // The callback turns an epoch-millisecond number into a UTC ZonedDateTime, for example 0
        // gives 1970-01-01T00:00Z; when it receives null, time stays null.
        DataTransferHelper.mapValue(FieldName.TIME, (epoch) -> {
            if (Objects.nonNull(epoch)) {
                this.time = Instant.ofEpochMilli(((Number) epoch).longValue()).atZone(ZoneId.of("UTC"));
            }
        }, null, inputMap);
    }

    @Override
    public Map<String, Object> toMap() {
        // Starts from the base class map, so base fields are already present and any key written
        // below replaces a base entry of the same name.
        Map<String, Object> objectMap = super.toMap();
        // TYPE comes from getDescriptorType, so a map produced here passes the constructor's type
        // check when reloaded.
        objectMap.put(FieldName.TYPE.toString(), getDescriptorType().toString());
        if (getConnectionType() != null) {
            objectMap.put(FieldName.CONNECTION_TYPE.toString(), getConnectionType());
        }
        // PID and both ports are always written, including the -999 values that stand for absent
        // input, so a round trip keeps them unchanged.
        objectMap.put(FieldName.PID.toString(), getPID());
        if (getState() != null) {
            objectMap.put(FieldName.STATE.toString(), getState().toString());
        }
        if (getLocalIP() != null) {
            objectMap.put(FieldName.LOCAL_IP.toString(), getLocalIP());
        }
        objectMap.put(FieldName.LOCAL_PORT.toString(), getLocalPort());
        if (getLocalHostName() != null) {
            objectMap.put(FieldName.LOCAL_HOST_NAME.toString(), getLocalHostName());
        }
        if (getRemoteIP() != null) {
            objectMap.put(FieldName.REMOTE_IP.toString(), getRemoteIP());
        }
        objectMap.put(FieldName.REMOTE_PORT.toString(), getRemotePort());
        if (getRemoteHostName() != null) {
            objectMap.put(FieldName.REMOTE_HOST_NAME.toString(), getRemoteHostName());
        }
        if (getMulticastStatus() != NetworkConnectionDescriptor.MulticastStatus.UNKNOWN) {
            objectMap.put(FieldName.IS_MULTICAST_ADDRESS.toString(), getMulticastStatus().toString());
        }
        if (getRemoteHostAddressObjectId() != null) {
            objectMap.put(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID.toString(), getRemoteHostAddressObjectId());
        }
        if (Objects.nonNull(time)) {
            // Time is stored as epoch milliseconds, the form the constructor converts back into a
            // UTC ZonedDateTime.
            objectMap.put(FieldName.TIME.toString(), getTime().toInstant().toEpochMilli());
        }
        return objectMap;
    }

    @Override
    public Map<String, DetailNameValuePair<?>> getThreatItemDetails() {
        // LinkedHashMap keeps insertion order, so rows show as header rows, then the fields in the
        // order put below, then footer rows.
        Map<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();

        getThreatItemDetailsHeader(detailsMap);

        detailsMap.put("Type", new DetailNameValuePair.Bldr<String>()
                .labelName("Type")
                .value(connectionType)
                .bld());

        detailsMap.put("State", new DetailNameValuePair.Bldr<ConnectionState>()
                .labelName("State")
                .value(state)
                .bld());

        // Shows the owning process by name or PID, as getProcessNameOrPID returns it.
        detailsMap.put("Process", new DetailNameValuePair.Bldr<String>()
                .labelName("Process")
                .labelStyleClassName("processIcon")
                .value(getProcessNameOrPID())
                .bld()
        );

        detailsMap.put("Local User", new DetailNameValuePair.Bldr<String>()
                .labelName("Local User")
                .labelStyleClassName("userIcon")
                .value(getUserInfo())
                .bld()
        );

        // The formatted time and a timeline link are both built from getTime, which is null when
        // the input map had no TIME value.
        detailsMap.put("Local Time", new DetailNameValuePair.Bldr<String>()
                .labelName("Local Time")
                .value(TimestampUtil.formatForDisplay(getTime()))
                .viewInTimeline(getTime(), this)
                .bld()
        );

        detailsMap.put("Remote IP", new DetailNameValuePair.Bldr<String>()
                .labelName("Remote IP")
                .value(remoteIP)
                .bld());

        detailsMap.put("Remote Host Name", new DetailNameValuePair.Bldr<String>()
                .labelName("Remote Host Name")
                .value(remoteHostName)
                .bld());

        detailsMap.put("Remote Port", new DetailNameValuePair.Bldr<Long>()
                .labelName("Remote Port")
                .labelStyleClassName("portIcon")
                .value(remotePort)
                .bld());

        detailsMap.put("Local IP", new DetailNameValuePair.Bldr<String>()
                .labelName("Local IP")
                .value(localIP)
                .bld());

        detailsMap.put("Local Host Name", new DetailNameValuePair.Bldr<String>()
                .labelName("Local Host Name")
                .value(localHostName)
                .bld());

        detailsMap.put("Local Port", new DetailNameValuePair.Bldr<Long>()
                .labelName("Local Port")
                .labelStyleClassName("portIcon")
                .value(localPort)
                .bld());

        detailsMap.put("Connection State", new DetailNameValuePair.Bldr<ConnectionState>()
                .labelName("Connection State")
                .value(getState())
                .bld());

        getThreatItemDetailsFooter(detailsMap);
        return detailsMap;
    }

    @Override
    public List<WatchlistEntry.WatchlistEntryType> getBlacklistEntryTypes() {
        // List.copyOf returns an unmodifiable copy, so callers cannot change the static list
        // through this result.
        return List.copyOf(blacklistFields);
    }

    @Override
    public List<WatchlistEntry.WatchlistEntryType> getWhitelistEntryTypes() {
        return whitelistFields;
    }

    @Override
    public DataTypeName getObjectType() {
        return DataTypeName.NW_CONNECTION_DESCRIPTOR;
    }

    /**
     * Gets the local host name.
     *
     * @return The local machine's hostname associated with this connection.
     */
    public String getLocalHostName() {
        return localHostName;
    }

    /**
     * Gets the remote host name.
     *
     * @return The remote machine's hostname associated with this connection.
     */
    public String getRemoteHostName() {
        return remoteHostName;
    }

    @Override
    public String getConnectionType() {
        return connectionType;
    }

    @Override
    public long getPID() {
        return pid;
    }

    public ConnectionState getState() {
        return state;
    }

    @Override
    public String getLocalIP() {
        return localIP;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    @Override
    public ZonedDateTime getTime() {
        return time;
    }

    @Override
    public long getLocalPort() {
        return localPort;
    }

    public long getRemotePort() {
        return remotePort;
    }

    @Override
    public String getStyleClass() {
        return "connectionIcon";
    }

    @Override
    public String getUserDomain() {
        // Each user accessor delegates to the owning process, falling back to an empty string, or
        // null for getOsAccountId, when there is none.
        return getProcess().map(UserThreatItemBase::getUserDomain).orElse("");
    }

    @Override
    public String getUserID() {
        return getProcess().map(UserThreatItemBase::getUserID).orElse("");
    }

    @Override
    public String getUserSID() {
        return getProcess().map(UserThreatItemBase::getUserSID).orElse("");
    }

    @Override
    public String getUserInfo() {
        return getProcess().map(UserThreatItemBase::getUserInfo).orElse("");
    }

    @Override
    public Long getOsAccountId() {
        return getProcess().map(UserThreatItemBase::getOsAccountId).orElse(null);
    }

    @Override
    public String getRemoteHostIdentifier() {
        // Lowercasing makes host names that differ only in case yield the same identifier.
        return this.getRemoteHostName().toLowerCase();
    }

    @Override
    public void setRemoteHostAddressObjectId(Long remoteHostAddressObjectId) {
        // Replaces any id read from the input map; the new value is what toMap writes from then
        // on.
        this.remoteHostAddressObjectId = remoteHostAddressObjectId;
    }

    @Override
    public Long getRemoteHostAddressObjectId() {
        return remoteHostAddressObjectId;
    }

    @Override
    public NetworkConnectionDescriptor.MulticastStatus getMulticastStatus() {
        return this.multicastStatus;
    }

    @Override
    public void setMulticastStatus(NetworkConnectionDescriptor.MulticastStatus status) {
        this.multicastStatus = status;
    }

    @Override
    public NetworkConnectionDescriptor.NwConnDescriptorType getDescriptorType() {
        return NetworkConnectionDescriptor.NwConnDescriptorType.ACTIVE_CONNECTION;
    }

    @Override
    public NetworkConnectionDescriptor.ActiveState getActiveState() {
        return NetworkConnectionDescriptor.ActiveState.ACTIVE;
    }

    @Override
    public String toString() {
        return "CTActiveConnection{" + "pid=" + pid + ", state=" + state + ", localIP=" + localIP + ", localHostName=" + localHostName + ", localPort=" + localPort + ", remoteIP=" + remoteIP + ", remoteHostName=" + remoteHostName + ", remotePort=" + remotePort + ", time=" + time + '}';
    }

    @Override
    public String getItemName() {
        return (getRelativeDirection() != RelativeDirection.UNKNOWN ? ((getRelativeDirection() == RelativeDirection.INCOMING ? "From " : "To ")) : "") + (StringUtils.isNotBlank(remoteHostName) ? remoteHostName : remoteIP)
                + ":" + remotePort
                + ", Local Port: " + localPort;
    }

    @Override
    public ThreatTypeName getThreatItemType() {
        return ThreatTypeName.ACTIVE_CONNECTION;
    }

    public RelativeDirection getRelativeDirection() {

        // Incoming if the local port is one of the listening ports, outgoing otherwise
        RelativeDirection dir = RelativeDirection.UNKNOWN;
        // Collects the local ports of every listening-port descriptor cached for this item's
        // collection into a set of Long values, so contains with the long localPort autoboxes and
        // matches by value.
        Set<Long> lports = CachedNWConnDesc.get().getListeningPorts(this.getCollectionId()).stream().map((lp) -> {
            return lp.getLocalPort();
        }).collect(Collectors.toSet());
        // With no listening ports known, the direction stays UNKNOWN. Otherwise, with listening
        // ports {80, 443}, a local port of 443 gives INCOMING and 51234 gives OUTGOING.
        if (!lports.isEmpty()) {
            dir = lports.contains(localPort) ? RelativeDirection.INCOMING : RelativeDirection.OUTGOING;
        }
        return dir;
    }

}
