package com.dorrolia.df.cybertriage.core.threatintel;

import com.dorrolia.df.cybertriage.ui.widgets.watchlist.WatchlistImporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a set of initial preset goodlist entries.
 */
public class GoodlistPresetList {

    private static final Logger LOGGER = LoggerFactory.getLogger(WatchlistEntryManager.class);

    /**
     * Return a map containing watchlist fields for importing a file/path.
     */
    public static Map<WatchlistEntry.WatchlistField, String> getFileEntryFields(String filePath) {
        // The path is stored as given, with no regex quoting added. A caller that wants a literal
        // path must wrap it in \Q...\E, as the presets in this class do.
        Map<WatchlistEntry.WatchlistField, String> fields = new HashMap<>();
        // HashMap accepts null values, so a null path is stored as a null entry rather than left
        // out.
        fields.put(WatchlistEntry.WatchlistField.PATH_FIELD, filePath);
        return fields;
    }
    
    /**
     * Return a map containing watchlist fields for importing a user ID.
     */
    public static Map<WatchlistEntry.WatchlistField, String> getUserIdEntryFields(String userId) {
        // The user ID is stored unchanged. The presets pass regex patterns here, such as
        // "(?i)^Window Manager/DWM-\d*".
        Map<WatchlistEntry.WatchlistField, String> fields = new HashMap<>();
        fields.put(WatchlistEntry.WatchlistField.USER_FIELD, userId);
        return fields;
    }
    
    /**
     * Return a map containing watchlist fields for importing a port entry.
     */
    public static Map<WatchlistEntry.WatchlistField, String> getPortEntryFields(int portNumber, String processPathName, String protocol) {
        // All three keys are always put, even when an argument is null, so the map always has
        // three entries.
        Map<WatchlistEntry.WatchlistField, String> fields = new HashMap<>();
        // The port is stored as its decimal text: 3389 becomes "3389". Any int is passed through
        // as given, including values outside 0 to 65535.
        fields.put(WatchlistEntry.WatchlistField.PORT_NUMBER_FIELD, String.valueOf(portNumber));
        // The process path shares PATH_FIELD with file entries. The presets quote it whole with
        // \Q...\E, so characters such as '.' and '-' in a command line like "svchost.exe -k rpcss"
        // are matched literally.
        fields.put(WatchlistEntry.WatchlistField.PATH_FIELD, processPathName);
        // Protocol strings in the presets are uppercase "TCP" or "UDP". A port open on both
        // protocols needs two separate entries.
        fields.put(WatchlistEntry.WatchlistField.PROTOCOL_FIELD, protocol);
        return fields;
    }

    /**
     * Return a map containing watchlist fields for importing a scheduled task entry.
     */
    public static Map<WatchlistEntry.WatchlistField, String> getScheduledTaskEntryFields(String name, String path, String args) {
        // All three keys are always put, so a null name, path or args is stored as a null value
        // rather than left out.
        Map<WatchlistEntry.WatchlistField, String> fields = new HashMap<>();
        // Task names in the presets use forward slashes between folders, as in
        // "Microsoft/Windows/PushToInstall/Registration".
        fields.put(WatchlistEntry.WatchlistField.TASK_NAME_FIELD, name);
        fields.put(WatchlistEntry.WatchlistField.TASK_PATH_FIELD, path);
        fields.put(WatchlistEntry.WatchlistField.ARGS_FIELD, args);
        return fields;
    }
    
    /**
     * Get a map containing watch list fields for importing a hash.
     * The hash type is chosen by the length of the hash string.
     */
    public static Map<WatchlistEntry.WatchlistField, String> getHashEntryFields(String hash) {
        Map<WatchlistEntry.WatchlistField, String> fields = new HashMap<>();

        // The hash type is chosen only by string length, matching the hex length of each digest:
        // 32 for MD5, 40 for SHA-1 and 64 for SHA-256. For example, a 40-character string is
        // stored under SHA1_HASH_FIELD. The characters themselves are not checked, and a null hash
        // throws NullPointerException here.
        switch (hash.length()) {
            case 32:
                fields.put(WatchlistEntry.WatchlistField.MD5_HASH_FIELD, hash);
                break;
            case 40:
                fields.put(WatchlistEntry.WatchlistField.SHA1_HASH_FIELD, hash);
                break;
            case 64:
                fields.put(WatchlistEntry.WatchlistField.SHA256_HASH_FIELD, hash);
                break;
            // Any other length is logged, and the method returns an empty map instead of throwing.
            // Callers must be ready for a map with no hash field.
            default:
                LOGGER.error("Unknown hash found while getting hash field: " + hash);
                break;
        }

        // The map has at most one entry, and it holds the hash string unchanged, with no case
        // change or trimming.
        return fields;
    }
    
