/*
 * Builds logon sessions for one collection from Windows logon, logoff and RDP client events and
 * from logon records found in memory, all read from scratch tables, then turns them into logon
 * session artifacts and threat items. process walks each OS account's events in pages of 500. For
 * each event it merges the event into a recent session found by getDuplicateIfExists, opens a new
 * scratch session, closes a session with an end time, or follows the RDP chain that hangs off the
 * last 1029 event. The maps sessions, sessionsByEventId, terminalSessionIdMap and logonIdMap, plus
 * the last-1024 and last-1029 state, index the sessions written so far and are cleared after each
 * account, so matching never crosses accounts. Memory records then reuse a session by logon id or
 * add a new one. createActualLogonSessions writes each scratch session that has both host names to
 * the case database in one transaction, attaches its sources, writes timeline events and queues
 * each item to the PHASE1 pipeline.
 */
package com.dorrolia.df.cybertriage.core.ingest.postprocessor;

import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.IncidentDatabaseProvider;
import com.dorrolia.df.cybertriage.core.TSKDataMapper;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.SessionPhase;
import com.dorrolia.df.cybertriage.core.db.CTSourceInfoExtTable;
import com.dorrolia.df.cybertriage.core.db.LogonMemoryDataScratchTable;
import com.dorrolia.df.cybertriage.core.db.LogonSessionScratchTable;
import com.dorrolia.df.cybertriage.core.db.LogonSessionSourceScratchTable;
import com.dorrolia.df.cybertriage.core.db.LogonWindowsEventScratchTable;
import com.dorrolia.df.cybertriage.core.db.ScratchDBManager;
import com.dorrolia.df.cybertriage.core.ingest.IngestHelper;
import com.dorrolia.df.cybertriage.core.ingest.windowsevent.WindowsEventHelper;
import com.dorrolia.df.cybertriage.core.ingest.windowsevent.WindowsEventType;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.core.items.type.ThreatFactory;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.TimelineEvent;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.LogonStatus;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.pipeline.ThreatPipelineProcessorTaskV2;
import com.dorrolia.df.cybertriage.timeline.TimelineEventPersistenceManager;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.sleuthkit.datamodel.DataArtifact;
import org.sleuthkit.datamodel.Image;
import org.sleuthkit.datamodel.OsAccount;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All working state lives in instance fields, so calls to process on the same instance share it.
 * The per-account maps and the RDP state are reset at the end of each account's pass;
 * scratchSessionsWithMemorySources, osAccounts, tskCollectionImage and incident are kept for the
 * final step.
 */
public class LogonsPostProcessor extends PostProcessor {
	private static final Logger LOGGER = LoggerFactory.getLogger(LogonsPostProcessor.class);
	
	/**
	 * Scratch session id to the property map that was written for it. Every later change is
	 * applied to this map and to the scratch table together, so matching code reads the same
	 * END_TIME, status, type and host values that are stored.
	 */
	private final Map<Long, Map<String, Object>> sessions = new HashMap<>();
	/**
	 * Session ids grouped by the event that created them, keyed by "%s_%d" of the lowercased log
	 * name and the event id. Each list is in creation order, so its last element is the newest
	 * session of that kind, which is the only one getDuplicateIfExists and the 1029 branch look
	 * at.
	 */
	private final Map<String, List<Long>> sessionsByEventId = new HashMap<>();
	/**
	 * Terminal session id to scratch session id, filled by logon events and read by the LSM logoff
	 * and disconnect events. A later logon with the same terminal id replaces the earlier entry.
	 */
	private final Map<Long, Long> terminalSessionIdMap = new HashMap<>();
	/**
	 * Logon id to scratch session id, filled by logon events and read by the logoff events and by
	 * memory records. A later logon with the same id replaces the earlier entry.
	 */
	private final Map<Long, Long> logonIdMap = new HashMap<>();
	/**
	 * Properties of the most recent 1024 RDP event. The next 1029 event borrows its
	 * REMOTE_HOST_NAME and links its source object.
	 */
	private Map<String, Object> last1024EventProperties = null;
	/**
	 * Session that the latest 1029 event joined or created. The 1105, 1026, 1102, 1025 and 1027
	 * events attach to it, and 4648 events may merge into it. It stays null until a 1029 succeeds,
	 * and it is cleared when a 1029 fails the host checks.
	 */
	private Long last1029SessionId = null;
	/**
	 * Scratch ids of sessions that a memory record matched or created, gathered across all
	 * accounts. createActualLogonSessions adds one MEMORY source to each of these.
	 */
	private final Set<Long> scratchSessionsWithMemorySources = new HashSet<>();
	
	/**
	 * Event types that open a new session or merge into an existing one through
	 * getDuplicateIfExists.
	 */
	private static final List<WindowsEventType> newSessionEvents = List.of(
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
		WindowsEventType.EVTX_LOGON_EVENTID,
		WindowsEventType.EVTX_LOGON_FAILURE_EVENTID,
		WindowsEventType.EVTX_LOGON_EXPLICIT_CREDENTIALS_EVENTID,
		WindowsEventType.EVTX_CREDENTIAL_VALIDATION_EVENTID
	);
	
	/**
	 * Event types that may close a session by setting END_TIME. Which session they close depends
	 * on the type (see the logoff branch).
	 */
	private static final List<WindowsEventType> logOffEvents = List.of(
		WindowsEventType.EVTX_TERMSVCS_LSM_SESSION_DISCONNECTED,
		WindowsEventType.EVTX_ACCOUNT_LOGOFF,
		WindowsEventType.EVTX_USER_INTIATED_LOGOFF,
		WindowsEventType.EVTX_TERMSVCS_LSM_LOGOFF_SUCCEEDED
	);
	
	/**
	 * RDP client event types. Inside the loop they are told apart by numeric event id, not by
	 * type.
	 */
	private static final List<WindowsEventType> rdpEvents = List.of(
		WindowsEventType.EVTX_TERMSVCS_RDPCLIENT_CLIENT_INITIATED_CONNECTION,
		WindowsEventType.EVTX_TERMSVCS_RDPCLIENT_ACTIVEX_CONNECTED,
		WindowsEventType.EVTX_TERMSVCS_RDPCLIENT_ACTIVEX_DISCONNECTED,
		WindowsEventType.EVTX_TERMSVCS_RDPCLIENT_CONNECTED_TO_DOMAIN,
		WindowsEventType.EVTX_TERMSVCS_RDPCLIENT_USER_HASH,
		WindowsEventType.EVTX_TERMSVCS_RDPCLIENT_CONNECTION_ESTD,
		WindowsEventType.EVTX_TERMSVCS_RDPCLIENT_CONNECTION_DISCONNECTED
	);
	
	/**
	 * Accounts of the collection image, loaded in process. createActualLogonSessions uses them to
	 * attach the OsAccount object to each session; the list is empty until process runs.
	 */
	private List<OsAccount> osAccounts = List.of();
	/**
	 * Set at the start of process; createActualLogonSessions uses its id as the parent and data
	 * source of every artifact it writes.
	 */
	private Image tskCollectionImage = null;
	/**
	 * Set at the start of process; createActualLogonSessions needs it to write timeline events.
	 */
	private Incident incident = null;

