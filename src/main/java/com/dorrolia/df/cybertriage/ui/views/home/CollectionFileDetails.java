/*
 * Runs one wizard step that collects the collection files to import, either a single file with a
 * typed host name or a folder whose matching files each become a HostInfo with a host name derived
 * from the file name. initialize asserts that the FXML controls were injected and calls init once,
 * which wires the lasting bindings: password show/hide, error text and the progress-bar toggle.
 * initView runs each time the step is shown; it resets the status flags, registers validators and
 * handlers, and rebinds the continue button whenever the single/multiple mode changes. On
 * continue, the inputs are written into the shared SessionWizardData. If any chosen file ends in
 * .enc, a background Service first checks the password by decrypting and reading the start of the
 * content, then advanceScenes picks the next scene. The Boolean properties are shared between the
 * Service callbacks and the bindings, and they drive the error text, the disabled states and the
 * progress bar.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.ui.models.HostInfo;
import com.dorrolia.df.cybertriage.ui.models.SessionWizardData;
import com.dorrolia.df.cybertriage.utils.CTNameValidator;
import com.dorrolia.df.cybertriage.utils.FileChooserUtils;
import com.dorrolia.df.cybertriage.utils.StreamHelper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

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
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.Notifications;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;
import org.controlsfx.validation.Severity;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each scene is looked up by the name from getName, and field state such as hostInfoList and
 * multipleFileDirectory lasts across visits to the step because only initView resets parts of it.
 */
public class CollectionFileDetails implements WizardContent {

    private static final Logger LOGGER = LoggerFactory.getLogger(CollectionFileDetails.class.getName());
    @FXML
    private VBox collectionDetailsPane;
    @FXML
    private HBox breadCrumb;
    @FXML
    private Label malwareScanOptionDivider;
    @FXML
    private Label collectionTypeLabel;
    @FXML
    private VBox collectionDetailsGrp;
    @FXML
    private Label hostNameLabel;
    @FXML
    private TextField hostNameText;
    @FXML
    private Label hostNameErrorLbl;
    @FXML
    private HBox fileNameRow;
    @FXML
    private Label sourceFIleLabel;
    @FXML
    private TextField filePath;
    @FXML
    private Button browseButton;
    @FXML
    private VBox fileDecryptionPasswordRow;
    @FXML
    private PasswordField fileDecryptionPasswordField;
    @FXML
    private TextField fileDecryptionPasswordCleartextField;
    @FXML
    private CheckBox showFileDecryptionPasswordCheckBox;
    @FXML
    private HBox errorMsgRow;
    @FXML
    private Text errorText;
    @FXML
    private ImageView errorIcon;
    @FXML
    private Button continueButton;
    @FXML
    private Button backButton;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private VBox formControlVBox;
    @FXML
    private HBox folderNameRow;
    @FXML
    private Label sourceFolderLabel;
    @FXML
    private TextField folderPath;
    @FXML
    private Button browseFolderButton;
    @FXML
    private RadioButton singleRadioButton;
    @FXML
    private RadioButton multipleRadioButton;
    @FXML
    private ToggleGroup fileFolderGroup;
    @FXML
    private Label folderPasswordLabel;
    @FXML
    private Label fileCountLabel;
    /**
     * Holds one HostInfo per matching file from the last folder scan; being copy-on-write, the
     * background password task iterates a snapshot even if the UI thread clears and refills the
     * list meanwhile.
     */
    private final List<HostInfo> hostInfoList = new CopyOnWriteArrayList<HostInfo>();
    // Use simple properties to trigger a callback on each modification.
    private final SimpleBooleanProperty sessionHostInfoListValidProperty = new SimpleBooleanProperty(false);
    private SuggestionProvider<String> hostNameSuggestionProvider;
    /**
     * Set by togglePasswordFields when the chosen file, or any scanned file, ends in .enc; it
     * decides whether continue starts the password Service and whether an empty password disables
     * continue.
     */
    private final SimpleBooleanProperty isFilePasswordRequired = new SimpleBooleanProperty(false);
    /**
     * Set in the single-file Service's succeeded callback when the password check returns false;
     * it selects the wrong-password error text and is cleared by initView.
     */
    private final SimpleBooleanProperty filePasswordIncorrect = new SimpleBooleanProperty(false);
    /**
     * Multi-file counterpart of filePasswordIncorrect, set when any encrypted file in the folder
     * failed the check.
     */
    private final SimpleBooleanProperty multiFilePasswordIncorrect = new SimpleBooleanProperty(false);
    /**
     * Set when reading the single-file Service result throws; it selects the generic open-failure
     * message.
     */
    private final SimpleBooleanProperty fileValidationFailed = new SimpleBooleanProperty(false);
    /**
     * Multi-file counterpart of fileValidationFailed.
     */
    private final SimpleBooleanProperty multiFileValidationFailed = new SimpleBooleanProperty(false);
    /**
     * True between the Service's running and its succeeded or failed callback; the listener in
     * init disables the form and shows the progress bar, and the continue bindings disable the
     * button.
     */
    private final SimpleBooleanProperty passwordValidationInProgress = new SimpleBooleanProperty(false);
    /**
     * Kept in step with hostNameText by the listener in init and only used to choose the hostname
     * error message.
     */
    private final SimpleBooleanProperty hostnameInvalidProperty = new SimpleBooleanProperty(false);
    /**
     * Rendered with the scanned file count, e.g. 3 gives "3 matching files found in folder".
     */
    private final String MATCHING_FILES_FORMAT_STRING = "%d matching files found in folder";
    /**
     * Last folder picked in the chooser, passed back to it as the starting directory on the next
     * browse.
     */
    private File multipleFileDirectory;
    private WizardContainer<SessionWizardData> wizardContainer;
    private String previousSceneName;
    /**
     * Target scene of the back button, kept apart from previousSceneName so the back route can
     * differ from the one the container records.
     */
    private String forwardPreviousSceneName;
    /**
     * Scene key returned by getName and passed as the source name in every advance call.
     */
    static final String NAME = "Host Details Files";

