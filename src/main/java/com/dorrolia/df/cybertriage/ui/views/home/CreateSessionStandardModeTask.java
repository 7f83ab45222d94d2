/*
 * Creates and runs a Standard mode session as a background JavaFX task, choosing at construction
 * whether it only records and queues collections, records them and processes at once, or processes
 * a collection that already exists. In call(), the disk-space check comes first, then
 * source-specific checks and record insertion, and then, unless the task only queues, a dispatch
 * on the ingest source. That dispatch streams a collection file, runs disk-image, directory or
 * memory analysis, launches the remote tool through PsExec, or waits for a manually started tool
 * through a JSON ingest service and session listener. The collection id set after insertion, the
 * current background task and the job state are kept by the superclass and shared with cancel(),
 * which can run at any point while call() checks isCancelled() between steps. The target address
 * resolved during automatic collection is kept in a field and read right after to refuse local
 * targets.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CollectionDataSource;
import com.dorrolia.df.cybertriage.core.CollectionDataaccessService;
import com.dorrolia.df.cybertriage.core.CoreDatabaseProvider;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.SessionActivity;
import com.dorrolia.df.cybertriage.core.SessionManager;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.batching.CollectionClientBatchManager;
import com.dorrolia.df.cybertriage.core.config.ConfigManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.datamodel.ClientBatchJobState;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.error.CTErrorHandler;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.ingest.StreamingJSONParser;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.RemoteSessionListenerTask;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.exception.InsertCollectionRecordsException;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.process.ErrorListPostProcessorUtil;
import com.dorrolia.df.cybertriage.process.ICommand;
import com.dorrolia.df.cybertriage.process.ManagedProcessExecutor;
import com.dorrolia.df.cybertriage.process.MountAdminShareCommand;
import com.dorrolia.df.cybertriage.process.PsExecLaunchTask;
import com.dorrolia.df.cybertriage.process.UnMountAdminShareCommand;
import com.dorrolia.df.cybertriage.server.IngestPortUnavailableException;
import com.dorrolia.df.cybertriage.server.JSONIngestService;
import com.dorrolia.df.cybertriage.ui.models.SessionWizardData;
import com.dorrolia.df.cybertriage.utils.FileUtils;
import com.dorrolia.df.cybertriage.utils.InetUtils;
import com.dorrolia.df.cybertriage.utils.ModuleSettings;
import com.dorrolia.df.cybertriage.utils.StreamHelper;
import com.dorrolia.df.cybertriage.utils.SwitchedOutputStream;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.collect.ImmutableList;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.stage.Modality;

import org.apache.commons.io.input.TeeInputStream;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes user supplied input in Standard mode
 */
