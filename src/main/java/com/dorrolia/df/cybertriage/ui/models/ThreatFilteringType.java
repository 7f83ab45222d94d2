/*
 * Item kinds used for threat filtering. Each has a label, which toString returns, and a display
 * name; the two differ only for USER.
 */
package com.dorrolia.df.cybertriage.ui.models;

public enum ThreatFilteringType {
    FILE("File", "File"),
    USER("User Account","User"),  
    HOST("Host", "Host"),
    PROCESS ("Process", "Process"),
    NW_CONNECTION_DESCRIPTOR("Network Connection", "Network Connection"),
    DNS_CACHE_ENTRY("DNS Cache Entry", "DNS Cache Entry"),
    ARP_CACHE_ENTRY("ARP Cache Entry", "ARP Cache Entry"),
    ROUTING_TABLE_ENTRY("Routing Table Entry", "Routing Table Entry"),
    REGISTRY_ENTRY("Registry Entry", "Registry Entry"),
    STARTUP_PROGRAM("Startup Program", "Startup Program"),
    SCHEDULED_TASK("Scheduled Task", "Scheduled Task"),
    OTHER_CONFIG_ITEM("Configuration Item", "Configuration Item"),
    PROGRAM_RUN("Program Run", "Program Run"),
    USER_LOGIN("User Login", "User Login"),
    SCHEDULED_TASK_RUN("Scheduled Task Run", "Scheduled Task Run"); 
    

    private final String label;
    private final String displayName;
    private ThreatFilteringType(String label, String displayName) {
        this.label = label;
        this.displayName =  displayName;
    }

    /**
     * Matches against labels first, then falls back to Enum.valueOf on the constant name, which
     * throws IllegalArgumentException when neither matches. For example, "User Account" and "USER"
     * both give USER, while the display name "User" throws.
     */
    public static ThreatFilteringType fromLabel(String name) throws IllegalArgumentException{
        for (ThreatFilteringType value : ThreatFilteringType.values()) {
            if (value.toString().equals(name)) {
                return value;
            }
        }
        return ThreatFilteringType.valueOf(name);
    }

    @Override
    public String toString() {
        return label;
    }

    
    public String getDisplayName() {
        return displayName;
    }
}
