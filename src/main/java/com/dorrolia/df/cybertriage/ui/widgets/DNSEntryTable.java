/*
 * Shows the DNS cache entries of a collection in a tree table, with columns for the scored remote
 * host name, whitelist state, remote IP and location. The paint job fetches entries from the data
 * provider's DNS_LOOKUP processor. It groups them by remote domain, or gives each entry its own
 * group, and rebuilds the tree on the FX thread through TreeTableHelper. The rebuilt root then
 * gets a filter predicate tied to the whitelist, filter and score toggles, and a comparator that
 * puts higher-ranked host names first. Fields such as includeWhitelistedItems, searchText and the
 * disclaimer controls come from the ContentDataLoader base.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.items.type.NetworkConnectionDescriptor;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.ui.cells.IPCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextComparator;
import com.dorrolia.df.cybertriage.ui.cells.WhitelistFormatCell;
import com.dorrolia.df.cybertriage.ui.models.ConnectionTableEntry;
import com.dorrolia.df.cybertriage.ui.views.ContentDataLoader;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextTreeTableRowFactory;
import com.dorrolia.df.cybertriage.utils.TreeTableHelper;
import com.dorrolia.fx.event.GroupToggleEvent;
import com.dorrolia.fx.utils.FXUtils;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;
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

import org.eclipse.fx.ui.controls.tree.SortableTreeItem;
import org.eclipse.fx.ui.controls.tree.TreeItemPredicate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The FXML is loaded with this object as controller but not as root, so the visible node is the
 * one returned by getRoot.
 */
public class DNSEntryTable extends ContentDataLoader {
    @FXML
    private ResourceBundle resources;
    @FXML
    private URL location;
    @FXML
    private TreeTableView<ConnectionTableEntry<? extends NetworkConnectionDescriptor>> dnsEntryTreeTableView;
    @FXML
    private TreeTableColumn<ConnectionTableEntry<? extends NetworkConnectionDescriptor>, Pair<String, CTScore>> remoteHostNameColumn;
    @FXML
    private TreeTableColumn<ConnectionTableEntry<? extends NetworkConnectionDescriptor>, Boolean> whitelistColumn;
    @FXML
    private TreeTableColumn<ConnectionTableEntry<? extends NetworkConnectionDescriptor>, String> remoteIPColumn;
    @FXML
    private TreeTableColumn<ConnectionTableEntry<? extends NetworkConnectionDescriptor>, String> remoteCountryNameColumn;
    private static final Logger LOGGER = LoggerFactory.getLogger(DNSEntryTable.class.getName());
    private final Stage stage;
    private final Label placeHolder = new Label("No DNS Cache entries to display.");


    @FXML
    void initialize() {
        assert dnsEntryTreeTableView != null : "fx:id=\"activeConnectionTreeTableView\" was not injected: check your FXML file 'DNSEntryTable.fxml'.";
        assert remoteHostNameColumn != null : "fx:id=\"remoteHostNameColumn\" was not injected: check your FXML file 'DNSEntryTable.fxml'.";
        assert whitelistColumn != null : "fx:id=\"whitelistColumn\" was not injected: check your FXML file 'DNSEntryTable.fxml'.";
        assert remoteIPColumn != null : "fx:id=\"remoteIPColumn\" was not injected: check your FXML file 'DNSEntryTable.fxml'.";
        assert remoteCountryNameColumn != null : "fx:id=\"remoteCountryNameColumn\" was not injected: check your FXML file 'DNSEntryTable.fxml'.";
        assert isNewColumn != null : "fx:id=\"isNewColumn\" was not injected: check your FXML file 'DNSEntryTable.fxml'.";
        assert otherIncidentHostsColumn != null : "fx:id=\"otherIncidentHostsColumn\" was not injected: check your FXML file 'DNSEntryTable.fxml'.";
        assert otherHostsColumn != null : "fx:id=\"otherHostsColumn\" was not injected: check your FXML file 'DNSEntryTable.fxml'.";

        _initialize();

    }

