/*
 * Builds and refreshes a tree table of network share entries. The constructor loads the FXML with
 * this object as controller, which runs initialize to wire the column factories and configure the
 * table. getPaintJob returns update, which does four things in turn. It shows or hides the
 * not-collected notice and fetches entries from the data provider. It then groups them by
 * lower-cased host/share plus user, or puts each entry in its own group when grouping is off.
 * Finally, on the FX thread, it rebuilds the tree, relabels group rows with counts, binds the
 * filter predicate and sets the root's sort order.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.ThreatTableCellFactory;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.ui.cells.EventTimeFormatCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextComparator;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.ui.views.ContentDataLoader;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextTreeTableRowFactory;
import com.dorrolia.df.cybertriage.utils.TreeTableHelper;
import com.dorrolia.fx.utils.FXUtils;

import java.io.IOException;
import java.net.URL;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.SimpleObjectProperty;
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
import org.apache.commons.lang3.StringUtils;
import org.eclipse.fx.ui.controls.tree.SortableTreeItem;
import org.eclipse.fx.ui.controls.tree.TreeItemPredicate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller of the Network Share Table in main region.
 */
public class NetworkShareTable extends ContentDataLoader {

    @FXML // ResourceBundle that was given to the FXMLLoader
    private ResourceBundle resources;

    @FXML // URL location of the FXML file that was given to the FXMLLoader
    private URL location;

    @FXML // fx:id="networkShareTreeTableView"
    private TreeTableView<ThreatItemTableEntry<?>> networkShareTreeTableView;        // Value injected by FXMLLoader

    @FXML // fx:id="threatTypeColumn"
    private TreeTableColumn<ThreatItemTableEntry<?>, ThreatItemTableEntry<?>> threatTypeColumn;

    @FXML // fx:id="remoteHostNameColumn"
    private TreeTableColumn<ThreatItemTableEntry<?>, Pair<String, CTScore>> remoteHostNameColumn;        // Value injected by FXMLLoader

    @FXML // fx:id="localUserNameColumn"
    private TreeTableColumn<ThreatItemTableEntry<?>, String> localUserNameColumn;        // Value injected by FXMLLoader

    

