/*
 * Base controller for a content tab that shows threat items in a tree table, a plain table or
 * both. It paints them through a subclass-supplied job on a background service and keeps
 * selection, filter and grouping state in step with event-bus traffic. load is the entry point: it
 * must run on the FX thread, swaps in a spinner placeholder, and runs getPaintJob only when
 * newDataAvailable is set, which DataLoadTaskStatusEvent, group toggles, setNewDataAvailable and
 * tearDown raise. Selection changes are funneled through dispatchSelectionEvent into one static
 * throttled dispatcher shared by all loaders. Filter and group events are handled only when a
 * filter source is registered and published them, and export collects the tree table's leaf
 * entries on a background service before writing CSV.
 */
package com.dorrolia.df.cybertriage.ui.views;

import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedOsConfigSettings;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTOsConfigSetting;
import com.dorrolia.df.cybertriage.core.items.type.FileCorrelatedThreat;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.reports.ContentTableCSVGenerator;
import com.dorrolia.df.cybertriage.reports.ReportGenerator;
import com.dorrolia.df.cybertriage.ui.actions.GenerateReportAction;
import com.dorrolia.df.cybertriage.ui.cells.CorrelationCellFactory;
import com.dorrolia.df.cybertriage.ui.cells.NewInSessionCellFactory;
import com.dorrolia.df.cybertriage.ui.models.TableEntryBase;
import com.dorrolia.df.cybertriage.ui.models.ThreatBackedTableEntry;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.ui.widgets.DNSEntryTable;
import com.dorrolia.df.cybertriage.ui.widgets.LogonSessionsDetailsInbound;
import com.dorrolia.df.cybertriage.ui.widgets.LogonSessionsDetailsOutbound;
import com.dorrolia.df.cybertriage.ui.widgets.ProcessTable;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.dorrolia.df.cybertriage.utils.ThrottledEventDispatcher;
import com.dorrolia.df.cybertriage.utils.TreeTableHelper;
import com.dorrolia.fx.event.ClearSelectionUIEvent;
import com.dorrolia.fx.event.DataLoadTaskStatusEvent;
import com.dorrolia.fx.event.ExportTableEvent;
import com.dorrolia.fx.event.FilterEvent;
import com.dorrolia.fx.event.GroupToggleEvent;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.event.ItemLoadedEvent;
import com.dorrolia.fx.event.ItemSelected;
import com.dorrolia.fx.utils.FXService;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.StageStyle;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.ProgressDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * handler of data and events for the Tab
 *
 *
 */
