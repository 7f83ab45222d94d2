/*
 * Builds the form for the watchlist import dialog from an FXML layout, acting as both the layout's
 * root and its controller, and offers the getters that the dialog reads when OK is pressed. The
 * constructor stores the watchlist type and OK button before loading, because loading runs
 * initialize and then _initialize, which need both. _initialize fills the incident and source
 * combos and wires listeners: choosing a source reconfigures the entry-type combo and the comment
 * field, and choosing an entry type rewrites the two format-hint labels. A validator on the file
 * field drives the OK button's disabled state. A wait pane overlays the form during an import; it
 * is switched by opacity and by stacking order.
 */
package com.dorrolia.df.cybertriage.ui.widgets.watchlist;

import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.utils.FileChooserUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.StageStyle;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.validation.Severity;
import org.controlsfx.validation.ValidationResult;
import org.controlsfx.validation.ValidationSupport;
import org.openide.util.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main content for the watchlist import dialog.
 */
public class WatchlistDialogContent extends AnchorPane {

    private static final Logger LOGGER = LoggerFactory.getLogger(WatchlistDialogContent.class);


    @FXML // fx:id="globalButton"
    private RadioButton globalButton; // Value injected by FXMLLoader

    @FXML // fx:id="scopeToggleGroup"
    private ToggleGroup scopeToggleGroup; // Value injected by FXMLLoader

    @FXML // fx:id="contentsVbox"
    private VBox contentsVbox; // Value injected by FXMLLoader

    @FXML // fx:id="incidentButton"
    private RadioButton incidentButton; // Value injected by FXMLLoader

    @FXML // fx:id="incidentComboBox"
    private ComboBox<String> incidentComboBox; // Value injected by FXMLLoader

    @FXML // fx:id="threatIntelSourceCmb"
    private ComboBox<String> threatIntelSourceCmb; // Value injected by FXMLLoader

    @FXML // fx:id="entryTypeLbl"
    private Label entryTypeLbl; // Value injected by FXMLLoader

    @FXML // fx:id="mainTypeComboBox"
    private ComboBox<String> mainTypeComboBox; // Value injected by FXMLLoader

    @FXML // fx:id="fileTextField"
    private TextField fileTextField; // Value injected by FXMLLoader

    @FXML // fx:id="fileSelectButton"
    private Button fileSelectButton; // Value injected by FXMLLoader

    @FXML // fx:id="commentsLblField"
    private Label commentsLblField; // Value injected by FXMLLoader

    @FXML // fx:id="commentsTextField"
    private TextField commentsTextField; // Value injected by FXMLLoader

    @FXML // fx:id="fileInfo1"
    private Label fileInfo1; // Value injected by FXMLLoader

    @FXML // fx:id="fileInfo2"
    private Label fileInfo2; // Value injected by FXMLLoader

    @FXML // fx:id="fileLink"
    private Hyperlink fileLink; // Value injected by FXMLLoader

    @FXML // fx:id="waitPane"
    private Pane waitPane; // Value injected by FXMLLoader

    /**
     * Fixed for the life of the form. Badlist offers two sources; every other value offers only
     * the good-list source.
     */
    private final WatchlistEntry.WatchlistType watchlistType;
    /**
     * Holds the single required validator on the file field. Its invalid property is what toggles
     * the OK button.
     */
    ValidationSupport validationSupport = new ValidationSupport();
    
    /**
     * The OK button belongs to the enclosing dialog pane; this class only changes its disabled
     * state.
     */
    private final Node okButton;
        
    /**
     * Used once during setup to list the incident names for the incident combo.
     */
    IncidentManager incidentManager = IncidentManager.getInstance();
    
    /**
     * Display strings for the source combo. getThreatIntelSource returns one of them, and the
     * dialog compares the result against OPENPHISH to pick a parser.
     */
    public static String CYBER_TRIAGE_BLACKLIST = "Cyber Triage Bad List";
    public static String CYBER_TRIAGE_WHITELIST = "Cyber Triage Good List";
    public static String OPENPHISH = "Openphish";


