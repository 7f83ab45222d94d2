/*
 * Builds a JavaFX pop-up control, loaded from its own FXML, that shows the threat items related to
 * one selected item in a sortable table beside a graph view and a details pane, and lets the user
 * mark each related item Bad, Suspicious or No Change. Marks reach the table entries' option
 * properties, and a list extractor turns those changes into update events that keep
 * threatItemScoreChangeMap (record id to item and target score) current; the map also drives the
 * OK button text. Pressing OK copies the map's ids into threatEventExpected, starts a background
 * Service that writes every pending score, and disables the table and graph. Each ItemLoadedEvent
 * for an awaited id drains that set until the window closes, while a two-minute timer can reveal a
 * disclaimer. ItemChecked events are posted for local marks and mirrored in from other components,
 * with an AtomicBoolean stopping a mirrored mark from being posted back.
 */
package com.dorrolia.df.cybertriage.ui.controls;

import com.dorrolia.df.cybertriage.ThreatTableCellFactory;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.error.CTErrorHandler;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.ThreatTypeName;
import com.dorrolia.df.cybertriage.ui.cells.ScannedCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextCell;
import com.dorrolia.df.cybertriage.ui.cells.TooltipCell;
import com.dorrolia.df.cybertriage.ui.controls.suppliers.RelatedDataSupplier;
import com.dorrolia.df.cybertriage.ui.graphview.FXThreatNode;
import com.dorrolia.df.cybertriage.ui.graphview.RenderingEngine;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.ui.widgets.DetailsViewPane;
import com.dorrolia.fx.event.GraphItemSelected;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.event.ItemChecked;
import com.dorrolia.fx.event.ItemLoadedEvent;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.ObservableSet;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;
import javafx.util.Duration;
import javafx.util.Pair;

import org.openide.util.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Threat Recommendations Control is displayed in a pop up window. It displays
 * a graph view and details view for the user at the same time.
 */
public class RecommendThreatControl extends StackPane implements InterComponentEventPublisher, InterComponentEventSubscriber {

    /**
     * Displays a SortedList view over recommendedThreatItems, so a row index in the table is not
     * an index into the backing list.
     */
    @FXML
    private TableView<ThreatItemTableEntry<?>> recommendedThreatTable;
    /**
     * Holds each entry's name/score pair; init sets it to sort descending and gives it a
     * comparator on the score's ordinal.
     */
    @FXML
    private TableColumn<ThreatItemTableEntry<?>, Pair<String, CTScore>> threatColumn;
    /**
     * Its cell value is the whole entry, which the type cell renders; init gives it a comparator
     * on the entry's threat type description.
     */
    @FXML
    private TableColumn<ThreatItemTableEntry<?>, ThreatItemTableEntry<?>> threatTypeColumn;
    @FXML
    private TableColumn<ThreatItemTableEntry<?>, String> relationColumn;
    @FXML
    private TableColumn<ThreatItemTableEntry<?>, String> threatDescriptionColumn;
    @FXML
    private TableColumn<ThreatItemTableEntry<?>, CTScore> scannedColumn;
    /**
     * Rendered by RadioButtonCell with one button per MarkAsOption; a click commits an edit that
     * lands in the setOnEditCommit handler in init.
     */
    @FXML
    private TableColumn<ThreatItemTableEntry<?>, MarkAsOption> updateScoreColumn;
    /**
     * Visibility is bound to the negation of the OK-pressed flag, so this pane is shown only until
     * propagation starts.
     */
    @FXML
    private StackPane progressPane;
    @FXML
    private ProgressBar progressIndicator;
    @FXML
    private Pane graphPaneRoot;
    @FXML
    private AnchorPane threatDetailsContainer;
    @FXML
    private Label threatLabel;
    /**
     * Visible only while the OK-pressed flag is true, that is, while scores are being propagated.
     */
    @FXML
    private ProgressBar propagationProgressbar;
    @FXML
    private Label progressMessage;
    /**
     * Its text switches between the padded NO_CHANGES and APPLY_CHANGES constants; it is disabled
     * by binding once OK has been pressed.
     */
    @FXML
    private Button okButton;
    /**
     * Shown only when the delay timer has fired and OK has been pressed, through the binding at
     * the end of init.
     */
    @FXML
    private HBox disclaimerPane;
    @FXML
    private Hyperlink closeHyperLink;
    /**
     * Picking a value here applies that option to every row at once; a single row edit clears the
     * selection again.
     */
    @FXML
    private ComboBox<String> markAllComboBox;

    /**
     * Written to only when the details lookup for a selected graph node throws.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RecommendThreatControl.class.getName());

    /**
     * Injected through setEventBus; used to post ItemChecked and handed to each RenderingEngine in
     * paint.
     */
    private EventBus eventBus;
    /**
     * Root item of the current paint; the map listener ignores its record id when deciding the OK
     * button text, and propagateScore compares against it by identity.
     */
    private ThreatItem selectedThreatItem;
    /**
     * Raised by the delay timer and cleared by paint; on its own it does not show the disclaimer,
     * which also needs the OK-pressed flag.
     */
    private BooleanProperty showDisclaimerMessage = new SimpleBooleanProperty(false);
    /**
     * Shows details of whatever graph node is selected; setEventBus hands it the bus and registers
     * it as a subscriber.
     */
    private final DetailsViewPane threatDetailPane = new DetailsViewPane(true, false);

