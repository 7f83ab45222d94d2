/*
 * Runs the remote collection tool on a target host through a PsExec command line, as a JavaFX task
 * whose result is the launch exit code. The constructor settles the logon domain and the server
 * address list, builds the PsExecCommand, and registers a SessionActivity at once, so the activity
 * is open before call() runs. call() performs one blocking launch while a timer sends progress
 * pulses. When it finishes, call() either reports success or marks the session as errored and
 * records the error, then ends the activity. If the task is cancelled, call() returns early and
 * cancel() ends the activity and posts the final event.
 */
package com.dorrolia.df.cybertriage.process;

import com.dorrolia.df.cybertriage.core.CancellableTask;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.SessionActivity;
import com.dorrolia.df.cybertriage.core.SessionManager;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.error.ErrorSeverity;
import com.dorrolia.df.cybertriage.core.error.SessionErrorRecord;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.TaskInfo;
import com.dorrolia.df.cybertriage.core.event.psa.NewRemoteCollectionEvent;
import com.dorrolia.df.cybertriage.core.event.session.CTErrorEvent;
import com.dorrolia.df.cybertriage.core.event.session.TaskEvent;
import com.dorrolia.df.cybertriage.core.exception.CTBaseException;
import com.dorrolia.df.cybertriage.core.items.SessionErrorManager;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.RemoteSessionListenerTask;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.jni.CollectionToolDriver;
import com.dorrolia.df.cybertriage.jni.ProcessLaunch;
import com.dorrolia.df.cybertriage.utils.IPAddressUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.concurrent.Task;
import javafx.concurrent.Worker;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts Collection tool on remote system using PsExec
 *
 */
public class PsExecLaunchTask extends Task<Long> implements CancellableTask {

    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("command_log");
    private static final Logger LOGGER = LoggerFactory.getLogger(PsExecLaunchTask.class);
    /**
     * Field initializers run before the constructor body, so the local IPv4 list is ready when the
     * server address string is built.
     */
    final List<String> choices = IPAddressUtils.getIpV4Addresses();
    /**
     * Random per-instance id that ties every TaskInfo this task posts to one task entry.
     */
    private final String taskId = UUID.randomUUID().toString(); // task id issued to notify
    private final SessionActivity sessionActivity;
    private final String password;
    private final String userId;
    private final String userDomain;
    private final Long collectionId;
    private final String psExecExePath;
    private final boolean psExecExeEULAAccepted;
    private final String ctAgentExePath;
    private final String hostName;
    private String serverHostName;
    private final PsExecCommand cmd;
    private final List<ScanOption> scanOptions;
    private final String contentCollectFilePath;
    private final RemoteSessionListenerTask remoteSessionListenerTask;

