/*
 * Shows collected startup items in a sortable tree table, either grouped by lower-cased name or
 * one item per group, and filters them by whitelist status, suspicion, signature trust and search
 * text. The constructor loads the FXML with this object as controller, which injects the columns
 * and calls initialize to wire cell values, renderers and row behaviour. getPaintJob runs update,
 * which reads the STARTUP_ITEM items from the data provider, groups them off the FX thread, then
 * rebuilds the tree and binds its filter predicate and comparator on the FX thread. Filter events
 * set the two hide flags that the predicate reads.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.items.type.CTConclusion;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.grouper.SimplePathGrouper;
import com.dorrolia.df.cybertriage.ui.cells.ExeSignatureCell;
import com.dorrolia.df.cybertriage.ui.cells.ScannedCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextComparator;
import com.dorrolia.df.cybertriage.ui.cells.WhitelistFormatCell;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.ui.views.ContentDataLoader;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextTreeTableRowFactory;
import com.dorrolia.df.cybertriage.ui.widgets.filters.StartupItemsFilter;
import com.dorrolia.df.cybertriage.utils.TreeTableHelper;
import com.dorrolia.fx.event.FilterEvent;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.util.Pair;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.fx.ui.controls.tree.SortableTreeItem;
import org.eclipse.fx.ui.controls.tree.TreeItemPredicate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartupItemTable extends ContentDataLoader {

    private final static Logger LOGGER = LoggerFactory.getLogger(StartupItemTable.class);

    /**
     * Both hide flags start true, so Microsoft-trusted and trusted-signed entries stay hidden
     * until a filter event sets them; handleFilterChangeEvent overwrites both on every event.
     */
    private boolean hideMicrosoftEntries = true;
    private boolean hideSignedTrustedEntries = true;


    @FXML
    private TreeTableView<ThreatItemTableEntry<CTConfig>> startupItemsTreeTableView;

    @FXML
    private TreeTableColumn<ThreatItemTableEntry<CTConfig>, Pair<String, CTScore>> nameColumn;

    @FXML
    private TreeTableColumn<ThreatItemTableEntry<CTConfig>, String> userColumn;

    @FXML
    private TreeTableColumn<ThreatItemTableEntry<CTConfig>, String> exePublisher;

    @FXML
    private TreeTableColumn<ThreatItemTableEntry<CTConfig>, String> exeDescription;

    @FXML
    private TreeTableColumn<ThreatItemTableEntry<CTConfig>, String> exeSignStatus;

    @FXML
    private TreeTableColumn<ThreatItemTableEntry<CTConfig>, Boolean> whitelistColumn;

    @FXML
    private TreeTableColumn<ThreatItemTableEntry<CTConfig>, CTScore> scannedColumn;

    private Stage stage;

    public StartupItemTable(Stage stage) {

        this.stage = stage;

        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("StartupItemTable.fxml"));
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Error StartupItemTable loading fxml. ", exception);
        }
    }


    @FXML
    void initialize() {
        // These checks run only when assertions are enabled with -ea; otherwise a missing fx:id
        // surfaces later as a NullPointerException.
        assert startupItemsTreeTableView != null : "fx:id=\"startupItemsTreeTableView\" was not injected: check your FXML file 'StartupItemTable.fxml'.";
        assert scannedColumn != null : "fx:id=\"scannedColumn\" was not injected: check your FXML file 'StartupItemTable.fxml'.";
        assert nameColumn != null : "fx:id=\"nameColumn\" was not injected: check your FXML file 'StartupItemTable.fxml'.";
        assert whitelistColumn != null : "fx:id=\"whitelistColumn\" was not injected: check your FXML file 'StartupItemTable.fxml'.";
        assert userColumn != null : "fx:id=\"userColumn\" was not injected: check your FXML file 'StartupItemTable.fxml'.";
        assert isNewColumn != null : "fx:id=\"newColumn\" was not injected: check your FXML file 'StartupItemTable.fxml'.";
        assert otherIncidentHostsColumn != null : "fx:id=\"otherIncidentHostsColumn\" was not injected: check your FXML file 'StartupItemTable.fxml'.";
        assert otherHostsColumn != null : "fx:id=\"otherHostsColumn\" was not injected: check your FXML file 'StartupItemTable.fxml'.";
        assert exePublisher != null : "fx:id=\"exePublisher\" was not injected: check your FXML file 'StartupItemTable.fxml'.";
        assert exeDescription != null : "fx:id=\"exeDescription\" was not injected: check your FXML file 'StartupItemTable.fxml'.";
        assert exeSignStatus != null : "fx:id=\"exeSignStatus\" was not injected: check your FXML file 'StartupItemTable.fxml'.";

        // The name cell shows a name paired with its score, and sorting uses the same pair through
        // ScoreDecoratedTextComparator.
        nameColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().nameScorePairProperty());
        // The raw-typed local alias shadows the field so the generic cell's forTreeTable result
        // can be set without matching the column's type parameters; the same pattern repeats for
        // the whitelist, scanned and signature columns.
        TreeTableColumn nameColumn = this.nameColumn;
        ScoreDecoratedTextCell nameCell = new ScoreDecoratedTextCell<>();
        nameColumn.setCellFactory(column -> nameCell.forTreeTable(column));
        this.nameColumn.setComparator(ScoreDecoratedTextComparator.getComparator());

        whitelistColumn.setCellValueFactory(cellData -> (ObservableValue) cellData.getValue().getValue().onWhiteListProperty());
        TreeTableColumn whitelistColumn = this.whitelistColumn;
        WhitelistFormatCell whitelistCell = new WhitelistFormatCell<>();
        whitelistColumn.setCellFactory(column -> whitelistCell.forTreeTable(column));
        // Hidden at first; the listener on includeWhitelistedItems below shows it only while
        // whitelisted items are included.
        this.whitelistColumn.setVisible(false);

        scannedColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().malwareScanScoreProperty());
        TreeTableColumn scannedColumn = this.scannedColumn;
        ScannedCell scannedCell = new ScannedCell<>();
        scannedColumn.setCellFactory(column -> scannedCell.forTreeTable(column));

        exePublisher.setCellValueFactory(cellData -> (ObservableValue) cellData.getValue().getValue().exePublisherProperty());
        exeDescription.setCellValueFactory(cellData -> (ObservableValue) cellData.getValue().getValue().exeDescriptionProperty());
        exeSignStatus.setCellValueFactory(cellData -> cellData.getValue().getValue().exeSignStatusProperty());

        TreeTableColumn exeSignStatus = this.exeSignStatus;
        ExeSignatureCell exeSignStatusCell = new ExeSignatureCell<>();
        exeSignStatus.setCellFactory(column -> exeSignStatusCell.forTreeTable(column));

        userColumn.setCellValueFactory(cellData -> (ObservableValue) cellData.getValue().getValue().userProperty());
        // ObjectUtils.compare treats null as smaller than any value, so rows without a user sort
        // first in ascending order instead of throwing.
        userColumn.setComparator((o1, o2)-> ObjectUtils.compare(o1, o2));
        initTableView();
        startupItemsTreeTableView.setRowFactory(tableView -> new ContextTreeTableRowFactory());
        registerItemSelectionEventDispatch(startupItemsTreeTableView);
        includeWhitelistedItems.addListener((ChangeListener) (observable, oldValue, newValue) -> {
            whitelistColumn.setVisible((Boolean)newValue);
        });

        // Starts hidden; update shows it only when startup items were not part of the scan.
        disclaimerPane.setVisible(false);
    }

    @Override
    public Runnable getPaintJob() {
        // update does its grouping on the calling thread and moves all UI changes onto the FX
        // thread itself.
        return () -> {
            update();
        };
    }

    @Override
    public void adjustColumnVisibility() {
        // Hides the new-item columns, with null checks so it also works when either column is
        // absent, then shows the correlation columns.
        checkThread();
        if (Objects.nonNull(isNewColumn)) isNewColumn.setVisible(false);
        if (Objects.nonNull(isNewColumnTableColumn)) isNewColumnTableColumn.setVisible(false);
        showCorrelationColumns();
    }

    private void update() {
        // The disclaimer only informs; items are still loaded and shown below in both cases.
        if (!getCollection().getScannedOptions().contains(ScanOption.STARTUP_ITEMS)) {
            FXUtils.executeOnFxThread(() -> {
                disclaimerMessageLabel.setText("This data type was not collected");
                disclaimerPane.setVisible(true);
            });
        } else {
            FXUtils.executeOnFxThread(() -> {
                disclaimerPane.setVisible(false);
            });
        }

        Multimap<String, ThreatItemTableEntry<CTConfig>> pathMapping = null;
        List<ThreatItemTableEntry<CTConfig>> allStartupItemsList = getDataprovider().getItemProcessor(DataProvider.DataLoadTask.STARTUP_ITEM).getItems();

        Map<String, Collection<ThreatItemTableEntry<CTConfig>>> groupedItems;

        // Grouped mode keys by lower-cased name with blank names under "unknown", so "Updater" and
        // "updater" fall into one group "updater".
        if (isTableItemsGrouped()) {
            SimplePathGrouper simplePathGrouper = new SimplePathGrouper();
            pathMapping = simplePathGrouper.groupingBy(wlThreatItem -> StringUtils.isNotBlank(wlThreatItem.getName()) ? wlThreatItem.getName().toLowerCase() : "unknown", allStartupItemsList);
            groupedItems = pathMapping.asMap();
        } else {
            // every item gets its own random key, so nothing is grouped
            Map<String, List<ThreatItemTableEntry<CTConfig>>> groupedItemsTemp = allStartupItemsList.stream().collect(Collectors.groupingBy(ti -> UUID.randomUUID().toString()));
            // The List-valued map is copied entry by entry because Map<String, List> cannot be
            // assigned to Map<String, Collection>.
            groupedItems = new HashMap<String, Collection<ThreatItemTableEntry<CTConfig>>>();
            for (Map.Entry<String, List<ThreatItemTableEntry<CTConfig>>> entry : groupedItemsTemp.entrySet()) {
                String key = entry.getKey();
                List<ThreatItemTableEntry<CTConfig>> value = entry.getValue();
                groupedItems.put(key, value);
            }
        }

        // The current selection is captured before the rebuild so updateTreeStructure can receive
        // it.
        List<TreeItem<ThreatItemTableEntry<CTConfig>>> _selectedItems = startupItemsTreeTableView.getSelectionModel().getSelectedItems();


        Platform.runLater(() -> {
            TreeTableHelper.updateTreeStructure(startupItemsTreeTableView, groupedItems, _selectedItems, (key, tableEntries) -> {
                // Builds the group node from all its entries; the key is mapped back through
                // mapKeyToItemName using the first child's name, and the label starts with equal
                // counts, e.g. three entries give "(3/3)".
                ThreatItemTableEntry root = ThreatItemTableEntry.getInstance(tableEntries);
                ThreatItemTableEntry firstChild = (ThreatItemTableEntry) Iterables.get(tableEntries, 0);
                String deNormKey = SimplePathGrouper.mapKeyToItemName(key, firstChild.getName());
                root.setName(String.format("%s (%d/%d)", deNormKey, tableEntries.size(), tableEntries.size()));
                return root;
            }, Optional.of((Consumer<TreeItem>) item -> {
                // Rewrites only a trailing counter: visible children over total child entries, so
                // a filter leaving 1 of 3 children turns "(3/3)" into "(1/3)".
                String currentName = ((ThreatItemTableEntry)item.getValue()).getName();
                // refresh the trailing "(visible/total)" counter of the group node
                String newName = currentName.replaceAll("\\(\\d*/\\d*\\)$", String.format("(%d/%d)", item.getChildren().size(), ((ThreatItemTableEntry) item.getValue()).getChildEntries().size()));
                ((ThreatItemTableEntry)item.getValue()).setName(newName);

            }));


            bindWhitelistToggle(startupItemsTreeTableView);

            // An item passes only if every clause holds: whitelisted items are allowed or it is
            // off the whitelist, it is suspicious when suspiciousItemsOnly is set, it is not
            // TRUSTED_MS when hideMicrosoftEntries is set, it is neither TRUSTED nor TRUSTED_MS
            // when hideSignedTrustedEntries is set, and it matches the search. The binding
            // recomputes only when one of the four observables listed after the lambda changes;
            // the plain boolean fields are read at evaluation time.
            ObjectBinding objBinding =  Bindings.createObjectBinding(() -> TreeItemPredicate.create((ThreatItemTableEntry<CTConfig> treeItem) -> {
                return (includeWhitelistedItems.get() || treeItem.isNotOnWhitelist())
                        && (!suspiciousItemsOnly || treeItem.isSuspicious())
                        && (!hideMicrosoftEntries || !(treeItem).exeSignStatusProperty().get().equals(CTConclusion.FileSignConclusion.TRUSTED_MS.toString()))
                        && (!hideSignedTrustedEntries || !(treeItem).exeSignStatusProperty().get().equals(CTConclusion.FileSignConclusion.TRUSTED.toString()) && !(treeItem).exeSignStatusProperty().get().equals(CTConclusion.FileSignConclusion.TRUSTED_MS.toString()))
                        && getSearchFilterStatus(treeItem);
                    }), includeWhitelistedItems, whitelistEventToggleProperty(), filterEventToggle, scoreChangeToggle);

            // The root must be a SortableTreeItem for the predicate and comparator to attach; any
            // other root type fails this cast.
            SortableTreeItem<ThreatItemTableEntry<CTConfig>> root = (SortableTreeItem<ThreatItemTableEntry<CTConfig>>) startupItemsTreeTableView.getRoot();
            root.predicateProperty().bind(objBinding);
            // Swapping o2 and o1 reverses ScoreDecoratedTextComparator, so rows sort in descending
            // order of their name and score pair.
            root.setComparator((parent, o1, o2) -> ScoreDecoratedTextComparator.getComparator().compare(o2.nameScorePairProperty().get(), o1.nameScorePairProperty().get()));
        });
    }

    private boolean getSearchFilterStatus(ThreatItemTableEntry<CTConfig> item) {
        // An empty search accepts every item; otherwise it is a case-insensitive substring test on
        // the name, e.g. "run" matches "RunOnce".
        return searchText.get().isEmpty()? true:item.nameProperty().get().toLowerCase().contains(searchText.get().toLowerCase());
    }
    @Override
    public Region getRoot() {
        return containerStackPane;
    }

    @Override
    public TreeTableView<ThreatItemTableEntry<CTConfig>> getTreeTableView() {
        return startupItemsTreeTableView;
    }

    /**
     * Must name the same task whose processor update reads its items from.
     */
    @Override
    public DataProvider.DataLoadTask getDataLoadTaskId() {
        return DataProvider.DataLoadTask.STARTUP_ITEM;
    }

    @Override
    protected void handleFilterChangeEvent(FilterEvent<Object> event) {
        // The flags are set before delegating so that any re-filtering triggered by the superclass
        // handling reads the new values.
        hideMicrosoftEntries = event.getSelectedFilterTypes().contains(StartupItemsFilter.Filters.HIDE_MICROSOFT_ENTRIES);
        hideSignedTrustedEntries = event.getSelectedFilterTypes().contains(StartupItemsFilter.Filters.HIDE_TRUSTED_SIGNATURE_ENTRIES);
        super.handleFilterChangeEvent(event);
    }
}
