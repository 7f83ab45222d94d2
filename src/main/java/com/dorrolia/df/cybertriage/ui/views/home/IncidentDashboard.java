/*
 * Shows one incident as a JavaFX pane loaded from its FXML. The pane lists the incident's hosts
 * (collections) in a sortable table. From it the user can edit the incident's name and
 * description, open, add, cancel or delete hosts, and generate incident-wide reports.
 * showDashboard must be called after construction: it sets the incident, registers this object
 * with the global event managers, attaches ingest listeners outside stand-alone and server modes,
 * loads the host list on a background service and starts a periodic poll for pending hosts. Event
 * handlers, the loader and the poll all change the table's backing list through
 * updateOrInsertDashBoardItemList on the FX thread. teardown undoes the registrations and stops
 * the poll, and the public flags record why the window was last hidden.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.IncidentShower;
import com.dorrolia.df.cybertriage.NewSessionValidationUtil;
import com.dorrolia.df.cybertriage.SessionShower;
import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.Constants;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.SessionManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.listener.MQBroadcastEventTopicListener;
import com.dorrolia.df.cybertriage.core.event.psa.BlacklistUpdateCompleteEvent;
import com.dorrolia.df.cybertriage.core.event.psa.IncidentUpdated;
import com.dorrolia.df.cybertriage.core.event.psa.IncidentUpgradeEvent;
import com.dorrolia.df.cybertriage.core.exception.CTBaseException;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.local.IncidentConfiguration;
import com.dorrolia.df.cybertriage.core.local.SessionAccessHistory;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.listener.CacheClearListener;
import com.dorrolia.df.cybertriage.mq.DefaultActiveMQMessageListnerContainer;
import com.dorrolia.df.cybertriage.reports.IncidentHTMLReportGenerator;
import com.dorrolia.df.cybertriage.reports.IncidentTimelineReportGenerator;
import com.dorrolia.df.cybertriage.reports.TemplatebasedReportGenerator;
import com.dorrolia.df.cybertriage.ui.actions.GenerateReportAction;
import com.dorrolia.df.cybertriage.ui.cells.TimeStampCellFactory;
import com.dorrolia.df.cybertriage.ui.models.SessionPropertyProxy;
import com.dorrolia.df.cybertriage.ui.views.SessionReview;
import com.dorrolia.df.cybertriage.ui.views.UpgradingView;
import com.dorrolia.df.cybertriage.utils.CTHostIDGenerationUtil;
import com.dorrolia.df.cybertriage.utils.CTNameValidator;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.dorrolia.df.cybertriage.utils.PerformActionService;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.dorrolia.fx.event.CloseProgressDialogEvent;
import com.dorrolia.fx.event.RefreshCollectionUIEvent;
import com.dorrolia.fx.event.RefreshIncidentUIEvent;
import com.dorrolia.fx.event.SessionDeleteUIEvent;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.awt.Desktop;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;

import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.controlsfx.validation.Severity;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.openide.util.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dashboard view of a single incident and its hosts.
 *
 */

public class IncidentDashboard extends BorderPane implements SessionShower {

    private final static Logger LOGGER = LoggerFactory.getLogger(IncidentDashboard.class);

    /**
     * The incident on display; null until showDashboard sets it. The list loader and the refresh
     * and upgrade handlers check for null before using it.
     */
    private Incident incident;

    /**
     * Backing list of the hosts table. The extractor makes each proxy's threatCountProperty fire
     * list update changes, so the SortedList wrapping it in initialize re-sorts when a threat
     * count changes. Rows are matched with SessionPropertyProxy.equals in contains, indexOf and
     * retainAll, so that equality decides whether a refreshed proxy updates an existing row or
     * adds a new one.
     */
    private final ObservableList<SessionPropertyProxy> dashboardItemsList = FXCollections.observableList(new ArrayList<>(), sp -> new Observable[]{sp.threatCountProperty()});

    /**
     * Receives showIncidentSummary when the session review window is hidden; it must be set
     * through setOwner before any host is opened, because the hide action calls it directly.
     */
    private IncidentShower owner;

    /*
     * When we show the host summary view (aka SessionSummary), this incident
     * screen is hidden and we show session summary instead. When the session
     * summary screen is closed, we show the incident view instead.
     */
    private boolean sessionReviewOpen = false;
    /**
     * Set when the add-host button hides this window so a new host can be started; returned by
     * showNewSessionScreen and changed back only through setCreateNewSession.
     */
    private boolean createNewSession = false;

    /**
     * True while the name and description are being edited; initialize binds the text fields'
     * visibility to it, the labels' visibility to its negation, and the edit link's caption to it.
     */
    private SimpleBooleanProperty editInProgress = new SimpleBooleanProperty(false);
    
    /**
     * Inline name validation message; an empty string hides updateErrorLabel through the binding
     * made in initialize.
     */
    private SimpleStringProperty validationMessage = new SimpleStringProperty("");

    @FXML
    private Label incidentHeadLabel;
    @FXML
    private Label incidentNameLabel;
    @FXML
    private TextField incidentNameTextField;
    @FXML
    private Label createTimestampLabel;
    @FXML
    private Label descriptionLabel;
    @FXML
    private TextArea descriptionTextField;
    @FXML
    private Button addNewHostButton;
    @FXML
    private TableView<SessionPropertyProxy> hostsTableView;
    @FXML
    private TableColumn<SessionPropertyProxy, String> hostColumn;
    @FXML
    private TableColumn<SessionPropertyProxy, Number> createdTimestampColumn;
    @FXML
    private TableColumn<SessionPropertyProxy, Number> lastOpenedColumn;
    @FXML
    private TableColumn<SessionPropertyProxy, String> hostStatusColumn;
    @FXML
    private TableColumn<SessionPropertyProxy, Number> threatCountColumn;
    @FXML
    private TableColumn<SessionPropertyProxy, Number> suspiciousCountColumn;
    @FXML
    private ProgressIndicator tableLoadingIndicator;
    @FXML
    private Button cancelCollectionButton;
    @FXML
    private Button helpButton;
    @FXML
    private Button openHostButton;
    @FXML
    private Button deleteHostButton;

    @FXML
    private ComboBox<String> reportComboBox;

    @FXML
    private Button generateButton;

    @FXML
    private Label errorMessage;

