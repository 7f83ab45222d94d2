/*
 * Lists paired start and completion markers for each collection step. Each marker carries the
 * DataTypeName that the step produces and a complete flag. Every *_STARTED constant has complete
 * false and every *_COMPLETED constant has true. NONE is the fallback, with UNKNOWN type and
 * false. Consumers can use getType and isComplete to tell which data type has finished, and
 * fromString rebuilds a marker from its constant name.
 */
package com.dorrolia.df.cybertriage.cyberDbManager;

import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;

import java.util.Arrays;

/**
 * Control messages marking the start and completion of processing for a data
 * type. Also used as a flag to distinguish control messages from the other
 * domain objects.
 */
public enum ControlMessageType {
    
    /**
     * Returned by fromString for unrecognised input. Its complete value is false, so it never
     * reads as a finished step.
     */
    NONE(DataTypeName.UNKNOWN, false),
    USERS_STARTED(DataTypeName.USER, false),
    USERS_COMPLETED(DataTypeName.USER, true),
    PROCESSES_STARTED(DataTypeName.PROCESS, false),
    PROCESSES_COMPLETED(DataTypeName.PROCESS, true),
    NETWORK_CACHES_STARTED(DataTypeName.DNS_CACHE_ENTRY, false),
    NETWORK_CACHES_COMPLETED(DataTypeName.DNS_CACHE_ENTRY, true),
    /**
     * NETWORK_SHARES and NETWORK share NW_CONNECTION_DESCRIPTOR, just as PROCESSES and PROGRAM_RUN
     * share PROCESS and SPECIFIC_FILES and ALL_FILES share FILE, so getType alone does not
     * identify which step a marker belongs to.
     */
    NETWORK_SHARES_STARTED(DataTypeName.NW_CONNECTION_DESCRIPTOR, false),
    NETWORK_SHARES_COMPLETED(DataTypeName.NW_CONNECTION_DESCRIPTOR, true),
    NETWORK_STARTED(DataTypeName.NW_CONNECTION_DESCRIPTOR, false),
    NETWORK_COMPLETED(DataTypeName.NW_CONNECTION_DESCRIPTOR, true),
    STARTUP_ITEMS_STARTED(DataTypeName.STARTUP_ITEM, false),
    STARTUP_ITEMS_COMPLETED(DataTypeName.STARTUP_ITEM, true),
    SCHEDULED_TASKS_STARTED(DataTypeName.SCHEDULED_TASK, false),
    SCHEDULED_TASKS_COMPLETED(DataTypeName.SCHEDULED_TASK, true),
    PROGRAM_RUN_STARTED(DataTypeName.PROCESS, false),
    PROGRAM_RUN_COMPLETED(DataTypeName.PROCESS, true),
    USER_LOGINS_STARTED(DataTypeName.USER_LOGIN, false), 
    USER_LOGINS_COMPLETED(DataTypeName.USER_LOGIN, true),
    WEB_STARTED(DataTypeName.WEB_ARTIFACT, false),
    WEB_COMPLETED(DataTypeName.WEB_ARTIFACT, true),
    SYSTEM_CONFIG_STARTED(DataTypeName.TARGET_INFO, false),
    SYSTEM_CONFIG_COMPLETED(DataTypeName.TARGET_INFO, true),
    SPECIFIC_FILES_STARTED(DataTypeName.FILE, false),
    SPECIFIC_FILES_COMPLETED(DataTypeName.FILE, true),
    ALL_FILES_STARTED(DataTypeName.FILE, false),
    ALL_FILES_COMPLETED(DataTypeName.FILE, true),
    DATA_ACCESSED_STARTED(DataTypeName.USER_ACCESSED_DATA, false), // Data accessed by user
    DATA_ACCESSED_COMPLETED(DataTypeName.USER_ACCESSED_DATA, true),
    PARSING_LOG_STARTED(DataTypeName.WINDOWS_EVENT, false), // Parsing Windows Event logs
    PARSING_LOG_COMPLETED(DataTypeName.WINDOWS_EVENT, true);

    /**
     * toString is not overridden, so this matches the exact constant name: "USERS_COMPLETED" gives
     * USERS_COMPLETED, while "users_completed" or null give NONE.
     */
    public static ControlMessageType fromString(String name) {
        return Arrays.stream(ControlMessageType.values())
                .filter(msg -> msg.toString().equals(name))
                .findFirst()
                .orElse(NONE);
    }

    private final DataTypeName type;
    /**
     * True for *_COMPLETED markers and false for *_STARTED markers and NONE.
     */
    private final boolean complete;
    
    private ControlMessageType(DataTypeName type, boolean isComplete) {
        this.type = type;        
        this.complete = isComplete;        
    }
    
    public DataTypeName getType() {
        return type;
    }
    
    public boolean isComplete() {
        return complete;
    }
}
