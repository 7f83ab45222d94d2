/*
 * Controller for one wizard step that collects a host name and the inputs that depend on the
 * session source, writes them into the shared SessionWizardData, and asks the WizardContainer to
 * move on. FXML injection calls initialize, which runs init once to set up bindings and listeners
 * that last for the controller's lifetime. Each visit then calls initView, which resets state,
 * rebuilds the visible rows for the data's session source, and rebinds the Continue button's
 * disabled state to that source's validators. continueButtonAction copies the field values into
 * the data for each source and calls advanceScenes; for encrypted collection files it first checks
 * the password on a background Service. The error and warning texts are derived from a set of
 * boolean properties, which listeners and the password check set.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.process.volatility.VolatilityProfile;
import com.dorrolia.df.cybertriage.ui.models.SessionWizardData;
import com.dorrolia.df.cybertriage.utils.CTNameValidator;
import com.dorrolia.df.cybertriage.utils.FileChooserUtils;
import com.dorrolia.df.cybertriage.utils.StreamHelper;

import impl.org.controlsfx.autocompletion.SuggestionProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.Notifications;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;
import org.controlsfx.validation.Severity;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.openide.util.NbPreferences;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FXML Controller class for collection details
 *
 */
public class CollectionDetails implements WizardContent {

    private static final Logger LOGGER = LoggerFactory.getLogger(CollectionDetails.class.getName());

    /**
     * Per-module preference store. continueButtonAction saves the domain and user name here for
     * remote-agent sessions, and initView reads them back, so those two fields are pre-filled on
     * later visits and runs; the password is never stored.
     */
    private static final Preferences PREFERENCES = NbPreferences.forModule(CollectionDetails.class);

    /**
     * Preference keys passed to FileChooserUtils.logicalDirectoryChooser. The kape folder chooser
     * and the logical-directory chooser each use their own key.
     */
    private static final String KAPE_LD_LAST_PREF = "KapeLDLastPath";
    private static final String LOGICAL_DIR_LAST_PREF = "LogicalDirLastPath";

    /**
     * Root node returned by getRoot; it also owns the error notifications, and its scene supplies
     * the window for every file chooser.
     */
    @FXML // fx:id="collectionDetailsPane"
    private VBox collectionDetailsPane; // Value injected by FXMLLoader

    /**
     * For a FILE_CONTENT_UPDATE, initView replaces the children with a "File Path:" label and the
     * abbreviated target path.
     */
    @FXML // fx:id="breadCrumb"
    private HBox breadCrumb; // Value injected by FXMLLoader

    @FXML // fx:id="malwareScanOptionDivider"
    private Label malwareScanOptionDivider; // Value injected by FXMLLoader

    @FXML // fx:id="collectionTypeLabel"
    private Label collectionTypeLabel; // Value injected by FXMLLoader

    /**
     * Holds the rows that vary by session source. removeCollectionSpecificNodes takes those rows
     * out, and each show method adds back the ones its source needs, in display order.
     */
    @FXML // fx:id="collectionDetailsGrp"
    private VBox collectionDetailsGrp; // Value injected by FXMLLoader

    // hostname row
    @FXML // fx:id="hostNameText"
    private TextField hostNameText; // Value injected by FXMLLoader

    @FXML // fx:id="hostNameErrorLbl"
    private Label hostNameErrorLbl; // Value injected by FXMLLoader

    @FXML // fx:id="subtitle2Label"
    private Label subtitle2Label; // Value injected by FXMLLoader

    // network creds
    @FXML // fx:id="networkCredsGroup"
    private VBox networkCredsGroup; // Value injected by FXMLLoader

    @FXML // fx:id="domainRow"
    private HBox domainRow; // Value injected by FXMLLoader

    @FXML // fx:id="domainText"
    private TextField domainText; // Value injected by FXMLLoader

    @FXML // fx:id="userNameRow"
    private HBox userNameRow; // Value injected by FXMLLoader

    @FXML // fx:id="userNameText"
    private TextField userNameText; // Value injected by FXMLLoader

    @FXML // fx:id="pswdRow"
    private HBox pswdRow; // Value injected by FXMLLoader

    /**
     * Masked remote password. init binds its text bidirectionally to passwordTextField, so either
     * field holds the current value.
     */
    @FXML // fx:id="passwordText"
    private PasswordField passwordText; // Value injected by FXMLLoader

    // vm image, disk image, json
    @FXML // fx:id="fileNameRow"
    private HBox fileNameRow; // Value injected by FXMLLoader

    @FXML // fx:id="sourceFIleLabel"
    private Label sourceFIleLabel; // Value injected by FXMLLoader

    @FXML // fx:id="filePath"
    private TextField filePath; // Value injected by FXMLLoader

    @FXML // fx:id="browseButton"
    private Button browseButton; // Value injected by FXMLLoader
    
    @FXML // fx:id="kapeGroup"
    private VBox kapeGroup; // Value injected by FXMLLoader
    
    /**
     * Groups the two kape radio buttons. A change of selection rebinds Continue through the
     * listener that initView installs.
     */
    @FXML // fx:id="kapeTypeGroup"
    private ToggleGroup kapeTypeGroup; // Value injected by FXMLLoader
    
    @FXML // fx:id="kapeVhdRadioButton"
    private RadioButton kapeVhdRadioButton; // Value injected by FXMLLoader
    
    @FXML // fx:id="kapeLogicalRadioButton"
    private RadioButton kapeLogicalRadioButton; // Value injected by FXMLLoader
    
    @FXML // fx:id="kapeVhdRow"
    private HBox kapeVhdRow; // Value injected by FXMLLoader
    
    @FXML // fx:id="kapeVhdLabel"
    private Label kapeVhdLabel; // Value injected by FXMLLoader

    @FXML // fx:id="kapeVhdPath"
    private TextField kapeVhdPath; // Value injected by FXMLLoader

    @FXML // fx:id="kapeVhdBrowseButton"
    private Button kapeVhdBrowseButton; // Value injected by FXMLLoader
    
    @FXML // fx:id="kapeLogicalRow"
    private HBox kapeLogicalRow; // Value injected by FXMLLoader
    
    @FXML // fx:id="kapeLogicalLabel"
    private Label kapeLogicalLabel; // Value injected by FXMLLoader

    @FXML // fx:id="kapeLogicalPath"
    private TextField kapeLogicalPath; // Value injected by FXMLLoader

    @FXML // fx:id="kapeLogicalBrowseButton"
    private Button kapeLogicalBrowseButton; // Value injected by FXMLLoader
    
    @FXML // fx:id="logicalDirectoryRow"
    private HBox logicalDirectoryRow; // Value injected by FXMLLoader
    
    @FXML // fx:id="logicalDirectoryLabel"
    private Label logicalDirectoryLabel; // Value injected by FXMLLoader

    @FXML // fx:id="logicalDirectoryPath"
    private TextField logicalDirectoryPath; // Value injected by FXMLLoader

    @FXML // fx:id="logicalDirectoryBrowseButton"
    private Button logicalDirectoryBrowseButton; // Value injected by FXMLLoader

    /**
     * Disabled in init, and enabled only while filePath ends with .enc in the collection-file
     * view.
     */
    @FXML // fx:id="fileDecryptionPasswordRow"
    private HBox fileDecryptionPasswordRow; // Value injected by FXMLLoader

    @FXML // fx:id="fileDecryptionPasswordField"
    private PasswordField fileDecryptionPasswordField; // Value injected by FXMLLoader
    
    /**
     * Cleartext twin of fileDecryptionPasswordField, shown instead of it while
     * showFileDecryptionPasswordCheckBox is ticked; both share one text value.
     */
    @FXML
    private TextField fileDecryptionPasswordCleartextField;

    @FXML
    private CheckBox showFileDecryptionPasswordCheckBox;

    // vm image only
    @FXML // fx:id="volatilityProfileRow"
    private HBox volatilityProfileRow; // Value injected by FXMLLoader

    @FXML // fx:id="volProfileLbl"
    private Label volProfileLbl; // Value injected by FXMLLoader

    /**
     * Filled from items in init, with the first entry selected there and again on a first visit;
     * the chosen profile is stored with the memory image on Continue.
     */
    @FXML // fx:id="volProfileSelection"
    private ComboBox<VolatilityProfile> volProfileSelection; // Value injected by FXMLLoader

    @FXML // fx:id="volatilityOffsetRow"
    private HBox volatilityOffsetRow; // Value injected by FXMLLoader

    @FXML // fx:id="volatilityOffsetTxt"
    private TextField volatilityOffsetTxt; // Value injected by FXMLLoader

