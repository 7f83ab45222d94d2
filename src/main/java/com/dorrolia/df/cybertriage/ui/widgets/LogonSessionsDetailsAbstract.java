/*
 * Drives a two-level browser of logon sessions for one direction, which a subclass supplies along
 * with the detail table. The first level is a paged table of session groups. The second level is a
 * paged table of the sessions inside one group, or of all or only suspicious sessions. Every query
 * goes through getLogonSessionQueryConstraints, which turns the search-area controls, the open
 * group and a page offset into constraints for SessionItemsManager. The rows are filled in the
 * background by TableUpdateServiceGeneric, and label and button changes are posted back to the FX
 * thread. load() sets the collection context, applies any preset search and fires the search
 * button. Event handlers only mark the view dirty, so the next load refetches.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.api.services.model.ResultWrapper;
import com.dorrolia.df.cybertriage.core.Constants;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.db.LogonSessionFilters;
import com.dorrolia.df.cybertriage.core.db.LogonSessionQueryConstraints;
import com.dorrolia.df.cybertriage.core.event.session.SessionProcessingComplete;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHosts;
import com.dorrolia.df.cybertriage.core.items.model.LogonSessionGroup;
import com.dorrolia.df.cybertriage.core.items.model.LogonSessionSummaryReport;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.data.LogonSessionItems;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.ui.cells.EventTimeFromLongFormatCell;
import com.dorrolia.df.cybertriage.ui.models.LogonSessionTableEntry;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.ui.views.ContentDataLoader;
import com.dorrolia.df.cybertriage.ui.views.LogonsHelpPopOverView;
import com.dorrolia.df.cybertriage.ui.widgets.context.AvailableContextMenu;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextTableRowFactory;
import com.dorrolia.df.cybertriage.utils.TableUpdateServiceGeneric;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.dorrolia.fx.event.ActivateTableViewEvent;
import com.dorrolia.fx.event.DataLoadTaskStatusEvent;
import com.dorrolia.fx.event.ExportTableEvent;
import com.dorrolia.fx.event.FilterEvent;
import com.dorrolia.fx.event.WrappedRelayEvent;
import com.dorrolia.fx.utils.FXService;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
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
import javafx.util.Callback;
import javafx.util.Duration;
import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.PopOver;
import org.sleuthkit.datamodel.Score;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main controller for Logon sessions.
 * Shows Grouped view of Logon Sessions for an account(local or remote), host(source or destinations)
 *
 */
abstract class LogonSessionsDetailsAbstract extends ContentDataLoader {

	private static final Logger LOGGER = LoggerFactory.getLogger(LogonSessionsDetailsAbstract.class.getName());

	@FXML
	private Button backToGroupsButton;
	@FXML
	private AnchorPane containerAnchorPane;
	@FXML
	private ComboBox<DateFilterOption> dateCombo;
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
	@FXML
	private Label dtlTitleLabel;
	@FXML
	private HBox groupByHbox;
	@FXML
	private ComboBox<GroupByOption> groupbyCombo;
	@FXML
	private VBox groupedDataView;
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
	private TableColumn<LogonSessionGroup, Long>grpTblCountCol;
	@FXML
	private TableColumn<LogonSessionGroup, Long>grpTblEarliestCol;
	@FXML
	private TableColumn<LogonSessionGroup, String>grpTblHostCol;
	@FXML
	private TableColumn<LogonSessionGroup, String>grpTblHostCountryCol;
	@FXML
	private TableColumn<LogonSessionGroup, Long>grpTblRecentCol;
	@FXML
	private TableColumn<LogonSessionGroup, String>grpTblUser2Col;
	@FXML
	private TableColumn<LogonSessionGroup, String>grpTblUserCol;
	@FXML
	private Label grpTitleLabel;
	@FXML
	private ImageView helpImageView;
	@FXML
	private CheckBox loginStatusFailedCB;
	@FXML
	private CheckBox loginStatusSuccessCB;
	@FXML
	private CheckBox loginStatusUnknownCB;
	@FXML
	private ScrollPane logonDetailsScrollPane;
	@FXML
	private TableView<LogonSessionGroup> logonGroupedTableView;
	@FXML
	private VBox logonStatusVbox;
	@FXML
	private HBox orderByHbox;
	@FXML
	private ComboBox<OrderByOption> orderbyCombo;
	@FXML
	private Button resetActionButton;
	@FXML
	private StackPane resultsContainerStackPane;
	@FXML
	private Button searchActionButton;
	@FXML
	private ScrollPane searchControlContainer;
	@FXML
	private HBox searchControlsHbox;
	@FXML
	private CheckBox showOnlySuspiciousItemsCheckbox;
	@FXML
	private HBox showSuspOnlyHbox;
	@FXML
	private HBox timeHbox;
	@FXML
	private CheckComboBox<CTLogonSession.LogonType> typeComboCheckbox;
	@FXML
	private HBox typeHbox;
	@FXML
	private VBox ungroupedDataView;

	private SimpleBooleanProperty showGroupedView = new SimpleBooleanProperty(true);
	/**
	 * Bound to the visibility of backToGroupsButton in initFiltersAndControls, so setting it shows
	 * or hides the button.
	 */
	private SimpleBooleanProperty showBackToGroups = new SimpleBooleanProperty(false);
	/**
	 * A listener from initFiltersAndControls calls animateSearchArea on each change. True slides
	 * the search controls in, false slides them off to the left.
	 */
	private SimpleBooleanProperty showSearchArea = new SimpleBooleanProperty(true);
	/**
	 * fetchLogonGroupData hands this one counter to every group-table service it starts.
	 * fetchLogonSessions instead passes a fresh counter for each run. TableUpdateServiceGeneric
	 * decides how the counter is used.
	 */
	private final AtomicInteger grpTblUpdateSvcCnter = new AtomicInteger(0);
	/**
	 * Read by HostGroupedCellFactory.showIcons. adjustGroupTableColumnVisibility sets it true only
	 * for HOST grouping, so the host column gets the open and score icons only when the host is
	 * the sole grouping key; otherwise the user column carries them.
	 */
	private boolean hostColumnGroupingIcon = false;
	/**
	 * The group opened from the grouped table. The detail paging handlers query with it again. The
	 * search action sets it to null for the ungrouped and suspicious-only queries, and
	 * getLogonSessionQueryConstraints treats null as "not a single group".
	 */
	private LogonSessionGroup currentGroupSelection = null;
	/**
	 * Bound both ways to the checkbox. While it is true, the query drops the time, status and type
	 * filters and asks only for notable or likely notable items, and the filter boxes are disabled
	 * through bindings.
	 */
	private SimpleBooleanProperty showOnlySuspiciousItems = new SimpleBooleanProperty(false);
	/**
	 * Checked after each group page loads to show the default disclaimer text. The dismiss link
	 * sets it false, and nothing in this class sets it back to true.
	 */
	private AtomicBoolean displayDisclaimer = new AtomicBoolean(true);
	/**
	 * Unfiltered backing list of the grouped table. The table shows it through a FilteredList that
	 * follows grpSearchField. The group CSV export reads this list directly, so exported rows
	 * include groups hidden by the search text.
	 */
	private ObservableList<LogonSessionGroup> logonSessionsGroupData = FXCollections.observableArrayList();
	/**
	 * Collection id of the last load. load clears both search text fields only when the incoming
	 * collection id differs from it. It is volatile, so a read from a thread other than the
	 * writer's sees the latest value.
	 */
	private volatile long lastLoadedSession =0L;
	/**
	 * Starts true, so the first load always runs a query. The event handlers set it again and load
	 * clears it at its end, so a load of the same collection with the flag clear returns without
	 * querying.
	 */
	private final AtomicBoolean needsRefresh = new AtomicBoolean(true);