    /**
     * The extractor makes each entry's mark-as-option property part of the list, so setting that
     * property fires a list "update" change; the listener in init reacts only to such updates, so
     * without the extractor row marks would never reach the change map.
     */
    private ObservableList<ThreatItemTableEntry<?>> recommendedThreatItems = FXCollections.observableArrayList(new Callback<ThreatItemTableEntry<?>, Observable[]>() {
        @Override
        public Observable[] call(ThreatItemTableEntry<?> param) {
            return new Observable[]{param.getMarkAsOptionProperty()};
        }

    });

    /**
     * Maps a source threat type to the related types it links to, each with the label shown for
     * that relation; filled once in the static block, with the outer HashMap holding immutable
     * inner maps.
     */
    protected static final Map<ThreatTypeName, Map<ThreatTypeName, String>> RELATION_MAP = new HashMap<>();

    /**
     * Work list for propagateScore, keyed by record id; marking the same item again replaces its
     * earlier entry instead of adding a second one.
     */
    private ObservableMap<Long, Pair<ThreatItem, CTScore>> threatItemScoreChangeMap = FXCollections.observableHashMap();
    /**
     * Set of items with a pending score change, kept in step with threatItemScoreChangeMap by the
     * list listener and cleared on each paint.
     */
    private ObservableSet<ThreatItem> threatItemScoreChanges = FXCollections.observableSet();
    /**
     * Becomes true when OK starts propagation; bindings in init use it to disable the button,
     * table and graph and to show the progress bar and message. ItemLoadedEvent handling only
     * counts while it is true.
     */
    private BooleanProperty markSuspiciousButtonPressedProperty = new SimpleBooleanProperty(false);
    /**
     * In this class it only contributes to the progress message's visibility, through an OR with
     * the OK-pressed flag.
     */
    private BooleanProperty closeButtonPressedProperty = new SimpleBooleanProperty(false);
    private StringProperty progressMessageProperty = new SimpleStringProperty();
    /**
     * Receives the selected threat item on each paint.
     */
    private RelatedDataSupplier relatedDataSupplier = new RelatedDataSupplier();
    /**
     * Supplied by paint; propagateScore uses it to save category info, toggle its work-in-progress
     * flag and re-enable its undo button, so paint must run before OK is pressed with pending
     * changes.
     */
    private UserScoreAdjustmentControl userScoreControl;
    /**
     * Record ids whose reload events are still awaited after OK; a concurrent set because
     * handle(ItemLoadedEvent) removes ids on the calling thread before switching to the FX thread.
     */
    private Set<Long> threatEventExpected = ConcurrentHashMap.newKeySet();
    /**
     * Two-minute pause started when OK begins propagation; when it finishes the disclaimer flag is
     * raised.
     */
    private PauseTransition delay = new PauseTransition(Duration.minutes(2.0));
    /**
     * The surrounding spaces only pad the button; getOkButtonText strips them, so callers see "No
     * Changes".
     */
    private final static String NO_CHANGES = "  No Changes  ";
    private final static String APPLY_CHANGES = "Apply Changes";
    /**
     * Set just before a mark received from another component is applied to a row; the list
     * listener consumes it by resetting it instead of posting ItemChecked, so that mark is not
     * echoed back onto the bus.
     */
    private final AtomicBoolean externalICEvtInProgress = new AtomicBoolean(false);