	@Override
	public void process(Long collectionId, SleuthkitCase caseDb, ScratchDBManager scratchDb) throws TskCoreException {
		LOGGER.debug("Starting Logon Events Post Processing. ");
		
		tskCollectionImage = IncidentDatabaseProvider.getInstance().getCollectionImage(collectionId);
		Long incidentId = IncidentDatabaseProvider.getInstance().getIncidentId(collectionId);
		// A missing incident stops the run here with IllegalStateException, before any scratch
		// data is read or written.
		incident = CachedIncidents.get().getIncident(incidentId).orElseThrow(() -> new IllegalStateException("Incident Id " + incidentId + " not found"));
		
		osAccounts = caseDb.getOsAccountManager().getOsAccountsByDataSourceObjId(tskCollectionImage.getId());
		// Default local host name, used when host info is null, its name is blank, or the lookup
		// throws AppException. It becomes the local side of every session, so it is never null.
		String localHostName = "local";
		try {
			CTHostInfo hostInfo = SessionItemsManager.getInstance().getHostInfo(collectionId);

			if (hostInfo != null && !StringUtils.isBlank(hostInfo.getLocalHostName())) {
				localHostName = hostInfo.getLocalHostName();
			}
		} catch (AppException ex) {
			LOGGER.error("Error getting host name", ex);
		}
		
		LogonWindowsEventScratchTable logonEventScratchTable = scratchDb.getLogonEventScratchTable();
		LogonSessionScratchTable logonSessionScratchTable = scratchDb.getLogonSessionScratchTable();
		LogonSessionSourceScratchTable logonSessionSourceScratchTable = scratchDb.getLogonSessionSourceScratchTable();
		LogonMemoryDataScratchTable logonMemoryDataScratchTable = scratchDb.getLogonMemoryDataScratchTable();
		
		// OS account object id to event count. The count bounds the paging loop, and each account
		// is processed in full (events, then memory records) before the shared state is reset.
		Map<Long, Long> eventCountsByUser = logonEventScratchTable.getEventCounts(collectionId);
		for(Long osAccountObjId: eventCountsByUser.keySet()) {
			Long totalNumEvents = eventCountsByUser.containsKey(osAccountObjId) ? eventCountsByUser.get(osAccountObjId) : 0;
			
			LOGGER.trace("Processing Windows Events for User Id {} Event Count {}. ", osAccountObjId, totalNumEvents);
			Instant start = Instant.now();
			
			// Paging moves forward by the number of rows actually returned and stops when the
			// count is reached or a page comes back empty, so a count larger than the stored rows
			// cannot loop forever. For example, 1203 events are read as pages of 500, 500 and 203
			// at offsets 0, 500 and 1000.
			long offset = 0;
			long limit = 500;
			long eventsFetched = 0;
			while (eventsFetched < totalNumEvents) {
				List<Map<String, Object>> events = logonEventScratchTable.getEvents(collectionId, null, osAccountObjId, offset, limit);
				long currentBatchSize = events.size();
				if (currentBatchSize < 1) {
					break;
				}
				eventsFetched += currentBatchSize;
				offset += currentBatchSize;

				for (Map<String, Object> eventProperties : events) {
					String logName = (String) eventProperties.get(FieldName.LOG_NAME.toString());
					Long eventId = ((Number) eventProperties.get(FieldName.EVENT_ID.toString())).longValue();
					// terminal_session_id and LOGON_ID are cast straight to Long, unlike the other
					// numeric fields, which go through Number.
					Long terminalSessionId = eventProperties.containsKey("terminal_session_id")
						? (Long) eventProperties.get("terminal_session_id") : null;
					Long logonId = eventProperties.containsKey(FieldName.LOGON_ID.toString())
						? (Long) eventProperties.get(FieldName.LOGON_ID.toString()) : null;

					// The type comes from the log name and event id. A type found in none of the
					// three lists is passed over with no session or source change.
					WindowsEventType eventType = WindowsEventType.get(logName, eventId);
					if (newSessionEvents.contains(eventType)) { // logon events
						// Looks for a recent session this event repeats. When one is found, the
						// event only fills gaps in it instead of opening a second session.
						Long scratchSessionId = getDuplicateIfExists(eventProperties);
											
						Long eventArtifactObjId = eventProperties.containsKey(FieldName.SOURCE_OBJ_ID.toString())
							? ((Number) eventProperties.get(FieldName.SOURCE_OBJ_ID.toString())).longValue() : null;
							
						if (scratchSessionId == null) {
							// A new session needs both host names. An event whose direction is
							// neither INCOMING nor OUTGOING gets no host names, and an OUTGOING
							// event without REMOTE_HOST_NAME gets no destination. Such an event is
							// skipped entirely: no session, no map entries and no source row.
							Map<String, Object> logonSessionProperties = constructLogonSessionPropertiesFromEvent(eventProperties, localHostName);
							if (!logonSessionProperties.containsKey(FieldName.DESTINATION_HOST_NAME.toString())
								|| logonSessionProperties.get(FieldName.DESTINATION_HOST_NAME.toString()) == null) 
							{
								LOGGER.error("Logon Session created from event does not have destination host name {}", eventProperties);
								continue;
							}
							
							if (!logonSessionProperties.containsKey(FieldName.SOURCE_HOST_NAME.toString())
								|| logonSessionProperties.get(FieldName.SOURCE_HOST_NAME.toString()) == null) 
							{
								LOGGER.error("Logon Session created from event does not have source host name {}", eventProperties);
								continue;
							}
							
							// The scratch write returns the new session id. The session is then
							// indexed under its own event key so that later events can find it as
							// the newest of its kind.
							scratchSessionId = logonSessionScratchTable.write(collectionId, logonSessionProperties);												
							sessions.put(scratchSessionId, logonSessionProperties);
							String key = String.format("%s_%d", logName.toLowerCase(), eventId);
							if (sessionsByEventId.containsKey(key)) {
								sessionsByEventId.get(key).add(scratchSessionId);
							} else {
								List<Long> scratchSessionIds = new ArrayList<>();
								scratchSessionIds.add(scratchSessionId);
								sessionsByEventId.put(key, scratchSessionIds);
							}							
						} else {						
							// Fills only what the existing session lacks: host, status and logon
							// type are never overwritten once known.
							updateLogonSession(collectionId, scratchSessionId, eventProperties, logonSessionScratchTable);				
						}
						
						// The maps are updated for new and merged sessions alike, so a later
						// logoff carrying this terminal session id or logon id finds the same
						// session.
						if (terminalSessionId != null) {
							terminalSessionIdMap.put(terminalSessionId, scratchSessionId);
						}

						if (logonId != null) {
							logonIdMap.put(logonId, scratchSessionId);
						}
						
						// Every logon event is linked as a source, including one that was merged
						// into an existing session, so one session can list several events.
						logonSessionSourceScratchTable.write(collectionId, scratchSessionId, eventArtifactObjId);

					} else if (logOffEvents.contains(eventType)) { // logoff event
						// endTime stays null when the event has no TIME. The session is then left
						// open, but the event is still linked as a source if a session is found.
						Long scratchSessionId = null;
						Long endTime = eventProperties.containsKey(FieldName.TIME.toString())
							? ((Number) eventProperties.get(FieldName.TIME.toString())).longValue() : null;

						Long eventArtifactObjId = eventProperties.containsKey(FieldName.SOURCE_OBJ_ID.toString())
							? ((Number) eventProperties.get(FieldName.SOURCE_OBJ_ID.toString())).longValue() : null;

						// LSM logoff and disconnect events look first by terminal session id.
						// Failing that, they scan sessions created from Security 4624 events,
						// oldest first, for the first open interactive session whose remote host
						// matches exactly (ignoring case).
						if (eventType == WindowsEventType.EVTX_TERMSVCS_LSM_LOGOFF_SUCCEEDED
							|| eventType == WindowsEventType.EVTX_TERMSVCS_LSM_SESSION_DISCONNECTED) {
							if (terminalSessionId != null) {
								scratchSessionId = terminalSessionIdMap.get(terminalSessionId);
							}

							if (scratchSessionId == null) {
								String key = String.format("%s_%d",
									CTWindowsEvent.LogType.SECURITY.getLogName().toLowerCase(),
									4624);
								
								if (sessionsByEventId.containsKey(key)) {
									List<Long> sessionIds = sessionsByEventId.get(key);
									// Ended sessions are pruned from the list as the scan goes,
									// and the chosen session is removed too. Removed sessions can
									// no longer be closed this way or be found as the newest 4624
									// session by getDuplicateIfExists.
									ListIterator<Long> iter = sessionIds.listIterator();
									while (iter.hasNext()) {
										Long sessionId = iter.next();
										Map<String, Object> sessionProperties = sessions.get(sessionId);
										
										if (sessionProperties.containsKey(FieldName.END_TIME.toString())) {
											iter.remove();
											continue;
										}

										CTLogonSession.LogonType lastLogonType = WindowsEventHelper.getLogonType(sessionProperties);
										if ((lastLogonType == CTLogonSession.LogonType.LT_LOCAL_INTERACTIVE
												|| lastLogonType == CTLogonSession.LogonType.LT_REMOTE_INTERACTIVE)
												&& remoteHostMatches(eventProperties, sessionProperties)) {
											scratchSessionId = sessionId;
											iter.remove();
											break;
										}
									}
								}
							}
						} else if (eventType == WindowsEventType.EVTX_ACCOUNT_LOGOFF) {
							// Account logoff closes a session only when its logon type is not
							// interactive. A missing LOGIN_TYPE is parsed from an empty string.
							if (logonId != null && logonIdMap.containsKey(logonId)) {
								Long sessionId = logonIdMap.get(logonId);
								Map<String, Object> sessionProperties = sessions.get(sessionId);

								CTLogonSession.LogonType logonType = CTLogonSession.LogonType.fromString(
										(String) sessionProperties.getOrDefault(FieldName.LOGIN_TYPE.toString(), ""));

								if (logonType == CTLogonSession.LogonType.LT_LOCAL_INTERACTIVE
										|| logonType == CTLogonSession.LogonType.LT_REMOTE_INTERACTIVE) {
									// Do nothing. Logoff is from local or remote keyboard. Already handled by
									// session disconnected or logoff success event
								} else {
									scratchSessionId = sessionId;
								}
							}
						} else if (eventType == WindowsEventType.EVTX_USER_INTIATED_LOGOFF) {
							// If this is a user initiated logoff or system initiated logoff
							if (logonId != null && logonIdMap.containsKey(logonId)) {
								scratchSessionId = logonIdMap.get(logonId);
							}
						}

						if (scratchSessionId != null) {
							Map<String, Object> sessionProperties = sessions.get(scratchSessionId);
							// Don't update the end time if there was one set previously.
							if (endTime != null && !sessionProperties.containsKey(FieldName.END_TIME.toString())) {
								sessionProperties.put(FieldName.END_TIME.toString(), endTime);

								Map<String, Object> propertiesToUpdate = new HashMap<>();
								propertiesToUpdate.put(FieldName.END_TIME.toString(), endTime);
								logonSessionScratchTable.update(collectionId, scratchSessionId, propertiesToUpdate);
							}

							logonSessionSourceScratchTable.write(collectionId, scratchSessionId, eventArtifactObjId);
						}

					} else if (rdpEvents.contains(eventType)) {
						Long scratchSessionId = null;
						LogonStatus statusToUpdate = null;
						String hostNameToUpdate = null;
						
						// A 1024 event is only stored; it touches no session until a 1029 follows.
						if (eventId == 1024) {
							last1024EventProperties = eventProperties;
						} else if ((eventId == 1105 || eventId == 1026) && last1029SessionId != null) {						
							scratchSessionId = last1029SessionId;
							if (last1029SessionId != null) {
								Map<String, Object> sessionProperties = sessions.get(last1029SessionId);
								
								if (sessionProperties != null) {
									String sessionStatus = (String)sessionProperties.get(FieldName.LOGIN_STATUS.toString());
									if (!LogonStatus.SUCCESS.toString().equals(sessionStatus)) {
										statusToUpdate = LogonStatus.FAILED;
									}
								}
							}
							
						} else if (eventId == 1102) {
							// 1102 sets SUCCESS and replaces the session's DESTINATION_HOST_NAME
							// with the event's REMOTE_HOST_NAME when present, even if a
							// destination was already set. With no prior 1029 session,
							// scratchSessionId stays null and nothing changes.
							statusToUpdate = LogonStatus.SUCCESS;
							scratchSessionId = last1029SessionId;
							if (eventProperties.containsKey(FieldName.REMOTE_HOST_NAME.toString())) {
								hostNameToUpdate = (String) eventProperties.get(FieldName.REMOTE_HOST_NAME.toString());
							}							
						} else if (eventId == 1025) {
							// 1025 sets SUCCESS on the last 1029 session and nothing else.
							statusToUpdate = LogonStatus.SUCCESS;
							scratchSessionId = last1029SessionId;
						} else if (eventId == 1027) {
							// 1027 changes no field; it is only linked as a source of the last
							// 1029 session.
							scratchSessionId = last1029SessionId;
						} else if (eventId == 1029) {
							// A 1029 first tries to join the newest session created from a
							// Security 4648 event, if the logon types are compatible and the start
							// times are at most 1000 apart. For example, a 1029 at 20500 joins a
							// session started at 20000 but not one started at 19400.
							String key = String.format("%s_%d",
								CTWindowsEvent.LogType.SECURITY.getLogName().toLowerCase(),
								4648);
														
							if (sessionsByEventId.containsKey(key)
								&& !sessionsByEventId.get(key).isEmpty()) {
								List<Long> scratchSessionIds = sessionsByEventId.get(key);
								Long lastScratchSessionId = scratchSessionIds.get(scratchSessionIds.size() - 1);

								Map<String, Object> lastSeenProperties = sessions.get(lastScratchSessionId);
								Long time1 = ((Number) eventProperties.get(FieldName.TIME.toString())).longValue();
								Long time2 = ((Number) lastSeenProperties.get(FieldName.START_TIME.toString())).longValue();

								if (logonTypeMatches(eventProperties, lastSeenProperties)
									&& Math.abs(time2 - time1) <= 1000) {

									scratchSessionId = lastScratchSessionId;
								}
							}

							if (scratchSessionId != null) {
								// When joining, only the stored 1024 event is linked here. The
								// 1029 event itself is not linked to a joined session, because the
								// shared block below skips event 1029.
								if (last1024EventProperties != null) {
									Long eventArtifactObjId = last1024EventProperties.containsKey(FieldName.SOURCE_OBJ_ID.toString())
										? ((Number) last1024EventProperties.get(FieldName.SOURCE_OBJ_ID.toString())).longValue() : null;

									logonSessionSourceScratchTable.write(collectionId, scratchSessionId, eventArtifactObjId);
								}
							} else {								
								// The new session takes its remote host from the preceding 1024
								// event, so an outgoing 1029 without its own host name can still
								// pass the destination check.
								if (last1024EventProperties != null) {
									if (last1024EventProperties.containsKey(FieldName.REMOTE_HOST_NAME.toString())) {
										eventProperties.put(FieldName.REMOTE_HOST_NAME.toString(), 
											last1024EventProperties.get(FieldName.REMOTE_HOST_NAME.toString()));
									}
								}
								
								Map<String, Object> logonSessionProperties = constructLogonSessionPropertiesFromEvent(eventProperties, localHostName);
								if (!logonSessionProperties.containsKey(FieldName.DESTINATION_HOST_NAME.toString())
									|| logonSessionProperties.get(FieldName.DESTINATION_HOST_NAME.toString()) == null) 
								{
									LOGGER.error("Logon Session created from event does not have destination host name {}", eventProperties);
									// This skip also bypasses the assignment to last1029SessionId
									// below, so it is cleared here and the following 1102/1025/1027
									// events ignore their session.
									last1029SessionId = null;
									continue;
								}
								
								if (!logonSessionProperties.containsKey(FieldName.SOURCE_HOST_NAME.toString())
									|| logonSessionProperties.get(FieldName.SOURCE_HOST_NAME.toString()) == null) 
								{
									LOGGER.error("Logon Session created from event does not have source host name {}", eventProperties);
									last1029SessionId = null;
									continue;
								}
								
								// A new 1029 session is linked to both the stored 1024 event and
								// the 1029 event itself.
								scratchSessionId = logonSessionScratchTable.write(collectionId, logonSessionProperties);												

								if (last1024EventProperties != null) {
									Long eventArtifactObjId = last1024EventProperties.containsKey(FieldName.SOURCE_OBJ_ID.toString())
										? ((Number) last1024EventProperties.get(FieldName.SOURCE_OBJ_ID.toString())).longValue() : null;

									logonSessionSourceScratchTable.write(collectionId, scratchSessionId, eventArtifactObjId);
								}

								Long eventArtifactObjId = eventProperties.containsKey(FieldName.SOURCE_OBJ_ID.toString())
									? ((Number) eventProperties.get(FieldName.SOURCE_OBJ_ID.toString())).longValue() : null;
								logonSessionSourceScratchTable.write(collectionId, scratchSessionId, eventArtifactObjId);

								sessions.put(scratchSessionId, logonSessionProperties);
								// The session is indexed under the 1029 event's own key. No lookup
								// in this code reads that key, so such a session is reached
								// through last1029SessionId only.
								String keyToInsert = String.format("%s_%d", logName.toLowerCase(), eventId);
								if (sessionsByEventId.containsKey(keyToInsert)) {
									sessionsByEventId.get(keyToInsert).add(scratchSessionId);
								} else {
									List<Long> scratchSessionIds = new ArrayList<>();
									scratchSessionIds.add(scratchSessionId);
									sessionsByEventId.put(keyToInsert, scratchSessionIds);
								}
							}

							// Always non-null here, because both branches that fail to produce a
							// session leave the loop with continue before this point.
							last1029SessionId = scratchSessionId;
						}
							
						// Shared step for the non-1029 RDP events. Status and host changes go to
						// the in-memory map and the scratch table together, the table is written
						// only when something changed, and the event is linked as a source
						// whenever a session is known.
						if (scratchSessionId != null && eventId != 1029) {
							Map<String, Object> sessionProperties = sessions.get(scratchSessionId);
							Map<String, Object> propertiesToUpdate = new HashMap<>();
							
							if (statusToUpdate != null) {
								sessionProperties.put(FieldName.LOGIN_STATUS.toString(), statusToUpdate.toString());
								propertiesToUpdate.put(FieldName.LOGIN_STATUS.toString(), statusToUpdate.toString());
							}
							
							if (hostNameToUpdate != null) {
								sessionProperties.put(FieldName.DESTINATION_HOST_NAME.toString(), hostNameToUpdate);
								propertiesToUpdate.put(FieldName.DESTINATION_HOST_NAME.toString(), hostNameToUpdate);
							}

							if (!propertiesToUpdate.isEmpty()) {
								logonSessionScratchTable.update(collectionId, scratchSessionId, propertiesToUpdate);
							}
	
							Long eventArtifactObjId = eventProperties.containsKey(FieldName.SOURCE_OBJ_ID.toString())
								? ((Number) eventProperties.get(FieldName.SOURCE_OBJ_ID.toString())).longValue() : null;
							logonSessionSourceScratchTable.write(collectionId, scratchSessionId, eventArtifactObjId);
						}
					}
				}
			}
			LOGGER.trace("Processing Windows Events for {} Event Count {}. completed in {}s", osAccountObjId, totalNumEvents, Duration.between(start, Instant.now()).toSeconds());
			
			// Memory records for this account reuse a session from this account's events by logon
			// id, or write a new session. New memory sessions are not added to logonIdMap or
			// sessions, so each unmatched record writes its own session.
			List<Map<String, Object>> memoryLogonDataList = logonMemoryDataScratchTable.getData(collectionId, osAccountObjId);
			for (Map<String, Object> memoryLogonData: memoryLogonDataList) {								
				Long scratchSessionId = null;
				Long logonId = memoryLogonData.containsKey(FieldName.LOGON_ID.toString())
					? (Long)memoryLogonData.get(FieldName.LOGON_ID.toString()) : null;

				if (logonId != null && logonIdMap.containsKey(logonId)) {
					scratchSessionId = logonIdMap.get(logonId);
				} else {
					Map<String, Object> logonSessionProperties = constructLogonSessionPropertiesFromMemory(memoryLogonData, localHostName);						
					scratchSessionId = logonSessionScratchTable.write(collectionId, logonSessionProperties);										
				}
				
				if (scratchSessionId != null) {
					// Both reused and new sessions are marked, so createActualLogonSessions adds a
					// MEMORY source to each.
					scratchSessionsWithMemorySources.add(scratchSessionId);
				}
			}
			
			// Reset before the next account so no session, key or RDP state from one account can
			// match another account's events.
			sessions.clear();
			sessionsByEventId.clear();
			terminalSessionIdMap.clear();
			logonIdMap.clear();
			last1024EventProperties = null;
			last1029SessionId = null;
						
		}
		
		// Flushed once, after every account, and before createActualLogonSessions reads each
		// session's source events back.
		logonSessionSourceScratchTable.flush();
		createActualLogonSessions(collectionId, caseDb, scratchDb, scratchSessionsWithMemorySources);
	}

