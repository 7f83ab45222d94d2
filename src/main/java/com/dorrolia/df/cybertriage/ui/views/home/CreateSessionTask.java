/*
 * Provides the shared steps for background tasks that build a triage session, started either from
 * a launch status screen with wizard data or from a scheduled batch job that is looked up by
 * collection id. Subclasses supply how collection records are inserted and how memory-scan JSON is
 * read. This class runs the local collection agent over a disk image, detects or applies a
 * Volatility profile and KDBG offset, and runs the memory scan, whose output arrives through a
 * pipe. Each long step is registered with SessionTasksAdmin as a SessionActivity and is pulsed
 * every 30 seconds by a one-thread scheduler. The running step is stored as the background task,
 * errors are saved as session error records and also shown, and job state reaches the batch
 * manager only when a job id exists.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import com.dorrolia.df.cybertriage.core.CancellableTask;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.SessionActivity;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.batching.CollectionClientBatchManager;
import com.dorrolia.df.cybertriage.core.config.ConfigManager;
import com.dorrolia.df.cybertriage.core.datamodel.ClientBatchJobState;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.error.SessionErrorRecord;
import com.dorrolia.df.cybertriage.core.items.SessionErrorManager;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.exception.InsertCollectionRecordsException;
import com.dorrolia.df.cybertriage.memory.ImageScannerDriver;
import com.dorrolia.df.cybertriage.memory.KDBGScanException;
import com.dorrolia.df.cybertriage.options.CyberAgentManager;
import com.dorrolia.df.cybertriage.process.volatility.VolatilityProfile;
import com.dorrolia.df.cybertriage.ui.models.SessionWizardData;
import com.dorrolia.df.cybertriage.utils.PerformActionService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.concurrent.WorkerStateEvent;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.sleuthkit.datamodel.TskCoreException;
import org.sleuthkit.datamodel.TskException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic Task that creates a Session
 */
