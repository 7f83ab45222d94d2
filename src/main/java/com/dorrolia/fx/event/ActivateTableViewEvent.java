/*
 * Asks for a table view, named by a Key constant, to be activated, optionally with a record id, a
 * typed payload and a tab id. The Key enum maps each constant to a view id and a style class, and
 * fromId turns an id string back into its constant. The sender is kept by AbstractUIEvent so a
 * receiver can ignore an event it sent itself.
 */
package com.dorrolia.fx.event;

import java.util.Arrays;

public class ActivateTableViewEvent<T> extends AbstractUIEvent {

    /**
     * Each constant pairs a view id with a style class; most constants use an empty style class.
     */
    public enum Key {
        //Left side nav buttons
        TIMELINE_EVENT("timelineButton", "timelineIcon"),
        FILE_PATH("filesButton", "folderBrowse"),
        DASHBOARD("dashboardButton", ""),
        CONFIG_DETAILS("collectionDetailsButton",""),
        //Sub tabs
        BAD_ITEMS_TABLE("knownThreatsButton", ""),
        SUSPICIOUS_ITEMS_TABLE("suspiciousButton", ""),
        USERS_TABLE("usersButton", ""),
        INBOUND_LOGON_SESSIONS_TABLE("inboundLoginsButton", ""),
        OUTBOUND_LOGON_SESSIONS_TABLE("outboundLoginsButton", ""),
        NETWORK_SHARES_TABLE("networkShareButton", ""),
        WEB_ARTIFACTS_TABLE("webArtifactsButton", ""),
        DATA_ACCESSED_TABLE("dataAccessedButton", ""),
        STARTUP_ITEMS_TABLE("startupItemsButton", ""),
        TRIGGERED_TASKS_TABLE("scheduledTasksButton", ""),
        PROCESS_TABLE("processesButton", ""),
        ACTIVE_CONNECTIONS_TABLE("activeConnectionButton", ""),
        PORTS_TABLE("portsButton", ""),
        DNS_CACHE_TABLE("dnsViewButton", ""),
        REGISTRY_ENTRIES("registryEntriesButton", ""),
        SEARCH_TABLE("searchButton", ""),
        OS_CONFIG_SETTING("osConfigSettingsButton", ""),
        ;
        private final String tableId;
        private final String styleClass;

        Key(String id, String style) {
            tableId = id;
            styleClass = style;
        }

        public String getTableId() {
            return tableId;
        }

        public String getStyleClass() {
            return styleClass;
        }

        /**
         * Matches ignoring case and returns the first constant in declaration order, so
         * fromId("PROCESSESBUTTON") yields PROCESS_TABLE; an unknown or null id throws
         * IllegalArgumentException.
         */
        public static Key fromId(String id){
            return Arrays.stream(values()).filter(key -> key.getTableId().equalsIgnoreCase(id)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Table not found for id:"+id));
        }
    }


    private final Key key;
    private final Long recordId;
    private final T data;
    private final String tabId;

    public ActivateTableViewEvent(Key key, Long recordId, T data, String tabId, Object eventSource) {
        super(eventSource);
        this.recordId = recordId;
        this.data = data;
        this.key = key;
        this.tabId = tabId;
    }

    /**
     * Delegates with a null tabId, so getTabId returns null for events built this way.
     */
    public ActivateTableViewEvent(Key key, Long recordId, T data, Object eventSource) {
       this(key,recordId,data, null, eventSource);
    }

    public Long getRecordId() {
        return recordId;
    }

    public T getData() {
        return data;
    }

    /**
     * Reads the view id through the Key, so the key given to the constructor must not be null.
     */
    public String getTableId() {
        return key.tableId;
    }

    public Key getKey() { return key;};

    public String getTabId() {
        return tabId;
    }
}
