/*
 * Builds a dialog that asks for a folder to extract the collection tool into and, unless the
 * license is LITE, can also collect S3 upload settings that must be tested before Extract is
 * enabled. The constructor loads the FXML with this VBox as both root and controller, so
 * initialize and init wire the bindings and listeners during loading, before the license check
 * picks a layout. Editing S3 inputs sets a revalidation flag, and the Test button checks the
 * settings on a background Service. The Extract button's binding combines path validity, the
 * bucket-name checks and the test flags. Pressing Extract stores an ExtractToolDialogData, hides
 * the window, and the caller reads it back through getExtractToolDialogData.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import com.dorrolia.df.cybertriage.core.config.ConnectionSettings;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeConfig;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.s3.CTS3Client;
import com.dorrolia.df.cybertriage.s3.CTS3ClientConfig;

import java.io.File;
import java.io.IOException;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.validation.ValidationMessage;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.regions.Region;

/**
 * A VBox that is its own FXML root and controller, so the injected controls below are children of
 * this node, and the paint methods rebuild its child list to show or hide whole sections.
 */
public class ExtractToolsDialog extends VBox  {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExtractToolsDialog.class);

    @FXML
    private VBox vbox;

    @FXML
    private VBox collectionToolVbox;

    @FXML
    private HBox hbox;

    @FXML
    private Label extractToLabel;

    @FXML
    private TextField extractPath;

    @FXML
    private Button extractBrowseButton;

    @FXML
    private VBox s3VBox;

    @FXML
    private HBox hboxs3checkbox;

    @FXML
    private CheckBox s3Checkbox;

    @FXML
    private VBox s3ConfigVbox;

    @FXML
    private HBox providerHbox;

    @FXML
    private RadioButton amazonRadioButton;

    @FXML
    private ToggleGroup providerToggleGroup;

    @FXML
    private RadioButton otherProviderRadioButton;

    @FXML
    private HBox urlHBox;

    @FXML
    private TextField urlTextField;

    @FXML
    private Label urlInfoIcon;

    @FXML
    private HBox regionHbox;

    @FXML
    private Label regionLabel;

    @FXML
    private ComboBox<Region> regionComboBox;

    @FXML
    private TextField regionTextField;

    @FXML
    private HBox bucketHbox;

    @FXML
    private Label bucketLabel;

    @FXML
    private TextField bucketNameField;

    @FXML
    private Label bucketInfoIcon;

    @FXML
    private HBox keyIdHbox;

    @FXML
    private Label keyIdLabel;

    @FXML
    private PasswordField accessKeyIDPasswordField;

    /**
     * Plain-text twin of accessKeyIDPasswordField; init binds their text both ways, so reading
     * either gives the same value, and only one is shown at a time.
     */
    @FXML
    private TextField accessKeyIdField;

    @FXML
    private CheckBox showAccessKeyId;

    @FXML
    private HBox secretKeyHbox;

    @FXML
    private Label accessKeyLabel;

    @FXML
    private PasswordField accessKeyPasswordField;

    /**
     * Plain-text twin of accessKeyPasswordField, kept in step the same way; extractButtonPressed
     * and the test task read the key from this field whether or not it is visible.
     */
    @FXML
    private TextField accessKeyField;

    @FXML
    private CheckBox showAccessKey;

    @FXML
    private HBox additionalUserHbox;

    @FXML
    private Label additionalUserLabel;

    @FXML
    private TextField additionalUserField;

    @FXML
    private HBox loggingLevelHbox;

    @FXML
    private Label loggingLabel;

    @FXML
    private ComboBox<CTS3ClientConfig.S3LogLevel> loggingLevelCombobox;

    @FXML
    private HBox testS3Hbox;

    @FXML
    private ProgressIndicator testS3Progress;

    @FXML
    private ImageView connectionTestImage;

    @FXML
    private Button testS3Button;

    @FXML
    private HBox hboxerr;

    @FXML
    private Label validationLabel;

    @FXML
    private HBox buttonBar;

    @FXML
    private Button extractButton;

    @FXML
    private Button cancelButton;

    /**
     * Holds the region row and, only for the other-provider layout, the URL row; paintAmazonFields
     * and paintOtherFields rebuild its children.
     */
    @FXML
    private VBox urlRegionVBox;

    @FXML
    private TextField sessionTokenField;

    @FXML
    private VBox credentialsVBox;

    @FXML
    private HBox sessionTokenRow;

    @FXML
    void initialize() {
        // These checks only run when the JVM has assertions enabled; they report an fx:id in the
        // FXML that does not match a field here.
        assert vbox != null : "fx:id=\"vbox\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert collectionToolVbox != null : "fx:id=\"collectionToolVbox\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert hbox != null : "fx:id=\"hbox\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert extractToLabel != null : "fx:id=\"extractToLabel\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert extractPath != null : "fx:id=\"extractPath\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert extractBrowseButton != null : "fx:id=\"extractBrowseButton\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert s3VBox != null : "fx:id=\"s3VBox\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert hboxs3checkbox != null : "fx:id=\"hboxs3checkbox\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert s3Checkbox != null : "fx:id=\"s3Checkbox\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert s3ConfigVbox != null : "fx:id=\"s3ConfigVbox\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert providerHbox != null : "fx:id=\"providerHbox\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert amazonRadioButton != null : "fx:id=\"amazonRadioButton\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert providerToggleGroup != null : "fx:id=\"providerToggleGroup\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert otherProviderRadioButton != null : "fx:id=\"otherProviderRadioButton\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert urlHBox != null : "fx:id=\"urlHBox\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert urlTextField != null : "fx:id=\"urlTextField\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert urlInfoIcon != null : "fx:id=\"urlInfoIcon\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert regionHbox != null : "fx:id=\"regionHbox\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert regionLabel != null : "fx:id=\"regionLabel\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert regionComboBox != null : "fx:id=\"regionComboBox\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert regionTextField != null : "fx:id=\"regionTextField\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert bucketHbox != null : "fx:id=\"bucketHbox\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert bucketLabel != null : "fx:id=\"bucketLabel\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert bucketNameField != null : "fx:id=\"bucketNameField\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert bucketInfoIcon != null : "fx:id=\"bucketInfoIcon\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert keyIdHbox != null : "fx:id=\"keyIdHbox\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert keyIdLabel != null : "fx:id=\"keyIdLabel\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert accessKeyIDPasswordField != null : "fx:id=\"accessKeyIDPasswordField\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert accessKeyIdField != null : "fx:id=\"accessKeyIdField\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert showAccessKeyId != null : "fx:id=\"showAccessKeyId\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert secretKeyHbox != null : "fx:id=\"secretKeyHbox\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert accessKeyLabel != null : "fx:id=\"accessKeyLabel\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert accessKeyPasswordField != null : "fx:id=\"accessKeyPasswordField\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert accessKeyField != null : "fx:id=\"accessKeyField\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert showAccessKey != null : "fx:id=\"showAccessKey\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert additionalUserHbox != null : "fx:id=\"additionalUserHbox\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert additionalUserLabel != null : "fx:id=\"additionalUserLabel\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert additionalUserField != null : "fx:id=\"additionalUserField\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert loggingLevelHbox != null : "fx:id=\"loggingLevelHbox\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert loggingLabel != null : "fx:id=\"loggingLabel\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert loggingLevelCombobox != null : "fx:id=\"loggingLevelCombobox\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert testS3Hbox != null : "fx:id=\"testS3Hbox\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert testS3Progress != null : "fx:id=\"testS3Progress\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert connectionTestImage != null : "fx:id=\"connectionTestImage\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert testS3Button != null : "fx:id=\"testS3Button\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert hboxerr != null : "fx:id=\"hboxerr\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert validationLabel != null : "fx:id=\"validationLabel\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert buttonBar != null : "fx:id=\"buttonBar\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert extractButton != null : "fx:id=\"extractButton\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert cancelButton != null : "fx:id=\"cancelButton\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert urlRegionVBox != null : "fx:id=\"urlRegionVBox\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert sessionTokenField != null : "fx:id=\"sessionTokenField\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert credentialsVBox != null : "fx:id=\"credentialsVBox\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";
        assert sessionTokenRow != null : "fx:id=\"sessionTokenRow\" was not injected: check your FXML file 'ExtractToolsDialog.fxml'.";

        // Runs after all injections have been checked, because init dereferences nearly every
        // injected control.
        init();

    }

    public ExtractToolsDialog() {

        // The FXML is resolved relative to this class's package, and setting root and controller
        // to this instance means FXMLLoader injects the fields and calls initialize before load
        // returns.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
                "ExtractToolsDialog.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try
        {
            fxmlLoader.load();
        }
        catch (IOException exception)
        {
            // A load failure is only logged and construction continues, so the paint calls below
            // run on whatever fields were injected.
            LOGGER.error("Couldnt load fxml", exception);
        }
        // LITE licenses get only the folder section and buttons; every other license type starts
        // with the S3 section visible but its settings panel left out until the checkbox is
        // ticked.
        if (LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.LITE) {
            paintForLiteMode();
        }else{
            paintWithS3Disabled();
        }
    }

    @FXML
    void cancelButtonPressed(ActionEvent event) {
        getScene().getWindow().hide();
    }

    @FXML
    void extractButtonPressed(ActionEvent event) {

        if (s3Checkbox.isSelected()){
            String region =  regionComboBox.getValue().id();
            String url;
            // Amazon settings use an empty URL and the selected Region's id, for example
            // us-east-1; any other provider takes the URL and region typed in, trimmed, in the
            // same order the test task uses.
            if (providerToggleGroup.getSelectedToggle() == amazonRadioButton){
                url = "";
                region =  regionComboBox.getValue().id();
            }else{
                url = urlTextField.getText().trim();
                region = regionTextField.getText().trim();
            }
            // The log-level row is removed from the layout in init, so this is whatever init
            // selected, the first S3LogLevel constant, unless something else changes the combo
            // box.
            CTS3ClientConfig.S3LogLevel logLevel = loggingLevelCombobox.getValue();
            CTS3ClientConfig s3ClientConfig = new CTS3ClientConfig(  url,
                region,
                bucketNameField.getText(),
                accessKeyIdField.getText(),
                accessKeyField.getText(),
                    sessionTokenField.getText(),
                    logLevel.getLevel(),
                additionalUserField.getText());
            // Bucket, key and user fields are passed as typed, without trimming, unlike the URL
            // and region.
            extractToolDialogData = new ExtractToolDialogData(extractPath.getText(),s3ClientConfig);
        }else{
            // Without S3 only the folder path is recorded.
            extractToolDialogData = new ExtractToolDialogData(extractPath.getText());
        }

        // Hiding returns control to whoever showed the window; they then read the result through
        // the getter.
        getScene().getWindow().hide();
    }

    private void paintForLiteMode(){
        // Clearing first ensures no section is left over from an earlier layout, because each
        // paint method adds its sections back in a fixed top-to-bottom order.
        getChildren().clear();
        getChildren().add(collectionToolVbox);
        getChildren().add(buttonBar);
    }

    private void paintWithS3Disabled(){
        // S3 checkbox row and the shared message row are shown, but not the settings panel.
        getChildren().clear();
        getChildren().add(collectionToolVbox);
        getChildren().add(s3VBox);
        getChildren().add(hboxerr);
        getChildren().add(buttonBar);
    }

    private void paintWithS3Enabled(){
        // Same order as the disabled layout with the settings panel inserted after the checkbox
        // row, so messages stay under the settings.
        getChildren().clear();
        getChildren().add(collectionToolVbox);
        getChildren().add(s3VBox);
        getChildren().add(s3ConfigVbox);
        getChildren().add(hboxerr);
        getChildren().add(buttonBar);
    }

    private void paintAmazonFields(){
        // Amazon layout: the region row holds the combo box of SDK regions and no URL row is
        // shown.
        urlRegionVBox.getChildren().clear();
        regionHbox.getChildren().clear();
        regionHbox.getChildren().add(regionLabel);
        regionHbox.getChildren().add(regionComboBox);
        urlRegionVBox.getChildren().add(regionHbox);
   }

    private void paintOtherFields(){
        // Other-provider layout: the region row gets the free-text field and the URL row is
        // appended below it.
        urlRegionVBox.getChildren().clear();
        regionHbox.getChildren().clear();
        regionHbox.getChildren().add(regionLabel);
        regionHbox.getChildren().add(regionTextField);
        urlRegionVBox.getChildren().add(regionHbox);
        urlRegionVBox.getChildren().add(urlHBox);
    }

    private void resetFields(){
        // Each setText on a watched field fires its listener, so clearing the bucket name runs the
        // bucket checks on an empty string, which fails the length rule and marks the name
        // invalid.
        urlTextField.setText("");
        bucketNameField.setText("");
        regionTextField.setText("");
        accessKeyIdField.setText("");
        accessKeyField.setText("");
        additionalUserField.setText("");
        // The label is cleared after the bucket field, so the length message produced by the empty
        // bucket name is not left on screen, while bucketNameInValidProperty stays true.
        validationLabel.setText("");
        // Removing the style classes removes the success or failure icon from the last test.
        connectionTestImage.getStyleClass().clear();
    }

    private void init() {
        // Tooltips on the info icons show the bucket naming rules and sample provider URLs defined
        // in the constants below.
        bucketInfoIcon.setTooltip((new Tooltip(BUCKET_NAME_REGEX_INFO)));
        urlInfoIcon.setTooltip((new Tooltip(S3_URL_EXAMPLES)));
        // Visible and managed are bound together so the hidden twin also gives up its layout
        // space; with the checkbox clear only the masked field is shown.
        accessKeyPasswordField.managedProperty().bind(showAccessKey.selectedProperty().not());
        accessKeyPasswordField.visibleProperty().bind(showAccessKey.selectedProperty().not());
        accessKeyField.managedProperty().bind(showAccessKey.selectedProperty());
        accessKeyField.visibleProperty().bind(showAccessKey.selectedProperty());
        // The bidirectional binding copies the current text from the plain field into the masked
        // one, then keeps both in step in either direction.
        accessKeyPasswordField.textProperty().bindBidirectional(accessKeyField.textProperty());

        accessKeyIDPasswordField.managedProperty().bind(showAccessKeyId.selectedProperty().not());
        accessKeyIDPasswordField.visibleProperty().bind(showAccessKeyId.selectedProperty().not());
        accessKeyIdField.managedProperty().bind(showAccessKeyId.selectedProperty());
        accessKeyIdField.visibleProperty().bind(showAccessKeyId.selectedProperty());
        accessKeyIDPasswordField.textProperty().bindBidirectional(accessKeyIdField.textProperty());

        // One label is shared by path errors, bucket-name errors and test results, and it is shown
        // only while it has text; whichever writer runs last decides the message shown.
        validationLabel.visibleProperty().bind(validationLabel.textProperty().isNotEmpty());
        // Within this class nothing adds these two rows back, so the additional-user field and log
        // level keep their initial values.
        s3ConfigVbox.getChildren().remove(additionalUserHbox);
        s3ConfigVbox.getChildren().remove(loggingLevelHbox);
        // The starting layout matches paintAmazonFields: no URL row and the combo box as the only
        // region control.
        urlRegionVBox.getChildren().remove(urlHBox);
        regionHbox.getChildren().remove(regionTextField);
        // The settings panel is greyed out whenever the S3 checkbox is clear.
        s3ConfigVbox.disableProperty().bind(s3Checkbox.selectedProperty().not());
        // The spinner is visible only while testS3Connection has a test running.
        testS3Progress.visibleProperty().bind(s3TestInProgress);
        // Switching S3 on or off swaps layouts and resets inputs and test state, so the flags from
        // a previous test cannot enable Extract for new settings; the window is then resized to
        // the new content.
        s3Checkbox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                paintWithS3Enabled();
            }else{
                paintWithS3Disabled();
            }
            resetFields();
            testS3ButtonPressedProperty.set(false);
            ((Stage) getParent().getScene().getWindow()).sizeToScene();
        });
        // The combo box lists every region the SDK knows; us-east-1 is preselected and also typed
        // into the other-provider field, though resetFields clears that text on the first provider
        // or checkbox change.
        regionComboBox.getItems().addAll(Region.regions());
        regionComboBox.getSelectionModel().select(Region.US_EAST_1);
        regionTextField.setText(Region.US_EAST_1.id());
        // The first enum constant becomes the default log level.
        loggingLevelCombobox.getItems().addAll(CTS3ClientConfig.S3LogLevel.values());
        loggingLevelCombobox.getSelectionModel().selectFirst();
        // Inserted text, typed or pasted, is lowercased before it reaches the field, so typing
        // Logs yields logs, and the bucket checks below never see capitals.
        bucketNameField.setTextFormatter(new TextFormatter<String>(change -> {
            change.setText(change.getText().toLowerCase());
            return change;
        }));

        // These validators only add the Required decoration to empty fields; whether the buttons
        // are enabled is decided by the explicit bindings below.
        ValidationSupport validationSupport = new ValidationSupport();
        validationSupport.registerValidator(regionTextField,
                Validator.createEmptyValidator("Required"));
        validationSupport.registerValidator(urlTextField,
                Validator.createEmptyValidator("Required"));
        validationSupport.registerValidator(bucketNameField,
                Validator.createEmptyValidator("Required"));
        validationSupport.registerValidator(accessKeyField,
                Validator.createEmptyValidator("Required"));
        validationSupport.registerValidator(accessKeyIdField,
                Validator.createEmptyValidator("Required"));
        // Both the masked and plain key fields are registered so the decoration appears on
        // whichever twin is visible.
        validationSupport.registerValidator(accessKeyIDPasswordField,
                Validator.createEmptyValidator("Required"));
        validationSupport.registerValidator(accessKeyPasswordField,
                Validator.createEmptyValidator("Required"));
        // Test stays disabled while S3 is off, a credential or the bucket name is blank, the
        // bucket name fails its checks, or the other provider is chosen with a blank URL or
        // region; the dependency list must name every property read in the lambda or the binding
        // will not recompute.
        testS3Button.disableProperty().bind(Bindings.createBooleanBinding(() ->
                !s3Checkbox.isSelected() ||
                        StringUtils.isBlank(accessKeyIdField.getText()) ||
                        StringUtils.isBlank(accessKeyField.getText()) ||
                        StringUtils.isBlank(bucketNameField.getText()) ||
                        bucketNameInValidProperty.get() ||
                        (providerToggleGroup.getSelectedToggle() == otherProviderRadioButton &&
                                (
                                        StringUtils.isBlank(urlTextField.getText()) ||
                                                StringUtils.isBlank(regionTextField.getText()))),
                s3Checkbox.selectedProperty(),
                accessKeyIdField.textProperty(),
                accessKeyField.textProperty(),
                bucketNameField.textProperty(),
                providerToggleGroup.selectedToggleProperty(),
                urlTextField.textProperty(),
                regionTextField.textProperty(),
                bucketNameInValidProperty
                ));
        // Old icons and messages are cleared, the tested flag is set, and the revalidation flag is
        // cleared before the test starts, so any edit made during or after the test sets it again
        // and blocks Extract.
        testS3Button.setOnAction(event -> {
            connectionTestImage.getStyleClass().clear();
            validationLabel.setText("");
            testS3ButtonPressedProperty.set(true);
            needReValidationProperty.set(false);
            testS3Connection();
        });
        // The path is preset, and the validator below decides whether Extract can be used with it.
        extractPath.setText("C:\\");
        ValidationSupport extractPathValidation = new ValidationSupport();
        // The field is registered as not required, and the predicate passes only if the text names
        // an existing directory, so a file path or a missing folder gives the folder message.
        extractPathValidation.registerValidator(extractPath, false,
                Validator.createPredicateValidator(t -> new File((String) t).isDirectory(), "Please enter an existing folder"));
        // On each change of validity the shared label shows the path's highest message or is
        // cleared; becoming valid therefore also removes any other message shown at the time.
        extractPathValidation.invalidProperty().addListener(observable -> {
            if (extractPathValidation.isInvalid()) {
                validationLabel.setText((extractPathValidation.getHighestMessage(extractPath)).map(ValidationMessage::getText).orElse(""));
            } else {
                validationLabel.setText("");
            }
        });

       // Once a test has been run, changing a credential, URL, region or bucket name sets this
       // flag, and Extract stays disabled until Test is pressed again.
       accessKeyField.textProperty().addListener((obs, oldVal, newVal) ->{
            needReValidationProperty.set(true);
       });

        accessKeyIdField.textProperty().addListener((obs, oldVal, newVal) ->{
            needReValidationProperty.set(true);
        });

        urlTextField.textProperty().addListener((obs, oldVal, newVal) ->{
            needReValidationProperty.set(true);
        });

        regionComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) ->{
            needReValidationProperty.set(true);
        });

        regionTextField.textProperty().addListener((obs, oldVal, newVal) ->{
            needReValidationProperty.set(true);
        });

        // Checks the trimmed name in a fixed order and shows only the first failure; for example
        // My_Bucket arrives lowercased as my_bucket, passes length, ending and starting rules, and
        // is stopped by the underscore check.
        bucketNameField.textProperty().addListener((obs, oldVal, newVal) ->{
            needReValidationProperty.set(true);
            String trimmedText = newVal.trim();
            boolean bucketNameInValid = false;
            if (trimmedText.matches(BUCKET_NAME_IP)) {
                validationLabel.setText("Bucket names must not be formatted as an IP address");
                bucketNameInValid = true;
            }else{
                // Length is counted on the trimmed text, so ab fails and so does an empty field.
                if (!trimmedText.matches(BUCKET_NAME_LENGTH)) {
                    validationLabel.setText("Bucket names must be at least 3 and no more than 63 characters long.");
                    bucketNameInValid = true;
                }
                else if (!trimmedText.matches(LABEL_END_REGEX)) {
                    validationLabel.setText("Each label must end with a lowercase letter or a number");
                    bucketNameInValid = true;
                }
                else if (!trimmedText.matches("^[a-z0-9].*")) {
                    validationLabel.setText("Bucket names must start with a lowercase letter or number");
                    bucketNameInValid = true;
                }
                else if (trimmedText.contains("_")) {
                    validationLabel.setText("Bucket names must not contain underscores");
                    bucketNameInValid = true;
                }
                else if (!trimmedText.matches("[a-z0-9.-]+")) {
                    validationLabel.setText("Bucket names can only contain lowercase letters, numbers, and hyphens.");
                    bucketNameInValid = true;
                }
                else {
                    // A name that passes every rule clears the label, which also removes any other
                    // message shown at the time.
                    validationLabel.setText("");
                    bucketNameInValid = false;
                }
            }
            // Both the Test and Extract bindings depend on this property, so an invalid name
            // disables both buttons.
            bucketNameInValidProperty.set(bucketNameInValid);
            ((Stage) getParent().getScene().getWindow()).sizeToScene();
        });

            // Extract needs a non-blank existing folder; with S3 ticked it also needs a test run
            // after the last edit, a valid bucket name, and, for the other provider, a URL and
            // region. For example, testing and then editing the bucket leaves both flags true, so
            // the button stays disabled.
            extractButton.disableProperty().bind(Bindings.createBooleanBinding(() ->
                    StringUtils.isBlank(extractPath.getText()) ||
                            extractPathValidation.isInvalid() ||
                            (s3Checkbox.isSelected() && !testS3ButtonPressedProperty.get()) ||
                            (s3Checkbox.isSelected() && testS3ButtonPressedProperty.get() && needReValidationProperty.get()) ||
                            ( s3Checkbox.isSelected() && bucketNameInValidProperty.get()) ||
                            (s3Checkbox.isSelected() && providerToggleGroup.getSelectedToggle() == otherProviderRadioButton &&
                                    (StringUtils.isBlank(urlTextField.getText()) ||
                                            StringUtils.isBlank(regionTextField.getText()))),
                    extractPath.textProperty(),
                    extractPathValidation.invalidProperty(),
                    bucketNameInValidProperty,
                    s3Checkbox.selectedProperty(),
                    providerToggleGroup.selectedToggleProperty(),
                    urlTextField.textProperty(),
                    regionTextField.textProperty(),
                    testS3ButtonPressedProperty,
                    needReValidationProperty
            ));

        // The chooser opens in the current path only when that path exists, and the field is
        // updated only when a real directory is picked, so cancelling the chooser leaves the text
        // unchanged.
        extractBrowseButton.setOnAction(event -> {

            DirectoryChooser directoryChooser = new DirectoryChooser();
            File extractPathFile = new File(extractPath.getText());
            if (extractPathFile.exists()) {
                directoryChooser.setInitialDirectory(new File(extractPath.getText()));
            }
            directoryChooser.setTitle("Choose a directory to extract the collection tool to.");
            File dir = directoryChooser.showDialog(extractBrowseButton.getScene().getWindow());
            if (dir != null && dir.exists() && dir.isDirectory()) {
                extractPath.setText(dir.getPath());
            }
        });

        // Changing provider swaps the region control and URL row, then clears inputs and the
        // tested flag, because settings tested for one provider do not apply to the other.
        providerToggleGroup.selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal == amazonRadioButton){
                paintAmazonFields();
            }else{
                paintOtherFields();
            }
            connectionTestImage.getStyleClass().clear();
            resetFields();;
            testS3ButtonPressedProperty.set(false);
            ((Stage) getParent().getScene().getWindow()).sizeToScene();

        });
    }

    /**
     * s3TestSuccess records the outcome of the last finished test; s3TestInProgress is true from
     * test start until succeeded or failed runs and drives the spinner.
     */
    SimpleBooleanProperty s3TestSuccess = new SimpleBooleanProperty(false);
    SimpleBooleanProperty s3TestInProgress = new SimpleBooleanProperty(false);
    /**
     * True while the bucket name fails a check; set only by the bucket-name listener.
     */
    private SimpleBooleanProperty bucketNameInValidProperty = new SimpleBooleanProperty(false);

    /**
     * Any 3 to 63 characters; the character set is checked separately.
     */
    private static final String BUCKET_NAME_LENGTH =
            "^.{3,63}$";
    private static final String BUCKET_NAME_IP = "^(\\d{1,3}\\.){3}\\d{1,3}$";
    /**
     * The last character must be a lowercase letter or digit, and any earlier label ending matched
     * by the group must do the same.
     */
    private static final String LABEL_END_REGEX = "^(.*[a-z0-9]\\.)*.*[a-z0-9]$";

    /**
     * Shown as the bucket info tooltip; the rules it lists are enforced in the bucket-name
     * listener.
     */
    private static final String BUCKET_NAME_REGEX_INFO =
            "We will create a new bucket if provided bucket name does not exist.\n" +
                    "Bucket names must be at least 3 and no more than 63 characters long.\n" +
                    "Bucket names must be a series of one or more labels.\n" +
                    "Bucket names can contain lowercase letters, numbers, and hyphens.\n" +
                    "Each label must start and end with a lowercase letter or a number.\n" +
                    "Adjacent labels are separated by a single period (.)\n" +
                    "Bucket names must not be formatted as an IP address (for example, 192.168.5.4)";

    /**
     * Shown as the URL info tooltip for the other-provider layout.
     */
    private static final String S3_URL_EXAMPLES =
            "Example:\n" +
                    "    https://storage.googleapis.com\n" +
                    "    https://s3.us-east-2.wasabisys.com\n" +
                    "    https://s3.us-west-002.backblazeb2.com";

    /**
     * Appended to a failed test's message only when a manual or system proxy is configured and the
     * exception text contains HTTP.
     */
    private static final String PROXY_NOT_USED_NOTE =
            "NOTE: Connection failures can happen because of incorrect URL or credentials.  Verify that the URL and credentials are correct before pressing \"Extract\"";

    /**
     * testS3ButtonPressedProperty is set by Test and reset when S3 is toggled or the provider
     * changes; needReValidationProperty is cleared by Test and set by later edits. The Extract
     * binding reads both.
     */
    private SimpleBooleanProperty testS3ButtonPressedProperty = new SimpleBooleanProperty(false);
    private SimpleBooleanProperty needReValidationProperty = new SimpleBooleanProperty(false);
    /**
     * Stays null until Extract is pressed.
     */
    private ExtractToolDialogData extractToolDialogData ;

    /**
     * Each call builds a new Service, so every test runs a fresh Task; call runs off the FX
     * thread, while succeeded and failed run on the FX thread and may update controls.
     */
    private void testS3Connection(){
        s3TestInProgress.set(true);
        Service<Boolean> testS3Service = new Service<Boolean>() {
            @Override
            protected Task<Boolean> createTask() {
                return new Task<Boolean>() {

                    @Override
                    protected Boolean call() throws Exception {

                        String url;
                        String region;
                        // The URL and region are chosen with the same rule as
                        // extractButtonPressed, so the tested settings match the ones Extract will
                        // return.
                        if (providerToggleGroup.getSelectedToggle() == amazonRadioButton){
                            url = "";
                            region =  regionComboBox.getValue().id();
                        }else{
                            url = urlTextField.getText().trim();
                            region = regionTextField.getText().trim();
                        }

                        CTS3ClientConfig s3ClientConfig = new CTS3ClientConfig(  url,
                                region,
                                bucketNameField.getText(),
                                accessKeyIdField.getText(),
                                accessKeyField.getText(),
                                sessionTokenField.getText(),
                                loggingLevelCombobox.getValue().getLevel(),
                                additionalUserField.getText());
                        CTS3Client s3Client = new CTS3Client(s3ClientConfig);

                        // The boolean from the client decides which branch of succeeded runs; an
                        // exception thrown here leads to failed instead.
                        return  s3Client.validateConfigAndInitializeBucket();
                    }
                };
            }

            @Override
            protected void succeeded() {
                s3TestInProgress.set(false);
                Boolean s3ConfigValidationResult = getValue();

                // A false result is treated as a failed test: the label gets a message and the
                // failure icon replaces any earlier one.
                if (s3ConfigValidationResult) {
                    s3TestSuccess.setValue(true);
                    connectionTestImage.getStyleClass().clear();
                    connectionTestImage.getStyleClass().add("successIcon");
                } else {
                    s3TestSuccess.setValue(false);
                    validationLabel.setText("S3 test failed.  Please verify the input and try again. ");
                    connectionTestImage.getStyleClass().clear();
                    connectionTestImage.getStyleClass().add("highThreatIcon");
                    ((Stage) getParent().getScene().getWindow()).sizeToScene();
                }
            }

            @Override
            protected void failed() {
                // The exception's message follows the fixed prefix, for example S3 test failed.
                // followed by that text and a newline, before the optional proxy note.
                s3TestInProgress.set(false);
                s3TestSuccess.setValue(false);
                StringBuilder validationMessageBuilder = new StringBuilder();
                validationMessageBuilder.append("S3 test failed. ");
                validationMessageBuilder.append(getException().getMessage());
                validationMessageBuilder.append("\n");
                RuntimeConfig runtimeConfig = LocalRuntimeConfigMgr.getRuntimeConfig();
                // The proxy note is added only for MANUAL or SYSTEM proxy choices and only when
                // the exception text contains HTTP.
                if ( (runtimeConfig.getConnectionSettings().getProxyChoice() ==  ConnectionSettings.ProxyChoice.MANUAL ||
                        runtimeConfig.getConnectionSettings().getProxyChoice() == ConnectionSettings.ProxyChoice.SYSTEM ) &&
                        getException().getMessage().contains("HTTP")){

                    validationMessageBuilder.append(PROXY_NOT_USED_NOTE);
                }
                validationLabel.setText(validationMessageBuilder.toString());
                connectionTestImage.getStyleClass().clear();
                connectionTestImage.getStyleClass().add("highThreatIcon");
                ((Stage) getParent().getScene().getWindow()).sizeToScene();
            }
        };

        ((Stage) getParent().getScene().getWindow()).sizeToScene();
        // The window is resized before the Service starts.
        testS3Service.start();
    }

    /**
     * Returns the settings stored by the last Extract press, or null if the dialog was cancelled
     * or closed before that.
     */
    public ExtractToolDialogData getExtractToolDialogData(){
        return extractToolDialogData;
    }

}
