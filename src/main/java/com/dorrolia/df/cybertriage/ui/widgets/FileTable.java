/*
 * Shows a collection's files in a tree table in one of two modes, chosen by the
 * suspiciousItemsOnly flag. In suspicious mode it takes every file item the data provider holds,
 * keeps the suspicious ones and groups them by lower-cased name. In browser mode it asks
 * FileSystemBrowser for the children of the folder in currentObjectId and lists them flat, with a
 * row of breadcrumb links for the folder path. update() cancels any running load, shows
 * disclaimers and starts one of two background services whose succeeded() fills the table.
 * Double-clicks and breadcrumb clicks change currentObjectId and parentFolderViewList and then
 * start a new browser load, which reads that state.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.core.SessionActivity;
import com.dorrolia.df.cybertriage.core.SessionManager;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.session.CTErrorEvent;
import com.dorrolia.df.cybertriage.core.event.session.SessionProcessingComplete;
import com.dorrolia.df.cybertriage.core.items.FileSystemBrowser;
import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedFileItems;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTFileAdapter;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.MetaType;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.grouper.SimplePathGrouper;
import com.dorrolia.df.cybertriage.ui.cells.EventTimeFormatCell;
import com.dorrolia.df.cybertriage.ui.cells.ExeSignatureCell;
import com.dorrolia.df.cybertriage.ui.cells.MultiGraphicTextCell;
import com.dorrolia.df.cybertriage.ui.cells.ScannedCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextComparator;
import com.dorrolia.df.cybertriage.ui.cells.WhitelistFormatCell;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.ui.views.ContentDataLoader;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextTreeTableRowFactory;
import com.dorrolia.df.cybertriage.ui.widgets.filters.FileBrowserFilter;
import com.dorrolia.df.cybertriage.utils.DebugHelper;
import com.dorrolia.df.cybertriage.utils.TreeTableHelper;
import com.dorrolia.fx.event.ActivateTableViewEvent;
import com.dorrolia.fx.event.DataLoadTaskStatusEvent;
import com.dorrolia.fx.event.FilterEvent;
import com.dorrolia.fx.event.WrappedRelayEvent;
import com.dorrolia.fx.utils.FXService;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.fx.ui.controls.tree.FilterableTreeItem;
import org.eclipse.fx.ui.controls.tree.SortableTreeItem;
import org.eclipse.fx.ui.controls.tree.TreeItemPredicate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTable extends ContentDataLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileTable.class);
    /**
     * Record id of the folder being browsed, passed to getDescendantFiles; null means the top
     * level under the host. pushBreadcrumb and breadcrumb clicks set it, and tearDown resets it.
     */
    private Long currentObjectId = null;
    /**
     * Folders from the host root down to the current folder, in order. When the breadcrumb box is
     * empty, mapFilesToView replays this list to rebuild the links.
     */
    private List<CTFileAdapter> parentFolderViewList = new ArrayList<>();
    /**
     * Synthetic entry for the host itself, styled hostIcon and named after the host in update().
     * Pushing it as a breadcrumb clears the breadcrumb box and, unless replaying, this path list.
     */
    private final CTFileAdapter root = new CTFileAdapter();
    /**
     * Entries shown in browser mode, keyed by threat UUID. getTreeModel fills it, and each load
     * task clears it first. handle(DataLoadTaskStatusEvent) walks it to refresh the backing files.
     */
    private Map<Long, ThreatItemTableEntry<ThreatItem>> visibleItemsMap = new HashMap<>();

    @FXML
    private BorderPane fileBrowserContainerPane;
    @FXML
    private BorderPane greyBox;
    @FXML
    private HBox filepathBreadcrumbs;

    @FXML
    private TreeTableView<ThreatItemTableEntry<ThreatItem>> fileTableView;
    @FXML
    private TreeTableColumn<ThreatItemTableEntry<ThreatItem>, Pair<String, CTScore>> nameColumn;
    @FXML
    private TreeTableColumn<ThreatItemTableEntry<ThreatItem>, ZonedDateTime> createdTimeColumn;
    @FXML
    private TreeTableColumn<ThreatItemTableEntry<ThreatItem>, Boolean> whitelistColumn;
    @FXML
    private TreeTableColumn<ThreatItemTableEntry<ThreatItem>, CTScore> scannedColumn;
    @FXML
    private TreeTableColumn<ThreatItemTableEntry<CTConfig>, String> publisherColumn;
    @FXML
    private TreeTableColumn<ThreatItemTableEntry<CTConfig>, String> signStatusColumn;

    private Stage stage;
    /**
     * Each start builds a new Service, because a JavaFX Service must be reset before it can start
     * again. The field keeps the latest one so update() can cancel it if it is still running.
     */
    Service<List<CTFileAdapter>> loadFilesService;
    Service<Map<String, Collection<ThreatItemTableEntry<ThreatItem>>>> LoadSuspiciousFilesService;

    public FileTable(Stage stage) {
        super();
        this.stage = stage;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("FileTable.fxml"));
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Failed to load fxml", exception);
        }
    }

    @FXML
    void initialize() {
        assert fileTableView != null : "fx:id=\"startupItemsTreeTableView\" was not injected: check your FXML file 'StartupItemTable.fxml'.";
        assert nameColumn != null : "fx:id=\"nameColumn\" was not injected: check your FXML file 'FileTable.fxml'.";
        assert whitelistColumn != null : "fx:id=\"whitelistColumn\" was not injected: check your FXML file 'FileTable.fxml'.";
        assert scannedColumn != null : "fx:id=\"scannedColumn\" was not injected: check your FXML file 'FileTable.fxml'.";
        assert isNewColumn != null : "fx:id=\"newColumn\" was not injected: check your FXML file 'FileTable.fxml'.";
        assert otherIncidentHostsColumn != null : "fx:id=\"otherIncidentHostsColumn\" was not injected: check your FXML file 'FileTable.fxml'.";
        assert otherHostsColumn != null : "fx:id=\"otherHostsColumn\" was not injected: check your FXML file 'FileTable.fxml'.";
        assert filepathBreadcrumbs != null : "fx:id=\"filepathBreadcrumbs\" was not injected: check your FXML file 'FileTable.fxml'.";
        assert publisherColumn != null : "fx:id=\"publisherColumn\" was not injected: check your FXML file 'FileTable.fxml'.";
        assert signStatusColumn != null : "fx:id=\"signStatusColumn\" was not injected: check your FXML file 'FileTable.fxml'.";
        
        // The first getValue() unwraps the TreeItem, and the second gives the table entry whose
        // property feeds the cell.
        nameColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().nameScorePairProperty());
        // One cell helper serves the whole column. forTreeTable makes a cell for each row the
        // table asks for.
        MultiGraphicTextCell nameCell = new MultiGraphicTextCell<>();
        nameColumn.setCellFactory(column -> nameCell.forTreeTable(column));
        nameColumn.setComparator(ScoreDecoratedTextComparator.getComparator());

        createdTimeColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().createdTimestampProperty());
        EventTimeFormatCell createdTimeCell = new EventTimeFormatCell<>();
        createdTimeColumn.setCellFactory(column -> createdTimeCell.forTreeTable(column));

        whitelistColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().onWhiteListProperty());
        WhitelistFormatCell whitelistCell = new WhitelistFormatCell<>();
        whitelistColumn.setCellFactory(column -> whitelistCell.forTreeTable(column));
        // Hidden until includeWhitelistedItems becomes true; the listener further down switches
        // it.
        whitelistColumn.setVisible(false);

        scannedColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().malwareScanScoreProperty());
        ScannedCell scannedCell = new ScannedCell<>();
        scannedColumn.setCellFactory(column -> scannedCell.forTreeTable(column));

        publisherColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().exePublisherProperty());
        signStatusColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().exeSignStatusProperty());
        ExeSignatureCell signStatusCell = new ExeSignatureCell<>();
        signStatusColumn.setCellFactory(column -> signStatusCell.forTreeTable(column));

        initTableView();

        // Every row gets a context-menu row and a double-click handler that opens folders in
        // browser mode.
        fileTableView.setRowFactory(tv -> {
            final TreeTableRow<ThreatItemTableEntry<ThreatItem>> row = new ContextTreeTableRowFactory<>();

            row.setOnMouseClicked(e -> {
                // Only double-clicks on rows that hold an item count. Single clicks are left to
                // the selection model.
                if (e.getClickCount() == 2 && (!row.isEmpty())) {
                    ThreatItem ti = row.getItem().getBackingThreatItem();

                    if (ti instanceof CTFileAdapter) {
                        // The current folder is listed as its own first row by mapFilesToView.
                        // Double-clicking it is ignored so the same folder is not reloaded and its
                        // breadcrumb is not pushed twice.
                        if (Objects.equals(((CTFileAdapter) ti).getRecordId(), currentObjectId)) {
                            return;
                        }

                        CTFile backingFile = ((CTFileAdapter) ti).getCtFile();

                        // An adapter with a cached CTFile opens only if it is a directory. An
                        // adapter without one, such as a disk image or an entry the cache did not
                        // resolve, is still opened.
                        if (Objects.nonNull(backingFile)) {
                            if (backingFile.getMetaType() != MetaType.DIR) {
                                return;
                            }
                            pushBreadcrumb((CTFileAdapter) ti, false);
                        } else {
                            pushBreadcrumb((CTFileAdapter) ti, false);
                        }

                        // pushBreadcrumb has just set currentObjectId, and the new task reads it
                        // in call(), so the push must come first.
                        loadFilesService = this.getLoadFilesService();
                        loadFilesService.start();

                    }
                }
            });

            return row;
        });

        fileTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Turns the current selection into ThreatItems for dispatchSelectionEvent, then sends them
        // on each change.
        fileTableView.getSelectionModel().getSelectedItems().addListener((ListChangeListener) change -> {
            List<TreeItem<ThreatItemTableEntry<ThreatItem>>> selectedItems
                    = fileTableView.getSelectionModel()
                            .getSelectedItems();

            if (!selectedItems.isEmpty()) {
                List<ThreatItem> itemList = new ArrayList<>();
                selectedItems.forEach((selected) -> {
                    if (selected != null) {
                        // A leaf is a single file row. An adapter is replaced by its CTFile when
                        // it has one, and a row that already holds a CTFile is passed as is.
                        if (selected.isLeaf()) {
                            //Has parent and is standalone.
                            ThreatItem ti = selected.getValue().getBackingThreatItem();
                            if (Objects.nonNull(ti)
                                    && ti instanceof CTFileAdapter) {
                                CTFile backingFile = ((CTFileAdapter) ti).getCtFile();
                                if (Objects.nonNull(backingFile)) {
                                    itemList.add(backingFile);
                                }
                            }
                            if (Objects.nonNull(ti)
                                    && ti instanceof CTFile) {
                                itemList.add(ti);
                            }
                        } else {
                            // A non-leaf is a group row from suspicious mode. Its children's
                            // backing items are sent in its place, keeping only CTFile instances.
                            itemList.addAll(selected.getChildren().stream()
                                    .map(c -> c.getValue().getBackingThreatItem())
                                    .filter(CTFile.class::isInstance)
                                    .collect(Collectors.toList()));
                        }
                    }
                });
                dispatchSelectionEvent(itemList, fileTableView);
            } else {
                // An empty selection is sent as null, not as an empty list.
                dispatchSelectionEvent(null, fileTableView);                
            }
        });

        

        includeWhitelistedItems.addListener((observable, oldValue, newValue) -> {
            whitelistColumn.setVisible(newValue);
        });
        fileTableView.setPlaceholder(new Label("No Files to display."));
        
        
        // Placeholder root with a null value, hidden, so the table has a root before the first
        // load replaces it.
        fileTableView.setRoot(new TreeItem(null));
        fileTableView.setShowRoot(false);
        
        root.setStyleClass("hostIcon");

        // The view starts in suspicious mode; an ActivateTableViewEvent with a file path or a
        // filter change moves it to browser mode.
        suspiciousItemsOnly = true;
    }

    /**
     * Hides both "new item" columns and shows the correlation columns. checkThread runs first,
     * before any column is touched.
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

    /**
     * With playback true, the link is added again but parentFolderViewList is not changed;
     * mapFilesToView uses this to rebuild the links from the list. In every case currentObjectId
     * becomes this adapter's record id.
     */
    private void pushBreadcrumb(CTFileAdapter fileAdapter, boolean playback) {
        if (fileAdapter == root) {
            filepathBreadcrumbs.getChildren().clear();
            if (!playback) {
                parentFolderViewList.clear();
            }
        }
        if (!playback) {
            parentFolderViewList.add(fileAdapter);
        }
        currentObjectId = fileAdapter.getRecordId();
        String name = fileAdapter.getName();
        String style = fileAdapter.getStyleClass();
        Long objectId = fileAdapter.getRecordId();

        // Directories always get the open-folder icon in the breadcrumb, whatever style the
        // adapter carries.
        if (Objects.nonNull(fileAdapter.getCtFile())
                && (fileAdapter.getCtFile().getMetaType() == MetaType.DIR)) {
            style = "folderIconOpen";
        }

        Hyperlink link = new Hyperlink(name);
        link.setUserData(objectId);
        link.setGraphic(CSSImageView.withStyleClass(style));
        // A "/" separator goes only between links, so the first link has none. Separators carry no
        // user data, which the click handler relies on.
        if (!filepathBreadcrumbs.getChildren().isEmpty()) {
            Label sep = new Label("/");
            filepathBreadcrumbs.getChildren().add(sep);
        }
        

        filepathBreadcrumbs.getChildren().add(link);

        // Going back trims the path list from the end until it reaches the clicked folder, keeping
        // index 0 (the root). It then trims the breadcrumb box from the end, dropping separators
        // along with links. For links root / A / B (children 0..4), clicking A removes B at 4 and
        // its separator at 3 and stops at 2.
        link.setOnAction(event -> {
            currentObjectId = null != link.getUserData() ? (Long) link.getUserData() : null;
            for (int i = parentFolderViewList.size() - 1; i > 0; i--) {
                if (!parentFolderViewList.get(i).getRecordId().equals(currentObjectId)) {
                    parentFolderViewList.remove(i);
                } else {
                    break;
                }
            }
            for (int i = filepathBreadcrumbs.getChildren().size() - 1; i > 0; i--) {
                // Back to the root folder
                if (currentObjectId == null) {
                    filepathBreadcrumbs.getChildren().remove(i);
                } else {
                    if ((((Node) filepathBreadcrumbs.getChildren().get(i)).getUserData()) != null
                            && ((Long) ((Node) filepathBreadcrumbs.getChildren().get(i)).getUserData()).equals(currentObjectId)) {
                        break;
                    }
                    filepathBreadcrumbs.getChildren().remove(i);
                }
            }

            // In suspicious mode the breadcrumbs are only trimmed; no browser load is started.
            if (!suspiciousItemsOnly) {
                loadFilesService = this.getLoadFilesService();
                loadFilesService.start();
            }
        });
    }

    @Override
    public Runnable getPaintJob() {
        return () -> update();
    }

    /**
     * Builds the view for the current mode. The cancels run on the FX thread so an older load
     * cannot fill the table after the new one starts. Later disclaimer calls reuse the same label,
     * so the last message set is the one shown.
     */
    private void update() {

        FXUtils.executeOnFxThread(() -> {
            disclaimerPane.setVisible(false);
            if (null != loadFilesService && loadFilesService.isRunning()) {
                loadFilesService.cancel();
            }
            if (null != LoadSuspiciousFilesService && LoadSuspiciousFilesService.isRunning()) {
                LoadSuspiciousFilesService.cancel();
            }
        });

        displayDisclaimerTextDefault();
        // In browser mode, a collection scanned without ScanOption.ALL_FILES gets a warning that
        // the listing is incomplete.
        if (!getCollection().getScannedOptions().contains(ScanOption.ALL_FILES) && !suspiciousItemsOnly) {
            FXUtils.executeOnFxThread(() -> {
                disclaimerMessageLabel.setText("Incomplete because a full file system scan was not performed");
                disclaimerPane.setVisible(true);
            });
        }

        // Looks up session activities and the collection tool version in the background, then
        // shows a warning if JSON parsing is still running or the tool version is below 2.7.0. If
        // no collection info is found, the version is the empty string, and the version check
        // skips blank values.
        FXService<Map<String, Object>> renderDisclaimerTextService = new FXService<>(() -> {
            try {
                List<SessionActivity> activeSessionActivities = SessionManager.getInstance().getCollectionActivities(getCollection().getCollectionId());
                return ImmutableMap.<String, Object>builder()
                        .put("sessionactivities", activeSessionActivities)
                        .put(FieldName.AGENT_VERSION.toString(), CachedCollectionInfo.get().getCollectionInfo(getCollection().getCollectionId()).isPresent() ? CachedCollectionInfo.get().getCollectionInfo(getCollection().getCollectionId()).get().getCollectionToolVersion() : "")
                        .build();
            } catch (AppException ex) {
                LOGGER.error("Error looking up agent version or getting session activities", ex);
                return Collections.EMPTY_MAP;
            }
        }, (Map<String, Object> val) -> {
            List<SessionActivity> activeSessionActivities = (List<SessionActivity>) val.get("sessionactivities");
            String collectiontoolVersion = (String) val.get(FieldName.AGENT_VERSION.toString());
            if (activeSessionActivities.stream().anyMatch(s -> s.getTask() == SessionActivity.Task.JSON_PARSING) && !suspiciousItemsOnly) {
                FXUtils.executeOnFxThread(() -> {
                    disclaimerMessageLabel.setText("Incomplete because the collection is ongoing");
                    disclaimerPane.setVisible(true);
                });
            }
            // VersionString compares by version order, so "2.6.9" gives a negative result and
            // shows the warning, while "2.7.0" and later do not.
            if (StringUtils.isNotBlank(collectiontoolVersion) && new VersionString(collectiontoolVersion).compareTo(new VersionString("2.7.0")) < 0 && !suspiciousItemsOnly) {
                FXUtils.executeOnFxThread(() -> {
                    disclaimerMessageLabel.setText(String.format("Detected collection tool version %s from collection file, but minimum supported version for file browser is 2.7.0", collectiontoolVersion));
                    disclaimerPane.setVisible(true);
                });
            }
        }, "disclaimer-text-default", FXService.ThreadGroupType.DEFAULT
        );
        renderDisclaimerTextService.start();

        // A pending FILE_PATH activation means a file path was asked for elsewhere. The filter
        // switches to its browse view and the view leaves suspicious mode, so the load below goes
        // to that path.
        ActivateTableViewEvent evt = getDataprovider().getLatestActivateTableViewEvent();
        if (evt != null && (null != evt.getData()) && (evt.getKey() == ActivateTableViewEvent.Key.FILE_PATH)) {
            if (getFilterSource().isPresent()) {
                Region filter = getFilterSource().get();
                if (filter instanceof FileBrowserFilter) {
                    ((FileBrowserFilter) filter).activateFileBrowseView();
                }
            }
            suspiciousItemsOnly = false;
        }

        // Suspicious mode does not use the breadcrumbs, so they are cleared. The publisher and
        // signature columns are shown only in this mode.
        if (suspiciousItemsOnly) {
            FXUtils.executeOnFxThread(() -> {
                filepathBreadcrumbs.getChildren().clear();
                LoadSuspiciousFilesService = this.getLoadSuspiciousFilesService();
                LoadSuspiciousFilesService.start();
                publisherColumn.setVisible(true);
                signStatusColumn.setVisible(true);
            });
        } else {
            FXUtils.executeOnFxThread(() -> {
                loadFilesService = this.getLoadFilesService();
                loadFilesService.start();
                publisherColumn.setVisible(false);
                signStatusColumn.setVisible(false);
            });
        }
        
        // The host name becomes the text of the root breadcrumb link.
        root.setName(getCollection().getHostName());
        
    }

    /**
     * Empty search text lets every row through, and a row with a null name never matches.
     * Otherwise it is a case-insensitive substring test; for example "SVC" matches "svchost.exe".
     */
    private boolean getSearchFilterStatus(ThreatItemTableEntry<ThreatItem> item) {
        return searchText.get().isEmpty() ? true : (item.nameProperty().get() != null ? item.nameProperty().get().toLowerCase().contains(searchText.get().toLowerCase()) : false);
    }

    @Override
    protected void handleFilterChangeEvent(FilterEvent<Object> event) {
        super.handleFilterChangeEvent(event);

        // Only a choice of the suspicious-files or file-explorer filter type causes a reload.
        if (Objects.nonNull(event.getSelectedFilterTypes())
                && (event.getSelectedFilterTypes().contains("suspiciousfiles")
                || event.getSelectedFilterTypes().contains("fileexplorer"))) {
            update();
        }
        
        // The extra controls are enabled only in suspicious mode and disabled in browser mode.
        if (event.isSuspiciousItemsOnly()) {
            getControlsSource().ifPresent((r)->r.setDisable(false));
        } else {
            getControlsSource().ifPresent((r)->r.setDisable(true));
        }
        
    }

    @Override
    public Region getRoot() {
        return containerStackPane;
    }

    @Override
    public TreeTableView<ThreatItemTableEntry<ThreatItem>> getTreeTableView() {
        return fileTableView;
    }

    @Override
    public DataProvider.DataLoadTask getDataLoadTaskId() {
        return DataProvider.DataLoadTask.FILE;
    }

    /**
     * After the base tearDown, the view goes back to the top level and to suspicious mode, so the
     * next showing starts fresh.
     */
    @Override
    protected void tearDown() {
        super.tearDown();

        currentObjectId = null;
        suspiciousItemsOnly = true;

    }

    /**
     * Builds the suspicious-mode loader. call() runs off the FX thread and only reads and groups
     * items; succeeded() builds the tree on the FX thread.
     */
    private Service<Map<String, Collection<ThreatItemTableEntry<ThreatItem>>>> getLoadSuspiciousFilesService() {
        return new Service<Map<String, Collection<ThreatItemTableEntry<ThreatItem>>>>() {
            @Override
            protected Task<Map<String, Collection<ThreatItemTableEntry<ThreatItem>>>> createTask() {
                return new Task<Map<String, Collection<ThreatItemTableEntry<ThreatItem>>>>() {

                    @Override
                    protected Map<String, Collection<ThreatItemTableEntry<ThreatItem>>> call() throws Exception {
                        // Suspicious mode never fills this map. Clearing it stops
                        // handle(DataLoadTaskStatusEvent) from refreshing rows left from an
                        // earlier browser load.
                        visibleItemsMap.clear();

                        List<ThreatItemTableEntry<ThreatItem>> allFilesList = getDataprovider().getItemProcessor(DataProvider.DataLoadTask.FILE).getItems();

                        List<ThreatItemTableEntry<ThreatItem>> suspiciousFiles = allFilesList.stream()
                                .filter(t -> t.isSuspicious())
                                .collect(Collectors.toList());
                        
                        SimplePathGrouper simplePathGrouper = new SimplePathGrouper();
                        // Files are grouped by lower-cased name, so "Foo.exe" and "foo.exe" fall
                        // into the same group.
                        Multimap<String, ThreatItemTableEntry<ThreatItem>> pathMapping = simplePathGrouper.groupingBy(wlThreatItem -> wlThreatItem.getName().toLowerCase(), suspiciousFiles);
                        Map<String, Collection<ThreatItemTableEntry<ThreatItem>>> groupedItems = pathMapping.asMap();
                        
                        return groupedItems;
                    }

                    @Override
                    protected void succeeded() {

                        // The old root is dropped before updateTreeStructure builds a new one from
                        // the groups, keeping the earlier selection.
                        fileTableView.setRoot(null);

                        Map<String, Collection<ThreatItemTableEntry<ThreatItem>>> groupedItems = getValue();
                        List<TreeItem<ThreatItemTableEntry<ThreatItem>>> _selectedItems = fileTableView.getSelectionModel().getSelectedItems();
                        TreeTableHelper.updateTreeStructure(fileTableView, groupedItems, _selectedItems, (key, tableEntries) -> {
                            // Each group row is named "name (n/n)", where n is the number of
                            // entries. The consumer passed next rewrites the trailing count as
                            // (tree children / child entries); for example, 2 children out of 3
                            // entries gives "foo.exe (2/3)".
                            ThreatItemTableEntry<ThreatItem> root = ThreatItemTableEntry.getInstance(tableEntries);
                            ThreatItemTableEntry<ThreatItem> firstChild = Iterables.get(tableEntries, 0);
                            // The group key is lower-cased, so the first child's name is used to
                            // get the display form of the name back.
                            String deNormKey = SimplePathGrouper.mapKeyToItemName(key, firstChild.getName());
                            root.setName(String.format("%s (%d/%d)", deNormKey, tableEntries.size(), tableEntries.size()));;
                            return root;
                        }, Optional.of((Consumer<TreeItem<ThreatItemTableEntry<ThreatItem>>>) item -> {
                            String currentName = item.getValue().getName();
                            String newName = currentName.replaceAll("\\(\\d*/\\d*\\)$", String.format("(%d/%d)", item.getChildren().size(), item.getValue().getChildEntries().size()));
                            item.getValue().setName(newName);

                        }));

                        // The cast expects updateTreeStructure to have set a SortableTreeItem as
                        // the root.
                        SortableTreeItem<ThreatItemTableEntry<ThreatItem>> root = (SortableTreeItem<ThreatItemTableEntry<ThreatItem>>) fileTableView.getRoot();

                        // The predicate is rebuilt each time filterEventToggle changes, so the
                        // search filter is applied again to the whole tree.
                        ObjectBinding objBinding = Bindings.createObjectBinding(()
                                -> TreeItemPredicate.<ThreatItemTableEntry<ThreatItem>>create(treeItem -> getSearchFilterStatus(treeItem)), filterEventToggle);
                        root.predicateProperty().bind(objBinding);

                        // The arguments are swapped (o2 before o1), so groups are in reverse
                        // comparator order.
                        root.setComparator((parent, o1, o2) -> ScoreDecoratedTextComparator.getComparator().compare(o2.nameScorePairProperty().get(), o1.nameScorePairProperty().get()));

                    }

                    @Override
                    protected void failed() {
                        super.failed();
                        LOGGER.error("Error occurred while looking up data", this.getException());
                    }

                };
            }

        };
    }

    /**
     * Builds the browser-mode loader. call() fetches one folder level, or the path to a file, off
     * the FX thread; succeeded() rebuilds the breadcrumbs and the flat table.
     */
    private Service<List<CTFileAdapter>> getLoadFilesService() {
        return new Service<List<CTFileAdapter>>() {
            @Override
            protected Task<List<CTFileAdapter>> createTask() {
                return new Task<List<CTFileAdapter>>() {
                    // These fields belong to one task, and every start makes a new task, so each
                    // load begins with fileFound true, no path and no row to scroll to.
                    private Boolean fileFound = true;
                    private String filePath = "";
                    private int scrollTo = -1;

                    @Override
                    protected List<CTFileAdapter> call() throws Exception {
                        // The grey overlay is brought to the front while the fetch runs.
                        // succeeded() and failed() bring the browser pane back.
                        Platform.runLater(() -> {
                            greyBox.toFront();
                            fileTableView.requestFocus();
                        });
                        List<CTFileAdapter> filesList = new ArrayList<>();
                        try {
                            visibleItemsMap.clear();

                            FileSystemBrowser client = FileSystemBrowser.getInstance();

                            ActivateTableViewEvent evt = getDataprovider().getLatestActivateTableViewEvent();

                            // A FILE_PATH event fetches the file's ancestors and siblings. If the
                            // result is empty, the top level is listed instead (a null parent id)
                            // and fileFound is cleared so succeeded() reports the path as not
                            // found.
                            if (evt != null && (null != evt.getData()) && (evt.getKey() == ActivateTableViewEvent.Key.FILE_PATH)) {
                                filePath = (String) evt.getData();
                                filesList = client.getSiblingsAncestorsAndFile(getCollection().getCollectionId(), filePath);
                                if (filesList.isEmpty()) {
                                    fileFound = false;
                                    Long noop = null;
                                    filesList = client.getDescendantFiles(getCollection().getCollectionId(), noop);
                                }
                            } else {
                                filesList = client.getDescendantFiles(getCollection().getCollectionId(), currentObjectId);
                            }

                            // Attaches the cached CTFile to each adapter where the cache has one.
                            // Adapters without one are later treated as ancestor folders or as
                            // navigable entries.
                            for (CTFileAdapter ctf : filesList) {
                                Optional<CTFile> oFile = CachedFileItems.get().getItemByRID(ctf.getCollectionId(), ctf.getRecordId(), false);
                                if (oFile.isPresent()) {
                                    ctf.setCtFile(oFile.get());
                                }
                            }

                        } catch (Throwable ex) {
                            // The error is posted as a notification bubble, and the list fetched
                            // so far, possibly empty, is still returned. That means succeeded()
                            // runs rather than failed().
                            GlobalEventManager.getAsync().postEvent(new CTErrorEvent(new CTError(
                                    CTError.CTErrorCategory.ERR_CAT_REST_FILE_SERVICE_DOWN,
                                    CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE,
                                    -1L,
                                    "Cyber Triage",
                                    "Cyber Triage REST file service returned an error.",
                                    ex.getLocalizedMessage()
                            )));
                        }
                        return filesList;
                    }

                    // Wraps the entries as direct children of a hidden root and records them in
                    // visibleItemsMap. scrollTo is set to the index of the last entry whose name
                    // matches the path's final segment, ignoring case; for example "/a/b/cmd.exe"
                    // gives "cmd.exe".
                    private FilterableTreeItem<ThreatItemTableEntry<ThreatItem>> getTreeModel(List<ThreatItemTableEntry<?>> tableEntries) {
                        FilterableTreeItem<ThreatItemTableEntry<ThreatItem>> root = new FilterableTreeItem<>(null);

                        String fileName = filePath.contains("/") ? filePath.substring(filePath.lastIndexOf("/") + 1) : filePath;
                        int index = 0;
                        for (ThreatItemTableEntry<?> entry : tableEntries) {

                            ThreatItemTableEntry<ThreatItem> te = (ThreatItemTableEntry<ThreatItem>) entry;

                            FilterableTreeItem<ThreatItemTableEntry<ThreatItem>> treeItem = new FilterableTreeItem<>(te);
                            visibleItemsMap.put(te.getThreatUUID(), te);

                            root.getInternalChildren().add(treeItem);

                            if (StringUtils.equalsIgnoreCase(fileName, te.getName())) {
                                scrollTo = index;
                            }

                            index++;
                        }

                        return root;
                    }

                    @Override
                    protected void succeeded() {

                        ActivateTableViewEvent evt = getDataprovider().getLatestActivateTableViewEvent();

                        // Path mode: entries are grouped by parent id, and the walk starts at -1
                        // and goes down one level each pass. A level with one folder is an
                        // ancestor, so its breadcrumb is pushed and the walk goes down into it.
                        // The first level with several entries is the listing that is shown. For
                        // /a/b/c.txt with groups -1:[a], a:[b], b:[c.txt, d.txt], the walk pushes
                        // a and b, then shows c.txt and d.txt.
                        if (evt != null && (null != evt.getData()) && (evt.getKey() == ActivateTableViewEvent.Key.FILE_PATH) && fileFound) {

                            List<CTFileAdapter> filesList = getValue();

                            // The path starts again from the host root, which also clears the old
                            // path list.
                            pushBreadcrumb(root, false);
                            Map<Long, List<CTFileAdapter>> groupedFiles = filesList.stream().collect(Collectors.groupingBy(f -> f.getParentObjectId()));

                            Long key = -1L;

                            //Iterate until the directory containing the file
                            do {
                                List<CTFileAdapter> files = groupedFiles.remove(key);
                                if (Objects.nonNull(files) && !files.isEmpty()) {
                                    if (files.size() > 1) {
                                        mapFilesToView(files);
                                        break;
                                    } else {
                                        // The last group holds a single regular file, or an entry
                                        // with no CTFile: it is the target, so it is shown alone.
                                        if (groupedFiles.isEmpty() && (Objects.isNull(files.get(0).getCtFile()) || files.get(0).getCtFile().getMetaType() == MetaType.REG)) {
                                            mapFilesToView(files);
                                            break;
                                        } else {
                                            // An entry whose CTFile was not attached by the cache
                                            // pass in call() is treated as an ancestor here.
                                            if (Objects.isNull(files.get(0).getCtFile()) || !filePath.equals(files.get(0).getCtFile().getPath())) {
                                                CTFileAdapter pfolder = files.get(0);
                                                pushBreadcrumb(pfolder, false);
                                                key = pfolder.getRecordId();
                                            } else {
                                                // A single entry whose path equals the requested
                                                // path is the target itself, so it is shown instead
                                                // of being opened.
                                                mapFilesToView(files);
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    // A level with nothing under it ends the walk with an empty
                                    // table.
                                    mapFilesToView(new ArrayList<>());
                                    break;
                                }

                            } while (true);

                            // No listed name matched the file name, so the disclaimer reports the
                            // path as missing.
                            if (scrollTo == -1) {
                                disclaimerMessageLabel.setText("File not found : " + filePath);
                                disclaimerPane.setVisible(true);
                            }
                        } else {
                            // Only a real path lookup that fell back to the top level gets the
                            // message; a plain folder load shows no disclaimer.
                            if (!fileFound && (StringUtils.isNotBlank(filePath))) {
                                pushBreadcrumb(root, false);
                                disclaimerMessageLabel.setText("File not found : " + filePath);
                                disclaimerPane.setVisible(true);
                            }
                            List<CTFileAdapter> filesList = getValue();
                            mapFilesToView(filesList);
                        }
                        
                        try {
                            // Waits a quarter second before selecting the row. A thread interrupt
                            // only ends the wait early.
                            Thread.sleep(250);
                        } catch(InterruptedException intEx) {}
                        if (scrollTo >= 0) {
                            fileTableView.getSelectionModel().select(scrollTo);
                            // Scrolls to four rows above the target so it is not at the top edge;
                            // for example a target at row 10 scrolls to row 6, and rows 0 to 4
                            // scroll to the row itself.
                            fileTableView.scrollTo(scrollTo > 4 ? scrollTo - 4 : scrollTo);
                        }

                        fileBrowserContainerPane.toFront();
                        disclaimerPane.toFront();
                        // The event is used up here, so later loads list currentObjectId's
                        // children instead of following the same path again.
                        getDataprovider().clearLatestActivateTableViewEvent();

                    }

                    // Makes sure the breadcrumbs match currentObjectId, adds the current folder as
                    // the first row, and sets a new filterable root.
                    private void mapFilesToView(List<CTFileAdapter> filesList) {
                        // At the top level the root link is pushed, which also resets the path
                        // list to just the root.
                        if (currentObjectId == null) {
                            pushBreadcrumb(root, false);
                        } else {
                            // The breadcrumb box is empty, for example after suspicious mode
                            // cleared it, so every folder in the path list is put back without
                            // adding them to the list again.
                            if (filepathBreadcrumbs.getChildren().isEmpty() && !parentFolderViewList.isEmpty()) {
                                parentFolderViewList.forEach(fldr -> pushBreadcrumb(fldr, true));
                            }
                        }
                        // The last element of the path list is the folder being shown.
                        CTFileAdapter currentFolder = parentFolderViewList.get(Integer.max(parentFolderViewList.size() - 1, 0));
                        new DebugHelper().doNothing(currentFolder, currentFolder.getRecordId(), currentObjectId);
                        // The host root is never listed as a row. A disk image is listed as it is.
                        // A directory is marked " [Current Folder]" and given the open icon; the
                        // contains check stops the suffix being added twice when the same adapter
                        // is shown again.
                        if (Objects.equals(currentFolder.getRecordId(), currentObjectId)) {
                            if (!currentFolder.getStyleClass().equals("hostIcon")) {
                                if (currentFolder.getStyleClass().equals("diskImageIcon")) {
                                    filesList.add(0, currentFolder);
                                } else if (Objects.nonNull(currentFolder.getCtFile()) && (currentFolder.getCtFile().getMetaType() == MetaType.DIR)) {
                                    if (!StringUtils.contains(currentFolder.getName(), " [Current Folder]")) {
                                        currentFolder.setName(currentFolder.getName() + " [Current Folder]");
                                    }
                                    currentFolder.setStyleClass("folderIconOpen");
                                    filesList.add(0, currentFolder);
                                }
                            }
                            currentFolder.setCurrentFolder(true);

                        }
                        // Each adapter is wrapped in a table entry, and getTreeModel turns the
                        // entries into the new root.
                        List<ThreatItemTableEntry<?>> tableEntries = filesList.stream().map(fa -> ThreatItemTableEntry.getInstance(fa)).collect(Collectors.toList());
                        fileTableView.setRoot(getTreeModel(tableEntries));
                        fileTableView.setShowRoot(false);
                        fileTableView.scrollTo(0);
                        // Same search predicate as in suspicious mode, rebuilt each time
                        // filterEventToggle changes.
                        ObjectBinding objBinding = Bindings.createObjectBinding(()
                                -> TreeItemPredicate.<ThreatItemTableEntry<ThreatItem>>create(treeItem -> getSearchFilterStatus(treeItem)), filterEventToggle);
                        FilterableTreeItem<ThreatItemTableEntry<ThreatItem>> root = (FilterableTreeItem<ThreatItemTableEntry<ThreatItem>>) fileTableView.getRoot();

                        root.predicateProperty().bind(objBinding);

                    }

                    @Override
                    protected void failed() {
                        super.failed();
                        // The browser pane comes back to the front so the grey loading overlay
                        // does not stay over the view.
                        fileBrowserContainerPane.toFront();
                        Throwable ex = getException();
                        LOGGER.error("Error occurred while looking up data", ex);
                        GlobalEventManager.getAsync().postEvent(new CTErrorEvent(new CTError(
                                CTError.CTErrorCategory.ERR_CAT_REST_FILE_SERVICE_DOWN,
                                CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE,
                                -1L,
                                "Cyber Triage",
                                "Cyber Triage REST file servie returned an error.",
                                ex.getLocalizedMessage()
                        )));
                    }
                };
            }

        };
    }

    @Override
    @Subscribe
    public void handle(DataLoadTaskStatusEvent event) {
        // Suspicious mode uses the base handling. Browser mode reacts only to ITEMS_UPDATED for
        // this view's FILE task: it fetches each visible row's CTFile from the cache again and
        // reloads the row on the FX thread. The cast holds because only browser mode fills
        // visibleItemsMap, and only with adapters.
        if (suspiciousItemsOnly) {
            super.handle(event);
        } else if ((null != this.getDataLoadTaskId()) && (this.getDataLoadTaskId() == event.getDataLoadTaskId()) && (event.getTaskStatus() == DataProvider.UpdateType.ITEMS_UPDATED)) {
            for (ThreatItemTableEntry<ThreatItem> entry : visibleItemsMap.values()) {
                CTFileAdapter ctf = (CTFileAdapter) entry.getBackingThreatItem();
                if (Objects.nonNull(ctf.getRecordId())) {
                    Optional<CTFile> oFile = CachedFileItems.get().getItemByRID(ctf.getCollectionId(), ctf.getRecordId());
                    if (oFile.isPresent()) {
                        ctf.setCtFile(oFile.get());
                        FXUtils.executeOnFxThread(() -> entry.loadBackingThreatItem(ctf));
                    }
                }
            }
        }
    }

    @Subscribe
    public void handle(WrappedRelayEvent event) {
        Object eventData = event.getEvent();
        if (eventData instanceof SessionProcessingComplete) {
            // clear the disclaimer that was set in case the collection was incomplete
            if (!suspiciousItemsOnly && disclaimerPane.isVisible() && disclaimerMessageLabel.getText().equals("Incomplete because the collection is ongoing")) {
                disclaimerPane.setVisible(false);
            }
            update();
        }
    }
}