    // error message row
    @FXML // fx:id="errorMsgRow"
    private HBox errorMsgRow; // Value injected by FXMLLoader

    /**
     * init derives its text from four boolean flags; the text and errorIcon show only while that
     * text is non-empty.
     */
    @FXML // fx:id="errorText"
    private Text errorText; // Value injected by FXMLLoader

    @FXML // fx:id="errorIcon"
    private ImageView errorIcon; // Value injected by FXMLLoader

    // warning message row
    @FXML // fx:id="warningMsgRow"
    private HBox warningMsgRow; // Value injected by FXMLLoader

    @FXML // fx:id="warningText"
    private Text warningText; // Value injected by FXMLLoader

    @FXML // fx:id="warningIcon"
    private ImageView warningIcon; // Value injected by FXMLLoader

    /**
     * Its disabled state is bound for each source in initView or resetKapeGroupProperties. Its
     * label reads Start Collection when credentials are being re-entered.
     */
    @FXML // fx:id="continueButton"
    private Button continueButton; // Value injected by FXMLLoader

    @FXML // fx:id="backButton"
    private Button backButton; // Value injected by FXMLLoader

    /**
     * Opens HostNameTextAreaDialog to edit the host name text. It is enabled only in client mode
     * for a new remote-agent session.
     */
    @FXML
    private Button textAreaButton; // Value injected by FXMLLoader

    /**
     * Cleartext twin of passwordText, made visible and managed only while showPasswordCheckBox is
     * selected.
     */
    @FXML
    private TextField passwordTextField;

    @FXML
    private CheckBox showPasswordCheckBox;

    /**
     * Not in the layout normally. The passwordValidationInProgress listener adds it to
     * formControlVBox while the password check runs and removes it when the check ends.
     */
    @FXML
    private ProgressBar progressBar; // Value injected by FXMLLoader

    @FXML
    private VBox formControlVBox; // Value injected by FXMLLoader
 
    // local disk analysis
    @FXML // fx:id="localDiskRow"
    private HBox localDiskRow; // Value injected by FXMLLoader

    @FXML // fx:id="localDiskLabel"
    private Label localDiskLabel; // Value injected by FXMLLoader

    /**
     * Raw-typed combo whose items are display names from getLocalDisks; the device path for the
     * selected name is looked up in localDisks.
     */
    @FXML // fx:id="localDiskCombo"
    private ComboBox localDiskCombo; // Value injected by FXMLLoader

        // warning message row
    @FXML // fx:id="localDiskWarning"
    private VBox localDiskWarning; // Value injected by FXMLLoader


    
    @FXML // fx:id="localDiskWarningText"
    private Text localDiskWarningText; // Value injected by FXMLLoader

    @FXML // fx:id="localDiskWarningIcon"
    private ImageView localDiskWarningIcon; // Value injected by FXMLLoader
    
    @FXML // fx:id="localDiskGroup"
    private VBox localDiskGroup; // Value injected by FXMLLoader

    /**
     * Autocompletion source for hostNameText. init creates it with no suggestions, and each
     * initView empties it again.
     */
    private SuggestionProvider<String> hostNameSuggestionProvider;

    /**
     * True while filePath ends with .enc. In that state a decryption password is required,
     * Continue stays disabled while the password is empty, and Continue runs the background
     * password check.
     */
    private final SimpleBooleanProperty isFilePasswordRequired = new SimpleBooleanProperty(false);
    /**
     * Set when the background check finishes with false; it is first in the error-text priority
     * order.
     */
    private final SimpleBooleanProperty filePasswordIncorrect = new SimpleBooleanProperty(false);
    /**
     * Set when reading the Service's result throws inside succeeded; it is second in the
     * error-text priority order.
     */
    private final SimpleBooleanProperty fileValidationFailed = new SimpleBooleanProperty(false);
    /**
     * True while the password Service runs. The listener in init disables the back button and the
     * form and shows the progress bar, and the Continue binding also watches this flag.
     */
    private final SimpleBooleanProperty passwordValidationInProgress = new SimpleBooleanProperty(false);
    /**
     * Set when the chosen memory image has the extension vmem. It only adds an advisory error text
     * and does not disable Continue.
     */
    private final SimpleBooleanProperty vmemSelected = new SimpleBooleanProperty(false);
    /**
     * Set by the hostNameText listener in init. It drives only the error text; the ControlsFX
     * hostname validator built in initView drives Continue.
     */
    private final SimpleBooleanProperty hostnameInvalidProperty = new SimpleBooleanProperty(false);
    /**
     * When true, hostNameText may hold a comma-separated list, and both the listener and the
     * validator check each entry separately.
     */
    private final SimpleBooleanProperty multipleHostNameProperty = new SimpleBooleanProperty(false);
    /**
     * Warning flag for the logical-directory path, recomputed by the listener on
     * logicalDirectoryPath.
     */
    private final SimpleBooleanProperty logicalDirInvalid = new SimpleBooleanProperty(false);
    /**
     * Warning flag for the kape folder path; updateKapeLogicalDirInvalid sets it only while the
     * logical kape option is chosen.
     */
    private final SimpleBooleanProperty kapeLogicalDirInvalid = new SimpleBooleanProperty(false);

    /**
     * Maps each display name to a device path for the disks offered in localDiskCombo;
     * getLocalDisks clears and rebuilds it.
     */
    private Map<String, String> localDisks = new HashMap<>();
    /**
     * Replaced by a new dialog on each click of textAreaButton.
     */
    private HostNameTextAreaDialog hostNameTextAreaDialog;

    /**
     * Set through setWizardContainer. initView and advanceScenes read the wizard data from it, and
     * the action handlers do nothing while it is null.
     */
    private WizardContainer<SessionWizardData> wizardContainer;
    private String previousSceneName;
    /**
     * Target scene for backButtonAction. It is kept separate from previousSceneName and set by
     * setForwardPreviousSceneName.
     */
    private String forwardPreviousSceneName;

    /**
     * Scene name this step is known by; it is passed as the source name in every advance call.
     */
    final static String NAME = "Host Details Automatic";

    /**
     * For disk images, true while filePath matches PHYSICAL_DRIVE_RAW_REGEX; continueButtonAction
     * copies it into the data.
     */
    private BooleanProperty isLocalDiskAnalysis = new SimpleBooleanProperty(false);

    /**
     * Matches a raw device path: two backslashes, any one character, a backslash, then either
     * PhysicalDrive followed by digits or one letter and a colon, case-insensitively from that
     * point. For example \\.\PhysicalDrive0 and \\.\e: match, while C:\image.dd does not.
     */
    private static final String PHYSICAL_DRIVE_RAW_REGEX = "^\\\\\\\\.\\\\(?i)(PhysicalDrive\\d+|[A-Za-z]{1}[:])$";

    /**
     * Backing list for volProfileSelection, filled once when the controller is constructed.
     */
    @SuppressWarnings("unchecked")
    ObservableList<VolatilityProfile> items = FXCollections.observableArrayList(VolatilityProfile.getProfiles());

    /**
     * The breadcrumb handlers each move backward to a fixed scene name, and do nothing if no
     * container has been set.
     */
    @FXML
    void gotoNewIncidentAction(ActionEvent event) {
        if (Objects.nonNull(wizardContainer)) {
            wizardContainer.advance(getName(), "New Incident", WizardContainer.TxDirection.BACKWARD);
        }
    }

    /**
     * Returns to the scene stored by setForwardPreviousSceneName rather than to previousSceneName.
     */
    @FXML
    void backButtonAction(ActionEvent event) {
        if (Objects.nonNull(wizardContainer)) {
            wizardContainer.advance(getName(), getForwardPreviousSceneName(), WizardContainer.TxDirection.BACKWARD);
        }
    }

    @FXML
    void gotoHomeAction(ActionEvent event) {
        if (Objects.nonNull(wizardContainer)) {
            wizardContainer.advance(getName(), "Home", WizardContainer.TxDirection.BACKWARD);
        }
    }

    @FXML
    void gotoNewSessionAction(ActionEvent event) {
        if (Objects.nonNull(wizardContainer)) {
            wizardContainer.advance(getName(), "New Session", WizardContainer.TxDirection.BACKWARD);
        }
    }

