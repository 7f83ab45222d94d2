package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * Interface for threat items that describe (local or remote) network
 * connections.
 *
 */
public interface NetworkConnectionDescriptor extends ThreatItem {

    /**
     * fromString matches the status string ignoring case. A null or unknown string gives UNKNOWN.
     */
    public static enum MulticastStatus {
        MULTICAST("multicast"),
        NOT_MULTICAST("notMulticast"), // For DNS entries that resolve to regular IP addresses, setting it explicitly to false.
        UNKNOWN("unknown");

        final private String status;

        MulticastStatus(String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return status;
        }

        public static MulticastStatus fromString(String s) {
            return Stream.of(MulticastStatus.values())
                    .filter(t -> t.toString().equalsIgnoreCase(s))
                    .findFirst()
                    .orElse(MulticastStatus.UNKNOWN);
        }
    }

    public static enum ActiveState {
        ACTIVE, // Active connections
        HISTORICAL, // Indicates past activity
        UNKNOWN
    }

    /**
     * Enumeration of the types of Descriptors that this interface represents.
     */
    static enum NwConnDescriptorType {
        /**
         * jsonName is the stored type name. Unlike MulticastStatus, fromString throws on an
         * unknown name instead of defaulting.
         */
        LISTENING_PORT("listeningPort"),
        MOUNTED_DRIVE("mountedDrive"),
        ACTIVE_CONNECTION("activeNetworkConnection"),
        DNS_CACHE_ENTRY("dnsCacheEntry"),
        ARP_CACHE_ENTRY("arpCacheEntry"),
        ROUTING_TABLE_ENTRY("routingTableEntry"),
        @Deprecated(since = "3.4.0")
        RDP_EVENT("rdpEvent"),
        @Deprecated(since = "3.4.0")
        NETWORK_LOGIN("networkLogin"),
        @Deprecated(since = "3.4.0")
        LOCAL_LOGIN("localLogin"),
        WEB_ARTIFACT("webArtifact");

        final private String jsonName;

        @Override
        public String toString() {
            return jsonName;
        }

        NwConnDescriptorType(String jsonName) {
            this.jsonName = jsonName;
        }

        /**
         * A null or unmatched name throws IllegalArgumentException.
         */
        public static NwConnDescriptorType fromString(String s) {
            return Stream.of(NwConnDescriptorType.values())
                    .filter(t -> t.toString().equalsIgnoreCase(s))
                    .findFirst().orElseThrow(
                            () -> new IllegalArgumentException("no DescriptorType: " + s));
        }
    }

    public ZonedDateTime getTime();

    /**
     * This is either unresolved IP address, or resolved host name if the IP
     * address has been resolved
     *
     * @return host address or host name
     */
    String getRemoteHostIdentifier();

    void setRemoteHostAddressObjectId(Long remoteHostAddrId);

    /**
     * Get the object id of the associated remote address (or hostname if it has been resolved)
     * @return 
     */
    Long getRemoteHostAddressObjectId();

    NwConnDescriptorType getDescriptorType();

    /**
     * Returns whether this descriptor is associated with a multicast host.
     *
     * @return a MulticastStatus value describing whether the NW Conn Descriptor
     * is associated with a multicast host
     */
    public MulticastStatus getMulticastStatus();

    public void setMulticastStatus(MulticastStatus multicastStatus);

    /**
     * Is this a currently active connection (e.g. listening port, established
     * connection, etc.) or something in the past/history (e.g. DNS cache entry,
     * etc.)
     *
     * @return
     */
    public ActiveState getActiveState();

    @Override
    public default ThreatFactory<? extends NetworkConnectionDescriptor> getFactory() {
        return new NetworkDescriptorFactory();
    }

    /**
     * Picks the concrete class from the TYPE field of the input map.
     */
    public static class NetworkDescriptorFactory implements ThreatFactory<NetworkConnectionDescriptor> {

        @Override
        public NetworkConnectionDescriptor newThreatItem(@Nonnull Map<String, Object> inputMap) {
            final String type = (String) inputMap.get(FieldName.TYPE.toString());

            // This needs to be checked before the descriptor type, because the webart enum types are used as types in the db.
            // See if the type is the specific Web Artifact type (from ArtifactType enum) first.
            try {
                // valueOf needs the exact constant name, with matching case. When it matches, a
                // CTWebArtifact is built. Otherwise the exception is swallowed and the descriptor
                // type lookup follows.
                if (Objects.nonNull(CTWebArtifact.ArtifactType.valueOf(type))) {
                    return new CTWebArtifact(inputMap);
                }
            } catch (IllegalArgumentException ex) {
                // Ignore, because if it is a non-Web type then need to create other specific types.
            }
            // Handle non-web artifact types
            final NwConnDescriptorType fromString = NwConnDescriptorType.fromString(type);
            switch (fromString) {
                case LISTENING_PORT:
                    return new CTListeningPort(inputMap);
                case MOUNTED_DRIVE:
                    return new CTMountedDrive(inputMap);
                case ACTIVE_CONNECTION:
                    return new CTActiveConnection(inputMap);
                case DNS_CACHE_ENTRY:
                    return new CTDNSCacheEntry(inputMap);
                case ARP_CACHE_ENTRY:
                    return new CTARPCacheEntry(inputMap);
                case ROUTING_TABLE_ENTRY:
                    return new CTRoutingTableEntry(inputMap);
                // RDP_EVENT, NETWORK_LOGIN, LOCAL_LOGIN and WEB_ARTIFACT end up here, so callers
                // can receive null.
                default:
                    return null;
            }
        }

    }
    
    @Override
    public default List<TimelineEvent> getTimelineEvents(int type) {
        // Yields at most one event, and only when a time is set. The type argument is not
        // consulted.
        List<TimelineEvent> evt = new ArrayList<>();
        if (Objects.nonNull(this.getTime())) {
            String shortDesc = "";
            String threatType = "";
            // The instanceof checks are independent. Any other implementing class keeps an empty
            // description and type.
            if(this instanceof CTActiveConnection){
                shortDesc = "Active Connection";
                threatType = "Active Connection";
            }       
            if(this instanceof CTListeningPort){
                shortDesc = "Port Opened";
                threatType = "Listening Port";
            }
            
            if(this instanceof CTWebArtifact) {
                switch (((CTWebArtifact)this).getArtifactType() ) {
                    case BOOKMARK:
                        shortDesc = "Bookmark Created";
                        break;
                    case COOKIE:
                        shortDesc = "Cookie Created";
                        break;
                    case DOWNLOAD:
                        shortDesc = "File Downloaded";
                        break;
                    case HISTORY:
                        shortDesc = "URL Visited";
                        break;
                    case SEARCH:
                        shortDesc = "Web Search";
                        break;
                    default:
                        shortDesc = "";
                        break;
                }
                threatType = "Web Artifact";
            }            
            evt.add(new TimelineEvent(this.getTime(), this, shortDesc, threatType));
            
        }
        // Events at or before epoch second 0 are dropped.
        return evt.stream().filter(e -> e.getZonedDateTimeUTC().toEpochSecond() > 0).collect(Collectors.toList());
    }
}
