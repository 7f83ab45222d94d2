/*
 * Shows collected scheduled-task entries in a tree table whose layout comes from
 * ScheduledTasksTable.fxml. The constructor loads that layout, and the load calls initialize,
 * which wires each column to an entry property. The paint job runs update, which groups the
 * entries and rebuilds the tree on the FX thread. update then binds a predicate and a comparator
 * to the tree root. The filter fields (disabled tasks, task types, whitelist, suspicious,
 * content-only, search) are set by setters, setFilterSource and handleFilterChangeEvent, and the
 * predicate reads them whenever it is evaluated.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.items.type.Action;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTScheduledTasks;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.grouper.SimplePathGrouper;
import com.dorrolia.df.cybertriage.ui.cells.EventTimeFormatCell;
import com.dorrolia.df.cybertriage.ui.cells.LeadingEllipsisCell;
import com.dorrolia.df.cybertriage.ui.cells.ScannedCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextComparator;
import com.dorrolia.df.cybertriage.ui.cells.WhitelistFormatCell;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.ui.views.ContentDataLoader;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextTreeTableRowFactory;
import com.dorrolia.df.cybertriage.ui.widgets.filters.ScheduledTasksFilter;
import com.dorrolia.df.cybertriage.utils.TreeTableHelper;
import com.dorrolia.fx.event.FilterEvent;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.Region;
import javafx.util.Pair;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.fx.ui.controls.tree.SortableTreeItem;
import org.eclipse.fx.ui.controls.tree.TreeItemPredicate;
import org.openide.util.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledTasksTable extends ContentDataLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduledTasksTable.class);

    /**
     * Defaults to hiding tasks whose state is not "enabled". The predicate built in update reads
     * this field, so a change shows only after one of the bound toggle properties fires and the
     * predicate is rebuilt.
     */
    private boolean excludeDisabledTasks = true;
    /**
     * Starts empty. Until a filter source or filter event fills it, only entries with a task type
     * that maps to UNKNOWN pass getItemTaskTypeFilterStatus.
     */
    private Set<CTScheduledTasks.TriggeredTaskType> triggeredTaskTypeFilterSet = new HashSet<CTScheduledTasks.TriggeredTaskType>();

    @FXML // fx:id="scheduledTasksTable"
    private TreeTableView<ThreatItemTableEntry<CTConfig>> scheduledTasksTable; // Value injected by FXMLLoader

    @FXML // fx:id="whitelistColumn"
    private TreeTableColumn<ThreatItemTableEntry<CTConfig>, Boolean> whitelistColumn; // Value injected by FXMLLoader

    @FXML // fx:id="flaggedColumnContainer"
    private TreeTableColumn<ThreatItemTableEntry<CTConfig>, Boolean> flaggedColumnContainer; // Value injected by FXMLLoader

    @FXML // fx:id="scannedColumn"
    private TreeTableColumn<ThreatItemTableEntry<CTConfig>, CTScore> scannedColumn; // Value injected by FXMLLoader

    @FXML // fx:id="nameColumn"
    private TreeTableColumn<ThreatItemTableEntry<CTConfig>, String> nameColumn; // Value injected by FXMLLoader

    @FXML // fx:id="exePublisher"
    private TreeTableColumn<ThreatItemTableEntry<CTConfig>, String> exePublisher;

    @FXML // fx:id="actionsCount"
    private TreeTableColumn<ThreatItemTableEntry<CTConfig>, String> actionsCount;

    @FXML
    private TreeTableColumn<ThreatItemTableEntry<CTConfig>, Pair<String, CTScore>> actionPathColumn;

    @FXML
    private TreeTableColumn<ThreatItemTableEntry<CTConfig>, ZonedDateTime> createdTimeColumn;

    public ScheduledTasksTable() {
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ScheduledTasksTable.fxml"));

        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            Exceptions.printStackTrace(exception);
        }
    }

    @Override
    public Runnable getPaintJob() {
        // Hands off to update, which moves its own UI changes onto the FX thread, so the job can
        // run from any thread.
        return () -> {
            update();
        };
    }

    /**
     * FXMLLoader calls this after injection; the asserts only run when assertions are enabled.
     * Some checked fields, such as isNewColumn, are not declared here and come from the
     * superclass.
     */
    @FXML
    void initialize() {

        assert scannedColumn != null : "fx:id=\"scannedColumn\" was not injected: check your FXML file 'ScheduledTasksTable.fxml'.";
        assert nameColumn != null : "fx:id=\"nameColumn\" was not injected: check your FXML file 'ScheduledTasksTable.fxml'.";

        assert actionPathColumn != null : "fx:id=\"actionPathColumn\" was not injected: check your FXML file 'ScheduledTasksTable.fxml'.";
        assert isNewColumn != null : "fx:id=\"newColumn\" was not injected: check your FXML file 'ScheduledTasksTable.fxml'.";
        assert otherIncidentHostsColumn != null : "fx:id=\"otherIncidentHostsColumn\" was not injected: check your FXML file 'ScheduledTasksTable.fxml'.";
        assert otherHostsColumn != null : "fx:id=\"otherHostsColumn\" was not injected: check your FXML file 'ScheduledTasksTable.fxml'.";
        assert whitelistColumn != null : "fx:id=\"whitelistColumn\" was not injected: check your FXML file 'ScheduledTasksTable.fxml'.";
        assert exePublisher != null : "fx:id=\"exePublisher\" was not injected: check your FXML file 'ScheduledTasksTable.fxml'.";
        assert actionsCount != null : "fx:id=\"actionsCount\" was not injected: check your FXML file 'ScheduledTasksTable.fxml'.";
        assert createdTimeColumn != null : "fx:id=\"taskCreatedTimeColumn\" was not injected: check your FXML file 'ScheduledTasksTable.fxml'.";

        scheduledTasksTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        // A tree item wraps a ThreatItemTableEntry, so getValue is called twice to reach the
        // entry. Returning the property itself lets the cell update when the value changes.
        this.whitelistColumn.setCellValueFactory((cellData) -> {
            return cellData.getValue().getValue().onWhiteListProperty();
        });
        // One helper instance is shared by every cell the factory creates.
        WhitelistFormatCell whitelistFormatCell = new WhitelistFormatCell<>();
        whitelistColumn.setCellFactory(column -> {
            return whitelistFormatCell.forTreeTable(column);
        });

        // Hidden by default; the listener registered below and setIncludeWhitelistedItems keep its
        // visibility matched to includeWhitelistedItems.
        whitelistColumn.setVisible(false);

        this.nameColumn.setCellValueFactory((cellData) -> {
            return cellData.getValue().getValue().nameProperty();
        });
        LeadingEllipsisCell nameColumnCell = new LeadingEllipsisCell<>();
        nameColumn.setCellFactory(column -> {
            return nameColumnCell.forTreeTable(column);
        });
        // ObjectUtils.compare places null names before non-null ones instead of throwing during a
        // sort.
        nameColumn.setComparator((o1, o2) -> {
            return ObjectUtils.compare(o1, o2);
        });

        actionPathColumn.setCellValueFactory((cellData) -> {
            return cellData.getValue().getValue().actionPathScorePairProperty();
        });
        ScoreDecoratedTextCell actionPathCell = new ScoreDecoratedTextCell<>();
        actionPathColumn.setCellFactory((column) -> {
            return actionPathCell.forTreeTable(column);
        });
        // The comparator orders the path and score pairs that ScoreDecoratedTextCell renders.
        actionPathColumn.setComparator(ScoreDecoratedTextComparator.getComparator());

        exePublisher.setCellValueFactory((cellData) -> {
            return cellData.getValue().getValue().exePublisherProperty();
        });

        actionsCount.setCellValueFactory((cellData) -> {
            return cellData.getValue().getValue().actionsCountProperty();
        });

        createdTimeColumn.setCellValueFactory((cellData) -> {
            return cellData.getValue().getValue().createdTimestampProperty();
        });

        EventTimeFormatCell eventTimeFormatCell = new EventTimeFormatCell<>();
        createdTimeColumn.setCellFactory(column -> {
            return eventTimeFormatCell.forTreeTable(column);
        });
        // Same null-tolerant ordering as the name column, applied to creation timestamps.
        createdTimeColumn.setComparator((o1, o2) -> {
            return ObjectUtils.compare(o1, o2);
        });

        scannedColumn.setCellValueFactory(cellData -> {
            return cellData.getValue().getValue().malwareScanScoreProperty();
        });

        ScannedCell scannedCell = new ScannedCell<>();
        scannedColumn.setCellFactory(column -> {
            return scannedCell.forTreeTable(column);
        });

        initTableView();

        // Every row is built by ContextTreeTableRowFactory rather than the default row.
        this.scheduledTasksTable.setRowFactory((tableView) -> {
            return new ContextTreeTableRowFactory<>();
        });

        registerItemSelectionEventDispatch(this.scheduledTasksTable);

        registerItemSelectionEventDispatch(scheduledTasksTable);
        // Ties whitelist column visibility to the include-whitelisted property for every later
        // change.
        this.includeWhitelistedItems.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            this.whitelistColumn.setVisible(newValue);
        });

        scheduledTasksTable.setPlaceholder(new Label("No Scheduled task items to display."));
    }

    /**
     * A ChangeListener does not fire when the value is unchanged, so visibility is also set
     * directly. This makes the column match the flag even when the flag already held newValue.
     */
    public void setIncludeWhitelistedItems(boolean newValue) {
        this.includeWhitelistedItems.set(newValue);
        this.whitelistColumn.setVisible(this.includeWhitelistedItems.get());
    }

    /**
     * A plain field that is not observed: the new value applies the next time the bound predicate
     * is recomputed.
     */
    public void setExcludeDisabledTasks(boolean newValue) {
        this.excludeDisabledTasks = newValue;
    }

    /**
     * Only a ScheduledTasksFilter supplies the disabled-task and task-type settings; any other
     * region is handled by the superclass alone.
     */
    @Override
    public void setFilterSource(Region filterSource) {
        super.setFilterSource(filterSource);
        if (filterSource instanceof ScheduledTasksFilter) {
            this.excludeDisabledTasks = ((ScheduledTasksFilter) filterSource).getExcludeDisabledTasksFilter();

            this.triggeredTaskTypeFilterSet = ((ScheduledTasksFilter) filterSource).getTriggeredTaskTypeFilterSet();

        }
    }

    /**
     * This table always hides both "is new" columns, guarding each against null, and always shows
     * the correlation columns.
     */
    @Override
    public void adjustColumnVisibility() {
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
        // Shows the "not collected" disclaimer when the collection's scan options lack
        // SCHEDULED_TASKS and hides it otherwise. Both branches post the pane change to the FX
        // thread.
        if (!this.getCollection().getScannedOptions().contains(ScanOption.SCHEDULED_TASKS)) {
            FXUtils.executeOnFxThread(() -> {
                disclaimerMessageLabel.setText("This data type was not collected");
                disclaimerPane.setVisible(true);
            });
        } else {
            FXUtils.executeOnFxThread(() -> {
                disclaimerPane.setVisible(false);
            });
        }
        displayDisclaimerTextDefault();

        Multimap<String, ThreatItemTableEntry<CTConfig>> pathMapping = null;
        List<ThreatItemTableEntry<CTConfig>> schTaskEntriesList = this.getDataprovider().getItemProcessor(DataProvider.DataLoadTask.SCHEDULED_TASK).getItems();
        Map<String, Collection<ThreatItemTableEntry<CTConfig>>> groupedItems;

        // Grouping keys by lowercased action path, so "C:\A.exe" and "c:\a.EXE" share a group.
        // Entries with a blank path go under "unknown".
        if (isTableItemsGrouped()) {
            SimplePathGrouper simplePathGrouper = new SimplePathGrouper();
            pathMapping = simplePathGrouper.groupingBy(wlThreatItem -> StringUtils.isNotBlank(wlThreatItem.actionPathProperty().get()) ? wlThreatItem.actionPathProperty().get().toLowerCase() : "unknown",
                    schTaskEntriesList);

            groupedItems = pathMapping.asMap();
        } else {
            // Without grouping, each entry gets its own random UUID key, so each group normally
            // holds one entry. This produces a flat list through the same tree-building path.
            Map<String, List<ThreatItemTableEntry<CTConfig>>> groupedItemsTemp = schTaskEntriesList.stream()
                    .collect(Collectors.groupingBy(ti -> UUID.randomUUID().toString()));
            groupedItems = new HashMap<>();
            // Adding above groupedItemsTemp to groupItems map whose values must be Collection not List
            for (Map.Entry<String, List<ThreatItemTableEntry<CTConfig>>> entry : groupedItemsTemp.entrySet()) {
                String key = entry.getKey();
                Collection<ThreatItemTableEntry<CTConfig>> value = entry.getValue();
                groupedItems.put(key, value);
            }
        }

        // The selection is read before the deferred block and passed to updateTreeStructure along
        // with the new groups.
        List<TreeItem<ThreatItemTableEntry<CTConfig>>> _selectedItems = this.getTreeTableView().getSelectionModel().getSelectedItems();
        Platform.runLater(() -> {
            TreeTableHelper.updateTreeStructure(this.getTreeTableView(), groupedItems, _selectedItems,
                    (key, tableEntries) -> {
                        // Builds the parent row for a group. Its label is the display form of the
                        // key, taken from the first child's path, plus a count. Example: three
                        // entries for c:\x.exe give "c:\x.exe (3/3)".
                        ThreatItemTableEntry root = ThreatItemTableEntry.getInstance(tableEntries);
                        ThreatItemTableEntry firstChild = (ThreatItemTableEntry) Iterables.get(tableEntries, 0);
                        String deNormKey = SimplePathGrouper.mapKeyToItemName(key, (String) firstChild.actionPathProperty().get());
                        root.setActionPath(String.format("%s (%d/%d)", deNormKey, tableEntries.size(), tableEntries.size()));
                        return root;
                    },
                    Optional.of((Consumer<TreeItem>) (item) -> {
                        String currentName = ((ThreatItemTableEntry<CTConfig>) item.getValue()).actionPathProperty().get();
                        String newName = currentName.replaceAll("\\(\\d*/\\d*\\)$", String.format("(%d/%d)", item.getChildren().size(), ((ThreatItemTableEntry<CTConfig>) item.getValue()).getChildEntries().size()));
                        ((ThreatItemTableEntry<CTConfig>) item.getValue()).setActionPath(newName);
                    }));
            bindWhitelistToggle(this.getTreeTableView());
            // The predicate is rebuilt whenever one of the four observables changes, and an entry
            // is shown only if every condition holds. When disabled tasks are excluded, a null
            // state fails, and so does any state other than "enabled" in any letter case.
            ObjectBinding objBinding = Bindings.createObjectBinding(() -> {
                return TreeItemPredicate.<ThreatItemTableEntry<CTConfig>>create((treeItem) -> {
                    return (this.includeWhitelistedItems.get() || treeItem.isNotOnWhitelist()) && (!this.suspiciousItemsOnly || treeItem.isSuspicious())
                            && (!excludeDisabledTasks || (Objects.nonNull(treeItem.stateProperty().get()) && treeItem.stateProperty().get().equalsIgnoreCase("enabled")))
                            && (getItemTaskTypeFilterStatus(treeItem))
                            && getItemWithContentOnlyFilterStatus(treeItem)
                            && getSearchFilterStatus(treeItem);

                });
            }, new Observable[]{this.includeWhitelistedItems, whitelistEventToggleProperty(), filterEventToggle, scoreChangeToggle});
            // The root is cast to SortableTreeItem so the predicate and comparator can be attached
            // to it.
            SortableTreeItem<ThreatItemTableEntry<CTConfig>> root = (SortableTreeItem<ThreatItemTableEntry<CTConfig>>) this.getTreeTableView().getRoot();
            root.predicateProperty().bind(objBinding);
            // o2 is compared before o1, so rows sort in descending name and score order.
            root.setComparator((parent, o1, o2) -> {
                return ScoreDecoratedTextComparator.getComparator().compare(o2.nameScorePairProperty().get(), o1.nameScorePairProperty().get());
            });
        });
    }

    /**
     * An empty search passes every entry. Otherwise the action path must contain the search text,
     * ignoring case; a null path fails.
     */
    private boolean getSearchFilterStatus(ThreatItemTableEntry<CTConfig> item) {
        return searchText.get().isEmpty() ? true : item.actionPathProperty().get() != null && item.actionPathProperty().get().toLowerCase().contains(searchText.get().toLowerCase());
    }

    @Override
    public Region getRoot() {
        return containerStackPane;
    }

    @Override
    public TreeTableView<ThreatItemTableEntry<CTConfig>> getTreeTableView() {
        return this.scheduledTasksTable;
    }

    /**
     * The filter state is recomputed from the event's selected types. Selecting "enabled" turns on
     * the disabled-task exclusion. Each TriggeredTaskType whose string equals a selected type,
     * ignoring case, goes into the type set.
     */
    @Override
    protected void handleFilterChangeEvent(FilterEvent<Object> evt) {
        super.handleFilterChangeEvent(evt);
        this.excludeDisabledTasks = evt.getSelectedFilterTypes().contains("enabled");
        this.triggeredTaskTypeFilterSet = Stream.of(CTScheduledTasks.TriggeredTaskType.values())
                .filter(i -> evt.getSelectedFilterTypes().stream()
                        .filter(j -> j.toString().equalsIgnoreCase(i.toString())).findAny().isPresent())
                .collect(Collectors.toSet());
    }

    @Override
    public DataProvider.DataLoadTask getDataLoadTaskId() {
        return DataProvider.DataLoadTask.SCHEDULED_TASK;
    }

    @Override
    protected boolean getItemWithContentOnlyFilterStatus(ThreatItemTableEntry<?> item) {
        // An entry with no backing config item is always filtered out.
        CTConfig configItem = (CTConfig) item.getBackingThreatItem();
        if (null == configItem) {
            return false;
        }
        Optional<Action> action = configItem.getDefaultAction();
        // With content-only on, an entry that has a default action needs a correlated file whose
        // content was collected. An entry with no default action passes.
        if (this.itemsWithContentOnly && action.isPresent()) {
            Optional<CTFile> correlatedFile = action.get().getCorrelatedFile();
            if (correlatedFile.isPresent() == false
                    || correlatedFile.isPresent() && correlatedFile.get().wasContentCollected() == false) {
                return false;
            }
        }
        return true;
    }

    private boolean getItemTaskTypeFilterStatus(ThreatItemTableEntry<?> item) {
        // The type string is split on commas with surrounding whitespace, so "Daily , Logon" gives
        // ["Daily", "Logon"].
        List<String> itemTriggeredTaskTypes = Arrays.asList(item.getTriggeredTaskType().split("\\s*,\\s*"));
        if (itemTriggeredTaskTypes.isEmpty()) {
            return false;
        }
        // The entry passes if any of its types is in the selected set. It also passes if any type
        // maps to UNKNOWN, so unknown types are never filtered out.
        return itemTriggeredTaskTypes.stream()
                .anyMatch(type -> this.triggeredTaskTypeFilterSet.contains(CTScheduledTasks.TriggeredTaskType.stringToEnum(type))
                || (CTScheduledTasks.TriggeredTaskType.stringToEnum(type) == CTScheduledTasks.TriggeredTaskType.UNKNOWN));
    }
}
