/*
 * Handles the first wizard step, where the user picks how data for a new session arrives. Each
 * button handler records a SessionIngestType in the SessionWizardData shared through the
 * WizardContainer, then asks the container to advance from this scene to a named host-details
 * scene. Some choices first pass checks on license type, runtime mode, PsExec and collection tool
 * setup, simultaneous host limits, or whether other collections are active or queued. The
 * container must be supplied through setWizardContainer; until then every button handler does
 * nothing. initialize, run after FXML injection, wires hover handlers that fill three help labels,
 * and initView adds a LITE-license hint to the automatic live button and dims it.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import com.dorrolia.df.cybertriage.NewSessionValidationUtil;
import com.dorrolia.df.cybertriage.core.SessionManager;
import com.dorrolia.df.cybertriage.core.batching.LaunchManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.datamodel.UploadFileContentOption;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.server.JSONIngestService;
import com.dorrolia.df.cybertriage.ui.models.SessionWizardData;

import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the new session dialog
 *
 */
public class NewSessionSelection implements WizardContent {

    /**
     * Used only when the local disk check fails; it is keyed to JSONIngestService, so its output
     * appears under that class's logger name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(JSONIngestService.class);
    @FXML
    private VBox newSessionPane;
    @FXML
    private Button liveAutButton;
    @FXML
    private Button memoryImgButton;
 
    @FXML
    private Button diskImgButton;
    @FXML
    private Button liveFileButton;
    @FXML
    private Button liveManualButton;
    @FXML
    private Button kapeButton;
    @FXML
    private Button logicalDirButton;
    @FXML
    private Button localDiskButton;
    /**
     * The three help labels are always written together by setHelp and blanked together by
     * clearHelp; the second message line stays empty except for the LITE hint.
     */
    @FXML
    private Label helpTitle;
    @FXML
    private Label helpMessage;
    @FXML
    private Label helpMessageLine2;

    /**
     * Shared wizard host that holds the SessionWizardData changed here and performs scene
     * transitions; setWizardContainer accepts a raw WizardContainer and stores it here.
     */
    private WizardContainer<SessionWizardData> wizardContainer;
    
    /**
     * Returned by getName and passed as the source scene to every advance call.
     */
    final static String NAME = "New Session";
    
    /**
     * Stored and returned for the container; nothing in this class reads it.
     */
    private String previousSceneName;
    
    /**
     * No checks: records DISK_IMAGE and moves straight to the automatic host details scene.
     */
    @FXML
    void diskImageAction(ActionEvent event) {
        if(Objects.nonNull(wizardContainer)) {
            initNewSessionWizardData(SessionIngestType.DISK_IMAGE);
            wizardContainer.advance(this.getName(), "Host Details Automatic", WizardContainer.TxDirection.FORWARD);
        }
    }

