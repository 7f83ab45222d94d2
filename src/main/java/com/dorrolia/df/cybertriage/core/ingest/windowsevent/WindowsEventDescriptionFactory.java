/*
 * Turns a parsed Windows event into readable text. The short label comes from the WindowsEventType
 * matched by log type and event id. The long label rewrites logon events with the logon kind and
 * appends failure, disconnect or channel details taken from the event payload. Numeric payload
 * codes are resolved through three lookup tables, built once per instance in the constructor:
 * status codes of credential and logon failures, logon type numbers, and Remote Desktop client
 * disconnect codes. getLongDescription calls getShortDescription and then the private
 * getFailureReason, which both public getFailureReason overloads also reach, one from a
 * CTWindowsEvent and one from a raw property map. A shared instance is exposed through
 * getInstance, and the tables are only read after construction.
 */
package com.dorrolia.df.cybertriage.core.ingest.windowsevent;

import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent;
import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent.LogType;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.utils.ImmutableMap;

/**
 * Holds no per-call state: every method reads only its arguments and the three final tables, so
 * one instance can serve any number of events in any order.
 */
public class WindowsEventDescriptionFactory {

	/**
	 * Receives one error entry for each code string that Long.decode rejects, with the offending
	 * text and the exception.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(WindowsEventDescriptionFactory.class);

	/**
	 * Maps a Status or SubStatus code, parsed to a long, to a short reason; shared by credential
	 * validation and logon failure events.
	 */
	private final Map<Long, String> credValRCMap;
	/**
	 * Maps the decimal LogonType number from the payload to a name used inside logon descriptions;
	 * 1 and 6 have no entry, so events with those numbers keep their short label.
	 */
	private final Map<Long, String> logonTypeMap;
	/**
	 * Maps the Remote Desktop client disconnect code found in the payload field "Value" to its
	 * message; keys run from 0 up to 0x3000050.
	 */
	private final Map<Long, String> errorCodeDisconnectMap;
	
	/**
	 * The EVENT_CREDVAL_* constants that buildCredValRCMap reads are declared further down, but
	 * they are already set when this body runs, because instance field initializers execute before
	 * the constructor body whatever their position in the class.
	 */
	public WindowsEventDescriptionFactory() {
		credValRCMap = buildCredValRCMap();
		logonTypeMap = buildLogonTypeMap();
		errorCodeDisconnectMap = buildErrorCodeDisconnectMap();
	}
	
	/**
	 * Uses only the log type and event id, never the payload; the result is the fixed label of the
	 * matching event type.
	 */
	public String getShortDescription(CTWindowsEvent windowsEvent) {

		LogType logType = windowsEvent.getLogName();
		long eventId = windowsEvent.getEventId();
		// The pair selects at most one event type; an unknown pair yields null.
		WindowsEventType eventType = WindowsEventType.get(logType, eventId);

		if (eventType != null) {
			return eventType.getShortDescription();
		}
		// An empty string rather than null, so getLongDescription can format or append to the
		// result without a null check.
		return "";
	}