    @FXML
    private Label runtimeModeLbl;

    @FXML
    private Hyperlink editHyperlink;

    @FXML
    private Button closeButton;
    
    @FXML
    private Label updateErrorLabel;

    /**
     * JMS session of the broadcast topic subscription made by registerMQTopicListener; stays null
     * in stand-alone and server modes and is closed in teardown when present.
     */
    private Session mqSession;

    /**
     * Registered with both global event managers only in client-style modes by
     * setupIngestListeners, and unregistered in teardown under the CLIENT mode check.
     */
    private final CacheClearListener ingestedEventListener = new CacheClearListener();
    
    /**
     * Single-thread scheduler created by startPendingService for the pending-host poll and shut
     * down in teardown, so teardown depends on showDashboard having run first.
     */
    ScheduledExecutorService allHostsExecutor;

    /**
     * IDs of collections whose deletion has started. RefreshCollectionUIEvent for any of them is
     * ignored so a row removed by deleteHostFromTable is not re-added by a late event. Entries are
     * only ever added, never removed.
     */
    private final List<Long> deletedCollections = new ArrayList<>();

    /**
     * Boolean answer from the delete confirmation dialog, passed on to deleteCollection in
     * performDeleteHost.
     */
    private boolean deleteCorrelation = false;

    /**
     * Random ID of the current delete progress dialog; the SessionDeleteUIEvent handler sends it
     * in CloseProgressDialogEvent so only that dialog closes.
     */
    private String progressIdentifier;

    /**
     * Event bus for dispatching UI events.
     */
    private final EventBus eventBus;
    
    /**
     * Whether hiding the window counts as closing the incident. It is true after the close button
     * or a failed list load, and false when the window is hidden to open a host or add one.
     * showDashboard resets it to true.
     */
    private boolean closeIncident = true;
    
    /**
     * Upgrade progress window for this incident, or null when none is shown; it is only read and
     * replaced inside synchronized methods.
     */
    private volatile UpgradingView upgradingView = null;

