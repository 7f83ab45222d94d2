package com.dorrolia.df.cybertriage;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.SessionManager;
import com.dorrolia.df.cybertriage.core.batching.LaunchManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.error.CTError.CTErrorCategory;
import com.dorrolia.df.cybertriage.core.error.CTError.CTErrorNotificationType;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.session.CTErrorEvent;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.ui.actions.ShowOptionsAction;
import com.dorrolia.df.cybertriage.utils.CoreUtil;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.dorrolia.df.cybertriage.utils.FileVersionHelper;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.beans.property.SimpleLongProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Pair;

import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs pre-launch validations to catch configuration errors that might
 * impact the collection launch.
 */
public class NewSessionValidationUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(NewSessionValidationUtil.class);
    private final Window owner;
    private final String hostName;
    private final SessionIngestType type;
    private final String fileName;
    private String serverHostName;
    private String userDomain;
    private String userId;
    /**
     * These three are set only when the credentials dialog returns a result, so they stay null
     * unless REMOTE_AGENT_AUTO validation reaches that dialog.
     */
    private String password;

    /**
     * The static helpers pass null for hostName, type and fileName; such instances may call only
     * the checks that read runtime config.
     */
    public NewSessionValidationUtil(Window owner, String hostName, SessionIngestType type, String fileName) {
        this.owner = owner;
        this.hostName = hostName;
        this.type = type;
        this.fileName = fileName;
    }

    /**
     * Run the validation checks on the data sources requested.
     *
     * @return true if all checks for the ingest type passed; false otherwise.
     */
    public boolean isValid() {
        try {
            switch (type) {
                case REMOTE_AGENT_AUTO:
                    // The checks short-circuit in this order, so the credentials prompt appears
                    // only after every configuration and host check has passed. Each failing check
                    // shows its own dialog and stops the later ones.
                    return (lookupServerHostName()
                            && isPsExecConfigured()
                            && isCTAgentAvailable()
                            && isHostNameValid(hostName)
                            && isCredentialsValid());
                case REMOTE_AGENT_MANUAL:
                    return lookupServerHostName() && isHostNameValid(hostName);
                case MEMORY_IMAGE:
                    // Volatility is checked first, so a missing executable is reported without
                    // also checking the image file.
                    return isVolatilityExeAvailable() && doesFileNameExist();
                default:
                    // This also covers the local disk and file ingest types. A null type throws
                    // NullPointerException at the switch, so instances built by the static helpers
                    // must not call isValid.
                    return (doesFileNameExist());
            }
        } catch (InterruptedException | ExecutionException ex) {
            LOGGER.error("Validation process error ", ex);
            DialogUtils.newExceptionAlert("Unexpected Error", "Unexpected processing error encountered.", ex);
            return false;
        }
    }

    /**
     * Returns the looked up server hostname.
     *
     * @return the server hostname, or null if it has not been looked up.
     */
    public String getServerHostName() {
        return serverHostName;
    }

    /**
     * Get the user domain entered in the credentials dialog.
     *
     * @return the user domain.
     */
    public String getUserDomain() {
        return userDomain;
    }

    /**
     * Get the user id entered in the credentials dialog.
     *
     * @return the user id.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Returns the password entered in the credentials dialog for remote host
     * actions.
     *
     * @return the password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Lookup and remember this hosts computer name.
     *
     * @return true if the hostname was determined; false otherwise.
     */
    private boolean lookupServerHostName() {
        // Client mode takes the configured server name and always returns true; the local lookup
        // is used only in other modes.
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
            serverHostName = LocalRuntimeConfigMgr.getRuntimeConfig().getServerHostName();
            return true;
        } else {
            try {
                // On failure serverHostName keeps its earlier value, which is null on a fresh
                // instance.
                serverHostName = InetAddress.getLocalHost().getCanonicalHostName();
                return true;
            } catch (UnknownHostException ex) {
                LOGGER.error("Couldnt lookup this computer's host name.", ex);
                return false;
            }
        }
    }

    /**
     * Prompt for the user credentials and remember them.
     *
     * @return true if credentials were entered; false if the dialog was
     * cancelled.
     */
    private boolean isCredentialsValid() {

        CredentialsDialog cDialog = new CredentialsDialog(hostName, owner);
        Optional<Triple<String, String, String>> result = cDialog.showDialog();
        // Cancelling leaves the credential fields at their earlier values.
        if (result.isPresent()) {
            userDomain = result.get().getLeft();
            userId = result.get().getMiddle();
            password = result.get().getRight();
        } else {
            return false;
        }

        return true;
    }

    /**
     * Determine if the specified hostname is resolvable to an IP. Return false
     * if the test fails for any reason but DO NOT attempt to recover.
     *
     * @param hostName Hostname to validate.
     * @return true if the host was successfully validated; false otherwise.
     */
    private boolean isHostNameValid(String hostName) throws InterruptedException, ExecutionException { 

        // createTask hands back this one Task instance, and a Task can run only once, so this
        // Service must be started only once.
        Task<Boolean> validateHostName = getValidateHostNameTask(hostName);

        Service<Boolean> hostValidateService = new Service<Boolean>() {
            @Override
            protected Task<Boolean> createTask() {
                return validateHostName;
            }
        };

        // The progress dialog is bound to the task before it starts, so it follows the task from
        // its first state.
        DialogUtils.showProgressDialog("Cyber Triage", "", validateHostName, owner);

        // A nested event loop keeps the UI thread, and with it the progress dialog, running until
        // resolution finishes; get() then returns at once, and any InterruptedException or
        // ExecutionException from it goes to the handler in isValid.
        validateHostName.runningProperty().addListener((o, wasRunning, running) -> {
            if (!running) {
                Platform.exitNestedEventLoop(validateHostName, null);
            }
        });
        hostValidateService.start();
        Platform.enterNestedEventLoop(validateHostName);
        boolean validHost = validateHostName.get();

        if (!validHost) {
            // A failed lookup is reported through the global event manager, not through a dialog
            // built here.
            GlobalEventManager.get().postEvent(new CTErrorEvent(new CTError(CTErrorCategory.ERR_CAT_REMOTE_AGENT,
                    CTErrorNotificationType.ERR_NOTIFICATION_DIALOG,
                    -1L, "Cyber Triage", "Target hostname is invalid or unreachable.", "")));
        }

        return validHost;
    }

    public Task<Boolean> getValidateHostNameTask(String hostName) {
        return new Task<Boolean>() {
            // Sets indeterminate progress and the initial message when the task is created.
            final Object cons = new Object() {
                {
                    updateProgress(-1, -1);
                    updateMessage("Validating host name");
                }
            };

            @Override
            protected Boolean call() {
                updateProgress(-1, -1);
                updateMessage("Validating host name");

                // Every Exception ends as FALSE rather than a failed task, so failed() is reached
                // only for throwables that are not Exceptions.
                Boolean state = Boolean.FALSE;
                try {
                    // Only name resolution is tested; the host is never contacted, though the
                    // error text also says "unreachable".
                    InetAddress.getByName(hostName);
                    state = Boolean.TRUE;
                } catch (UnknownHostException ex) {
                    LOGGER.error("Hostname resoltion failure : {} ", hostName, ex);
                } catch (Exception ex) {
                    LOGGER.error("host name validation failed : {} ", hostName, ex);
                }

                return state;
            }

            @Override
            protected void failed() {
                LOGGER.error("Error during fx task Execution ", getException());
            }
        };
    }

    /**
     * Determine if PsExec is properly configured in the config file.
     *
     * @return true if PsExec is present, supported and its EULA accepted.
     */
    private boolean isPsExecConfigured() {

        String psExecExePath = LocalRuntimeConfigMgr.getRuntimeConfig().getPsExecPath();
        File psExec = new File(psExecExePath);

        if (!psExec.exists()) {
            Alert alert = new Alert(Alert.AlertType.WARNING, "Do you want to configure it now?", ButtonType.YES, ButtonType.NO);

            alert.setHeaderText("PsExec has not been configured.\nCyber Triage uses PsExec to remotely install its collection tool.");
            alert.initOwner(owner);
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initStyle(StageStyle.UTILITY);

            // Closing the alert without choosing is treated as NO.
            ButtonType showAndWait = alert.showAndWait().orElse(ButtonType.NO);

            if (showAndWait.equals(ButtonType.YES)) {
                //invoke options action             
                new ShowOptionsAction(owner.getScene().getFocusOwner(), "General", null).handle(null);
            }
            return false;
        }
        //Check for version and Arch
        Pair<Boolean, String> verInfo = FileVersionHelper.getFileVersion(psExecExePath);
        String psexecVersion = verInfo.getValue();
        if (FileVersionHelper.isSupportedPsExecVersion(psexecVersion) && verInfo.getKey()) {
            //Check if PsExec EULA has been accepted
            if (!LocalRuntimeConfigMgr.getRuntimeConfig().getPsExecEULAAccepted()) {

                Alert alert = new Alert(Alert.AlertType.WARNING, "Do you want to configure it now?", ButtonType.YES, ButtonType.NO);

                alert.setHeaderText("PsExec EULA has not been accepted.\nCyber Triage uses PsExec to remotely install its collection tool.");
                alert.initOwner(owner);
                alert.initModality(Modality.APPLICATION_MODAL);
                alert.initStyle(StageStyle.UTILITY);

                ButtonType showAndWait = alert.showAndWait().orElse(ButtonType.NO);

                if (showAndWait.equals(ButtonType.YES)) {
                    //invoke options action             
                    new ShowOptionsAction(owner.getScene().getFocusOwner(), "General", null).handle(null);
                }
                return false;
            }
            return true;
        } else {
            Alert alert = new Alert(Alert.AlertType.WARNING, "Do you want to configure it now?", ButtonType.YES, ButtonType.NO);

            alert.setHeaderText("Please configure PsExec v2.33 32 bit or greater. Detected v: " + psexecVersion
                    + (verInfo.getKey() ? " 32 bit." : " 64 bit."));
            alert.initOwner(owner);
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initStyle(StageStyle.UTILITY);

            ButtonType showAndWait = alert.showAndWait().orElse(ButtonType.NO);

            if (showAndWait.equals(ButtonType.YES)) {
                //invoke options action             
                new ShowOptionsAction(owner.getScene().getFocusOwner(), "General", null).handle(null);
            }
            return false;
        }
    }

    /**
     * Determine if the file given at construction exists.
     *
     * @return true if the file exists.
     */
    private boolean doesFileNameExist() {

        File infile = new File(fileName);
        if (infile.exists()) {
            return true;
        } else {
            Alert alert = new Alert(AlertType.ERROR);

            alert.setTitle("Cyber Triage");
            alert.setContentText("\"" + this.fileName + "\" does not exist");
            alert.showAndWait();
            return false;
        }
    }

    /**
     * Determine if the Collection Tool exists.
     *
     * @return true if the collection tool exists.
     */
    private boolean isCTAgentAvailable() {
        try {
            // getCanonicalPath can throw IOException; the catch below then posts the generic
            // message and returns false.
            File collectionToolFile = new File(LocalRuntimeConfigMgr.getRuntimeConfig().getCyberTriageRemoteLiveCollectionToolPath());
            if (!collectionToolFile.exists()) {
                GlobalEventManager.get().postEvent(new CTErrorEvent(new CTError(CTErrorCategory.ERR_CAT_REMOTE_AGENT,
                        CTErrorNotificationType.ERR_NOTIFICATION_DIALOG,
                        -1L, "Cyber Triage", String.format("Cyber Triage remote collection tool could not be located at %s.", collectionToolFile.getCanonicalPath()), "")));
            }
            return collectionToolFile.exists();
        } catch (Exception ex) {
            GlobalEventManager.get().postEvent(new CTErrorEvent(new CTError(CTErrorCategory.ERR_CAT_REMOTE_AGENT,
                    CTErrorNotificationType.ERR_NOTIFICATION_DIALOG,
                    -1L, "Cyber Triage", "Cyber Triage remote collection tool could not be located.", "")));
            return false;
        }
    }

    /**
     * Determine if the Volatility executable exists.
     *
     * @return true if the Volatility executable exists.
     */
    private boolean isVolatilityExeAvailable() {
        File volatilityExe = new File(LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityExePath());
        if (volatilityExe.exists()) {
            return true;
        } else {
            Alert alert = new Alert(AlertType.ERROR);

            alert.setTitle("Cyber Triage");
            alert.setContentText("Volatility executable required but not found. Aborting Analysis.");
            alert.showAndWait();
            return false;
        }
    }

    /**
     * Validate that remote host actions can be performed - currently only
     * collection tool presence is verifiable.
     *
     * @param window Window object to associate dialog with.
     * @return true if the collection tool is present.
     */
    public static boolean validateCollectionToolConfig(Window window) {

        // isCTAgentAvailable reads only runtime config, so the null constructor arguments are not
        // used.
        return (new NewSessionValidationUtil(window, null, null, null)).isCTAgentAvailable();
    }

    /**
     * Validate that PsExec is configured for remote host actions.
     *
     * @param window Window object to associate dialog with.
     * @return true if PsExec is properly configured.
     */
    public static boolean validatePsExecConfiguration(Window window) {

        return (new NewSessionValidationUtil(window, null, null, null)).isPsExecConfigured();
    }

    /**
     * Return the server hostname of this computer.
     *
     * @param window Window object to associate dialog with.
     * @return the server hostname, or null if it could not be determined.
     */
    public static String getServerHostname(Window window) {

        NewSessionValidationUtil util = new NewSessionValidationUtil(window, null, null, null);
        // The boolean result is ignored; a null return is the only failure signal.
        util.lookupServerHostName();
        return util.getServerHostName();
    }

   
    /**
     * Validate the number of simultaneous collections that can be run. Prompt
     * the user if necessary if they exceed the limit.
     *
     * @return 0 if a new collection may be made, the id of the existing
     * collection if the user chose to open it, or -1 otherwise.
     */
    public static Long validateSimultaneousSessions() {

        // The property only holds the result: 0 allows a new collection, a session id means open
        // that one, and -1 means abort.
        SimpleLongProperty selectedSessionId = new SimpleLongProperty(0l);

        // Only stand-alone mode without a batching licence is limited. Every other case returns 0
        // at once.
        if ((LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.STAND_ALONE)
                && (!LicenseManager.getInstance().getLicense().supportsBatching())) {

            // A positive value is the id of the collection already running; 0 or less means the
            // limit is not reached.
            Long maxConcurretCollectionExceeded = CoreUtil.isMaxConcurretCollectionExceeded();
            if (maxConcurretCollectionExceeded > 0l) {
                Long sessionId = maxConcurretCollectionExceeded;
                // If the cache lacks that id, this throws IllegalStateException instead of
                // returning.
                Collection c = CachedCollections.get().getCollection(sessionId).orElseThrow(() -> new IllegalStateException("Collection Id not found. id: " + sessionId));
                Alert alert = new Alert(AlertType.INFORMATION, "Unable to make a new collection. The Standard version of Cyber Triage supports only one collection at a time. Would you like to open the collection " + c.getName() + "?", ButtonType.YES, ButtonType.NO);
                alert.setTitle("Cyber Triage");
                alert.setHeaderText("Simultaneous Collections Warning");
                alert.initModality(Modality.APPLICATION_MODAL);

                // Closing the alert counts as NO, giving -1.
                ButtonType showAndWait = alert.showAndWait().orElse(ButtonType.NO);

                if (showAndWait.equals(ButtonType.YES)) {
                    selectedSessionId.set(sessionId);
                } else {
                    selectedSessionId.set(-1l);
                }
            }
        }

        return selectedSessionId.get();
    }

    /**
     * In stand-alone mode, refuse adding a live host while other collections
     * are active or queued.
     *
     * @param ingestType Ingest type of the host to add.
     * @return true if the host may be added.
     */
    public static boolean validateSimultaneousHosts(SessionIngestType ingestType) {

        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() != RuntimeMode.STAND_ALONE) {
            return true;
        }

        // Only live host types, REMOTE_AGENT_AUTO and REMOTE_AGENT_MANUAL, are limited here.
        if (!(ingestType == SessionIngestType.REMOTE_AGENT_AUTO || ingestType == SessionIngestType.REMOTE_AGENT_MANUAL)) {
            return true;
        }

        boolean anyCurrentActivity = false;

        try {
            Set<Long> activeCollectionIds = SessionManager.getInstance().getActiveCollectionIds();
            Set<Long> queuedCollectionIds = LaunchManager.getQueuedCollectionIds();
            // Any active or queued collection blocks the add, for example one queued and none
            // active.
            anyCurrentActivity = !(activeCollectionIds.isEmpty() && queuedCollectionIds.isEmpty());

        } catch (AppException ex) {
            LOGGER.error("Unable to get current activity list", ex);
        }

        if (anyCurrentActivity) {
            String hostType = " ";
            if (ingestType == SessionIngestType.REMOTE_AGENT_AUTO) {
                hostType = "Live Automatic";
            } else if (ingestType == SessionIngestType.REMOTE_AGENT_MANUAL) {
                hostType = "Live Manual";
            }
            Alert alert = new Alert(AlertType.INFORMATION, "Unable to add a new "+hostType+" host while other hosts are in progress. Please wait for current activity to complete.");
            alert.setTitle("Cyber Triage");
            alert.setHeaderText("Unable to add "+hostType);
            alert.initModality(Modality.APPLICATION_MODAL);

            // show() does not wait, so false is returned while the alert is still open.
            alert.show();
        }

        return !anyCurrentActivity;
    }
}
