/*
 * Keeps a queue of client collection jobs in the local settings database and launches them through
 * a private Guava event bus that a LaunchManager subscribes to. addToQueue writes a SCHEDULED row,
 * then stores the collection file password in secure storage under a key built from the new row
 * id, then posts a launch event. getPendingJobs and getJob rebuild Job objects by parsing the
 * stored JSON and re-attaching that password. Callers then move rows through ClientBatchJobState
 * values by job id or by collection id, and cleanupStuckSessions turns rows left STARTED into
 * ERROR. Callers reach one shared instance through getInstance.
 */
package com.dorrolia.df.cybertriage.core.batching;

import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.LocalSettingsDatabaseProvider;
import com.dorrolia.df.cybertriage.core.config.ISecureStorageService;
import com.dorrolia.df.cybertriage.core.datamodel.ClientBatchJobState;
import com.dorrolia.df.cybertriage.core.db.DBProvider;
import com.dorrolia.df.cybertriage.core.error.ErrorSeverity;
import com.dorrolia.df.cybertriage.core.error.SessionErrorRecord;
import com.dorrolia.df.cybertriage.core.event.session.LaunchClientCollectionEvent;
import com.dorrolia.df.cybertriage.core.items.SessionErrorManager;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.ui.models.SessionWizardData;
import com.dorrolia.df.cybertriage.utils.KeyRingService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection Client Batch Manager.
 */
public class CollectionClientBatchManager {

    private final static Logger LOGGER = LoggerFactory.getLogger(CollectionClientBatchManager.class);
    
    /**
     * Fetched once when the manager is built; every query and update below goes through this
     * provider.
     */
    private final DBProvider localSettingsDBProvider = LocalSettingsDatabaseProvider.get().getLocalSettingsDbProvider();
    /**
     * Private bus, so LaunchClientCollectionEvent posts from this class reach only the
     * LaunchManager registered in the constructor; Guava's EventBus calls that subscriber on the
     * posting thread.
     */
    private final EventBus eventBus = new EventBus();
    private final LaunchManager launchManager = new LaunchManager();
    
    /**
     * Holds collection file passwords outside the database, one entry per job id.
     */
    private final ISecureStorageService secureStorageService;
    
    private static final String TABLE_NAME = "ct_batch_job_queue";
    /**
     * The timestamp column holds epoch milliseconds and is what both SELECT queries order by.
     */
    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + " (timestamp, sessionWizardData, collectionId, state) VALUES (?,?,?,?)";
    /**
     * The state literal comes from the enum's toString, so it must match what INSERT_SQL and the
     * update statements write; rows come back oldest first, which sets the launch order in
     * startPendingJobs.
     */
    private static final String SELECT_PENDING_SQL = "SELECT id, collectionId, sessionWizardData FROM " + TABLE_NAME + " WHERE state = '" + ClientBatchJobState.SCHEDULED.toString() + "' ORDER BY timestamp ASC";
    /**
     * Returns only the newest row for one collection, since a collection can have several job
     * rows.
     */
    private static final String SELECT_COLLECTION_SQL = "SELECT id, sessionWizardData FROM " + TABLE_NAME + " WHERE collectionId = ? ORDER BY timestamp DESC LIMIT 1";
    private static final String UPDATE_STATE_SQL = "UPDATE " + TABLE_NAME + " SET state = ? WHERE id = ?";
    /**
     * Touches every row with the given collection id, not just the newest one.
     */
    private static final String UPDATE_STATE_COLLECTION_SQL = "UPDATE " + TABLE_NAME + " SET state = ? WHERE collectionId = ?";
    /**
     * cleanupStuckSessions treats rows still STARTED when it runs as interrupted.
     */
    private static final String SELECT_STARTED_SQL = "SELECT id, collectionId FROM " + TABLE_NAME + " WHERE state = '" + ClientBatchJobState.STARTED.toString() + "'";
    /**
     * Filled with the job id, so job 42 maps to the key v3.batching.collectionfilepassword.42;
     * addToQueue, the readers and cleanupKey must all build it the same way.
     */
    private static final String COLLECTION_FILE_PASSWORD_KEY_FORMAT = "v3.batching.collectionfilepassword.%s";

