/*
 * Provides a two-tab search panel over the session's items. On Enter or the search action the
 * typed text is stored, the type filter is reset to all types, the results tab is shown and
 * update() runs. update() puts a spinner in the table while loadData() runs the search on one
 * background thread, capped at 500 results and limited to the selected types. It then rebuilds the
 * tree on the FX thread with one group per result. itemsList keeps the latest entries so
 * item-loaded events can refresh them by record id, and teardown returns to an empty search tab.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.ThreatTableCellFactory;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.ui.cells.ScannedCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextComparator;
import com.dorrolia.df.cybertriage.ui.models.ThreatFilteringType;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.ui.views.ContentDataLoader;
import com.dorrolia.df.cybertriage.ui.widgets.context.AvailableContextMenu;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextTreeTableRowFactory;
import com.dorrolia.df.cybertriage.utils.TreeTableHelper;
import com.dorrolia.fx.event.ExportTableEvent;
import com.dorrolia.fx.event.FilterEvent;
import com.dorrolia.fx.event.GroupToggleEvent;
import com.dorrolia.fx.event.ItemLoadedEvent;
import com.dorrolia.fx.event.SessionSummaryFilterEvent;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.text.TextAlignment;
import javafx.util.Pair;

import org.controlsfx.control.CheckComboBox;
import org.eclipse.fx.ui.controls.tree.SortableTreeItem;
import org.openide.util.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.utils.StringUtils;

public class SearchTable extends ContentDataLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(SearchTable.class);

    @FXML
    private Button applyFiltersButton;
    @FXML
    private Button exportCSVButton;
    @FXML
    private HBox searchFilterHBox;
    @FXML
    private Label limitLabel;
    @FXML
    private Button resetFiltersButton;
    @FXML
    private TabPane tabPane;
    @FXML
    private Tab searchTab;
    @FXML
    private TextField searchField;
    @FXML
    private Label searchedTextLabel;
    @FXML
    private StackPane searchIcon;
    @FXML
    private Tab resultsTab;
    @FXML
    private HBox tableContainer;
    @FXML
    private CheckComboBox<String> typeCheckComboBox;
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
    @FXML
    private TreeTableColumn<ThreatItemTableEntry<?>, String> userCommentColumn;

    private final Label placeHolder;

    /**
     * A single thread runs each loadData() search one at a time in submission order, so two
     * searches never write itemsList at once.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Used both as the cap passed to the search and as the threshold for the limit label; because
     * the check is >=, a result of exactly 500 entries counts as hitting the limit.
     */
    private final Long MAX_RESULTS_COUNT = 500L;
    private final String EMPTY_PLACEHOLDER_TEXT = "No search results found";
    /**
     * Written on the executor thread and read by handle(ItemLoadedEvent); the copy-on-write list
     * lets that read iterate without locking. It is cleared and then refilled, so a read between
     * the two steps sees it empty.
     */
    private final CopyOnWriteArrayList<ThreatItemTableEntry<ThreatItem>> itemsList = new CopyOnWriteArrayList<>();

    final ObservableList<String> typesList;
    /**
     * The full set of filter types, kept in this order in the check box; it is also the default
     * selectedFilterTypes, which means no type is excluded.
     */
    private static final ImmutableSet<String> types = ImmutableSet.of("Active Connection", "File",
            "Listening Port",
            "Network Share",
            "Process",
            "Data Accessed","Triggered Task",
            "Startup Program",
            "User Account",
            "Web Artifact",
            "DNS Cache Entry");

    /**
     * Replaced as a whole, never mutated, by filterChange, searchAction and
     * handleFilterChangeEvent, and read by loadData when a search runs.
     */
    private Set<String> selectedFilterTypes = types;

    public SearchTable() {
        typesList = FXCollections.observableArrayList(types);
        placeHolder = new Label(EMPTY_PLACEHOLDER_TEXT);
        placeHolder.setTextAlignment(TextAlignment.CENTER);
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("SearchTable.fxml"));
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            Exceptions.printStackTrace(exception);
        }
    }

    @FXML
    void initialize() {
        assert applyFiltersButton != null : "fx:id=\"applyFiltersButton\" was not injected: check your FXML file 'SearchTable.fxml'.";
        assert exportCSVButton != null : "fx:id=\"exportCSVButton\" was not injected: check your FXML file 'SearchTable.fxml'.";
        assert searchFilterHBox != null : "fx:id=\"searchFilterHBox\" was not injected: check your FXML file 'SearchTable.fxml'.";
        assert limitLabel != null : "fx:id=\"limitLabel\" was not injected: check your FXML file 'SearchTable.fxml'.";
        assert resetFiltersButton != null : "fx:id=\"resetFiltersButton\" was not injected: check your FXML file 'SearchTable.fxml'.";
        assert tabPane != null : "fx:id=\"tabPane\" was not injected: check your FXML file 'SearchTable.fxml'.";
        assert searchTab != null : "fx:id=\"searchTab\" was not injected: check your FXML file 'SearchTable.fxml'.";
        assert searchField != null : "fx:id=\"searchField\" was not injected: check your FXML file 'SearchTable.fxml'.";
        assert searchedTextLabel != null : "fx:id=\"searchedTextLabel\" was not injected: check your FXML file 'SearchTable.fxml'.";
        assert searchIcon != null : "fx:id=\"searchIcon\" was not injected: check your FXML file 'SearchTable.fxml'.";
        assert resultsTab != null : "fx:id=\"resultsTab\" was not injected: check your FXML file 'SearchTable.fxml'.";
        assert tableContainer != null : "fx:id=\"tableContainer\" was not injected: check your FXML file 'SearchTable.fxml'.";
        assert typeCheckComboBox != null : "fx:id=\"typeCheckComboBox\" was not injected: check your FXML file 'SearchTable.fxml'.";
        assert scannedColumn != null : "fx:id=\"scannedColumn\" was not injected: check your FXML file 'SearchTable.fxml'.";
        assert isNewColumn != null : "fx:id=\"newColumn\" was not injected: check your FXML file 'SearchTable.fxml'.";
        assert otherHostsColumn != null : "fx:id=\"otherHostsColumn\" was not injected: check your FXML file 'SearchTable.fxml'.";
        assert threatTable != null : "fx:id=\"threatTable\" was not injected: check your FXML file 'SearchTable.fxml'.";
        assert userColumn != null : "fx:id=\"userColumn\" was not injected: check your FXML file 'SearchTable.fxml'.";
        assert nameColumn != null : "fx:id=\"nameColumn\" was not injected: check your FXML file 'SearchTable.fxml'.";
        assert descriptionColumn != null : "fx:id=\"descriptionColumn\" was not injected: check your FXML file 'SearchTable.fxml'.";
        assert otherIncidentHostsColumn != null : "fx:id=\"otherIncidentHostsColumn\" was not injected: check your FXML file 'SearchTable.fxml'.";
        assert userCommentColumn != null : "fx:id=\"userCommentColumn\" was not injected: check your FXML file 'SearchTable.fxml'.";
        // Swaps the icon's single style class: a magnifying glass while the field is empty, a
        // clear button once text is typed.
        searchField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            if (newValue.isEmpty()) {
                searchIcon.getStyleClass().clear();
                searchIcon.getStyleClass().add("search-magnifying-glass");
            } else {
                searchIcon.getStyleClass().clear();
                searchIcon.getStyleClass().add("search-clear");
            }
        });
        // Escape empties the field; Enter runs the same path as the search button, and the null
        // event is fine because searchAction never reads it.
        searchField.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                searchField.clear();
            }
            if (event.getCode() == KeyCode.ENTER) {
                searchAction(null);
            }
        });
        // Clicking the icon clears the field, and the text listener above then switches the icon
        // back to the magnifying glass.
        searchIcon.setOnMouseClicked(event -> searchField.clear());
        // The limit label starts out of the bar; updateLimitLabel adds it back only when a search
        // reaches the cap.
        searchFilterHBox.getChildren().remove(limitLabel);
        typeCheckComboBox.setTitle("Filter by Type");
        typeCheckComboBox.getItems().addAll(typesList);
        // Checking every box at startup matches the default selectedFilterTypes of all types.
        typeCheckComboBox.getCheckModel().checkAll();

        threatTable.setPlaceholder(placeHolder);
        threatTable.setRowFactory(tv -> new ContextTreeTableRowFactory<>(new AvailableContextMenu(true, true, true)));

        nameColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().nameScorePairProperty()); //NOI18N
        // A single cell instance serves as the factory for all cells of the column
        nameColumn.setCellFactory(new ScoreDecoratedTextCell<ThreatItemTableEntry<ThreatItem>>()::forTreeTable);
        nameColumn.setComparator(ScoreDecoratedTextComparator.getComparator());

        descriptionColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().descriptionProperty());
        userColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().userProperty());
        // The whole entry is the cell value, so the type cell and the comparator below can both
        // read getThreatTypeDesc from it.
        threatTypeColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getValue()));
        userCommentColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().userCommentProperty());
        scannedColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().malwareScanScoreProperty());

        // Called after the value factories are set and before the cell factories.
        initTableView();

        //Configuration of cell factories
        descriptionColumn.setCellFactory(column -> new ThreatTableCellFactory.ToolTipCell<>());
        threatTypeColumn.setCellFactory(column -> new ThreatTableCellFactory.ThreatTypeCell());
        scannedColumn.setCellFactory(new ScannedCell<ThreatItemTableEntry<ThreatItem>>()::forTreeTable);
        userColumn.setCellFactory(column -> new ThreatTableCellFactory.ToolTipCell<>());
        userCommentColumn.setCellFactory(column -> new ThreatTableCellFactory.ToolTipCell<>());
        // Entries with no type description sort after all others: comparing a "Process" entry with
        // a null one returns -1, so "Process" comes first in ascending order; two nulls are equal.
        threatTypeColumn.setComparator((o1, o2) -> {
            if (o1.getThreatTypeDesc() == null && o2.getThreatTypeDesc() == null) {
                return 0;
            }
            if (o1.getThreatTypeDesc() == null) {
                return 1;
            }
            if (o2.getThreatTypeDesc() == null) {
                return -1;
            }
            return o1.getThreatTypeDesc().compareTo(o2.getThreatTypeDesc());
        });
        registerItemSelectionEventDispatch(threatTable);
        // Only the table width is bound; the other columns' widths are read once here as plain
        // numbers. With a table 1000 wide and other columns summing to 600, the name column gets
        // 1000 - 600 - 2 = 398, and later resizing of those columns does not change it. A hidden
        // incident-hosts column subtracts 0.
        nameColumn.prefWidthProperty().bind(threatTable.widthProperty()
                .subtract(threatTypeColumn.getWidth())
                .subtract(descriptionColumn.getWidth())
                .subtract(scannedColumn.getWidth())
                .subtract(isNewColumn.getWidth())
                .subtract(otherHostsColumn.getWidth())
                .subtract(otherIncidentHostsColumn.isVisible() ? otherIncidentHostsColumn.getWidth() : 0)
                .subtract(2));
    }

    @FXML
    void backToSearchAction(ActionEvent event) {
        // Clears the selection before returning to the search tab so no result stays selected.
        threatTable.getSelectionModel().clearSelection();
        tabPane.getSelectionModel().select(searchTab);
    }

    @FXML
    void applyFiltersAction(ActionEvent event) {
        filterChange();
    }

    @FXML
    void resetFiltersAction(ActionEvent event) {
        // After rechecking every box, filterChange rereads the checks, so selectedFilterTypes
        // becomes all types and the table reloads.
        typeCheckComboBox.getCheckModel().checkAll();
        applyFiltersAction(null);
    }

    public void filterChange() {
        // Copies the checked items into a new set, dropping anything that is not a String (nulls
        // included). With nothing checked the set is empty and is passed to the search as-is.
        selectedFilterTypes = typeCheckComboBox.getCheckModel().getCheckedItems().stream().map(f -> {
            if (f instanceof String) {
                return (String) f;
            }
            return null;
        }).filter(f -> f != null).collect(Collectors.toSet());
        update();
    }

    @FXML
    void exportCSVAction(ActionEvent event) {
        // Export is delegated to the shared handler, with this panel as the event source.
        handleExportTableEvent(new ExportTableEvent(this, event));
    }

    @FXML
    void searchAction(ActionEvent event) {
        // Text that is empty or only whitespace does nothing and the search tab stays shown.
        if (!searchField.getText().isBlank()) {
            // searchText is what loadData reads on the executor thread; the label only echoes the
            // text on the results tab.
            searchText.set(searchField.getText()); 
            searchedTextLabel.setText(searchField.getText());
            // Rechecks every box and resets selectedFilterTypes to match, so a new search starts
            // unfiltered.
            typeCheckComboBox.getCheckModel().checkAll();
            // Setting the field directly keeps it in step with the rechecked boxes without going
            // through filterChange, which would start a second update().
            selectedFilterTypes = types;
            update();
            tabPane.getSelectionModel().select(resultsTab);
        }
    }

    @Override
    public DataProvider.DataLoadTask getDataLoadTaskId() {
        return DataProvider.DataLoadTask.SEARCH;
    }

    @Override
    public void adjustColumnVisibility() {
        // checkThread() runs first. Each of the two "new" columns is hidden only if it is present,
        // and then the correlation columns are shown.
        checkThread();
        if (Objects.nonNull(isNewColumn)) {
            isNewColumn.setVisible(false);
        }
        if (Objects.nonNull(isNewColumnTableColumn)) {
            isNewColumnTableColumn.setVisible(false);
        }
        showCorrelationColumns();
    }

    /**
     * Get a Runnable to perform the actual paint job for this DataListener. Normally this instigates a process to
     * fetch data and populate the UI. However, it does not have to.
     *
     * @return a Runnable
     */
    @Override
    public Runnable getPaintJob() {
        // Each run of the paint job triggers a full reload through update().
        return () -> update();
    }

    /**
     * The returned future completes on the executor thread. A blank search text gives an empty
     * list without searching, and an AppException from the search is logged and also gives an
     * empty list, so the table then shows the no-results placeholder.
     */
    private CompletableFuture<List<ThreatItemTableEntry<ThreatItem>>> loadData() {
        CompletableFuture<List<ThreatItemTableEntry<ThreatItem>>> completableFuture = new CompletableFuture<>();
        executorService.submit(() -> {
            List<ThreatItemTableEntry<ThreatItem>> allEntriesList = new ArrayList<>();
            String searchText = this.searchText.get();
            if (!StringUtils.isBlank(searchText)) {
                try {
                    List<ThreatItem> threatItems = SessionItemsManager.getInstance().searchItems(getCollection().getCollectionId(), searchText, MAX_RESULTS_COUNT, selectedFilterTypes);
                    allEntriesList = threatItems.stream().map(ti -> ThreatItemTableEntry.getInstance(ti)).collect(Collectors.toList());
                } catch (AppException ex) {
                    LOGGER.error("Error searching for items", ex);
                }
            }
            // itemsList is replaced before the future completes, so item-loaded events match the
            // new entries as soon as the table is rebuilt from them.
            itemsList.clear();
            itemsList.addAll(allEntriesList);
            completableFuture.complete(allEntriesList);
        });
        return completableFuture;
    }

    public void update() {
        // Posted to the FX queue before any result work, so the spinner and empty root appear
        // before the rebuild scheduled below.
        Platform.runLater(() -> {
            ProgressIndicator pi = new ProgressIndicator();
            pi.setMaxSize(50, 50);
            threatTable.setPlaceholder(pi);
            threatTable.setRoot(null);
        });
        CompletableFuture<List<ThreatItemTableEntry<ThreatItem>>> completableFuture = loadData();
        completableFuture.whenComplete((List<ThreatItemTableEntry<ThreatItem>> allEntriesList, Throwable exception) -> {
            // Shows the "Only the first 500 items shown" label when the result size reaches the
            // cap, and removes it otherwise.
            updateLimitLabel(MAX_RESULTS_COUNT, allEntriesList.size() >= MAX_RESULTS_COUNT);
            if (exception != null) {
                LOGGER.error("Error loading search data", exception);
            } else {
                // Use a random group id for all results so they aren't grouped
                Map<String, List<ThreatItemTableEntry<ThreatItem>>> groupedItems
                        = allEntriesList.stream().collect(Collectors.groupingBy(ti -> UUID.randomUUID().toString()));
                        
                // If the table is grouped already, we could be refreshing. Keep 
                // a list of selected items so we can re-select them.
                List<TreeItem<ThreatItemTableEntry<ThreatItem>>> _selectedItems
                            = threatTable.getSelectionModel().getSelectedItems();
                
                Platform.runLater(() -> {
                    // Delegate to the TreeTableHelper to update the tree structure.
                    TreeTableHelper.updateTreeStructure(threatTable, groupedItems,
                            _selectedItems, (key, tableEntries) -> {
                                // A group root is named from its first entry plus a count suffix;
                                // a one-entry group named x becomes "x (1/1)".
                                ThreatItemTableEntry root = ThreatItemTableEntry.getInstance(tableEntries); // NOI18N
                                ThreatItemTableEntry firstChild = Iterables.get(tableEntries, 0);
                                String deNormKey = firstChild.getName();
                                root.setName(String.format("%s (%d/%d)", deNormKey, tableEntries.size(), tableEntries.size())); // NOI18N
                                return root;
                            }, Optional.of((Consumer<TreeItem>) item -> {
                                // Update the name to contain the child count
                                String currentName = ((ThreatItemTableEntry) item.getValue()).getName();
                                // Replaces a trailing "(digits/digits)" with shown children /
                                // total child entries; "x (1/1)" with one visible child stays "x
                                // (1/1)", and a name without the suffix is left unchanged.
                                String newName = currentName.replaceAll("\\(\\d*/\\d*\\)$", String.format("(%d/%d)", item.getChildren().size(), ((ThreatItemTableEntry) item.getValue()).getChildEntries().size()));
                                ((ThreatItemTableEntry) item.getValue()).setName(newName);
                            }));
                    bindWhitelistToggle(threatTable);
                    // Change the comparator of the single tree table root
                    SortableTreeItem<ThreatItemTableEntry<ThreatItem>> root = (SortableTreeItem) threatTable.getRoot();
                    // The arguments are passed as o2 then o1, so top-level rows sort by name and
                    // score in descending order.
                    root.setComparator((parent, o1, o2) -> {
                        return ScoreDecoratedTextComparator.getComparator().compare((Pair) o2.nameScorePairProperty().get(), (Pair) o1.nameScorePairProperty().get());
                    });
                    // The no-results label returns once the rebuild is done, replacing the
                    // spinner.
                    threatTable.setPlaceholder(placeHolder);
                });

            }
        });
    }

    @Override
    public Region getRoot() {
        return tabPane;
    }

    @Override
    public TreeTableView<ThreatItemTableEntry<ThreatItem>> getTreeTableView() {
        return threatTable;
    }

    @Subscribe
    public void handle(SessionSummaryFilterEvent<ThreatFilteringType> event) {
        // The event's contents are not read; it only triggers a reload with the current text and
        // filters.
        update();
    }

    @Override
    protected void handleFilterChangeEvent(FilterEvent<Object> event) {
        super.handleFilterChangeEvent(event);
        // Same String-only conversion as filterChange, but taken from the event; the check box is
        // not updated, so its checks can differ from selectedFilterTypes afterwards.
        selectedFilterTypes = event.getSelectedFilterTypes().stream().map(f -> {
            if (f instanceof String) {
                return (String) f;
            }
            return null;
        }).filter(f -> f != null).collect(Collectors.toSet());
        update();
    }

    @Override
    @Subscribe
    public void handle(ItemLoadedEvent event) {
        // A null item is ignored. Otherwise the first entry whose backing item has an equal record
        // id, with two null ids counting as equal, is reloaded in place; entries with no backing
        // item are skipped, and no match leaves everything unchanged.
        ThreatItem threatItem = event.get();
        if (threatItem != null) {
            Optional<ThreatItemTableEntry<ThreatItem>> oEntry = itemsList.stream().filter(entry -> {
                ThreatItem backingThreatItem = entry.getBackingThreatItem();
                if (backingThreatItem != null && Objects.equals(backingThreatItem.getRecordId(), threatItem.getRecordId())) {
                    return true;
                }
                return false;
            }).findFirst();
            if (oEntry.isPresent()) {
                oEntry.get().loadBackingThreatItem(threatItem);
            }
        }
    }

    @Override
    protected void handleGroupToggleEvent(GroupToggleEvent event) {
        // Delegate to super to toggle grouped state
        super.handleGroupToggleEvent(event);

        FXUtils.executeOnFxThread(() -> {
            // While grouped, the description, type and name columns cannot be sorted; ungrouping
            // makes all three sortable again.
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

    private void updateLimitLabel(Long limit, boolean isLimitExceeded) {
        // The label is changed on the FX thread because this is called from the future's
        // completion callback.
        FXUtils.executeOnFxThread(() -> {
            if (isLimitExceeded) {
                limitLabel.setText(String.format("Only the first %d items shown", limit));
                // The contains check keeps the label from being added twice, which JavaFX rejects
                // as a duplicate child.
                if (!searchFilterHBox.getChildren().contains(limitLabel)) {
                    searchFilterHBox.getChildren().add(limitLabel);
                }
            } else {
                searchFilterHBox.getChildren().remove(limitLabel);
            }
        });

    }

    @Override
    protected void tearDown() {
        // After the parent's teardown, the view returns to the search tab with an empty field.
        super.tearDown();
        FXUtils.executeOnFxThread(() -> {
            tabPane.getSelectionModel().select(searchTab);
            searchField.clear();
        });
    }
}