    /**
     * Get a map containing watchlist fields for importing a process entry.
     */
    public static Map<WatchlistEntry.WatchlistField, String> getProcessEntryFields(String processName, String parentName, String user, String matchType) {
        // All four keys are always put, so null arguments are stored as null values.
        Map<WatchlistEntry.WatchlistField, String> fields = new HashMap<>();
        fields.put(WatchlistEntry.WatchlistField.PROCESS_NAME_FIELD, processName);
        fields.put(WatchlistEntry.WatchlistField.PARENT_FIELD, parentName);
        // This uses the same USER_FIELD key as getUserIdEntryFields.
        fields.put(WatchlistEntry.WatchlistField.USER_FIELD, user);
        // The matchType argument is stored under MATCH_PATH_FIELD.
        fields.put(WatchlistEntry.WatchlistField.MATCH_PATH_FIELD, matchType);
        return fields;
    }
    
    /**
     * Get a list of watchlist entries for the goodlist.
     */
    public static List<WatchlistEntry> get() {
        // Start with initial goodlist entries from the watchlist import functionality,
        //  import a list of preset scheduled tasks.
        WatchlistImporter importer = new WatchlistImporter();
        // The resource name has no leading slash, so it is looked up next to this class's package,
        // com/dorrolia/df/cybertriage/core/threatintel. Every row is imported as a scheduled-task
        // Goodlist entry in the PRESET_ENABLED state. The returned list must be modifiable,
        // because the rest of this method calls add and addAll on it.
        List<WatchlistEntry> thelist = importer.convertCSVfileToWatchlistEntries(
            GoodlistPresetList.class.getResourceAsStream("scheduledTaskWhitelistPresets.csv"),
            WatchlistEntry.WatchlistType.Goodlist,
            WatchlistEntry.WatchlistEntryType.SCHEDULED_TASK.toString(),
            null,
            WatchlistEntry.WatchlistState.PRESET_ENABLED);
        
        // Log any import errors.
        if (!importer.getErrors().isEmpty()) {
            // Import errors are joined one per line and only logged, not thrown. get() still
            // returns whatever the importer produced, followed by all the presets defined in code
            // below.
            String errorStr = importer.getErrors().stream().collect(Collectors.joining("\n"));
            LOGGER.error("Error importing file: " + errorStr);
        }

        WatchlistEntry.Builder builder = new WatchlistEntry.Builder();
        
        // Import a list of individual preset entries that are not associated with a version.
        
        // NTOSKRNL
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Goodlist, WatchlistEntry.WatchlistEntryType.PATH,
                getFileEntryFields("(.*/)?\\Qntoskrnl\\E[^/]*\\.\\Qexe\\E[^/]*"), "Preset", null,
                null, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        // NTKRPAMP
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Goodlist, WatchlistEntry.WatchlistEntryType.PATH,
                getFileEntryFields("(.*/)?\\Qntkrpamp\\E[^/]*\\.\\Qexe\\E[^/]*"), "Preset", null,
                null, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        // NTKRNLPA
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Goodlist, WatchlistEntry.WatchlistEntryType.PATH,
                getFileEntryFields("(.*/)?\\Qntkrnlpa\\E[^/]*\\.\\Qexe\\E[^/]*"), "Preset", null,
                null, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        // NTKRNLMP
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Goodlist, WatchlistEntry.WatchlistEntryType.PATH,
                getFileEntryFields("(.*/)?\\Qntkrnlmp\\E[^/]*\\.\\Qexe\\E[^/]*"), "Preset", null,
                null, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        
        // Port entries of 2.0.1.
        thelist.addAll(get_2_0_1_ports());   
        
        // Entries of 2.4.0.
        thelist.addAll(get_2_4_0_WhitelistEntries());
        
        // The list is in a fixed order: CSV presets first, then kernel image paths, then the 2.0.1
        // ports, then the 2.4.0 entries. Duplicates are not removed here. The 2.4.0 set repeats
        // ports from 2.0.1 under longer svchost command lines, and these are added as separate
        // entries rather than replacing the older ones.
        return thelist;
    }

