/*
 * Deletes one incident in a fixed order. First it hides the incident by clearing its active flag
 * in the system database and closes the incident database. It then removes each collection's
 * timeline database, its correlation data when requested, its session folder and its cached index.
 * After that it deletes the system row, the incident database, its folder and its temp directory.
 * A failed cleanup step adds a line to a response message instead of stopping the run, and the
 * final delete event carries that message; an uncaught error fires the delete-failed event
 * instead. On every exit the exclusive incident lock held under the bearer id is released.
 */
package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeConfig;
import com.dorrolia.df.cybertriage.core.correlation.CorrelationQueryManager;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.db.DBProvider;
import com.dorrolia.df.cybertriage.core.ingest.IngestHelper;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.local.IncidentConfiguration;
import com.dorrolia.df.cybertriage.cyberDbManager.CyberDbEvents;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.timeline.TimelineEventPersistenceManager;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance is built for one incident, and run reads its fields without changing them.
 */
public class IncidentDeletionTask implements Runnable {

    private final static Logger LOGGER = LoggerFactory.getLogger(IncidentDeletionTask.class.getName());

    private final Incident incident;
    /**
     * Bearer under which run's finally block releases the exclusive lock on the incident; the task
     * releases this lock but never acquires it, so it is expected to start while that bearer holds
     * it.
     */
    private final String bearerId;
    /**
     * When true, correlation info is deleted for every collection of the incident; when false,
     * correlation data is left in place.
     */
    private final boolean deleteCorrelation;

    List<String> errorList = new ArrayList<>();

    /**
     * Read once at construction and used only to choose and build the failure text for the
     * incident database.
     */
    private RuntimeConfig rconf = LocalRuntimeConfigMgr.getRuntimeConfig();

    public IncidentDeletionTask(Incident incident, boolean deleteCorrelation, String bearerId) {
        this.incident = incident;
        this.deleteCorrelation = deleteCorrelation;
        this.bearerId = bearerId;
    }

