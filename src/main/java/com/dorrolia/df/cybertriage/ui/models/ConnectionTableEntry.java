/*
 * Builds the JavaFX-property rows of a network connection table from connection descriptors such
 * as active connections, ARP, DNS and routing entries, mounted drives and web artifacts, either as
 * single leaf rows or as grouped phantom-root rows. The factory newInstance(descriptor, ports)
 * picks a nested subclass by descriptor type and then calls loadBackingThreatItem. The base
 * version of that method resets the domain cache, description and timestamp, and the subclass then
 * fills in its own columns. newInstance(items) wraps existing rows in a root whose columns come
 * from its children: a value is copied up only when every child agrees on it, and labels carry a
 * child count. The remote domain is computed lazily from the remote host on first read and cached
 * until the next load.
 */
package com.dorrolia.df.cybertriage.ui.models;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHosts;
import com.dorrolia.df.cybertriage.core.items.type.CTARPCacheEntry;
import com.dorrolia.df.cybertriage.core.items.type.CTActiveConnection;
import com.dorrolia.df.cybertriage.core.items.type.CTDNSCacheEntry;
import com.dorrolia.df.cybertriage.core.items.type.CTHostAddress;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.CTMountedDrive;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTRoutingTableEntry;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.NetworkConnectionDescriptor;
import com.dorrolia.df.cybertriage.core.items.type.UserThreatItemBase;
import com.dorrolia.df.cybertriage.cyberDbManager.ConnectionState;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.google.common.collect.Iterators;
import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.util.Pair;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.util.InetAddressUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * represents a single row in the connection table.
 *
 */
public abstract class ConnectionTableEntry<T extends NetworkConnectionDescriptor> extends ThreatItemTableEntry<T> {

    /**
     * Used only by extractDomain, the fallback for host names that Guava rejects.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(ConnectionTableEntry.class);

    /**
     * Top-level labels for which extractDomain keeps only the last two labels; for example,
     * "a.b.example.com" becomes "example.com".
     */
    private final static HashSet<String> TLDS = new HashSet<>(Arrays.asList("com", "net", "org", "info", "edu", "mil", "gov"));

    /**
     * Stays UNKNOWN unless a subclass sets it: active connections get INCOMING or OUTGOING and
     * mounts get OUTGOING. A phantom root copies it only when all of its children agree.
     */
    protected final SimpleObjectProperty<RelativeDirection> direction = new SimpleObjectProperty<>(RelativeDirection.UNKNOWN);
    protected final SimpleStringProperty localIP = new SimpleStringProperty();
    /**
     * -1 means no port is known; only active-connection rows fill both ports, and a root copies a
     * port only when all of its children share it.
     */
    protected final SimpleLongProperty localPort = new SimpleLongProperty(-1);
    protected final SimpleStringProperty remoteUser = new SimpleStringProperty();
    protected final SimpleLongProperty remotePort = new SimpleLongProperty(-1);
    protected final SimpleStringProperty remoteHost = new SimpleStringProperty();
    /**
     * Cache for computeRemoteDomain: a null or empty value means not yet computed.
     * loadBackingThreatItem resets it to "" so the next read derives it again from the current
     * remote host.
     */
    protected final SimpleStringProperty remoteDomain = new SimpleStringProperty();
    protected final SimpleStringProperty remoteIP = new SimpleStringProperty();
    protected final SimpleStringProperty remoteShare = new SimpleStringProperty();

    protected final SimpleStringProperty type = new SimpleStringProperty();
    protected final SimpleStringProperty processName = new SimpleStringProperty("");
    protected final SimpleStringProperty processPath = new SimpleStringProperty();
    protected final SimpleStringProperty processArgs = new SimpleStringProperty();
    /**
     * Holds "name: path" strings for services hosted by the connection's process; only
     * active-connection rows fill it, and it is cleared before each refill.
     */
    protected final List<String> hostedSvcsList = new ArrayList<>();
    protected final SimpleObjectProperty<ZonedDateTime> createdDate = new SimpleObjectProperty<>();
    private final SimpleStringProperty description = new ReadOnlyStringWrapper();
    /**
     * These pairs join display text with the row's score as it was when the pair was built.
     * setRemoteHost, setProcessName and setDescription rebuild them, so a later score change shows
     * only after one of those setters or ActiveConnectionTableEntry.updateNameScorePair runs
     * again.
     */
    private final SimpleObjectProperty<Pair<String, CTScore>> remoteHostNameScore = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<Pair<String, CTScore>> processNameScorePair = new SimpleObjectProperty<>();

