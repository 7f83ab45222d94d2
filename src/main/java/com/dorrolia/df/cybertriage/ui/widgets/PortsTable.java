/*
 * A JavaFX view that lists a host's listening ports in a tree table, with its layout loaded from
 * PortsTable.fxml and this object acting as the FXML controller. The paint job runs
 * updateMainTable. That method sets the disclaimer banner from the collection's scan options and
 * host data, then pulls port entries from the data provider. It either groups them by process ID
 * or gives each entry its own group, then rebuilds the tree on the FX thread. On that thread it
 * carries the earlier selection across the rebuild, binds the row filter and comparator, and
 * restores the column sort order.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.ui.cells.MultiStringCellFactory;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextComparator;
import com.dorrolia.df.cybertriage.ui.cells.WhitelistFormatCell;
import com.dorrolia.df.cybertriage.ui.cells.ZeroSuppressionCellFactory;
import com.dorrolia.df.cybertriage.ui.models.PortTableEntry;
import com.dorrolia.df.cybertriage.ui.models.TableEntry;
import com.dorrolia.df.cybertriage.ui.models.TableEntryBase;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.ui.views.ContentDataLoader;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextTreeTableRowFactory;
import com.dorrolia.df.cybertriage.utils.TreeTableHelper;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.SimpleSetProperty;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.util.Pair;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.fx.ui.controls.tree.SortableTreeItem;
import org.eclipse.fx.ui.controls.tree.TreeItemPredicate;
import org.openide.util.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortsTable extends ContentDataLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(PortsTable.class.getName());
    private static final Label SELECT_USER_PLACEHOLDER = new Label("Select a port from the above table to display associated data");
    private static final Label NO_CONNECTIONS_PLACEHOLDER = new Label("There are no active connections associated with the selected port");
    private static final Label NO_OTHER_HOSTS_PLACEHOLDER = new Label("No other hosts found with selected port open");

    /**
     * Read by nothing in the shown code.
     */
    private EventBus _eventBus;
    private final Stage stage;
    @FXML
    private TreeTableView<PortTableEntry<CTListeningPort>> portsTable;
    @FXML
    private TreeTableColumn<PortTableEntry<CTListeningPort>, String> portColumn;
    @FXML
    private TreeTableColumn<PortTableEntry<CTListeningPort>, String> protocolColumn;
    @FXML
    private TreeTableColumn<PortTableEntry<CTListeningPort>, Pair<String, CTScore>> processColumn;
    @FXML
    private TreeTableColumn<PortTableEntry<CTListeningPort>, String> userColumn;
    @FXML
    private TreeTableColumn<PortTableEntry<CTListeningPort>, Boolean> whitelistColumn;
    @FXML
    private TreeTableColumn<PortTableEntry<CTListeningPort>, ObservableSet<String>> usageColumn;
    @FXML
    private TreeTableColumn<PortTableEntry<CTListeningPort>, Number> activeCountColumn;

    @FXML
    void initialize() {
        // These checks run only when assertions are enabled with -ea; otherwise a missing fx:id
        // shows up later as a NullPointerException in _initialize.
        assert portsTable != null : "fx:id=\"portsTable\" was not injected: check your FXML file 'PortsTable.fxml'.";
        assert portColumn != null : "fx:id=\"portColumn\" was not injected: check your FXML file 'PortsTable.fxml'.";
        assert protocolColumn != null : "fx:id=\"protocolColumn\" was not injected: check your FXML file 'PortsTable.fxml'.";
        assert processColumn != null : "fx:id=\"processColumn\" was not injected: check your FXML file 'PortsTable.fxml'.";
        assert userColumn != null : "fx:id=\"userColumn\" was not injected: check your FXML file 'PortsTable.fxml'.";

        assert whitelistColumn != null : "fx:id=\"whitelistColumn\" was not injected: check your FXML file 'PortsTable.fxml'.";
        assert usageColumn != null : "fx:id=\"usageColumn\" was not injected: check your FXML file 'PortsTable.fxml'.";
        assert activeCountColumn != null : "fx:id=\"activeCountColumn\" was not injected: check your FXML file 'PortsTable.fxml'.";

        assert isNewColumn != null : "fx:id=\"newColumn\" was not injected: check your FXML file 'PortsTable.fxml'.";
        assert otherIncidentHostsColumn != null : "fx:id=\"otherIncidentHostsColumn\" was not injected: check your FXML file 'PortsTable.fxml'.";
        assert otherHostsColumn != null : "fx:id=\"otherHostsColumn\" was not injected: check your FXML file 'PortsTable.fxml'.";
        _initialize();
    }

    private void _initialize() {
        // Rows come from ContextTreeTableRowFactory, the row type this table uses.
        portsTable.setRowFactory(tableView -> new ContextTreeTableRowFactory<>());
        // Single selection means the selected list holds zero or one item, which updateDetailTable
        // relies on.
        portsTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        // Whitelisting support
        {
            // The column shows the entry's own whitelist property, so toggling the whitelist
            // updates the cell in place.
            whitelistColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().onWhiteListProperty());
            // One cell-factory object is shared, and forTreeTable builds a cell for each request
            // of the column.
            WhitelistFormatCell whitelistCell = new WhitelistFormatCell<>();
            // Hidden by default; the includeWhitelistedItems listener below shows it only while
            // whitelisted items are included.
            whitelistColumn.setCellFactory(column -> whitelistCell.forTreeTable(column));
            whitelistColumn.setVisible(false);
        }

        portColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().portStringProperty());

        activeCountColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().activeConnectionCountProperty());
        ZeroSuppressionCellFactory factory = new ZeroSuppressionCellFactory<>();
        activeCountColumn.setCellFactory(column -> factory.forTreeTable(column));

        protocolColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().protocolProperty());

        // The value pairs the process name with its score, which the decorated cell and comparator
        // below both read.
        processColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().processNameScorePairProperty());
        ScoreDecoratedTextCell processCell = new ScoreDecoratedTextCell<>();
        processColumn.setCellFactory(column -> processCell.forTreeTable(column));
        processColumn.setComparator(ScoreDecoratedTextComparator.getComparator());

        userColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().getUserProperty());
        // ObjectUtils.compare is null-safe and orders a null user before any non-null one.
        userColumn.setComparator((o1, o2) -> ObjectUtils.compare(o1, o2));

        // A new SimpleSetProperty wraps the entry's service-name set each time a cell asks for a
        // value.
        usageColumn.setCellValueFactory(cellData -> new SimpleSetProperty(cellData.getValue().getValue().serviceNameProperty()));
        // The factory is given "\n" as its separator argument.
        MultiStringCellFactory multiStringFactory = new MultiStringCellFactory<>("\n");
        usageColumn.setCellFactory(column -> multiStringFactory.forTreeTable(column));

        initTableView();

        // Hooks this table's selection changes into the inherited selection-event dispatch.
        registerItemSelectionEventDispatch(portsTable);

        //controls the visibility of the whitelist column
        includeWhitelistedItems.addListener((observable, oldValue, newValue) -> {
            whitelistColumn.setVisible(newValue);
        }
        );
        // Default sort is by process, then by port; updateMainTable restores whatever order is
        // current after each rebuild.
        portsTable.getSortOrder().add(processColumn);
        portsTable.getSortOrder().add(portColumn);
        // Starts hidden; updateMainTable decides whether a disclaimer is shown.
        disclaimerPane.setVisible(false);
    }
    
    @Override
    public void adjustColumnVisibility() {
        checkThread();
        //this column is not applicable in this scenario
        if (Objects.nonNull(isNewColumn)) {
            // The null checks allow for these inherited columns not being present.
            isNewColumn.setVisible(false);
        }
        
        
        //this column is not applicable in this scenario
        if (Objects.nonNull(isNewColumnTableColumn)) {
            isNewColumnTableColumn.setVisible(false);
        }
        showCorrelationColumns();
    }

    /**
     * Runs from the paint job. UI changes go through FXUtils.executeOnFxThread, while the data
     * lookup and grouping happen in the calling thread.
     */
    private void updateMainTable() {
        // Without the NETWORK scan option the banner says so, but the table is still rebuilt from
        // whatever entries the provider has.
        if (!getCollection().getScannedOptions().contains(ScanOption.NETWORK)) {
            FXUtils.executeOnFxThread(() -> {
                disclaimerMessageLabel.setText("This data type was not collected");
                disclaimerPane.setVisible(true);
            });
        } else {
            FXUtils.executeOnFxThread(() -> {
                disclaimerPane.setVisible(false);
            });
            try {
                // Each lookup falls back to an empty string when the cached info is absent, which
                // makes the isNoneBlank test below false.
                String ntVersion = CachedHostInfo.get().getHostInfo(getCollection().getCollectionId()).isPresent() ? CachedHostInfo.get().getHostInfo(getCollection().getCollectionId()).get().getWinNTVersion() : "";
                String volatilityProfile = CachedCollectionInfo.get().getCollectionInfo(getCollection().getCollectionId()).isPresent() ? CachedCollectionInfo.get().getCollectionInfo(getCollection().getCollectionId()).get().getVolatilityProfile() : "";
                // The integer part of the NT version decides the branch: "5.1" gives 5 and shows
                // the sockscan note, while "6.1" gives 6 and goes to the else branch. A
                // non-numeric version throws NumberFormatException and is only logged, leaving the
                // banner as it was.
                if (StringUtils.isNoneBlank(volatilityProfile, ntVersion) && Double.valueOf(ntVersion).intValue() < 6) {
                    FXUtils.executeOnFxThread(() -> {
                        disclaimerMessageLabel.setText("Note that the ports listed here includes all open ports on the host as returned by the Volatility sockscan command.");
                        disclaimerPane.setVisible(true);
                    });
                } else {
                    //do this for everything else
                    FXUtils.executeOnFxThread(() -> {
                        // The pane is hidden only when the label text is blank, so a message
                        // already set stays visible.
                        if (!StringUtils.isNotBlank(disclaimerMessageLabel.getText())) {
                            disclaimerPane.setVisible(false);
                        }
                    });
                }
            } catch (NumberFormatException ex) {
                LOGGER.error("Error looking up nt version and volatility profile.", ex);
            }
        }
        // Runs in every branch, after the scan-option and version checks.
        displayDisclaimerForDiskImages();
        // Snapshot of the sort order, reapplied after the tree rebuild at the end of the FX job.
        List<TreeTableColumn<PortTableEntry<CTListeningPort>, ?>> sortOrder = new ArrayList<>(portsTable.getSortOrder());
        Map<String, List<PortTableEntry<CTListeningPort>>> groupedItems;
        List<PortTableEntry<CTListeningPort>> entries = this.getDataprovider().getItemProcessor(DataProvider.DataLoadTask.PORT).getItems();
        if (isTableItemsGrouped()) {
            // Entries are sorted by port parsed as an integer, then grouped into a TreeMap keyed
            // by process ID. Each group's list keeps ascending port order; for example, ports 8080
            // and 135 of the same process give [135, 8080].
            groupedItems = entries.stream()
                    .sorted((o1,o2)->Integer.valueOf(o1.portStringProperty().get())-Integer.valueOf(o2.portStringProperty().get()))
                    .collect(Collectors.groupingBy(item -> item.getProcessIDProperty().get(), TreeMap::new, Collectors.toList()));
        } else {
            // A fresh random UUID per entry puts each entry in a group of its own, giving a flat
            // list.
            groupedItems = entries.stream().collect(Collectors.groupingBy(ti -> UUID.randomUUID().toString()));
        }
        //grab currently selected item(s)
        List<TreeItem<PortTableEntry<CTListeningPort>>> _selectedItems = new ArrayList<>(portsTable.getSelectionModel().getSelectedItems());
        portsTable.getSelectionModel().clearSelection();
        //launch fx update job
        FXUtils.executeOnFxThread(() -> {
            TreeTableHelper.updateTreeStructure(portsTable, groupedItems, _selectedItems,
                    (key, tableEntries) -> {
                        // Each group's parent row is built from that group's entries by
                        // PortTableEntry.getInstance.
                        PortTableEntry<CTListeningPort> root = PortTableEntry.getInstance(tableEntries);
                        return root;
                    }, Optional.of(item -> {
                        //update root name
                        String newName = item.getValue().getProcessNameProperty().get().replaceAll("\\(\\d*/\\d*\\)$", String.format("(%d/%d)", item.getChildren().size(), item.getValue().getChildEntries().size()));
                        // The score is passed back unchanged, so only the displayed name changes.
                        item.getValue().setProcessNameScorePair(newName, item.getValue().scoreProperty().get());
                    }));

            //used for the whitelist checkbox
            bindWhitelistToggle(portsTable);
            // The predicate is rebuilt whenever one of the four listed observables changes.
            // suspiciousItemsOnly is read at evaluation time but is not a dependency, so a change
            // to it applies at the next change of one of those observables.
            ObjectBinding objBinding = Bindings.createObjectBinding(() -> {
                return TreeItemPredicate.<PortTableEntry<CTListeningPort>>create((treeItem) -> (includeWhitelistedItems.get() || treeItem.isNotOnWhitelist()) && (!suspiciousItemsOnly || treeItem.isSuspicious()) && getSearchFilterStatus(treeItem.getProcessNameProperty().get()));
            }, includeWhitelistedItems, whitelistEventToggleProperty(), filterEventToggle, scoreChangeToggle);
            // The cast needs the table's root to be a SortableTreeItem, or it throws
            // ClassCastException.
            SortableTreeItem<PortTableEntry<CTListeningPort>> root = (SortableTreeItem<PortTableEntry<CTListeningPort>>) portsTable.getRoot();
            root.predicateProperty().bind(objBinding);
            root.setComparator((parent, o1, o2) -> {
                // Passing o2 before o1 reverses getIntComparator's order for sibling rows.
                return ScoreDecoratedTextComparator.getIntComparator().compare(
                        o2.processNameScorePairProperty().get(),
                        o1.processNameScorePairProperty().get());
            });

            // When the earlier selection list is non-empty and none of it is selected again,
            // listeners get a selection event with a null item.
            if (!_selectedItems.isEmpty() && portsTable.getSelectionModel().isEmpty()) {
                dispatchSelectionEvent(null, portsTable);
            }
            portsTable.getSortOrder().setAll(sortOrder);

        });
    }

    /**
     * The stage is stored only. setController must precede load() so injection and initialize
     * target this object. If load fails, the IOException is printed and the fields stay
     * uninjected.
     */
    public PortsTable(Stage stage) {
        this.stage = stage;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("PortsTable.fxml"));
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            Exceptions.printStackTrace(exception);
        }
    }

    @Override
    public Runnable getPaintJob() {
        // Each run of the returned job rebuilds the main table from the current provider data.
        return ()->{
            updateMainTable();
        };
    }

    /**
     * Fills a detail table from the single selected port using the extractor, retitles and
     * decorates its tab, and returns the selected entry, or null when there isn't exactly one
     * selection.
     */
    private <Y extends ThreatItem, X extends TableEntryBase<Y>>
            PortTableEntry<CTListeningPort>
            updateDetailTable(TableView<X> table,
                    ObservableList<X> entryList,
                    Node noEntriesPlaceHolder,
                    String tableTitle,
                    Tab tab,
                    Function<PortTableEntry, Collection<X>> extractor) {
        ObservableList<TreeItem<PortTableEntry<CTListeningPort>>> selectedItems = portsTable.getSelectionModel().getSelectedItems();
        // With single selection this means nothing is selected; the detail list is cleared and the
        // prompt placeholder shown.
        if (selectedItems.size() != 1) {
            entryList.clear();
            table.setPlaceholder(SELECT_USER_PLACEHOLDER);
            return null;
        }

        PortTableEntry<CTListeningPort> portEntry = portsTable.getSelectionModel().getSelectedItem() != null ? portsTable.getSelectionModel().getSelectedItem().getValue() : null;
        if (portEntry != null) {
            entryList.setAll(extractor.apply(portEntry));
            if (entryList.isEmpty()) {
                // The no-entries placeholder is set only for an empty result, while a non-empty
                // list simply shows its rows.
                table.setPlaceholder(noEntriesPlaceHolder);
            }
            // For example, a title "Connections" with 3 entries gives "Connections(3)".
            tab.setText(tableTitle + "(" + entryList.size() + ")");
            // The caution icon appears when at least one detail entry is auto-flagged; otherwise
            // the graphic is removed.
            tab.setGraphic(entryList.stream().anyMatch(TableEntry::isAutoFlagged) ? CSSImageView.withStyleClass("cautionIcon") : null);
        }

        return portEntry;
    }

    @Override
    public Region getRoot() {
        // Inherited container node that holds this view's layout.
        return containerStackPane;
    }

    @Override
    public TreeTableView<? extends ThreatItemTableEntry<?>> getTreeTableView() {
        return portsTable;
    }

    private boolean getSearchFilterStatus(PortTableEntry<CTListeningPort> item) {
        // An empty search matches every item; otherwise the test is a case-insensitive substring
        // match on the port string, so "80" matches "8080".
        return searchText.get().isEmpty() ? true : item.portStringProperty().get().toLowerCase().contains(searchText.get().toLowerCase());
    }
    
    @Override
    public DataProvider.DataLoadTask getDataLoadTaskId() {
        return DataProvider.DataLoadTask.PORT;
    }

    /**
     * The cell value only decides empty versus filled; the text and tooltip come from the row's
     * entry.
     */
    private static class ProcessFormatCell extends TreeTableCell<PortTableEntry<CTListeningPort>, String> {

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // Cleared first so a reused cell with no row entry shows blank text.
            setText("");
            if (item == null || empty) {
                setTooltip(null);
            } else {
                PortTableEntry<CTListeningPort> entry = getTreeTableRow().getItem();
                if (entry != null) {
                    // The tooltip holds the process path, its arguments, and then each hosted
                    // service on its own tab-indented line.
                    String tttext = entry.getProcessPathProperty().getValueSafe()
                            + " " + entry.getProcessArgumentsProperty().getValueSafe();
                    List<String> hostedSvcs = entry.hostedSvcsProperty();
                    for (String svc : hostedSvcs) {
                        tttext = tttext + "\n" + "\t" + svc;
                    }
                    setTooltip(new Tooltip(tttext));
                    setText(entry.getProcessNameProperty().getValueSafe());
                }
            }
        }

    }

    private static class ProcessIDFormatCell extends TreeTableCell<PortTableEntry<CTListeningPort>, String> {

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // Cleared first so a reused cell with no row entry shows blank text.
            setText("");
            if (item == null || empty) {
                setTooltip(null);
            } else {
                PortTableEntry<CTListeningPort> entry = getTreeTableRow().getItem();
                if (entry != null) {
                    // The row shows the process ID, with the parent process ID in the tooltip.
                    setTooltip(new Tooltip("PPID : " + entry.getParentProcessIDProperty().getValueSafe()));
                    setText(entry.getProcessIDProperty().getValueSafe());
                }
            }
        }

    }
    
    
}