    @Override
    public void run() {
        // System database provider used by every update and query in run; the incident's own
        // database goes through IncidentDatabaseProvider instead.
        DBProvider dBProvider = CoreDatabaseProvider.get().getSystemDdProvider();

        try {

            // Hiding the incident comes first; if this update throws TskCoreException, the
            // not-started event fires and run returns before anything is deleted, though finally
            // still releases the lock.
            try {
                // Mark as deleted (hidden)
                dBProvider.executeUpdate("UPDATE ct_incident SET " + FieldName.IS_ACTIVE.toString()
                        + " = 0 WHERE " + FieldName.INCIDENT_ID.toString() + " = ? ",
                        ps -> ps.setLong(1, incident.getIncidentId()));
                LOGGER.info("Incident {} marked as inactive", incident.getIncidentId());

            } catch (TskCoreException exx) {

                LOGGER.error("Error when updating incident in the system table",
                        exx);
                CyberDbEvents.fireIncidentNotStarted(incident.getIncidentId());
                return;
            }

            LOGGER.info("Fire Delete Started Event for incident {}", incident.getIncidentId());
            // The start event fires only after the incident is hidden and before any data is
            // removed.
            CyberDbEvents.fireIncidentDeleteStarted(incident.getIncidentId());

            IngestHelper.clearOSAccountCache();
            // The incident database is closed before its timeline, session and database files are
            // removed below.
            IncidentDatabaseProvider.getInstance().closeIncidentDatabase(incident.getIncidentId(), false);

            // Keeping the responseMessage empty so we can return swift message on success.
            String responseMessage = "";

            /*
             * Delete incident data
             */
            List<Long> collectionIds = dBProvider.executeQueryString("SELECT collection_id from ct_collection where "
                    + "incident_id = " + incident.getIncidentId(), resultSet -> {
                        // Collects every collection id of the incident; with none, the loop is
                        // skipped and only incident-level cleanup runs.
                        List<Long> cids = new ArrayList<>();
                        while (resultSet.next()) {
                            cids.add(resultSet.getLong(1));
                        }
                        return cids;
                    });

            // Each collection is cleaned on its own: timeline and correlation failures only add a
            // line to responseMessage, and the loop goes on.
            for (Long collectionId : collectionIds) {

                boolean deleteTimelineDB = TimelineEventPersistenceManager.deleteTimelineDB(incident, collectionId);
                if (!deleteTimelineDB) {
                    LOGGER.error("Error deleting the timeline database for Collection Id: {}", collectionId);
                    // Each failure line ends in a space and a newline, e.g. collection 7 adds
                    // 'Timeline database delete failed for Collection Id: 7 \n'.
                    responseMessage += "Timeline database delete failed for Collection Id: " + collectionId + " \n";
                } else {
                    LOGGER.info("Timeline Database deleted for Collection Id: {}",
                            collectionId);
                }

                // If requested, Delete correlation info for collection
                if (deleteCorrelation) {
                    try {
                        // Only AppException is caught here; any other exception reaches the outer
                        // catch and ends the whole deletion with the failed event.
                        CorrelationQueryManager.getInstance().deleteCorrelationInfo(collectionId);
                    } catch (AppException ex) {
                        LOGGER.error("Error when deleting correlation info for Collection Id: {}", collectionId);
                        responseMessage += "Correlation data delete failed for Collection Id: " + collectionId + " \n";
                    }
                }

                // clear out session files folder
                deleteSessionFiles(collectionId);

                // Runs even when the timeline or correlation step failed for this collection.
                CachedSessionItems.get().invalidateIndex(collectionId);
            }

            // The system row is deleted only after every collection is processed; if this throws,
            // the outer catch runs and the incident stays hidden but not removed.
            dBProvider.executeUpdate("DELETE FROM ct_incident WHERE " + FieldName.INCIDENT_ID.toString()
                    + " = ? ",
                    ps -> ps.setLong(1, incident.getIncidentId()));
            LOGGER.debug("Incident deleted in the system db {}", incident.getIncidentId());

            // Delete the incident DB
            boolean incidentDatabaseDeleted = IncidentDatabaseProvider.getInstance()
                    .deleteIncidentDatabase(incident, incident.getIncidentId());
            if (!incidentDatabaseDeleted) {
                LOGGER.error("Error deleting incident database {}. It is safe to manually delete this database.", incident.getDatabaseName());

                // Only SQLITE and POSTGRESQL add a message; for any other database type the
                // failure appears only in the log.
                switch (rconf.getDatabaseType()) {
                    case SQLITE:
                        // File.separator joins only the last part, e.g. folder path 'dbs/', folder
                        // 'inc1' and name 'inc1.db' give 'dbs/inc1/inc1.db' with a '/' separator.
                        responseMessage += "Failed to delete SQLite  database file  automatically ("
                                + rconf.getIncidentDBFolderPath() + incident.getDatabaseFolderName() + File.separator + incident.getDatabaseName()
                                + "). It is safe to do so manually to free up space. \n";
                        break;

                    case POSTGRESQL:
                        responseMessage += "Failed to DROP database " + incident.getDatabaseName() + " automatically. "
                                + "It is safe to do so manually to free up space. \n";
                        break;
                }
            } else {
                LOGGER.info("Incident database ({}) delete successful", incident.getDatabaseName());
            }

            /*
             * Delete folder for incident db
             */
            String incidentDBFolderPath = LocalRuntimeConfigMgr.getRuntimeConfig().getIncidentDBFolderPath() + incident.getDatabaseFolderName();
            // Becomes true only when forceDelete returns; any IOException leaves it false so the
            // folder is queued below with the current epoch-millisecond time.
            boolean deleted = false;

            try {
                System.gc();
                FileUtils.forceDelete(new File(incidentDBFolderPath));
                deleted = true;
            } catch (IOException ex) {
                deleted = false;
                LOGGER.warn("Incident folder cleanup failed. ", ex);
            }

            // If we were unable to delete folder, put it on a list for later reprocessing.
            if (!deleted) {
                IncidentConfiguration.addIncidentDBForDeletion(Instant.now().toEpochMilli(), incidentDBFolderPath);
            }

            /*
             * Delete temp dir associated with this incident
             */
            String incidentTempFolderPath = new StringBuilder()
                    .append(LocalRuntimeConfigMgr.getRuntimeConfig().getContentDirectoryPath())
                    .append(File.separator)
                    .append("var")
                    .append(File.separator)
                    .append("temp")
                    .append(File.separator)
                    .append(com.dorrolia.df.cybertriage.utils.FileUtils.getFilesystemSafeName(incident.getName()))
                    .toString();

            // Path is the content directory, then 'var', 'temp' and the filesystem-safe incident
            // name, joined by the separator, e.g. '/ct/var/temp/<safe name>'; a missing directory
            // is skipped.
            File incidentTempDir = new File(incidentTempFolderPath);
            if (incidentTempDir.exists()) {
                // Unlike the folder delete above, an IOException here is not caught locally, so it
                // reaches the outer catch and fires the failed event although the incident row is
                // already gone.
                FileUtils.forceDelete(incidentTempDir);
                LOGGER.info("Incident temp dir {} delete successful", incidentTempFolderPath);
            }

            // Refresh the cached incidents list
            CachedIncidents.get().load();

            // With no step failures the message is still empty and gets the fixed success text;
            // otherwise the collected failure lines are sent unchanged.
            if (StringUtils.isBlank(responseMessage)) {
                responseMessage = "Incident deleted successfully.";
            }

            // Fires on full success and on partial cleanup failure alike; only exceptions reaching
            // the catch below fire the failed event.
            CyberDbEvents.fireIncidentDelete(incident.getIncidentId(), responseMessage);
            LOGGER.debug("Incident delete event fired for incident {}", incident.getIncidentId());

        } catch (Throwable ex) {

            // Throwable is caught, so errors as well as exceptions from any step after the hide
            // end here and do not escape run.
            LOGGER.error("Error when deleting the incident with id {}",
                    incident.getIncidentId(), ex);
            CyberDbEvents.fireIncidentDeleteFailed(incident.getIncidentId());
        } finally {
            LOGGER.info("Release exclusvie lock on the incident {} ,{}", incident.getIncidentId(), bearerId);
            // Runs on every exit, including the early return; releaseExclusive removes only this
            // bearer's exclusive locks whose count drops to zero.
            IncidentLockManager.get().releaseExclusive(incident.getIncidentId(), bearerId);
        }

    }