	private void updateLogonSession(Long collectionId, Long scratchSessionId, Map<String, Object> eventProperties,
			LogonSessionScratchTable logonSessionScratchTable) throws TskCoreException {
		Map<String, Object> propertiesToUpdate = new HashMap<>();
		Map<String, Object> sessionProperties = sessions.get(scratchSessionId);
		
		String remoteHostName = (String) eventProperties.get(FieldName.REMOTE_HOST_NAME.toString());
		String logonSessionDirection = (String) sessionProperties.get(FieldName.DIRECTION.toString());
		if (remoteHostName != null && !remoteHostName.isEmpty()) {
			if (logonSessionDirection.equals(RelativeDirection.INCOMING.toString())) {
				String sourceHostName = (String) sessionProperties.get(FieldName.SOURCE_HOST_NAME.toString());
				if (sourceHostName == null || sourceHostName.isEmpty()) {
					sessionProperties.put(FieldName.SOURCE_HOST_NAME.toString(), remoteHostName);
					propertiesToUpdate.put(FieldName.SOURCE_HOST_NAME.toString(), remoteHostName);
				}
			} else if (logonSessionDirection.equals(RelativeDirection.OUTGOING.toString())) {
				String destinationHostName = (String) sessionProperties.get(FieldName.DESTINATION_HOST_NAME.toString());
				if (destinationHostName == null || destinationHostName.isEmpty()) {
					sessionProperties.put(FieldName.DESTINATION_HOST_NAME.toString(), remoteHostName);
					propertiesToUpdate.put(FieldName.DESTINATION_HOST_NAME.toString(), remoteHostName);
				}
			}
		}
		
		LogonStatus eventStatus = WindowsEventHelper.getLogonStatus(eventProperties);
		String sessionStatus = (String)sessionProperties.get(FieldName.LOGIN_STATUS.toString());
		// For example, a session stored as UNKNOWN status takes SUCCESS from a merged event, but a
		// FAILED session keeps FAILED whatever the event reports.
		if (LogonStatus.UNKNOWN.toString().equals(sessionStatus) && eventStatus != LogonStatus.UNKNOWN) {
			sessionProperties.put(FieldName.LOGIN_STATUS.toString(), eventStatus.toString());
			propertiesToUpdate.put(FieldName.LOGIN_STATUS.toString(), eventStatus.toString());
		}
		
		CTLogonSession.LogonType eventLogonType = WindowsEventHelper.getLogonType(eventProperties);
		String sessionLogonType = (String)sessionProperties.get(FieldName.LOGIN_TYPE.toString());
		if (CTLogonSession.LogonType.LT_UNKNOWN.toString().equals(sessionLogonType) && eventLogonType != CTLogonSession.LogonType.LT_UNKNOWN) {
			sessionProperties.put(FieldName.LOGIN_TYPE.toString(), eventLogonType.toString());
			propertiesToUpdate.put(FieldName.LOGIN_TYPE.toString(), eventLogonType.toString());
		}
		
		if (!propertiesToUpdate.isEmpty()) {
			logonSessionScratchTable.update(collectionId, scratchSessionId, propertiesToUpdate);
		}
	}

