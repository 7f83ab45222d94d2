/*
 * Builds and reuses the single welcome window on the JavaFX thread. Each open overload hands off
 * to showWelcomeScreen through FXUtils.executeOnFxThread. The first call loads
 * LandingPageContainer.fxml into a static stage and controller, and later calls reuse them: they
 * either reset the landing page or point its wizard at an incident, then reshow the window. On the
 * first build, an evaluation license outside server mode and outside development builds routes the
 * stage through the evaluation dialog instead of showing it directly, and a network error alert
 * may follow. Closing the window goes through showIngestRunningWarningDialog, which can cancel
 * running collections before the platform is asked to exit.
 */
package com.dorrolia.df.cybertriage;

import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.SessionActivity;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.MalwareScanStats;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.malware.MalwareScannerException;
import com.dorrolia.df.cybertriage.ui.actions.ShowOptionsAction;
import com.dorrolia.df.cybertriage.ui.views.home.EvalExperience;
import com.dorrolia.df.cybertriage.ui.views.home.LandingPageContainer;
import com.dorrolia.df.cybertriage.utils.PerformActionService;
import com.dorrolia.fx.utils.FXUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.openide.LifecycleManager;
import org.openide.util.NbPreferences;
import org.openide.util.RequestProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenCyberTriageAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(OpenCyberTriageAction.class);
    /**
     * Module-scoped preference store; here it holds the flag that decides whether the network
     * error alert appears.
     */
    private final static Preferences PREFERENCES = NbPreferences.forModule(OpenCyberTriageAction.class);

    private static final String CYBER_TRIAGE = "Cyber Triage";

    //Main Welcome container
    private static Stage welcomeStage;
    /**
     * The stage and its controller are both null until the first showWelcomeScreen call. After
     * that they are kept for the whole run, and every later open goes through the reuse branch.
     */
    private static LandingPageContainer welcomeWizardController;

    private static final String EVAL_LINK_DIALOG_SHOWN = "eval_link_dialog_shown";
    /**
     * Preference key whose stored value true means "show the alert". It defaults to true, and the
     * checkbox listener writes the negation of its selected state.
     */
    private static final String SHOW_NETWORK_ERROR_DIALOG = "show_network_error_dialog";

    /**
     * Opens a separate window loaded from EvalExperience.fxml. Its controller is linked to this
     * window, to the welcome stage it receives and to the landing controller, so the welcome stage
     * is not shown here.
     */
    private static void showEvaluationOptionsDialog(Stage welcomeStage) throws IOException {
        Stage stage = new Stage();
        stage.getIcons().addAll(Branding.getLogos());
        stage.setTitle(CYBER_TRIAGE + " | " + "Welcome to Cyber Triage Evaluation");

        FXMLLoader loader = new FXMLLoader(LandingPageContainer.class.getResource("EvalExperience.fxml"));
        Parent evalExpScreen = loader.load();
        EvalExperience evalController = loader.getController();
        evalController.setStage(stage);
        evalController.setWelcomeStage(welcomeStage);
        evalController.setLandingPage(welcomeWizardController);

        stage.setScene(new Scene(evalExpScreen));
        // The controller subscribes to both the async and the synchronous event bus for as long as
        // its window exists. The onHidden handler below removes both subscriptions.
        GlobalEventManager.getAsync().registerEventSubscriber(evalController);
        GlobalEventManager.get().registerEventSubscriber(evalController);
        // Posted only after registration, so the controller just subscribed on the async bus can
        // receive it.
        GlobalEventManager.getAsync().postEvent(new MalwareScanStats(-1l, false));
        stage.setOnHidden((e) -> {
            GlobalEventManager.getAsync().unregisterEventSubscriber(evalController);
            GlobalEventManager.get().unregisterEventSubscriber(evalController);
            evalController.postUsageStats();
        });
        stage.setOnCloseRequest(event -> {
            evalController.postUsageStats();
            // The exit request is queued on a RequestProcessor thread, so it runs outside this
            // JavaFX event handler.
            RequestProcessor.getDefault().post(() -> LifecycleManager.getDefault().exit());
        });

        stage.setResizable(false);
        stage.show();
        stage.toFront();
    }

    /**
     * Synchronized, so two queued open calls cannot both see a null stage and build two windows.
     * On the first build the incident argument is ignored, and previousStage is closed only in
     * that branch.
     */
    private static synchronized void showWelcomeScreen(Stage previousStage, Incident incident) throws IOException {

        if (welcomeStage == null) {
            welcomeStage = new Stage();

            //close the previous stage
            if (null != previousStage) {
                previousStage.close();
            }

            welcomeStage.getIcons().addAll(Branding.getLogos());
            welcomeStage.setTitle(CYBER_TRIAGE + " | " + "Welcome");

            FXMLLoader loader = new FXMLLoader(LandingPageContainer.class
                    .getResource("LandingPageContainer.fxml"));
            Parent welcomeScreen = loader.load();
            welcomeWizardController = loader.getController();
            welcomeWizardController.setStage(welcomeStage);
            welcomeStage.setScene(new Scene(welcomeScreen));

            welcomeStage.setResizable(true);
            // Closing the welcome window runs the ingest check and can exit the application. The
            // reuse branch may later replace this handler.
            welcomeStage.setOnCloseRequest(event -> showIngestRunningWarningDialog(event));
            // Listeners are removed on hiding and added again on showing, so the controller
            // listens only while the window is visible.
            welcomeStage.setOnHiding(event -> welcomeWizardController.removeListeners());
            welcomeStage.setOnShowing(event -> welcomeWizardController.setupListeners());
            
            // The evaluation dialog is used only when all three hold: the mode is not SERVER, the
            // license type is EVAL, and the build is not DEVELOPMENT. Otherwise the stage is shown
            // directly.
            if ((LocalRuntimeConfigMgr.getRuntimeConfig().getMode() != RuntimeMode.SERVER)
                    && (LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.EVAL)
                    && (VersionInfo.getBuildType() != VersionInfo.BuildType.DEVELOPMENT)) {
               showEvaluationOptionsDialog(welcomeStage);
            } else {
                welcomeStage.show();
                welcomeStage.toFront();
            }
            
            //if not in client mode, show dialog that connecting to MalScanServ failed
            if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() != RuntimeMode.CLIENT
                    && !GlobalState.getMalwareServiceConnected()
                    && PREFERENCES.getBoolean(SHOW_NETWORK_ERROR_DIALOG, true)
                    && !GlobalState.isAirGapped()) {

                Alert alert = new Alert(Alert.AlertType.ERROR);
                VBox vBox = new VBox();
                vBox.setSpacing(10.0);
                Label alertMessage = new Label(MalwareScannerException.ErrorCode.NETWORK_ERROR.getDescription());

                CheckBox dontShowCheckBox = new CheckBox("Don't show this dialog again");
                // Ticking the box stores false, and unticking it again stores true.
                dontShowCheckBox.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue)
                        -> PREFERENCES.putBoolean(SHOW_NETWORK_ERROR_DIALOG, !newValue));

                vBox.getChildren().addAll(alertMessage, dontShowCheckBox);
                alertMessage.setWrapText(false);

                alert.getDialogPane().setContent(vBox);
                // The default buttons are replaced, so OK is the only button on the dialog.
                alert.getButtonTypes().clear();
                alert.getButtonTypes().add(ButtonType.OK);
                alert.setHeaderText("Connection to Malware Scan Service failed");
                
                alert.initOwner(welcomeStage);
                alert.initModality(Modality.APPLICATION_MODAL);
                alert.initStyle(StageStyle.UTILITY);

                // showAndWait blocks until the alert closes. Only an OK result opens the options
                // view at its network settings page.
                Optional<ButtonType> showAndWait = alert.showAndWait();
                if (showAndWait.isPresent() && showAndWait.get().equals(ButtonType.OK)) {
                    new ShowOptionsAction(welcomeScreen, "NetworkSettings" , null).handle(null);
                }
            }

        } else {
            // With an incident, the wizard is opened for it, and closing the window shows that
            // incident's summary instead of exiting. The replaced handler stays until a later call
            // with a null incident restores the exit check.
            if (incident != null) {
                welcomeWizardController.openNewHostWizard(incident);
                welcomeStage.setOnCloseRequest(event -> {
                    // The event is not consumed, so the stage still closes after the summary is
                    // requested.
                    welcomeWizardController.showIncidentSummary(incident, false);
                });
            } else {
                welcomeWizardController.reset();
                welcomeStage.setOnCloseRequest(event -> showIngestRunningWarningDialog(event));
            }
            welcomeStage.show();
            welcomeStage.toFront();
        }
    }

    /**
     * Check for any ingests running and show warning to user. Also inform the
     * IncidentManger about any running ingests so that they can be stopped.
     *
     * @param event Event that triggered the closing of the stage. A consumed
     *              event will not close the window.
     */
    private static void showIngestRunningWarningDialog(WindowEvent event) {
        // This snapshot is used both to decide whether to warn and to choose which sessions to
        // cancel.
        Set<Map.Entry<Long, List<SessionActivity>>> activeSessionsWithActivityList = SessionTasksAdmin.getActiveSessionsWithActivityList();
        if (!activeSessionsWithActivityList.isEmpty()) {
            LOGGER.info("Received Close request on main window,  while an ingest task is running.");
            Alert alert = new Alert(Alert.AlertType.WARNING, "Do you really want to exit?", ButtonType.YES, ButtonType.NO);
            alert.setHeaderText("A collection is in progress. It will be canceled if you exit now.");
            
            alert.initOwner(welcomeStage);
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initStyle(StageStyle.UTILITY);
            
            // Closing the alert without picking a button counts as NO.
            ButtonType showAndWait = alert.showAndWait().orElse(ButtonType.NO);
            if (showAndWait.equals(ButtonType.NO)) {
                // Consuming the close request keeps the window open, and the early return skips
                // the exit.
                event.consume();
                return;
            } else {
                // Cancels the collection for each active session ID taken from the snapshot.
                Callable<Void> cancelSessionCallable = () -> {
                    for (Map.Entry<Long, List<SessionActivity>> entry : activeSessionsWithActivityList) {
                        if (!activeSessionsWithActivityList.isEmpty()) {
                            IncidentManager.getInstance().cancelCollection(entry.getKey());
                        }
                    }
                    return null;
                };

                PerformActionService<Void> cancelIngestService = new PerformActionService<>(welcomeStage,
                        "Shutting down collections...", false, cancelSessionCallable, null);
                cancelIngestService.exec(true, welcomeStage);
            }
        }
        // Reached when no session is active or after the user confirms with YES. In both cases the
        // application exit is queued off the JavaFX thread.
        RequestProcessor.getDefault().post(() -> LifecycleManager.getDefault().exit());
    }

    /**
     * Open the main landing page.
     */
    public static void open() {
        // Building the stage must happen on the JavaFX thread. An IOException from loading FXML is
        // only logged, so the caller gets no error.
        FXUtils.executeOnFxThread(() -> {
            try {
                showWelcomeScreen(null, null);
            } catch (IOException ex) {
                LOGGER.error("Error loading stage.", ex);
            }

        });
    }

    /**
     * Open the main landing page with the new host wizard for the given
     * incident.
     *
     * @param incident Incident to open the wizard for.
     */
    public static void open(Incident incident) {
        FXUtils.executeOnFxThread(() -> {
            try {
                showWelcomeScreen(null, incident);
            } catch (IOException ex) {
                LOGGER.error("Error loading stage.", ex);
            }

        });
    }

    /**
     * Close the main landing page.
     */
    public static void close() {
        // Runs the close at once on the JavaFX thread, or queues it there when called from any
        // other thread.
        if (Platform.isFxApplicationThread()) {
            closeWelcomeStage();
        } else {
            Platform.runLater(OpenCyberTriageAction::closeWelcomeStage);
        }
    }

    /**
     * Close the welcome stage, if it exists.
     */
    private static void closeWelcomeStage() {
        // Does nothing before the first open. The stage object is kept, so a later open reshows it
        // through the reuse branch.
        if (Objects.nonNull(welcomeStage)) {
            welcomeStage.close();
        }
    }

    /**
     * The init calls must come before the dialog is first shown, because JavaFX rejects modality
     * and owner changes after that.
     */
    public static void configureAlert(Dialog<?> alert, Window owner) {
        alert.setTitle(CYBER_TRIAGE);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initStyle(StageStyle.UTILITY);
        alert.initOwner(owner);
        alert.setResizable(false);
    }

    /**
     * Open the main Cyber Triage window.
     *
     * @param phanthomStage Stage to close when the welcome screen is created.
     */
    static void open(final Stage phanthomStage) {
        // Used when a temporary stage must close once the welcome window is built. If the welcome
        // stage already exists, the given stage is not closed.
        FXUtils.executeOnFxThread(() -> {
            try {
                showWelcomeScreen(phanthomStage, null);
            } catch (IOException ex) {
                LOGGER.error("Error loading stage.", ex);
            }
        });
    }
}
