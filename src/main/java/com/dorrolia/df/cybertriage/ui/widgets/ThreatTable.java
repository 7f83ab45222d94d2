/*
 * Shows the threat items of one category ("Bad" or "Suspicious") in a tree table, optionally
 * grouped by name. The constructor loads the FXML with this object as controller, so initialize
 * wires the columns before the first update. Each update fetches the category's items from the
 * data provider, drops items rejected by the session type filters, groups the rest, and rebuilds
 * the tree on the FX thread. A predicate on the root then hides items by the whitelist toggle and
 * the search text. Filter events replace the type sets and repaint, while score and scan events
 * only mark new data as available.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.ThreatTableCellFactory;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.event.session.MalwareScanUpdateEvent;
import com.dorrolia.df.cybertriage.core.event.session.ThreatItemScoreChangeEvent;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.ui.cells.ScannedCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextComparator;
import com.dorrolia.df.cybertriage.ui.cells.WhitelistFormatCell;
import com.dorrolia.df.cybertriage.ui.models.ThreatFilteringType;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.ui.views.ContentDataLoader;
import com.dorrolia.df.cybertriage.ui.widgets.context.AvailableContextMenu;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextTreeTableRowFactory;
import com.dorrolia.df.cybertriage.utils.TreeTableHelper;
import com.dorrolia.fx.event.GroupToggleEvent;
import com.dorrolia.fx.event.SessionSummaryFilterEvent;
import com.dorrolia.fx.event.WrappedRelayEvent;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.collect.Iterables;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.Region;
import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.fx.ui.controls.tree.SortableTreeItem;
import org.eclipse.fx.ui.controls.tree.TreeItemPredicate;
import org.openide.util.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreatTable extends ContentDataLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThreatTable.class);

    /**
     * Filter types chosen by the latest session summary event, and all types that event defines;
     * both start empty, which lets every item through the type filter.
     */
    private Set<ThreatFilteringType> selectedFilterTypes = new HashSet<>();
    private Set<ThreatFilteringType> definedFilterTypes = new HashSet<>();

    @FXML
    private TreeTableColumn<ThreatItemTableEntry<?>, Boolean> whitelistColumn;
    @FXML
    private TreeTableColumn<ThreatItemTableEntry<?>, String> descriptionColumn;
    @FXML
    private TreeTableColumn<ThreatItemTableEntry<?>, String> userColumn;
    @FXML
    private TreeTableColumn<ThreatItemTableEntry<?>, CTScore> scannedColumn;
    @FXML
    private TreeTableColumn<ThreatItemTableEntry<?>, ThreatItemTableEntry<?>> threatTypeColumn;
    @FXML
    private TreeTableColumn<ThreatItemTableEntry<?>, Pair<String, CTScore>> nameColumn;
    @FXML
    private TreeTableView<ThreatItemTableEntry<ThreatItem>> threatTable;

    private final ReadOnlyStringWrapper title = new ReadOnlyStringWrapper();
    private String hostName;
    private Long timestamp;
    private final Label placeHolder;
    private final String threatCategory;

    public ReadOnlyStringProperty titleProperty() {
        return title.getReadOnlyProperty();
    }

    public String getTitle() {
        return title.get();
    }

    @FXML
    void initialize() {
        assert scannedColumn != null : "fx:id=\"scannedColumn\" was not injected: check your FXML file 'ThreatTable.fxml'.";
        assert isNewColumn != null : "fx:id=\"newColumn\" was not injected: check your FXML file 'ThreatTable.fxml'.";
        assert otherHostsColumn != null : "fx:id=\"otherHostsColumn\" was not injected: check your FXML file 'ThreatTable.fxml'.";
        assert threatTable != null : "fx:id=\"threatTable\" was not injected: check your FXML file 'ThreatTable.fxml'.";
        assert whitelistColumn != null : "fx:id=\"whitelistColumn\" was not injected: check your FXML file 'ThreatTable.fxml'.";
        assert userColumn != null : "fx:id=\"userColumn\" was not injected: check your FXML file 'ThreatTable.fxml'.";
        assert nameColumn != null : "fx:id=\"nameColumn\" was not injected: check your FXML file 'ThreatTable.fxml'.";
        assert descriptionColumn != null : "fx:id=\"descriptionColumn\" was not injected: check your FXML file 'ThreatTable.fxml'.";
        assert otherIncidentHostsColumn != null : "fx:id=\"otherIncidentHostsColumn\" was not injected: check your FXML file 'ThreatTable.fxml'.";

        threatTable.setPlaceholder(placeHolder);
        threatTable.setRowFactory(tv -> new ContextTreeTableRowFactory<>(new AvailableContextMenu(true, true, true)));
        nameColumn.setCellValueFactory((p) ->  p.getValue().getValue().nameScorePairProperty());
        final ScoreDecoratedTextCell nameCell = new ScoreDecoratedTextCell<>();
        nameColumn.setCellFactory((column) -> nameCell.forTreeTable(column));
        nameColumn.setComparator(ScoreDecoratedTextComparator.getComparator());
        whitelistColumn.setCellValueFactory((p) ->  p.getValue().getValue().onWhiteListProperty());
        descriptionColumn.setCellValueFactory((p) ->  p.getValue().getValue().descriptionProperty());

        userColumn.setCellValueFactory((p) ->  p.getValue().getValue().userProperty());

        threatTypeColumn.setCellValueFactory((p) -> new SimpleObjectProperty<>(p.getValue().getValue()));

        scannedColumn.setCellValueFactory((p) -> p.getValue().getValue().malwareScanScoreProperty());
        initTableView();
        final WhitelistFormatCell whitelistCell = new WhitelistFormatCell<>();
        whitelistColumn.setCellFactory((column ) -> whitelistCell.forTreeTable(column));
        descriptionColumn.setCellFactory((column ) -> new ThreatTableCellFactory.ToolTipCell<>());
        threatTypeColumn.setCellFactory((column ) -> new ThreatTableCellFactory.ThreatTypeCell());

        final ScannedCell scannedCell = new ScannedCell<>();
        scannedColumn.setCellFactory(column -> scannedCell.forTreeTable(column));

        userColumn.setCellFactory((column ) -> new ThreatTableCellFactory.ToolTipCell<>());

        /*
        Toggle whitelist column
         */
        whitelistColumn.setVisible(includeWhitelistedItems.getValue());
        // Keeps the whitelist column shown only while whitelisted items are included, so the
        // visibility follows later toggles as well as the initial value.
        includeWhitelistedItems.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            whitelistColumn.setVisible(newValue);
        });

        // Orders by threat type description with null descriptions after all others; for example
        // null against "Malware" returns 1, so the null entry sorts later.
        threatTypeColumn.setComparator((o1, o2) -> {
            if ( o1.getThreatTypeDesc() == null && o2.getThreatTypeDesc() == null ) {
                return 0;
            } else if ( o1.getThreatTypeDesc() == null ) {
                return 1;
            } else if ( o2.getThreatTypeDesc() == null ) {
                return -1;
            } else {
                return o1.getThreatTypeDesc().compareTo(o2.getThreatTypeDesc());
            }
        });
       registerItemSelectionEventDispatch(threatTable);

       title.set(StringUtils.capitalize(threatCategory) + " Threats ...");
       // Gives the name column the table width left over by the other columns plus a 2-pixel
       // margin. Only the table width is observed; the other widths and visibilities are read
       // once, here.
       nameColumn.prefWidthProperty().bind(threatTable.widthProperty()
               .subtract(whitelistColumn.isVisible() ? whitelistColumn.getWidth() : 0)
               .subtract(threatTypeColumn.getWidth())
               .subtract(descriptionColumn.getWidth())
               .subtract(scannedColumn.getWidth())
               .subtract(isNewColumn.getWidth())
               .subtract(otherHostsColumn.getWidth())
               .subtract(otherIncidentHostsColumn.isVisible() ? otherIncidentHostsColumn.getWidth(): 0)
               .subtract(2)
       );
    }

    /**
     * The category both builds the placeholder text and selects which item processor update reads
     * from.
     */
    public ThreatTable(String threatCategory) {
        this.threatCategory = threatCategory;
        this.placeHolder = new Label("No "+ this.threatCategory + " threat items to display.");

        // The load calls initialize on this controller, which is why the category and placeholder
        // must be assigned first. On IOException the stack trace is printed and construction still
        // completes, with the FXML fields left unset.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ThreatTable.fxml"));
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            Exceptions.printStackTrace(exception);
        }
    }

    @Override
    public void adjustColumnVisibility() {
        // Runs the inherited thread check before touching any columns, then hides both "new"
        // columns if they exist and shows the correlation columns.
        checkThread();
        if (Objects.nonNull(isNewColumn)) {
            isNewColumn.setVisible(false);
        }
        if (Objects.nonNull(isNewColumnTableColumn)) {
            isNewColumnTableColumn.setVisible(false);
        }
        showCorrelationColumns();
    }

    private boolean getSearchFilterStatus(ThreatItemTableEntry<ThreatItem> item) {
        // Accepts every item while the search text is empty; otherwise it matches a
        // case-insensitive substring, so "CMD" accepts "cmd.exe".
        return searchText.get().isEmpty() ? true : item.nameProperty().get().toLowerCase().contains(searchText.get().toLowerCase());
    }

    /**
     * Decides from the session filter sets alone. The item is accepted when both sets are empty,
     * when its type is selected, or when its type is not defined at all (with a warning). The item
     * is rejected only when its type is defined but not selected.
     */
    private boolean getThreatItemFilterStatus(ThreatItemTableEntry<ThreatItem> item) {
        if (selectedFilterTypes.isEmpty() && definedFilterTypes.isEmpty()) {
            return true;
        }
        boolean itemFilterStatus = false;
        String typeDesc = item.getThreatTypeDesc();
        itemFilterStatus = selectedFilterTypes.contains(ThreatFilteringType.fromLabel(typeDesc));

        /* A ThreatItem whose type has no filter defined is in neither the selected nor the defined
         * filters. In this case the ThreatItem is accepted for display in the table.
         */
        if( false == itemFilterStatus && false == definedFilterTypes.contains(ThreatFilteringType.fromLabel(typeDesc))) {
            LOGGER.warn("No filter defined for ThreatItem type {}. Including this item in the table view.", typeDesc);
            itemFilterStatus = true;
        }
        return itemFilterStatus;
    }

    /**
     * Applies only the type filter. Whitelist and search filtering happen later, through the
     * predicate bound to the tree root.
     */
    public List<ThreatItemTableEntry<ThreatItem>> getFilteredThreatItemsForTable(List<ThreatItemTableEntry<ThreatItem>> threatTableEntries) {
        List<ThreatItemTableEntry<ThreatItem>> filteredList = threatTableEntries.stream()
                .filter(item -> getThreatItemFilterStatus(item))
                .collect(Collectors.toList());
        return filteredList;
    }

    @Override
    public Runnable getPaintJob() {
        return () -> {
            update();
        };
    }

    /**
     * Tree changes and the title are posted with Platform.runLater. The selection is read on the
     * calling thread and handed to the tree rebuild so it can be restored.
     */
    public void update() {
        Platform.runLater(() -> title.set(StringUtils.capitalize(threatCategory) + " Threats ..."));

        List<ThreatItemTableEntry<ThreatItem>> allEntriesList = new ArrayList<>();
        // A category other than "Bad" or "Suspicious" leaves the list empty, so the table shows
        // its placeholder.
        if(threatCategory.equals("Bad")) {
            allEntriesList = getDataprovider().getItemProcessor(DataProvider.DataLoadTask.BAD_ITEMS).getItems();
        } else if(threatCategory.equals("Suspicious")) {
            allEntriesList = getDataprovider().getItemProcessor(DataProvider.DataLoadTask.SUSPICIOUS_ITEMS).getItems();
        }

        allEntriesList = getFilteredThreatItemsForTable(allEntriesList);

        Map<String, List<ThreatItemTableEntry<ThreatItem>>> groupedItems;
        if(isTableItemsGrouped()) {
            // Keys are lower-cased names in a TreeMap, so "CMD.EXE" and "cmd.exe" share one group
            // and the groups come out sorted by key.
            groupedItems = allEntriesList.stream().collect(Collectors.groupingBy(item -> item.getName().toLowerCase(), TreeMap::new, Collectors.toList()));
        }
        else {
            // a random key per item keeps every entry in its own group
            groupedItems = allEntriesList.stream().collect(Collectors.groupingBy(ti -> UUID.randomUUID().toString()));
        }

        List<TreeItem<ThreatItemTableEntry<ThreatItem>>> selectedItems = threatTable
                .getSelectionModel().getSelectedItems();
        Platform.runLater(()->{
            TreeTableHelper.updateTreeStructure(threatTable,
                    groupedItems,
                    selectedItems,
                    (key, tableEntries) -> {
                        // Builds the parent entry of a group. Its label takes the first child's
                        // name in its original case plus the entry count twice; three "cmd.exe"
                        // entries give "cmd.exe (3/3)".
                        ThreatItemTableEntry groupEntry = ThreatItemTableEntry.getInstance(tableEntries);
                        final ThreatItemTableEntry firstChild = (ThreatItemTableEntry) Iterables.get(tableEntries, 0);
                        String deNormKey = firstChild.getName();
                        groupEntry.setName(String.format("%s (%d/%d)", deNormKey, tableEntries.size(), tableEntries.size()));
                        return groupEntry;
                    },
                    Optional.of((Consumer<TreeItem>) item -> {
                        // Runs on group tree items after the rebuild. It replaces a trailing
                        // "(x/y)" with the item's child count and the entry's child-entry count,
                        // so 2 tree children of 3 entries show "(2/3)". Names without that suffix
                        // are left unchanged.
                        final String currentName = ((ThreatItemTableEntry) item.getValue()).getName();
                        final String newName = currentName.replaceAll("\\(\\d*/\\d*\\)$", String.format("(%d/%d)", item.getChildren().size(), ((ThreatItemTableEntry) item.getValue()).getChildEntries().size()));
                        ((ThreatItemTableEntry) item.getValue()).setName(newName);
                    })
            );

            // setup the predicate
            ObjectBinding<TreeItemPredicate<ThreatItemTableEntry<ThreatItem>>> objBinding = Bindings.createObjectBinding(() -> {
                    // An item stays visible when whitelisted items are included or the item is off
                    // the whitelist, and it also matches the search text. The listed toggles act
                    // only as triggers that make the binding recompute the predicate.
                    return TreeItemPredicate.create(actor -> (includeWhitelistedItems.get() || actor.isNotOnWhitelist()) && getSearchFilterStatus(actor));
            }, includeWhitelistedItems, whitelistEventToggleProperty(), filterEventToggle, scoreChangeToggle);

            bindWhitelistToggle(threatTable);

            // The cast assumes the tree rebuild left a SortableTreeItem as the root; the predicate
            // and comparator are attached to that root.
            SortableTreeItem<ThreatItemTableEntry<ThreatItem>> root = (SortableTreeItem<ThreatItemTableEntry<ThreatItem>>) threatTable.getRoot();
            root.predicateProperty().bind(objBinding);
            root.setComparator(((parent, o1, o2) -> {
                        // The arguments are passed as o2 then o1, so rows sort in descending order
                        // of the name and score pair.
                        return ScoreDecoratedTextComparator.getComparator().compare(((ThreatItemTableEntry<ThreatItem>) o2).nameScorePairProperty().get(),
                        ((ThreatItemTableEntry<ThreatItem>) o1).nameScorePairProperty().get());
                    }
                    )
            );
        });
    }

    @Override
    public Region getRoot() {
        // Both this method and getTreeTableView return the same table control.
        return threatTable;
    }

    @Override
    public TreeTableView<ThreatItemTableEntry<ThreatItem>> getTreeTableView() {
        return threatTable;
    }

    /**
     * The whitelist flag is applied later on the FX thread. The two filter sets are replaced at
     * once with the sets the event returns, so the update that follows already filters by the new
     * types.
     */
    @Subscribe
    public void handle(SessionSummaryFilterEvent<ThreatFilteringType> event) {
        Platform.runLater(() -> {
            includeWhitelistedItems.set(event.isIncludeWhitelistedItems());
        });
        selectedFilterTypes = event.getSelectedFilterTypes();
        definedFilterTypes = event.getDefinedFilterTypes();
        update();
    }

    @Override
    public DataProvider.DataLoadTask getDataLoadTaskId() {
        // Maps the category to its load task; any category other than "Suspicious" yields
        // BAD_ITEMS.
        switch(threatCategory) {
            case "Bad":
                return DataProvider.DataLoadTask.BAD_ITEMS;
            case "Suspicious":
                return DataProvider.DataLoadTask.SUSPICIOUS_ITEMS;
            default:
                return DataProvider.DataLoadTask.BAD_ITEMS;
        }
    }

    @Subscribe
    public void handle(WrappedRelayEvent event){
        // Only score changes and malware scan updates mark data as new; this repaints nothing
        // directly, and other relayed events are ignored.
        if(event.getEvent() instanceof ThreatItemScoreChangeEvent ||
                event.getEvent() instanceof MalwareScanUpdateEvent) {
            setNewDataAvailable();
        }
    }

    @Override
    protected void handleGroupToggleEvent(GroupToggleEvent event) {
        super.handleGroupToggleEvent(event);
        // While grouped, sorting is turned off for the description, threat type and name columns
        // and turned back on when ungrouped; the user and scanned columns are left unchanged.
        FXUtils.executeOnFxThread(() -> {
            if (isTableItemsGrouped()) {
                descriptionColumn.setSortable(false);
                threatTypeColumn.setSortable(false);
                nameColumn.setSortable(false);
            } else {
                descriptionColumn.setSortable(true);
                threatTypeColumn.setSortable(true);
                nameColumn.setSortable(true);
            }
        });
    }
}