	private Long getDuplicateIfExists(Map<String, Object> eventProperties) {
		// Picks the candidate keys from the event's own log and id and checks only the newest
		// session under each key, in a fixed order, returning the first that matches. Events other
		// than Security 4624, Security 4648 and LSM 21 or 25 never merge. Tolerances are compared
		// against the raw difference of TIME and START_TIME.
		String logName = (String) eventProperties.get(FieldName.LOG_NAME.toString());
		Long eventId = ((Number) eventProperties.get(FieldName.EVENT_ID.toString())).longValue();	
		Long logonTypeNum = eventProperties.containsKey(FieldName.LOGON_TYPE.toString()) 
				? ((Number) eventProperties.get(FieldName.LOGON_TYPE.toString())).longValue() : null;

		WindowsEventHelper.getLogonType(eventProperties);
		
		// A 4624 merges with the newest 4624 session only when both carry the same LOGON_TYPE
		// number (two missing numbers count as equal), within 100 and with exact hosts. Failing
		// that it tries 4648 within 1000 with unknown hosts allowed, then LSM 21 and 25 within
		// 8000 with exact hosts.
		if (logName.equalsIgnoreCase(CTWindowsEvent.LogType.SECURITY.getLogName()) && eventId == 4624) {
			String key = String.format("%s_%d", CTWindowsEvent.LogType.SECURITY.getLogName().toLowerCase(), 4624);
			if (sessionsByEventId.containsKey(key) && !sessionsByEventId.get(key).isEmpty()) {
				List<Long> scratchSessionIds = sessionsByEventId.get(key);
				Long scratchSessionId = scratchSessionIds.get(scratchSessionIds.size() - 1);

				Map<String, Object> lastSeenProperties = sessions.get(scratchSessionId);
				Long lastLogonTypeNum = lastSeenProperties.containsKey(FieldName.LOGON_TYPE.toString()) 
					? ((Number) lastSeenProperties.get(FieldName.LOGON_TYPE.toString())).longValue() : null;

				// For example, a 4624 at 10050 with LOGON_TYPE 10 and remote host "hostA" merges
				// with a 4624 session that started at 10000 with type 10 and incoming source
				// "hosta": the 50 gap is within 100 and hosts are compared ignoring case.
				if ( Objects.equals(logonTypeNum, lastLogonTypeNum) 
					&& matches(eventProperties, lastSeenProperties, 100l, false) ) {
					return scratchSessionId;
				}
			}

			key = String.format("%s_%d", CTWindowsEvent.LogType.SECURITY.getLogName().toLowerCase(), 4648);
			if (sessionsByEventId.containsKey(key) && !sessionsByEventId.get(key).isEmpty()) {
				List<Long> scratchSessionIds = sessionsByEventId.get(key);
				Long scratchSessionId = scratchSessionIds.get(scratchSessionIds.size() - 1);

				Map<String, Object> lastSeenProperties = sessions.get(scratchSessionId);

				if (matches(eventProperties, lastSeenProperties, 1000l, true)) {
					return scratchSessionId;
				}
			}

			key = String.format("%s_%d",
				CTWindowsEvent.LogType.TERMINAL_SERVICES_LSM.getLogName().toLowerCase(),
				21L);
			if (sessionsByEventId.containsKey(key) && !sessionsByEventId.get(key).isEmpty()) {
				List<Long> scratchSessionIds = sessionsByEventId.get(key);
				Long scratchSessionId = scratchSessionIds.get(scratchSessionIds.size() - 1);
				Map<String, Object> lastSeenProperties = sessions.get(scratchSessionId);
				if (matches(eventProperties, lastSeenProperties, 8000l, false)) {
					return scratchSessionId;
				}
			}

			key = String.format("%s_%d",
				CTWindowsEvent.LogType.TERMINAL_SERVICES_LSM.getLogName().toLowerCase(),
				25L);
			if (sessionsByEventId.containsKey(key) && !sessionsByEventId.get(key).isEmpty()) {
				List<Long> scratchSessionIds = sessionsByEventId.get(key);
				Long scratchSessionId = scratchSessionIds.get(scratchSessionIds.size() - 1);
				Map<String, Object> lastSeenProperties = sessions.get(scratchSessionId);
				if (matches(eventProperties, lastSeenProperties, 8000l, false)) {
					return scratchSessionId;
				}
			}

		} else if (logName.equalsIgnoreCase(CTWindowsEvent.LogType.SECURITY.getLogName())
			&& eventId == 4648) {
			String key = String.format("%s_%d",
				CTWindowsEvent.LogType.SECURITY.getLogName().toLowerCase(),
				4648);
			if (sessionsByEventId.containsKey(key) && !sessionsByEventId.get(key).isEmpty()) {
				List<Long> scratchSessionIds = sessionsByEventId.get(key);
				Long scratchSessionId = scratchSessionIds.get(scratchSessionIds.size() - 1);

				Map<String, Object> lastSeenProperties = sessions.get(scratchSessionId);

				if (matches(eventProperties, lastSeenProperties, 1000l, true)) {
					return scratchSessionId;
				}
			}

			if (last1029SessionId != null) {
				Map<String, Object> lastSeenProperties = sessions.get(last1029SessionId);
				Long time1 = ((Number) eventProperties.get(FieldName.TIME.toString())).longValue();
				Long time2 = ((Number) lastSeenProperties.get(FieldName.START_TIME.toString())).longValue();

				if (logonTypeMatches(eventProperties, lastSeenProperties) && Math.abs(time2 - time1) <= 1000) {
					return last1029SessionId;
				}
			}

			key = String.format("%s_%d", CTWindowsEvent.LogType.SECURITY.getLogName().toLowerCase(), 4624);			
			if (sessionsByEventId.containsKey(key) && !sessionsByEventId.get(key).isEmpty()) {
				List<Long> scratchSessionIds = sessionsByEventId.get(key);
				Long scratchSessionId = scratchSessionIds.get(scratchSessionIds.size() - 1);

				Map<String, Object> lastSeenProperties = sessions.get(scratchSessionId);

				if (matches(eventProperties, lastSeenProperties, 1000l, true)) {
					return scratchSessionId;
				}
			}

			key = String.format("%s_%d",
				CTWindowsEvent.LogType.TERMINAL_SERVICES_LSM.getLogName().toLowerCase(),
				21L);
			if (sessionsByEventId.containsKey(key) && !sessionsByEventId.get(key).isEmpty()) {
				List<Long> scratchSessionIds = sessionsByEventId.get(key);
				Long scratchSessionId = scratchSessionIds.get(scratchSessionIds.size() - 1);
				Map<String, Object> lastSeenProperties = sessions.get(scratchSessionId);
				if (matches(eventProperties, lastSeenProperties, 8000l, true)) {
					return scratchSessionId;
				}
			}

			key = String.format("%s_%d",
				CTWindowsEvent.LogType.TERMINAL_SERVICES_LSM.getLogName().toLowerCase(),
				25L);
			if (sessionsByEventId.containsKey(key) && !sessionsByEventId.get(key).isEmpty()) {
				List<Long> scratchSessionIds = sessionsByEventId.get(key);
				Long scratchSessionId = scratchSessionIds.get(scratchSessionIds.size() - 1);
				Map<String, Object> lastSeenProperties = sessions.get(scratchSessionId);
				if (matches(eventProperties, lastSeenProperties, 8000l, true)) {
					return scratchSessionId;
				}
			}

		} else if (logName.equalsIgnoreCase(CTWindowsEvent.LogType.TERMINAL_SERVICES_LSM.getLogName())
			&& (eventId == 21 || eventId == 25)) {
			String key = String.format("%s_%d",
				CTWindowsEvent.LogType.SECURITY.getLogName().toLowerCase(),
				4624);
			if (sessionsByEventId.containsKey(key) && !sessionsByEventId.get(key).isEmpty()) {
				List<Long> scratchSessionIds = sessionsByEventId.get(key);
				Long scratchSessionId = scratchSessionIds.get(scratchSessionIds.size() - 1);
				Map<String, Object> lastSeenProperties = sessions.get(scratchSessionId);
				if (matches(eventProperties, lastSeenProperties, 8000l, false)) {
					return scratchSessionId;
				}
			}

			key = String.format("%s_%d",
				CTWindowsEvent.LogType.SECURITY.getLogName().toLowerCase(),
				4648);
			
			if (sessionsByEventId.containsKey(key) && !sessionsByEventId.get(key).isEmpty()) {
				List<Long> scratchSessionIds = sessionsByEventId.get(key);
				Long scratchSessionId = scratchSessionIds.get(scratchSessionIds.size() - 1);
				Map<String, Object> lastSeenProperties = sessions.get(scratchSessionId);
				if (matches(eventProperties, lastSeenProperties, 8000l, true)) {
					return scratchSessionId;
				}
			}
		}

		return null;
	}