    /**
     * Builds the description in stages from the event and its payload. Example: a logon failure
     * with LogonType "3" and SubStatus "0xC000006A" becomes "Failed Network Logon (Type 3) -
     * Password incorrect".
     */
    public String getLongDescription(CTWindowsEvent windowsEvent) {

        // Starting text. The logon switch below replaces it; the reason and channel steps append
        // to it; if no step applies, the short label is returned unchanged.
        String description = getShortDescription(windowsEvent);
        LogType logType = windowsEvent.getLogName();
        long eventId = windowsEvent.getEventId();
        WindowsEventType eventType = WindowsEventType.get(logType, eventId);
        // Both stay null unless the payload carries a LogonType whose number is a key of
        // logonTypeMap.
        Long logonTypeNum = null;
        String logonType = null;
        // The payload holds the event's data fields by name, and each value used here is cast to
        // String.
        Map<String, Object> payload = windowsEvent.getPayload();
        if (payload != null) {
            String sLogonType = (String) payload.get("LogonType");
            if (sLogonType != null) {
                // Long.valueOf reads decimal text only, e.g. "10" gives 10 and then "Remote
                // Interactive"; unlike the status codes, which go through Long.decode, a hex form
                // such as "0xA" is not accepted here.
                logonTypeNum = Long.valueOf(sLogonType);
                // Null when the number has no entry, e.g. 6, which later skips the logon switch.
                logonType = logonTypeMap.get(logonTypeNum);
            }
        }

        // All three must be set: the name and the number fill the format strings, and a switch on
        // a null enum would throw a NullPointerException.
        if (logonTypeNum != null && logonType != null && eventType != null) {
        	// Replaces the short label rather than appending to it. Example: EVTX_LOGON_EVENTID
        	// with LogonType "2" gives "Successful Interactive Logon (Type 2)".
        	switch(eventType) {
        	case EVTX_LOGON_EVENTID: 
        	    description = String.format("Successful %s Logon (Type %d)", logonType, logonTypeNum);
        	    break;
        	case EVTX_LOGON_FAILURE_EVENTID:
        	    description = String.format("Failed %s Logon (Type %d)", logonType, logonTypeNum);
        	    break;
        	case EVTX_ACCOUNT_LOGOFF:
        	    description = String.format("Account Logoff - %s Session is terminated)", logonType, logonTypeNum);
        	    break;
        	// Both event types fall through to the same successful-logon text.
        	case EVT_LOGON_EVENTID:
        	case EVT_NETWORK_LOGON_EVENTID:
        	    description = String.format("Successful %s Logon (Type %d)", logonType, logonTypeNum);
        	    break;
        	// The EVT_LOGON_FAIL_* cases put the reason into the text itself, because for these
        	// types each event id stands for one reason (see getXPFailureReason).
        	case EVT_LOGON_FAIL_BAD_USERNAME_PASSWD:
        	    description = String.format("Failed %s Logon - Unknown user name or bad password (Type %d)", logonType, logonTypeNum);
        	    break;
        	case EVT_LOGON_FAIL_TIME_RESTRICTION:
        	    description = String.format("Failed %s Logon - Account logon time restriction violation (Type %d)", logonType, logonTypeNum);
        	    break;
        	case EVT_LOGON_FAIL_ACCT_DISABLED:
        	    description = String.format("Failed %s Logon - Account currently disabled (Type %d)", logonType, logonTypeNum);
        	    break;
        	case EVT_LOGON_FAIL_ACCT_EXPIRED:
        	    description = String.format("Failed %s Logon - The specified user account has expired (Type %d)", logonType, logonTypeNum);
        	    break;
        	case EVT_LOGON_FAIL_USER_DENIED:
        	    description = String.format("Failed %s Logon - User not allowed to logon at this computer (Type %d)", logonType, logonTypeNum);
        	    break;
        	case EVT_LOGON_FAIL_LOGON_TYPE_DENIED:
        	    description = String.format("Failed %s Logon - The user has not been granted the requested logon type at this machine (Type %d)", logonType, logonTypeNum);
        	    break;
        	case EVT_LOGON_FAIL_PASSWD_EXPIRED:
        	    description = String.format("Failed %s Logon - The specified account's password has expired (Type %d)", logonType, logonTypeNum);
        	    break;
        	case EVT_LOGON_FAIL_NETLOGON_DISABLED:
        	    description = String.format("Failed %s Logon - The NetLogon component is not active (Type %d)", logonType, logonTypeNum);
        	    break;
        	case EVT_LOGON_FAIL_OTHER_REASONS:
        	    description = String.format("Failed %s Logon - The logon attempt failed for other reasons. (Type %d)", logonType, logonTypeNum);
        	    break;
        	case EVT_LOGON_FAIL_ACCT_LOCKED:
        	    description = String.format("Failed %s Logon - Account locked out (Type %d)", logonType, logonTypeNum);
        	    break;
        	// Other event types keep the short label even when a logon type is known.
        	default:
        		break;
        	}
        }
        
        // Runs after the switch, so a failed logon gets both the logon-type text and the status
        // reason, joined by " - ".
        if (	eventType == WindowsEventType.EVTX_CREDENTIAL_VALIDATION_EVENTID ||
        		eventType == WindowsEventType.EVTX_LOGON_FAILURE_EVENTID ) {
        	// Goes through the CTWindowsEvent overload, so the SECURITY_XP branch of the private
        	// method applies here as well.
        	String failureReason = getFailureReason(windowsEvent);
        	// A null or blank reason, including the empty string returned for codes without an
        	// entry, leaves the description as it is.
        	if (failureReason != null && !failureReason.isBlank()) {
        		description = String.format("%s - %s", description, failureReason);
        	}
        }

        // Unless the log is SECURITY_XP, the private getFailureReason returns non-blank text for
        // this event type (either the table message with its number or the generic "Disconnect
        // Reason Value" text), so a suffix is appended even for unknown codes.
        if (eventType == WindowsEventType.EVTX_TERMSVCS_RDPCLIENT_ACTIVEX_DISCONNECTED) {
        	String disconnectReason = getFailureReason(windowsEvent);
        	if (disconnectReason != null && !disconnectReason.isBlank()) {
        		description = String.format("%s - %s", description, disconnectReason);
        	}
        }
        
        // The payload null check is needed here because no earlier step guards this read of
        // "Channel".
        if (eventType == WindowsEventType.EVTX_EVENT_LOG_CLEARED && payload != null) {
        	String channel = (String) payload.get("Channel") ;
        	// A missing or blank channel leaves the label as it is. Example: Channel "System"
        	// gives "<short label> (System)".
        	if (StringUtils.isNotBlank(channel)) {
        		description = description + " (" + channel + ")";
        	}
        }
        
        return description;
    }

	/**
	 * Overload for events held as a field map keyed by FieldName names instead of as a
	 * CTWindowsEvent; it reads the LOG_NAME, EVENT_ID and PAYLOAD keys.
	 */
	public String getFailureReason(Map<String, Object> properties) {
		String logName = (String) properties.get(FieldName.LOG_NAME.toString());
		// The stored log name is text and is turned into a LogType, which decides the XP branch
		// and the event type lookup.
		LogType logType = LogType.fromString(logName);
		// EVENT_ID may be stored as any Number, such as an Integer or a Long, so it is widened
		// with longValue; an absent key leaves eventId null, and that null is passed on.
		Long eventId = (properties.containsKey(FieldName.EVENT_ID.toString()))
				? ((Number) properties.get(FieldName.EVENT_ID.toString())).longValue()
				: null;
		// The payload entry is expected to be a String-keyed map of the event's data fields.
		Map<String, Object> payload = (Map<String, Object>) properties.get(FieldName.PAYLOAD.toString());
		// A missing payload becomes an empty immutable map, so the private method can call
		// payload.get without its own null check; each lookup then returns null.
		if (payload == null) {
			payload = Map.of();
		}
		return getFailureReason(logType, eventId, payload);
    }

	/**
	 * Same result as the map overload, but the log type, event id and payload are taken from the
	 * typed event's getters.
	 */
	public String getFailureReason(CTWindowsEvent windowsEvent) {
		LogType logType = windowsEvent.getLogName();
		long eventId = windowsEvent.getEventId();
		Map<String, Object> payload = windowsEvent.getPayload();
		return getFailureReason(logType, eventId, payload);
	}
    
