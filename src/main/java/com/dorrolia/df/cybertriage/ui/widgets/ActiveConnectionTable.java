/*
 * Shows active network connections in a tree table, filled from the data provider's
 * ACTIVE_CONNECTION item processor. The constructor loads the FXML with this object as controller,
 * so the loader injects the columns and calls initialize, which wires each column's value source,
 * cell renderer and comparator. The paint job runs update, which picks the disclaimer text from
 * the scan options and the cached host and collection info. It then groups the entries and, on the
 * FX thread, rebuilds the tree, binds a filter predicate and sets a sort order on the root. The
 * disclaimer pane, disclaimer label and filter toggles are not declared here and come from
 * ContentDataLoader.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.NetworkConnectionDescriptor;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.ui.cells.DirectionCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextComparator;
import com.dorrolia.df.cybertriage.ui.cells.ZeroSuppressionCellFactory;
import com.dorrolia.df.cybertriage.ui.models.ConnectionTableEntry;
import com.dorrolia.df.cybertriage.ui.views.ContentDataLoader;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextTreeTableRowFactory;
import com.dorrolia.df.cybertriage.utils.TreeTableHelper;
import com.dorrolia.fx.utils.FXUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeSortMode;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.util.Pair;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.eclipse.fx.ui.controls.tree.SortableTreeItem;
import org.eclipse.fx.ui.controls.tree.TreeItemPredicate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Active connection view table. Loads its data through
 * {@link com.dorrolia.df.cybertriage.data.DataProvider.DataLoadTask#ACTIVE_CONNECTION}.
 */
public class ActiveConnectionTable extends ContentDataLoader {

    /**
     * update casts this table's root to SortableTreeItem, so whatever root the table holds when
     * update runs must be of that type.
     */
    @FXML // fx:id="activeConnectionTreeTableView"
    private TreeTableView<ConnectionTableEntry<? extends NetworkConnectionDescriptor>> activeConnectionTreeTableView; // Value injected by FXMLLoader

    @FXML // fx:id="remoteHostNameColumn"
    private TreeTableColumn<ConnectionTableEntry<? extends NetworkConnectionDescriptor>, String> remoteHostNameColumn; // Value injected by FXMLLoader

    @FXML // fx:id="processColumn"
    private TreeTableColumn<ConnectionTableEntry<? extends NetworkConnectionDescriptor>, Pair<String, CTScore>> processColumn; // Value injected by FXMLLoader

    @FXML // fx:id="localPortColumn"
    private TreeTableColumn<ConnectionTableEntry<? extends NetworkConnectionDescriptor>, Number> localPortColumn; // Value injected by FXMLLoader

    @FXML // fx:id="directionColumn"
    private TreeTableColumn<ConnectionTableEntry<? extends NetworkConnectionDescriptor>, RelativeDirection> directionColumn; // Value injected by FXMLLoader


    @FXML // fx:id="remotePortColumn"
    private TreeTableColumn<ConnectionTableEntry<? extends NetworkConnectionDescriptor>, Number> remotePortColumn; // Value injected by FXMLLoader

    @FXML // fx:id="remoteCountryNameColumn"
    private TreeTableColumn<ConnectionTableEntry<? extends NetworkConnectionDescriptor>, String> remoteCountryNameColumn; // Value injected by FXMLLoader

    private static final Logger LOGGER = LoggerFactory.getLogger(ActiveConnectionTable.class.getName());

    private final Stage stage;

    /**
     * The table shows this label in place of rows whenever it has nothing to display, including
     * when the filter hides every entry.
     */
    private final Label placeHolder = new Label("No Active Connection items to display.");

    @FXML
    // This method is called by the FXMLLoader when initialization is complete
    void initialize() {
        // These assertions run only when the JVM enables them with -ea; without that, a missing
        // injection shows up later as a NullPointerException in _initialize or
        // adjustColumnVisibility. The last three fields checked are not declared in this class.
        assert activeConnectionTreeTableView != null : "fx:id=\"activeConnectionTreeTableView\" was not injected" +
                ": check your FXML file 'ActiveConnectionTable.fxml'.";
        assert remoteHostNameColumn != null : "fx:id=\"remoteHostNameColumn\" was not injected: " +
                "check your FXML file 'ActiveConnectionTable.fxml'.";
        assert processColumn != null : "fx:id=\"processColumn\" was not injected: " +
                "check your FXML file 'ActiveConnectionTable.fxml'.";
        assert localPortColumn != null : "fx:id=\"localPortColumn\" was not injected: " +
                "check your FXML file 'ActiveConnectionTable.fxml'.";
        assert directionColumn != null : "fx:id=\"directionColumn\" was not injected: " +
                "check your FXML file 'ActiveConnectionTable.fxml'.";
        assert remotePortColumn != null : "fx:id=\"remotePortColumn\" was not injected: " +
                "check your FXML file 'ActiveConnectionTable.fxml'.";
        assert remoteCountryNameColumn != null : "fx:id=\"remoteCountryNameColumn\" was not injected: " +
                "check your FXML file 'ActiveConnectionTable.fxml'.";
        assert isNewColumn != null : "fx:id=\"isNewColumn\" was not injected: " +
                "check your FXML file 'ActiveConnectionTable.fxml'.";
        assert otherIncidentHostsColumn != null : "fx:id=\"otherIncidentHostsColumn\" was not injected: " +
                "check your FXML file 'ActiveConnectionTable.fxml'.";
        assert otherHostsColumn != null : "fx:id=\"otherHostsColumn\" was not injected: " +
                "check your FXML file 'ActiveConnectionTable.fxml'.";
        _initialize();
    }