    static {
        // Relation labels shared by several entries of RELATION_MAP below.
        final String USER_STRING = "Account associated with Item";
        final String FILE_ASSOCIATED_STRING = "File associated with Item";
        final String PROCESS_SAME_FILE = "Process for same file";
        final String PROGRAM_WAS_DOWNLOADED = "Program was Downloaded";
        final String STARTUP_PROGRAM_STRING = "Startup entry for program";

        final String ACTIVITY_WITH_SAME_HOST = "Activity with same host";
        final String SCHEDULED_TASK_ENTRY_FOR_THE_PROGRAM = "Scheduled task entry for the program";
        final String PROCESS_RUN = "Program was run";
        final String INBOUND_LOGON = "Inbound logon session associated with Item";
        final String OUTBOUND_LOGON = "Outbound logon session associated with Item";

        Map<ThreatTypeName, String> temp = new HashMap<>();

        // Mounted drives relate only to user accounts, and each logon session type relates only to
        // sessions of its own type.
        RELATION_MAP.put(ThreatTypeName.MOUNTED_DRIVE, ImmutableMap.of(ThreatTypeName.USERS, USER_STRING));
        RELATION_MAP.put(ThreatTypeName.INBOUND_LOGON_SESSION, ImmutableMap.of(ThreatTypeName.INBOUND_LOGON_SESSION, INBOUND_LOGON));
        RELATION_MAP.put(ThreatTypeName.OUTBOUND_LOGON_SESSION, ImmutableMap.of(ThreatTypeName.OUTBOUND_LOGON_SESSION, OUTBOUND_LOGON));


        //Processes Config
        temp = ImmutableMap.<ThreatTypeName, String>builder()
                .put(ThreatTypeName.USERS, USER_STRING)
                .put(ThreatTypeName.PROCESSES_CONFIG, PROCESS_RUN)
                .put(ThreatTypeName.WEB_ARTIFACTS, PROGRAM_WAS_DOWNLOADED)
                .put(ThreatTypeName.PROCESSES, PROCESS_SAME_FILE)
                .put(ThreatTypeName.STARTUP_ITEMS, STARTUP_PROGRAM_STRING)
                .put(ThreatTypeName.FILES, FILE_ASSOCIATED_STRING)
                .put(ThreatTypeName.SCHEDULED_TASKS, SCHEDULED_TASK_ENTRY_FOR_THE_PROGRAM)
                .put(ThreatTypeName.INBOUND_LOGON_SESSION, INBOUND_LOGON)
                .put(ThreatTypeName.OUTBOUND_LOGON_SESSION, OUTBOUND_LOGON)
                .build();
        // ImmutableMap.Builder.build throws on duplicate keys, so listing the same related type
        // twice in any of these blocks fails during class initialization.
        RELATION_MAP.put(ThreatTypeName.PROCESSES_CONFIG, temp);

        //Web Artifacts
        temp = ImmutableMap.<ThreatTypeName, String>builder()
                .put(ThreatTypeName.FILES, FILE_ASSOCIATED_STRING)
                .put(ThreatTypeName.DNS_CACHE_ENTRY, ACTIVITY_WITH_SAME_HOST)
                .put(ThreatTypeName.ACTIVE_CONNECTION, ACTIVITY_WITH_SAME_HOST)
                .put(ThreatTypeName.PROCESSES, "Downloaded file is running")
                .put(ThreatTypeName.PROCESSES_CONFIG, "Downloaded file was run")
                .put(ThreatTypeName.USERS, USER_STRING)
                .put(ThreatTypeName.INBOUND_LOGON_SESSION, INBOUND_LOGON)
                .put(ThreatTypeName.OUTBOUND_LOGON_SESSION, OUTBOUND_LOGON)
                .build();
        RELATION_MAP.put(ThreatTypeName.WEB_ARTIFACTS, temp);

        //Running Processes
        temp = ImmutableMap.<ThreatTypeName, String>builder()
                .put(ThreatTypeName.FILES, FILE_ASSOCIATED_STRING)
                .put(ThreatTypeName.STARTUP_ITEMS, STARTUP_PROGRAM_STRING)
                .put(ThreatTypeName.LISTENING_PORT, "Opened by process")
                .put(ThreatTypeName.ACTIVE_CONNECTION, "Owned by process")
                .put(ThreatTypeName.WEB_ARTIFACTS, PROGRAM_WAS_DOWNLOADED)
                .put(ThreatTypeName.PROCESSES_CONFIG, "Information about when process was started")
                .put(ThreatTypeName.USERS, USER_STRING)
                .put(ThreatTypeName.INBOUND_LOGON_SESSION, INBOUND_LOGON)
                .put(ThreatTypeName.OUTBOUND_LOGON_SESSION, OUTBOUND_LOGON)
                .build();
        RELATION_MAP.put(ThreatTypeName.PROCESSES, temp);

        //Active Connections
        temp = ImmutableMap.<ThreatTypeName, String>builder()
                .put(ThreatTypeName.STARTUP_ITEMS, STARTUP_PROGRAM_STRING)
                .put(ThreatTypeName.FILES, FILE_ASSOCIATED_STRING)
                .put(ThreatTypeName.WEB_ARTIFACTS, ACTIVITY_WITH_SAME_HOST)
                .put(ThreatTypeName.USERS, USER_STRING)
                .put(ThreatTypeName.PROCESSES, "Process managing connection")
                .put(ThreatTypeName.LISTENING_PORT, "Associated with connection")
                .put(ThreatTypeName.DNS_CACHE_ENTRY, ACTIVITY_WITH_SAME_HOST)
                .put(ThreatTypeName.INBOUND_LOGON_SESSION, INBOUND_LOGON)
                .put(ThreatTypeName.OUTBOUND_LOGON_SESSION, OUTBOUND_LOGON)
                .build();
        RELATION_MAP.put(ThreatTypeName.ACTIVE_CONNECTION, temp);

        //Listening Ports
        temp = ImmutableMap.<ThreatTypeName, String>builder()
                .put(ThreatTypeName.STARTUP_ITEMS, STARTUP_PROGRAM_STRING)
                .put(ThreatTypeName.FILES, FILE_ASSOCIATED_STRING)
                .put(ThreatTypeName.USERS, USER_STRING)
                .put(ThreatTypeName.PROCESSES, "Process that opened port")
                .put(ThreatTypeName.ACTIVE_CONNECTION, "Associated with connection")
                .put(ThreatTypeName.INBOUND_LOGON_SESSION, INBOUND_LOGON)
                .put(ThreatTypeName.OUTBOUND_LOGON_SESSION, OUTBOUND_LOGON)
                .build();
        RELATION_MAP.put(ThreatTypeName.LISTENING_PORT, temp);

        //DNS Cache
        temp = ImmutableMap.<ThreatTypeName, String>builder()
                .put(ThreatTypeName.WEB_ARTIFACTS, ACTIVITY_WITH_SAME_HOST)
                .put(ThreatTypeName.ACTIVE_CONNECTION, ACTIVITY_WITH_SAME_HOST)
                .build();
        // DNS cache entries relate only to web artifacts and active connections, both labelled as
        // activity with the same host.
        RELATION_MAP.put(ThreatTypeName.DNS_CACHE_ENTRY, temp);

        //Startup Items
        temp = ImmutableMap.<ThreatTypeName, String>builder()
                .put(ThreatTypeName.USERS, USER_STRING)
                .put(ThreatTypeName.PROCESSES_CONFIG, PROCESS_RUN)
                .put(ThreatTypeName.PROCESSES, "Process for same file")
                .put(ThreatTypeName.FILES, FILE_ASSOCIATED_STRING)
                .put(ThreatTypeName.INBOUND_LOGON_SESSION, INBOUND_LOGON)
                .put(ThreatTypeName.OUTBOUND_LOGON_SESSION, OUTBOUND_LOGON)
                .build();
        RELATION_MAP.put(ThreatTypeName.STARTUP_ITEMS, temp);

        //Files
        temp = ImmutableMap.<ThreatTypeName, String>builder()
                .put(ThreatTypeName.USERS, USER_STRING)
                .put(ThreatTypeName.PROCESSES_CONFIG, PROCESS_RUN)
                .put(ThreatTypeName.WEB_ARTIFACTS, "File was downloaded")
                .put(ThreatTypeName.PROCESSES, "Process for same file")
                .put(ThreatTypeName.STARTUP_ITEMS, STARTUP_PROGRAM_STRING)
                .put(ThreatTypeName.INBOUND_LOGON_SESSION, INBOUND_LOGON)
                .put(ThreatTypeName.OUTBOUND_LOGON_SESSION, OUTBOUND_LOGON)
                .build();
        RELATION_MAP.put(ThreatTypeName.FILES, temp);

        //Scheduled Tasks
        temp = ImmutableMap.<ThreatTypeName, String>builder()
                .put(ThreatTypeName.USERS, USER_STRING)
                .put(ThreatTypeName.PROCESSES_CONFIG, PROCESS_RUN)
                .put(ThreatTypeName.PROCESSES, "Process for same file")
                .put(ThreatTypeName.FILES, FILE_ASSOCIATED_STRING)
                .put(ThreatTypeName.INBOUND_LOGON_SESSION, INBOUND_LOGON)
                .put(ThreatTypeName.OUTBOUND_LOGON_SESSION, OUTBOUND_LOGON)
                .build();
        RELATION_MAP.put(ThreatTypeName.SCHEDULED_TASKS, temp);

    }