    /**
     * Initializes the fxml after all private var are initialized.
     */
    @FXML
    void initialize() {
        // FXML injection checks; these run only when the JVM has assertions enabled, otherwise a
        // missing fx:id surfaces later as a NullPointerException.
        assert incidentHeadLabel != null : "fx:id=\"incidentHeadLabel\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert incidentNameLabel != null : "fx:id=\"incidentNameLabel\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert createTimestampLabel != null : "fx:id=\"createTimestampLabel\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert descriptionLabel != null : "fx:id=\"descriptionLabel\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert addNewHostButton != null : "fx:id=\"addNewHostButton\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert hostsTableView != null : "fx:id=\"hostsTableView\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert hostColumn != null : "fx:id=\"hostColumn\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert createdTimestampColumn != null : "fx:id=\"createdTimestampColumn\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert lastOpenedColumn != null : "fx:id=\"lastOpenedColumn\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert hostStatusColumn != null : "fx:id=\"hostStatusColumn\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert threatCountColumn != null : "fx:id=\"threatCountColumn\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert suspiciousCountColumn != null : "fx:id=\"suspiciousCountColumn\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert cancelCollectionButton != null : "fx:id=\"cancelCollectionButton\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert helpButton != null : "fx:id=\"helpButton\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert openHostButton != null : "fx:id=\"openHostButton\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert deleteHostButton != null : "fx:id=\"deleteHostButton\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert reportComboBox != null : "fx:id=\"reportComboBox\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert generateButton != null : "fx:id=\"generateButton\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert incidentNameTextField != null : "fx:id=\"incidentNameTextField\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert descriptionTextField != null : "fx:id=\"descriptionTextField\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert errorMessage != null : "fx:id=\"errorMessage\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert runtimeModeLbl != null : "fx:id=\"runtimeModeLbl\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert tableLoadingIndicator != null : "fx:id=\"tableLoadingIndicator\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert closeButton != null : "fx:id=\"closeButton\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";
        assert updateErrorLabel != null : "fx:id=\"updateErrorLabel\" was not injected: check your FXML file 'IncidentDashboard.fxml'.";

        // While editing, only the text fields show, and otherwise only the labels show. Binding
        // managed as well as visible removes the hidden control from layout, so each label and
        // field pair takes one slot.
        incidentNameTextField.visibleProperty().bind(this.editInProgress);
        descriptionTextField.visibleProperty().bind(this.editInProgress);

        incidentNameTextField.managedProperty().bind(editInProgress);
        descriptionTextField.managedProperty().bind(editInProgress);

        incidentNameLabel.visibleProperty().bind(editInProgress.not());
        descriptionLabel.visibleProperty().bind(editInProgress.not());

        incidentNameLabel.managedProperty().bind(editInProgress.not());
        descriptionLabel.managedProperty().bind(editInProgress.not());

        // Bidirectional binding keeps label and field text equal. Typing in a field updates the
        // label, and setting a field during refresh or rollback updates both.
        incidentNameLabel.textProperty().bindBidirectional(incidentNameTextField.textProperty());
        descriptionLabel.textProperty().bindBidirectional(descriptionTextField.textProperty());
        
        updateErrorLabel.textProperty().bind(validationMessage);
        updateErrorLabel.visibleProperty().bind(validationMessage.isEmpty().not());

        // ControlsFX validation marks the name field with an error decoration; its invalidProperty
        // later disables the edit link, so a rejected name cannot be saved.
        ValidationSupport incidentNameValidationSupport = new ValidationSupport();
        incidentNameValidationSupport.registerValidator(incidentNameTextField, Validator.createPredicateValidator(
                name -> CTNameValidator.isValidIncidentName((String) name), "Allowed characters are A-Za-z0-9-_()", Severity.ERROR));
        
        // Separate listener that feeds the inline error label. An unchanged value is skipped; a
        // name rejected by isValidIncidentName sets the message, and a valid one clears it, which
        // hides the label again.
        incidentNameTextField.textProperty().addListener(
                    (ObservableValue<? extends String> obs, String oldVal, String newVal) -> {
                        if (!oldVal.equals(newVal)) {
                            if (!CTNameValidator.isValidIncidentName(newVal)) {
                                validationMessage.set("Incident Name contain characters that are not allowed.\n"+"Allowed characters are A-Za-z0-9-_()");
                            } else {
                                validationMessage.set("");
                            }
                        }
                    }
            );

        // Caption is Save while editing and Edit otherwise; the one link toggles into edit mode
        // and commits the edit, see its action handler below.
        editHyperlink.textProperty().bind(Bindings.createStringBinding(() -> {
            if (editInProgress.get()) {
                return "Save";
            }
            return "Edit";
        }, editInProgress)
        );

        // These labels are also the switch keys in the generate handler below, so a renamed entry
        // must be renamed in both places or that choice falls to the default branch and does
        // nothing.
        reportComboBox.setItems(FXCollections.observableArrayList("Bad and Suspicious Items in HTML", "All Items in CSV (Timeline)", "All Items in JSON Line (Timesketch)"));

        // Each choice builds a generator over the whole incident and runs it through
        // GenerateReportAction with -1 as its long argument and the dashboard window as parent.
        // The boolean on the timeline generator separates the two timeline entries: true for the
        // CSV entry, false for the JSON Line entry. With nothing selected the click does nothing.
        generateButton.setOnAction(event -> {

            if (Objects.nonNull(reportComboBox.getValue())) {
                switch (reportComboBox.getValue()) {
                    case "Bad and Suspicious Items in HTML":
                        TemplatebasedReportGenerator irg = new IncidentHTMLReportGenerator(incident);
                        new GenerateReportAction(irg, Long.valueOf(-1L), getScene().getWindow()).handle(event);
                        break;
                    case "All Items in CSV (Timeline)":
                        IncidentTimelineReportGenerator timelineReportGeneratorCSV = new IncidentTimelineReportGenerator(incident, true);
                        new GenerateReportAction(timelineReportGeneratorCSV, Long.valueOf(-1L), getScene().getWindow()).handle(event);
                        break;
                    case "All Items in JSON Line (Timesketch)":
                        IncidentTimelineReportGenerator timelineReportGeneratorJSONL = new IncidentTimelineReportGenerator(incident, false);
                        new GenerateReportAction(timelineReportGeneratorJSONL, Long.valueOf(-1L), getScene().getWindow()).handle(event);
                        break;
                    default:
                        break;
                }

            }
        });

        // The license type is checked first, so a LITE license always reads Lite whatever the
        // runtime mode. Otherwise the runtime mode picks the caption, and stand-alone is split on
        // batching support. Any other mode leaves the label text as the FXML set it.
        if (LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.LITE) {

            runtimeModeLbl.setText("Lite");
        } else {

            switch (LocalRuntimeConfigMgr.getRuntimeConfig().getMode()) {

                case CLIENT:

                    runtimeModeLbl.setText("Team Client");

                    break;

                case SERVER:

                    runtimeModeLbl.setText("Team Server");

                    break;

                case STAND_ALONE:

                    if (LicenseManager.getInstance().getLicense().supportsBatching()) {
                        runtimeModeLbl.setText("Standard Pro");
                    } else {
                        runtimeModeLbl.setText("Standard");
                    }

                    break;

                default:
                    break;
            }
        }

        // Buttons delegate to the same private methods used by row clicks and key presses, so the
        // checks inside those methods apply to every entry path.
        openHostButton.setOnAction(event -> openSelectedHost(event));

        this.addNewHostButton.setOnAction((event) -> {

            openAddHostWizard(event);
        });

        deleteHostButton.setOnAction(event -> deleteHost());

        // Saving submits the update on a background service and leaves edit mode immediately,
        // before the update finishes; if the update fails or returns false, updateIncident later
        // restores both fields from incident.
        editHyperlink.setOnAction((event) -> {

            if (this.editInProgress.get()) {

                updateIncident();

                this.editInProgress.set(false);
            } else {

                this.editInProgress.set(true);
            }
        });

        // Tooltips repeat the full text so long names and descriptions stay readable; a new
        // Tooltip object is created whenever the label text changes.
        incidentNameLabel.tooltipProperty().bind(Bindings.createObjectBinding(() -> new Tooltip(incidentNameLabel.getText()), incidentNameLabel.textProperty()));

        descriptionLabel.tooltipProperty().bind(Bindings.createObjectBinding(() -> new Tooltip(descriptionLabel.getText()), descriptionLabel.textProperty()));

        // Rows are reused as the table scrolls, so handlers are set for non-empty rows and cleared
        // when a row becomes empty; a double click or Enter on a filled row opens the selected
        // host.
        hostsTableView.setRowFactory(table -> new TableRow<SessionPropertyProxy>() {
            @Override
            protected void updateItem(SessionPropertyProxy item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setOnMouseClicked(null);
                    setOnKeyPressed(null);
                } else {

                    setOnMouseClicked(event -> {

                        if (event.getClickCount() > 1) {
                            openSelectedHost(event);
                        }
                    });

                    setOnKeyPressed(event -> {

                        if (event.getCode().equals(KeyCode.ENTER)) {

                            openSelectedHost(event);
                        }
                    });
                }
            }
        });

        // Enter on the table itself also opens the host when something is selected;
        // openSelectedHost repeats the Pending and collection checks regardless.
        hostsTableView.setOnKeyPressed(event -> {

            if (event.getCode().equals(KeyCode.ENTER)) {

                if (Objects.nonNull(hostsTableView.getSelectionModel().getSelectedItem())) {

                    openSelectedHost(event);
                }
            }
        });

