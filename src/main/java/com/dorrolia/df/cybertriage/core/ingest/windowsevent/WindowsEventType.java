/*
 * Catalogs the Windows event types the ingest code recognizes, each keyed by a log type and a
 * numeric event id and carrying a short description. Lookups scan the constants for the one whose
 * log type and id both match, so the same id can name different events in different logs.
 * WindowsEventHelper resolves records through get and compares the result against its own lists of
 * logon and service-creation types.
 */
package com.dorrolia.df.cybertriage.core.ingest.windowsevent;

import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent;

import java.util.Arrays;
import java.util.Optional;

public enum WindowsEventType {

    // Windows XP Security Events
    EVT_PROCESS_CREATION(CTWindowsEvent.LogType.SECURITY_XP, 592L, "Process creation auditing"),
    /**
     * Ids here match only when the log name resolves to SECURITY_XP; a 528 under any other log
     * resolves to no type.
     */
    EVT_LOGON_EVENTID(CTWindowsEvent.LogType.SECURITY_XP, 528L, "Successful Logon"),
    EVT_NETWORK_LOGON_EVENTID(CTWindowsEvent.LogType.SECURITY_XP, 540L, "Successful Network Logon"),
    EVT_LOGON_FAIL_BAD_USERNAME_PASSWD(CTWindowsEvent.LogType.SECURITY_XP, 529L, "Failed Logon - Unknown user name or bad password"),
    EVT_LOGON_FAIL_TIME_RESTRICTION(CTWindowsEvent.LogType.SECURITY_XP, 530L, "Failed Logon - Account logon time restriction violation"),
    EVT_LOGON_FAIL_ACCT_DISABLED(CTWindowsEvent.LogType.SECURITY_XP, 531L, "Failed Logon - Account currently disabled"),
    EVT_LOGON_FAIL_ACCT_EXPIRED(CTWindowsEvent.LogType.SECURITY_XP, 532L, "Failed Logon - The specified user account has expired"),
    EVT_LOGON_FAIL_USER_DENIED(CTWindowsEvent.LogType.SECURITY_XP, 533L, "Failed Logon - User not allowed to logon at this computer"),
    EVT_LOGON_FAIL_LOGON_TYPE_DENIED(CTWindowsEvent.LogType.SECURITY_XP, 534L, "Failed Logon - The user has not been granted the requested logon type at this machine"),
    EVT_LOGON_FAIL_PASSWD_EXPIRED(CTWindowsEvent.LogType.SECURITY_XP, 535L, "Failed Logon - The specified account's password has expired"),
    EVT_LOGON_FAIL_NETLOGON_DISABLED(CTWindowsEvent.LogType.SECURITY_XP, 536L, "Failed Logon - The NetLogon component is not active"),
    EVT_LOGON_FAIL_OTHER_REASONS(CTWindowsEvent.LogType.SECURITY_XP, 537L, "Failed Logon - The logon attempt failed for other reasons."),
    EVT_LOGON_FAIL_ACCT_LOCKED(CTWindowsEvent.LogType.SECURITY_XP, 539L, "Failed Logon - Account locked out"),
    EVT_SECURITY_EVENT_LOG_CLEARED(CTWindowsEvent.LogType.SECURITY_XP, 517L, "Security Event log cleared"),
    /**
     * Listed with EVTX_SERVICE_CREATED in WindowsEventHelper's service-creation list, so both
     * route to ServiceCreatedEventProcessor.
     */
    EVT_SERVICE_CREATED(CTWindowsEvent.LogType.SECURITY_XP, 601L, "Service Created"),

    // Terminal Services Local Session Manager Events
    EVTX_TERMSVCS_LSM_LOGON_SUCCEEDED(CTWindowsEvent.LogType.TERMINAL_SERVICES_LSM, 21L, "Logon Succeeded"),
    EVTX_TERMSVCS_LSM_SESSION_RECONNECTED(CTWindowsEvent.LogType.TERMINAL_SERVICES_LSM, 25L, "Session Reconnected"),
    EVTX_TERMSVCS_LSM_SESSION_DISCONNECTED(CTWindowsEvent.LogType.TERMINAL_SERVICES_LSM, 24L, "Session Disconnected"),
    EVTX_TERMSVCS_LSM_LOGOFF_SUCCEEDED(CTWindowsEvent.LogType.TERMINAL_SERVICES_LSM, 23L, "Logoff Succeeded"),