    private final SimpleObjectProperty<Pair<String, CTScore>> descriptionScorePair = new SimpleObjectProperty<>();

    protected final SimpleObjectProperty<ConnectionState> connectionState = new SimpleObjectProperty<>(ConnectionState.UNKNOWN);

    /**
     * Set by loadGeoLocationDetails when the cached host is found; it keeps its earlier value when
     * the lookup finds nothing.
     */
    private CTHostAddress backingRemoteHost;

    /**
     * Leaf constructor. It does not load the item: newInstance calls loadBackingThreatItem
     * afterwards, once subclass fields are assigned.
     */
    private ConnectionTableEntry(T item) {
        super(item);
    }

    /**
     * Phantom-root constructor. Direction starts UNKNOWN and updatePhantomRowData replaces it only
     * if every child has the same direction.
     */
    private ConnectionTableEntry(Collection<? extends ThreatItemTableEntry<?>> items, boolean isPhantomRoot) {
        super(items, isPhantomRoot);
        setDirection(RelativeDirection.UNKNOWN);
    }

    @Override
    public boolean loadBackingThreatItem(T item) {
        // Base load that every subclass calls first. It runs only when the superclass accepts the
        // item, then clears the domain cache and sets description and timestamp before the
        // subclass adds its own columns.
        if (super.loadBackingThreatItem(item)) {
            remoteDomain.set("");
            setDescription(item.getItemName());
            setTimeStamp(item.getTime());
            return true;

        } else {
            return false;
        }
    }

    /**
     * Looks up the remote host in the host cache, keyed by the descriptor's collection id and
     * remote host object id, and returns its geolocation. It returns "" when the descriptor has no
     * remote host id or the cache has no matching host. It is synchronized because it writes
     * backingRemoteHost.
     */
    @Override
    protected synchronized String loadGeoLocationDetails() {
        if (getBackingThreatItem() instanceof NetworkConnectionDescriptor) {
            Long rid = ((NetworkConnectionDescriptor) getBackingThreatItem()).getRemoteHostAddressObjectId();
            if (Objects.nonNull(rid)) {
                Long sessionId = ((NetworkConnectionDescriptor) getBackingThreatItem()).getCollectionId();
                Optional<CTHostAddress> existingHost = CachedHosts.get().getItemByRID(sessionId, rid);
                if (existingHost.isPresent()) {
                    this.backingRemoteHost = existingHost.get();
                    return backingRemoteHost.lookupGeoLocation();
                }
            }
        }

        return "";
    }

    /**
     * Root of a tree group. It has no backing item of its own, and its columns are derived from
     * its child rows by updatePhantomRowData.
     */
    private static class ConnectionTableTreeRootEntry extends ConnectionTableEntry<NetworkConnectionDescriptor> {

        public ConnectionTableTreeRootEntry(Collection<? extends ThreatItemTableEntry<?>> items, boolean isPhanthonRoot) {
            super(items, isPhanthonRoot);
        }

