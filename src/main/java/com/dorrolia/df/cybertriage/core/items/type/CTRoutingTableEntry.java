/*
 * Builds one routing-table row from a map keyed by field names, keeping the remote IP, the next
 * hop, the multicast status and the remote host address object id. toMap writes those values back
 * under the same keys, skipping any still at their defaults. The remote IP also serves as the item
 * name and the remote host identifier and fills the details view, and only IP watchlist entries
 * apply to this item. The remaining getters return fixed values for type, icon, descriptor type
 * and active state.
 */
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
 * Represents a row from the routing table data
 */
public class CTRoutingTableEntry extends ThreatItemBase implements NetworkConnectionDescriptor {

    /**
     * Stays null when the map has no remote IP key; toMap then leaves the key out.
     */
    private String remoteIP;
    /**
     * Null until the map or setRemoteHostAddressObjectId supplies it; toMap writes it only while
     * it is non-null.
     */
    private Long remoteHostAddressObjectId = null;
    /**
     * Defaults to UNKNOWN, which toMap never writes, so only a status read from the map or set
     * later reaches the output map.
     */
    private NetworkConnectionDescriptor.MulticastStatus multicastStatus = NetworkConnectionDescriptor.MulticastStatus.UNKNOWN;

    /**
     * Shared by every instance, so getBlacklistEntryTypes returns an unmodifiable copy rather than
     * this list.
     */
    private static final List<WatchlistEntry.WatchlistEntryType> blacklistFields = Arrays.asList(
            WatchlistEntry.WatchlistEntryType.IP
    );

    private String nextHopAddress;

    public String getNextHopAddress() {
        return nextHopAddress;
    }

    public CTRoutingTableEntry(@Nonnull Map<String, Object> inputMap) {
        super(inputMap);

        // The loop copies only the two string fields and ignores all other keys; a value that is
        // not a String fails the cast with ClassCastException.
        for (String name : inputMap.keySet()) {
            if (name.equals(FieldName.REMOTE_IP.toString())) {
                this.remoteIP = (String) inputMap.get(name);
            } else if (name.equals(FieldName.NEXT_HOP_ADDRESS.toString())) {
                this.nextHopAddress = (String) inputMap.get(name);
            }
        }

        // The raw string goes to MulticastStatus.fromString only when the key is present;
        // otherwise the UNKNOWN default stays.
        if(inputMap.containsKey(FieldName.IS_MULTICAST_ADDRESS.toString())) {
            multicastStatus = NetworkConnectionDescriptor.MulticastStatus.fromString((String)inputMap.get(
                    FieldName.IS_MULTICAST_ADDRESS.toString()));
        }
        if (inputMap.containsKey(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID.toString())) {
            // Any Number subtype is accepted and widened, so an Integer 42 stored in the map
            // becomes 42L.
            this.remoteHostAddressObjectId = ((Number) inputMap.get(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID.toString())).longValue();
        }
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> objectMap = super.toMap();

        // put replaces any TYPE value already in the map from super.toMap, so this type wins.
        objectMap.put(FieldName.TYPE.toString(), this.getDescriptorType().toString());
        if (getRemoteIP() != null) {
            objectMap.put(FieldName.REMOTE_IP.toString(), this.getRemoteIP());
        }

        if (getNextHopAddress() != null) {
            objectMap.put(FieldName.NEXT_HOP_ADDRESS.toString(), this.getNextHopAddress());
        }

        if (getMulticastStatus() != NetworkConnectionDescriptor.MulticastStatus.UNKNOWN) {
            objectMap.put(FieldName.IS_MULTICAST_ADDRESS.toString(), getMulticastStatus().toString());
        }

        if (getRemoteHostAddressObjectId() != null) {
            objectMap.put(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID.toString(), getRemoteHostAddressObjectId());
        }

        return objectMap;
    }

    @Override
    public List<WatchlistEntry.WatchlistEntryType> getBlacklistEntryTypes() {
        // List.copyOf gives an unmodifiable list, so callers cannot change the shared static list.
        return List.copyOf(blacklistFields);
    }

    @Override
    public Map<String, DetailNameValuePair<?>> getThreatItemDetails() {
        Map<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();
        getThreatItemDetailsHeader(detailsMap);

        // The Remote IP and Next Hop Address rows are added even when their values are null,
        // between the shared header and footer rows.
        detailsMap.put("Remote IP", new DetailNameValuePair.Bldr<String>("Remote IP", this.remoteIP).bld());
        detailsMap.put("Next Hop Address", new DetailNameValuePair.Bldr<String>("Next Hop Address", this.nextHopAddress).bld());

        getThreatItemDetailsFooter(detailsMap);

        return detailsMap;
    }

    @Override
    public DataTypeName getObjectType() {
        return DataTypeName.ROUTING_TABLE_ENTRY;
    }

    @Override
    public String getStyleClass() {
        return "networkIPIcon";
    }

    @Override
    public ZonedDateTime getTime() {
        // A routing entry carries no timestamp, so callers get null.
        return null;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    @Override
    public String getRemoteHostIdentifier() {
        return getRemoteIP();
    }

    @Override
    public void setRemoteHostAddressObjectId(Long remoteHostAddressObjectId) {
        this.remoteHostAddressObjectId = remoteHostAddressObjectId;
    }

    @Override
    public Long getRemoteHostAddressObjectId() {
        return remoteHostAddressObjectId;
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
    public NwConnDescriptorType getDescriptorType() {
        return NwConnDescriptorType.ROUTING_TABLE_ENTRY;
    }

    @Override
    public ActiveState getActiveState() {
        // Every routing entry reports HISTORICAL, whatever its data.
        return ActiveState.HISTORICAL;
    }

    @Override
    public String getItemName() {
        return remoteIP;
    }

    @Override
    public ThreatTypeName getThreatItemType() {
        return ThreatTypeName.ROUTING_TABLE_ENTRY;
    }
}
