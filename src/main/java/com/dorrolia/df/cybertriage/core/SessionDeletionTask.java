/*
 * Deletes one collection as a background task, in a fixed order. It marks the collection row
 * inactive and registers a SESSION_DELETE activity with SessionTasksAdmin. It then removes the
 * timeline database, optional correlation data, archived files and the temp directory. Last, it
 * deletes the collection's rows from the system database and evicts it from the incident cache.
 * Progress is reported through CyberDbEvents as not started, started, failed or deleted. The
 * caller must already hold the incident's exclusive lock under bearerId, and run() releases that
 * lock in every outcome, including the early return when the inactive update fails.
 */
package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.correlation.CorrelationQueryManager;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.db.DBProvider;
import com.dorrolia.df.cybertriage.core.ingest.IngestHelper;
import com.dorrolia.df.cybertriage.cyberDbManager.CyberDbEvents;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.timeline.TimelineEventPersistenceManager;
import com.dorrolia.df.cybertriage.utils.FileUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable task which deletes collection information
 */
public class SessionDeletionTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionDeletionTask.class.getName());
    /**
     * Collection being deleted; its id keys every database update, event and cache eviction below,
     * and its incident id selects the timeline database and the lock to release.
     */
    private final Collection collection;
    /**
     * Activity registered with SessionTasksAdmin for the duration of the delete; it is started
     * only after the inactive update succeeds and is ended on both the success and the failure
     * path.
     */
    private final SessionActivity sessionActivity;
    /**
     * Lock holder passed back to IncidentLockManager.releaseExclusive so that the exclusive
     * incident lock taken by the caller is the one freed.
     */
    private final String bearerId;
    /**
     * When false, correlation data for the collection is left in place.
     */
    private final boolean deleteCorrelation;

    /**
     * Creates a new session deletion task for specified session
     *
     * @param session the collection to delete
     * @param deleteCorrelation whether correlation information is deleted too
     * @param bearerId holder of the exclusive incident lock
     */
    @SuppressWarnings("LeakingThisInConstructor")
    public SessionDeletionTask(Collection session, boolean deleteCorrelation, String bearerId) {
        this.collection = session;
        this.deleteCorrelation = deleteCorrelation;
        this.bearerId = bearerId;
        // The activity is given a reference to this task, so it is built last, after every field
        // has been assigned.
        this.sessionActivity = new SessionActivity(
                session.getCollectionId(),
                SessionActivity.Task.SESSION_DELETE,
                this);
    }

    /**
     * Never propagates an exception: failures are logged and reported as events, and deleteStatus
     * records whether every step up to the cache eviction finished.
     */
    @Override
    public void run() {

        DBProvider dBProvider = CoreDatabaseProvider.get().getSystemDdProvider();
        boolean deleteStatus = false;
        try {
            try {
                // Marking the collection inactive gates the whole delete. If it fails, nothing
                // else has been touched, a not-started event is fired, and the return still passes
                // through the outer finally, which releases the lock without firing a deleted
                // event.
                dBProvider.executeUpdate("UPDATE ct_collection SET "
                        + FieldName.IS_ACTIVE + " = 0 WHERE "
                        + FieldName.COLLECTION_ID + " = ? ",
                        ps -> ps.setLong(1, collection.getCollectionId()));
            } catch (TskCoreException ex) {
                LOGGER.error("Error updating incident to inactive in tihe incident table", ex);
                CyberDbEvents.fireSessionDeleteNotStartedEvent(collection.getCollectionId());
                return;
            }

            LOGGER.debug("Set collection {} inactive", collection.getCollectionId());

            SessionTasksAdmin.sessionActivityStart(sessionActivity);
            LOGGER.info("Starting collection delete. Id: {}", collection.getCollectionId());
            CyberDbEvents.fireSessionDeleteStartedEvent(collection.getCollectionId());

            IngestHelper.clearOSAccountCache();
            Optional<Incident> incidentOptional = CachedIncidents.get().getIncident(collection.getIncidentId());
            // The timeline database is removed only when the incident is found in CachedIncidents;
            // a failed delete is logged but does not stop the remaining steps.
            if (incidentOptional.isPresent()) {
                if (!TimelineEventPersistenceManager.deleteTimelineDB(incidentOptional.get(), collection.getCollectionId())) {
                    LOGGER.error("Error deleting timeline database for the collection {}", collection.getCollectionId());
                } else {
                    LOGGER.info("Timeline Database deleted for collection {}", collection.getCollectionId());
                }
            }
            LOGGER.debug("Deleting correlation information for collection {}", collection.getCollectionId());
            // An AppException while removing correlation data is logged without its stack trace,
            // and the delete goes on.
            if (deleteCorrelation) {
                try {
                    CorrelationQueryManager.getInstance().deleteCorrelationInfo(collection.getCollectionId());
                } catch (AppException ex) {
                    LOGGER.error("Error when deleting correlation info for collection {}", collection.getCollectionId());
                }
            }
            // Archive cleanup has its own catch of Throwable, so a missing data source or a file
            // system error only logs a warning and never fails the delete.
            try {
                CollectionDataaccessService collectionDataService = new CollectionDataaccessService(CoreDatabaseProvider.get().getSystemDdProvider());
                Optional<CollectionDataSource> oDs = collectionDataService.getCollectionDataSource(collection.getCollectionId());
                if (oDs.isPresent()) {
                    // The stored data source path is resolved against the configured session files
                    // directory; a directory of /data/sessions and a stored path of 12/archive.zip
                    // give /data/sessions/12/archive.zip.
                    Path archivedFilePath = Paths.get(LocalRuntimeConfigMgr.getRuntimeConfig().getSessionFilesDirectoryPath(),
                            oDs.get().getCollectionDSPath());
                    if (archivedFilePath.toFile().exists()) {
                        // Both deletes report failure only through a boolean result that is not
                        // read; the parent directory is removed only if it has become empty.
                        archivedFilePath.toFile().delete();
                        // also delete parent folder
                        archivedFilePath.toFile().getParentFile().delete();
                    }

                    LOGGER.info("Collections files ({}) delete successful", archivedFilePath.toString());
                }
            } catch (Throwable ex) {
                LOGGER.warn("Collection files directory cleanup failed. ", ex);
            }
            LOGGER.debug("Delete datasource in incident database");

            FileUtils.deleteCollectionTempDir(collection);

            // Rows are deleted only after the files and caches above are handled; a
            // TskCoreException here goes to the outer catch, which fires the failed event even if
            // the ct_collection row is already gone.
            dBProvider.executeUpdate("DELETE FROM ct_collection WHERE "
                    + FieldName.COLLECTION_ID + " = ? ",
                    ps -> ps.setLong(1, collection.getCollectionId()));
            dBProvider.executeUpdate("DELETE FROM ct_collection_job_status WHERE "
                    + FieldName.COLLECTION_ID + " = ? ",
                    ps -> ps.setLong(1, collection.getCollectionId()));
            LOGGER.info("Deleting collection {} in the systems db", collection.getCollectionId());

            IncidentDatabaseProvider.getInstance().invalidateCachedCollection(collection.getCollectionId());
            endSessionActivty();
            // Set only after the activity has ended, so the finally block fires the deleted event
            // only for a delete that reached this point.
            deleteStatus = true;

        } catch (Throwable ex) {
            // Any failure after the activity started ends that activity and fires the failed event
            // in place of the deleted one.
            LOGGER.error("Unexpected error detected when deleting the collection {}", collection.getCollectionId(), ex);
            endSessionActivty();
            CyberDbEvents.fireSessionDeleteFailedEvent(collection.getCollectionId());
        } finally {
            LOGGER.info("Release exclusvie lock on the incident {} ,{}", collection.getIncidentId(), bearerId);
            // Runs in finally so the lock is freed on success, on failure and on the early return
            // alike; the deleted event is fired only after the release.
            IncidentLockManager.get().releaseExclusive(collection.getIncidentId(), bearerId);
            if (deleteStatus) {
                LOGGER.info("Collection delete completed. Id: {}", collection.getCollectionId());
                CyberDbEvents.fireSessionDeletedEvent(collection.getCollectionId());
            }
        }

    }

    /**
     * Shared by the success and failure paths so that an activity started in run() is ended on
     * either path.
     */
    private void endSessionActivty() {
        LOGGER.info("Delete collection activity end");
        SessionTasksAdmin.sessionActivityEnd(sessionActivity);
    }
}