	/**
	 * @return the direction specific logon sessions table
	 */
	abstract LogonSessionsTable getLogonSessionsTable();
	/**
	 * @return the direction of logon sessions table INCOMING/OUTGOING
	 */
	abstract RelativeDirection getRelativeDirection();

	/**
	 * FXMLLoader calls this after injecting the fields; the asserts only run when assertions are
	 * enabled.
	 */
	@FXML
	void initialize() {
		assert backToGroupsButton != null : "fx:id=\"backToGroupsButton\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert containerAnchorPane != null : "fx:id=\"containerAnchorPane\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert dateCombo != null : "fx:id=\"dateCombo\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert disclaimerMessageLabel != null : "fx:id=\"disclaimerMessageLabel\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert disclaimerPane != null : "fx:id=\"disclaimerPane\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert dismiss != null : "fx:id=\"dismiss\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert dtlDownloadCSVButton != null : "fx:id=\"dtlDownloadCSVButton\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert dtlNextBtn != null : "fx:id=\"dtlNextBtn\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert dtlPageDetailsLbl != null : "fx:id=\"dtlPageDetailsLbl\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert dtlPreviousBtn != null : "fx:id=\"dtlPreviousBtn\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert dtlSearchField != null : "fx:id=\"dtlSearchField\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert dtlSearchIcon != null : "fx:id=\"dtlSearchIcon\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert dtlSearchTopElement != null : "fx:id=\"dtlSearchTopElement\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert dtlTitleLabel != null : "fx:id=\"dtlTitleLabel\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert groupByHbox != null : "fx:id=\"groupByHbox\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert groupbyCombo != null : "fx:id=\"groupbyCombo\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert groupedDataView != null : "fx:id=\"groupedDataView\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert grpDownloadCSVButton != null : "fx:id=\"grpDownloadCSVButton\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert grpNextBtn != null : "fx:id=\"grpNextBtn\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert grpPageDetailsLbl != null : "fx:id=\"grpPageDetailsLbl\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert grpPreviousBtn != null : "fx:id=\"grpPreviousBtn\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert grpSearchField != null : "fx:id=\"grpSearchField\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert grpSearchIcon != null : "fx:id=\"grpSearchIcon\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert grpSearchTopElement != null : "fx:id=\"grpSearchTopElement\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert grpTblCountCol != null : "fx:id=\"grpTblCountCol\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert grpTblEarliestCol != null : "fx:id=\"grpTblEarliestCol\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert grpTblHostCol != null : "fx:id=\"grpTblHostCol\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert grpTblHostCountryCol != null : "fx:id=\"grpTblHostCountryCol\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert grpTblRecentCol != null : "fx:id=\"grpTblRecentCol\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert grpTblUser2Col != null : "fx:id=\"grpTblUser2Col\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert grpTblUserCol != null : "fx:id=\"grpTblUserCol\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert grpTitleLabel != null : "fx:id=\"grpTitleLabel\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert helpImageView != null : "fx:id=\"helpImageView\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert loginStatusFailedCB != null : "fx:id=\"loginStatusFailedCB\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert loginStatusSuccessCB != null : "fx:id=\"loginStatusSuccessCB\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert loginStatusUnknownCB != null : "fx:id=\"loginStatusUnknownCB\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert logonDetailsScrollPane != null : "fx:id=\"logonDetailsScrollPane\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert logonGroupedTableView != null : "fx:id=\"logonGroupedTableView\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert logonStatusVbox != null : "fx:id=\"logonStatusVbox\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert orderByHbox != null : "fx:id=\"orderByHbox\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert orderbyCombo != null : "fx:id=\"orderbyCombo\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert resetActionButton != null : "fx:id=\"resetActionButton\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert resultsContainerStackPane != null : "fx:id=\"resultsContainerStackPane\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert searchActionButton != null : "fx:id=\"searchActionButton\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert searchControlContainer != null : "fx:id=\"searchControlContainer\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert searchControlsHbox != null : "fx:id=\"searchControlsHbox\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert showOnlySuspiciousItemsCheckbox != null : "fx:id=\"showOnlySuspiciousItemsCheckbox\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert showSuspOnlyHbox != null : "fx:id=\"showSuspOnlyHbox\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert timeHbox != null : "fx:id=\"timeHbox\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert typeComboCheckbox != null : "fx:id=\"typeComboCheckbox\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert typeHbox != null : "fx:id=\"typeHbox\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";
		assert ungroupedDataView != null : "fx:id=\"ungroupedDataView\" was not injected: check your FXML file 'LogonSessionsDetailsAbstract.fxml'.";

		// The order matters: the column and table wiring comes first. initFiltersAndControls gives
		// the combo boxes their items before setDefaults selects values from them.
		initLogonSessionsGroupView();
		initLogonSessionsDetailsView();
		initFiltersAndControls();
		setDefaults();
		// Sends an empty selection for the detail table, so listeners start with nothing selected.
		dispatchSelectionEvent(null, getLogonSessionsTable().getTableView());
	}

	/**
	 * Returns the controls, labels, paging state and table data to their initial state and brings
	 * the grouped level to the front, without running a query. load calls it before applying
	 * presets, so a preset always starts from these defaults.
	 */
	private void setDefaults(){
		showGroupedView.set(true);
		showBackToGroups.set(false);
		showSearchArea.set(true);
		logonSessionsGroupData.clear();
		// Reset the combo boxes/checkboxes
		dateCombo.getSelectionModel().select(DateFilterOption.ALL_DAYS);
		groupbyCombo.getSelectionModel().select(GroupByOption.USER_HOST);
		orderbyCombo.getSelectionModel().select(OrderByOption.LAST_LOGIN_TIME_DESC);
		// Checks whatever types are listed now. If fetchFilterData completes later, its handler
		// replaces the items and checks all of them again.
		typeComboCheckbox.getCheckModel().checkAll();
		showOnlySuspiciousItemsCheckbox.setSelected(false);
		loginStatusSuccessCB.setSelected(true);
		loginStatusFailedCB.setSelected(true);
		loginStatusUnknownCB.setSelected(true);

		grpTitleLabel.setText("Logon Sessions");
		dtlTitleLabel.setText("All Sessions");

		grpPageDetailsLbl.setText("");
		dtlPageDetailsLbl.setText("");

		grpOffset.set(0L);
		dtlOffset.set(0L);

		// -1 marks the total as unknown. The next fetch then runs a count query instead of reusing
		// a total from an earlier search.
		grpTotalCount.set(-1L);
		dtlTotalCount.set(-1L);

		// The paging buttons stay disabled until a fetch works out whether there is a previous or
		// next page.
		grpNextBtn.setDisable(true);
		dtlNextBtn.setDisable(true);

		grpPreviousBtn.setDisable(true);
		dtlPreviousBtn.setDisable(true);

		groupedDataView.toFront();
	}

	/**
	 * Renders a group's user or host name. When showIcons is true, it puts a play icon and the
	 * group's score icon in front of the text, and a primary click on that icon box opens the
	 * group's sessions.
	 */
	private class GroupedCellFactory implements Callback<TableColumn<LogonSessionGroup, String>, TableCell<LogonSessionGroup, String>> {

		/**
		 * The default is true. The host column overrides it so that its icons depend on the
		 * current grouping.
		 */
		protected boolean showIcons() {
			return true;
		}