	/**
	 * Dispatches first by log type and then by event type, parses the relevant payload code with
	 * Long.decode and maps it to text through the tables; returns "" when nothing matches.
	 */
	private String getFailureReason(LogType logType, Long eventId, Map<String, Object> payload) {
        // XP security logs are handled first and their payload is never read: the reason depends
        // only on the event id.
        if (logType == LogType.SECURITY_XP) {
        	return getXPFailureReason(logType, eventId);        	
        }
        		
        // For an unknown pair eventType is null, no branch below matches, and the method returns
        // "".
        WindowsEventType eventType = WindowsEventType.get(logType, eventId);
       	if (eventType == WindowsEventType.EVTX_CREDENTIAL_VALIDATION_EVENTID) {
   			String status = (String) payload.get("Status");
   			Long statusValue = null;
   			if (status != null) {
   				try {
   					// Long.decode accepts decimal, hex with a "0x" or "#" prefix, and octal with a
   					// leading zero. Example: "0xC0000064" gives 3221225572, which is the key for
   					// "User does not exist".
   					statusValue = Long.decode(status);
   				} catch (NumberFormatException nfe) {
                       // A malformed code is logged and statusValue stays null, so processing
                       // carries on with no parsed status.
                       LOGGER.error("Error parsing " + status, nfe);
   				}
   			}
   			
   			// Success (0) also has an entry, so a Status of "0x0" returns "Success" for credential
   			// validation.
   			if (credValRCMap.containsKey(statusValue)) {
   				return credValRCMap.get(statusValue);
   			}
       	} else if (eventType == WindowsEventType.EVTX_LOGON_FAILURE_EVENTID) {
   			// Logon failure events carry both Status and SubStatus, and both are parsed in the
   			// same way.
   			String status = (String) payload.get("Status");
   			Long statusValue = null;
   			if (status != null) {
   				try {
   					statusValue = Long.decode(status);
   				} catch (NumberFormatException nfe) {
                       LOGGER.error("Error parsing " + status, nfe);
   				}
   			}
   			String subStatus = (String) payload.get("SubStatus");
   			Long subStatusValue = null;
   			if (subStatus != null) {
   				try {
   					subStatusValue = Long.decode(subStatus);
   				} catch (NumberFormatException nfe) {
                       LOGGER.error("Error parsing " + subStatus, nfe);
   				}
   			}

   			// Use the Sub Status value as that signifies why the logon failed.
   			if (!Objects.equals(subStatusValue, 0L)) {
       			// Any SubStatus other than exactly 0, including a missing or unparseable one left
       			// as null, is looked up on its own; Status is not consulted then, even when the
       			// SubStatus has no entry.
       			if (credValRCMap.containsKey(subStatusValue)) {
       				return credValRCMap.get(subStatusValue);
       			}
   			} else if (!Objects.equals(statusValue, 0L) && credValRCMap.containsKey(statusValue)) {
       			// Reached only when SubStatus is 0. A Status of 0 is skipped so the "Success"
       			// entry is never given as a failure reason. Example: SubStatus "0x0" with Status
       			// "0xC0000234" gives "User account locked".
       			return credValRCMap.get(statusValue);
   			}
       	} else if (eventType == WindowsEventType.EVTX_TERMSVCS_RDPCLIENT_ACTIVEX_DISCONNECTED) {
   			String disconnectReason = (String) payload.get("Value");
   			Long disconnectReasonValue = null;
   			if (disconnectReason != null) {
   				try {
   					disconnectReasonValue = Long.decode(disconnectReason);
   				} catch (NumberFormatException nfe) {
                       LOGGER.error("Error parsing " + disconnectReason, nfe);
   				}
   			}
   			if (errorCodeDisconnectMap.containsKey(disconnectReasonValue)) {
   				// The message is followed by the code in decimal, because %d formats the long.
   				// Example: "0x904" gives 2308, and the result ends with " (2308)".
   				return String.format("%s (%d)", errorCodeDisconnectMap.get(disconnectReasonValue), disconnectReasonValue);
   			}
   			// Codes without an entry still produce text holding the decimal number. Example:
   			// "0x200" gives "Disconnect Reason Value 512".
   			return "Disconnect Reason Value " + disconnectReasonValue;
        	
       	}
		// Reached for event types without a branch and for status codes that have no table entry.
		return "";
	}
	/*
	 * Return failure reason for XP
	 */
	private String getXPFailureReason(LogType logType, long eventId) {
		// Starts empty, which stays the result for an unknown or unlisted event type.
		String failureReason = "";
        // Only the event type matters here: each XP failure event id stands for one reason, so
        // there is no code to parse.
        WindowsEventType eventType = WindowsEventType.get(logType, eventId);

		// Guards the switch, which would throw on a null enum.
		if (eventType == null) {
			return failureReason;
		}

		// The texts match the suffixes in getLongDescription's EVT_LOGON_FAIL_* cases, except the
		// wording for a bad user name or password and for an expired account.
		switch(eventType) {
    	case EVT_LOGON_FAIL_BAD_USERNAME_PASSWD:
    	    failureReason = "incorrect username or password";
    	    break;
    	case EVT_LOGON_FAIL_TIME_RESTRICTION:
    	    failureReason = "Account logon time restriction violation";
    	    break;
    	case EVT_LOGON_FAIL_ACCT_DISABLED:
    	    failureReason = "Account currently disabled";
    	    break;
    	case EVT_LOGON_FAIL_ACCT_EXPIRED:
    	    failureReason = "Account currently expired";
    	    break;
    	case EVT_LOGON_FAIL_USER_DENIED:
    	    failureReason = "User not allowed to logon at this computer";
    	    break;
    	case EVT_LOGON_FAIL_LOGON_TYPE_DENIED:
    	    failureReason = "The user has not been granted the requested logon type at this machine";
    	    break;
    	case EVT_LOGON_FAIL_PASSWD_EXPIRED:
    	    failureReason = "The specified account's password has expired";
    	    break;
    	case EVT_LOGON_FAIL_NETLOGON_DISABLED:
    	    failureReason = "The NetLogon component is not active";
    	    break;
    	case EVT_LOGON_FAIL_OTHER_REASONS:
    	    failureReason = "The logon attempt failed for other reasons.";
    	    break;
    	case EVT_LOGON_FAIL_ACCT_LOCKED:
    	    failureReason = "Account locked out";
    	    break;
    	// Other event types, including the successful EVT logon types, give an empty string.
    	default:
    		break;
    	}

		return failureReason;
	}

	/**
	 * Created eagerly when the class is initialized, so the tables are built once, and the JVM's
	 * class-initialization rules make them fully visible to every thread that calls getInstance.
	 */
	private static final WindowsEventDescriptionFactory windowsEventDescriptionFactory = new WindowsEventDescriptionFactory();

