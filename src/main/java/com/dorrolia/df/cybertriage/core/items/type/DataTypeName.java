/*
 * Enumerates the kinds of data item, each with a label that serves as its string form and a
 * display name shown to people. fromString turns a stored string back into a constant, and a
 * separate fixed list holds strings that are not constants at all.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

public enum DataTypeName {
    TARGET_INFO("targetInfo", "Target Info"),
    INFO("info", "Info"),
    FILE("file", "File"),
    FILE_DATA("fileData", "File Data"),
    WATCHLIST("watchlistEntry", "Watchlist Entry"),
    SESSION("session", "Session"),
    CATEGORY("category", "Category"),
    ANALYSIS_RESULT("analysisResult", "Analysis Result"),
    ERROR("error", "Error"),
    EVENT("event", "Event"),
    USER_LOGIN("userLoginEvent","User Login"),
    USER("userAccount","User Account"),
    HOST("host", "Host"),
    COMMENT("comment", "Comment"),
    UNKNOWN("unknown", "Unkown"),
    PROCESS("process", "Process"),
    CONFIG_ITEM("configItem", "Configuration Item"),
    STARTUP_ITEM("startupItem", "Startup Item"),
    SCHEDULED_TASK("scheduledTask", "Scheduled Task"),
    REGISTRY_ENTRY("registryEntry", "Registry Entry"),
    KNOWNFILEENTRY("knownFileEntry", "Known File Entry"),
    MALWARE_SCAN_ERROR("malwareScanError", "Malware Scan Error"),
    NW_CONNECTION_DESCRIPTOR("nwConnectionDescriptor", "Network Connection"),
    DNS_CACHE_ENTRY("dnsCacheEntry", "DNS Cache Entry"),
    ARP_CACHE_ENTRY("arpCacheEntry", "ARP Cache Entry"),
    ROUTING_TABLE_ENTRY("routingTableEntry", "Routing Table Entry"),
    THREAT_ITEM("threatItem", "Threat Item"),
    USER_ITEM("userItem", "User Iterm"),
    DATA_INCOMPLETE_DETAIL("dataIncompleteDetail", "Data Incomplete Detail"),
    IP_CACHE("ipCache", "IP Cache"),
    INCIDENT("incident","Incident"),
    MEMBERS("members","Members"),
    PROGRESS("progress","Progress"),
    ACTION("action", "Action"),
    ACTIONS( "actions", "Actions"),
    SOURCE_INFO("sourceInfo", "Source Info"),
    PE_HEADER_INFO("peHeaderInfo", "PE Header Info"),
    DYNAMIC_DNS_ENTRY("dynamicDNSEntry", "Dynamic DNS Entry"),
    WEB_ARTIFACT("webArtifact", "Web artifact"),
    PARAMS("params", "Command Line parameters"),
    IMAGE_INFO("imageInfo", "Image Info"),
    VOLUME_SYSTEM("volumeSystem", "Volume System"),
    VOLUME("volume", "Volume"),
    FILE_SYSTEM("fileSystem", "File System"),
    OS_CONFIG_SETTING("osConfigSetting", "OS Configuration Setting"),
    COLLECTION_INFO("collectionInfo", "Collection Info"),
    HOST_INFO("hostInfo", "Host Info"),
    PROGRAM_RUN("programRunEvent", "Program Run"),
    PROCESS_CONFIG("processConfig","Program Run"),
    PROCESS_GROUP("processGroup","Process Group"),
    PROCESS_INSTANCE("processInstance", "Process"),
    USER_ACCESSED_DATA("userAccessedData","User Accessed Data"),
    FILE_CHUNK("fileChunk", "File Chunk"),
    LOGON_SESSION("logonSession","Logon Session"),
    WINDOWS_EVENT("windowsEvent", "Windows Event"),
    LOGON_DATA("logonData", "Logon Data"),
    SOURCE_FILE("sourceFile", "Source File");


    /**
     * None of these three strings equals any constant's label or name, so passing one to
     * fromString ends in valueOf and throws IllegalArgumentException.
     */
    private static final ImmutableList<String> UNPARSED_DATA_TYPES = ImmutableList.of(
        "severityCount",
        "counters",
        "Category Counts"
    );
    
    public static ImmutableCollection<String> getUnparsedDataTypes(){
      // Returns the same immutable list on each call, so callers cannot change it.
      return UNPARSED_DATA_TYPES;  
    } 

    private final String label;
    private final String displayName;

    DataTypeName(String label, String displayName) {
        this.label = label;
        this.displayName = displayName;
    }

    /**
     * Tries each label case-insensitively first, e.g. "WINDOWSEVENT" gives WINDOWS_EVENT; if none
     * matches it falls back to valueOf on the constant name, which is case-sensitive, so
     * "WINDOWS_EVENT" works, "windows_event" throws IllegalArgumentException and null throws
     * NullPointerException.
     */
    public static DataTypeName fromString(String name) throws IllegalArgumentException {
        for (DataTypeName versionEnum : DataTypeName.values()) {
            if (versionEnum.toString().equalsIgnoreCase(name)) {
                return versionEnum;
            }
        }
        return DataTypeName.valueOf(name);
    }

    @Override
    public String toString() {
        // Returns the label rather than the constant name, which is what fromString's first pass
        // compares against.
        return label;
    }

    /**
     * Display names are not unique: PROGRAM_RUN and PROCESS_CONFIG both show "Program Run".
     */
    public String getDisplayName() {
        return this.displayName;
    }
}
