/*
 * Loads user-accessed data items into a tree table with name, user, access time and whitelist
 * columns. `getPaintJob` runs `update()`, which first shows or hides a "not collected" disclaimer
 * based on the collection's scan options. It then either groups the items by lowercased name or
 * gives each item its own group. Next it rebuilds the tree through `TreeTableHelper` and labels
 * each group with shown/total counts. Last, it binds a filter predicate on the root that combines
 * whitelist, suspicious-only, search text and date range, and sorts the root's children in
 * descending name/score order. `handleFilterChangeEvent` stores the date range that this predicate
 * reads.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.items.type.CTUserAccessedData;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.grouper.SimplePathGrouper;
import com.dorrolia.df.cybertriage.ui.cells.EventTimeFormatCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextComparator;
import com.dorrolia.df.cybertriage.ui.cells.WhitelistFormatCell;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.ui.views.ContentDataLoader;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextTreeTableRowFactory;
import com.dorrolia.df.cybertriage.utils.TreeTableHelper;
import com.dorrolia.fx.event.FilterEvent;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Comparator;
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
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.util.Pair;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.fx.ui.controls.tree.SortableTreeItem;
import org.eclipse.fx.ui.controls.tree.TreeItemPredicate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class renders the User Accessed Data summary information.
 */
public class UserAccessedDataTable extends ContentDataLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserAccessedDataTable.class);

    /**
     * Read by the tree predicate in `update()`. `ALL` and null both disable date filtering.
     */
    private ObjectProperty<DateRangeFilter> dateRangeFilter = new SimpleObjectProperty<>(DateRangeFilter.ALL);

    @FXML
    private javafx.scene.control.TreeTableView<ThreatItemTableEntry<CTUserAccessedData>> dataAccessedTreeTableView;
    @FXML
    private javafx.scene.control.TreeTableColumn<ThreatItemTableEntry<CTUserAccessedData>, Pair<String, CTScore>> nameColumn;
    @FXML
    private TreeTableColumn<ThreatItemTableEntry<CTUserAccessedData>, String> userColumn;
    @FXML
    private javafx.scene.control.TreeTableColumn<ThreatItemTableEntry<CTUserAccessedData>, ZonedDateTime> accessTimeColumn;
    @FXML
    private javafx.scene.control.TreeTableColumn<ThreatItemTableEntry<CTUserAccessedData>, Boolean> whitelistColumn;

    private Stage stage;

    @FXML
    // This method is called by the FXMLLoader when initialization is complete
    void initialize() {
        assert dataAccessedTreeTableView != null : "fx:id=\"dataAccessedTreeTableView\" was not injected: check your FXML file 'UserAccessedData.fxml'.";
        assert nameColumn != null : "fx:id=\"nameColumn\" was not injected: check your FXML file 'UserAccessedData.fxml'.";
        assert userColumn != null : "fx:id=\"userColumn\" was not injected: check your FXML file 'UserAccessedData.fxml'.";
        assert accessTimeColumn != null : "fx:id=\"accessTimeColumn\" was not injected: check your FXML file 'UserAccessedData.fxml'.";
        assert whitelistColumn != null : "fx:id=\"whitelistColumn\" was not injected: check your FXML file 'UserAccessedData.fxml'.";
        // `isNewColumn`, `otherIncidentHostsColumn` and `otherHostsColumn` are not declared here,
        // so they come from `ContentDataLoader`.
        assert isNewColumn != null : "fx:id=\"newColumn\" was not injected: check your FXML file 'UserAccessedData.fxml'.";
        assert otherIncidentHostsColumn != null : "fx:id=\"otherIncidentHostsColumn\" was not injected: check your FXML file 'UserAccessedData.fxml'.";
        assert otherHostsColumn != null : "fx:id=\"otherHostsColumn\" was not injected: check your FXML file 'UserAccessedData.fxml'.";

        nameColumn.setCellValueFactory(
                cellData -> cellData.getValue().getValue().nameScorePairProperty()
        );
        {
            //CHECKSTYLE:OFF
            ScoreDecoratedTextCell<
                    ThreatItemTableEntry<CTUserAccessedData>
                    > cell = new ScoreDecoratedTextCell<>();
            nameColumn.setCellFactory(column -> cell.forTreeTable(column));
            //CHECKSTYLE:ON
        }
        // The same comparator, with its arguments swapped, orders the root's children in
        // `update()`.
        nameColumn.setComparator(ScoreDecoratedTextComparator.getComparator());

        userColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().userProperty());
        // `ObjectUtils.compare` accepts nulls and orders a null user before any non-null one.
        userColumn.setComparator((Comparator<String>) (o1, o2) -> ObjectUtils.compare(o1, o2));

        accessTimeColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().timeStampProperty());
        {
            //CHECKSTYLE:OFF
            EventTimeFormatCell<
                    ThreatItemTableEntry<CTUserAccessedData>
                    > cell = new EventTimeFormatCell<>();
            accessTimeColumn.setCellFactory(column -> cell.forTreeTable(column));
            //CHECKSTYLE:ON
        }

        whitelistColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().onWhiteListProperty());

        {
            //CHECKSTYLE:OFF
            WhitelistFormatCell<
                    ThreatItemTableEntry<CTUserAccessedData>
                    > cell = new WhitelistFormatCell<>();
            whitelistColumn.setCellFactory(column -> cell.forTreeTable(column));
            //CHECKSTYLE:ON
        }

        // Hidden at start. The listener added below shows the column whenever
        // `includeWhitelistedItems` turns true and hides it again when it turns false.
        whitelistColumn.setVisible(false);

        initTableView();

        dataAccessedTreeTableView.setRowFactory(tv -> new ContextTreeTableRowFactory<>());

        registerItemSelectionEventDispatch(dataAccessedTreeTableView);

        includeWhitelistedItems.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> whitelistColumn.setVisible(newValue));


        // Hidden until `update()` checks whether this data type was collected.
        disclaimerPane.setVisible(false);
    }


    public UserAccessedDataTable(Stage stage) {
        this.stage = stage;

        // Unlike `UserAccessedDataPane`, no root is set here. The loaded layout is reached through
        // the inherited `containerStackPane` that `getRoot` returns.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("UserAccessedData.fxml"));
        fxmlLoader.setController(this);
        try {
            // A load failure is only logged, so the injected columns stay null and `initialize()`
            // is not run.
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Error UserAccessedDataTable loading fxml. ", exception);
        }
    }

    @Override
    public Runnable getPaintJob() {
        return () -> update();
    }

    @Override
    public void adjustColumnVisibility() {
        // Both "new" columns are hidden when present. The null checks allow either one to be
        // absent from the layout.
        checkThread();
        if (Objects.nonNull(isNewColumn)) {
            isNewColumn.setVisible(false);
        }

        if (Objects.nonNull(isNewColumnTableColumn)) {
            isNewColumnTableColumn.setVisible(false);
        }

        showCorrelationColumns();
    }

    private void update() {
        // The disclaimer is decided before the items are loaded, and loading goes on whether or
        // not the option was scanned.
        if (!getCollection().getScannedOptions().contains(ScanOption.DATA_ACCESSED)) {
            FXUtils.executeOnFxThread(() -> {
                disclaimerMessageLabel.setText("This data type was not collected");
                disclaimerPane.setVisible(true);
            });

        } else {
            FXUtils.executeOnFxThread(() -> {
                disclaimerPane.setVisible(false);
            });

        }

        Multimap<String, ThreatItemTableEntry<CTUserAccessedData>> pathMapping = null;
        List<ThreatItemTableEntry<CTUserAccessedData>> allUserAccessedDataItemsList
                = getDataprovider().getItemProcessor(DataProvider.DataLoadTask.USER_ACCESSED_DATA).getItems();

        Map<String, Collection<ThreatItemTableEntry<CTUserAccessedData>>> groupedItems;

        // Grouped mode keys each item by its lowercased name, so "Report.docx" and "report.docx"
        // share a group. Items with a blank name all fall under "unknown".
        if (isTableItemsGrouped()) {
            SimplePathGrouper simplePathGrouper = new SimplePathGrouper();
            pathMapping = simplePathGrouper
                    .groupingBy(wlThreatItem ->
                                    StringUtils.isNotBlank(wlThreatItem.getName())
                                            ? wlThreatItem.getName().toLowerCase()
                                            : "unknown",
                            allUserAccessedDataItemsList);
            groupedItems = pathMapping.asMap();
        } else {
            // A fresh random UUID per item puts every item in a group of its own, so the tree
            // shows each item as its own root with a "(1/1)" label.
            Map<String, List<ThreatItemTableEntry<CTUserAccessedData>>> groupedItemsTemp
                    = allUserAccessedDataItemsList.stream()
                    .collect(Collectors.groupingBy(ti -> UUID.randomUUID().toString()));

            // Copied entry by entry because a `Map` with `List` values cannot be assigned to a
            // `Map` declared with `Collection` values.
            groupedItems = new HashMap<>();
            for (Map.Entry<String, List<ThreatItemTableEntry<CTUserAccessedData>>> entry : groupedItemsTemp.entrySet()) {
                String key = entry.getKey();
                List<ThreatItemTableEntry<CTUserAccessedData>> value = entry.getValue();

                groupedItems.put(key, value);
            }
        }

        // The current selection is captured before the rebuild and passed to `TreeTableHelper`
        // along with the new groups.
        List<javafx.scene.control.TreeItem<ThreatItemTableEntry<CTUserAccessedData>>> _selectedItems
                = dataAccessedTreeTableView.getSelectionModel().getSelectedItems();

        // Everything that touches the tree runs inside `Platform.runLater`, which queues it on the
        // JavaFX thread.
        Platform.runLater(() -> {
            TreeTableHelper.updateTreeStructure(dataAccessedTreeTableView,
                    groupedItems,
                    _selectedItems,
                    (key, tableEntries) -> {
                        // Builds a group's parent entry from its members. The display name comes
                        // from `SimplePathGrouper.mapKeyToItemName`, given the key and the first
                        // member's name. Both counts start at the group size, so a group of 3 is
                        // labelled "<name> (3/3)".
                        ThreatItemTableEntry root = ThreatItemTableEntry
                                .getInstance(tableEntries);
                        ThreatItemTableEntry<CTUserAccessedData> firstChild = Iterables.get(tableEntries, 0);
                        String deNormKey = SimplePathGrouper.mapKeyToItemName(key, firstChild.getName());
                        root.setName(String.format("%s (%d/%d)",
                                deNormKey, tableEntries.size(), tableEntries.size()));
                        return root;
                    },
                    Optional.of((Consumer<javafx.scene.control.TreeItem>) item -> {
                        // Rewrites only a trailing "(n/m)". The first number is the tree item's
                        // children count and the second is the entry's child entry count. For
                        // example, "docs (5/5)" with 2 children and 5 child entries becomes "docs
                        // (2/5)"; a name without that suffix is left unchanged.
                        String currentName = ((ThreatItemTableEntry) item.getValue()).getName();
                        String newName = currentName.replaceAll("\\(\\d*/\\d*\\)$",
                                String.format("(%d/%d)", item.getChildren().size(),
                                        ((ThreatItemTableEntry) item.getValue()).getChildEntries().size()));

                        ((ThreatItemTableEntry) item.getValue()).setName(newName);
                    }));

            bindWhitelistToggle(dataAccessedTreeTableView);

            // The predicate is rebuilt only when one of the four listed observables changes.
            // `dateRangeFilter`, `suspiciousItemsOnly` and `searchText` are read inside it but are
            // not listed as dependencies. An item with no timestamp always passes the date test.
            // Otherwise, with a 3-month range, an item accessed 1 month ago passes because now
            // minus 3 months compares below its timestamp.
            ObjectBinding objBinding = Bindings.createObjectBinding(
                    () -> TreeItemPredicate.<ThreatItemTableEntry<CTUserAccessedData>>create(treeItem -> ((includeWhitelistedItems.get() || (treeItem.isNotOnWhitelist()))
                            && (!suspiciousItemsOnly || treeItem.isSuspicious())
                            && getSearchFilterStatus(treeItem)
                            && (dateRangeFilter.getValue() == DateRangeFilter.ALL
                            || dateRangeFilter.getValue() == null
                            || Objects.isNull(treeItem.timeStampProperty().get())
                            || (ZonedDateTime.now().minusMonths(dateRangeFilter.getValue().getMonthsRange()).compareTo(
                            treeItem.timeStampProperty().get())) < 0))),
                    includeWhitelistedItems,
                    whitelistEventToggleProperty(),
                    filterEventToggle,
                    scoreChangeToggle);

            // The cast assumes `TreeTableHelper` left a `SortableTreeItem` as the root. The
            // predicate is bound again on every update, so it follows the root of the newest
            // rebuild.
            SortableTreeItem<ThreatItemTableEntry<CTUserAccessedData>> root = (SortableTreeItem<ThreatItemTableEntry<CTUserAccessedData>>) dataAccessedTreeTableView.getRoot();
            root.predicateProperty().bind(objBinding);
            // The arguments are swapped (o2 before o1), which reverses the name/score comparator
            // so the root's children are sorted in descending order.
            root.setComparator((parent, o1, o2)
                    -> ScoreDecoratedTextComparator.getComparator()
                    .compare(o2.nameScorePairProperty().get(), o1.nameScorePairProperty().get()));
        });
    }


    private boolean getSearchFilterStatus(ThreatItemTableEntry<CTUserAccessedData> item) {
        // An empty search matches every item. Otherwise the match is a case-insensitive substring
        // test on the name, with a null name treated as "".
        return searchText.get().isEmpty()
                ? true
                : StringUtils.defaultString(item.nameProperty().get()).toLowerCase()
                .contains(searchText.get().toLowerCase());
    }

    @Override
    public Region getRoot() {
        return containerStackPane;
    }

    @Override
    public javafx.scene.control.TreeTableView<ThreatItemTableEntry<CTUserAccessedData>> getTreeTableView() {
        return dataAccessedTreeTableView;
    }

    @Override
    public DataProvider.DataLoadTask getDataLoadTaskId() {
        return DataProvider.DataLoadTask.USER_ACCESSED_DATA;
    }

    @Override
    protected void handleFilterChangeEvent(FilterEvent<Object> event) {
        // The range is stored before the base handler runs, so any predicate re-evaluation started
        // during that handling already sees the new range.
        dateRangeFilter.set(event.getDateRangeFilter());
        super.handleFilterChangeEvent(event);
    }
}