    /**
     * Copies the form into the shared SessionWizardData and advances. The host name is stored
     * trimmed and lower-cased for every source, so " Web-01 " becomes "web-01". For an encrypted
     * collection file the method returns after starting the password Service, and advanceScenes
     * runs only from that Service's succeeded callback; every other path calls advanceScenes at
     * the end.
     */
    @FXML
    void continueButtonAction(ActionEvent event) {
        if (Objects.nonNull(wizardContainer)) {
            SessionWizardData data = wizardContainer.getWizardData();
            data.setHostName(StringUtils.trimToEmpty(hostNameText.getText()).toLowerCase(Locale.ENGLISH));

            // A new session is stamped with the current time. A file-content update gets an empty
            // scan-option list, and advanceScenes later sends it straight to Launch Status.
            if (data.getCollectionType() == SessionWizardData.CollectionType.NEW_SESSION) {
                data.setTimestamp(System.currentTimeMillis());
            } else if (data.getCollectionType() == SessionWizardData.CollectionType.FILE_CONTENT_UPDATE) {
                data.setScanOptions(Collections.EMPTY_LIST);
            }

            switch (data.getSessionSource()) {
                case COLLECTION_FILE:
                    // The path is stored before the password check, so it is already in the data
                    // even when the check rejects the password.
                    data.setFilePath(StringUtils.trimToEmpty(filePath.getText()));
                    String filePathName = filePath.getText();
                    if (isFilePasswordRequired.getValue()) {
                        String password = fileDecryptionPasswordField.getText();
                        // The Service runs the decrypt check off the FX thread. Its running,
                        // succeeded and failed callbacks run on the FX thread, where the
                        // properties and scenes can be changed.
                        Service<Boolean> validateColletionFilePasswordService = new Service<Boolean>() {
                            @Override
                            protected Task<Boolean> createTask() {
                                return new Task<Boolean>() {
                                    @Override
                                    protected Boolean call() throws Exception {
                                        // An exception from the check is logged and leaves the
                                        // result false, so a bad key or unreadable file ends as an
                                        // incorrect-password message rather than in failed().
                                        Boolean validPassword = Boolean.FALSE;
                                        try {
                                            validPassword = isValidCollectionFilePassword(filePathName, password);
                                        } catch (InvalidKeyException ex) {
                                            LOGGER.error("Invalid decryption key for the json", ex);
                                        } catch (Exception ex) {
                                            LOGGER.error("Error during encrypted json password validation ", ex);
                                        }
                                        return validPassword;
                                    }
                                };
                            }

                            @Override
                            protected void failed() {
                                LOGGER.error("Error during fx task Execution ", this.getException());
                                passwordValidationInProgress.set(false);
                            }

                            @Override
                            protected void running() {
                                passwordValidationInProgress.set(true);
                            }

                            // A false result flags the password as incorrect and keeps the wizard
                            // on this step. Only a true result marks the file as encrypted, stores
                            // the password and advances.
                            @Override
                            protected void succeeded() {
                                passwordValidationInProgress.set(false);
                                // Restores the normal label that initView sets when credentials
                                // are not being re-entered.
                                continueButton.setText("Continue");
                                try {
                                    if (!getValue()) {
                                        filePasswordIncorrect.set(true);
                                        return;
                                    }
                                } catch (Exception ex) {
                                    LOGGER.error("Exception raised when validating file encryption password", ex);
                                    fileValidationFailed.set(true);
                                    return;
                                }
                                data.setCollectionFileEncrypted(true);
                                data.setCollectionFileEncryptionPassword(password);
                                advanceScenes();
                            }
                        };
                        // The return keeps the shared advanceScenes call at the end from running
                        // before the check finishes.
                        validateColletionFilePasswordService.start();
                        return;
                    }
                    break;
                case DISK_IMAGE:
                    // Records whether the path was a raw drive, as tracked by the filePath
                    // listener set up for DISK_IMAGE.
                    data.setIsLocalDiskAnalysis(isLocalDiskAnalysis.get());
                    data.setFilePath(StringUtils.trimToEmpty(filePath.getText()));
                    break;
                case MEMORY_IMAGE:
                    data.setFilePath(StringUtils.trimToEmpty(filePath.getText()));
                    // The profile and the trimmed offset text are stored as given; neither affects
                    // whether Continue is enabled.
                    data.setVolMemoryProfile(volProfileSelection.getValue());
                    data.setVolOffset(StringUtils.trimToEmpty(volatilityOffsetTxt.getText()));
                    break;
                case REMOTE_AGENT_AUTO:
                    // Domain and user name are saved for later runs, and initView reads them back;
                    // the password is only put into the data.
                    PREFERENCES.put("domain", StringUtils.trimToEmpty(domainText.getText()));
                    PREFERENCES.put("username", StringUtils.trimToEmpty(userNameText.getText()));

                    // Multiple hosts are marked only when the text holds at least two distinct
                    // non-empty entries. For example "a,b" sets the flag, while "a,a" and "a," do
                    // not.
                    if (hostNameText.getText().contains(",")) {
                        if (Arrays.stream(hostNameText.getText().split(","))
                                  .filter(x -> !StringUtils.isEmpty(x.trim()))
                                  .distinct().count() > 1) {
                            data.setMultipleHostNames(true);
                        }
                    }
                    data.setDomain(StringUtils.trimToEmpty(domainText.getText()));
                    data.setPassword(StringUtils.trimToEmpty(passwordText.getText()));
                    data.setUserName(StringUtils.trimToEmpty(userNameText.getText()));
                    break;
                case KAPE_COLLECTION:
                    data.setKapeCollection(true);
                    // The VHD option stores the VHD file path. Otherwise the kape folder path is
                    // stored and flagged as a logical directory.
                    if (kapeVhdRadioButton.isSelected()) {
                        data.setFilePath(StringUtils.trimToEmpty(kapeVhdPath.getText()));
                    } else {
                        data.setLogicalDirectory(true);
                        data.setFilePath(StringUtils.trimToEmpty(kapeLogicalPath.getText()));
                    }
                    break;
                case LOGICAL_DIRECTORY:
                    data.setLogicalDirectory(true);
                    data.setFilePath(StringUtils.trimToEmpty(logicalDirectoryPath.getText()));
                    break;
                case LOCAL_DISK_IMAGE:
                    data.setIsLocalDiskAnalysis(true);
                    data.setLocalDiskImage(true);
                    // The combo holds display names, so the device path is taken from localDisks.
                    // Continue is bound to stay disabled while the combo value is null.
                    data.setFilePath(localDisks.get((String) localDiskCombo.getSelectionModel().getSelectedItem()));
                    break;
                default:
                    break;
            }
            advanceScenes();
        }
    }

    /**
     * Chooses the next scene. When credentials are being re-entered or the type is
     * FILE_CONTENT_UPDATE, the wizard goes to Launch Status. Otherwise collection files and manual
     * remote agents go to Malware Scan Options, and the other listed sources go to Scan Type; any
     * source not listed leaves the wizard on this step.
     */
    private void advanceScenes() {
        if (!wizardContainer.getWizardData().getReEnterCredentials() && (wizardContainer.getWizardData().getCollectionType() != SessionWizardData.CollectionType.FILE_CONTENT_UPDATE)) {
            switch (wizardContainer.getWizardData().getSessionSource()) {
                case COLLECTION_FILE:
                case REMOTE_AGENT_MANUAL:
                    wizardContainer.advance(getName(), "Malware Scan Options", WizardContainer.TxDirection.FORWARD);
                    break;
                case DISK_IMAGE:
                case MEMORY_IMAGE:
                case REMOTE_AGENT_AUTO:
                case KAPE_COLLECTION:
                case LOGICAL_DIRECTORY:
                case LOCAL_DISK_IMAGE:
                    wizardContainer.advance(getName(), "Scan Type", WizardContainer.TxDirection.FORWARD);
                    break;
                default:
                    break;

            }
        } else {
            // Clearing the flag keeps a later pass through this step from jumping to Launch Status
            // again.
            wizardContainer.getWizardData().setReEnterCredentials(Boolean.FALSE);
            wizardContainer.advance(getName(), "Launch Status", WizardContainer.TxDirection.FORWARD);
        }
    }

    /**
     * Treats the password as correct when the decrypted and decompressed stream gives at least one
     * byte on a single read, and the first 64-byte buffer, decoded as UTF-8, contains the expected
     * marker text. Exceptions from StreamHelper propagate, and the calling task turns them into a
     * false result.
     */
    private boolean isValidCollectionFilePassword(String filePathname, String password) throws Exception {
        boolean isValidPassword = false;
        try (InputStream decryptedStream = StreamHelper.getDecryptedStream(filePathname, password)) {
            InputStream jsonStream = StreamHelper.getDecompressedStream(decryptedStream);
            byte[] buffer = new byte[64];
            // Only one read is made, so the marker must lie within the bytes that this read
            // returns.
            int len = jsonStream.read(buffer);
            String data = new String(buffer, StandardCharsets.UTF_8);
            if (len > 0 && data.contains("cyberTriageAgentOutput")) {
                isValidPassword = true;
            }
        }

        return isValidPassword;
    }