		@Override
		public TableCell<LogonSessionGroup, String> call(TableColumn<LogonSessionGroup, String> tc) {
			TableCell<LogonSessionGroup, String> cell = new TableCell<>() {
				@Override
				public void updateItem(String item, boolean empty) {
					// During cell reuse the row can have no item yet. A null row is handled like
					// an empty cell, so the click handler never opens a null group.
					LogonSessionGroup row = (LogonSessionGroup)getTableRow().getItem();
					if (empty || item == null || row == null) {
						setTooltip(null);
						setGraphic(null);
						setText(null);
					} else {
						if (StringUtils.isNotBlank(item) ) {
							HBox hBox = new HBox();
							hBox.setSpacing(5);
							hBox.setPadding(new Insets(2, 0, 0, 0));

							if ( showIcons() ) {
								hBox.getChildren().add(CSSImageView.withStyleClass("playIcon"));  // arrow
								// A group with no score falls back to CTScore.UNKNOWN. The icon is
								// added only when that score has a non-blank style class.
								CTScore score = CTScore.UNKNOWN;
								LogonSessionGroup group = (LogonSessionGroup)getTableRow().getItem();
								if (group != null && group.getScore() != null) {
									score = group.getScore();
								}

								if (StringUtils.isNotBlank(score.getStyleClass())) {
									hBox.getChildren().add(CSSImageView.withStyleClass(score.getStyleClass()));
								}
								// A single primary click opens the group, unlike the row's
								// double-click. Consuming the event stops it from reaching the row
								// handler, so a double-click on the icons does not open the group
								// a second time.
								hBox.setOnMouseClicked((mouseEvent -> {
									if (mouseEvent.getButton() == MouseButton.PRIMARY) {
										handleGroupedItemOpenEvent(row);
									}
									mouseEvent.consume();
								}));
							}
							setGraphic(hBox);
							setText(item);
						} else {
							setGraphic(null);
							setText(null);
						}
					}
				}
			};
			return cell;
		}
	}
	/**
	 * Shares the rendering of GroupedCellFactory but shows icons only while hostColumnGroupingIcon
	 * is set.
	 */
	private class HostGroupedCellFactory extends GroupedCellFactory {

		@Override
		protected boolean showIcons() {
			return hostColumnGroupingIcon;
		}
	}

	/**
	 * Maps the group columns for the direction. For INCOMING, the local user is the destination
	 * user, the host is the source host and the second user column is hidden. For OUTGOING, the
	 * local user is the source user, the remote user and remote host are the destination side, and
	 * the second user column is shown. PropertyValueFactory reads each value through the matching
	 * getter, for example getDestinationUser.
	 */
	private void initLogonSessionsGroupView() {
		// setup group level table columns
		if(getRelativeDirection() == RelativeDirection.INCOMING) {
			grpTblUserCol.setCellValueFactory(new PropertyValueFactory<>("destinationUser"));
			grpTblUserCol.setText("Local User");
			grpTblUser2Col.setVisible(false);
			grpTblHostCol.setCellValueFactory(new PropertyValueFactory<>("sourceHost"));
			grpTblHostCol.setText("Source Host");
		} else {
			grpTblUserCol.setCellValueFactory(new PropertyValueFactory<>("sourceUser"));
			grpTblUserCol.setText("Local User");
			grpTblUser2Col.setCellValueFactory(new PropertyValueFactory<>("destinationUser"));
			grpTblUser2Col.setVisible(true);
			grpTblUser2Col.setText("Remote User");
			grpTblHostCol.setCellValueFactory(new PropertyValueFactory<>("destinationHost"));
			grpTblHostCol.setText("Remote Host");
		}
		grpTblHostCol.setCellFactory(new HostGroupedCellFactory());
		grpTblUserCol.setCellFactory(new GroupedCellFactory());

		// Uses the same host side as the host column and looks it up in CachedHosts for the
		// current collection. It yields an empty string when the host is not cached, so
		// getCollection must be set before rows are shown.
		grpTblHostCountryCol.setCellValueFactory(cellData -> {
			LogonSessionGroup grp = cellData.getValue();
			String  hostName = getRelativeDirection() == RelativeDirection.INCOMING ? grp.getSourceHost(): grp.getDestinationHost();
			return CachedHosts.get().getHostByName(getCollection().getCollectionId(), hostName).map(hst -> new SimpleStringProperty(hst.lookupGeoLocation())).orElse(new SimpleStringProperty(""));
		});

		grpTblEarliestCol.setCellValueFactory(new PropertyValueFactory<>("earliestLogon"));
		// Earliest and most recent logon are stored as long values, and
		// EventTimeFromLongFormatCell formats them for display.
		grpTblEarliestCol.setCellFactory(new EventTimeFromLongFormatCell<LogonSessionGroup>()::forTable);
		grpTblRecentCol.setCellValueFactory(new PropertyValueFactory<>("mostRecentLogon"));
		grpTblRecentCol.setCellFactory(new EventTimeFromLongFormatCell<LogonSessionGroup>()::forTable);
		grpTblCountCol.setCellValueFactory(new PropertyValueFactory<>("numberOfLogons"));

		// A primary double-click on a non-empty row opens that group. Clicks on empty filler rows
		// are ignored.
		logonGroupedTableView.setRowFactory(tableView -> {
			TableRow<LogonSessionGroup> row = new TableRow<>();
			row.setOnMouseClicked(mouseEvent -> {
				if (!row.isEmpty() && mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
					LogonSessionGroup rowData = row.getItem();

					handleGroupedItemOpenEvent(rowData);
				}
			});
			return row;
		});
		String placeholderTxt = "No " + ((getRelativeDirection() == RelativeDirection.INCOMING) ? "Inbound" : "Outbound") + " Logons";
		logonGroupedTableView.setPlaceholder(new Label(placeholderTxt));

		FilteredList<LogonSessionGroup> filteredData = new FilteredList<>(logonSessionsGroupData);
		// The predicate is rebuilt each time the search text changes.
		// StringUtils.containsIgnoreCase returns false for a null field and true for empty search
		// text against a non-null field. For example, "ws0" matches a source host "WS01", and an
		// empty field shows every group that has at least one non-null name.
		filteredData.predicateProperty().bind(Bindings.createObjectBinding(() -> logonSessionGroup -> {
			// Match the host and user names of every group against the filter text.
			return StringUtils.containsIgnoreCase(logonSessionGroup.getDestinationHost(), grpSearchField.getText()) ||
					StringUtils.containsIgnoreCase(logonSessionGroup.getSourceHost(), grpSearchField.getText()) ||
					StringUtils.containsIgnoreCase(logonSessionGroup.getSourceUser(), grpSearchField.getText()) ||
					StringUtils.containsIgnoreCase(logonSessionGroup.getDestinationUser(), grpSearchField.getText());
		}, grpSearchField.textProperty()));
		logonGroupedTableView.setItems(filteredData);

		// Builds one row map for each group of the current page in logonSessionsGroupData. Map.of
		// rejects null values, so each text field goes through defaultString. A row that throws is
		// logged and left out, and the rest are still exported.
		grpDownloadCSVButton.setOnAction(event -> {
			Service<List<Map<String,String>>> showExportService = new Service<List<Map<String,String>>>() {
				@Override
				protected Task<List<Map<String,String>>> createTask() {
					return new Task<>() {
						@Override
						protected List<Map<String,String>> call() throws Exception {
							List<Map<String,String>> csvData = new ArrayList<>();
							for (LogonSessionGroup grp : logonSessionsGroupData) {
								try {
									Map<String,String> columnsWithHeaders = Map.of(
											"Direction", String.valueOf(getRelativeDirection().getDisplayString()),
											"Source Host", StringUtils.defaultString(grp.getSourceHost()),
											"Source User", StringUtils.defaultString(grp.getSourceUser()),
											"Destination Host", StringUtils.defaultString(grp.getDestinationHost()),
											"Destination User", StringUtils.defaultString(grp.getDestinationUser()),
											"Earliest Logon", StringUtils.defaultString(TimestampUtil.formatForDisplay(grp.getEarliestLogon())),
											"Most Recent Logon", StringUtils.defaultString(TimestampUtil.formatForDisplay(grp.getMostRecentLogon())),
											"Logon Count", String.valueOf(grp.getNumberOfLogons()));

									csvData.add(columnsWithHeaders);
								} catch (Throwable ex) {
									LOGGER.error("Error ", ex);
								}
							}
							return csvData;
						}
					};
				}
			};
			runExportTableService(showExportService,new ExportTableEvent(this, event));
		});
	}

