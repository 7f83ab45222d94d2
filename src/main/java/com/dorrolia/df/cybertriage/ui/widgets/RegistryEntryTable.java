/*
 * Shows registry entries from the data provider in a sortable, filterable JavaFX table whose
 * layout comes from an FXML file bound to this object as its controller. Each paint job runs
 * update(), which fetches the entries and replaces a backing list. A FilteredList over that list
 * applies the whitelist, suspicious-only and search rules, and a SortedList over that follows the
 * table's column sort. Filter events and score or whitelist changes flip toggle properties, which
 * rebuilds the predicate and re-runs the filter without reloading data. The same backing list
 * supplies the CSV export.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.ui.cells.ScannedCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextComparator;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.ui.views.ContentDataLoader;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextTableRowFactory;
import com.dorrolia.fx.event.FilterEvent;
import com.dorrolia.fx.utils.FXUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.util.Pair;

import org.openide.util.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistryEntryTable extends ContentDataLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegistryEntryTable.class);
    
    
    /**
     * Backing list for the FilteredList and SortedList built in update(); it is only replaced with
     * setAll inside Platform.runLater, so the views over it change on the FX thread.
     */
    private final ObservableList<ThreatItemTableEntry<CTConfig>> observableRegEntriesList = FXCollections.observableArrayList();
    
    @FXML
    private TableView<ThreatItemTableEntry<CTConfig>> configItemTableView;
    @FXML
    private TableColumn<ThreatItemTableEntry<CTConfig>, CTScore> scannedColumn;
    @FXML
    private TableColumn<ThreatItemTableEntry<CTConfig>, Pair<String, CTScore>> nameColumn;
    @FXML
    private TableColumn<ThreatItemTableEntry<CTConfig>, String> userColumn;
    
    private Stage stage;
    
    public RegistryEntryTable(Stage stage) {
        this.stage = stage;
        // The loader calls initialize() during load(), before this constructor returns. If loading
        // fails, the stack trace is printed and the FXML fields stay null.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("RegistryEntryTable.fxml"));
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            Exceptions.printStackTrace(exception);
        }
    }

    @FXML
    void initialize() {
        assert configItemTableView != null : "fx:id=\"startupItemsTreeTableView\" was not injected: check your FXML file 'ConfigItemTable.fxml'.";
        assert scannedColumn != null : "fx:id=\"scannedColumn\" was not injected: check your FXML file 'ConfigItemTable.fxml'.";
        assert nameColumn != null : "fx:id=\"nameColumn\" was not injected: check your FXML file 'ConfigItemTable.fxml'.";
        assert userColumn != null : "fx:id=\"userColumn\" was not injected: check your FXML file 'ConfigItemTable.fxml'.";
        assert isNewColumnTableColumn != null : "fx:id=\"newColumn\" was not injected: check your FXML file 'ConfigItemTable.fxml'.";
        assert otherIncidentHostsColumnTableColumn != null : "fx:id=\"otherIncidentHostsColumnTableColumn\" was not injected: check your FXML file 'ConfigItemTable.fxml'.";
        assert otherHostsColumnTableColumn != null : "fx:id=\"otherHostsColumnTableColumn\" was not injected: check your FXML file 'ConfigItemTable.fxml'.";

        // set name column
        nameColumn.setCellValueFactory(cellData -> cellData.getValue().nameScorePairProperty());
        // The name column shows a name plus score pair, uses its own comparator and starts in
        // descending order once it is added to the sort order.
        nameColumn.setCellFactory(new ScoreDecoratedTextCell<ThreatItemTableEntry<CTConfig>>()::forTable);
        nameColumn.setComparator(ScoreDecoratedTextComparator.getComparator());
        nameColumn.setSortType(TableColumn.SortType.DESCENDING);

        // set scanned column
        scannedColumn.setCellValueFactory(cellData -> cellData.getValue().malwareScanScoreProperty());
        scannedColumn.setCellFactory(new ScannedCell<ThreatItemTableEntry<CTConfig>>()::forTable);

        userColumn.setCellValueFactory(cellData -> cellData.getValue().userProperty());

        initTableView();
        // Register Context Menu
        configItemTableView.setRowFactory(tableView -> new ContextTableRowFactory<>());
        // The row factory supplies the context menu, and selection changes are passed on through
        // the inherited dispatch.
        registerItemSelectionEventDispatch(configItemTableView);
        // This text shows whenever the filtered and sorted items are empty, whether nothing was
        // loaded or everything was filtered out.
        configItemTableView.setPlaceholder(new Label("No Suspicious Registry Keys Found.\n\nNOTE: This is not a full registry hive browser.  It displays only suspicious entries. "));

    }

    @Override
    public Runnable getPaintJob() {
        // update() hands its UI changes to the FX thread itself, so this runnable may run on
        // another thread.
        return () -> {
            update();
        };
    }

    /**
     * Update the view from the data provider. The TableView update job runs
     * on the Platform/FX thread.
     */
    private void update() {

        // When SYSTEM_CONFIG was not among the scanned options, the disclaimer is shown, but the
        // entries below are still fetched and displayed.
        if (getCollection().getScannedOptions().contains(ScanOption.SYSTEM_CONFIG) == false) {
            FXUtils.executeOnFxThread(() -> {
                disclaimerMessageLabel.setText("This data type was not collected");
                disclaimerPane.setVisible(true);
            });
        } else {
            FXUtils.executeOnFxThread(() -> {
                disclaimerPane.setVisible(false);
            });
        }
        this.displayDisclaimerTextDefault();
        List<ThreatItemTableEntry<CTConfig>> regEntriesList = this.getDataprovider().getItemProcessor(DataProvider.DataLoadTask.REGISTRY_ENTRY).getItems();

        bindWhitelistToggle(regEntriesList);

        // Set up the filter to filter the events.
        FilteredList<ThreatItemTableEntry<CTConfig>> filteredList
                = new FilteredList<>(observableRegEntriesList, p -> true);
        // The binding depends on the toggles listed after the lambda, so flipping any of them
        // yields a new predicate and the list is filtered again. The predicate reads the current
        // flag and search values each time it runs.
        filteredList.predicateProperty().bind(Bindings.createObjectBinding(()
                -> {
            return item -> {
                // Example: with whitelisted items excluded, an entry on the whitelist is hidden
                // even if it is suspicious and matches the search.
                return (includeWhitelistedItems.get() || item.isNotOnWhitelist())
                        && (suspiciousItemsOnly == false || item.isSuspicious())
                        && getSearchFilterStatus(item);
            };
        },
                includeWhitelistedItems,
                whitelistEventToggleProperty(), filterEventToggle, 
                // need to do this to force a refresh when you update all the scores.
                scoreChangeToggle));

        /**
         * Need to wrap the FilteredList in a SortedList. This lets us bind the
         * SortedList's Comparator to the TableView comparator.
         */
        SortedList<ThreatItemTableEntry<CTConfig>> sortedList = new SortedList<>(filteredList);

        // Binding to the table's comparator makes clicks on column headers re-sort the SortedList.
        sortedList.comparatorProperty().bind(configItemTableView.comparatorProperty());

        Platform.runLater(() -> {
            // Update the backing data on the FX thread, after the views over it are built
            observableRegEntriesList.setAll(regEntriesList);

            //preserve selections
            ThreatItemTableEntry<CTConfig> selectedItem = configItemTableView.getSelectionModel().getSelectedItem();
            
            // Update the view itself
            configItemTableView.setItems(sortedList);
            // The selection is cleared after setItems and then restored by object rather than by
            // index, because the order of the new list can differ.
            configItemTableView.getSelectionModel().clearSelection();

            //set selections
            boolean found = configItemTableView.getItems().contains(selectedItem);
            if (found) {
                // Don't use Index for Selection Model, the table orders will change on Header Click Events
                configItemTableView.getSelectionModel().select(selectedItem);
            }
            //default sorting
            configItemTableView.getSortOrder().add(nameColumn);
        });

    }

    /**
     * Return true if the search text matches the object
     *
     * @param obj object to search
     * @return true if the object matches the filter
     */
    private boolean getSearchFilterStatus(ThreatItemTableEntry<CTConfig> obj) {
        // This is a case-insensitive substring match on the name. For example, a search for "run"
        // matches a name containing "Run". An empty search matches every entry.
        return searchText.get().isEmpty() ? true : obj.nameProperty().get().toLowerCase().contains(searchText.get().toLowerCase());
    }

    @Override
    public Region getRoot() {
        return containerStackPane;
    }

    @Override
    public TreeTableView<ThreatItemTableEntry<CTConfig>> getTreeTableView() {
        // Returns null; this view keeps its rows in a TableView.
        return null;
    }

    @Override
    protected void handleFilterChangeEvent(FilterEvent<Object> event) {
        super.handleFilterChangeEvent(event);
        // The selection is read before the work switches threads, so that it can be selected again
        // after the list is filtered.
        ThreatItemTableEntry<CTConfig> selectedItem = configItemTableView.getSelectionModel().getSelectedItem();
        FXUtils.executeOnFxThread(() -> {
            // Force update by flipping the filterEventToggle
            this.filterEventToggle.set(!this.filterEventToggle.get());
            
            if (selectedItem != null) {
                configItemTableView.getSelectionModel().select(selectedItem);
                // Scrolls to the row's new index, since refiltering can move it.
                configItemTableView.scrollTo(configItemTableView.getSelectionModel().getSelectedIndex());
            }
        });
    }

    public ObservableList<ThreatItemTableEntry<CTConfig>> getObservableRegEntriesList() {
        // Returns the live backing list, unfiltered and unsorted; changes made to it appear in the
        // table.
        return observableRegEntriesList;
    }

    @Override
    public DataProvider.DataLoadTask getDataLoadTaskId() {
        return DataProvider.DataLoadTask.REGISTRY_ENTRY;
    }

    @Override
    protected List<Map<String, String>> getCSVformCurretView() {
        List<Map<String, String>> csvData = new ArrayList<>();
        // Walks the backing list, so the export includes rows that the current filters hide, in
        // load order rather than sort order.
        getObservableRegEntriesList().forEach((ThreatItemTableEntry<CTConfig> tableEntry) -> {
            // Each row's CSV map is built from its threat item's detail entries, with each value
            // converted to its resolved string.
            ThreatItem borkedRegKey = tableEntry.getBackingThreatItem();
            Map<String, String> columnsWithHeaders = borkedRegKey.getThreatItemDetails().entrySet().stream()
                    .collect(Collectors.toMap(
                            e-> e.getKey(), 
                            k-> k.getValue().getResolvedStringValue()));
            csvData.add(columnsWithHeaders);
        });
        
        return csvData;
    }

}
