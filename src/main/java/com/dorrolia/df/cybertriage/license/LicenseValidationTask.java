/*
 * Runs the startup licence check as a JavaFX background task whose result pairs a success flag
 * with a status message. call() first validates the embedded evaluation/lite licence, then loops
 * over licence validation and user prompts until a licence object is obtained or the user gives
 * up. Once a licence is in hand it may switch the deployment mode, import the chosen file and show
 * confirmation or near-expiry alerts. Last, it requires the end-user agreement for the running
 * version to be accepted and remembers that acceptance in module preferences. init() must be
 * called separately to give the shared mail links their click handlers.
 */
package com.dorrolia.df.cybertriage.license;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeConfig;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.malware.MalwareScanLicenseManager;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.dorrolia.df.cybertriage.utils.FileChooserUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;
import java.util.Optional;
import java.util.prefs.BackingStoreException;

import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.scene.web.WebView;
import javafx.stage.Window;
import javafx.util.Pair;

import org.openide.util.NbPreferences;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventTarget;

/**
 * The task's value is a pair: the Boolean is true only on full success, and the String is the
 * message the caller can show or log, such as "Cancelled." or "Exit".
 */
public class LicenseValidationTask extends Task<Pair<Boolean,String>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseValidationTask.class);
    public static final String CYBER_TRIAGE = "Cyber Triage";
    /**
     * Suffixed with the application version to form the preference key, so acceptance is
     * remembered per version and a new version asks again.
     */
    private static final String EULA_PREFIX = "EULA_Accepted_Version_";  
    private static final String LICENSE_ABOUT_TO_EXPIRE = "License about to expire.";
    private static final String EXPIRED_LICENSE_FOUND = "License has expired.";
    private static final String NO_LICENSE_FILE_FOUND = "License file not found.";
    private static final String WELCOME_PROMPT = "Welcome To CyberTriage";
    private static final String NEW_LICENSE_FILE = "Select license file to import.";
    private static final String PERPETUAL__LICENSE__CONFIRMED = "Perpetual License Confirmed.";
    private static final String LICENSE__CONFIRMED = "License Confirmed.";
    private static final String LICENSE_NOT_VALID = "Invalid license. ";
    private static final String UNSUPPORTED_LICENSE = "The license file format is no longer supported. Please contact Example Vendor for a new license and import. ";
    private static final String EVAL_LICENSE_ADD_TEXT = "If you are evaluating the software, choose \u201cStart Evaluation\u201d.\nNOTE: Lite users should use the \u201cStart Evaluation\u201d option.\n";
    private static final String EVAL_LICENSE_BTN_TEXT = "Start Evaluation";
    private static final String LITE_BTN_TEXT = "Start Lite Mode";
    private static final String LITE_LICENSE_ADD_TEXT = "Otherwise, choose \"Lite\" to use the free features.";
    static final int TEXT_PREF_WIDTH = 450;
    static final int TEXT_MAX_WIDTH = 500;    
    /**
     * Inclusive threshold: a licence with 5 or fewer days left triggers the expiry warning in
     * call().
     */
    private static final int MINIMUM_DAY_LEFT_FOR_WARNING = 5;    
    /**
     * Static, so every instance shares these two link controls and init() on any instance replaces
     * their click handlers for all.
     */
    static final Hyperlink HYPERLINK = new Hyperlink("support@vendor.example");
    static final Hyperlink SALES_HYPERLINK = new Hyperlink("sales@vendor.example");    
    private final boolean importLicense;
    /**
     * Read once when the task is built; confirmDowngrade() changes and persists this same object.
     */
    private final RuntimeConfig rc = LocalRuntimeConfigMgr.getRuntimeConfig();
    /**
     * Set only when the embedded evaluation/lite licence validates; it gates the welcome prompt
     * for a missing licence file in the loop and the near-expiry warning.
     */
    private boolean embeddedlIcenseValid = false;
    private final Window owner;
    /**
     * Assigned each time showEULA() builds its dialog content.
     */
    private VBox vBox;
    
    public LicenseValidationTask(Window owner) {
        this(owner, false);
    }    
    
    /**
     * When importLicense is true, call() opens a file chooser first instead of relying on the
     * installed licence.
     */
    public LicenseValidationTask(Window owner, boolean importLicense) {
        this.owner = owner;
        this.importLicense = importLicense;
    }
    
    /**
     * Wires both mail links to open the desktop mail client with a mailto URI; failures are only
     * logged, so a click can silently do nothing.
     */
    public final void init() {
        HYPERLINK.setOnAction(event -> {
            try {
                URI uri = new URI("mailto:support@vendor.example");
                Desktop.getDesktop().mail(uri);
            } catch (URISyntaxException ex) {
                LOGGER.error("uri syntax exception for mailto:support@vendor.example", ex);
            } catch (IOException ex) {
                LOGGER.error("failed to open mail client for mailto:support@vendor.example", ex);
            }
        });
        
        SALES_HYPERLINK.setOnAction(event -> {
            try {
                URI uri = new URI("mailto:sales@vendor.example");
                Desktop.getDesktop().mail(uri);
            } catch (URISyntaxException ex) {
                LOGGER.error("uri syntax exception for mailto:sales@vendor.example", ex);
            } catch (IOException ex) {
                LOGGER.error("failed to open mail client for mailto:sales@vendor.example", ex);
            }
        });
    }    
    
    @Override
    protected Pair<Boolean,String> call() throws Exception {
        LicensePromptResponse licenseResp = null;
        File licenseFile = null;
        boolean useEmbeddedLicense = false;
        License license = null;
        boolean validLicenseFoundAtBoot = false;
        long daysLeft = 0;
                
        // In import mode, cancelling the chooser ends the task before any validation or dialog.
        if (importLicense) {
            licenseFile = FileChooserUtils.showLicenseXMLChooser(null);
            if (licenseFile == null) {
               return new Pair(false,"Cancelled.");
            }
        }
                
        // Prompts start with the lite wording; the loop switches to evaluation wording while the
        // evaluation period is young.
        String addText = LITE_LICENSE_ADD_TEXT;
        String bttnText = LITE_BTN_TEXT;
        long evalStartDate = LicenseManager.getInstance().getAppVersionEvalStartDate();
        
        // Validating the embedded evaluation/lite licence with a null argument; each failure type
        // leads straight to a prompt whose answer is used by the loop below.
        try {
            EvalLiteLicense eval = new EvalLiteLicense();
            eval.validate(null);
            embeddedlIcenseValid = true;
        } catch (FileNotFoundException ex) {
            LOGGER.warn(NO_LICENSE_FILE_FOUND, ex);
            licenseResp = LicenseValidationAlerts.promptForLicense(WELCOME_PROMPT, true, addText, bttnText, owner);
        } catch (License.InvalidLicenseException e) {
            LOGGER.error("Invalid license. ", e);
            licenseResp = LicenseValidationAlerts.promptForLicense(LICENSE_NOT_VALID, true, addText, bttnText, owner);
        } catch (License.ExpiredLicenseException e) {
            LOGGER.error(EXPIRED_LICENSE_FOUND, e);
            // The embedded option is offered in the prompt only while the application release is
            // at most 365 days old.
            boolean embeddedOption = VersionInfo.getDaysSinceAppRelease() <= 365;
            String expiredLicenseText = (useEmbeddedLicense && !embeddedOption) ? e.getMessage() : EXPIRED_LICENSE_FOUND;
            licenseResp = LicenseValidationAlerts.promptForLicense(expiredLicenseText, embeddedOption, addText, bttnText, owner);
        } catch (License.ExpiredEmbeddedLicenseException ex) {
            boolean embeddedOption = VersionInfo.getDaysSinceAppRelease() <= 365;
            String expiredLicenseText = (useEmbeddedLicense && !embeddedOption) ? "Invalid License" : EXPIRED_LICENSE_FOUND;                        
            licenseResp = LicenseValidationAlerts.promptForLicense(expiredLicenseText, 
                                                                   embeddedOption, 
                                                                   LITE_LICENSE_ADD_TEXT, 
                                                                   LITE_BTN_TEXT, 
                                                                   owner);            
        }

        // Repeats until a licence object exists; each pass either validates, or records the user's
        // prompt answer to try on the next pass.
        do {
            try {
                // Within the first 7 evaluation days the prompt offers "Start Evaluation"; the
                // embedded licence is chosen only if an evaluation start date was recorded (a
                // value above 0).
                if (LicenseManager.getInstance().getAppVersionEvalDaysUsed() <= 7) {
                    addText = EVAL_LICENSE_ADD_TEXT;
                    bttnText = EVAL_LICENSE_BTN_TEXT;                
                    if (evalStartDate > 0) {
                        useEmbeddedLicense = true;
                    }
                }

                // When the release is more than 365 days old no validation runs here, so license
                // stays null and the pass is decided by licenseResp alone.
                if (VersionInfo.getDaysSinceAppRelease() <= 365) {
                    // Without an explicit file the installed licence is checked; only this path
                    // sets validLicenseFoundAtBoot, which skips the import and confirmation steps
                    // below.
                    if (licenseFile == null) {
                        license = LicenseManager.getInstance().validateLicense(useEmbeddedLicense);
                        validLicenseFoundAtBoot = true;
                    } else {
                        license = LicenseManager.getInstance().validateLicense(licenseFile);
                    }
                }
            } catch (FileNotFoundException ex) {
                LOGGER.warn(NO_LICENSE_FILE_FOUND, ex);
                // The welcome prompt is shown for a missing file only if the embedded licence
                // validated earlier; otherwise licenseResp keeps any earlier answer.
                if (embeddedlIcenseValid) {   
                    licenseResp = LicenseValidationAlerts.promptForLicense(WELCOME_PROMPT, true, addText, bttnText, owner);
                }
            } catch (License.InvalidLicenseException e) {
                LOGGER.error("Invalid license. ", e);
                licenseResp = LicenseValidationAlerts.promptForLicense(LICENSE_NOT_VALID, true, addText, bttnText, owner);
            } catch (License.ExpiredLicenseException e) {
                LOGGER.error(EXPIRED_LICENSE_FOUND, e);
                boolean embeddedOption = VersionInfo.getDaysSinceAppRelease() <= 365;
                String expiredLicenseText = (useEmbeddedLicense && !embeddedOption) ? e.getMessage() : EXPIRED_LICENSE_FOUND;
                licenseResp = LicenseValidationAlerts.promptForLicense(expiredLicenseText, embeddedOption, addText, bttnText, owner);
            } catch (License.UnsupportedLicenseException ex) {
                LOGGER.warn(UNSUPPORTED_LICENSE, ex);
                licenseResp = LicenseValidationAlerts.promptForLicense(UNSUPPORTED_LICENSE, true, addText, bttnText, owner);
            } catch (License.ExpiredEmbeddedLicenseException ex) {
                licenseResp = new LicensePromptResponse(true, false);
            }
                  
            // A licence already valid at startup needs no import or confirmation, so the loop ends
            // with its remaining days.
            if (validLicenseFoundAtBoot) {
                daysLeft = license.getDaysLeft();
                break;
            } else if (Objects.isNull(license) && Objects.isNull(licenseResp)) {
                return new Pair(false,"Exit");
            }

            // A response without a valid licence ends the loop; otherwise its file and embedded
            // choice feed the next validation pass.
            if (Objects.nonNull(licenseResp)) {
                if (!licenseResp.hasValidLicense()) {
                    break;
                }
                licenseFile = licenseResp.licenseFile();
                useEmbeddedLicense = licenseResp.useEmbeddedLicense();
            }

            // Reached when a licence object exists, which only happens after a successful file
            // validation here, so the loop condition ends it after this block.
            if (Objects.nonNull(license)) {
                // Declining the deployment-mode switch aborts the whole task.
                if (!confirmDowngrade(license)) {
                    return new Pair(false,"Invalid License found, Application will exit now.");
                }

                try {
                    daysLeft = license.getDaysLeft();
                    // Only a user-chosen file is imported and confirmed; an embedded licence skips
                    // both.
                    if (Objects.nonNull(licenseFile)) {
                        LicenseManager.getInstance().importLicense(licenseFile);
                        showConfirmationAlert(license, daysLeft);
                    }
                } catch (IOException e) {
                }
            }

        } while (Objects.isNull(license));

        // A value of -1 is excluded from the warning; for example daysLeft 3 shows "3 days" and
        // daysLeft 1 shows "1 day", with the count drawn in red.
        if (daysLeft != -1 && daysLeft <= MINIMUM_DAY_LEFT_FOR_WARNING && embeddedlIcenseValid) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            DialogUtils.configureAlert(alert, owner);
            alert.setHeaderText(LICENSE_ABOUT_TO_EXPIRE);

            Text text = new Text(String.valueOf(daysLeft));
            text.setFill(Color.RED);
            
            TextFlow textFlow = new TextFlow(new Text("Your Cyber Triage license will expire in "),
                                             text,
                                             new Text(" day" + (daysLeft > 1 ? "s" : "") + "  Please contact Example Vendor at"),
                                             SALES_HYPERLINK,
                                             new Text("to obtain a new license file.")); 
            textFlow.setPrefWidth(TEXT_PREF_WIDTH);
            textFlow.setMaxWidth(TEXT_MAX_WIDTH);
            
            alert.getDialogPane().setContent(textFlow);
            alert.showAndWait();
        }

        // The agreement check runs last, so a declined agreement fails the task even after a
        // licence has been accepted.
        return checkEULA() ? new Pair(true, "Successful") : new Pair(false, "EULA not accepted, Application will exit now.");
    }

    /**
     * Returns true when the agreement for the current version was already accepted, or when the
     * user agrees now, in which case acceptance is stored first.
     */
    private boolean checkEULA () {
        boolean eulaAcceptedStatus = getEulaAcceptedStatus(VersionInfo.getAppVersion().toString());
        if (!eulaAcceptedStatus) {
            if (!showEULA()) {                
                return false;
            } else {
                updateEulaAcceptedState(VersionInfo.getAppVersion().toString());
            }
        }
        return true;
    }    
        
    /**
     * Shows the bundled agreement page in a web view above the scanning-service limits and returns
     * true only when "Agree" is pressed; closing the dialog yields false.
     */
    private boolean showEULA() {
        ButtonType agree = new ButtonType("Agree", ButtonBar.ButtonData.OK_DONE);
        ButtonType disagree = new ButtonType("Disagree", ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "", agree, disagree);
        alert.setTitle(CYBER_TRIAGE + " End User License Agreement");
        alert.setHeaderText("Review the terms of the license agreement:");
        alert.initOwner(owner);

        WebView webView = new WebView();
        webView.setMaxHeight(400);
        webView.setMaxWidth(600);
        // Loaded from the classpath; the page is rendered by the web view rather than read as
        // text.
        URL eulaUrl = LicenseValidationTask.class.getResource("/com/dorrolia/df/cybertriage/EULA.htm");

        vBox = new VBox(webView, createScanServiceDisplay());        
        vBox.setPadding(new Insets(10));
        alert.getDialogPane().setContent(vBox);
       
        // Links can only be rewired after the page loads, so the handlers are attached once the
        // load worker reports success.
        webView.getEngine().getLoadWorker().stateProperty().addListener(
            (ChangeListener<Worker.State>) (observable, oldState, newState) -> {
                if (newState == Worker.State.SUCCEEDED) {
                    Document document = (Document) webView.getEngine().executeScript("document");

                    // Get all <A> elements in the page.
                    NodeList anchors = document.getElementsByTagName("A");
                    for (int i = 0; i < anchors.getLength(); i++) {
                        final EventTarget anchor = (EventTarget) anchors.item(i);

                        // Looking for click events when the user clicks on the anchor
                        anchor.addEventListener("click", evt -> {
                            // Stops the web view from navigating away from the agreement; the
                            // link's href is opened in the system browser instead.
                            evt.preventDefault(); // prevent the normal navigation action

                            try {
                                URI uri = new URI(((org.w3c.dom.Node) anchor).getAttributes()
                                        .getNamedItem("HREF").getNodeValue());

                                try {
                                    Desktop.getDesktop().browse(uri);
                                } catch (IOException ioException) {
                                    LOGGER.warn("Failed to open link in external browser", ioException);
                                }
                            } catch (URISyntaxException ex) {
                                LOGGER.warn("Failed to extract valid link from DOM", ex);
                            }
                        }, true);
                    }
                }
            });

        // Loading starts only after the listener is registered, so the success state is always
        // observed.
        webView.getEngine().load(eulaUrl.toExternalForm());

        // Blocks until the user answers; any button other than "Agree", or no button, counts as
        // refusal.
        Optional<ButtonType> result = alert.showAndWait();
        return (result.isPresent() && result.get() == agree); 
    }
        
    /**
     * Missing keys default to "false", and Boolean.valueOf treats any text other than "true"
     * (ignoring case) as false.
     */
    private boolean getEulaAcceptedStatus(String appVersion) {        
        return Boolean.valueOf(NbPreferences.forModule(License.class)
                                            .get(EULA_PREFIX + appVersion, "false"));
    }
                
    /**
     * sync() pushes the stored flag to the backing store; if that fails the error is only logged.
     */
    private void updateEulaAcceptedState(String appVersion) {
        NbPreferences.forModule(License.class).put(EULA_PREFIX + appVersion, "true");
        try {
            NbPreferences.forModule(License.class).sync();
        } catch (BackingStoreException ex) {
            LOGGER.error("Preferences save failed", ex);
        }
    }
    
    /**
     * Perpetual licences show no expiry text; otherwise, for example, 30 days left reads "License
     * expires in 30 days on" followed by the expiration date, and 1 reads "1 day".
     */
    private void showConfirmationAlert(License license, long daysLeft) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        DialogUtils.configureAlert(alert, owner);
        if (license.isPerpetualLicense()) {
            alert.setHeaderText(PERPETUAL__LICENSE__CONFIRMED);
            alert.setContentText("");
        } else {
            alert.setHeaderText(LICENSE__CONFIRMED);
            alert.setContentText("License expires in " + daysLeft + " day" + (daysLeft > 1 ? "s" : "") + " on " + license.getExpirationDate() + ".");
        }
        alert.showAndWait();
    }

    /**
     * Asks only when the runtime is not in stand-alone mode and the licence mode is STAND_ALONE or
     * STD_PRO; agreeing switches the runtime to stand-alone and persists the configuration, while
     * disagreeing returns false. All other combinations return true without a dialog.
     */
    private boolean confirmDowngrade(License license) {
        if (rc.getMode() != RuntimeMode.STAND_ALONE && (license.getLicenseMode() == License.LicenseMode.STAND_ALONE || license.getLicenseMode() == License.LicenseMode.STD_PRO)) {
            ButtonType agree = new ButtonType("Agree", ButtonBar.ButtonData.OK_DONE);
            ButtonType disagree = new ButtonType("Disagree", ButtonBar.ButtonData.CANCEL_CLOSE);
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "", agree, disagree);            
            DialogUtils.configureAlert(alert, owner);
            
            alert.setHeaderText("Standard License");
            alert.setContentText("The current Deployment mode is not supported by this License.\nSelecting to continue will switch the Deployment mode to Standard.");

            Optional<ButtonType> result = alert.showAndWait();
            if (result.isPresent() && (result.get() == agree)) {
                rc.setMode(RuntimeMode.STAND_ALONE);
                LocalRuntimeConfigMgr.persistConfig();
            } else {
                return false;
            }
        }
        return true;
    }

    /*
    * Creates a VBox to show the scanning service limits
    */    
    private VBox createScanServiceDisplay() {
        Label scanningServiceLabel = new Label("Scanning Service License Limits");
        scanningServiceLabel.setPadding(new Insets(10));
        scanningServiceLabel.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, 12));
        scanningServiceLabel.setUnderline(true);
        
        Label expirationDateLabel = new Label("Expiration Date:");
        Text expirationDate = new Text(MalwareScanLicenseManager.get().getExpirationDateAsString());
        
        Label hashLookupLabel = new Label("");
        Label fileUploadLabel = new Label("");
        Text hashLookupLimit = new Text("");
        Text fileUploadLimit = new Text("");     
        
        // The limit type supplies both the label prefix and the key for looking up each limit, so
        // labels and numbers always refer to the same period type.
        MalwareScanLicenseManager.LimitType limitType = MalwareScanLicenseManager.get().getLimitType();
        hashLookupLabel.setText(limitType.getDisplayName() + " Hash Lookup Limit:");
        fileUploadLabel.setText(limitType.getDisplayName() + " File Upload Limit:");
        hashLookupLimit.setText(Integer.toString(MalwareScanLicenseManager.get().getLimit(limitType, MalwareScanLicenseManager.LimitCategory.HASH_LOOKUP)));
        fileUploadLimit.setText(Integer.toString(MalwareScanLicenseManager.get().getLimit(limitType, MalwareScanLicenseManager.LimitCategory.FILE_UPLOAD)));
        
        // Two columns, labels at column 0 and values at column 1, over rows 0 to 2: expiration
        // date, hash lookup limit, file upload limit.
        GridPane gridPane = new GridPane();
        gridPane.setPadding(new Insets(10));
        gridPane.setHgap(10);
        gridPane.add(expirationDateLabel, 0, 0);
        gridPane.add(expirationDate, 1, 0);
        gridPane.add(hashLookupLabel, 0, 1);
        gridPane.add(hashLookupLimit, 1, 1);
        gridPane.add(fileUploadLabel, 0, 2);
        gridPane.add(fileUploadLimit, 1, 2);
        
        return new VBox(scanningServiceLabel, gridPane);
    }
}