	/**
	 * Switches to the detail level for the given group. It hides the search area, shows the back
	 * button and resets the detail paging. The total count is set to -1 so the fetch takes the
	 * total from the group's logon count.
	 */
	private void handleGroupedItemOpenEvent(LogonSessionGroup currentGroupSelection) {
		this.currentGroupSelection = currentGroupSelection;
		showGroupedView.set(false);
		showBackToGroups.set(true);
		showSearchArea.set(false);
		ungroupedDataView.toFront();

		//reset offsets
		dtlOffset.set(0L);
		// Without this reset the detail page would keep the previous group's total and the next
		// button state would be wrong.
		dtlTotalCount.set(-1L);

		fetchLogonSessions(currentGroupSelection);
	}

	/**
	 * Puts the subclass's table into the detail scroll pane. The detail CSV export uses that
	 * table's own export service, and its rows get the context-menu row factory.
	 */
	private void initLogonSessionsDetailsView() {
		logonDetailsScrollPane.setContent(getLogonSessionsTable().getTableView());

		dtlDownloadCSVButton.setOnAction(event -> {
			runExportTableService(getLogonSessionsTable().getExportService(),new ExportTableEvent(this, event));
		});

		//enable selection handling
		registerItemSelectionEventDispatch(getLogonSessionsTable().getTableView());

		// add the table context menu
		getLogonSessionsTable().getTableView().setRowFactory(tableView ->
				new ContextTableRowFactory<>( new AvailableContextMenu(false, false, false)));
	}

	/**
	 * Loads the available filter values for the current collection and direction on a background
	 * thread. If the lookup fails, an empty LogonSessionFilters is used instead, so the second
	 * lambda still runs. That lambda replaces the type choices and checks all of them, which means
	 * no logon-type constraint is sent.
	 */
	private void fetchFilterData() {
		FXService<LogonSessionFilters> fetchLogonFiltersService = new FXService<>(() -> {
			try {
				LogonSessionFilters filters = SessionItemsManager.getInstance().getLogonSessionFilters(getCollection().getCollectionId(), getRelativeDirection().name());
				return filters;
			} catch (AppException ex) {
				LOGGER.error("Error looking up logon session group data", ex);
				return new LogonSessionFilters();
			}
		}, (val) -> {

			typeComboCheckbox.getItems().clear();
			typeComboCheckbox.getItems().addAll(val.getLogonTypes());
			typeComboCheckbox.getCheckModel().checkAll();
		}, "logon-filters-default", FXService.ThreadGroupType.DEFAULT);
		fetchLogonFiltersService.start();
	}

	/**
	 * Starts a background service that loads one page of groups into logonSessionsGroupData. The
	 * supplier posts every UI change through executeOnFxThread. Search and reset stay disabled
	 * while it runs, so a second search cannot start on top of it. The total is counted only while
	 * grpTotalCount is negative, which means once per search, and group paging reuses it.
	 */
	private void fetchLogonGroupData() {
		// set up table paint service
		Service<Void> logonGroupTablePaintService =
				new TableUpdateServiceGeneric<>(
						logonGroupedTableView,
						logonSessionsGroupData,
						grpTblUpdateSvcCnter,
						new Supplier<List<LogonSessionGroup>>() {
							@Override
							public List<LogonSessionGroup> get() {
								FXUtils.executeOnFxThread(() -> {
									grpPageDetailsLbl.setText("");
									grpPreviousBtn.setDisable(true);
									grpNextBtn.setDisable(true);

									searchActionButton.setDisable(true);
									resetActionButton.setDisable(true);
								});

								if (grpTotalCount.get() < 0L) {
									//look up count
									try {
										// The count query passes null for the group, offset and
										// limit, so it counts across every page under the current
										// filters.
										ResultWrapper<Integer> totalCount = SessionItemsManager.getInstance().getLogonSessionCount(getCollection().getCollectionId(), getLogonSessionQueryConstraints(null, null, null));
										if (totalCount.getData() != null) {
											// If the lookup fails or returns no data, the total
											// stays -1. Then totalFetched < totalCount is never
											// true and the next button stays disabled.
											grpTotalCount.set(totalCount.getData().intValue());
										}
									} catch (AppException ex) {
										LOGGER.error("Error looking up logon session count", ex);
									}
								}

								// The offset is read once so that the page label and button checks
								// agree with each other.
								Long offset = grpOffset.get();
								List<LogonSessionGroup> logonSessions = Collections.emptyList();
								try {
									logonSessions = SessionItemsManager.getInstance().getLogonSessionGroup(getCollection().getCollectionId(), getLogonSessionQueryConstraints(null, grpOffset.get(), grpLimit));
								} catch (AppException ex) {
									LOGGER.error("Error looking up logon session group data", ex);
								}

								LOGGER.debug("logonGroupedTableView setting {} items", logonSessions.size());
								//update the page labels and buttons, run this on the fx thread
								int fetched = logonSessions.size();
								// For example, offset 500, 137 rows fetched and total 637 give
								// totalFetched 637 and the label "501 - 637 of 637". Next stays
								// disabled because 637 is not below 637, and previous is enabled
								// because the offset is above 0.
								long totalFetched = offset + Math.min(grpLimit, fetched);
								long totalCount = grpTotalCount.get();
								FXUtils.executeOnFxThread(() -> {
									if (fetched > 0) {
										grpPageDetailsLbl.setText(String.format("%,d - %,d of %,d", offset + 1, totalFetched, totalCount));
									}

									if (totalFetched < totalCount) {
										grpNextBtn.setDisable(false);
									}
									if (offset > 0) {
										grpPreviousBtn.setDisable(false);
									}
									searchActionButton.setDisable(false);
									resetActionButton.setDisable(false);
								});
								// Shows the default disclaimer text after each group page until
								// the user dismisses it.
								if (displayDisclaimer.get()) {
									displayDisclaimerTextDefault();
								}
								return logonSessions;
							}
						});

		// clear table
		logonSessionsGroupData.clear();
		// The title and column visibility read the combo values on the calling thread before the
		// service starts. The table is emptied first, so old groups are not shown with the new
		// header.
		setGroupTitleText();
		adjustGroupTableColumnVisibility();

		// kick off the service
		logonGroupTablePaintService.start();
	}

	/**
	 * Builds the grouped title from the grouping and any active filters. For example, User
	 * grouping with a positive-day date option and only Failed checked gives "Logon Sessions
	 * Grouped by User. Filtered by Time and Status". A date option with a non-positive day count
	 * adds no Time part.
	 */
	private void setGroupTitleText() {
		grpTitleLabel.setText("Logon Sessions");
		String grpByTxt = "Logon Sessions Grouped by %s.".formatted(groupbyCombo.getValue().toString());

		//Title Text
		String timeFltr = "";
		if (dateCombo.getValue().getDays() > 0l) {
			timeFltr = "Time";
		}
		boolean statusb = allStatusesSelected();
		String statusFltr = statusb ? "" : "Status";

		// " and " is put in only when both the Time part and the Status part are present.
		String fltrBy = timeFltr + (timeFltr.isBlank() ? "" : statusFltr.isBlank() ? "" : " and ") + statusFltr;
		String lblTxt = grpByTxt + (fltrBy.isEmpty() ? "" : " Filtered by " + fltrBy);
		grpTitleLabel.setText(lblTxt);
	}

