/*
 * Shows a session's timeline as a window of at most 1000 rows around a pivot time, loaded off the
 * FX thread and re-queried whenever the filter bar publishes a new direction, pivot, type set or
 * score filter. The volatile pivot fields (time, record id, direction, types, scores) are written
 * by load, the filter handler and the load task itself, and each update() call reads them to build
 * one SessionItemsManager query. After each query the table posts TimelineFilterEvents that enable
 * or disable the backward and forward buttons, based on what the results report. An index from
 * record id to rows lets score updates rescore and repaint only the affected rows. Row selection
 * and context menus resolve rows to cached threat items on background services before dispatching
 * a selection event or building menu entries.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.core.SessionActivity;
import com.dorrolia.df.cybertriage.core.SessionManager;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.event.session.SessionProcessingComplete;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedFileItems;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.FileCorrelatedThreat;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.TimelineEvent;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.timeline.TimelineItem;
import com.dorrolia.df.cybertriage.timeline.TimelineQueryDirection;
import com.dorrolia.df.cybertriage.timeline.TimelineResults;
import com.dorrolia.df.cybertriage.ui.actions.CollectFileContentAction;
import com.dorrolia.df.cybertriage.ui.actions.ExportFileAction;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextCell;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.ui.views.ContentDataLoader;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextMenuGenerator;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextRowUtil;
import com.dorrolia.df.cybertriage.ui.widgets.filters.TimelineFilter;
import com.dorrolia.df.cybertriage.utils.FileUtils;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.dorrolia.fx.event.ActivateTableViewEvent;
import com.dorrolia.fx.event.DataLoadTaskStatusEvent;
import com.dorrolia.fx.event.TimelineFilterEvent;
import com.dorrolia.fx.event.WrappedRelayEvent;
import com.dorrolia.fx.utils.FXService;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleLongProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Pair;

import org.controlsfx.control.action.ActionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timeline view plugged into the ContentDataLoader framework: the framework calls load to start a
 * view, getPaintJob to repaint it, and the handle methods on its event bus for filter, score and
 * processing events.
 */
public class TimelineTable extends ContentDataLoader {

    static final Logger LOGGER = LoggerFactory.getLogger(TimelineTable.class);

    /**
     * Maximum number of timeline rows requested per query, so one page never holds more than 1000
     * items whatever the direction.
     */
    private static final int QUERY_LIMIT = 1000;
    @FXML
    private BorderPane timelineContainerPane;

    /**
     * Package-private so other classes in this package can reach the table; it is both the row
     * display and the source of the pivot rows for FORWARD, BACKWARD and AROUND queries.
     */
    @FXML
    TableView<TimelineItem> timelineTableview;
    @FXML
    private TableColumn<TimelineItem, Number> timestampColumn;
    @FXML
    private TableColumn<TimelineItem, Pair<String, CTScore>> descriptionColumn;
    @FXML
    private TableColumn<TimelineItem, String> typeColumn;
    @FXML
    private TableColumn<TimelineItem, Long> objectIdColumn;
    /**
     * Overlay brought to the front when a load starts, and covered again by timelineContainerPane
     * when the load succeeds or fails.
     */
    @FXML
    private BorderPane greyBox;

    private Stage stage;

    /*
     * fields used to update the filter based on current reference point
     * i.e. query direction
     */
    private volatile DataProvider dataProvider;
    /**
     * Record id of the row the AROUND query is centred on; after the query, the row with this id
     * and the pivot epoch becomes the selected row, and null means centre on the middle row
     * instead.
     */
    private volatile Long referenceRecordId;
    /**
     * Pivot time used as the query epoch for AROUND and LATEST; null falls back to the first row's
     * epoch (AROUND) or -1 (LATEST or empty table).
     */
    private volatile ZonedDateTime zDateTime;
    /**
     * Direction of the next query; when null, the load task picks LATEST for an empty table and
     * AROUND otherwise.
     */
    private volatile TimelineQueryDirection queryDirection;
    /**
     * Event types passed to the query; it starts with every type TimelineFilter knows, and it is
     * cleared to empty for collections created before the version checked in
     * checkTimelineDbVersion.
     */
    private volatile Set<String> filterTypes = new HashSet<>(TimelineFilter.getTypes());
    /**
     * Set from the filter event's apply-button flag; when true during an AROUND load, the
     * currently selected row replaces the pivot time and record id.
     */
    volatile Boolean isFilterAppliedByUser = false;
    /**
     * Score filter passed unchanged to the query and echoed in every posted filter event; it is
     * reset to empty when the view is opened on a specific timeline event.
     */
    volatile Set<String> badScores = Collections.EMPTY_SET;

    /**
     * Backing list of the table; replaced wholesale by data.setAll after each successful query,
     * which also rebuilds timelinedataIndexedView through the listener added in initialize.
     */
    private final ObservableList<TimelineItem> data = FXCollections.observableArrayList();

    /**
     * Maps tlItem RecordIDs to tlItems for quick lookup of which tlItems match an update in score.
     */
    private Map<Long, List<TimelineItem>> timelinedataIndexedView = new HashMap<>();

    /**
     * Holds the current load so that a later update() can cancel it before starting a new one,
     * which keeps an older, slower query from overwriting newer results.
     */
    Service<Pair<Integer, TimelineResults>> loadTimelineService;