public abstract class ContentDataLoader implements InterComponentEventPublisher, InterComponentEventSubscriber
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ContentDataLoader.class.getName());

    private EventBus _eventBus;

    /**
     * Static, so every loader instance shares this one dispatcher, and each call to setEventBus on
     * any instance rebinds it to that instance's bus.
     */
    private static final ThrottledEventDispatcher<ItemSelected> throttledEventDispatcher = new ThrottledEventDispatcher<>(200L, "Item-Selection");

    /**
     * selected items are kept here
     */
    private final ReadOnlyObjectWrapper<List<ThreatItem>> selectedItems = new ReadOnlyObjectWrapper<>();
    /**
     * Starts true so the first load paints. load clears it with compareAndSet before painting, so
     * a repeated load without new data restores the placeholder and controls but skips the paint
     * job.
     */
    private final AtomicBoolean newDataAvailable = new AtomicBoolean(true);

    /**
     * Written on the FX thread from each filter event; it starts out false, so whitelisted items
     * are excluded until a filter event says otherwise.
     */
    protected volatile SimpleBooleanProperty includeWhitelistedItems = new SimpleBooleanProperty(false);

    /**
     * flipped whenever the whitelist state of a bound table entry changes.
     */
    private final ReadOnlyBooleanWrapper whitelistEventToggle = new ReadOnlyBooleanWrapper(false);
    /**
     * The value of filterEventToggle carries no meaning of its own; it is flipped on each filter
     * event so that anything bound to it sees a change.
     */
    protected ReadOnlyBooleanWrapper filterEventToggle = new ReadOnlyBooleanWrapper(false);
    protected ReadOnlyBooleanWrapper scoreChangeToggle = new ReadOnlyBooleanWrapper(false);
    /**
     * Current filter text; an empty string means no text filter in getSearchFilterStatus.
     */
    protected ReadOnlyStringWrapper searchText = new ReadOnlyStringWrapper("");
    /**
     * Both flags are copied from each filter event on the calling thread; itemsWithContentOnly is
     * read by getItemWithContentOnlyFilterStatus.
     */
    protected boolean suspiciousItemsOnly = false;
    protected boolean itemsWithContentOnly = false;
    private DataProvider dataprovider;
    private Incident incident;
    /**
     * Replaced by load, setCollection and generateTableCSV; the Refresh action and group toggles
     * reload with whatever value it holds at that moment.
     */
    private volatile Collection collection;
    /**
     * Starts grouped; only a GroupToggleEvent from the filter source changes it, and that change
     * triggers a reload.
     */
    private boolean tableItemsGrouped = true;
    @FXML
    protected TreeTableColumn<TableEntryBase, Supplier<ThreatItem.IsNew>> isNewColumn;

    @FXML
    protected TreeTableColumn<TableEntryBase, String> otherHostsColumn;

    @FXML
    protected TreeTableColumn<TableEntryBase, String> otherIncidentHostsColumn;

    @FXML
    protected TableColumn<TableEntryBase, Supplier<ThreatItem.IsNew>> isNewColumnTableColumn;

    @FXML
    protected TableColumn<TableEntryBase, String> otherHostsColumnTableColumn;

    @FXML
    protected TableColumn<TableEntryBase, String> otherIncidentHostsColumnTableColumn;

    @FXML
    protected StackPane containerStackPane;

    @FXML
    protected FlowPane disclaimerPane;

    @FXML
    protected Label disclaimerMessageLabel;

    @FXML
    protected Hyperlink dismiss;

    /**
     * The incident and global correlation columns use separate factory instances, each serving
     * both the tree and the plain column variant.
     */
    protected final CorrelationCellFactory incidentAnalyticsCellFactory = new CorrelationCellFactory();

    protected final CorrelationCellFactory globalAnalyticsCellFactory = new CorrelationCellFactory();

    protected final NewInSessionCellFactory<TableEntryBase> newInSessionCellFactory = new NewInSessionCellFactory();

    private NotificationPane notificationPane;

    /**
     * Set while a paint is scheduled or running; a load arriving meanwhile only re-dispatches the
     * selection and returns. It is cleared in the paint task's finally block, on the worker
     * thread, before controls are re-enabled on the FX thread.
     */
    private final AtomicBoolean paintInProgress = new AtomicBoolean(false);

    private Region filterRegion;

    private Region controlsRegion;

    /**
     * Cleared by tearDown; otherwise read and written only through its accessors.
     */
    private volatile String lastSelectedTabId = null;

    @FXML
    protected void dismissDisclaimerMessage(ActionEvent event) {
        // Only the pane's visibility changes; the label keeps its text, so a later disclaimer call
        // can show the same pane again.
        disclaimerPane.setVisible(false);
    }

    /**
     * initialize the analytics columns
     */
    protected void initializeAnalyticsColumns() {
        // Each of the four columns is wired only if it was injected, so a subclass's FXML may
        // define any subset. The tree variants read the entry from the TreeItem's value; the plain
        // variants receive the entry directly.
        if (Objects.nonNull(otherIncidentHostsColumn)) {
            otherIncidentHostsColumn.setCellValueFactory((TreeTableColumn.CellDataFeatures<TableEntryBase, String> column) -> column.getValue().getValue().incidentCorrelationProperty());

            otherIncidentHostsColumn.setCellFactory(incidentAnalyticsCellFactory::forTreeTable);
        }

        if (Objects.nonNull(otherHostsColumn)) {
            otherHostsColumn.setCellValueFactory((TreeTableColumn.CellDataFeatures<TableEntryBase, String> column) -> column.getValue().getValue().globalCorrelationProperty());
            otherHostsColumn.setCellFactory(globalAnalyticsCellFactory::forTreeTable);
        }

        if (Objects.nonNull(otherIncidentHostsColumnTableColumn)) {
            otherIncidentHostsColumnTableColumn.setCellValueFactory((TableColumn.CellDataFeatures<TableEntryBase, String> column) -> column.getValue().incidentCorrelationProperty());

            otherIncidentHostsColumnTableColumn.setCellFactory(incidentAnalyticsCellFactory::forTable);
        }

        if (Objects.nonNull(otherHostsColumnTableColumn)) {
            otherHostsColumnTableColumn.setCellValueFactory((TableColumn.CellDataFeatures<TableEntryBase, String> column) -> column.getValue().globalCorrelationProperty());
            otherHostsColumnTableColumn.setCellFactory(globalAnalyticsCellFactory::forTable);
        }

    }

    /**
     * initialize table
     */
    protected void initTableView() {
        TreeTableView treeTableView = getTreeTableView();
        if (Objects.nonNull(treeTableView)) {
            // Sorting reorders rows, so the selection is cleared; when a selection listener is
            // registered, that clearing dispatches an empty selection.
            treeTableView.setOnSort(event -> {
                treeTableView.getSelectionModel().clearSelection();
            });
        }
        initializeAnalyticsColumns();
    }

    public ReadOnlyBooleanWrapper whitelistEventToggleProperty() {
        return whitelistEventToggle;
    }

    /**
     * The boolean holds no state; flipping it is what notifies listeners of
     * whitelistEventToggleProperty.
     */
    public void toggleWhitelistEventProperty() {
        whitelistEventToggle.set(!whitelistEventToggle.get());
    }

    /**
     * A new indicator on each call, because a JavaFX node can sit in only one parent; it is capped
     * at 50 by 50.
     */
    protected StackPane getSpinner() {
        ProgressIndicator pi = new ProgressIndicator();
        pi.setMaxSize(50, 50);
        return new StackPane(pi);
    }

    /**
     * Applies the same node to whichever of the two views exists and returns the previous
     * placeholder so that load can restore it. When both views exist, the returned value is the
     * plain table's previous placeholder.
     */
    private Node setPlaceHolder(Node ph) {
        checkThread();
        Node oldPlaceHolder = null;
        if (Objects.nonNull(getTreeTableView())) {
            oldPlaceHolder = getTreeTableView().getPlaceholder();
            getTreeTableView().setPlaceholder(ph);
        }
        if (Objects.nonNull(getTableView())) {
            oldPlaceHolder = getTableView().getPlaceholder();
            getTableView().setPlaceholder(ph);
        }

        return oldPlaceHolder;
    }

    /**
     * controls visibility of the columns in the table
     */
    public void adjustColumnVisibility() {
        // The new-in-session columns are always hidden. Correlation columns are hidden only in
        // pairs, when both columns of a pair are injected.
        checkThread();
        if (Objects.nonNull(isNewColumn)) {
            isNewColumn.setVisible(false);
        }
        if (Objects.nonNull(isNewColumnTableColumn)) {
            isNewColumnTableColumn.setVisible(false);
        }

        if (Objects.nonNull(otherIncidentHostsColumnTableColumn) && Objects.nonNull(otherHostsColumnTableColumn)) {
            otherIncidentHostsColumnTableColumn.setVisible(false);
            otherHostsColumnTableColumn.setVisible(false);
        }
        if (Objects.nonNull(otherIncidentHostsColumn) && Objects.nonNull(otherHostsColumn)) {
            otherIncidentHostsColumn.setVisible(false);
            otherHostsColumn.setVisible(false);
        }
       
    }
    
    /**
     * shows the correlations columns in tables
     */
    protected void showCorrelationColumns() {
        // Sets the incident column visible and fixes the other-hosts column at 80 wide; the
        // other-hosts column's visibility is not touched here.
        if (Objects.nonNull(otherIncidentHostsColumnTableColumn) && Objects.nonNull(otherHostsColumnTableColumn)) {
            otherIncidentHostsColumnTableColumn.setVisible(true);
            otherHostsColumnTableColumn.setMinWidth(80);
            otherHostsColumnTableColumn.setMaxWidth(80);
        }
        if (Objects.nonNull(otherIncidentHostsColumn) && Objects.nonNull(otherHostsColumn)) {
            otherIncidentHostsColumn.setVisible(true);
            otherHostsColumn.setMinWidth(80);
            otherHostsColumn.setMaxWidth(80);
        }
    }

    /**
     * data population on the content tables
     *
     * @param session
     * @param incident
     * @param dataProvider
     */
    public void load(Collection session, Incident incident, DataProvider dataProvider) {
        // Throws IllegalStateException off the FX thread, since this method touches placeholders,
        // columns and controls directly.
        checkThread();

        //keeps tracks of selected items and dispatches them
        dispatchSelectionEvent(selectedItems.get(), getRoot());

        // Only one paint runs at a time. If paintInProgress is already set, the call ends after
        // the selection re-dispatch above, which therefore happens on every load. Otherwise the
        // controls region is disabled until the task's finally block re-enables it.
        if (paintInProgress.compareAndSet(false, true)) {
            getControlsSource().ifPresent(r -> r.setDisable(true));
            // Stored before the task starts, so the paint job and the Refresh action see these
            // values.
            this.dataprovider = dataProvider;
            this.incident = incident;
            this.collection = session;

            //place place holder while data is loading to the table
            Node oldPlaceHolder = setPlaceHolder(getSpinner());
            // toggleColumnSort is a no-op hook here. Both steps run on the FX thread before the
            // background task starts.
            toggleColumnSort();
            adjustColumnVisibility();

            // A new Service on each load. Task.call runs on a background worker, so the paint job
            // must push its own UI updates to the FX thread.
            Service<Void> dataPaintService = new Service<Void>() {

                @Override
                protected Task<Void> createTask() {
                    return new Task<Void>() {
                        @Override
                        protected Void call() throws Exception { //NOPMD
                            try {
                                // Consumes the new-data flag atomically; if a
                                // DataLoadTaskStatusEvent sets it again during the paint, the next
                                // load repaints.
                                if (newDataAvailable.compareAndSet(true, false)) {
                                    // notificationPane must have been set through
                                    // setNotificationPane before a paint happens, because it is
                                    // dereferenced here without a check. The hide is queued on the
                                    // FX thread while the paint job starts on this worker.
                                    FXUtils.executeOnFxThread(() -> {
                                        //close notification pane if it is open
                                        if (notificationPane.isShowing()) {
                                            notificationPane.hide();
                                        }
                                    });

                                    getPaintJob().run();
                                }
                            } catch (Exception ex) {
                                LOGGER.error("ex - ", ex);
                                // Rethrown so the task ends in the failed state and failed() logs
                                // it a second time; the finally block still restores state.
                                throw ex;
                            } finally {
                                // Reset before the FX-thread restore is queued, so a new load can
                                // start before the old placeholder is back.
                                paintInProgress.set(false);

                                Node node = oldPlaceHolder;
                                // Restores the controls and the saved placeholder whether the
                                // paint ran, was skipped or failed; setPlaceHolder requires the FX
                                // thread, hence the hop.
                                FXUtils.executeOnFxThread(() -> {
                                    getControlsSource().ifPresent(r -> r.setDisable(false));
                                    setPlaceHolder(node);
                                });
                            }
                            return null;
                        }

                        @Override
                        protected void failed() {
                            LOGGER.error("Error during fx task Execution ", getException());
                        }
                    };
                }

            };
            dataPaintService.start();
        }
    }

    /**
     * this returns the id for the dataload task. It can return null for those
     * implementations/subclasses that do not load the data using dataprovider
     */
    public abstract DataProvider.DataLoadTask getDataLoadTaskId();

    /**
     * returns the concrete instance of Runnable that populates the table
     */
    public abstract Runnable getPaintJob();

    public DataProvider getDataprovider() {
        return dataprovider;
    }

    public Incident getIncident() {
        return incident;
    }

    public Collection getCollection() {
        return collection;
    }

    /**
     * Sets the session field
     *
     * @param session
     */
    public void setCollection(Collection session) {
        this.collection = session;
    }

    public void setDataprovider(DataProvider dataprovider) {
        this.dataprovider = dataprovider;
    }

    public void setIncident(Incident incident) {
        this.incident = incident;
    }

    @Override
    public final void setEventBus(EventBus eventBus) {
        // Also rebinds the shared static dispatcher, so the last loader to receive a bus decides
        // where every loader's selection events go.
        this._eventBus = eventBus;
        throttledEventDispatcher.setEventBus(eventBus);
    }

    @Override
    public final EventBus getEventBus() {
        return this._eventBus;
    }

    public void setFilterSource(Region region) {
        this.filterRegion = region;
    }

    public Optional<Region> getFilterSource() {
        return Optional.ofNullable(this.filterRegion);
    }

    public void setControlsSource(Region region) {
        this.controlsRegion = region;
    }

    public Optional<Region> getControlsSource() {
        return Optional.ofNullable(this.controlsRegion);
    }

    /**
     * Used as the event source for selections dispatched from load and from the ItemLoadedEvent
     * handler, and its scene window owns the export report action.
     */
    public abstract Region getRoot();

    public abstract <T extends ThreatItemTableEntry<?>> TreeTableView<T> getTreeTableView();

    /**
     * By default there is no plain table; subclasses that have one override this, and every caller
     * here checks for null.
     */
    public TableView getTableView() {
        return null;
    }

    /**
     * stores the selection and dispatches it as a throttled ItemSelected event
     */
    protected final void dispatchSelectionEvent(List<ThreatItem> ti, Object eventSource) {
        // Stored first, so the ItemLoadedEvent handler and getSelectedItems compare against this
        // selection; null stands for no selection.
        selectedItems.set(ti);
        throttledEventDispatcher.dispatch(new ItemSelected(ti, eventSource));
    }

    protected void handleFilterChangeEvent(FilterEvent<Object> event) {
        // The search text and flags are set on the calling thread, so they are already in place
        // when the queued toggle flip notifies listeners, which can then read them.
        clearSelection();
        searchText.set(event.getFilterText());
        suspiciousItemsOnly = event.isSuspiciousItemsOnly();
        itemsWithContentOnly = event.isFileContentAvailableOnly();
        FXUtils.executeOnFxThread(() -> {
            filterEventToggle.set(!filterEventToggle.get());
            includeWhitelistedItems.set(event.isIncludeWhitelistedItems());
        });
    }

    private void clearSelection() {
        // Announces an empty selection for each view that is present, then clears that view's
        // selection on the FX thread; the clearing can fire the selection listener, which
        // dispatches null again.
        TreeTableView<ThreatItemTableEntry> treeTableView = getTreeTableView();
        if (Objects.nonNull(treeTableView)) {
            dispatchSelectionEvent(null, treeTableView);
            FXUtils.executeOnFxThread(() -> treeTableView.getSelectionModel().clearSelection());
        }

        TableView tableView = getTableView();
        if (Objects.nonNull(tableView)) {
            dispatchSelectionEvent(null, tableView);
            FXUtils.executeOnFxThread(() -> tableView.getSelectionModel().select(null));
        }
    }

    /**
     * registers a listener that dispatches selection events for the tree table
     */
    protected void registerItemSelectionEventDispatch(TreeTableView<? extends ThreatBackedTableEntry> treeTableView) {
        // Multiple selection is switched on here, so each change may carry several rows.
        treeTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        treeTableView.getSelectionModel().getSelectedItems().addListener((ListChangeListener) change -> {
            List<ThreatItem> itemList = new ArrayList<>();
            // Rebuilds the whole list from the current selection on every change instead of
            // reading the change delta. A leaf contributes its backing item, and a group node
            // contributes its direct children's items, one level only. Example: selecting a group
            // with three children plus one of those children yields four entries, that child
            // twice.
            treeTableView.getSelectionModel().getSelectedItems().forEach(selected -> {
                if (selected != null) {
                    if (selected.isLeaf()) {
                        itemList.add(selected.getValue().getBackingThreatItem());
                    } else {
                        itemList.addAll(selected.getChildren().stream()
                                .map(c -> c.getValue().getBackingThreatItem())
                                .collect(Collectors.toList()));
                    }
                }
            });
            // Null backing items are removed, so a selection whose items are all null is announced
            // as null rather than as an empty list.
            Iterables.removeIf(itemList, Predicates.isNull());

            if (!itemList.isEmpty()) {
                dispatchSelectionEvent(itemList, treeTableView);
            } else {
                dispatchSelectionEvent(null, treeTableView);
            }
        });
    }

    /**
     * registers a listener that dispatches selection events for the table
     */
    protected void registerItemSelectionEventDispatch(TableView<? extends ThreatBackedTableEntry> tableView) {
        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Same as the tree version but without nesting or null removal: an entry whose backing
        // item is null puts a null into the list.
        tableView.getSelectionModel().getSelectedItems().addListener((ListChangeListener) c -> {
            List<ThreatItem> itemList = new ArrayList<>();
            tableView.getSelectionModel().getSelectedItems().forEach(selected -> {
                if (selected != null) {
                    itemList.add(selected.getBackingThreatItem());
                }
            });

            if (!itemList.isEmpty()) {
                dispatchSelectionEvent(itemList, tableView);
            } else {
                dispatchSelectionEvent(null, tableView);
            }
        });
    }

    protected void registerSuspiciousItemsCountObserver(TableView<? extends ThreatBackedTableEntry> tableView) {
        // Filtered view of the auto-flagged entries of the items list present at call time; its
        // listener only logs the count on each change.
        FilteredList<? extends ThreatBackedTableEntry> flist = tableView.getItems().filtered(item -> item.isAutoFlagged());
        flist.addListener((Observable observable) -> {
            LOGGER.info("List size changed {} {}", tableView.getId(), flist.size());
        });
    }

    protected boolean getSearchFilterStatus(String itemField) {
        // An empty search text matches everything; otherwise this is a case-insensitive substring
        // test, so "SVC" matches "svchost.exe". itemField must not be null.
        return searchText.get().isEmpty() ? true : itemField.toLowerCase().contains(searchText.get().toLowerCase());
    }

    protected boolean getItemWithContentOnlyFilterStatus(ThreatItemTableEntry<?> item) {
        // With the filter off, every item passes. With it on, an item passes only if it is a
        // FileCorrelatedThreat whose correlated file is present and had its content collected;
        // anything else is rejected.
        if (itemsWithContentOnly) {
            if (item.getBackingThreatItem() instanceof FileCorrelatedThreat) {
                Optional<CTFile> correlatedFile = ((FileCorrelatedThreat) item.getBackingThreatItem()).getCorrelatedFile();
                if (correlatedFile.isPresent() && correlatedFile.get().wasContentCollected()) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * binds the whitelist toggle
     *
     * @param tableEntries
     */
    protected void bindWhitelistToggle(List<ThreatItemTableEntry<CTConfig>> tableEntries) {
        // Each listener flips the shared toggle whenever an entry's whitelist value changes;
        // calling this again on the same entries adds a second listener.
        tableEntries.stream().forEach(task -> {
            task.onWhiteListProperty().addListener((observable, oldValue, newValue) -> toggleWhitelistEventProperty());
        });
    }

    protected <T extends ThreatItemTableEntry<?>> void bindWhitelistToggle(TreeTableView<T> treetable) {
        // Only leaf nodes are bound, so group rows are ignored; entries added to the tree after
        // this call are not bound.
        TreeTableHelper.visitAllNodes(treetable, item -> {
            if (item.isLeaf() && item.getValue() instanceof ThreatItemTableEntry) {
                ((ThreatItemTableEntry) item.getValue()).onWhiteListProperty().addListener((observable, oldValue, newValue) -> toggleWhitelistEventProperty());
            }
        });
    }

    /**
     * Each call adds another Refresh action to the given pane. Refresh runs load with the
     * collection, incident and provider held at click time, and the paint job runs only if new
     * data was flagged.
     */
    public void setNotificationPane(NotificationPane notificationPane) {
        this.notificationPane = notificationPane;
        this.notificationPane.getActions().add(new Action("Refresh", t -> {
            ContentDataLoader.this.load(collection, incident, dataprovider);
        }));
    }

    @Subscribe
    public void handle(DataLoadTaskStatusEvent event) {
        LOGGER.debug("Data load task {} {}: processing {}", event.getDataLoadTaskId(), event.getTaskStatus(), getDataLoadTaskId());
        // Reacts only to NEW_ITEMS for this loader's own task id, so subclasses returning a null
        // id never react. The flag makes the next load repaint, and the notification is shown only
        // if it is not already showing.
        if (Objects.nonNull(getDataLoadTaskId()) && getDataLoadTaskId() == event.getDataLoadTaskId() && event.getTaskStatus() == DataProvider.UpdateType.NEW_ITEMS) {
            newDataAvailable.set(true);
            FXUtils.executeOnFxThread(() -> {
                if (!notificationPane.isShowing()) {
                    notificationPane.show("    New data is available. Please refresh view to load items.");
                }
            });
        }
    }

    @Subscribe
    public final void handle(FilterEvent<Object> event) {
        // Without a filter source the event is ignored entirely; with one, only events published
        // by that source are handled.
        if (getFilterSource().isPresent()) {
            if (!event.isPublishedBy(filterRegion)) {
                return;
            }

            handleFilterChangeEvent(event);
        }
    }

    @Subscribe
    public final void handle(GroupToggleEvent event) {
        // Same rule as for filter events: a filter source must be registered and must have
        // published the toggle.
        if (getFilterSource().isPresent()) {
            if (!event.isPublishedBy(filterRegion)) {
                return;
            }

            handleGroupToggleEvent(event);
        }
    }

    @Subscribe
    public void handle(ClearSelectionUIEvent event) {
        // Runs on the FX thread because bus events can arrive on any thread. Clearing fires any
        // registered selection listeners, which dispatch a null selection.
        FXUtils.executeOnFxThread(() -> {
            if (this.getTreeTableView() != null) {
                this.getTreeTableView().getSelectionModel().clearSelection();
                LOGGER.debug("Clear tree table view selection successfully called");
            }
            if (this.getTableView() != null) {
                this.getTableView().getSelectionModel().clearSelection();
                LOGGER.debug("Clear table view selection successfully called");
            }
        });
    }

    /**
     * handles the ItemLoadedEvent from the caches
     * @param event 
     */
    @Subscribe
    public void handle(ItemLoadedEvent event) {
        ThreatItem loadedThreatItem = event.get();
        // Acts only when the loaded item's record id matches a selected item. Every selected item
        // is then re-read from CachedSessionItems by collection id and record id, replacing the
        // held instances. Items missing from the cache drop out, and the list, possibly empty, is
        // re-dispatched with the root as source.
        if ((selectedItems.get() != null) && selectedItems.get().stream().anyMatch(ti -> Objects.equals(ti.getRecordId(), loadedThreatItem.getRecordId()))) {
            List<ThreatItem> selectedThreatItems = new ArrayList<>();
            for (ThreatItem threatItem : selectedItems.get()) {
                Optional<ThreatItem> oThreatItem = CachedSessionItems.get().getItemsFromCache(threatItem.getCollectionId(), threatItem.getRecordId());
                if (oThreatItem.isPresent()) {
                    selectedThreatItems.add(oThreatItem.get());
                }
            }
            this.dispatchSelectionEvent(selectedThreatItems, getRoot());
        }
    }

    protected void handleGroupToggleEvent(GroupToggleEvent event) {
        // newDataAvailable is forced so that the reload repaints in the new grouping, and the
        // reload is sent to the FX thread because load rejects other threads.
        this.tableItemsGrouped = event.isGroupItems();
        newDataAvailable.set(true);
        FXUtils.executeOnFxThread(() -> ContentDataLoader.this.load(collection, incident, dataprovider));
    }

    @Subscribe
    public final void handle(ExportTableEvent event) {
        // Only exports started from this loader's controls region are handled.
        if (!event.isPublishedBy(controlsRegion)) {
            return;
        }

        handleExportTableEvent(event);
    }

    protected List<Map<String, String>> getCSVformCurretView() {

        // Reads only the tree table; a plain table contributes nothing. Each leaf entry becomes
        // one row that maps every detail key to its resolved string value. This runs on the export
        // worker thread.
        List<ThreatItemTableEntry<?>> items = new ArrayList<>();
        if (this.getTreeTableView() != null) {
            extractThreatItemFromTreeTable(this.getTreeTableView().getRoot(), items);
        }
        List<Map<String, String>> csvData = new ArrayList<>();
        for (ThreatItemTableEntry<?> tableEntry : items) {
            ThreatItem threat = tableEntry.getBackingThreatItem();

            Map<String, String> columnsWithHeaders = threat.getThreatItemDetails().entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().getResolvedStringValue()));
            csvData.add(columnsWithHeaders);
        }
        return csvData;
    }

    protected void handleExportTableEvent(ExportTableEvent event) {
        // Collects the rows on a worker thread; runExportTableService attaches the handlers and
        // starts the service.
        Service<List<Map<String, String>>> showExportService = new Service<List<Map<String, String>>>() {
            @Override
            protected Task<List<Map<String, String>>> createTask() {
                return new Task<List<Map<String, String>>>() {
                    @Override
                    protected List<Map<String, String>> call() throws Exception {
                        return getCSVformCurretView();
                    }
                };
            }
        };

        runExportTableService(showExportService, event);

    }

    protected void runExportTableService(Service<List<Map<String, String>>> showExportService, ExportTableEvent event) {

        // Service callbacks run on the FX thread, so the CSV generator and its window lookup
        // happen there.
        showExportService.setOnSucceeded(eh -> {
            generateTableCSV(event, collection, showExportService.getValue());
        });

        showExportService.setOnFailed(eh -> {
            LOGGER.error("Error Exporting table ", showExportService.getException());
            FXUtils.executeOnFxThread(() -> DialogUtils.showAppModalErrorDialog("Table Export Error", "Error exporting table content to CSV", ExceptionUtils.getStackTrace(showExportService.getException())));
        });

        // Started before the dialog is shown. The ProgressDialog follows the service's state and
        // closes when it finishes, and showAndWait holds its runnable until then.
        showExportService.start();
        FXUtils.executeOnFxThread(() -> showProgressDialogForExport(showExportService));
    }
    
    private void showProgressDialogForExport(Service<List<Map<String, String>>> exportService) {
        ProgressDialog progressDialog = new ProgressDialog(exportService);
        progressDialog.initStyle(StageStyle.UTILITY);
        progressDialog.setTitle("CyberTriage");
        progressDialog.setHeaderText("Collecting data for export");
        progressDialog.initOwner(null);
        progressDialog.showAndWait();
    }

    /**
     * Invoke the table CSV generator passing the parent session
     *
     * @param session The parent session.
     */
    private void generateTableCSV(ExportTableEvent event, Collection session, List<Map<String, String>> csvData) {

        // Stores the passed session as the collection before building the generator, which reads
        // it back through getCollection. The root must be in a scene with a window, because that
        // window owns the report action.
        collection = session;
        ReportGenerator tableCSVGenerator = new ContentTableCSVGenerator(this.getCollection(), this.getDataLoadTaskId(), csvData);
        new GenerateReportAction(tableCSVGenerator, -1L, getRoot().getScene().getWindow()).handle(event.getActionEvent());
    }

    private void extractThreatItemFromTreeTable(TreeItem<ThreatItemTableEntry<?>> item, List<ThreatItemTableEntry<?>> items) {
        // Depth first: a node with children contributes only through its descendants, and a
        // childless node with a value is added. Example: root, one group, two leaves gives two
        // entries; a childless root with a value would itself be added.
        if (Objects.nonNull(item) && item.getChildren().size() > 0) {
            item.getChildren().forEach(subItem -> extractThreatItemFromTreeTable(subItem, items));
        } else if (Objects.nonNull(item) && Objects.nonNull(item.getValue())) {
            ThreatItemTableEntry<?> node = item.getValue();
            items.add(node);
        }
    }

    /**
     * Hook that load calls before painting; it does nothing here.
     */
    protected void toggleColumnSort() {

    }

    public final boolean isTableItemsGrouped() {
        return tableItemsGrouped;
    }

    protected List<ThreatItem> getSelectedItems() {
        return selectedItems.get();
    }

    protected void tearDown() {
        // Resets the loader for reuse. New data is flagged so the next load paints, and the
        // selection and tab id are cleared without dispatching. The views are emptied and the
        // filters reset on the FX thread.
        newDataAvailable.set(true);
        selectedItems.set(null);
        setLastSelectedTabId(null);

        if (Objects.nonNull(getTableView())) {
            FXUtils.executeOnFxThread(() -> getTableView().setItems(FXCollections.observableArrayList()));
        }

        if (Objects.nonNull(getTreeTableView())) {
            FXUtils.executeOnFxThread(() -> getTreeTableView().setRoot(null));
        }

        if (Objects.nonNull(filterRegion) && (filterRegion instanceof FilterView)) {
            FXUtils.executeOnFxThread(() -> ((FilterView) filterRegion).resetFilters());
        }
    }

    protected final void checkThread() {
        // Guard used by load, setPlaceHolder and adjustColumnVisibility.
        if (!isFxApplicationThread()) {
            throw new IllegalStateException("Task must only be used from the FX Application Thread");
        }
    }

    /**
     * Package-private, and checkThread consults it, so a same-package subclass can override the
     * thread test.
     */
    boolean isFxApplicationThread() {
        return Platform.isFxApplicationThread();
    }

    /**
     * Lets subclasses force the next load to run its paint job.
     */
    protected void setNewDataAvailable() {
        newDataAvailable.set(true);
    }
    
    protected void displayDisclaimerForDiskImages()
    {
        // The ingest-type lookup runs on the calling thread and both UI steps are queued. The hide
        // is queued first, so a disk-image message set by the second step is not hidden again.
        String sessionIngestType = getCollection().getIngestType().getDisplayName();

        //hide the disclaimer pane when there is no disclaimer text
                FXUtils.executeOnFxThread(()->{
                  if (StringUtils.isBlank(disclaimerMessageLabel.getText()))
                    disclaimerPane.setVisible(false);
                });
                
        // Only the exact display name "Disk Image" sets the message; otherwise the pane stays as
        // the first step left it.
        if (StringUtils.isNotBlank(sessionIngestType)
                && sessionIngestType.equals("Disk Image"))
                FXUtils.executeOnFxThread(() -> {
                    disclaimerMessageLabel.setText("Data Not Collected From a Disk Image");
                    disclaimerPane.setVisible(true);
        });
    }
    
    protected void displayDisclaimerTextDefault()
    {
        // DNSEntryTable is exempt from this hide step; for other tables a blank label hides the
        // pane.
        FXUtils.executeOnFxThread(() -> {
            if (!(this instanceof DNSEntryTable))
                if (StringUtils.isBlank(disclaimerMessageLabel.getText()))
                    disclaimerPane.setVisible(false);
        });
        // The first lambda gathers the ingest type, NT version, volatility profile and logon-audit
        // setting from the caches, using "" for each absent value; the second lambda applies the
        // disclaimer rules to that map.
        FXService<Map<String, String>> renderDisclaimerTextService = new FXService<>(
                () -> {
                    Optional<CTOsConfigSetting> logonAuditSetting = CachedOsConfigSettings.get().getOsConfigSetting(getCollection().getCollectionId(), CTOsConfigSetting.OsConfigSetting.WIN_LOGON_AUDIT);
                    // A missing audit setting becomes "", which the isNoneBlank checks below treat
                    // as unknown, so no logon disclaimer is shown.
                    String logonAuditSettingValue = logonAuditSetting.isPresent() ? logonAuditSetting.get().getStringValue() : "";
                    
                    ImmutableMap.Builder<String, String> mapBuilder = ImmutableMap.<String, String>builder()
                        .put("INGEST_TYPE", getCollection().getIngestType().getDisplayName()) 
                        .put(FieldName.WIN_NT_VERSION.toString(), CachedHostInfo.get().getHostInfo(getCollection().getCollectionId()).isPresent() ? CachedHostInfo.get().getHostInfo(getCollection().getCollectionId()).get().getWinNTVersion() : "")
                        .put(FieldName.VOLATILITY_PROFILE.toString(), CachedCollectionInfo.get().getCollectionInfo(getCollection().getCollectionId()).isPresent() ? CachedCollectionInfo.get().getCollectionInfo(getCollection().getCollectionId()).get().getVolatilityProfile() : "")
                        .put(FieldName.LOGON_AUDIT_FLAGS.toString(), logonAuditSettingValue);
                    
                    return mapBuilder.build();
                },
                val -> {
                    String sessionIngestType = val.get("INGEST_TYPE");
                    String ntVersion = val.get(FieldName.WIN_NT_VERSION.toString());
                    String volatilityProfile = val.get(FieldName.VOLATILITY_PROFILE.toString());
                    String logonAuditFlag = val.get(FieldName.LOGON_AUDIT_FLAGS.toString());
                   
                    try
                    {
                        // Logon disclaimers apply only when the collection scanned both system
                        // config and user logins.
                        if (getCollection().getScannedOptions().contains(ScanOption.SYSTEM_CONFIG) && getCollection().getScannedOptions().contains(ScanOption.USER_LOGINS) )
                        {
                               
                            // Inbound: "No Auditing" or any "Disabled" means no logons were
                            // logged. "Success" without "Failure" means failures were not logged,
                            // and the reverse means successes were not logged. A value with both
                            // words sets no message; for example, "Success" alone gives the
                            // failures message.
                            if (this instanceof LogonSessionsDetailsInbound) {
                                if (StringUtils.isNoneBlank(sessionIngestType, logonAuditFlag)) {
                                    if (logonAuditFlag.equals("No Auditing") || logonAuditFlag.contains("Disabled")) {
                                        disclaimerMessageLabel.setText("The host was not configured to log any logons. No data from the Security log may be available.");
                                        disclaimerPane.setVisible(true);
                                        disclaimerPane.toFront();
                                    } else if (logonAuditFlag.contains("Success") && !logonAuditFlag.contains("Failure")) {
                                        disclaimerMessageLabel.setText("The host was not configured to log logon failures. Only successful logons may be shown.");
                                        disclaimerPane.setVisible(true);
                                        disclaimerPane.toFront();
                                    } else if (logonAuditFlag.contains("Failure") && !logonAuditFlag.contains("Success")) {
                                        disclaimerMessageLabel.setText("The host was not configured to log logon success. Only failed logons may be shown.");
                                        disclaimerPane.setVisible(true);
                                        disclaimerPane.toFront();
                                    }
                                }
                            }

                            // Outbound warns whenever the setting lacks "Success", which includes
                            // "No Auditing".
                            if (this instanceof LogonSessionsDetailsOutbound) {
                                if (StringUtils.isNoneBlank(sessionIngestType, logonAuditFlag)) {
                                    if (!logonAuditFlag.contains("Success")) {
                                        disclaimerMessageLabel.setText("The host was not configured to log logon success. No data from the Security log may be available.");
                                        disclaimerPane.setVisible(true);
                                        disclaimerPane.toFront();
                                    }
                                }
                            }
                            
                        }
                        // Process tables warn only when neither PROCESSES nor PROGRAM_RUN was
                        // scanned, regardless of the logon options.
                        if (this instanceof ProcessTable) {
                            if (!(getCollection().getScannedOptions().contains(ScanOption.PROCESSES) || getCollection().getScannedOptions().contains(ScanOption.PROGRAM_RUN))) {
                                disclaimerMessageLabel.setText("This data type was not collected");
                                disclaimerPane.setVisible(true);
                                disclaimerPane.toFront();
                            }
                        }
                        
                        // Checked last, so when both the NT version and the volatility profile are
                        // non-blank this message replaces any set above. This callback only shows
                        // the pane; it never hides it.
                        if (StringUtils.isNoneBlank(volatilityProfile, ntVersion)) {
                            disclaimerMessageLabel.setText("This data is not available with the current Volatility integration.");
                            disclaimerPane.setVisible(true);
                        }
                    }
                    catch (NumberFormatException ex)
                    {
                        LOGGER.error("Error looking up nt version and volatility profile.", ex);
                    }
                }, 
                "disclaimer-text-default", 
                FXService.ThreadGroupType.DEFAULT);

        renderDisclaimerTextService.start();
    }

    public String getLastSelectedTabId() {
        return lastSelectedTabId;
    }

    public void setLastSelectedTabId(String lastSelectedTabId) {
        this.lastSelectedTabId = lastSelectedTabId;
    }
}