        /**
         * Expects a non-empty list of ConnectionTableEntry children, since it reads child 0 and
         * casts every child. The first child decides how the row is labelled.
         */
        @Override
        protected void updatePhantomRowData() {
            super.updatePhantomRowData();

            // For DNS children, three rows under example.com label the root "example.com (3/3)".
            // The return skips the direction, path and date merging below.
            if (Objects.nonNull(getChildEntries().get(0))
                    && getChildEntries().get(0) instanceof DNSTableEntry) {
                ConnectionTableEntry firstChild = (ConnectionTableEntry) getChildEntries().get(0);
                // DNS groups are labelled by the domain of the first child
                setRemoteHost(firstChild.getRemoteDomain() + " (" + getChildEntries().size() + "/" + getChildEntries().size() + ")");
                return;
            } else if (Objects.nonNull(getChildEntries().get(0)) && getChildEntries().get(0) instanceof ConnectionTableEntry) {
                ConnectionTableEntry firstChild = (ConnectionTableEntry) getChildEntries().get(0);
                // For active connections, the process name gets the child count. The remote host
                // is copied only when all children share it and is blanked otherwise. A port is
                // copied only when it is shared, so a new root keeps -1.
                if (Objects.nonNull(getChildEntries().get(0)) && getChildEntries().get(0) instanceof ActiveConnectionTableEntry) {
                    setProcessName(firstChild.processName.get() + " (" + getChildEntries().size() + "/" + getChildEntries().size() + ")");
                    Set<String> remoteHostsSet = new HashSet<>();
                    Set<Long> localPortSet = new HashSet<>();
                    Set<Long> remotePortSet = new HashSet<>();

                    // Both map steps run only for their side effect of filling the sets.
                    // forEachOrdered is the terminal operation that drives the whole pipeline, and
                    // without it neither map would execute.
                    getChildEntries().stream().map((childEntry) -> {
                        remoteHostsSet.add(((ActiveConnectionTableEntry) childEntry).getRemoteHost());
                        return childEntry;
                    }).map((childEntry) -> {
                        localPortSet.add(((ActiveConnectionTableEntry) childEntry).localPort.get());
                        return childEntry;
                    }).forEachOrdered((childEntry) -> {
                        remotePortSet.add(((ActiveConnectionTableEntry) childEntry).remotePort.get());
                    });

                    if (remoteHostsSet.size() == 1) {
                        setRemoteHost(Iterators.getOnlyElement(remoteHostsSet.iterator()));
                    } else {
                        setRemoteHost("");
                    }
                    
                    if (localPortSet.size() == 1) {
                        localPort.set(Iterators.getOnlyElement(localPortSet.iterator()));
                    }
                    if (remotePortSet.size() == 1) {
                        remotePort.set(Iterators.getOnlyElement(remotePortSet.iterator()));
                    }
                } else {
                    setRemoteHost(firstChild.getRemoteHost() + " (" + getChildEntries().size() + "/" + getChildEntries().size() + ")");
                }

                // Mount groups take a UNC-style name: host "srv", share "data" and two children
                // give "\\srv\data (2/2)". The share part is left out when it is empty.
                if (firstChild.getBackingThreatItem() instanceof CTMountedDrive) {
                    CTMountedDrive mount = (CTMountedDrive) firstChild.getBackingThreatItem();
                    setName("\\\\" + mount.getRemoteHostName()
                            + (StringUtils.isNotEmpty(mount.getRemoteShareName()) ? "\\" + mount.getRemoteShareName() : "")
                            + " (" + getChildEntries().size() + "/" + getChildEntries().size() + ")");
                }
            }

            // The direction is copied only when the set holds exactly one value; mixed directions
            // leave the UNKNOWN set by the constructor.
            Set<RelativeDirection> _direction = getChildEntries().stream().
                    map(item -> (RelativeDirection) ((ConnectionTableEntry) item).direction.get()).
                    collect(Collectors.toSet());
            if (_direction.size() == 1) {
                direction.set(Iterators.getOnlyElement(_direction.iterator()));
            } 

            // Null paths count as a distinct value here, so children with null and "C:\x.exe" give
            // two values and the root path is left unchanged.
            Set<String> _processPath = getChildEntries().stream().
                    map(item -> ((ConnectionTableEntry) item).processPath.get()).
                    collect(Collectors.toSet());
            if (_processPath.size() == 1) {
                setProcessPath(Iterators.getOnlyElement(_processPath.iterator()));
            } 

            // Children without a created date are skipped. If none has a date, the root's created
            // date stays unset.
            Optional<ZonedDateTime> earliestCreatedTime = getChildEntries().stream().
                    map(item -> (ConnectionTableEntry) item).
                    filter(t -> Objects.nonNull(t.createdDateProperty()) && Objects.nonNull(t.createdDateProperty().get())).
                    map(t -> (ZonedDateTime) t.createdDateProperty().get()).
                    min(ObjectUtils::compare);
            if (earliestCreatedTime.isPresent()) {
                setCreatedDate(earliestCreatedTime.get());
            }
        }
    }

    /**
     * creates an Entry that will have one or more children, i.e., a tree
     * phantom root, that will contain one or more child rows. This can be useful
     * to group like processes, or connections thereunder
     */
    public static ConnectionTableEntry<?> newInstance(Collection<? extends ThreatItemTableEntry<?>> items) {
        // The derived columns are computed at once, so the items passed in must be non-empty and
        // all connection rows.
        ConnectionTableEntry<?> rootEntry = new ConnectionTableTreeRootEntry(items, true);
        rootEntry.updatePhantomRowData();
        return rootEntry;
    }

