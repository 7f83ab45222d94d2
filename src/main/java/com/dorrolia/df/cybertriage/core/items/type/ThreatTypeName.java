/*
 * Maps each threat item category to the readable name shown to users in tables. Each constant
 * stores its display name, and both getDisplayName and toString return it.
 */
package com.dorrolia.df.cybertriage.core.items.type;

/**
 * Map a tuple to a user-visible table name. Used to provide readable tables to the user.
 */
public enum ThreatTypeName {

    ARP_NETWORK_CACHE("ARP Cache Entry"),
    ROUTING_TABLE_ENTRY("Routing Table Entry"),
    DNS_CACHE_ENTRY("DNS Cache Entry"),
    SCHEDULED_TASKS("Triggered Task"),
    STARTUP_ITEMS("Startup Program"),
    REGISTRY_ENTRY("Registry Entry"),
    WEB_ARTIFACTS("Web Artifacts"),
    @Deprecated
    USER_LOGIN("User Login"),
    @Deprecated
    RDP_CONNECTION("Remote Desktop Connection"),
    FILES("File"),
    USERS("User Account"),
    MOUNTED_DRIVE("Network Shares"),
    LISTENING_PORT("Listening Port"),
    HOST("Host"),    
    ACTIVE_CONNECTION("Active Connection"),
    PROCESSES("Process"),
    PROCESSES_CONFIG("Program Run"),
    PROCESSES_GROUP("Process Group"),
    @Deprecated
    PROCESSES_INSTANCE("Program Run Instance"),
    OS_CONFIG_SETTING("OS Configuration Setting"),
    COLLECTION_INFO("Collection Info"),
    HOST_INFO("Host Info"),
    DATA_ACCESSED("Data Accessed"),
    INBOUND_LOGON_SESSION("Inbound Logon"),
    OUTBOUND_LOGON_SESSION("Outbound Logon"),
    WINDOWS_EVENT("Windows Event");    

    private final String displayName;

    ThreatTypeName(String name) {
        this.displayName = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the display name rather than the constant name, so the result cannot be turned back
     * with valueOf. For example, FILES prints "File", and valueOf("File") throws
     * IllegalArgumentException.
     */
    @Override
    public String toString() {
        return displayName;
    }

}
