/*
 * Runs one wizard step that starts a background task to create a collection session and shows that
 * task's progress, errors and navigation choices. When the wizard finishes animating in,
 * finishedLoadingAnimation builds a Service whose task type depends on the runtime mode (client or
 * stand-alone) and starts it. The task reports back through the package-private update methods,
 * most of which hand their work to the FX thread. initView resets every widget and registers this
 * view on the sync and async event buses, and unloadView drops the service and task and
 * unregisters. Event handlers act only on events whose collection id equals the wizard data's id;
 * they may jump to the session summary or show an error. Back, Home and OK either move through the
 * wizard container or fire a close request on the window.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import com.dorrolia.df.cybertriage.core.batching.CollectionReceivedServerEvent;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.NewRemoteCollectionEvent;
import com.dorrolia.df.cybertriage.core.event.session.NewNoteEvent;
import com.dorrolia.df.cybertriage.ui.actions.ExtractAgentAction;
import com.dorrolia.df.cybertriage.ui.models.SessionWizardData;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.dorrolia.fx.event.CancelButtonStateUIEvent;
import com.dorrolia.fx.event.CollectionQueuedClientEvent;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.util.Objects;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.StringUtils;

/**
 * View/scene for the launch screen
 */
public class LaunchStatusScreen implements WizardContent {

    @FXML
    private VBox launchStatusPane;

    @FXML
    private Text titleTxt;

    @FXML
    private HBox manualActionsHbox;

    @FXML
    private Text hostnameText;

    @FXML
    private Text portNumberTxt;

    @FXML
    private Text sessionIdLabelTxt;
    
    @FXML
    private Text sessionIdTxt;
    
    @FXML
    private Text manualCmdTxt;

    @FXML
    private Hyperlink openCollectionToolsLink;

    @FXML
    private VBox statusMessageVBox;

    @FXML
    private Text currentStatusText;

    @FXML
    private Text userOptionsText;

    @FXML
    private ProgressBar progressBar;

    @FXML
    private HBox errorContainer;

    @FXML
    private Text errorText;

    @FXML
    private TitledPane detailsContainer;

    @FXML
    private TextArea detailsText;

    @FXML
    private HBox navButtonBar;

    @FXML
    private Button cancelButton;

    @FXML
    private Button homeButton;

    @FXML
    private Button backButton;

    @FXML
    private Button okButton;

    private WizardContainer<SessionWizardData> wizardContainer;

    private String previousSceneName;

    public static final String NAME = "Launch Status";

    /**
     * Stays null until finishedLoadingAnimation, and stays null there too if the runtime mode is
     * neither client nor stand-alone; cancelAction and the start call both check for null.
     */
    private Service<Boolean> createSessionService = null;
    /**
     * Assigned inside the service's createTask, so it is only non-null once the service has begun
     * running; homeButtonAction uses it for cleanup.
     */
    private CreateSessionTask createSessionTask = null;

    /**
     * Starts true and is cleared only by invalidateSession, which the NewNoteEvent handler calls;
     * backButtonAction then refreshes the wizard timestamp.
     */
    private boolean isSessionValid = true;

    /**
     * Set by the CollectionReceivedServerEvent and NewRemoteCollectionEvent handlers for a
     * matching collection, but only the CollectionReceivedServerEvent handler checks it; initView
     * and unloadView reset it.
     */
    private boolean collectionReceivedServerEventProcessed = false;

    /**
     * Holds the last text updateProgressMessage accepted, so that an immediate repeat of it is
     * skipped.
     */
    private String previousMessage = "";