    public TimelineTable(Stage stage) {
        this.stage = stage;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("TimelineTable.fxml"));
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();

        } catch (IOException exception) {
            LOGGER.error("Failed to load fxml", exception);
        }
    }

    /**
     * Wires up the table once the FXML fields are injected: the row factory with its context
     * menus, the selection listener, the cell factories for each column, the backing list and the
     * record-id index.
     */
    @FXML
    void initialize() {
        // These checks run only when Java assertions are enabled; they name each fx:id the FXML
        // must define, including the ones inherited from ContentDataLoader.
        assert containerStackPane != null : "fx:id=\"containerStackPane\" was not injected: check your FXML file 'TimelineTable.fxml'.";
        assert timelineTableview != null : "fx:id=\"timelineTableview\" was not injected: check your FXML file 'TimelineTable.fxml'.";
        assert timestampColumn != null : "fx:id=\"timestampColumn\" was not injected: check your FXML file 'TimelineTable.fxml'.";
        assert descriptionColumn != null : "fx:id=\"descriptionColumn\" was not injected: check your FXML file 'TimelineTable.fxml'.";
        assert typeColumn != null : "fx:id=\"typeColumn\" was not injected: check your FXML file 'TimelineTable.fxml'.";
        assert disclaimerPane != null : "fx:id=\"disclaimerPane\" was not injected: check your FXML file 'TimelineTable.fxml'.";
        assert disclaimerMessageLabel != null : "fx:id=\"disclaimerMessageLabel\" was not injected: check your FXML file 'TimelineTable.fxml'.";
        assert dismiss != null : "fx:id=\"dismiss\" was not injected: check your FXML file 'TimelineTable.fxml'.";
        assert greyBox != null : "fx:id=\"greyBox\" was not injected: check your FXML file 'TimelineTable.fxml'.";
        assert timelineContainerPane != null : "fx:id=\"timelineContainerPane\" was not injected: check your FXML file 'TimelineTable.fxml'.";
        assert objectIdColumn != null : "fx:id=\"objectIdColumn\" was not injected: check your FXML file 'TimelineTable.fxml'.";

        timelineTableview.setPlaceholder(new Label("No items found in this time range."));

        timelineTableview.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // Every row installs its own context-menu handler for its current item; empty rows drop
        // the handler so a reused row never offers a menu for a stale item.
        timelineTableview.setRowFactory(tableView -> new TableRow<TimelineItem>() {
            @Override
            protected void updateItem(TimelineItem item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    //add a context menu for the row's item
                    setOnContextMenuRequested(event -> {

                        // With several rows selected the menu is built from all of them, on a
                        // background service, because resolving each row may need a cache load;
                        // with one row the menu is built for this row's item.
                        List<TimelineItem> selectedItems = timelineTableview.getSelectionModel().getSelectedItems();
                        if (selectedItems.size() > 1) {
                            List<TimelineItem> timelineItems = timelineTableview.getSelectionModel().getSelectedItems();
                            // A new Service is made per request, so each right-click resolves the
                            // selection it saw at that moment.
                            Service<Void> selectionService = new Service<Void>() {
                                @Override
                                protected Task<Void> createTask() {
                                    return new Task<Void>() {
                                        @Override
                                        protected Void call() throws Exception {
                                            List<ThreatItem> selectedItems = new ArrayList<>();
                                            for (TimelineItem selected : timelineItems) {
                                                List<ThreatItem> items = new ArrayList<>();
                                                Long sessionId = getCollection().getCollectionId();
                                                // Looks the record id up in the session cache first
                                                // and loads it into the cache only on a miss, so
                                                // repeated menus over the same rows skip the reload.
                                                Optional<ThreatItem> oThreatItem = CachedSessionItems.get().getItemsFromCache(sessionId, selected.getRecordId());
                                                if (!oThreatItem.isPresent()) {
                                                    items.addAll(CachedSessionItems.get().addItemsToCache(sessionId, ImmutableSet.of(selected.getRecordId())));
                                                } else {
                                                    items.add(oThreatItem.get());
                                                }

                                                // Only rows that resolve to exactly one threat item
                                                // go into the menu; rows that resolve to zero or
                                                // several items are skipped and logged.
                                                if (items.size() == 1) {
                                                    selectedItems.add(items.get(0));
                                                } else {
                                                    LOGGER.info("More than one result returned when looking up threat item rid {}", selected.getRecordId());
                                                }
                                            }
                                            // When no row resolves, no menu is built and nothing
                                            // is shown.
                                            if (selectedItems.size() > 0) {
                                                List<ThreatItemTableEntry> selctedEntries = selectedItems.stream().map(i -> ThreatItemTableEntry.getInstance(i)).collect(Collectors.toList());
                                                ContextMenu multiSelectContextMenu = ContextMenuGenerator.generateMultiSelectMenu(selctedEntries);
                                                //the menu can only be shown on the FX thread
                                                Platform.runLater(() -> showContextMenu(multiSelectContextMenu, event));
                                            }
                                            return null;
                                        }
                                    };
                                }
                            };
                            selectionService.start();
                        } else {
                            // Single-row menu: the editor and comment entries are added at once,
                            // and the analytics lookup below may append more entries to this same
                            // menu object when its result arrives.
                            ContextMenu contextMenu = new ContextMenu();

                            //if current view is an editor, make it 'context aware'
                            Optional<MenuItem> editorMenu = ContextRowUtil.createEditorContextMenuItem(tableView);
                            if (editorMenu.isPresent()) {
                                contextMenu.getItems().add(editorMenu.get());
                            }

                            // The comment dialog entry is keyed by the row's record id, so it is
                            // offered even when the row does not resolve to a threat item.
                            Optional<MenuItem> createCommentDialogMenuItem = ContextRowUtil.createUserCommmentDialog(item.getRecordId());
                            if (createCommentDialogMenuItem.isPresent()) {
                                contextMenu.getItems().add(createCommentDialogMenuItem.get());

                            }

                            // File, export, collect, timeline, blacklist and not-a-threat entries
                            // are only offered when the license supports analytics; otherwise the
                            // menu holds just the entries added above.
                            if (LicenseManager.getInstance().getLicense().supportsAnalytics()) {
                                // The second lambda receives the Optional produced by the first
                                // and adds entries only when an item was found; an empty Optional
                                // leaves the menu as it is.
                                FXService<Optional<? extends ThreatItem>> threatItemLookup
                                        = new FXService<Optional<? extends ThreatItem>>(
                                                () -> {
                                                    // Types that start with "$" are looked up by record
                                                    // id in the file-item cache, as they are also the
                                                    // types shown with file-time tooltips in typeColumn;
                                                    // all others come from the session-item cache.
                                                    if (item.getShortDesc().startsWith("$")) {
                                                        return CachedFileItems.get().getItemByRID(getCollection().getCollectionId(), item.getRecordId(), false);
                                                    } else {
                                                        return CachedSessionItems.get().getItemsFromCache(getCollection().getCollectionId(), item.getRecordId());
                                                    }
                                                },
                                                (Optional<? extends ThreatItem> oThreatItem) -> {

                                                    if (oThreatItem.isPresent()) {
                                                        ThreatItem threatItem = oThreatItem.get();
                                                        // File items get the browse, content and timeline
                                                        // entries; the content entry is Export when the
                                                        // content was already collected, else Collect when
                                                        // ContextMenuGenerator says collection is possible,
                                                        // else none.
                                                        if (threatItem instanceof CTFile) {
                                                            // add the 'Open in file explorer' menu
                                                            Optional<MenuItem> omi = ContextRowUtil.createOpenInFileBrowser(item.getDesc(), item.getRecordId());
                                                            if (omi.isPresent()) {
                                                                contextMenu.getItems().add(omi.get());
                                                            }
                                                            if (((CTFile) threatItem).wasContentCollected()) {
                                                                contextMenu.getItems().add(ActionUtils.createMenuItem(new ExportFileAction((CTFile) threatItem)));
                                                            } else if (ContextMenuGenerator.canCollectFileContent((CTFile) threatItem)) {
                                                                contextMenu.getItems().add(ActionUtils.createMenuItem(new CollectFileContentAction(null, (CTFile) threatItem)));
                                                            }
                                                            // The timeline entry is built from the file's
                                                            // timeline events fetched with an argument of 2;
                                                            // ContextRowUtil decides whether any entry results.
                                                            Optional<MenuItem> oTimelineMenuItem = ContextRowUtil.createOpenInTimelineMenuItem(threatItem.getTimelineEvents(2));
                                                            if (oTimelineMenuItem.isPresent()) {
                                                                contextMenu.getItems().add(oTimelineMenuItem.get());
                                                            }
                                                        }
                                                        //for threats correlated with a file, offer to open that file
                                                        if (threatItem instanceof FileCorrelatedThreat) {
                                                            // A correlated threat that is not itself a file gets
                                                            // a browse entry for its correlated file's path and
                                                            // record id, when such a file is present.
                                                            if (!(threatItem instanceof CTFile) && ((FileCorrelatedThreat) threatItem).getCorrelatedFile().isPresent()) {
                                                                CTFile correlatedFile = ((FileCorrelatedThreat) threatItem).getCorrelatedFile().get();
                                                                Optional<MenuItem> omi = ContextRowUtil.createOpenInFileBrowser(correlatedFile.getPath(), correlatedFile.getRecordId());
                                                                if (omi.isPresent()) {
                                                                    contextMenu.getItems().add(omi.get());
                                                                }
                                                            }
                                                        }
                                                        //create the blacklisting menu
                                                        Optional<List<MenuItem>> oBlackListMenuItem = ContextRowUtil.createBlacklistContextMenuItem(threatItem, true);
                                                        if (oBlackListMenuItem.isPresent()) {
                                                            contextMenu.getItems().addAll(oBlackListMenuItem.get());
                                                        }
                                                        //create the whitelist menu
                                                        Optional<List<MenuItem>> oWhiteListMenuItem = ContextRowUtil.createNotAThreatContextMenuItem(threatItem);
                                                        if (oWhiteListMenuItem.isPresent()) {
                                                            contextMenu.getItems().addAll(oWhiteListMenuItem.get());
                                                        }
                                                    }
                                                },
                                                "tl-mnu-file-lookup");

                                threatItemLookup.start();
                            }
                            // Runs right after the lookup is started, so it sees only the entries
                            // added so far; showContextMenu skips the call when that list is
                            // empty.
                            showContextMenu(contextMenu, event);
                        }
                    });

                } else {
                    //remove row context menu if any
                    setContextMenu(null);
                    setOnContextMenuRequested(null);
                }
            }

            // Shows the menu at the screen position of the right-click, and only when it has at
            // least one item, so an empty popup never appears.
            final void showContextMenu(ContextMenu contextMenu, ContextMenuEvent event) {
                if (!contextMenu.getItems().isEmpty()) {
                    //set the position of the context menu to the context menu request event's screen x and y coordinates
                    contextMenu.setY(event.getScreenY());
                    contextMenu.setX(event.getScreenX());
                    contextMenu.show(getScene().getWindow());
                }
            }
        });

        // Multiple selection mode is what lets the context menu handler above take the multi-row
        // branch.
        timelineTableview.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // On every selection change the selected rows are resolved to threat items on a background
        // service and sent out with dispatchSelectionEvent; an empty selection dispatches null at
        // once so listeners can clear their state.
        timelineTableview.getSelectionModel().getSelectedItems().addListener((ListChangeListener) (change) -> {
            List<TimelineItem> timelineItems = timelineTableview.getSelectionModel().getSelectedItems();
            if (!timelineItems.isEmpty()) {
                Service<Void> selectionService = new Service<Void>() {
                    @Override
                    protected Task<Void> createTask() {
                        return new Task<Void>() {
                            @Override
                            protected Void call() throws Exception {
                                List<ThreatItem> selectedItems = new ArrayList<>();
                                for (TimelineItem selected : timelineItems) {
                                    // Null entries in the selection list are skipped before their
                                    // record id is read.
                                    if (selected != null) {
                                        List<ThreatItem> items = new ArrayList<>();
                                        Long sessionId = getCollection().getCollectionId();
                                        Optional<ThreatItem> oThreatItem = CachedSessionItems.get().getItemsFromCache(sessionId, selected.getRecordId());
                                        if (!oThreatItem.isPresent()) {
                                            items.addAll(CachedSessionItems.get().addItemsToCache(sessionId, ImmutableSet.of(selected.getRecordId())));
                                        } else {
                                            items.add(oThreatItem.get());
                                        }

                                        if (items.size() == 1) {
                                            selectedItems.add(items.get(0));
                                        } else {
                                            LOGGER.info("More than one result returned when looking up threat item rid {}", selected.getRecordId());
                                        }
                                    }

                                }
                                if (selectedItems.size() > 0) {
                                    // Dispatched from the service's task, and only when at least
                                    // one row resolved; if every row failed to resolve, no
                                    // selection event is sent.
                                    dispatchSelectionEvent(selectedItems, timelineTableview);
                                }
                                return null;
                            }
                        };
                    }
                };
                selectionService.start();
            } else {
                // An empty selection, such as after the table's rows are replaced, sends null
                // rather than an empty list.
                dispatchSelectionEvent(null, timelineTableview);
            }
        });

        // Map table columns to data columns
        timestampColumn.setCellValueFactory(cellData -> new SimpleLongProperty(cellData.getValue().getEpoch()));
        // Timestamps are stored as epoch seconds and shown in the Etc/GMT zone, so an epoch of 0
        // displays as midnight on 1 January 1970 regardless of the machine's zone.
        timestampColumn.setCellFactory(new Callback<TableColumn<TimelineItem, Number>, TableCell<TimelineItem, Number>>() {
            @Override
            public TableCell<TimelineItem, Number> call(final TableColumn<TimelineItem, Number> param) {
                return new TableCell<TimelineItem, Number>() {
                    @Override
                    protected void updateItem(Number item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty || item == null) {
                            setText(null);
                        } else {
                            setText(TimestampUtil.formatForDisplay(ZonedDateTime.ofInstant(Instant.ofEpochSecond(item.longValue()), ZoneId.of("Etc/GMT")), false));
                        }
                    }
                };
            }

        });

        // The description value pairs the text with the item's CTScore, so the shared
        // ScoreDecoratedTextCell can decorate each description by its score; setScore on an item
        // updates this property.
        descriptionColumn.setCellValueFactory(cellData -> cellData.getValue().descriptionWithScoreProperty());
        final ScoreDecoratedTextCell<TimelineItem> cell = new ScoreDecoratedTextCell<>();
        descriptionColumn.setCellFactory((TableColumn<TimelineItem, Pair<String, CTScore>> column) -> cell.forTable(column));

        // Reads the shortDesc property; the CSV export uses the same raw shortDesc, while the cell
        // below may display a different text.
        typeColumn.setCellValueFactory(new PropertyValueFactory<TimelineItem, String>("shortDesc"));
        typeColumn.setCellFactory(column -> {
            return new TableCell<TimelineItem, String>() {

                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    TableRow<TimelineItem> tableRow = getTableRow();
                    TimelineItem rowItem = tableRow == null ? null : tableRow.getItem();
                    setTooltip(null);
                    if (item == null || empty) {
                        setText(null);
                    } else if (item.startsWith("$") && (null != rowItem)) {
                        setText(FileUtils.getPriorityDescr(item));
                        String toolTipText = generateToolTipText(item, rowItem);
                        Tooltip tip = new Tooltip(toolTipText);
                        setTooltip(tip);
                    } else {
                        setText(item);
                    }
                }

                // Builds the tooltip from the type string: the part before the first double space
                // lists the Standard Information times and the part after it lists the File Name
                // times, each letter M, A, C or B adding a Modified, Accessed, Changed or Created
                // line. For example, "MA  B" yields Modified and Accessed under Standard
                // Information and Created under File Name, all at the row's time.
                private String generateToolTipText(String item, TimelineItem rowItem) {
                    String timeStr = TimestampUtil.formatForDisplay(ZonedDateTime.ofInstant(Instant.ofEpochSecond(rowItem.getEpoch()), ZoneId.of("Etc/GMT")), false);
                    StringBuilder tip = new StringBuilder();
                    StringBuilder tipSi = new StringBuilder();
                    // Splitting on two spaces gives parts[0] and parts[1]; letters are matched
                    // with contains, so their order within each part does not matter.
                    String[] parts = item.split("  ");
                    if (parts[0].contains("M")) {
                        tipSi.append("\tModified: ").append(timeStr).append("\n");
                    }
                    if (parts[0].contains("A")) {
                        tipSi.append("\tAccessed: ").append(timeStr).append("\n");
                    }
                    if (parts[0].contains("C")) {
                        tipSi.append("\tChanged: ").append(timeStr).append("\n");
                    }
                    if (parts[0].contains("B")) {
                        tipSi.append("\tCreated: ").append(timeStr).append("\n");
                    }

                    StringBuilder tipFn = new StringBuilder();

                    if (parts[1].contains("M")) {
                        tipFn.append("\tModified: ").append(timeStr).append("\n");
                    }
                    if (parts[1].contains("A")) {
                        tipFn.append("\tAccessed: ").append(timeStr).append("\n");
                    }
                    if (parts[1].contains("C")) {
                        tipFn.append("\tChanged: ").append(timeStr).append("\n");
                    }
                    if (parts[1].contains("B")) {
                        tipFn.append("\tCreated: ").append(timeStr).append("\n");
                    }
                    // A section heading is written only when its part produced at least one line,
                    // so a part with none of the four letters adds nothing to the tooltip.
                    if (!tipSi.toString().isEmpty()) {
                        tip.append("Standard Information Time: \n");
                        tip.append(tipSi.toString());
                        tip.append("\n");
                    }

                    if (!tipFn.toString().isEmpty()) {
                        tip.append("File Name Time: \n");
                        tip.append(tipFn.toString());
                        tip.append("\n");
                    }
                    return tip.toString();
                }

            };
        });

        // From here on the table shows the data list, so every later data.setAll changes the
        // displayed rows directly.
        timelineTableview.setItems(data);

        objectIdColumn.setCellValueFactory(new PropertyValueFactory<TimelineItem, Long>("recordId"));
        // The record id column is removed in release builds and kept in every other build type.
        if (VersionInfo.getBuildType() == VersionInfo.BuildType.RELEASE) {
            timelineTableview.getColumns().remove(objectIdColumn);
        }

        // Rebuilds the whole record-id index on any change to data; several rows can share a
        // record id, which is why each key maps to a list. For rows with ids 5, 5 and 7 the index
        // becomes {5: [two rows], 7: [one row]}.
        data.addListener((ListChangeListener<TimelineItem>) c
                -> timelinedataIndexedView = data.stream()
                        .collect(Collectors.groupingBy(TimelineItem::getRecordId))
        );

    }

    /**
     * The framework's paint job simply reruns the query with the current pivot fields.
     */
    @Override
    public Runnable getPaintJob() {
        return () -> {
            update();
        };
    }

    /**
     * Starts a full refresh: hides the disclaimer, checks on a separate service whether the
     * session is still in the JSON_PARSING task, and starts a new query task whose success handler
     * replaces the rows and updates the filter bar buttons.
     */
    private void update() {
        // Cancelling the running load means only the latest request's succeeded() runs and
        // replaces the rows.
        if (null != loadTimelineService && loadTimelineService.isRunning()) {
            loadTimelineService.cancel();
        }

        // The disclaimer is hidden first so it only shows again if the check below still finds a
        // JSON_PARSING activity.
        FXUtils.executeOnFxThread(() -> {
            disclaimerPane.setVisible(false);
        });

        //setup the disclaimer text
        FXService<Map<String, Object>> renderDisclaimerTextService
                = new FXService<>(
                        () -> {
                            try {
                                // Reads the collection's session activities off the FX thread and
                                // passes them on in a map under the key "sessionactivities".
                                List<SessionActivity> activeSessionActivities = SessionManager.getInstance().getCollectionActivities(getCollection().getCollectionId());
                                return ImmutableMap.<String, Object>builder()
                                        .put("sessionactivities", activeSessionActivities).build();
                            } catch (AppException ex) {
                                LOGGER.error("Error looking up agent version or getting session activities", ex);
                                return Collections.EMPTY_MAP;
                            }
                        },
                        (Map<String, Object> val) -> {
                            List<SessionActivity> activeSessionActivities = (List<SessionActivity>) val.get("sessionactivities");
                            String collectiontoolVersion = (String) val.get(FieldName.AGENT_VERSION.toString());

                            // While any activity is still parsing JSON, the disclaimer shows this
                            // exact text; handle(WrappedRelayEvent) compares against the same
                            // string to know when to reload, so both must stay identical.
                            if (activeSessionActivities.stream().anyMatch(s -> (s.getTask() == SessionActivity.Task.JSON_PARSING))) {

                                FXUtils.executeOnFxThread(() -> {
                                    disclaimerMessageLabel.setText("Events are not yet available for viewing.");
                                    disclaimerPane.setVisible(true);
                                });
                            }

                        },
                        "disclaimer-text-default",
                        FXService.ThreadGroupType.DEFAULT
                );
        renderDisclaimerTextService.start();

        // The task returns the index of the row to select together with the query results;
        // succeeded() uses both to fill and position the table.
        loadTimelineService = new Service<Pair<Integer, TimelineResults>>() {
            @Override
            protected Task<Pair<Integer, TimelineResults>> createTask() {
                return new Task<Pair<Integer, TimelineResults>>() {
                    @Override
                    protected Pair<Integer, TimelineResults> call() throws Exception {

                        // Puts the grey box over the table while the query runs; succeeded() and
                        // failed() both put timelineContainerPane back in front.
                        Platform.runLater(() -> {
                            greyBox.toFront();
                            timelineTableview.requestFocus();
                        });

                        int selectedIndex = 0;

                        // A null direction is only filled in here, and the choice depends on
                        // whether the table already has rows.
                        if (Objects.isNull(queryDirection)) {
                            if (timelineTableview.getItems().size() == 0) {
                                queryDirection = TimelineQueryDirection.LATEST;
                            } else if (timelineTableview.getItems().size() > 0) {
                                queryDirection = TimelineQueryDirection.AROUND;
                            }
                        }

                        Long epoch;
                        Long recordId = referenceRecordId;

                        switch (queryDirection) {
                            case AROUND:
                                // AROUND pivots on zDateTime when set, else on the first visible
                                // row's epoch, else on -1 for an empty table.
                                epoch = zDateTime != null ? zDateTime.toEpochSecond() : timelineTableview.getItems().size() > 0 ? timelineTableview.getItems().get(0).getEpoch() : -1L;
                                // When the user pressed apply with a row selected, that row
                                // becomes the pivot and its id is stored in referenceRecordId so
                                // the same row is selected again after the query.
                                if (isFilterAppliedByUser != null && isFilterAppliedByUser && timelineTableview.getSelectionModel().getSelectedItem() != null) {
                                    epoch = timelineTableview.getSelectionModel().getSelectedItem().getEpoch();
                                    recordId = timelineTableview.getSelectionModel().getSelectedItem().getRecordId();
                                    referenceRecordId = recordId;
                                }
                                break;
                            case FORWARD:
                                // FORWARD continues from the last visible row and BACKWARD from
                                // the first, passing both epoch and record id so the query knows
                                // exactly where the previous page ended.
                                TimelineItem lastItem = timelineTableview.getItems().get(timelineTableview.getItems().size() - 1);
                                epoch = lastItem.getEpoch();
                                recordId = lastItem.getRecordId();
                                break;
                            case BACKWARD:
                                TimelineItem firstItem = timelineTableview.getItems().get(0);
                                epoch = firstItem.getEpoch();
                                recordId = firstItem.getRecordId();
                                break;
                            case LATEST:
                            default:
                                epoch = zDateTime != null ? zDateTime.toEpochSecond() : -1L;
                        }
                        // Older collections are queried with an empty type set; newer ones are
                        // given every type again if the set was left empty.
                        if (checkTimelineDbVersion()) {
                            filterTypes.clear();
                        } else if (filterTypes.isEmpty()) {
                            filterTypes.addAll(TimelineFilter.getTypes());
                        }

                        SessionItemsManager sim = SessionItemsManager.getInstance();
                        // One query fetches up to QUERY_LIMIT rows for the chosen direction,
                        // pivot, types and score filter, and also reports whether more rows exist
                        // backward and forward.
                        TimelineResults itemList = sim.getTimelineItems(getCollection().getCollectionId(),
                                QUERY_LIMIT, queryDirection,
                                epoch,
                                recordId,
                                filterTypes, badScores);

                        switch (queryDirection) {
                            case AROUND:
                                // With a reference record, the row to select is the first whose
                                // record id and epoch both match the pivot; if none matches, index
                                // 0 is kept.
                                if (referenceRecordId != null) {
                                    for (int i = 0; i < itemList.getTimelineItems().size(); i++) {
                                        TimelineItem ti = itemList.getTimelineItems().get(i);
                                        if (ti.getRecordId().equals(referenceRecordId) && ti.getEpoch() == epoch) {
                                            selectedIndex = i;
                                            break;
                                        }
                                    }

                                } else {
                                    // Without a reference record the middle row is selected when
                                    // there are more than two rows, e.g. 1000 rows give index 500,
                                    // while one or two rows give index 0.
                                    selectedIndex = itemList.getTimelineItems().size() > 2 ? itemList.getTimelineItems().size() / 2 : 0;
                                }
                                break;
                            case FORWARD:
                                selectedIndex = 0;
                                break;
                            case BACKWARD:
                                selectedIndex = 0;
                                break;
                            case LATEST:
                            default:
                                selectedIndex = 0;
                                break;
                        }
                        for (TimelineItem timelineItem : itemList.getTimelineItems()) {
                            // Scores are attached on the worker thread before the rows reach the
                            // table, so the description cells show each item's current score as
                            // soon as they are displayed.
                            timelineItem.setScore(dataProvider.getScoreKeeper().getItemScore(timelineItem.getRecordId()));
                        }
                        return new Pair(selectedIndex, itemList);
                    }

                    @Override
                    protected void succeeded() {

                        // Before looking at the results, the filter bar is told whether filtering
                        // is disabled (old collections) and both direction buttons are first
                        // enabled; the posts below then disable them as the results require.
                        TimelineTable.this.getEventBus().post(new TimelineFilterEvent.Builder(this).disableFilter(checkTimelineDbVersion()).build());
                        TimelineTable.this.getEventBus().post(new TimelineFilterEvent.Builder(this).filterTypes(filterTypes).direction(TimelineQueryDirection.BACKWARD).disable(false).badScores(badScores).build());
                        TimelineTable.this.getEventBus().post(new TimelineFilterEvent.Builder(this).filterTypes(filterTypes).direction(TimelineQueryDirection.FORWARD).badScores(badScores).disable(false).build());

                        try {
                            Pair<Integer, TimelineResults> items = get();
                            if (items.getValue().getTimelineItems().size() > 0) {
                                // Non-empty results replace every row, the computed index is
                                // selected, and the view is scrolled to it.
                                timelineTableview.getItems().clear();
                                List<TimelineItem> value = items.getValue().getTimelineItems();
                                data.setAll(value);
                                timelineTableview.setItems(data);
                                timelineTableview.getSelectionModel().select(items.getKey());

                                if (items.getKey() == 0) {
                                    timelineTableview.scrollTo(0);
                                } else {
                                    // scroll so that the selected row is not at the top of the table
                                    int offset = (int) (timelineTableview.getHeight() / 90);
                                    // The scroll target sits height/90 rows above the selected row
                                    // so the selection is not pinned to the top; for a 540-pixel
                                    // table that is 6 rows, so index 500 scrolls to 494, and no
                                    // scroll happens when the difference is zero or less.
                                    if (items.getKey() - offset > 0) {
                                        timelineTableview.scrollTo(items.getKey() - offset);
                                    }
                                }

                                //enable the buttons based on the query results
                                if (queryDirection == TimelineQueryDirection.AROUND) {
                                    // After AROUND, FORWARD or BACKWARD results, each button is
                                    // disabled exactly when the query reports no further rows in
                                    // its direction.
                                    TimelineTable.this.getEventBus().post(new TimelineFilterEvent.Builder(this).filterTypes(filterTypes).direction(TimelineQueryDirection.BACKWARD).badScores(badScores).disable(!items.getValue().getBackwardEnabled()).build());
                                    TimelineTable.this.getEventBus().post(new TimelineFilterEvent.Builder(this).filterTypes(filterTypes).direction(TimelineQueryDirection.FORWARD).badScores(badScores).disable(!items.getValue().getForwardEnabled()).build());
                                }

                                //for going forward
                                if (queryDirection == TimelineQueryDirection.FORWARD) {
                                    TimelineTable.this.getEventBus().post(new TimelineFilterEvent.Builder(this).filterTypes(filterTypes).direction(TimelineQueryDirection.BACKWARD).badScores(badScores).disable(!items.getValue().getBackwardEnabled()).build());
                                    TimelineTable.this.getEventBus().post(new TimelineFilterEvent.Builder(this).filterTypes(filterTypes).direction(TimelineQueryDirection.FORWARD).badScores(badScores).disable(!items.getValue().getForwardEnabled()).build());
                                }
                                //for going backwards
                                if (queryDirection == TimelineQueryDirection.BACKWARD) {
                                    TimelineTable.this.getEventBus().post(new TimelineFilterEvent.Builder(this).filterTypes(filterTypes).direction(TimelineQueryDirection.BACKWARD).badScores(badScores).disable(!items.getValue().getBackwardEnabled()).build());
                                    TimelineTable.this.getEventBus().post(new TimelineFilterEvent.Builder(this).filterTypes(filterTypes).direction(TimelineQueryDirection.FORWARD).badScores(badScores).disable(!items.getValue().getForwardEnabled()).build());
                                }
                            } else {
                                //around with no results disables both buttons
                                if (queryDirection == TimelineQueryDirection.AROUND) {
                                    // An empty AROUND result clears the table and disables both
                                    // buttons, since nothing exists around the pivot.
                                    data.setAll(items.getValue().getTimelineItems());
                                    TimelineTable.this.getEventBus().post(new TimelineFilterEvent.Builder(this).filterTypes(filterTypes).direction(TimelineQueryDirection.FORWARD).badScores(badScores).disable(true).build());
                                    TimelineTable.this.getEventBus().post(new TimelineFilterEvent.Builder(this).filterTypes(filterTypes).direction(TimelineQueryDirection.BACKWARD).badScores(badScores).disable(true).build());
                                }
                                //disable the button if no data was returned
                                if (queryDirection == TimelineQueryDirection.FORWARD) {
                                    // An empty FORWARD or BACKWARD result leaves the current rows
                                    // in place and disables only the button for the direction just
                                    // tried.
                                    TimelineTable.this.getEventBus().post(new TimelineFilterEvent.Builder(this).filterTypes(filterTypes).direction(TimelineQueryDirection.FORWARD).badScores(badScores).disable(true).build());
                                }
                                //disable the button if no data was returned
                                if (queryDirection == TimelineQueryDirection.BACKWARD) {
                                    TimelineTable.this.getEventBus().post(new TimelineFilterEvent.Builder(this).filterTypes(filterTypes).direction(TimelineQueryDirection.BACKWARD).badScores(badScores).disable(true).build());
                                }

                            }

                            //for latest enable the buttons based on the query results
                            if (queryDirection == TimelineQueryDirection.LATEST) {
                                // LATEST clears the table only when it returned nothing; non-empty
                                // results were already applied above, and both buttons then follow
                                // the query's flags.
                                if (items.getValue().getTimelineItems().isEmpty()) {
                                    data.setAll(items.getValue().getTimelineItems());
                                }
                                TimelineTable.this.getEventBus().post(new TimelineFilterEvent.Builder(this).filterTypes(filterTypes).direction(TimelineQueryDirection.BACKWARD).badScores(badScores).disable(!items.getValue().getBackwardEnabled()).build());
                                TimelineTable.this.getEventBus().post(new TimelineFilterEvent.Builder(this).filterTypes(filterTypes).direction(TimelineQueryDirection.FORWARD).badScores(badScores).disable(!items.getValue().getForwardEnabled()).build());
                            }

                        } catch (Throwable ex) {
                            LOGGER.error("Error loading timeline items", ex);
                        }

                        //to have the timeline table on top of any other tables 
                        // so that it draws the grey box over other component when an update is
                        // happening
                        timelineContainerPane.toFront();
                        // Putting the container in front covers the grey box again; the
                        // disclaimer, when visible, is then raised above the table so it stays
                        // readable.
                        if (disclaimerPane.isVisible()) {
                            disclaimerPane.toFront();
                        }

                    }

                    @Override
                    protected void failed() {
                        super.failed();
                        LOGGER.error("Error loading data to timeline table ", getException());
                        timelineContainerPane.toFront();
                    }
                };
            }
        };
        loadTimelineService.start();
    }

    /**
     * Is the timeline db the old version or the current?
     *
     * @return true if the collection was created before version 2.11.0
     */
    private boolean checkTimelineDbVersion() {

        // Compares the collection's recorded creation version with 2.11.0; true makes the load
        // task use an empty type set and tells the filter bar to disable filtering.
        return this.getCollection().getCreatedVersion().compareTo(new VersionString("2.11.0")) < 0;

    }

    /**
     * The framework places containerStackPane, inherited from ContentDataLoader, as this view's
     * node.
     */
    @Override
    public Region getRoot() {
        return containerStackPane;
    }

    /**
     * This view has no tree table, so it returns null here and exposes only the flat table.
     */
    @Override
    public TreeTableView<?> getTreeTableView() {
        return null;
    }

    @Override
    public TableView getTableView() {
        return timelineTableview;
    }

    /**
     * Ties this view to ITEMS_SCORE load tasks; handle(DataLoadTaskStatusEvent) only reacts to
     * status events carrying this id.
     */
    @Override
    public DataProvider.DataLoadTask getDataLoadTaskId() {
        return DataProvider.DataLoadTask.ITEMS_SCORE;
    }

    /**
     * Opens the view for a collection: by default it shows the latest events, and when the view
     * was reached from a timeline event it centres on that event instead. The pivot fields must be
     * set before update() is called, because the load task reads them.
     */
    @Override
    public void load(Collection session, Incident incident, DataProvider dataProvider) {
        this.dataProvider = dataProvider;
        this.zDateTime = null;
        this.referenceRecordId = null;
        this.queryDirection = TimelineQueryDirection.LATEST;

        setCollection(session);

        //if the tl is loaded because we browse here from another result set
        // centre on the timeelement of interest
        ActivateTableViewEvent evt = dataProvider.getLatestActivateTableViewEvent();
        // Only an ActivateTableViewEvent with the TIMELINE_EVENT key and non-null data redirects
        // the view; any other event is ignored and the view shows the latest page.
        if (evt != null && null != evt.getData() && evt.getKey() == ActivateTableViewEvent.Key.TIMELINE_EVENT) {
            TimelineEvent tevt = (TimelineEvent) evt.getData();
            this.referenceRecordId = tevt.getThreatItemRID();
            this.zDateTime = tevt.getZonedDateTime();
            this.queryDirection = TimelineQueryDirection.AROUND;
            this.filterTypes.clear();
            filterTypes.addAll(TimelineFilter.getTypes());

            //since this is a new updates reset 
            isFilterAppliedByUser = false;

            //reset the bad scores
            badScores = Collections.EMPTY_SET;

        }
        // The stored activation event is cleared after update() so later loads of this view show
        // the latest events instead of the same pivot again.
        update();
        dataProvider.clearLatestActivateTableViewEvent();
    }

    /**
     * Applies a filter change, but only when the event came from this view's filter source; events
     * from any other publisher are ignored.
     */
    @Subscribe
    public final void handle(TimelineFilterEvent event) {
        if (getFilterSource().isPresent() && event.isPublishedBy(getFilterSource().get())) {
            LOGGER.debug("Filter {}", event);
            this.zDateTime = event.getDateTimePivot();
            this.queryDirection = event.getTimelineQueryDirection();
            // The reference record is dropped, so AROUND queries from the filter bar select the
            // middle row unless the apply flag makes the selected row the pivot.
            this.referenceRecordId = null;
            this.filterTypes.clear();
            this.filterTypes.addAll(event.getFilterTypes());

            this.isFilterAppliedByUser = event.getApplyButtonPressed();
            // A null score set in the event keeps the previous score filter, so a direction change
            // does not reset it.
            if (Objects.nonNull(event.getOnlyBadItems())) {
                this.badScores = event.getOnlyBadItems();
            }

            FXUtils.executeOnFxThread(() -> {
                update();
            });

        }
    }

    /**
     * Rescores and repaints rows after an ITEMS_UPDATED status for this view's task id, touching
     * only rows whose record id is among the impacted ids.
     */
    @Override
    @Subscribe
    public void handle(DataLoadTaskStatusEvent event) {
        if (Objects.nonNull(getDataLoadTaskId()) && getDataLoadTaskId() == event.getDataLoadTaskId() && event.getTaskStatus() == DataProvider.UpdateType.ITEMS_UPDATED) {
            // Intersecting the impacted ids with the index keys limits work to displayed rows;
            // impacted ids {5, 9} against shown ids {5, 7} update only the rows for 5.
            Sets.SetView<Long> intersection = Sets.intersection(event.getImpactedItemIds(), timelinedataIndexedView.keySet());

            if (intersection.size() > 0) {
                LOGGER.debug("Data load task {} {}: processing {}", event.getDataLoadTaskId(), event.getTaskStatus(), getDataLoadTaskId());

                // Every row sharing a record id gets the new score, and one refresh afterwards
                // repaints the table.
                for (Long itemRecordId : intersection) {
                    timelinedataIndexedView.get(itemRecordId).stream()
                            .forEach(timelineItem -> {
                                timelineItem.setScore(dataProvider.getScoreKeeper().getItemScore(itemRecordId));
                            });
                }
                timelineTableview.refresh();
            }
        }
    }

    /**
     * Returns the live backing list, so changes made by a caller show up in the table and rebuild
     * the record-id index.
     */
    public ObservableList<TimelineItem> getData() {
        return data;

    }

    /**
     * Exports the rows currently loaded, one map per row with TimeStamp, Description and Type; an
     * empty table gives an empty list.
     */
    @Override
    protected List<Map<String, String>> getCSVformCurretView() {
        List<Map<String, String>> csvData = new ArrayList<>();

        getData().forEach(timelineItem -> {
            Map<String, String> columnsWithHeaders = new HashMap<>();
            // The timestamp is written as ISO-8601 and Type holds the raw shortDesc rather than
            // the text shown in the table.
            columnsWithHeaders.put("TimeStamp", TimestampUtil.epochToIso8601(timelineItem.getEpoch()));
            columnsWithHeaders.put("Description", timelineItem.getDesc());
            columnsWithHeaders.put("Type", timelineItem.getShortDesc());
            csvData.add(columnsWithHeaders);
        });

        return csvData;
    }

    //
    //Here we listen for an event that indicates that json Parsing
    //was completed for the current case. THis is listen while in the view that
    //displays that the Events are not yet available..
    //once the json event done message is received the system view is refreshed.
    //
    @Subscribe
    public void handle(WrappedRelayEvent event) {
        // Reloads with LATEST only when the disclaimer still shows the JSON-parsing message; with
        // any other state the completion event changes nothing.
        if (event.getEvent() instanceof SessionProcessingComplete) {
            FXUtils.executeOnFxThread(() -> {
                if (disclaimerPane.isVisible() && this.disclaimerMessageLabel.getText().equals("Events are not yet available for viewing.")) {
                    disclaimerPane.setVisible(false);
                    this.queryDirection = TimelineQueryDirection.LATEST;
                    update();
                }
            });
        }
    }

}