    @FXML
    void liveAutomaticAction(ActionEvent event) {
        // LITE licenses stop here; initView only dims the button, which stays clickable, so this
        // guard is what actually blocks the action.
        if(LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.LITE) {
           return;
        }
        
        if(Objects.nonNull(wizardContainer)) {
            // The simultaneous-hosts check runs even when an earlier check failed, but because of
            // the short-circuit OR a failed PsExec check skips the collection tool check.
            boolean passValidation = true;
            // CLIENT mode skips both configuration checks; in other modes the pane must already
            // sit in a shown scene, since its window is fetched for each check.
            if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() != RuntimeMode.CLIENT){
                if (!NewSessionValidationUtil.validatePsExecConfiguration(getRoot().getScene().getWindow())
                    || !NewSessionValidationUtil.validateCollectionToolConfig(getRoot().getScene().getWindow())) {
                    passValidation = false;
                }
            }
            if (!NewSessionValidationUtil.validateSimultaneousHosts(SessionIngestType.REMOTE_AGENT_AUTO)) {
                passValidation = false;
            }
            
            // Wizard data is changed only after all checks pass, so a failed check leaves the
            // previously recorded session source as it was.
            if (passValidation) {
                initNewSessionWizardData(SessionIngestType.REMOTE_AGENT_AUTO);
                wizardContainer.advance(this.getName(), "Host Details Automatic", WizardContainer.TxDirection.FORWARD);
            }
        }
    }

    /**
     * Unlike the other handlers, the session source is recorded before the target scene is chosen.
     */
    @FXML
    void liveFileAction(ActionEvent event) {
         if(Objects.nonNull(wizardContainer)) {
            initNewSessionWizardData(SessionIngestType.COLLECTION_FILE);
            // Licenses that support batching go to the file host details scene; all others reuse
            // the automatic host details scene.
            if (LicenseManager.getInstance().getLicense().supportsBatching()) {
                wizardContainer.advance(this.getName(), "Host Details Files", WizardContainer.TxDirection.FORWARD);
            }
            else {
                wizardContainer.advance(this.getName(), "Host Details Automatic", WizardContainer.TxDirection.FORWARD);
            }
            
        }
    }

    /**
     * Only the simultaneous-hosts limit applies here; there is no license, runtime mode or PsExec
     * check as in the automatic live path.
     */
    @FXML
    void liveManualAction(ActionEvent event) {
        if(Objects.nonNull(wizardContainer)) {
            boolean passValidation = true;
            
            if (!NewSessionValidationUtil.validateSimultaneousHosts(SessionIngestType.REMOTE_AGENT_MANUAL)) {
                passValidation = false;
            }
            if (passValidation) {
                initNewSessionWizardData(SessionIngestType.REMOTE_AGENT_MANUAL);
                wizardContainer.advance(this.getName(), "Host Details Automatic", WizardContainer.TxDirection.FORWARD);
            }
            

        }
    }

    /**
     * Memory images turn off hash scanning and file content upload, overwriting whatever those
     * fields held in the shared wizard data, before advancing.
     */
    @FXML
    void memoryImageAction(ActionEvent event) {
        if(Objects.nonNull(wizardContainer)) {
            initNewSessionWizardData(SessionIngestType.MEMORY_IMAGE);
            wizardContainer.getWizardData().setSendHashesForScan(false);
            wizardContainer.getWizardData().setUploadFileContentOption(UploadFileContentOption.DO_NOTHING);
            wizardContainer.advance(this.getName(), "Host Details Automatic", WizardContainer.TxDirection.FORWARD);
        }
    }
    
    @FXML
    void kapeAction(ActionEvent event) {
        if(Objects.nonNull(wizardContainer)) {
            initNewSessionWizardData(SessionIngestType.KAPE_COLLECTION);
            wizardContainer.advance(this.getName(), "Host Details Automatic", WizardContainer.TxDirection.FORWARD);
        }
    }

    @FXML
    void logicalDirAction(ActionEvent event) {
        if(Objects.nonNull(wizardContainer)) {
            initNewSessionWizardData(SessionIngestType.LOGICAL_DIRECTORY);
            wizardContainer.advance(this.getName(), "Host Details Automatic", WizardContainer.TxDirection.FORWARD);
        }
    }
    
       /**
        * A local disk may start only when nothing else is running or waiting; otherwise a blocking
        * warning is shown and the wizard stays on this scene.
        */
       @FXML
    void localDiskAction(ActionEvent event) {
        if(Objects.nonNull(wizardContainer)) {
            try {
                // Both lookups must return empty lists; one active or one queued collection id is
                // enough to refuse.
                if (SessionManager.getInstance().getActiveCollectionIds().isEmpty() && LaunchManager.getQueuedCollectionIds().isEmpty()) {
                    initNewSessionWizardData(SessionIngestType.LOCAL_DISK_IMAGE);
                    wizardContainer.advance(this.getName(), "Host Details Automatic", WizardContainer.TxDirection.FORWARD);
                } else {
                    // Show modal dialog saying not allowed to add local disk while others are running
                    showBatchDialog();
                }
            } catch (AppException ex) {
                // If either lookup throws, the error is logged and neither the wizard nor any
                // dialog is shown.
                LOGGER.error("Error seeing if collections are currently running or queued up", ex);
            }
        }
    }
   

    /**
     * Called by the FXML loader after field injection; the asserts only run when assertions are
     * enabled.
     */
    @FXML
    void initialize() {
        assert newSessionPane != null : "fx:id=\"newSessionPane\" was not injected: check your FXML file 'NewSessionSelection.fxml'.";
        assert liveAutButton != null : "fx:id=\"liveAutButton\" was not injected: check your FXML file 'NewSessionSelection.fxml'.";
        assert memoryImgButton != null : "fx:id=\"memoryImgButton\" was not injected: check your FXML file 'NewSessionSelection.fxml'.";
        assert diskImgButton != null : "fx:id=\"diskImgButton\" was not injected: check your FXML file 'NewSessionSelection.fxml'.";
        assert liveFileButton != null : "fx:id=\"liveFileButton\" was not injected: check your FXML file 'NewSessionSelection.fxml'.";
        assert liveManualButton != null : "fx:id=\"liveManualButton\" was not injected: check your FXML file 'NewSessionSelection.fxml'.";
        assert kapeButton != null : "fx:id=\"kapeButton\" was not injected: check your FXML file 'NewSessionSelection.fxml'.";
        assert logicalDirButton != null : "fx:id=\"logicalDirButton\" was not injected: check your FXML file 'NewSessionSelection.fxml'.";
        assert localDiskButton != null : "fx:id=\"localDiskButton\" was not injected: check your FXML file 'NewSessionSelection.fxml'.";
        
        assert helpTitle != null : "fx:id=\"helpTitle\" was not injected: check your FXML file 'NewSessionSelection.fxml'.";
        assert helpMessage != null : "fx:id=\"helpMessage\" was not injected: check your FXML file 'NewSessionSelection.fxml'.";
        assert helpMessageLine2 != null : "fx:id=\"helpMessageLine2\" was not injected: check your FXML file 'NewSessionSelection.fxml'.";
        
        // Hover handlers need the injected buttons and labels, so they are wired here and not in a
        // constructor.
        init();
 
    }

    @Override
    public void setWizardContainer(WizardContainer container) {
        this.wizardContainer = container;
    }
    
     @Override
    public Node getRoot() {
        return newSessionPane;
    }

    @Override
    public String getName() {
        return NewSessionSelection.NAME;
    }

    
    /**
     * Labels start blank; each button then gets an enter handler showing its hint and an exit
     * handler blanking all three labels.
     */
    private void init() {
        clearHelp();
        
        /**
         * Add Mouse Over Listener to give hint to users
         */
        liveAutButton.addEventHandler(MouseEvent.MOUSE_ENTERED,
                event -> {
                    setHelp("Live Collection Automatic", "Copy collection tool to host using PsExec. Data is sent back over the network."); 
                });
        liveAutButton.addEventHandler(MouseEvent.MOUSE_EXITED,
                event -> {
                    clearHelp();
                });
        
        memoryImgButton.addEventHandler(MouseEvent.MOUSE_ENTERED,
                event -> {
                    setHelp("Memory Image Collection", "Analyze a memory image using Volatility."); 
                });
        memoryImgButton.addEventHandler(MouseEvent.MOUSE_EXITED,
                event -> {
                    clearHelp();
                });
        
        diskImgButton.addEventHandler(MouseEvent.MOUSE_ENTERED,
                event -> {
                    setHelp("Disk Image Collection", "Extract artifacts and important files from a disk image."); 
                });
        diskImgButton.addEventHandler(MouseEvent.MOUSE_EXITED,
                event -> {
                    clearHelp();
                });
        
        liveFileButton.addEventHandler(MouseEvent.MOUSE_ENTERED,
                event -> {
                    setHelp("Live Collection File", "Import a file that was manually created by the collection tool. ");
                });
        liveFileButton.addEventHandler(MouseEvent.MOUSE_EXITED,
                event -> {
                    clearHelp();
                });

        liveManualButton.addEventHandler(MouseEvent.MOUSE_ENTERED,
                event -> {
                    setHelp("Live Collection Manual", "Open network connection to receive data from manual start of collection tool.");
                });
        liveManualButton.addEventHandler(MouseEvent.MOUSE_EXITED,
                event -> {
                    clearHelp();
                });
        
        kapeButton.addEventHandler(MouseEvent.MOUSE_ENTERED,
                event -> {
                    setHelp("KAPE", "Extract artifacts from a VHD file created by KAPE.");
                });
        kapeButton.addEventHandler(MouseEvent.MOUSE_EXITED,
                event -> {
                    clearHelp();
                });
        
        logicalDirButton.addEventHandler(MouseEvent.MOUSE_ENTERED,
                event -> {
                    setHelp("Logical Files", "Analyze a folder containing files copied from the target machine.");
                });
        logicalDirButton.addEventHandler(MouseEvent.MOUSE_EXITED,
                event -> {
                    clearHelp();
                });

        localDiskButton.addEventHandler(MouseEvent.MOUSE_ENTERED,
                event -> {
                    setHelp("Local Disk", "Analyze a drive from your local machine.");
                });
        localDiskButton.addEventHandler(MouseEvent.MOUSE_EXITED,
                event -> {
                    clearHelp();
                });
        
    }
    
    /**
     * Shared by every handler that records a choice; it requires wizard data with an incident
     * already set, otherwise it throws IllegalArgumentException out of the handler and advance is
     * never reached.
     */
    private void initNewSessionWizardData(SessionIngestType source) {
        SessionWizardData data = wizardContainer.getWizardData();
        
        if (data == null || data.getIncident() == null) {
            throw new IllegalArgumentException("data is null");
        }
        
        // Only the session source is set here; other fields such as the memory image options are
        // changed by the individual handlers.
        data.setSessionSource(source);
    }
    
    /**
     * Sets all three labels to the empty string rather than hiding them.
     */
    private void  clearHelp() {
        helpTitle.setText("");
        helpMessage.setText("");
        helpMessageLine2.setText("");
    }
    
    /**
     * Two-line form clears the second message line so an earlier three-line hint does not linger.
     */
    private void  setHelp(String title, String msg) {
        setHelp(title, msg, "");
    }
    
    private void  setHelp(String title, String msg, String msg2) {
        helpTitle.setText(title);
        helpMessage.setText(msg);
        helpMessageLine2.setText(msg2);
    }

    @Override
    public void setPreviousSceneName(String name) {
        this.previousSceneName = name;
    }

    @Override
    public String getPreviousSceneName() {
        return this.previousSceneName;
    }

    /**
     * For LITE licenses a second enter handler is added to liveAutButton; the one from init stays
     * registered, so both write the labels on hover, and each further call to initView adds
     * another.
     */
    @Override
    public void initView() {
        if(LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.LITE) {
            liveAutButton.addEventHandler(MouseEvent.MOUSE_ENTERED,
                event -> {
                    setHelp("Live Collection Automatic", "This option is not available in LITE mode. Please contact",
                            "support@vendor.example for details."); 
                });
            // Only lowers opacity; the button still fires liveAutomaticAction, which has its own
            // LITE guard.
            liveAutButton.setStyle("-fx-opacity: 0.4");
        }
    }

    /**
     * Application-modal warning; showAndWait blocks the calling handler until the user dismisses
     * it.
     */
    private void showBatchDialog() {
        Alert alert = new Alert(Alert.AlertType.WARNING, "A local disk cannot be added while other hosts are being processed.", 
                ButtonType.OK);
        alert.setTitle("Cyber Triage");
        alert.setHeaderText("Cannot Add Local Disk");
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.showAndWait();
    }
}