    @FXML
    void initialize() {
        assert recommendedThreatTable != null : "fx:id=\"recommendedThreatTable\" was not injected: check your FXML file 'RecommendThreatControl.fxml'.";
        assert threatColumn != null : "fx:id=\"threatColumn\" was not injected: check your FXML file 'RecommendThreatControl.fxml'.";
        assert threatTypeColumn != null : "fx:id=\"threatTypeColumn\" was not injected: check your FXML file 'RecommendThreatControl.fxml'.";
        assert relationColumn != null : "fx:id=\"relationColumn\" was not injected: check your FXML file 'RecommendThreatControl.fxml'.";
        assert threatDescriptionColumn != null : "fx:id=\"threatDescriptionColumn\" was not injected: check your FXML file 'RecommendThreatControl.fxml'.";
        assert scannedColumn != null : "fx:id=\"scannedColumn\" was not injected: check your FXML file 'RecommendThreatControl.fxml'.";
        assert updateScoreColumn != null : "fx:id=\"updateScoreColumn\" was not injected: check your FXML file 'RecommendThreatControl.fxml'.";
        assert progressPane != null : "fx:id=\"progressPane\" was not injected: check your FXML file 'RecommendThreatControl.fxml'.";
        assert progressIndicator != null : "fx:id=\"progressIndicator\" was not injected: check your FXML file 'RecommendThreatControl.fxml'.";
        assert graphPaneRoot != null : "fx:id=\"graphPaneRoot\" was not injected: check your FXML file 'RecommendThreatControl.fxml'.";
        assert threatDetailsContainer != null : "fx:id=\"threatDetailsContainer\" was not injected: check your FXML file 'RecommendThreatControl.fxml'.";
        assert threatLabel != null : "fx:id=\"threatLabel\" was not injected: check your FXML file 'RecommendThreatControl.fxml'.";
        assert propagationProgressbar != null : "fx:id=\"propagationProgressbar\" was not injected: check your FXML file 'RecommendThreatControl.fxml'.";
        assert progressMessage != null : "fx:id=\"progressMessage\" was not injected: check your FXML file 'RecommendThreatControl.fxml'.";
        assert okButton != null : "fx:id=\"okButton\" was not injected: check your FXML file 'RecommendThreatControl.fxml'.";
        assert disclaimerPane != null : "fx:id=\"disclaimerPane\" was not injected: check your FXML file 'RecommendThreatControl.fxml'.";
        assert closeHyperLink != null : "fx:id=\"closeHyperLink\" was not injected: check your FXML file 'RecommendThreatControl.fxml'.";
        assert markAllComboBox != null : "fx:id=\"markAllComboBox\" was not injected: check your FXML file 'RecommendThreatControl.fxml'.";

        init();
    }

    public BooleanProperty getShowDisclaimerMessage() {
        return showDisclaimerMessage;
    }

    /**
     * The Boolean is unboxed for BooleanProperty.set, so passing null throws a
     * NullPointerException.
     */
    public void setShowDisclaimerMessage(final Boolean showDisclaimerMessage) {
        this.showDisclaimerMessage.set(showDisclaimerMessage);
    }

    /**
     * Strips the padding, so the NO_CHANGES text "  No Changes  " comes back as "No Changes".
     */
    public String getOkButtonText() {
        return okButton.getText().stripLeading().stripTrailing();
    }

    private void setOkButtonText(final String text) {
        okButton.setText(text);
    }

