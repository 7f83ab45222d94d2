/*
 * ProcessControl is a JavaFX control loaded from FXML. It shows a paged table of process
 * instances, plus tabs with details, process tree, listening ports, active connections and loaded
 * DLLs for the selected row. The list supplier given to setSupplier is read by a background paint
 * service built in initPaintService. That service resets paging, fetches one page plus one extra
 * row to detect a next page, and posts table and layout changes to the FX thread. Selecting a row
 * stores it in selectedProcess and in the shared RelatedDataSupplier, whose three derived
 * suppliers then decide which tabs are enabled. The page buttons move the offset by the page size
 * and restart the service, and a custom table skin fades the paging bar in only when the list is
 * scrolled to the bottom.
 */
package com.dorrolia.df.cybertriage.ui.controls;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.type.CTActiveConnection;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.cells.EventTimeFormatCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextCell;
import com.dorrolia.df.cybertriage.ui.controls.suppliers.RelatedDataSupplier;
import com.dorrolia.df.cybertriage.ui.controls.suppliers.RelatedProcessInstancesSupplier;
import com.dorrolia.df.cybertriage.ui.models.ActiveConnectionsWrapper;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.ui.widgets.AbstractTabControlWidgetLifeCycle;
import com.dorrolia.df.cybertriage.ui.widgets.ActiveConnectionsPane;
import com.dorrolia.df.cybertriage.ui.widgets.DetailsViewPane;
import com.dorrolia.df.cybertriage.ui.widgets.DllPane;
import com.dorrolia.df.cybertriage.ui.widgets.PortsPane;
import com.dorrolia.df.cybertriage.ui.widgets.ProcessTreePane;
import com.dorrolia.df.cybertriage.ui.widgets.context.AvailableContextMenu;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Details for a process all in one spot.
 *
 * Use setSupplier to provide the processes to view.
 *
 */
public class ProcessControl extends AbstractTabControlWidgetLifeCycle<Pair<String, List<CTProcessInstance>>> implements InterComponentEventPublisher {

    private final static Logger LOGGER = LoggerFactory.getLogger(ProcessControl.class.getName());;
    /**
     * Fraction of the split pane given to the process list; it is reapplied each time the list is
     * shown again in the split pane.
     */
    private final static Double DIVIDER_POSITION = 0.33;
    /**
     * One context menu instance is shared by the ports, active connections and DLL panes built in
     * the constructor.
     */
    private final AvailableContextMenu availableContextMenu;
    /**
     * Its supplier, set in _initialize, reads selectedProcess on each call, so the details follow
     * the current table selection.
     */
    private final DetailsViewPane processDetails = new DetailsViewPane(false);
    private final ProcessTreePane treePane = new ProcessTreePane();
    /**
     * Stays null until setEventBus is called, and initEventBus reads it, so sub-panes get a bus
     * only through setEventBus.
     */
    private EventBus _eventBus;
    private final PortsPane portsPane;
    private final ActiveConnectionsPane activeConnectionsPane;
    private final DllPane dllPane;
    /**
     * Written by the table selection listener and cleared by the paint task on its background
     * thread; read by the details and tree pane suppliers.
     */
    private Optional<CTProcessInstance> selectedProcess = Optional.empty();

    /**
     * The number of processes shown per page.
     */
    private final Long limit = 1000l;

    /**
     * The row offset of the current page
     */
    private final AtomicLong offset = new AtomicLong(0);

    /**
     * The page number we are on.
     */
    private final SimpleIntegerProperty page = new SimpleIntegerProperty(1);

    /**
     * Format passed to the page label binding, so page 3 is shown as "Page 3".
     */
    private final String PAGE_LABEL_TEMPLATE = "Page %d";


    @FXML
    private Label titleText;

    @FXML
    private Label processTitleText;

    @FXML
    private TableView<ThreatItemTableEntry<CTProcessInstance>> processTableView;