    public PsExecLaunchTask(Long collectionId,
            String userDomain,
            String userId,
            String password,
            String psExecExePath,
            boolean psExecExeEULAAccepted,
            String ctAgentExePath,
            String hostName,
            String serverHostName,
            List<ScanOption> scanOptions,
            String contentCollectFilePath,
            RemoteSessionListenerTask remoteSessionListenerTask,
            int collectionToolPortNumber,
            boolean skipFileContentCollection) {
        this.collectionId = collectionId;
        // A user id with "@" already carries its domain, so the domain is left empty; for example
        // "user@example" gives "", while "admin" with a blank domain on host "HOST1" gives
        // "HOST1".
        if (userId.contains("@")) {
            this.userDomain = "";
        } else if (StringUtils.isBlank(userDomain)) {
            this.userDomain = hostName;
        } else {
            this.userDomain = userDomain;
        }

        this.userId = userId;
        this.password = password;
        this.psExecExePath = psExecExePath;
        this.psExecExeEULAAccepted = psExecExeEULAAccepted;
        this.ctAgentExePath = ctAgentExePath;
        this.hostName = hostName;
        String _ips = choices.stream().collect(Collectors.joining(","));
        this.serverHostName = serverHostName + (_ips.length() > 0 ? "," + _ips : "");
        this.remoteSessionListenerTask = remoteSessionListenerTask;
        // List.copyOf gives an unmodifiable snapshot, so later changes to the caller's list do not
        // reach the command; it throws NullPointerException on a null list or element.
        this.scanOptions = List.copyOf(scanOptions);
        this.contentCollectFilePath = contentCollectFilePath;
        this.sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.REMOTE_COLLECTION_PSEXEC, this);
        // Starting the activity here, not in call(), means a task that is built but never run
        // still has an open activity until call() or cancel() ends it.
        SessionTasksAdmin.sessionActivityStart(this.sessionActivity);
        this.cmd = new PsExecCommand.Builder()
                .remoteExecutorEULA(this.psExecExeEULAAccepted)
                .hostName(this.hostName)
                .ctAgentPath(this.ctAgentExePath)
                .deployDummyAgent(false)
                .serverHostName(this.serverHostName)
                .scanOptions(this.scanOptions)
                .contentCollectFilePath(this.contentCollectFilePath)
                .serverPortNumber(collectionToolPortNumber)
                .sessionId(this.collectionId)
                .skipFileContentCollection(skipFileContentCollection)
                .build();
    }

    @Override
    protected Long call() {
        // Sentinel result for a cancelled run or a launch that produced no ProcessLaunch; a real
        // exit code replaces it only on the failure path.
        long exitCode = -10L;
        if (isCancelled()) {
            return exitCode;
        }

        TaskInfo info = new TaskInfo(this.taskId, TaskInfo.TaskType.NewTask);

        // Stand-alone mode reports through the JavaFX task's own title and message properties and
        // hands this task to the listener; other modes post a TaskEvent on the global bus instead.
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.STAND_ALONE) {
            updateTitle("Remote Collection Tool Process");
            updateMessage("Installing remote collection tool");
            remoteSessionListenerTask.registerCurrentPsExecTask(this);
        }

        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() != RuntimeMode.STAND_ALONE) {
            info.setTitle("Processing session " + this.collectionId);
            info.setMessage("Installing remote collection agent on " + this.hostName);
            GlobalEventManager.get().postEvent(new TaskEvent(this.collectionId, info));
        }

        if (isCancelled()) {
            return exitCode;
        }

        if (isCancelled()) {
            return exitCode;
        }

        ProcessLaunch pl = null;

        // Fires at once and then every 30 seconds while the blocking launch runs, keeping the
        // activity alive and re-posting a RUNNING progress update.
        final Timer pulsePsExecTimer = new Timer();
        final TimerTask pulsePsExecTask = new TimerTask() {
            @Override
            public void run() {
                sessionActivity.pulse();
                TaskInfo stateChange = new TaskInfo(taskId, TaskInfo.TaskType.ProgressUpdate);
                stateChange.setMessage("Remote automatic artifact collection in progress");
                stateChange.setTaskState(Worker.State.RUNNING);
                GlobalEventManager.get().postEvent(new TaskEvent(collectionId, stateChange));
            }
        };
        pulsePsExecTimer.schedule(pulsePsExecTask, 0L, 30000L);
        try {
            // Blocks until the tool exits; if it throws, pl stays null, so the finally block takes
            // the unknown-error path.
            pl = CollectionToolDriver.launchProcessAs(userDomain, userId, password, psExecExePath, cmd.toString());
            if (pl.getExitCode() == 0) {
                LOGGER.info("PsExec process launch completed successfully {}. see cmd.log for details", this.collectionId);
                CMD_LOGGER.info("PsExec Out {}", pl.toString());
            }
        } finally {
            // Stopping the timer before anything else ensures no RUNNING pulse can follow the
            // final state change.
            pulsePsExecTimer.cancel();
            pulsePsExecTimer.purge();

            // On cancellation the task returns without ending the activity or posting a state,
            // because cancel() has already done both.
            if (isCancelled()) {
                return exitCode;
            }

            TaskInfo stateChange = new TaskInfo(taskId, TaskInfo.TaskType.StateChange);
            // Only exit code 0 counts as success; any other code, or no result, goes to the
            // failure path.
            if (pl != null && pl.getExitCode() == 0) {
                stateChange.setMessage("Remote processing complete");
                stateChange.setTaskState(Worker.State.SUCCEEDED);
            } else {
                exitCode = -10L;
                String errorMsg = "Remote collection tool execution failed.";
                String errorDetails = "Unknown error occurred.";
                if (pl != null) {
                    exitCode = pl.getExitCode();
                    LOGGER.error("PsExec process launch failed : Session id {} . See cmd.log for details", this.collectionId);
                    CMD_LOGGER.error("PsExec process launch failed : Session id {} {}", this.collectionId, pl.toString());
                    try {
                        // Maps the exit code to a known message and remedy; when getError throws
                        // CTBaseException, a generic text with the raw exit code is used instead.
                        ProcessErrorCode pError = ProcessErrorCode.getError(exitCode);
                        errorDetails = pError.getErrorMessage() + "\n" + pError.getRemedy();
                        pl.setCause("Cyber Triage Collection tool " + pError.getErrorMessage());
                    } catch (CTBaseException ex) {
                        errorDetails = "Collection tool has exited unexpectedly. Exit code = " + exitCode + "\n" + "Email support@vendor.example for further assistance";
                    }

                    // exit code 5 is access denied
                    ProcessLaunch psExecHelp = null;
                    try {
                        // The help command is run locally with the same credentials; if that also
                        // returns 5, the denial is local rather than on the remote host, and
                        // errorMsg says so.
                        if (exitCode == 5L) {
                            PsExecCommand psExecHelpCmd = new PsExecCommand.Builder().help().build();
                            psExecHelp = CollectionToolDriver.launchProcessAs(userDomain, userId, password, psExecExePath, psExecHelpCmd.toString());
                        }
                    } catch (Throwable ex) {
                        LOGGER.error("Error when running PsExec --help locally", ex);
                    } finally {
                        if (exitCode == 5L) {
                            if (psExecHelp != null && (psExecHelp.getExitCode() == 5L)) {
                                errorMsg = "Psexec.exe could not be run locally. Access is denied.";
                            } else {
                                errorMsg = "Remote Cyber Triage collection tool execution failed. Access is denied";
                            }
                        }
                    }

                    errorDetails = errorDetails + "\n" + "Trace: " + pl.getTrace();
                } else {
                    LOGGER.error("PsExec process launch failed : NULL returned");
                }

                // The error goes on the activity before the session-wide updates, so it is
                // recorded even if those updates fail.
                this.sessionActivity.setError(new AppException(errorMsg));

                if (isCancelled()) {
                    return exitCode;
                }

                try {
                    // The inner catch logs an AppException from the state updates but still adds
                    // the error record; any other exception skips the record and is only logged.
                    try {
                        SessionManager.getInstance().cancelAllCollectionActivity(this.collectionId);
                        IncidentManager.getInstance().setCollectionJobStatus(this.collectionId,
                                FieldName.COLLECTION_STATE.toString(),
                                SessionState.ERROR.toString());
                        GlobalEventManager.get().postEvent(new NewRemoteCollectionEvent(this.collectionId, errorMsg, errorDetails));
                    } catch (AppException exx) {
                        LOGGER.error("Error updating session state to ERROR. Session Id {}", this.collectionId, exx);
                    }
                
                    // record the error for the session
                    SessionErrorRecord error = new SessionErrorRecord.Builder(this.collectionId)
                    .withTitle(errorMsg)
                    .withDescription(errorDetails)
                    .withSeverity(ErrorSeverity.CRITICAL)
                    .build();
                    
                    SessionErrorManager.getInstance().addError(error);
                } catch (Exception exx) {
                    LOGGER.error("Failed to mark session as Error.", exx);
                }

                // fire a separate error event only if there are other pending activities in this session
                // that are not psexec
                if (SessionTasksAdmin.getSessionActivityList(this.collectionId).stream().filter(a -> a.getTask() != SessionActivity.Task.REMOTE_COLLECTION_PSEXEC).count() > 0) {
                    GlobalEventManager.get().postEvent(
                            new CTErrorEvent(
                                    new CTError(
                                            CTError.CTErrorCategory.ERR_CAT_REMOTE_AGENT,
                                            CTError.CTErrorNotificationType.ERR_NOTIFICATION_DIALOG,
                                            this.collectionId,
                                            "Cyber Triage",
                                            errorMsg,
                                            errorDetails)));
                }

                stateChange.setMessage("Remote processing errored out.");
                stateChange.setTaskState(Worker.State.FAILED);
            }

            // Runs for both outcomes, so the activity is closed and the final SUCCEEDED or FAILED
            // state is posted exactly here unless a cancellation caused an early return.
            SessionTasksAdmin.sessionActivityEnd(this.sessionActivity);
            GlobalEventManager.get().postEvent(new TaskEvent(this.collectionId, stateChange));
        }

        return exitCode;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        LOGGER.info("Canceling Ps Exec launch task...");
        TaskInfo stateChange = new TaskInfo(taskId, TaskInfo.TaskType.StateChange);
        stateChange.setMessage("Remote processing canceled");
        stateChange.setTaskState(Worker.State.SUCCEEDED);
        SessionTasksAdmin.sessionActivityEnd(this.sessionActivity);
        GlobalEventManager.get().postEvent(new TaskEvent(this.collectionId, stateChange));
        return super.cancel(mayInterruptIfRunning);
    }

    @Override
    protected void succeeded() {
        super.succeeded();
    }

    @Override
    protected void failed() {
        super.failed();
    }

    @Override
    public void cancelTask() {
        cancel(true);
    }

}