    @FXML
    void gotoNewIncidentAction(ActionEvent event) {
        if (Objects.nonNull(wizardContainer)) {
            wizardContainer.advance(getName(), "New Incident", WizardContainer.TxDirection.BACKWARD);
        }
    }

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

    @FXML
    void continueButtonAction(ActionEvent event) {
        if (Objects.nonNull(wizardContainer)) {
            SessionWizardData data = wizardContainer.getWizardData();
            // Only collection-file sessions are handled; any other source is logged and the data
            // is left untouched.
            if (data.getSessionSource() != SessionIngestType.COLLECTION_FILE) {
                LOGGER.warn("This UI doesn't support session source: " + data.getSessionSource().toString());
                return;
            }
            // A new session gets its start time here, while a content update drops earlier malware
            // scan options because that path skips the scan options scene.
            if (data.getCollectionType() == SessionWizardData.CollectionType.NEW_SESSION) {
                data.setTimestamp(System.currentTimeMillis());
            } else if (data.getCollectionType() == SessionWizardData.CollectionType.FILE_CONTENT_UPDATE) {
                // Clear out the malware scan options.
                data.setScanOptions(Collections.EMPTY_LIST);
            }
            // Both modes' fields are cleared first, so values left from the other mode or from an
            // earlier visit do not reach later scenes.
            data.setHostName(null);
            data.setFilePath(null);
            data.setFolderPath(null);
            data.setHostInfoList(ImmutableList.of());
            data.setCollectionFileEncrypted(false);
            data.setCollectionFileEncryptionPassword(null);
            if (singleRadioButton.isSelected()) {
                // The host name is trimmed and lowercased with the English locale, e.g. " Web-01 "
                // becomes "web-01".
                data.setHostName(StringUtils.trimToEmpty(hostNameText.getText()).toLowerCase(Locale.ENGLISH));
                data.setFilePath(StringUtils.trimToEmpty(filePath.getText()));
                // Captured on the FX thread so the background task does not read the control.
                String filePathName = filePath.getText();
                if (isFilePasswordRequired.getValue()) {
                    // If the file is encrypted, validate its password by reading the start of the decrypted json
                    String password = fileDecryptionPasswordField.getText();
                    // The Task body runs off the FX thread, while running, succeeded and failed
                    // are JavaFX callbacks on the FX thread, so they may touch controls and
                    // properties.
                    Service<Boolean> validateColletionFilePasswordService = new Service<Boolean>() {
                        @Override
                        protected Task<Boolean> createTask() {
                            return new Task<Boolean>() {
                                @Override
                                protected Boolean call() throws Exception {
                                    // Any exception from the check is logged and turns into false,
                                    // so a corrupt or unreadable file reports as a wrong password
                                    // through succeeded rather than reaching failed.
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
                            LOGGER.error("Error during fx task Execution ", getException());
                            passwordValidationInProgress.set(false);
                        }

                        @Override
                        protected void running() {
                            passwordValidationInProgress.set(true);
                        }

                        @Override
                        protected void succeeded() {
                            passwordValidationInProgress.set(false);
                            continueButton.setText("Continue");
                            try {
                                // A false result leaves the step shown with the wrong-password
                                // message; the data keeps encryption off.
                                if (!getValue()) {
                                    filePasswordIncorrect.set(true);
                                    return;
                                }
                            } catch (Exception ex) {
                                LOGGER.error("Exception raised when validating file encryption password", ex);
                                fileValidationFailed.set(true);
                                return;
                            }
                            // Encryption details reach the wizard data only after the password
                            // opened the file.
                            data.setCollectionFileEncrypted(true);
                            data.setCollectionFileEncryptionPassword(password);
                            advanceScenes();
                        }
                    };
                    // A new Service is built on each click, so each validation starts from the
                    // READY state that start requires.
                    validateColletionFilePasswordService.start();
                } else {
                    advanceScenes();
                }
            } else if (multipleRadioButton.isSelected() && !hostInfoList.isEmpty()) {
                String folderPathString = StringUtils.trimToEmpty(folderPath.getText());
                data.setFolderPath(folderPathString);
                data.setHostInfoList(hostInfoList);
                // If any file is encrypted, validate the password against each encrypted file
                if (isFilePasswordRequired.getValue()) {
                    String password = fileDecryptionPasswordField.getText();
                    Service<Boolean> validateCollectionFilePasswordService = new Service<Boolean>() {
                        @Override
                        protected Task<Boolean> createTask() {
                            return new Task<Boolean>() {
                                @Override
                                protected Boolean call() throws Exception {
                                    // Starts true and is ANDed per encrypted file; once false, the
                                    // short-circuit skips decrypting the remaining files, though
                                    // their flags and password are still set. For a.enc (wrong
                                    // password), b.json and c.enc, the result is false and c.enc
                                    // is never opened.
                                    Boolean validPassword = true;

                                    for (HostInfo sessionHostInfo : hostInfoList) {
                                        try {
                                            String filePathName = sessionHostInfo.getFilePath();

                                            // Encryption is judged by the .enc suffix alone; plain
                                            // files get their flag and password cleared so values
                                            // from an earlier attempt do not linger.
                                            if (isFileEncrypted(filePathName)) {
                                                sessionHostInfo.setCollectionFileEncrypted(true);
                                                sessionHostInfo.setCollectionFileEncryptionPassword(password);
                                                validPassword = validPassword
                                                        && isValidCollectionFilePassword(filePathName, password);
                                            } else {
                                                sessionHostInfo.setCollectionFileEncrypted(false);
                                                sessionHostInfo.setCollectionFileEncryptionPassword(null);
                                            }

                                        } catch (InvalidKeyException ex) {
                                            LOGGER.error("Invalid decryption key for the json", ex);
                                            validPassword = false;
                                        } catch (Exception ex) {
                                            LOGGER.error("Error during encrypted json password validation ", ex);
                                            validPassword = false;
                                        }
                                    }

                                    return validPassword;
                                }
                            };
                        }

                        @Override
                        protected void failed() {
                            LOGGER.error("Error during fx task Execution ", getException());
                            passwordValidationInProgress.set(false);
                        }

                        @Override
                        protected void running() {
                            passwordValidationInProgress.set(true);
                        }

                        @Override
                        protected void succeeded() {
                            passwordValidationInProgress.set(false);
                            continueButton.setText("Continue");
                            try {
                                // Any false result keeps the step shown with the multi-file
                                // wrong-password message.
                                if (!getValue()) {
                                    multiFilePasswordIncorrect.set(true);
                                    return;
                                }
                            } catch (Exception ex) {
                                LOGGER.error("Exception raised when validating file encryption password", ex);
                                multiFileValidationFailed.set(true);
                                return;
                            }
                            // The data-level flag is set as soon as any file needed a password;
                            // each HostInfo carries its own status.
                            data.setCollectionFileEncrypted(true);
                            data.setCollectionFileEncryptionPassword(password);
                            advanceScenes();
                        }
                    };
                    validateCollectionFilePasswordService.start();
                } else {
                    advanceScenes();
                }
            }
        }
    }

    /**
     * Goes to the malware scan options scene for a normal new collection; when credentials are
     * being re-entered or file content is updated, it goes straight to the launch status scene
     * instead.
     */
    private void advanceScenes() {
        if (!wizardContainer.getWizardData().getReEnterCredentials() && wizardContainer.getWizardData().getCollectionType() != SessionWizardData.CollectionType.FILE_CONTENT_UPDATE) {
            switch (wizardContainer.getWizardData().getSessionSource()) {
                case COLLECTION_FILE:
                    wizardContainer.advance(getName(), "Malware Scan Options",
                            WizardContainer.TxDirection.FORWARD);
                    break;
                default:
                    // With an unsupported source this only logs, so the step stays shown.
                    LOGGER.warn("This UI doesn't support session source: " + wizardContainer.getWizardData().getSessionSource().toString());
            }
        } else {
            // The re-enter flag is consumed here so a later pass through the wizard takes the
            // normal route.
            wizardContainer.getWizardData().setReEnterCredentials(Boolean.FALSE);
            wizardContainer.advance(getName(), "Launch Status", WizardContainer.TxDirection.FORWARD);
        }
    }

    /**
     * Opens the file through the decryption and decompression streams with the given password and
     * reads one chunk of up to 64 bytes; the password counts as valid only if at least one byte
     * came back and the text contains the expected output marker. A marker that starts past the
     * bytes returned by that single read gives false, and stream or key errors propagate to the
     * caller.
     */
    private boolean isValidCollectionFilePassword(String filePathname, String password) throws Exception {
        boolean isValidPassword = false;
        try (InputStream decryptedStream = StreamHelper.getDecryptedStream(filePathname, password)) {
            InputStream jsonStream = StreamHelper.getDecompressedStream(decryptedStream);
            byte[] buffer = new byte[64];
            int len = jsonStream.read(buffer);
            // Decodes the whole buffer as UTF-8; bytes past len stay zero and cannot form the
            // marker.
            String data = new String(buffer, StandardCharsets.UTF_8);
            if (len > 0 && data.contains("cyberTriageAgentOutput")) {
                isValidPassword = true;
            }
        }
        return isValidPassword;
    }

    @FXML
    void initialize() {
        assert collectionDetailsPane != null : "fx:id=\"collectionDetailsPane\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert collectionTypeLabel != null : "fx:id=\"collectionTypeLabel\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert collectionDetailsGrp != null : "fx:id=\"collectionDetailsGrp\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert hostNameLabel != null : "fx:id=\"hostNameLabel\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert hostNameText != null : "fx:id=\"hostNameText\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert hostNameErrorLbl != null : "fx:id=\"hostNameErrorLbl\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert fileNameRow != null : "fx:id=\"fileNameRow\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert sourceFIleLabel != null : "fx:id=\"sourceFIleLabel\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert filePath != null : "fx:id=\"filePath\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert browseButton != null : "fx:id=\"browseButton\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert continueButton != null : "fx:id=\"startCollectionButton\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert breadCrumb != null : "fx:id=\"breadCrumb\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert malwareScanOptionDivider != null : "fx:id=\"malwareScanOptionDivider\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert backButton != null : "fx:id=\"backButton\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert fileDecryptionPasswordRow != null : "fx:id=\"fileDecryptionPasswordRow\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert errorText != null : "fx:id=\"errorText\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert errorIcon != null : "fx:id=\"errorIcon\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert progressBar != null : "fx:id=\"progressBar\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert formControlVBox != null : "fx:id=\"formControlVBox\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert folderNameRow != null : "fx:id=\"folderNameRow\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert sourceFolderLabel != null : "fx:id=\"sourceFolderLabel\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert folderPath != null : "fx:id=\"folderPath\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert browseFolderButton != null : "fx:id=\"browseFolderButton\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert singleRadioButton != null : "fx:id=\"singleRadioButton\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert multipleRadioButton != null : "fx:id=\"multipleRadioButton\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert fileFolderGroup != null : "fx:id=\"fileFolderGroup\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert folderPasswordLabel != null : "fx:id=\"folderPasswordLabel\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";
        assert fileCountLabel != null : "fx:id=\"fileCountLabel\" was not injected: check your FXML file 'CollectionFileDetails.fxml'.";

        // One-time wiring per controller load, unlike initView, which repeats on each visit.
        init();
    }

    @Override
    public void setWizardContainer(WizardContainer container) {
        wizardContainer = container;
    }

    @Override
    public Node getRoot() {
        return collectionDetailsPane;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void setPreviousSceneName(String name) {
        previousSceneName = name;
    }

    @Override
    public String getPreviousSceneName() {
        return previousSceneName;
    }

    public String getForwardPreviousSceneName() {
        return forwardPreviousSceneName;
    }

    public void setForwardPreviousSceneName(String name) {
        forwardPreviousSceneName = name;
    }

    @Override
    public void initView() {
        initView(wizardContainer.getWizardData());
    }

    /**
     * Rebuilds the step for the current wizard data: flags are reset, the form is filled or
     * cleared, validators and handlers are registered, and the mode listener is set up before the
     * default mode is selected.
     */
    private void initView(SessionWizardData data) {
        passwordValidationInProgress.set(false);
        fileValidationFailed.set(false);
        multiFileValidationFailed.set(false);
        filePasswordIncorrect.set(false);
        multiFilePasswordIncorrect.set(false);
        showFileDecryptionPasswordCheckBox.setSelected(false);
        // hostInfoList survives between visits, so its validity is recomputed from what it still
        // holds.
        if(hostInfoList.isEmpty()){
            sessionHostInfoListValidProperty.set(false);
        }
        else{
            sessionHostInfoListValidProperty.set(true);
        }
        // When only credentials are re-entered, the next scene launches the collection, so the
        // button reads "Start Collection".
        if (data.getReEnterCredentials()) {
            continueButton.setText("Start Collection");
        } else {
            continueButton.setText("Continue");
        }
        // A content update replaces the breadcrumb with the target path, shortened to 300
        // characters with "..." in the middle, e.g. a 400-character path keeps its start and end.
        if (data.getCollectionType() == SessionWizardData.CollectionType.FILE_CONTENT_UPDATE) {
            // Replace the breadcrumb with the file path
            breadCrumb.getChildren().clear();
            Label lbl = new Label("File Path:");
            lbl.getStyleClass().add("file-path-lbl");
            breadCrumb.getChildren().add(lbl);
            Label pthLbl = new Label(StringUtils.abbreviateMiddle(data.getContentCollectFilePath(), "...", 300));
            pthLbl.getStyleClass().add("file-path-txt");
            breadCrumb.getChildren().add(pthLbl);
            // Reverify a past incident
            hostNameText.setDisable(true);
            backButton.setDisable(true);
        }

        collectionTypeLabel.setText(data.getSessionSource().getDisplayName());
        // The form is cleared only in a fresh state, with no host name and no host list; otherwise
        // earlier inputs stay shown when the user returns.
        if (Objects.isNull(data.getHostName()) && data.getHostInfoList().isEmpty()) {
            hostNameText.clear();
            filePath.clear();
            folderPath.clear();
            hostInfoList.clear();
            fileCountLabel.setText(String.format(MATCHING_FILES_FORMAT_STRING, 0));
        }
        if (Objects.nonNull(data.getHostName())) {
            hostNameText.setText(data.getHostName());
        }
        hostNameSuggestionProvider.clearSuggestions();
        hostNameSuggestionProvider.addPossibleSuggestions(Collections.EMPTY_LIST);
        // Flags filePath when its text is not an existing regular file; its invalid state feeds
        // the single-mode continue binding.
        ValidationSupport fileValidationSupport = new ValidationSupport();
        fileValidationSupport.registerValidator(filePath, false, Validator.createPredicateValidator(t -> {
            return new File((String) t).isFile();
        }, "Invalid file path"));
        
        // Its invalid state also disables continue in single mode, separately from
        // hostnameInvalidProperty, which only drives the message.
        ValidationSupport hostnameValidation = new ValidationSupport();
        hostnameValidation.registerValidator(hostNameText, Validator.createPredicateValidator(hostname
                -> CTNameValidator.isValidHostname((String) hostname)
                , "Hostname is invalid", Severity.ERROR));
        hostnameInvalidProperty.set(false);
        
        ValidationSupport fileFormat = new ValidationSupport();
        fileFormat.registerValidator(filePath, false, Validator.createPredicateValidator(t -> {
            return new File((String) t).isFile();
        }, "Invalid file"));
        ValidationSupport filePathRequired = new ValidationSupport();
        filePathRequired.registerValidator(filePath, Validator.createEmptyValidator("Source file is required."));

        ValidationSupport filePasswordRequiredValidator = new ValidationSupport();
        filePasswordRequiredValidator.registerValidator(fileDecryptionPasswordField, Validator.createEmptyValidator("File password required for encyrypted file."));

        // Browse handlers and the file-path listener are only wired for collection-file sessions.
        switch (data.getSessionSource()) {
            case COLLECTION_FILE:
                // Removes the error row and progress bar and then appends the error row again, so
                // it sits last and the progress bar appears only while a password is checked.
                showJSONFileSelection();
                addErrorMsgRow();
                // A chosen file's canonical path is put in the field, which fires the listener
                // below and updates the password row.
                browseButton.setOnAction((action) -> {
                    File sourceFile = FileChooserUtils.showSessionFileChooser(
                            getRoot().getScene().getWindow());
                    if (sourceFile != null) {
                        try {
                            String filePathName = sourceFile.getCanonicalPath();
                            filePath.setText(filePathName);
                        } catch (IOException ex) {
                            // A failed path lookup is shown as an error notification over the step
                            // and logged, and the field keeps its previous text.
                            Notifications.create().title("CyberTriage").text(ex.
                                    getLocalizedMessage()).owner(getRoot()).showError();
                            LOGGER.error("Error reading json file ({0})", ex.
                                    getLocalizedMessage());
                        }
                    }
                });
                // Scans the chosen folder at depth 2, meaning the folder itself, its entries and
                // their entries, for readable regular files whose names end in one of the listed
                // suffixes.
                browseFolderButton.setOnAction((action) -> {
                    File sourceFile = FileChooserUtils.showCollectionDirectoryChooser(
                            getRoot().getScene().getWindow(), multipleFileDirectory);
                    if (sourceFile != null) {
                        multipleFileDirectory = sourceFile;
                        try {
                            String filePathName = sourceFile.getCanonicalPath();
                            folderPath.setText(filePathName);
                            List<HostInfo> tempList = new ArrayList<HostInfo>();
                            String folderPathString = StringUtils.trimToEmpty(folderPath.getText());
                            Path folder = Paths.get(folderPathString);
                            // Matched by plain name suffix, so "host.json.gz" qualifies through
                            // "json.gz" and "host.enc" through "enc".
                            Set<String> validExtensions = ImmutableSet.of("json", "json_0", "json_1", "json.gz", "json.gzip", "enc");
                            try (Stream<Path> walk = Files.walk(folder, 2)) {
                                // List of jsons and encoded jsons
                                List<Path> paths = walk.filter(Files::isReadable).filter(candidate -> Files.isRegularFile(candidate))
                                        .filter(path -> {
                                            // Filter files where the file extension is one of validExtensions'
                                            for (String ext : validExtensions) {
                                                if (path.getFileName().toString().endsWith(ext)) {
                                                    return true;
                                                }
                                            }
                                            return false;
                                        })
                                        .collect(Collectors.toList());

                                for (Path x : paths) {
                                    String fileName = x.getFileName().toString();
                                    // The host name drops the last extension and then every
                                    // character other than letters, digits and spaces, e.g.
                                    // "web-01.json.gz" becomes "web-01.json" and then "web01json".
                                    String hostName = FilenameUtils.removeExtension(fileName);
                                    // Keep only letters, digits and spaces
                                    hostName = hostName.replaceAll("[^A-Za-z0-9 ]", "");
                                    // Get the actual file path in case a symbolic link or other variant was used in the selction
                                    HostInfo hostInfo = new HostInfo(x.toRealPath().toString(), hostName);
                                    tempList.add(hostInfo);
                                }
                            } catch (SecurityException | IOException e) {
                                LOGGER.error("Error iterating over directory", e);
                            }
                            // A new scan replaces the whole list, so files from a previously
                            // chosen folder are dropped.
                            hostInfoList.clear();
                            hostInfoList.addAll(tempList);
                        } catch (IOException ex) {
                            Notifications.create().title("CyberTriage").text(ex.
                                    getLocalizedMessage()).owner(getRoot()).showError();
                            LOGGER.error("Error reading json file ({0})", ex.
                                    getLocalizedMessage());
                        }
                    }
                    // Runs even when the chooser was cancelled, so the label and validity always
                    // reflect the list as it stands.
                    int fileCount = hostInfoList.size();
                    fileCountLabel.setText(String.format(MATCHING_FILES_FORMAT_STRING, fileCount));
                    // The host list is valid only when matching files were found
                    if(hostInfoList.isEmpty()){
                        sessionHostInfoListValidProperty.set(false);
                    }
                    else{
                        sessionHostInfoListValidProperty.set(true);
                    }
                    // Re-evaluates whether any scanned file needs a password.
                    togglePasswordFields();
                });
                filePath.textProperty().addListener((observable, oldValue, newValue) -> {
                    // Each edit re-derives encryption from the path suffix, so typing a path
                    // ending in .enc enables the password row.
                    togglePasswordFields(isFileEncrypted(newValue));
                });
                break;
            default:
                LOGGER.warn("This UI doesn't support session source: " + data.getSessionSource().toString());
        }

        // Each mode change unbinds and rebinds the continue button. Single mode disables it for a
        // blank or invalid path, an invalid host name, a required but empty password, or a check
        // in progress. Multiple mode disables it for a blank folder, a required but empty
        // password, a check in progress, or no matching files.
        fileFolderGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            continueButton.disableProperty().unbind();
            if (singleRadioButton.isSelected()) {
                hostNameLabel.setDisable(false);
                hostNameText.setDisable(false);
                sourceFIleLabel.setDisable(false);
                filePath.setDisable(false);
                browseButton.setDisable(false);
                
                sourceFolderLabel.setDisable(true);
                folderPath.setDisable(true);
                browseFolderButton.setDisable(true);
                fileCountLabel.setDisable(true);
                continueButton.disableProperty().bind(
                        Bindings.createBooleanBinding(
                                () -> StringUtils.isAnyBlank(filePath.getText()) || fileValidationSupport.isInvalid(),
                                filePath.textProperty(), fileValidationSupport.invalidProperty())
                                .or(Bindings.and(isFilePasswordRequired, fileDecryptionPasswordField.textProperty().isEmpty()))
                                .or(passwordValidationInProgress)
                                .or(hostnameValidation.invalidProperty()));
            } else {
                hostNameLabel.setDisable(true);
                hostNameText.setDisable(true);
                sourceFIleLabel.setDisable(true);
                filePath.setDisable(true);
                browseButton.setDisable(true);
                
                sourceFolderLabel.setDisable(false);
                folderPath.setDisable(false);
                browseFolderButton.setDisable(false);
                fileCountLabel.setDisable(false);
                continueButton.disableProperty().bind(
                        Bindings.createBooleanBinding(
                                () -> StringUtils.isAnyBlank(folderPath.getText()),
                                folderPath.textProperty())
                                .or(Bindings.and(isFilePasswordRequired, fileDecryptionPasswordField.textProperty().isEmpty()))
                                .or(passwordValidationInProgress)
                                .or(Bindings.not(sessionHostInfoListValidProperty))
                );
            }
            // The password requirement depends on the mode, so it is recomputed after each switch.
            togglePasswordFields();

        });

        // Single mode is the default only in a fresh state; with a stored host name or host list,
        // the current selection is kept.
        if (Objects.isNull(data.getHostName())) {
            if (data.getHostInfoList().isEmpty()) {
                singleRadioButton.setSelected(true);
            }
        }
    }

    /**
     * Both nodes are removed by reference, and removing a node that is not present leaves the list
     * unchanged.
     */
    private void removeCollectionSpecificNodes() {
        collectionDetailsGrp.getChildren().remove(errorMsgRow);
        formControlVBox.getChildren().remove(progressBar);
    }

    private void addErrorMsgRow() {
        collectionDetailsGrp.getChildren().add(errorMsgRow);
    }

    private void showJSONFileSelection() {
        removeCollectionSpecificNodes();
    }

    private void init() {

        // While a password is checked the form and back button are disabled and the progress bar
        // is appended; when the check ends, they are restored and the bar is removed again.
        passwordValidationInProgress.addListener((obsVal, oldVal, newVal) -> {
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

        // Bind the toggle properties
        fileDecryptionPasswordCleartextField.managedProperty().bind(showFileDecryptionPasswordCheckBox.selectedProperty());
        fileDecryptionPasswordCleartextField.visibleProperty().bind(showFileDecryptionPasswordCheckBox.selectedProperty());
        fileDecryptionPasswordField.managedProperty().bind(showFileDecryptionPasswordCheckBox.selectedProperty().not());
        fileDecryptionPasswordField.visibleProperty().bind(showFileDecryptionPasswordCheckBox.selectedProperty().not());
        // Both password fields share one text, so whatever is typed in either view is what
        // continue reads from the masked field.
        fileDecryptionPasswordCleartextField.textProperty().
                bindBidirectional(fileDecryptionPasswordField.textProperty());
        // The password row stays disabled until togglePasswordFields finds an encrypted file.
        fileDecryptionPasswordRow.setDisable(true);
        // The icon follows the text, and the text shows only when the binding below yields a
        // non-empty message.
        errorIcon.visibleProperty().bind(errorText.visibleProperty());
        errorText.visibleProperty().bind(errorText.textProperty().isEmpty().not());
        // Picks the message for the current mode, with the first true flag winning: wrong
        // password, then open failure, then, in single mode only, invalid host name. It recomputes
        // whenever the mode or any listed flag changes.
        errorText.textProperty().bind(
                Bindings.createStringBinding(() -> {
                    String errText = "";
                    if (singleRadioButton.selectedProperty().get()) {
                        if (filePasswordIncorrect.get()) {
                            errText = "Failed to open the file with this password." + "  "
                                + "Please enter the correct password and try again.";
                        } else if (fileValidationFailed.get()) {
                            errText = "An error occured in opening the file." + " "
                                    + "Please ensure its a valid file and try again";
                        } else if(hostnameInvalidProperty.get()){
                             errText = "Request rejected. Invalid host name. Hostname contains characters that are not allowed." + " "
                                     + "\nCharacters that are not allowed include `~!@#$&^*(){}[]\\\\|;\'\",<>/?" + " "
                                     + "\nYou may input the host IP address if the name is not resolving.";
                        }
                    } else {
                        if (multiFilePasswordIncorrect.get()) {
                            errText = "Failed to open the files with this password." + "  "
                                    + "Please enter the correct password and try again.";
                        } else if (multiFileValidationFailed.get()) {
                            errText = "An error occured in opening the files." + " "
                                    + "Please ensure the files are valid and try again";
                        }
                    }
                    return errText;
                },
                        singleRadioButton.selectedProperty(),
                        filePasswordIncorrect, fileValidationFailed, hostnameInvalidProperty,
                        multiFilePasswordIncorrect, multiFileValidationFailed)
        );

        // Fires only on a real change and keeps hostnameInvalidProperty in step with the
        // validator, so the host-name message appears or clears while typing.
        hostNameText.textProperty().addListener((o, oldValue, newValue) -> {
            if (!oldValue.equals(newValue)) {
                if (!CTNameValidator.isValidHostname((String) newValue)) {
                    hostnameInvalidProperty.set(Boolean.TRUE);
                } else {
                    hostnameInvalidProperty.set(Boolean.FALSE);
                }
            }
        });

        // Autocompletion starts with no suggestions, shows them with no delay and lists five rows
        // at a time.
        hostNameSuggestionProvider = SuggestionProvider.create(Collections.EMPTY_LIST);
        AutoCompletionBinding<String> acBindingHostName = TextFields.bindAutoCompletion(hostNameText, hostNameSuggestionProvider);
        acBindingHostName.setDelay(0);
        // Show 5 rows at a time
        acBindingHostName.setVisibleRowCount(5);
    }
    
    /**
     * In multiple mode the password is required if any scanned file ends in .enc, stopping at the
     * first one; an empty list therefore disables and clears the password. In single mode only the
     * typed path is checked.
     */
    private void togglePasswordFields() {
        if (!singleRadioButton.isSelected()) {
            // For multi-file import, if any file is encrypted, set the password field to be enabled.
            boolean anyEncrypted = false;
            for (HostInfo hostInfo :hostInfoList) {
                boolean fileEncrypted= isFileEncrypted(hostInfo.getFilePath());
                if (fileEncrypted) {
                    anyEncrypted = true;
                    break;
                }
            }
            togglePasswordFields(anyEncrypted);
            return;
        }
        
        // For single file import, set the password field based on the given file's encryption status
        togglePasswordFields(isFileEncrypted(filePath.getText()));
    }
    
    /**
     * True only when the text after the last dot equals "enc" in any case, e.g. "a.ENC" is true
     * while "a.json" and "enc" are false; a null argument throws NullPointerException.
     */
    private boolean isFileEncrypted(String filePath) {
        return !filePath.isEmpty()
            && filePath.contains(".")
            && filePath.substring(filePath.lastIndexOf(".")+1).equalsIgnoreCase("enc");
    }
    
    /**
     * Enabling marks the password as required, which feeds the continue bindings and the branch in
     * continueButtonAction. Disabling clears any typed password so it is not submitted for files
     * that no longer need one.
     */
    private void togglePasswordFields(boolean enable) {
        if (enable) {
            isFilePasswordRequired.set(true);
            fileDecryptionPasswordRow.setDisable(false);
            // Adds a required-value decoration to the password field while it is enabled.
            ValidationSupport filePasswordRequiredValidator = new ValidationSupport();
            filePasswordRequiredValidator.registerValidator(fileDecryptionPasswordField, Validator.createEmptyValidator("File password required for encyrypted file."));
        } else {
            fileDecryptionPasswordField.clear();
            isFilePasswordRequired.set(false);
            fileDecryptionPasswordRow.setDisable(true);
        }
    }
}