	/**
	 * Shows only the columns of the chosen grouping. The second user column is shown only for
	 * OUTGOING. HOST grouping also switches the host icons on. NO_GROUPING has no case, so it
	 * leaves the visibility as it is; the search action never loads groups for that option.
	 */
	private void adjustGroupTableColumnVisibility() {
		GroupByOption grpOpt = groupbyCombo.getValue();
		hostColumnGroupingIcon = false;
		switch (grpOpt) {
			case USER -> {
				grpTblUserCol.setVisible(true);
				grpTblUser2Col.setVisible(getRelativeDirection() == RelativeDirection.OUTGOING);
				grpTblHostCol.setVisible(false);
			}
			case HOST -> {
				grpTblUserCol.setVisible(false);
				grpTblUser2Col.setVisible(false);
				grpTblHostCol.setVisible(true);
				hostColumnGroupingIcon = true;
			}
			case USER_HOST -> {
				grpTblUserCol.setVisible(true);
				grpTblUser2Col.setVisible(getRelativeDirection() == RelativeDirection.OUTGOING);
				grpTblHostCol.setVisible(true);
			}
		}
	}

	/**
	 * Starts a background service that loads one page of sessions into the subclass table. A
	 * non-null group limits the page to that group and supplies its own logon count as the total,
	 * so no count query is needed. With a null group, the total comes from a count query. The back
	 * button is disabled while the fetch runs.
	 */
	private void fetchLogonSessions(LogonSessionGroup group) {

		// set up table paint service
		Service<Void> logonSessionsTablePaintService =
				new TableUpdateServiceGeneric<>(
						getLogonSessionsTable().getTableView(),
						getLogonSessionsTable().getObservableList(),
						new AtomicInteger(0),
						new Supplier<List<LogonSessionTableEntry>>() {
							@Override
							public List<LogonSessionTableEntry> get() {
								FXUtils.executeOnFxThread(() -> {
									dtlPageDetailsLbl.setText("");
									dtlPreviousBtn.setDisable(true);
									dtlNextBtn.setDisable(true);
									backToGroupsButton.setDisable(true);
								});

								if (dtlTotalCount.get() < 0L) {
									//look up count
									if (group != null) {
										dtlTotalCount.set(group.getNumberOfLogons());
									} else {
										try {
											ResultWrapper<Integer> totalCount = SessionItemsManager.getInstance().getLogonSessionCount(getCollection().getCollectionId(), getLogonSessionQueryConstraints(group, null, null));
											if (totalCount.getData() != null) {
												dtlTotalCount.set(totalCount.getData().intValue());
											}
										} catch (AppException ex) {
											LOGGER.error("Error looking up logon session count", ex);
										}
									}
								}

								Long offset = dtlOffset.get();
								List<CTLogonSession> logonSessions = Collections.emptyList();
								try {
									logonSessions = SessionItemsManager.getInstance().getLogonSessions(getCollection().getCollectionId(), getLogonSessionQueryConstraints(group, offset, dtlLimit));
								} catch (AppException ex) {
									LOGGER.error("Error looking up logon session group data", ex);
								}

								LOGGER.debug("setting {} items to logonDetailsTableView", logonSessions.size());
								//update the page labels and buttons, run this on the fx thread
								int fetched = logonSessions.size();
								long totalFetched = offset + Math.min(dtlLimit, fetched);
								long totalCount = dtlTotalCount.get();
								FXUtils.executeOnFxThread(() -> {
									if (fetched > 0) {
										dtlPageDetailsLbl.setText(String.format("%,d - %,d of %,d", offset + 1, totalFetched, totalCount));
									}

									if (totalFetched < totalCount) {
										dtlNextBtn.setDisable(false);
									}
									if (offset > 0) {
										dtlPreviousBtn.setDisable(false);
									}
									backToGroupsButton.setDisable(false);
								});
								// The sessions become table rows through the item processor that
								// the data provider registers for the LOGON_SESSIONS task id, cast
								// to LogonSessionItems.
								LogonSessionItems lsi = (LogonSessionItems) getDataprovider().getItemProcessor(getDataLoadTaskId());
								return lsi.getTableEntries(logonSessions);
							}
						});

			// clear table
			getLogonSessionsTable().clear();

			// kick off the service
			setSessionDetailsTitle(group);
			// The title is set from the current controls before the service starts.
			logonSessionsTablePaintService.start();
		}

	/**
	 * Suspicious-only mode always gives a fixed title. Otherwise the title names the group's key
	 * on the same side as the group columns and adds any filters. For example, INCOMING with User
	 * & Host, user "admin" and source host "WS01" gives "Sessions for User: admin Host: WS01.".
	 * When grouping is not NO_GROUPING, group must be non-null here.
	 */
	private void setSessionDetailsTitle(LogonSessionGroup group) {
		if (showOnlySuspiciousItems.get()) {
			dtlTitleLabel.setText("Sessions for All Suspicious Items.");
		} else { // set group title
			String groupText = "";

			//Title Text
			String timeFltr = "";
			if (dateCombo.getValue().getDays() > 0l) {
				timeFltr = "Time";
			}

			boolean statusb = allStatusesSelected();
			String statusFltr = statusb ? "" : "Status";

			String fltrBy = timeFltr + (timeFltr.isBlank() ? "" : statusFltr.isBlank() ? "" : " and ") + statusFltr;
			if (groupbyCombo.getValue() == GroupByOption.NO_GROUPING) {
				groupText = "All Sessions.";
				String lblTxt = groupText + (fltrBy.isEmpty() ? "" : " Filtered by " + fltrBy);
				dtlTitleLabel.setText(lblTxt);
			} else {
				GroupByOption grpOpt = groupbyCombo.getValue();
				if (getRelativeDirection() == RelativeDirection.INCOMING) {
					switch (grpOpt) {
						case USER -> groupText = "Sessions for User: %s.".formatted(group.getDestinationUser());
						case HOST -> groupText = "Sessions for Host: %s.".formatted(group.getSourceHost());
						case USER_HOST -> groupText = "Sessions for User: %s Host: %s.".formatted(group.getDestinationUser(), group.getSourceHost());
						case NO_GROUPING -> { }
					}
				} else {
					switch (grpOpt) {
						case USER -> groupText = "Sessions for User: %s.".formatted(group.getSourceUser());
						case HOST -> groupText = "Sessions for Host: %s.".formatted(group.getDestinationHost());
						case USER_HOST -> groupText = "Sessions for User: %s Host: %s.".formatted(group.getSourceUser(), group.getDestinationHost());
						case NO_GROUPING -> { }
					}
				}
				String lblTxt = groupText + (fltrBy.isEmpty() ? "" : " Filtered by " + fltrBy);
				dtlTitleLabel.setText(lblTxt);
			}
		}
	}

