/*
 * Shows a summary tab of outgoing logon sessions for one collection, built from an FXML layout
 * that uses this object as both root and controller. The constructor loads the layout, and the
 * FXML loader then calls initialize and init, which set up the table columns, placeholders, link
 * handlers and histogram. Each call to load stores the collection, incident and data provider,
 * then asks for six report types through fetchLogonSessionsReport. That method blanks the widgets
 * and starts an FXService task. The task shows spinners, fetches the report from
 * SessionItemsManager, and hands a map keyed by report type to a callback that fills the labels,
 * tables and histogram. The four hyperlinks post an ActivateTableViewEvent through
 * GlobalEventManager to open the detailed outbound sessions table for one report type.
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

public class OutgoingLogonSummaryView extends AbstractSummaryView {

    /**
     * Shared logger for FXML load failures, report lookup errors and the debug count of returned
     * report entries.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(OutgoingLogonSummaryView.class);
    /**
     * Set once in the constructor, before the FXML load runs initialize.
     */
    private final Stage stage;
    /**
     * Kept only so getEventBus can return it; the link handlers post through GlobalEventManager
     * instead.
     */
    private EventBus eventBus;
    private TaskEventListener listener;
    /**
     * Set by load; the fetch task reads it through getCollection to get the collection id for the
     * report query.
     */
    private Collection collection;
    private Incident incident;
    /**
     * Set by load; the fetch task asks it for the item processor of getDataLoadTaskId, and load
     * clears its latest activate-table event.
     */
    private DataProvider dataprovider;

    /**
     * Created by the field initializer, so it already exists when the FXML loader calls initialize
     * from inside the constructor. init adds it to histogramVbox.
     */
    private HistogramControl histogramControl = new HistogramControl();

    @FXML
    private VBox histogramVbox;

    @FXML
    private Label histogramsTitle;

    @FXML
    private Label newInteractiveHostsTitle;

    @FXML
    private VBox newInteractiveHostsVbox;

    @FXML
    private TableView<LogonSessionGroup> newInteractiveHostsTable;

    @FXML
    private TableColumn<LogonSessionGroup, String> newInteractiveHostsUserColumn;

    @FXML
    private TableColumn<LogonSessionGroup, String> newInteractiveHostColumn;

    @FXML
    private TableColumn<LogonSessionGroup, Long> newInteractiveHostsCountColumn;

    @FXML
    private Label newInteractiveUsersTitle;

    @FXML
    private VBox newInteractiveUsersVbox;

    @FXML
    private TableView<CTUser> newInteractiveUsersTable;

    @FXML
    private TableColumn<CTUser, String> usernameColumn;

    @FXML
    private Label overviewTitle;

    @FXML
    private VBox overviewVbox;

    @FXML
    private Label suspiciousTitle;

    @FXML
    private VBox suspiciousVbox;

    @FXML
    private TableView<String> suspiciousDescriptionsTable;

    @FXML
    private TableColumn<String, String> suspiciousDescriptionColumn;

    @FXML
    private Hyperlink viewAllSessionsLink;

    @FXML
    private Hyperlink viewAllSuspiciousLink;

    @FXML
    private Hyperlink viewSessionsByHostLink;

    @FXML
    private Hyperlink viewSessionsByUserLink;

    @FXML
    private VBox overviewContainer;

    @FXML
    private GridPane overviewGrid;

    @FXML
    private Label overviewNumSessionsLabel;

    @FXML
    private Label overviewSecurityLogRangeLabel;

    @FXML
    private Label overviewTerminalServicesRDPLogRange;

    @FXML
    private VBox overviewProgressContainer;

    /**
     * These four texts are set as table placeholders in init and set again by
     * removeProgressIndicators, because setProgressIndicator replaces each placeholder with a
     * spinner while a fetch runs.
     */
    private final String suspiciousDescriptionsPlaceholder = "No Suspicious Outgoing Logons";
    private final String newInteractiveUsersPlaceholder = "No New Interactive Users Found";
    private final String newInteractiveHostsPlaceholder = "No New Interactive Hosts Found";
    private final String histogramLogonsPlaceholder = "No Outgoing Logons With Timestamps Found (past 12 months)";

    /**
     * Shown in both log-range labels before each fetch. A label keeps this text when the
     * LOGS_OVERVIEW result has no entry for its log type.
     */
    private final String logDateRangeUnknownMessage = "Unknown";

    @FXML
    void initialize()
    {
        assert histogramVbox != null : "fx:id=\"histogramVbox\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert histogramsTitle != null : "fx:id=\"histogramsTitle\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert newInteractiveHostsTitle != null : "fx:id=\"newInteractiveHostsTitle\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert newInteractiveHostsVbox != null : "fx:id=\"newInteractiveHostsVbox\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert newInteractiveHostsTable != null : "fx:id=\"newInteractiveHostsTable\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert newInteractiveHostsUserColumn != null : "fx:id=\"newInteractiveHostsUserColumn\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert newInteractiveHostColumn != null : "fx:id=\"newInteractiveHostColumn\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert newInteractiveHostsCountColumn != null : "fx:id=\"newInteractiveHostsCountColumn\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert newInteractiveUsersTitle != null : "fx:id=\"newInteractiveUsersTitle\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert newInteractiveUsersVbox != null : "fx:id=\"newInteractiveUsersVbox\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert newInteractiveUsersTable != null : "fx:id=\"newInteractiveUsersTable\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert usernameColumn != null : "fx:id=\"usernameColumn\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert overviewTitle != null : "fx:id=\"overviewTitle\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert overviewVbox != null : "fx:id=\"overviewVbox\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert suspiciousTitle != null : "fx:id=\"suspiciousTitle\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert suspiciousVbox != null : "fx:id=\"suspiciousVbox\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert suspiciousDescriptionsTable != null : "fx:id=\"suspiciousDescriptionsTable\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert suspiciousDescriptionColumn != null : "fx:id=\"suspiciousDescriptionColumn\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert viewAllSessionsLink != null : "fx:id=\"viewAllSessionsLink\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert viewAllSuspiciousLink != null : "fx:id=\"viewAllSuspiciousLink\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert viewSessionsByHostLink != null : "fx:id=\"viewSessionsByHostLink\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert viewSessionsByUserLink != null : "fx:id=\"viewSessionsByUserLink\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert overviewContainer != null : "fx:id=\"overviewContainer\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert overviewGrid != null : "fx:id=\"overviewGrid\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert overviewNumSessionsLabel != null : "fx:id=\"overviewNumSessionsLabel\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert overviewSecurityLogRangeLabel != null : "fx:id=\"overviewSecurityLogRangeLabel\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert overviewTerminalServicesRDPLogRange != null : "fx:id=\"overviewTerminalServicesRDPLogRange\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";
        assert overviewProgressContainer != null : "fx:id=\"overviewProgressContainer\" was not injected: check your FXML file 'OutgoingLogonSummaryView.fxml'.";

        init();
    }

    /**
     * Setting this object as both root and controller means the FXML must use fx:root and must
     * declare handlers and fx:ids on this class. An IOException is logged and not rethrown. In
     * that case initialize and init never run, and the view is left without its controls.
     */
    public OutgoingLogonSummaryView(Stage stage)
    {
        this.stage = stage;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("OutgoingLogonSummaryView.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try
        {
            fxmlLoader.load();
        } catch (IOException exception)
        {
            LOGGER.error("Error occurred loading fxml file.", exception);
        }
    }

    /**
     * Runs once per instance from initialize. It attaches cell factories, placeholders and link
     * handlers, and these stay in place across every later load call.
     */
    private void init()
    {

        // Configure columns for tables.
        usernameColumn.setCellValueFactory(new PropertyValueFactory<>("itemName"));
        // The suspicious table's rows are plain strings, so the row value itself is wrapped as the
        // cell's observable value.
        suspiciousDescriptionColumn.setCellValueFactory((data) -> new SimpleStringProperty(data.getValue()));

        // These three names must match properties or getters on LogonSessionGroup: sourceUser,
        // destinationHost and numberOfLogons. The count column is typed Long to match
        // numberOfLogons.
        newInteractiveHostsUserColumn.setCellValueFactory(new PropertyValueFactory<>("sourceUser"));
        newInteractiveHostColumn.setCellValueFactory(new PropertyValueFactory<>("destinationHost"));
        newInteractiveHostsCountColumn.setCellValueFactory(new PropertyValueFactory<>("numberOfLogons"));

        // Cells are reused as rows scroll, so every branch must reset both the graphic and the
        // text. A non-blank description gets the LIKELY_NOTABLE icon with the text. A blank string
        // or an empty cell shows nothing.
        suspiciousDescriptionColumn.setCellFactory((column)
                       -> new TableCell<String, String>()
                {
                    @Override
                    public void updateItem(String item, boolean empty)
                    {
                        if (empty == false && item != null)
                        {
                            if (StringUtils.isNotBlank(item))
                            {
                                CTScore score = CTScore.LIKELY_NOTABLE;
                                setGraphic(CSSImageView.withStyleClass(score.getStyleClass()));
                                setText(item);
                            } else
                            {
                                setGraphic(null);
                                setText(null);
                            }
                        } else
                        {
                            setTooltip(null);
                            setGraphic(null);
                            setText(null);
                        }
                    }
                }
        );

        // The user column of the hosts table uses GroupedScoreCellFactory for rendering instead of
        // plain text.
        newInteractiveHostsUserColumn.setCellFactory(new GroupedScoreCellFactory());

        // Placeholders only show while a table has no items. After a fetch they are briefly
        // replaced by spinners and restored in removeProgressIndicators.
        newInteractiveUsersTable.setPlaceholder(new Label(newInteractiveUsersPlaceholder));
        newInteractiveHostsTable.setPlaceholder(new Label(newInteractiveHostsPlaceholder));
        suspiciousDescriptionsTable.setPlaceholder(new Label(suspiciousDescriptionsPlaceholder));

        // The four link handlers differ only in their report type. Each one posts an
        // ActivateTableViewEvent keyed OUTBOUND_LOGON_SESSIONS_TABLE, with a null second argument,
        // the "detailslistingTab" target and this view as the last argument.
        viewAllSessionsLink.setOnAction((event) ->
        {

            ActivateTableViewEvent.Key key = ActivateTableViewEvent.Key.OUTBOUND_LOGON_SESSIONS_TABLE;
            LogonSessionSummaryReport.LogonSessionSummaryReportType reportType = LogonSessionSummaryReport.LogonSessionSummaryReportType.OUTGOING_OVERVIEW;

            ActivateTableViewEvent<LogonSessionSummaryReport.LogonSessionSummaryReportType> actEvt = new ActivateTableViewEvent<>(key, null, reportType, "detailslistingTab", this);
            GlobalEventManager.get().postEvent(actEvt);
        }
        );

        // Opens the outbound sessions table filtered to the same suspicious-description report
        // that fills suspiciousDescriptionsTable.
        viewAllSuspiciousLink.setOnAction((event) ->
        {
            ActivateTableViewEvent.Key key = ActivateTableViewEvent.Key.OUTBOUND_LOGON_SESSIONS_TABLE;
            LogonSessionSummaryReport.LogonSessionSummaryReportType reportType = LogonSessionSummaryReport.LogonSessionSummaryReportType.OUTGOING_SUSPICIOUS_DESCRIPTIONS;

            ActivateTableViewEvent<LogonSessionSummaryReport.LogonSessionSummaryReportType> actEvt = new ActivateTableViewEvent<>(key, null, reportType, "detailslistingTab", this);
            GlobalEventManager.get().postEvent(actEvt);
        });

        // The report type used here, OUTGOING_NEW_INTERACTIVE_USERS, is the same one that fills
        // newInteractiveUsersTable in this view.
        viewSessionsByUserLink.setOnAction((event) ->
        {            
            ActivateTableViewEvent.Key key = ActivateTableViewEvent.Key.OUTBOUND_LOGON_SESSIONS_TABLE;
            LogonSessionSummaryReport.LogonSessionSummaryReportType reportType = LogonSessionSummaryReport.LogonSessionSummaryReportType.OUTGOING_NEW_INTERACTIVE_USERS;

            ActivateTableViewEvent<LogonSessionSummaryReport.LogonSessionSummaryReportType> actEvt = new ActivateTableViewEvent<>(key, null, reportType, "detailslistingTab", this);
            GlobalEventManager.get().postEvent(actEvt);
        });

        // The report type used here, OUTGOING_NEW_INTERACTIVE_HOSTS, is the same one that fills
        // newInteractiveHostsTable in this view.
        viewSessionsByHostLink.setOnAction((event) ->
        {
            ActivateTableViewEvent.Key key = ActivateTableViewEvent.Key.OUTBOUND_LOGON_SESSIONS_TABLE;
            LogonSessionSummaryReport.LogonSessionSummaryReportType reportType = LogonSessionSummaryReport.LogonSessionSummaryReportType.OUTGOING_NEW_INTERACTIVE_HOSTS;

            ActivateTableViewEvent<LogonSessionSummaryReport.LogonSessionSummaryReportType> actEvt = new ActivateTableViewEvent<>(key, null, reportType, "detailslistingTab", this);
            GlobalEventManager.get().postEvent(actEvt);
        });

        // Added once here; load only clears and refills the existing control.
        histogramVbox.getChildren().add(histogramControl);
    }

    /**
     * The three fields must be assigned before fetchLogonSessionsReport runs, because its task
     * reads getCollection() and dataprovider. Calling load again refetches all six reports and
     * overwrites whatever is shown.
     */
    @Override
    void load(Collection collection, Incident incident, DataProvider dataprovider)
    {
        this.collection = collection;
        this.incident = incident;
        this.dataprovider = dataprovider;

        // Empties the histogram and shows the no-timestamps message until the OUTGOING_HISTOGRAM
        // result arrives.
        histogramControl.clear(histogramLogonsPlaceholder);

        // Requests every type this view renders in one report call. The overview spinner covers
        // both OUTGOING_OVERVIEW and LOGS_OVERVIEW, and the other four types each have their own
        // table or histogram.
        fetchLogonSessionsReport(List.of(
                                 LogonSessionSummaryReport.LogonSessionSummaryReportType.OUTGOING_OVERVIEW,
                LogonSessionSummaryReport.LogonSessionSummaryReportType.LOGS_OVERVIEW,
                LogonSessionSummaryReport.LogonSessionSummaryReportType.OUTGOING_SUSPICIOUS_DESCRIPTIONS,
                LogonSessionSummaryReport.LogonSessionSummaryReportType.OUTGOING_NEW_INTERACTIVE_USERS,
                LogonSessionSummaryReport.LogonSessionSummaryReportType.OUTGOING_NEW_INTERACTIVE_HOSTS,
                LogonSessionSummaryReport.LogonSessionSummaryReportType.OUTGOING_HISTOGRAM
        ));

        // Runs right after the fetch is started, not after it completes.
        dataprovider.clearLatestActivateTableViewEvent();
    }

    /**
     * Does nothing, so this view refreshes only when load is called again.
     */
    @Override
    void setNewDataAvailable()
    {
    }

    public Collection getCollection()
    {
        return collection;
    }

    /**
     * Always LOGON_SESSIONS. The fetch task passes it to dataprovider.getItemProcessor and casts
     * the result to LogonSessionItems.
     */
    public DataProvider.DataLoadTask getDataLoadTaskId()
    {
        return DataProvider.DataLoadTask.LOGON_SESSIONS;
    }

    /**
     * Builds an FXService from a work lambda and a result callback, then names it
     * "logon-summary-default" in the DEFAULT thread group. The widgets are blanked before start()
     * so that values from a previous load do not show while the new fetch runs.
     */
    private void fetchLogonSessionsReport(List<LogonSessionSummaryReport.LogonSessionSummaryReportType> reportTypes)
    {
        FXService<Map<LogonSessionSummaryReport.LogonSessionSummaryReportType, List>> fetchLogonSessionsReportService = new FXService<>(() ->
        {
            // Called from inside the work lambda, so each spinner change is queued with
            // Platform.runLater to apply it on the JavaFX application thread.
            showProgressIndicators(reportTypes);
            try
            {
                // One call returns all requested report types in getReportsMap, keyed by type,
                // with raw List values. The callback casts those values according to the key.
                LogonSessionSummaryReport report = SessionItemsManager.getInstance().getLogonSessionSummaryReport(getCollection().getCollectionId(), reportTypes);
                Map<LogonSessionSummaryReport.LogonSessionSummaryReportType, List> response = new HashMap<>();
                LogonSessionItems lsi = (LogonSessionItems) dataprovider.getItemProcessor(getDataLoadTaskId());
                // Only the six types named in the switch are copied into the response. Any other
                // key in the report map is skipped, so the callback never sees it.
                for (Map.Entry<LogonSessionSummaryReport.LogonSessionSummaryReportType, List> reportEntry : report.getReportsMap().entrySet())
                {
                    // This per-entry try means a failure on one entry is logged while the loop
                    // keeps copying the others.
                    try
                    {
                        LogonSessionSummaryReport.LogonSessionSummaryReportType type = reportEntry.getKey();
                        switch (type)
                        {
                            case OUTGOING_OVERVIEW:
                            {
                                response.put(type, reportEntry.getValue());
                                break;
                            }
                            case LOGS_OVERVIEW:
                            {
                                response.put(type, reportEntry.getValue());
                                break;
                            }
                            case OUTGOING_SUSPICIOUS_DESCRIPTIONS:
                            {
                                response.put(type, reportEntry.getValue());
                                break;
                            }
                            case OUTGOING_NEW_INTERACTIVE_USERS:
                            {
                                response.put(type, reportEntry.getValue());
                                break;
                            }
                            case OUTGOING_NEW_INTERACTIVE_HOSTS:
                            {
                                response.put(type, reportEntry.getValue());
                                break;
                            }
                            case OUTGOING_HISTOGRAM:
                            {
                                response.put(type, reportEntry.getValue());
                                break;
                            }
                        }
                    } catch (IllegalArgumentException ex)
                    {
                        LOGGER.error("Unknown report type detected {}", reportEntry.getKey());
                    } catch (Throwable ex)
                    {
                        // SLF4J treats the trailing Throwable in the argument array as the logged
                        // exception. The two placeholders take the key and the value, and the
                        // stack trace is printed as well.
                        LOGGER.error("Unknown error occured while attempting to initialize {} - {}", new Object[]
                        {
                            reportEntry.getKey(), reportEntry.getValue(), ex
                        });
                    }
                }

                return response;

            } catch (AppException ex)
            {
                // When the lookup fails, the empty map is returned. The callback still removes the
                // spinners, and the widgets keep their blanked values: an empty count, "Unknown"
                // ranges, empty tables with placeholders, and the cleared histogram.
                LOGGER.error("Error looking up logon session group data", ex);
            }

            return Collections.emptyMap();
        },
                                                                                 (result) ->
                                                                                 {
                                                                                     LOGGER.debug("setting {} items to logonDetailsTableView", result.size());
                                                                                     // Spinners are removed before the results are
                                                                                     // applied, so a type that is missing from the result
                                                                                     // shows its text placeholder instead of a spinner
                                                                                     // that never stops.
                                                                                     removeProgressIndicators();
                                                                                     for (Map.Entry<LogonSessionSummaryReport.LogonSessionSummaryReportType, List> entry : result.entrySet())
                                                                                     {
                                                                                         switch (entry.getKey())
                                                                                         {
                                                                                             case OUTGOING_OVERVIEW:
                                                                                             {

                                                                                                 // The overview arrives as key/value pairs, and only
                                                                                                 // the FieldName.SIZE entry is used. Its Number value
                                                                                                 // is converted to long and formatted with grouping
                                                                                                 // for the default locale. For example, 1234567
                                                                                                 // becomes "1,234,567" in an English locale. If there
                                                                                                 // is no SIZE pair, the label stays blank.
                                                                                                 for (Pair<String, Object> overviewProperties : (List<Pair<String, Object>>) entry.getValue())
                                                                                                 {
                                                                                                     String key = overviewProperties.getLeft();
                                                                                                     if (FieldName.SIZE.toString().equals(key))
                                                                                                     {
                                                                                                         Long numSessions = ((Number) overviewProperties.getRight()).longValue();
                                                                                                         overviewNumSessionsLabel.setText(String.format("%,d", numSessions));
                                                                                                     }
                                                                                                 }
                                                                                                 break;
                                                                                             }
                                                                                             case LOGS_OVERVIEW:
                                                                                             {
                                                                                                 // Indexes the overviews by log type. If a type
                                                                                                 // appears twice, the later entry overwrites the
                                                                                                 // earlier one in the map.
                                                                                                 Map<CTWindowsEvent.LogType, LogonSessionSummaryReport.LogOverview> logOverviewMap = new java.util.HashMap<>();
                                                                                                 for (LogonSessionSummaryReport.LogOverview logOverview : (List<LogonSessionSummaryReport.LogOverview>) entry.getValue())
                                                                                                 {
                                                                                                     logOverviewMap.put(logOverview.logType(), logOverview);
                                                                                                 }

                                                                                                 // SECURITY takes precedence over SECURITY_XP. If
                                                                                                 // both exist, only the SECURITY range is shown. If
                                                                                                 // neither exists, the label keeps "Unknown".
                                                                                                 if (logOverviewMap.containsKey(CTWindowsEvent.LogType.SECURITY))
                                                                                                 {
                                                                                                     LogonSessionSummaryReport.LogOverview logOverview = logOverviewMap.get(CTWindowsEvent.LogType.SECURITY);
                                                                                                     overviewSecurityLogRangeLabel.setText(logOverview.getDisplayString());
                                                                                                 } else if (logOverviewMap.containsKey(CTWindowsEvent.LogType.SECURITY_XP))
                                                                                                 {
                                                                                                     LogonSessionSummaryReport.LogOverview logOverview = logOverviewMap.get(CTWindowsEvent.LogType.SECURITY_XP);
                                                                                                     overviewSecurityLogRangeLabel.setText(logOverview.getDisplayString());
                                                                                                 }

                                                                                                 // Handled separately from the security log, so one
                                                                                                 // label can show a range while the other still reads
                                                                                                 // "Unknown".
                                                                                                 if (logOverviewMap.containsKey(CTWindowsEvent.LogType.TERMINAL_SERVICES_RDP))
                                                                                                 {
                                                                                                     LogonSessionSummaryReport.LogOverview logOverview = logOverviewMap.get(CTWindowsEvent.LogType.TERMINAL_SERVICES_RDP);
                                                                                                     overviewTerminalServicesRDPLogRange.setText(logOverview.getDisplayString());
                                                                                                 }
                                                                                                 break;
                                                                                             }
                                                                                             case OUTGOING_SUSPICIOUS_DESCRIPTIONS:
                                                                                             {
                                                                                                 // Replaces the table's item list with a new
                                                                                                 // observable copy of the description strings. An
                                                                                                 // empty list brings back the restored text
                                                                                                 // placeholder.
                                                                                                 suspiciousDescriptionsTable.setItems(FXCollections.observableArrayList(entry.getValue()));
                                                                                                 break;
                                                                                             }
                                                                                             case OUTGOING_NEW_INTERACTIVE_USERS:
                                                                                             {
                                                                                                 // The raw list is expected to hold CTUser items,
                                                                                                 // which the usernameColumn reads through itemName.
                                                                                                 newInteractiveUsersTable.setItems(FXCollections.observableArrayList(entry.getValue()));
                                                                                                 break;
                                                                                             }
                                                                                             case OUTGOING_NEW_INTERACTIVE_HOSTS:
                                                                                             {
                                                                                                 // The raw list is expected to hold LogonSessionGroup
                                                                                                 // items, which match the three column property names
                                                                                                 // set up in init.
                                                                                                 newInteractiveHostsTable.setItems(FXCollections.observableArrayList(entry.getValue()));
                                                                                                 break;
                                                                                             }
                                                                                             case OUTGOING_HISTOGRAM:
                                                                                             {
                                                                                                 // Passes the raw list to the histogram control,
                                                                                                 // which fills its own table view.
                                                                                                 histogramControl.setItems(entry.getValue());
                                                                                                 break;
                                                                                             }
                                                                                         }
                                                                                     }

                                                                                 },
                                                                                 "logon-summary-default",
                                                                                 FXService.ThreadGroupType.DEFAULT);
        // Blank stuff that we will later update
        overviewNumSessionsLabel.setText("");
        overviewSecurityLogRangeLabel.setText(logDateRangeUnknownMessage);
        overviewTerminalServicesRDPLogRange.setText(logDateRangeUnknownMessage);
        suspiciousDescriptionsTable.getItems().clear();
        newInteractiveUsersTable.getItems().clear();
        newInteractiveHostsTable.getItems().clear();

        // Starting the service runs the work lambda, and the result callback then applies whatever
        // map it returned.
        fetchLogonSessionsReportService.start();
    }

    /**
     * Does nothing for this view; no session state is held here to release.
     */
    public void cleanUpExistingSession()
    {
    }

    /**
     * Does nothing; the histogram, tables and link handlers stay attached for the life of the
     * view.
     */
    public void teardown()
    {
    }

    /**
     * Stored only for getEventBus.
     */
    @Override
    public void setEventBus(EventBus eventBus)
    {
        this.eventBus = eventBus;
    }

    @Override
    public EventBus getEventBus()
    {
        return eventBus;
    }

    /**
     * This text labels the tab, and it is the same for every collection.
     */
    @Override
    String getTabName()
    {
        return "Logon Summary";
    }

    /**
     * OUTGOING_OVERVIEW and LOGS_OVERVIEW share one overview spinner, so requesting both queues it
     * twice with no other effect. Each table-backed type gets its own spinner placeholder, and the
     * histogram gets one through its table view.
     */
    private void showProgressIndicators(List<LogonSessionSummaryReport.LogonSessionSummaryReportType> reportTypes)
    {
        for (LogonSessionSummaryReport.LogonSessionSummaryReportType reportType : reportTypes)
        {
            switch (reportType)
            {
                case OUTGOING_OVERVIEW:
                case LOGS_OVERVIEW:
                {
                    showOverviewProgressIndicator();
                    break;
                }
                case OUTGOING_SUSPICIOUS_DESCRIPTIONS:
                {
                    setProgressIndicator(suspiciousDescriptionsTable);
                    break;
                }
                case OUTGOING_NEW_INTERACTIVE_USERS:
                {
                    setProgressIndicator(newInteractiveUsersTable);
                    break;
                }
                case OUTGOING_NEW_INTERACTIVE_HOSTS:
                {
                    setProgressIndicator(newInteractiveHostsTable);
                    break;
                }
                case OUTGOING_HISTOGRAM:
                {
                    setProgressIndicator(histogramControl.getTableView());
                    break;
                }
            }
        }
    }

    /**
     * Uses a new 50x50 indicator for each call. Clearing the items is what makes the spinner
     * visible, because a table shows its placeholder only while it is empty. Both changes are
     * queued with Platform.runLater so that the fetch task can call this.
     */
    private void setProgressIndicator(TableView tableView)
    {
        ProgressIndicator pi = new ProgressIndicator();
        pi.setMaxSize(50, 50);
        Platform.runLater(() ->
        {
            tableView.setPlaceholder(new StackPane(pi));
            tableView.getItems().clear();
        });
    }

    /**
     * Turning off managed removes the overview from layout, so the progress container takes its
     * space instead of leaving a gap.
     */
    private void showOverviewProgressIndicator()
    {
        Platform.runLater(() ->
        {
            overviewContainer.setVisible(false);
            overviewContainer.setManaged(false);
            overviewProgressContainer.setVisible(true);
        });
    }

    /**
     * Reverses showOverviewProgressIndicator. Both are queued with Platform.runLater, so they
     * apply in the order they were posted.
     */
    private void removeOverviewProgressIndicator()
    {
        Platform.runLater(() ->
        {
            overviewProgressContainer.setVisible(false);
            overviewContainer.setVisible(true);
            overviewContainer.setManaged(true);
        });
    }

    /**
     * Restores the text placeholders that setProgressIndicator swapped out. Only the overview
     * change goes through Platform.runLater; the table placeholders are set directly on the
     * calling thread.
     */
    private void removeProgressIndicators()
    {
        removeOverviewProgressIndicator();
        suspiciousDescriptionsTable.setPlaceholder(new Label(suspiciousDescriptionsPlaceholder));
        newInteractiveUsersTable.setPlaceholder(new Label(newInteractiveUsersPlaceholder));
        newInteractiveHostsTable.setPlaceholder(new Label(newInteractiveHostsPlaceholder));
        histogramControl.getTableView().setPlaceholder(new Label(histogramLogonsPlaceholder));
    }

}