        // Open is enabled only for a selected row that has a collection and whose status is not
        // Pending, matching the checks made in openSelectedHost.
        this.hostsTableView.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends SessionPropertyProxy> obs, SessionPropertyProxy oldSelection, SessionPropertyProxy newSelection) -> {

            if (newSelection != null) {

                if (newSelection.getCollection() == null || newSelection.getProgressStatus().equals("Pending")) {

                    openHostButton.disableProperty().set(true);
                } else {

                    openHostButton.disableProperty().set(false);
                }
            } else {

                openHostButton.disableProperty().set(true);
            }

        });

        // Cancel follows the selected proxy's isCancellable; with no selection it stays disabled.
        this.hostsTableView.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends SessionPropertyProxy> obs, SessionPropertyProxy oldSelection, SessionPropertyProxy newSelection) -> {

            if (newSelection != null && newSelection.isCancellable()) {
                cancelCollectionButton.disableProperty().set(false);

            } else {
                cancelCollectionButton.disableProperty().set(true);
            }

        });

        /*
         * UI side deletion of the collection is only allowed in cases where the
         * collection has been either in completed, canceled or error
         */
        this.hostsTableView.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends SessionPropertyProxy> obs, SessionPropertyProxy oldSelection, SessionPropertyProxy newSelection) -> {
            // A row without a collection keeps Delete disabled, as does any ingest state other
            // than the three listed.
            if (newSelection != null) {

                if (Objects.isNull(newSelection.getCollection())) {
                    deleteHostButton.disableProperty().set(true);
                } else if (newSelection.getCollection().getIngestState() == SessionState.COMPLETED
                        || newSelection.getCollection().getIngestState() == SessionState.CANCELED
                        || newSelection.getCollection().getIngestState() == SessionState.ERROR) {
                    deleteHostButton.disableProperty().set(false);
                } else {
                    deleteHostButton.disableProperty().set(true);
                }
            } else {
                deleteHostButton.disableProperty().set(true);
            }
        });

        this.dashboardItemsList.addListener(new ListChangeListener<SessionPropertyProxy>() {
            @Override
            public void onChanged(Change<? extends SessionPropertyProxy> c) {
                while (c.next()) {

                    if (c.wasAdded()) {
                    } else if (c.wasRemoved()) {
                    }
                }
            }
        });

        // Setting closeIncident before hiding marks the hide as closing the incident rather than
        // switching to another view.
        closeButton.setOnAction(evt -> {
            closeIncident = true;
            getScene().getWindow().hide();
        });
        
        // Opens the user guide in the system browser; an IOException is passed to the NetBeans
        // Exceptions handler instead of being shown in this pane.
        helpButton.setOnAction((evt) -> {
            try {
                Desktop.getDesktop().browse(Constants.USER_GUIDE_LATEST_URL);
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        });

        editHyperlink.disableProperty().bind(incidentNameValidationSupport.invalidProperty());
        
        this.cancelCollectionButton.setOnAction(event -> cancelSelectedCollection(event));

        // The created and last-opened columns format epoch values through TimeStampCellFactory,
        // each column with its own factory instance.
        this.createdTimestampColumn.setCellValueFactory(param -> param.getValue().timeStampProperty());
        TimeStampCellFactory<SessionPropertyProxy> createdFactory = new TimeStampCellFactory<>();
        this.createdTimestampColumn.setCellFactory(column -> createdFactory.forTable(column));

        this.lastOpenedColumn.setCellValueFactory(param -> param.getValue().lastAccessTimestamLongProperty());
        TimeStampCellFactory<SessionPropertyProxy> lastOpenedFactory = new TimeStampCellFactory<>();
        this.lastOpenedColumn.setCellFactory(column -> lastOpenedFactory.forTable(column));

        this.hostColumn.setCellValueFactory(param -> param.getValue().hostNameProperty());

        // Newest hosts come first by default: the created column is set to descending and put into
        // the table's sort order before the SortedList is bound.
        this.createdTimestampColumn.setSortType(TableColumn.SortType.DESCENDING);
        this.threatCountColumn.setCellValueFactory(param -> param.getValue().threatCountProperty());

        this.suspiciousCountColumn.setCellValueFactory(param -> param.getValue().suspiciousCountProperty());

        this.hostStatusColumn.setCellValueFactory(param -> param.getValue().progressStatusProperty());

        this.hostsTableView.getSortOrder().add(createdTimestampColumn);
         // The table shows a SortedList view whose comparator follows the table's header sorting.
         // dashboardItemsList keeps its own order and remains the list to modify; the view cannot
         // be changed directly.
         SortedList<SessionPropertyProxy> sortedData = new SortedList<>(dashboardItemsList);

        sortedData.comparatorProperty().bind(hostsTableView.comparatorProperty());

        hostsTableView.setItems(sortedData);

        Footer footer = new Footer();
        this.setBottom(footer);
    }

    /**
     * Loads IncidentDashboard.fxml with this object as both root and controller, so initialize
     * runs inside load before the event bus is fetched. A load failure is logged and construction
     * continues. The elapsed load time is logged in milliseconds, and then this object subscribes
     * to the async UI event bus.
     */
    public IncidentDashboard() {

        Instant startTime = Instant.now();

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("IncidentDashboard.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Couldnt load fxml", exception);
        }

        LOGGER.debug("Incident Dashboard loaded in {}", Instant.now().toEpochMilli() - startTime.toEpochMilli());
        // The same bus later carries CloseProgressDialogEvent posts and the delete progress
        // service registration in performDeleteHost.
        eventBus = GlobalEventManager.getUIAsync().getEventBus();
        eventBus.register(this);
    }
    
    /**
     * An incident change reloads the whole host list through the background service instead of
     * patching single rows.
     */
    @Subscribe
    public void handle(IncidentUpdated event){

        updateDashboardItemsList();
    }

    /**
     * A finished blacklist update also triggers a full reload of the host rows and their counts.
     */
    @Subscribe
    public void handle(BlacklistUpdateCompleteEvent event) {
        updateDashboardItemsList();
    }

    /**
     * Reacts to deletion progress. NOT_STARTED closes the progress dialog and shows an error.
     * STARTED removes the row at once and invalidates the collection's cached item index. Every
     * other state counts as finished: the list is reloaded and the dialog closed. The dialog is
     * matched by progressIdentifier, set in performDeleteHost.
     */
    @Subscribe
    public void handle(SessionDeleteUIEvent event) {

        switch (event.getDeleteState()) {

            case NOT_STARTED:
                eventBus.post(new CloseProgressDialogEvent(this, progressIdentifier));
                DialogUtils.showAppModalErrorDialog("Cyber Triage", "Error deleting host", "Unable to delete host,\n Please contact support@vendor.example");
                break;
            case STARTED:
                LOGGER.debug("Received session deletion started event");
                this.deleteHostFromTable(event.getCollectionId());
                CachedSessionItems.get().invalidateIndex(event.getCollectionId());

                break;
            default:
                LOGGER.debug("Received session deleted event");
                this.updateDashboardItemsList();
                eventBus.post(new CloseProgressDialogEvent(this, progressIdentifier));
                break;

        }
    }

    @Subscribe
    public void handle(RefreshIncidentUIEvent event) {

        // Only events for the shown incident apply. The cache lookup and UI updates run on the FX
        // thread, and setting the text fields also updates the bound labels.
        if (incident != null && event.getIncidentId() == incident.getIncidentId()) {
            FXUtils.executeOnFxThread(() -> {
                Optional<Incident> found = CachedIncidents.get().getIncident(event.getIncidentId());

                if (found.isPresent()) {
                    incident.update(found.get());
                    incidentNameTextField.setText(found.get().getName());
                    descriptionTextField.setText(found.get().getDescription());
                } else {
                    LOGGER.error("Unable to update the incident on incident dashboard, Incident not found with the incident id {}", event.getIncidentId());
                }
            });//executeOnFxthread
        }
    }

    @Subscribe
    public void handle(RefreshCollectionUIEvent event) {
        // If the session has been deleted, we may still be receiving events, so ignore them.
        if (!deletedCollections.contains(event.getCollectionId()) && Objects.nonNull(incident)) {

            // The event may concern any incident's collection, so the cached collection must
            // belong to this incident before a row is touched.
            Optional<Collection> session = CachedCollections.get().getCollection(event.getCollectionId());

            if (session.isPresent() && session.get().getIncidentId() == incident.getIncidentId()) {
                SessionPropertyProxy sessionProxy = new SessionPropertyProxy(session.get());

                // The proxy is built on the calling thread, and only the list change is moved to
                // the FX thread because the list backs the table.
                FXUtils.executeOnFxThread(() -> updateOrInsertDashBoardItemList(sessionProxy));
            }
        }
    }

    /**
     * Does nothing when no row is selected or the row is Pending. If the collection's created
     * version compares greater than the running app version, an error dialog is shown, the attempt
     * is logged and the host is not opened. Otherwise the collection opens in the session review
     * without the lock flag.
     */
    private void openSelectedHost(Event event) {

        SessionPropertyProxy selectedItem = hostsTableView.getSelectionModel().getSelectedItem();

        if (Objects.nonNull(selectedItem) && !selectedItem.getProgressStatus().equals("Pending")) {
            Collection collection = selectedItem.getCollection();
            
            if (Objects.nonNull(collection) && collection.getCreatedVersion().compareTo(VersionInfo.getAppVersion()) > 0) {
                String msg = String.format("This collection was created with a newer version of CyberTriage (%s).  Opening this collection with this older version (%s) may cause problems. ", collection.getCreatedVersion().toString(), VersionInfo.getAppVersion().toString());
                DialogUtils.showAppModalErrorDialog("Cyber Triage", "Open Host", msg);
                LOGGER.error(String.format("Attempt to open a collection with a lower version of CT (%s) than it was created with (%s)", VersionInfo.getAppVersion().toString(), collection.getCreatedVersion().toString()));                
                return;
            }

            if (Objects.nonNull(collection)) {
                this.showSessionSummary(collection.getCollectionId(), false);
            }
        }

    }

    /**
     * NewSessionValidationUtil decides the outcome. A result of 0 sets createNewSession, clears
     * closeIncident and hides the window. A positive result opens the summary for that collection
     * ID. A negative result does nothing.
     */
    private void openAddHostWizard(Event event) {

        Long selectedSessionId = NewSessionValidationUtil.validateSimultaneousSessions();

        if (selectedSessionId.longValue() == 0) {

            this.createNewSession = true;
            closeIncident = false;

            getScene().getWindow().hide();

        } else if (selectedSessionId >= 0) {

            showSessionSummary(selectedSessionId, false);
        }
    }

    /**
     * Loads the collection into the shared SessionReview, shows it and hides this window with
     * closeIncident cleared. When the review is later hidden, its action clears sessionReviewOpen
     * and asks owner to show this incident again. A CTBaseException keeps this window open with an
     * error dialog, using a default message when the exception's own is blank. The wait cursor is
     * reset in every case.
     */
    @Override
    public void showSessionSummary(Long collectionId, boolean acquireLock) {

        setCursor(Cursor.WAIT);

        SessionReview sessionReview = SessionReview.getInstance();

        /*
         * Listen for when session summary is closed
         */
        sessionReview.setOnHiddenAction(() -> {
            sessionReviewOpen = false;
            owner.showIncidentSummary(incident, false);
        });

        try {

            // sessionReviewOpen is set only after loadSession returns, so a failed load leaves
            // showWelcomeScreen returning true.
            sessionReview.loadSession(collectionId);
            sessionReviewOpen = true;
            sessionReview.show();
            closeIncident = false;
            getScene().getWindow().hide();

        } catch (CTBaseException ex) {

            String message = ex.getMessage();

            if (StringUtils.isBlank(message)) {
                message = "Error occurred loading host";
            }
            DialogUtils.showAppModalScrollableErrorDialog("Cyber Triage", "Error loading host", message);
        } finally {

            setCursor(null);
        }
    }

    /**
     * The selected proxy is captured before the service starts, so a later selection change does
     * not alter which collection is cancelled. A failure shows a dialog and logs the exception,
     * and success needs no action here.
     */
    private void cancelSelectedCollection(Event event) {
        final SessionPropertyProxy sessionPropertyProxy = hostsTableView.getSelectionModel().getSelectedItem();
        Service<Void> cancelPendingSessionService = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        IncidentManager.getInstance().cancelCollection(sessionPropertyProxy.getCollectionId());

                        return null;
                    }

                    @Override
                    protected void failed() {
                        DialogUtils.showAppModalErrorDialog("Cyber Triage", "Cancel Host", "Error when trying to cancel host");
                        LOGGER.error("Unable to cancel the host, i.e remove the host from the queue", getException());
                    }

                    @Override
                    protected void succeeded() {
                    }
                };
            }
        };
        cancelPendingSessionService.start();
    }

    /**
     * Rebuilds the host rows in the background. It ensures the incident's database folder exists,
     * tests the connection, lists the incident's collections with recent access times, then adds
     * hosts from SessionManager not already listed. The scene is read on the calling thread
     * because the failure handler uses it to hide the window. A null incident yields an empty
     * result, which succeeded turns into an empty table.
     */
    private void updateDashboardItemsList() {

        final Scene currentScene = getScene();

        Service<java.util.Collection<SessionPropertyProxy>> incidentSummaryService = new Service<java.util.Collection<SessionPropertyProxy>>() {
            @Override
            protected Task<java.util.Collection<SessionPropertyProxy>> createTask() {

                return new Task<java.util.Collection<SessionPropertyProxy>>() {

                    @Override
                    protected java.util.Collection<SessionPropertyProxy> call() throws Exception {

                        List<SessionPropertyProxy> sessionUIProxies = new ArrayList<>();

                        if (Objects.isNull(incident)) {
                            return sessionUIProxies;
                        }

                        IncidentManager.getInstance().createDatabaseFolderIfNotExists(incident.getIncidentId());

                        OperationStatus connectStatus = IncidentManager.getInstance().testConnectToIncident(incident.getIncidentId());

                        // Any status other than 200 becomes an AppException carrying the server
                        // message, so the service's failed handler shows that message and closes
                        // the window.
                        if (connectStatus.getStatus() != 200) {

                            throw new AppException(connectStatus.getMessage());
                        }
                        Map<Long, Long> recentAccessCollectionInfo = SessionAccessHistory.getRecentAccessTimes();
                        List<SessionPropertyProxy> sessions = IncidentManager.getInstance().listCollections(incident.getIncidentId()).stream().map(c -> {

                            SessionPropertyProxy proxy = new SessionPropertyProxy(c);

                            // SessionAccessHistory holds times only for recently opened
                            // collections; other proxies keep the last access value they were
                            // built with.
                            if (recentAccessCollectionInfo.containsKey(c.getCollectionId())) {

                                proxy.updateLastAccessTimestamp(recentAccessCollectionInfo.get(c.getCollectionId()));
                            }

                            return proxy;
                        }).collect(Collectors.toList());

                        sessionUIProxies.addAll(sessions);

                        // Hosts created by the current host (i.e which have not been added to database)
                        List<SessionPropertyProxy> pendingSessions = SessionManager.getInstance().getAllHosts(incident.getName()).stream().map(SessionPropertyProxy::new).filter(s -> !sessions.contains(s)).collect(Collectors.toList());

                        // Pending hosts were filtered with contains, which uses
                        // SessionPropertyProxy.equals, so a host known to both the database and
                        // SessionManager appears once, as the database entry.
                        sessionUIProxies.addAll(pendingSessions);

                        return sessionUIProxies;
                    }

                    @Override
                    protected void failed() {
                        LOGGER.error("Error during fx task Execution ", getException());
                    }
                };
            }

            // Runs on the FX thread when the task fails. A load error shows a dialog and, if the
            // dashboard had a scene when the load began, marks the incident closed and hides its
            // window. Both branches send the loading indicator behind the table.
            @Override
            protected void failed() {

                Throwable throwable = getException();

                if (throwable != null) {

                    String message = throwable.getMessage();

                    if (StringUtils.isBlank(message)) {
                        message = "Error occurred loading incident";
                    }

                    DialogUtils.showAppModalScrollableErrorDialog("Cyber Triage", "Error loading incident", message);
                    tableLoadingIndicator.toBack();

                    if (currentScene != null) {
                        closeIncident = true;
                        currentScene.getWindow().hide();
                    }

                } else {

                    tableLoadingIndicator.toBack();
                }
            }

            // The indicator is shown by bringing it in front of the table and hidden again by
            // sending it to the back.
            @Override
            protected void running() {

                tableLoadingIndicator.toFront();
            }

            // Merges instead of replacing. retainAll drops rows missing from the new result, then
            // updateOrInsertDashBoardItemList refreshes kept rows in place and appends new ones.
            // Existing row objects and the selection survive a reload. For example, rows A and B
            // with a result of B and C leave B (updated) and add C.
            @Override
            protected void succeeded() {
                tableLoadingIndicator.toBack();
                dashboardItemsList.retainAll(getValue().toArray(new SessionPropertyProxy[getValue().size()]));
                updateOrInsertDashBoardItemList(getValue().toArray(new SessionPropertyProxy[getValue().size()]));
            }

        };

        incidentSummaryService.start();
    }

    /**
     * For each proxy, an equal row already in the list is updated from the proxy's collection, and
     * skipped when that collection is null. Otherwise the proxy itself is appended. Callers run
     * this on the FX thread because the list backs the table.
     */
    private void updateOrInsertDashBoardItemList(final SessionPropertyProxy... proxies) {

        Arrays.stream(proxies).forEach(proxy -> {

            if (dashboardItemsList.contains(proxy)) {

                int index = dashboardItemsList.indexOf(proxy);

                SessionPropertyProxy sessionProxy = dashboardItemsList.get(index);

                if (proxy.getCollection() != null) {

                    sessionProxy.updateSession(proxy.getCollection());
                }
            } else {

                dashboardItemsList.add(proxy);
            }
        });
    }

    /**
     * Records the ID before removing the row, so refresh events still arriving for the collection
     * are ignored; rows are matched by collection ID.
     */
    private void deleteHostFromTable(Long sessionId) {

        deletedCollections.add(sessionId);
        dashboardItemsList.removeIf(sessionPropertyProxy -> sessionPropertyProxy.getCollectionId().equals(sessionId));

    }

    /**
     * Reverses showDashboard. It unregisters from both global managers, drops the ingest listener
     * in CLIENT mode, closes any MQ session, stops the pending-host poll and closes an open
     * upgrade window. allHostsExecutor exists only after showDashboard has run, so teardown must
     * follow it.
     */
    public void teardown() {
        GlobalEventManager.getAsync().unregisterEventSubscriber(this);
        GlobalEventManager.get().unregisterEventSubscriber(this);
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
            GlobalEventManager.getAsync().unregisterEventSubscriber(ingestedEventListener);
            GlobalEventManager.get().unregisterEventSubscriber(ingestedEventListener);
        }
        if (Objects.nonNull(mqSession)) {
            try {
                mqSession.close();
            } catch (JMSException ex) {
                LOGGER.error("Error shutting down session.", ex);
            }
        }
        allHostsExecutor.shutdown();
        
        closeUpgradingView();
    }

    /**
     * Entry point after construction. Records the access time on the incident and in the
     * recent-incident list, then fills the header and disables the host buttons until a row is
     * selected. Next it clears messages and registers for events and ingest updates. Finally it
     * clears the table, starts a reload and starts the pending poll.
     */
    public void showDashboard(Incident incident) {

        this.incident = incident;

        if (incident == null) {
            throw new IllegalArgumentException("Incident is null");
        }
        
        this.incident.setLastAccessTimestamp(Instant.now().toEpochMilli());
        new IncidentConfiguration().addRecentIncident(this.incident.getIncidentId(), this.incident.getLastAccessTimestamp());

        incidentHeadLabel.setText("Incident: " + incident.getName());

        incidentNameLabel.setText(incident.getName());
        createTimestampLabel.setText(TimestampUtil.formatForDisplay(incident.getCreatedTime()));
        descriptionLabel.setText(incident.getDescription());
        openHostButton.setDisable(true);
        cancelCollectionButton.setDisable(true);
        deleteHostButton.setDisable(true);

        errorMessage.setText("");
        validationMessage.set("");

        // Registered with both the synchronous and asynchronous managers so the handlers run for
        // events posted on either; teardown unregisters from both.
        GlobalEventManager.get().registerEventSubscriber(this);
        GlobalEventManager.getAsync().registerEventSubscriber(this);

        setupIngestListeners();
        dashboardItemsList.clear();
        updateDashboardItemsList();
        startPendingService();
        closeIncident = true;
    }

    /**
     * Every 30 seconds, after a first delay of 45 seconds, fetches the incident's hosts from
     * SessionManager on the scheduler thread and merges them on the FX thread. The merge only adds
     * or updates rows and never removes them. An AppException is caught and logged so the schedule
     * keeps running; under ScheduledExecutorService rules, any other exception escaping the task
     * would cancel its later runs.
     */
    private void startPendingService() {
        allHostsExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("IDC-pendingSession-%d").build());

        Runnable updatePendingSessions = () -> {
            try {

                List<SessionPropertyProxy> sessionProxies = SessionManager.getInstance().getAllHosts(incident.getName()).stream().map(sdto -> new SessionPropertyProxy(sdto)).collect(Collectors.toList());

                if (sessionProxies != null) {

                    FXUtils.executeOnFxThread(() -> {
                        updateOrInsertDashBoardItemList(sessionProxies.toArray(new SessionPropertyProxy[sessionProxies.size()]));
                    });
                }
            } catch (AppException ex) {

                LOGGER.error("Unable to get the pending session from the queue", ex);
            }
        };

        allHostsExecutor.scheduleAtFixedRate(updatePendingSessions, 45, 30, TimeUnit.SECONDS);
    }

    /**
     * True unless a host's session review is currently open from this dashboard.
     */
    public boolean showWelcomeScreen() {

        return !sessionReviewOpen;
    }

    /**
     * Reports whether the window was hidden to start a new host.
     */
    public boolean showNewSessionScreen() {

        return this.createNewSession;
    }

    public String getIncidentName() {
        return incident.getName();
    }

    public Incident getIncident() {
        return incident;
    }

    public void setCreateNewSession(boolean createNewSession) {
        this.createNewSession = createNewSession;
    }

    public void setOwner(IncidentShower owner) {
        this.owner = owner;
    }
    
    public boolean closeIncident(){
        return closeIncident;
    }

    /**
     * Saves edits through CachedIncidents on a background task, using trimmed text. A blank name
     * is not written, but the description is always written, and its update result becomes the
     * task's value. A false result or an exception restores both fields from incident and shows an
     * error, which also resets the bound labels.
     */
    private void updateIncident() {

        Service<Boolean> updateIncidentService = new Service<Boolean>() {

            @Override
            protected Task<Boolean> createTask() {

                return new Task<Boolean>() {

                    @Override
                    protected Boolean call() throws Exception {

                        if (StringUtils.isNotBlank(incidentNameTextField.getText().trim())) {

                            CachedIncidents.get().updateIncidentProperty(incident.getIncidentId(), FieldName.NAME, incidentNameTextField.getText().trim());
                        }

                        boolean updated = CachedIncidents.get().updateIncidentProperty(incident.getIncidentId(), FieldName.DESCRIPTION, descriptionTextField.getText().trim());

                        return updated;
                    }
                };
            }

            @Override
            protected void succeeded() {
                super.succeeded();

                if (!(Boolean) getValue()) {

                    incidentNameTextField.setText(incident.getName());
                    descriptionTextField.setText(incident.getDescription());
                    errorMessage.setText("Error updating incident");
                }
            }

            @Override
            protected void failed() {
                super.failed();

                LOGGER.error("Unable to update the incident", getException());
                incidentNameTextField.setText(incident.getName());
                descriptionTextField.setText(incident.getDescription());
                errorMessage.setText("Error updating incident");
            }
        };

        updateIncidentService.start();
    }

    /**
     * Delete flow. After confirmation, the incident is closed through a progress service; on
     * status 200 the host is deleted, and the incident is reopened afterwards in either case. Any
     * other status or an exception skips the delete and reopens at once. An empty dialog result
     * cancels everything. The Delete button is enabled only with a selection, so the selected item
     * is not null-checked here.
     */
    private void deleteHost() {

        if (Objects.nonNull(hostsTableView.getSelectionModel().getSelectedItem().getCollection())) {

            Collection selectedSession = hostsTableView.getSelectionModel().getSelectedItem().getCollection();
            Long collectionId = selectedSession.getCollectionId();

            Optional<Boolean> result = new DeleteConfirmationDialog("Cyber Triage", "Confirm Delete Host", "This will permanently delete the host from this incident.", true, getScene().getWindow()).show();

            if (result.isPresent()) {
                deleteCorrelation = result.get();

                // Runs off the FX thread: clears the global state for this incident, then asks
                // IncidentManager to close it under the client's bearer ID.
                Callable<OperationStatus> closeIncidentCallable = () -> {

                    if (Objects.nonNull(getIncident())) {
                        GlobalState.closeIncidentForId(incident.getIncidentId());
                    }

                    return IncidentManager.getInstance().closeIncident(incident.getIncidentId(), CTHostIDGenerationUtil.generateBearerIdForClient());
                };

                PerformActionService<OperationStatus> closeIncidentService = new PerformActionService<>(getScene().getWindow(), "Closing Incident...", false, closeIncidentCallable, null);
                closeIncidentService.setOnSucceeded(event -> {

                    OperationStatus closeIncidentStatus = closeIncidentService.getValue();

                    // Only status 200 counts as closed; any other status shows the server's
                    // message and reopens the incident without deleting.
                    if (closeIncidentStatus.getStatus() == 200) {

                        performDeleteHost(collectionId);

                    } else {
                        DialogUtils.showAppModalErrorDialog("Cyber Triage", "Error", "Could not delete the host, incident may be in use.\n" + closeIncidentStatus.getMessage() + "\nPlease try again after some time.");
                        reopenIncident();
                    }

                });

                closeIncidentService.setOnFailed(event -> {

                    DialogUtils.showAppModalErrorDialog("Cyber Triage", "Error", "Could not delete the host, incident may be in use.\n" + closeIncidentService.getException().getMessage() + "\nPlease try again after some time.");
                    reopenIncident();
                });

                closeIncidentService.exec(true, getScene().getWindow());
            }
        }
    }

    /**
     * Starts the delete under a fresh progressIdentifier and registers the progress service on the
     * UI bus, where the SessionDeleteUIEvent handler posts CloseProgressDialogEvent with the same
     * ID. Only status 202 counts as accepted; any other status throws so onFailed runs. Both
     * outcomes reopen the incident.
     */
    private void performDeleteHost(Long collectionId) {

        progressIdentifier = UUID.randomUUID().toString();

        Callable<OperationStatus> deleteCallable = () -> {

            OperationStatus operationStatus = IncidentManager.getInstance().deleteCollection(collectionId, CTHostIDGenerationUtil.generateBearerIdForClient(), deleteCorrelation);

            if (operationStatus.getStatus() != 202) {

                throw new Exception(operationStatus.getMessage());
            } else {

                return operationStatus;
            }
        };

        PerformActionService<OperationStatus> deleteSessionActionService = new PerformActionService<>(getScene().getWindow(), "Deleting Host...", true, deleteCallable, progressIdentifier);

        eventBus.register(deleteSessionActionService);

        deleteSessionActionService.setOnSucceeded(event -> {

            reopenIncident();
        });

        deleteSessionActionService.setOnFailed(event -> {

            reopenIncident();
        });

        deleteSessionActionService.exec(true, getScene().getWindow());
    }

    /**
     * Marks the incident as the open one in GlobalState and reopens it under the client's bearer
     * ID in the background. A non-200 status or an exception shows an error and hides the window;
     * closeIncident keeps whatever value it already had.
     */
    private void reopenIncident() {
        Callable<Pair<Boolean, String>> openIncidentCallable = () -> {

            GlobalState.setCurrentlyOpenIncidentId(incident.getIncidentId());

            OperationStatus opStatus = IncidentManager.getInstance().openIncident(incident.getIncidentId(), CTHostIDGenerationUtil.generateBearerIdForClient());

            return opStatus.getStatus() == 200 ? Pair.of(true, "") : Pair.of(false, opStatus.getMessage());
        };

        PerformActionService<Pair<Boolean, String>> acquireLockActionService = new PerformActionService<>(getScene().getWindow(), "Loading Incident...", false, openIncidentCallable, null);

        acquireLockActionService.setOnSucceeded(event -> {
            // The pair's left value says whether opening succeeded, and its right value holds the
            // server message shown on failure.
            if (!acquireLockActionService.getValue().getLeft()) {
                DialogUtils.showAppModalErrorDialog("Cyber Triage", "Error", "Unable to open Incident Dashboard.\n" + acquireLockActionService.getValue().getRight());
                getScene().getWindow().hide();
            }
        });

        acquireLockActionService.setOnFailed(event -> {
            DialogUtils.showAppModalErrorDialog("Cyber Triage", "Error", "Unable to open Incident Dashboard.\n" + acquireLockActionService.getException().getMessage());
            getScene().getWindow().hide();
        });

        acquireLockActionService.exec(false, getScene().getWindow());
    }

    /**
     * Every runtime mode except stand-alone and server registers the ingest listener with both
     * managers and subscribes to the broadcast topic.
     */
    private void setupIngestListeners() {

        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.STAND_ALONE || LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.SERVER) {
            return;
        }

        GlobalEventManager.get().registerEventSubscriber(ingestedEventListener);
        GlobalEventManager.getAsync().registerEventSubscriber(ingestedEventListener);
        registerMQTopicListener();

    }

    /**
     * Subscribes a broadcast listener to the wildcard session-announcements topic and keeps the
     * returned JMS session so teardown can close it; the mode check makes this a no-op in
     * stand-alone and server modes.
     */
    private void registerMQTopicListener() {
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.STAND_ALONE || LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.SERVER) {
            return;
        }
        DefaultActiveMQMessageListnerContainer container = DefaultActiveMQMessageListnerContainer.getInstance();
        MQBroadcastEventTopicListener sessionsTopicEventListener = new MQBroadcastEventTopicListener();
        LOGGER.info("Subscribing to topic topic://sessionAnnouncements.*");
        mqSession = container.registerMQListener("topic://sessionAnnouncements.*", sessionsTopicEventListener);
    }
    
    /**
     * Synchronized with the upgrade event handler, so closing here and showing or closing there
     * cannot interleave on the shared reference.
     */
    private synchronized void closeUpgradingView() {
        if (upgradingView != null) {
            upgradingView.close();
            upgradingView = null;
        }
    }

    /**
     * Ignores events for other incidents. An IN_PROGRESS status opens an upgrade window if none is
     * shown, so repeated progress events reuse one window. Any other status closes the window and
     * clears the reference.
     */
    @Subscribe
    public synchronized void handle(IncidentUpgradeEvent event) {
        if (incident != null
                && event.getIncidentId() == incident.getIncidentId()) {
            
            if (event.getStatus() == IncidentUpgradeEvent.UpgradeStatus.IN_PROGRESS) {
                        
                // Always show dialog.  User can close at his own peril
                if (upgradingView == null) {
                    upgradingView = UpgradingView.showUpgradingWindow(event.getIncidentId());
                }
            } else if (upgradingView != null) {

                // Upgrade is no longer in progress, so close the window.
                upgradingView.close();
                upgradingView = null;  // set back to null
            } 
        }
    }
    
    
}