    /**
     * create an new entry that represents a leaf entry. Typically this is a
     * child of a node in the tree. For active connections the direction is
     * incoming when the local port is a listening port, otherwise outgoing.
     */
    public static ConnectionTableEntry<?> newInstance(NetworkConnectionDescriptor connection, Map<Long, CTListeningPort> allPorts) {

        // Chooses the row subclass from the descriptor type. Each case casts the descriptor to the
        // concrete item class that type implies.
        final ConnectionTableEntry instance;
        switch (connection.getDescriptorType()) {
            case ACTIVE_CONNECTION:
                instance = new ActiveConnectionTableEntry((CTActiveConnection) connection, allPorts);
                break;
            case ARP_CACHE_ENTRY:
                instance = new ARPTableEntry((CTARPCacheEntry) connection);
                break;
            case DNS_CACHE_ENTRY:
                instance = new DNSTableEntry((CTDNSCacheEntry) connection);
                break;
            case MOUNTED_DRIVE:
                instance = new MountedShareTableEntry((CTMountedDrive) connection);
                break;
            case ROUTING_TABLE_ENTRY:
                instance = new RoutingTableEntry((CTRoutingTableEntry) connection);
                break;
            case WEB_ARTIFACT:
                instance = new WebArtifactTableEntry((CTWebArtifact) connection);
                break;            
            default:
                // A descriptor type with no row class fails here instead of producing an empty
                // row.
                throw new UnsupportedOperationException("no table entry implemented for Descriptor Type: " + connection.getDescriptorType());
        }
        // Loading happens after construction so that subclass fields are already set. For example,
        // ActiveConnectionTableEntry reads listeningPorts during load, and those fields would
        // still be null if the load ran inside the base constructor.
        instance.loadBackingThreatItem(connection);
        return instance;

    }

    RelativeDirection getDirection() {
        return direction.get();
    }

    @Override
    public String getEntryType() {
        return type.get();
    }

    public SimpleStringProperty processNameProperty() {
        return processName;
    }

    public SimpleStringProperty remoteShareNameProperty() {
        return remoteShare;
    }

    /**
     * Also rebuilds the process-name pair with the score current at this call.
     */
    public void setProcessName(String name) {
        processName.set(name);
        setprocessNameScorePair(name, scoreProperty().get());
    }

    public SimpleStringProperty processPathProperty() {
        return processPath;
    }

    public void setProcessPath(String path) {
        processPath.set(path);
    }

    public SimpleStringProperty processArgumentsProperty() {
        return processArgs;
    }

    public List<String> hostedSvcsProperty() {
        return hostedSvcsList;
    }

    public SimpleObjectProperty<Pair<String, CTScore>> remoteHostNameScorePairProperty() {
        return remoteHostNameScore;
    }
    
    /**
     * Keeps the description text and its score pair in step; it is final so no subclass can bypass
     * the pair update.
     */
    public final void setDescription(String desc) {
        description.set(desc);
        descriptionScorePair.set(new Pair<>(desc, getScore()));
    }


    public SimpleObjectProperty<Pair<String, CTScore>> getDescriptionScorePair() {
        return descriptionScorePair;
    }

    public void setRemoteHostNameScorePair(String name, CTScore score) {
        remoteHostNameScore.set(new Pair<>(name, score));
    }

    public SimpleObjectProperty<Pair<String, CTScore>> processNameScorePairProperty() {
        return processNameScorePair;
    }

    public void setprocessNameScorePair(String name, CTScore score) {
        processNameScorePair.set(new Pair<>(name, score));
    }

    public SimpleObjectProperty<RelativeDirection> directionProperty() {
        return direction;
    }

    public final void setDirection(RelativeDirection dir) {
        direction.set(dir);
    }

    public SimpleStringProperty typeProperty() {
        return type;
    }

    public SimpleObjectProperty<ConnectionState> connectionStateProperty() {
        return connectionState;
    }

    public SimpleLongProperty localPortProperty() {
        return localPort;
    }

    public SimpleObjectProperty<ZonedDateTime> createdDateProperty() {
        return createdDate;
    }

    public void setCreatedDate(ZonedDateTime time) {
        createdDate.set(time);
    }

