/*
 * Models a port that a process holds open for incoming traffic, read from a string-keyed field map
 * and written back to one by toMap. The constructor reads the connection type, PID, local IP, host
 * name, port, an optional multicast flag and an epoch-millisecond open time into fields. toMap
 * writes the same FieldName keys back, skipping null values and the UNKNOWN multicast status.
 * getThreatItemDetails lays the fields out as ordered label/value rows between the base class
 * header and footer. User identity comes from the owning process found by getProcess, while the
 * remote-host accessors return an empty string or null and the setter ignores its input.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.dorrolia.df.cybertriage.utils.DataTransferHelper;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.google.common.net.InetAddresses;

import java.net.Inet6Address;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CTListeningPort extends UserThreatItemBase implements 
        OwnedByProcess, BoundPortNWDescriptor {

    private final static Logger LOGGER = LoggerFactory.getLogger(CTListeningPort.class.getName());

    /**
     * Port, IP and host name are the watchlist entry kinds offered for both whitelisting and
     * blacklisting; the getters return List.copyOf copies, which are unmodifiable, so callers
     * cannot alter these shared static lists.
     */
    private static final List<WatchlistEntry.WatchlistEntryType> whitelistFields 
            = Arrays.asList(WatchlistEntry.WatchlistEntryType.PORT,
                    WatchlistEntry.WatchlistEntryType.IP, 
                    WatchlistEntry.WatchlistEntryType.HOSTNAME);
    private static final List<WatchlistEntry.WatchlistEntryType> blacklistFields 
            = Arrays.asList(WatchlistEntry.WatchlistEntryType.PORT,
                    WatchlistEntry.WatchlistEntryType.IP, 
                    WatchlistEntry.WatchlistEntryType.HOSTNAME);
    private final String connectionType;
    private final long pid;
    private final String localIP;
    private final String localHostName;
    private final long localPort;
    
    /**
     * Stays UNKNOWN unless the input map carries the multicast key or setMulticastStatus is
     * called; toMap leaves the key out while UNKNOWN, so a map without it round-trips without it.
     */
    private NetworkConnectionDescriptor.MulticastStatus multicastStatus 
            = NetworkConnectionDescriptor.MulticastStatus.UNKNOWN;
    /**
     * Null when the input has no TIME value; the details view then shows "Unknown" and toMap omits
     * the key.
     */
    private ZonedDateTime time;

    public CTListeningPort(@Nonnull Map<String, Object> inputMap) {
        super(inputMap);
        this.connectionType = (String) inputMap.get(FieldName.CONNECTION_TYPE.toString());
        // PID and port are read as any Number (Integer or Long both work) and widened to long; a
        // missing key gives null here and longValue then throws NullPointerException, so these two
        // keys are required.
        this.pid = ((Number) inputMap.get(FieldName.PID.toString())).longValue();
        this.localIP = (String) inputMap.get(FieldName.LOCAL_IP.toString());
        this.localPort = ((Number) inputMap.get(FieldName.LOCAL_PORT.toString())).longValue();
        this.localHostName = (String) inputMap.get(FieldName.LOCAL_HOST_NAME.toString());
        if (inputMap.containsKey(FieldName.IS_MULTICAST_ADDRESS.toString())) {
            this.multicastStatus = NetworkConnectionDescriptor.MulticastStatus.fromString(
                    (String) inputMap.get(FieldName.IS_MULTICAST_ADDRESS.toString()));
        }
        // The consumer turns epoch milliseconds into a UTC ZonedDateTime, e.g. 0 becomes
        // 1970-01-01T00:00Z; a null value leaves time null.
        DataTransferHelper.mapValue(FieldName.TIME,
                (epoch) -> {
                    if (Objects.nonNull(epoch)) {
                        this.time = Instant.ofEpochMilli(((Number) epoch).longValue())
                                .atZone(ZoneId.of("UTC"));
                    }
                },
                null, //error handler
                inputMap
        );
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> objectMap = super.toMap();
        // The descriptor type is always LISTENING_PORT, so every serialized map is tagged that way
        // whatever the input held under TYPE.
        objectMap.put(FieldName.TYPE.toString(), getDescriptorType().toString());
        if (getConnectionType() != null) {
            objectMap.put(FieldName.CONNECTION_TYPE.toString(), getConnectionType());
        }
        if (getLocalIP() != null) {
            objectMap.put(FieldName.LOCAL_IP.toString(), getLocalIP());
        }
        if (getLocalHostName() != null) {
            objectMap.put(FieldName.LOCAL_HOST_NAME.toString(), getLocalHostName());
        }
        if (getTime() != null) {
            // Converting back to epoch milliseconds undoes the constructor's conversion, so the
            // instant survives a round trip even though the zone is dropped.
            objectMap.put(FieldName.TIME.toString(), getTime().toInstant().toEpochMilli());
        }
        if (getMulticastStatus() != NetworkConnectionDescriptor.MulticastStatus.UNKNOWN) {
            objectMap.put(FieldName.IS_MULTICAST_ADDRESS.toString(), 
                    getMulticastStatus().toString());
        }
        // primitive long shouldn't be null so no check for null
        objectMap.put(FieldName.LOCAL_PORT.toString(),getLocalPort());
	objectMap.put(FieldName.PID.toString(),getPID());
        // a listening port has no remote host
        objectMap.put(FieldName.REMOTE_HOST_NAME.toString(), "");
        return objectMap;
    }

    @Override
    public Map<String, DetailNameValuePair<?>> getThreatItemDetails() {
        Map<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();

        getThreatItemDetailsHeader(detailsMap);

        detailsMap.put("Type", new DetailNameValuePair.Bldr<>()
                .labelName("Type")
                .value(connectionType)
                .bld());

        detailsMap.put("State", new DetailNameValuePair.Bldr<>()
                .labelName("State")
                .value(connectionType.equalsIgnoreCase("TCP") ? "Listening":"Open")
                .bld());

        detailsMap.put("Process", new DetailNameValuePair.Bldr<>()
                .labelName("Process")
                .labelStyleClassName("processIcon")
                .value(getProcessNameAndPID())
                .bld());

        detailsMap.put("Local IP", new DetailNameValuePair.Bldr<>()
                .labelName("Local IP")
                .value(localIP)
                .bld());
      
        detailsMap.put("Local Host Name", new DetailNameValuePair.Bldr<>()
                .labelName("Local Host Name")
                .value(localHostName)
                .bld());

        detailsMap.put("Local Port", new DetailNameValuePair.Bldr<>()
                .labelName("Local Port")
                .labelStyleClassName("portIcon")
                .value(localPort)
                .bld());

        // A null time shows "Unknown"; otherwise TimestampUtil formats it, with true passed as its
        // second argument.
        detailsMap.put("Port Opened", new DetailNameValuePair.Bldr<>()
                .labelName("Port Opened")
                .value(Objects.isNull(time) ? "Unknown" : TimestampUtil.formatForDisplay(time, true))
                .viewInTimeline(time, this)
                .bld());
        
        getThreatItemDetailsFooter(detailsMap);

        return detailsMap;
    }
    
    @Override
    public boolean canBeWhitelisted() 
    {
        return true;    
    }
    
    
    @Override
    public List<WatchlistEntry.WatchlistEntryType> getWhitelistEntryTypes () 
    {
        return List.copyOf(whitelistFields);
    }
    

    @Override
    public List<WatchlistEntry.WatchlistEntryType> getBlacklistEntryTypes () 
    {
        return List.copyOf(blacklistFields);
    }    
    
    @Override
    public DataTypeName getObjectType() {
        return DataTypeName.NW_CONNECTION_DESCRIPTOR;
    }

    public String getLocalHostName() {
        return localHostName;
    }

    /**
     * @return the connectionType
     */
    @Override
    public String getConnectionType() {
        return connectionType;
    }

    /**
     * @return the pid
     */
    @Override
    public long getPID() {
        return pid;
    }

    /**
     * @return the localIP
     */
    @Override
    public String getLocalIP() {
        return localIP;
    }

    @Override
    public ZonedDateTime getTime() {
        return time;
    }

    /**
     * @return the localPort
     */
    @Override
    public long getLocalPort() {
        return localPort;
    }
    
    @Override
    public String getStyleClass() {
        return "portIcon";
    }

    /**
     * The four user accessors delegate to the owning process and fall back to an empty string when
     * getProcess finds none.
     */
    @Override
    public String getUserDomain() {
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
    public NetworkConnectionDescriptor.NwConnDescriptorType getDescriptorType() {
        return NetworkConnectionDescriptor.NwConnDescriptorType.LISTENING_PORT;
    }

    /**
     * @return the multicast status
     */
    @Override
    public NetworkConnectionDescriptor.MulticastStatus getMulticastStatus() {
        return multicastStatus;
    }

    @Override
    public void setMulticastStatus(NetworkConnectionDescriptor.MulticastStatus status) 
    {
        this.multicastStatus = status;
    }

    @Override
    public NetworkConnectionDescriptor.ActiveState getActiveState() {
        // A listening port is always reported as ACTIVE; no field affects this.
        return NetworkConnectionDescriptor.ActiveState.ACTIVE;
    }

    @Override
    public String getRemoteHostIdentifier() {
        return "";
    }

    @Override
    public void setRemoteHostAddressObjectId(Long remoteHostAddressObjectId) {
        // no remote host for listening port 
    }
    
    @Override
    public Long getRemoteHostAddressObjectId() {
        // no remote host for listening port
        return null;
    }

    @Override
    public String toString() {
        return "CTListeningPort{" + "connectionType=" + connectionType 
                + ", pid=" + pid + ", localIP=" + localIP + ", localPort=" + localPort 
                + ", localHostName=" + localHostName + ", time=" + time + '}';
    }

    public boolean isIPV6() {
        return StringUtils.isNotBlank(localIP) ? 
                (InetAddresses.forString(localIP) instanceof Inet6Address) : false;
    }

    @Override
    public String getItemName() {
        // The protocol prefix is upper-cased whatever the stored case, e.g. type "tcp" with port
        // 445 gives "TCP 445", and an unrecognized type gives just "445"; connectionType must be
        // non-null here.
        if (connectionType.equalsIgnoreCase("UDP")) {
            return "UDP " + localPort;
        } else if (connectionType.equalsIgnoreCase("TCP")) {
            return "TCP " + localPort;
        } else  {
            return Long.toString(localPort);
        }
    }
    
    @Override
    public ThreatTypeName getThreatItemType() {
        return ThreatTypeName.LISTENING_PORT;
    }
}
