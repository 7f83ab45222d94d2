/*
 * Classifies parsed Windows event records, each given as a property map. isLogonEvent and
 * isServiceCreatedEvent resolve a log name and id through WindowsEventType.get and test membership
 * in fixed lists, which is how EventProcessorFactory picks a processor. getLogonType,
 * getLogonStatus and getDirection each read one property map, and getLogonType calls getDirection
 * for explicit-credential events. Properties arrive either nested under a PAYLOAD map or as flat
 * fields, and the presence of the PAYLOAD key decides which source is read.
 */
package com.dorrolia.df.cybertriage.core.ingest.windowsevent;

import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.LogonStatus;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsEventHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsEventHelper.class);

    /**
     * Logon, logoff, LSM session and RDP client connection types from the XP security, newer
     * security, LSM and RDP client logs; every type listed here is routed to LogonEventProcessor.
     */
    private static final List<WindowsEventType> logonEvents = List.of(
        WindowsEventType.EVT_LOGON_EVENTID,
        WindowsEventType.EVT_NETWORK_LOGON_EVENTID,
        WindowsEventType.EVT_LOGON_FAIL_BAD_USERNAME_PASSWD,
        WindowsEventType.EVT_LOGON_FAIL_TIME_RESTRICTION,
        WindowsEventType.EVT_LOGON_FAIL_ACCT_DISABLED,
        WindowsEventType.EVT_LOGON_FAIL_ACCT_EXPIRED,
        WindowsEventType.EVT_LOGON_FAIL_USER_DENIED,
        WindowsEventType.EVT_LOGON_FAIL_LOGON_TYPE_DENIED,
        WindowsEventType.EVT_LOGON_FAIL_PASSWD_EXPIRED,
        WindowsEventType.EVT_LOGON_FAIL_NETLOGON_DISABLED,
        WindowsEventType.EVT_LOGON_FAIL_OTHER_REASONS,
        WindowsEventType.EVT_LOGON_FAIL_ACCT_LOCKED,
        WindowsEventType.EVTX_TERMSVCS_LSM_LOGON_SUCCEEDED,
        WindowsEventType.EVTX_TERMSVCS_LSM_SESSION_RECONNECTED,
        WindowsEventType.EVTX_TERMSVCS_LSM_SESSION_DISCONNECTED,
        WindowsEventType.EVTX_LOGON_EVENTID,
        WindowsEventType.EVTX_LOGON_FAILURE_EVENTID,
        WindowsEventType.EVTX_ACCOUNT_LOGOFF,
        WindowsEventType.EVTX_USER_INTIATED_LOGOFF,
        WindowsEventType.EVTX_LOGON_EXPLICIT_CREDENTIALS_EVENTID,
        WindowsEventType.EVTX_CREDENTIAL_VALIDATION_EVENTID,
        WindowsEventType.EVTX_TERMSVCS_LSM_LOGOFF_SUCCEEDED,
        WindowsEventType.EVTX_TERMSVCS_RDPCLIENT_CLIENT_INITIATED_CONNECTION,
        WindowsEventType.EVTX_TERMSVCS_RDPCLIENT_ACTIVEX_CONNECTED,
        WindowsEventType.EVTX_TERMSVCS_RDPCLIENT_ACTIVEX_DISCONNECTED,
        WindowsEventType.EVTX_TERMSVCS_RDPCLIENT_CONNECTED_TO_DOMAIN,
        WindowsEventType.EVTX_TERMSVCS_RDPCLIENT_USER_HASH,
        WindowsEventType.EVTX_TERMSVCS_RDPCLIENT_CONNECTION_ESTD,
        WindowsEventType.EVTX_TERMSVCS_RDPCLIENT_CONNECTION_DISCONNECTED);

    /**
     * EventProcessorFactory consults this list only after the logon list has not matched.
     */
    private static final List<WindowsEventType> serviceCreatedEvents = List.of(
        WindowsEventType.EVT_SERVICE_CREATED,
        WindowsEventType.EVTX_SERVICE_CREATED);

    /**
     * Returns false when the pair resolves to no known type; WindowsEventType.get takes a
     * primitive long, so a null eventId throws NullPointerException on unboxing instead of
     * returning false.
     */
    public static boolean isLogonEvent(String logName, Long eventId) {
        WindowsEventType eventType = WindowsEventType.get(logName, eventId);
        if (eventType != null && logonEvents.contains(eventType)) {
            return true;
        }

        return false;
    }

    /**
     * Same lookup as isLogonEvent against the service-creation list; for example SYSTEM id 7045 or
     * SECURITY_XP id 601 returns true.
     */
    public static boolean isServiceCreatedEvent(String logName, Long eventId) {
        WindowsEventType eventType = WindowsEventType.get(logName, eventId);
        if (eventType != null && serviceCreatedEvents.contains(eventType)) {
            return true;
        }

        return false;
    }

    /**
     * Works in two stages: first look for a numeric logon type, then, only if none was found,
     * infer the type from the log name, event id, process path and direction. The result starts as
     * LT_UNKNOWN and is only ever replaced by a constant, so it is never null.
     */
    public static CTLogonSession.LogonType getLogonType(Map<String, Object> eventProperties) {

        // Get logon type
        CTLogonSession.LogonType logonType = CTLogonSession.LogonType.LT_UNKNOWN;

        String targetInfo = null;
        Long logonTypeNum = null;

        // When the PAYLOAD key exists the flat LOGON_TYPE and target_info fields are never
        // consulted, even if the payload value itself is null.
        if (eventProperties.containsKey(FieldName.PAYLOAD.toString())) {
            Map<String, Object> payload = (Map<String, Object>) eventProperties.get(FieldName.PAYLOAD.toString());

            if (payload != null) {
                String sLogonType = (String) payload.get("LogonType");
                if (sLogonType != null) {
                    // A non-numeric payload string throws NumberFormatException out of this
                    // method, whereas a non-numeric flat LOGON_TYPE string below is ignored.
                    logonTypeNum = Long.valueOf(sLogonType);
                }

                targetInfo = (String) payload.get("TargetInfo");
            }
        } else {
            // Get logon type if exists
            if (eventProperties.containsKey(FieldName.LOGON_TYPE.toString())) {
                Object oLogonType = eventProperties.get(FieldName.LOGON_TYPE.toString());

                // Accepts a Number or a numeric String; any other type, or an unparseable string,
                // leaves logonTypeNum null so the inference stage runs.
                if (oLogonType instanceof Number) {
                    logonTypeNum = ((Number) oLogonType).longValue();
                } else if (oLogonType instanceof String) {
                    try {
                        logonTypeNum = Long.parseLong((String) oLogonType);
                    } catch (NumberFormatException ex) {
                        // ignore
                    }
                }
            }

            // Get target info if exists
            if (eventProperties.containsKey("target_info")) {
                targetInfo = (String) eventProperties.get("target_info");
            }
        }

        if (logonTypeNum == null) {

            String logName = (String) eventProperties.get(FieldName.LOG_NAME.toString());
            // EVENT_ID must be a Number when present; if the key is missing the id is null and
            // only the RDP client log branch can still set a type.
            Long eventId = eventProperties.containsKey(FieldName.EVENT_ID.toString())
                                          ? ((Number) eventProperties.get(FieldName.EVENT_ID.toString())).longValue()
                                          : null;

            // Determine logon type based on where the event is found
            if (CTWindowsEvent.LogType.SECURITY.getLogName().equalsIgnoreCase(logName)
                    && eventId != null && eventId == 4648L) {
                
                // Paths are compared case-insensitively against exact forward-slash strings, so a
                // value must equal /windows/system32/winlogon.exe in some letter case to match.
                String path = (String) eventProperties.get(FieldName.PATH.toString());                
                // getDirection returns UNKNOWN when TargetServerName is null; then neither
                // direction branch runs and the type stays LT_UNKNOWN.
                RelativeDirection direction = getDirection(eventProperties);
                
                if (direction == RelativeDirection.INCOMING) {
                    String remoteHostName = (String) eventProperties.get(FieldName.REMOTE_HOST_NAME.toString());
                    
                    // Example: an incoming 4648 with a blank remote host from
                    // /Windows/System32/consent.exe gives LT_LOCAL_INTERACTIVE; from any other
                    // process the type stays LT_UNKNOWN.
                    if (remoteHostName == null || remoteHostName.isBlank()) {
                        // Without host, treat as local interactive if from local winlogon.exe or consent.exe
                        if (path != null && (path.equalsIgnoreCase("/windows/system32/winlogon.exe")
                                            || path.equalsIgnoreCase("/windows/system32/consent.exe"))) {
                            logonType = CTLogonSession.LogonType.LT_LOCAL_INTERACTIVE;
                        }
                    } else {
                        // With host, remote interactive if from local winlogon.exe, or network otherwise
                        if (path != null && path.equalsIgnoreCase("/windows/system32/winlogon.exe")) {
                            logonType = CTLogonSession.LogonType.LT_REMOTE_INTERACTIVE;
                        } else {
                            logonType = CTLogonSession.LogonType.LT_NETWORK;
                        }
                    }
                } else if (direction == RelativeDirection.OUTGOING) {
                    // for outgoing, interactive if from local winlogon.exe or held with known remote connect service
                    // otherwise, treat as network connection
                    if ((path != null && path.equalsIgnoreCase("/windows/system32/winlogon.exe"))
                        || (targetInfo != null && targetInfo.toLowerCase().startsWith("termsrv"))) {
                        
                        // Example: an outgoing 4648 whose TargetInfo is "TERMSRV/host" lowercases
                        // to a "termsrv" prefix and yields remote interactive even when the
                        // process is not winlogon.exe.
                        logonType = CTLogonSession.LogonType.LT_REMOTE_INTERACTIVE;
                    } else {
                        logonType = CTLogonSession.LogonType.LT_NETWORK;
                    }
                }
                // else: logon type unknown

            } else if (CTWindowsEvent.LogType.TERMINAL_SERVICES_LSM.getLogName().equalsIgnoreCase(logName)) {
                // Only LSM ids 21 and 25 are classified; key presence alone decides, so a
                // REMOTE_HOST_NAME entry whose value is null or blank still counts as remote.
                if (eventId != null && (eventId == 21L
                    || eventId == 25L)) {
                    if (eventProperties.containsKey(FieldName.REMOTE_HOST_NAME.toString())) {
                        logonType = CTLogonSession.LogonType.LT_REMOTE_INTERACTIVE;
                    } else {
                        logonType = CTLogonSession.LogonType.LT_LOCAL_INTERACTIVE;
                    }
                }
            } else if (CTWindowsEvent.LogType.TERMINAL_SERVICES_RDP.getLogName().equalsIgnoreCase(logName)) {
                // Every RDP client log event lacking a logon type number becomes remote
                // interactive, whatever its id, including a null id.
                logonType = CTLogonSession.LogonType.LT_REMOTE_INTERACTIVE;
            }
        } else {
            // Determine logon type based on logon type value
            if (logonTypeNum == 2 || logonTypeNum == 11) {
                logonType = CTLogonSession.LogonType.LT_LOCAL_INTERACTIVE;
            } else if (logonTypeNum == 3 || logonTypeNum == 8) {
                logonType = CTLogonSession.LogonType.LT_NETWORK;
            } else if (logonTypeNum == 10 || logonTypeNum == 12) {
                logonType = CTLogonSession.LogonType.LT_REMOTE_INTERACTIVE;
            } else if (logonTypeNum == 9) {
                logonType = CTLogonSession.LogonType.LT_NEW_CREDENTIALS;
            } else if (logonTypeNum == 0 || logonTypeNum == 4 || logonTypeNum == 5) {
                logonType = CTLogonSession.LogonType.LT_SYSTEM_LOGIN;
            } else if (logonTypeNum == 7 || logonTypeNum == 13) {
                // Unlock
                if (eventProperties.containsKey(FieldName.REMOTE_HOST_NAME.toString())) {
                    // For 7 and 13 the REMOTE_HOST_NAME key decides between remote and local
                    // interactive by presence only, as in the LSM branch.
                    logonType = CTLogonSession.LogonType.LT_REMOTE_INTERACTIVE;
                } else {
                    logonType = CTLogonSession.LogonType.LT_LOCAL_INTERACTIVE;
                }
            }
        }

        return logonType;
    }

    /**
     * Every event is SUCCESS unless a rule below applies; EVENT_ID must be present and a Number,
     * or the cast and unboxing throw.
     */
    public static LogonStatus getLogonStatus(Map<String, Object> eventProperties) {
        Long eventId = ((Number) eventProperties.get(FieldName.EVENT_ID.toString())).longValue();

        // Failure ids are matched without checking the log name, so an id of 529 in any log is
        // reported as FAILED.
        Set<Long> failedEventIds = Set.of(
                529L,
                530L,
                531L,
                532L,
                533L,
                534L,
                535L,
                536L,
                537L,
                539L,
                4625L);

        String logName = (String) eventProperties.get(FieldName.LOG_NAME.toString());

        LogonStatus logonStatus = LogonStatus.SUCCESS;
        if (failedEventIds.contains(eventId)) {
            logonStatus = LogonStatus.FAILED;
        } else if (eventId == 4776L) {
            String failureReason = (String) eventProperties.get("failure_reason");
            
            // auth failure reason may be nested within payload
            if ((failureReason == null)
                && (eventProperties.containsKey(FieldName.PAYLOAD.toString()))) {
                
                // The payload is consulted only when the flat failure_reason is null; a blank flat
                // value is kept and not replaced.
                failureReason = WindowsEventDescriptionFactory.getInstance().getFailureReason(eventProperties);
            }
            
            if (failureReason != null && !failureReason.isBlank()) {
                logonStatus = LogonStatus.FAILED;
            }
        } else if (eventId == 4648L) {
            logonStatus = LogonStatus.UNKNOWN;
        } else if (CTWindowsEvent.LogType.TERMINAL_SERVICES_RDP.getLogName().equalsIgnoreCase(logName)) {
            // Checked last, so the RDP client log becomes UNKNOWN only for ids that none of the id
            // rules above match.
            logonStatus = LogonStatus.UNKNOWN;
        }

        return logonStatus;
    }

    /**
     * Event types getDirection reports as OUTGOING regardless of any other field.
     */
    private static final Set<WindowsEventType> outgoingEvents = Set.of(
        WindowsEventType.EVTX_TERMSVCS_RDPCLIENT_CLIENT_INITIATED_CONNECTION,
        WindowsEventType.EVTX_TERMSVCS_RDPCLIENT_ACTIVEX_CONNECTED,
        WindowsEventType.EVTX_TERMSVCS_RDPCLIENT_ACTIVEX_DISCONNECTED,
        WindowsEventType.EVTX_TERMSVCS_RDPCLIENT_CONNECTED_TO_DOMAIN,
        WindowsEventType.EVTX_TERMSVCS_RDPCLIENT_USER_HASH,
        WindowsEventType.EVTX_TERMSVCS_RDPCLIENT_CONNECTION_ESTD,
        WindowsEventType.EVTX_TERMSVCS_RDPCLIENT_CONNECTION_DISCONNECTED
        );

    /**
     * Defaults to INCOMING for every type other than the RDP client types and 4648
     * explicit-credential events; like getLogonStatus it needs EVENT_ID as a Number.
     */
    public static RelativeDirection getDirection(Map<String, Object> eventProperties) {
        Long eventId = ((Number) eventProperties.get(FieldName.EVENT_ID.toString())).longValue();
        String logName = (String) eventProperties.get(FieldName.LOG_NAME.toString());
        WindowsEventType eventType = WindowsEventType.get(logName, eventId);

        String targetServerName = null;
        // As in getLogonType, a present PAYLOAD key takes precedence, so a flat target_server_name
        // is ignored whenever PAYLOAD exists.
        if (eventProperties.containsKey(FieldName.PAYLOAD.toString())) {
            Map<String, Object> payload = (Map<String, Object>) eventProperties.get(FieldName.PAYLOAD.toString());

            if (payload != null) {
                targetServerName = (String) payload.get("TargetServerName");
            }
        } else if (eventProperties.containsKey("target_server_name")) {
            targetServerName = (String) eventProperties.get("target_server_name");
        }

        RelativeDirection direction = RelativeDirection.INCOMING;

        if (eventType != null && outgoingEvents.contains(eventType)) {
            // Client RDP events
            direction = RelativeDirection.OUTGOING;
        } else if (eventType == WindowsEventType.EVTX_LOGON_EXPLICIT_CREDENTIALS_EVENTID) {
            // Example: "LOCALHOST" gives INCOMING and "fileserver01" gives OUTGOING; a null value
            // logs a warning with the whole property map and yields UNKNOWN.
            if (targetServerName != null) {
                if (targetServerName.equalsIgnoreCase("localhost")) {
                    direction = RelativeDirection.INCOMING;
                } else {
                    direction = RelativeDirection.OUTGOING;
                }
            } else {
                LOGGER.warn("Unknown direction for 4648 event. TargetServerName was null. {}", eventProperties);
                direction = RelativeDirection.UNKNOWN;
            }
        }

        return direction;
    }
}