	/**
	 * Time is tested first, then remote host, then logon type; all three must pass. For example,
	 * with a tolerance of 1000, an event at 5000 passes against a session start of 5800 (gap 800)
	 * and fails against 6200 (gap 1200).
	 */
	private boolean matches(Map<String, Object> eventProperties, Map<String, Object> logonSessionProperties, Long millisecondDifferenceAllowed, boolean allowUnknownHost) {
		Long time1 = ((Number) eventProperties.get(FieldName.TIME.toString())).longValue();
		Long time2 = ((Number) logonSessionProperties.get(FieldName.START_TIME.toString())).longValue();
		if (Math.abs(time2 - time1) > millisecondDifferenceAllowed) {
			return false;
		}

		if (!remoteHostMatches(eventProperties, logonSessionProperties, allowUnknownHost)) {
			return false;
		}

		if (!logonTypeMatches(eventProperties, logonSessionProperties)) {
			return false;
		}

		return true;
	}

	private boolean logonTypeMatches(Map<String, Object> eventProperties, Map<String, Object> logonSessionProperties) {
		// Types match when the strings are equal or either side is LT_UNKNOWN; two different known
		// types do not. A session with no LOGIN_TYPE matches only an event whose type is
		// LT_UNKNOWN.
		CTLogonSession.LogonType eventLogonType = WindowsEventHelper.getLogonType(eventProperties);
		String sessionLogonType = (String) logonSessionProperties.get(FieldName.LOGIN_TYPE.toString());

		if (eventLogonType.toString().equals(sessionLogonType)) {
			return true;
		}

		if (eventLogonType != CTLogonSession.LogonType.LT_UNKNOWN && !CTLogonSession.LogonType.LT_UNKNOWN.toString()
				.equals(sessionLogonType)) {

			return false;
		}
		
		return true;
	}