    private void _initialize() {

        // Returning the entry's own property rather than a copied value lets the cell redraw when
        // that property changes, such as when update renames a group row.
        processColumn.setCellValueFactory((cellData) -> {
            TreeItem<ConnectionTableEntry<? extends NetworkConnectionDescriptor>> treeItem =
                    cellData.getValue();
            ConnectionTableEntry<? extends NetworkConnectionDescriptor> entry = treeItem.getValue();
            return entry.processNameScorePairProperty();
        });

        // One cell helper instance serves the column; the factory asks it for a new cell each time
        // the table needs one.
        ScoreDecoratedTextCell<String>  processCell  = new ScoreDecoratedTextCell<>();
        processColumn.setCellFactory(column -> processCell.forTreeTable(column));
        // Sorting on the process column compares the name and score pair through the shared
        // comparator, the same one the root comparator in update uses.
        processColumn.setComparator(ScoreDecoratedTextComparator.getComparator());

        remoteHostNameColumn.setCellValueFactory(cellData -> {
            TreeItem<ConnectionTableEntry<? extends NetworkConnectionDescriptor>> treeItem = cellData.getValue();
            return treeItem.getValue().remoteHostProperty();
        });

        // ObjectUtils.compare ranks null below any value, so rows without a remote host come first
        // in an ascending sort.
        remoteHostNameColumn.setComparator((o1, o2) -> ObjectUtils.compare(o1, o2));

        localPortColumn.setCellValueFactory(cellData -> {
            TreeItem<ConnectionTableEntry<? extends NetworkConnectionDescriptor>> treeItem = cellData.getValue();
            return treeItem.getValue().localPortProperty();
        });
        ZeroSuppressionCellFactory<Number> localPortFactory = new ZeroSuppressionCellFactory<>();
        localPortColumn.setCellFactory(column -> localPortFactory.forTreeTable(column));

        // Subtracting the int values gives the order: ports 80 and 443 yield -363, so 80 sorts
        // before 443 when ascending.
        localPortColumn.setComparator((o1, o2) -> {
            return o1.intValue() - o2.intValue();
        });

        directionColumn.setCellValueFactory(cellData -> {
            TreeItem<ConnectionTableEntry<? extends NetworkConnectionDescriptor>> treeItem = cellData.getValue();
            return treeItem.getValue().directionProperty();
        });

        DirectionCell directionCell = new DirectionCell();
        directionColumn.setCellFactory(column -> directionCell.forTreeTable(column));

        // Null directions sort before any direction, and directions that are set use
        // RelativeDirection's own compareTo.
        directionColumn.setComparator((o1, o2) -> {
            return ObjectUtils.compare(o1, o2);
        });

        remotePortColumn.setCellValueFactory((cellData) -> {
            TreeItem<ConnectionTableEntry<? extends NetworkConnectionDescriptor>> treeItem =
                    cellData.getValue();
            ConnectionTableEntry<? extends NetworkConnectionDescriptor> entry = treeItem.getValue();
            return entry.remotePortProperty();
        });

        ZeroSuppressionCellFactory<Number> remotePortFactory = new ZeroSuppressionCellFactory<>();
        remotePortColumn.setCellFactory(column -> remotePortFactory.forTreeTable(column));

        remotePortColumn.setComparator((o1, o2) -> {
            return o1.intValue() - o2.intValue();
        });

        // The location column gets no cell factory or comparator here, so it uses the table's
        // default text cell and default ordering.
        remoteCountryNameColumn.setCellValueFactory(cellData -> {
            TreeItem<ConnectionTableEntry<? extends NetworkConnectionDescriptor>> treeItem =
                    cellData.getValue();
            return treeItem.getValue().locationProperty();

        });

        initTableView();
        activeConnectionTreeTableView.setPlaceholder(placeHolder);
        // ALL_DESCENDANTS sorts the children of every group row too, not just the root's direct
        // children.
        activeConnectionTreeTableView.setSortMode(TreeSortMode.ALL_DESCENDANTS);
        activeConnectionTreeTableView.setRowFactory(treeTableView -> new ContextTreeTableRowFactory());
        registerItemSelectionEventDispatch(activeConnectionTreeTableView);
        // The disclaimer starts hidden; update decides later whether to show it and with which
        // message.
        disclaimerPane.setVisible(false);
    }