	/**
	 * Builds the query in one of three modes. With a group, it limits the query to that group's
	 * user object ids and/or host name for the direction. With no group and suspicious-only on, it
	 * asks for notable and likely notable items. Otherwise it sends the grouping keys, and
	 * NO_GROUPING sends an empty list. Order-by is always sent. Offset and limit are sent only
	 * when given, which lets count queries leave them out.
	 */
	private LogonSessionQueryConstraints.JSONParamAdaptor getLogonSessionQueryConstraints(LogonSessionGroup group, Long offset, Long limit) {
		LogonSessionQueryConstraints constraints = new LogonSessionQueryConstraints();
		constraints.setDirection(getRelativeDirection().name());
		GroupByOption grpOpt = groupbyCombo.getValue();

		if (group != null) {
			if (getRelativeDirection() == RelativeDirection.INCOMING) {
				switch (grpOpt) {
					case USER:
						// A destination account id that is not positive is sent as the
						// NULL_OS_ACCOUNT_ID_CONSTRAINT_MAGIC_NO constant, so the detail query
						// still limits the destination-account constraint instead of leaving it
						// out.
						if (group.getDestinationUserOsAccountObjectId() > 0L) {
							constraints.setDstOsAccountObjectIds(List.of(group.getDestinationUserOsAccountObjectId()));
						} else {
							constraints.setDstOsAccountObjectIds(List.of(Constants.NULL_OS_ACCOUNT_ID_CONSTRAINT_MAGIC_NO));
						}
						break;
					case HOST:
						constraints.setSourceHostName(group.getSourceHost());
						break;
					case USER_HOST:
						if (group.getDestinationUserOsAccountObjectId() > 0L) {
							constraints.setDstOsAccountObjectIds(List.of(group.getDestinationUserOsAccountObjectId()));
						} else {
							constraints.setDstOsAccountObjectIds(List.of(Constants.NULL_OS_ACCOUNT_ID_CONSTRAINT_MAGIC_NO));
						}
						constraints.setSourceHostName(group.getSourceHost());
						break;
				}
			} else {
				switch (grpOpt) {
					case USER:
						// A source account id is only added when it is positive. Unlike the
						// destination id, it has no fallback constant, so without it the source
						// side is not constrained.
						if (group.getSourceUserOsAccountObjectId() > 0L) {
							constraints.setSrcOsAccountObjectIds(List.of(group.getSourceUserOsAccountObjectId()));
						}
						if (group.getDestinationUserOsAccountObjectId() > 0L) {
							constraints.setDstOsAccountObjectIds(List.of(group.getDestinationUserOsAccountObjectId()));
						} else {
							constraints.setDstOsAccountObjectIds(List.of(Constants.NULL_OS_ACCOUNT_ID_CONSTRAINT_MAGIC_NO));
						}
						break;
					case HOST:
						constraints.setDestinationHostName(group.getDestinationHost());
						break;
					case USER_HOST:
						if (group.getSourceUserOsAccountObjectId() > 0L) {
							constraints.setSrcOsAccountObjectIds(List.of(group.getSourceUserOsAccountObjectId()));
						}
						if (group.getDestinationUserOsAccountObjectId() > 0L) {
							constraints.setDstOsAccountObjectIds(List.of(group.getDestinationUserOsAccountObjectId()));
						} else {
							constraints.setDstOsAccountObjectIds(List.of(Constants.NULL_OS_ACCOUNT_ID_CONSTRAINT_MAGIC_NO));
						}
						constraints.setDestinationHostName(group.getDestinationHost());
						break;
				}
			}
		} else if (showOnlySuspiciousItems.get()) {
			constraints.setSuspiciousItemsOnly(true);
			// filter by likely notable and notable significance
			constraints.setSignificance(List.of(
					Score.Significance.LIKELY_NOTABLE.getName(),
					Score.Significance.NOTABLE.getName()));
		} else {
			// add the grouping options if not getting details for a single group
			constraints.setGroupByOptions(grpOpt.getOptions());
		}

		// Suspicious-only mode skips the day, status and type filters, in line with the filter
		// boxes being disabled.
		if (!showOnlySuspiciousItems.get()) {
			//timespan filter
			constraints.setDaysFilter(dateCombo.getValue().getDays());
			// Success and Other Filters
			if (!allStatusesSelected()) {
				// Runs only when at least one status is unchecked. For example, Success and
				// Unknown checked give ["Success", "Unknown"], and none checked gives an empty
				// list.
				List<String> loginStatus = new ArrayList<>();
				if (loginStatusSuccessCB.isSelected()) {
					loginStatus.add("Success");
				}
				if (loginStatusFailedCB.isSelected()) {
					loginStatus.add("Failed");
				}
				if (loginStatusUnknownCB.isSelected()) {
					loginStatus.add("Unknown");
				}
				constraints.setLoginStatus(loginStatus);
			}

			// A type list is sent only when some types are unchecked. Nulls are dropped and the
			// enum names are sent, so checking only LT_NETWORK out of five types gives
			// ["LT_NETWORK"].
			if (typeComboCheckbox.getCheckModel().getCheckedItems().size() != typeComboCheckbox.getItems().size()) {
				constraints.setLogonType(typeComboCheckbox.getCheckModel().getCheckedItems()
						.stream().filter(Objects::nonNull).map(itm -> itm.name()).collect(Collectors.toList()));
			}

			constraints.setShowExternalHostsOnly(false);
		}
		constraints.setOrderByOptions(orderbyCombo.getValue().getOptions());

		if (offset != null) {
			constraints.setOffset(offset);
		}

		if (limit != null) {
			constraints.setLimit(limit);
		}

		return new LogonSessionQueryConstraints.JSONParamAdaptor(constraints);
	}

	private void initFiltersAndControls() {
		//listen for search location property changes, set anchors for search area to animate correctly
		searchControlContainerLocation.addListener(it -> updateSearchAnchors());
		// As the search area slides, each change of its location moves both anchors. Each change
		// of showSearchArea starts a new slide.
		showSearchArea.addListener(it -> animateSearchArea());

		//bind filter values to content properties in interface
		//search area filters
		typeComboCheckbox.setConverter(new StringConverter<CTLogonSession.LogonType>() {
			@Override
			public String toString(CTLogonSession.LogonType t) {
				// Shows each logon type's display name. fromString falls back to LT_UNKNOWN for
				// null text.
				return (t != null ?  t.getDisplayName() : "");
			}
			@Override
			public CTLogonSession.LogonType fromString(String s) {
				return (s != null ? CTLogonSession.LogonType.fromString(s) : CTLogonSession.LogonType.LT_UNKNOWN);
			}
		});
		showOnlySuspiciousItemsCheckbox.selectedProperty().bindBidirectional(showOnlySuspiciousItems);

		//add options to day filter
		ObservableList<DateFilterOption> daysFilterOption = FXCollections.observableArrayList(DateFilterOption.values());
		// The one-day option is left out of the date choices, and every other DateFilterOption
		// stays available.
		daysFilterOption.remove(DateFilterOption.LAST_1_DAY);
		dateCombo.setItems(daysFilterOption);
		groupbyCombo.setItems(FXCollections.observableArrayList(GroupByOption.values()));
		orderbyCombo.setItems(FXCollections.observableArrayList(OrderByOption.values()));

		//top level menu
		backToGroupsButton.visibleProperty().bind(showBackToGroups);
		// Returns to the groups and slides the search area back in without a new query. The
		// grouped rows from the earlier search are still in logonSessionsGroupData. The selection
		// event clears the detail selection.
		backToGroupsButton.setOnAction(event -> {
			showGroupedView.set(true);
			groupedDataView.toFront();
			showSearchArea.set(true);
			dispatchSelectionEvent(null, getLogonSessionsTable().getTableView());
		});
		//search area buttons
		searchActionButton.setOnAction(event -> {
			// Clears both quick-search fields so the new results are not hidden by old filter
			// text.
			grpSearchField.clear();
			dtlSearchField.clear();
			// A grouping other than NO_GROUPING with suspicious-only off loads the first page of
			// groups. Every other case goes straight to the detail level, with a null group, page
			// 0 and an unknown total.
			if (groupbyCombo.getSelectionModel().getSelectedItem() != GroupByOption.NO_GROUPING && !showOnlySuspiciousItems.get()) {
				showGroupedView.set(false);
				groupedDataView.toFront();
				grpOffset.set(0l);
				grpTotalCount.set(-1L);
				fetchLogonGroupData();
			} else {
				showGroupedView.set(false);
				showBackToGroups.set(false);
				ungroupedDataView.toFront();
				currentGroupSelection = null;
				dtlOffset.set(0l);
				dtlTotalCount.set(-1L);
				fetchLogonSessions(null);
			}
		});

		// Only resets the controls and clears the groups. No query runs until search is pressed.
		resetActionButton.setOnAction(event -> {
			grpSearchField.clear();
			dtlSearchField.clear();
			setDefaults();
		});

		// Hides the disclaimer. Because the flag is now false, later group fetches no longer show
		// it.
		dismiss.setOnAction(event -> {
			displayDisclaimer.set(false);
			disclaimerPane.setVisible(displayDisclaimer.get());
		});

		//disable various filters if showing suspicious items
		groupByHbox.disableProperty().bind(showOnlySuspiciousItems);
		timeHbox.disableProperty().bind(showOnlySuspiciousItems);
		typeHbox.disableProperty().bind(showOnlySuspiciousItems);
		orderByHbox.disableProperty().bind(showOnlySuspiciousItems);
		logonStatusVbox.disableProperty().bind(showOnlySuspiciousItems);

		// The four paging handlers are fields declared further down, and they refetch with the
		// current filters.
		dtlPreviousBtn.setOnAction(dtlPageBackward);
		dtlNextBtn.setOnAction(dtlPageForward);

		grpPreviousBtn.setOnAction(grpPageBackward);
		grpNextBtn.setOnAction(grpPageForward);
	}

