/*
 * Builds the inbound logon summary tab. It is a JavaFX view loaded from its own FXML that shows an
 * overview of session counts and log date ranges, several small tables of logon groups, users and
 * suspicious descriptions, and a histogram. Loading the FXML calls initialize, which wires cell
 * factories, placeholders and hyperlinks; each hyperlink posts an ActivateTableViewEvent naming
 * one report type. load stores the collection and data provider, then fetchLogonSessionsReport
 * resets every section, shows progress indicators, asks SessionItemsManager for a
 * LogonSessionSummaryReport covering eight report types, and routes each returned list to its
 * table, label or histogram by type. load has to run before any fetch, because the fetch reads the
 * stored collection.
 */
package com.dorrolia.df.cybertriage.ui.views;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.model.LogonSessionGroup;
import com.dorrolia.df.cybertriage.core.items.model.LogonSessionSummaryReport;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.data.LogonSessionItems;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.listener.TaskEventListener;
import com.dorrolia.df.cybertriage.ui.controls.HistogramControl;
import com.dorrolia.df.cybertriage.ui.widgets.LogonSessionsTable;
import com.dorrolia.fx.event.ActivateTableViewEvent;
import com.dorrolia.fx.utils.FXService;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InboundLogonSummaryView extends AbstractSummaryView {

    private static final Logger LOGGER = LoggerFactory.getLogger(InboundLogonSummaryView.class);

    /**
     * Kept from the constructor and assigned before the FXML loads.
     */
    private final Stage stage;
    private EventBus eventBus;
    private TaskEventListener listener;
    /**
     * Set by each call to load and read by the fetch through getCollection to pick which
     * collection's report to request; null until load first runs.
     */
    private Collection collection;
    private Incident incident;
    /**
     * Set by load; the fetch uses it to look up the item processor for getDataLoadTaskId, and load
     * clears its latest ActivateTableViewEvent.
     */
    private DataProvider dataprovider;

    /**
     * Created by the field initializer, which runs before the constructor body, so it already
     * exists when FXML loading calls initialize and init adds it to histogramVbox. The same
     * control is reused across loads: load clears it and each fetch hands it new items.
     */
    private HistogramControl histogramControl = new HistogramControl();

    /**
     * The Long count columns here and below read numberOfLogons from LogonSessionGroup rows
     * through the PropertyValueFactory set in init, so the row property must produce a number.
     */
    @FXML // fx:id="failedRemoteCountColumn"
    private TableColumn<LogonSessionGroup, Long> failedRemoteCountColumn; // Value injected by FXMLLoader

    @FXML // fx:id="failedRemoteHostColumn"
    private TableColumn<LogonSessionGroup, String> failedRemoteHostColumn; // Value injected by FXMLLoader

    @FXML // fx:id="failedRemoteUserColumn"
    private TableColumn<LogonSessionGroup, String> failedRemoteUserColumn; // Value injected by FXMLLoader

    @FXML // fx:id="histogramVbox"
    private VBox histogramVbox; // Value injected by FXMLLoader

    @FXML // fx:id="histogramsTitle"
    private Label histogramsTitle; // Value injected by FXMLLoader

    @FXML // fx:id="newInteractiveHostColumn"
    private TableColumn<LogonSessionGroup, String> newInteractiveHostColumn; // Value injected by FXMLLoader

    @FXML // fx:id="newInteractiveHostsCountColumn"
    private TableColumn<LogonSessionGroup, Long> newInteractiveHostsCountColumn; // Value injected by FXMLLoader

    @FXML // fx:id="newInteractiveHostsTable"
    private TableView<LogonSessionGroup> newInteractiveHostsTable; // Value injected by FXMLLoader

    @FXML // fx:id="newInteractiveHostsTitle"
    private Label newInteractiveHostsTitle; // Value injected by FXMLLoader

    @FXML // fx:id="newInteractiveHostsUserColumn"
    private TableColumn<LogonSessionGroup, String> newInteractiveHostsUserColumn; // Value injected by FXMLLoader

    @FXML // fx:id="newInteractiveHostsVbox"
    private VBox newInteractiveHostsVbox; // Value injected by FXMLLoader

    /**
     * Unlike the other logon tables, rows here are CTUser objects, and only the username column is
     * wired, reading itemName.
     */
    @FXML // fx:id="newInteractiveUsersTable"
    private TableView<CTUser> newInteractiveUsersTable; // Value injected by FXMLLoader

    @FXML // fx:id="newInteractiveUsersTitle"
    private Label newInteractiveUsersTitle; // Value injected by FXMLLoader

    @FXML // fx:id="newInteractiveUsersVbox"
    private VBox newInteractiveUsersVbox; // Value injected by FXMLLoader

    @FXML // fx:id="newNetworkLogonsContainer"
    private VBox newNetworkLogonsContainer; // Value injected by FXMLLoader

    @FXML // fx:id="newNetworkLogonsTitle"
    private Label newNetworkLogonsTitle; // Value injected by FXMLLoader

    @FXML // fx:id="newNetworkLogonsVbox"
    private VBox newNetworkLogonsVbox; // Value injected by FXMLLoader

    @FXML // fx:id="nwLogonCountColumn"
    private TableColumn<LogonSessionGroup, Long> nwLogonCountColumn; // Value injected by FXMLLoader

    @FXML // fx:id="nwLogonLocalUserColumn"
    private TableColumn<LogonSessionGroup, String> nwLogonLocalUserColumn; // Value injected by FXMLLoader

    @FXML // fx:id="nwLogonRemoteHostColumn"
    private TableColumn<LogonSessionGroup, String> nwLogonRemoteHostColumn; // Value injected by FXMLLoader

    @FXML // fx:id="nwLogonTableView"
    private TableView<LogonSessionGroup> nwLogonTableView; // Value injected by FXMLLoader

    @FXML // fx:id="overviewContainer"
    private VBox overviewContainer; // Value injected by FXMLLoader

    @FXML // fx:id="overviewGrid"
    private GridPane overviewGrid; // Value injected by FXMLLoader

    @FXML // fx:id="overviewNumSessionsLabel"
    private Label overviewNumSessionsLabel; // Value injected by FXMLLoader

    /**
     * Shown in place of overviewContainer while the overview or logs overview section is loading;
     * see showOverviewProgressIndicator.
     */
    @FXML // fx:id="overviewProgressContainer"
    private VBox overviewProgressContainer; // Value injected by FXMLLoader

    @FXML // fx:id="overviewSecurityLogRangeLabel"
    private Label overviewSecurityLogRangeLabel; // Value injected by FXMLLoader

    @FXML // fx:id="overviewTerminalServicesLogRange"
    private Label overviewTerminalServicesLogRange; // Value injected by FXMLLoader

    @FXML // fx:id="overviewTitle"
    private Label overviewTitle; // Value injected by FXMLLoader

    @FXML // fx:id="overviewVbox"
    private VBox overviewVbox; // Value injected by FXMLLoader

    @FXML // fx:id="recentFailedRemoteLogonsTable"
    private TableView<LogonSessionGroup> recentFailedRemoteLogonsTable; // Value injected by FXMLLoader

    @FXML // fx:id="recentFailedRemoteLogonsTitle"
    private Label recentFailedRemoteLogonsTitle; // Value injected by FXMLLoader

    @FXML // fx:id="recentFailedRemoteLogonsVbox"
    private VBox recentFailedRemoteLogonsVbox; // Value injected by FXMLLoader

    /**
     * Rows of the suspicious table are bare description strings, so both type parameters are
     * String and the cell value is the row itself.
     */
    @FXML // fx:id="suspiciousDescriptionColumn"
    private TableColumn<String, String> suspiciousDescriptionColumn; // Value injected by FXMLLoader

    @FXML // fx:id="suspiciousDescriptionsTable"
    private TableView<String> suspiciousDescriptionsTable; // Value injected by FXMLLoader

    @FXML // fx:id="suspiciousTitle"
    private Label suspiciousTitle; // Value injected by FXMLLoader

    @FXML // fx:id="suspiciousVbox"
    private VBox suspiciousVbox; // Value injected by FXMLLoader

    @FXML // fx:id="usernameColumn"
    private TableColumn<CTUser, String> usernameColumn; // Value injected by FXMLLoader

    @FXML // fx:id="viewAllFailedLink"
    private Hyperlink viewAllFailedLink; // Value injected by FXMLLoader

    @FXML // fx:id="viewAllNetworkSessionsLink"
    private Hyperlink viewAllNetworkSessionsLink; // Value injected by FXMLLoader

    @FXML // fx:id="viewAllSessionsLink"
    private Hyperlink viewAllSessionsLink; // Value injected by FXMLLoader

    @FXML // fx:id="viewAllSuspiciousLink"
    private Hyperlink viewAllSuspiciousLink; // Value injected by FXMLLoader

    @FXML // fx:id="viewSessionsByHostLink"
    private Hyperlink viewSessionsByHostLink; // Value injected by FXMLLoader

    @FXML // fx:id="viewSessionsByUserLink"
    private Hyperlink viewSessionsByUserLink; // Value injected by FXMLLoader

    /**
     * Placeholder texts: init installs them as Label placeholders, setProgressIndicator swaps them
     * for a spinner, and removeProgressIndicators puts them back, so each text must stay in step
     * across those places.
     */
    private final String suspiciousDescriptionsPlaceholder = "No Suspicious Inbound Logons";

    private final String recentFailedRemoteLogonsPlaceholder = "No Recent Failed Remote Logons Found";
    
    private final String newInteractiveUsersPlaceholder = "No New Interactive Users Found";

    private final String newInteractiveHostsPlaceholder = "No New Interactive Hosts Found";

    private final String networkLogonsPlaceholder = "No Incoming Network Logons";

    /**
     * Used twice: load passes it to histogramControl.clear, and removeProgressIndicators sets it
     * on the histogram's inner table.
     */
    private final String histogramLogonsPlaceholder = "No Logons found (past 12 months)";

    /**
     * Written into both log range labels before each fetch; it stays if LOGS_OVERVIEW has no
     * matching log type or the report lookup fails.
     */
    private final String logDateRangeUnknownMessage = "Unknown";

    @FXML
    void initialize() {
        assert failedRemoteCountColumn != null : "fx:id=\"failedRemoteCountColumn\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert failedRemoteHostColumn != null : "fx:id=\"failedRemoteHostColumn\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert failedRemoteUserColumn != null : "fx:id=\"failedRemoteUserColumn\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert histogramVbox != null : "fx:id=\"histogramVbox\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert histogramsTitle != null : "fx:id=\"histogramsTitle\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert newInteractiveHostColumn != null : "fx:id=\"newInteractiveHostColumn\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert newInteractiveHostsCountColumn != null : "fx:id=\"newInteractiveHostsCountColumn\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert newInteractiveHostsTable != null : "fx:id=\"newInteractiveHostsTable\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert newInteractiveHostsTitle != null : "fx:id=\"newInteractiveHostsTitle\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert newInteractiveHostsUserColumn != null : "fx:id=\"newInteractiveHostsUserColumn\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert newInteractiveHostsVbox != null : "fx:id=\"newInteractiveHostsVbox\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert newInteractiveUsersTable != null : "fx:id=\"newInteractiveUsersTable\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert newInteractiveUsersTitle != null : "fx:id=\"newInteractiveUsersTitle\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert newInteractiveUsersVbox != null : "fx:id=\"newInteractiveUsersVbox\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert newNetworkLogonsContainer != null : "fx:id=\"newNetworkLogonsContainer\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert newNetworkLogonsTitle != null : "fx:id=\"newNetworkLogonsTitle\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert newNetworkLogonsVbox != null : "fx:id=\"newNetworkLogonsVbox\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert nwLogonCountColumn != null : "fx:id=\"nwLogonCountColumn\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert nwLogonLocalUserColumn != null : "fx:id=\"nwLogonLocalUserColumn\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert nwLogonRemoteHostColumn != null : "fx:id=\"nwLogonRemoteHostColumn\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert nwLogonTableView != null : "fx:id=\"nwLogonTableView\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert overviewContainer != null : "fx:id=\"overviewContainer\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert overviewGrid != null : "fx:id=\"overviewGrid\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert overviewNumSessionsLabel != null : "fx:id=\"overviewNumSessionsLabel\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert overviewProgressContainer != null : "fx:id=\"overviewProgressContainer\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert overviewSecurityLogRangeLabel != null : "fx:id=\"overviewSecurityLogRangeLabel\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert overviewTerminalServicesLogRange != null : "fx:id=\"overviewTerminalServicesLogRange\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert overviewTitle != null : "fx:id=\"overviewTitle\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert overviewVbox != null : "fx:id=\"overviewVbox\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert recentFailedRemoteLogonsTable != null : "fx:id=\"recentFailedRemoteLogonsTable\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert recentFailedRemoteLogonsTitle != null : "fx:id=\"recentFailedRemoteLogonsTitle\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert recentFailedRemoteLogonsVbox != null : "fx:id=\"recentFailedRemoteLogonsVbox\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert suspiciousDescriptionColumn != null : "fx:id=\"suspiciousDescriptionColumn\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert suspiciousDescriptionsTable != null : "fx:id=\"suspiciousDescriptionsTable\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert suspiciousTitle != null : "fx:id=\"suspiciousTitle\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert suspiciousVbox != null : "fx:id=\"suspiciousVbox\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert usernameColumn != null : "fx:id=\"usernameColumn\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert viewAllFailedLink != null : "fx:id=\"viewAllFailedLink\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert viewAllNetworkSessionsLink != null : "fx:id=\"viewAllNetworkSessionsLink\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert viewAllSessionsLink != null : "fx:id=\"viewAllSessionsLink\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert viewAllSuspiciousLink != null : "fx:id=\"viewAllSuspiciousLink\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert viewSessionsByHostLink != null : "fx:id=\"viewSessionsByHostLink\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";
        assert viewSessionsByUserLink != null : "fx:id=\"viewSessionsByUserLink\" was not injected: check your FXML file 'InboundLogonSummaryView.fxml'.";

        // Runs last so that every injected node is in place before column factories, placeholders
        // and link handlers are attached.
        init();
    }

    /**
     * Loads the FXML with this object as both root and controller, so the FXML's top element has
     * to be an fx:root compatible with this class. Data fields such as collection stay unset until
     * load is called.
     */
    public InboundLogonSummaryView(Stage stage) {
        // Assigned before load so it is already set while initialize runs.
        this.stage = stage;

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("InboundLogonSummaryView.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        // An IOException is only logged, and the constructor still returns. The @FXML fields then
        // stay null and initialize never runs, so later calls that touch the injected nodes, such
        // as load, would throw NullPointerException.
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Error occurred loading fxml file.", exception);
        }
    }

    /**
     * Wires each table once. PropertyValueFactory looks up the named property on the row object;
     * for example, "sourceHost" reads sourceHostProperty() or else getSourceHost(). The names must
     * match members of LogonSessionGroup and CTUser, or the cells stay empty.
     */
    private void init() {
        usernameColumn.setCellValueFactory(new PropertyValueFactory<>("itemName"));
        // The row is already the display string, so the value factory wraps cdf.getValue()
        // directly instead of looking up a property.
        suspiciousDescriptionColumn.setCellValueFactory((cdf) -> new SimpleStringProperty(cdf.getValue()));
        // The failed remote, new interactive host and network logon tables share the same three
        // LogonSessionGroup properties: destinationUser, sourceHost and numberOfLogons.
        failedRemoteUserColumn.setCellValueFactory(new PropertyValueFactory<>("destinationUser"));
        failedRemoteHostColumn.setCellValueFactory(new PropertyValueFactory<>("sourceHost"));
        failedRemoteCountColumn.setCellValueFactory(new PropertyValueFactory<>("numberOfLogons"));
        
        newInteractiveHostsUserColumn.setCellValueFactory(new PropertyValueFactory<>("destinationUser"));
        newInteractiveHostColumn.setCellValueFactory(new PropertyValueFactory<>("sourceHost"));
        newInteractiveHostsCountColumn.setCellValueFactory(new PropertyValueFactory<>("numberOfLogons"));

        nwLogonLocalUserColumn.setCellValueFactory(new PropertyValueFactory<>("destinationUser"));
        nwLogonRemoteHostColumn.setCellValueFactory(new PropertyValueFactory<>("sourceHost"));
        nwLogonCountColumn.setCellValueFactory(new PropertyValueFactory<>("numberOfLogons"));

        // Draws each suspicious description with the icon of a fixed score.
        suspiciousDescriptionColumn.setCellFactory(param -> new TableCell<String, String>() {
            @Override
            public void updateItem(String item, boolean empty) {
                // Cells are reused while scrolling, so an empty or null cell must clear its
                // tooltip, graphic and text, or it would keep showing the previous row's
                // description.
                if (empty || item == null) {
                    setTooltip(null);
                    setGraphic(null);
                    setText(null);
                    return;
                }
                // A blank string such as "   " gets no icon and no text, and any non-blank
                // description gets both. The tooltip is not touched on either of these paths.
                if (StringUtils.isNotBlank(item)) {
                    // Every suspicious entry gets LIKELY_NOTABLE; the score's style class picks
                    // the icon through CSSImageView.
                    CTScore score = CTScore.LIKELY_NOTABLE;
                    setGraphic(CSSImageView.withStyleClass(score.getStyleClass()));
                    setText(item);
                } else {
                    setGraphic(null);
                    setText(null);
                }
            }
        });
        // Only these two user columns get GroupedScoreCellFactory; the network logon user column
        // keeps the default cell.
        failedRemoteUserColumn.setCellFactory(new GroupedScoreCellFactory());
        newInteractiveHostsUserColumn.setCellFactory(new GroupedScoreCellFactory());
        // Placeholders show only when a table has no items. These labels are the resting state
        // that removeProgressIndicators restores after each fetch.
        recentFailedRemoteLogonsTable.setPlaceholder(new Label(recentFailedRemoteLogonsPlaceholder));
        newInteractiveUsersTable.setPlaceholder(new Label(newInteractiveUsersPlaceholder));
        newInteractiveHostsTable.setPlaceholder(new Label(newInteractiveHostsPlaceholder));
        suspiciousDescriptionsTable.setPlaceholder(new Label(suspiciousDescriptionsPlaceholder));
        nwLogonTableView.setPlaceholder(new Label(networkLogonsPlaceholder));

        // Each link posts the same shape of ActivateTableViewEvent: the
        // INBOUND_LOGON_SESSIONS_TABLE key, a null second argument, "detailslistingTab" and this
        // view as source. Only the report type differs, and it tells the receiver which listing to
        // open. This link asks for INCOMING_OVERVIEW.
        viewAllSessionsLink.setOnAction(event -> {
            ActivateTableViewEvent.Key key = ActivateTableViewEvent.Key.INBOUND_LOGON_SESSIONS_TABLE;
            LogonSessionSummaryReport.LogonSessionSummaryReportType reportType = LogonSessionSummaryReport.LogonSessionSummaryReportType.INCOMING_OVERVIEW;
            ActivateTableViewEvent<LogonSessionSummaryReport.LogonSessionSummaryReportType> actEvt = new ActivateTableViewEvent<>(key, null, reportType, "detailslistingTab", this);
            GlobalEventManager.get().postEvent(actEvt);
        });
        // Maps to INCOMING_SUSPICIOUS_DESCRIPTIONS, the same type that fills
        // suspiciousDescriptionsTable.
        viewAllSuspiciousLink.setOnAction(event -> {
            ActivateTableViewEvent.Key key = ActivateTableViewEvent.Key.INBOUND_LOGON_SESSIONS_TABLE;
            LogonSessionSummaryReport.LogonSessionSummaryReportType reportType = LogonSessionSummaryReport.LogonSessionSummaryReportType.INCOMING_SUSPICIOUS_DESCRIPTIONS;
            ActivateTableViewEvent<LogonSessionSummaryReport.LogonSessionSummaryReportType> actEvt = new ActivateTableViewEvent<>(key, null, reportType, "detailslistingTab", this);
            GlobalEventManager.get().postEvent(actEvt);
        });
        // Maps to INCOMING_RECENT_FAILED_LOGONS, the type behind recentFailedRemoteLogonsTable.
        viewAllFailedLink.setOnAction(event -> {
            ActivateTableViewEvent.Key key = ActivateTableViewEvent.Key.INBOUND_LOGON_SESSIONS_TABLE;
            LogonSessionSummaryReport.LogonSessionSummaryReportType reportType = LogonSessionSummaryReport.LogonSessionSummaryReportType.INCOMING_RECENT_FAILED_LOGONS;
            ActivateTableViewEvent<LogonSessionSummaryReport.LogonSessionSummaryReportType> actEvt = new ActivateTableViewEvent<>(key, null, reportType, "detailslistingTab", this);
            GlobalEventManager.get().postEvent(actEvt);
        });
        // The by-user link maps to INCOMING_NEW_INTERACTIVE_USERS, the report behind
        // newInteractiveUsersTable.
        viewSessionsByUserLink.setOnAction(event -> {
            ActivateTableViewEvent.Key key = ActivateTableViewEvent.Key.INBOUND_LOGON_SESSIONS_TABLE;
            LogonSessionSummaryReport.LogonSessionSummaryReportType reportType = LogonSessionSummaryReport.LogonSessionSummaryReportType.INCOMING_NEW_INTERACTIVE_USERS;
            ActivateTableViewEvent<LogonSessionSummaryReport.LogonSessionSummaryReportType> actEvt = new ActivateTableViewEvent<>(key, null, reportType, "detailslistingTab", this);
            GlobalEventManager.get().postEvent(actEvt);
        });
        // The by-host link maps to INCOMING_NEW_INTERACTIVE_HOSTS, the report behind
        // newInteractiveHostsTable.
        viewSessionsByHostLink.setOnAction(event -> {
            ActivateTableViewEvent.Key key = ActivateTableViewEvent.Key.INBOUND_LOGON_SESSIONS_TABLE;
            LogonSessionSummaryReport.LogonSessionSummaryReportType reportType = LogonSessionSummaryReport.LogonSessionSummaryReportType.INCOMING_NEW_INTERACTIVE_HOSTS;
            ActivateTableViewEvent<LogonSessionSummaryReport.LogonSessionSummaryReportType> actEvt = new ActivateTableViewEvent<>(key, null, reportType, "detailslistingTab", this);
            GlobalEventManager.get().postEvent(actEvt);
        });
        // Maps to INCOMING_NETWORK_LOGONS, the report behind nwLogonTableView.
        viewAllNetworkSessionsLink.setOnAction(event -> {
            ActivateTableViewEvent.Key key = ActivateTableViewEvent.Key.INBOUND_LOGON_SESSIONS_TABLE;
            LogonSessionSummaryReport.LogonSessionSummaryReportType reportType = LogonSessionSummaryReport.LogonSessionSummaryReportType.INCOMING_NETWORK_LOGONS;
            ActivateTableViewEvent<LogonSessionSummaryReport.LogonSessionSummaryReportType> actEvt = new ActivateTableViewEvent<>(key, null, reportType, "detailslistingTab", this);
            GlobalEventManager.get().postEvent(actEvt);
        });

        // Added once here; load later clears and refills this same control rather than replacing
        // it.
        histogramVbox.getChildren().add(histogramControl);
    }

    /**
     * Each call replaces the stored collection, incident and data provider, then starts a fresh
     * fetch. Calling it again with another collection reloads every section.
     */
    @Override
    void load(Collection collection, Incident incident, DataProvider dataprovider) {
        this.collection = collection;
        this.incident = incident;
        this.dataprovider = dataprovider;
        // Resets the histogram to its empty-state text before the fetch, so an earlier
        // collection's data does not linger while the new data loads.
        this.histogramControl.clear(histogramLogonsPlaceholder);        
        // Asks for all eight sections in one request, and the same list decides which progress
        // indicators appear. The result arrives as a HashMap, so sections are applied in no fixed
        // order; each section writes only to its own nodes.
        fetchLogonSessionsReport(List.of(LogonSessionSummaryReport.LogonSessionSummaryReportType.INCOMING_OVERVIEW,LogonSessionSummaryReport.LogonSessionSummaryReportType.LOGS_OVERVIEW,
                LogonSessionSummaryReport.LogonSessionSummaryReportType.INCOMING_SUSPICIOUS_DESCRIPTIONS, LogonSessionSummaryReport.LogonSessionSummaryReportType.INCOMING_RECENT_FAILED_LOGONS,
                LogonSessionSummaryReport.LogonSessionSummaryReportType.INCOMING_NEW_INTERACTIVE_USERS,LogonSessionSummaryReport.LogonSessionSummaryReportType.INCOMING_NEW_INTERACTIVE_HOSTS,
                LogonSessionSummaryReport.LogonSessionSummaryReportType.INCOMING_NETWORK_LOGONS, LogonSessionSummaryReport.LogonSessionSummaryReportType.INCOMING_HISTOGRAM));
        // Runs once fetchLogonSessionsReport has returned, which is after the service has been
        // started.
        dataprovider.clearLatestActivateTableViewEvent();
    }

    @Override
    void setNewDataAvailable() {

    }

    /**
     * Returns the collection from the last load; it is null before the first load, and the fetch
     * would then fail when reading its id.
     */
    public Collection getCollection() {
        return collection;
    }

    /**
     * Fixed to LOGON_SESSIONS. The fetch passes it to getItemProcessor and casts the result to
     * LogonSessionItems, so that processor must be of that type. Otherwise the cast throws, and
     * the AppException handler around it does not catch that exception.
     */
    public DataProvider.DataLoadTask getDataLoadTaskId() {
        return DataProvider.DataLoadTask.LOGON_SESSIONS;
    }

    // Loads the requested report sections in the background, then fills the matching tables and labels.
    private void fetchLogonSessionsReport(List<LogonSessionSummaryReport.LogonSessionSummaryReportType> reportTypes) {
        // Built with a lambda that produces the section map, a lambda that applies it, a name and
        // a thread group type. The map value is a raw List because each section carries different
        // elements. Going by the casts and table types below, these are Pair entries for
        // INCOMING_OVERVIEW, LogOverview for LOGS_OVERVIEW, String for suspicious descriptions,
        // CTUser for new interactive users and LogonSessionGroup for the remaining tables.
        FXService<Map<LogonSessionSummaryReport.LogonSessionSummaryReportType, List>> fetchLogonSessionsReportService
                = new FXService<>(() -> {
                    // Spinners are queued first through Platform.runLater, so they appear while
                    // the report lookup below is running.
                    showProgressIndicators(reportTypes);
                    try {
                        // Uses the collection id from the last load and the same type list that
                        // drove the progress indicators.
                        LogonSessionSummaryReport report = SessionItemsManager.getInstance().getLogonSessionSummaryReport(getCollection().getCollectionId(), reportTypes);
                        Map<LogonSessionSummaryReport.LogonSessionSummaryReportType, List> response = new HashMap<>();
                        LogonSessionItems lsi = (LogonSessionItems) dataprovider.getItemProcessor(getDataLoadTaskId());
                        // Copies each returned section into the response under its type. Types not
                        // listed in the switch fall to default and are dropped. Sections the
                        // report omits are absent, so their nodes keep the empty state set before
                        // start.
                        for (Map.Entry<LogonSessionSummaryReport.LogonSessionSummaryReportType, List> reportEntry : report.getReportsMap().entrySet()) {
                            // The per-entry try keeps one failing section from losing the others:
                            // the error is logged and the loop moves on.
                            try {
                                LogonSessionSummaryReport.LogonSessionSummaryReportType type = reportEntry.getKey();
                                switch (type) {
                                    // Every listed type is copied as it is, so the stacked cases
                                    // and the single cases behave alike.
                                    case INCOMING_OVERVIEW:
                                        response.put(type, reportEntry.getValue());
                                        break;
                                    case LOGS_OVERVIEW:
                                        response.put(type, reportEntry.getValue());
                                        break;
                                    case INCOMING_SUSPICIOUS_DESCRIPTIONS:
                                        response.put(type, reportEntry.getValue());
                                        break;
                                    case INCOMING_RECENT_FAILED_LOGONS:
                                    case INCOMING_NEW_INTERACTIVE_HOSTS:
                                    case INCOMING_NETWORK_LOGONS:
                                        response.put(type, reportEntry.getValue());
                                        break;
                                    case INCOMING_NEW_INTERACTIVE_USERS:
                                        response.put(type, reportEntry.getValue());
                                        break;
                                    case INCOMING_HISTOGRAM:
                                        response.put(type, reportEntry.getValue());
                                        break;
                                    default:
                                        break;
                                }
                            } catch (IllegalArgumentException ex) {
                                LOGGER.error("Unknown report type detected {}", reportEntry.getKey());
                            } catch (Throwable ex) {
                                LOGGER.error("Unknown error occured while attempting to initialize {} - {}", reportEntry.getKey(), reportEntry.getValue(), ex);
                            }
                        }
                        return response;
                    } catch (AppException ex) {
                        LOGGER.error("Error looking up logon session group data", ex);
                        return Collections.emptyMap();
                    }
                }, (val) -> {
                    // val.size() counts report sections, not rows.
                    LOGGER.debug("setting {} items to logonDetailsTableView", val.size());

                    // Placeholders are restored before items are set, so a section that returned
                    // an empty list shows its text label instead of a spinner.
                    removeProgressIndicators();
                    for (var entry : val.entrySet()) {
                        switch (entry.getKey()) {
                            case INCOMING_OVERVIEW:
                                // The overview list holds key/value Pairs. Only the pair whose key
                                // equals the string form of FieldName.SIZE is shown; other keys
                                // are ignored.
                                for (var overviewProperties : entry.getValue()) {
                                    String key = ((Pair<String, Object>) overviewProperties).getLeft();
                                    
                                    if (FieldName.SIZE.toString().equals(key)) {
                                        // Going through Number accepts Integer or Long values. In
                                        // an English locale, 1234567 is shown as "1,234,567".
                                        Long numSessions = ((Number) ((Pair<String, Object>) overviewProperties).getRight()).longValue();
                                        overviewNumSessionsLabel.setText(String.format("%,d", numSessions));
                                    }
                                }
                                break;
                            case LOGS_OVERVIEW:
                                // Indexes the log overviews by log type; if two share a type, the
                                // later one in the list wins.
                                Map<CTWindowsEvent.LogType, LogonSessionSummaryReport.LogOverview> logOverviewMap = new HashMap<>();
                                for (Object obj : entry.getValue()) {
                                    LogonSessionSummaryReport.LogOverview logOverview = (LogonSessionSummaryReport.LogOverview) obj;
                                    logOverviewMap.put(logOverview.logType(), logOverview);
                                }
                                // SECURITY takes precedence over SECURITY_XP. When both exist, the
                                // label shows the SECURITY range; when neither exists, it keeps
                                // "Unknown".
                                if (logOverviewMap.containsKey(CTWindowsEvent.LogType.SECURITY)) {
                                    LogonSessionSummaryReport.LogOverview logOverview = logOverviewMap.get(CTWindowsEvent.LogType.SECURITY);
                                    overviewSecurityLogRangeLabel.setText(logOverview.getDisplayString());
                                }else if (logOverviewMap.containsKey(CTWindowsEvent.LogType.SECURITY_XP)) {
                                    LogonSessionSummaryReport.LogOverview logOverview = logOverviewMap.get(CTWindowsEvent.LogType.SECURITY_XP);
                                    overviewSecurityLogRangeLabel.setText(logOverview.getDisplayString());
                                }
                                
                                // The terminal services label has a single source,
                                // TERMINAL_SERVICES_LSM, with no fallback.
                                if (logOverviewMap.containsKey(CTWindowsEvent.LogType.TERMINAL_SERVICES_LSM)) {
                                    LogonSessionSummaryReport.LogOverview logOverview = logOverviewMap.get(CTWindowsEvent.LogType.TERMINAL_SERVICES_LSM);
                                    overviewTerminalServicesLogRange.setText(logOverview.getDisplayString());
                                }
                                break;
                            case INCOMING_SUSPICIOUS_DESCRIPTIONS:
                                // Each table gets a new observable list built from the section's
                                // rows, replacing the list that was cleared before the fetch.
                                suspiciousDescriptionsTable.setItems(FXCollections.observableArrayList(entry.getValue()));
                                break;
                            case INCOMING_RECENT_FAILED_LOGONS:
                                recentFailedRemoteLogonsTable.setItems(FXCollections.observableArrayList(entry.getValue()));
                                break;
                            case INCOMING_NEW_INTERACTIVE_USERS:
                                // Rows here must be CTUser, to match the table's type and its
                                // itemName column.
                                newInteractiveUsersTable.setItems(FXCollections.observableArrayList(entry.getValue()));
                                break;
                            case INCOMING_NEW_INTERACTIVE_HOSTS:
                                newInteractiveHostsTable.setItems(FXCollections.observableArrayList(entry.getValue()));
                                break;
                            case INCOMING_NETWORK_LOGONS:
                                nwLogonTableView.setItems(FXCollections.observableArrayList(entry.getValue()));
                                break;
                            case INCOMING_HISTOGRAM:
                                // The histogram receives the section list directly, not an
                                // observable copy.
                                histogramControl.setItems(entry.getValue());
                                break;
                            default:
                                break;
                        }
                    }

                }, "logon-summary-default", FXService.ThreadGroupType.DEFAULT);

        // Resets every section before start, so values from an earlier collection are not shown
        // while the new fetch runs. Sections missing from the result keep these reset values.
        overviewNumSessionsLabel.setText("");
        overviewSecurityLogRangeLabel.setText(logDateRangeUnknownMessage);
        overviewTerminalServicesLogRange.setText(logDateRangeUnknownMessage);
        
        suspiciousDescriptionsTable.getItems().clear();
        recentFailedRemoteLogonsTable.getItems().clear();
        newInteractiveUsersTable.getItems().clear();
        newInteractiveHostsTable.getItems().clear();
        nwLogonTableView.getItems().clear();
        
        // Started after the reset, so the reset cannot run after results have been applied.
        fetchLogonSessionsReportService.start();
    }

    public void cleanUpExistingSession() {
    }

    public void teardown() {
    }

    /**
     * Stores the bus for getEventBus. The link handlers in this class post through
     * GlobalEventManager, not through this bus.
     */
    @Override
    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * Label used for this view's tab.
     */
    @Override
    String getTabName() {
        return "Logon Summary";
    }

    /**
     * Maps each requested type to the node that should show a spinner. INCOMING_OVERVIEW and
     * LOGS_OVERVIEW share the overview panel, so when both are requested
     * showOverviewProgressIndicator runs twice and the second call sets the same state. Types not
     * listed do nothing.
     */
    private void showProgressIndicators(List<LogonSessionSummaryReport.LogonSessionSummaryReportType> reportTypes) {
        for( LogonSessionSummaryReport.LogonSessionSummaryReportType reportType : reportTypes){
            switch(reportType){
                case INCOMING_OVERVIEW: 
                case LOGS_OVERVIEW:
                    showOverviewProgressIndicator();
                    break;
                case INCOMING_SUSPICIOUS_DESCRIPTIONS:
                    setProgressIndicator(suspiciousDescriptionsTable);
                    break;
                case INCOMING_RECENT_FAILED_LOGONS:
                    setProgressIndicator(recentFailedRemoteLogonsTable);
                    break;
                case INCOMING_NEW_INTERACTIVE_USERS:
                    setProgressIndicator(newInteractiveUsersTable);
                    break;
                case INCOMING_NEW_INTERACTIVE_HOSTS:
                    setProgressIndicator(newInteractiveHostsTable);
                   break;
                case INCOMING_NETWORK_LOGONS:
                    setProgressIndicator(nwLogonTableView);
                    break;
                case INCOMING_HISTOGRAM:
                    // The histogram's inner table shows the spinner, and removeProgressIndicators
                    // gives it back the histogram placeholder text.
                    setProgressIndicator(histogramControl.getTableView());
                    break;
                default: break;
            }
        }
    }

    /**
     * Overload for LogonSessionsTable that delegates to its inner TableView.
     */
    private void setProgressIndicator(LogonSessionsTable logonSessionTable) {
        setProgressIndicator(logonSessionTable.getTableView());
    }

    /**
     * Builds a fresh 50x50 spinner on every call, because a JavaFX node can have only one parent,
     * so one spinner cannot serve several tables.
     */
    private void setProgressIndicator(TableView tableView) {
        ProgressIndicator pi = new ProgressIndicator();
        pi.setMaxSize(50.0, 50.0);

        // Platform.runLater queues these changes on the JavaFX application thread, so this can be
        // called from the fetch's first lambda. Clearing the items leaves the table empty, which
        // makes the spinner placeholder visible.
        Platform.runLater(() -> {
            tableView.setPlaceholder(new StackPane(pi));
            tableView.getItems().clear();
        });
    }

    /**
     * Hides the overview and sets managed to false so it stops taking layout space, leaving room
     * for the progress container.
     */
    private void showOverviewProgressIndicator() {
        Platform.runLater(() -> {
            overviewContainer.setVisible(false);
            overviewContainer.setManaged(false);
            overviewProgressContainer.setVisible(true);
        });
    }

    /**
     * Reverses showOverviewProgressIndicator; restoring managed brings the overview back into the
     * layout.
     */
    private void removeOverviewProgressIndicator() {
        Platform.runLater(() -> {
            overviewProgressContainer.setVisible(false);
            overviewContainer.setVisible(true);
            overviewContainer.setManaged(true);
        });
    }

    /**
     * Puts back the same placeholder texts that init installed. The overview part is queued with
     * Platform.runLater, while the table placeholders are set directly on the calling thread.
     */
    private void removeProgressIndicators() {
        removeOverviewProgressIndicator();
        suspiciousDescriptionsTable.setPlaceholder(new Label(suspiciousDescriptionsPlaceholder));
        recentFailedRemoteLogonsTable.setPlaceholder(new Label(recentFailedRemoteLogonsPlaceholder));
        newInteractiveUsersTable.setPlaceholder(new Label(newInteractiveUsersPlaceholder));
        newInteractiveHostsTable.setPlaceholder(new Label(newInteractiveHostsPlaceholder));
        nwLogonTableView.setPlaceholder(new Label(networkLogonsPlaceholder));
        histogramControl.getTableView().setPlaceholder(new Label(histogramLogonsPlaceholder));
    }
}