    /**
     * Constructor
     *
     * @param stage           Stage
     */
    public ActiveConnectionTable(Stage stage) {
        this.stage = stage;
        // Load the FXML associated with the view.
        // The controller class associated with the FXML is this class.
        // Use the FXMLLoader to load the FXML.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ActiveConnectionTable.fxml"));
        // Making this object the controller lets load inject the @FXML fields and call initialize,
        // so all column wiring is finished by the time the constructor returns.
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // A failed load is only logged; the constructor still returns, with the injected
            // fields left null.
            LOGGER.error("Error ContentView loading fxml. ", exception);
        }
    }

    /**
     * Get the paint job.
     *
     * @return Runnable
     */
    @Override
    public Runnable getPaintJob() {
        // Each run of the returned job calls update afresh. update fetches data on the calling
        // thread and passes every UI change to FXUtils.executeOnFxThread.
        return () -> update();
    }

    /**
     * Adjust column visibility.
     */
    @Override
    public void adjustColumnVisibility() {
        checkThread();
        // Hide the "new" columns and show the correlation columns.
        if (Objects.nonNull(isNewColumn)) {
            isNewColumn.setVisible(false);
        }
        if (Objects.nonNull(isNewColumnTableColumn)) {
            isNewColumnTableColumn.setVisible(false);
        }
        // After hiding the two "new" columns, the correlation columns are made visible in their
        // place.
        showCorrelationColumns();
    }

    /**
     * Update the active connection view.
     */
    private void update() {
        // Without the NETWORK scan option only the "not collected" message is set; the method
        // still goes on to fetch and display whatever items exist.
        if (!getCollection().getScannedOptions().contains(ScanOption.NETWORK)) {
            FXUtils.executeOnFxThread(() -> {
                disclaimerMessageLabel.setText("This data type was not collected");
                disclaimerPane.setVisible(true);
            });
        } else {

            FXUtils.executeOnFxThread(() -> {
                disclaimerPane.setVisible(false);
            });

            // When either cache has no record for the collection, its value becomes an empty
            // string, which later stops the version-based message.
            String ntVersion = CachedHostInfo.get().getHostInfo(getCollection().getCollectionId()).isPresent() ?
                    CachedHostInfo.get().getHostInfo(getCollection().getCollectionId()).get().getWinNTVersion() : "";
            String volatilityProfile = CachedCollectionInfo.get().getCollectionInfo(getCollection().getCollectionId()).isPresent() ?
                    CachedCollectionInfo.get().getCollectionInfo(getCollection().getCollectionId()).get().getVolatilityProfile() : "";

            // This queued task runs after the one that hid the pane, and hides it again only when
            // the label has no text.
            FXUtils.executeOnFxThread(() -> {
                if (!StringUtils.isNotBlank(disclaimerMessageLabel.getText())) {
                    disclaimerPane.setVisible(false);
                }
            });

            // Both the volatility profile and the NT version must be non-blank for either version
            // message to appear.
            if (StringUtils.isNoneBlank(volatilityProfile, ntVersion)) {
                // A version that is not numeric counts as 6.0 or above. A version below 6.0 (e.g.
                // "5.1") selects the connscan message; 6.0 or above (e.g. "6.1") selects the
                // netscan message.
                if (NumberUtils.toDouble(ntVersion, 6.0) < 6.0) {
                    FXUtils.executeOnFxThread(() -> {
                        disclaimerMessageLabel.setText(
                                "Active connection direction could not be determined based on the response from Volatility connscan command.");
                        disclaimerPane.setVisible(true);
                    });
                } else {
                    FXUtils.executeOnFxThread(() -> {
                        disclaimerMessageLabel.setText(
                                "Active process could not be located as Process Ids are " +
                                        "not available from Volatility netscan command.");
                        disclaimerPane.setVisible(true);
                    });
                }
            }
        }
        // This call runs in both branches, after the scan-option and version checks.
        displayDisclaimerForDiskImages();
        List<ConnectionTableEntry<? extends NetworkConnectionDescriptor>>
                tblEntries = getDataprovider()
                .<ConnectionTableEntry<? extends NetworkConnectionDescriptor>>getItemProcessor(DataProvider.DataLoadTask.ACTIVE_CONNECTION)
                .getItems();

        Map<String, List<ConnectionTableEntry<? extends NetworkConnectionDescriptor>>> groupedItems;
        // Grouping by process name puts, for example, three connections from two processes into
        // two groups; a null process name makes groupingBy throw a NullPointerException.
        if (isTableItemsGrouped()) {
            groupedItems =
                    tblEntries.
                            stream()
                            .collect(Collectors.groupingBy(item -> item.processNameProperty().get()));
        } else {
            // A fresh random UUID per entry puts each connection in a group of its own, so the
            // ungrouped view still passes through the same tree-building code.
            groupedItems =
                    tblEntries.
                            stream()
                            .collect(Collectors.groupingBy(ti -> UUID.randomUUID().toString()));
        }

        // The current selection is captured before the rebuild and passed to TreeTableHelper
        // together with the new groups.
        List<TreeItem<ConnectionTableEntry<? extends NetworkConnectionDescriptor>>> _selectedItems =
                activeConnectionTreeTableView.getSelectionModel().getSelectedItems();
        FXUtils.executeOnFxThread(() -> {
            TreeTableHelper.updateTreeStructure(activeConnectionTreeTableView,
                    groupedItems,
                    _selectedItems,
                    (key, tableEntries) -> {
                        // Builds the parent row's entry for a group from that group's entries.
                        ConnectionTableEntry<? extends NetworkConnectionDescriptor> newRoot =
                                ConnectionTableEntry.<NetworkConnectionDescriptor>newInstance(tableEntries);
                        return newRoot;
                    },
                    Optional.of((Consumer<TreeItem>) (item) -> {
                        // The trailing "(n/m)" in a group row's name becomes visible children over
                        // total child entries: "svchost.exe (3/5)" with two shown children and
                        // five entries becomes "svchost.exe (2/5)". A name without that suffix
                        // stays unchanged.
                        String currentName = ((ConnectionTableEntry) item.getValue()).processNameProperty().get();
                        String newName = currentName.replaceAll("\\(\\d*/\\d*\\)$",
                                String.format("(%d/%d)", item.getChildren().size(), ((ConnectionTableEntry) item.getValue()).getChildEntries().size()));
                        ((ConnectionTableEntry) item.getValue()).setProcessName(newName);
                    }));

            // The binding rebuilds the predicate whenever filterEventToggle or scoreChangeToggle
            // changes; includeWhitelistedItems and suspiciousItemsOnly are read inside the
            // predicate each time it tests an item.
            ObjectBinding objBinding = Bindings.
                    createObjectBinding(() -> {
                                // An item stays visible only if all three hold: whitelisted items
                                // are included or it is not on the whitelist; suspicious-only mode
                                // is off or it is suspicious; and its process name passes the
                                // search filter.
                                return TreeItemPredicate.
                                        <ConnectionTableEntry<? extends NetworkConnectionDescriptor>>
                                                create(treeItem -> ((includeWhitelistedItems.get() ||
                                                        treeItem.isNotOnWhitelist()) &&
                                                        ((!suspiciousItemsOnly ||
                                                                treeItem.isSuspicious())
                                                                && getSearchFilterStatus(treeItem.processNameProperty().get()))));
                            },
                            filterEventToggle,
                            scoreChangeToggle);
            SortableTreeItem<ConnectionTableEntry<? extends NetworkConnectionDescriptor>> root =
                    (SortableTreeItem<ConnectionTableEntry<? extends NetworkConnectionDescriptor>>)
                            activeConnectionTreeTableView.getRoot();
            // The predicate is bound again on every update, so it follows whatever root the helper
            // has just built.
            root.predicateProperty().bind(objBinding);
            // Passing o2 before o1 reverses the comparator, so rows with the higher process name
            // and score pair come first.
            root.setComparator((parent, o1, o2) -> ScoreDecoratedTextComparator.getComparator().
                    compare(o2.processNameScorePairProperty().get(),
                            o1.processNameScorePairProperty().get()));
        });
    }

    /**
     * Get the root region.
     *
     * @return Region instance.
     */
    @Override
    public Region getRoot() {
        // The container stack pane, not this node, is handed out as the region to place in the
        // scene.
        return containerStackPane;
    }

    /**
     * Get the tree table view.
     *
     * @return Tree table view.
     */
    @Override
    public TreeTableView<ConnectionTableEntry<? extends NetworkConnectionDescriptor>> getTreeTableView() {
        return activeConnectionTreeTableView;
    }

    @Override
    public DataProvider.DataLoadTask getDataLoadTaskId() {
        // Names the same task that update reads its items from.
        return DataProvider.DataLoadTask.ACTIVE_CONNECTION;
    }

}