    // Windows Vista and above Security Events
    EVTX_LOGON_EVENTID(CTWindowsEvent.LogType.SECURITY, 4624L, "Successful Logon"),
    EVTX_LOGON_FAILURE_EVENTID(CTWindowsEvent.LogType.SECURITY, 4625L, "Failed Logon"),
    EVTX_ACCOUNT_LOGOFF(CTWindowsEvent.LogType.SECURITY, 4634L, "Account Logoff - Session is terminated"),
    EVTX_USER_INTIATED_LOGOFF(CTWindowsEvent.LogType.SECURITY, 4647L, "User initiated logoff"),
    EVTX_LOGON_EXPLICIT_CREDENTIALS_EVENTID(CTWindowsEvent.LogType.SECURITY, 4648L, "Logon with explicit creds"),
    EVTX_CREDENTIAL_VALIDATION_EVENTID(CTWindowsEvent.LogType.SECURITY, 4776L, "Credential validation event"),
    /**
     * Process-creation and log-cleared types appear in neither WindowsEventHelper list, so get
     * still resolves them but EventProcessorFactory hands them to DefaultEventProcessor.
     */
    EVTX_PROCESS_CREATION_SUCCEEDED(CTWindowsEvent.LogType.SECURITY, 4688L, "Process created"),


    // Terminal Services RDP Client
    EVTX_TERMSVCS_RDPCLIENT_CLIENT_INITIATED_CONNECTION(CTWindowsEvent.LogType.TERMINAL_SERVICES_RDP, 1024L, "Attempting to connect to host/IP"),
    EVTX_TERMSVCS_RDPCLIENT_ACTIVEX_CONNECTED(CTWindowsEvent.LogType.TERMINAL_SERVICES_RDP, 1025L, "ActiveX Connected"),
    EVTX_TERMSVCS_RDPCLIENT_ACTIVEX_DISCONNECTED(CTWindowsEvent.LogType.TERMINAL_SERVICES_RDP, 1026L, "ActiveX Disconnnected"),
    EVTX_TERMSVCS_RDPCLIENT_CONNECTED_TO_DOMAIN(CTWindowsEvent.LogType.TERMINAL_SERVICES_RDP, 1027L, "Connected to Domain"),
    EVTX_TERMSVCS_RDPCLIENT_USER_HASH(CTWindowsEvent.LogType.TERMINAL_SERVICES_RDP, 1029L, "User Hash"),
    /**
     * Id 1102 is shared with EVTX_SECURITY_EVENT_LOG_CLEARED; get tells them apart only by log
     * type, so (TERMINAL_SERVICES_RDP, 1102) resolves here and (SECURITY, 1102) to the log-cleared
     * constant.
     */
    EVTX_TERMSVCS_RDPCLIENT_CONNECTION_ESTD(CTWindowsEvent.LogType.TERMINAL_SERVICES_RDP, 1102L, "Connection Established"),
    EVTX_TERMSVCS_RDPCLIENT_CONNECTION_DISCONNECTED(CTWindowsEvent.LogType.TERMINAL_SERVICES_RDP, 1105L, "Connection Disconnected"),

    // Log Clear Events
    EVTX_SECURITY_EVENT_LOG_CLEARED(CTWindowsEvent.LogType.SECURITY, 1102L, "Security event log cleared"),
    /**
     * SYSTEM entries are matched only when the log name resolves to SYSTEM, e.g. id 104 under
     * SECURITY gives null.
     */
    EVTX_EVENT_LOG_CLEARED(CTWindowsEvent.LogType.SYSTEM, 104L, "Windows event log cleared"),

    // Service Creation Events
    EVTX_SERVICE_CREATED(CTWindowsEvent.LogType.SYSTEM, 7045L, "Service Created"),
    /**
     * The lone semicolon ends the constant list, so new constants go above it, each followed by a
     * comma.
     */
    ;

    /**
     * No two constants share both logType and eventId, which is what keeps findFirst in get from
     * depending on declaration order.
     */
    private final CTWindowsEvent.LogType logType;
    private final long eventId;
    private final String shortDescription;

    /**
     * Converts the name with LogType.fromString and delegates; the id is a primitive, so a caller
     * passing a null Long gets NullPointerException on unboxing.
     */
    public static WindowsEventType get(String logName, long eventId) {
        CTWindowsEvent.LogType type = CTWindowsEvent.LogType.fromString(logName);
        return get(type, eventId);
    }

    /**
     * Scans values() on every call and returns null for a null type or when no constant has both
     * the same log type and id.
     */
    public static WindowsEventType get(CTWindowsEvent.LogType type, long eventId) {
        if (type != null) {
            Optional<WindowsEventType> result = Arrays.stream(values())
                    .filter(val -> val.getLogType().equals(type) && val.getEventId() == eventId)
                    .findFirst();
            if (result.isPresent()) {
                return result.get();
            }
        }
        return null;
    }

    public CTWindowsEvent.LogType getLogType() {
        return logType;
    }

    public long getEventId() {
        return eventId;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    /**
     * The description argument is stored as shortDescription and returned by getShortDescription.
     */
    WindowsEventType(CTWindowsEvent.LogType logType, long eventId, String description) {
        this.logType = logType;
        this.eventId = eventId;
        this.shortDescription = description;
    }
}