    @FXML // fx:id="loginTimeColumn"
    private TreeTableColumn<ThreatItemTableEntry<?>, ZonedDateTime> loginTimeColumn;        // Value injected by FXMLLoader

    

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkShareTable.class.getName());

    private final Stage stage;
    private final Label placeHolder = new Label("No Network Share items to display.");
    
    /**
     * Matches names starting with "//". The host group is everything up to the next slash, and the
     * share group is the optional next segment; any deeper path is ignored. For
     * "//Server01/Public/docs/a.txt" host is "Server01" and share is "Public"; for "//Server01"
     * share is null.
     */
    private final Pattern remoteHostPattern = Pattern.compile("^//(?<host>[^/]*)(/(?<share>[^/]*)(/.*)?)?");
    
    @FXML
    //This is code is called by JavaFX framework automatically during controller instantiation
    void initialize() {
        assert networkShareTreeTableView != null : "fx:id=\"networkShareTreeTableView\" was not injected: check your FXML file 'NetworkShareTable.fxml'.";
        assert remoteHostNameColumn != null : "fx:id=\"remoteHostNameColumn\" was not injected: check your FXML file 'NetworkShareTable.fxml'.";
        assert localUserNameColumn != null : "fx:id=\"localUserNameColumn\" was not injected: check your FXML file 'NetworkShareTable.fxml'.";
        assert loginTimeColumn != null : "fx:id=\"loginTimeColumn\" was not injected: check your FXML file 'NetworkShareTable.fxml'.";
        assert isNewColumn != null : "fx:id=\"isNewColumn\" was not injected: check your FXML file 'NetworkShareTable.fxml'.";
        assert otherIncidentHostsColumn != null : "fx:id=\"otherIncidentHostsColumn\" was not injected: check your FXML file 'NetworkShareTable.fxml'.";
        assert otherHostsColumn != null : "fx:id=\"otherHostsColumn\" was not injected: check your FXML file 'NetworkShareTable.fxml'.";

        _initialize();
    }

    private void _initialize() {
        // The cell value is a name/score pair, so the decorated cell and the column comparator
        // both work on the same pair.
        remoteHostNameColumn.setCellValueFactory((cellData) -> cellData.getValue().getValue().nameScorePairProperty());
        ScoreDecoratedTextCell<ThreatItemTableEntry<?>> decoratedTextCell = new ScoreDecoratedTextCell<>();
        // One cell helper instance is shared, and forTreeTable is called for every cell the column
        // creates.
        remoteHostNameColumn.setCellFactory(column -> decoratedTextCell.forTreeTable((TreeTableColumn) column));
        remoteHostNameColumn.setComparator(ScoreDecoratedTextComparator.getComparator());

        // Wraps the whole entry so the threat-type cell can read any of its fields.
        threatTypeColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getValue()));
        threatTypeColumn.setCellFactory(column -> new ThreatTableCellFactory.ThreatTypeCell());
        
        localUserNameColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().userProperty());
        // ObjectUtils.compare accepts nulls and orders a missing user before any present one.
        localUserNameColumn.setComparator((o1, o2) -> ObjectUtils.compare(o1, o2));

        loginTimeColumn.setCellValueFactory((cellData) -> cellData.getValue().getValue().timeStampProperty());
        EventTimeFormatCell<ThreatItemTableEntry<?>> eventTimeFormatCell = new EventTimeFormatCell<>();
        loginTimeColumn.setCellFactory(column -> eventTimeFormatCell.forTreeTable((TreeTableColumn) column));
        // Same null-tolerant ordering: entries without a login time sort before dated ones.
        loginTimeColumn.setComparator((o1, o2) -> ObjectUtils.compare(o1, o2));

        
        
        
        initTableView();
        networkShareTreeTableView.setPlaceholder(placeHolder);
        // ALL_DESCENDANTS makes a column sort reorder the children of every group, not only the
        // top-level rows.
        networkShareTreeTableView.setSortMode(TreeSortMode.ALL_DESCENDANTS);
        networkShareTreeTableView.setRowFactory((tv)->new ContextTreeTableRowFactory());
        registerItemSelectionEventDispatch(networkShareTreeTableView);

    }

    /**
     * Loading with this as controller injects the annotated fields and runs initialize before the
     * constructor returns. If loading fails the error is only logged and the injected fields stay
     * null.
     */
    public NetworkShareTable(Stage stage) {
        this.stage = stage;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("NetworkShareTable.fxml"));
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Error ContentView loading fxml. ", exception);
        }
    }

    @Override
    public Runnable getPaintJob() {
        return () -> update();
    }

    private void update() {
        // The notice is shown only when the collection's scan options lack NETWORK_SHARES. The
        // label and pane changes are posted to the FX thread.
        if (!getCollection().getScannedOptions().contains(ScanOption.NETWORK_SHARES)) {
            FXUtils.executeOnFxThread(() -> {
                disclaimerMessageLabel.setText("This data type was not collected");
                disclaimerPane.setVisible(true);
            });
        } else {
            FXUtils.executeOnFxThread(() -> disclaimerPane.setVisible(false));
        }
        displayDisclaimerTextDefault();

        List<ThreatItemTableEntry<?>> tblEntries = getDataprovider().getItemProcessor(DataProvider.DataLoadTask.NETWORK_SHARE)
                .getItems();
        
        Map<String, List<ThreatItemTableEntry<?>>> groupedItems;
        // The grouping key is "//" plus host plus "/share", lower-cased, followed by the
        // lower-cased user, so the same share used by the same user forms one group regardless of
        // case. For example, "//Server01/Public/a.txt" with user "Admin" gives
        // "//server01/publicadmin". A blank host becomes a single space, and a name without a
        // leading "//" keys as "//" plus the user.
        if (isTableItemsGrouped()) {
            groupedItems = tblEntries.stream().collect(Collectors.groupingBy(ti -> {
                Matcher m = remoteHostPattern.matcher(ti.getName());
                String name = "//";
                if (m.find()) {
                    name += (StringUtils.isNotBlank(m.group("host")) ? m.group("host") : " ")
                            + (StringUtils.isNotBlank(m.group("share")) ? "/" + m.group("share") : "");
                }
                return name.toLowerCase() + ti.getUser().toLowerCase();
            }));
        } else {
           // A fresh random UUID per entry gives every entry its own single-member group, so the
           // tree shows entries ungrouped.
           groupedItems = tblEntries.stream().collect(Collectors.groupingBy(ti -> UUID.randomUUID().toString()));
        }
        // The current selection is read here and handed to the tree helper along with the new
        // groups.
        List<TreeItem<ThreatItemTableEntry<?>>> _selectedItems = networkShareTreeTableView.getSelectionModel().getSelectedItems();

        FXUtils.executeOnFxThread(() -> {
            TreeTableHelper.updateTreeStructure(networkShareTreeTableView, groupedItems, _selectedItems, (key, tableEntries) -> {
                ThreatItemTableEntry<?> entry = ThreatItemTableEntry.getInstance(tableEntries);
                return entry;
            }, Optional.of((TreeItem<ThreatItemTableEntry<?>> item) -> {
                // Relabels a row as its host/share path followed by " (tree children / child
                // entries)". Any count suffix from an earlier pass is stripped first so suffixes
                // do not pile up. For example, "//Server01/Public (3/5)" with 2 children and 4
                // entries becomes "//Server01/Public (2/4)". The user part of the grouping key is
                // not shown.
                String currentName = item.getValue().getName();
                Matcher m = remoteHostPattern.matcher(currentName.replaceAll(" \\(\\d*/\\d*\\)$",""));
                String name = "//";
                if (m.find()) {
                    name += (StringUtils.isNotBlank(m.group("host")) ? m.group("host") : " ")
                            + (StringUtils.isNotBlank(m.group("share")) ? "/" + m.group("share") : "");
                }
                
                String newName = name + String.format(" (%d/%d)", item.getChildren().size(), item.getValue().getChildEntries().size());
                item.getValue().setName(newName);
            }));

            // An item is kept only if three checks pass. Whitelisted items must be included or the
            // item must not be whitelisted. Suspicious-only must be off or the item must be
            // suspicious. Its name must also pass the search filter. The binding rebuilds the
            // predicate whenever filterEventToggle or scoreChangeToggle changes, so flipping
            // either toggle re-filters the tree.
            ObjectBinding objBinding = Bindings.createObjectBinding(
                    () -> TreeItemPredicate.<ThreatItemTableEntry<?>>create(item -> (includeWhitelistedItems.get() || item.isNotOnWhitelist())
                    && (!suspiciousItemsOnly || item.isSuspicious())
                    && getSearchFilterStatus(item.nameProperty().get())
                    ), new Observable[]{filterEventToggle, scoreChangeToggle});

            // Relies on the root installed by the tree helper being a SortableTreeItem; any other
            // root type fails this cast.
            SortableTreeItem<ThreatItemTableEntry<?>> root = (SortableTreeItem<ThreatItemTableEntry<?>>) networkShareTreeTableView.getRoot();
            root.predicateProperty().bind(objBinding);

            // Passing o2 before o1 reverses the score-decorated comparator, so sibling rows come
            // out in descending order.
            root.setComparator((parent, o1, o2) -> ScoreDecoratedTextComparator.getComparator().compare(o2.nameScorePairProperty().get(),
                    o1.nameScorePairProperty().get()));
        });

    }

    @Override
    public Region getRoot() {
        return containerStackPane;
    }

    @Override
    public TreeTableView<ThreatItemTableEntry<?>> getTreeTableView() {
        return networkShareTreeTableView;
    }

    @Override
    public DataProvider.DataLoadTask getDataLoadTaskId() {
        return DataProvider.DataLoadTask.NETWORK_SHARE;
    }

}
