/*
 * Shows the processes of one collection in a JavaFX panel with two stacked tables: a paged list of
 * process groups, and a paged list of process instances for one opened group or for an ungrouped
 * query. Each fetch reads the side-pane filters into a ProcessQueryConstraints object and runs a
 * TableUpdateServiceGeneric, whose supplier queries SessionItemsManager and sends button and label
 * changes through FXUtils.executeOnFxThread. Offsets and total counts are kept in atomics that the
 * paging handlers and the fetch suppliers share, and a total of -1 means the count must be queried
 * again. Event-bus handlers only set the needsRefresh flag, and load or the back button later acts
 * on it. The constructor loads the FXML with this object as controller, which calls initialize and
 * sets up both tables, the filters and the process tree tab.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.api.services.model.ResultWrapper;
import com.dorrolia.df.cybertriage.core.Constants;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.event.session.SessionProcessingComplete;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.model.ProcessQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessGroup;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.data.ProcessInstanceItems;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.telemetry.HostActivityTelemetry;
import com.dorrolia.df.cybertriage.ui.cells.EventTimeFormatCell;
import com.dorrolia.df.cybertriage.ui.cells.EventTimeFromLongFormatCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextCell;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.ui.views.ContentDataLoader;
import com.dorrolia.df.cybertriage.ui.views.ProcessesPopOverView;
import com.dorrolia.df.cybertriage.ui.views.SessionReview;
import com.dorrolia.df.cybertriage.ui.widgets.context.AvailableContextMenu;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextMenuGenerator;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextRowUtil;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextTableRowFactory;
import com.dorrolia.df.cybertriage.utils.TableUpdateServiceGeneric;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.dorrolia.fx.event.DataLoadTaskStatusEvent;
import com.dorrolia.fx.event.ExportTableEvent;
import com.dorrolia.fx.event.FilterEvent;
import com.dorrolia.fx.event.GroupItemScoreChangeEvent;
import com.dorrolia.fx.event.WrappedRelayEvent;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;
import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PopOver;
import org.sleuthkit.datamodel.Score;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessTable extends ContentDataLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessTable.class.getName());
    @FXML
    private Button backToGroupsButton;
    @FXML
    private AnchorPane containerAnchorPane;
    @FXML
    private Label disclaimerMessageLabel;
    @FXML
    private FlowPane disclaimerPane;
    @FXML
    private Hyperlink dismiss;
    @FXML
    private Button dtlDownloadCSVButton;
    @FXML
    private Button dtlNextBtn;
    @FXML
    private Label dtlPageDetailsLbl;
    @FXML
    private Button dtlPreviousBtn;
    @FXML
    private TextField dtlSearchField;
    @FXML
    private StackPane dtlSearchIcon;
    @FXML
    private HBox dtlSearchTopElement;
    /**
     * Shows a FilteredList over processInstanceData, so its search box narrows only the rows of
     * the page already fetched.
     */
    @FXML
    private TableView<ThreatItemTableEntry<CTProcessInstance>> dtlTableView;
    @FXML
    private TableColumn<ThreatItemTableEntry<CTProcessInstance>, String> dtlTblArgsCol;
    @FXML
    private TableColumn<ThreatItemTableEntry<CTProcessInstance>, ZonedDateTime> dtlTblDateCol;
    @FXML
    private TableColumn<ThreatItemTableEntry<CTProcessInstance>, Pair<String, CTScore>> dtlTblNameCol;
    @FXML
    private TableColumn<ThreatItemTableEntry<CTProcessInstance>, String> dtlTblParentProcessCol;
    @FXML
    private TableColumn<ThreatItemTableEntry<CTProcessInstance>, String> dtlTblUserCol;
    @FXML
    private Label dtlTitleLabel;
    @FXML
    private HBox groupByHbox;
    @FXML
    private ComboBox<GroupByOption> groupbyCombo;
    @FXML
    private VBox groupedDataView;
    /**
     * Shows a FilteredList over processGroupData; each row is a CTProcessGroup that carries its
     * own drill-down constraints.
     */
    @FXML
    private TableView<CTProcessGroup> groupedTableView;
    @FXML
    private Button grpDownloadCSVButton;
    @FXML
    private Button grpNextBtn;
    @FXML
    private Label grpPageDetailsLbl;
    @FXML
    private Button grpPreviousBtn;
    @FXML
    private TextField grpSearchField;
    @FXML
    private StackPane grpSearchIcon;
    @FXML
    private HBox grpSearchTopElement;
    @FXML
    private TableColumn<CTProcessGroup, Optional<String>> grpTblArgsCol;
    @FXML
    private TableColumn<CTProcessGroup, Long> grpTblEarliestExecCol;
    @FXML
    private TableColumn<CTProcessGroup, Long> grpTblExecCountCol;
    @FXML
    private TableColumn<CTProcessGroup, Long> grpTblLatestCol;
    @FXML
    private TableColumn<CTProcessGroup, Pair<String, CTScore>> grpTblNameCol;
    @FXML
    private TableColumn<CTProcessGroup, String> grpTblUserCol;
    @FXML
    private Label grpTitleLabel;
    @FXML
    private CheckBox hideGoodItemsCB;
    @FXML
    private HBox hideGoodItemsHbox;
    @FXML
    private HBox hideItemsStdLocHbox;
    @FXML
    private CheckBox hideItemsTrustedVendorCB;
    @FXML
    private CheckBox hideStdLocItemsCB;
    @FXML
    private HBox hideTrustedVendorsHbox;
    @FXML
    private ScrollPane logonDetailsScrollPane;
    @FXML
    private HBox orderByHbox;
    /**
     * Its selected option decides the ORDER BY list sent with every group, instance and count
     * query.
     */
    @FXML
    private ComboBox<OrderByOption> orderbyCombo;
    @FXML
    private Button resetActionButton;
    @FXML
    private StackPane resultsContainerStackPane;
    /**
     * Its option's day count goes into the query only when the bad-and-suspicious mode is off; a
     * count of exactly 1 also limits results to live-snapshot observations.
     */
    @FXML
    private ComboBox<DateFilterOption> runDateCombo;
    @FXML
    private HBox runDateHbox;
    @FXML
    private Button searchActionButton;
    @FXML
    private ScrollPane searchControlContainer;
    @FXML
    private HBox searchControlsHbox;
    /**
     * Bound in both directions to showSuspiciousAndBadItems, so checking it or calling setDefaults
     * updates the property that switches the query mode.
     */
    @FXML
    private CheckBox showBadAndSuspiciousItemsCheckbox;
    @FXML
    private ImageView helpImageView;
    @FXML
    private HBox showBadSuspHbox;
    @FXML
    private VBox ungroupedDataView;
    @FXML
    private TabPane tabPane;
    @FXML
    private Tab processesTab;
    /**
     * Kept disabled until load finds cached processes for the collection.
     */
    @FXML
    private Tab visualTreeTab;



    private SimpleBooleanProperty showGroupedView = new SimpleBooleanProperty(true);
    /**
     * Bound to the visibility of the back-to-groups button, which is shown only after a group has
     * been opened.
     */
    private SimpleBooleanProperty showBackToGroups = new SimpleBooleanProperty(false);
    /**
     * A listener slides the search pane in when this becomes true and out when it becomes false.
     */
    private SimpleBooleanProperty showSearchArea = new SimpleBooleanProperty(true);
    /**
     * Passed to every group-table update service, so all group fetches share one counter, while
     * each instance fetch gets a fresh AtomicInteger.
     */
    private final AtomicInteger grpTblUpdateSvcCnter = new AtomicInteger(0);
    /**
     * Raw rows of the current group page; the table sees them through a search filter, but the
     * group CSV export reads this unfiltered list.
     */
    private ObservableList<CTProcessGroup> processGroupData = FXCollections.observableArrayList();

    /**
     * Raw rows of the current instance page; the instance CSV export also reads this list rather
     * than the filtered view.
     */
    private ObservableList<ThreatItemTableEntry<CTProcessInstance>> processInstanceData = FXCollections.observableArrayList();

    /**
     * Group last opened by double-click or name-cell click; the instance paging handlers fetch
     * with it, and null asks for an ungrouped query.
     */
    private CTProcessGroup currentGroupSelection = null;
    /**
     * When true, getProcessQueryConstraints asks only for notable and likely-notable items and
     * skips grouping and the run-date and hide filters, whose controls are then disabled.
     */
    private SimpleBooleanProperty showSuspiciousAndBadItems = new SimpleBooleanProperty(false);
    /**
     * Starts true and only the dismiss link sets it false, after which group fetches stop showing
     * the default disclaimer.
     */
    private AtomicBoolean displayDisclaimer = new AtomicBoolean(true);
    /**
     * Starts true so the first load queries; event handlers set it, and load and the
     * back-to-groups refetch clear it.
     */
    private final AtomicBoolean needsRefresh = new AtomicBoolean(true);
    /**
     * Collection id whose search boxes were last cleared; load clears the text filters only when
     * the collection id differs from this.
     */
    private long lastLoadedSession = 0;
    /**
     * X position animated by slideMenuPane; a listener re-anchors the search pane and results pane
     * on every change.
     */
    private DoubleProperty searchControlContainerLocation = new SimpleDoubleProperty(this, "searchControlContainerLocation");

    /**
     * Runs once FXML injection is done; the init methods attach factories, items and handlers
     * before setDefaults selects values in the combos.
     */
    @FXML
    void initialize() {
        assert backToGroupsButton != null : "fx:id=\"backToGroupsButton\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert containerAnchorPane != null : "fx:id=\"containerAnchorPane\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert disclaimerMessageLabel != null : "fx:id=\"disclaimerMessageLabel\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert disclaimerPane != null : "fx:id=\"disclaimerPane\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert dismiss != null : "fx:id=\"dismiss\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert dtlDownloadCSVButton != null : "fx:id=\"dtlDownloadCSVButton\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert dtlNextBtn != null : "fx:id=\"dtlNextBtn\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert dtlPageDetailsLbl != null : "fx:id=\"dtlPageDetailsLbl\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert dtlPreviousBtn != null : "fx:id=\"dtlPreviousBtn\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert dtlSearchField != null : "fx:id=\"dtlSearchField\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert dtlSearchIcon != null : "fx:id=\"dtlSearchIcon\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert dtlSearchTopElement != null : "fx:id=\"dtlSearchTopElement\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert dtlTableView != null : "fx:id=\"dtlTableView\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert dtlTblArgsCol != null : "fx:id=\"dtlTblArgsCol\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert dtlTblDateCol != null : "fx:id=\"dtlTblDateCol\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert dtlTblNameCol != null : "fx:id=\"dtlTblNameCol\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert dtlTblParentProcessCol != null : "fx:id=\"dtlTblParentProcessCol\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert dtlTblUserCol != null : "fx:id=\"dtlTblUserCol\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert dtlTitleLabel != null : "fx:id=\"dtlTitleLabel\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert groupByHbox != null : "fx:id=\"groupByHbox\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert groupbyCombo != null : "fx:id=\"groupbyCombo\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert groupedDataView != null : "fx:id=\"groupedDataView\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert groupedTableView != null : "fx:id=\"groupedTableView\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert grpDownloadCSVButton != null : "fx:id=\"grpDownloadCSVButton\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert grpNextBtn != null : "fx:id=\"grpNextBtn\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert grpPageDetailsLbl != null : "fx:id=\"grpPageDetailsLbl\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert grpPreviousBtn != null : "fx:id=\"grpPreviousBtn\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert grpSearchField != null : "fx:id=\"grpSearchField\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert grpSearchIcon != null : "fx:id=\"grpSearchIcon\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert grpSearchTopElement != null : "fx:id=\"grpSearchTopElement\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert grpTblArgsCol != null : "fx:id=\"grpTblArgsCol\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert grpTblEarliestExecCol != null : "fx:id=\"grpTblEarliestExecCol\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert grpTblExecCountCol != null : "fx:id=\"grpTblExecCountCol\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert grpTblLatestCol != null : "fx:id=\"grpTblLatestCol\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert grpTblNameCol != null : "fx:id=\"grpTblNameCol\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert grpTblUserCol != null : "fx:id=\"grpTblUserCol\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert grpTitleLabel != null : "fx:id=\"grpTitleLabel\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert hideGoodItemsCB != null : "fx:id=\"hideGoodItemsCB\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert hideGoodItemsHbox != null : "fx:id=\"hideGoodItemsHbox\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert hideItemsStdLocHbox != null : "fx:id=\"hideItemsStdLocHbox\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert hideItemsTrustedVendorCB != null : "fx:id=\"hideItemsTrustedVendorCB\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert hideStdLocItemsCB != null : "fx:id=\"hideStdLocItemsCB\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert hideTrustedVendorsHbox != null : "fx:id=\"hideTrustedVendorsHbox\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert logonDetailsScrollPane != null : "fx:id=\"logonDetailsScrollPane\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert orderByHbox != null : "fx:id=\"orderByHbox\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert orderbyCombo != null : "fx:id=\"orderbyCombo\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert resetActionButton != null : "fx:id=\"resetActionButton\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert resultsContainerStackPane != null : "fx:id=\"resultsContainerStackPane\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert runDateCombo != null : "fx:id=\"runDateCombo\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert runDateHbox != null : "fx:id=\"runDateHbox\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert searchActionButton != null : "fx:id=\"searchActionButton\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert searchControlContainer != null : "fx:id=\"searchControlContainer\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert searchControlsHbox != null : "fx:id=\"searchControlsHbox\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert showBadAndSuspiciousItemsCheckbox != null : "fx:id=\"showOnlySuspiciousItemsCheckbox\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert helpImageView != null : "fx:id=\"helpImageView\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert showBadSuspHbox != null : "fx:id=\"showSuspOnlyHbox\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert ungroupedDataView != null : "fx:id=\"ungroupedDataView\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert tabPane != null : "fx:id=\"tabPane\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert processesTab != null : "fx:id=\"processesTab\" was not injected: check your FXML file 'ProcessTable.fxml'.";
        assert visualTreeTab != null : "fx:id=\"visualTreeTab\" was not injected: check your FXML file 'ProcessTable.fxml'.";

        // Records a panel visit in telemetry each time the user switches tabs, using the new tab's
        // text.
        tabPane.getSelectionModel().selectedItemProperty().addListener((observable, oldTab, newTab) -> addPanelVisitedTelemetry());

        initGroupView();
        initDetailsView();
        initFiltersAndControls();
        setDefaults();
        // Sends an empty selection for the instance table so listeners start with nothing
        // selected.
        dispatchSelectionEvent(null, dtlTableView);
        // Set up visual tree.
        initVisualTreeTab();
    }

    // state that needs to(can) be set at start or after processing new collection
    private void setDefaults() {
        // Puts the group view in front with the search pane shown and the back button hidden.
        showGroupedView.set(true);
        showBackToGroups.set(false);
        showSearchArea.set(true);

        // Clears both data lists, so the tables stay empty until a search or load fetches again.
        processGroupData.clear();
        processInstanceData.clear();

        // Default query is every run date, grouped by exe and arguments, newest execution first,
        // with bad-only mode off.
        runDateCombo.getSelectionModel().select(DateFilterOption.ALL_DAYS);
        groupbyCombo.getSelectionModel().select(GroupByOption.EXE_ARG);
        orderbyCombo.getSelectionModel().select(OrderByOption.LAST_EXEC_TIME_DESC);
        showBadAndSuspiciousItemsCheckbox.setSelected(false);

        // By default items signed by a trusted vendor and items with a good score are hidden, and
        // standard-location items are shown.
        hideItemsTrustedVendorCB.setSelected(true);
        hideGoodItemsCB.setSelected(true);
        hideStdLocItemsCB.setSelected(false);

        grpTitleLabel.setText("Process Group");
        dtlTitleLabel.setText("All Processes");

        grpPageDetailsLbl.setText("");
        dtlPageDetailsLbl.setText("");
        // Back to the first page; a total of -1 marks the count as unknown, so the next fetch
        // queries it.
        grpOffset.set(0);
        dtlOffset.set(0);
        grpTotalCount.set(-1);
        dtlTotalCount.set(-1);

        // Paging buttons stay disabled until a fetch finds an earlier page or more rows beyond the
        // current one.
        grpNextBtn.setDisable(true);
        dtlNextBtn.setDisable(true);
        grpPreviousBtn.setDisable(true);
        dtlPreviousBtn.setDisable(true);

        groupedDataView.toFront();
    }

    /**
     * PropertyValueFactory looks up each named property on CTProcessGroup by reflection, so
     * renaming a getter there breaks the column without any compile error.
     */
    private void initGroupView() {
        grpTblNameCol.setCellValueFactory(new PropertyValueFactory<>("nameScorePair"));
        grpTblNameCol.setCellFactory(new GroupScoreCellFactory<>());

        grpTblArgsCol.setCellValueFactory(new PropertyValueFactory<>("arguments"));
        // Arguments cell shows the text of a non-empty Optional; an absent value and an empty
        // string both show as blank.
        grpTblArgsCol.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Optional<String> item, final boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so an empty or null item must clear text,
                // graphic and tooltip left from an earlier row.
                if (!empty && null != item) {
                    if (!(item.orElse("").isEmpty())) {
                        setText(item.get());
                    } else {
                        setText(null);
                    }
                } else {
                    setText(null);
                    setGraphic(null);
                    setTooltip(null);
                }
            }
        });
        grpTblUserCol.setCellValueFactory(new PropertyValueFactory<>("userInfo"));
        grpTblExecCountCol.setCellValueFactory(new PropertyValueFactory<>("numberOfProcessInstances"));
        grpTblEarliestExecCol.setCellValueFactory(new PropertyValueFactory<>("earliestExecution"));
        // Earliest and latest execution times are held as Long values and are turned into display
        // text by EventTimeFromLongFormatCell.
        grpTblEarliestExecCol.setCellFactory(new EventTimeFromLongFormatCell<CTProcessGroup>()::forTable);
        grpTblLatestCol.setCellValueFactory(new PropertyValueFactory<>("latestExecution"));
        grpTblLatestCol.setCellFactory(new EventTimeFromLongFormatCell<CTProcessGroup>()::forTable);
        // only need to support single selection
        groupedTableView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        // Send selection event on selection change
        groupedTableView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<CTProcessGroup>) change -> {
            // Copies the selection while dropping nulls; an empty result is sent as a null
            // selection, not an empty list.
            List<ThreatItem> itemList = new ArrayList<>();
            groupedTableView.getSelectionModel().getSelectedItems().forEach((selected) -> {
                if (selected != null) {
                    itemList.add(selected);
                }
            });
            if (!itemList.isEmpty()) {
                dispatchSelectionEvent(itemList, groupedTableView);
            } else {
                dispatchSelectionEvent(null, groupedTableView);
            }
        });
        groupedTableView.setRowFactory(
                tableView -> {
                    // A primary double-click on a row with data opens that group in the instance
                    // view.
                    TableRow<CTProcessGroup> row = new TableRow<>();
                    row.setOnMouseClicked(mouseEvent -> {
                        if (!row.isEmpty()
                                && mouseEvent.getButton() == MouseButton.PRIMARY
                                && mouseEvent.getClickCount() == 2) {
                            handleGroupedItemOpenEvent(row.getItem());
                        }
                    });
                    row.setOnContextMenuRequested(contextMenuEvent -> {
                        // The context menu is built for the clicked row's group, with an editor
                        // entry chosen from its threat item type.
                        Optional<MenuItem> editorMenuItem = ContextRowUtil.createEditorContextMenuItem(groupedTableView, row.getItem().getThreatItemType());

                        ContextMenu contextMenu = ContextMenuGenerator.generate(row.getItem(), editorMenuItem, new AvailableContextMenu(true, false, false));
                        ContextRowUtil.showContextMenu(contextMenu, contextMenuEvent, row.getScene().getWindow());
                    });
                    return row;
                });
        // Also shown when a page has rows but the search text matches none of them.
        String placeholderTxt = "No Process match your search";
        groupedTableView.setPlaceholder(new Label(placeholderTxt));

        // Handle filter
        FilteredList<CTProcessGroup> filteredData = new FilteredList<>(processGroupData);
        // The predicate is rebuilt on every change of the search text and matches
        // case-insensitively on the normalized exe path or the arguments, with absent arguments
        // taken as "". An empty search string matches every row, and typing "cmd" keeps a group
        // whose path contains "cmd.exe".
        filteredData.predicateProperty().bind(Bindings.createObjectBinding(()
                -> procGroup
                -> StringUtils.containsIgnoreCase(procGroup.getExePathNormalized(), grpSearchField.getText())
                || StringUtils.containsIgnoreCase(procGroup.getArguments().orElse(""), grpSearchField.getText()),
                grpSearchField.textProperty()));
        groupedTableView.setItems(filteredData);

        // Builds the CSV rows in a new Service each time the button is pressed, then hands them to
        // the inherited export runner.
        grpDownloadCSVButton.setOnAction((ActionEvent event) -> {
            Service<List<Map<String, String>>> showExportService = new Service<List<Map<String, String>>>() {
                @Override
                protected Task<List<Map<String, String>>> createTask() {
                    return new Task<List<Map<String, String>>>() {
                        @Override
                        protected List<Map<String, String>> call() throws Exception {
                            List<Map<String, String>> csvData = new ArrayList<>();
                            for (CTProcessGroup grp : processGroupData) {
                                // Map.of rejects null values, so every column goes through
                                // defaultString and a missing value becomes "".
                                Map<String, String> columnsWithHeaders
                                        = Map.of("Name", StringUtils.defaultString(grp.getExePathNormalized()),
                                                "Threat Level", StringUtils.defaultString(grp.getScore().getDescription()),
                                                "Arguments", StringUtils.defaultString(grp.getArguments().orElse("")),
                                                "User", StringUtils.defaultString(grp.getUserInfo()),
                                                "Earliest Execution", StringUtils.defaultString(TimestampUtil.formatForDisplay(grp.getEarliestExecution())),
                                                "Latest Execution", StringUtils.defaultString(TimestampUtil.formatForDisplay(grp.getLatestExecution()))
                                        );

                                csvData.add(columnsWithHeaders);

                            }
                            return csvData;
                        }
                    };
                }
            };
            runExportTableService(showExportService, new ExportTableEvent(this, event));
        });
    }

    /// ============================================================================
    // Pagination controls
    private final long dtlLimit = 500L;
    private final AtomicLong dtlOffset = new AtomicLong(0L);
    private final AtomicLong dtlTotalCount = new AtomicLong(-1L);

    /**
     * Steps back one page only when the offset is above zero, for example 1,000 to 500; at offset
     * 0 it refetches the first page.
     */
    private final EventHandler<ActionEvent> dtlPageBackward = (ActionEvent event) -> {
        long currentValue = dtlOffset.get();
        if (currentValue > 0L) {
            dtlOffset.getAndAdd(-dtlLimit);
        }
        fetchProcessInstances(currentGroupSelection);
    };

    /**
     * Moves forward with no upper check; the Next button is enabled only when the last fetch
     * showed more rows after the page.
     */
    private final EventHandler<ActionEvent> dtlPageForward = (ActionEvent event) -> {
        dtlOffset.addAndGet(dtlLimit);
        fetchProcessInstances(currentGroupSelection);
    };

    /**
     * Group paging uses the same 500-row page size and -1 "not counted" convention as the instance
     * table.
     */
    private final long grpLimit = 500L;
    private final AtomicLong grpOffset = new AtomicLong(0L);
    private final AtomicLong grpTotalCount = new AtomicLong(-1L);
    /**
     * From offset 500 this goes back to 0; a click at offset 0 reloads the first page.
     */
    private final EventHandler<ActionEvent> grpPageBackward = (ActionEvent event) -> {
        long currentValue = grpOffset.get();
        if (currentValue > 0L) {
            grpOffset.getAndAdd(-dtlLimit);
        }
        fetchProcessGroupData();
    };

    /**
     * Advances by one 500-row page; Next is enabled only while rows remain after the current page.
     */
    private final EventHandler<ActionEvent> grpPageForward = (ActionEvent event) -> {
        grpOffset.addAndGet(dtlLimit);
        fetchProcessGroupData();
    };
    /// ==========================================================================
    private void handleGroupedItemOpenEvent(CTProcessGroup currentGroupSelection) {
        this.currentGroupSelection = currentGroupSelection;
        if (null == currentGroupSelection) {
            return;
        }
        showGroupedView.set(false);
        showBackToGroups.set(true);
        showSearchArea.set(false);
        ungroupedDataView.toFront();
        dtlOffset.set(0);
        dtlTotalCount.set(-1);
        fetchProcessInstances(currentGroupSelection);
    }

    /**
     * Instance columns read JavaFX properties from each table entry directly, so cells update when
     * those properties change.
     */
    private void initDetailsView() {
        dtlTblNameCol.setCellValueFactory((TableColumn.CellDataFeatures<ThreatItemTableEntry<CTProcessInstance>, Pair<String, CTScore>> cellData)
                -> cellData.getValue().pathScorePairProperty());

        dtlTblNameCol.setCellFactory(new ScoreDecoratedTextCell<ThreatItemTableEntry<CTProcessInstance>>()::forTable);

        dtlTblArgsCol.setCellValueFactory((TableColumn.CellDataFeatures<ThreatItemTableEntry<CTProcessInstance>, String> cellData)
                -> cellData.getValue().argumentsProperty());
        dtlTblUserCol.setCellValueFactory((TableColumn.CellDataFeatures<ThreatItemTableEntry<CTProcessInstance>, String> cellData)
                -> cellData.getValue().userProperty());
        dtlTblDateCol.setCellValueFactory((TableColumn.CellDataFeatures<ThreatItemTableEntry<CTProcessInstance>, ZonedDateTime> cellData)
                -> cellData.getValue().timeStampProperty());
        dtlTblDateCol.setCellFactory(new EventTimeFormatCell<ThreatItemTableEntry<CTProcessInstance>>()::forTable);
        dtlTblParentProcessCol.setCellValueFactory((TableColumn.CellDataFeatures<ThreatItemTableEntry<CTProcessInstance>, String> cellData)
                -> cellData.getValue().parentProcessNameProperty());
        // Hands instance-table selection changes to the inherited dispatcher; the group table does
        // this with its own listener.
        registerItemSelectionEventDispatch(dtlTableView);
        // Each instance row gets a context menu through ContextTableRowFactory.
        dtlTableView.setRowFactory(tableView -> new ContextTableRowFactory<>(new AvailableContextMenu(true, true, true)));
        dtlTableView.setPlaceholder(new Label("No Process match your search"));

        FilteredList<ThreatItemTableEntry<CTProcessInstance>> filteredData = new FilteredList<>(processInstanceData);

        // Filters instance rows by name or arguments, ignoring case; an empty search box keeps
        // every row of the page.
        filteredData.predicateProperty().bind(Bindings.createObjectBinding(()
                -> (ThreatItemTableEntry<CTProcessInstance> procInst)
                -> StringUtils.containsIgnoreCase(procInst.getName(), dtlSearchField.getText())
                || StringUtils.containsIgnoreCase(procInst.argumentsProperty().get(), dtlSearchField.getText()),
                dtlSearchField.textProperty()));
        dtlTableView.setItems(filteredData);

        // Export of the current instance page, built off the action thread by a Service.
        dtlDownloadCSVButton.setOnAction((ActionEvent event) -> {
            Service<List<Map<String, String>>> showExportService = new Service<List<Map<String, String>>>() {
                @Override
                protected Task<List<Map<String, String>>> createTask() {
                    return new Task<List<Map<String, String>>>() {
                        @Override
                        protected List<Map<String, String>> call() throws Exception {
                            List<Map<String, String>> csvData = new ArrayList<>();
                            for (ThreatItemTableEntry<?> tableEntry : processInstanceData) {
                                ThreatItem threat = tableEntry.getBackingThreatItem();
                                // Each row's columns are the keys of its threat item details, each
                                // mapped to its resolved string, so rows for different items may
                                // carry different column sets.
                                Map<String, String> columnsWithHeaders = threat.getThreatItemDetails()
                                        .entrySet()
                                        .stream()
                                        .collect(Collectors.toMap(
                                                e -> (e.getKey()),
                                                e -> (e.getValue().getResolvedStringValue())
                                        ));
                                csvData.add(columnsWithHeaders);
                            }

                            return csvData;
                        }
                    };
                }
            };
            runExportTableService(showExportService, new ExportTableEvent(this, event));

        });
    }

    /**
     * Builds one of three queries: a drill-down that matches one group's exe (plus arguments and
     * user as the grouping needs), a notable-items query, or a grouped listing. The date and hide
     * filters are added only outside notable mode, and null offset or limit leaves those fields
     * unset, as the count queries need.
     */
    private ProcessQueryConstraints.JSONParamAdaptor getProcessQueryConstraints(CTProcessGroup group, Long offset, Long limit) {
        ProcessQueryConstraints constraints = new ProcessQueryConstraints();

        GroupByOption grpOpt = groupbyCombo.getValue();

        if (group != null) {
            switch (grpOpt) {
                case EXE:
                    constraints.setPathNormalized(group.getExePathNormalized());
                    break;
                case EXE_ARG:
                    constraints.setPathNormalized(group.getExePathNormalized());
                    // An empty Optional becomes null here, so the query gets no arguments value.
                    constraints.setArguments(group.getArguments().orElse(null));
                    break;
                case EXE_ARG_USR:
                    constraints.setPathNormalized(group.getExePathNormalized());
                    constraints.setArguments(group.getArguments().orElse(null));
                    // A group without a positive OS account id is matched with the no-account
                    // constant from Constants instead of its own id.
                    if (group.getOsAccountId() != null && group.getOsAccountId() > 0) {
                        constraints.setOsAccountObjectId(group.getOsAccountId());
                    } else {
                        constraints.setOsAccountObjectId(Constants.NULL_OS_ACCOUNT_ID_CONSTRAINT_MAGIC_NO);
                    }
                    break;
            }
        } else if (showSuspiciousAndBadItems.get()) {
            // Notable mode asks for the two significance names NOTABLE and LIKELY_NOTABLE and
            // never sets group-by options, so its results are instances, not groups.
            constraints.setSuspiciousItemsOnly(true);
            constraints.setSignificance(List.of(Score.Significance.NOTABLE.getName(), Score.Significance.LIKELY_NOTABLE.getName()));

        } else {
            // NO_GROUPING adds an empty list here.
            constraints.setGroupByOptions(grpOpt.getOptions());
        }
        if (!showSuspiciousAndBadItems.get()) {
            constraints.setDaysFilter(runDateCombo.getValue().getDays());
            // A one-day filter also includes only live-snapshot observations.
            if (runDateCombo.getValue().getDays() == 1) {
                constraints.setObservationType(CTProcessConfig.ObservationType.LIVE_SNAPSHOT);
                constraints.setObservationTypeFilterSetting(ProcessQueryConstraints.FilterSetting.INCLUDE);
            }
            constraints.setHideItemsGoodScore(hideGoodItemsCB.isSelected());
            constraints.setHideItemsSignedTrustedVendor(hideItemsTrustedVendorCB.isSelected());
            constraints.setHideItemsStandardLocation(hideStdLocItemsCB.isSelected());
        }
        // Order by applies in all three modes, notable mode included.
        constraints.setOrderByOptions(orderbyCombo.getValue().getOptions());
        if (offset != null) {
            constraints.setOffset(offset);
        }
        if (limit != null) {
            constraints.setLimit(limit);
        }

        // The adaptor wraps the constraints for the query call; getConstraints returns the wrapped
        // object, which the group fetch stores on each group.
        return new ProcessQueryConstraints.JSONParamAdaptor(constraints);
    }

    // Busy indication is shown by disabling the paging buttons and updating the page label, e.g. 1,234 - 3,234 of 3,324
    private void fetchProcessGroupData() {

        // A new service is made per fetch; its supplier clears the page label and disables paging,
        // search and reset, queries, then posts the new label and button states and returns the
        // rows.
        Service<Void> groupTablePaintService = new TableUpdateServiceGeneric<>(groupedTableView, processGroupData, grpTblUpdateSvcCnter, new Supplier<List<CTProcessGroup>>() {
            @Override
            public List<CTProcessGroup> get() {
                FXUtils.executeOnFxThread(() -> {
                    grpPageDetailsLbl.setText("");
                    grpPreviousBtn.setDisable(true);
                    grpNextBtn.setDisable(true);
                    searchActionButton.setDisable(true);
                    resetActionButton.setDisable(true);
                });
                // The count is queried only while the total is -1, which is once per search;
                // paging reuses it, and a failed count leaves it at -1.
                if (grpTotalCount.get() < 0) {
                    try {
                        ResultWrapper<Integer> totalCount = SessionItemsManager.getInstance().getProcessCount(getCollection().getCollectionId(), getProcessQueryConstraints(null, null, null));
                        if (totalCount.getData() != null) {
                            grpTotalCount.set(totalCount.getData());
                        }
                    } catch (AppException ex) {
                        LOGGER.error("Error looking up logon session count", ex);
                    }
                }

                // Offset captured once so the label and button checks below all use the same
                // value.
                Long offset = grpOffset.get();
                List<CTProcessGroup> groupItems = Collections.emptyList();
                try {
                    groupItems = SessionItemsManager.getInstance().getProcessGroup(getCollection().getCollectionId(),
                            getProcessQueryConstraints(null, grpOffset.get(), grpLimit));
                    // Each group gets drill-down constraints for page one and the current
                    // grouping, so opening it later does not depend on how the combos have changed
                    // since.
                    for (CTProcessGroup groupItem : groupItems) {
                        // set child group constraint so when we drill down we don't have to generate them.
                        groupItem.setQueryConstraints(getProcessQueryConstraints(groupItem, 0L, grpLimit).getConstraints());
                        groupItem.setGroupByOption(groupbyCombo.getValue());
                    }
                } catch (AppException ex) {
                    LOGGER.error("Error looking up Process group data", ex);
                }
                LOGGER.debug("ProcessGroup Table view setting {} items", groupItems.size());

                // Example: offset 500, 500 rows fetched, total 1,234 gives "501 - 1,000 of 1,234"
                // and enables Next; the next page returns 234 rows, totalFetched becomes 1,234,
                // and Next stays disabled.
                int fetched = groupItems.size();
                long totalFetched = offset + (Math.min(grpLimit, fetched));
                long totalCount = grpTotalCount.get();
                FXUtils.executeOnFxThread(() -> {
                    // An empty result leaves the page label blank.
                    if (fetched > 0) {
                        grpPageDetailsLbl.setText(String.format("%,d - %,d of %,d",
                                offset + 1, totalFetched, totalCount));
                    }
                    // If the count failed and the total is still -1 this test fails, so Next stays
                    // disabled.
                    if (totalFetched < totalCount) {
                        grpNextBtn.setDisable(false);
                    }
                    if (offset > 0) {
                        grpPreviousBtn.setDisable(false);
                    }
                    searchActionButton.setDisable(false);
                    resetActionButton.setDisable(false);
                });

                if (displayDisclaimer.get()) {
                    displayDisclaimerTextDefault();
                }

                return groupItems;

            }
        });
        // Clears the old page at once, then sets the title and columns from the current combos
        // before the service starts.
        processGroupData.clear();
        setGroupTitleText();
        adjustGroupTableColumnVisibility();
        groupTablePaintService.start();
    }

    /**
     * Joins the active filter names into a phrase that starts with a space: one gives " Filtered
     * by Good Score", three give " Filtered by Good Score, Trusted vendor signature and Standard
     * location", and none give "".
     */
    private String getFilterByText() {
        List<String> flts = new ArrayList<>();

        // A day count above zero counts as a run-date filter here; the bad-only checkbox is not
        // listed.
        if (runDateCombo.getValue().getDays() > 0) {
            flts.add("Run Date");
        }
        if (hideGoodItemsCB.isSelected()) {
            flts.add("Good Score");
        }
        if (hideItemsTrustedVendorCB.isSelected()) {
            flts.add("Trusted vendor signature");
        }
        if (hideStdLocItemsCB.isSelected()) {
            flts.add("Standard location");
        }
        String fltrBy = "";
        if (!flts.isEmpty()) {

            if (flts.size() == 1) {
                fltrBy += flts.get(0);
            } else {
                // Takes the last name off so it can be joined with "and" instead of a comma.
                String lst = flts.remove(flts.size() - 1);
                fltrBy += flts.stream().collect(Collectors.joining(", "));
                fltrBy += " and " + lst;
            }
        }
        return fltrBy.isEmpty() ? "" : " Filtered by " + fltrBy;
    }

    /**
     * Example with only the good-score box checked and no day count: "Processes Grouped by Exe &
     * Arguments. Filtered by Good Score".
     */
    private void setGroupTitleText() {
        grpTitleLabel.setText("Processes");
        String grpByTxt = "Processes Grouped by %s.".formatted(groupbyCombo.getValue().toString());
        String lblTxt = grpByTxt + getFilterByText();
        grpTitleLabel.setText(lblTxt);
    }

    /**
     * Shows the name column plus only the columns the grouping uses; NO_GROUPING has no case, so
     * the columns keep their last setting.
     */
    private void adjustGroupTableColumnVisibility() {
        GroupByOption grpOpt = groupbyCombo.getValue();
        switch (grpOpt) {
            case EXE:
                grpTblNameCol.setVisible(true);
                grpTblArgsCol.setVisible(false);
                grpTblUserCol.setVisible(false);
                break;
            case EXE_ARG:
                grpTblNameCol.setVisible(true);
                grpTblArgsCol.setVisible(true);
                grpTblUserCol.setVisible(false);
                break;
            case EXE_ARG_USR:
                grpTblNameCol.setVisible(true);
                grpTblArgsCol.setVisible(true);
                grpTblUserCol.setVisible(true);
                break;
        }
    }

    /**
     * Same service pattern as the group fetch, but the back button is disabled instead of search
     * and reset.
     */
    private void fetchProcessInstances(CTProcessGroup group) {
        Service<Void> processInstancesTablePaintService = new TableUpdateServiceGeneric<>(dtlTableView, processInstanceData, new AtomicInteger(0), new Supplier<List<ThreatItemTableEntry<CTProcessInstance>>>() {
            @Override
            public List<ThreatItemTableEntry<CTProcessInstance>> get() {

                FXUtils.executeOnFxThread(() -> {
                    dtlPageDetailsLbl.setText("");
                    dtlPreviousBtn.setDisable(true);
                    dtlNextBtn.setDisable(true);
                    backToGroupsButton.setDisable(true);
                });

                // For a group the total is the group's instance count, so no count query runs;
                // without a group the count is queried with the current controls.
                if (dtlTotalCount.get() < 0) {
                    if (group != null) {
                        dtlTotalCount.set(group.getNumberOfProcessInstances());
                    } else {
                        try {
                            ResultWrapper<Integer> totalCount = SessionItemsManager.getInstance().getProcessCount(getCollection().getCollectionId(), getProcessQueryConstraints(group, null, null));
                            if (totalCount.getData() != null) {
                                dtlTotalCount.set(totalCount.getData());
                            }
                        } catch (AppException ex) {
                            LOGGER.error("Error looking up Process instances count", ex);
                        }
                    }
                }

                Long offset = dtlOffset.get();
                List<CTProcessInstance> processInstances = Collections.emptyList();

                try {

                    ProcessQueryConstraints.JSONParamAdaptor constraints = null;

                    // A clone of the group's stored constraints gets the current offset and the
                    // page size, leaving the group's copy at offset 0 for the next drill-down.
                    if (group != null && group.getQueryConstraints().isPresent()) {
                        // clone and modify queryConstraints needed
                        try {

                            ProcessQueryConstraints _constraints = (ProcessQueryConstraints) (group.getQueryConstraints().get().clone());
                            if (offset != null) {
                                _constraints.setOffset(offset);
                            }
                            _constraints.setLimit(dtlLimit);

                            constraints = new ProcessQueryConstraints.JSONParamAdaptor(_constraints);
                        } catch (CloneNotSupportedException ex) {
                            LOGGER.error("Error cloning ProcessQueryConstraints", ex);
                        }
                    }

                    // Used when there is no group, the group stored no constraints, or cloning
                    // failed; the query is then built from the current controls.
                    if (Objects.isNull(constraints)) {
                        constraints = getProcessQueryConstraints(group, offset, dtlLimit);
                    }

                    processInstances = SessionItemsManager.getInstance().getProcessInstance(getCollection().getCollectionId(), constraints);

                } catch (AppException ex) {
                    LOGGER.error("Error looking up Process Instances data", ex);
                }

                LOGGER.debug("setting {} items to Process instances Table View", processInstances.size());

                int fetched = processInstances.size();
                long totalFetched = offset + (Math.min(dtlLimit, fetched));
                long totalCount = dtlTotalCount.get();

                FXUtils.executeOnFxThread(() -> {
                    if (fetched > 0) {
                        dtlPageDetailsLbl.setText(String.format("%,d - %,d of %,d",
                                offset + 1, totalFetched, totalCount));
                    }
                    if (totalFetched < totalCount) {
                        dtlNextBtn.setDisable(false);
                    }
                    if (offset > 0) {
                        dtlPreviousBtn.setDisable(false);
                    }
                    backToGroupsButton.setDisable(false);
                });

                // The data provider's processor for this panel's task id turns the raw instances
                // into table entries.
                ProcessInstanceItems pi = (ProcessInstanceItems) getDataprovider().getItemProcessor(getDataLoadTaskId());
                return pi.getTableEntries(processInstances);
            }
        });
        // Clears the old page and sets the title before the service starts.
        processInstanceData.clear();
        setProcessInstancesTitle(group);
        processInstancesTablePaintService.start();
    }

    /**
     * Title by mode: notable mode gives a fixed title, NO_GROUPING gives "All Processes. " plus
     * the filter phrase, and otherwise it describes the group, with blank arguments or user shown
     * as "None". Example: "Processes for Exe: c:\tools\a.exe and Arguments: None."
     */
    private void setProcessInstancesTitle(CTProcessGroup config) {
        if (showSuspiciousAndBadItems.get()) {
            dtlTitleLabel.setText("Bad and Suspicious Processes.");
        } else {
            String baseTxt = "";
            if (groupbyCombo.getValue() == GroupByOption.NO_GROUPING) {
                baseTxt = "All Processes. ";
                String lblTxt = baseTxt + getFilterByText();
                dtlTitleLabel.setText(lblTxt);

            } else {
                // The switch reads config, so a group must be passed whenever a grouping option is
                // selected.
                GroupByOption grpOpt = groupbyCombo.getValue();
                switch (grpOpt) {
                    case EXE:
                        baseTxt = "Processes for Exe: %s.".formatted(config.getExePathNormalized());
                        break;
                    case EXE_ARG:
                        baseTxt = "Processes for Exe: %s and Arguments: %s.".formatted(config.getExePathNormalized(),
                                StringUtils.isBlank(config.getArguments().orElse("")) ? "None" : config.getArguments().get());
                        break;
                    case EXE_ARG_USR:
                        baseTxt = "Processes for Exe: %s, Arguments: %s and user: %s.".formatted(config.getExePathNormalized(),
                                StringUtils.isBlank(config.getArguments().orElse("")) ? "None" : config.getArguments().get(),
                                StringUtils.isBlank(config.getUserInfo()) ? "None" : config.getUserInfo());
                        break;

                }
                String lblTxt = baseTxt;
                dtlTitleLabel.setText(lblTxt);

            }
        }
    }

    private void initFiltersAndControls() {
        // Setup Search pane animation
        searchControlContainerLocation.addListener(it -> updateSearchAnchors());
        // The search area is shown or hidden by changing showSearchArea; the animation and
        // re-anchoring follow from the listeners.
        showSearchArea.addListener(it -> animateSearchArea());

        // bind Check box to disable controls
        showBadAndSuspiciousItemsCheckbox.selectedProperty().bindBidirectional(showSuspiciousAndBadItems);

        // setup combo boxes
        runDateCombo.setItems(FXCollections.observableArrayList(DateFilterOption.values()));
        groupbyCombo.setItems(FXCollections.observableArrayList(GroupByOption.values()));
        orderbyCombo.setItems(FXCollections.observableArrayList(OrderByOption.values()));

        // The back button shows the group view again and refetches groups only when the flag is
        // set; otherwise the page already loaded stays.
        backToGroupsButton.visibleProperty().bind(showBackToGroups);
        backToGroupsButton.setOnAction(event -> {
            showGroupedView.set(true);
            groupedDataView.toFront();
            showSearchArea.set(true);
            if (needsRefresh.get()) {
                fetchProcessGroupData();
                needsRefresh.set(false);
            }

            // Clears the instance table's selection for listeners once the user leaves that view.
            dispatchSelectionEvent(null, dtlTableView);

        });

        // Clears both text filters and resets paging. When grouping applies and notable mode is
        // off it fetches groups; otherwise it fetches instances with no group and hides the back
        // button.
        searchActionButton.setOnAction(event -> {
            grpSearchField.clear();
            dtlSearchField.clear();
            if (groupbyCombo.getSelectionModel().getSelectedItem() != GroupByOption.NO_GROUPING && !showSuspiciousAndBadItems.get()) {
                showGroupedView.set(false);
                groupedDataView.toFront();
                grpOffset.set(0);
                grpTotalCount.set(-1);
                fetchProcessGroupData();
            } else {
                showGroupedView.set(false);
                showBackToGroups.set(false);
                ungroupedDataView.toFront();
                dtlOffset.set(0);
                dtlTotalCount.set(-1);
                fetchProcessInstances(null);
            }
        });
        // Reset only restores the defaults and empties the tables; nothing is fetched until the
        // next search.
        resetActionButton.setOnAction(event -> {
            grpSearchField.clear();
            dtlSearchField.clear();
            setDefaults();
        }
        );
        dismiss.setOnAction(
                event -> {
                    displayDisclaimer.set(false);
                    disclaimerPane.setVisible(displayDisclaimer.get());
                });

        // Controls that notable mode leaves out of the query are disabled while that mode is on.
        groupByHbox.disableProperty().bind(showSuspiciousAndBadItems);
        runDateHbox.disableProperty().bind(showSuspiciousAndBadItems);
        hideTrustedVendorsHbox.disableProperty().bind(showSuspiciousAndBadItems);
        hideGoodItemsHbox.disableProperty().bind(showSuspiciousAndBadItems);
        hideItemsStdLocHbox.disableProperty().bind(showSuspiciousAndBadItems);

        // Paging buttons are wired once here; each handler refetches with the shared offset.
        dtlPreviousBtn.setOnAction(dtlPageBackward);
        dtlNextBtn.setOnAction(dtlPageForward);
        grpPreviousBtn.setOnAction(grpPageBackward);
        grpNextBtn.setOnAction(grpPageForward);

    }

    /**
     * Does nothing; data here is fetched by load and the search button.
     */
    @Override
    public Runnable getPaintJob() {
        return () -> {
        };
    }

    @Override
    public Region getRoot() {
        return containerAnchorPane;
    }

    @Override
    public TreeTableView<? extends ThreatItemTableEntry<?>> getTreeTableView() {
        return null;
    }

    @Override
    public TableView getTableView() {
        return null;
    }

    @Override
    public void setFilterSource(Region region) {
    }

    @Override
    protected void handleFilterChangeEvent(FilterEvent<Object> event) {
        super.handleFilterChangeEvent(event);
    }

    /**
     * The same id picks out this panel's DataLoadTaskStatusEvents and the item processor that
     * builds instance entries.
     */
    @Override
    public DataProvider.DataLoadTask getDataLoadTaskId() {
        return DataProvider.DataLoadTask.PROGRAM_RUN_INSTANCE;
    }

    /**
     * Gives an empty list; the two download buttons build their own CSV data.
     */
    @Override
    protected List<Map<String, String>> getCSVformCurretView() {
        List<Map<String, String>> csvData = new ArrayList<>();
        return csvData;
    }

    /**
     * Marks data stale and resets the process tree, which is null until initVisualTreeTab has run.
     */
    private void setNeedsRefresh() {
        needsRefresh.set(true);
        if (Objects.nonNull(processVisualTree)) {
            processVisualTree.reset();
        }
    }

    /**
     * Returns early only when nothing is stale and the same collection is shown. Otherwise it sets
     * the new context, restores defaults, clears the text filters for a new collection, runs a
     * search, and updates the process tree tab; past the early return, session must be non-null.
     */
    @Override
    public void load(Collection session, Incident incident, DataProvider dataProvider) {
        checkThread();
        // Special handling of selection event for this panel.
        dispatchSelectionEvent(getSelectedItems(), getRoot());

        // only reload if we need to or if session changes.
        if (!needsRefresh.get() && getCollection() != null && session != null && Objects.equals(getCollection().getCollectionId(), session.getCollectionId())) {
            return;
        }
        setCollection(session);
        setIncident(incident);
        setDataprovider(dataProvider);
        setDefaults();
        if (!session.getCollectionId().equals(lastLoadedSession)) {
            // clear search state when processing new collection
            grpSearchField.clear();
            dtlSearchField.clear();
            lastLoadedSession = session.getCollectionId();
        }
        // fire runs the search handler at once, which starts the first fetch with the default
        // filters.
        searchActionButton.fire();
        needsRefresh.set(false);
        // visual tree
        if (Objects.nonNull(processVisualTree)) {
            processVisualTree.setCollection(session);
            processVisualTree.reset();
        }
        // Disable visual tree tab if there are no processes for any running users.
        boolean anyRunningProcesses = CachedSessionItems.getProcesses(getCollection().getCollectionId()).isEmpty();
        if (anyRunningProcesses) {
            visualTreeTab.setDisable(true);
        } else {
            visualTreeTab.setDisable(false);
        }

        addPanelVisitedTelemetry();

    }

    /**
     * Uses the selected tab's text as the panel name; nothing is recorded when SessionReview or
     * its telemetry is null.
     */
    private void addPanelVisitedTelemetry(){
        String panelName = tabPane.getSelectionModel().getSelectedItem().getText();

        SessionReview sessionReview = SessionReview.getInstance();
        if (sessionReview != null) {
            HostActivityTelemetry hostActivityTelemetry = sessionReview.getHostActivityTelemetry();
            if (hostActivityTelemetry != null) {
                hostActivityTelemetry.addPanelVisited(panelName);
            }
        }
    }

    /**
     * Only events whose task id matches this panel mark the data stale; nothing is refetched until
     * the next load or back-to-groups action.
     */
    @Override
    @Subscribe
    public void handle(DataLoadTaskStatusEvent event
    ) {
        if (Objects.nonNull(getDataLoadTaskId()) && getDataLoadTaskId() == event.getDataLoadTaskId()) {
            setNeedsRefresh();
        }
    }

    /**
     * A finished session-processing event marks both the tables and the process tree as stale.
     */
    @Subscribe
    public void handle(WrappedRelayEvent event
    ) {
        if (event.getEvent() instanceof SessionProcessingComplete) {
            setNeedsRefresh();
        }
    }

    /**
     * Location 0 puts the search pane fully in view; minus its preferred width moves it fully off
     * the left edge.
     */
    private void animateSearchArea() {
        if (showSearchArea.get()) {
            slideMenuPane(0);
        } else {
            slideMenuPane(-searchControlContainer.prefWidth(-1));
        }
    }

    /**
     * A 200 ms animation on the location property; each frame fires the listener that moves the
     * anchors.
     */
    private void slideMenuPane(double toX) {
        KeyValue keyValue = new KeyValue(searchControlContainerLocation, toX);
        KeyFrame keyFrame = new KeyFrame(Duration.millis(200), keyValue);
        Timeline timeline = new Timeline(keyFrame);
        timeline.play();
    }

    private double getSearchControlContainerLocation() {
        return searchControlContainerLocation.get();
    }

    /**
     * The results pane starts where the search pane ends: with location -250 and a width of 250,
     * its left anchor is 0, so it fills the freed space.
     */
    private void updateSearchAnchors() {
        AnchorPane.setLeftAnchor(searchControlContainer, getSearchControlContainerLocation());
        AnchorPane.setLeftAnchor(resultsContainerStackPane, getSearchControlContainerLocation() + searchControlContainer.getWidth());
    }

    /**
     * Creates a new instance and prepares it for use.
     *
     * @param stage A JavaFX stage.
     */
    public ProcessTable(Stage stage) {
        // Loading the FXML injects fields and calls initialize; an IOException is only logged, so
        // the fields stay null afterwards.
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("ProcessTable.fxml"));
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Error occurred loading fxml file.", exception);
        }
    }

    /**
     * Made in initVisualTreeTab during initialize and reused for every collection.
     */
    private ProcessVisualTree processVisualTree;

    /**
     * The tree pulls its processes from the session cache each time through the supplier, and is
     * repainted each time its tab is selected. The tab starts disabled until load finds cached
     * processes.
     */
    private void initVisualTreeTab() {
        processVisualTree = new ProcessVisualTree();
        visualTreeTab.setContent(processVisualTree);
        // At initialize time no collection may be set yet; load sets the tree's collection again.
        processVisualTree.setCollection(getCollection());
        processVisualTree.setSupplier(() -> {
            List<CTProcessInstance> processes = CachedSessionItems.getProcesses(getCollection().getCollectionId());
            return Optional.of(processes);
        });
        visualTreeTab.setOnSelectionChanged(event -> {
            if (visualTreeTab.isSelected()) {
                if (Objects.nonNull(getEventBus())) {
                    processVisualTree.setEventBus(getEventBus());
                    // Guava's EventBus throws IllegalArgumentException when unregistering an
                    // object it does not hold, so unregistering first keeps repeated tab
                    // selections from registering the tree twice.
                    try {
                        getEventBus().unregister(processVisualTree);
                    } catch (IllegalArgumentException ex) {
                        // eat it - we just need to make sure
                        // that we have registered once and only once...
                    }
                    getEventBus().register(processVisualTree);
                }
                processVisualTree.paint();
            }
        }
        );
        visualTreeTab.setDisable(true);
    }

    /**
     * Selects the process list tab again on the FX thread, so the panel opens on the tables next
     * time.
     */
    @Override
    protected void tearDown() {
        super.tearDown();
        FXUtils.executeOnFxThread(() -> tabPane.getSelectionModel().select(processesTab));
    }

    /**
     * Redraws group rows so the score icons in the name cells match the changed scores.
     */
    @Subscribe
    public void handle(GroupItemScoreChangeEvent evt
    ) {
        groupedTableView.refresh();
    }
    private PopOver helpPopOver;

    /**
     * Builds the help pop-over on first click and then toggles it: a click while showing hides it,
     * otherwise it opens at the help icon.
     */
    @FXML
    void helpClicked(MouseEvent event) {
        if (helpPopOver == null) {
            helpPopOver = new PopOver();
            ProcessesPopOverView processesHelpView = new ProcessesPopOverView();
            helpPopOver.setContentNode(processesHelpView);
            helpPopOver.setAutoFix(true);
            helpPopOver.setAutoHide(true);
            helpPopOver.setHideOnEscape(true);
            helpPopOver.setDetachable(false);
        }
        if (helpPopOver.isShowing()) {
            helpPopOver.hide();
        } else {
            helpPopOver.show(helpImageView, -5);
        }
    }

    /**
     * Each option pairs the combo text with the group-by field list sent to the query; NO_GROUPING
     * sends an empty list and sends searches to the instance table.
     */
    public enum GroupByOption {
        EXE_ARG_USR("Exe, Arguments & User", List.of("exe", "args", "user")),
        EXE_ARG("Exe & Arguments", List.of("exe", "args")),
        EXE("Exe", List.of("exe")),
        NO_GROUPING("No Grouping", List.of());

        private GroupByOption(String displayString, List<String> options) {
            this.displayString = displayString;
            this.options = options;
        }

        private final String displayString;
        private final List<String> options;

        public List<String> getOptions() {
            return options;
        }

        public String toString() {
            return this.displayString;
        }
    }

    /**
     * Each option lists ORDER BY columns and directions sent with the query; both instance-count
     * options break ties by start time, newest first.
     */
    private enum OrderByOption {
        LAST_EXEC_TIME_DESC("Last Execution Time, Desc", List.of(new ProcessQueryConstraints.OrderBy("start_time", "DESC"))),
        EXEC_PATH("Path, Asc", List.of(new ProcessQueryConstraints.OrderBy("path_normalized", "ASC"))),
        INSTANCE_COUNT_DESC("Process Instance Count, Desc", List.of(
                new ProcessQueryConstraints.OrderBy("instance_count", "DESC"),
                new ProcessQueryConstraints.OrderBy("start_time", "DESC"))),
        INSTANCE_COUNT_ASC("Process Instance Count, Asc", List.of(
                new ProcessQueryConstraints.OrderBy("instance_count", "ASC"),
                new ProcessQueryConstraints.OrderBy("start_time", "DESC")));

        private OrderByOption(String displayString, List<ProcessQueryConstraints.OrderBy> options) {
            this.displayString = displayString;
            this.options = options;
        }
        private final String displayString;
        private final List<ProcessQueryConstraints.OrderBy> options;

        public List<ProcessQueryConstraints.OrderBy> getOptions() {
            return options;
        }

        public String toString() {
            return this.displayString;
        }
    }

    /**
     * Draws the group name cell as a play icon, an optional score icon and the path text; clicking
     * the icons opens the group without the double-click on the row.
     */
    private class GroupScoreCellFactory<T> implements Callback<TableColumn<T, Pair<String, CTScore>>, TableCell<T, Pair<String, CTScore>>> {

        @Override
        public TableCell<T, Pair<String, CTScore>> call(TableColumn<T, Pair<String, CTScore>> tc) {

            TableCell<T, Pair<String, CTScore>> cell;

            cell = new TableCell<T, Pair<String, CTScore>>() {

                @Override
                public void updateItem(Pair<String, CTScore> nameScorePair, boolean empty) {
                    // The row's item is cast to CTProcessGroup on click, so this factory only fits
                    // a table whose rows are CTProcessGroup objects.
                    T row = this.getTableRow().getItem();

                    if (null != row && !empty && nameScorePair != null) {
                        String path = nameScorePair.getKey();

                        // A blank path clears the cell, so no icons or tooltip are shown for it.
                        if (path == null || path.trim().length() == 0) {
                            setTooltip(null);
                            setGraphic(null);
                            setText(null);
                        } else {
                            HBox hBox = new HBox();
                            hBox.setSpacing(5);
                            hBox.setPadding(new Insets(2, 0, 0, 0));

                            hBox.getChildren().add(CSSImageView.withStyleClass("playIcon"));

                            if (nameScorePair.getValue() != null) {
                                hBox.getChildren().add(CSSImageView.withStyleClass(nameScorePair.getValue().getStyleClass()));
                            }

                            hBox.setOnMouseClicked(mouseEvent -> {
                                if (mouseEvent.getButton() == MouseButton.PRIMARY) {
                                    handleGroupedItemOpenEvent((CTProcessGroup) row);
                                }
                                // The click is consumed so the row's own mouse handler does not
                                // also act on it.
                                mouseEvent.consume();
                            });

                            setGraphic(hBox);

                            setText(path);
                            setTooltip(new Tooltip(path));
                        }
                    } else {
                        setTooltip(null);
                        setGraphic(null);
                        setText(null);
                    }
                }
            };
            // Long paths are cut in the middle, so the start of the path and the exe name stay
            // visible.
            cell.setTextOverrun(OverrunStyle.CENTER_WORD_ELLIPSIS);

            return cell;
        }
    }
}