    /**
     * Runs once after injection. The asserts take effect only when assertions are enabled. init
     * then sets up bindings and listeners that last for the controller's lifetime, while setup for
     * each visit is left to initView.
     */
    @FXML // This method is called by the FXMLLoader when initialization is complete
    void initialize() {
        assert collectionDetailsPane != null : "fx:id=\"collectionDetailsPane\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert collectionTypeLabel != null : "fx:id=\"collectionTypeLabel\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert collectionDetailsGrp != null : "fx:id=\"collectionDetailsGrp\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert hostNameText != null : "fx:id=\"hostNameText\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert hostNameErrorLbl != null : "fx:id=\"hostNameErrorLbl\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert subtitle2Label != null : "fx:id=\"subtitle2Label\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert networkCredsGroup != null : "fx:id=\"networkCredsGroup\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert domainRow != null : "fx:id=\"domainRow\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert domainText != null : "fx:id=\"domainText\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert userNameRow != null : "fx:id=\"userNameRow\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert userNameText != null : "fx:id=\"userNameText\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert pswdRow != null : "fx:id=\"pswdRow\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert passwordText != null : "fx:id=\"passwordText\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert fileNameRow != null : "fx:id=\"fileNameRow\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert sourceFIleLabel != null : "fx:id=\"sourceFIleLabel\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert filePath != null : "fx:id=\"filePath\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert browseButton != null : "fx:id=\"browseButton\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert kapeGroup != null : "fx:id=\"kapeGroup\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert kapeTypeGroup != null : "fx:id=\"kapeTypeGroup\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert kapeVhdRadioButton != null : "fx:id=\"kapeVhdRadioButton\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert kapeLogicalRadioButton != null : "fx:id=\"kapeLogicalRadioButton\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert kapeVhdRow != null : "fx:id=\"kapeVhdRow\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert kapeVhdLabel != null : "fx:id=\"kapeVhdLabel\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert kapeVhdPath != null : "fx:id=\"kapeVhdPath\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert kapeVhdBrowseButton != null : "fx:id=\"kapeVhdBrowseButton\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert kapeLogicalRow != null : "fx:id=\"kapeLogicalRow\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert kapeLogicalLabel != null : "fx:id=\"kapeLogicalLabel\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert kapeLogicalPath != null : "fx:id=\"kapeLogicalPath\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert kapeLogicalBrowseButton != null : "fx:id=\"kapeLogicalBrowseButton\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert logicalDirectoryRow != null : "fx:id=\"logicalDirectoryRow\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert logicalDirectoryLabel != null : "fx:id=\"logicalDirectoryLabel\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert logicalDirectoryPath != null : "fx:id=\"logicalDirectoryPath\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert logicalDirectoryBrowseButton != null : "fx:id=\"logicalDirectoryBrowseButton\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert volatilityProfileRow != null : "fx:id=\"volatilityProfileRow\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert volProfileLbl != null : "fx:id=\"volProfileLbl\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert volProfileSelection != null : "fx:id=\"volProfileSelection\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert volatilityOffsetRow != null : "fx:id=\"volatilityOffsetRow\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert volatilityOffsetTxt != null : "fx:id=\"volatilityOffsetTxt\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert continueButton != null : "fx:id=\"startCollectionButton\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert breadCrumb != null : "fx:id=\"breadCrumb\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert malwareScanOptionDivider != null : "fx:id=\"malwareScanOptionDivider\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert backButton != null : "fx:id=\"backButton\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert passwordTextField != null : "fx:id=\"passwordTextField\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert showPasswordCheckBox != null : "fx:id=\"showPasswordCheckBox\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert fileDecryptionPasswordRow != null : "fx:id=\"fileDecryptionPasswordRow\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert errorText != null : "fx:id=\"errorText\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert errorIcon != null : "fx:id=\"errorIcon\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert warningText != null : "fx:id=\"warningText\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert warningIcon != null : "fx:id=\"warningIcon\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert progressBar != null : "fx:id=\"progressBar\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert formControlVBox != null : "fx:id=\"formControlVBox\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert localDiskRow != null : "fx:id=\"localDiskGroup\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert localDiskLabel != null : "fx:id=\"localDiskGroup\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert localDiskCombo != null : "fx:id=\"localDiskGroup\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert localDiskWarningIcon != null : "fx:id=\"localDiskWarningIcon\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert localDiskWarningText != null : "fx:id=\"localDiskWarningText\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert localDiskWarning != null : "fx:id=\"localDiskWarning\" was not injected: check your FXML file 'CollectionDetails.fxml'.";
        assert localDiskGroup != null : "fx:id=\"localDiskGroup\" was not injected: check your FXML file 'CollectionDetails.fxml'.";


        init();
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void setWizardContainer(WizardContainer container) {
        // Must be set before initView, which reads the wizard data from this container.
        wizardContainer = container;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public Node getRoot() {
        // The same pane serves as the owner for notifications and as the source of the window for
        // the choosers.
        return collectionDetailsPane;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void setPreviousSceneName(String name) {
        previousSceneName = name;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String getPreviousSceneName() {
        return previousSceneName;
    }

    /**
     * Get the scene name the back button returns to.
     *
     * @return the scene name used when going back
     */
    public String getForwardPreviousSceneName() {
        return forwardPreviousSceneName;
    }

    /**
     * Set the scene name the back button returns to.
     *
     * @param name the scene name used when going back
     */
    public void setForwardPreviousSceneName(String name) {
        forwardPreviousSceneName = name;
    }

    @Override
    public void initView() {
        // Each visit re-reads the current wizard data, so the view shows whatever earlier steps
        // stored.
        initView(wizardContainer.getWizardData());
    }

    /**
     * Resets the flags and check boxes, fills fields from the data and preferences, builds new
     * ControlsFX validators, then lays out and wires the rows for data.getSessionSource(). Each
     * case binds the disabled state of continueButton, so the unbind earlier in this method has to
     * run first.
     */
    @SuppressWarnings("unchecked")
    private void initView(SessionWizardData data) {
        vmemSelected.set(false);
        passwordValidationInProgress.set(false);
        textAreaButton.setDisable(true);
        multipleHostNameProperty.set(false);
        showPasswordCheckBox.setSelected(false);
        fileValidationFailed.set(false);
        filePasswordIncorrect.set(false);
        logicalDirInvalid.set(false);
        kapeLogicalDirInvalid.set(false);
        showFileDecryptionPasswordCheckBox.setSelected(false);
        // The Start Collection label matches advanceScenes, which goes straight to Launch Status
        // in this case.
        if (data.getReEnterCredentials()) {
            continueButton.setText("Start Collection");
        } else {
            continueButton.setText("Continue");
        }

        // A file-content update replaces the breadcrumb with the target path, abbreviated to at
        // most 300 characters with "..." in the middle. It also locks the host name field, the
        // multi-host editor and the back button.
        if (data.getCollectionType() == SessionWizardData.CollectionType.FILE_CONTENT_UPDATE) {
            breadCrumb.getChildren().clear();
            Label lbl = new Label("File Path:");
            lbl.getStyleClass().add("file-path-lbl");
            breadCrumb.getChildren().add(lbl);
            Label pthLbl = new Label(StringUtils.abbreviateMiddle(data.getContentCollectFilePath(), "...", 300));
            pthLbl.getStyleClass().add("file-path-txt");
            breadCrumb.getChildren().add(pthLbl);
            hostNameText.setDisable(true);
            textAreaButton.setDisable(true);
            backButton.setDisable(true);
        }
        collectionTypeLabel.setText(data.getSessionSource().getDisplayName());

        // The remote password is cleared on every visit; the other fields are cleared only on a
        // first visit.
        passwordText.clear();

        // Clear the entered values only when no host name has been set yet
        if (Objects.isNull(data.getHostName())) {
            hostNameText.clear();
            filePath.clear();
            domainText.clear();
            userNameText.clear();
            volatilityOffsetTxt.clear();
            volProfileSelection.getSelectionModel().selectFirst();
            kapeVhdPath.clear();
            kapeLogicalPath.clear();
            logicalDirectoryPath.clear();
        }

        // A host name from an earlier pass is restored, so coming back to this step keeps it.
        if (Objects.nonNull(data.getHostName())) {
            hostNameText.setText(data.getHostName());
        }        
        hostNameSuggestionProvider.clearSuggestions();
        hostNameSuggestionProvider.addPossibleSuggestions(Collections.EMPTY_LIST);
        // Domain and user name are reloaded from preferences on each visit, with empty strings
        // when nothing was saved.
        domainText.setText(PREFERENCES.get("domain", ""));
        userNameText.setText(PREFERENCES.get("username", ""));

        // Drops the binding from the previous visit so the switch below can bind the button to
        // this source's conditions.
        continueButton.disableProperty().unbind();
        // Accepts only a path that names an existing regular file. The false argument marks the
        // field as not required, so an empty path is caught by the isAnyBlank checks in the
        // bindings instead.
        ValidationSupport validationSupport = new ValidationSupport();
        validationSupport.registerValidator(filePath, false, Validator.createPredicateValidator(
                (String t) -> {
                    return new File(t).isFile();
                }
                , "Invalid file path"
        ));
        
        
        // Hostname validator that drives Continue. In multi-host mode each comma-separated entry
        // must pass CTNameValidator, and the first failing entry returns false, so for "a,b" both
        // entries must pass. Entries are passed as split, without trimming each one.
        ValidationSupport hostnameValidation = new ValidationSupport();
        hostnameValidation.registerValidator(
            hostNameText,
            Validator.createPredicateValidator((String hostname) -> {
                boolean valid = false;

                if (multipleHostNameProperty.get()) {
                    String[] hostnames = hostname.trim().split(",");
                    if (hostnames.length == 0) {
                        valid = false;
                    } 

                    for (String hn: hostnames) {
                        valid = CTNameValidator.isValidHostname(hn);
                        if (!valid) return valid; //If any hostnames are invalid, return immediately 
                    }

                    return valid;
                }
                valid = CTNameValidator.isValidHostname(hostname);

                return valid;
                
            },
            "Hostname is invalid",
            Severity.ERROR));

        // Reset so an invalid-host message from a previous visit does not carry over.
        hostnameInvalidProperty.set(false);
        // The dialog starts with the current text and replaces it only when it returns a value;
        // the new text then fires the hostNameText listener.
        textAreaButton.setOnAction(event -> {
            
                hostNameTextAreaDialog = new HostNameTextAreaDialog(hostNameText.getText(), textAreaButton.getScene().getWindow());
                Optional<String> output = hostNameTextAreaDialog.showDialog();
                if (output.isPresent()) {
                    hostNameText.setText(output.get());
                }
            

        });

        // Disk-image check: accepts an existing file or a raw device path such as
        // \\.\PhysicalDrive1.
        ValidationSupport driveFormat = new ValidationSupport();
        driveFormat.registerValidator(filePath, false, Validator.createPredicateValidator(
                (String t) -> {
                    return new File(t).isFile() ||
                            t.matches(PHYSICAL_DRIVE_RAW_REGEX);
                }
                , "Invalid drive access format"
        ));

        ValidationSupport credsValidation = new ValidationSupport();
        credsValidation.registerValidator(userNameText, Validator.createEmptyValidator("User name is required."));
        credsValidation.registerValidator(passwordText, Validator.createEmptyValidator("Password is required."));
        
        ValidationSupport filePathRequired = new ValidationSupport();
        filePathRequired.registerValidator(filePath, Validator.createEmptyValidator("Source file is required."));
        
        ValidationSupport filePasswordRequiredValidator = new ValidationSupport();
        filePasswordRequiredValidator.registerValidator(fileDecryptionPasswordField, Validator.createEmptyValidator("File password required for encyrypted file."));
        
        // The VHD path must name an existing file; resetKapeGroupProperties consults this
        // validator only while the VHD option is selected.
        ValidationSupport kapeVhdValidator = new ValidationSupport();
        kapeVhdValidator.registerValidator(kapeVhdPath, false, Validator.createPredicateValidator(
                (String t) -> {
                    return new File(t).isFile();
                }
                , "Invalid VHD path"
        ));
        
        // Only the path being an existing directory decides Continue here. The drive-letter layout
        // is checked by kapeLogicalDirHasInvalidStructure and produces only a warning.
        ValidationSupport kapeLogicalValidator = new ValidationSupport();
        kapeLogicalValidator.registerValidator(kapeLogicalPath, false, Validator.createPredicateValidator(
                (String t) -> {
                    return isKapeLogicalFolder(t);
                }
                , "Invalid KAPE folder path - expected folder structure contains one folder with a single letter name"
        ));
        
        // The path must be an existing directory; the Windows-subfolder check is likewise only a
        // warning.
        ValidationSupport logicalDirectoryValidator = new ValidationSupport();
        logicalDirectoryValidator.registerValidator(logicalDirectoryPath, false, Validator.createPredicateValidator(
                (String t) -> {
                    return new File(t).isDirectory();
                }
                , "Invalid directory"
        ));
        
        // Any change of kape option rebinds Continue to the validator of the option now chosen.
        kapeTypeGroup.selectedToggleProperty().addListener((ChangeListener<Object>) (observable, oldValue, newValue) -> {
            resetKapeGroupProperties(hostnameValidation, kapeVhdValidator, kapeLogicalValidator);
        });
        
        switch (data.getSessionSource()) {
            case COLLECTION_FILE:

                subtitle2Label.setText("Collection JSON File");
                
                // Shows the file row and the decryption-password row, then the error row beneath
                // them.
                showJSONFileSelection();
                addErrorMsgRow();

                // validation - hostname and filename are required
                
                browseButton.setOnAction(event -> {
                    File sourceFile = FileChooserUtils.showSessionFileChooser(getRoot().getScene().getWindow());
                    if (sourceFile != null) {
                        try {
                            // The canonical path is stored, so relative parts and links are
                            // resolved. An IOException from that lookup is shown as a notification
                            // and logged, and the field is left unchanged.
                            String filePathName = sourceFile.getCanonicalPath();
                            filePath.setText(filePathName);
                        } catch (IOException ex) {
                            Notifications.create()
                                    .title("CyberTriage")
                                    .text(ex.getLocalizedMessage())
                                    .owner(getRoot())
                                    .showError();
                            LOGGER.error("Error reading json file ({0})", ex.getLocalizedMessage());
                        }
                    }
                });

                // Decides from the extension whether a decryption password is needed. For
                // "case.json.enc" the text after the last dot is enc, so the row is enabled; for
                // "case.json" it is json, so the password is cleared and the row disabled.
                filePath.textProperty().addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                        if (newValue.isEmpty() || !newValue.contains(".") ||
                        !newValue.substring(newValue.lastIndexOf(".") + 1).equalsIgnoreCase("enc")) {
                            fileDecryptionPasswordField.clear();
                            isFilePasswordRequired.set(false);
                            fileDecryptionPasswordRow.setDisable(true);
                        } else {
                            isFilePasswordRequired.set(true);
                            fileDecryptionPasswordRow.setDisable(false);
                            ValidationSupport filePasswordRequiredValidator = new ValidationSupport();
                            filePasswordRequiredValidator.registerValidator(fileDecryptionPasswordField, 
                            Validator.createEmptyValidator("File password required for encyrypted file."));
                        }
                    }
                });

                // Continue stays disabled while the path is blank or not a file, while a required
                // password is empty, while the password check runs, or while the host name is
                // invalid.
                continueButton.disableProperty().bind(Bindings.createBooleanBinding(
                                () -> StringUtils.isAnyBlank(filePath.getText()) || validationSupport.isInvalid(),
                                filePath.textProperty(), validationSupport.invalidProperty()
                        ).or(Bindings.and(isFilePasswordRequired, fileDecryptionPasswordField.textProperty().isEmpty()))
                        .or((passwordValidationInProgress))
                        .or(hostnameValidation.invalidProperty()));

                break;
            case DISK_IMAGE:

                subtitle2Label.setText("Disk Image File");
                showFileSelection();
                addErrorMsgRow();
                // validation - hostname and filename are required
                browseButton.setOnAction(event -> {
                    File sourceFile = FileChooserUtils.showDiskImageChooser(getRoot().getScene().getWindow());
                    if (sourceFile != null) {
                        try {
                            filePath.setText(sourceFile.getCanonicalPath());
                        } catch (IOException ex) {
                            Notifications.create()
                                    .title("CyberTriage")
                                    .text(ex.getLocalizedMessage())
                                    .owner(getRoot())
                                    .showError();
                            LOGGER.error("Error reading disk image ({0})", ex.getLocalizedMessage());
                        }
                    }
                });

                filePath.textProperty().addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                        // Tracks whether the typed path is a raw drive; continueButtonAction reads
                        // the result for DISK_IMAGE.
                        if(newValue.matches(PHYSICAL_DRIVE_RAW_REGEX)) {
                            isLocalDiskAnalysis.set(true);
                        } else { 
                            isLocalDiskAnalysis.set(false);
                        }
                    }
                });