    /**
     * Handles the back button click event.
     * @param event
     */
    @FXML
    void backButtonAction(ActionEvent event) {
        // Renable the cancel button
        GlobalEventManager.getUIAsync().postEvent(new CancelButtonStateUIEvent(false, this));
        // If credentials have to be re-entered, navigate back to the host details page.
        if (wizardContainer.getWizardData().getReEnterCredentials()) {

            // The re-enter flag is set when the service's task succeeds with false; in that case
            // the user goes to host details instead of the recorded previous scene.
            wizardContainer.advance(this.getName(), "Host Details Automatic", WizardContainer.TxDirection.BACKWARD);
        } else {
            // if the session is invalid, reset the time so we don't have a bogus time stamp
            if (!isSessionValid) {
                ((SessionWizardData) wizardContainer.getWizardData()).setTimestamp(System.currentTimeMillis());
            }

            // Only new sessions lose the collection id assigned during this attempt; other
            // collection types keep their id when going back.
            if (wizardContainer.getWizardData().getCollectionType() == SessionWizardData.CollectionType.NEW_SESSION) {
                // cleanup id if this is new session
                wizardContainer.getWizardData().setCollectionId(null);
            }
            // The previous scene name is whatever the container last passed to
            // setPreviousSceneName.
            wizardContainer.advance(this.getName(), this.getPreviousSceneName(), WizardContainer.TxDirection.BACKWARD);

        }
    }

    /**
     * Handles the home button click event.
     * @param event
     */
    @FXML
    void homeButtonAction(ActionEvent event) {
        // The task is null if Home is pressed before the service has created it.
        if (Objects.nonNull(createSessionTask)) {
            createSessionTask.viewUnloadCleanup();
        }
        // From the incident dashboard there is no Home scene to return to, so the view unloads
        // itself and fires a close request, as if the user had closed the stage.
        if (!wizardContainer.getWizardData().isFromIncidentDashboard()) {
            wizardContainer.advance(this.getName(), "Home", WizardContainer.TxDirection.BACKWARD);
        } else {
            unloadView();
            ((Stage) getWindow()).fireEvent(new WindowEvent((Stage) getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST));
        }
    }

    /**
     * Handle the cancel button action.
     * @param event
     */
    @FXML
    void cancelAction(ActionEvent event) {
        // Cancelling the Service cancels its running task; the button bar then offers Back and
        // Home.
        if (Objects.nonNull(wizardContainer) && Objects.nonNull(createSessionService)) {
            createSessionService.cancel();
        }
        // Arguments are in the order cancel, back, home, ok, which differs from the order the
        // buttons are laid out in.
        toggleNavButtons(false, true, true, false);


    }

    /**
     * Handle the ok button action.
     * @param event
     */
    @FXML
    void okButtonAction(ActionEvent event) {
        // A file-content update and a launch from the incident dashboard both end by closing the
        // window; any other case returns to Home.
        if (wizardContainer.getWizardData().getCollectionType() == SessionWizardData.CollectionType.FILE_CONTENT_UPDATE ) {
            ((Stage) getWindow()).fireEvent(new WindowEvent((Stage) getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST));
        } else if (wizardContainer.getWizardData().isFromIncidentDashboard()) {
            ((Stage) getWindow()).fireEvent(new WindowEvent((Stage) getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST));
        }else {
            wizardContainer.advance(this.getName(), "Home", WizardContainer.TxDirection.BACKWARD);
        }
    }