	private boolean remoteHostMatches(Map<String, Object> eventProperties, Map<String, Object> logonSessionProperties, boolean allowUnknownHost) {
		// The session's remote host is its source host for INCOMING, its destination host for
		// OUTGOING, and null for any other direction. The event's REMOTE_HOST_NAME is compared to
		// it ignoring case.
		String remoteHost1 = (String) eventProperties.get(FieldName.REMOTE_HOST_NAME.toString());
		String remoteHost2 = null;
		String direction = (String) logonSessionProperties.getOrDefault(FieldName.DIRECTION.toString(), RelativeDirection.UNKNOWN.toString());
		if (direction.equalsIgnoreCase(RelativeDirection.INCOMING.toString())) {
			remoteHost2 = (String) logonSessionProperties
					.get(FieldName.SOURCE_HOST_NAME.toString());
		} else if (direction.equalsIgnoreCase(RelativeDirection.OUTGOING.toString())) {
			remoteHost2 = (String) logonSessionProperties
					.get(FieldName.DESTINATION_HOST_NAME.toString());
		}
		
		// With allowUnknownHost, exactly one empty side counts as a match. For example, an event
		// with no host against an outgoing session to "srv" matches here but fails the exact test.
		// Two empty or null sides match either way.
		if (allowUnknownHost) {
			if (StringUtils.isEmpty(remoteHost1) && !StringUtils.isEmpty(remoteHost2)) {
				return true;
			}
			
			if (!StringUtils.isEmpty(remoteHost1) && StringUtils.isEmpty(remoteHost2)) {
				return true;
			}
		}
		if (!StringUtils.equalsIgnoreCase(remoteHost1, remoteHost2)) {
			return false;
		}

		return true;
	}
	
	/**
	 * Exact variant: no allowance for a missing host on either side.
	 */
	private boolean remoteHostMatches(Map<String, Object> eventProperties, Map<String, Object> logonSessionProperties) {
		return remoteHostMatches(eventProperties, logonSessionProperties, false);
	}

