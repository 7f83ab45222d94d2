/*
 * Shows suspicious OS configuration settings in a JavaFX table that is loaded from FXML, with this
 * object acting as the FXML controller. Loading the FXML calls initialize(), which wires the
 * columns, the row factory and selection dispatch. Each paint job runs update(). It sets the
 * disclaimer, fetches entries from the data provider, and wraps the shared backing list in a
 * filtered view and then a sorted view. It then refills that list on the FX thread while keeping
 * the selection. Filter events flip a toggle that the predicate binding depends on, so the view
 * filters again without reloading data.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.items.type.CTOsConfigSetting;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextComparator;
import com.dorrolia.df.cybertriage.ui.models.OsConfigSettingTableEntry;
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

public class OsConfigSettingTable extends ContentDataLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(OsConfigSettingTable.class);

    /**
     * Backing list under every filtered view that update() builds, and the source for the CSV
     * export; update() refills it with setAll inside Platform.runLater, so views over it change in
     * place.
     */
    private final ObservableList<OsConfigSettingTableEntry> observableOsConfigSettingsList = FXCollections.observableArrayList();

    @FXML // fx:id="osConfigSettingsTableView"
    private TableView<OsConfigSettingTableEntry> osConfigSettingsTableView; // Value injected by FXMLLoader

    @FXML // fx:id="settingsGroup"
    private TableColumn<OsConfigSettingTableEntry, String> settingsGroup; // Value injected by FXMLLoader

    @FXML // fx:id="settingName"
    private TableColumn<OsConfigSettingTableEntry, Pair<String, CTScore>> settingName; // Value injected by FXMLLoader

    @FXML // fx:id="value"
    private TableColumn<OsConfigSettingTableEntry, String> value; // Value injected by FXMLLoader

    @FXML // fx:id="user"
    private TableColumn<OsConfigSettingTableEntry, String> user;
    private Stage stage;

    public OsConfigSettingTable(Stage stage) {
        super();

        this.stage = stage;
        // The FXML is resolved relative to this class's package. Setting this object as controller
        // makes load() inject the @FXML fields and call initialize() before the constructor
        // returns.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("OsConfigSettingsTable.fxml"));

        fxmlLoader.setController(OsConfigSettingTable.this);

        // Try to load.
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // A load failure is printed, not rethrown, so the object is still built but its @FXML
            // fields stay null.
            Exceptions.printStackTrace(exception);
        }

    }

    /**
     * Called by the FXMLLoader once the fields have been injected.
     */
    @FXML
    void initialize() {
        assert osConfigSettingsTableView != null : "fx:id=\"osConfigSettingsTableView\" was not injected: check your FXML file 'OsConfigSettingsTable.fxml'.";
        assert settingsGroup != null : "fx:id=\"settingsGroup\" was not injected: check your FXML file 'OsConfigSettingsTable.fxml'.";
        assert settingName != null : "fx:id=\"settingName\" was not injected: check your FXML file 'OsConfigSettingsTable.fxml'.";
        assert value != null : "fx:id=\"value\" was not injected: check your FXML file 'OsConfigSettingsTable.fxml'.";
        assert user != null : "fx:id=\"user\" was not injected: check your FXML file 'OsConfigSettingsTable.fxml'.";

        // The name column holds a name and score pair, so both the decorated cell and the
        // comparator receive the score along with the text.
        this.settingName.setCellValueFactory(cellData -> cellData.getValue().nameScorePairProperty());

        ScoreDecoratedTextCell<OsConfigSettingTableEntry> cell = new ScoreDecoratedTextCell<>();
        this.settingName.setCellFactory(column -> {
            return  cell.forTable(column);
        });

        this.settingName.setComparator(ScoreDecoratedTextComparator.getComparator());
        // Descending order only applies while this column is in the table's sort order; update()
        // adds the group column, not this one.
        this.settingName.setSortType(TableColumn.SortType.DESCENDING); 

        this.settingsGroup.setCellValueFactory(cellData -> cellData.getValue().getGroupProperty());

        this.value.setCellValueFactory(cellData -> cellData.getValue().getValueProperty());

        this.user.setCellValueFactory(cellData -> cellData.getValue().getUserProperty());

        initTableView();

        // Event registration
        osConfigSettingsTableView.setRowFactory((TableView<OsConfigSettingTableEntry> tableView) -> new ContextTableRowFactory());
        registerItemSelectionEventDispatch(osConfigSettingsTableView);
        osConfigSettingsTableView.setPlaceholder(new Label("No Suspicious OS Config Settings found."));
    }

    @Override
    public Runnable getPaintJob() {
        // The job only calls update(), which hands its UI changes to the FX thread itself whatever
        // thread runs the job.
        return ()-> {
                update();                            
        };
    }

    private void update() {
        
        // Without SYSTEM_CONFIG in the scanned options, the disclaimer says the data was not
        // collected; the table is still refilled below either way.
        if(! getCollection().getScannedOptions().contains(ScanOption.SYSTEM_CONFIG)) {
            FXUtils.executeOnFxThread(() -> {
                disclaimerMessageLabel.setText("This data type was not collected");
                disclaimerPane.setVisible(true);
            });
        } else {
            FXUtils.executeOnFxThread(() -> disclaimerPane.setVisible(false));
        }

        displayDisclaimerTextDefault();
        // Retrieve the list of OS config settings from dataprovider API.
        List<OsConfigSettingTableEntry> osConfigSettingsList = (List<OsConfigSettingTableEntry>) getDataprovider().getItemProcessor(DataProvider.DataLoadTask.OS_CONFIG_SETTING).getItems();

        FilteredList<OsConfigSettingTableEntry> filteredList = new FilteredList<>(observableOsConfigSettingsList, item -> true);
        // A new predicate is built whenever any of the four listed observables changes, and the
        // FilteredList then tests every entry again. The predicate reads suspiciousItemsOnly and
        // the search text each time it runs. For example, with whitelisted items excluded and
        // suspiciousItemsOnly set, an entry passes only if it is both off the whitelist and
        // suspicious.
        filteredList.predicateProperty().bind(
                Bindings.createObjectBinding(() -> {
                    return entry -> {
                        return ((includeWhitelistedItems.get() || entry.isNotOnWhitelist())  //apply whitelisted filter
                                && (!suspiciousItemsOnly || entry.isSuspicious()) //apply suspicious filter
                                && getSearchFilterStatus(entry)); //apply the search text filter
                    };

                }, includeWhitelistedItems, whitelistEventToggleProperty(), filterEventToggle, scoreChangeToggle));
        SortedList<OsConfigSettingTableEntry> sortedList = new SortedList<>(filteredList);
        // Binding to the table's comparator lets header clicks re-sort the wrapped view, which
        // TableView cannot do on a FilteredList directly.
        sortedList.comparatorProperty().bind(osConfigSettingsTableView.comparatorProperty());

        Platform.runLater(() -> {
            // The backing list is refilled on the FX thread, after the views over it are built.
            observableOsConfigSettingsList.setAll(osConfigSettingsList);

            // Save the selection
            OsConfigSettingTableEntry selectedItem = osConfigSettingsTableView.getSelectionModel().getSelectedItem();
            // Installing the new sorted view drops the old selection, so it is cleared and then
            // restored only if an equal entry is still visible after filtering.
            osConfigSettingsTableView.setItems(sortedList);
            osConfigSettingsTableView.getSelectionModel().clearSelection();
            // Revert back to our selection
            if (osConfigSettingsTableView.getItems().contains(selectedItem)) {
                osConfigSettingsTableView.getSelectionModel().select(selectedItem);
            }
            osConfigSettingsTableView.getSortOrder().add(settingsGroup);
        });

    }

    private boolean getSearchFilterStatus(OsConfigSettingTableEntry m) {
       // An empty search matches every entry. Otherwise the search is a case-insensitive substring
       // test on the name: "Fire" matches "WindowsFirewall" because "windowsfirewall" contains
       // "fire".
       return searchText.get().isEmpty() ? true: m.nameProperty().get().toLowerCase().contains(searchText.get().toLowerCase());
    }

    @Override
    public Region getRoot() {
        return this.containerStackPane;
    }

    @Override
    public TreeTableView<ThreatItemTableEntry<CTOsConfigSetting>> getTreeTableView() {
        return null;
    }

    /**
     * The filter events are generated when either the
     * score of a threaditemTableEntry is changed or
     * the whitelisted property is changed.
     *
     * @param t the filter event
     */
    @Override
    protected void handleFilterChangeEvent(FilterEvent<Object> t) {

        // Handle the regular filter event.
        super.handleFilterChangeEvent(t);

        // The selection is read before the toggle flips, because filtering again can move the
        // selected row; it is then reselected and scrolled into view on the FX thread.
        OsConfigSettingTableEntry selectedItem = osConfigSettingsTableView.getSelectionModel().getSelectedItem();
        FXUtils.executeOnFxThread(() -> {
            filterEventToggle.set(!filterEventToggle.get());
            if (selectedItem != null) {
                osConfigSettingsTableView.getSelectionModel().select(selectedItem);
                osConfigSettingsTableView.scrollTo(osConfigSettingsTableView.getSelectionModel().getSelectedIndex());
            }
        });

    }

    public ObservableList<OsConfigSettingTableEntry> getObservableRegEntriesList() {
        return observableOsConfigSettingsList;
    }

    @Override
    public DataProvider.DataLoadTask getDataLoadTaskId() {
        return DataProvider.DataLoadTask.OS_CONFIG_SETTING;
    }

    @Override
    protected List<Map<String, String>> getCSVformCurretView() {
        List<Map<String, String>> csvData = new ArrayList<>();
        // One row per loaded entry, taken from the backing list so that filters and sort do not
        // apply. Collectors.toMap throws on a null value, so every detail needs a non-null
        // resolved string.
        getObservableRegEntriesList().forEach(entry -> {
            ThreatItem threat = entry.getBackingThreatItem();
            Map<String, String> columnsWithHeaders = threat.getThreatItemDetails().entrySet().stream().collect(
                    Collectors.toMap(e -> e.getKey(), e -> e.getValue().getResolvedStringValue()));
            csvData.add(columnsWithHeaders);
        });
        return csvData;
    }
}