    @FXML
    void initialize() {
        // These checks run only when assertions are enabled; otherwise a missing injection
        // surfaces later as a NullPointerException.
        assert launchStatusPane != null : "fx:id=\"launchStatusPane\" was not injected: check your FXML file 'LaunchStatusScreen.fxml'.";
        assert titleTxt != null : "fx:id=\"titleTxt\" was not injected: check your FXML file 'LaunchStatusScreen.fxml'.";
        assert manualActionsHbox != null : "fx:id=\"manualActionsHbox\" was not injected: check your FXML file 'LaunchStatusScreen.fxml'.";
        assert hostnameText != null : "fx:id=\"hostnameText\" was not injected: check your FXML file 'LaunchStatusScreen.fxml'.";
        assert portNumberTxt != null : "fx:id=\"portNumberTxt\" was not injected: check your FXML file 'LaunchStatusScreen.fxml'.";
        assert sessionIdLabelTxt != null : "fx:id=\"sessionIdLabelTxt\" was not injected: check your FXML file 'LaunchStatusScreen.fxml'.";
        assert sessionIdTxt != null : "fx:id=\"sessionIdTxt\" was not injected: check your FXML file 'LaunchStatusScreen.fxml'.";
        assert manualCmdTxt != null : "fx:id=\"manualCmdTxt\" was not injected: check your FXML file 'LaunchStatusScreen.fxml'.";
        assert openCollectionToolsLink != null : "fx:id=\"openCollectionToolsLink\" was not injected: check your FXML file 'LaunchStatusScreen.fxml'.";
        assert statusMessageVBox != null : "fx:id=\"statusMessageVBox\" was not injected: check your FXML file 'LaunchStatusScreen.fxml'.";
        assert currentStatusText != null : "fx:id=\"currentStatusText\" was not injected: check your FXML file 'LaunchStatusScreen.fxml'.";
        assert progressBar != null : "fx:id=\"progressBar\" was not injected: check your FXML file 'LaunchStatusScreen.fxml'.";
        assert errorContainer != null : "fx:id=\"errorContainer\" was not injected: check your FXML file 'LaunchStatusScreen.fxml'.";
        assert errorText != null : "fx:id=\"errorText\" was not injected: check your FXML file 'LaunchStatusScreen.fxml'.";
        assert detailsContainer != null : "fx:id=\"detailsContainer\" was not injected: check your FXML file 'LaunchStatusScreen.fxml'.";
        assert detailsText != null : "fx:id=\"detailsText\" was not injected: check your FXML file 'LaunchStatusScreen.fxml'.";
        assert navButtonBar != null : "fx:id=\"navButtonBar\" was not injected: check your FXML file 'LaunchStatusScreen.fxml'.";
        assert cancelButton != null : "fx:id=\"cancelButton\" was not injected: check your FXML file 'LaunchStatusScreen.fxml'.";
        assert homeButton != null : "fx:id=\"homeButton\" was not injected: check your FXML file 'LaunchStatusScreen.fxml'.";
        assert backButton != null : "fx:id=\"backButton\" was not injected: check your FXML file 'LaunchStatusScreen.fxml'.";
        assert okButton != null : "fx:id=\"okButton\" was not injected: check your FXML file 'LaunchStatusScreen.fxml'.";


        // The tools link opens the extract dialog; when the dialog yields no data, nothing is
        // extracted.
        openCollectionToolsLink.setOnAction((ActionEvent event) -> {
            ExtractToolsDialog extractToolsDialog = new ExtractToolsDialog();

            DialogUtils.showDialog(extractToolsDialog, "Extract Collection tool", getWindow());

            ExtractToolDialogData extractToolDialogData = extractToolsDialog.getExtractToolDialogData();
            if (Objects.nonNull(extractToolDialogData)) {
                // The extract action is invoked directly with a null event, using the chosen path
                // and the S3 client settings from the dialog.
                new ExtractAgentAction(openCollectionToolsLink.getScene().getWindow(),
                    new File(extractToolDialogData.getExtractPath()),
                    extractToolDialogData.getS3ClientConfig()).handle(null);
            }
        });
    }


    @Override
    public void setWizardContainer(WizardContainer wizardContainer) {
        // The raw container is stored into the typed field, so getWizardData is assumed to return
        // SessionWizardData.
        this.wizardContainer = wizardContainer;
    }

    WizardContainer<SessionWizardData> getWizardContainer() {
        return wizardContainer;
    }

