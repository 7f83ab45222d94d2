/*
 * Builds a JavaFX dialog whose result is one new WatchlistEntry when OK is pressed and null
 * otherwise, built either from scratch or seeded from existing entries. The constructor builds the
 * per-type panels up front: advanced and simple path, process and scheduled task, plus picklists
 * for IP, hostname and URL when the given entries hold more than one distinct value. updateGrid
 * then places the panel for the type chosen in mainTypeComboBox into the outer grid. Control
 * listeners copy input into typeToValueMap, keyed by WatchlistField, and run validate, which shows
 * errors and disables OK while any remain. The result converter passes only the chosen type's
 * fields to the entry builder, and the last chosen type is remembered per threat item type in
 * module preferences.
 */
package com.dorrolia.df.cybertriage.ui.widgets.watchlist;

import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.items.type.Action;
import com.dorrolia.df.cybertriage.core.items.type.FileCorrelatedThreat;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.WithActions;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.fx.event.ClearSelectionUIEvent;
import com.sun.javafx.scene.control.skin.resources.ControlResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.NamedArg;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.openide.util.NbPreferences;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog for modifying/creating a watchlist entry
 */
public class WatchlistDialog extends Dialog<WatchlistEntry> {

    /**
     * Logger for this class
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(WatchlistDialog.class);

    /**
     * Retrieves the user selections from last use.
     */
    private static final Preferences PREFERENCES = NbPreferences.forModule(WatchlistDialog.class);

    /**
     * Key to store the last used watchlist entry type.
     */
    private static final String WATCH_LIST_FORMAT = "watchlistype.%s";

    /**
     * Outer layout at a fixed 530 pixel width; updateGrid clears it and adds every row again each
     * time the entry type changes.
     */
    private final GridPane grid;
    /**
     * Type-specific panel currently shown; updateFieldGrid reassigns it to either a prebuilt grid
     * or a freshly built generic grid.
     */
    private GridPane fieldGrid; //Grid for individual watchlist entry entry

    final DialogPane dialogPane;

    /**
     * Holds the Global/Incident radio buttons and the incident combo; it is built once and added
     * again by each updateGrid rebuild.
     */
    final HBox scopeHBox = new HBox();
    private final Label topDescLabel;
    private final Label scopeLabel;
    private ComboBox<String> incidentComboBox;
    /**
     * Name of the incident passed to the constructor, or null; initializeScopeHBox uses it to
     * preselect that incident, otherwise the first one.
     */
    private String incidentStr; //Current incident name
    /**
     * isPresent is called on this without a null check, so callers must pass Optional.empty()
     * rather than null.
     */
    private Optional<ThreatItem> threatItem;

    // Advanced path components
    private GridPane pathGrid;
    private GridPane pathSimpleGrid;
    private ComboBox<String> filePathComboBox;
    private TextField completePathTextField;
    /**
     * These strings are both the items of filePathComboBox and the values saveFields compares
     * against, so editing one text changes both the display and the branch that runs.
     */
    private final String FULL_PATH = "Full path";
    private final String FILE_NAME_ONLY = "File name only";
    private TextField pathTextField;
    private TextField nameTextField;
    private TextField extTextField;
    private ComboBox<String> pathTypeComboBox;
    private ComboBox<String> nameTypeComboBox;
    private ComboBox<String> extTypeComboBox;
    private CheckBox pathTypeCheckBox;
    private CheckBox nameTypeCheckBox;
    private CheckBox extTypeCheckBox;
    /**
     * Match modes stored under PARENT_FOLDER_MATCH, FILENAME_MATCH and EXTENSION_MATCH; the mode
     * combos offer only BEGINS, CONTAINS and EXACT, and saveFields writes ANY when a part's check
     * box is cleared.
     */
    public final static String BEGINS = "Begins with";
    public final static String CONTAINS = "Contains";
    public final static String EXACT = "Exact match";
    public final static String ANY = "Any";

    /**
     * One radio pair belongs to the advanced grid and one to the simple grid, each pair in its own
     * toggle group; on a Badlist the selected pair decides PROGRAM_RUN.
     */
    private RadioButton excludeFilesYesButton;
    private RadioButton excludeFilesNoButton;
    private RadioButton excludeFilesYesButtonSimple;
    private RadioButton excludeFilesNoButtonSimple;
    private GridPane pathRadioGridSimple;
    private GridPane pathRadioGrid;

    private final Label label;
    private final Label typeLabel;
    /**
     * Not final because updateGrid replaces it with a new empty label on every rebuild.
     */
    private Label errorLabel;
    private final TextArea textArea;
    private final ComboBox<String> mainTypeComboBox;
    private final ComboBox<String> protocolComboBox;
    /**
     * Immutable copy of the entries being edited, or null; null or empty means a new entry is
     * being created from scratch.
     */
    private final List<WatchlistEntry> entries;

    private RadioButton globalButton;
    private RadioButton incidentButton;
    IncidentManager incidentManager;

    // Process Panel
    private GridPane processGrid;
    private Label processMainLabel;
    private Label processPathLabel;
    private TextField processPathField;
    private Label processParentLabel;
    private TextField processParentField;
    private RadioButton processParentMatchYesButton;
    private RadioButton processParentMatchNoButton;
    private GridPane processRadioGrid;
    private Label processUserLabel;
    private TextField processUserField;

    // IP Panel
    private boolean useIpList = false;
    /**
     * These flags, together with useIpList, are set by the constructor when the given entries hold
     * more than one distinct IP, hostname or URL, and make createGridForType return the picklist
     * grid for that type instead of the generic grid.
     */
    private boolean useHostnameList = false;
    private boolean useUrlList = false;
    private GridPane ipGrid;
    private GridPane hostGrid;
    private GridPane urlGrid;

    private ComboBox<String> ipComboBox;
    private ComboBox<String> hostComboBox;
    private ComboBox<String> urlComboBox;

    private Label ipLabel;
    private Label hostLabel;
    private Label urlLabel;

    // Scheduled Task Panel
    private boolean useTaskGrid = false;
    private GridPane taskGrid;
    private GridPane taskInnerGrid;

    private Label taskNameLabel;
    private ComboBox<String> taskComboBox;

    private Label taskNameDescLabel;
    private Label actionsLabel;

    private TableView<ActionTableEntry> actionTable;

    /**
     * Keys are "path args" strings shown in taskComboBox; two actions with the same path and
     * arguments produce the same key, so the later action is the one looked up.
     */
    private Map<String, Action> comboToAction;

    private List<Action> actions;
    /**
     * Display string of each entry type mapped to an entry of that type; when several entries
     * share a type, the last one in the list is kept.
     */
    private Map<String, WatchlistEntry> typeToEntryMap;

    /**
     * Working store of field values, written by every save method and by validate and read by
     * createWatchListEntryFromDialog; values persist across type switches, so switching back
     * restores what was typed.
     */
    private final Map<WatchlistEntry.WatchlistField, String> typeToValueMap;

    /**
     * Text fields of the generic panel mapped to the field each one edits; cleared whenever
     * createGridForType builds a new generic panel.
     */
    private final Map<TextField, WatchlistEntry.WatchlistField> textFieldToFieldMap;

    private final WatchlistEntry.WatchlistType watchlistType;

    /**
     * When false, the match-mode combos and the simple path controls are disabled, so path parts
     * keep their EXACT default.
     */
    private final boolean allowPartialMatches;

    /**
     * Creates a new dialog with the given type.
     *
     * @param watchlistType type of the watchlist the entry belongs to
     */
    public WatchlistDialog(
        @NamedArg("watchlistType") WatchlistEntry.WatchlistType watchlistType,
        @NamedArg("entries") List<WatchlistEntry> entries,
        Incident currentIncident,
        Optional<ThreatItem> threatItem) {
        // Delegates with partial matches allowed.
        this(watchlistType, entries, currentIncident, threatItem, true);
    }

    /**
     * Order matters in this body: incidentStr and incidentManager are set before
     * initializeScopeHBox reads them, and typeToEntryMap is filled before the panel initializers
     * look entries up in it.
     */
    public WatchlistDialog(
            @NamedArg("watchlistType") WatchlistEntry.WatchlistType watchlistType,
            @NamedArg("entries") List<WatchlistEntry> entries,
            Incident currentIncident,
            Optional<ThreatItem> threatItem,
            boolean allowPartialMatches
    ) {

        this.allowPartialMatches = allowPartialMatches;

        dialogPane = getDialogPane();

        this.watchlistType = watchlistType;
        this.threatItem = threatItem;

        grid = new GridPane();
        grid.setVgap(10);
        grid.setMaxWidth(530);
        grid.setMinWidth(530);
        grid.setAlignment(Pos.BASELINE_LEFT);

        // A null list stays null instead of becoming empty, and every later use checks for that.
        this.entries = entries != null ? List.copyOf(entries) : null;
        if (currentIncident != null) {
            this.incidentStr = currentIncident.getName();
        } else {
            this.incidentStr = null;
        }

        this.incidentManager = IncidentManager.getInstance();

        // Entries sharing a type overwrite each other, so with two PROCESS entries only the second
        // one seeds the process panel.
        typeToEntryMap = new HashMap<>();
        if (this.entries != null) {
            for (WatchlistEntry entry : this.entries) {
                typeToEntryMap.put(entry.getWatchlistEntryType().getDisplayString(), entry);
            }
        }

        //If a value is modified via text field, store value using this map so
        //all information for an entry can be created once user saves
        typeToValueMap = new HashMap<>();

        textFieldToFieldMap = new HashMap<>();

        // Must run after incidentStr and incidentManager are assigned, since it reads both when
        // filling the incident combo.
        initializeScopeHBox();
        GridPane.setColumnSpan(scopeHBox, GridPane.REMAINING);

        textArea = new TextArea();
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setWrapText(true);
        textArea.setPrefRowCount(5);

        GridPane.setHgrow(textArea, Priority.ALWAYS);
        GridPane.setFillWidth(textArea, Boolean.TRUE);

        label = createContentLabel(dialogPane.getContentText());
        label.setPrefWidth(Region.USE_COMPUTED_SIZE);
        label.textProperty().bind(dialogPane.contentTextProperty());

        topDescLabel = createContentLabel("Items that match these rules will be flagged as a threat. All matching is case insensitive.");
        topDescLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);