     /**
      * FXMLLoader calls this during load(), after it injects the fx:id fields, so it runs inside
      * the constructor before load returns. The asserts are checked only when the JVM runs with
      * assertions enabled.
      */
     @FXML // This method is called by the FXMLLoader when initialization is complete
    void initialize() {
        assert contentsVbox != null : "fx:id=\"contentsVbox\" was not injected: check your FXML file 'WatchlistDialogContent.fxml'.";
        assert globalButton != null : "fx:id=\"globalButton\" was not injected: check your FXML file 'WatchlistDialogContent.fxml'.";
        assert scopeToggleGroup != null : "fx:id=\"scopeToggleGroup\" was not injected: check your FXML file 'WatchlistDialogContent.fxml'.";
        assert incidentButton != null : "fx:id=\"incidentButton\" was not injected: check your FXML file 'WatchlistDialogContent.fxml'.";
        assert incidentComboBox != null : "fx:id=\"incidentComboBox\" was not injected: check your FXML file 'WatchlistDialogContent.fxml'.";
        assert threatIntelSourceCmb != null :"fx:id=\"threatIntelSourceCmb\" was not injected: check your FXML file 'WatchlistDialogContent.fxml'.";
        assert entryTypeLbl != null : "fx:id=\"entryTypeLbl\" was not injected: check your FXML file 'WatchlistDialogContent.fxml'.";
        assert mainTypeComboBox != null : "fx:id=\"mainTypeComboBox\" was not injected: check your FXML file 'WatchlistDialogContent.fxml'.";
        assert fileTextField != null : "fx:id=\"fileTextField\" was not injected: check your FXML file 'WatchlistDialogContent.fxml'.";
        assert fileSelectButton != null : "fx:id=\"fileSelectButton\" was not injected: check your FXML file 'WatchlistDialogContent.fxml'.";
        assert commentsLblField != null : "fx:id=\"commentsLblField\" was not injected: check your FXML file 'WatchlistDialogContent.fxml'.";
        assert commentsTextField != null : "fx:id=\"commentsTextField\" was not injected: check your FXML file 'WatchlistDialogContent.fxml'.";
        assert fileInfo1 != null : "fx:id=\"fileInfo1\" was not injected: check your FXML file 'WatchlistDialogContent.fxml'.";
        assert fileInfo2 != null : "fx:id=\"fileInfo2\" was not injected: check your FXML file 'WatchlistDialogContent.fxml'.";
        assert fileLink != null : "fx:id=\"fileLink\" was not injected: check your FXML file 'WatchlistDialogContent.fxml'.";
        assert waitPane != null : "fx:id=\"waitPane\" was not injected: check your FXML file 'WatchlistDialogContent.fxml'.";

        // _initialize reads watchlistType and okButton, which is why the constructor assigns both
        // before calling load.
        _initialize();
    }
    
