/*
 * Runs the evaluation welcome window: it shows the remaining evaluation days and hash-lookup
 * allowance, and offers four routes: import bundled demo data, collect from the local machine,
 * open the normal new-session wizard, or skip to the home page. Each route except skip builds a
 * SessionWizardData, hands it to the LandingPageContainer, routes that container to a named page,
 * shows the welcome stage and closes this window's stage. This means setStage, setLandingPage and
 * setWelcomeStage must all be called before the user presses anything. User choices are stamped
 * into trackingMap as epoch seconds, and postUsageStats sends that map at most once on a
 * background thread. Per-version preference flags remember whether the demo or local-host route
 * was used before, so a repeat click asks whether to reopen the earlier collection.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import com.dorrolia.df.cybertriage.Branding;
import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.OpenCyberTriageAction;
import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.datamodel.UploadFileContentOption;
import com.dorrolia.df.cybertriage.core.error.CTErrorHandler;
import com.dorrolia.df.cybertriage.core.event.psa.MalwareScanStats;
import com.dorrolia.df.cybertriage.ctcloud.client.CTCloudApiClient;
import com.dorrolia.df.cybertriage.ctcloud.client.CTCloudException;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.ui.models.SessionWizardData;
import com.dorrolia.df.cybertriage.utils.CTHostIDGenerationUtil;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.dorrolia.fx.utils.FXUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.Subscribe;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.openide.util.NbPreferences;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvalExperience {

    private static final Logger LOGGER = LoggerFactory.getLogger(LandingPageContainer.class);
    private static final Preferences PREFERENCES = NbPreferences.forModule(OpenCyberTriageAction.class);
    /**
     * Passed to showDialog to choose its title and header; any other value gets the local-host
     * wording.
     */
    private static final String DEMO_DATA = "Demo Data";
    private static final String LOCAL_HOST = "Local Host";

    @FXML // fx:id="borderPane"
    private BorderPane borderPane;
    @FXML // fx:id="evalDaysLeftCountLbl"
    private Label evalDaysLeftCountLbl;
    @FXML // fx:id="malscanLeftCntLbl"
    private Label malscanLeftCntLbl;
    @FXML // fx:id="malscanLeftLbl"
    private Label malscanLeftLbl;
    @FXML // fx:id="malscanLimitLbl"
    private Label malscanLimitLbl;
    @FXML // fx:id="contentVBox"
    private VBox contentVBox;
    @FXML // fx:id="useDemoDataDownloadButton"
    private Button useDemoDataDownloadButton;
    @FXML // fx:id="localHostButton"
    private Button localHostButton;
    @FXML // fx:id="otherHostButton"
    private Button otherHostButton;
    @FXML // fx:id="purchaseButton"
    private Button purchaseButton;
    @FXML // fx:id="skipButton"
    private Button skipButton;
    @FXML // fx:id="supportLink"
    private Hyperlink supportLink;
    @FXML // fx:id="helpMessage"
    private Label helpMessage;

    private Stage welcomeStage;
    /**
     * Relative path handed to CTCloudApiClient when the collected tracking map is posted.
     */
    private static final String EVAL_USAGE_STAT_ENDPOINT = "/_ah/api/telemetry/v1/record/eval_usage";
    ObjectMapper mapper = new ObjectMapper();
    /**
     * Keys name an event, and values are epoch seconds, error messages, counts or ids;
     * postUsageStats serializes the whole map to JSON with mapper.
     */
    private Map<String, Object> trackingMap = new HashMap<>();
    /**
     * Starts false; the first postUsageStats call that gets past the air-gap check flips it to
     * true, and every later call returns early.
     */
    private final AtomicBoolean trackingDataTransmitted = new AtomicBoolean(false);
    private Stage stage;

    private LandingPageContainer landingPageContainer;
    
    /**
     * Answer from showDialog; Close stands for Cancel or a dialog dismissed without a button, and
     * the handlers treat it as "do nothing".
     */
    private enum ExistingCollection {
        Open,
        New,
        Close;
    }

    @FXML
    void initialize() {

        assert borderPane != null : "fx:id=\"borderPane\" was not injected: check your FXML file 'EvalExperience.fxml'.";
        assert evalDaysLeftCountLbl != null : "fx:id=\"evalDaysLeftCountLbl\" was not injected: check your FXML file 'EvalExperience.fxml'.";
        assert malscanLeftCntLbl != null : "fx:id=\"malscanLeftCntLbl\" was not injected: check your FXML file 'EvalExperience.fxml'.";
        assert malscanLeftLbl != null : "fx:id=\"malscanLeftLbl\" was not injected: check your FXML file 'EvalExperience.fxml'.";
        assert malscanLimitLbl != null : "fx:id=\"malscanLimitLbl\" was not injected: check your FXML file 'EvalExperience.fxml'.";
        assert contentVBox != null : "fx:id=\"contentVBox\" was not injected: check your FXML file 'EvalExperience.fxml'.";
        assert useDemoDataDownloadButton != null : "fx:id=\"useDemoDataDownloadButton\" was not injected: check your FXML file 'EvalExperience.fxml'.";
        assert localHostButton != null : "fx:id=\"localSystemButton\" was not injected: check your FXML file 'EvalExperience.fxml'.";
        assert otherHostButton != null : "fx:id=\"otherHostButton\" was not injected: check your FXML file 'EvalExperience.fxml'.";
        assert purchaseButton != null : "fx:id=\"purchaseButton\" was not injected: check your FXML file 'EvalExperience.fxml'.";
        assert skipButton != null : "fx:id=\"skipButton\" was not injected: check your FXML file 'EvalExperience.fxml'.";
        assert supportLink != null : "fx:id=\"supportLink\" was not injected: check your FXML file 'EvalExperience.fxml'.";
        assert helpMessage != null : "fx:id=\"helpMessage\" was not injected: check your FXML file 'EvalExperience.fxml'.";

        // clearHelp writes two line breaks rather than an empty string, so the label still spans
        // three lines of text when no hint is shown.
        clearHelp();
        // Hovering a button shows its hint, and leaving it restores the blank text; all three
        // buttons use the same pattern.
        useDemoDataDownloadButton.addEventHandler(MouseEvent.MOUSE_ENTERED, (event) -> {
            setHelp("Import data from an attack scenario involving a laptop and phishing email. Has several examples of bad and suspicious items.");
        });
        useDemoDataDownloadButton.addEventHandler(MouseEvent.MOUSE_EXITED, (event) -> {
            clearHelp();
        });
        
        localHostButton.addEventHandler(MouseEvent.MOUSE_ENTERED, (event) -> {
            setHelp("Collect data from your local C:\\ drive.  Requires admin access.\n ");
        });
        localHostButton.addEventHandler(MouseEvent.MOUSE_EXITED, (event) -> {
            clearHelp();
        });
        
        otherHostButton.addEventHandler(MouseEvent.MOUSE_ENTERED, (event) -> {
            setHelp("Use standard Cyber Triage collection methods, including from a live host, USB, KAPE, or disk image.");
        });
        otherHostButton.addEventHandler(MouseEvent.MOUSE_EXITED, (event) -> {
           clearHelp();
        });   
        
        // The launch counter's key includes the app version, so each new version counts from 0; a
        // stored 2 becomes 3 and is written back before it is added to trackingMap.
        int launchCnt = PREFERENCES.getInt("EVAL_LAUNCH_CNT_" + VersionInfo.getAppVersion().toString(), 0);
        launchCnt++;
        PREFERENCES.putInt("EVAL_LAUNCH_CNT_" + VersionInfo.getAppVersion().toString(), launchCnt);
        
        // Read once here, with -1 when nothing is stored; the reopen branches below use these
        // captured values, so an id stored after this window opened is not seen until the next
        // initialize.
        Long demoDataCollectionId = PREFERENCES.getLong("demo_data_collection_id", -1);
        Long localHostCollectionId = PREFERENCES.getLong("local_host_collection_id", -1);
        
        // Baseline fields captured once per window, sent along with whatever click stamps are
        // added later.
        trackingMap.put("CT_APP_VERSION", VersionInfo.getAppVersion().toString());
        trackingMap.put("EVAL_DAYS_REMAINING", LicenseManager.getInstance().getLicense().getDaysLeft());
        trackingMap.put("LICENSE_ID", LicenseManager.getInstance().getLicense().getLicenseId());
        trackingMap.put("LICENSE_HOST_ID", CTHostIDGenerationUtil.generateLicenseHostID());
        trackingMap.put("EVAL_LAUNCH_CNT_" + VersionInfo.getAppVersion().toString(), launchCnt);
        
        // Opens the mail client only when Desktop and its MAIL action are supported; otherwise the
        // click is still recorded but nothing visible happens. A URI or IO failure stores the
        // message under SUPPORT_EMAIL_ERROR and shows an alert that gives the address to use by
        // hand.
        supportLink.setOnAction((ActionEvent event) -> {
            trackingMap.put("SUPPORT_EMAIL_LINK_CLICKED", Instant.now().getEpochSecond());
            if (Desktop.isDesktopSupported()) {
                try {
                    Desktop desktop = Desktop.getDesktop();
                    if (desktop.isSupported(Desktop.Action.MAIL)) {
                        URI mailto = new URI("mailto:support@vendor.example");
                        desktop.mail(mailto);
                    }
                } catch (URISyntaxException | IOException ex) {
                    trackingMap.put("SUPPORT_EMAIL_ERROR", ExceptionUtils.getMessage(ex));
                    LOGGER.error("Error in url ", ex);
                    DialogUtils.newExceptionAlert("Error launching mail client. ", "Please email support@vendor.example to contact the support team.", ex);
                }
            }
        });

        // Opens the quote page in the default browser; if that throws IOException, the message is
        // recorded and an alert shows the page address to paste in.
        purchaseButton.setOnAction((ActionEvent event) -> {
            trackingMap.put("REQUEST_QUOTE_CLICKED", Instant.now().getEpochSecond());
            boolean beenClickedBefore = PREFERENCES.getBoolean("EVAL_PURCHASE_" + VersionInfo.getAppVersion().toString(), true);
            try {
                Desktop.getDesktop().browse(URI.create("https://www.vendor.example/request-quote/?utm_source=Tool&utm_campaign=Eval+Quote")); // NON-NLS
            } catch (IOException ex) {
                trackingMap.put("REQUEST_QUOTE_ERROR", ExceptionUtils.getMessage(ex));
                LOGGER.error("Error in url ", ex);
                DialogUtils.newExceptionAlert("Error launching web browser. ", "Please visit https://www.vendor.example/request-quote/?utm_source=Tool&utm_campaign=Eval+Quote in a web browser to request a quote.", ex);
            }
        });
        
        // A negative day count, meaning the evaluation has run past its end, is shown as 0 rather
        // than as a negative number.
        if(LicenseManager.getInstance().getLicense().getDaysLeft() < 0) {
            evalDaysLeftCountLbl.setText("0");
        } else {
            evalDaysLeftCountLbl.setText("" + LicenseManager.getInstance().getLicense().getDaysLeft());
        }

        // The flag defaults to false, so the first click imports at once. Later clicks ask through
        // showDialog: New imports again, Open shows the summary of the stored demo collection id,
        // and Close does nothing.
        useDemoDataDownloadButton.setOnAction((ActionEvent event) -> {
            ExistingCollection openCollection = ExistingCollection.Close;
            boolean beenClickedBefore = PREFERENCES.getBoolean("EVAL_LOAD_DATA_" + VersionInfo.getAppVersion().toString(), false);
            
            if(beenClickedBefore) {
                openCollection = showDialog(DEMO_DATA);
            }
            
            if (!beenClickedBefore || openCollection == ExistingCollection.New) {
                trackingMap.put("TRY_DEMO_DATA_CLICKED", Instant.now().getEpochSecond());
                // The flag is stored before the incident is created, so even if addIncident
                // throws, the next click will prompt instead of importing directly.
                PREFERENCES.putBoolean("EVAL_LOAD_DATA_" + VersionInfo.getAppVersion().toString(), true);

                GlobalState.setAutoIngestStarted(true);

                try {
                    // The name ends with the local date in ISO yyyy-MM-dd form, so every
                    // evaluation incident created on the same day gets the same name.
                    String incName = "Evaluation Incident " + LocalDate.now().format(DateTimeFormatter.ISO_DATE);

                    // Creates a fresh incident for each import; an AppException skips the
                    // navigation below and leaves this window open with an error dialog.
                    Incident incident = IncidentManager.getInstance().addIncident(incName, "Automatically generated evaluation ");
                    SessionWizardData wizardData = new SessionWizardData(incident, false);
                    wizardData.setCollectionType(SessionWizardData.CollectionType.NEW_SESSION);
                    wizardData.setSessionSource(SessionIngestType.COLLECTION_FILE);
                    wizardData.setHostName("Evaluation - Demo Data");
                    wizardData.setTimestamp(System.currentTimeMillis());
                    // The demo source is a collection file whose path comes from the runtime
                    // configuration; file content upload and hash lookups are both switched on.
                    wizardData.setFilePath(LocalRuntimeConfigMgr.getRuntimeConfig().getDemoJSONPath());
                    wizardData.setScanOptions(new ArrayList<>());
                    wizardData.setSendHashesForScan(true);
                    wizardData.setUploadFileContentOption(UploadFileContentOption.UPLOAD_FILE_CONTENT);
                    wizardData.setOneClickIngest(true);
                    
                    // The wizard data is handed to the container first, then the container is
                    // routed to the "Launch Status" page, which starts the one-click ingest.
                    landingPageContainer.setWizardData(wizardData);

                    landingPageContainer.forwardTo("Launch Status");
                    // The welcome stage is shown and raised before this window closes, so a window
                    // stays visible throughout.
                    welcomeStage.show();
                    welcomeStage.toFront();
                    stage.close();
                    
                } catch (AppException ex) {
                    LOGGER.error("Error creating evaluation session", ex);
                    CTErrorHandler.showErrorDialog("Error", "An error occurred creating evaluation session.", ex.getMessage(), ex);                    
                }

            } else if(openCollection == ExistingCollection.Open) {
                trackingMap.put("REOPEN_DEMO_DATA_CLICKED", Instant.now().getEpochSecond());
                // Reopens the collection whose id was read at initialize time, rather than
                // starting a new import.
                landingPageContainer.showSessionSummary(demoDataCollectionId, true);
                stage.close();
            }

        });

        // The warning dialog comes first, and Cancel or closing it ends the handler. After OK, the
        // flow follows the demo pattern: the first use collects directly, and later uses ask
        // whether to open or re-collect.
        localHostButton.setOnAction((ActionEvent event) -> {
            ExistingCollection openCollection = ExistingCollection.Close;
            boolean beenClickedBefore = PREFERENCES.getBoolean("EVAL_LOCAL_HOST_" + VersionInfo.getAppVersion().toString(), false);
            
            Optional<ButtonType> response = showWarningDialog();
            if (response.isPresent() && response.get().equals((ButtonType.OK))) {
            
                if (beenClickedBefore) {
                    openCollection = showDialog(LOCAL_HOST);
                }

                if (!beenClickedBefore || openCollection == ExistingCollection.New) {
                    trackingMap.put("TRY_LOCAL_HOST_CLICKED", Instant.now().getEpochSecond());
                    PREFERENCES.putBoolean("EVAL_LOCAL_HOST_" + VersionInfo.getAppVersion().toString(), true);

                    GlobalState.setAutoIngestStarted(true);

                    try {
                        String incName = "Evaluation Incident " + LocalDate.now().format(DateTimeFormatter.ISO_DATE);

                        Incident incident = IncidentManager.getInstance().addIncident(incName, "Automatically generated evaluation ");
                        SessionWizardData wizardData = new SessionWizardData(incident, false);
                        wizardData.setCollectionType(SessionWizardData.CollectionType.NEW_SESSION);
                        // Collects from the local disk as an image source; no file path is set,
                        // and unlike the demo route no upload-content option is set either.
                        wizardData.setSessionSource(SessionIngestType.LOCAL_DISK_IMAGE);
                        wizardData.setHostName("Evaluation - Local Host");
                        wizardData.setTimestamp(System.currentTimeMillis());
                        wizardData.setLocalDiskImage(true);
                        wizardData.setScanOptions(new ArrayList<>());
                        wizardData.setSendHashesForScan(true);
                        wizardData.setOneClickIngest(true);

                        landingPageContainer.setWizardData(wizardData);

                        landingPageContainer.forwardTo("Launch Status");
                        welcomeStage.show();
                        welcomeStage.toFront();
                        stage.close();
                        
                    } catch (AppException ex) {
                        LOGGER.error("Error creating evaluation session", ex);
                        CTErrorHandler.showErrorDialog("Error", "An error occurred creating evaluation session.", ex.getMessage(), ex);                    
                    }
                } else if(openCollection == ExistingCollection.Open) {
                    trackingMap.put("REOPEN_LOCAL_HOST_CLICKED", Instant.now().getEpochSecond());
                    landingPageContainer.showSessionSummary(localHostCollectionId, true);
                    stage.close();
                }
            }
        });

        // Never prompts; each click creates another evaluation incident and sends the user to "New
        // Session" with only the collection type and timestamp set, leaving the source choice to
        // that wizard.
        otherHostButton.setOnAction((ActionEvent event) -> {
            trackingMap.put("OTHER_HOST_CLICKED", Instant.now().getEpochSecond());
            boolean beenClickedBefore = PREFERENCES.getBoolean("EVAL_OTHER_HOST_" + VersionInfo.getAppVersion().toString(), true);
            String incName = "Evaluation Incident " + LocalDate.now().format(DateTimeFormatter.ISO_DATE);
            
            try {
                Incident incident = IncidentManager.getInstance().addIncident(incName, "Automatically generated evaluation ");
                SessionWizardData wizardData = new SessionWizardData(incident, false);
                wizardData.setCollectionType(SessionWizardData.CollectionType.NEW_SESSION);
                wizardData.setTimestamp(System.currentTimeMillis());
                landingPageContainer.setWizardData(wizardData);
                landingPageContainer.forwardTo("New Session");
                welcomeStage.show();
                welcomeStage.toFront();
                stage.close();
            } catch (AppException ex) {
                LOGGER.error("Error creating evaluation session", ex);
                CTErrorHandler.showErrorDialog("Error", "An error occurred creating evaluation session.", ex.getMessage(), ex);
            }
        });

        // The only route that creates no incident; it records the skip and returns to the home
        // page.
        skipButton.setOnAction((ActionEvent event) -> {
            trackingMap.put("SKIP_BUTTON_CLICKED", Instant.now().getEpochSecond());
            landingPageContainer.forwardTo("Home");
            welcomeStage.show();
            welcomeStage.toFront();
            stage.close();
        });

    }

    /**
     * The stage hosting this view; every route that finishes closes it.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @Subscribe
    public void subscribe(MalwareScanStats update) {

        if (update.isRequest()) {
            return;
        }

        FXUtils.executeOnFxThread(() -> {
            // A blank remaining-lookup text changes nothing and is not tracked.
            if (StringUtils.isNotBlank(update.getHashLookupRemaining())) {
                
                // When the text contains the fixed limit-reached phrase, the whole message goes
                // into the limit label, the count is forced to "0", and both count labels turn red
                // at 16px; otherwise the text is shown as the count.
                if(update.getHashLookupRemaining().contains("Contact sales@vendor.example for higher limits.")) {
                    malscanLimitLbl.setText(update.getHashLookupRemaining());
                    malscanLeftCntLbl.setText("0");
                    malscanLeftCntLbl.setStyle("-fx-text-fill: red; -fx-font-size: 16px;");
                    malscanLeftLbl.setStyle("-fx-text-fill: red; -fx-font-size: 16px;");                    
                } else {
                    malscanLeftCntLbl.setText(update.getHashLookupRemaining());
                }
                
                // Only the latest value survives, because each update overwrites the same key.
                trackingMap.put("HASH_LOOKUPS_REMAINING", update.getHashLookupRemaining());
            }

        });

    }
    
    /**
     * Target of every navigation call in the button handlers; it must be set before the user
     * presses anything.
     */
    public void setLandingPage(LandingPageContainer welcomeWizardController) {
        this.landingPageContainer = welcomeWizardController;
    }

    /**
     * Shown and brought to front by every route that leaves this window.
     */
    public void setWelcomeStage(Stage welcomeStage) {
        this.welcomeStage = welcomeStage;
    }

    public void postUsageStats() {

        // The air-gap check comes before the one-shot flag, so a call made while air-gapped does
        // not use up the single send.
        if (GlobalState.isAirGapped()) {
            LOGGER.info("Not sending telemetry data because internet connectivity is disabled.");
            return;
        }

        // Ensure we only transmit the data once
        if (!trackingDataTransmitted.compareAndSet(false, true)) {
            return;
        }

        // Posts on a new thread so the network call does not block the caller. A failure is not
        // retried, because trackingDataTransmitted is already true.
        new Thread(() -> {
            try {
                // The map is serialized to JSON, then escaped and embedded as a string value; for
                // example {"SKIP_BUTTON_CLICKED":5} is sent as { "data" :
                // "{\"SKIP_BUTTON_CLICKED\":5}" }.
                String escapeJson = StringEscapeUtils.escapeJson(mapper.writeValueAsString(trackingMap));
                String jsonString = String.format("{ \"data\" : \"%s\" }", escapeJson);
                CTCloudApiClient telemetryEndpoint = new CTCloudApiClient(EVAL_USAGE_STAT_ENDPOINT, null);
                // Reads the whole response body into a string.
                CTCloudApiClient.ResponseHandlerFunction<CloseableHttpResponse, String> responseHandler = (response) -> {
                    return EntityUtils.toString(response.getEntity());
                };
                String result = telemetryEndpoint.doPostRequest(true, false, jsonString, responseHandler);
            } catch (JsonProcessingException | CTCloudException ex) {
            }
        }).start();

    }
    
    private void clearHelp() {
        // Two line breaks leave the label three lines tall, matching the space a hint can take.
        helpMessage.setText("\n\n");
    } 
    
    private void setHelp(String msg) {
        helpMessage.setText(msg);
    }
    
    /**
     * Offers Open, New and Cancel, then maps the chosen button back to ExistingCollection by its
     * text rather than its ButtonData. If a button label is renamed, the comparisons below must
     * change with it.
     */
    public ExistingCollection showDialog(String ingest) {

        Dialog dialog = new Dialog();
        Label label = new Label("Do you want to open the existing collection or make a new one?");
        VBox vBox = new VBox(5f);
        ButtonType openButton = new ButtonType("Open", ButtonBar.ButtonData.NEXT_FORWARD);
        ButtonType newButton = new ButtonType("New", ButtonBar.ButtonData.OK_DONE);
        
        DialogUtils.configureAlert(dialog, stage);
        
        if(ingest.equals(DEMO_DATA)) {
            dialog.setTitle("Cyber Triage - Demo Data Collection");
            dialog.setHeaderText("A Demo Data collection already exists");
        } else {
            dialog.setTitle("Cyber Triage - Local Host Collection");
            dialog.setHeaderText("A Local Host collection already exists");
        }
        
        dialog.setGraphic(new ImageView(Branding.getLogo48()));
                
        vBox.getChildren().addAll(label);
        dialog.getDialogPane().setContent(vBox);
        dialog.getDialogPane().getButtonTypes().addAll(openButton, newButton, ButtonType.CANCEL);
        
        Optional<ButtonType> result = dialog.showAndWait();
        
        // showAndWait returns an empty Optional when the dialog is closed without a button, which
        // falls through to Close along with Cancel.
        if(result.isPresent() && result.get().getText().equals("Open")) {
            return ExistingCollection.Open;
        } else if(result.isPresent() && result.get().getText().equals("New")) {
            return ExistingCollection.New;
        } else {
            return ExistingCollection.Close;
        }
        
    }
    
    /**
     * Application-modal warning with OK and Cancel; the raw result is returned, and the local-host
     * handler continues only when it holds OK.
     */
    private Optional<ButtonType> showWarningDialog() {
        Alert alert = new Alert(Alert.AlertType.WARNING, "For a real investigation, do not run this program or the “.MSI” installer on suspect systems.\n"
                + "There is a separate Collection Tool that you will extract and run on suspect systems. \n"
                + "The ability to analyze the local system using this program is only for evaluations. \n"
                + "You will be prompted to run the Collection Tool as an Administrator.",
                new ButtonType[]{ButtonType.OK, ButtonType.CANCEL});

        alert.setTitle("Cyber Triage");
        alert.setResizable(true);
        alert.getDialogPane().setMinWidth(500);

        alert.setHeaderText("This is not how you would normally use Cyber Triage");

        alert.initModality(Modality.APPLICATION_MODAL);
        return alert.showAndWait();
    }

}
