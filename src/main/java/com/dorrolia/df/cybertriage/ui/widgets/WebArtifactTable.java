/*
 * Lists web artifacts in a sortable, filterable tree table built on ContentDataLoader, loading
 * WebArtifactTable.fxml with itself as controller. initialize wires each column to a property of
 * ConnectionTableEntry, with score-decorated names and formatted access times. update is the paint
 * job: it takes entries from the data provider's WEB_ARTIFACT processor, drops those without a
 * remote host or outside the date range, and groups them by host or one group per entry. On the FX
 * thread it then rebuilds the tree with TreeTableHelper and relabels the group rows. It also binds
 * a predicate that combines artifact type, search text, whitelist and suspicious-only rules, and
 * sorts by score, then time. Filter events either change the date range and reload, or replace the
 * allowed artifact types and refilter.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.NetworkConnectionDescriptor;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.ui.cells.EventTimeFormatCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextComparator;
import com.dorrolia.df.cybertriage.ui.models.ConnectionTableEntry;
import com.dorrolia.df.cybertriage.ui.models.ThreatFilteringType;
import com.dorrolia.df.cybertriage.ui.views.ContentDataLoader;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextTreeTableRowFactory;
import com.dorrolia.df.cybertriage.ui.widgets.filters.WebArtifactFilter;
import com.dorrolia.df.cybertriage.utils.TreeTableHelper;
import com.dorrolia.fx.event.FilterEvent;
import com.dorrolia.fx.event.SessionSummaryFilterEvent;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.application.Platform;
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
import org.eclipse.fx.ui.controls.tree.SortableTreeItem;
import org.eclipse.fx.ui.controls.tree.TreeItemPredicate;
import org.openide.util.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebArtifactTable extends ContentDataLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThreatTable.class);

    /**
     * Starting date range; each filter event is compared with it to choose between a full reload
     * and a plain refilter.
     */
    private DateRangeFilter dateRangeFilter = DateRangeFilter.TWO;
    /**
     * Artifact types that pass the row predicate; since getArtifactTypeFilterStatus uses contains,
     * an empty set hides every web artifact row.
     */
    private Set<CTWebArtifact.ArtifactType> artifactTypeSet = new HashSet<>();

    @FXML
    private TreeTableView<ConnectionTableEntry<? extends NetworkConnectionDescriptor>> webArtifactsTableView;

    @FXML
    private TreeTableColumn<ConnectionTableEntry<? extends NetworkConnectionDescriptor>, Pair<String, CTScore>> nameColumn;

    @FXML
    private TreeTableColumn<ConnectionTableEntry<? extends NetworkConnectionDescriptor>, String> descriptionColumn;

    @FXML
    private TreeTableColumn<ConnectionTableEntry<? extends NetworkConnectionDescriptor>, ZonedDateTime> firstAccess;

    @FXML
    private TreeTableColumn<ConnectionTableEntry<? extends NetworkConnectionDescriptor>, ZonedDateTime> lastAccess;

    @FXML
    private TreeTableColumn<ConnectionTableEntry<? extends NetworkConnectionDescriptor>, String> artifactType;

    @FXML
    private TreeTableColumn<ConnectionTableEntry<? extends NetworkConnectionDescriptor>, String> userColumn;

    private final Stage stage;
    /**
     * Kept as a field so update can swap its text once data exists, which tells an empty data set
     * apart from filters hiding everything.
     */
    private final Label placeHolder = new Label("No Web Artifact items to display.");

    @FXML
    void initialize() {
        assert webArtifactsTableView != null : "fx:id=\"threatTable\" was not injected: check your FXML file 'WebArtifactTable.fxml'.";
        assert nameColumn != null : "fx:id=\"nameColumn\" was not injected: check your FXML file 'WebArtifactTable.fxml'.";
        assert descriptionColumn != null : "fx:id=\"descriptionColumn\" was not injected: check your FXML file 'WebArtifactTable.fxml'.";
        assert firstAccess != null : "fx:id=\"firstAccess\" was not injected: check your FXML file 'WebArtifactTable.fxml'.";
        assert lastAccess != null : "fx:id=\"lastAccess\" was not injected: check your FXML file 'WebArtifactTable.fxml'.";
        assert artifactType != null : "fx:id=\"artifactType\" was not injected: check your FXML file 'WebArtifactTable.fxml'.";
        assert userColumn != null : "fx:id=\"userColumn\" was not injected: check your FXML file 'WebArtifactTable.fxml'.";
        _initialize();
    }

    private void _initialize() {

        // Name cells hold a name and score pair, drawn by ScoreDecoratedTextCell and sorted with
        // ScoreDecoratedTextComparator.
        this.nameColumn.setCellValueFactory(param -> {
            return param.getValue().getValue().nameScorePairProperty();
        });

        ScoreDecoratedTextCell<ConnectionTableEntry<? extends NetworkConnectionDescriptor>> nameCell = new ScoreDecoratedTextCell<>();
        // The single nameCell instance acts as the factory; its forTreeTable method is called each
        // time the column needs a cell.
        this.nameColumn.setCellFactory(column -> nameCell.forTreeTable(column));
        this.nameColumn.setComparator(ScoreDecoratedTextComparator.getComparator());

        this.descriptionColumn.setCellValueFactory(param -> {
            return param.getValue().getValue().descriptionProperty();
        });

        this.userColumn.setCellValueFactory(param -> param.getValue().getValue().userProperty());

        this.artifactType.setCellValueFactory(param -> param.getValue().getValue().typeProperty());

        // First access shows each entry's created date, while last access shows its timestamp.
        this.firstAccess.setCellValueFactory(param -> param.getValue().getValue().createdDateProperty());
        EventTimeFormatCell<ConnectionTableEntry<? extends NetworkConnectionDescriptor>> firstAccessCell = new EventTimeFormatCell<>();
        this.firstAccess.setCellFactory(column -> firstAccessCell.forTreeTable(column));
        // ObjectUtils.compare ranks null below any time, so rows without a time come first when
        // this column is sorted ascending.
        this.firstAccess.setComparator((o1, o2) -> ObjectUtils.compare(o1, o2));

        this.lastAccess.setCellValueFactory(param -> param.getValue().getValue().timeStampProperty());
        EventTimeFormatCell<ConnectionTableEntry<? extends NetworkConnectionDescriptor>> lastAccessCell = new EventTimeFormatCell<>();
        this.lastAccess.setCellFactory(column -> lastAccessCell.forTreeTable(column));
        this.lastAccess.setComparator((o1, o2) -> ObjectUtils.compare(o1, o2));

        initTableView();
        webArtifactsTableView.setPlaceholder(placeHolder);
        // ALL_DESCENDANTS sorts the rows inside each host group as well as the groups themselves.
        webArtifactsTableView.setSortMode(TreeSortMode.ALL_DESCENDANTS);
        webArtifactsTableView.setRowFactory(treeTableView -> new ContextTreeTableRowFactory());
        registerItemSelectionEventDispatch(webArtifactsTableView);
    }

    public WebArtifactTable(Stage stage) {
        this.stage = stage;

        // Unlike a root-loading widget, no root is set here; the view is reached through getRoot.
        // A load failure is printed and construction carries on with null @FXML fields.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("WebArtifactTable.fxml"));
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            Exceptions.printStackTrace(exception);
        }
    }

    @Override
    public void setFilterSource(Region region) {
        super.setFilterSource(region);
        // Only a WebArtifactFilter supplies an artifact type set; other filter regions leave the
        // current set in place.
        if (region instanceof WebArtifactFilter) {
            artifactTypeSet = ((WebArtifactFilter) region).getSourceTypeFilterSet();
        }
    }

    @Override
    protected void handleFilterChangeEvent(FilterEvent<Object> event) {
        // A changed date range marks new data and reloads through super.load on the FX thread,
        // leaving the type set untouched. Otherwise, the event's selected types, expected to be
        // ArtifactType values, replace the set before the superclass refilters.
        if(event.getDateRangeFilter() != dateRangeFilter) {
            dateRangeFilter = event.getDateRangeFilter();
            setNewDataAvailable();
            FXUtils.executeOnFxThread(() -> super.load(getCollection(), getIncident(), getDataprovider()));
        } else {
            LOGGER.debug("Artifact Type Filter Set {} , Search text {}", artifactTypeSet, searchText);
            artifactTypeSet = event.getSelectedFilterTypes().stream().map(item -> (CTWebArtifact.ArtifactType) item).collect(Collectors.toSet());
            super.handleFilterChangeEvent(event);
        }

    }

    private boolean getSearchFilterStatus(ConnectionTableEntry<? extends NetworkConnectionDescriptor> item) {
        return searchText.get().isEmpty() ? true : item.nameProperty().get().toLowerCase().contains(searchText.get().toLowerCase());
    }

    @Override
    public Runnable getPaintJob() {
        return () -> update();
    }

    public void update() {

        // The disclaimer appears only when the collection's scanned options lack the web option,
        // and is hidden otherwise.
        if (!getCollection().getScannedOptions().contains(ScanOption.WEB)) {
            FXUtils.executeOnFxThread(() -> {
                disclaimerMessageLabel.setText("This data type was not collected");
                disclaimerPane.setVisible(true);
            });
        } else {
            FXUtils.executeOnFxThread(() -> disclaimerPane.setVisible(false));
        }
        displayDisclaimerTextDefault();

        // Reads the complete entry list each time; the date and host filters below are applied to
        // this list, while type, search and whitelist rules are left to the tree predicate.
        List<ConnectionTableEntry<? extends NetworkConnectionDescriptor>> allEntriesList = getDataprovider().getItemProcessor(DataProvider.DataLoadTask.WEB_ARTIFACT).getItems();

        final Map<String, List<ConnectionTableEntry<? extends NetworkConnectionDescriptor>>> groupedItems;

        // Grouped mode uses a TreeMap keyed by remote host, so groups come out in host name order.
        // Ungrouped mode keys each entry by a fresh random UUID, giving single-entry groups whose
        // keys change on every update. Both branches drop entries with a null host and keep an
        // entry when the range is ALL, its timestamp is null, or its timestamp is after now minus
        // getMonthsRange months; with a range of 3 months, an entry last seen 4 months ago is
        // dropped.
        if (isTableItemsGrouped()) {
            groupedItems = allEntriesList.stream()
                .filter(item -> Objects.nonNull(item.getRemoteHost()))
                .filter(item -> dateRangeFilter == DateRangeFilter.ALL ? true :
                                    Objects.isNull(item.timeStampProperty().get())? true :
                                            ZonedDateTime.now().minusMonths(dateRangeFilter.getMonthsRange()).compareTo(item.timeStampProperty().get()) < 0)
                .collect(Collectors.groupingBy(item -> item.getRemoteHost(),
                TreeMap::new, Collectors.toList()));
        } else {
            // every entry gets its own group
            groupedItems = allEntriesList.stream()
                    .filter(item -> Objects.nonNull(item.getRemoteHost()))
                    .filter(item -> dateRangeFilter == DateRangeFilter.ALL ? true :
                            Objects.isNull(item.timeStampProperty().get())? true :
                                    ZonedDateTime.now().minusMonths(dateRangeFilter.getMonthsRange()).compareTo(item.timeStampProperty().get()) < 0)
                    .collect(Collectors.groupingBy(ti -> UUID.randomUUID().toString()));
        }

        // The selection model's selected items are handed to updateTreeStructure together with the
        // new groups.
        List<TreeItem<ConnectionTableEntry<? extends NetworkConnectionDescriptor>>> _selectedItems = webArtifactsTableView.getSelectionModel().getSelectedItems();

        // Grouping runs on the calling thread; only the tree rebuild and binding work are posted
        // to the FX thread.
        Platform.runLater(() -> {
            // With no entries at all, the placeholder keeps its default wording.
            if(!allEntriesList.isEmpty()) {
                placeHolder.setText("No Web Artifacts found for the selected filters. Please adjust the filters above to see more items.");
            }

            long startTime = Instant.now().toEpochMilli();
            //tree table creation from grouped items
            TreeTableHelper.updateTreeStructure(webArtifactsTableView, groupedItems, _selectedItems, (key, tableEntries) -> {
                    // Each group's row entry is built by ConnectionTableEntry.newInstance from all
                    // entries of that group.
                    ConnectionTableEntry<? extends NetworkConnectionDescriptor> root = ConnectionTableEntry.newInstance(tableEntries);
                    return root;
                }, Optional.of(item -> {
                    //set labels (<leaf>/<total>) on already grouped items
                    String currentName = item.getValue().getRemoteHost();
                    String newName = currentName
                                    .replaceAll("\\(\\d*/\\d*\\)$", String.format("(%d/%d)",
                                            item.getChildren().size(),item.getValue().getChildEntries().size()));
                    item.getValue().setName(newName);
                })
            );
            // The timing covers only the tree rebuild and relabelling, not the grouping step.
            LOGGER.debug("Web artifact table took {}ms to paint tree of {} items",
                    Instant.now().toEpochMilli() - startTime,
                    allEntriesList.size()
            );

            //reset the filter with new data
            ObjectBinding objBinding = Bindings.createObjectBinding(
                    (Callable<TreeItemPredicate<ConnectionTableEntry<? extends NetworkConnectionDescriptor>>>) () -> TreeItemPredicate.create(
                            treeItem ->
                                getArtifactTypeFilterStatus(treeItem)
                                && getSearchFilterStatus(treeItem)
                                && (includeWhitelistedItems.get() || treeItem.isNotOnWhitelist()
                        ) && (!suspiciousItemsOnly || treeItem.isSuspicious())
             ), includeWhitelistedItems,
                                                          whitelistEventToggleProperty(),
                                                          filterEventToggle, scoreChangeToggle);

            bindWhitelistToggle((webArtifactsTableView));
            // The cast requires the root left by updateTreeStructure to be a SortableTreeItem,
            // which supplies the predicate and comparator used below.
            SortableTreeItem<ConnectionTableEntry<? extends NetworkConnectionDescriptor>> root = (SortableTreeItem<ConnectionTableEntry<? extends NetworkConnectionDescriptor>>) webArtifactsTableView.getRoot();
            // The binding recomputes the predicate when includeWhitelistedItems, the whitelist
            // toggle, filterEventToggle or scoreChangeToggle changes. Search text, artifact types
            // and suspiciousItemsOnly are only read when it recomputes, so a change to them shows
            // once one of those properties fires.
            root.predicateProperty().bind(objBinding);
            // Arguments are swapped so higher scores come first under the alternate score
            // comparator. Ties fall back to time, newest first: for equal scores with times T1
            // earlier than T2, the T2 row sorts above, and rows without a time sort last.
            root.setComparator((parent, o1, o2) -> {
                int compare = CTScore.getAlternateScoreComparator().compare(o2.scoreProperty().get(), o1.scoreProperty().get());
                if (compare != 0) {
                    return compare;
                }
                return ObjectUtils.compare(o2.timeStampProperty().get(), o1.timeStampProperty().get());
            });

        });
    }

    private boolean getArtifactTypeFilterStatus(final ConnectionTableEntry<? extends NetworkConnectionDescriptor> item) {
        // Rows without a backing item, or backed by anything other than a CTWebArtifact, are
        // always filtered out.
        if(Objects.isNull(item.getBackingThreatItem())) {
            return false;
        }
        boolean filterStatus = false;
        if (item.getBackingThreatItem() instanceof CTWebArtifact) {
            filterStatus = artifactTypeSet.contains(((CTWebArtifact) item.getBackingThreatItem()).getArtifactType());
        }

        return filterStatus;
    }

    @Override
    public Region getRoot() {
        return containerStackPane;
    }

    @Override
    public TreeTableView<ConnectionTableEntry<? extends NetworkConnectionDescriptor>> getTreeTableView() {
        return webArtifactsTableView;
    }

    @Subscribe
    public void handle(SessionSummaryFilterEvent<ThreatFilteringType> event) {
        update();
    }

    @Override
    public DataProvider.DataLoadTask getDataLoadTaskId() {
        return DataProvider.DataLoadTask.WEB_ARTIFACT;
    }
}