    /**
     * Get the preset port entries for the goodlist of 2.0.1.
     */
    public static List<WatchlistEntry> get_2_0_1_ports() {
        // A new list and builder are made on each call, so every caller gets its own modifiable
        // list. get() relies on this, because it appends this result to its own list.
        List<WatchlistEntry> thelist = new ArrayList<>();

        WatchlistEntry.Builder builder = new WatchlistEntry.Builder();

        // 53, /windows/system32/dns.exe, TCP, Common for servers
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(53, "\\Q/windows/system32/dns.exe\\E", "TCP"),
                "Preset", null, "Common for servers.", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 53, /windows/system32/dns.exe, UDP, Common for servers
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(53, "\\Q/windows/system32/dns.exe\\E", "UDP"),
                "Preset", null, "Common for servers.", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 67, /windows/system32/svchost.exe -k dhcpserver, UDP, DHCP Server
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(67, "\\Q/windows/system32/svchost.exe -k dhcpserver\\E", "UDP"),
                "Preset", null, "DHCP Server.", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 88, /windows/system32/lsass.exe, TCP, Kerberos KDS (Kerberos Key Distribution Center)
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(88, "\\Q/windows/system32/lsass.exe\\E", "TCP"),
                "Preset", null, "Kerberos KDS (Kerberos Key Distribution Center).", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 88, /windows/system32/lsass.exe, UDP, Kerberos KDS (Kerberos Key Distribution Center)
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(88, "\\Q/windows/system32/lsass.exe\\E", "UDP"),
                "Preset", null, "Kerberos KDS (Kerberos Key Distribution Center).", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 111, system, TCP, sunrpc (Sun Remote Procedure Call)
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(111, "\\Qsystem\\E", "TCP"),
                "Preset", null, "sunrpc (Sun Remote Procedure Call).", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 111, system, UDP, sunrpc (Sun Remote Procedure Call)
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(111, "\\Qsystem\\E", "UDP"),
                "Preset", null, "sunrpc (Sun Remote Procedure Call).", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 123, /windows/system32/svchost.exe -k localservice, UDP, W32Time (Windows Time)
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(123, "\\Q/windows/system32/svchost.exe -k localservice\\E", "UDP"),
                "Preset", null, "W32Time (Windows Time)", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 135, /windows/system32/svchost.exe -k rpcss, TCP, MSMQ (Message Queuing); RpcSs (Remote Procedure Call); Exchange Server; CertSvc (Certificate Services); ClusSvc (Cluster Service); Dfs & DFSR (Distributed File System); TrkSvr (Distributed Link Tracking); MSDTC (Distributed Transaction Coordinator); EventLog; Fax; NtFrs (File Replication); Remote_Storage_User_Link; Remote_Storage_Server; TermServLicensing (Terminal Services Licensing); Tssdis (Terminal Services Session Directory); Lsass.exe (Active Directory "Local Security Authority")
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(135, "\\Q/windows/system32/svchost.exe -k rpcss\\E", "TCP"),
                "Preset", null, "MSMQ (Message Queuing)\n"
                + "RpcSs (Remote Procedure Call)\n"
                + "Exchange Server\n"
                + "CertSvc (Certificate Services)\n"
                + "ClusSvc (Cluster Service)\n"
                + "Dfs & DFSR (Distributed File System)\n"
                + "TrkSvr (Distributed Link Tracking)\n"
                + "MSDTC (Distributed Transaction Coordinator)\n"
                + "EventLog\n"
                + "Fax\n"
                + "NtFrs (File Replication)\n"
                + "Remote_Storage_User_Link\n"
                + "Remote_Storage_Server\n"
                + "TermServLicensing (Terminal Services Licensing)\n"
                + "Tssdis (Terminal Services Session Directory)\n"
                + "Lsass.exe (Active Directory \"Local Security Authority\")", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 137, system, UDP, NetBIOS Name Resolution
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(137, "\\Qsystem\\E", "UDP"),
                "Preset", null, "NetBIOS Name Resolution", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 138, system, UDP, NetBIOS Datagram Service
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(138, "\\Qsystem\\E", "UDP"),
                "Preset", null, "NetBIOS Datagram Service", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 139, system, TCP, NetBIOS Session Service
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(139, "\\Qsystem\\E", "TCP"),
                "Preset", null, "NetBIOS Session Service", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 389, /windows/system32/lsass.exe, UDP, LDAP Server
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(389, "\\Q/windows/system32/lsass.exe\\E", "UDP"),
                "Preset", null, "LDAP Server", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 389, /windows/system32/lsass.exe, TCP, LDAP Server
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(389, "\\Q/windows/system32/lsass.exe\\E", "TCP"),
                "Preset", null, "LDAP Server", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 445, system, TCP, SMB
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(445, "\\Qsystem\\E", "TCP"),
                "Preset", null, "SMB", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 500, /windows/system32/svchost.exe -k netsvcs, UDP, IPSec ISAKMP
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(500, "\\Q/windows/system32/svchost.exe -k netsvcs\\E", "UDP"),
                "Preset", null, "IPSec ISAKMP", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 500, /windows/system32/lsass.exe, UDP, IPSec ISAKMP
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(500, "\\Q/windows/system32/lsass.exe\\E", "UDP"),
                "Preset", null, "IPSec ISAKMP", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 593, /windows/system32/svchost.exe -k rpcss, TCP, RPC over HTTP
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(593, "\\Q/windows/system32/svchost.exe -k rpcss\\E", "TCP"),
                "Preset", null, "RPC over HTTP", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 636, /windows/system32/lsass.exe, TCP, LDAP over SSL
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(636, "\\Q/windows/system32/lsass.exe\\E", "TCP"),
                "Preset", null, "LDAP over SSL", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 636, /windows/system32/lsass.exe, UDP, LDAP over SSL
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(636, "\\Q/windows/system32/lsass.exe\\E", "UDP"),
                "Preset", null, "LDAP over SSL", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 1900, /windows/system32/svchost.exe -k localserviceandnoimpersonation, UDP, SSDP
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(1900, "\\Q/windows/system32/svchost.exe -k localserviceandnoimpersonation\\E", "UDP"),
                "Preset", null, "SSDP", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 1900, /windows/system32/svchost.exe -k localservice, UDP, SSDP
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(1900, "\\Q/windows/system32/svchost.exe -k localservice\\E", "UDP"),
                "Preset", null, "SSDP", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 2049, system, UDP, NFS
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(2049, "\\Qsystem\\E", "UDP"),
                "Preset", null, "NFS", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 2049, system, TCP, NFS
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(2049, "\\Qsystem\\E", "TCP"),
                "Preset", null, "NFS", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 3268, /windows/system32/lsass.exe, TCP, Global Catalog Server
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(3268, "\\Q/windows/system32/lsass.exe\\E", "TCP"),
                "Preset", null, "Global Catalog Server", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 3269, /windows/system32/lsass.exe, TCP, Global Catalog Server
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(3269, "\\Q/windows/system32/lsass.exe\\E", "TCP"),
                "Preset", null, "Global Catalog Server", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 3389, /windows/system32/svchost.exe -k networkservice, UDP, RDP/Terminal Services
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(3389, "\\Q/windows/system32/svchost.exe -k networkservice\\E", "UDP"),
                "Preset", null, "RDP/Terminal Services", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 3389, /windows/system32/svchost.exe -k networkservice, TCP, RDP/Terminal Services
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(3389, "\\Q/windows/system32/svchost.exe -k networkservice\\E", "TCP"),
                "Preset", null, "RDP/Terminal Services", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 3389, /windows/system32/svchost.exe -k dcomlaunch, UDP, RDP/Terminal Services
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(3389, "\\Q/windows/system32/svchost.exe -k dcomlaunch\\E", "UDP"),
                "Preset", null, "RDP/Terminal Services", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 3389, /windows/system32/svchost.exe -k dcomlaunch, TCP, RDP/Terminal Services
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(3389, "\\Q/windows/system32/svchost.exe -k dcomlaunch\\E", "TCP"),
                "Preset", null, "RDP/Terminal Services", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 3389, /windows/system32/svchost.exe -k termsvcs, UDP, RDP/Terminal Services
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(3389, "\\Q/windows/system32/svchost.exe -k termsvcs\\E", "UDP"),
                "Preset", null, "RDP/Terminal Services", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 3389, /windows/system32/svchost.exe -k termsvcs, TCP, RDP/Terminal Services
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(3389, "\\Q/windows/system32/svchost.exe -k termsvcs\\E", "TCP"),
                "Preset", null, "RDP/Terminal Services", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 4500, /windows/system32/svchost.exe -k netsvcs, UDP, IPsec NAT-Traversal
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(4500, "\\Q/windows/system32/svchost.exe -k netsvcs\\E", "UDP"),
                "Preset", null, "IPsec NAT-Traversal", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 4500, /windows/system32/lsass.exe, UDP, IPsec NAT-Traversal
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(4500, "\\Q/windows/system32/lsass.exe\\E", "UDP"),
                "Preset", null, "IPsec NAT-Traversal", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 5355, /windows/system32/svchost.exe -k networkservice, UDP, Link Local Multicast Name Resolution, DnsCache
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(5355, "\\Q/windows/system32/svchost.exe -k networkservice\\E", "UDP"),
                "Preset", null, "Link Local Multicast Name Resolution, DnsCache", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 5355, /windows/system32/svchost.exe -k networkservice, TCP, Link Local Multicast Name Resolution, DnsCache
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(5355, "\\Q/windows/system32/svchost.exe -k networkservice\\E", "TCP"),
                "Preset", null, "Link Local Multicast Name Resolution, DnsCache", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 9389, /windows/adws/microsoft.activedirectory.webservices.exe, TCP, Lsass.exe (Active Directory Local Security Authority)
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(9389, "\\Q/windows/adws/microsoft.activedirectory.webservices.exe\\E", "TCP"),
                "Preset", null, "Lsass.exe (Active Directory Local Security Authority)", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // Entries are returned in the order they were added. The same port can appear several
        // times, once for each process command line and protocol.
        return thelist;
    }   
    