    /**
     * An IOException from load is printed rather than rethrown, so construction still completes.
     */
    public WatchlistDialogContent(WatchlistEntry.WatchlistType watchlistType, Node okButton) {
        super();
        
        this.watchlistType = watchlistType;
        this.okButton = okButton;
        
        // The layout file is resolved relative to this class's package on the classpath.
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("WatchlistDialogContent.fxml")); //NOI18N
        // setRoot and setController must come before load. They make the FXML root element this
        // pane and bind the fx:id fields and initialize to this instance.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            Exceptions.printStackTrace(exception);
        }
        
    }
   
    private void _initialize() {
        // Starts empty, so a failed lookup is handled the same way as having no incidents.
        List<String> incidentsList = new ArrayList<>();
        try {
            incidentsList = incidentManager.listIncidents().stream()
                    .map(i -> i.getName())
                    .collect(Collectors.toList());
        } catch (AppException ex) {
            LOGGER.error("Error looking up incidents", ex);
        }
        
        // When there are no incidents, the incident radio button is disabled and only the global
        // scope remains. Otherwise the first incident name is preselected.
        if (! incidentsList.isEmpty()) {
            incidentComboBox.getItems().setAll(incidentsList);
            incidentComboBox.getSelectionModel().selectFirst();
        }
        else {
            incidentButton.setDisable(true);
        }
        
        // The incident combo is usable only while the incident scope is selected. getIncident also
        // ignores the combo when that scope is not selected.
        incidentComboBox.disableProperty().bind(incidentButton.selectedProperty().not());
        
        threatIntelSourceCmb.getItems().clear();
        // Badlist offers the bad list and OPENPHISH; any other type offers only the good list.
        if (watchlistType == WatchlistEntry.WatchlistType.Badlist) {
            threatIntelSourceCmb.getItems().add(CYBER_TRIAGE_BLACKLIST);
            threatIntelSourceCmb.getItems().add(OPENPHISH);
        } else {
            threatIntelSourceCmb.getItems().add(CYBER_TRIAGE_WHITELIST);
        }
        
        // Reconfigures the form whenever the source changes, including the first selection made
        // below.
        threatIntelSourceCmb.valueProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            handleThreatIntelSourceSelection(newValue);
        }); 
        
        // This is an invalidation listener on the value. It refreshes the format hints whenever
        // the chosen entry type changes.
        mainTypeComboBox.valueProperty().addListener((Observable o1) -> {
            updateExample();
        });   
        
        // The link handler reads the entry-type combo at click time, so it can be wired before the
        // combo is filled.
        initializeFileLink();
        
        // This must come after the source listener is added. The selection fires that listener,
        // which fills the entry-type combo and sets the comment field before the dialog is shown.
        threatIntelSourceCmb.getSelectionModel().selectFirst();

        // validation
        validationSupport.registerValidator(fileTextField, true, (Control control, Object value) -> {

                    // A non-empty value is checked against the file system on every change, and a
                    // missing path gives "File not found". Null or empty text is always an error,
                    // so the field stays invalid until some existing path is entered.
                    if (value != null && (value == null || !((String) value).isEmpty())) {
                        return ValidationResult.fromMessageIf(control, "File not found", Severity.ERROR, Files.notExists(Paths.get((String) value)));
                    } else {
                        return ValidationResult.fromMessageIf(control, "Import file is required", Severity.ERROR, true);
                    }
                });

        fileSelectButton.setOnAction((ActionEvent event) -> {
            // Nothing changes if the user cancels the chooser and it returns null.
            File sourceFile = FileChooserUtils.showWatchlistCSVChooser(null);
            if (sourceFile != null) {
                try {
                    // Stores the canonical path. Setting the text makes the validator run again,
                    // which can enable OK.
                    fileTextField.setText(sourceFile.getCanonicalPath());
                } catch (IOException ignored) {
                    // should not happen
                }
            }
        });

        // Disabled up front because the empty file field starts out invalid. The listener below
        // reacts only to later changes of the invalid flag.
        okButton.setDisable(true); // No file selected

        // Enable the OK button only while the input is valid
        validationSupport.invalidProperty().addListener((obs, wasInvalid, isNowInvalid) -> {
                // OK is enabled exactly when the validator reports no errors.
                if (isNowInvalid){
                    okButton.setDisable(true);
                } 
                else {
                    okButton.setDisable(false);
                }
        });   
    }

    /**
     * Items are cleared first on every call. For CYBER_TRIAGE_BLACKLIST or CYBER_TRIAGE_WHITELIST,
     * the comment field is disabled and emptied, while the entry-type combo, its label and the
     * sample link are enabled. The combo is then refilled with PATH, HASH, IP, HOSTNAME and URL.
     * For OPENPHISH the enabled states are reversed and the comment is prefilled. The blank check
     * uses the new value, but both tests read the combo's current value, which holds the same
     * string during this change.
     */
    private void handleThreatIntelSourceSelection(String source) {
        mainTypeComboBox.getItems().clear();
                
        if (StringUtils.isNotBlank(source) && (threatIntelSourceCmb.getValue().equals(CYBER_TRIAGE_BLACKLIST) ||
            threatIntelSourceCmb.getValue().equals(CYBER_TRIAGE_WHITELIST) ) ) {
            commentsLblField.setDisable(true);
            commentsTextField.setDisable(true);
            mainTypeComboBox.setDisable(false);
            entryTypeLbl.setDisable(false);
            fileLink.setDisable(false);

            // Emptied because the comment text is passed on only for the OPENPHISH import.
            commentsTextField.setText("");
            // Add entry types to Main type combo
            mainTypeComboBox.setItems(FXCollections.observableArrayList(Arrays.asList(
                        WatchlistEntry.WatchlistEntryType.PATH.toString(), 
                        WatchlistEntry.WatchlistEntryType.HASH.toString(),
                        WatchlistEntry.WatchlistEntryType.IP.toString(),
                        WatchlistEntry.WatchlistEntryType.HOSTNAME.toString(), 
                        WatchlistEntry.WatchlistEntryType.URL.toString()
                                 )));
            // Selects PATH, which fires the entry-type listener and so updates the hint labels.
            mainTypeComboBox.getSelectionModel().selectFirst();
        }
        
        if (StringUtils.isNotBlank(source) && threatIntelSourceCmb.getValue().equals(OPENPHISH) ) {
            commentsLblField.setDisable(false);
            commentsTextField.setDisable(false);
            mainTypeComboBox.setDisable(true);
            entryTypeLbl.setDisable(true);
            fileLink.setDisable(true);

            // The date is formatted as month/day/four-digit year from the current clock when the
            // source is picked. The user can still edit the prefilled comment before importing.
            final SimpleDateFormat frmt = new SimpleDateFormat("MM/dd/yyyy");
            commentsTextField.setText("OpenPhish Threat Intelligence - " + frmt.format(new Date()));
        }         
    }
    
    /**
     * Writes a sample CSV for the selected entry type into a folder the user picks, then shows
     * either the saved path or the I/O error in an alert.
     */
    private void initializeFileLink() {
         // File link to generate a sample CSV
        fileLink.setOnAction((ActionEvent event) -> {
            // Clears the visited styling so the link looks the same on every click.
            fileLink.setVisited(false);
            File csvDir = FileChooserUtils.showImportCSVSampleChooser(null);
            if (csvDir != null) {
                try { 
                    Path csvFile;  
                    List<String> lines;
                    // Each branch picks a fixed file name and a list of lines made of a header
                    // followed by example rows. A selection that matches none of the named types
                    // falls through to the path sample. getSelectedItem is dereferenced, so this
                    // path expects an entry type to be selected.
                    if (mainTypeComboBox.getSelectionModel().getSelectedItem().equals(WatchlistEntry.WatchlistEntryType.HOSTNAME.toString())) {
                        csvFile = Paths.get(csvDir.getAbsolutePath(), "sampleHostnameWatchlist.csv");  
                         lines = Arrays.asList("value,comment", "www.suspicious-host.example,Known suspicious host");
                    } 
                    else if (mainTypeComboBox.getSelectionModel().getSelectedItem().equals(WatchlistEntry.WatchlistEntryType.IP.toString())) {
                        csvFile = Paths.get(csvDir.getAbsolutePath(), "sampleIPWatchlist.csv");  
                         lines = Arrays.asList("value,comment", "203.0.113.251,Known suspicious IP");                       
                    } 
                    else if (mainTypeComboBox.getSelectionModel().getSelectedItem().equals(WatchlistEntry.WatchlistEntryType.HASH.toString())) {
                        csvFile = Paths.get(csvDir.getAbsolutePath(), "sampleHashWatchlist.csv");
                        lines = Arrays.asList("value,comment", "f5ae03de0ad60f5b17b82f2cd68402fe,Known malware", "16170a51a9c84f364e5cbf0f6c7a25a8,Known key logger");                                                
                    } 
                    else if (mainTypeComboBox.getSelectionModel().getSelectedItem().equals(WatchlistEntry.WatchlistEntryType.SCHEDULED_TASK.toString())) {
                        // The scheduled-task sample uses the four-column name,path,args,comment
                        // header instead of value,comment. Its second row leaves args empty.
                        csvFile = Paths.get(csvDir.getAbsolutePath(), "sampleTaskWatchlist.csv");
                        lines = Arrays.asList("name,path,args,comment", "/Microsoft/Windows/Clip/License Validation,/Windows/System32/ClipUp.exe,-p -s -o,Known system task", "/Microsoft/Windows/ApplicationData/DsSvcCleanup,/Windows/System32/dstokenclean.exe,,Known system task");   
                    } 
                    else if (mainTypeComboBox.getSelectionModel().getSelectedItem().equals(WatchlistEntry.WatchlistEntryType.URL.toString())) {
                        csvFile = Paths.get(csvDir.getAbsolutePath(), "sampleURLWatchlist.csv");
                        lines = Arrays.asList("value,comment", "http://cc.phishing-site.example/hhhg/index.php , Known phishing URL");                                                
                    } 
                    else {                      
                        csvFile = Paths.get(csvDir.getAbsolutePath(), "samplePathWatchlist.csv");
                        lines = Arrays.asList("value,comment", "/sample/folder1/malware.exe,Known malware", "/sample/folder2/keylogger.exe,Known key logger");                                                
                    }
                   
                    // Writes UTF-8 text with the default options, so it creates the named file or
                    // overwrites an existing file of that name in the chosen folder.
                    Files.write(csvFile, lines, Charset.forName("UTF-8"));                    
                    
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("Cyber Triage");
                    alert.setResizable(false);
                    alert.initStyle(StageStyle.UTILITY);
                    alert.setHeaderText("Sample CSV file created");
                    alert.setContentText("Saved in: " + csvFile.toString());

                    alert.showAndWait(); 
                    
                } catch (IOException ex) {
                    // A failed write is logged and also shown to the user; the exception's message
                    // becomes the alert text.
                    LOGGER.error("Failed to generate sample CSV file.", ex);                
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Cyber Triage");
                    alert.setResizable(false);
                    alert.initStyle(StageStyle.UTILITY);
                    alert.setHeaderText("Error creating CSV file");
                    alert.setContentText(ex.getLocalizedMessage());

                    alert.showAndWait();                                        
                    
                }

            }

        });                
    }
    
    /**
     * Sets the two hint labels below the file field from the current entry type. A blank
     * selection, such as when the combo has been emptied for OPENPHISH, gets the one-URL-per-line
     * hint. SCHEDULED_TASK gets the four-column hint. Every other type gets the value,comment hint
     * with an example row for that type, and the example stays empty if no type matches.
     */
    private void updateExample() {
        String description = ""; 
        String example = ""; 
        if (StringUtils.isBlank(mainTypeComboBox.getSelectionModel().getSelectedItem()) ) {
            description = "Input file should be a text file with a URL per line.";
            example = "OpenPhish community feed may be downloaded from https://openphish.com/feed.txt";
        }
        else if (mainTypeComboBox.getSelectionModel().getSelectedItem().equals(WatchlistEntry.WatchlistEntryType.SCHEDULED_TASK.toString())) {
            description = "Input file should be a header (\"name, path, args,comment\") followed\nby a list of comma-separated values and descriptions";
            example = "Malware/BadTask,/Windows/system32/malware.exe,-c,Known malware";
        }
        else {
            description = "Input file should be a header (\"value,comment\") followed by a list of\ncomma-separated values and descriptions";
            if (mainTypeComboBox.getSelectionModel().getSelectedItem().equals(WatchlistEntry.WatchlistEntryType.HASH.toString())){
                example = "f5ae03de0ad60f5b17b82f2cd68402fe,Known malware";
            }
            else if (mainTypeComboBox.getSelectionModel().getSelectedItem().equals(WatchlistEntry.WatchlistEntryType.HOSTNAME.toString())){
                example = "www.suspicious-host.example,Known suspicious host";
            }        
            else if (mainTypeComboBox.getSelectionModel().getSelectedItem().equals(WatchlistEntry.WatchlistEntryType.IP.toString())){
                example = "203.0.113.251,Known suspicious IP";
            }        
            else if (mainTypeComboBox.getSelectionModel().getSelectedItem().equals(WatchlistEntry.WatchlistEntryType.PATH.toString())){
                example = "/sample/folder2/keylogger.exe,Known key logger";
            }     
            else if (mainTypeComboBox.getSelectionModel().getSelectedItem().equals(WatchlistEntry.WatchlistEntryType.URL.toString())){
                example = "http://cc.phishing-site.example/hhhg/index.php , Known phishing URL";
            }                 
        }      
        
        // Both labels are overwritten on every call, so an example from the previous type never
        // lingers.
        fileInfo1.setText(description);
        fileInfo2.setText(example);        
    }
    
    
    /**
     * True when the validator reports no errors, which here means the file field names an existing
     * path.
     */
    public boolean isValid() {
        return !validationSupport.isInvalid();
    }
    
            
    public String getFileName() {
        return fileTextField.getText();
    }
    
    /**
     * Returns the entry-type text shown in the combo, not a WatchlistType value; the CSV importer
     * receives this string.
     */
    public String getWatchlistType() {
        return mainTypeComboBox.getValue();
    }
    
    /**
     * A null result means the global scope is selected and no incident is attached to the entries.
     */
    public String getIncident() {
        if (incidentButton.isSelected()) {
            return incidentComboBox.getValue();
        }
        else {
            return null;
        }
    }
    
    public String getThreatIntelSource() {
        return threatIntelSourceCmb.getValue();
    }
    
    public String getCommentString() {
        return commentsTextField.getText();
    }
    
    /**
     * Raises the overlay over the form. hideWaitPane reverses both the opacity and the stacking,
     * because a transparent pane left on top would still catch mouse events.
     */
    public void showWaitPane() {
        waitPane.setOpacity(1.0);
        waitPane.toFront();
    }
    
    public void hideWaitPane() {
        waitPane.setOpacity(0.0);
        contentsVbox.toFront();
    }
}