    /**
     * Uses this instance as both root and controller, so initialize, and with it init, runs inside
     * load; an IOException is only reported through the Exceptions utility and construction goes
     * on.
     */
    public RecommendThreatControl() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("RecommendThreatControl.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            Exceptions.printStackTrace(exception);
        }

    }

    /**
     * Resets all per-item state and seeds the change map with the root item and the given score.
     * With only that entry the button reads "No Changes", yet OK still finds a non-empty map and
     * propagates the root's score; for example, map {rootId} gives "No Changes" and a propagation
     * of one entry.
     */
    public void paint(final ThreatItem threatItem, final UserScoreAdjustmentControl userScoreControl,
            final List<ThreatItemTableEntry<ThreatItem>> relatedThreatItems, final CTScore score) {

        this.selectedThreatItem = threatItem;
        this.threatItemScoreChangeMap.clear();
        // This put fires the map listener, which sets the button text for the new root.
        this.threatItemScoreChangeMap.put(threatItem.getRecordId(), new Pair<>(threatItem, score));

        this.userScoreControl = userScoreControl;
        this.recommendedThreatTable.toFront();

        // Clearing and adding fire add and remove changes, not updates, so the list listener does
        // not treat the loaded options as user marks.
        recommendedThreatItems.clear();
        recommendedThreatItems.addAll(relatedThreatItems);
        this.threatItemScoreChanges.clear();
        this.threatLabel.setText(threatItem.getItemName());
        this.showDisclaimerMessage.set(false);

        this.relatedDataSupplier.setSelectedThreatItem(threatItem);

        // Clearing the selection fires the combo listener with a null value, which its null check
        // skips, so rows keep their loaded options.
        markAllComboBox.getSelectionModel().clearSelection();
        progressMessageProperty.set("");

        // A fresh engine draws the root and its first-level related items into graphPaneRoot,
        // publishing on the current event bus.
        RenderingEngine engine = new RenderingEngine();
        engine
                .setRootThreatItem(threatItem)
                .setEventBus(RecommendThreatControl.this.getEventBus())
                .setFirstlevelRelations(recommendedThreatItems.stream().map(i -> i.getBackingThreatItem()).collect(Collectors.toList()))
                .renderGraphView(graphPaneRoot);
    }

    private void init() {
        // The awaited ids are copied before propagateScore starts the background work, so no
        // reload event can arrive before its id is registered; the flag then locks the UI and the
        // timer starts. An empty map just closes the window.
        okButton.setOnAction((ActionEvent event) -> {
            if (threatItemScoreChangeMap.size() > 0) {
                threatEventExpected.clear();
                threatEventExpected.addAll(threatItemScoreChangeMap.keySet());
                propagateScore();
                markSuspiciousButtonPressedProperty.set(true);
                startDelayTimer();
            } else {
                getScene().getWindow().hide();
            }
        });
        // Only raises the flag; the disclaimer pane also needs the OK-pressed flag through its
        // binding.
        delay.setOnFinished(evt -> showDisclaimerMessage.set(true));
        markAllComboBox.setPromptText("Choose Score");
        markAllComboBox.setItems(FXCollections.observableArrayList(
                MarkAsOption.BAD.getDisplayName(),
                MarkAsOption.SUSPICIOUS.getDisplayName(),
                MarkAsOption.NO_CHANGE.getDisplayName()));

        // Sets the chosen option on every row; each set fires an update change, so every row
        // passes through the list listener and posts its own ItemChecked. A null value from a
        // cleared selection changes nothing.
        markAllComboBox.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (ob, oldValue, newValue) -> {
            recommendedThreatItems.forEach(item -> {
                if (Objects.nonNull(newValue)) {
                    MarkAsOption option = MarkAsOption.fromDisplayName(newValue);
                    item.setMarkAsOptionProperty(MarkAsOption.fromDisplayName(newValue));
                }
            });
        });

        markAllComboBox.setCellFactory((ListView<String> listView) -> new ScoreListCell());

        // Handles only update changes raised by the extractor; c.getFrom() indexes the backing
        // list, not the sorted table view.
        recommendedThreatItems.addListener(new ListChangeListener<ThreatItemTableEntry<?>>() {
            @Override
            public void onChanged(ListChangeListener.Change<? extends ThreatItemTableEntry<?>> c) {
                while (c.next()) {
                    if (c.wasUpdated()) {
                        ThreatItem backingThreatItem = recommendedThreatItems.get(c.getFrom()).getBackingThreatItem();
                        MarkAsOption option = recommendedThreatItems.get(c.getFrom()).getMarkAsOptionProperty().get();

                        // A mark equal to the item's current score, or No Change, drops any
                        // pending change; for example, marking an item already scored
                        // NOTABLE_MANUAL as Bad compares NOTABLE_MANUAL with NOTABLE_MANUAL and
                        // removes it.
                        if (backingThreatItem.getScore().equals(option.getScore()) || option == MarkAsOption.NO_CHANGE) {
                            threatItemScoreChanges.remove(backingThreatItem);
                            threatItemScoreChangeMap.remove(backingThreatItem.getRecordId());
                        } else {
                            // Suspicious is stored as LIKELY_NOTABLE_MANUAL and Bad as
                            // NOTABLE_MANUAL, replacing any earlier entry for the same record id.
                            if (option == MarkAsOption.SUSPICIOUS) {
                                threatItemScoreChanges.add(backingThreatItem);
                                threatItemScoreChangeMap.put(backingThreatItem.getRecordId(), new Pair<>(backingThreatItem, CTScore.LIKELY_NOTABLE_MANUAL));
                            } else if (option == MarkAsOption.BAD) {
                                threatItemScoreChanges.add(backingThreatItem);
                                threatItemScoreChangeMap.put(backingThreatItem.getRecordId(), new Pair<>(backingThreatItem, CTScore.NOTABLE_MANUAL));
                            }
                        }
                        // A mark that came from another component's ItemChecked only resets the
                        // flag; a local mark is posted with this control as publisher, which
                        // handle(ItemChecked) recognizes and skips.
                        if (!externalICEvtInProgress.get()) {
                            getEventBus().post(new ItemChecked(backingThreatItem, option, RecommendThreatControl.this));
                        } else {
                            externalICEvtInProgress.set(false);
                        }
                    }
                }
            }
        });

        // Shows APPLY_CHANGES as soon as any id other than the root's is pending; for example,
        // keys {rootId} give NO_CHANGES and {rootId, 42} give APPLY_CHANGES. It reads
        // selectedThreatItem, which paint sets before its first put.
        threatItemScoreChangeMap.addListener(new MapChangeListener() {
            @Override
            public void onChanged(MapChangeListener.Change change) {
                boolean containsOtherChanges = threatItemScoreChangeMap.keySet().stream()
                        .anyMatch(itemId -> !Objects.equals(itemId, selectedThreatItem.getRecordId()));
                if (containsOtherChanges) {
                    setOkButtonText(APPLY_CHANGES);
                } else {
                    setOkButtonText(NO_CHANGES);
                }
            }
        });

        // All of these follow the OK-pressed flag, so resetting it through
        // setOkButtonPressedProperty re-enables the table, graph and button in one step.
        okButton.disableProperty().bind(markSuspiciousButtonPressedProperty);
        progressMessage.textProperty().bind(progressMessageProperty);
        progressMessage.visibleProperty().bind(Bindings.or(markSuspiciousButtonPressedProperty, closeButtonPressedProperty));
        propagationProgressbar.visibleProperty().bind(markSuspiciousButtonPressedProperty);
        progressPane.visibleProperty().bind(Bindings.not(markSuspiciousButtonPressedProperty));
        recommendedThreatTable.disableProperty().bind(markSuspiciousButtonPressedProperty);
        graphPaneRoot.disableProperty().bind(markSuspiciousButtonPressedProperty);

        recommendedThreatTable.setPlaceholder(new Label("No recommended Items for this threat"));
        // The sort order makes the score column the primary key, descending, with the threat type
        // as tie-breaker.
        threatColumn.setSortType(TableColumn.SortType.DESCENDING);

        recommendedThreatTable.getSortOrder().add(threatColumn);
        recommendedThreatTable.getSortOrder().add(threatTypeColumn);

        // The table's comparator is bound into the SortedList, so header clicks reorder only the
        // view, never the backing list.
        SortedList<ThreatItemTableEntry<?>> sortedData = new SortedList<>(recommendedThreatItems);

        sortedData.comparatorProperty().bind(recommendedThreatTable.comparatorProperty());
        recommendedThreatTable.setItems(sortedData);
        recommendedThreatTable.setEditable(true);
        updateScoreColumn.setEditable(true);

        relationColumn.setCellValueFactory(cellData -> cellData.getValue().getRelationStringProperty());
        threatColumn.setCellValueFactory(cellData -> cellData.getValue().nameScorePairProperty());
        ScoreDecoratedTextCell<ThreatItemTableEntry<?>> cell = new ScoreDecoratedTextCell<>();
        threatColumn.setCellFactory(column -> cell.forTable(column));
        // Wraps the whole entry in a new property so the type cell can read more than one field of
        // it.
        threatTypeColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue()));

        threatTypeColumn.setCellFactory(c -> new ThreatTableCellFactory.ThreatTypeTableCell());
        threatDescriptionColumn.setCellValueFactory(cellData -> cellData.getValue().descriptionProperty());
        updateScoreColumn.setCellValueFactory(cellData -> cellData.getValue().getMarkAsOptionProperty());

        ScannedCell<ThreatItemTableEntry<?>> scannedCell = new ScannedCell<>();
        scannedColumn.setCellFactory(column -> scannedCell.forTable(column));

        TooltipCell<ThreatItemTableEntry<?>> relationCell = new TooltipCell<>();
        relationColumn.setCellFactory(column -> relationCell.forTable(column));

        scannedColumn.setCellValueFactory(cellData -> cellData.getValue().malwareScanScoreProperty());

        TooltipCell<ThreatItemTableEntry<?>> descriptionCell = new TooltipCell<>();
        threatDescriptionColumn.setCellFactory(column -> descriptionCell.forTable(column));

        // Each cell offers every MarkAsOption.
        updateScoreColumn.setCellFactory(column -> {

            return new RadioButtonCell<>(EnumSet.allOf(MarkAsOption.class));
        });

        // The row is looked up in the table's items, the sorted view, which holds the same entry
        // objects as the backing list, so setting the option fires the extractor update; the combo
        // is cleared because rows no longer share one value.
        updateScoreColumn.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ThreatItemTableEntry<?>, MarkAsOption>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<ThreatItemTableEntry<?>, MarkAsOption> t) {
                ((ThreatItemTableEntry) t.getTableView().getItems()
                        .get(t.getTablePosition().getRow())).setMarkAsOptionProperty(t.getNewValue());
                markAllComboBox.getSelectionModel().clearSelection();
                List<String> threatMarkers = new ArrayList<>();
                for(ThreatItemTableEntry threat : t.getTableView().getItems()) {
                    threatMarkers.add(threat.getMarkAsOptionProperty().getValue().toString());
                }
                
            }
        }
        );

        //Set the comparators
        threatTypeColumn.setComparator((final ThreatItemTableEntry<?> o1, final ThreatItemTableEntry<?> o2) -> {
            // An entry with a null type description compares greater, so in ascending order such
            // entries come last.
            if (o1.getThreatTypeDesc() == null) {
                return 1;
            }
            if (o2.getThreatTypeDesc() == null) {
                return -1;
            }
            return o1.getThreatTypeDesc().compareTo(o2.getThreatTypeDesc());
        });

        // Orders by the CTScore enum's declaration ordinal, and the descending sort type puts
        // higher ordinals first; a null score compares greater.
        threatColumn.setComparator((final Pair<String, CTScore> o1,
                final Pair<String, CTScore> o2) -> {
                    if (o1.getValue() == null) {
                        return 1;
                    }
                    if (o2.getValue() == null) {
                        return -1;
                    }
                    return Integer.valueOf(o1.getValue().ordinal()).compareTo(o2.getValue().ordinal());
                });

        // Closes the window without propagating anything.
        closeHyperLink.setOnAction(e -> getScene().getWindow().hide());
        disclaimerPane.visibleProperty().bind(showDisclaimerMessage.and(markSuspiciousButtonPressedProperty));


        // Places the details pane inside its container and stretches it to fit through FXUtils.
        threatDetailsContainer.getChildren().add(threatDetailPane);
        FXUtils.anchorPaneStretchToFit(threatDetailPane, 5);

    }

    /**
     * Started only from the OK handler; stopDelayTimer lets other code stop it before the
     * disclaimer appears.
     */
    private void startDelayTimer() {
        delay.play();
    }

    public void stopDelayTimer() {
        delay.stop();
    }

    /**
     * Through the bindings in init, setting false unlocks the button, table and graph; a null
     * argument fails on unboxing.
     */
    public void setOkButtonPressedProperty(Boolean okButtonPressed) {
        this.markSuspiciousButtonPressedProperty.set(okButtonPressed);
    }

    public void setCloseButtonPressedProperty(Boolean closeButtonPressed) {
        this.closeButtonPressedProperty.set(closeButtonPressed);
    }

    /**
     * Returns the live property, so a caller can observe or bind to the propagation state.
     */
    public BooleanProperty getMarkSuspiciousButtonPressedProperty() {
        return markSuspiciousButtonPressedProperty;
    }

    /**
     * Counts only awaited ids, and only while OK is pressed; removal happens on the event thread
     * and the UI work on the FX thread. For example, with {7, 9} awaited, event 7 shows the
     * progress message and event 9 empties the set and closes the window.
     */
    @Subscribe
    public void handle(ItemLoadedEvent event) {
        if (threatEventExpected.contains(event.get().getRecordId()) && markSuspiciousButtonPressedProperty.get()) {
            threatEventExpected.remove(event.get().getRecordId());
            FXUtils.executeOnFxThread(() -> {
                if (threatEventExpected.isEmpty()) {
                    getScene().getWindow().hide();
                } else {
                    progressMessageProperty.set("Propagating score ...");
                }
            });
        }
    }

    /**
     * Each call builds and starts a new Service whose Task writes every pending entry off the FX
     * thread while the table stays disabled by the OK-pressed flag.
     */
    private void propagateScore() {
        /**
         * SUSPICIOUS will be interpreted as LIKELY_NOTABLE_MANUAL
         * BAD will be interpreted as NOTABLE_MANUAL Other categories will use
         * the selected category reported by the user for current item
         */
        final Service<Void> markScore = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        // The work-in-progress flag is raised for the whole loop and lowered once
                        // the loop ends, whether or not every entry was written.
                        userScoreControl.getWorkInProgress().set(true);
                        try {

                        // The message property is bound to a label, so it is set on the FX thread.
                        FXUtils.executeOnFxThread(() -> progressMessageProperty.set("Propagating score ..."));
                        for (Map.Entry<Long, Pair<ThreatItem, CTScore>> item : threatItemScoreChangeMap.entrySet()) {
                            userScoreControl.saveUserCatInfo(item.getValue().getKey(), false);
                            // Every branch ends up recording USER_FLAGGED with the entry's stored
                            // score; the first two only single out the root item, compared by
                            // identity.
                            if (item.getValue().getKey() == selectedThreatItem
                                    && item.getValue().getValue() == CTScore.NOTABLE_MANUAL) {
                                AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(item.getValue().getKey(),
                                        CTAnalysisResult.CTAnalysisResultType.USER_FLAGGED, CTScore.NOTABLE_MANUAL);
                            } else if (item.getValue().getKey() == selectedThreatItem
                                    && item.getValue().getValue() == CTScore.LIKELY_NOTABLE_MANUAL) {
                                AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(item.getValue().getKey(),
                                        CTAnalysisResult.CTAnalysisResultType.USER_FLAGGED, CTScore.LIKELY_NOTABLE_MANUAL);
                            } else {
                                AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(item.getValue().getKey(),
                                        CTAnalysisResult.CTAnalysisResultType.USER_FLAGGED, item.getValue().getValue());
                            }
                        }
                        } finally {
                            userScoreControl.getWorkInProgress().set(false);
                        }
                        return null;
                    }

                    // JavaFX runs this on the FX thread after call returns normally; it re-enables
                    // the score control's undo button.
                    @Override
                    protected void succeeded() {
                        userScoreControl.getUndoButton().setDisable(false);
                    }

                    // Reports the failure as a notification bubble carrying the task's exception;
                    // the window stays open and the OK-pressed flag stays set.
                    @Override
                    protected void failed() {
                        CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE,
                                CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE, null,
                                "Error",
                                "Propagation of score Failed",
                                "Propagating scores using the recommendation engine failed.",
                                getException()));
                    }
                };
            }
        };

        markScore.start();
    }

    @Override
    public void setEventBus(final EventBus eventBus) {
        this.eventBus = eventBus;
        this.threatDetailPane.setEventBus(eventBus);
        eventBus.register(threatDetailPane);
    }

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    public void setProgressMessageProperty(final String progressMessage) {
        this.progressMessageProperty.set(progressMessage);
    }

    /**
     * Reacts only to selections published by graph node classes; the details are read lazily
     * through the supplier, and a lookup failure is logged and yields an empty Optional.
     */
    @Subscribe
    public void handle(GraphItemSelected ic) {
        if (ic.isPublishedBy(FXThreatNode.class) || ic.isPublishedBy(FXThreatNode.Row.class)) {
            threatDetailPane.reset();
            threatDetailPane.setSupplier(
                    () -> {
                        try {
                            return Optional.of(ic.get().getThreatItemDetails().values());
                        } catch (Exception ex) {
                            LOGGER.error("Error looking up threat item details", ex);
                            return Optional.empty();
                        }
                    }
            );
            threatDetailPane.paint();
        }
    }

    /**
     * Matches rows whose getThreatUUID equals the checked item's record id; on the FX thread it
     * raises the echo flag before setting the option, so the resulting list update resets the flag
     * instead of posting again.
     */
    @Subscribe
    public void handle(ItemChecked ic) {
        if (ic.isPublishedBy(RecommendThreatControl.class)) {
            return; //It is a self published event. It has already been handled on the change listener of recommendedThreatItems.
        }

        //It is a event published from other components. Now we need to update the related panel
        for (ThreatItemTableEntry<?> recommendedThreatItem : recommendedThreatItems) {
            if (Objects.nonNull(recommendedThreatItem.getThreatUUID())
                    && recommendedThreatItem.getThreatUUID().equals(ic.get().getRecordId())) {
                FXUtils.executeOnFxThread(() -> {
                    externalICEvtInProgress.set(true);
                    recommendedThreatItem.setMarkAsOptionProperty(ic.getMarkedScore());
                    markAllComboBox.getSelectionModel().clearSelection();
                });
            }
        }
    }

    /**
     * Each option carries its display name, also used as combo item and radio label through
     * toString, a CSS style class for its icon, and a score; NO_CHANGE's UNKNOWN score is never
     * written because the list listener drops No Change marks.
     */
    public enum MarkAsOption {
        BAD("Bad", "highThreatIcon", CTScore.NOTABLE_MANUAL),
        SUSPICIOUS("Suspicious", "mediumThreatIcon", CTScore.LIKELY_NOTABLE_MANUAL),
        NO_CHANGE("No Change", "whiteListIcon", CTScore.UNKNOWN);

        private final String displayName;
        private final String styleClass;
        private final CTScore score;

        private MarkAsOption(final String displayName, final String styleClass, final CTScore score) {
            this.displayName = displayName;
            this.styleClass = styleClass;
            this.score = score;
        }

        public String getStyleClass() {
            return styleClass;
        }

        public CTScore getScore() {
            return score;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Compares case-insensitively with the English locale, so "suspicious" yields SUSPICIOUS;
         * an unmatched name throws IllegalArgumentException, and a null name throws a
         * NullPointerException inside the filter.
         */
        public static MarkAsOption fromDisplayName(final String displayName) {
            return Arrays.stream(MarkAsOption.values())
                    .filter(markAsOption -> markAsOption.getDisplayName().toLowerCase(Locale.ENGLISH)
                    .equals(displayName.toLowerCase(Locale.ENGLISH)))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("MarkAsOption not found for displayName:" + displayName));
        }

        @Override
        public String toString() {
            return getDisplayName();
        }
    }

    /**
     * Clears graphic and text first because list cells are reused; a non-null item must be a
     * MarkAsOption display name, or fromDisplayName throws.
     */
    public static class ScoreListCell extends ListCell<String> {
        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            setGraphic(null);
            setText(null);
            if (item != null) {
                final ImageView image = new ImageView();
                final MarkAsOption option = MarkAsOption.fromDisplayName(item);
                image.getStyleClass().add(option.getStyleClass());
                setGraphic(image);
                setText(item);
            }
        }

    }

    /**
     * Although generic over any enum, each element is cast to MarkAsOption for its style class, so
     * T must in practice be MarkAsOption.
     */
    public static class RadioButtonCell<S, T extends Enum<T>> extends TableCell<S, T> {
        private EnumSet<T> enumeration;

        public RadioButtonCell(EnumSet<T> enumeration) {
            // Keeps its own copy, so later changes to the caller's set do not affect the buttons.
            this.enumeration = EnumSet.copyOf(enumeration);
        }

        @Override
        protected void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);

            // Builds a new box and toggle group on every update, with buttons in EnumSet order,
            // which is declaration order: Bad, Suspicious, No Change.
            if (!empty) {
                HBox hb = new HBox(10);
                hb.setAlignment(Pos.CENTER);
                ToggleGroup group = new ToggleGroup();
                for (final Enum<T> enumElement : enumeration) {
                    final RadioButton radioButton = new RadioButton(enumElement.toString());
                    radioButton.setUserData(enumElement);
                    radioButton.setToggleGroup(group);
                    final ImageView image = new ImageView();
                    image.getStyleClass().add(((MarkAsOption) enumElement).getStyleClass());
                    radioButton.setGraphic(image);
                    hb.getChildren().add(radioButton);
                    // The current value is selected before the listener below is attached, so
                    // showing the initial selection does not commit an edit.
                    if (enumElement.equals(item)) {
                        radioButton.setSelected(true);
                    }
                }
                group.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
                    @Override
                    public void changed(ObservableValue<? extends Toggle> ov, Toggle toggle, Toggle new_toggle) {
                        // Starts an edit on this cell's row and commits the chosen enum, which
                        // fires the column's onEditCommit handler.
                        getTableView().edit(getIndex(), getTableColumn());
                        commitEdit((T) new_toggle.getUserData());
                    }
                });

                setGraphic(hb);
            } else {
                setGraphic(null);
            }
            // Each update forces the cell enabled and fully opaque.
            setDisable(false);
            setOpacity(1.0);
        }
    }

}