        typeLabel = createContentLabel("Choose type of entry:");
        typeLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);

        scopeLabel = createContentLabel("Choose the scope of the entry:");
        scopeLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);

        protocolComboBox = new ComboBox<>();
        protocolComboBox.setItems(FXCollections.observableArrayList((Arrays.asList("TCP", "UDP"))));
        protocolComboBox.getSelectionModel().selectFirst();
        // Seeds PROTOCOL_FIELD with the preselected TCP, because the listener added later fires
        // only on a change and an untouched combo would otherwise leave the field unset.
        saveProtocol();

        // When editing, the offered types are the distinct types of the given entries in
        // first-seen order; when creating, they are all watchlistable types for this watchlist.
        List<String> typeStrings = new ArrayList<>();

        // Handle the case that the user is editing several enties
        if (this.entries != null && !this.entries.isEmpty()) {
            for (WatchlistEntry entry : this.entries) {
                if (!typeStrings.contains(entry.getWatchlistEntryType().getDisplayString())) {
                    typeStrings.add(entry.getWatchlistEntryType().getDisplayString());
                }
            }

            // If several path entries have no realm, don't allow editing the file path
            if (this.entries.stream().filter(entry -> entry.getWatchlistEntryType() == WatchlistEntry.WatchlistEntryType.PATH && StringUtils.isBlank(entry.getRealm())).count() > 1) {
                // Example: two PATH entries with blank realms give a count of 2 > 1, so the path
                // type is not offered; a single such entry still allows it.
                typeStrings.remove(WatchlistEntry.WatchlistEntryType.PATH.getDisplayString());
            }

            // If several hash entries have no hash values, don't allow editing the file hash
            if (this.entries.stream().filter(entry -> entry.getWatchlistEntryType() == WatchlistEntry.WatchlistEntryType.HASH && (StringUtils.isBlank(entry.getMd5()) && StringUtils.isBlank(entry.getSha1()) && StringUtils.isBlank(entry.getSha256()))).count() > 1) {
                // Counts HASH entries whose MD5, SHA-1 and SHA-256 are all blank; more than one
                // such entry removes the hash type.
                typeStrings.remove(WatchlistEntry.WatchlistEntryType.HASH.getDisplayString());
            }

            // If the list containes multiple ips
            if (this.entries.stream().filter(entry -> entry.getWatchlistEntryType() == WatchlistEntry.WatchlistEntryType.IP).
                    map(entry -> entry.getIpAddress()).collect(Collectors.toSet()).size() > 1) {

                // Example: IP entries with addresses A, A, B collapse to a set of size 2, so a
                // picklist is built; A, A alone gives size 1 and no picklist.
                useIpList = true;
                initalizeIpGrid();
            }

            if (this.entries.stream().filter(entry -> entry.getWatchlistEntryType() == WatchlistEntry.WatchlistEntryType.HOSTNAME).
                    map(entry -> entry.getHostname()).collect(Collectors.toSet()).size() > 1) {

                useHostnameList = true;
                initalizeHostGrid();
            }

            if (this.entries.stream().filter(entry -> entry.getWatchlistEntryType() == WatchlistEntry.WatchlistEntryType.URL).
                map(entry -> entry.getURL()).collect(Collectors.toSet()).size() > 1) {

                useUrlList = true;
                initalizeUrlGrid();
            }

            if (typeToEntryMap.containsKey(WatchlistEntry.WatchlistEntryType.SCHEDULED_TASK.getDisplayString())) {
                // Lets createGridForType return the prebuilt task grid for the scheduled task type
                // instead of the generic one.
                useTaskGrid = true;
            }

            // Existing path entries are shown in the simple path panel; this changes nothing if
            // the PATH type was removed above.
            Collections.replaceAll(typeStrings, WatchlistEntry.WatchlistEntryType.PATH.getDisplayString(), WatchlistEntry.WatchlistEntryType.PATH_SIMPLE.getDisplayString());
        } else {

            // If nothing is selected just allow the user to be able to flag types that we support
            for (WatchlistEntry.WatchlistEntryType type : WatchlistEntry.WatchlistEntryType.getWatchlistableTypes(watchlistType)) {
                // UNKNOWN is skipped so it never appears as a choice.
                if (type != WatchlistEntry.WatchlistEntryType.UNKNOWN) {
                    typeStrings.add(type.getDisplayString());
                }
            }
        }

        mainTypeComboBox = new ComboBox<>();
        mainTypeComboBox.setItems(FXCollections.observableArrayList(typeStrings));

        // Builds the prebuilt panels before a type is selected and before updateGrid runs. Both
        // path initializers seed PATH_FIELD and PROGRAM_RUN under the same conditions, so the
        // simple grid, which runs second, writes the final values.
        initializeAdvancePathGrid();
        initializePathGrid();
        initializeProcessGrid();
        initializeTaskGrid();

        // If typeStrings is empty nothing is selected and the combo value stays null.
        mainTypeComboBox.getSelectionModel().selectFirst();

        //If threat items exists and preferences from last use are
        //still valid, switch to that value so it is selected by default
        if (threatItem.isPresent()) {

            // The key is WATCH_LIST_FORMAT filled with the threat item's type name; the stored
            // type is reselected only when it is still among the offered types, otherwise the
            // first type stays selected.
            String lastUsedType = PREFERENCES.get(String.format(WATCH_LIST_FORMAT, threatItem.get().getThreatItemType().getDisplayName()), "");
            if (typeStrings.contains(lastUsedType)) {
                mainTypeComboBox.getSelectionModel().select(lastUsedType);
            }
        }

        errorLabel = createContentLabel("");

        setTitle(ControlResources.getString("Dialog.confirm.title"));
        dialogPane.setHeaderText(ControlResources.getString("Dialog.confirm.header"));
        dialogPane.getStyleClass().add("text-input-dialog");
        // OK and CANCEL must exist before updateGrid, because validation and createGridForType
        // look up the OK button to disable or enable it.
        dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        updateGrid();

        //Update the entry type panel if the main combobox value has changed
        mainTypeComboBox.valueProperty().addListener(observable -> updateGrid());
        // These listeners are attached only after a type is selected and the panels are built, so
        // the initializers' own setText and setSelected calls do not reach saveFields, which calls
        // equals on the type combo's value.
        protocolComboBox.valueProperty().addListener(observable -> saveProtocol());

        // Handle advanced listeners
        pathTypeCheckBox.selectedProperty().addListener(observable -> saveFields());
        nameTypeCheckBox.selectedProperty().addListener(observable -> saveFields());
        extTypeCheckBox.selectedProperty().addListener(observable -> saveFields());

        // Handle simple listeners
        completePathTextField.textProperty().addListener(observable -> saveFields());
        filePathComboBox.valueProperty().addListener(observable -> saveFields());

        pathTextField.textProperty().addListener(observable -> saveFields());
        nameTextField.textProperty().addListener(observable -> saveFields());
        extTextField.textProperty().addListener(observable -> saveFields());

        excludeFilesYesButton.selectedProperty().addListener(observable -> saveFields());
        excludeFilesYesButtonSimple.selectedProperty().addListener(observable -> saveFields());

        pathTypeComboBox.valueProperty().addListener(observable -> saveFields());
        pathTypeComboBox.valueProperty().addListener(observable -> enableTextFields(pathTypeComboBox, pathTextField));
        nameTypeComboBox.valueProperty().addListener(observable -> saveFields());
        nameTypeComboBox.valueProperty().addListener(observable -> enableTextFields(nameTypeComboBox, nameTextField));
        extTypeComboBox.valueProperty().addListener(observable -> saveFields());
        extTypeComboBox.valueProperty().addListener(observable -> enableTextFields(extTypeComboBox, extTextField));

        setResizable(true);

        // Only an OK_DONE button builds an entry and posts a selection-clearing event; Cancel,
        // closing the window or a null button all give a null result.
        setResultConverter(dialogButton -> {
            ButtonBar.ButtonData data = dialogButton == null ? null : dialogButton.getButtonData();
            if (data == ButtonBar.ButtonData.OK_DONE) {
                WatchlistEntry entry = createWatchListEntryFromDialog();
                GlobalEventManager.getUIAsync().getEventBus().post(new ClearSelectionUIEvent(this));
                return entry;
            } else {
                return null;
            }
        });

    }

    /**
     * Builds the simple path panel: a mode combo choosing full path or file name only, one text
     * field and, on a Badlist, the run radio buttons.
     */
    private void initializePathGrid() {
        pathSimpleGrid = new GridPane();
        pathSimpleGrid.setHgap(10);
        pathSimpleGrid.setVgap(10);

        completePathTextField = new TextField();
        completePathTextField.setPromptText("Enter a full path (ex. /windows/system32/cmd.exe) ");
        completePathTextField.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(completePathTextField, Priority.ALWAYS);

        filePathComboBox = new ComboBox<>();
        filePathComboBox.setItems(FXCollections.observableArrayList(Arrays.asList(FULL_PATH, FILE_NAME_ONLY)));
        filePathComboBox.getSelectionModel().select(FULL_PATH);
        // Only the prompt text changes here; the stored pattern is rebuilt by the separate
        // saveFields listener the constructor adds.
        filePathComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.equals(FULL_PATH)) {
                completePathTextField.setPromptText("Enter a full path (ex. /windows/system32/cmd.exe)");
            } else {
                completePathTextField.setPromptText("Enter file name only");
            }
        });

        pathSimpleGrid.add(filePathComboBox, 0, 0);
        pathSimpleGrid.add(completePathTextField, 1, 0);

        final ToggleGroup pathGroup = new ToggleGroup();
        excludeFilesYesButtonSimple = new RadioButton("Flag only if path is used (such as in a startup program)");
        excludeFilesYesButtonSimple.setToggleGroup(pathGroup);

        excludeFilesNoButtonSimple = new RadioButton("Flag if path is used or a file exists at that path");
        excludeFilesNoButtonSimple.setToggleGroup(pathGroup);

        //If the threat item was run, default to flagging only when the path is used
        if (threatItem.isPresent()
                && threatItem.get() instanceof FileCorrelatedThreat
                && ((FileCorrelatedThreat) threatItem.get()).isRun()) {
            // A file threat that was run defaults to flagging only when the path is used; all
            // other threats default to flagging on use or on existence.
            excludeFilesYesButtonSimple.setSelected(true);
        } else {
            excludeFilesNoButtonSimple.setSelected(true);
        }

        pathRadioGridSimple = new GridPane();
        pathRadioGridSimple.setVgap(10);
        pathRadioGridSimple.add(excludeFilesYesButtonSimple, 0, 0);
        pathRadioGridSimple.add(excludeFilesNoButtonSimple, 0, 1);

        // Only Badlist dialogs show the run choice and seed PROGRAM_RUN, so other watchlists never
        // carry a value from these buttons.
        if (watchlistType.equals(WatchlistEntry.WatchlistType.Badlist)) {
            pathSimpleGrid.add(pathRadioGridSimple, 0, 4, 2, 1);
            typeToValueMap.put(WatchlistEntry.WatchlistField.PROGRAM_RUN, Boolean.toString(excludeFilesYesButtonSimple.isSelected()));
        }

        // With partial matches off, the whole simple panel is read-only and its seeded value
        // cannot be edited.
        if (!allowPartialMatches) {
            filePathComboBox.setDisable(true);
            completePathTextField.setDisable(true);
        }

        //If path entry exists display value and strip out regex formatting
        if (typeToEntryMap.containsKey(WatchlistEntry.WatchlistEntryType.PATH.getDisplayString())) {
            WatchlistEntry pathEntry = typeToEntryMap.get(WatchlistEntry.WatchlistEntryType.PATH.getDisplayString());

            // Example: a stored substring "\Q/windows/cmd.exe\E" loses both markers and shows
            // "/windows/cmd.exe", and PATH_FIELD gets Pattern.quote of that text, which is the
            // quoted form again; other regex syntax in the substring is left as it is.
            String fullPath = pathEntry.getPathSubstring();
            fullPath = fullPath.replaceAll("\\\\Q", "");
            fullPath = fullPath.replaceAll("\\\\E", "");

            typeToValueMap.put(WatchlistEntry.WatchlistField.PATH_FIELD, Pattern.quote(fullPath));

            completePathTextField.setText(fullPath);
        }

    }

    /**
     * Builds the advanced path panel with parent path, file name and extension rows, each having
     * an enabling check box, a text field and a match-mode combo preset to EXACT.
     */
    private void initializeAdvancePathGrid() {
        pathGrid = new GridPane();
        pathGrid.setHgap(10);
        pathGrid.setVgap(10);

        pathTextField = new TextField();
        pathTextField.setPromptText("Parent path (ex: /windows/system32)");
        pathTextField.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(pathTextField, Priority.ALWAYS);

        pathTypeCheckBox = new CheckBox();
        pathTypeComboBox = new ComboBox<>();
        pathTypeComboBox.setItems(FXCollections.observableArrayList(Arrays.asList(BEGINS, CONTAINS, EXACT)));
        pathTypeComboBox.getSelectionModel().select(EXACT);

        nameTextField = new TextField();
        nameTextField.setPromptText("File name");
        nameTypeCheckBox = new CheckBox();
        nameTypeComboBox = new ComboBox<>();
        nameTypeComboBox.setItems(FXCollections.observableArrayList(Arrays.asList(BEGINS, CONTAINS, EXACT)));
        nameTypeComboBox.getSelectionModel().select(EXACT);

        extTextField = new TextField();
        extTextField.setPromptText("Extension");
        extTypeCheckBox = new CheckBox();
        extTypeComboBox = new ComboBox<>();
        extTypeComboBox.setItems(FXCollections.observableArrayList(Arrays.asList(BEGINS, CONTAINS, EXACT)));
        extTypeComboBox.getSelectionModel().select(EXACT);

        if (!allowPartialMatches) {
            pathTypeComboBox.setDisable(true);
            nameTypeComboBox.setDisable(true);
            extTypeComboBox.setDisable(true);
        }

        // Listeners go on before the setSelected calls below, so those calls run enableOptions and
        // set the enabled state of each row.
        pathTypeCheckBox.selectedProperty().addListener(observable -> enableOptions(pathTypeCheckBox, pathTypeComboBox, pathTextField));
        nameTypeCheckBox.selectedProperty().addListener(observable -> enableOptions(nameTypeCheckBox, nameTypeComboBox, nameTextField));
        extTypeCheckBox.selectedProperty().addListener(observable -> enableOptions(extTypeCheckBox, extTypeComboBox, extTextField));

        // Check boxes start unchecked, so setting them true fires a change. With partial matches
        // allowed they are then cleared again, leaving every part unchecked (stored as ANY) with
        // its controls disabled; otherwise all parts stay checked with editable text and locked
        // EXACT combos.
        pathTypeCheckBox.setSelected(true);
        nameTypeCheckBox.setSelected(true);
        extTypeCheckBox.setSelected(true);

        if (allowPartialMatches) {
            pathTypeCheckBox.setSelected(false);
            nameTypeCheckBox.setSelected(false);
            extTypeCheckBox.setSelected(false);
        }

        final ToggleGroup pathGroup = new ToggleGroup();
        excludeFilesYesButton = new RadioButton("Flag only if path is used (such as in a startup program)");
        excludeFilesYesButton.setToggleGroup(pathGroup);

        excludeFilesNoButton = new RadioButton("Flag if path is used or a file exists at that path");
        excludeFilesNoButton.setToggleGroup(pathGroup);

        //If the threat item was run, default to flagging only when the path is used
        if (threatItem.isPresent()
                && threatItem.get() instanceof FileCorrelatedThreat
                && ((FileCorrelatedThreat) threatItem.get()).isRun()) {
            // Same run-based default as the simple panel, kept in a separate toggle group.
            excludeFilesYesButton.setSelected(true);
        } else {
            excludeFilesNoButton.setSelected(true);
        }

        pathRadioGrid = new GridPane();
        pathRadioGrid.setVgap(10);
        pathRadioGrid.add(excludeFilesYesButton, 0, 0);
        pathRadioGrid.add(excludeFilesNoButton, 0, 1);

        pathGrid.add(createContentLabel("Parent Path:"), 1, 1);
        pathGrid.add(pathTextField, 2, 1);
        pathGrid.add(pathTypeComboBox, 3, 1);
        pathGrid.add(pathTypeCheckBox, 0, 1);

        pathGrid.add(createContentLabel("File Name:"), 1, 2);
        pathGrid.add(nameTextField, 2, 2);
        pathGrid.add(nameTypeComboBox, 3, 2);
        pathGrid.add(nameTypeCheckBox, 0, 2);

        pathGrid.add(createContentLabel("Extension:"), 1, 3);
        pathGrid.add(extTextField, 2, 3);
        pathGrid.add(extTypeComboBox, 3, 3);
        pathGrid.add(extTypeCheckBox, 0, 3);

        // The advanced run radios span three columns under the rows and, as in the simple panel,
        // only on a Badlist.
        if (watchlistType.equals(WatchlistEntry.WatchlistType.Badlist)) {
            pathGrid.add(pathRadioGrid, 0, 4, 3, 1);
            typeToValueMap.put(WatchlistEntry.WatchlistField.PROGRAM_RUN, Boolean.toString(excludeFilesYesButton.isSelected()));
        }

        //If path entry exists display value and strip out regex formatting
        if (typeToEntryMap.containsKey(WatchlistEntry.WatchlistEntryType.PATH.getDisplayString())) {
            WatchlistEntry pathEntry = typeToEntryMap.get(WatchlistEntry.WatchlistEntryType.PATH.getDisplayString());

            // The same marker stripping as the simple panel; the text is then split on its last
            // slash and last dot to fill the three rows.
            String fullPath = pathEntry.getPathSubstring();
            fullPath = fullPath.replaceAll("\\\\Q", "");
            fullPath = fullPath.replaceAll("\\\\E", "");

            typeToValueMap.put(WatchlistEntry.WatchlistField.PATH_FIELD, Pattern.quote(fullPath));

            // Example: "/windows/system32/cmd.exe" splits into path "/windows/system32" and
            // remainder "/cmd.exe", and the leading slash is dropped to leave "cmd.exe"; text with
            // no slash gives an empty path.
            String path;
            if (fullPath.contains("/")) {
                path = fullPath.substring(0, fullPath.lastIndexOf("/"));
                fullPath = fullPath.substring(fullPath.lastIndexOf("/"));
                if (fullPath.length() > 1) {
                    fullPath = fullPath.substring(1);
                }
            } else {
                path = "";
            }

            // Splitting on the last dot makes "archive.tar.gz" yield name "archive.tar" and
            // extension "gz"; a name without a dot gets an empty extension.
            String fileName;
            String ext;
            if (fullPath.contains(".")) {
                fileName = fullPath.substring(0, fullPath.lastIndexOf("."));
                ext = fullPath.substring(fullPath.lastIndexOf("."));
                if (ext.length() > 1) {
                    ext = ext.substring(1);
                }
            } else {
                fileName = fullPath;
                ext = "";
            }

            pathTextField.setText(path);
            nameTextField.setText(fileName);
            extTextField.setText(ext);
        }

    }

    /**
     * taskGrid is always created, but it stays empty if no scheduled task entry was given or the
     * threat item supplies no actions; in those cases taskComboBox and actionTable remain null.
     */
    private void initializeTaskGrid() {

        taskGrid = new GridPane();
        taskGrid.setHgap(10);
        taskGrid.setVgap(10);

        GridPane.setHgrow(taskGrid, Priority.ALWAYS);

        // Mirrors useTaskGrid, which is true only when such an entry exists.
        if (!typeToEntryMap.containsKey(WatchlistEntry.WatchlistEntryType.SCHEDULED_TASK.getDisplayString())) {
            //Scheduled tasks doesn't have any relevant items, so don't
            //initialize the UI components
            return;
        }

        List<WatchlistEntry> taskEntries = new ArrayList<>();
        if (entries != null) {
            entries.stream().filter(entry -> entry.getWatchlistEntryType().equals(WatchlistEntry.WatchlistEntryType.SCHEDULED_TASK))
                    .forEach(entry -> taskEntries.add(entry));
        }

        if (taskEntries.isEmpty()) {
            return;
        }

        taskInnerGrid = new GridPane();
        taskInnerGrid.setVgap(5);

        GridPane.setHgrow(taskInnerGrid, Priority.ALWAYS);

        ColumnConstraints col1 = new ColumnConstraints();
        col1.setMinWidth(75);
        taskInnerGrid.getColumnConstraints().add(col1);

        taskNameDescLabel = createContentLabel("Task name:    ");
        taskNameDescLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);

        // Only the first task entry's name is used; long names are shortened for display, while
        // the tooltip and TASK_NAME_FIELD keep the full name.
        taskNameLabel = createContentLabel(taskEntries.get(0).getTaskName(), true);
        taskNameLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);

        taskNameLabel.setTooltip(new Tooltip(taskEntries.get(0).getTaskName()));
        typeToValueMap.put(WatchlistEntry.WatchlistField.TASK_NAME_FIELD, taskEntries.get(0).getTaskName());

        taskInnerGrid.add(taskNameDescLabel, 0, 0);
        taskInnerGrid.add(taskNameLabel, 1, 0);

        //Fill in actions combo box
        actions = new ArrayList<>();
        // Actions come from the threat item only when it implements WithActions and actually has
        // actions; otherwise the list stays empty and the method returns below.
        if (threatItem.isPresent() && threatItem.get() instanceof WithActions && ((WithActions) threatItem.get()).getActions().isPresent()) {
            actions = ((WithActions) threatItem.get()).getActions().get();
        }

        if (actions.isEmpty()) {
            //If no actions exist then it doesn't make sense to
            //display this UI for tasks
            return;
        }

        comboToAction = new HashMap<>();

        List<String> actionComboList = new ArrayList<>();
        for (Action action : actions) {

            //Used to store combo items and map it back to the associate action
            String comboStr = action.getPath()
                    + " "
                    + (action.getArguments().isPresent() ? action.getArguments().get() : "");

            // Example: an action with path "run.exe" and no arguments becomes the key "run.exe "
            // with a trailing space, since the separator is always added.
            comboToAction.put(comboStr, action);
            actionComboList.add(comboStr);
        }

        //Generate action table components
        taskComboBox = new ComboBox<>();
        // The first action is preselected; in a Badlist it is saved immediately below.
        taskComboBox.setMaxWidth(410);
        taskComboBox.setItems(FXCollections.observableArrayList(actionComboList));
        taskComboBox.getSelectionModel().selectFirst();

        taskComboBox.valueProperty().addListener(observable -> updateAndSaveTask());

        actionsLabel = createContentLabel("Actions:");
        actionsLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);

        taskInnerGrid.add(actionsLabel, 0, 1);
        taskInnerGrid.add(taskComboBox, 1, 1);

        List<ActionTableEntry> tableEntries = new ArrayList<>();
        actions.stream().forEach(action -> tableEntries.add(new ActionTableEntry(action)));

        actionTable = new TableView<>();
        actionTable.setEditable(false);

        GridPane.setHgrow(actionTable, Priority.ALWAYS);

        TableColumn<ActionTableEntry, String> pathCol = new TableColumn<>("Path");
        pathCol.setCellValueFactory(new PropertyValueFactory<>("path"));
        // The path and args columns take 70% and 29.5% of the table width through property
        // bindings, so they follow resizing.
        pathCol.prefWidthProperty().bind(actionTable.widthProperty().multiply(0.7));

        TableColumn<ActionTableEntry, String> argsCol = new TableColumn<>("Args");
        argsCol.setCellValueFactory(new PropertyValueFactory<>("args"));
        argsCol.prefWidthProperty().bind(actionTable.widthProperty().multiply(0.295));

        actionTable.getColumns().add(pathCol);
        actionTable.getColumns().add(argsCol);

        actionTable.setPrefHeight(100);
        actionTable.setPrefWidth(Region.USE_COMPUTED_SIZE);

        //Remove any selection when a row is clicked
        actionTable.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
            // Clearing is deferred to a later pulse so it runs after the current selection change
            // has finished notifying listeners, which keeps rows from appearing selected.
            Platform.runLater(() -> actionTable.getSelectionModel().clearSelection());
        });

        actionTable.setItems(FXCollections.observableArrayList(tableEntries));

        // A Badlist takes task path and arguments from the selected action and also cuts the table
        // down to that action; other lists copy them from the first task entry and show every
        // action.
        if (watchlistType.equals(WatchlistEntry.WatchlistType.Badlist)) {
            updateAndSaveTask();
        } else {
            typeToValueMap.put(WatchlistEntry.WatchlistField.TASK_PATH_FIELD, taskEntries.get(0).getTaskPath());
            typeToValueMap.put(WatchlistEntry.WatchlistField.ARGS_FIELD, taskEntries.get(0).getArgs());
        }

        int index = 0;
        taskGrid.add(taskInnerGrid, 0, index++);
        taskGrid.add(actionTable, 0, index++);
    }

    /**
     * The text field follows only the check box, while the combo also stays locked whenever
     * partial matches are not allowed.
     */
    private void enableOptions(CheckBox checkBox, ComboBox<String> comboBox, TextField textField) {
        comboBox.setDisable(!checkBox.isSelected() || !allowPartialMatches);
        textField.setDisable(!checkBox.isSelected());
    }

    /**
     * Builds the process panel with process path, optional parent path and user fields, plus a
     * parent-match radio row that only a Badlist gets both options for.
     */
    private void initializeProcessGrid() {
        processGrid = new GridPane();
        processGrid.setHgap(10);
        processGrid.setVgap(10);

        processMainLabel = createContentLabel("For process and parent paths enter either a full or partial path");
        processMainLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);

        processPathLabel = createContentLabel("Process Path:");
        processPathLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);

        processPathField = new TextField();
        processPathField.setEditable(true);
        processPathField.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(processPathField, Priority.ALWAYS);

        processParentLabel = createContentLabel("Parent Path:");
        processParentLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);

        processParentField = new TextField();
        processParentField.setEditable(true);
        processParentField.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(processParentField, Priority.ALWAYS);
        processParentField.setPromptText("(Optional)");

        // Keeps the match radios disabled while the parent field is empty.
        processParentField.textProperty().addListener(observable -> enableProcessRadioButtons());

        final ToggleGroup processGroup = new ToggleGroup();
        processParentMatchYesButton = new RadioButton("Flag if parent matches");
        processParentMatchYesButton.setToggleGroup(processGroup);
        processParentMatchYesButton.setSelected(true);

        processParentMatchNoButton = new RadioButton("Flag if parent does not match");
        processParentMatchNoButton.setToggleGroup(processGroup);

        processRadioGrid = new GridPane();
        processRadioGrid.setHgap(10);
        processRadioGrid.add(processParentMatchYesButton, 0, 0);

        // Other watchlist types show only the preselected "matches" option, so MATCH_PATH_FIELD is
        // always "true" for them.
        if (watchlistType == WatchlistEntry.WatchlistType.Badlist) {
            processRadioGrid.add(processParentMatchNoButton, 1, 0);
        }

        // Sets the initial disabled state, since the parent field starts empty and the listener
        // fires only on changes.
        enableProcessRadioButtons();

        processUserLabel = createContentLabel("User:");
        processUserLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);

        processUserField = new TextField();
        processUserField.setEditable(true);
        processUserField.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(processUserField, Priority.ALWAYS);
        processUserField.setPromptText("(Optional)");

        processGrid.add(processMainLabel, 1, 0);

        processGrid.add(processPathLabel, 0, 1);
        processGrid.add(processPathField, 1, 1);

        processGrid.add(processParentLabel, 0, 2);
        processGrid.add(processParentField, 1, 2);

        processGrid.add(processRadioGrid, 1, 3);

        processGrid.add(processUserLabel, 0, 4);
        processGrid.add(processUserField, 1, 4);

        // Seeds fields and map from an existing process entry; an existing parent is always
        // treated as a "matches" rule, which agrees with the default radio.
        if (typeToEntryMap.containsKey(WatchlistEntry.WatchlistEntryType.PROCESS.getDisplayString())) {
            WatchlistEntry processEntry = typeToEntryMap.get(WatchlistEntry.WatchlistEntryType.PROCESS.getDisplayString());

            if (processEntry.getProcessName() != null) {
                processPathField.setText(processEntry.getProcessName());
                typeToValueMap.put(WatchlistEntry.WatchlistField.PROCESS_NAME_FIELD, processEntry.getProcessName());
            }

            if (processEntry.getParentProcess() != null) {
                processParentField.setText(processEntry.getParentProcess());
                typeToValueMap.put(WatchlistEntry.WatchlistField.PARENT_FIELD, processEntry.getParentProcess());

                typeToValueMap.put(WatchlistEntry.WatchlistField.MATCH_PATH_FIELD, "true");
            }

            if (processEntry.getUser() != null) {
                processUserField.setText(processEntry.getUser());
                typeToValueMap.put(WatchlistEntry.WatchlistField.USER_FIELD, processEntry.getUser());
            }
        }

        // Attached after seeding so the setText calls above do not trigger saveProcess; each later
        // edit rewrites all four process values and revalidates.
        processPathField.textProperty().addListener(observable -> saveProcess());
        processParentField.textProperty().addListener(observable -> saveProcess());
        processUserField.textProperty().addListener(observable -> saveProcess());

        processParentMatchYesButton.selectedProperty().addListener(observable -> saveProcess());

    }

    /**
     * Both radios are disabled together when the parent field is empty and enabled once it has
     * text.
     */
    private void enableProcessRadioButtons() {
        processParentMatchYesButton.setDisable(processParentField.getText().isEmpty());
        processParentMatchNoButton.setDisable(processParentField.getText().isEmpty());
    }

    private void initalizeIpGrid() {

        ipGrid = new GridPane();
        ipGrid.setHgap(10);
        ipGrid.setVgap(10);

        // Distinct addresses come from a set, so the combo's order is not tied to the entries'
        // order.
        Set<String> ips = entries.stream().filter(entry -> entry.getWatchlistEntryType() == WatchlistEntry.WatchlistEntryType.IP)
                .map(entry -> entry.getIpAddress()).collect(Collectors.toSet());
        ipComboBox = new ComboBox<>();
        ipComboBox.setItems(FXCollections.observableArrayList(new ArrayList(ips)));
        ipComboBox.getSelectionModel().selectFirst();

        ipLabel = createContentLabel("IP Address:");
        ipLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);
        ipGrid.add(ipLabel, 0, 0);
        ipGrid.add(ipComboBox, 1, 0);

        // Saves the preselected address at once, so IP_FIELD is set even if the user never changes
        // the combo.
        saveIP();

        ipComboBox.valueProperty().addListener(observable -> saveIP());
    }

    /**
     * Same structure as the IP picklist, for hostnames and HOSTNAME_FIELD.
     */
    private void initalizeHostGrid() {

        hostGrid = new GridPane();
        hostGrid.setHgap(10);
        hostGrid.setVgap(10);

        Set<String> hosts = entries.stream().filter(entry -> entry.getWatchlistEntryType() == WatchlistEntry.WatchlistEntryType.HOSTNAME)
                .map(entry -> entry.getHostname()).collect(Collectors.toSet());
        hostComboBox = new ComboBox<>();
        hostComboBox.setItems(FXCollections.observableArrayList(new ArrayList(hosts)));
        hostComboBox.getSelectionModel().selectFirst();

        hostLabel = createContentLabel("Hostname:");
        hostLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);
        hostGrid.add(hostLabel, 0, 0);
        hostGrid.add(hostComboBox, 1, 0);

        saveHostname();

        hostComboBox.valueProperty().addListener(observable -> saveHostname());
    }

    /**
     * Same structure as the IP picklist, for URLs and the URL field.
     */
    private void initalizeUrlGrid() {

        urlGrid = new GridPane();
        urlGrid.setHgap(10);
        urlGrid.setVgap(10);

        Set<String> urls = entries.stream().filter(entry -> entry.getWatchlistEntryType() == WatchlistEntry.WatchlistEntryType.URL)
            .map(entry -> entry.getURL()).collect(Collectors.toSet());
        urlComboBox = new ComboBox<>();
        urlComboBox.setItems(FXCollections.observableArrayList(new ArrayList(urls)));
        urlComboBox.getSelectionModel().selectFirst();

        urlLabel = createContentLabel("URL:");
        urlLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);
        urlGrid.add(urlLabel, 0, 0);
        urlGrid.add(urlComboBox, 1, 0);

        saveURL();

        urlComboBox.valueProperty().addListener(observable -> saveURL());
    }

    /**
     * Disables the text field whenever the combo shows ANY.
     */
    private void enableTextFields(ComboBox<String> comboBox, TextField textField) {
        textField.setDisable(comboBox.getSelectionModel().getSelectedItem().equals(WatchlistDialog.ANY));
    }

    private WatchlistEntry createWatchListEntryFromDialog() {

        // The type comes from the combo's display string, so a PATH_SIMPLE selection yields
        // PATH_SIMPLE here.
        WatchlistEntry.WatchlistEntryType type = WatchlistEntry.WatchlistEntryType.displayStringToEnum(mainTypeComboBox.getValue());
        String comment = textArea.getText();

        // An incident name is recorded only under Incident scope; Global leaves it null.
        String newIncidentStr = null;
        if (incidentButton.isSelected()) {
            newIncidentStr = incidentComboBox.getValue();
        }

        // Copies only the fields the chosen type declares, so values left from other types are not
        // passed on; a declared field never set maps to null.
        Map<WatchlistEntry.WatchlistField, String> tempMap = new HashMap<>();
        for (WatchlistEntry.WatchlistField field : type.getFields()) {
            tempMap.put(field, typeToValueMap.get(field));
        }

        WatchlistEntry newEntry = new WatchlistEntry.Builder().
                buildSingleEntry(watchlistType, type, tempMap, null, newIncidentStr, comment, WatchlistEntry.WatchlistState.USER_ENTERED);

        return newEntry;
    }

    /**
     * Rebuilds fieldGrid from the current combo value; updateGrid calls this on every type change.
     */
    private void updateFieldGrid() {
        fieldGrid = createGridForType(WatchlistEntry.WatchlistEntryType.displayStringToEnum(mainTypeComboBox.getValue()));
    }

    /**
     * The incident combo is enabled exactly while the Incident radio is selected.
     */
    private void updateIncidentComboBox() {
        if (incidentButton.isSelected()) {
            incidentComboBox.setDisable(false);
        } else {
            incidentComboBox.setDisable(true);
        }
    }

    /**
     * Builds the scope row with Global selected by default; the incident combo is filled from
     * cached incident names and starts disabled.
     */
    private void initializeScopeHBox() {

        scopeHBox.setAlignment(Pos.CENTER_LEFT);

        final ToggleGroup scopeGroup = new ToggleGroup();
        globalButton = new RadioButton("Global");
        globalButton.setToggleGroup(scopeGroup);
        globalButton.setSelected(true);

        globalButton.setPadding(new Insets(0, 0, 0, 20));

        incidentButton = new RadioButton("Incident");
        incidentButton.setToggleGroup(scopeGroup);

        incidentButton.setPadding(new Insets(0, 10, 0, 20));

        incidentButton.selectedProperty().addListener(observable -> updateIncidentComboBox());

        incidentComboBox = new ComboBox<>();
        incidentComboBox.setPrefWidth(150);

        List<String> incidentsList = new ArrayList<>();

        // On lookup failure the error is logged and the list keeps whatever was added so far,
        // which may be nothing.
        try {
            incidentsList.addAll(CachedIncidents.get().getAllIncidentNames());
            this.incidentManager.listIncidents().stream().
                    map(i -> i.getName()).collect(Collectors.toList());
        } catch (AppException ex) {
            LOGGER.error("Error looking up incidents", ex);
        }
        // With no incidents the Incident radio is disabled.
        if (!incidentsList.isEmpty()) {
            incidentComboBox.getItems().setAll(incidentsList);
            if (incidentStr != null) {
                incidentComboBox.getSelectionModel().select(incidentStr);
            } else {
                incidentComboBox.getSelectionModel().selectFirst();
            }

        } else {
            incidentButton.setDisable(true);
        }
        incidentComboBox.setDisable(true);

        scopeHBox.getChildren().add(globalButton);
        scopeHBox.getChildren().add(incidentButton);
        scopeHBox.getChildren().add(incidentComboBox);

    }

    /**
     * Prebuilt grids are returned for path, simple path and process, and for scheduled task, IP,
     * hostname and URL only when their flag is set; each runs validation first if its key field
     * already has a value. Any other type gets a new generic grid with editable text fields when
     * no entry of that type was given, or read-only labels of the existing values when one was.
     */
    private GridPane createGridForType(WatchlistEntry.WatchlistEntryType type) {
        WatchlistEntry entry = null;
        if (typeToEntryMap.containsKey(type.getDisplayString())) {
            entry = typeToEntryMap.get(type.getDisplayString());
        }

        // The existing entry is looked up only for the generic grid built below.
        if (type == WatchlistEntry.WatchlistEntryType.PATH) {
            if (typeToValueMap.containsKey(WatchlistEntry.WatchlistField.PATH_FIELD)) {
                validateAndDisplayErrors();
            }
            return pathGrid;
        } else if (type == WatchlistEntry.WatchlistEntryType.PATH_SIMPLE) {
            if (typeToValueMap.containsKey(WatchlistEntry.WatchlistField.PATH_FIELD)) {
                validateAndDisplayErrors();
            }
            return pathSimpleGrid;
        } else if (type == WatchlistEntry.WatchlistEntryType.SCHEDULED_TASK && useTaskGrid) {
            if (typeToValueMap.containsKey(WatchlistEntry.WatchlistField.TASK_NAME_FIELD)) {
                validateAndDisplayErrors();
            }
            return taskGrid;
        } else if (type == WatchlistEntry.WatchlistEntryType.PROCESS) {
            if (typeToValueMap.containsKey(WatchlistEntry.WatchlistField.PROCESS_NAME_FIELD)) {
                validateAndDisplayErrors();
            }
            return processGrid;
        } else if (type == WatchlistEntry.WatchlistEntryType.IP && useIpList) {
            if (typeToValueMap.containsKey(WatchlistEntry.WatchlistField.IP_FIELD)) {
                validateAndDisplayErrors();
            }
            return ipGrid;
        } else if (type == WatchlistEntry.WatchlistEntryType.HOSTNAME && useHostnameList) {
            if (typeToValueMap.containsKey(WatchlistEntry.WatchlistField.HOSTNAME_FIELD)) {
                validateAndDisplayErrors();
            }
            return hostGrid;
        }
        else if (type == WatchlistEntry.WatchlistEntryType.URL && useUrlList) {
            if (typeToValueMap.containsKey(WatchlistEntry.WatchlistField.URL)) {
                validateAndDisplayErrors();
            }
            return urlGrid;
        }

        // Clearing drops the previous generic panel's fields, so saveFields and validate no longer
        // read controls that are off screen.
        textFieldToFieldMap.clear();
        GridPane tempGrid = new GridPane();
        tempGrid.setHgap(10);
        tempGrid.setVgap(5);

        // rowIndex advances only when a value control is added, so each field label shares a row
        // with its control.
        int rowIndex = 0;
        for (WatchlistEntry.WatchlistField field : type.getFields()) {
            Label desc = createContentLabel(field.toString() + ":");
            tempGrid.add(desc, 0, rowIndex);

            //If we don't have an entry, then we are creating a new one
            if (entry == null) {
                // The shared protocol combo is reused, so its value and PROTOCOL_FIELD carry over
                // across rebuilds.
                if (field == WatchlistEntry.WatchlistField.PROTOCOL_FIELD) {
                    tempGrid.add(protocolComboBox, 1, rowIndex++);
                } else {
                    TextField text = new TextField();
                    text.setEditable(true);
                    text.setMaxWidth(Double.MAX_VALUE);
                    GridPane.setHgrow(text, Priority.ALWAYS);
                    tempGrid.add(text, 1, rowIndex++);

                    textFieldToFieldMap.put(text, field);

                    // Restores any value typed earlier for this field under another type and
                    // revalidates it at once; unseen fields start empty.
                    if (typeToValueMap.containsKey(field)) {
                        text.setText(typeToValueMap.get(field));
                        validateAndDisplayErrors();

                    } else {
                        text.setText("");
                    }

                    // Every keystroke copies all generic fields into the map and revalidates.
                    text.textProperty().addListener(observable -> saveFields());
                }

                //If we have an entry, edits are currently not supported so just display the value overview information for this
            } else {

                // Existing entries are shown read-only; for a PORT entry the quote markers are
                // removed from its path for display.
                String labelText = entry.getValueInField(field);

                if (type == WatchlistEntry.WatchlistEntryType.PORT && field == WatchlistEntry.WatchlistField.PATH_FIELD) {
                    labelText = labelText.replaceAll("\\\\Q", "");
                    labelText = labelText.replaceAll("\\\\E", "");
                }

                // Example: a 100 character value shows characters 0 to 19, then "...", then
                // characters 55 to 99, 68 characters in all; values of 70 or fewer show in full.
                if (labelText.length() > 70) {
                    labelText = labelText.substring(0, 20) + "..." + labelText.substring(labelText.length() - 45);
                }
                Label tempLabel = createContentLabel(labelText);
                tempLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);

                tempGrid.add(tempLabel, 1, rowIndex++);

                //Save off value to map
                typeToValueMap.put(field, entry.getValueInField(field));

                // The untruncated value is saved above, and OK is enabled directly without running
                // validation.
                dialogPane.lookupButton(ButtonType.OK).setDisable(false);
            }

        }

        //Cannot create tasks when multiple entries are selected
        if (type.equals(WatchlistEntry.WatchlistEntryType.SCHEDULED_TASK) && entry == null) {
            // This is reached only when the task grid is not in use, which means no task entry was
            // given and entry is null, so the note is always added then.
            Label tempLabel = createContentLabel("Multiple action task entry is not currently supported");
            tempGrid.add(tempLabel, 1, rowIndex++);
        }

        return tempGrid;
    }

    /**
     * Copies the active panel's input into typeToValueMap, picking the branch from the selected
     * type, then revalidates. The advanced path branch stores each part's mode and text, using ANY
     * and "" for unchecked parts, and builds PATH_FIELD either as one quoted literal or as a
     * composed regex.
     */
    private void saveFields() {
        if (mainTypeComboBox.getValue().equals(WatchlistEntry.WatchlistEntryType.PATH.getDisplayString())) {
            String pathPatternType = pathTypeCheckBox.isSelected() ? pathTypeComboBox.getSelectionModel().getSelectedItem() : ANY;
            String namePatternType = nameTypeCheckBox.isSelected() ? nameTypeComboBox.getSelectionModel().getSelectedItem() : ANY;
            String extPatternType = extTypeCheckBox.isSelected() ? extTypeComboBox.getSelectionModel().getSelectedItem() : ANY;

            String pathText = pathTypeCheckBox.isSelected() ? pathTextField.getText() : "";
            String fileText = nameTypeCheckBox.isSelected() ? nameTextField.getText() : "";
            String extText = extTypeCheckBox.isSelected() ? extTextField.getText() : "";

            typeToValueMap.put(WatchlistEntry.WatchlistField.PARENT_FOLDER_MATCH, pathPatternType);
            typeToValueMap.put(WatchlistEntry.WatchlistField.FILENAME_MATCH, namePatternType);
            typeToValueMap.put(WatchlistEntry.WatchlistField.EXTENSION_MATCH, extPatternType);

            typeToValueMap.put(WatchlistEntry.WatchlistField.PARENT_FOLDER, pathText);
            typeToValueMap.put(WatchlistEntry.WatchlistField.FILENAME, fileText);
            typeToValueMap.put(WatchlistEntry.WatchlistField.EXTENSION, extText);

            // Example: parent "/windows/system32", name "cmd" and extension "exe", all EXACT, give
            // "/windows/system32/cmd.exe", stored as the quoted literal
            // "\Q/windows/system32/cmd.exe\E".
            if (pathPatternType.equals(EXACT) && namePatternType.equals(EXACT) && extPatternType.equals(EXACT)) {

                String fullPath = "";
                if (!pathTextField.getText().isEmpty()) {
                    fullPath += pathTextField.getText() + "/";
                }
                fullPath += nameTextField.getText();
                if (!extTextField.getText().isEmpty()) {
                    fullPath += "." + extTextField.getText();
                }

                // An empty path is stored unquoted, so validation sees an empty value instead of
                // an empty quoted literal.
                if (fullPath.isEmpty()) {
                    typeToValueMap.put(WatchlistEntry.WatchlistField.PATH_FIELD, fullPath);
                } else {
                    typeToValueMap.put(WatchlistEntry.WatchlistField.PATH_FIELD, Pattern.quote(fullPath));
                }
            } else {
                String regex = "";
                if (pathPatternType.equals(ANY)) {
                    regex += "(.*/)?";
                } else if (pathTextField.getText().isEmpty()) {
                    //Parent Path should not be neccessary if all others are filled in
                    if (!pathPatternType.equals(EXACT)) {
                        // With an empty parent, a non-EXACT mode allows any leading folders, while
                        // EXACT adds nothing, so the name must start the path.
                        regex += "(.*/)?";
                    }
                } else {
                    if (pathPatternType.equals(CONTAINS)) {
                        regex += ".*";
                    }
                    regex += Pattern.quote(pathTextField.getText());
                    if (pathPatternType.equals(BEGINS) || pathPatternType.equals(CONTAINS)) {
                        regex += ".*";
                    }
                    regex += "/";
                }

                // "[^/]*" cannot cross a slash, so name wildcards stay within the last path
                // segment.
                if (namePatternType.equals(ANY)) {
                    regex += "[^/]*";

                } else {
                    if (namePatternType.equals(CONTAINS)) {
                        regex += "[^/]*";
                    }
                    if (!nameTextField.getText().isEmpty()) {
                        regex += Pattern.quote(nameTextField.getText());
                        if (namePatternType.equals(CONTAINS) || namePatternType.equals(BEGINS)) {
                            regex += "[^/]*";
                        }
                    } else {
                        if (!namePatternType.equals(EXACT)) {
                            regex += "[^/]*";
                        }
                    }
                }

                // ANY makes the whole ".ext" suffix optional; an empty extension with a non-EXACT
                // mode adds "[^/]*" without a dot.
                if (extPatternType.equals(ANY)) {
                    regex += "(\\.[^/]*)?";
                } else if (!extTextField.getText().isEmpty()) {
                    regex += "\\.";
                    if (extPatternType.equals(CONTAINS)) {
                        regex += "[^/]*";
                    }
                    regex += Pattern.quote(extTextField.getText());
                    if (extPatternType.equals(CONTAINS) || extPatternType.equals(BEGINS)) {
                        regex += "[^/]*";
                    }
                } else {
                    if (!extPatternType.equals(EXACT)) {
                        regex += "[^/]*";
                    }
                }

                typeToValueMap.put(WatchlistEntry.WatchlistField.PATH_FIELD, regex);
            }

            // PROGRAM_RUN is "true" only on a Badlist with the "used" option selected, and "false"
            // in every other case.
            if (excludeFilesYesButton.isSelected() && watchlistType.equals(WatchlistEntry.WatchlistType.Badlist)) {
                typeToValueMap.put(WatchlistEntry.WatchlistField.PROGRAM_RUN, "true");
            } else {
                typeToValueMap.put(WatchlistEntry.WatchlistField.PROGRAM_RUN, "false");
            }

        } else if (mainTypeComboBox.getValue().equals(WatchlistEntry.WatchlistEntryType.PATH_SIMPLE.getDisplayString())) {
            String simplePathType = filePathComboBox.getSelectionModel().getSelectedItem();
            String regex = "";
            if (simplePathType.equals(FULL_PATH)) {
                if (!completePathTextField.getText().isEmpty()) {
                    typeToValueMap.put(WatchlistEntry.WatchlistField.PARENT_FOLDER_MATCH, EXACT);
                    typeToValueMap.put(WatchlistEntry.WatchlistField.FILENAME_MATCH, EXACT);
                    typeToValueMap.put(WatchlistEntry.WatchlistField.EXTENSION_MATCH, EXACT);

                    typeToValueMap.put(WatchlistEntry.WatchlistField.PARENT_FOLDER, FilenameUtils.getFullPathNoEndSeparator(completePathTextField.getText()));
                    typeToValueMap.put(WatchlistEntry.WatchlistField.FILENAME, FilenameUtils.getBaseName(completePathTextField.getText()));
                    typeToValueMap.put(WatchlistEntry.WatchlistField.EXTENSION, FilenameUtils.getExtension(completePathTextField.getText()));

                    regex = Pattern.quote(completePathTextField.getText());
                }
            } else if (simplePathType.equals(FILE_NAME_ONLY)) {
                regex = "(.*/)?";
                if (!completePathTextField.getText().isEmpty()) {
                    typeToValueMap.put(WatchlistEntry.WatchlistField.PARENT_FOLDER_MATCH, EXACT);
                    typeToValueMap.put(WatchlistEntry.WatchlistField.FILENAME_MATCH, EXACT);
                    typeToValueMap.put(WatchlistEntry.WatchlistField.EXTENSION_MATCH, EXACT);

                    typeToValueMap.put(WatchlistEntry.WatchlistField.PARENT_FOLDER, FilenameUtils.getFullPathNoEndSeparator(""));
                    typeToValueMap.put(WatchlistEntry.WatchlistField.FILENAME, FilenameUtils.getBaseName(completePathTextField.getText()));
                    typeToValueMap.put(WatchlistEntry.WatchlistField.EXTENSION, FilenameUtils.getExtension(completePathTextField.getText()));

                    regex += Pattern.quote(completePathTextField.getText());
                }

            }

            typeToValueMap.put(WatchlistEntry.WatchlistField.PATH_FIELD, regex);

            // If neither simple radio is selected, PROGRAM_RUN keeps its previous value.
            if (watchlistType.equals(WatchlistEntry.WatchlistType.Badlist)) {
                if (excludeFilesYesButtonSimple.isSelected()) {
                    typeToValueMap.put(WatchlistEntry.WatchlistField.PROGRAM_RUN, "true");
                } else if (excludeFilesNoButtonSimple.isSelected()) {
                    typeToValueMap.put(WatchlistEntry.WatchlistField.PROGRAM_RUN, "false");
                }
            }
        } else {
            // Generic panels copy raw text for every mapped field; prebuilt panels are handled
            // above or by their own save methods.
            for (TextField text : textFieldToFieldMap.keySet()) {
                typeToValueMap.put(textFieldToFieldMap.get(text), text.getText());
            }
        }

        // Revalidation after every save keeps the OK button and error text in step with the map.
        validateAndDisplayErrors();
    }

    /**
     * Stores the protocol combo's current value; called once while constructing and on every
     * change.
     */
    private void saveProtocol() {
        typeToValueMap.put(WatchlistEntry.WatchlistField.PROTOCOL_FIELD, protocolComboBox.getValue());
    }

    private void saveIP() {
        typeToValueMap.put(WatchlistEntry.WatchlistField.IP_FIELD, ipComboBox.getValue());
    }

    private void saveHostname() {
        typeToValueMap.put(WatchlistEntry.WatchlistField.HOSTNAME_FIELD, hostComboBox.getValue());
    }

    /**
     * Writes all process values together, with the radio stored as "true" or "false" text, then
     * revalidates.
     */
    private void saveProcess() {
        typeToValueMap.put(WatchlistEntry.WatchlistField.PROCESS_NAME_FIELD, processPathField.getText());
        typeToValueMap.put(WatchlistEntry.WatchlistField.PARENT_FIELD, processParentField.getText());
        typeToValueMap.put(WatchlistEntry.WatchlistField.USER_FIELD, processUserField.getText());
        if (processParentMatchYesButton.isSelected()) {
            typeToValueMap.put(WatchlistEntry.WatchlistField.MATCH_PATH_FIELD, "true");
        } else {
            typeToValueMap.put(WatchlistEntry.WatchlistField.MATCH_PATH_FIELD, "false");
        }
        validateAndDisplayErrors();
    }

    private void saveURL() {
        typeToValueMap.put(WatchlistEntry.WatchlistField.URL, urlComboBox.getValue());
    }

    /**
     * Looks up the chosen action by its combo string, shows only that action in the table and
     * stores its path and arguments.
     */
    private void updateAndSaveTask() {
        Action action = comboToAction.get(taskComboBox.getValue());
        actionTable.setItems(FXCollections.observableArrayList(Arrays.asList(new ActionTableEntry(action))));
        typeToValueMap.put(WatchlistEntry.WatchlistField.TASK_PATH_FIELD, action.getPath());

        // Missing arguments are stored as null, which later reaches the entry builder as an absent
        // value.
        if (action.getArguments().isPresent()) {
            typeToValueMap.put(WatchlistEntry.WatchlistField.ARGS_FIELD, action.getArguments().get());
        } else {
            typeToValueMap.put(WatchlistEntry.WatchlistField.ARGS_FIELD, null);
        }
    }

    /**
     * Errors are joined with ", " into the label in red and disable OK; an empty list clears the
     * label and enables OK.
     */
    private void validateAndDisplayErrors() {

        List<String> errors = validate();

        if (errors.isEmpty()) {
            errorLabel.setText("");
            dialogPane.lookupButton(ButtonType.OK).setDisable(false);
        } else {
            String errorStr = errors.stream().collect(Collectors.joining(", "));
            errorLabel.setText(errorStr);
            errorLabel.setTextFill(Color.RED);
            dialogPane.lookupButton(ButtonType.OK).setDisable(true);
        }
    }

    /**
     * Returns list of errors when validating the dialog
     *
     * @return list of errors at the current time
     */
    private List<String> validate() {

        // Collects messages from the type-specific checks; an empty list means the current input
        // can be saved.
        List<String> errors = new ArrayList<>();

        // Path types check the stored PATH_FIELD pattern and the raw text of the path controls,
        // process checks only the process path text, and other types check each generic text
        // field.
        WatchlistEntry.WatchlistEntryType displayEntryType = WatchlistEntry.WatchlistEntryType.displayStringToEnum(mainTypeComboBox.getValue());
        if (displayEntryType == WatchlistEntry.WatchlistEntryType.PATH || displayEntryType == WatchlistEntry.WatchlistEntryType.PATH_SIMPLE) {

            String pathError = WatchlistEntry.WatchlistField.PATH_FIELD.isValid(
                    typeToValueMap.get(WatchlistEntry.WatchlistField.PATH_FIELD), displayEntryType);

            if (!pathError.isEmpty()) {
                errors.add(pathError);
            }

            // For the advanced path type, any checked part with empty text replaces every error
            // found so far with one message; for the simple type these check box states are
            // ignored.
            if ((pathTypeCheckBox.isSelected() && pathTextField.getText().isEmpty())
                    || (nameTypeCheckBox.isSelected() && nameTextField.getText().isEmpty())
                    || (extTypeCheckBox.isSelected() && extTextField.getText().isEmpty())) {

                if (displayEntryType == WatchlistEntry.WatchlistEntryType.PATH) {
                    errors.clear();
                    errors.add("TextField cannot be empty when the CheckBox is enabled");
                }
            }

            // Runs after the empty-field check, so its slash or drive-letter message can follow
            // that one.
            pathError = doExtendedPathValidation(displayEntryType);
            if (!pathError.isEmpty()) {
                errors.add(pathError);
            }
        } else if (displayEntryType == WatchlistEntry.WatchlistEntryType.PROCESS) {
            if (!WatchlistEntry.WatchlistField.PROCESS_NAME_FIELD.
                    isValid(processPathField.getText(), displayEntryType).isEmpty()) {
                errors.add(WatchlistEntry.WatchlistField.PROCESS_NAME_FIELD.
                        isValid(processPathField.getText(), displayEntryType));
            }

        } else {

            //Need to retreive values as a saveFields may not have been triggered
            WatchlistEntry.WatchlistEntryType entryType = WatchlistEntry.WatchlistEntryType.stringToEnum(mainTypeComboBox.getValue());
            // This branch also writes the current text into the map, quoting a PORT path, so
            // validation leaves the map up to date even without a saveFields call.
            List<WatchlistEntry.WatchlistField> enabledFields = entryType.getFields();

            for (TextField text : textFieldToFieldMap.keySet()) {

                WatchlistEntry.WatchlistField fieldType = textFieldToFieldMap.get(text);
                // Task arguments and fields the type does not declare are neither stored nor
                // checked.
                if (entryType.equals(WatchlistEntry.WatchlistEntryType.SCHEDULED_TASK)
                        && fieldType == WatchlistEntry.WatchlistField.ARGS_FIELD) {
                    //Don't validate ARGS field for task
                    continue;
                }

                if (!enabledFields.contains(fieldType)) {
                    //Don't validate fields that shouldn't be used
                    continue;
                }

                if (displayEntryType == WatchlistEntry.WatchlistEntryType.PORT
                        && fieldType == WatchlistEntry.WatchlistField.PATH_FIELD) {
                    typeToValueMap.put(textFieldToFieldMap.get(text), Pattern.quote(text.getText()));
                } else {
                    typeToValueMap.put(textFieldToFieldMap.get(text), text.getText());
                }

                // isValid returns "" for a valid value and a message otherwise.
                if (!textFieldToFieldMap.get(text).isValid(text.getText(), displayEntryType).isEmpty()) {
                    errors.add(textFieldToFieldMap.get(text).isValid(text.getText(), displayEntryType));
                }

            }
        }
        return errors;
    }

    /**
     * Checks the advanced parent path text or the simple full path text, depending on the type,
     * and returns the first message found or "" when neither rule is broken.
     */
    private String doExtendedPathValidation(WatchlistEntry.WatchlistEntryType watchListEntryType) {

        if (!pathTypeComboBox.getSelectionModel().getSelectedItem().equals(ANY)) {
            String path;
            if (watchListEntryType == WatchlistEntry.WatchlistEntryType.PATH) {
                path = pathTextField.getText();
            } else {
                path = completePathTextField.getText();
            }

            // Example: "C:\x" fails on the backslash before the drive-letter test; "C:/windows"
            // passes that test and fails on the drive letter.
            if (path.contains("\\")) {
                return "Path should only contain forward slashes";
            }
            if (path.matches("^[A-Za-z]:.*")) {
                return "Path should not include a drive letter";
            }
        }

        return "";
    }

    /**
     * Returns the comment text area.
     *
     * @return the comment text area
     */
    public final TextArea getEditor() {
        return textArea;
    }

    /**
     * Returns the default value of the Dialog.
     *
     * @return an empty string
     */
    public final String getDefaultValue() {
        return "";
    }

    /**
     * Selects the global or incident radio button on the default view of the
     * dialog
     *
     * @param scope Determines if the dialog will be scoped at the global or
     * incident level
     */
    public void selectScope(WatchlistScope scope) {
        // A null scope selects nothing; selecting Incident fires the listener that enables the
        // incident combo.
        if (scope == WatchlistScope.Global) {
            globalButton.setSelected(true);
        } else if (scope == WatchlistScope.Incident) {
            incidentButton.setSelected(true);
        }
    }

    /**
     * Clears and rebuilds every row of the outer grid for the current type, revalidates, stores
     * the type as last used, resizes the window and moves focus to the comment area.
     */
    private void updateGrid() {

        grid.getChildren().clear();

        // A new error label is made before the field grid is built, because createGridForType may
        // write validation messages into it.
        errorLabel = createContentLabel("");

        int index = 0;
        grid.add(topDescLabel, 0, index++);

        grid.add(scopeLabel, 0, index++);
        grid.add(scopeHBox, 0, index++);

        //Blank row to make UI element more readable
        index++;

        // Type label and combo share a nested grid so they sit on one row of the single-column
        // outer grid.
        GridPane typeGrid = new GridPane();
        GridPane.setHgrow(typeGrid, Priority.ALWAYS);
        typeGrid.setHgap(10);
        typeGrid.add(typeLabel, 0, 0);
        typeGrid.add(this.mainTypeComboBox, 1, 0);
        grid.add(typeGrid, 0, index++);

        updateFieldGrid();
        grid.add(fieldGrid, 0, index++);

        grid.add(errorLabel, 0, index++);

        grid.add(label, 0, index++);
        grid.add(textArea, 0, index++);

        this.getDialogPane().setContent(grid);

        //Upon putting the errors label back to empty validate all fields
        if (!validate().isEmpty()) {
            // This check only disables OK; enabling comes from validateAndDisplayErrors or from
            // the read-only generic panel.
            dialogPane.lookupButton(ButtonType.OK).setDisable(true);
        }

        //Add to last use preferences
        if (threatItem.isPresent()) {
            // Saved on every rebuild, including the first one, so opening the dialog and
            // cancelling still records the shown type.
            PREFERENCES.put(String.format(WATCH_LIST_FORMAT, threatItem.get().getThreatItemType().getDisplayName()),
                    mainTypeComboBox.getSelectionModel().getSelectedItem());
        }

        //Resize the window to fit the new content
        dialogPane.getScene().getWindow().sizeToScene();
        //Focus the text area once FX has finished rendering
        Platform.runLater(() -> {
            // Focus is requested on a later pulse, after the new content is in the scene.
            textArea.requestFocus();
        });
    }

    private Label createContentLabel(String contentText) {
        return createContentLabel(contentText, false);
    }

    /**
     * Example: with shortening on, an 80 character text becomes its first 15 characters, "...",
     * and its last 40, 58 characters in all; 60 or fewer stay whole.
     */
    private Label createContentLabel(String contentText, boolean shorten) {
        if (shorten && contentText.length() > 60) {
            contentText = contentText.substring(0, 15) + "..." + contentText.substring(contentText.length() - 40);
        }

        Label contentLabel = new Label(contentText);

        contentLabel.setMaxWidth(Double.MAX_VALUE);
        contentLabel.setMaxHeight(Double.MAX_VALUE);
        contentLabel.getStyleClass().add("content");
        contentLabel.setWrapText(true);
        return contentLabel;
    }

    /**
     * Table Entry for Scheduled Task Action Table
     */
    public class ActionTableEntry {

        /**
         * The class has getters but no pathProperty or argsProperty methods, so the table's
         * PropertyValueFactory reads values through getPath and getArgs; the strings "path" and
         * "args" given to it must keep matching these names.
         */
        private final SimpleStringProperty path;
        private final SimpleStringProperty args;

        /**
         * Constructor for Action Table Entry
         *
         * @param action action for table entry
         */
        public ActionTableEntry(Action action) {
            // An action without arguments shows an empty string, never null, in the Args column.
            this.path = new SimpleStringProperty(action.getPath());
            if (action.getArguments().isPresent()) {
                this.args = new SimpleStringProperty(action.getArguments().get());
            } else {
                this.args = new SimpleStringProperty("");
            }
        }

        /**
         * Returns action path
         *
         * @return action path
         */
        public String getPath() {
            return this.path.get();
        }

        /**
         * Returns action arguments
         *
         * @return action arguments
         */
        public String getArgs() {
            return this.args.get();
        }

        /**
         * Sets action path
         *
         * @param path action path
         */
        public void setPath(String path) {
            this.path.set(path);
        }

        /**
         * Sets action arguments
         *
         * @param args action arguments
         */
        public void setArgs(String args) {
            this.args.set(args);
        }

    }

}