    /**
     * Delete session files
     *
     * @param collectionId
     */
    private void deleteSessionFiles(Long collectionId) {

        // With no cached collection for the id nothing is deleted; the path is the session files
        // directory plus the safe host name, '_' and the collection timestamp, e.g. host 'WS01'
        // and timestamp 42 give '<session dir>WS01_42'.
        Optional<Collection> optionalCollection = CachedCollections.get().getCollection(collectionId);
        if (optionalCollection.isPresent()) {
            Collection collection = optionalCollection.get();
            String sessionFilesPath = LocalRuntimeConfigMgr.getRuntimeConfig().getSessionFilesDirectoryPath()
                    + StringUtils.join(com.dorrolia.df.cybertriage.utils.FileUtils.getFilesystemSafeName(collection.getHostName()), "_", collection.getTimestamp());

            try {
                File sessionFilesDirectory = new File(sessionFilesPath);
                if (sessionFilesDirectory.exists()) {
                    FileUtils.forceDelete(sessionFilesDirectory);
                    LOGGER.info("Collections files ({}) delete successful", sessionFilesPath);
                }
            } catch (IOException ex) {
                // The failure is logged and swallowed, so the caller goes on with the next cleanup
                // step.
                LOGGER.warn("Collection files directory cleanup failed. ", ex);
            }
        }

    }

}