	/**
	 * Returns the shared instance; the public constructor still allows separate instances, each of
	 * which builds its own copies of the tables.
	 */
	public static WindowsEventDescriptionFactory getInstance() {
		return windowsEventDescriptionFactory;
	}

	/**
	 * One constant for each credValRCMap key. The L suffix keeps codes with the high bit set, such
	 * as 0xC0000064L, positive as longs, so they equal the values Long.decode returns for the
	 * payload text; without it they would be negative int values and never match.
	 */
	private final long EVENT_CREDVAL_RC_SUCCESS          = 0x00000000L;
	private final long EVENT_CREDVAL_USER_DOESNOT_EXIST = 0xC0000064L;
	private final long EVENT_CREDVAL_PASSWORD_INCORRECT = 0xC000006AL;
	private final long EVENT_CREDVAL_USER_LOCKED        = 0xC0000234L;
	private final long EVENT_CREDVAL_ACCOUNT_DISABLED   = 0xC0000072L;
	
	private final long EVENT_CREDVAL_TIME_RESTRICTION   = 0xC000006FL;
	private final long EVENT_CREDVAL_WORKSTATION_RESTRICTION   = 0xC0000070L;
	private final long EVENT_CREDVAL_ACCOUNT_EXPIRED    = 0xC0000193L;
	private final long EVENT_CREDVAL_PASSWORD_EXPIRED   = 0xC0000071L;
	private final long EVENT_CREDVAL_CLOCK_OUTOFSYNC    = 0xC0000133L;

	private final long EVENT_CREDVAL_PASSWORD_CHANGE_REQD  = 0xC0000224L;
	private final long EVENT_CREDVAL_IGNORABLE             = 0xC0000225L;
	private final long EVENT_CREDVAL_LOGONTYPE_DENIED      = 0xC000015BL;
	private final long EVENT_CREDVAL_NO_LOGON_SERVER       = 0xC000005EL;
	private final long EVENT_CREDVAL_SAM_SERVER_BAD_STATE  = 0xC00000DCL;
	
	private final long EVENT_CREDVAL_TRUST_RELATIONSHIP_FAILED = 0xC000018CL;
	private final long EVENT_CREDVAL_NETLOGON_NOT_STARTED      = 0xC0000192L;
	
	private final long EVENT_CREDVAL_ERROR_OCCURRED = 0x0C00002EL;

	/**
	 * Builds the status table from the 18 constants above, each used once as a key.
	 */
	private Map<Long, String> buildCredValRCMap() {
		// The built map is read-only; getFailureReason reads it for both credential validation and
		// logon failure events.
		Map<Long, String> statusCodeMap = new ImmutableMap.Builder<Long, String>()
				.put(EVENT_CREDVAL_RC_SUCCESS,           "Success")
				
				.put(EVENT_CREDVAL_USER_DOESNOT_EXIST,  	"User does not exist")
				.put(EVENT_CREDVAL_PASSWORD_INCORRECT, 		"Password incorrect")
				
				.put(EVENT_CREDVAL_USER_LOCKED,         "User account locked")
				.put(EVENT_CREDVAL_ACCOUNT_DISABLED,    "User account disabled")
				.put(EVENT_CREDVAL_TIME_RESTRICTION,    "Time restriction")
				.put(EVENT_CREDVAL_WORKSTATION_RESTRICTION,    "Workstation restriction")
				.put(EVENT_CREDVAL_ACCOUNT_EXPIRED,     "User account expired")
				.put(EVENT_CREDVAL_PASSWORD_EXPIRED,    "Password expired")
				.put(EVENT_CREDVAL_CLOCK_OUTOFSYNC,     "Clock out of sync from Domain Controller")
				
				.put(EVENT_CREDVAL_PASSWORD_CHANGE_REQD,    "Password must be changed")
				.put(EVENT_CREDVAL_IGNORABLE,             	"Ignorable")
				.put(EVENT_CREDVAL_LOGONTYPE_DENIED,        "Logon type denied on this computer")
				.put(EVENT_CREDVAL_NO_LOGON_SERVER,      	"Logon server unavailable")
				.put(EVENT_CREDVAL_SAM_SERVER_BAD_STATE,  	"Sam server in the wrong state")

				.put(EVENT_CREDVAL_TRUST_RELATIONSHIP_FAILED,  		"Trust between primary and trusted domain failed")
				.put(EVENT_CREDVAL_NETLOGON_NOT_STARTED,           "Netlogon service was not started")
				
				.put(EVENT_CREDVAL_ERROR_OCCURRED,           "An error occurred during logon")

				
				
				.build();
		
		// Stored by the constructor in credValRCMap.
		return statusCodeMap;
	}

	/**
	 * Builds the logon type table used only by getLongDescription.
	 */
	private Map<Long, String> buildLogonTypeMap() {
		// Keys are the decimal numbers parsed from LogonType. Example: key 10 ("Remote
		// Interactive") produces "Successful Remote Interactive Logon (Type 10)".
		Map<Long, String> map = new ImmutableMap.Builder<Long, String>()
				.put(0L,  "System")
				.put(2L,  "Interactive")
				.put(3L,  "Network")
				.put(4L,  "Batch")
				.put(5L,  "Service")
				.put(7L,  "Unlock")
				.put(8L,  "Network Cleartext")
				.put(9L,  "New Credentials")
				.put(10L, "Remote Interactive")
				.put(11L, "Cached Interactive")
				.put(12L, "Cached Remote Interactive")
				.put(13L, "Cached Unlock")
				.build();
		// Stored by the constructor in logonTypeMap.
		return map;
	}
	