    @FXML
    private TableColumn<ThreatItemTableEntry<CTProcessInstance>, Pair<String, CTScore>> processNameColumn;

    @FXML
    private TableColumn<ThreatItemTableEntry<CTProcessInstance>, ZonedDateTime> processTimeColumn;

    @FXML
    private Label pageLabel;

    @FXML
    private Button previousPageButton;

    @FXML
    private Button nextPageButton;

    @FXML
    private TabPane processTabPane;

    @FXML
    private Tab processDetailsTab;

    @FXML
    private Tab treeTab;

    @FXML
    private Tab portsTab;

    @FXML
    private Tab activeConnectionsTab;

    @FXML
    private Tab dllTab;

    /**
     * Kept out of processesVBox while loading and at start; only the table skin puts it back, when
     * the list is scrolled to the bottom.
     */
    @FXML
    private HBox pagingHBox;

    /**
     * Removed from the split pane when the viewed threat item is itself a process, port or
     * connection, and re-added at index 0 otherwise.
     */
    @FXML
    private VBox processesVBox;

    @FXML
    private VBox processVBox;

    /**
     * Handled like processesVBox: dropped for process, port or connection items and re-inserted at
     * the top of processVBox otherwise.
     */
    @FXML
    private HBox processTitleHBox;

    @FXML
    private SplitPane splitPane;


    /**
     * Volatile because setSupplier stores it and the paint task reads it on a background thread.
     */
    private volatile Supplier<Optional<Pair<String, List<CTProcessInstance>>>> processListSupplier;

    /**
     * The selection listener stores the chosen process here before calling the three related
     * suppliers below, so their results follow that process.
     */
    private final RelatedDataSupplier relatedDataSupplier = new RelatedDataSupplier();


    /**
     * Taken once in the constructor; each pane and the selection listener share the same supplier
     * instance.
     */
    private final Supplier<Optional<List<CTListeningPort>>> portsSupplier;
    private final Supplier<Optional<ActiveConnectionsWrapper>> activeConnectionsSupplier ;
    private final Supplier<Optional<List<CTFile>>> dllSupplier;

    /**
     * Replaced by every initPaintService call and null before the first one, which is why the page
     * handlers check it before restarting.
     */
    private volatile Service<Void> paintService;


