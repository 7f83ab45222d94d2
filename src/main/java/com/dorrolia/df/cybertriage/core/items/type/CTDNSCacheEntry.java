/*
 * Holds one DNS cache record as a historical network connection descriptor: a host name, a set of
 * remote IPs parsed from a comma-separated field, an optional address object id and a multicast
 * status. The constructor splits and trims the IP list while keeping the raw text. toMap writes
 * the fields back, with the descriptor type under TYPE. The detail, name and identifier methods
 * format these values for display and matching.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry.WatchlistEntryType;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Information about a DNS Cache Entry
 *
 */
public class CTDNSCacheEntry extends ThreatItemBase
        implements
        NetworkConnectionDescriptor {

    /**
     * BlackListEntry can contain fields of IP and HOSTNAME 
     * WhiteListEntry can contain fields of IP and HOSTNAME 
     */
    
	private final static List<WatchlistEntryType> blacklistFields = Arrays.asList(WatchlistEntryType.IP, WatchlistEntryType.HOSTNAME);
    /**
     * Returned as is by getWhitelistEntryTypes, whereas the blacklist list is handed out as an
     * immutable copy.
     */
    private final static List<WatchlistEntryType> whitelistFields = Arrays.asList(WatchlistEntryType.IP, WatchlistEntryType.HOSTNAME);
    
    /**
     * Trimmed, de-duplicated addresses; being a HashSet, its iteration order is not the input
     * order.
     */
    private Set<String> remoteIP;
    /**
     * The untouched REMOTE_IP text. It is null when the key was absent, and then toMap writes no
     * REMOTE_IP.
     */
    private String remoteIPRaw;
    private String remoteHostName;
    private Long remoteHostAddressObjectId = null;
    private MulticastStatus multicastStatus = MulticastStatus.UNKNOWN;

    /**
     *
     * Hostname or IP should be present.
     * @param inputMap
     */
    public CTDNSCacheEntry(@Nonnull Map<String, Object> inputMap) {
        super(inputMap);
        remoteIP = new HashSet<>();
        if (inputMap.containsKey(FieldName.REMOTE_IP.toString())) {

            remoteIPRaw = (String) inputMap.get(FieldName.REMOTE_IP.toString());

            for (String unTrimmed : remoteIPRaw.split(",")) {
                if (StringUtils.isNotBlank(unTrimmed)) {
                    this.remoteIP.add(unTrimmed.trim());
                }
            }
        }
        if (inputMap.containsKey(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID.toString())) {
            remoteHostAddressObjectId = ((Number) inputMap.get(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID.toString())).longValue();
        }

        this.remoteHostName = (String) inputMap.get(FieldName.REMOTE_HOST_NAME.toString());
        // A missing field reaches MulticastStatus.fromString as an empty string rather than null.
        this.multicastStatus = MulticastStatus.fromString((String) inputMap.getOrDefault(FieldName.IS_MULTICAST_ADDRESS.toString(), ""));
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> objectMap = super.toMap();
        // TYPE always carries the descriptor type's string form, not a value read from the input.
        objectMap.put(FieldName.TYPE.toString(), this.getDescriptorType().toString());

        if (this.remoteIPRaw != null) {

            // The IPs are re-joined with ", " in set order, so the stored text is normalised and
            // may list the addresses in a different order than they were read.
            objectMap.put(FieldName.REMOTE_IP.toString(),
                    getRemoteIP()
                            .stream()
                            .collect(Collectors.joining(", ")));
        }

        if (this.getRemoteHostName() != null) {
            objectMap.put(FieldName.REMOTE_HOST_NAME.toString(), this.getRemoteHostName());
        }
        // An UNKNOWN status is left out of the map, so on a reload the constructor falls back to
        // the empty-string default.
        if (this.getMulticastStatus() != MulticastStatus.UNKNOWN) {
            objectMap.put(FieldName.IS_MULTICAST_ADDRESS.toString(), this.getMulticastStatus().toString());
        }
        if (this.getRemoteHostAddressObjectId() != null) {
            objectMap.put(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID.toString(), this.getRemoteHostAddressObjectId());
        }

        return objectMap;
    }
    
    @Override
    public List<WatchlistEntryType> getBlacklistEntryTypes() {
        return List.copyOf(blacklistFields);
    }
    
    @Override
    public List<WatchlistEntryType> getWhitelistEntryTypes() {
        return whitelistFields;
    }

    @Override
    public Map<String, DetailNameValuePair<?>> getThreatItemDetails() {

        // Header, host name, IP list and footer entries appear in this insertion order.
        Map<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();
        //Update Details with common items on ThreatItemBase
        this.getThreatItemDetailsHeader(detailsMap);

        detailsMap.put("Remote Host Name",
                new DetailNameValuePair.Bldr<>(
                        "Remote Host Name",
                        this.remoteHostName)
                        .bld()
        );
        // The label becomes "Remote IP(s)" when there is more than one address.
        String itemName = "Remote IP" + (remoteIP.size() > 1 ? "(s)" : "");

        // The addresses are shown one per line.
        detailsMap.put(itemName,
                new DetailNameValuePair.Bldr<>(
                        itemName,
                        this.remoteIP.stream().collect(Collectors.joining("\n")))
                        .bld()
        );

        this.getThreatItemDetailsFooter(detailsMap);

        return detailsMap;

    }

    @Override
    public DataTypeName getObjectType() {
        return DataTypeName.DNS_CACHE_ENTRY;
    }

    @Override
    public String getStyleClass() {
        return "networkIPIcon";
    }

    @Override
    public ZonedDateTime getTime() {
        // DNS cache entries carry no timestamp, so callers receive null.
        return null;
    }

    public Set<String> getRemoteIP() {
        // A read-only view over the live set; callers cannot add or remove addresses.
        return Collections.unmodifiableSet(this.remoteIP);
    }

    public String getRemoteHostName() {
        return remoteHostName;
    }

    @Override
    public String getRemoteHostIdentifier() {
        // The host name is lower-cased, so "Host.Example" becomes "host.example". Without a host
        // name the first remote IP is the identifier.
        return this.getRemoteHostName() != null ? this.getRemoteHostName().toLowerCase() : StringUtils.trim(StringUtils.substringBefore(remoteIPRaw, ","));
    }

    @Override
    public void setRemoteHostAddressObjectId(Long remoteHostAddressObjectId) {
        this.remoteHostAddressObjectId = remoteHostAddressObjectId;
    }

    @Override
    public Long getRemoteHostAddressObjectId() {
        return this.remoteHostAddressObjectId;
    }

    @Override
    public MulticastStatus getMulticastStatus() {
        return multicastStatus;
    }

    @Override
    public void setMulticastStatus(MulticastStatus status) {
        this.multicastStatus = status;
    }

    @Override
    public NwConnDescriptorType getDescriptorType() {
        return NwConnDescriptorType.DNS_CACHE_ENTRY;
    }

    @Override
    public ActiveState getActiveState() {
        // Always HISTORICAL, whatever the fields hold.
        return NetworkConnectionDescriptor.ActiveState.HISTORICAL;
    }

    @Override
    public String getItemName() {
        // With host "a.example" and two IPs the result is "Host: a.example, IP(s): x,y", in the
        // set's order; a missing host prints as "null".
        return "Host: " + remoteHostName + ", IP" + (remoteIP.size() > 1 ? "(s)" : "") + ": " + this.remoteIP.stream().collect(Collectors.joining(","));
    }

    @Override
    public ThreatTypeName getThreatItemType() {
        return ThreatTypeName.DNS_CACHE_ENTRY;
    }
}