	/**
	 * Builds the disconnect code table used only for EVTX_TERMSVCS_RDPCLIENT_ACTIVEX_DISCONNECTED
	 * events.
	 */
	private Map<Long, String> buildErrorCodeDisconnectMap() {
		// Keys mix small decimal values and hex codes, all compared as longs, so any payload text
		// that decodes to the same number hits the same entry. Example: "0x3000015" and "50331669"
		// both select the invalid user name or password message.
		Map<Long, String> map = new ImmutableMap.Builder<Long, String>()
	    .put ( 0L,    "No error")
	    .put ( 1L,    "User-initiated client disconnect.")
	    .put ( 2L,    "User-initiated client logoff.")
	    .put ( 3L,    "Your Remote Desktop Services session has ended, possibly for one of the following reasons: The administrator has ended the session. An error occurred while the connection was being established. A network problem occurred. For help solving the problem, see Remote Desktop in Help and Support.")
	    .put ( 4L,    "Extended Reason: The remote session ended because the total login time limit was reached. This limit is set by the server administrator or by network policies.")
	    .put ( 5L,    "Extended Reason: Your Remote Desktop Services session has ended. Another user connected to the remote computer, so your connection was lost. Try connecting again, or contact your network administrator or technical support  group.")
	    .put ( 6L,    "Extended Reason: The connection was disconnected because the remote computer is low on memory.")
	    .put ( 7L,    "Extended Reason: This computer can't connect to the remote computer. Try connecting again. If the problem continues, contact the owner of the remote computer or your network administrator.")
	    .put ( 8L,    "Extended Reason: The client could not establish a connection to the remote computer. The most likely causes for this error are: 1) Remote connections might not be enabled at the remote computer. 2) The maximum number of  connections was exceeded at the remote computer. 3) A network error occurred while establishing a connection. 4) The remote computer might not support the required FIPS security level. Please lower the client side required security level Policy, or contact  your network administrator for assistance.")
	    .put ( 9L,    "Extended Reason: The connection was denied because the user account is not authorized for remote login.")
	    .put ( 0x100L, "Extended Reason: The remote session was disconnected because there was an internal error in the remote computer's licensing protocol.")
	    .put ( 0x101L, "Extended Reason: The remote session was disconnected because there are no Remote Desktop License Servers available to provide a license. Please contact the server administrator.")
	    .put ( 0x102L, "Extended Reason: The remote session was disconnected because there are no Remote Desktop client access licenses available for this computer. Please contact the server administrator.")
	    .put ( 0x103L, "Extended Reason: The remote session was disconnected because the remote computer received an invalid licensing message from this computer.")
	    .put ( 0x104L, "Remote Desktop can't find the computer. This might mean that it does not belong to the specified network. Verify the computer name and domain that you are trying to connect to.")
	    .put ( 0x105L, "Extended Reason: The remote session was disconnected because the Remote Desktop client access license stored on this computer is in an invalid format.")
	    .put ( 0x106L, "This computer can't connect to the remote computer. Your computer does not have enough virtual memory available. Close your other programs, and then try connecting again. If the problem continues, contact your network administrator  or technical support.")
	    .put ( 0x107L, "Extended Reason: The remote session was disconnected because the client prematurely ended the licensing protocol.")
	    .put ( 0x108L, "This computer can't connect to the remote computer. The two computers couldn't connect in the amount of time allotted. Try connecting again. If the problem continues, contact your network administrator or technical support.")
	    .put ( 0x109L, "Extended Reason: The remote session was disconnected because the local computer's client access license could not be upgraded or renewed. Please contact the server administrator.")
	    .put ( 0x10aL, "The smart card service is not running. Please start the smart card service and try again.")
	    .put ( 0x10bL, "Extended Reason: The remote session was disconnected because license store creation failed with access denied. Please run the remote desktop client with elevated privileges.")
	    .put ( 0x204L, "Remote Desktop can't connect to the remote computer for one of these reasons: 1) Remote access to the server is not enabled 2) The remote computer is turned off 3) The remote computer is not available on the network Make  sure the remote computer is turned on and connected to the network, and that remote access is enabled.")
	    .put ( 0x20aL, "A smart card reader was not detected. Please attach a smart card reader and try again.")
	    .put ( 0x304L, "This computer can't connect to the remote computer. The connection was lost due to a network error. Try connecting again. If the problem continues, contact your network administrator or technical support.")
	    .put ( 0x30aL, "There is no card inserted in the smart card reader. Please insert your smart card and try again.")
	    .put ( 0x400L, "Extended Reason: Remote Desktop Connection could not find the destination computer. This can happen if the computer name is incorrect or the computer is not yet registered with RD Connection Broker. Try connecting again,  or contact your network administrator.")
	    .put ( 0x402L, "Extended Reason: An error occurred while Remote Desktop Connection was loading the destination computer. Try connecting again, or contact your network administrator.")
	    .put ( 0x404L, "Extended Reason: An error occurred while Remote Desktop Connection was redirecting to the destination computer. Try connecting again, or contact your network administrator.")
	    .put ( 0x405L, "Extended Reason: Couldn't connect to the remote computer (there was a problem setting up the virtual machine). Try connecting again, or contact your network administrator for help.")
	    .put ( 0x406L, "Because of a security error, the client could not connect to the remote computer. Verify that you are logged on to the network, and then try connecting again.")
	    .put ( 0x407L, "Extended Reason: Windows can't find the IP address of the destination virtual machine. This can happen if the virtual machine doesn't have Hyper-V enlightenments and the name of the virtual machine doesn't match the computer  name in Windows. Contact your network administrator for assistance.")
	    .put ( 0x408L, "The specified computer name contains invalid characters. Please verify the name and try again.")
	    .put ( 0x409L, "Extended Reason: Connection processing has been canceled. Try connecting again, or contact your network administrator.")
	    .put ( 0x40aL, "An error has occurred in the smart card subsystem. Please contact your helpdesk about this error.")
	    .put ( 0x410L, "Extended Reason: Your computer can't connect to the remote computer because the Connection Broker couldn't validate the settings specified in your RDP file. Contact your network administrator for assistance.")
	    .put ( 0x411L, "Extended Reason: A timeout error occurred while Remote Desktop Connection was starting the virtual machine. Try connecting again, or contact your network administrator.")
	    .put ( 0x412L, "Extended Reason: A session monitoring error occurred while Remote Desktop Connection was starting the virtual machine. Try connecting again, or contact your network administrator.")
	    .put ( 0x704L, "This computer can't connect to the remote computer. Try connecting again. If the problem continues, contact the owner of the remote computer or your network administrator.")
	    .put ( 0x708L, "Your computer could not connect to another console session on the remote computer because you already have a console session in progress.")
	    .put ( 0x807L, "Username or password incorrect")
	    .put ( 0x808L, "The remote computer disconnected the session because of an error in the licensing protocol. Please try connecting to the remote computer again or contact your server administrator.")
	    .put ( 0x904L, "Your Remote Desktop Services session has ended. The connection to the remote computer was lost, possibly due to network connectivity problems. Try connecting to the remote computer again. If the problem continues, contact  your network administrator or technical support.")
	    .put ( 0x907L, "The connection has been terminated because an unexpected server authentication certificate was received from the remote computer. Try connecting again. If the problem continues, contact the owner of the remote computer or  your network administrator.")
	    .put ( 0x908L, "A licensing error occurred while the client was attempting to connect (Licensing timed out). Please try connecting to the remote computer again.")
	    .put ( 0xa07L, "The specified username does not exist. Verify the username and try logging in again. If the problem continues, contact your system administrator or technical support.")
	    .put ( 0xb04L, "This computer can't connect to the remote computer. An error occurred that prevented the connection. Try connecting again. If the problem continues, contact the owner of the remote computer or your network administrator.")
	    .put ( 0xb06L, "Because of an error in data encryption, this session will end. Please try connecting to the remote computer again.")
	    .put ( 0xb07L, "The user account is currently disabled and cannot be used. For assistance, contact your system administrator or technical support.")
	    .put ( 0xb09L, "The remote computer requires Network Level Authentication, which your computer does not support. For assistance, contact your system administrator or technical support.")
	    .put ( 0xc07L, "A user account restriction (for example, a time-of-day restriction) is preventing you from logging on. For assistance, contact your system administrator or technical support.")
	    .put ( 0xc08L, "The remote session was disconnected because of a decompression failure at the client side. Please try connecting to the remote computer again.")
	    .put ( 0xd07L, "As a security precaution, the user account has been locked because there were too many logon attempts or password change attempts. Wait a while before trying again, or contact your system administrator or technical support.")
	    .put ( 0xd09L, "The security policy of your computer requires you to type a password on the Windows Security dialog box. However, the remote computer you want to connect to cannot recognize credentials supplied using the Windows Security  dialog box. For assistance, contact your system administrator or technical support.")
	    .put ( 0xe06L, "The client can't connect because it doesn't support FIPS encryption level. Please lower the server side required security level Policy, or contact your network administrator for assistance")
	    .put ( 0xe07L, "This user account has expired. For assistance, contact your system administrator or technical support.")
	    .put ( 0xe08L, "Failed to reconnect to your remote session. Please try to connect again.")
	    .put ( 0xe09L, "The remote PC doesn't support Restricted Administration mode.")
	    .put ( 0xf07L, "This user account's password has expired. The password must change in order to logon. Please update the password or contact your system administrator or technical support.")
	    .put ( 0xf08L, "A connection will not be made because credentials may not be sent to the remote computer. For assistance, contact your system administrator.")
	    .put ( 0x1007L, "The system administrator has restricted the times during which you may log in. Try logging in later. If the problem continues, contact your system administrator or technical support.")
	    .put ( 0x1008L, "The remote session was disconnected because your computer is running low on video resources. Close your other programs, and then try connecting again. If the problem continues, contact your network administrator or technical  support.")
	    .put ( 0x10f3L, "Extended Reason: The remote computer does not support RemoteApp. For assistance, contact your system administrator.")
	    .put ( 0x1107L, "The system administrator has limited the computers you can log on with. Try logging on at a different computer. If the problem continues, contact your system administrator or technical support.")
	    .put ( 0x1192L, "Extended Reason: The remote session was disconnected because of a decryption error at the server. Please try connecting to the remote computer again.")
	    .put ( 0x1207L, "You must change your password before logging on the first time. Please update your password or contact your system administrator or technical support.")
	    .put ( 0x1307L, "The system administrator has restricted the types of logon (network or interactive) that you may use. For assistance, contact your system administrator or technical support.")
	    .put ( 0x1407L, "The Kerberos sub-protocol User2User is required. For assistance, contact your system administrator or technical support.")
	    .put ( 0x1b07L, "Remote Desktop cannot connect to the remote computer because the authentication certificate received from the remote computer is expired or invalid. In some cases, this error might also be caused by a large time discrepancy  between the client and server computers.")
	    .put ( 0x1d07L, "Remote Desktop cannot verify the identity of the remote computer because there is a time or date difference between your computer and the remote computer. Make sure your computer's clock is set to the correct time, and then  try connecting again. If the problem occurs again, contact your network administrator or the owner of the remote computer.")
	    .put ( 0x2207L, "Your computer can't connect to the remote computer because your smart card is locked out. Contact your network administrator about unlocking your smart card or resetting your PIN.")
	    .put ( 0x2507L, "Could not auto-reconnect to your applications,please re-launch your applications")
	    .put ( 0x2604L, "Client and server versions do not match. Please upgrade your client software and then try connecting again.")
	    .put ( 0x2000001L,  "Failed to reconnect to the remote program. Please restart the remote program.")
	    .put ( 0x2000002L,  "The remote computer does not support RemoteApp. For assistance, contact your system administrator.")
	    .put ( 0x3000001L,  "Your computer can't connect to the remote computer because the username or password is not valid. Type a valid user name and password.")
	    .put ( 0x3000002L,  "Your computer can't connect to the remote computer because it can't verify the certificate revocation list. Contact your network administrator for assistance.")
	    .put ( 0x3000003L,  "Your computer can't connect to the remote computer due to one of the following reasons: 1) The requested Remote Desktop Gateway server address and the server SSL certificate subject name do not match. 2) The certificate  is expired or revoked. 3) The certificate root authority does not trust the certificate. Contact your network administrator for assistance.")
	    .put ( 0x3000004L,  "Your computer can't connect to the remote computer because the SSL certificate was revoked by the certification authority. Contact your network administrator for assistance.")
	    .put ( 0x3000005L,  "This computer can't verify the identity of the RD Gateway. It's not safe to connect to servers that can't be identified. Contact your network administrator for assistance.")
	    .put ( 0x3000006L,  "Your computer can't connect to the remote computer because the Remote Desktop Gateway server address requested and the certificate subject name do not match. Contact your network administrator for assistance.")
	    .put ( 0x3000007L,  "Your computer can't connect to the remote computer because the Remote Desktop Gateway server's certificate has expired or has been revoked. Contact your network administrator for assistance.")
	    .put ( 0x3000008L,  "Your computer can't connect to the remote computer because an error occurred on the remote computer that you want to connect to. Contact your network administrator for assistance.")
	    .put ( 0x3000009L,  "An error occurred while sending data to the Remote Desktop Gateway server. The server is temporarily unavailable or a network connection is down. Try again later, or contact your network administrator for assistance.")
	    .put ( 0x300000aL,  "An error occurred while receiving data from the Remote Desktop Gateway server. Either the server is temporarily unavailable or a network connection is down. Try again later, or contact your network administrator for assistance.")
	    .put ( 0x300000bL,  "Your computer can't connect to the remote computer because an alternate logon method is required. Contact your network administrator for assistance.")
	    .put ( 0x300000cL,  "Your computer can't connect to the remote computer because the Remote Desktop Gateway server address is unreachable or incorrect. Type a valid Remote Desktop Gateway server address.")
	    .put ( 0x300000dL,  "Your computer can't connect to the remote computer because the Remote Desktop Gateway server is temporarily unavailable. Try reconnecting later or contact your network administrator for assistance.")
	    .put ( 0x300000eL,  "Your computer can't connect to the remote computer because the Remote Desktop Services client component is missing or is an incorrect version. Verify that setup was completed successfully, and then try reconnecting later.")
	    .put ( 0x300000fL,  "Your computer can't connect to the remote computer because the Remote Desktop Gateway server is running low on server resources and is temporarily unavailable. Try reconnecting later or contact your network administrator for assistance.")
	    .put ( 0x3000010L,  "Your computer can't connect to the remote computer because an incorrect version of rpcrt4.dll has been detected. Verify that all components for Remote Desktop Gateway client were installed correctly.")
	    .put ( 0x3000011L,  "Your computer can't connect to the remote computer because no smart card service is installed. Install a smart card service and then try again, or contact your network administrator for assistance.")
	    .put ( 0x3000012L,  "Your computer can't stay connected to the remote computer because the smart card has been removed. Try again using a valid smart card, or contact your network administrator for assistance.")
	    .put ( 0x3000013L,  "Your computer can't connect to the remote computer because no smart card is available. Try again using a smart card.")
	    .put ( 0x3000014L,  "Your computer can't stay connected to the remote computer because the smart card has been removed. Reinsert the smart card and then try again.")
	    .put ( 0x3000015L,  "Your computer can't connect to the remote computer because the user name or password is not valid. Please type a valid user name and password.")
	    .put ( 0x3000017L,  "Your computer can't connect to the remote computer because a security package error occurred in the transport layer. Retry the connection or contact your network administrator for assistance.")
	    .put ( 0x3000018L,  "The Remote Desktop Gateway server has ended the connection. Try reconnecting later or contact your network administrator for assistance.")
	    .put ( 0x3000019L,  "The Remote Desktop Gateway server administrator has ended the connection. Try reconnecting later or contact your network administrator for assistance.")
	    .put ( 0x300001aL,  "Your computer can't connect to the remote computer due to one of the following reasons: 1) Your credentials (the combination of user name, domain, and password) were incorrect. 2) Your smart card was not recognized.")
	    .put ( 0x300001bL,  "Remote Desktop can't connect to the remote computer for one of these reasons: 1) Your user account is not listed in the RD Gateway's permission list 2) You might have specified the remote computer in NetBIOS format (for  example, computer1), but the RD Gateway is expecting an FQDN or IP address format (for example, computer1.fabrikam.com or 157.60.0.1). Contact your network administrator for assistance.")
	    .put ( 0x300001cL,  "Remote Desktop can't connect to the remote computer for one of these reasons: 1) Your user account is not authorized to access the RD Gateway 2) Your computer is not authorized to access the RD Gateway 3) You are  using an incompatible authentication method (for example, the RD Gateway might be expecting a smart card but you provided a password) Contact your network administrator for assistance.")
	    .put ( 0x300001fL,  "Your computer can't connect to the remote computer because your network administrator has restricted access to this RD Gateway server. Contact your network administrator for assistance.")
	    .put ( 0x3000020L,  "Your computer can't connect to the remote computer because the web proxy server requires authentication. To allow unauthenticated traffic to an RD Gateway server through your web proxy server, contact your network administrator.")
	    .put ( 0x3000021L,  "Your computer can't connect to the remote computer because your password has expired or you must change the password. Please change the password or contact your network administrator or technical support for assistance.")
	    .put ( 0x3000022L,  "Your computer can't connect to the remote computer because the Remote Desktop Gateway server reached its maximum allowed connections. Try reconnecting later or contact your network administrator for assistance.")
	    .put ( 0x3000023L,  "Your computer can't connect to the remote computer because the Remote Desktop Gateway server does not support the request. Contact your network administrator for assistance.")
	    .put ( 0x3000024L,  "Your computer can't connect to the remote computer because the client does not support one of the Remote Desktop Gateway's capabilities. Contact your network administrator for assistance.")
	    .put ( 0x3000025L,  "Your computer can't connect to the remote computer because the Remote Desktop Gateway server and this computer are incompatible. Contact your network administrator for assistance.")
	    .put ( 0x3000026L,  "Your computer can't connect to the remote computer because the credentials used are not valid. Insert a valid smart card and type a PIN or password, and then try connecting again.")
	    .put ( 0x3000027L,  "Your computer can't connect to the remote computer because your computer or device did not pass the Network Access Protection requirements set by your network administrator. Contact your network administrator for assistance.")
	    .put ( 0x3000028L,  "Your computer can't connect to the remote computer because no certificate was configured to use at the Remote Desktop Gateway server. Contact your network administrator for assistance.")
	    .put ( 0x3000029L,  "Your computer can't connect to the remote computer because the RD Gateway server that you are trying to connect to is not allowed by your computer administrator. If you are the administrator, add this Remote Desktop Gateway  server name to the trusted Remote Desktop Gateway server list on your computer and then try connecting again.")
	    .put ( 0x300002aL,  "Your computer can't connect to the remote computer because your computer or device did not meet the Network Access Protection requirements set by your network administrator, for one of the following reasons: 1) The Remote  Desktop Gateway server name and the server's public key certificate subject name do not match. 2) The certificate has expired or has been revoked. 3) The certificate root authority does not trust the certificate. 4) The certificate key extension does not support  encryption. 5) Your computer cannot verify the certificate revocation list. Contact your network administrator for assistance.")
	    .put ( 0x300002bL,  "Your computer can't connect to the remote computer because a user name and password are required to authenticate to the Remote Desktop Gateway server instead of smart card credentials.")
	    .put ( 0x300002cL,  "Your computer can't connect to the remote computer because smart card credentials are required to authenticate to the Remote Desktop Gateway server instead of a user name and password.")
	    .put ( 0x300002dL,  "Your computer can't connect to the remote computer because no smart card reader is detected. Connect a smart card reader and then try again, or contact your network administrator for assistance.")
	    .put ( 0x300002fL,  "Your computer can't connect to the remote computer because authentication to the firewall failed due to missing firewall credentials. To resolve the issue, go to the firewall website that your network administrator recommends,  and then try the connection again, or contact your network administrator for assistance.")
	    .put ( 0x3000030L,  "Your computer can't connect to the remote computer because authentication to the firewall failed due to invalid firewall credentials. To resolve the issue, go to the firewall website that your network administrator recommends,  and then try the connection again, or contact your network administrator for assistance.")
	    .put ( 0x3000032L,  "Your Remote Desktop Services session ended because the remote computer didn't receive any input from you.")
	    .put ( 0x3000033L,  "The connection has been disconnected because the session timeout limit was reached.")
	    .put ( 0x3000034L,  "Your computer can't connect to the remote computer because an invalid cookie was sent to the Remote Desktop Gateway server. Contact your network administrator for assistance.")
	    .put ( 0x3000035L,  "Your computer can't connect to the remote computer because the cookie was rejected by the Remote Desktop Gateway server. Contact your network administrator for assistance.")
	    .put ( 0x3000037L,  "Your computer can't connect to the remote computer because the Remote Desktop Gateway server is expecting an authentication method different from the one attempted. Contact your network administrator for assistance.")
	    .put ( 0x3000038L,  "The RD Gateway connection ended because periodic user authentication failed. Try reconnecting with a correct user name and password. If the reconnection fails, contact your network administrator for further assistance.")
	    .put ( 0x3000039L,  "The RD Gateway connection ended because periodic user authorization failed. Try reconnecting with a correct user name and password. If the reconnection fails, contact your network administrator for further assistance.")
	    .put ( 0x300003bL,  "Your computer can't connect to the remote computer because the Remote Desktop Gateway and the remote computer are unable to exchange policies. This could happen due to one of the following reasons: 1. The remote computer  is not capable of exchanging policies with the Remote Desktop Gateway. 2. The remote computer's configuration does not permit a new connection. 3. The connection between the Remote Desktop Gateway and the remote computer ended. Contact your network  administrator for assistance.")
	    .put ( 0x300003cL,  "Your computer can't connect to the remote computer, possibly because the smart card is not valid, the smart card certificate was not found in the certificate store, or the Certificate Propagation service is not running.  Contact your network administrator for assistance.")
	    .put ( 0x300003dL,  "To use this program or computer, first log on to the following website")
	    .put ( 0x300003eL,  "To use this program or computer, you must first log on to an authentication website. Contact your network administrator for assistance.")
	    .put ( 0x300003fL,  "Your session has ended. To continue using the program or computer, first log on to the following website:.")
	    .put ( 0x3000040L,  "Your session has ended. To continue using the program or computer, you must first log on to an authentication website. Contact your network administrator for assistance.")
	    .put ( 0x3000041L,  "The RD Gateway connection ended because periodic user authorization failed. Your computer or device didn't pass the Network Access Protection (NAP) requirements set by your network administrator. Contact your network administrator  for assistance.")
	    .put ( 0x3000042L,  "Your computer can't connect to the remote computer because the size of the cookie exceeded the supported size. Contact your network administrator for assistance.")
	    .put ( 0x3000044L,  "Your computer can't connect to the remote computer using the specified forward proxy configuration. Contact your network administrator for assistance.")
	    .put ( 0x3000045L,  "This computer cannot connect to the remote resource because you do not have permission to this resource. Contact your network administrator for assistance.")
	    .put ( 0x3000046L,  "There are currently no resources available to connect to. Retry the connection or contact your network administrator.")
	    .put ( 0x3000047L,  "An error occurred while Remote Desktop Connection was accessing this resource. Retry the connection or contact your system administrator.")
	    .put ( 0x3000049L,  "Your Remote Desktop Client needs to be updated to the newest version. Contact your system administrator for help installing the update, and then try again.")
	    .put ( 0x300004aL,  "Your network configuration doesn't allow the necessary HTTPS ports. Contact your network administrator for help allowing those ports or disabling the web proxy, and then try connecting again.")
	    .put ( 0x300004bL,  "We're setting up more resources, and it might take a few minutes. Please try again later.")
	    .put ( 0x300004cL,  "The user name you entered does not match the user name used to subscribe to your applications. If you wish to sign in as a different user please choose Sign Out from the Home menu.")
	    .put ( 0x300004dL,  "Looks like there are too many users trying out the Azure RemoteApp service at the moment. Please wait a few minutes and then try again.")
	    .put ( 0x300004eL,  "Maximum user limit has been reached. Please contact your administrator for further assistance.")
	    .put ( 0x300004fL,  "Your trial period for Azure RemoteApp has expired. Ask your admin or tech support for help.")
	    .put ( 0x3000050L,  "You no longer have access to Azure RemoteApp. Ask your admin or tech support for help.")
	    .build();
		
		// Stored by the constructor in errorCodeDisconnectMap.
		return map;
	}

}