    /**
     * Get the preset watchlist entries of 2.4.0.
     */
    public static List<WatchlistEntry> get_2_4_0_WhitelistEntries() {
        // A new list is made on each call, so get() can append it without affecting later calls.
        List<WatchlistEntry> thelist = new ArrayList<>();

        // The user-ID patterns below are case-insensitive because of (?i), and \d* allows zero or
        // more digits. For example, "Font Driver Host/UMFD-0", "font driver host/umfd-12" and
        // "Font Driver Host/UMFD-" all fit the first pattern. The port entries repeat ports from
        // the 2.0.1 set, under svchost command lines that carry extra -p and -s arguments. Because
        // each path is quoted as a literal, "-k rpcss" and "-k rpcss -p" are distinct strings.
        WatchlistEntry.Builder builder = new WatchlistEntry.Builder();

        // Font Driver Host user accounts (UMFD-N).
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.USER_ID,
                getUserIdEntryFields("(?i)^Font Driver Host/UMFD-\\d*"),
                "Preset", null, "Font Driver Host User.", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // Window Manager user accounts (DWM-N).
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.USER_ID,
                getUserIdEntryFields("(?i)^Window Manager/DWM-\\d*"),
                "Preset", null, "Window Manager User.", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // PushToInstall registration task.
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.SCHEDULED_TASK,
                getScheduledTaskEntryFields("Microsoft/Windows/PushToInstall/Registration", "/windows/system32/sc.exe", "start pushtoinstall registration"),
                "Preset", null,"Common scheduled task.", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // PushToInstall login check task.
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.SCHEDULED_TASK,
                getScheduledTaskEntryFields("Microsoft/Windows/PushToInstall/LoginCheck", "/windows/system32/sc.exe", "start pushtoinstall login"),
                "Preset", null,"Common scheduled task.", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // Thunderbolt service start task.
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.SCHEDULED_TASK,
                getScheduledTaskEntryFields("Intel/Thunderbolt/Start Thunderbolt service when hardware is detected", "/windows/system32/sc.exe", "start ThunderboltService"),
                "Preset", null,"Common scheduled task.", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 135, /windows/system32/svchost.exe -k rpcss -p, TCP, MSMQ (Message Queuing); RpcSs (Remote Procedure Call); Exchange Server; CertSvc (Certificate Services); ClusSvc (Cluster Service); Dfs & DFSR (Distributed File System); TrkSvr (Distributed Link Tracking); MSDTC (Distributed Transaction Coordinator); EventLog; Fax; NtFrs (File Replication); Remote_Storage_User_Link; Remote_Storage_Server; TermServLicensing (Terminal Services Licensing); Tssdis (Terminal Services Session Directory); Lsass.exe (Active Directory "Local Security Authority")
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(135, "\\Q/windows/system32/svchost.exe -k rpcss -p\\E", "TCP"),
                "Preset", null, "MSMQ (Message Queuing)\n"
                + "RpcSs (Remote Procedure Call)\n"
                + "Exchange Server\n"
                + "CertSvc (Certificate Services)\n"
                + "ClusSvc (Cluster Service)\n"
                + "Dfs & DFSR (Distributed File System)\n"
                + "TrkSvr (Distributed Link Tracking)\n"
                + "MSDTC (Distributed Transaction Coordinator)\n"
                + "EventLog\n"
                + "Fax\n"
                + "NtFrs (File Replication)\n"
                + "Remote_Storage_User_Link\n"
                + "Remote_Storage_Server\n"
                + "TermServLicensing (Terminal Services Licensing)\n"
                + "Tssdis (Terminal Services Session Directory)\n"
                + "Lsass.exe (Active Directory \"Local Security Authority\")", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 123, /windows/system32/svchost.exe -k localservice -s w32time, UDP, W32Time (Windows Time)
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(123, "\\Q/windows/system32/svchost.exe -k localservice -s w32time\\E", "UDP"),
                "Preset", null, "W32Time (Windows Time)", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 1900, /windows/system32/svchost.exe -k localserviceandnoimpersonation -p -s ssdpsrv, UDP, SSDP
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(1900, "\\Q/windows/system32/svchost.exe -k localserviceandnoimpersonation -p -s ssdpsrv\\E", "UDP"),
                "Preset", null, "SSDP", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 3389, /windows/system32/svchost.exe -k networkservice -s termservice, TCP, RDP/Terminal Services
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(3389, "\\Q/windows/system32/svchost.exe -k networkservice -s termservice\\E", "TCP"),
                "Preset", null, "RDP/Terminal Services", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 3389, /windows/system32/svchost.exe -k networkservice -s termservice, UDP, RDP/Terminal Services
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(3389, "\\Q/windows/system32/svchost.exe -k networkservice -s termservice\\E", "UDP"),
                "Preset", null, "RDP/Terminal Services", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 5355, /windows/system32/svchost.exe -k networkservice -p -s dnscache, UDP, Link Local Multicast Name Resolution, DnsCache
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(5355, "\\Q/windows/system32/svchost.exe -k networkservice -p -s dnscache\\E", "UDP"),
                "Preset", null, "Link Local Multicast Name Resolution, DnsCache", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 5353, /windows/system32/svchost.exe -k networkservice -p -s dnscache, UDP, DnsCache
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(5353, "\\Q/windows/system32/svchost.exe -k networkservice -p -s dnscache\\E", "UDP"),
                "Preset", null, "DnsCache", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 5050, /windows/system32/svchost.exe -k localservice -p -s cdpsvc, UDP, CDPSvc (Connected Device Platform Service)
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(5050, "\\Q/windows/system32/svchost.exe -k localservice -p -s cdpsvc\\E", "UDP"),
                "Preset", null, "CDPSvc (Connected Device Platform Service)", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 5040, /windows/system32/svchost.exe -k localservice -p -s cdpsvc, TCP, CDPSvc (Connected Device Platform Service)
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(5040, "\\Q/windows/system32/svchost.exe -k localservice -p -s cdpsvc\\E", "TCP"),
                "Preset", null, "CDPSvc (Connected Device Platform Service)", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // 7680, /windows/system32/svchost.exe -k networkservice -p -s dosvc, TCP, DoSvc (Delivery Optimization Service)
        thelist.add(builder.buildSingleEntry(
                WatchlistEntry.WatchlistType.Goodlist,
                WatchlistEntry.WatchlistEntryType.PORT,
                getPortEntryFields(7680, "\\Q/windows/system32/svchost.exe -k networkservice -p -s dosvc\\E", "TCP"),
                "Preset", null, "DoSvc (Delivery Optimization Service)", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // Order follows insertion: user IDs, then scheduled tasks, then ports.
        return thelist;
    }
}
