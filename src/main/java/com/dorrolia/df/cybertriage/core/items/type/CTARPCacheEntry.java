package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Item to represent ARP cache entry for a remote communication partner.
 */
public class CTARPCacheEntry extends ThreatItemBase implements NetworkConnectionDescriptor {

    /**
     * Entry type eligible for threat intel lookup.
     */
    private final static List<WatchlistEntry.WatchlistEntryType> blacklistFields = Arrays.asList(WatchlistEntry.WatchlistEntryType.IP);

    /**
     * The remote IP address.
     */
    private final String remoteIP;
    /**
     * The Media access address or MAC Address.
     */
    private final String physicalAddress;
    /**
     * Multicast status of the item.
     */
    private MulticastStatus multicastStatus = MulticastStatus.UNKNOWN;
    /**
     * Key for getting the Address item associated with the remote IP address.
     *
     * The key is the object id that uniquely identifies the Address entry.
     */
    private Long remoteHostAddressObjectId = null;

    /**
     * Gets the physical address (mac-address) of the remote host.
     *
     * @return physical address string
     */
    public String getPhysicalAddress() {
        return physicalAddress;
    }

    /**
     * Constructor
     *
     * @param inputMap input parameters and values as map
     */
    public CTARPCacheEntry(
            @Nonnull Map<String, Object> inputMap) {
        super(inputMap);
        // A missing REMOTE_IP becomes "", so getItemName and the details can show an empty
        // address.
        remoteIP = (String) inputMap.getOrDefault(FieldName.REMOTE_IP.toString(), "");
        // Parsed only when the key exists; otherwise the status stays UNKNOWN. This mirrors toMap,
        // which omits UNKNOWN.
        if (inputMap.containsKey(FieldName.IS_MULTICAST_ADDRESS.toString())) {
            multicastStatus = MulticastStatus.fromString(
                    (String) inputMap.getOrDefault(
                            FieldName.IS_MULTICAST_ADDRESS.toString(), ""));
        }
        physicalAddress = (String) inputMap.getOrDefault(
                FieldName.PHYSICAL_ADDRESS.toString(), "");
        {
            if (inputMap.containsKey(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID.toString())) {
                // Reading through Number accepts both Integer and Long values. A key present with
                // a null value throws NullPointerException.
                remoteHostAddressObjectId = ((Number) inputMap.get(
                        FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID.toString()))
                        .longValue();
            }
        }
    }

    @Override
    public Map<String, Object> toMap() {
        // Adds TYPE to the base map so the stored record carries the descriptor kind.
        Map<String, Object> objectMap = super.toMap();
        objectMap.put(FieldName.TYPE.toString(), this.getDescriptorType().toString());
        if (getRemoteIP() != null) {
            objectMap.put(FieldName.REMOTE_IP.toString(), getRemoteIP());
        }
        if (getPhysicalAddress() != null) {
            objectMap.put(FieldName.PHYSICAL_ADDRESS.toString(), getPhysicalAddress());
        }
        // UNKNOWN is not written. On reload the missing key leaves the status at UNKNOWN again.
        if (getMulticastStatus() != MulticastStatus.UNKNOWN) {
            objectMap.put(FieldName.IS_MULTICAST_ADDRESS.toString(), getMulticastStatus().toString());
        }
        // A null id is not written, matching the constructor, which keeps null when the key is
        // absent.
        if (getRemoteHostAddressObjectId() != null) {
            objectMap.put(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID.toString(), getRemoteHostAddressObjectId());
        }
        return objectMap;
    }

    /**
     * IP address is eligible for threat intel lookup.
     *
     * @return list of eligible lookup types.
     */
    @Override
    public List<WatchlistEntry.WatchlistEntryType> getBlacklistEntryTypes() {
        // Returns an unmodifiable copy so callers cannot change the shared static list, which
        // Arrays.asList leaves settable.
        return List.copyOf(blacklistFields);
    }

    /**
     * Return details of the item.
     *
     * @return details
     */
    @Override
    public Map<String, DetailNameValuePair<?>> getThreatItemDetails() {
        Map<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();
        // Entries are displayed in insertion order: header, remote IP, MAC, then footer.
        this.getThreatItemDetailsHeader(detailsMap);
        detailsMap.put("Remote IP", new DetailNameValuePair.Bldr<>("Remote IP",
                remoteIP).bld());
        detailsMap.put("Physical Address (MAC)",
                new DetailNameValuePair.Bldr<>("Physical Address (MAC)",
                        physicalAddress).bld());
        this.getThreatItemDetailsFooter(detailsMap);
        return detailsMap;
    }

    /**
     * Get the category.
     *
     * @return DataTypeName
     */
    @Override
    public DataTypeName getObjectType() {
        return DataTypeName.ARP_CACHE_ENTRY;
    }

    /**
     * Return style class for icon.
     *
     * @return selector string for the network icon item.
     */
    @Override
    public String getStyleClass() {
        return "networkIPIcon";
    }

    /**
     * No time is associated with an ARP cache entry.
     *
     * @return null
     */
    @Override
    public ZonedDateTime getTime() {
        // Callers that sort or format by time must handle null for these items.
        return null;
    }

    /**
     * Returns the remote IP.
     *
     * @return remoteIP
     */
    public String getRemoteIP() {
        return remoteIP;
    }

    /**
     * Remote host identifier.
     *
     * @return the remote IP
     */
    @Override
    public String getRemoteHostIdentifier() {
        return getRemoteIP();
    }

    /**
     * Return the status of the remote IP associated with the network connection
     * item.
     *
     * @return multicast status
     */
    @Override
    public MulticastStatus getMulticastStatus() {
        return multicastStatus;
    }

    @Override
    public void setMulticastStatus(MulticastStatus status) {
        multicastStatus = status;
    }

    /**
     * The descriptor type.
     *
     * @return NwConnDescriptorType.ARP_CACHE_ENTRY
     */
    @Override
    public NwConnDescriptorType getDescriptorType() {
        return NwConnDescriptorType.ARP_CACHE_ENTRY;
    }

    /**
     * The connection state.
     *
     * @return ActiveState.HISTORICAL
     */
    @Override
    public ActiveState getActiveState() {
        // ARP entries are always reported as historical, never as live connections.
        return ActiveState.HISTORICAL;
    }

    @Override
    public void setRemoteHostAddressObjectId(Long remoteHostAddressObjectId) {
        this.remoteHostAddressObjectId = remoteHostAddressObjectId;
    }

    @Override
    public Long getRemoteHostAddressObjectId() {
        return remoteHostAddressObjectId;
    }

    /**
     * The item's name.
     *
     * @return remote IP string.
     */
    @Override
    public String getItemName() {
        return remoteIP;
    }

    @Override
    public ThreatTypeName getThreatItemType() {
        return ThreatTypeName.ARP_NETWORK_CACHE;
    }

}
