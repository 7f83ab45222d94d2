/*
 * Moves sessions left in an in-progress state into the error state. cleanUpSessionsOnStartup
 * selects active collections whose job state is STARTED, CREATED or STREAM_TO_DISK_IN_PROGRESS. It
 * keeps a CREATED one only when its image settings name the remote-agent auto ingest type, records
 * a critical error for each kept session, and then runs the ingest scheduler.
 * cleanUpSessionsPeriodically, in server mode only, does the same for STARTED or
 * STREAM_TO_DISK_IN_PROGRESS sessions unchanged for over 24 hours. Both pass ids to
 * markSessionAsErrorState, which changes nothing for sessions missing from the collection cache or
 * having any recorded activity.
 */
package com.dorrolia.df.cybertriage.services;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CoreDatabaseProvider;
import com.dorrolia.df.cybertriage.core.IncidentDatabaseProvider;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.SessionActivity;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.PhaseState;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.db.DBProvider;
import com.dorrolia.df.cybertriage.core.error.ErrorSeverity;
import com.dorrolia.df.cybertriage.core.error.SessionErrorRecord;
import com.dorrolia.df.cybertriage.core.items.SessionErrorManager;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.server.CollectionIngestScheduler;
import com.dorrolia.df.cybertriage.utils.JSONUtil;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.sleuthkit.datamodel.Image;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SessionCleanupManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionCleanupManager.class);
    private static final SessionCleanupManager INSTANCE = new SessionCleanupManager();

    /**
     * Fetched once, when the class is first initialized and INSTANCE is constructed, and shared by
     * both queries.
     */
    private final DBProvider dBProvider = CoreDatabaseProvider.get().getSystemDdProvider();

    // Only should be called in server mode, standard mode
    void cleanUpSessionsOnStartup() {
        // Client mode is rejected before any database access.
        if (isClientMode()) {
            LOGGER.warn("cleanUpSessionsOnStartup() called in client mode");
            return;
        }
        //Mark active sessions left in an in-progress state as failed
        try {
            List<CollectionRecord> errorSessions = new ArrayList<>();
            // The two standalone checks differ only in whether the license supports batching, so
            // together they accept every STAND_ALONE runtime. With SERVER, this guard lets server
            // and standalone through and returns for any other mode.
            if (!isServerMode() && !isStandardMode() && !isStandardProMode()) {
                LOGGER.warn("cleanUpSessionsOnStartup() called with unexpected mode (" + LocalRuntimeConfigMgr.getRuntimeConfig().getMode().getDisplayName() + ")");
                return;
            }

            //gather sessions in invalid state
            String query = "select ct_collection_job_status.collection_id, "
                    + "ct_collection_job_status.collection_state "
                    + "from ct_collection_job_status inner join "
                    + " ct_collection on ct_collection_job_status.collection_id = ct_collection.collection_id "
                    + "where ct_collection.is_active = 1 "
                    + "and (ct_collection_job_status.collection_state = ? "
                    + "or ct_collection_job_status.collection_state = ? "
                    + "or ct_collection_job_status.collection_state = ?)";

            // The first lambda binds the three states to the placeholders in order. The second
            // maps each row by column name into a CollectionRecord. An empty result leaves
            // errorSessions empty, and the steps below then mark nothing.
            errorSessions.addAll(dBProvider.executeQueryStatement(query, (PreparedStatement preparedStatement) -> {
                preparedStatement.setString(1, SessionState.STARTED.toString());
                preparedStatement.setString(2, SessionState.CREATED.toString());
                preparedStatement.setString(3, SessionState.STREAM_TO_DISK_IN_PROGRESS.toString());
            }, (ResultSet resultSet) -> {
                List<CollectionRecord> records = new ArrayList<>();
                while (resultSet.next()) {
                    Long collectionId = resultSet.getLong(FieldName.COLLECTION_ID.toString());
                    String state = resultSet.getString(FieldName.COLLECTION_STATE.toString());
                    SessionState sessionState = SessionState.fromName(state);
                    CollectionRecord collectionRecord = new CollectionRecord(collectionId, sessionState);
                    records.add(collectionRecord);
                }
                return records;
            }));

            //of the created sessions, keep only those with the remote agent auto ingest type
            Iterator<CollectionRecord> iterator = errorSessions.iterator();
            // An explicit Iterator allows removal while walking. STARTED and
            // STREAM_TO_DISK_IN_PROGRESS records always stay. A CREATED record is dropped only
            // when its ingest type can be read and is not REMOTE_AGENT_AUTO.
            while (iterator.hasNext()) {
                CollectionRecord record = iterator.next();
                if (record.sessionState() == SessionState.CREATED) {
                    try {
                        Image image = IncidentDatabaseProvider.getInstance().getCollectionImage(record.collectionId());
                        String acqusitionSettings = image.getAcquisitionToolSettings();
                        Map<String, Object> acqSettingsMap = JSONUtil.toMap(acqusitionSettings);
                        // The ingest type comes from the "ingestType" key of the JSON acquisition
                        // tool settings stored on the collection's image.
                        SessionIngestType ingestType = SessionIngestType.fromName((String) acqSettingsMap.get("ingestType"));
                        if (ingestType != SessionIngestType.REMOTE_AGENT_AUTO) {
                            iterator.remove();
                        }
                    } catch (IOException ex) {
                        LOGGER.error("Error checking ingestType of stuck session", ex);
                        //not removing in the case of unknown failure
                    }
                }
            }
            //mark the sessions as failed
            List<Long> errorSessionIds = errorSessions.stream().map(r -> r.collectionId()).collect(Collectors.toList());
            // For each id, a critical error record is added first; if adding it fails, the failure
            // is logged and the state change still runs. markSessionAsErrorState may still leave
            // the state untouched, so an error record can exist for a session whose state did not
            // change.
            errorSessionIds.forEach(sessionId -> {
                LOGGER.error("Removing incomplete session with ID: " + sessionId);
                SessionErrorRecord error = new SessionErrorRecord.Builder(sessionId).withDescription("The session has been moved into an error state because the app was restarted during processing.").withSeverity(ErrorSeverity.CRITICAL).build();
                try {
                    SessionErrorManager.getInstance().addError(error);
                } catch (AppException ex) {
                    LOGGER.error("Failed to add error to the session.", ex);
                }
                markSessionAsErrorState(sessionId);
            });

            // Runs after every stuck session has been processed, and also when none was found.
            CollectionIngestScheduler.getInstance().execute();

        } catch (TskCoreException ex) {
            LOGGER.error("Error looking up stuck sessions" , ex);
        }
    }

    void cleanUpSessionsPeriodically() {
        // Only SERVER mode runs this sweep; standalone runtimes skip it. Unlike at startup,
        // CREATED sessions are not considered here.
        if (!isServerMode()) {
            LOGGER.warn("cleanUpSessionsPeriodically() called with unexpected mode (" + LocalRuntimeConfigMgr.getRuntimeConfig().getMode().getDisplayName() + ")");
            return;
        }
        try {
            List<Long> errorSessionIds = new ArrayList<>();

            //gather sessions in invalid state
            String query = "select ct_collection_job_status.collection_id "
                    + "from ct_collection_job_status inner join "
                    + " ct_collection on ct_collection_job_status.collection_id = ct_collection.collection_id "
                    + "where ct_collection.is_active = 1 "
                    + "and ct_collection_job_status.last_job_status_change  < ? "
                    + "and (ct_collection_job_status.collection_state = ? "
                    + "or ct_collection_job_status.collection_state = ?)";

            // Binds the cutoff and the two states in placeholder order; last_job_status_change is
            // compared against epoch milliseconds.
            errorSessionIds.addAll(dBProvider.executeQueryStatement(query, (PreparedStatement preparedStatement) -> {
                //Sessions over one day old
                preparedStatement.setLong(1, Instant.now().toEpochMilli() - (24 * 60 * 60 * 1000));
                preparedStatement.setString(2, SessionState.STARTED.toString());
                preparedStatement.setString(3, SessionState.STREAM_TO_DISK_IN_PROGRESS.toString());
            }, (ResultSet resultSet) -> {
                List<Long> ids = new ArrayList<>();
                while (resultSet.next()) {
                    Long collectionId = resultSet.getLong(FieldName.COLLECTION_ID.toString());
                    ids.add(collectionId);
                }
                return ids;
            }));

            //mark the sessions as failed
            errorSessionIds.forEach(sessionId -> {
                LOGGER.error("Removing incomplete session with ID: " + sessionId);
                SessionErrorRecord error = new SessionErrorRecord.Builder(sessionId).withDescription("The session has been moved into an error state because the session has not been updated in over 24 hours.").withSeverity(ErrorSeverity.CRITICAL).build();
                try {
                    SessionErrorManager.getInstance().addError(error);
                } catch (AppException ex) {
                    LOGGER.error("Failed to add error to the session.", ex);
                }
                markSessionAsErrorState(sessionId);
            });

        } catch (TskCoreException ex) {
            LOGGER.error("Error looking up stuck sessions" , ex);
        }
    }

    private boolean isServerMode() {
        return LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.SERVER;
    }
    
    private boolean isStandardMode() {
        // Standalone without license batching support; isStandardProMode is its complement within
        // STAND_ALONE.
        return LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.STAND_ALONE && !LicenseManager.getInstance().getLicense().supportsBatching();
    }
    
    private boolean isStandardProMode() {
        return LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.STAND_ALONE && LicenseManager.getInstance().getLicense().supportsBatching();
    }

    private boolean isClientMode() {
        return LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT;
    }

    /**
     * Acts only when the session is in the collection cache and has no session activity; otherwise
     * it returns without change. The overall state becomes ERROR. Each of the four phase columns
     * becomes ERROR only if it was STARTED or WAITING, so other phase values are kept. Phase
     * values are read from the cached snapshot taken before any update.
     */
    private void markSessionAsErrorState(Long sessionId) {
        try {
            Optional<Collection> session = CachedCollections.get().getCollection(sessionId);
            if (session.isPresent()) {
                List<SessionActivity> sessionActivityList = SessionTasksAdmin.getSessionActivityList(sessionId);
                // Any entry in the activity list leaves the session untouched, even though a query
                // selected it as stuck.
                if (sessionActivityList.isEmpty()) {
                    LOGGER.info("Stuck collection found {}", sessionId);
                    IncidentManager.getInstance().setCollectionJobStatus(sessionId, FieldName.COLLECTION_STATE.toString(), SessionState.ERROR.toString());

                    //update phases
                    if (session.get().getPhase1State() == PhaseState.STARTED || session.get().getPhase1State() == PhaseState.WAITING) {
                        IncidentManager.getInstance().setCollectionJobStatus(sessionId, FieldName.PHASE1_STATE.toString(), PhaseState.ERROR.toString());
                    }
                    if (session.get().getPhase2State() == PhaseState.STARTED || session.get().getPhase2State() == PhaseState.WAITING) {
                        IncidentManager.getInstance().setCollectionJobStatus(sessionId, FieldName.PHASE2_STATE.toString(), PhaseState.ERROR.toString());
                    }
                    if (session.get().getMalwareHashScanState() == PhaseState.STARTED || session.get().getMalwareHashScanState() == PhaseState.WAITING) {
                        IncidentManager.getInstance().setCollectionJobStatus(sessionId, FieldName.MALWARE_SCAN_HASH_STATE.toString(), PhaseState.ERROR.toString());
                    }
                    if (session.get().getMalwareFileUploadState() == PhaseState.STARTED || session.get().getMalwareFileUploadState() == PhaseState.WAITING) {
                        IncidentManager.getInstance().setCollectionJobStatus(sessionId, FieldName.MALWARE_SCAN_FILE_UPLOAD_STATE.toString(), PhaseState.ERROR.toString());
                    }
                }
            }
        } catch (AppException ex) {
            LOGGER.error("Error updating the session job status", ex);
        }
    }

    private SessionCleanupManager() {

    }

    /**
     * Eager singleton; the private constructor makes this the only instance.
     */
    static SessionCleanupManager get() {
        return INSTANCE;
    }

}