    public SimpleStringProperty remoteHostProperty() {
        return remoteHost;
    }

    public String getRemoteHost() {
        return remoteHost.get();
    }

    /**
     * Runs the lazy domain computation first, so a bound cell sees the derived domain and not an
     * empty property.
     */
    public SimpleStringProperty remoteDomainProperty() {
        computeRemoteDomain();
        return remoteDomain;
    }

    public String getRemoteDomain() {
        computeRemoteDomain();
        return remoteDomain.get();
    }

    public SimpleStringProperty remoteIPProperty() {
        return remoteIP;
    }

    public String getRemoteIP() {
        return remoteIP.get();
    }

    /**
     * Also rebuilds the host-name pair with the current score; the cached remote domain is not
     * cleared here.
     */
    public void setRemoteHost(String remoteHostName) {
        remoteHost.set(remoteHostName);
        setRemoteHostNameScorePair(remoteHostName, scoreProperty().get());
    }

    public SimpleStringProperty remoteUserProperty() {
        return remoteUser;
    }

    public void setRemoteUser(String ruser) {
        remoteUser.set(ruser);
    }

    public SimpleLongProperty remotePortProperty() {
        return remotePort;
    }

    /**
     * if the remote host is an IP, it is reduced to a wildcard subnet based on
     * its address type; otherwise the domain is derived from the host name.
     */
    private void computeRemoteDomain() {
        // An already computed domain is reused, so each load computes it at most once.
        if (StringUtils.isNotEmpty(remoteDomain.get())) return;
        boolean ipWasPassedIn = false;
        String remoteHostName = remoteHost.get();
        // Rows without a remote host, such as ARP and routing rows, keep a null domain.
        if (remoteHostName == null) return;
        if (InetAddresses.isInetAddress(remoteHost.get())) {
            // the remote host is an IP, so it is split into a subnet
            ipWasPassedIn = true;
            // Each IP branch sets ipWasPassedIn, so the domain-name parsing below never overwrites
            // the subnet.
            if (InetAddressUtils.isIPv4Address(remoteHostName)) {
                remoteDomain.set(StringUtils.substringBeforeLast(remoteHostName, ".") + ".*");
            } else if (InetAddressUtils.isIPv6Address(remoteHostName)) {
                InetAddress ipv6Address =  InetAddresses.forString(remoteHostName);
                remoteDomain.set(StringUtils.substringBeforeLast(ipv6Address.getHostAddress(), ":") + ":*");
            } else {
                // keep in mind that the parsing order is:
                // IsatapAddress is recognized as TeredoAddress and then as 6to4 prefix
                // EmbeddedIPv4ClientAddress is recognized as TeredoAddress and as 6to4 prefix
                // So, get embedded ipv4 address first.
                InetAddress parsedAddress = InetAddresses.forString(remoteHostName);
                // This branch handles strings Guava accepts as addresses but the commons checks
                // reject. A parsed IPv4 address is reduced like IPv4. ISATAP and
                // embedded-IPv4-client addresses are reduced through their IPv4 part, and any
                // other address is kept unchanged.
                Inet6Address ipv6Address = parsedAddress instanceof Inet6Address ? (Inet6Address) parsedAddress : null;
                if (ipv6Address == null) {
                    remoteDomain.set(StringUtils.substringBeforeLast(parsedAddress.getHostAddress(), ".") + ".*");
                } else if (InetAddresses.isIsatapAddress(ipv6Address)) {
                    Inet4Address isatapIPv4Address = InetAddresses.getIsatapIPv4Address(ipv6Address);
                    remoteDomain.set(StringUtils.substringBeforeLast(isatapIPv4Address.getHostAddress(), ".") + ".*");
                } else if (InetAddresses.hasEmbeddedIPv4ClientAddress(ipv6Address)) {
                    Inet4Address embeddedIPv4ClientAddress = InetAddresses.getEmbeddedIPv4ClientAddress(ipv6Address);
                    remoteDomain.set(StringUtils.substringBeforeLast(embeddedIPv4ClientAddress.getHostAddress(), ".") + ".*");
                } else {
                    remoteDomain.set(remoteHostName);
                }
            }
        }

        if (ipWasPassedIn == false) {
            try {
                InternetDomainName iDomainName = InternetDomainName.from(remoteHostName);
                if (iDomainName.hasPublicSuffix()) {
                    remoteDomain.set(iDomainName.topPrivateDomain().toString());
                } else if (iDomainName.hasParent()) {
                    remoteDomain.set(iDomainName.parent().toString());
                } else {
                    remoteDomain.set(iDomainName.toString());
                }
            } catch (IllegalArgumentException | IllegalStateException e) {
                remoteDomain.set(extractDomain(remoteHostName));
            }
        }
    }