    @Override
    public Node getRoot() {
        return this.launchStatusPane;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void setPreviousSceneName(String name) {
        this.previousSceneName = name;
    }

    @Override
    public String getPreviousSceneName() {
        return previousSceneName;
    }

    /**
     * Every visit starts from a clean state because displayErrorMessage and
     * finishedLoadingAnimation both change the layout.
     */
    @Override
    public void initView() {
        titleTxt.setText(wizardContainer.getWizardData().getSessionSource().getDisplayName());
        detailsText.clear();

        // Removed here so finishedLoadingAnimation can re-insert it for manual remote-agent
        // sessions without adding it twice.
        launchStatusPane.getChildren().remove(manualActionsHbox);

        // The status box is rebuilt because displayErrorMessage replaces its children with the
        // error container.
        statusMessageVBox.getChildren().clear();        
        statusMessageVBox.getChildren().add(currentStatusText);
        statusMessageVBox.getChildren().add(userOptionsText);
        statusMessageVBox.getChildren().add(progressBar);
        
        currentStatusText.setText("");
        userOptionsText.setText("");

        hostnameText.setText("");
        portNumberTxt.setText("");

        // Hidden and unmanaged, so the session id row takes no layout space until
        // updateRemoteManualHostNameAndPort shows it.
        sessionIdLabelTxt.setVisible(false);
        sessionIdLabelTxt.setManaged(false);
        
        sessionIdTxt.setText("");
        sessionIdTxt.setVisible(false);
        sessionIdTxt.setManaged(false);

        manualCmdTxt.setText("");

        // While the task runs, only Cancel is offered.
        toggleNavButtons(true, false, false, false);
        createSessionService = null;

        cancelButton.setDisable(false);
        // For incident-dashboard launches the Home button is relabelled, and homeButtonAction
        // closes the window instead.
        if (wizardContainer.getWizardData().isFromIncidentDashboard()){
            homeButton.setText("Incident Summary");
        }

        // Reset so the first matching CollectionReceivedServerEvent of this visit is handled
        // again.
        collectionReceivedServerEventProcessed = false;

        // Registered on both buses; unloadView unregisters from both, so the two calls must stay
        // paired.
        GlobalEventManager.get().registerEventSubscriber(this);
        GlobalEventManager.getAsync().registerEventSubscriber(this);
    }

    /**
     * Updates the launch status with the remote host and port number info
     *
     * @param hostName
     * @param port
     */
    public void updateRemoteManualHostNameAndPort(String hostName, String port, String cmd, boolean displaySessionId) {
        // May be called from the task's thread, so all control updates are queued onto the FX
        // thread.
        FXUtils.executeOnFxThread(() -> {
            hostnameText.setText(hostName);
            portNumberTxt.setText(port);
            manualCmdTxt.setText(cmd);

            Long collectionId = null;
            SessionWizardData data = getWizardContainer().getWizardData();
            if (data != null) {
                collectionId = data.getCollectionId();
            }
            // The id row appears only when the caller asks for it and the wizard data already
            // holds a collection id; otherwise it is hidden and cleared.
            if (displaySessionId && collectionId != null) {
                sessionIdLabelTxt.setVisible(true);
                sessionIdLabelTxt.setManaged(true);
                sessionIdTxt.setText(collectionId.toString());
                sessionIdTxt.setVisible(true);
                sessionIdTxt.setManaged(true);
            } else {
                sessionIdLabelTxt.setVisible(false);
                sessionIdLabelTxt.setManaged(false);
                sessionIdTxt.setText("");
                sessionIdTxt.setVisible(false);
                sessionIdTxt.setManaged(false);
            }
        });
    }

    @Override
    public void finishedLoadingAnimation() {
        // Only manual remote-agent sessions get the manual-actions row, inserted as the pane's
        // second child.
        if (getWizardContainer().getWizardData().getSessionSource() == SessionIngestType.REMOTE_AGENT_MANUAL){
            launchStatusPane.getChildren().add(1, manualActionsHbox);
        } 
        updateStatusMessage("Waiting to start processing");

        // Disable the cancel button
        GlobalEventManager.getUIAsync().postEvent(new CancelButtonStateUIEvent(true, this));
        // Two separate mode checks rather than if/else; only one can match, and any other mode
        // starts nothing.
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
            // Client mode
            this.createSessionService = new Service<Boolean>() {

                @Override
                protected Task<Boolean> createTask() {
                    // createTask runs each time the service starts, so the field always points at
                    // the latest task.
                    createSessionTask = new CreateSessionClientModeTask(LaunchStatusScreen.this, getWizardContainer().getWizardData());
                    return createSessionTask;
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    // A false result marks that credentials must be re-entered, which makes Back
                    // go to host details.
                    if (!getValue()) {
                        wizardContainer.getWizardData().setReEnterCredentials(Boolean.TRUE);
                    }
                }
            };
        }
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.STAND_ALONE) {
            // Stand-alone mode
            this.createSessionService = new Service<Boolean>() {
                @Override
                protected Task<Boolean> createTask() {
                    createSessionTask = new CreateSessionStandardModeTask(LaunchStatusScreen.this, getWizardContainer().getWizardData());
                    return createSessionTask;
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    if (!getValue()) {
                        wizardContainer.getWizardData().setReEnterCredentials(Boolean.TRUE);
                    }
                }
            };
        }