    public ProcessControl (final AvailableContextMenu availableContextMenu) {
        this.availableContextMenu = availableContextMenu;
        portsPane = new PortsPane(availableContextMenu);
        activeConnectionsPane = new ActiveConnectionsPane(availableContextMenu);
        dllPane = new DllPane(availableContextMenu);

        /* These are keyed off the threat item*/
        portsSupplier = relatedDataSupplier.getRelatedPortsSupplier().get();
        activeConnectionsSupplier = relatedDataSupplier.getActiveConnectionsSupplier().get();
        dllSupplier = relatedDataSupplier.getRelatedDllsSupplier().get();

        // getResource resolves the FXML file relative to this class's package.
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ProcessControl.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        // A load failure is only logged, so the control is still built, but without its FXML
        // children and with null @FXML fields.
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("ProcessControl fxml load failed.", exception);
        }
    }

    /**
     * Builds a default context menu with the flags shown and delegates to the main constructor.
     */
    public ProcessControl() {

        this(new AvailableContextMenu(false, true, true));
    }

    /**
     * The null checks are Java assertions and only run when assertions are enabled; wiring is done
     * in _initialize.
     */
    @FXML // This method is called by the FXMLLoader when initialization is complete
    void initialize() {
        assert titleText != null : "fx:id=\"titleText\" was not injected: check your FXML file 'ProcessControl.fxml'.";
        assert processTitleText != null : "fx:id=\"processTitleText\" was not injected: check your FXML file 'ProcessControl.fxml'.";
        assert processTableView != null : "fx:id=\"processTableView\" was not injected: check your FXML file 'ProcessControl.fxml'.";
        assert processNameColumn != null : "fx:id=\"processNameColumn\" was not injected: check your FXML file 'ProcessControl.fxml'.";
        assert processTimeColumn != null : "fx:id=\"processTimeColumn\" was not injected: check your FXML file 'ProcessControl.fxml'.";
        assert pageLabel != null : "fx:id=\"pageLabel\" was not injected: check your FXML file 'ProcessControl.fxml'.";
        assert previousPageButton != null : "fx:id=\"previousPageButton\" was not injected: check your FXML file 'ProcessControl.fxml'.";
        assert nextPageButton != null : "fx:id=\"nextPageButton\" was not injected: check your FXML file 'ProcessControl.fxml'.";
        assert processTabPane != null : "fx:id=\"processTabPane\" was not injected: check your FXML file 'ProcessControl.fxml'.";
        assert processDetailsTab != null : "fx:id=\"processDetailsTab\" was not injected: check your FXML file 'ProcessControl.fxml'.";
        assert treeTab != null : "fx:id=\"treeTab\" was not injected: check your FXML file 'ProcessControl.fxml'.";
        assert portsTab != null : "fx:id=\"portsTab\" was not injected: check your FXML file 'ProcessControl.fxml'.";
        assert activeConnectionsTab != null : "fx:id=\"activeConnectionsTab\" was not injected: check your FXML file 'ProcessControl.fxml'.";
        assert dllTab != null : "fx:id=\"dllTab\" was not injected: check your FXML file 'ProcessControl.fxml'.";
        assert pagingHBox != null : "fx:id=\"pagingHBox\" was not injected: check your FXML file 'ProcessControl.fxml'.";
        assert processesVBox != null : "fx:id=\"processesVBox\" was not injected: check your FXML file 'ProcessControl.fxml'.";
        assert processVBox != null : "fx:id=\"processVBox\" was not injected: check your FXML file 'ProcessControl.fxml'.";
        assert processTitleHBox != null : "fx:id=\"processTitleHBox\" was not injected: check your FXML file 'ProcessControl.fxml'.";
        assert splitPane != null : "fx:id=\"splitPane\" was not injected: check your FXML file 'ProcessControl.fxml'.";

        _initialize();
    }

    private void _initialize() {

        // Yields empty when no process is selected or when reading the details throws, so the
        // details pane shows nothing in either case.
        processDetails.setSupplier(() -> {
            return selectedProcess.flatMap(threatItem -> {

                try {
                    return Optional.of(threatItem.getThreatItemDetails().values());
                }
                catch (Exception ex) {
                }
                return Optional.empty();
            });
        });

        processDetailsTab.setContent(processDetails);
        // Casts the selected process to ThreatItem so the tree pane's supplier type matches; it is
        // empty when nothing is selected.
        treePane.setSupplier(() -> selectedProcess.map(ThreatItem.class::cast));
        treeTab.setContent(treePane);

        portsPane.setSupplier(portsSupplier);
        portsTab.setContent(portsPane);
        activeConnectionsPane.hideProcessCol();
        activeConnectionsPane.setSupplier(activeConnectionsSupplier);
        activeConnectionsTab.setContent(activeConnectionsPane);

        dllPane.setSupplier(dllSupplier);
        dllTab.setContent(dllPane);

        // Runs after every setContent call above, so each sub-pane gets the shared style class.
        processTabPane.getTabs().forEach(tab -> tab.getContent().getStyleClass().add("tab-content-widget"));

        // The name column shows a (name, score) pair, and the time column, set below, shows a
        // ZonedDateTime. The raw TableColumn casts let the generic cell helpers be reused, and
        // each column uses one helper instance whose forTable builds its cells.
        this.processNameColumn.setCellValueFactory(cellData -> cellData.getValue().nameScorePairProperty());
        final ScoreDecoratedTextCell nameCell = new ScoreDecoratedTextCell<>();
        this.processNameColumn.setCellFactory((TableColumn<ThreatItemTableEntry<CTProcessInstance>, Pair<String, CTScore>> param) -> nameCell.forTable((TableColumn) param));
        this.processTimeColumn.setCellValueFactory(cellData -> cellData.getValue().timeStampProperty());
        final EventTimeFormatCell timeCell = new EventTimeFormatCell<>();
        this.processTimeColumn.setCellFactory((TableColumn<ThreatItemTableEntry<CTProcessInstance>, ZonedDateTime> param) -> timeCell.forTable((TableColumn) param));

        // Runs on every selection change, including the null selection caused by the paint task
        // clearing the items. reset() runs first so the previous process's state is dropped before
        // the new one is applied.
        processTableView.getSelectionModel().selectedItemProperty().addListener((ChangeListener<ThreatItemTableEntry<CTProcessInstance>>) (final ObservableValue<? extends ThreatItemTableEntry<CTProcessInstance>> observable, final ThreatItemTableEntry<CTProcessInstance> oldValue, final ThreatItemTableEntry<CTProcessInstance> newValue) -> {

            reset();
            // The else branch handles a cleared selection: the title reads "No process selected"
            // and the related tabs are disabled.
            if (newValue != null && newValue.getBackingThreatItem() != null) {
                final CTProcessInstance selectedProcess = newValue.getBackingThreatItem();
                this.selectedProcess = Optional.ofNullable(selectedProcess);
                // Must come before the supplier calls below, since they are keyed off the threat
                // item stored here.
                relatedDataSupplier.setSelectedThreatItem(selectedProcess);
                processTitleText.setText(String.format("Details for process %s", selectedProcess.getDisplayName()));
                // The tree tab is only enabled for a process that reports itself as running.
                if (!selectedProcess.isRunningProcess()) {
                    treeTab.setDisable(true);
                } else {
                    treeTab.setDisable(false);
                }
                // The supplier is queried eagerly only to decide enablement: Optional.empty() or
                // Optional.of(an empty list) disables the tab, and one or more ports enable it.
                final Optional<List<CTListeningPort>> portsResult = portsSupplier.get();
                if (!portsResult.isEmpty() && !portsResult.get().isEmpty()) {
                    portsTab.setDisable(false);
                } else {
                    portsTab.setDisable(true);
                }
                final Optional<ActiveConnectionsWrapper> activeConnectionsResult = activeConnectionsSupplier.get();
                // The wrapper may hold a null list, so the tab is enabled only when the wrapper is
                // present and its list is non-null and non-empty.
                if (!activeConnectionsResult.isEmpty() && !Objects.isNull(activeConnectionsResult.get().getActiveConnectionsList()) && !activeConnectionsResult.get().getActiveConnectionsList().isEmpty()) {
                    activeConnectionsTab.setDisable(false);
                } else {
                    activeConnectionsTab.setDisable(true);
                }
                final Optional<List<CTFile>> dllResults = dllSupplier.get();
                if (!dllResults.isEmpty() && !dllResults.get().isEmpty()) {
                    dllTab.setDisable(false);
                } else {
                    dllTab.setDisable(true);
                }
            } else {
                // Clears the related supplier too, so the sub-tabs are not left keyed to the
                // previous process.
                this.selectedProcess = Optional.empty();
                relatedDataSupplier.setSelectedThreatItem(null);
                processTitleText.setText("No process selected");
                portsTab.setDisable(true);
                activeConnectionsTab.setDisable(true);
                dllTab.setDisable(true);
            }
            // If the details tab is already selected, the tab listener below will not fire, so it
            // is painted directly. Otherwise selecting it fires that listener, which paints it.
            if (processDetailsTab.isSelected()) {
                paintTab(processDetailsTab);
                layout();
            } else {
                getTabPane().getSelectionModel().select(processDetailsTab);
            }

        });

        // Each tab switch repaints the newly selected tab, so sub-tab content is produced when the
        // tab is shown.
        processTabPane.getSelectionModel().selectedItemProperty().addListener((ChangeListener<Tab>) (final ObservableValue<? extends Tab> ov, final Tab oldTab, final Tab newTab) -> {
            paintTab(newTab);
        });

        // The binding keeps the label in step with page, whichever handler changes it.
        pageLabel.textProperty().bind(page.asString(PAGE_LABEL_TEMPLATE));
        // The paging bar starts hidden; ProcessTableViewSkin adds it when the table is scrolled to
        // the end.
        processesVBox.getChildren().remove(pagingHBox);
        // The custom skin is needed to watch the virtual flow's scroll position.
        processTableView.setSkin(new ProcessTableViewSkin<>(processTableView));

    }

    @Override
    public TabPane getTabPane() {
        return processTabPane;
    }

    /**
     * Null until initPaintService has run.
     */
    @Override
    public Service<Void> getPaintService() {
        return paintService;
    }

    /**
     * Provide a supplier so we don't hold large amounts of data as a class attribute throughout the livecycle of the application.
     *
     * @param processListSupplier
     */
    @Override
    public void setSupplier(final Supplier<Optional<Pair<String, List<CTProcessInstance>>>> processListSupplier) {
        // Only stores the supplier, with no repaint. The paint task casts it to
        // RelatedProcessInstancesSupplier.PagedSupplier, so a supplier of another type makes the
        // task fail.
        this.processListSupplier = processListSupplier;
    }


    /**
     *
     * Load the process list in a separate background thread.
     *
     */
    @Override
    public Service<Void> initPaintService() {

        // Every new service starts at row 0 on page 1, so a fresh supplier is never shown from a
        // stale offset.
        offset.set(0);
        page.set(1);
        // A Service builds a new Task on each start or restart, so the page handlers can reuse
        // this service and the task reads the updated offset.
        paintService = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {

                        try {
                            if (isCancelled()) {
                                return null;
                            }

                            LOGGER.debug("Entering process paint..");
                            // The current placeholder is saved so it can be restored after the
                            // progress indicator has been shown during loading.
                            final Node oldPlaceHolder = processTableView.getPlaceholder();
                            final ProgressIndicator pi = new ProgressIndicator();
                            pi.setMaxSize(50, 50);

                            // Disables both page buttons until the result shows whether there are
                            // other pages. Clearing the selection and the items also fires the
                            // selection listener with null, which resets the title and the
                            // sub-tabs.
                            FXUtils.executeOnFxThread(() -> {
                                previousPageButton.setDisable(true);
                                nextPageButton.setDisable(true);
                                processTableView.setPlaceholder(new StackPane(pi));
                                processTableView.getSelectionModel().select(null);
                                disableTabs();
                                processTableView.getItems().clear();

                                if (processesVBox.getChildren().contains(pagingHBox)) {
                                    processesVBox.getChildren().remove(pagingHBox);
                                }

                            });
                            // Set from the background thread, so the details and tree suppliers
                            // see no process while the list reloads.
                            selectedProcess = Optional.empty();
                            // With no supplier, the current tab is painted with nothing selected
                            // and the sub-tabs are disabled.
                            if (!Objects.nonNull(processListSupplier)) {
                                FXUtils.executeOnFxThread(() -> {
                                    LOGGER.debug("Disabling process sub tabs.. no supplier");
                                    paintTab(processTabPane.getSelectionModel().getSelectedItem());
                                    disableTabs();
                                });
                                return null;
                            }
                            // Paging depends on the PagedSupplier API, with setOffset and setLimit
                            // called before get.
                            final RelatedProcessInstancesSupplier.PagedSupplier supplier = (RelatedProcessInstancesSupplier.PagedSupplier) processListSupplier;
                            supplier.setOffset(offset.get());
                            /*Get one more so we can determine if there is a next page...*/
                            supplier.setLimit(limit + 1);

                            // The selected threat item decides the layout below: the list is
                            // hidden when that item is itself a process, port or connection.
                            final ThreatItem selectedThreatItem = supplier.getSelectedThreatItem();

                            final Optional<Pair<String, List<CTProcessInstance>>> results = supplier.get();

                            // An absent result restores the old placeholder unless the task was
                            // cancelled, and leaves both page buttons disabled.
                            if (!results.isPresent()) {
                                FXUtils.executeOnFxThread(() -> {
                                    if (!isCancelled()) {
                                        processTableView.setPlaceholder(oldPlaceHolder);
                                    }
                                });
                                return null;
                            }

                            final List<CTProcessInstance> _relatedProcesses = results.get().getValue();
                            // Example: 1001 rows returned enables Next, and the row at index 1000
                            // is removed, leaving 1000. With 1000 or fewer rows, Next stays
                            // disabled. intValue() is needed so List.remove(int) removes by index
                            // instead of remove(Object) looking for a Long. This relies on the
                            // returned list being mutable.
                            if (_relatedProcesses.size() > limit) {
                                FXUtils.executeOnFxThread(() -> {

                                    nextPageButton.setDisable(false);
                                });
                                /*Drop the extra entry that was only fetched to detect a next page*/
                                _relatedProcesses.remove(limit.intValue());

                            }
                            // Previous is enabled whenever the page does not start at row 0; for
                            // example, page 2 has offset 1000.
                            if (offset.get() > 0) {
                                FXUtils.executeOnFxThread(() -> {
                                    previousPageButton.setDisable(false);
                                });
                            }

                            // A cancelled run, for example one replaced by a page button restart,
                            // stops before posting any table changes.
                            if (isCancelled()) {
                                return null;
                            }
                            /*Now we paint everything..*/

                            FXUtils.executeOnFxThread(() -> {

                                // Checked again on the FX thread because cancellation can happen
                                // after this runnable was queued.
                                if (!isCancelled()) {

                                    processTableView.getItems().clear();
                                    // The key of the result pair becomes the title.
                                    titleText.setText(results.get().getKey());

                                    if (selectedThreatItem instanceof CTProcessInstance || selectedThreatItem instanceof CTListeningPort || selectedThreatItem instanceof CTActiveConnection) {
                                        if (splitPane.getItems().contains(processesVBox)) {
                                            splitPane.getItems().remove(processesVBox);
                                        }
                                        if (processVBox.getChildren().contains(processTitleHBox)) {
                                            processVBox.getChildren().remove(processTitleHBox);
                                        }
                                        processTableView.setDisable(true);
                                    } else {
                                        if (!splitPane.getItems().contains(processesVBox)) {
                                            splitPane.getItems().add(0, processesVBox);
                                        }
                                        // Reapplied each time because re-adding processesVBox to
                                        // the split pane does not restore the earlier divider
                                        // position.
                                        splitPane.setDividerPosition(0, DIVIDER_POSITION);
                                        if (!processVBox.getChildren().contains(processTitleHBox)) {
                                            processVBox.getChildren().add(0, processTitleHBox);
                                        }
                                        if (_relatedProcesses.size() > 0) {
                                            processTableView.setDisable(false);
                                        } else {
                                            processTableView.setDisable(true);
                                        }
                                    }

                                    LOGGER.debug("There are {} related processes", _relatedProcesses.size());

                                    // selectFirst fires the selection listener, which fills the
                                    // title, the related suppliers and the tab states for the
                                    // first process.
                                    if (_relatedProcesses.size() > 0) {
                                        processDetailsTab.setDisable(false);
                                        for (final CTProcessInstance relatedProcess : _relatedProcesses) {
                                            processTableView.getItems().add(ThreatItemTableEntry.getInstance(relatedProcess));
                                        }
                                        if (!isCancelled()) {
                                            processTableView.getSelectionModel().selectFirst();
                                        }
                                    } else {
                                        LOGGER.debug("Disabling process sub tabs..");
                                        paintTab(processTabPane.getSelectionModel().getSelectedItem());
                                        disableTabs();
                                    }
                                    processTableView.setPlaceholder(oldPlaceHolder);
                                }
                            });
                            return null;
                        } catch (Exception ex) {
                            // Rethrowing moves the Service to its failed state, which runs
                            // failed() below, so the error is logged twice.
                            LOGGER.error("Process control error", ex);
                            throw ex;
                        }
                    }

                    @Override
                    protected void failed() {
                        LOGGER.error("Error during fx task Execution ", getException());
                    }

                };
            }
        };
        return paintService;
    }

    @Override
    public void setEventBus(EventBus eventBus) {
        _eventBus = eventBus;
        initEventBus(processDetails);
        initEventBus(treePane);
    }

    @Override
    public EventBus getEventBus() {
        return _eventBus;
    }

    /**
     * A pane that publishes receives the bus, and a pane that subscribes is registered on it; a
     * pane can be both.
     */
    private void initEventBus(Object region) {
        if (InterComponentEventPublisher.isPublisher(region)) {
            ((InterComponentEventPublisher) region).setEventBus(_eventBus);
        }
        if (InterComponentEventSubscriber.isSubscriber(region)) {
            _eventBus.register(region);
        }
    }

    @SuppressWarnings("unused")
    @FXML
    void pageBackward(final ActionEvent event) {
        final long currentValue = offset.get();

        if (currentValue > 0L) {
            // Subtracts the page size, 1000 rows.
            offset.getAndAdd(-limit);
            page.set(page.get() - 1);
        } else {
            previousPageButton.setDisable(true);
        }
        // No service exists before initPaintService, so in that case the handler only updates
        // offset and page.
        if (Objects.nonNull(paintService)) {
            paintService.restart();
        }
    }

    @SuppressWarnings("unused")
    @FXML
    void pageForward(final ActionEvent event) {
        offset.addAndGet(limit);
        page.set(page.get() + 1);
        if (Objects.nonNull(paintService)) {
            paintService.restart();
        }
    }

    /**
     * Watches the table's virtual flow position, which is 1.0 when scrolled to the bottom. At the
     * bottom, with either page button enabled, the paging bar fades in over 250 ms; any other
     * position fades it out and then removes it.
     */
    public class ProcessTableViewSkin<T> extends TableViewSkin<T> {

        public ProcessTableViewSkin(final TableView<T> control) {
            super(control);
            this.getVirtualFlow().positionProperty().addListener((final ObservableValue<? extends Number> observable, final Number oldValue, final Number newValue) -> {

                // Paging counts as available if either button is enabled; a single page with both
                // disabled never shows the bar.
                boolean pagingAvailable = !nextPageButton.disabledProperty().get() || !previousPageButton.disableProperty().get();
                if (newValue.doubleValue() == 1.0 && pagingAvailable) {

                    // The contains check stops repeated 1.0 position events from adding the bar
                    // twice or replaying the fade.
                    if (!processesVBox.getChildren().contains(pagingHBox)) {
                        FadeTransition transition = new FadeTransition(javafx.util.Duration.millis(250.0), pagingHBox);
                        transition.setFromValue(0.0);
                        transition.setToValue(1.0);
                        transition.setInterpolator(Interpolator.EASE_IN);
                        processesVBox.getChildren().add(pagingHBox);
                        transition.play();
                    }
                } else if (processesVBox.getChildren().contains(pagingHBox)) {

                    FadeTransition transition = new FadeTransition(javafx.util.Duration.millis(250.0), pagingHBox);
                    transition.setFromValue(1.0);
                    transition.setToValue(0.0);
                    transition.setInterpolator(Interpolator.EASE_IN);
                    transition.play();
                    // Removal waits until the fade ends so the fade-out stays visible; the handler
                    // is set right after play, before the 250 ms transition can finish.
                    transition.setOnFinished((event) -> {
                        processesVBox.getChildren().remove(pagingHBox);
                    });
                }
            });
        }

    }

}