    /**
     * Heuristic for names Guava rejects. "a.b.example.co.jp" gives "example.co.jp",
     * "x.example.com" gives "example.com" and "a.b.c" gives "b.c", which is everything after the
     * first dot. Names with two or fewer labels are returned unchanged.
     */
    private static String extractDomain(String hostName) {
        LOGGER.info("Extracting host name .. {}", hostName);
        String[] split = hostName.split("\\.");
        if (split.length > 2) {
            // Covers cases like example.co.jp etc..
            if (split[split.length - 2].equals("co") && split[split.length - 1].length() == 2) {
                return split[split.length - 3] + "." + split[split.length - 2] + "." + split[split.length - 1];
            } else if (TLDS.contains(split[split.length - 1])) {
                return split[split.length - 2] + "." + split[split.length - 1];
            } else {
                return StringUtils.substringAfter(hostName, ".");
            }
        } else {
            return hostName;
        }
    }

    /**
     * DNS cache row: the remote host is the cached name, the remote IPs are joined into one cell,
     * and location comes from the host cache.
     */
    private static class DNSTableEntry extends ConnectionTableEntry<CTDNSCacheEntry> {

        public DNSTableEntry(CTDNSCacheEntry dns) {
            super(dns);
        }

        @Override
        public boolean loadBackingThreatItem(CTDNSCacheEntry dns) {
            if (super.loadBackingThreatItem(dns)) {
                setRemoteHost(dns.getRemoteHostName());
                this.remoteIP.set(dns.getRemoteIP().stream().collect(Collectors.joining(", ")));
                this.type.set("DNS");
                this.location.set(loadGeoLocationDetails());
                return true;
            }
            return false;
        }

    }

    /**
     * ARP row: it sets only the remote IP and type. With no remote host, the domain stays null and
     * ports stay -1.
     */
    private static class ARPTableEntry extends ConnectionTableEntry<CTARPCacheEntry> {

        public ARPTableEntry(CTARPCacheEntry arp) {
            super(arp);
        }

        @Override
        public boolean loadBackingThreatItem(CTARPCacheEntry arp) {
            if (super.loadBackingThreatItem(arp)) {
                this.remoteIP.set(arp.getRemoteIP());
                this.type.set("ARP");

                return true;
            }
            return false;
        }
    }

    /**
     * Routing row: it sets only the remote IP and type, like the ARP row.
     */
    private static class RoutingTableEntry extends ConnectionTableEntry<CTRoutingTableEntry> {

        public RoutingTableEntry(CTRoutingTableEntry route) {
            super(route);
        }

        @Override
        public boolean loadBackingThreatItem(CTRoutingTableEntry route) {
            if (super.loadBackingThreatItem(route)) {
                this.remoteIP.set(route.getRemoteIP());
                this.type.set("Route");
                return true;
            }
            return false;
        }

    }

    /**
     * Row for a live connection. It joins process details, both endpoints, connection state and a
     * direction inferred from the listening-port map.
     */
    public static class ActiveConnectionTableEntry extends ConnectionTableEntry<CTActiveConnection> {

        /**
         * Listening ports keyed by port number. The primitive long local port autoboxes to Long in
         * containsKey, so it matches these keys.
         */
        private final Map<Long, CTListeningPort> listeningPorts;

        private ActiveConnectionTableEntry(CTActiveConnection connection, Map<Long, CTListeningPort> listeningPorts) {
            super(connection);
            this.listeningPorts = listeningPorts;
        }

        /**
         * Refreshes the process-name pair as well, so its score follows the row's current score.
         */
        @Override
        public void updateNameScorePair() {
            super.updateNameScorePair();
            processNameScorePairProperty().set(new Pair<>(processNameProperty().get(), getScore()));
        }