        // The service itself runs its task off the FX thread; start is called here on the FX
        // thread.
        if (Objects.nonNull(createSessionService)) {
            createSessionService.start();
        }
    }

    void updateStatusMessage(String message) {
        FXUtils.executeOnFxThread(() -> {
            currentStatusText.setText(message);
        });
    }
    
    void updateUserOptionsMessage(String message) {
        FXUtils.executeOnFxThread(() -> {
            userOptionsText.setText(message);
        });
    }

    /**
     * The error container replaces the status text and progress bar until initView rebuilds them.
     */
    void displayErrorMessage(String errorMessage) {
        // display the error message
        FXUtils.executeOnFxThread(() -> {
            statusMessageVBox.getChildren().clear();
            
            statusMessageVBox.getChildren().add(errorContainer);
            // Messages longer than 250 characters keep their start and end; for example, a
            // 400-character message becomes its first 123 characters, then " ... ", then its last
            // 122 characters, 250 in total.
            errorText.setText(StringUtils.abbreviateMiddle(errorMessage, " ... ", 250));
        });
        // After an error, Back and Home are offered and Cancel is removed.
        toggleNavButtons(false, true, true, false);
    }

    /**
     * Only repeats in a row are dropped, compared ignoring case: "Copying" then "copying" appends
     * once, but "A", "B", "A" appends all three.
     */
    void updateProgressMessage(String message, boolean newLine) {
        if (!StringUtils.equalsIgnoreCase(message, previousMessage)) {
            // The comparison and this update happen on the caller's thread before the append is
            // queued.
            this.previousMessage = message;
            FXUtils.executeOnFxThread(() -> {
                if (newLine) {
                    // The line separator goes before the message, not after it.
                    detailsText.appendText(System.lineSeparator());
                }
                detailsText.appendText(message);
            });
        }
    }

    public void stopProgressBar() {
        FXUtils.executeOnFxThread(() -> {
            // Any non-negative value takes the bar out of indeterminate mode.
            progressBar.setProgress(100);
        });
    }

    /**
     * Rebuilds the bar from scratch, always in the order Cancel, Home, Back, OK, whatever order
     * the flags arrive in.
     */
    public void toggleNavButtons(boolean cancelButtonVisible, boolean backButtonVisible, boolean homeButtonVisible, boolean okButtonVisible) {
        FXUtils.executeOnFxThread(() -> {
            // The null checks skip the update when the controls have not been injected.
            if (null != navButtonBar && null != cancelButton && null != homeButton && null != backButton && null != okButton) {
                navButtonBar.getChildren().clear();

                if (cancelButtonVisible) {
                    navButtonBar.getChildren().add(this.cancelButton);
                }
                if (homeButtonVisible) {
                    navButtonBar.getChildren().add(this.homeButton);
                }
                if (backButtonVisible) {
                    // Back is never shown for one-click ingest, even when requested.
                    if (null != getWizardContainer() && null != getWizardContainer().getWizardData()
                       && !getWizardContainer().getWizardData().isOneClickIngest()) {
                        navButtonBar.getChildren().add(this.backButton);
                    }
                }
                if (okButtonVisible) {
                    navButtonBar.getChildren().add(this.okButton);
                }
            }
        });

    }

    public void invalidateSession() {
        this.isSessionValid = false;
    }
    //enable or disable the cancel button.
    void disableCancelButton(boolean state){
        // Unlike the other updaters, this touches the control directly, so callers must already be
        // on the FX thread.
        this.cancelButton.setDisable(state);
    }

    Window getWindow() {
        // The window is reached through this view's scene, so this works only while the view is
        // attached to a shown scene.
        return detailsContainer.getScene().getWindow();
    }
    //currently does nothing.
    void disableIncidentSummaryButton(boolean state){
    }

    @Override
    public void handleWindowClose(ActionEvent event) {
        // Closing the window cancels the running service in the same way the Cancel button does.
        if (null != wizardContainer.getWizardData()) {
           cancelAction(event);
        }
    }

    @Override
    public void unloadView() {
        // Dropping both references lets initView and finishedLoadingAnimation start a fresh
        // service next time.
        this.createSessionService = null;
        this.createSessionTask = null;
        GlobalEventManager.getAsync().unregisterEventSubscriber(this);
        GlobalEventManager.get().unregisterEventSubscriber(this);
        collectionReceivedServerEventProcessed = false;
    }

    @Subscribe
    public void handle(CollectionQueuedClientEvent event) {
        // Objects.equals treats two null ids as a match, so an event without an id matches wizard
        // data that has none.
        Long eventCollectionId = event.getCollectionId();
        SessionWizardData data = getWizardContainer().getWizardData();
        if (data == null) {
            return;
        }
        if (Objects.equals(eventCollectionId, data.getCollectionId()) ){
            CollectionQueuedClientEvent.QueueState queueState = event.getQueueState();
            // An empty queue for this collection opens the summary only in stand-alone mode; the
            // second argument is false for incident-dashboard launches.
            if (queueState == CollectionQueuedClientEvent.QueueState.EMPTY &&
                    LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.STAND_ALONE) {
                // This handler does not switch threads itself, so it runs on whichever thread
                // delivers the event.
                getWizardContainer().showSessionSummary(data.getCollectionId(), !data.isFromIncidentDashboard());
            }
        }
    }

    /**
     * Observing when the collection is in processing state.
     */
    @Subscribe
    public void handle(CollectionReceivedServerEvent event) {
        // Once a matching event has been seen, later ones are ignored until initView or unloadView
        // resets the flag.
        if (collectionReceivedServerEventProcessed) {
            return;
        }
        SessionWizardData data = getWizardContainer().getWizardData();
        if (data == null) {
            return;
        }

        Long eventCollectionId = event.getCollectionId();
        if (Objects.equals(eventCollectionId, data.getCollectionId()) ){
            CollectionReceivedServerEvent.ProcessingState processingState = event.getProcessingState();
            if (processingState == CollectionReceivedServerEvent.ProcessingState.PROCESSING) {
            }
            // The flag is set for any matching event, whatever its processing state.
            collectionReceivedServerEventProcessed = true;
        }
    }

    @Subscribe
    public void handle(NewRemoteCollectionEvent event) {
        SessionWizardData data = getWizardContainer().getWizardData();
        if (data == null) {
            return;
        }
        // Automatic remote-agent sessions are left alone by this handler.
        if (data.getSessionSource() == SessionIngestType.REMOTE_AGENT_AUTO || data.getSessionSource() == SessionIngestType.REMOTE_AGENT_AUTO) {
            return;
        }

        Long eventCollectionId = event.getCollectionId();
        if (Objects.equals(eventCollectionId, data.getCollectionId())) {
            // Only a real-time, error-free collection jumps to the summary, queued onto the FX
            // thread because the event may arrive on a bus thread.
            if (!event.isError() && event.isRealtimeProcessing()) {
                Platform.runLater(() -> {
                    getWizardContainer().showSessionSummary(data.getCollectionId(), !data.isFromIncidentDashboard());
                });
            } 
            // Set even when the event reports an error, so later CollectionReceivedServerEvents
            // for this collection are ignored.
            collectionReceivedServerEventProcessed = true;
        }
    }

    @Subscribe
    public void handle(NewNoteEvent event) {
        SessionWizardData data = getWizardContainer().getWizardData();
        if (data == null) {
            return;
        }
        Long eventCollectionId = event.getCollectionId();
        // A note for this collection counts as a failure: it invalidates the session, shows the
        // message as an error with Back and Home, and appends the note text to the details on a
        // new line.
        if (Objects.equals(eventCollectionId, data.getCollectionId())) {
            invalidateSession();
            displayErrorMessage(event.getMessage());
            updateProgressMessage(event.getText(), true);
        }
    }
}