	/**
	 * The tables are filled by their own update services, so the inherited paint job does nothing.
	 */
	@Override
	public Runnable getPaintJob() {
		// Don't use static painting for this list
		return () -> {
		};
	}

	@Override
	public Region getRoot() {
		return containerAnchorPane;
	}

	/**
	 * Returns null, so callers of this or getTableView get no table. The detail table is reached
	 * through getLogonSessionsTable.
	 */
	@Override
	public TreeTableView<? extends ThreatItemTableEntry<?>> getTreeTableView() {
		//handled in wrapped tableview
		return null;
	}

	@Override
	public TableView getTableView() {
		//handled internally via wrapped tablew view
		return null;
	}

	@Override
	public void setFilterSource(Region region) {
		// nothing to do, no active filters
	}

	@Override
	protected void handleFilterChangeEvent(FilterEvent<Object> event) {
		super.handleFilterChangeEvent(event);
	}

	/**
	 * Identifies this view's data. handle(DataLoadTaskStatusEvent) compares events against it, and
	 * fetchLogonSessions uses it to get the item processor.
	 */
	@Override
	public DataProvider.DataLoadTask getDataLoadTaskId() {
		return DataProvider.DataLoadTask.LOGON_SESSIONS;
	}

	@Override
	protected List<Map<String, String>> getCSVformCurretView() {
		List<Map<String,String>> csvData = new ArrayList<>();
//TODO getCSVformCurretView
		return csvData;
	}

	/**
	 * Only marks the view as dirty; the data is reloaded on the next call to load.
	 */
	private void setNeedsRefresh() {
		needsRefresh.set(true);
	}

	/**
	 * Must run on the FX thread (checkThread). It skips the query when the same collection is
	 * loaded again and nothing marked it dirty, unless the latest activate event carries a summary
	 * report type. In that case it applies that report's preset filters. It ends by firing the
	 * search button and clearing the dirty flag.
	 */
	@Override
	public void load(Collection session, Incident incident, DataProvider dataProvider) {
		checkThread();
		dispatchSelectionEvent(getSelectedItems(), getRoot());

		boolean launchWithCannedSearch = false;
		ActivateTableViewEvent evt = dataProvider.getLatestActivateTableViewEvent();

		// A summary-report type in the latest activate event means a preset search was asked for,
		// so the early return below never applies.
		if (evt != null && evt.getData() != null && evt.getData() instanceof LogonSessionSummaryReport.LogonSessionSummaryReportType) {
			launchWithCannedSearch = true;
		}

		//don't reload if data models are the same and no need to refresh
		if (!launchWithCannedSearch && !needsRefresh.get() && getCollection() != null && session != null
				&& Objects.equals(getCollection().getCollectionId(), session.getCollectionId())) {
			// This early return leaves the current tables, filters and paging in place.
			return;
		}

		//whether or not we have changed the main data model update context information
		setCollection(session);
		// The collection, incident and provider are stored before the fetches and column lookups
		// below read them.
		setIncident(incident);
		setDataprovider(dataProvider);

		//setup filters options
		if (!launchWithCannedSearch || typeComboCheckbox.getItems().isEmpty()) {
			// With a preset search and types already listed, the refetch is skipped. Its
			// background result would otherwise check every type again and undo the network-only
			// preset below.
			fetchFilterData();
		}
		// The presets below are applied on top of these defaults, so filters from an earlier visit
		// do not carry over.
		setDefaults();

		// Search texts are kept when the same collection is loaded again and cleared only for a
		// different collection.
		if (!session.getCollectionId().equals(lastLoadedSession)) {
			grpSearchField.clear();
			dtlSearchField.clear();
			lastLoadedSession = session.getCollectionId();
		}

		// Each preset changes one control before the search fires. For example,
		// INCOMING_RECENT_FAILED_LOGONS leaves only Failed checked, so the query sends ["Failed"]
		// and the title reads "Filtered by Status". Report types with no case run the default
		// search.
		if (launchWithCannedSearch) {
			LogonSessionSummaryReport.LogonSessionSummaryReportType reportType = (LogonSessionSummaryReport.LogonSessionSummaryReportType) evt.getData();
			switch (reportType) {
				case INCOMING_SUSPICIOUS_DESCRIPTIONS:
				case OUTGOING_SUSPICIOUS_DESCRIPTIONS:
					// Through the two-way binding this also ticks the checkbox and disables the
					// other filter boxes.
					showOnlySuspiciousItems.set(true);
					break;
				case INCOMING_RECENT_FAILED_LOGONS:
					loginStatusSuccessCB.setSelected(false);
					loginStatusFailedCB.setSelected(true);
					loginStatusUnknownCB.setSelected(false);
					break;
				case INCOMING_NEW_INTERACTIVE_USERS:
				case OUTGOING_NEW_INTERACTIVE_USERS:
					groupbyCombo.getSelectionModel().select(GroupByOption.USER);
					break;
				case INCOMING_NEW_INTERACTIVE_HOSTS:
				case OUTGOING_NEW_INTERACTIVE_HOSTS:
					groupbyCombo.getSelectionModel().select(GroupByOption.HOST);
					break;
				case INCOMING_NETWORK_LOGONS:
					// The network preset applies only if the filter fetch listed that type;
					// otherwise every type stays checked.
					if (typeComboCheckbox.getItems().contains(CTLogonSession.LogonType.LT_NETWORK)) {
						typeComboCheckbox.getCheckModel().clearChecks();
						typeComboCheckbox.getCheckModel().check(CTLogonSession.LogonType.LT_NETWORK);
					}
					break;
				default:
					break;
			}
		}

		//run the search with the current filters
		searchActionButton.fire();

		// reset the dirty flag
		needsRefresh.set(false);
	}

	/**
	 * An EventBus subscriber. When new items arrive for the LOGON_SESSIONS task, the next load
	 * runs a query instead of returning early, and nothing is repainted now.
	 */
	@com.google.common.eventbus.Subscribe
	@Override
	public void handle(DataLoadTaskStatusEvent event) {
		if (Objects.nonNull(getDataLoadTaskId())
				&& getDataLoadTaskId() == event.getDataLoadTaskId()
				&& event.getTaskStatus() == DataProvider.UpdateType.NEW_ITEMS) {
			setNeedsRefresh();
		}
	}