        @Override
        public boolean loadBackingThreatItem(CTActiveConnection connection) {
            if (super.loadBackingThreatItem(connection)) {

                this.type.set("Active");
                
                // Without a process, user, arguments and path are "". The name is "[Not Running]"
                // when the PID is -1; otherwise PID 4312 gives "PID: 4312 [Not Running] ".
                Optional<CTProcessInstance> optProcess = connection.getProcess();
                setUser(optProcess.map(UserThreatItemBase::getUserInfo).orElse(""));
                processArgs.set(optProcess.map(CTProcessInstance::getArguments).map(Object::toString).orElse(""));
                processPath.set(optProcess.map(CTProcessInstance::getPath).orElse(""));
                setProcessName(optProcess.map(CTProcessInstance::getDisplayName).orElse(connection.getPID() == -1 ? "[Not Running]" : String.format("PID: %s [Not Running] ", connection.getPID())));
               
                List<String> svcsList = new ArrayList<>();
                // getHostedServices itself returns an Optional, so the map and orElse flatten it
                // to one Optional that is empty when the process or its services are absent.
                Optional<Map<String, CTProcessInstance>> optHostedSvcs = optProcess.map(CTProcessInstance::getHostedServices).orElse(Optional.empty());
                if (optHostedSvcs.isPresent()) {
                    Map<String, CTProcessInstance> hostedSvcs = optHostedSvcs.get();
                    hostedSvcs.forEach((svcName, svc) -> {
                        svcsList.add(svcName + ": " + svc.getPath());
                    });
                }
                // Clearing first means a reload replaces the list instead of appending duplicate
                // service lines.
                hostedSvcsList.clear();
                hostedSvcsList.addAll(svcsList);
                
                this.localPort.set(connection.getLocalPort());
                this.localIP.set(connection.getLocalIP());
                this.remotePort.set(connection.getRemotePort());
                // A local port found among the listening ports, such as 443 on a server, marks the
                // connection INCOMING; any other local port marks it OUTGOING.
                if (listeningPorts.containsKey(localPort.get())) {
                    this.direction.set(RelativeDirection.INCOMING);
                } else {
                	this.direction.set(RelativeDirection.OUTGOING);	
                }
                this.connectionState.set(connection.getState());
                // A blank host name falls back to the remote IP, so the domain column then shows a
                // wildcard subnet.
                String remoteHostName = StringUtils.isNotBlank(connection.getRemoteHostName()) ? connection.getRemoteHostName() : connection.getRemoteIP();
                setRemoteHost(remoteHostName);
              
                this.remoteIP.set(connection.getRemoteIP());
                this.location.set(loadGeoLocationDetails());
                return true;
            }
            return false;
        }

    }

    /**
     * Mounted share row: it is always outgoing, and its name and share come from the mount.
     */
    private static class MountedShareTableEntry extends ConnectionTableEntry<CTMountedDrive> {

        public MountedShareTableEntry(CTMountedDrive mount) {
            super(mount);
        }

        @Override
        public boolean loadBackingThreatItem(CTMountedDrive mount) {
            if (super.loadBackingThreatItem(mount)) {
                setRemoteHost(mount.getRemoteHostName());
                this.remoteShare.set(mount.getRemoteShareName());
                this.setName(mount.getItemName());
                this.direction.set(RelativeDirection.OUTGOING);
                this.type.set("Mount");
                this.location.set(loadGeoLocationDetails());
                return true;
            }
            return false;
        }

    }

    /**
     * Web artifact row: the type is the artifact's subtype text, and the description is the path
     * for downloads and the title otherwise.
     */
    private static class WebArtifactTableEntry extends ConnectionTableEntry<CTWebArtifact> {

        public WebArtifactTableEntry(CTWebArtifact artifact) {
            super(artifact);
        }

        @Override
        public boolean loadBackingThreatItem(CTWebArtifact artifact) {
            if (super.loadBackingThreatItem(artifact)) {
                setRemoteHost(artifact.getRemoteHostIdentifier());
                this.type.set(artifact.getSubTypeDesc());
                setCreatedDate(artifact.getCreatedTime());
                if (artifact.getArtifactType() == CTWebArtifact.ArtifactType.DOWNLOAD) {
                    this.updateDescription(artifact.getPath());
                } else {
                    this.updateDescription(artifact.getTitle());
                }
                this.location.set(loadGeoLocationDetails());
                return true;
            }
            return false;
        }

    }

}