                // Either an existing image file or a raw device path, together with a valid host
                // name, enables Continue.
                continueButton.disableProperty().bind(Bindings.createBooleanBinding(
                        () -> StringUtils.isAnyBlank(filePath.getText()) || driveFormat.isInvalid(),
                        filePath.textProperty(), driveFormat.invalidProperty()).or(hostnameValidation.invalidProperty()));

                break;
            case MEMORY_IMAGE:

                subtitle2Label.setText("Memory Image File");
                showMemoryImageSelection();
                addErrorMsgRow();

                // validation - hostname and filename are required
                browseButton.setOnAction(event -> {
                    File sourceFile = FileChooserUtils.showMemoryImageChooser(getRoot().getScene().getWindow());
                    if (sourceFile != null) {
                        try {
                            filePath.setText(sourceFile.getCanonicalPath());
                            // The comparison is exact and case-sensitive, so only a lower-case
                            // vmem extension sets the flag. initView clears it on the next visit.
                            String extension = FilenameUtils.getExtension(sourceFile.getCanonicalPath());
                            if (extension.equals("vmem")) {
                                vmemSelected.set(true);
                            }

                        } catch (IOException ex) {
                            Notifications.create()
                                    .title("CyberTriage")
                                    .text(ex.getLocalizedMessage())
                                    .owner(getRoot())
                                    .showError();
                            LOGGER.error("Error reading memory image ({0})", ex.getLocalizedMessage());
                        }
                    }
                });