    private void _initialize() {

        remoteHostNameColumn.setCellValueFactory((data) -> {
            // The row's TreeItem wraps a ConnectionTableEntry, hence the double getValue, and the
            // entry's own property is returned, so the cell follows later changes to it.
            return data.getValue().getValue().remoteHostNameScorePairProperty();
        });

        // Each cell factory instance is shared by all cells of its column
        final ScoreDecoratedTextCell<NetworkConnectionDescriptor> hostNameCell = new ScoreDecoratedTextCell<>();
        remoteHostNameColumn.setCellFactory(column -> hostNameCell.forTreeTable(column));
        // Sorting this column compares the (name, score) pairs with ScoreDecoratedTextComparator.
        remoteHostNameColumn.setComparator(ScoreDecoratedTextComparator.getComparator());

        whitelistColumn.setCellValueFactory(cellData -> {
            ObservableValue<Boolean> observable = cellData.getValue().getValue().onWhiteListProperty();
            return observable;
        });

        final WhitelistFormatCell<NetworkConnectionDescriptor> whitelistCell = new WhitelistFormatCell<>();
        whitelistColumn.setCellFactory(column -> whitelistCell.forTreeTable(column));

        remoteIPColumn.setCellValueFactory(cellData -> {
            return cellData.getValue().getValue().remoteIPProperty();
        });


        final IPCell<NetworkConnectionDescriptor> ipCell = new IPCell<>();
        remoteIPColumn.setCellFactory(column -> ipCell.forTreeTable(column));


        remoteCountryNameColumn.setCellValueFactory(cellData -> {
            return cellData.getValue().getValue().locationProperty();
        });

        initTableView();
        dnsEntryTreeTableView.setPlaceholder(placeHolder);


        // ALL_DESCENDANTS makes a column sort reorder the children inside each group as well as
        // the groups themselves.
        dnsEntryTreeTableView.setSortMode(TreeSortMode.ALL_DESCENDANTS);
        dnsEntryTreeTableView.setRowFactory(tv -> new ContextTreeTableRowFactory());
        registerItemSelectionEventDispatch(dnsEntryTreeTableView);
        // The whitelist column is shown only when whitelisted items are included; otherwise the
        // filter hides every whitelisted row.
        includeWhitelistedItems.addListener((observable, oldValue, newValue) -> {
            whitelistColumn.setVisible(newValue);
        });



        dnsEntryTreeTableView.setPlaceholder(new Label("No DNS items to display."));
    }

