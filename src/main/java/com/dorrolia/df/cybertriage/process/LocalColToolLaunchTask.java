/*
 * Runnable task that starts the collection agent on the local machine under supplied user
 * credentials. run() builds a CollectionToolRunCommand from the stored settings and the configured
 * communication port, and passes its joined string to CollectionToolDriver.launchProcessAs. It
 * reports a non-zero exit code or any thrown error as a CTErrorEvent on the global event manager.
 * cancelTask() cancels the RemoteSessionListenerTask passed in at construction.
 */
package com.dorrolia.df.cybertriage.process;

import com.dorrolia.df.cybertriage.core.CancellableTask;
import com.dorrolia.df.cybertriage.core.config.ConfigManager;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.session.CTErrorEvent;
import com.dorrolia.df.cybertriage.cyberDbManager.RemoteSessionListenerTask;
import com.dorrolia.df.cybertriage.jni.CollectionToolDriver;
import com.dorrolia.df.cybertriage.jni.ProcessLaunch;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalColToolLaunchTask implements Runnable, CancellableTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalColToolLaunchTask.class);
    private final Long sessionId;
    private final String ctAgentExePath;
    private final String serverHostName;
    private final List<ScanOption> scanOptions; 
    private final String password;
    private final String userId;
    private final String userDomain;
    private final RemoteSessionListenerTask remoteSessionListenerTask;

    public LocalColToolLaunchTask(Long sessionId, String userDomain,
            String userId, String password, String ctAgentExePath, String serverHostName,
            List<ScanOption> scanOptions, RemoteSessionListenerTask remoteSessionListenerTask) {
        this.sessionId = sessionId;
        this.ctAgentExePath = ctAgentExePath;
        this.serverHostName = serverHostName;
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list have
        // no effect; a null list or element throws NullPointerException.
        this.scanOptions = List.copyOf(scanOptions);
        // userId must not be null. An id containing @ carries its own domain, so the domain is
        // left empty; a blank domain falls back to the server host name; otherwise the given
        // domain is used. For example, user@corp gives an empty domain, while user with a blank
        // domain and host srv01 gives srv01.
        if (userId.contains("@")) {
            this.userDomain = "";
        } else if (StringUtils.isBlank(userDomain)) {
            this.userDomain = serverHostName;
        } else {
            this.userDomain = userDomain;
        }
        this.userId = userId;
        this.password = password;
        this.remoteSessionListenerTask = remoteSessionListenerTask;
    }
    
    @Override
    public void run() {
        try {
            
            // The dummy-agent flag is always off here, and an empty scan option list makes the
            // builder use every option except UNKNOWN. The port from ConfigManager is cast to
            // Integer, so a value of another type throws ClassCastException, which the catch below
            // handles.
            CollectionToolRunCommand cmd = new CollectionToolRunCommand.Builder()
                    .ctAgentPath(ctAgentExePath)
                    .deployDummyAgent(false)
                    .serverHostName(serverHostName)
                    .scanOptions(scanOptions)
                    .serverPortNumber((Integer) ConfigManager.getInstance().getCollectionToolCommunicationPortNumber().getData())
                    .sessionId(sessionId)
                    .build();
            // launch the collection tool as the given user
            ProcessLaunch pl = CollectionToolDriver.launchProcessAs(userDomain, userId, password, "", cmd.toString());
            
            // Exit code 0 is the only success; any other code is logged and sent to the user as an
            // error dialog event carrying the code and the cause.
            if (pl.getExitCode() == 0) {
                LOGGER.info("Collection tool ran successfully - session id : {}", sessionId);
            } else {
                LOGGER.error("Collection tool Exectution failed Error Code : {}. Cause {}", pl.getExitCode(), pl.getCause());
                GlobalEventManager.get().postEvent(
                        new CTErrorEvent(
                                new CTError(
                                        CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE,
                                        CTError.CTErrorNotificationType.ERR_NOTIFICATION_DIALOG,
                                        sessionId,
                                        "Cyber Triage",
                                        "Error running collection tool locally",
                                        "Error Code : "+pl.getExitCode()+"\nCause "+pl.getCause())));                
            }
        } catch (Throwable ex) {
            // Catching Throwable makes any failure during the build or launch reach the user as an
            // event instead of ending the task with only a stack trace.
            LOGGER.error("Collection tool Error - session id : {}", sessionId,  ex);
            GlobalEventManager.get().postEvent(
                    new CTErrorEvent(
                            new CTError(
                                    CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE,
                                    CTError.CTErrorNotificationType.ERR_NOTIFICATION_DIALOG,
                                    sessionId,
                                    "Cyber Triage",
                                    "Error running collection tool locally",
                                    ex.getLocalizedMessage())));
            
        }
    }

    @Override
    public void cancelTask() {
         // This method cancels only the listener task passed in; the class keeps no handle to the
         // launched process.
         remoteSessionListenerTask.cancel();
    }
}
