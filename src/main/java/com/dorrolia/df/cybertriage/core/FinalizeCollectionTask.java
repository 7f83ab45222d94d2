/*
 * Runs the end-of-collection steps for one collection after its ingest has finished, on any
 * instance not in client mode. run registers a session activity and requests threat analytics. It
 * then archives or deletes the collection's artifact JSON, drops the scratch database in release
 * builds and releases the per-collection accessed-data processor. Finally it deletes the
 * collection's temporary directory and marks the collection COMPLETED unless it ended in error or
 * was canceled. Ending the activity and firing the processing-complete event happen in a finally
 * block, so they follow every run that gets past the mode check, even one that throws.
 */
package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.db.ScratchDBManager;
import com.dorrolia.df.cybertriage.core.ingest.UserAccessedDataProcessor;
import com.dorrolia.df.cybertriage.cyberDbManager.CyberDbEvents;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.telemetry.SessionTelemetryReporter;
import com.dorrolia.df.cybertriage.utils.FileUtils;
import com.google.common.io.Files;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Optional;

import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Does the task of finalizing data collection. The task assumes
 * that ingest has finished.
 * 
 */
public class FinalizeCollectionTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(FinalizeCollectionTask.class);

    private final Long collectionId;
    private final CollectionDataaccessService collectionDataService;
    private final SessionActivity sessionActivity;

    public FinalizeCollectionTask(Long collectionId) {
        this.collectionId = collectionId;
        // Requires CoreDatabaseProvider to be initialized: before that get() returns null and this
        // constructor throws NullPointerException.
        this.collectionDataService = new CollectionDataaccessService(CoreDatabaseProvider.get().getSystemDdProvider());
        this.sessionActivity = new SessionActivity(this.collectionId, SessionActivity.Task.COLLECTION_FINALIZE, this);
    }

    @Override
    public void run() {
        // Start time in epoch milliseconds, used for the elapsed time in the last log line.
        Long start = Instant.now().toEpochMilli();

        // This check comes before the try, so a client run starts no activity and fires no
        // completion event.
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
            LOGGER.warn("executeCollectionProcessingFinalize should not be called from client");
            return;
        }

        try {

            SessionTasksAdmin.sessionActivityStart(sessionActivity);
            SessionTelemetryReporter.get().requestThreatAnalytics(collectionId);

            archiveJSONFile();
            deleteScratchDatabase();

            UserAccessedDataProcessor.removeInstance(collectionId);

            // Delete temporary collection dir
            try {
                // Optional.get() throws NoSuchElementException if the collection is not cached.
                // Only IOException is caught here, so that case ends the run after the finally
                // block and skips the last log line.
                Collection collection = CachedCollections.get().getCollection(collectionId).get();
                FileUtils.deleteCollectionTempDir(collection);
            } catch (IOException ex) {
                LOGGER.error("Failed to delete temp dir for collection {}", collectionId, ex);
            }

            try {
                // Mark the collection completed unless it ended in error or
                // was canceled.
                Collection cs = CachedCollections.get().getCollection(collectionId).get();
                // Any state other than ERROR or CANCELED is overwritten with COMPLETED.
                if (cs.getIngestState() != SessionState.ERROR && cs.getIngestState() != SessionState.CANCELED) {
                    if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() != RuntimeMode.CLIENT) {
                        IncidentManager.getInstance().setCollectionJobStatus(collectionId, FieldName.COLLECTION_STATE.toString(), SessionState.COMPLETED.toString());
                    }
                }
            } catch (AppException ex) {
                LOGGER.error("All activities completed but status update failed for collection {}", collectionId, ex);
            }

        } finally {
            SessionTasksAdmin.sessionActivityEnd(sessionActivity);
            // The completion event fires after the activity has been ended, whether or not the
            // steps above succeeded.
            CyberDbEvents.fireSessionProcessingComplete(collectionId);
        }

        // Elapsed time is the difference of two epoch-millisecond readings; a start of 1000 and an
        // end of 4500 logs 3500.
        LOGGER.info("Finalize Collection Task Completed Collection Id: {} at {}. Finalization time taken: {}", collectionId,Instant.now().toString(), Instant.now().toEpochMilli()-start);
    }

    private void archiveJSONFile() {
        try {
            // Archive or delete the artifact JSON file of the collection and
            // remove its parent directory.
            Optional<CollectionDataSource> oDs = collectionDataService.getCollectionDataSource(collectionId);
            // Nothing is archived or removed when the collection has no data source record.
            if (oDs.isPresent()) {
                if (oDs.get().getFQCollectionDSPath().toFile().exists() == true) {

                    // The file is read from its fully qualified path and moved to the configured
                    // session files directory joined with the data source's relative path.
                    Path to = Paths.get(LocalRuntimeConfigMgr.getRuntimeConfig().getSessionFilesDirectoryPath(), oDs.get().getCollectionDSPath());

                    try {
                        // In server mode the file is always archived.
                        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.SERVER) {
                            LOGGER.debug("Moving work in progress json to archive. from {} to {}", oDs.get().getFQCollectionDSPath().toString(), to.toString());
                            // Destination directories are created first; Files.move here is
                            // Guava's File-to-File move. File.delete on the source's parent
                            // removes that directory only if it is now empty.
                            to.toFile().getParentFile().mkdirs();
                            Files.move(oDs.get().getFQCollectionDSPath().toFile(), to.toFile());
                            oDs.get().getFQCollectionDSPath().toFile().getParentFile().delete();
                        }

                        // In standalone mode, json from remote agents is archived; otherwise it is deleted.
                        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.STAND_ALONE) {
                            Collection collection = CachedCollections.get().getCollectionIfPresent(collectionId);
                            if (collection.getIngestType() == SessionIngestType.REMOTE_AGENT_AUTO || collection.getIngestType() == SessionIngestType.REMOTE_AGENT_MANUAL) {
                                LOGGER.debug("Moving work in progress json to archive. from {} to {}", oDs.get().getFQCollectionDSPath().toString(), to.toString());
                                to.toFile().getParentFile().mkdirs();
                                Files.move(oDs.get().getFQCollectionDSPath().toFile(), to.toFile());
                            } else {
                                oDs.get().getFQCollectionDSPath().toFile().delete();
                            }
                            // In standalone mode the source's parent is removed in both branches,
                            // again only if empty. Any mode other than server or standalone leaves
                            // the file where it is.
                            oDs.get().getFQCollectionDSPath().toFile().getParentFile().delete();
                        }

                    } catch (Throwable ex) {
                        // Any error while moving or deleting is logged and swallowed, so
                        // finalization goes on with the remaining steps.
                        LOGGER.error("Failed to move completed collection JSON file to archive directory. Collection Id: {}. Src: {}. Dest: {}", collectionId, oDs.get().getFQCollectionDSPath().toString(), to.toString(), ex);
                    }
                } else {
                    // No artifact json; try to remove its parent directory.
                    if (oDs.get().getFQCollectionDSPath().toFile().getParentFile().exists() == true) {
                        oDs.get().getFQCollectionDSPath().toFile().getParentFile().delete();
                    }
                }
            }

        } catch (TskCoreException ex) {
            LOGGER.error("Failed to move completed collection JSON file to archive directory. Collection Id: {}", collectionId, ex);
        }
    }

    private void deleteScratchDatabase() {

        // Scratch databases are kept in every build type except RELEASE.
        if (VersionInfo.getBuildType() == VersionInfo.BuildType.RELEASE) {
            ScratchDBManager.removeDatabase(collectionId);
        }
    }

}