    /**
     * Protected so instances come from the Holder singleton or subclasses; registration has to
     * happen before any post, or launch events would reach no subscriber.
     */
    protected CollectionClientBatchManager() {
        eventBus.register(launchManager);
        
        secureStorageService = new KeyRingService();
    }
    
    /**
     * Add a session to the queue.
     * @param collectionId
     * @param sessionWizardData
     * @throws TskCoreException 
     */
    public void addToQueue(Long collectionId, SessionWizardData sessionWizardData) throws TskCoreException {
        Preconditions.checkNotNull(collectionId, "Non null collectionId is required. Null was passed in.");
        Preconditions.checkNotNull(sessionWizardData, "Non null sessionWizardData is required. Null was passed in.");
        
        // If serialization fails the error is only logged and the row is still inserted, with a
        // null JSON column.
        String dataJson = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            dataJson = mapper.writeValueAsString(sessionWizardData);
        } catch (JsonProcessingException ex) {
            LOGGER.error("error generating JSON", ex);
        }
        
        // This effectively final copy exists because the lambda below cannot capture the
        // reassigned dataJson.
        final String json = dataJson;
        
        // The generated row id becomes the job id, and both the password key and the launch event
        // depend on it, so this insert has to come first.
        long jobId = localSettingsDBProvider.executeInsert(INSERT_SQL,
                (PreparedStatement ps) -> {
                    ps.setLong(1, Instant.now().toEpochMilli());
                    ps.setString(2, json);
                    ps.setLong(3, collectionId);
                    ps.setString(4, ClientBatchJobState.SCHEDULED.toString());
                });
    
        // A password is stored only when one was given; readers then get null for jobs that never
        // had one.
        String encryptionKey = sessionWizardData.getCollectionFileEncryptionPassword();
        
        if(encryptionKey != null) {
            secureStorageService.saveValue(
                    String.format(COLLECTION_FILE_PASSWORD_KEY_FORMAT,
                            String.valueOf(jobId)),
                    encryptionKey.toCharArray(),
                    "Collection file encryption password for job " + jobId);
        }
        