public class CreateSessionStandardModeTask extends CreateSessionTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateSessionStandardModeTask.class);

    /**
     * Stays null until validateAndGetTargetHostAddr resolves the target host;
     * doAutomaticCollection reads it right after that call to refuse a local machine.
     */
    private InetAddress remoteTargetHostAddress = null;

    /**
     * Fixed at construction. BATCH_INITIALIZE makes call() insert records and stop, REALTIME makes
     * it insert records and then process them, and BATCH_ITEM_PROCESS makes it process an existing
     * collection without inserting anything. insertCollection and insertCollectionRecords also
     * read it to decide whether to queue the collection with the batch manager.
     */
    private final Phase processingPhase;
    /**
     * Used by processJSONStream to add a data-source row for the collection and to count JSON
     * files already waiting on disk.
     */
    private final CollectionDataaccessService collDataAccessSvc = new CollectionDataaccessService(
            CoreDatabaseProvider.get().getSystemDdProvider());

    /**
     * Shown both in the modal dialog and in the progress log when the resolved target address is
     * local.
     */
    private static final String LCL_SYS_AUTO_COL_MSG = "Please note that Cyber Triage Live Automatic Collection "
            + "is designed for collecting data from remote machines. Collecting data from local machine "
            + "is not supported by this mode." + System.lineSeparator() + System.lineSeparator()
            + "Please use Live Manual mode for local collections.";


    /**
     * Class constructor
     *
     * @param statusScreenRef Reference to the instantiating object
     * @param data Session data object
     */
    public CreateSessionStandardModeTask(LaunchStatusScreen statusScreenRef,
            SessionWizardData data) {
        // The superclass keeps the wizard data returned later by data() and the status screen used
        // by the progress and status updates.
        super(statusScreenRef, data);

        // With batching licensed, only the three listener-based sources run in realtime; every
        // other source is recorded and queued. For example, a DISK_IMAGE or COLLECTION_FILE
        // session gets BATCH_INITIALIZE, so this task only inserts and queues it, while a
        // REMOTE_AGENT_AUTO session gets REALTIME and is collected by this same task.
        if (LicenseManager.getInstance().getLicense().supportsBatching()) {
            processingPhase = (data.getSessionSource() == SessionIngestType.REMOTE_AGENT_MANUAL
                    || data.getSessionSource() == SessionIngestType.REMOTE_AGENT_AUTO
                    || data.getSessionSource() == SessionIngestType.LOCAL_DISK_IMAGE)
                    ? Phase.REALTIME
                    : Phase.BATCH_INITIALIZE;
        } else {
            // Batching is not licensed, so process in realtime
            processingPhase = Phase.REALTIME;
            // A multi-host list is only logged here, not rejected, so insertCollectionRecords will
            // still create one record per host.
            if (!data.getHostInfoList().isEmpty()) {
                LOGGER.error("Host list detected in Realtime mode. This is NOT supported. Check your license and ensure Standard Pro license is in use.");
            }
        }
    }
    
    /**
     * Launch Standard ingest mode for the specified host.
     *
     * @param collectionId ID of the host collection to ingest.
     * @throws TskCoreException
     */
    public CreateSessionStandardModeTask(long collectionId) throws TskCoreException {
        // Used for a collection whose record already exists. BATCH_ITEM_PROCESS makes call() skip
        // preInitialize and record insertion and go straight to the per-source processing.
        super(collectionId);
        processingPhase = Phase.BATCH_ITEM_PROCESS;
    }


    /**
     *
     * @return True if enough space is available for processing or False
     */
    private boolean checkDiskSpace() {
        // Check if we have sufficient disk space. 3 GB
        long neededSpace = 3;
        // Free space is measured on the partition holding the content directory. File.getFreeSpace
        // returns 0 when the path does not name a partition, so a missing directory is reported as
        // low disk space.
        File dataPath = Paths.get(LocalRuntimeConfigMgr.getRuntimeConfig().getContentDirectoryPath()).toFile();
        long freeSpace = dataPath.getFreeSpace();

        LOGGER.info("New Session Create : Host Name {}, TimeStamp {}", data().getHostName(), data().getTimestamp());
        LOGGER.info("Available Free space for new session {}", freeSpace);

        // neededSpace is a long, so the product is computed in long arithmetic: 3 * 1024 * 1024 *
        // 1024 = 3,221,225,472 bytes. A volume with 2,000,000,000 free bytes fails the check and
        // aborts session creation.
        if (freeSpace < neededSpace * 1024 * 1024 * 1024) {
            updateProgressMessage("Low disk space detected. ", true);
            updateProgressMessage("Cyber Triage requires at least 3GB of free space to create new sessions.", true);
            updateProgressMessage("Session creation aborted.", true);
            // freeSpace is logged in bytes and neededSpace in gigabytes, so a typical line reads
            // "... 2000000000. Needed 3".
            LOGGER.error("Not enough available Free space for new session {}. Needed {}", freeSpace, neededSpace);
            return false;
        }
        return true;
    }

    /**
     * Drives the whole session. The result is true on success, false on failure or cancellation,
     * and an uncaught InterruptedException when interrupted without cancellation. In the
     * BATCH_INITIALIZE phase it only runs preInitialize, inserts records and sets the queue
     * message. Otherwise it runs the ingest-source switch and sets COMPLETED or ERROR from the
     * collection's stored ingest state.
     */
    @Override
    protected Boolean call() throws Exception {

        boolean returnValue = true;

        try {
            // STARTED is set before the disk check, so a failed check moves the job from STARTED
            // to ERROR.
            setJobState(ClientBatchJobState.STARTED);

        if (!checkDiskSpace()) {
            setJobState(ClientBatchJobState.ERROR);
            return false;
        }

        // May be null. The summary calls in the file and disk branches check for this, but the
        // listener branches pass getWizardContainer() on without a check.
        final WizardContainer wizardContainer = getWizardContainer();

            // Queue-only path. Each record is added to the batch manager inside insertCollection,
            // no ingest runs here, and the job state is left at STARTED. A failed preInitialize
            // returns false without setting ERROR.
            if (processingPhase == Phase.BATCH_INITIALIZE) {
            if (!preInitialize()) {
                return false;
                } else {
                try {
                    insertCollectionRecords();
                    setIntialStatusMessage();
                    returnValue = true;
                } catch (InsertCollectionRecordsException ex) {
                    // Ids created before the failure travel in the exception, so those partly
                    // created collections are moved to the error state rather than left pending.
                    moveCollectionsToError(ex.getCollectionIds());
                    returnValue = false;
                }
            }
        } else {

                // Only REALTIME inserts records here. BATCH_ITEM_PROCESS skips this block with
                // returnValue still true and goes straight to the switch for its existing
                // collection.
                if (processingPhase == Phase.REALTIME) {
                if ((!preInitialize())) {
                    // Our pre-initialize steps failed.
                    returnValue = false;
                } else {
                    try {
                        insertCollectionRecords();
                        setIntialStatusMessage();
                        returnValue = true;
                    } catch (InsertCollectionRecordsException ex) {
                        moveCollectionsToError(ex.getCollectionIds());
                        returnValue = false;
                    }
                }
            }

            // Reached with false only when REALTIME pre-initialization or insertion failed; then
            // nothing else runs and the task returns false.
            if (returnValue) {
                switch (data().getSessionSource()) {
                        // A collection file is checked, the summary is shown, the file is opened
                        // (decrypted with the wizard password when marked encrypted), decompressed
                        // and handed to processJSONStream without keeping a copy.
                        case COLLECTION_FILE: {
                        if (!isFilePathValid()) {
                            setJobState(ClientBatchJobState.ERROR);
                            return false;
                        }

                            if (isCancelled()) {
                                updateProgressMessage("Task cancelled.", true);
                                return false;
                            }

                        // Uses data().getCollectionId(), which insertCollection wrote back into
                        // the wizard data, while the other branches read the task's own
                        // getCollectionId().
                        if (wizardContainer != null) {
                            wizardContainer.showSessionSummary(
                                    data().getCollectionId(), !data().isFromIncidentDashboard());
                            }

                        // if the file is encrypted use the Decrypted Stream
                        InputStream inputStream;
                        if (data().isCollectionFileEncrypted()) {
                            inputStream = StreamHelper.getDecryptedStream(data().getFilePath(),
                                    data().getCollectionFileEncryptionPassword());
                        } else {
                            inputStream = new FileInputStream(data().getFilePath());
                        }

                        // Process the data i.e. stream/save file for processing
                        processJSONStream(StreamHelper.getDecompressedStream(inputStream), false);
                    }
                    break;


                    // DISK_IMAGE and KAPE_COLLECTION share this code. A logical-directory input
                    // must be an existing directory, and any other input must be an existing file
                    // unless local disk analysis was chosen, which skips the path check entirely.
                    case DISK_IMAGE:
                    case KAPE_COLLECTION:
                        // Check the input path
                        if (data().isLogicalDirectory()) {
                            if (!isDirectoryPathValid()) {
                                setJobState(ClientBatchJobState.ERROR);
                                return false;
                            }
                        } else {
                            if (!data().isIsLocalDiskAnalysis() && !isFilePathValid()) {
                                setJobState(ClientBatchJobState.ERROR);
                                return false;
                            }
                        }

                        if (isCancelled()) {
                            updateProgressMessage("Task cancelled.", true);
                            return false;
                        }

                        // Show the session summary for new sessions
                        if (data().getCollectionType() == SessionWizardData.CollectionType.NEW_SESSION) {
                            if (null != wizardContainer) {
                                wizardContainer.showSessionSummary(
                                        getCollectionId(), !data().isFromIncidentDashboard());
                            }
                        }

                        // The flag is true only for FILE_CONTENT_UPDATE, telling
                        // doDiskImageCollection that the collection already exists and is being
                        // updated.
                        if (!doDiskImageCollection(data().getCollectionType() == SessionWizardData.CollectionType.FILE_CONTENT_UPDATE)) {
                            setJobState(ClientBatchJobState.ERROR);
                            return false;
                        }

                        break;

                        // Same flow as the disk image case, except the path must always be a
                        // directory.
                        case LOGICAL_DIRECTORY: {
                        // Check the input path
                        if (!isDirectoryPathValid()) {
                            setJobState(ClientBatchJobState.ERROR);
                            return false;
                        }

                            if (isCancelled()) {
                                updateProgressMessage("Task cancelled.", true);
                                return false;
                            }

                        // Show the session summary for new sessions
                        if (data().getCollectionType() == SessionWizardData.CollectionType.NEW_SESSION) {
                            if (null != wizardContainer) {
                                wizardContainer.showSessionSummary(
                                        getCollectionId(), !data().isFromIncidentDashboard());
                            }
                        }

                        if (!doDiskImageCollection(data().getCollectionType() == SessionWizardData.CollectionType.FILE_CONTENT_UPDATE)) {
                            setJobState(ClientBatchJobState.ERROR);
                            return false;
                        }
                    }
                    break;

                        // The memory image is only checked to be a file before analysis. The kdbg
                        // and offset autodetection already ran in preInitialize for the phases
                        // that call it. Output from the analysis comes back through
                        // processMemoryJson.
                        case MEMORY_IMAGE: {
                        if (!isFilePathValid()) {
                            setJobState(ClientBatchJobState.ERROR);
                            return false;
                        }

                        if (!doMemoryImageAnalysis()) {
                            setJobState(ClientBatchJobState.ERROR);
                            return false;
                        }
                    }
                    break;

                    // All checks, the PsExec launch and the wait for the incoming stream happen
                    // inside doAutomaticCollection; false there marks the job as ERROR.
                    case REMOTE_AGENT_AUTO: {

                        if (!doAutomaticCollection()) {
                            setJobState(ClientBatchJobState.ERROR);
                            return false;
        }

                    }
                    break;

                        // Manual agent and local disk image both receive data through a JSON
                        // ingest service on the configured port and a RemoteSessionListenerTask;
                        // only the local disk case also runs a disk image collection.
                        case REMOTE_AGENT_MANUAL:
                    case LOCAL_DISK_IMAGE: {
                            String serverHostName = "";
                            boolean isLocalDiskIngest = false;
                            if (data().getSessionSource().equals(SessionIngestType.LOCAL_DISK_IMAGE)) {
                                isLocalDiskIngest = true;
                            }

                        try {
                            // This machine's canonical host name is displayed and later passed to
                            // waitForManualCollectionToStart. If it cannot be resolved, the job
                            // goes to ERROR with no further message.
                            serverHostName = InetAddress.getLocalHost().getCanonicalHostName();
                            updateProgressMessage("Cyber Triage Hostname: " + serverHostName, true);
                        } catch (UnknownHostException ex) {
                            setJobState(ClientBatchJobState.ERROR);
                            return false;
                        }

                            if (isCancelled()) {
                                updateProgressMessage("Task cancelled.", true);
                                return false;
                            }

                            // Start the JSON ingest service
                            int collectionToolPort = (int) ConfigManager.getInstance().getCollectionToolCommunicationPortNumber().getData();
                            // For local disk ingest the service is opened on a link-local address.
                            // A null result means the port could not be opened, and
                            // initJSONIngestService has already moved the collection to ERROR.
                            JSONIngestService ingestService = initJSONIngestService(collectionToolPort, isLocalDiskIngest);
                            if (Objects.isNull(ingestService)) {
                                setJobState(ClientBatchJobState.ERROR);
                                return false;
                            }

                            // Listen for the incoming collection session
                            RemoteSessionListenerTask remoteSessionListenerTask = new RemoteSessionListenerTask(LocalRuntimeConfigMgr.getRuntimeConfig().getMode(),
                                    ingestService, getCollectionId(), getWizardContainer(), this);
                            GlobalEventManager.get().registerEventSubscriber(remoteSessionListenerTask);
                            GlobalEventManager.getAsync().registerEventSubscriber(remoteSessionListenerTask);

                        waitForManualCollectionToStart(serverHostName, false);
                            // Stored as the background task so that cancel() can stop the listener
                            // while call() is blocked in it.
                            setBackgroundTask(remoteSessionListenerTask);

                            if (isCancelled()) {
                                ingestService.shutdown();
                                       updateProgressMessage("Task cancelled.", true);
                                remoteSessionListenerTask.cancelTask();
                                // This cancellation path closes the service and cancels the
                                // listener, and yields null as the task value.
                                return null;
                            }

                        // For local disk image, submit the listener before showing the summary
                            if (isLocalDiskIngest) {
                                SessionTasksAdmin.getInstance().submitTask(remoteSessionListenerTask);

                                // Show the session summary for new sessions
                                if (data().getCollectionType() == SessionWizardData.CollectionType.NEW_SESSION) {
                                    if (null != wizardContainer) {
                                        wizardContainer.showSessionSummary(
                                                getCollectionId(), !data().isFromIncidentDashboard());
                                    }
                                }
                                if (!doDiskImageCollection(data().getCollectionType() == SessionWizardData.CollectionType.FILE_CONTENT_UPDATE)) {
                                    ingestService.shutdown();
                                    setJobState(ClientBatchJobState.ERROR);
                                    return false;
                                }
                            }

                            // run() is called directly, so call() blocks here until the listener
                            // finishes or is cancelled.
                            remoteSessionListenerTask.run();
                        // Only a cancelled listener causes an early exit here; otherwise the flow
                        // falls through to the state check after the switch.
                        if (remoteSessionListenerTask.isCancelled()) {
                            ingestService.shutdown();
                                    return false;
                        }
                    }
                    break;
                    default:
                }

                // The final job state comes from the stored collection rather than from the branch
                // results. With a null collection id, or no cached collection, the Optional stays
                // empty and the job becomes ERROR; a collection whose ingest state is ERROR also
                // gives ERROR.
                Optional<Collection> collection = Optional.empty();
                if (getCollectionId() != null) {
                    collection = CachedCollections.get().getCollection(getCollectionId());
                }

                if (collection.isPresent()
                        && collection.get().getIngestState() != SessionState.ERROR) {
                    setJobState(ClientBatchJobState.COMPLETED);
            } else {
                    setJobState(ClientBatchJobState.ERROR);
            }

                // Runs only when the switch finishes without one of its early returns.
                cleanup();
            }
            }
        } catch (InterruptedException ie) {
            if (isCancelled()) {
                LOGGER.debug("Collection processing was interrupted due to cancellation."); //NOI18N
                returnValue = false;
            } else {
                throw new InterruptedException();
            }
        } catch (Exception ex) {
            LOGGER.error("Error occurred while creating a session", ex);
            updateProgressMessage("Error occurred {}." + ex.getLocalizedMessage(), true);
            updateProgressMessage("Session creation aborted.", true);
            setJobState(ClientBatchJobState.ERROR);
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Creates a JSONIngestService instance used for receiving streaming data
     * from the collection tools.
     *
     * @param collectionToolPort Port on which the tool should respond.
     * @param isLinkLocal True if tool should listen on a link local address, false otherwise.
     * @return JSONIngestService instance or null if creation failed.
     */
    private JSONIngestService initJSONIngestService(int collectionToolPort, boolean isLinkLocal) {
        // Returns the started service, or null when the port is taken. In that case the collection
        // is also set to ERROR through IncidentManager, and the error is persisted and displayed
        // so callers only need to check for null. Exceptions other than
        // IngestPortUnavailableException propagate to the caller.
        JSONIngestService ingestService = null;
        try {
            updateProgressMessage("Opening port: " + collectionToolPort, true);

            // The service is bound to this task's collection id, so incoming streams are processed
            // straight into that collection, and it is given the task's window.
            ingestService = new JSONIngestService(
                    collectionToolPort, // Port use for communicating with the collection tool
                    1,
                    JSONIngestService.Mode.OnDemand,
                    getCollectionId(), // Immediately process incoming stream with the specified collectionId
                    getWindow(),
                    isLinkLocal);

            updateProgressMessage(" OK", false);
        } catch (IngestPortUnavailableException ex) {
            updateProgressMessage(" Error", false);
            updateProgressMessage("Please close any appplication using port " + collectionToolPort + " and try again.", true);

            // A failure to record the ERROR state is only logged, so the port error is still shown
            // to the user.
            try {
                IncidentManager.getInstance().setCollectionJobStatus(getCollectionId(),
                        FieldName.COLLECTION_STATE.toString(),
                        SessionState.ERROR.toString());
                updateProgressMessage("Session " + getCollectionId() + " moved to error state.", true);
            } catch (AppException exx) {
                LOGGER.error("Error updating session state to ERROR. Session Id {}", getCollectionId(), exx);
            }
            persistAndDisplayError(
                    "Error opening port " + collectionToolPort + ". "
                    + "Please retry after closing the application using the port.");
        }

        return ingestService;
    }

    /**
     * isFile() is false both for a missing path and for a directory, so either case fails the
     * check. A SecurityException thrown while checking is reported as denied read access. Every
     * failure is written to the progress log, the application log and persistAndDisplayError
     * before false is returned.
     */
    private boolean isFilePathValid(){
        try {
            File jsonFile = new File(data().getFilePath());
            if (!jsonFile.isFile()) {
                updateProgressMessage("File not found :" + data().getFilePath(), true);
                updateProgressMessage("Session creation aborted.", true);
                LOGGER.error("File {} check failed {}", "isFile" ,data().getFilePath()); //NOI18N
                persistAndDisplayError("File not found :" + data().getFilePath());
                return false;
            }
        } catch (SecurityException ex) {
            updateProgressMessage("File read access denied :" + data().getFilePath(), true);
                    updateProgressMessage("Session creation aborted.", true);
            LOGGER.error("File read access denied {}", data().getFilePath()); //NOI18N
            persistAndDisplayError("File read access denied :" + data().getFilePath());
            return false;
        }
        return true;
        }

        /**
         * Same contract as isFilePathValid, using the same getFilePath() value, but the path must
         * be an existing directory.
         */
        private boolean isDirectoryPathValid(){
        try {
            File dir = new File(data().getFilePath());
            if (!dir.isDirectory()) {
                updateProgressMessage("Directory not found :" + data().getFilePath(), true);
                updateProgressMessage("Session creation aborted.", true);
                LOGGER.error("File {} check failed {}", "isDirectory" ,data().getFilePath());             //NOI18N
                persistAndDisplayError("Directory not found :" + data().getFilePath());
                return false;
            }
        } catch (SecurityException ex) {
            updateProgressMessage("File read access denied :" + data().getFilePath(), true);
                    updateProgressMessage("Session creation aborted.", true);
            LOGGER.error("File read access denied {}", data().getFilePath()); //NOI18N
            persistAndDisplayError("File read access denied :" + data().getFilePath());
            return false;
        }    
        return true;
    }
    
    
    /**
     * 
     * @return List of newly created collection ids
     * @throws InsertCollectionRecordsException 
     */
    @Override
    List<Long> insertCollectionRecords() throws InsertCollectionRecordsException {

        // Returns the ids of the records that now belong to this task and sets the last one as the
        // task's collection id. Cancellation before any work returns an empty list.
        if (isCancelled()) {
            return ImmutableList.of();
        }

        // Holds the most recently inserted id, so with several hosts the last host's collection
        // becomes this task's collection id.
        Long collectionId = null;
        List<Long> collectionIds = new ArrayList<>();
        try {
            // The cancel button stays disabled while database rows are written; it is re-enabled
            // only at the end of a successful run with at most one host.
            disableCancelButton();
            if (data().getCollectionType() == SessionWizardData.CollectionType.NEW_SESSION) {
                // An empty host list means one record built from data(); otherwise one record per
                // entry of getDataForMultipleHosts, inserted in that order.
                if (data().getHostInfoList().isEmpty()) {
                collectionId = insertCollection(data());
                collectionIds.add(collectionId);
            } else {
                    for (SessionWizardData _data : data().getDataForMultipleHosts()) {
                        collectionId = insertCollection(_data);
                        collectionIds.add(collectionId);
                    }
                }
            }

        } catch (AppException | TskCoreException ex) {

            displayErrorMessage("Error creating collection record in db.");
            updateProgressMessage("Error creating collection record in db.", true);
            updateProgressMessage("Aborting.", true);
            updateProgressMessage("Trace :" + ExceptionUtils.getStackTrace(ex), true);
            LOGGER.error("DB Exception", ex); //NOI18N
            throw new InsertCollectionRecordsException(collectionIds, ex.getLocalizedMessage(), ex);
        }

        // either updating a collection with file update (or disk image), collection data already exists
        try {
            // A file content update creates no new record; the collection must already be in the
            // cache, or an AppException aborts the task. The list is replaced by just that id. In
            // the queue-only phase it is queued here, because insertCollection is not called on
            // this path.
            if (data().getCollectionType() == SessionWizardData.CollectionType.FILE_CONTENT_UPDATE) {
                disableCancelButton();
                // Make sure the collection to update exists
                CachedCollections.get().getCollection(data().getCollectionId())
                        .orElseThrow(() -> new AppException("Collection Not found: " + data().getCollectionId().toString()));
                collectionId = data().getCollectionId();
                collectionIds = ImmutableList.of(collectionId);
                if (processingPhase == Phase.BATCH_INITIALIZE) {
                    CollectionClientBatchManager.getInstance().addToQueue(collectionId, data());
                }
            }
        } catch (AppException | TskCoreException ex) {
            displayErrorMessage(ex.getLocalizedMessage());
            updateProgressMessage("Error looking up collection by id." + data().getCollectionId(), true);
            updateProgressMessage("Aborting.", true);
            updateProgressMessage("Trace :" + ExceptionUtils.getStackTrace(ex), true);
            LOGGER.error("DB Exception", ex); //NOI18N
            throw new InsertCollectionRecordsException(collectionIds, ex.getLocalizedMessage(), ex);
        }

        // A cancellation that arrives after records were written returns an empty list, leaves
        // those records in place, and does not set the task's collection id.
        if (isCancelled()) {
            return ImmutableList.of();
        }

        // For a collection type that is neither NEW_SESSION nor FILE_CONTENT_UPDATE, collectionId
        // is still null here and the returned list is empty.
        setCollectionId(collectionId);
        if (data().getHostInfoList().isEmpty() || data().getHostInfoList().size() == 1) {
            enableCancelButton();
        }
        return collectionIds;
    }

    /**
     * Generates a Map containing acquisition tool launch settings.
     *
     * @param data Session wizard data object
     * @return Map of settings
     */
    private Map<String, Object> generateAcquisitionToolSettings(SessionWizardData data) {
        // Builds the settings stored with the collection record: scan options, ingest type name,
        // an optional path, target host, user and domain only for REMOTE_AGENT_AUTO, and this
        // client's user, domain and host name. The password is not placed in the map.
        Map<String, Object> acquisitionToolSettings = new HashMap<>();
        acquisitionToolSettings.put("externalScanRequested", data.isSendHashesForScan());
        acquisitionToolSettings.put("fileContentUploadRequested", data.isSendContentForScan());
        acquisitionToolSettings.put("markUnknownFilesSuspicious", data.isMarkUnknownFilesAsSuspicious());
        acquisitionToolSettings.put("ingestType", data.getSessionSource().name());
        if (data.getFilePath() != null) {
            acquisitionToolSettings.put(FieldName.PATH.toString(), data.getFilePath());
        }
        if (data.getSessionSource() == SessionIngestType.REMOTE_AGENT_AUTO) {
            acquisitionToolSettings.put(FieldName.REMOTE_HOST_NAME.toString(), data.getHostName());
            acquisitionToolSettings.put(FieldName.REMOTE_USER.toString(), data.getUserName());
            acquisitionToolSettings.put(FieldName.REMOTE_DOMAIN.toString(), data.getDomain());
        }
        String clientUserName = LocalRuntimeConfigMgr.getRuntimeConfig().getCtUserName();
        // System.getenv returns null when USERDOMAIN is not set, and the HashMap stores that null
        // value under the key.
        String clientUserDomain = System.getenv("USERDOMAIN");
        String clientHostName = LocalRuntimeConfigMgr.getRuntimeConfig().getHostName();
        acquisitionToolSettings.put(FieldName.USER_ID.toString(), clientUserName);
        acquisitionToolSettings.put(FieldName.USER_DOMAIN.toString(), clientUserDomain);
        acquisitionToolSettings.put(FieldName.LOCAL_HOST_NAME.toString(), clientHostName);

        return acquisitionToolSettings;
    }

    /**
     * Adds one collection to the incident and writes the new id back into _data, so later steps
     * and the batch queue see it. In the queue-only phase the collection is also added to the
     * batch manager. The id is saved as the LastSessionCreated module setting before being
     * returned.
     */
    private Long insertCollection(final SessionWizardData _data)
            throws AppException, TskCoreException {
        // Populate acquisition tool settings
        Map<String, Object> acquisitionToolSettings = generateAcquisitionToolSettings(_data);

        Collection session = IncidentManager.getInstance().
                addCollection(Long.valueOf(_data.getIncident().getIncidentId()),
                        _data.getHostName(),
                        _data.getTimestamp(), _data.isSendHashesForScan(),
                        _data.isSendContentForScan(),
                        _data.isMarkUnknownFilesAsSuspicious(),
                        _data.getSessionSource(), acquisitionToolSettings);
        Long collectionId = session.getCollectionId();
        _data.setCollectionId(collectionId);
        if (processingPhase == Phase.BATCH_INITIALIZE) {
            CollectionClientBatchManager.getInstance().addToQueue(collectionId, _data);
        }
        ModuleSettings.setConfigSetting("CyberTriage", "LastSessionCreated", collectionId.toString()); //NOI18N
        LOGGER.info("Collection Entry created in db {}", collectionId);
        updateProgressMessage("Collection Entry created. Collection Id : " + collectionId + ".", true);
        return collectionId;
    }

    /**
     * Perform an automatic collection task.
     *
     * @return false if the collection failed or was cancelled, true otherwise.
     *
     */
    private boolean doAutomaticCollection() {

        // Runs the automatic remote collection in order: resolve this host, resolve the target,
        // refuse a local target, open the ingest port, create the listener, launch the tool
        // through PsExec in the background, then block in the listener. It returns false on any
        // failed check, cancellation, interruption or unresolved host name, and true once the
        // listener returns.
        try {

            updateStatusMessage("Waiting for network connection");
            updateUserOptionsMessage("Leaving this panel before the connection is made will cause the host to be cancelled.");

            // validate the current machine hostname
            Pair<Boolean,String> ctSrvValidResp = validateCTServerHostname();
            if (!ctSrvValidResp.getKey()) {
                return false;
            }
            
            if (isCancelled()) {
                updateProgressMessage("Task cancelled.", true);
                return false;
            }
            String serverHostName = ctSrvValidResp.getValue();

            updateProgressMessage("Cyber Triage Hostname: " + serverHostName, true);

            // validate/get the input hostname
            if (!validateAndGetTargetHostAddr()) {
                return false;
            }

            String ctAgentExePath = LocalRuntimeConfigMgr.getRuntimeConfig().getCyberTriageRemoteLiveCollectionToolPath();

            if (isCancelled()) {
                updateProgressMessage("Task cancelled.", true);
                return false;
            }

            // A local address is not supported in this mode
            if (InetUtils.isLocalAddress(remoteTargetHostAddress)) {
                displayLocalCollectionInfoDialog();
                updateProgressMessage(LCL_SYS_AUTO_COL_MSG, true);
                persistAndDisplayError("Local system analysis is not supported in Live Automatic collection mode.");
                return false;
            }

                if (isCancelled()) {
                    updateProgressMessage("Task cancelled.", true);
                    return false;
                }
                // Start the JSON ingest service
                int collectionToolPort = (int) ConfigManager.getInstance().getCollectionToolCommunicationPortNumber().getData();
                JSONIngestService ingestService = initJSONIngestService(collectionToolPort, false);
                if (Objects.isNull(ingestService)) {
                    return false;
                }

                if (isCancelled()) {
                    ingestService.shutdown();
                    updateProgressMessage("Task cancelled.", true);
                    return false;
                }

                // Collection id can be null when errors happens while creating collection
                    if (Objects.isNull(getCollectionId())) {
                        ingestService.shutdown();
                        return false;
                    }

                // Listen for the incoming collection session
                            RemoteSessionListenerTask remoteSessionListenerTask = new RemoteSessionListenerTask(LocalRuntimeConfigMgr.getRuntimeConfig().getMode(),
                                    ingestService, getCollectionId(), getWizardContainer(), this);
                            GlobalEventManager.get().registerEventSubscriber(remoteSessionListenerTask);
                            GlobalEventManager.getAsync().registerEventSubscriber(remoteSessionListenerTask);

                            String psExecExePath = LocalRuntimeConfigMgr.getRuntimeConfig().getPsExecPath();
                            boolean psExecExeEULAAccepted = LocalRuntimeConfigMgr.getRuntimeConfig().getPsExecEULAAccepted();

                updateProgressMessage("Launching collection tool via PsExec... ", true);

                if (isCancelled()) {
                    ingestService.shutdown();
                    updateProgressMessage("Task cancelled.", true);
                    return false;
                }

                // The launch task gets the credentials, the PsExec path and EULA flag, the agent
                // path, the target and server host names, scan options, the content file list path
                // and the skip-content flag.
                Task<Long> launchPsExecTask =
                            new PsExecLaunchTask(getCollectionId(), data().getDomain(),
                                         data().getUserName(), data().getPassword(),
                                             psExecExePath, psExecExeEULAAccepted,
                                         ctAgentExePath, data().getHostName(),
                                         serverHostName, data().getScanOptions(),
                                         data().getContentCollectFilePath(),
                                         remoteSessionListenerTask, collectionToolPort, data().isSkipFileContentCollection());
                // The cancel button is disabled as soon as the remote launch is actually running.
                launchPsExecTask.setOnRunning(event -> {
                    disableCancelButton();
                });
                // The launch runs in the session task pool while this thread goes on to block in
                // the listener, so launch progress and incoming data are handled at the same time.
                SessionTasksAdmin.getInstance().submitTask(launchPsExecTask);
                setBackgroundTask(remoteSessionListenerTask);

                if (isCancelled()) {
                    updateProgressMessage("Task cancelled.", true);
                    ingestService.shutdown();
                    remoteSessionListenerTask.cancelTask();
                    return false;
                }
                remoteSessionListenerTask.run();
            } catch (InterruptedException | UnknownHostException ex ) {
            return false;
        } catch (AppException aex) {
            LOGGER.error("Error looking up collection tool port number. ", aex);
            // send the exception to the user notification area
            CTErrorHandler.showErrorDialog("Error", "An error occurred while looking up the collection tool communication port number.", null, aex);
        }

        return true;
    }

    /**
     * Process the JSON collection file/stream. Stage the JSON stream to the disk if there's backlog of
     * files processing.
     *
     * @param inputStream
     * @throws AppException
     * @throws NoSuchAlgorithmException
     * @throws FileNotFoundException
     * @throws IOException
     * @throws TskCoreException
     */
    private void processJSONStream(InputStream inputStream, boolean saveCopy)
            throws AppException, NoSuchAlgorithmException, FileNotFoundException, IOException, TskCoreException {

        // Resolves the collection, fails with a 500 AppException if it is not cached, and
        // registers a new data source for it. When other JSON files are already pending on disk,
        // or no session slot can be reserved, the stream is staged to disk. Otherwise it is parsed
        // at once and this thread blocks until the parser finishes. With saveCopy, the stream is
        // also written to the data source path while it is parsed.
        Collection currentCollection = CachedCollections.get().getCollection(getCollectionId())
                .orElseThrow(() -> new AppException(500, "Session " + getCollectionId() + " not found"));

        // add to the collection data sources table
        CollectionDataSource datasource = collDataAccessSvc.addCollectionDatasource(currentCollection);

        // A backlog of one or more pending files forces staging even if a processing slot is free.
        if (collDataAccessSvc.getPendingJSONsOnDiskCount() > 0) {
            // We have a backlog, so read the stream, save it out and exit
            FileUtils.stageJSONToDisk(currentCollection, datasource, StreamHelper.getDecompressedStream(inputStream),
                    new SessionActivity(currentCollection.getCollectionId(), SessionActivity.Task.STREAMING_JSON_TO_DISK, this));
        } else {
            // Reserves a processing slot for this collection only when the session task pool has
            // capacity; without a slot the stream is staged to disk instead.
            if (SessionTasksAdmin.tryReserveSessionSpotIfBandwidthAvailable(getCollectionId())) {
                // our background task list has space, process JSON stream immediately
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(inputStream, StandardCharsets.UTF_8));

                if (saveCopy) {
                    SwitchedOutputStream sos = new SwitchedOutputStream();
                    sos.openStream(datasource.getFQCollectionDSPath().toString());
                    // Commons IO's TeeInputStream copies every byte read into the
                    // SwitchedOutputStream, and with closeBranch set to true, closing the reader
                    // also closes the file copy.
                    TeeInputStream teeStream = new TeeInputStream(inputStream, sos, true);

                    in = new BufferedReader(new InputStreamReader(teeStream, StandardCharsets.UTF_8));
                }

                final JsonReader reader = new JsonReader(in);
                StreamingJSONParser parser = new StreamingJSONParser(reader, getCollectionId(), null, false);
                // Registered as the background task so that cancel() can stop the parser
                // mid-stream.
                setBackgroundTask(parser);

                if (isCancelled()) {
                    updateProgressMessage("Task cancelled.", true);
                    parser.cancelTask();
                    return;
                }
                // The parser runs in the pool under this collection's id as always-cancellable
                // work, and get() ties the task's lifetime to it.
                Future<?> future = SessionTasksAdmin.getInstance().submitTask(parser, getCollectionId(), true, SessionTasksAdmin.CancelTaskType.ALWAYS_CANCELLABLE);
                try {
                    future.get();   // Blocking wait
                } catch (InterruptedException | ExecutionException ex) {
                    LOGGER.error("Error waiting for JSON streaming to complete", ex);
                } finally {
                    try {
                        in.close();
                    } catch (IOException ex) {
                        LOGGER.error("Error closing json file", ex);
                    }
                }
            } else {
                // no background task space in this VM, so stage json to disk
                FileUtils.stageJSONToDisk(currentCollection, datasource, StreamHelper.getDecompressedStream(inputStream),
                        new SessionActivity(currentCollection.getCollectionId(), SessionActivity.Task.STREAMING_JSON_TO_DISK, this));
            }
        }
    }

    /**
     * Validate the current host name
     *
     * @return validity flag and the canonical host name
     * @throws InterruptedException
     * @throws UnknownHostException
     */
    private Pair<Boolean,String> validateCTServerHostname() throws InterruptedException, UnknownHostException {

            // InetAddress.getLocalHost throws UnknownHostException when this machine's name does
            // not resolve, which is the only way this method signals failure.
            String serverHostName = InetAddress.getLocalHost().getCanonicalHostName();

        return Pair.of(true,serverHostName);
    }

    /**
     * Validate and get the remote host IP address
     *
     * @return true if the host is reachable, false otherwise
     */
    private boolean validateAndGetTargetHostAddr() {

        // InetUtils.isReachable yields the resolved address or null. A null result marks the
        // target as unreachable, and the error is persisted and displayed.
        updateProgressMessage("Validating collection target hostname: " + data().getHostName() + "...", true);

        remoteTargetHostAddress = InetUtils.isReachable(data().getHostName());
        if (Objects.isNull(remoteTargetHostAddress)) {
            updateProgressMessage("Error", false);
            updateProgressMessage("Host " + data().getHostName() + " is unreachable.", true);

            persistAndDisplayError("Error connecting to host: " + data().getHostName());
            return false;
        }

        updateProgressMessage(" OK", false);

        return true;
    }

    private void displayLocalCollectionInfoDialog() {
        // The latch makes the calling background thread wait until the modal alert, shown on the
        // FX thread, is closed. An interruption while waiting is logged and the method returns
        // early.
        CountDownLatch fxDialogSyncLatch = new CountDownLatch(1);

        FXUtils.executeOnFxThread(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initOwner(getWindow());
            alert.setTitle("Cyber Triage");
            alert.setHeaderText("Local System Collection");
            alert.setContentText(LCL_SYS_AUTO_COL_MSG);

            alert.showAndWait();

            fxDialogSyncLatch.countDown();
        });

        try {
            fxDialogSyncLatch.await();
        } catch (InterruptedException ex) {
            LOGGER.error("Dialog latch interrupted", ex);
        }
    }

    /**
     * Check if the supplied user credentials are valid. Try to open the admin
     * share of the target system.
     * @return true if the credentials are valid, else false.
     */
    private boolean validNetworkUserCredentials() {

        // Tests the wizard credentials by mounting the target's admin share. Exit code 0 counts as
        // valid. On failure, the net-use error message gathered by the post-processor, or a
        // generic fallback, is persisted and displayed.
        updateProgressMessage("Validating credentials...", true);

        Map<String, Object> postProcessDataExchangeMap = new HashMap<>();

        // Runs after the mount command finishes: every error line is echoed to the progress log,
        // and a recognized net-use error message is handed back through the map under the
        // ErrorMessage key.
        ManagedProcessExecutor.PostProcessor<Integer, List<String>, Void> postErrorProcessor = (exitCd, errors, output) -> {
            if (errors.isPresent()) {
                for (String error : errors.get()) {
                    updateProgressMessage("  " + error, true);
                }

            }

            String err = ErrorListPostProcessorUtil.getNetuseErrorMessageString(errors);
            if (null != err) {
                postProcessDataExchangeMap.put("ErrorMessage", err);
    }
        };

        ICommand<List<String>, List<String>> netcommand
                = new MountAdminShareCommand.Builder()
                        .hostName(data().getHostName())
                        .userId(data().getCanonicalUserName())
                        .password(data().getPassword()).build();

        ManagedProcessExecutor<List<String>, List<String>> netuseCommandExecutor
                = new ManagedProcessExecutor<>(netcommand, Optional.of(postErrorProcessor));

        int retCode = -10;
        try {
            retCode = netuseCommandExecutor.call();
        } catch (InterruptedException ex) {
            updateProgressMessage("Credentials validation cancelled.", true);
            LOGGER.error("Net command execution interrupted. ", ex);
            // The finally block below still runs on this early return, so the unmount is attempted
            // even when validation was interrupted.
            return false;
        } finally {
            // test credentials mount the admin share, then remove it always
            LOGGER.info("Clean up crew for Remote install task..");
            // The share is always unmounted, whether or not the mount succeeded; an interrupted
            // unmount is tried once more, and a second interruption is ignored.
            ICommand<Void, Void> unMountCmd = new UnMountAdminShareCommand.Builder().hostName(data().getHostName()).build();
            ManagedProcessExecutor<Void, Void> unmountPE = new ManagedProcessExecutor<>(unMountCmd);
            try {
                unmountPE.call();
            } catch (InterruptedException umex) {
                try {
                    //retry so we dont leave behind the admin shares
                    unmountPE.call();
                } catch (InterruptedException ex) {
                    //failed twice to unmount, nothing more to do
                }
                LOGGER.warn("Unmounting experianced an interruption, for the most part this is ok. But will attempt to unmount again to be safe.", umex);
            }
        }

        if (retCode == 0) {
            updateProgressMessage("Ok.", false);
            return true;
        } else {

            // Falls back to the generic message when the post-processor stored none, for example
            // when the command failed without any error text.
            String errorMessage = (String) postProcessDataExchangeMap.getOrDefault("ErrorMessage",
                    "Unknown error occurred. Please log files for more details.");

            persistAndDisplayError(errorMessage);
            return false;
        }
    }

    /**
     * A plain cancel also updates jobs still in the SCHEDULED state.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return cancel(mayInterruptIfRunning, true);
    }


    /**
     * Marks the JavaFX task cancelled, then runs the cleanup once: later calls see isCancelling()
     * and return true at once. It stops the current listener or parser, and sets the session and
     * job to cancelled when a collection id exists. A SCHEDULED job is left untouched unless
     * updateStatusForScheduled is true, so cancel(x, false) on a scheduled job only cancels the
     * task. The result is always true.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning, boolean updateStatusForScheduled) {
        super.cancel(mayInterruptIfRunning);

        if (isCancelling()) {
            return true;
        }
        setIsCancelling();

        updateProgressMessage("Cancelling task. \n", true);

        if (Objects.nonNull(getBackgroundTask())) {
            getBackgroundTask().cancelTask();
        }

        ClientBatchJobState jobState = getJobState(); 
        if (updateStatusForScheduled || jobState != ClientBatchJobState.SCHEDULED) {// scheduled jobs are only updated when requested
            if (getCollectionId() != null) {
            updateSessionStateToCancelled(getCollectionId());
            setJobState(ClientBatchJobState.CANCELLED);
        }
        }
        return true;
    }


    /**
     * Runs the source-specific checks needed before any record is created: memory images get their
     * kdbg profile and offset autodetected, and automatic remote collection gets its credentials
     * tested. Every other source passes.
     */
    private boolean preInitialize() {

        switch (data().getSessionSource()) {
            case MEMORY_IMAGE:
                // Automatically detect the kdbg and offset parameters

                return autodetectKdbgProfileAndOffset();

                case REMOTE_AGENT_AUTO: {
                if (!validNetworkUserCredentials()) {
                    return false;
                }
                return true;
            }
            default:
                return true;
        }

    }

    private void setIntialStatusMessage() {

        SessionIngestType ingestType = data().getSessionSource();

        // One host is assumed when the host list is empty, since a single record is then built
        // from the wizard data.
        int numHosts = 1;
        if (! data().getHostInfoList().isEmpty()) {
            numHosts = data().getHostInfoList().size();
        }

        // Falls back to the host count if the pending list cannot be read.
        int numPendingCollections = numHosts;
        try {
            numPendingCollections = SessionManager.getInstance().getPendingCollectionIds().size();
        } catch (AppException ae) {
            LOGGER.error("Error geting pending collections", ae);
        }

        // Only queued sources get a message here. For example, with three hosts it reads "Added 3
        // hosts to the queue"; with one host and four pending collections the count exceeds one,
        // so it reads "... 4 hosts ahead in queue at time of submission".
        switch (ingestType) {
            case REMOTE_AGENT_AUTO:
                // No status message or buttons need to be displayed.
                break;    
            case REMOTE_AGENT_MANUAL:
                // No status message or buttons need to be displayed.
                break;
            case LOCAL_DISK_IMAGE:
                // No status message or buttons need to be displayed.
                break;
            default:
                if (numHosts > 1) {
                    updateStatusMessage(
                            String.format("Added %d hosts to the queue", numHosts));
                    updateUserOptionsMessage("Return to the Incident Dashboard to review progress");
                } else {
                    if (numPendingCollections > numHosts) {
                        updateStatusMessage(
                                String.format("Waiting to start processing. %d hosts ahead in queue at time of submission",
                                        numPendingCollections));
                    } else {
                        updateStatusMessage("Waiting to start processing");
                    }
                    updateUserOptionsMessage("The host will open when processing starts. Or, you can return to the Incident Dashboard");
                }
                // The third navigation flag is set only for new sessions.
                if (data().getCollectionType() == SessionWizardData.CollectionType.NEW_SESSION) {
                    toggleNavButtons(true, false, true);
                } else {
                    toggleNavButtons(true, false, false);
                }
                break;
        }
    }

    /**
     * Memory analysis output is processed like a collection file, except that saveCopy is true, so
     * a copy of the stream is written to the data source path while it is parsed.
     */
    @Override
    protected void processMemoryJson(InputStream inStr) throws Exception {
        processJSONStream(inStr, true);
    }
}