	private void createActualLogonSessions(Long collectionId, SleuthkitCase caseDb, ScratchDBManager scratchDb, Set<Long> scratchSessionsWithMemorySources) throws TskCoreException {
		// Reads back every scratch session of the collection, with no filters, and writes them in
		// one case transaction. A TskCoreException on one session is logged and only that session
		// is skipped. A failure to begin or commit rolls the transaction back and skips all
		// timeline and pipeline work.
		TSKDataMapper tskDataMapper = IncidentDatabaseProvider.getInstance().getTSKDataMapper(collectionId);
		LogonWindowsEventScratchTable logonEventScratchTable = scratchDb.getLogonEventScratchTable();
		LogonSessionScratchTable logonSessionScratchTable = scratchDb.getLogonSessionScratchTable();

		// OS account id to account, used to swap a session's numeric "osAccountId" for the
		// "osAccountReference" object before the artifact is written.
		Map<Long, OsAccount> accountMap = osAccounts.stream().collect(Collectors.toMap(a -> a.getId(), Function.identity()));		
		// This local list shadows the sessions field, which was cleared at the end of each
		// account's pass.
		List<Pair<Long, Map<String, Object>>> sessions = logonSessionScratchTable.getSessions(collectionId, null, null, null);
		List<ThreatItem> logonSessions = new ArrayList<>();
		
		Instant start = Instant.now();
		SleuthkitCase.CaseDbTransaction caseDbTransaction = null;
		try {
			caseDbTransaction = caseDb.beginTransaction();
			for (Pair<Long, Map<String, Object>> pair : sessions) {
				Long sessionScratchId = pair.getLeft();
				Map<String, Object> sessionProperties = pair.getRight();
				try {
					if (sessionProperties.containsKey("osAccountId")) {
						Long osAccountId = ((Number) sessionProperties.get("osAccountId")).longValue();
						
						if (accountMap.containsKey(osAccountId)) {
							OsAccount osAccount = accountMap.get(osAccountId);						
							sessionProperties.put("osAccountReference", osAccount);
						}
					}
					
					// Sessions without both host names are skipped here too. Event-built sessions
					// were already checked on creation, and memory-built ones always carry both
					// names.
					if (!sessionProperties.containsKey(FieldName.DESTINATION_HOST_NAME.toString())
						|| sessionProperties.get(FieldName.DESTINATION_HOST_NAME.toString()) == null) 
					{
						LOGGER.error("Logon Session does not have destination host name {}", sessionProperties);
						continue;
					}
					
					if (!sessionProperties.containsKey(FieldName.SOURCE_HOST_NAME.toString())
						|| sessionProperties.get(FieldName.SOURCE_HOST_NAME.toString()) == null) 
					{
						LOGGER.error("Logon Session does not have source host name {}", sessionProperties);
						continue;
					}
					
					Pair<DataArtifact, Map<String, Object>> logonSessionDArtifactAttrPair = IngestHelper.addThreatItemAsTskDataArtifactWithExternalAttributes(
						DataTypeName.LOGON_SESSION.toString(), sessionProperties, tskCollectionImage.getId(), tskCollectionImage.getId(), tskDataMapper, caseDb, caseDbTransaction);
					
					Long logonSessionItemObjId = logonSessionDArtifactAttrPair.getKey().getId();
					List<Map<String, Object>> sources = new ArrayList<>();
					// Each event linked to the scratch session becomes one WINDOWS_EVENT source
					// record on the new artifact, and is also kept in the SOURCES list given to
					// the threat item.
					List<Map<String, Object>> sourceEvents = logonEventScratchTable.getForSession(collectionId, sessionScratchId);
					for (Map<String, Object> eventProperties : sourceEvents) {
						Map<String, Object> sourceInfoProperties = constructLogonSourceInfoPropertiesFromEvent(eventProperties);						
						CTSourceInfoExtTable.getInstance().persist(
							logonSessionItemObjId, tskCollectionImage.getId(), sourceInfoProperties, tskDataMapper, caseDb, caseDbTransaction);						
						sources.add(sourceInfoProperties);
					}
					
					// A session matched or created from memory gets exactly one extra MEMORY
					// source, however many memory records pointed at it.
					if (scratchSessionsWithMemorySources.contains(sessionScratchId)) {
						Map<String, Object> sourceInfoProperties = new HashMap<>();
						sourceInfoProperties.put(FieldName.SOURCE_TYPE.toString(), SourceInfo.SourceType.MEMORY.toString());
						CTSourceInfoExtTable.getInstance().persist(
							logonSessionItemObjId, tskCollectionImage.getId(), sourceInfoProperties, tskDataMapper, caseDb, caseDbTransaction);						
						sources.add(sourceInfoProperties);
					}
					
					Map<String, Object> logonSessionMap = logonSessionDArtifactAttrPair.getValue();
					logonSessionMap.put(FieldName.SOURCES.toString(), sources);

					ThreatFactory<?> logonSessionFactory = ThreatFactory.get(DataTypeName.LOGON_SESSION);
					ThreatItem logonSessionItem = logonSessionFactory.newThreatItem(logonSessionDArtifactAttrPair.getValue());
					logonSessions.add(logonSessionItem);
				} catch (TskCoreException tce) {
					LOGGER.error("Error creating logon session during post processing. sessionScratchId {}, session properties {}", sessionScratchId, sessionProperties);					
				}
			}
			// Threat items are queued only after the commit, so the pipeline and timeline never
			// see an artifact that a rollback could remove.
			caseDbTransaction.commit();
			LOGGER.debug("Collection {}. Inserted Logon sessions count {}. Insert took {}ms",
					collectionId, sessions.size(), Instant.now().toEpochMilli() - start.toEpochMilli());
			
			for (ThreatItem logonSession : logonSessions) {
				// Timeline events are written per session, then the session is queued to the
				// PHASE1 pipeline of this collection.
				List<TimelineEvent> timelineEvents = logonSession.getTimelineEvents(3);		

				for (TimelineEvent timelineEvent : timelineEvents) {
					TimelineEventPersistenceManager.write(incident, collectionId, timelineEvent);
				}

				try {
					ThreatPipelineProcessorTaskV2.get(collectionId, SessionPhase.PHASE1)
						.queueThreatItem(logonSession);
				} catch (IllegalStateException iex) {
					LOGGER.error("Error sending logon session to pipeline");
				}	
			}
						
		} catch (TskCoreException ex) {
			LOGGER.error("Failed to process user logon events. Collection Id:{}.", collectionId, ex);
			if (null != caseDbTransaction) {
				try {
					caseDbTransaction.rollback();
				} catch (TskCoreException ex2) {
					LOGGER.error("Failed to roll back case DB transaction", ex2);
				}
			}			
		}
	}
	