        // Posted last, once the row and the stored password exist; the bus delivers it to
        // LaunchManager.handle before this method returns.
        eventBus.post(new LaunchClientCollectionEvent(jobId, collectionId));
    }
    
    /**
     * Get all pending jobs.
     * @return List of all pending jobs.
     * @throws TskCoreException 
     */
    private synchronized List<Job> getPendingJobs() throws TskCoreException {
        // Each SCHEDULED row is parsed back into SessionWizardData; a row whose JSON cannot be
        // parsed is logged and left out of the list, so startPendingJobs never relaunches it.
        List<Job> results = localSettingsDBProvider.executeQueryString(SELECT_PENDING_SQL,
                (ResultSet resultSet) -> {
                    List<Job> pendingJobs = new ArrayList<>();
                    while (resultSet.next()) {
                        Long id = resultSet.getLong("id");
                        String dataJson = resultSet.getString("sessionWizardData");
                        SessionWizardData sessionWizardData = null;
                        try {
                            ObjectMapper mapper = new ObjectMapper();
                            ObjectReader objectReader = mapper.readerFor(SessionWizardData.class);
                            sessionWizardData = objectReader.readValue(dataJson);
                        } catch (JsonProcessingException ex) {
                            LOGGER.error("error generating JSON", ex);
                        }
                        
                        if (sessionWizardData != null) {
                            // Whatever password the JSON carried is replaced by the value in
                            // secure storage for this row id, or by null when no entry exists.
                            char[] key = secureStorageService.getValue(String.format(COLLECTION_FILE_PASSWORD_KEY_FORMAT,
                                            String.valueOf(id)));
                            String encryptionKey = null;
                            
                            if(key != null) {
                                encryptionKey = String.valueOf(key);
                            }
                            
                            sessionWizardData.setCollectionFileEncryptionPassword(encryptionKey);
                        
                            final Job job = new Job(id, sessionWizardData);
                            pendingJobs.add(job);
                        }
                    }
                    return pendingJobs;
                });
        
        return results;
    }    
    
    /**
     * Starts all pending jobs.
     */
    public synchronized void startPendingJobs() {
        // A database failure while reading the queue is logged and ends the method with no events
        // posted.
        try {
            // Get all the jobs that are pending and fire an event
            // for each one.
            List<Job> pendingJobs = getPendingJobs();
            for(Job job : pendingJobs) {
                Long jobId = job.getId();
                SessionWizardData sessionWizardData = job.getSessionWizardData();
                // The collection id comes from the parsed wizard data, not from the row's
                // collectionId column, which SELECT_PENDING_SQL fetches but the reader does not
                // use.
                Long collectionId = sessionWizardData.getCollectionId();
                eventBus.post(new LaunchClientCollectionEvent(jobId, collectionId));
            }
        } catch (TskCoreException ex) {
            LOGGER.error("Error starting pending jobs", ex);
        }
    }    
    
    /**
     * Get the most recent Job with the given collectionId.
     * @param collectionId
     * @return the job, or null if none was found
     * @throws TskCoreException 
     */
    public synchronized Job getJob(long collectionId) throws TskCoreException {
        // With LIMIT 1 the loop runs at most once; the result is null when the collection has no
        // row or its JSON cannot be parsed, and the password is restored the same way as in
        // getPendingJobs.
        Job result = localSettingsDBProvider.executeQueryStatement(
                SELECT_COLLECTION_SQL,
                (PreparedStatement ps) -> {
                    ps.setLong(1, collectionId);
                },
                (ResultSet resultSet) -> {
            Job job = null;
            while (resultSet.next()) {
                Long id = resultSet.getLong("id");
                String dataJson = resultSet.getString("sessionWizardData");
                SessionWizardData sessionWizardData = null;
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    ObjectReader objectReader = mapper.readerFor(SessionWizardData.class);
                    sessionWizardData = objectReader.readValue(dataJson);
                } catch (JsonProcessingException ex) {
                    LOGGER.error("error generating JSON", ex);
                }
                
                if (sessionWizardData != null) {
                    char[] key = secureStorageService.getValue(String.format(COLLECTION_FILE_PASSWORD_KEY_FORMAT,
                                    String.valueOf(id)));
                    String encryptionKey = null;
                    
                    if(key != null) {
                        encryptionKey = String.valueOf(key);
                    }
                    
                    sessionWizardData.setCollectionFileEncryptionPassword(encryptionKey);
                    job = new Job(id, sessionWizardData);
                }                
            }
            return job;
        });
        
        return result;
        
    }
    
    /**
     * Update the state for the given job.
     * @param jobId
     * @param state
     * @throws TskCoreException 
     */
    public synchronized void updateState(Long jobId, ClientBatchJobState state) throws TskCoreException {
        localSettingsDBProvider.executeUpdate(UPDATE_STATE_SQL,
                (PreparedStatement ps) -> {
                    ps.setString(1, state.toString());
                    ps.setLong(2, jobId);
                });
    }

    /**
     * Update the state for the job which handled processing of the
     * given collection.
     * 
     * @param collectionId
     * @param state
     * @throws TskCoreException 
     */
    public synchronized void updateStateByCollectionId(Long collectionId, ClientBatchJobState state) throws TskCoreException {
        // cleanupStuckSessions uses this to mark every row of a collection at once.
        localSettingsDBProvider.executeUpdate(UPDATE_STATE_COLLECTION_SQL,
                (PreparedStatement ps) -> {
                    ps.setString(1, state.toString());
                    ps.setLong(2, collectionId);
                });        
    }    
    
    /**
     * Cancels future operations (i.e. copying) for this collection.
     * @param collectionId
     * @throws AppException 
     */
    public synchronized void cancelCollection(Long collectionId) throws AppException {
        try {
            // The queue state is changed first; if that fails an AppException is thrown and
            // IncidentManager is not asked to cancel the collection.
            localSettingsDBProvider.executeUpdate(UPDATE_STATE_COLLECTION_SQL,
                    (PreparedStatement ps) -> {
                        ps.setString(1, ClientBatchJobState.CANCELLED.toString());
                        ps.setLong(2, collectionId);
                    });
        } catch (TskCoreException ex) {
            LOGGER.error("Error cancelling job for collection " + collectionId);
            throw new AppException("Error cancelling job for collection " + collectionId);
        }
        
        IncidentManager.getInstance().cancelCollection(collectionId);
    }

    /**
     * Cleans up any jobs that seem to be stuck (already started processing).
     */
    public synchronized void cleanupStuckSessions() {
        try {
            // Collects collection ids, not job ids, of rows still STARTED, which the error text
            // below attributes to a restart during processing.
            List<Long> collectionIds = localSettingsDBProvider.executeQueryString(SELECT_STARTED_SQL,
                    (ResultSet resultSet) -> {
                        List<Long> startedIds = new ArrayList<>();
                        while(resultSet.next()) {
                            startedIds.add(resultSet.getLong("collectionId"));
                        }
                        return startedIds;
            });        
            
            // A TskCoreException from the state update ends this loop, so any later collections
            // stay STARTED until the next call.
            for(Long collectionId : collectionIds) {
                LOGGER.error("Removing incomplete collection with ID: " + collectionId);
                
                SessionErrorRecord error = new SessionErrorRecord.Builder(collectionId).
                        withDescription("The session has been moved into an error state because the app was restarted during processing.").
                        withSeverity(ErrorSeverity.CRITICAL).build();
                
                // A failure to record the session error is only logged, and the state update below
                // still runs.
                try {
                    SessionErrorManager.getInstance().addError(error);
                } catch (AppException ex) {
                    LOGGER.error("Failed to add error to the collection.", ex);
                }
                
                // move the queued job for this collection into error state.
                updateStateByCollectionId(collectionId, ClientBatchJobState.ERROR);
            }
        } catch(TskCoreException ex) {
            LOGGER.error("Error cleaning up stuck collections", ex);            
        }
    }

    /**
     * Deletes only the stored password for a job; the database row is left unchanged.
     */
    public synchronized void cleanupKey(long jobId) {
        secureStorageService.deleteValue(
                String.format(COLLECTION_FILE_PASSWORD_KEY_FORMAT, String.valueOf(jobId)));        
    }
    
    /**
     * Returns the single instance that the Holder class creates on first use.
     */
    public static CollectionClientBatchManager getInstance() {
        return Holder.instance;
    }

    /**
     * The JVM initialises this class, and so builds the manager, only when getInstance first reads
     * it, and class initialisation is thread safe.
     */
    static class Holder {
        static CollectionClientBatchManager instance = new CollectionClientBatchManager();
    }

    /**
     * Container which represents a pending job stored in the database.
     * 
     */
    public class Job {
        /**
         * Row id from ct_batch_job_queue, which is also the job id used in the password key.
         */
        private final Long id;
        private final SessionWizardData sessionWizardData;

        public Job(Long id, SessionWizardData sessionWizardData) {
            this.id = id;
            this.sessionWizardData = sessionWizardData;
        }

        public Long getId() {
            return id;
        }

        public SessionWizardData getSessionWizardData() {
            return sessionWizardData;
        }
    }
}