                continueButton.disableProperty().bind(Bindings.createBooleanBinding(
                        () -> StringUtils.isAnyBlank(filePath.getText()) || validationSupport.isInvalid(),
                        filePath.textProperty(), validationSupport.invalidProperty()).or(hostnameValidation.invalidProperty()));

                break;
            case REMOTE_AGENT_AUTO:

                subtitle2Label.setText("Network Credentials");
                showNetworkCreds();
                addErrorMsgRow();

                 // Only a new session in client mode accepts several hosts. This case enables the
                 // multi-line editor and validation of each entry.
                 if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT && (data.getCollectionType() == SessionWizardData.CollectionType.NEW_SESSION)) {
                     hostNameText.setPromptText(" Provide comma-separated list of host names / ips etc");
                     textAreaButton.setDisable(false);
                     multipleHostNameProperty.set(true);
                 }

                // validation - user name and password are required
                continueButton.disableProperty().bind(Bindings.createBooleanBinding(
                        () -> StringUtils.isAnyBlank(userNameText.getText(), passwordText.getText()),
                        userNameText.textProperty(), passwordText.textProperty()).or(hostnameValidation.invalidProperty()));

                break;
            case REMOTE_AGENT_MANUAL:


                // Manual agents need only a host name, so every optional row is removed and
                // Continue depends on the hostname validator alone.
                subtitle2Label.setText("");
                removeCollectionSpecificNodes();
                addErrorMsgRow();

                continueButton.disableProperty().bind(hostnameValidation.invalidProperty());

                break;
            case KAPE_COLLECTION:
                subtitle2Label.setText("KAPE Output");
                showKapeCollectionSelection();
                addErrorMsgRow();
                addWarningMsgRow();
                
                kapeVhdBrowseButton.setOnAction((ActionEvent event) -> {
                    File sourceFile = FileChooserUtils.showVHDChooser(getRoot().getScene().getWindow());
                    if (sourceFile != null) {
                        try {
                            kapeVhdPath.setText(sourceFile.getCanonicalPath());
                        } catch (IOException ex) {
                            Notifications.create()
                                    .title("CyberTriage")
                                    .text(ex.getLocalizedMessage())
                                    .owner(getRoot())
                                    .showError();
                            LOGGER.error("Error reading disk image ({0})", ex.getLocalizedMessage());
                        }
                    }
                });
                kapeLogicalBrowseButton.setOnAction((ActionEvent event) -> {
                    // The kape folder chooser uses its own preference key, separate from the one
                    // used by the logical-directory chooser.
                    File sourceFolder = FileChooserUtils.logicalDirectoryChooser(getRoot().getScene().getWindow(), KAPE_LD_LAST_PREF);
                    if (sourceFolder != null) {
                        try {
                            kapeLogicalPath.setText(sourceFolder.getCanonicalPath());
                        } catch (IOException ex) {
                            Notifications.create()
                                    .title("CyberTriage")
                                    .text(ex.getLocalizedMessage())
                                    .owner(getRoot())
                                    .showError();
                            LOGGER.error("Error opening folder ({0})", ex.getLocalizedMessage());
                        }
                    }
                });
                
                // Binds Continue before any option is known. With neither radio selected this
                // takes the logical branch; selecting VHD below then fires the toggle listener,
                // which rebinds Continue for VHD.
                resetKapeGroupProperties(hostnameValidation, kapeVhdValidator, kapeLogicalValidator);
                
                // An earlier choice persists across visits because the radio buttons are not
                // reset; only the first visit defaults to VHD.
                if (!kapeVhdRadioButton.isSelected() && !kapeLogicalRadioButton.isSelected()) {
                    kapeVhdRadioButton.setSelected(true);
                }

                break;
            case LOGICAL_DIRECTORY:
                subtitle2Label.setText("Logical Directory");
                showLogicalDirectorySelection();
                addErrorMsgRow();
                addWarningMsgRow();
                
                logicalDirectoryBrowseButton.setOnAction((ActionEvent event) -> {
                    File sourceDir = FileChooserUtils.logicalDirectoryChooser(getRoot().getScene().getWindow(), LOGICAL_DIR_LAST_PREF);
                    if (sourceDir != null) {
                        try {
                            logicalDirectoryPath.setText(sourceDir.getCanonicalPath());
                        } catch (IOException ex) {
                            Notifications.create()
                                    .title("CyberTriage")
                                    .text(ex.getLocalizedMessage())
                                    .owner(getRoot())
                                    .showError();
                            LOGGER.error("Error reading directory ({0})", ex.getLocalizedMessage());
                        }
                    }
                });
                
              // Continue depends only on the directory existing and on a valid host name; the
              // structure warning does not disable it.
              continueButton.disableProperty().bind(Bindings.createBooleanBinding(
                        () -> logicalDirectoryValidator.isInvalid(),
                        logicalDirectoryValidator.invalidProperty()).or(hostnameValidation.invalidProperty()));

                break;
            case LOCAL_DISK_IMAGE:
                subtitle2Label.setText("Local Disk");
                removeCollectionSpecificNodes();
                addErrorMsgRow();
            
                // Adds the disk row and its warning, and refills the disk list from the current
                // system on each visit.
                showLocalDiskSelection();

                // Continue stays disabled until a disk is chosen and while the host name is
                // invalid.
                continueButton.disableProperty().bind(localDiskCombo.valueProperty().isNull().or(hostnameValidation.invalidProperty()));
                break;
            default:
                break;
        }

    }
    
    /**
     * Enables the controls of the selected kape option, disables the other option's controls, and
     * binds Continue to that option's validator plus the hostname validator. Changing the disabled
     * state of kapeLogicalPath fires its listener in init, which refreshes the kape warning.
     */
    private void resetKapeGroupProperties(ValidationSupport hostnameValidation,
            ValidationSupport kapeVhdValidator, ValidationSupport kapeLogicalValidator) {

        continueButton.disableProperty().unbind();

        if (kapeVhdRadioButton.isSelected()) {
            kapeVhdLabel.setDisable(false);
            kapeVhdPath.setDisable(false);
            kapeVhdBrowseButton.setDisable(false);
            
            kapeLogicalLabel.setDisable(true);
            kapeLogicalPath.setDisable(true);
            kapeLogicalBrowseButton.setDisable(true);
            continueButton.disableProperty().bind(Bindings.createBooleanBinding(
                    () -> kapeVhdValidator.isInvalid(),
                    kapeVhdValidator.invalidProperty()).or(hostnameValidation.invalidProperty()));
        } else {
            kapeLogicalLabel.setDisable(false);
            kapeLogicalPath.setDisable(false);
            kapeLogicalBrowseButton.setDisable(false);
            
            kapeVhdLabel.setDisable(true);
            kapeVhdPath.setDisable(true);
            kapeVhdBrowseButton.setDisable(true);
            continueButton.disableProperty().bind(Bindings.createBooleanBinding(
                    () -> kapeLogicalValidator.isInvalid(),
                    kapeLogicalValidator.invalidProperty()).or(hostnameValidation.invalidProperty()));
        }
    }
    
    /**
     * Warn if the supplied folder does not have a structure that aligns with
     * KAPE output.
     *
     * @param kapePath - path to a supplied logical directory
     */
    private void updateKapeLogicalDirInvalid(String kapePath) {
        // The warning applies only to the logical option, so switching to VHD clears it.
        if ((kapeLogicalRadioButton.isSelected()) && kapeLogicalDirHasInvalidStructure(kapePath)) { 
            kapeLogicalDirInvalid.set(true);
        } else {
            kapeLogicalDirInvalid.set(false);
        }   
    }
    
    
    /**
     * Validate that the supplied path exists and is a directory.
     *
     * @param kapeLogicalPath - path to a supplied directory
     */
    private boolean isKapeLogicalFolder(String kapeLogicalPath) {
        File kapeFolder = new File(kapeLogicalPath);
        
        if (!kapeFolder.exists()) {
            return false;
        }
        
        return kapeFolder.isDirectory();
    }
    
    /**
     * Check if the supplied folder does not have a structure that aligns with
     * KAPE output. The presumption is that the folder will contain one drive 
     * folder with a single character name matching the drive's letter.
     *
     * @param kapeLogicalPath - path to a supplied folder
     */
    private boolean kapeLogicalDirHasInvalidStructure(String kapeLogicalPath) {
        // Returns false for a missing or non-directory path, so no warning appears until the path
        // names a real folder; the path validator covers those cases.
        File kapeFolder = new File(kapeLogicalPath);
        
        if (!kapeFolder.exists()) {
            return false;
        }
        
        if (!kapeFolder.isDirectory()) {
            return false;
        }
        // Only direct subfolders count. A drive folder is named with one letter from C to Z, or
        // with that letter followed by %3A in either case.
        File[] directories = kapeFolder.listFiles(File::isDirectory);
            
        int driveLetterFoldersFound = 0;
        for(File dir : directories) {
            if(dir.getName().matches("[C-Zc-z]")){
                driveLetterFoldersFound++;
            } else if(dir.getName().matches("[C-Zc-z]%3[Aa]")){
                driveLetterFoldersFound++;
            }
        } 
        
        // Exactly one drive folder means the layout fits, and zero or several give true. For
        // example, subfolders C and Windows give one match and no warning, while C and D%3A give
        // two matches and a warning.
        return (driveLetterFoldersFound == 1) ? false: true; 
    }

    /**
     * Check if the supplied folder does not have a structure that aligns with 
     * the C drive (having a "Windows" subfolder).
     *
     * @param logicalFilesPath - path to a supplied folder
     */
    private boolean logicalDirHasInvalidStructure(String logicalFilesPath) {
        // A missing path gives no warning. The C: test reads the field text, which equals the
        // value the listener passes in.
        if (!new File(logicalFilesPath).exists()) {
            return false;
        }
        if (logicalDirectoryPath.getText().equalsIgnoreCase("C:") || logicalDirectoryPath.getText().equalsIgnoreCase("C:\\")) {
            return true;
        }
        // Any other existing folder without a windows child entry is flagged.
        Path windowsPath = Paths.get(logicalFilesPath, "windows");
        return !windowsPath.toFile().exists();
    }
    
    /**
     * Removes every optional row, including the error, warning and progress rows, so each show
     * method starts from the same base. Adding a node that is already a child of the same parent
     * throws in JavaFX, so this must run before the rows are added again on a later visit.
     */
    private void removeCollectionSpecificNodes() {

        collectionDetailsGrp.getChildren().remove(networkCredsGroup);
        collectionDetailsGrp.getChildren().remove(fileNameRow);
        collectionDetailsGrp.getChildren().remove(kapeGroup);
        collectionDetailsGrp.getChildren().remove(logicalDirectoryRow);
        collectionDetailsGrp.getChildren().remove(fileDecryptionPasswordRow);
        collectionDetailsGrp.getChildren().remove(errorMsgRow);
        collectionDetailsGrp.getChildren().remove(warningMsgRow);
        collectionDetailsGrp.getChildren().remove(volatilityProfileRow);
        collectionDetailsGrp.getChildren().remove(volatilityOffsetRow);
        collectionDetailsGrp.getChildren().remove(localDiskRow);
        collectionDetailsGrp.getChildren().remove(localDiskWarning);
        collectionDetailsGrp.getChildren().remove(localDiskGroup);
        // The progress bar lives in formControlVBox rather than in the details group, so it is
        // removed there.
        formControlVBox.getChildren().remove(progressBar);
        

    }
    
    /**
     * Each show method clears the optional rows first and then adds its own, so the order of the
     * add calls is the order on screen.
     */
    private void showNetworkCreds() {
        removeCollectionSpecificNodes();
        collectionDetailsGrp.getChildren().add(networkCredsGroup);
    }

    /**
     * Callers append this row after their own rows, so errors show beneath the inputs.
     */
    private void addErrorMsgRow() {
        collectionDetailsGrp.getChildren().add(errorMsgRow);
    }

    private void addWarningMsgRow() {
        collectionDetailsGrp.getChildren().add(warningMsgRow);
    }

    private void showFileSelection() {
        removeCollectionSpecificNodes();
        collectionDetailsGrp.getChildren().add(fileNameRow);
    }

    /**
     * Collection files get the file row followed by the decryption-password row, which stays
     * disabled until the path ends with .enc.
     */
    private void showJSONFileSelection() {
        removeCollectionSpecificNodes();
        collectionDetailsGrp.getChildren().add(fileNameRow);
        collectionDetailsGrp.getChildren().add(fileDecryptionPasswordRow);

    }

    /**
     * Memory images get the file row plus the profile and offset rows, in that order.
     */
    private void showMemoryImageSelection() {
        removeCollectionSpecificNodes();
        collectionDetailsGrp.getChildren().add(fileNameRow);
        collectionDetailsGrp.getChildren().add(volatilityProfileRow);
        collectionDetailsGrp.getChildren().add(volatilityOffsetRow);
    }
    
    private void showKapeCollectionSelection() {
        removeCollectionSpecificNodes();
        collectionDetailsGrp.getChildren().add(kapeGroup);
    }
    
    private void showLogicalDirectorySelection() {
        removeCollectionSpecificNodes();
        collectionDetailsGrp.getChildren().add(logicalDirectoryRow);
    }

    /**
     * Unlike the other show methods, this one also enumerates the disks, so the list reflects the
     * drives attached when the view opens.
     */
    private void showLocalDiskSelection() {
        removeCollectionSpecificNodes();
        collectionDetailsGrp.getChildren().add(localDiskRow);
        collectionDetailsGrp.getChildren().add(localDiskWarning);
        getLocalDisks();
    }
   
    /**
     * Runs once from initialize. It sets up the masked and cleartext password pairs, the progress
     * handling during the password check, the derived error and warning texts, the listeners on
     * host name and paths, the profile list, and host name autocompletion.
     */
    private void init() {

        passwordTextField.managedProperty().bind(showPasswordCheckBox.selectedProperty());
        passwordTextField.visibleProperty().bind(showPasswordCheckBox.selectedProperty());
        // Disabling the form during the check keeps the inputs from changing while the Service
        // uses them; the progress bar is shown only for that time.
        passwordValidationInProgress.addListener((observable, oldVal, newVal) -> {

            if (newVal) {
                backButton.setDisable(true);
                collectionDetailsGrp.setDisable(true);
                formControlVBox.getChildren().add(progressBar);
            } else {
                backButton.setDisable(false);
                collectionDetailsGrp.setDisable(false);
                formControlVBox.getChildren().remove(progressBar);
                
            }

        });
        
        

        // Only one field of each password pair is visible and managed at a time, so the hidden one
        // takes no space; the bidirectional binding keeps both texts equal.
        passwordText.managedProperty().bind(showPasswordCheckBox.selectedProperty().not());
        passwordText.visibleProperty().bind(showPasswordCheckBox.selectedProperty().not());
        passwordTextField.textProperty().bindBidirectional(passwordText.textProperty());

        fileDecryptionPasswordCleartextField.managedProperty().bind(showFileDecryptionPasswordCheckBox.selectedProperty());
        fileDecryptionPasswordCleartextField.visibleProperty().bind(showFileDecryptionPasswordCheckBox.selectedProperty());
        fileDecryptionPasswordField.managedProperty().bind(showFileDecryptionPasswordCheckBox.selectedProperty().not());
        fileDecryptionPasswordField.visibleProperty().bind(showFileDecryptionPasswordCheckBox.selectedProperty().not());
        fileDecryptionPasswordCleartextField.textProperty().bindBidirectional(fileDecryptionPasswordField.textProperty());
        // Starts disabled until a path ending in .enc is entered.
        fileDecryptionPasswordRow.setDisable(true);

        // Each icon is shown exactly when its text is non-empty.
        errorIcon.visibleProperty().bind(errorText.visibleProperty());
        errorText.visibleProperty().bind(errorText.textProperty().isEmpty().not());
        warningIcon.visibleProperty().bind(warningText.visibleProperty());
        warningText.visibleProperty().bind(warningText.textProperty().isEmpty().not());
        // Only the first set flag is shown, in this order: incorrect password, file error, vmem
        // advice, invalid host name. For example, with a wrong password and an invalid host name
        // at once, only the password message appears.
        errorText.textProperty().bind(Bindings.createStringBinding(() -> {
            String errText = "";
            if (filePasswordIncorrect.get()) {
                errText = "Failed to open the file with this password.  Please enter the correct password and try again.";
            } else if (fileValidationFailed.get()) {
                errText = "An error occured in opening the file. Please ensure its a valid file and try again";
            } else if (vmemSelected.get()) {
                errText = "To properly process .vmem images make sure to have any .vmsn and\n .vmss files in the same folder as the .vmem image";
            }
            else if (hostnameInvalidProperty.get()) {
                errText = "Request rejected. Invalid host name. "
                        + "Hostname contains characters that are not allowed. \n"
                        + "Characters that are not allowed include `~!@#$&^*(){}[]\\\\|;'\",<>/? \n"
                        + "You may input the host IP address if the name is not resolving.";
            }
                
            return errText;
        }, filePasswordIncorrect, fileValidationFailed, vmemSelected, hostnameInvalidProperty));

        // Logical-directory warnings take precedence over the kape warning. The C-drive text is
        // picked from the field's current value, either C: or C:\ in any case.
        warningText.textProperty().bind(Bindings.createStringBinding(() -> {
            String errText = "";
            if (logicalDirInvalid.get()) {
                if (logicalDirectoryPath.getText().equalsIgnoreCase("C:") || logicalDirectoryPath.getText().equalsIgnoreCase("C:\\")) {
                    errText ="Warning: Adding the entire C drive is not recommended.";
                } else {
                    errText ="Warning: A “Windows” subfolder was not found in the supplied folder.\n"
                        + "Hives, event logs, etc. must be located at their original path, relative to the supplied folder. ";
                }
                
            } else if (kapeLogicalDirInvalid.get()) {
                errText ="Warning: A drive letter subfolder (ex: 'C' or 'C%3A') was not found in the supplied folder. Folder may not be KAPE output.";
            }
                
            return errText;
        }, logicalDirInvalid, kapeLogicalDirInvalid));

        hostNameText.textProperty().addListener((observable, oldval, newval) -> {
            // Skips events that do not change the text. In multi-host mode the first invalid entry
            // sets the flag and stops the loop; when every entry passes, the last pass leaves the
            // flag false.
            if (!oldval.equals(newval)) {

                if (multipleHostNameProperty.get()) {

                    String[] hostnames = newval.trim().split(",");
                    for (String hostname : hostnames) {
                        if (!CTNameValidator.isValidHostname(hostname)) {
                            hostnameInvalidProperty.set(true);
                            return;
                        } else {
                            hostnameInvalidProperty.set(false);
                        }
                    }
                } else {
                    if (!CTNameValidator.isValidHostname(newval)) {
                        hostnameInvalidProperty.set(true);
                    } else {
                        hostnameInvalidProperty.set(false);
                    }
                }
            }
        });
        // Recomputes the logical-directory warning on every edit of the path.
        logicalDirectoryPath.textProperty().addListener((observable, oldval, newval) -> {
            if(logicalDirHasInvalidStructure(newval)) {
                logicalDirInvalid.set(true);
            } else {
                logicalDirInvalid.set(false);
            }
        });
        
        // Switching kape options changes this field's disabled state, so the warning is recomputed
        // even when the path text stays the same.
        kapeLogicalPath.disableProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldval, Boolean newval) -> {
            updateKapeLogicalDirInvalid(kapeLogicalPath.getText());
        });
        
        kapeLogicalPath.textProperty().addListener((observable, oldval, newval) -> {
            updateKapeLogicalDirInvalid(newval);
        });

        // Renders each profile in the drop-down list as getProfileName(), then " - ", then
        // getDescription().
        volProfileSelection.setCellFactory(listView -> new ListCell<VolatilityProfile>() {

            @Override
            protected void updateItem(VolatilityProfile item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    setText(item.getProfileName() + " - " + item.getDescription());
                }
            }
        });
        volProfileSelection.setItems(items);
        volProfileSelection.getSelectionModel().selectFirst();
        volatilityOffsetTxt.disableProperty().bind(
                Bindings.equal(volProfileSelection.valueProperty(), "Auto Detect"));

        // Autocompletion starts with no suggestions, pops up without delay, and shows at most five
        // rows.
        hostNameSuggestionProvider = SuggestionProvider.create(Collections.EMPTY_LIST);
        AutoCompletionBinding<String> acBindingHostName = TextFields.bindAutoCompletion(hostNameText, hostNameSuggestionProvider);
        acBindingHostName.setDelay(0);
        acBindingHostName.setVisibleRowCount(5);
    }

    /**
     * A disk offered for local analysis: the display name shown in the combo, the device path
     * stored in the wizard data, and the size in bytes.
     */
    public record LocalDisk(String name, String path, long size) {};

    /**
     * Clears and rebuilds localDisks and the combo items. First, each qualifying filesystem root
     * becomes a disk with a raw device path derived from the root; only when no root qualifies are
     * block devices examined instead.
     */
    private void getLocalDisks() {
        localDisks.clear();
        localDiskCombo.getItems().clear();
        List<LocalDisk> drives = new ArrayList<>();
        FileSystemView fsv = FileSystemView.getFileSystemView();
        File[] f = File.listRoots();
        for (File f1 : f) {
            // A root is skipped when it is described as a network drive, when its display name
            // contains C:, when it cannot be read, when its name starts with two backslashes, or
            // when it is reported as neither a drive nor a floppy.
            if (!"Network Drive".equals(fsv.getSystemTypeDescription(f1)) && !fsv.getSystemDisplayName(f1).contains("C:")) {
                String name = fsv.getSystemDisplayName(f1);
                if (f1.canRead() && !name.startsWith("\\\\") && (fsv.isDrive(f1) || fsv.isFloppyDrive(f1))) {
                    String path = f1.getPath();
                    // Turns a root such as E:\ into the raw device path \\.\E: by dropping the
                    // trailing separator; this is the same form PHYSICAL_DRIVE_RAW_REGEX accepts.
                    String diskPath = "\\\\.\\" + path.substring(0, path.length() - 1);
                    drives.add(new LocalDisk(fsv.getSystemDisplayName(f1), diskPath, f1.getTotalSpace())); // name, drive, size
                }
            }
        } 
        // A system without drive letters has no drives here: its local disks are the block
        // devices this user can read (the device path is what the collection tool reads).
        File[] blockDevices = drives.isEmpty() ? new File("/sys/block").listFiles() : null;
        // Each entry in /sys/block names a device whose node is /dev/<name>; when drive roots were
        // found, the array is null and this loop does nothing.
        for (File device : blockDevices == null ? new File[0] : blockDevices) {
            File node = new File("/dev", device.getName());
            try (InputStream in = Files.newInputStream(node.toPath())) {
                // The size file counts 512-byte sectors, so a value of 1953525168 gives
                // 1000204886016 bytes.
                long size = Long.parseLong(Files.readString(device.toPath().resolve("size")).trim()) * 512;
                // Opening the node and reading one byte shows this user can read it. Zero-size
                // devices are left out, as are entries whose node cannot be opened or whose size
                // does not parse.
                if (size > 0 && in.read() >= 0) {
                    drives.add(new LocalDisk(node.getPath(), node.getPath(), size));
                }
            } catch (IOException | NumberFormatException unreadable) {
                // not a disk this user may read
            }
        }

        // Display names are the map keys, so if two disks shared a name, both would appear in the
        // combo but only the last device path would be kept.
        for (LocalDisk drive : drives) {
            localDiskCombo.getItems().add(drive.name());
            localDisks.put(drive.name(), drive.path());
        }
    }


}