	private Map<String, Object> constructLogonSessionPropertiesFromEvent(Map<String, Object> eventProperties, String localHostName) {
		// Builds a session from one event. The account id comes from the OsAccount reference, or
		// else the raw "osAccountId"; the remote account is found the same way. INCOMING puts the
		// event's account on the destination side and the remote account on the source side, and
		// OUTGOING swaps them. Any other direction sets no host names or account ids, so callers
		// skip the session.
		Map<String, Object> logonSessionProperties = new HashMap<>();

		CTLogonSession.LogonType logonType = WindowsEventHelper.getLogonType(eventProperties);
		if (logonType != null) {
			logonSessionProperties.put(FieldName.LOGIN_TYPE.toString(), logonType.toString());
		}

		Long logonTypeNum = eventProperties.containsKey(FieldName.LOGON_TYPE.toString())
			? ((Number) eventProperties.get(FieldName.LOGON_TYPE.toString())).longValue() : null;
		if (logonTypeNum != null) {
			logonSessionProperties.put(FieldName.LOGON_TYPE.toString(), logonTypeNum);
		}

		LogonStatus logonStatus = WindowsEventHelper.getLogonStatus(eventProperties);
		// Status and direction are always set, so updateLogonSession and remoteHostMatches can
		// rely on both keys existing.
		logonSessionProperties.put(FieldName.LOGIN_STATUS.toString(), logonStatus.toString());

		RelativeDirection direction = WindowsEventHelper.getDirection(eventProperties);
		logonSessionProperties.put(FieldName.DIRECTION.toString(), direction.toString());

		if (eventProperties.containsKey(FieldName.TIME.toString())) {
			logonSessionProperties.put(FieldName.START_TIME.toString(), eventProperties.get(FieldName.TIME.toString()));
		}
		
		OsAccount userAccount = (OsAccount) eventProperties.get("osAccountReference");
		Long osAccId = (userAccount == null) ? null : userAccount.getId();
		if (osAccId == null) {
			osAccId = (Long) eventProperties.get("osAccountId");
		}
		
		OsAccount remoteUserAccount = (OsAccount) eventProperties.get("remoteOsAccountReference");
		Long remoteOsAccId = (remoteUserAccount == null) ? null : remoteUserAccount.getId();
		if (remoteOsAccId == null) {
			remoteOsAccId = (Long) eventProperties.get("remoteOsAccountId");
		}
		
		if (direction == RelativeDirection.INCOMING) {
			// containsKey is used, so a REMOTE_HOST_NAME key mapped to null yields a null source
			// host, and the caller then skips the session.
			if (eventProperties.containsKey(FieldName.REMOTE_HOST_NAME.toString())) {
				logonSessionProperties.put(FieldName.SOURCE_HOST_NAME.toString(), eventProperties.get(FieldName.REMOTE_HOST_NAME.toString()));
			} else {
				logonSessionProperties.put(FieldName.SOURCE_HOST_NAME.toString(), localHostName);
			}
			logonSessionProperties.put(FieldName.DESTINATION_HOST_NAME.toString(), localHostName);
			
			if (osAccId != null) {
				logonSessionProperties.put(FieldName.DESTINATION_OS_ACCOUNT_OBJ_ID.toString(), osAccId);
			}
			if (remoteOsAccId != null) {
				logonSessionProperties.put(FieldName.SOURCE_OS_ACCOUNT_OBJ_ID.toString(), remoteOsAccId);				
			}
		} else if (direction == RelativeDirection.OUTGOING) {
			// For example, an OUTGOING event from the local machine with REMOTE_HOST_NAME "srv"
			// yields source "local" (the default) and destination "srv"; without REMOTE_HOST_NAME
			// the destination is missing and the session is dropped.
			logonSessionProperties.put(FieldName.SOURCE_HOST_NAME.toString(), localHostName);
			
			if (eventProperties.containsKey(FieldName.REMOTE_HOST_NAME.toString())) {
				logonSessionProperties.put(FieldName.DESTINATION_HOST_NAME.toString(), eventProperties.get(FieldName.REMOTE_HOST_NAME.toString()));
			}
			
			if (osAccId != null) {
				logonSessionProperties.put(FieldName.SOURCE_OS_ACCOUNT_OBJ_ID.toString(), osAccId);
			}
			if (remoteOsAccId != null) {
				logonSessionProperties.put(FieldName.DESTINATION_OS_ACCOUNT_OBJ_ID.toString(), remoteOsAccId);				
			}
		}

		return logonSessionProperties;
	}
	
	/**
	 * Memory sessions are always recorded as successful and incoming. The destination host is the
	 * local host, and the source is the remote host name when present, else the local host.
	 */
	private Map<String, Object> constructLogonSessionPropertiesFromMemory(Map<String, Object> memoryProperties, String localHostName) {
		Map<String, Object> logonSessionProperties = new HashMap<>();

		// Memory records carry no LOGON_TYPE number, so a session built here can match a 4624 only
		// through getDuplicateIfExists rules that ignore that number.
		CTLogonSession.LogonType logonType = WindowsEventHelper.getLogonType(memoryProperties);
		if (logonType != null) {
			logonSessionProperties.put(FieldName.LOGIN_TYPE.toString(), logonType.toString());
		}

		logonSessionProperties.put(FieldName.LOGIN_STATUS.toString(), LogonStatus.SUCCESS.toString());
		logonSessionProperties.put(FieldName.DIRECTION.toString(), RelativeDirection.INCOMING.toString());

		if (memoryProperties.containsKey(FieldName.TIME.toString())) {
			logonSessionProperties.put(FieldName.START_TIME.toString(), memoryProperties.get(FieldName.TIME.toString()));
		}
		
		OsAccount userAccount = (OsAccount) memoryProperties.get("osAccountReference");
		Long osAccId = (userAccount == null) ? null : userAccount.getId();
		if (osAccId == null) {
			osAccId = (Long) memoryProperties.get("osAccountId");
		}		
		if (osAccId != null) {
			logonSessionProperties.put(FieldName.DESTINATION_OS_ACCOUNT_OBJ_ID.toString(), osAccId);
		}
		
		OsAccount remoteUserAccount = (OsAccount) memoryProperties.get("remoteOsAccountReference");
		Long remoteOsAccId = (remoteUserAccount == null) ? null : remoteUserAccount.getId();
		if (remoteOsAccId == null) {
			remoteOsAccId = (Long) memoryProperties.get("remoteOsAccountId");
		}				
		if (remoteOsAccId != null) {
			logonSessionProperties.put(FieldName.SOURCE_OS_ACCOUNT_OBJ_ID.toString(), remoteOsAccId);					
		}
		
		// Both host names are always set here because localHostName is never null, so memory-built
		// sessions always pass the host-name checks in createActualLogonSessions.
		logonSessionProperties.put(FieldName.DESTINATION_HOST_NAME.toString(), localHostName);

		String remoteHostName = (String) memoryProperties.get(FieldName.REMOTE_HOST_NAME.toString());
		if (remoteHostName != null) {		
			logonSessionProperties.put(FieldName.SOURCE_HOST_NAME.toString(), remoteHostName);
		} else {
			logonSessionProperties.put(FieldName.SOURCE_HOST_NAME.toString(), localHostName);
		}

		return logonSessionProperties;		
	}

	private Map<String, Object> constructLogonSourceInfoPropertiesFromEvent(Map<String, Object> eventProperties) {
		// Maps one linked event to a WINDOWS_EVENT source record. Record id and event id are
		// stored as strings and the source object id as a number; any field missing from the event
		// is left out rather than stored as null.
		Map<String, Object> sourceInfoProperties = new HashMap<>();
		sourceInfoProperties.put(FieldName.SOURCE_TYPE.toString(), SourceInfo.SourceType.WINDOWS_EVENT.toString());

		String logName = (String) eventProperties.get(FieldName.LOG_NAME.toString());
		if (logName != null) {
			sourceInfoProperties.put(FieldName.EVENT_LOG_NAME.toString(), logName);
		}
		Long recordId = eventProperties.containsKey(FieldName.RECORD_ID.toString())
			? ((Number) eventProperties.get(FieldName.RECORD_ID.toString())).longValue() : null;

		if (recordId != null) {
			sourceInfoProperties.put(FieldName.EVENT_LOG_RECORD_ID.toString(), recordId.toString());
		}

		Long eventId = eventProperties.containsKey(FieldName.EVENT_ID.toString())
			? ((Number) eventProperties.get(FieldName.EVENT_ID.toString())).longValue() : null;

		if (eventId != null) {
			sourceInfoProperties.put(FieldName.EVENT_LOG_EVENT_ID.toString(), eventId.toString());
		}

		Long eventArtifactObjId = eventProperties.containsKey(FieldName.SOURCE_OBJ_ID.toString())
			? ((Number) eventProperties.get(FieldName.SOURCE_OBJ_ID.toString())).longValue() : null;
		if (eventArtifactObjId != null) {
			sourceInfoProperties.put(FieldName.SOURCE_OBJ_ID.toString(), eventArtifactObjId);
		}

		return sourceInfoProperties;
	}
}