	/**
	 * Also an EventBus subscriber. The end of session processing marks the view dirty for the next
	 * load.
	 */
	@com.google.common.eventbus.Subscribe
	public void handle(WrappedRelayEvent event) {
		//mark for refresh once session processing completes
		if (event.getEvent() instanceof SessionProcessingComplete) {
			setNeedsRefresh();
		}
	}

	/**
	 * Slides the search controls to x 0 when shown, or to minus their preferred width when hidden.
	 * For example, a preferred width of 300 moves them to -300, just off the left edge.
	 */
	private void animateSearchArea() {
		if (showSearchArea.get()) {
			slideMenuPane(0);
		} else {
			slideMenuPane(-searchControlContainer.prefWidth(-1));
		}
	}

	private void slideMenuPane(double toX) {
		// pan x location of search control container in 200ms to specified location
		final KeyValue keyValue = new KeyValue(searchControlContainerLocation, toX);
		// The timeline moves searchControlContainerLocation from its current value to toX over 200
		// ms. Each step fires the listener that calls updateSearchAnchors.
		final KeyFrame keyFrame = new KeyFrame(Duration.millis(200), keyValue);

		// run timeline
		final Timeline timeline = new Timeline(keyFrame);
		timeline.play();
	}

	private double getSearchControlContainerLocation() {
		return searchControlContainerLocation.get();
	}

	/**
	 * Java field initializers run when the object is constructed, before FXML calls initialize, so
	 * the listener in initFiltersAndControls attaches to this property. It starts at 0, which is
	 * the shown position.
	 */
	private DoubleProperty searchControlContainerLocation = new SimpleDoubleProperty(LogonSessionsDetailsAbstract.this, "searchControlContainerLocation");

	private void updateSearchAnchors() {
		// update the anchors whenever the location changes. resultsContainerStackPane location is to the right of the menu pane
		AnchorPane.setLeftAnchor(searchControlContainer, getSearchControlContainerLocation());
		// The results pane keeps to the right edge of the search controls. With location -150 and
		// width 300, the results get a left anchor of 150, and at -300 they start at 0.
		AnchorPane.setLeftAnchor(resultsContainerStackPane, getSearchControlContainerLocation() + searchControlContainer.getWidth());
	}

	/**
	 * The help popover is built on the first click and reused after that. Each click toggles it,
	 * showing it at helpImageView or hiding it if it is already showing.
	 */
	@FXML
	void helpClicked(MouseEvent event) {
		// Create the Popover
		if (helpPopOver == null) {
			helpPopOver = new PopOver();
			LogonsHelpPopOverView logonsHelpView = new LogonsHelpPopOverView();
			helpPopOver.setContentNode(logonsHelpView);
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
	 * @return whether or not all login status are toggled on
	 */
	private boolean allStatusesSelected() {
		// When all three are checked, getLogonSessionQueryConstraints sends no status filter, and
		// the titles leave out the "Status" part.
		boolean allSelected = loginStatusSuccessCB.isSelected()
				&& loginStatusFailedCB.isSelected()
				&& loginStatusUnknownCB.isSelected();
		return allSelected;
	}


	/**
	 * Each option's key list is sent as the query's group-by options. NO_GROUPING's empty list is
	 * never sent for a group listing, because the search action goes to the detail level for it.
	 * toString supplies the combo text and the grouped title.
	 */
	private enum GroupByOption {
		USER_HOST("User & Host", List.of("user", "host")),
		USER("User", List.of("user")),
		HOST("Host", List.of("host")),
		NO_GROUPING("No Grouping", List.of());

		private final String displayString;
		private final List<String> options;

		GroupByOption(String displayString, List options) {
			this.displayString = displayString;
			this.options = options;
		}

		public List<String> getOptions() {
			return this.options;
		}

		@Override
		public String toString() {
			return displayString;
		}
	}

	/**
	 * Each option gives the column and direction pairs sent as order-by. Logon count orders also
	 * sort by start_time DESC, so groups with equal counts list the most recent first.
	 */
	private enum OrderByOption {
		LAST_LOGIN_TIME_DESC("Last Logon Time, Desc", List.of(new LogonSessionQueryConstraints.OrderBy("start_time", "DESC"))),
		LAST_LOGIN_TIME_ASC("Last Logon Time, Asc", List.of(new LogonSessionQueryConstraints.OrderBy("start_time", "ASC"))),
		LOGIN_COUNT_DESC("Logon Count, Desc", List.of(new LogonSessionQueryConstraints.OrderBy("logon_count", "DESC"), new LogonSessionQueryConstraints.OrderBy("start_time", "DESC"))),
		LOGIN_COUNT_ASC("Logon Count, Asc", List.of(new LogonSessionQueryConstraints.OrderBy("logon_count", "ASC"), new LogonSessionQueryConstraints.OrderBy("start_time", "DESC")));

		private final String displayString;
		private final List<LogonSessionQueryConstraints.OrderBy> options;

		OrderByOption(String displayString, List<LogonSessionQueryConstraints.OrderBy> options) {
			this.displayString = displayString;
			this.options = options;
		}

		public List<LogonSessionQueryConstraints.OrderBy> getOptions() {
			return this.options;
		}

		@Override
		public String toString() {
			return displayString;
		}
	}

	/**
	 * Created on the first help click and kept for later toggles.
	 */
	private PopOver helpPopOver;
	/**
	 * Page size of the detail table. Offsets move in steps of 500, so a page starts at 0, 500,
	 * 1000 and so on.
	 */
	private final long dtlLimit = 500L;
	private final AtomicLong dtlOffset = new AtomicLong(0L);
	/**
	 * -1 means the total is unknown, so the next detail fetch takes it from the group or from a
	 * count query.
	 */
	private final AtomicLong dtlTotalCount = new AtomicLong(-1L);

	/**
	 * Steps back one page, for example from offset 1000 to 500, and refetches with the same group.
	 * At offset 0 it refetches page 0. The total is kept, so no new count query runs.
	 */
	private final EventHandler<ActionEvent> dtlPageBackward = (ActionEvent event) -> {
		long currentValue = dtlOffset.get();
		if (currentValue > 0) {
			dtlOffset.getAndAdd(-dtlLimit);
		}

		fetchLogonSessions(currentGroupSelection);
	};

	/**
	 * Only reachable while the next button is enabled, that is, while the rows shown so far are
	 * fewer than the total.
	 */
	private final EventHandler<ActionEvent> dtlPageForward = (ActionEvent event) -> {
		dtlOffset.addAndGet(dtlLimit);
		fetchLogonSessions(currentGroupSelection);
	};

	/**
	 * Page size of the grouped table, in the same 500-row steps as the detail table.
	 */
	private final long grpLimit = 500L;
	private final AtomicLong grpOffset = new AtomicLong(0L);
	private final AtomicLong grpTotalCount = new AtomicLong(-1L);

	/**
	 * Steps the group offset back one page, never below 0, and reloads with the cached total.
	 */
	private final EventHandler<ActionEvent> grpPageBackward = (ActionEvent event) -> {
		long currentValue = grpOffset.get();
		if (currentValue > 0) {
			grpOffset.getAndAdd(-grpLimit);
		}

		fetchLogonGroupData();
	};

	/**
	 * Moves to the next group page. It is only enabled when the page's last row is below the
	 * counted total.
	 */
	private final EventHandler<ActionEvent> grpPageForward = (ActionEvent event) -> {
		grpOffset.addAndGet(grpLimit);
		fetchLogonGroupData();
	};

	/**
	 * @return the search field of the logon details page
	 */
	TextField getDetailsSearchField() { return dtlSearchField; }
}