    /**
     * Loading runs initialize; a load failure is only logged.
     */
    public DNSEntryTable(Stage stage) {
        this.stage = stage;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("DNSEntryTable.fxml"));
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Error ContentView loading fxml. ", exception);
        }
    }

    @Override
    public Runnable getPaintJob() {
        // The returned job runs update on whatever thread invokes it.
        return () -> {
            update();
        };
    }

    /**
     * Reads the data on the calling thread and hands every scene-graph change to
     * FXUtils.executeOnFxThread.
     */
    private void update() {
        // If network caches were not among the scanned options, the disclaimer says the data was
        // not collected; otherwise the pane is hidden, and the disk-image and default disclaimer
        // helpers run in both cases.
        if (!getCollection().getScannedOptions().contains(ScanOption.NETWORK_CACHES)) {
            FXUtils.executeOnFxThread(() -> {
                disclaimerMessageLabel.setText("This data type was not collected");
                disclaimerPane.setVisible(true);
            });
        } else {

            FXUtils.executeOnFxThread(() -> {
                disclaimerPane.setVisible(false);
            });
        }
        displayDisclaimerForDiskImages();
        displayDisclaimerTextDefault();


        // Uses the same DNS_LOOKUP task id that getDataLoadTaskId reports.
        List<ConnectionTableEntry<? extends NetworkConnectionDescriptor>> tblEntries = getDataprovider().getItemProcessor(DataProvider.DataLoadTask.DNS_LOOKUP).getItems();
        Map<String, List<ConnectionTableEntry<? extends NetworkConnectionDescriptor>>> groupedItems;

        // When grouped, three entries with the same remote domain share one key and so one parent
        // row; when ungrouped, random UUID keys give each entry a group of its own.
        if (isTableItemsGrouped()) {
            groupedItems = tblEntries.stream().collect(Collectors.groupingBy(ConnectionTableEntry::getRemoteDomain));
        } else {
            // Every entry gets its own group
            groupedItems = tblEntries.stream().collect(Collectors.groupingBy(ti -> UUID.randomUUID().toString()));
        }

        // The current selection is handed to TreeTableHelper together with the new groups.
        List<TreeItem<ConnectionTableEntry<? extends NetworkConnectionDescriptor>>> selectedItems = this.dnsEntryTreeTableView.getSelectionModel().getSelectedItems();

        FXUtils.executeOnFxThread(() -> {

            // The first lambda builds a parent entry from a group's entries, and the optional one
            // is applied to a group item to refresh its count suffix.
            TreeTableHelper.updateTreeStructure(this.dnsEntryTreeTableView, groupedItems, selectedItems,
                    (key, tableEntries) -> {
                        final ConnectionTableEntry<? extends NetworkConnectionDescriptor> newRoot = ConnectionTableEntry.newInstance(tableEntries);
                        return newRoot;
                    },
                    Optional.of(item -> {

                                String currentName = item.getValue().getRemoteHost();
                                // Replaces a trailing count such as "host (3/5)" with the tree
                                // item's child count over the entry's child entries, giving "host
                                // (2/5)" when the item has two children; a name without that
                                // suffix is left unchanged.
                                String newName = currentName.replaceAll("\\(\\d*/\\d*\\)$", String.format("(%d/%d)", item.getChildren().size(), item.getValue().getChildEntries().size()));
                                item.getValue().setRemoteHost(newName);
                            }
                    ));
            bindWhitelistToggle(this.dnsEntryTreeTableView);

            // The predicate is rebuilt whenever one of the four listed observables changes, so
            // flipping any toggle re-filters the tree.
            ObjectBinding objBinding = Bindings.createObjectBinding(() -> {

                return TreeItemPredicate.<ConnectionTableEntry<? extends NetworkConnectionDescriptor>>create(t -> {
                    // A row passes only if whitelisted rows are allowed or it is off the
                    // whitelist, it is suspicious or suspiciousItemsOnly is false, and its name
                    // matches the search; suspiciousItemsOnly is read each time the predicate runs
                    // rather than observed.
                    Boolean expr1 = includeWhitelistedItems.get() || t.isNotOnWhitelist();
                    Boolean expr2 = !suspiciousItemsOnly || t.isSuspicious();

                    return expr1 && (expr2) && getSearchFilterStatus(t);
                });

            }, new Observable[]{includeWhitelistedItems, whitelistEventToggleProperty(), filterEventToggle, scoreChangeToggle});

            // The cast relies on the root set during the rebuild being a SortableTreeItem, the
            // type that carries the predicate and comparator properties.
            SortableTreeItem<ConnectionTableEntry<? extends NetworkConnectionDescriptor>> root = (SortableTreeItem<ConnectionTableEntry<? extends NetworkConnectionDescriptor>>) dnsEntryTreeTableView.getRoot();

            root.predicateProperty().bind(objBinding);

            root.setComparator((parent, o1, o2) ->
                    {

                        // o2 is passed before o1, which reverses the comparator and puts
                        // higher-ranked host names first.
                        return ScoreDecoratedTextComparator.getComparator().compare(o2.remoteHostNameScorePairProperty().get(), o1.remoteHostNameScorePairProperty().get());

                    }

            );
        });
    }

    private boolean getSearchFilterStatus(ConnectionTableEntry<? extends NetworkConnectionDescriptor> item) {
        // Case-insensitive substring match on the entry's name, so "Mail" matches
        // "smtp.mail.example"; an empty search text lets every item through.
        return searchText.get().isEmpty() ? true : item.nameProperty().get().toLowerCase().contains(searchText.get().toLowerCase());
    }

    @Override
    public Region getRoot() {
        return this.containerStackPane;
    }

    @Override
    public TreeTableView<ConnectionTableEntry<? extends NetworkConnectionDescriptor>> getTreeTableView() {
        return dnsEntryTreeTableView;
    }

    @Override
    public DataProvider.DataLoadTask getDataLoadTaskId() {
        return DataProvider.DataLoadTask.DNS_LOOKUP;
    }
    /**
     * After the base class handles the toggle, sorting by location is turned off while rows are
     * grouped and back on when each entry is its own row, on the FX thread.
     */
    @Override
    protected void handleGroupToggleEvent(GroupToggleEvent event) {
        super.handleGroupToggleEvent(event);

        FXUtils.executeOnFxThread(() -> {
            if (isTableItemsGrouped()) {
                remoteCountryNameColumn.setSortable(false);
            } else {
                remoteCountryNameColumn.setSortable(true);
            }

        });
    }
}