public abstract class CreateSessionTask extends HomeBaseTask<Boolean> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateSessionTask.class);

    /**
     * Null when the task comes from the launch screen. It is set only by the collection-id
     * constructor, and setJobState and cleanup skip the batch manager when it is null.
     */
    private final Long jobId;
    private final SessionWizardData dt;
    /**
     * Not final: it can be set after construction through setCollectionId. When it is null,
     * persistError falls back to the wizard data's collection id.
     */
    private Long collectionId;
    /**
     * Volatile so that a step stored on the worker thread is visible to other threads that call
     * getBackgroundTask.
     */
    private volatile CancellableTask backgroundTask = null;
    /**
     * A one-way flag: setIsCancelling sets it and nothing in this class clears it.
     */
    private volatile boolean isCancelling = false;


    /**
     * Starts as SCHEDULED and changes only through setJobState, and only after the batch manager
     * has accepted the new state.
     */
    private volatile ClientBatchJobState jobState = ClientBatchJobState.SCHEDULED;

    protected final String ERROR_INSERTING_COLLECTION = "Error inserting collection record";

    /**
     * CreateSessionTask
     *
     * @param statusScreenRef
     * @param data
     */
    CreateSessionTask(LaunchStatusScreen statusScreenRef, SessionWizardData data) {
        super(statusScreenRef);
        // No batch job stands behind this task, so job-state updates and key cleanup are skipped.
        jobId = null;
        dt = data;
    }

    /**
     * Builds the task for a scheduled job: the job registered under this collection id supplies
     * both the job id and the wizard data. Lookup failures surface as TskCoreException.
     */
    CreateSessionTask(long collectionId) throws TskCoreException {
        // A scheduled job has no launch status screen.
        super(null);

        CollectionClientBatchManager.Job job = CollectionClientBatchManager.getInstance().getJob(collectionId);
        SessionWizardData sessionWizardData = job.getSessionWizardData();
        
        this.jobId = job.getId();
        this.dt = sessionWizardData;
        this.collectionId = collectionId;
    }

    SessionWizardData data() {
        return dt;
    }

    void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    Long getCollectionId() {
        return this.collectionId;
    }

    CancellableTask getBackgroundTask() {
        return backgroundTask;
    }

    void setBackgroundTask(CancellableTask backgroundTask) {
        this.backgroundTask = backgroundTask;
    }

    /**
     * Inserts the collection records in the db
     *
     * @return
     */
    abstract List<Long> insertCollectionRecords() throws InsertCollectionRecordsException;

    /**
     * Runs the local collection agent against the wizard's image and blocks until the agent ends.
     * Returns false when the task is cancelled, when the collection tool cannot be located, or
     * when the agent itself ends cancelled, and true otherwise. An agent failure comes out of the
     * future's get as ExecutionException. When autocloseLaunchWindow is true, the agent's messages
     * and its success or failure are relayed to the progress panel.
     */
    boolean doDiskImageCollection(boolean autocloseLaunchWindow) throws InterruptedException, ExecutionException {
        CyberAgentManager agentManager = new CyberAgentManager();

        if (isCancelled()) {
            return false;
        }

        // Initialize the agent
        try {
            // Both branches pass the local-disk-image flag straight through to initAgent.
            if (dt.isLocalDiskImage()) {
                agentManager.initAgent(true);
            } else {
                agentManager.initAgent(false);
            }
        } catch (FileNotFoundException ex) {
            updateProgressMessage("Error locating Collection tool.", true);
            updateProgressMessage("Disk image analysis aborted.", true);
            persistAndDisplayError(ex.getMessage());
            return false;

        }

        // Run the local version of the agent
        String scanOpts = dt.getScanOptions().stream().map(ScanOption::getId).collect(Collectors.joining(","));
        CyberAgentManager.LocalAgentTask agentTask = agentManager.new LocalAgentTask(dt.getCollectionId(), dt.getHostName(), dt.getTimestamp(),
                dt.getFilePath(), scanOpts, dt.getContentCollectFilePath(),
                dt.isIsLocalDiskAnalysis(), dt.isSkipFileContentCollection(),
                dt.isKapeCollection(), dt.isLogicalDirectory(), dt.isLocalDiskImage());

        if (isCancelled()) {
            return false;
        }

        // The agent is stored before the cancel re-check. A cancel seen at the re-check stops the
        // agent directly, and one that arrives later can find the agent through getBackgroundTask.
        setBackgroundTask(agentTask);

        if (isCancelled()) {
            updateProgressMessage("Task cancelled.", true);
            persistAndDisplayError("Disk image ingest cancelled.");
            agentTask.cancelTask();
            return false;
        }

        if (autocloseLaunchWindow) {
            updateProgressMessage("File content collection  in progress...", true);
            updateStatusMessage("File content collection in progress...");

            // Every change to the agent's message property appends the new message to the progress
            // panel.
            agentTask.messageProperty().addListener((InvalidationListener) (Observable ov) -> {
                updateProgressMessage(agentTask.getMessage(), true);
            });

            agentTask.setOnSucceeded((WorkerStateEvent event) -> {
                updateProgressMessage("File content collection complete", true);
                updateStatusMessage("File content collection complete");
                updateProgressComplete();
            });

            agentTask.setOnFailed((WorkerStateEvent event) -> {
                updateProgressMessage("File content collection failed.", true);
                persistAndDisplayError("File content collection failed.");
                updateProgressMessage(ExceptionUtils.getMessage(agentTask.getException()), true);
                updateProgressMessage("\n\nTrace :", true);
                updateProgressMessage(ExceptionUtils.getStackTrace(agentTask.getException()), true);
            });
        } else {
            updateProgressMessage("Disk image ingest in progress.", true);
            updateStatusMessage("Disk image ingest in progress");
        }

        
        
        // A single thread is enough because it only sends heartbeats. The finally block below
        // shuts it down whether or not get throws.
        ScheduledExecutorService scheduler
            = Executors.newScheduledThreadPool(1);

        Future<?> agentTaskFuture = SessionTasksAdmin.getInstance().submitTask(agentTask);
        SessionActivity diskIngestActivity = new SessionActivity(getCollectionId(), SessionActivity.Task.DISK_IMAGE_SCAN, agentTask);
        SessionTasksAdmin.sessionActivityStart(diskIngestActivity);
        
        diskIngestActivity.pulse();

        // The first pulse comes 30 seconds after scheduling, and each later one comes 30 seconds
        // after the previous pulse finishes.
        scheduler.scheduleWithFixedDelay(() -> {
            LOGGER.trace("Checking in on local agent process....");
            diskIngestActivity.pulse();
        }, 30, 30, TimeUnit.SECONDS);        
        
        try {
            // Blocks this task's thread until the agent ends. If the agent failed, get throws
            // ExecutionException and the method leaves through the finally block.
            agentTaskFuture.get();
        
            // Once get returns normally the future is done, so the activity is ended here.
            if (agentTaskFuture.isDone() || agentTaskFuture.isCancelled()) {
                SessionTasksAdmin.sessionActivityEnd(diskIngestActivity);
                LOGGER.trace("local agent process activity end");
            }        
        } finally {
            scheduler.shutdown();
        }

        // The result follows the agent's own cancelled state, not this task's state.
        if (agentTask.isCancelled()) {
            return false;
        }

        return true;
    }

    /**
     * Picks the profile and offset according to the two autodetect flags. Each of the four flag
     * combinations matches exactly one branch. For example, profile autodetect on and offset
     * autodetect off calls useOffsetAutodetectProfile with the wizard's offset. The chosen profile
     * and offset are written back into the wizard data, where the scanning methods below read
     * them. Returns false on a scan error or an interrupt.
     */
    boolean autodetectKdbgProfileAndOffset() {

        if (isCancelled()) {
            updateProgressMessage("Task cancelled.", true);
            return false;
        }

        updateStatusMessage("Starting Memory image analysis. ");
        updateProgressMessage("Starting Memory image analysis. ", true);
        updateProgressMessage("Image file: " + data().getFilePath(), true);

        try {

            // Passes null as the output stream, whereas the scanning methods below pass a pipe.
            ImageScannerDriver volatilityScanDriver = new ImageScannerDriver(data().getHostName(), data().getTimestamp(), data().getFilePath(), null, data().getScanOptions());

            if (data().isVolatilityProfileAutodetect() && data().isVolatilityOffsetAutodetect()) {
                updateProgressMessage("Auto detecting volatility profile and kdbg offset...", true);
                updateStatusMessage("Auto detecting volatility profile and kdbg offset...");
                volatilityScanDriver.autodetectProfileAndOffset();
            }

            if (data().isVolatilityProfileAutodetect() && !data().isVolatilityOffsetAutodetect()) {
                updateProgressMessage("Auto detecting volatility profile. Using kdbg offset " + data().getVolOffset(), true);
                updateStatusMessage("Auto detecting volatility profile. Using kdbg offset " + data().getVolOffset());
                volatilityScanDriver.useOffsetAutodetectProfile(data().getVolOffset());
            }

            if (!data().isVolatilityProfileAutodetect() && data().isVolatilityOffsetAutodetect()) {
                updateProgressMessage("Auto detecting kdbg offset. Using profile " + data().getVolMemoryProfile(), true);
                updateStatusMessage("Auto detecting kdbg offset. Using profile " + data().getVolMemoryProfile());
                volatilityScanDriver.autodetectOffset(data().getVolMemoryProfile());
            }

            if (!data().isVolatilityProfileAutodetect() && !data().isVolatilityOffsetAutodetect()) {
                updateProgressMessage("Starting memory image scanning with " + data().getVolMemoryProfile() + "profile and offset " + data().getVolOffset(), true);
                updateStatusMessage("Starting memory image scanning with " + data().getVolMemoryProfile() + "profile and offset " + data().getVolOffset());
                volatilityScanDriver.useProfileAndOffset(data().getVolMemoryProfile(), data().getVolOffset());
            }

            updateProgressMessage("Auto detecting complete", false);
            updateProgressMessage("  Profile: " + volatilityScanDriver.getProfile(), true);
            updateProgressMessage("  kdbgoffset: " + volatilityScanDriver.getKdbgoffset(), true);
            updateProgressMessage("  OS Major Version: " + volatilityScanDriver.getOsMajorVersion(), true);

            // The driver reports the profile by name, and it is mapped back to a VolatilityProfile
            // before it is stored.
            data().setVolMemoryProfile(VolatilityProfile.byProfileName(volatilityScanDriver.getProfile()));
            data().setVolOffset(volatilityScanDriver.getKdbgoffset());

            return true;
        } catch (KDBGScanException ex) {
            LOGGER.error("Error during memory scan", ex);
            persistAndDisplayError("KDBGScan Error: " + ex.getLocalizedMessage());
            updateProgressMessage("KDBGScan Error: " + ex.getLocalizedMessage(), true);

            // Raw scanner output is shown only when it is not blank.
            if (ex instanceof KDBGScanException && StringUtils.isNotBlank(ex.getRawOutput())) {
                updateProgressMessage(" ", true);
                updateProgressMessage(" ", true);
                updateProgressMessage("KDBG Scan Output: ", true);
                updateProgressMessage(ex.getRawOutput(), true);
            }

            updateProgressMessage(" ", true);
            updateProgressMessage(" ", true);
            updateProgressMessage("System Trace: ", true);
            updateProgressMessage(ExceptionUtils.getStackTrace(ex), true);
            return false;
        } catch (InterruptedException ex) {
            LOGGER.warn("Scan interrupted. Could be a cancel request from user. ", ex);
            updateProgressMessage("Scan cancelled. ", true);
            persistAndDisplayError("KDBG Scan cancelled.");
            return false;
        }

    }

    /**
     * Reads results from the memory image scan
     * @param instr
     * @throws Exception 
     */
    abstract protected void processMemoryJson(InputStream instr) throws Exception;
    
    /**
     * Runs the memory image scan and processes its results.
     *
     * @return
     */
    protected boolean doMemoryImageAnalysis() throws InterruptedException, ExecutionException, AppException {

        if (isCancelled()) {
            updateProgressMessage("Task cancelled.", true);
            return false;
        }

        updateStatusMessage("Starting Memory image analysis. ");
        updateProgressMessage("Starting Memory image analysis. ", true);
        updateProgressMessage("Image file: " + data().getFilePath(), true);

        PipedInputStream instr = null;
        try {

            // The driver is submitted as a separate task and writes JSON into outstr, while
            // processMemoryJson reads instr on this thread. Java pipes are meant for two different
            // threads, and the writer blocks whenever the pipe's buffer is full until the reader
            // drains it.
            PipedOutputStream outstr = new PipedOutputStream();
            instr = new PipedInputStream(outstr);

            ImageScannerDriver volatilityScanDriver = new ImageScannerDriver(data().getHostName(), data().getTimestamp(), data().getFilePath(), outstr, data().getScanOptions());
            // Uses the profile and offset already held in the wizard data, for example the values
            // written by autodetectKdbgProfileAndOffset.
            volatilityScanDriver.useProfileAndOffset(data().getVolMemoryProfile(), data().getVolOffset());

            if (isCancelled()) {
                updateProgressMessage("Task cancelled.", true);
                return false;
            }

            updateStatusMessage("Analyzing image...");
            updateProgressMessage("Analyzing image...", false);

            setBackgroundTask(volatilityScanDriver);
            if (isCancelled()) {
                updateProgressMessage("Task cancelled.", true);
                volatilityScanDriver.cancelTask();
                return false;
            }

            Future<?> volScanfuture = SessionTasksAdmin.getInstance().submitTask(volatilityScanDriver);

            SessionActivity memoryScanActivity = new SessionActivity(getCollectionId(), SessionActivity.Task.MEMORY_IMAGE_SCAN, volatilityScanDriver);

            SessionTasksAdmin.sessionActivityStart(memoryScanActivity);            
            memoryScanActivity.pulse();
            
            
            ScheduledExecutorService scheduler
                = Executors.newScheduledThreadPool(1);
            

            scheduler.scheduleWithFixedDelay(() -> {
                LOGGER.trace("Checking in on volatility process....");
                memoryScanActivity.pulse();
            }, 30, 30, TimeUnit.SECONDS);        
            
            try {
                // The JSON is read first, to the end of the stream, and only then does get wait
                // for the scanner to finish and rethrow any failure it had.
                processMemoryJson(instr);
                volScanfuture.get();

                if (volScanfuture.isDone()) {
                    SessionTasksAdmin.sessionActivityEnd(memoryScanActivity);
                    LOGGER.trace("volatility process activity end");
                }
            } finally {
                scheduler.shutdown();
            }
            
            return true;
        } catch (Exception ex) {
            LOGGER.error("Error during memory scan", ex);
            persistAndDisplayError("KDBGScan Error: " + ex.getLocalizedMessage());
            updateProgressMessage("KDBGScan Error: " + ex.getLocalizedMessage(), true);

            if (ex instanceof KDBGScanException && StringUtils.isNotBlank(((KDBGScanException) ex).getRawOutput())) {
                updateProgressMessage(" ", true);
                updateProgressMessage(" ", true);
                updateProgressMessage("KDBG Scan Output: ", true);
                updateProgressMessage(((KDBGScanException) ex).getRawOutput(), true);
            }

            updateProgressMessage(" ", true);
            updateProgressMessage(" ", true);
            updateProgressMessage("System Trace: ", true);
            updateProgressMessage(ExceptionUtils.getStackTrace(ex), true);
            return false;
        }

    }

    /**
     * Starts the memory image scan and returns the stream its results are written to.
     *
     * @return the result stream, or null if cancelled or on error
     */
    PipedInputStream initMemoryImageAnalysisStream() {

        if (isCancelled()) {
            updateProgressMessage("Task cancelled.", true);
            return null;
        }

        updateStatusMessage("Starting Memory image analysis. ");
        updateProgressMessage("Starting Memory image analysis. ", true);
        updateProgressMessage("Image file: " + data().getFilePath(), true);

        PipedInputStream instr = null;
        try {
            PipedOutputStream outstr = new PipedOutputStream();
            instr = new PipedInputStream(outstr);

            ImageScannerDriver volatilityScanDriver = new ImageScannerDriver(data().getHostName(), data().getTimestamp(), data().getFilePath(), outstr, data().getScanOptions());
            volatilityScanDriver.useProfileAndOffset(data().getVolMemoryProfile(), data().getVolOffset());

            ScheduledExecutorService scheduler
                = Executors.newScheduledThreadPool(1);
            
            if (isCancelled()) {
                updateProgressMessage("Task cancelled.", true);
                return null;
            }

            updateStatusMessage("Analyzing image...");
            updateProgressMessage("Analyzing image...", false);

            setBackgroundTask(volatilityScanDriver);
            if (isCancelled()) {
                updateProgressMessage("Task cancelled.", true);
                volatilityScanDriver.cancelTask();
                return null;
            }

            Future<?> volScanfuture = SessionTasksAdmin.getInstance().submitTask(volatilityScanDriver);
            
            
            SessionActivity memoryScanActivity = new SessionActivity(getCollectionId(), SessionActivity.Task.MEMORY_IMAGE_SCAN, volatilityScanDriver);
            SessionTasksAdmin.sessionActivityStart(memoryScanActivity);
            memoryScanActivity.pulse();
            
            // This heartbeat also ends the activity and shuts the scheduler down once the scan's
            // future is done, so the scheduler outlives this method. The end is noticed only at
            // the next tick: a scan that finishes at 45 seconds has its activity ended at the
            // 60-second tick.
            scheduler.scheduleWithFixedDelay(() -> {
                LOGGER.trace("Checking in on volatility process....");
                memoryScanActivity.pulse();
                
                if (volScanfuture.isDone()) {
                    SessionTasksAdmin.sessionActivityEnd(memoryScanActivity);
                    LOGGER.trace("Checking in on volatility process....activity end");
                    scheduler.shutdown();
                }
            }, 30, 30, TimeUnit.SECONDS);            
            
        } catch (IOException | KDBGScanException ex) {
            LOGGER.error("Error during memory scan", ex);
            persistAndDisplayError("KDBGScan Error: " + ex.getLocalizedMessage());
            updateProgressMessage("KDBGScan Error: " + ex.getLocalizedMessage(), true);

            if (ex instanceof KDBGScanException && StringUtils.isNotBlank(((KDBGScanException) ex).getRawOutput())) {
                updateProgressMessage(" ", true);
                updateProgressMessage(" ", true);
                updateProgressMessage("KDBG Scan Output: ", true);
                updateProgressMessage(((KDBGScanException) ex).getRawOutput(), true);
            }

            updateProgressMessage(" ", true);
            updateProgressMessage(" ", true);
            updateProgressMessage("System Trace: ", true);
            updateProgressMessage(ExceptionUtils.getStackTrace(ex), true);
            return null;
        }
        
        return instr;
    }

    /**
     * Shows the instructions for a manual collection.
     *
     * @param serverHostName
     * @param displaySessionId
     * @throws AppException - exceptions relating to data access
     */
    void waitForManualCollectionToStart(String serverHostName, boolean displaySessionId) throws InterruptedException, AppException {

        String portNumberOpt = "";
        int portNumber = ConfigManager.getInstance().getCollectionToolCommunicationPortNumber().getData();
        // Port 80 is left out of the command. Any other port, for example 8443, appends " --port
        // 8443" directly after the server host name.
        if (portNumber != 80) {
            portNumberOpt = portNumberOpt + " --port " + portNumber;
        }

        // With the session id shown, host srv, port 8080 and collection 12, the command ends in
        // --sessionid "12" --server srv --port 8080. Without it, the option is an empty string.
        String sessionIdOpt = displaySessionId ? String.format("--sessionid \"%d\"", getCollectionId()) : "";
        String manualCmd = String.format("CyberTriageCLI.exe %s --server %s",
                sessionIdOpt, serverHostName + portNumberOpt);

        getLaunchStatusScreen().updateRemoteManualHostNameAndPort(serverHostName, "" + portNumber, manualCmd, displaySessionId);

        updateProgressMessage("Please run the Collection Tool on the target host (" + data().getHostName() + ").", true);
        updateProgressMessage("", true); //NON-NLS
        updateProgressMessage("Collection Tools may be extracted using the link below.", true);
        updateProgressMessage("You may run the GUI tool CyberTriageGUI.exe or the command line tool CyberTriageCLI.exe as administrator.", true);
        updateProgressMessage("", true);
        updateProgressMessage("CyberTriageCLI command : ", true);        
        updateProgressMessage(String.format(" %s", manualCmd), true);
        updateProgressMessage("", true); //NON-NLS
        updateStatusMessage(("Waiting for network connection"));
        updateUserOptionsMessage(("Leaving this panel before the connection is made will cause the host to be cancelled."));
    }

    /**
     * Update Session State as Cancelled
     */
    void updateSessionStateToCancelled(Long collectionId) {
        // Create the callable that will perform the action

        Callable<Boolean> cancelSessionCallable = () -> {
            return IncidentManager.getInstance().cancelCollection(collectionId).getStatus() == 200;
        };

        Window window = getWindow();
        if (window != null) {

            // Create the service
            PerformActionService<Boolean> cancelIngestService = new PerformActionService<>(window,
                    "Cancelling ingest...", false, cancelSessionCallable, null);

            // Define what happens on failure
            cancelIngestService.setOnFailed((WorkerStateEvent event) -> {
                persistAndDisplayError("Error updating Session state to Cancelled. ");
                updateProgressMessage("Error updating Session state to Cancelled.", true);
            });

            // Kick it off
            cancelIngestService.exec(true, window);
        } else {
            try {
                cancelSessionCallable.call();
            } catch (Exception ex) {
                LOGGER.error("Error cancelling collection", ex);
            }
        }
    }

    void viewUnloadCleanup() {
        // a way for derived classes to clean up when the window closes.
    }

    /**
     * Common phases that this class recognizes.
     */
    enum Phase {
        BATCH_INITIALIZE,
        BATCH_ITEM_PROCESS,
        REALTIME
    }

    /**
     * The local state is updated only after the batch manager accepts the change, so getJobState
     * reports the last state that was saved. A TskException is logged and not rethrown. Without a
     * job id, nothing changes.
     */
    protected void setJobState(ClientBatchJobState state) {
        try {
            if (jobId != null) {  // only jobs from the scheduler have a job id
                CollectionClientBatchManager.getInstance().updateState(jobId, state);
                jobState = state;
            }
        } catch (TskException ex) {
            LOGGER.error("Error updated job state for job " + jobId, ex);
        }
    }

    public ClientBatchJobState getJobState() {
        return jobState;
    }

    /**
     * Invoke on error. Logs the error and, if we have a collectionId, adds it to the session.
     *
     * @param reason
     */
    protected void persistError(String reason) {

        // The task's own collection id is preferred, and the wizard data's id is used only when
        // the task's id is null.
        Long collectionId = getCollectionId();

        if (collectionId == null && data() != null) {
            collectionId = data().getCollectionId();
        }

        // With no collection id there is no session to attach the error to, so it is only logged.
        if (collectionId == null) {
            LOGGER.error("Error creating collection: " + reason);            
            return;
        } 
        
        LOGGER.error("Error creating collection " + collectionId + " : " + reason);        

        SessionErrorRecord error = new SessionErrorRecord.Builder(collectionId)
                .withTitle("Error creating collection")
                .withDescription(reason)
                .build();

        try {
            // A failure to save the error is logged and not propagated, so callers carry on.
            SessionErrorManager.getInstance().addError(error);
        } catch (AppException ex) {
            LOGGER.error("Failed to add error to the session.", ex);
        }
    }

    protected void persistAndDisplayError(String message) {

        // The error is saved before it is displayed.
        persistError(message);
        displayErrorMessage(message);
    }

    /**
     * Clean up active key in collection client batch manager.
     */
    protected void cleanup() {
        //if this is from batch/scheduler, we need to cleanup keys
        if (jobId != null) {
            CollectionClientBatchManager.getInstance().cleanupKey(jobId);
        }
    }

    /**
     * Each collection is moved on its own: a failure on one id is logged and the rest are still
     * processed. An empty list does nothing.
     */
    protected void moveCollectionsToError(List<Long> collectionIds) {
        collectionIds.forEach((collectionId) -> {
            try {
                IncidentManager.getInstance().moveCollectionToError(collectionId);
            } catch (AppException ex) {
                LOGGER.error("Failed to move collection to error for collection: " + collectionId, ex);
            }
        });
    }

    protected void setIsCancelling() {
        this.isCancelling = true;
    }

    protected boolean isCancelling() {
        return isCancelling;
    }

    /**
     * Ignores updateStatusForScheduled and delegates to the single-argument cancel. Subclasses can
     * override it to use the flag.
     */
    public boolean cancel(boolean mayInterruptIfRunning, boolean updateStatusForScheduled) {
        return cancel(mayInterruptIfRunning);
    }
}
