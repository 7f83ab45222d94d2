/*
 * Drives the single review window for one collection: it builds a JavaFX stage from FXML and
 * stacks three views in it (dashboard, collection details and a table-hosting content view), and
 * switches between them from a radio-button navigation menu. getInstance builds the window once.
 * loadSession then binds it to a collection by creating a DataProvider, loading the views,
 * subscribing to the global event managers and, outside stand-alone mode, to a per-collection
 * message topic. show must run after loadSession. Global events are dropped unless their
 * collection id matches the loaded one; matching events go to the DataProvider and are then
 * wrapped and re-posted on the shared UI event bus for the tables. Menu moves are recorded on back
 * and forward stacks of JumpToTableAction entries. Hiding the stage runs teardown and then the
 * optional hidden callback.
 */
package com.dorrolia.df.cybertriage.ui.views;

import com.dorrolia.df.cybertriage.Branding;
import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.OpenCyberTriageAction;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.Constants;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.MQBroadcastEvent;
import com.dorrolia.df.cybertriage.core.event.listener.MQBroadcastEventTopicListener;
import com.dorrolia.df.cybertriage.core.event.psa.MalwareScanServiceLimitReached;
import com.dorrolia.df.cybertriage.core.event.session.CTErrorEvent;
import com.dorrolia.df.cybertriage.core.event.session.ControlMessageEvent;
import com.dorrolia.df.cybertriage.core.event.session.MalwareScanLicenseExpiredEvent;
import com.dorrolia.df.cybertriage.core.event.session.MalwareScanLimitEvent;
import com.dorrolia.df.cybertriage.core.event.session.MalwareScanUpdateEvent;
import com.dorrolia.df.cybertriage.core.event.session.NewItemIngestedEvent;
import com.dorrolia.df.cybertriage.core.event.session.NewNoteEvent;
import com.dorrolia.df.cybertriage.core.event.session.RemoteNotificationDialogEvent;
import com.dorrolia.df.cybertriage.core.event.session.SessionProcessingComplete;
import com.dorrolia.df.cybertriage.core.event.session.ThreatItemChangeEvent;
import com.dorrolia.df.cybertriage.core.event.session.ThreatItemScoreChangeEvent;
import com.dorrolia.df.cybertriage.core.event.session.UserCommentChangeEvent;
import com.dorrolia.df.cybertriage.core.exception.CTBaseException;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.local.SessionAccessHistory;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.data.LogonSessionItems;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.listener.TaskEventListener;
import com.dorrolia.df.cybertriage.listener.TaskEventListenerManager;
import com.dorrolia.df.cybertriage.malware.MalwareScanJobMonitor;
import com.dorrolia.df.cybertriage.mq.DefaultActiveMQMessageListnerContainer;
import com.dorrolia.df.cybertriage.telemetry.HostActivityTelemetry;
import com.dorrolia.df.cybertriage.ui.actions.JumpToTableAction;
import com.dorrolia.df.cybertriage.ui.actions.ShowOptionsAction;
import com.dorrolia.df.cybertriage.ui.widgets.ActiveConnectionTable;
import com.dorrolia.df.cybertriage.ui.widgets.DNSEntryTable;
import com.dorrolia.df.cybertriage.ui.widgets.FileTable;
import com.dorrolia.df.cybertriage.ui.widgets.LogonSessionsDetailsInbound;
import com.dorrolia.df.cybertriage.ui.widgets.LogonSessionsDetailsOutbound;
import com.dorrolia.df.cybertriage.ui.widgets.NetworkShareTable;
import com.dorrolia.df.cybertriage.ui.widgets.OsConfigSettingTable;
import com.dorrolia.df.cybertriage.ui.widgets.PortsTable;
import com.dorrolia.df.cybertriage.ui.widgets.ProcessTable;
import com.dorrolia.df.cybertriage.ui.widgets.RegistryEntryTable;
import com.dorrolia.df.cybertriage.ui.widgets.ScheduledTasksTable;
import com.dorrolia.df.cybertriage.ui.widgets.SearchTable;
import com.dorrolia.df.cybertriage.ui.widgets.StartupItemTable;
import com.dorrolia.df.cybertriage.ui.widgets.ThreatTable;
import com.dorrolia.df.cybertriage.ui.widgets.TimelineTable;
import com.dorrolia.df.cybertriage.ui.widgets.UserAccessedDataTable;
import com.dorrolia.df.cybertriage.ui.widgets.UserTable;
import com.dorrolia.df.cybertriage.ui.widgets.WebArtifactTable;
import com.dorrolia.df.cybertriage.ui.widgets.controls.DefaultTableControl;
import com.dorrolia.df.cybertriage.ui.widgets.filters.DefaultItemFilter;
import com.dorrolia.df.cybertriage.ui.widgets.filters.FileBrowserFilter;
import com.dorrolia.df.cybertriage.ui.widgets.filters.ScheduledTasksFilter;
import com.dorrolia.df.cybertriage.ui.widgets.filters.StartupItemsFilter;
import com.dorrolia.df.cybertriage.ui.widgets.filters.TimelineFilter;
import com.dorrolia.df.cybertriage.ui.widgets.filters.UserAccessedDataFilter;
import com.dorrolia.df.cybertriage.ui.widgets.filters.WebArtifactFilter;
import com.dorrolia.df.cybertriage.ui.widgets.sequencer.EventSequencer;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.dorrolia.df.cybertriage.utils.ModuleSettings;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.dorrolia.fx.animation.SplitPaneDividerSlider;
import com.dorrolia.fx.event.ActivateTableViewEvent;
import com.dorrolia.fx.event.CommentPopupDialogEvent;
import com.dorrolia.fx.event.DashBoardRadioButtonPressedEvent;
import com.dorrolia.fx.event.DataLoadTaskStatusEvent;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.event.ItemSelected;
import com.dorrolia.fx.event.RefreshCollectionUIEvent;
import com.dorrolia.fx.event.WrappedRelayEvent;
import com.dorrolia.fx.utils.FXService;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.animation.FadeTransition;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.commons.lang3.StringUtils;
import org.openide.util.Exceptions;
import org.openide.util.NbPreferences;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only one instance exists, held by the nested Builder holder; the constructor is private and
 * loads the FXML with this object as controller, so the injected fields and init() are ready
 * before getInstance returns.
 */
public class SessionReview {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionReview.class);
    /**
     * Module-scoped preference store; show() writes the id of an auto-ingested collection here
     * under one of two keys.
     */
    private static final Preferences PREFERENCES = NbPreferences.forModule(OpenCyberTriageAction.class);
    private final Stage stage;		
    private final Scene scene;
    /**
     * Id of the loaded collection. It is null before the first load and again after teardown, and
     * in both cases isSessionIdValid rejects every event.
     */
    private Long collectionId;
    private Incident incident;
    /**
     * The loaded collection. teardown does not clear it, so scheduleScanReset can still read its
     * id after the window closes.
     */
    private Collection session;        
    private DataProvider dataProvider;    
    /**
     * Created in the constructor with a callback that sets the mini-timeline visibility to false,
     * which starts the divider slide-out.
     */
    private EventSequencer eventSequencer;
    /**
     * Score labels passed to ThreatTable for the bad-items and suspicious-items views.
     */
    private static final String HIGH_THREAT_SCORE = "Bad";    
    private static final String MEDIUM_THREAT_SCORE = "Suspicious";

    private final DashboardView dashboardView;
    private final CollectionDetailsView collectionDetailsView;
    /**
     * The shared asynchronous UI bus from GlobalEventManager.getUIAsync(); this object, the
     * sub-views that subscribe, and every relayed global event all use it.
     */
    private final EventBus interComponentEventBus;
    private final ContentView contentView;
    
    /**
     * Set only when registerMQTopicListener subscribes outside stand-alone mode; teardown closes
     * it when it is not null.
     */
    private Session mqSession;
       
    /**
     * Settings key under which handle(MalwareScanLimitEvent) stores the instant the scan limit was
     * reached, as an ISO-8601 string.
     */
    private static final String MALWARE_SCAN_LIMIT_REACHED = "malwareScanLimitReached";
    private static final String MALWARE_SCAN_LICENSE_EXPIRED = "malwareScanLicenseExpired";
            
    /**
     * Task listener for the loaded collection; bindTaskProgressView drives the footer progress bar
     * from its task list.
     */
    private TaskEventListener listener;
    
    /**
     * Last ActivateTableViewEvent whose table id matched a menu button. A history entry stores the
     * full event only while that table is still the selected one; otherwise it stores a bare jump
     * to the table by key.
     */
    private ActivateTableViewEvent currentActiveTableViewEvent = null;

    /**
     * Back history; the top of the stack is the last element. Entries are pushed by the toggle
     * listener on user moves and by the forward button, and popped by the back button.
     */
    private final ObservableList<JumpToTableAction> backwardStack = FXCollections.observableArrayList();

    /**
     * Forward history; the top is the last element. The back button pushes onto it, and any new
     * user move clears it.
     */
    private final ObservableList<JumpToTableAction> forwardStack = FXCollections.observableArrayList();
        
    /**
     * Set to true by the back and forward handlers before they replay an entry, so the toggle
     * listener neither records that move as new history nor clears the forward stack. The listener
     * resets it to false at its end.
     */
    private BooleanProperty backOrForwardButtonPressed = new SimpleBooleanProperty(false);
    
    /**
     * Items from the last ItemSelected event; the comment and score handlers use it to decide
     * whether the changed item must be reloaded. It may be null.
     */
    private List<ThreatItem> selectedThreatItems;
    
    /**
     * Created anew by each loadSession; teardown sends it and sets it back to null, so the toggle
     * listener records panel visits only while a collection is loaded.
     */
    private HostActivityTelemetry hostActivityTelemetry = null;
    /**
     * Slides the main split-pane divider to hide or show the mini timeline; it follows
     * mintimelineVisibilityProperty.
     */
    private final SplitPaneDividerSlider horizontalSplitPaneSliderHelper;

    /**
     * Static map from a menu button's fx id to the text shown in the breadcrumb label and sent as
     * the telemetry panel name; setupCrumbTextMap fills it.
     */
    private static final Map<String, String> buttonToCrumbTextMap = new HashMap<>();
    
    @FXML
    private RadioButton activeConnectionButton;

    @FXML
    private Button backButton;

    @FXML
    private Label breadCrumbLabel;

    @FXML
    private Label collectionDateLabel;

    @FXML
    private RadioButton collectionDetailsButton;

    @FXML
    private RadioButton dashboardButton;

    @FXML
    private RadioButton dataAccessedButton;

    @FXML
    private RadioButton dnsViewButton;

    @FXML
    private RadioButton filesButton;

    @FXML
    private HBox footerHbox;

    @FXML
    private ProgressBar footerProgressBar;

    @FXML
    private Button forwardButton;

    @FXML
    private Button helpButton;

    @FXML
    private Label hostnameLabel;

    @FXML
    private RadioButton inboundLoginsButton;

    @FXML
    private Label incidentNameLabel;

    @FXML
    private RadioButton knownThreatsButton;

    @FXML
    private StackPane mainContentStackPane;

    @FXML
    private BorderPane maincontentBorderPane;

    @FXML
    private SplitPane maincontentSplitPane;

    @FXML
    private AnchorPane miniTimelineContainerPane;

    @FXML
    private VBox navMenuContainer;

    @FXML
    private ScrollPane navMenuScrollContainer;

    /**
     * Toggle group of all navigation radio buttons; its selection listener in setupToggleGroup
     * does all view switching and history recording.
     */
    @FXML
    private ToggleGroup navigationMenu;

    @FXML
    private RadioButton networkShareButton;

    @FXML
    private Button optionsButton;

    @FXML
    private RadioButton osConfigSettingsButton;

    @FXML
    private RadioButton outboundLoginsButton;

    @FXML
    private RadioButton portsButton;

    @FXML
    private RadioButton processesButton;
    
    @FXML
    private RadioButton registryEntriesButton;

    @FXML
    private Button restoreTimelineButton;

    @FXML
    private BorderPane rootPane;

    @FXML
    private RadioButton scheduledTasksButton;

    @FXML
    private RadioButton searchButton;
    
    @FXML
    private Button sessionCloseButton;

    @FXML
    private RadioButton startupItemsButton;

    @FXML
    private RadioButton suspiciousButton;

    @FXML
    private RadioButton timelineButton;
    
    @FXML
    private RadioButton usersButton;    
              
    @FXML
    private Pane verticalToolbar;    

    @FXML
    private RadioButton webArtifactsButton;

    /**
     * Optional callback run by the stage's onHidden handler after teardown; setOnHiddenAction sets
     * it.
     */
    private Runnable onHiddenCallback;
    
    /**
     * True while the mini timeline is shown. The EventSequencer callback sets it to false, the
     * restore button sets it to true, and a listener passes each change to the split-pane slider.
     */
    private final SimpleBooleanProperty mintimelineVisibilityProperty = new SimpleBooleanProperty(true);

    /**
     * Runs when a divider animation ends. Once the timeline is hidden it puts the vertical toolbar
     * into the border pane's right slot, and the restore button clears that slot again.
     */
    private EventHandler<ActionEvent> horizontalSplitPaneAnimationEndHandler = (event) -> {
        if (!mintimelineVisibilityProperty.get()) {
            maincontentBorderPane.setRight(verticalToolbar);
        }
    };
    
    
    /**
     * Preferred and maximum widths of the message text flow in the scan-limit alert.
     */
    static final int TEXT_PREF_WIDTH = 450;
    static final int TEXT_MAX_WIDTH = 500;
    /**
     * Static hyperlink put in place of the <LINK> marker in scan-limit messages; initHyperlinks
     * gives it an action that opens the default mail client.
     */
    static final Hyperlink SALES_HYPERLINK = new Hyperlink("sales@vendor.example");

    /**
     * Stays true while a scan-limit alert is open, so further limit events are ignored until it
     * closes; it is per instance.
     */
    private final AtomicBoolean IS_MALWARESCANNER_LIMIT_SHOWING = new AtomicBoolean(false);
    /**
     * Static flag that allows only one remote notification dialog at a time; events that arrive
     * while one is open are dropped, not queued.
     */
    private static final AtomicBoolean IS_SHOWING_NOTIFICATION_DIALOG = new AtomicBoolean(false);

    
    /**
     * Binds the window to a collection. It throws CTBaseException when the collection or its
     * incident is not in the caches, and by then the UI has already been reset. Needs init() to
     * have run, which the constructor ensures.
     */
    public void loadSession(Long collectionId) throws CTBaseException {
        // Reset first, so the dashboard is selected and the badges are hidden before new data
        // arrives. Selecting the dashboard can push a history entry, and the stacks are cleared
        // further down for that reason.
        resetUserInterface();

        LOGGER.debug("Collection Loading Starting... {} {}", collectionId);
        long start = Instant.now().toEpochMilli();
        long waitingTime = 0;
        
        // The id is set before any subscriber registers, so isSessionIdValid accepts events for
        // this collection from the moment they can arrive.
        this.collectionId = collectionId;

        // Both lookups read the in-memory caches and throw when the value is absent; no global
        // subscription has been made yet at that point.
        session = CachedCollections.get().getCollection(collectionId)
                .orElseThrow(() -> new CTBaseException("Collection with collection ID " + collectionId
                                + " was not found."));
        
        incident = CachedIncidents.get().getIncident(session.getIncidentId())
                .orElseThrow(() -> new CTBaseException("Incident ("+
                        session.getIncidentId()+")not found for collection " +
                        this.collectionId));

        // The header labels are routed through FXUtils.executeOnFxThread because loadSession does
        // not require the caller to be on the FX thread.
        FXUtils.executeOnFxThread(() -> {
            incidentNameLabel.setText(incident.getName());
            hostnameLabel.setText(session.getHostName());
            collectionDateLabel.setText(TimestampUtil.formatForDisplay(session.getTimestamp(), true));
        });
        
        // In client mode the cached index for this collection is invalidated before the new
        // DataProvider reads from the cache.
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
            CachedSessionItems.get().invalidateIndex(collectionId);
        }

        // A new DataProvider is made on each load and shares the UI bus; the sub-views and
        // handlers below all use this instance.
        dataProvider = new DataProvider(session, interComponentEventBus);
        
        // Registers on both the synchronous and the asynchronous global managers; teardown
        // unregisters from both in the same way.
        GlobalEventManager.get().registerEventSubscriber(this);
        GlobalEventManager.getAsync().registerEventSubscriber(this);

        contentView.load(session, incident, dataProvider);
                
        listener = TaskEventListenerManager.getTaskEventListener(session.getCollectionId());
        // Needs listener to be assigned on the line above; it also adds another invalidation
        // listener to that task list on each load.
        bindTaskProgressView();
        
        registerMQTopicListener(this.collectionId);
        
        // Background service that stamps the collection's last access time and adds it to the
        // recent-session history; its result is ignored.
        FXService<Void> recentSessionUpdateService = new FXService<>(() -> {
            session.setLastAccessTimestamp(Instant.now().toEpochMilli());
            new SessionAccessHistory().addRecentSession(this.collectionId, session.getLastAccessTimestamp());
            return null;
        }, (value) -> {}, "recent-updte");
        recentSessionUpdateService.start();
                            
        dashboardView.load(session, incident);
        collectionDetailsView.load(session, incident);
        
        // Starts loading all threat items through the DataProvider; the badge counts follow from
        // the DataLoadTaskStatusEvent handler.
        loadReviewItems();
        
        // Clears history, including any entry that resetUserInterface's switch to the dashboard
        // pushed for the previous collection.
        backwardStack.clear();
        forwardStack.clear();
        
        eventSequencer.load(dataProvider);
        
        // Telemetry is created only now, so the toggle listener skipped the dashboard selection
        // made during the reset; the dashboard visit is added by hand instead.
        this.hostActivityTelemetry = new HostActivityTelemetry(collectionId);
        hostActivityTelemetry.addPanelVisited(buttonToCrumbTextMap.get(dashboardButton.getId()));
       
        // Logs the time spent since start; waitingTime stays zero in this method.
        LOGGER.info("Collection Review Loaded in {}ms", Instant.now().toEpochMilli() - start - (waitingTime));
    }
    
    /**
     * Called from initialize(), which runs during fxmlLoader.load inside the constructor. It
     * therefore runs before the scene, the key accelerators and the slider helper exist, and its
     * lambdas only read those later.
     */
    public void init() {
        
        initializeNavMenuItems();        
        registerContentWithContentView();
                                
        // The three views are stacked in this order; after that the toggle listener's toFront
        // calls decide which one is visible.
        mainContentStackPane.getChildren().add(dashboardView);
        mainContentStackPane.getChildren().add(collectionDetailsView);
        mainContentStackPane.getChildren().add(contentView);
        
        // Each history button is disabled while its stack is empty, through a binding on the list
        // size.
        backButton.disableProperty().bind(Bindings.size(backwardStack).isEqualTo(0));
        forwardButton.disableProperty().bind(Bindings.size(forwardStack).isEqualTo(0));
        
        // Back: saves the current place on the forward stack (the full active-table event if it
        // belongs to the selected button, else a bare jump), then pops the newest back entry and
        // runs it.
        backButton.setOnAction((event) -> {
            if (!backwardStack.isEmpty()) {
                backOrForwardButtonPressed.set(true);
                
                if (currentActiveTableViewEvent != null &&
                         currentActiveTableViewEvent.getTableId().equals(((RadioButton)navigationMenu.getSelectedToggle()).getId())) {
                    forwardStack.add(new JumpToTableAction(currentActiveTableViewEvent));    
                } else {
                    forwardStack.add(new JumpToTableAction("Forward", ActivateTableViewEvent.Key.fromId(((RadioButton)navigationMenu.getSelectedToggle()).getId()), null, null, true));    
                }
                
                
                if (!backwardStack.isEmpty()) {
                    backwardStack.remove(backwardStack.size() - 1).handle(event);
                }
            }
        });
        
        // Forward mirrors back: it saves the current place on the back stack, then pops and runs
        // the newest forward entry.
        forwardButton.setOnAction((event) -> {
            if (!forwardStack.isEmpty()) {
                backOrForwardButtonPressed.set(true);
                if (currentActiveTableViewEvent != null &&
                         currentActiveTableViewEvent.getTableId().equals(((RadioButton)navigationMenu.getSelectedToggle()).getId())) {
                    backwardStack.add(new JumpToTableAction(currentActiveTableViewEvent));    
                } else {
                    backwardStack.add(new JumpToTableAction("Back", ActivateTableViewEvent.Key.fromId(((RadioButton)navigationMenu.getSelectedToggle()).getId()), null, null, true));    
                }
                
                if (!forwardStack.isEmpty()) {
                    forwardStack.remove(forwardStack.size() - 1).handle(event);
                }
            }
        });
        
        // Runs while the window is hiding, before onHidden triggers teardown, so the collection id
        // is still set for the in-progress checks.
        stage.setOnHiding((event) -> {
            showSessionInProgressDialog();
        });

        sessionCloseButton.setOnAction((event) -> {
            stage.hide();
        });

        // Opens the user guide URL in the default browser; an IOException is only printed.
        helpButton.setOnAction((event) -> {
            try {
                Desktop.getDesktop().browse(Constants.USER_GUIDE_LATEST_URL);
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        });

        // Opens the options dialog on its "General" page for the current collection id.
        optionsButton.setOnAction((event) -> {
            new ShowOptionsAction(rootPane, "General", collectionId).handle(null);
        });

        setupToggleGroup();
        
        // Stretches the mini timeline to fill its anchor pane.
        miniTimelineContainerPane.getChildren().add(eventSequencer);
        FXUtils.anchorPaneStretchToFit(eventSequencer);
        
        initHyperlinks();
        
        mintimelineVisibilityProperty.addListener((observable, oldValue, newValue) -> {
            horizontalSplitPaneSliderHelper.setAimContentVisible(newValue);
        });
        
        // The right slot starts empty. The restore button empties it again and sets visibility to
        // true, which the listener above turns into a slide-in.
        maincontentBorderPane.setRight(null);
        restoreTimelineButton.setOnAction((event) -> {
            maincontentBorderPane.setRight(null);
            mintimelineVisibilityProperty.set(true);

        });

    }

    /**
     * FXML calls this after it has injected the fields. The asserts run only when the JVM enables
     * assertions; after them it hands over to init().
     */
    @FXML
    void initialize() {
        assert activeConnectionButton != null : "fx:id=\"activeConnectionButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert backButton != null : "fx:id=\"backButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert breadCrumbLabel != null : "fx:id=\"breadCrumbLabel\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert collectionDateLabel != null : "fx:id=\"collectionDateLabel\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert collectionDetailsButton != null : "fx:id=\"collectionDetailsButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert dashboardButton != null : "fx:id=\"dashboardButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert dataAccessedButton != null : "fx:id=\"dataAccessedButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert dnsViewButton != null : "fx:id=\"dnsViewButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert filesButton != null : "fx:id=\"filesButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert footerHbox != null : "fx:id=\"footerHbox\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert footerProgressBar != null : "fx:id=\"footerProgressBar\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert forwardButton != null : "fx:id=\"forwardButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert helpButton != null : "fx:id=\"helpButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert hostnameLabel != null : "fx:id=\"hostnameLabel\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert inboundLoginsButton != null : "fx:id=\"inboundLoginsButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert incidentNameLabel != null : "fx:id=\"incidentNameLabel\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert knownThreatsButton != null : "fx:id=\"knownThreatsButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert mainContentStackPane != null : "fx:id=\"mainContentStackPane\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert maincontentBorderPane != null : "fx:id=\"maincontentBorderPane\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert maincontentSplitPane != null : "fx:id=\"maincontentSplitPane\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert miniTimelineContainerPane != null : "fx:id=\"miniTimelineContainerPane\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert navMenuContainer != null : "fx:id=\"navMenuContainer\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert navMenuScrollContainer != null : "fx:id=\"navMenuScrollContainer\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert navigationMenu != null : "fx:id=\"navigationMenu\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert networkShareButton != null : "fx:id=\"networkShareButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert optionsButton != null : "fx:id=\"optionsButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert osConfigSettingsButton != null : "fx:id=\"osConfigSettingsButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert outboundLoginsButton != null : "fx:id=\"outboundLoginsButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert portsButton != null : "fx:id=\"portsButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert processesButton != null : "fx:id=\"processesButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert registryEntriesButton != null : "fx:id=\"registryEntriesButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert restoreTimelineButton != null : "fx:id=\"restoreTimelineButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert rootPane != null : "fx:id=\"rootPane\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert scheduledTasksButton != null : "fx:id=\"scheduledTasksButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert searchButton != null : "fx:id=\"searchButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert sessionCloseButton != null : "fx:id=\"sessionCloseButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert startupItemsButton != null : "fx:id=\"startupItemsButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert suspiciousButton != null : "fx:id=\"suspiciousButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert timelineButton != null : "fx:id=\"timelineButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert usersButton != null : "fx:id=\"usersButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert verticalToolbar != null : "fx:id=\"verticalToolbar\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N
        assert webArtifactsButton != null : "fx:id=\"webArtifactsButton\" was not injected: check your FXML file 'SessionReview.fxml'."; //NOI18N

        init();
    }

    /**
     * Maps each menu button's fx id to its breadcrumb text. Bad items and registry entries get
     * fixed texts instead of the button label; every other entry copies the button text.
     */
    private void setupCrumbTextMap() {
        buttonToCrumbTextMap.put(dashboardButton.getId(), dashboardButton.getText());
        buttonToCrumbTextMap.put(knownThreatsButton.getId(), "Bad Items");
        buttonToCrumbTextMap.put(suspiciousButton.getId(), suspiciousButton.getText());
        buttonToCrumbTextMap.put(inboundLoginsButton.getId(), inboundLoginsButton.getText());
        buttonToCrumbTextMap.put(outboundLoginsButton.getId(), outboundLoginsButton.getText());
        buttonToCrumbTextMap.put(networkShareButton.getId(), networkShareButton.getText());
        buttonToCrumbTextMap.put(activeConnectionButton.getId(), activeConnectionButton.getText());
        buttonToCrumbTextMap.put(dnsViewButton.getId(), dnsViewButton.getText());
        buttonToCrumbTextMap.put(portsButton.getId(), portsButton.getText());
        buttonToCrumbTextMap.put(webArtifactsButton.getId(), webArtifactsButton.getText());
        buttonToCrumbTextMap.put(dataAccessedButton.getId(), dataAccessedButton.getText());        
        buttonToCrumbTextMap.put(usersButton.getId(), usersButton.getText());
        buttonToCrumbTextMap.put(scheduledTasksButton.getId(), scheduledTasksButton.getText());
        buttonToCrumbTextMap.put(processesButton.getId(), processesButton.getText());
        buttonToCrumbTextMap.put(startupItemsButton.getId(), startupItemsButton.getText());
        buttonToCrumbTextMap.put(registryEntriesButton.getId(), "Suspicious Registry Entries");
        buttonToCrumbTextMap.put(searchButton.getId(), searchButton.getText());        
        buttonToCrumbTextMap.put(filesButton.getId(), filesButton.getText());
        buttonToCrumbTextMap.put(timelineButton.getId(), timelineButton.getText());
        buttonToCrumbTextMap.put(osConfigSettingsButton.getId(), osConfigSettingsButton.getText());
        buttonToCrumbTextMap.put(processesButton.getId(), processesButton.getText());
        buttonToCrumbTextMap.put(collectionDetailsButton.getId(), collectionDetailsButton.getText());
    }

    /**
     * Fills the crumb map first, because the listener reads it on the very first selection change.
     */
    private void setupToggleGroup() {

        setupCrumbTextMap();

        navigationMenu.selectedToggleProperty().addListener((observable, oldValue, selectedButton) -> {
            // The selection is null while handle(ActivateTableViewEvent) deselects a button before
            // reselecting it; that step switches no view and records no history.
            if (Objects.isNull(selectedButton)) {
                return;
            }

            breadCrumbLabel.setText(buttonToCrumbTextMap.get(((RadioButton) selectedButton).getId()));
            
            // History is recorded only for a move away from a real button that the back or forward
            // buttons did not cause. For example, moving from Ports to Users by hand pushes a
            // Ports entry and clears the forward stack.
            if (oldValue != null && !backOrForwardButtonPressed.get()) {
                if (currentActiveTableViewEvent != null &&
                        currentActiveTableViewEvent.getTableId().equals(((RadioButton)oldValue).getId())) {
                    backwardStack.add(new JumpToTableAction(currentActiveTableViewEvent));
                } else {
                    backwardStack.add(new JumpToTableAction("Back", ActivateTableViewEvent.Key.fromId(((RadioButton)oldValue).getId()), null, null, true));
                }
                
                forwardStack.clear();
            } 
            
            // The dashboard and collection-details buttons bring up their own views and post a
            // DashBoardRadioButtonPressedEvent; every other button goes through the content view.
            if (selectedButton == dashboardButton) {
                dashboardView.toFront();
                interComponentEventBus.post(new DashBoardRadioButtonPressedEvent(this));

            } else if (selectedButton == collectionDetailsButton) {
                collectionDetailsView.toFront();
                interComponentEventBus.post(new DashBoardRadioButtonPressedEvent(this));

            } else {

                contentView.toFront();

                // The content view is asked to refresh when the data provider holds an
                // activate-table event or the files button was chosen, and otherwise only to
                // switch.
                boolean refreshView = Objects.nonNull(dataProvider.getLatestActivateTableViewEvent()) || selectedButton == filesButton;
                contentView.selectContent(((RadioButton)selectedButton).getId(), refreshView);
            }
            
            // Resets the flag on every path that switched a view, so the next user move is
            // recorded normally.
            backOrForwardButtonPressed.set(false);
            
            if (hostActivityTelemetry != null && (((RadioButton) selectedButton).getId() != processesButton.getId())) { // Do not collect activity telemetry for
                // the process table
                String panelName = buttonToCrumbTextMap.get(((RadioButton) selectedButton).getId());
                hostActivityTelemetry.addPanelVisited(panelName);
            }
        });

    }
    
    /**
     * The first call runs the private constructor through Builder's class initialisation; it
     * creates a Stage, which JavaFX allows only on the FX application thread.
     */
    public static SessionReview getInstance() {
        return Builder.INSTANCE;
    }

    /**
     * Gives the shared sales hyperlink an action that opens the default mail client on a mailto
     * URI; URI and I/O errors are only logged.
     */
    private void initHyperlinks() {
        SALES_HYPERLINK.setOnAction(event -> {
            try {
                URI uri = new URI("mailto:sales@vendor.example"); // $NON-NLS-1$
                Desktop.getDesktop().mail(uri); 
            } catch (URISyntaxException ex) {
                LOGGER.error("uri syntax exception for mailto:sales@vendor.example", ex); //NOI18N
            } catch (IOException ex) {
                LOGGER.error("failed to open mail client for mailto:sales@vendor.example", ex); //NOI18N
            }                                  
        });
    }


    /**
     * Shown while the window hides, and only in stand-alone mode with a licence without batching.
     * Running session activities come first; pending malware lookup jobs are checked only when
     * there are none. When neither applies the text stays blank and no dialog appears.
     */
    private void showSessionInProgressDialog() {
        String alertText = "";
        String titleText = "";
        if(LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.STAND_ALONE && !LicenseManager.getInstance().getLicense().supportsBatching()) {            
            if(!SessionTasksAdmin.getSessionActivityList(collectionId).isEmpty()) {
                titleText = "Collection analysis in progress";
                alertText = "The current collection will continue to be analyzed.\n" +
                                "You will not be able to create a new collection until it completes.";                
            }
            else if(MalwareScanJobMonitor.get().getAllAnalysisResultLookupJobsCount(collectionId) > 0) {
                titleText = "Malware scanning incomplete";
                alertText = 
                    "The malware scanning engine is still scanning some files. Scan results will be updated once the scanning is complete. \n\n"            
                    + "Click the Details link to view more details. ";   
            }            
        } 
        if(StringUtils.isNotBlank(alertText)) {
            LOGGER.info("received a close request on collection review window, while an ingest is running"); //NOI18N
            DialogUtils.showAppModalInfoDialog("CyberTriage", titleText, alertText, this.stage);
        }
    }
    
    /**
     * Opens the evaluation video dialog, owned by this stage.
     */
    private void showEvalVideoDialog() {
        DashboardEvalView dashboardEvalView = new DashboardEvalView(stage);
        dashboardEvalView.showDialog();
    }
    
    /**
     * Requires loadSession to have set session and collectionId. The auto-ingest branch runs once
     * per ingest because it clears the global flag.
     */
    public void show() {
        stage.show();
        stage.toFront();      
        
        if(GlobalState.getAutoIngestStarted()) {
            // Evaluation collections loaded from a collection file are stored under the demo key
            // and open the video dialog; any other auto-ingested collection is stored under the
            // local-host key.
            if (session.getIncidentName().startsWith("Evaluation Incident") &&
                session.getIngestType().equals(SessionIngestType.COLLECTION_FILE)) {
                PREFERENCES.putLong("demo_data_collection_id", collectionId);
                showEvalVideoDialog();
            } else {
                PREFERENCES.putLong("local_host_collection_id", collectionId);        
            }
            GlobalState.setAutoIngestStarted(false);
        }
    }
    
    /**
     * The callback runs after teardown, each time the window is hidden; null means nothing runs.
     */
    public void setOnHiddenAction(Runnable actionCallback) {
        this.onHiddenCallback = actionCallback;
    }
    
    /**
     * Builds the whole window once. The views are wired to the UI bus before the FXML loads,
     * because init() registers content and stacks those views during load.
     */
    private SessionReview() {
        long start = Instant.now().toEpochMilli();
        
        stage = new Stage();
        interComponentEventBus = GlobalEventManager.getUIAsync().getEventBus();
        // Registering this object lets its @Subscribe handlers also receive events posted on the
        // UI bus.
        interComponentEventBus.register(this);
        
        dashboardView = new DashboardView(stage);
        initEventBus(dashboardView);
        
        collectionDetailsView = new CollectionDetailsView(stage);
        initEventBus(collectionDetailsView);
        
        // The content view gets the bus through its constructor rather than initEventBus.
        contentView = new ContentView(stage, interComponentEventBus);
        eventSequencer = new EventSequencer((event) -> mintimelineVisibilityProperty.set(false));
        initEventBus(eventSequencer);
                
        // Loading with this object as controller injects the @FXML fields and calls initialize();
        // a load failure is only logged.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("SessionReview.fxml"));
        fxmlLoader.setController(this);
        
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Error occurred loading fxml file.", exception);
        }

        scene = new Scene(rootPane);
        stage.setScene(scene);
        stage.getIcons().setAll(Branding.getLogos());
        stage.setTitle("Cyber Triage | Collection Summary");
        stage.setMaximized(true);
        
        // Teardown runs before the hidden callback, so the callback sees no loaded collection.
        stage.setOnHidden((event) -> {        
            teardown();
            if (Objects.nonNull(onHiddenCallback)) {
                onHiddenCallback.run();
            }
        });
        
        // Each shift-letter shortcut and Control+Z is handed straight to
        // contentView.handleKeyCombination, which decides what each one does.
        KeyCodeCombination kcB = new KeyCodeCombination(KeyCode.B, KeyCombination.SHIFT_DOWN);
        KeyCodeCombination kcS = new KeyCodeCombination(KeyCode.S, KeyCombination.SHIFT_DOWN);
        KeyCodeCombination kcG = new KeyCodeCombination(KeyCode.G, KeyCombination.SHIFT_DOWN);
        KeyCodeCombination kcU = new KeyCodeCombination(KeyCode.U, KeyCombination.SHIFT_DOWN);
        KeyCodeCombination kcC = new KeyCodeCombination(KeyCode.C, KeyCombination.SHIFT_DOWN);
        KeyCodeCombination kcZ = new KeyCodeCombination(KeyCode.Z, KeyCombination.CONTROL_DOWN);
        
        
        stage.getScene().getAccelerators().put(kcB,  () -> {
             contentView.handleKeyCombination(kcB);
        });
        
        stage.getScene().getAccelerators().put(kcS,  () -> {
             contentView.handleKeyCombination(kcS);
        });
        
        stage.getScene().getAccelerators().put(kcG,  () -> {
             contentView.handleKeyCombination(kcG);
        });
        
        stage.getScene().getAccelerators().put(kcU,  () -> {
             contentView.handleKeyCombination(kcU);
        });
        
        stage.getScene().getAccelerators().put(kcC,  () -> {
             contentView.handleKeyCombination(kcC);
        });
        
        stage.getScene().getAccelerators().put(kcZ,  () -> {
             contentView.handleKeyCombination(kcZ);
        });
                
        // Created after the FXML load because it needs the injected split pane; the end handler
        // defined above is passed as its completion action.
        horizontalSplitPaneSliderHelper = new SplitPaneDividerSlider(maincontentSplitPane,
                0, SplitPaneDividerSlider.Direction.RIGHT, javafx.util.Duration.millis(15), -1,
                Optional.of(horizontalSplitPaneAnimationEndHandler), 300d, 600d
        );

        LOGGER.info("Collection Review initialized in {}ms", Instant.now().toEpochMilli() - start);
        
    }

    /**
     * A region may be a publisher, a subscriber or both: publishers get the shared bus injected,
     * and subscribers are registered on it.
     */
    private void initEventBus(Region region) {
        if (InterComponentEventPublisher.isPublisher(region)) {
            ((InterComponentEventPublisher)region).setEventBus(interComponentEventBus);
        }
        
        if (InterComponentEventSubscriber.isSubscriber(region)) {
            interComponentEventBus.register(region);
        }
    }
    
    /**
     * Runs from onHidden. Clearing collectionId makes any later event for the old collection fail
     * isSessionIdValid. session, dataProvider and listener stay set until the next loadSession.
     */
    private final void teardown() {
        // Needs a prior loadSession, since hostActivityTelemetry is created only there.
        this.hostActivityTelemetry.sendTelemetry();
        this.hostActivityTelemetry = null;        
        
        collectionId = null;
        incident = null;
        
        footerProgressBar.setProgress(0d);
        dashboardView.teardown();
        collectionDetailsView.teardown();
        contentView.teardown();
        
        GlobalEventManager.get().unregisterEventSubscriber(this);
        GlobalEventManager.getAsync().unregisterEventSubscriber(this);
        
        // mqSession is set only outside stand-alone mode; a JMS close error is logged and teardown
        // still finishes.
        if (Objects.nonNull(mqSession)) {
            try {
                mqSession.close();
            } catch (JMSException ex) {
                LOGGER.error("Error shutting down collection.", ex);
            }
        }
        
    }
    
    /**
     * Delay until the next whole hour on the UTC timeline: at 14:37:20 the reset time is 15:00:00,
     * so the delay is 1,360,000 ms. The reset event is then posted on the synchronous global
     * manager with the session's collection id.
     */
    private void scheduleScanReset() {
        Instant now = Instant.now();
        Instant resetTime = now.truncatedTo(ChronoUnit.HOURS).plus(1, ChronoUnit.HOURS);

        // Each call creates its own single-thread scheduler for this one delayed post.
        Executors.newSingleThreadScheduledExecutor()
        .schedule(() -> {
            GlobalEventManager.get().postEvent(new MalwareScanLimitEvent(session.getCollectionId(), MalwareScanLimitEvent.MalwareScanLimitEventType.SCAN_LIMIT_RESET));
        }, resetTime.toEpochMilli() - now.toEpochMilli(), TimeUnit.MILLISECONDS);
    }

    /**
     * Selecting the dashboard toggle makes the listener bring the dashboard to the front; every
     * badge is hidden at once.
     */
    private void resetUserInterface() {
        dashboardView.cleanUpExistingSession();
        navigationMenu.selectToggle(dashboardButton);
        resetBadges();
    }

    private void loadReviewItems() {
        dataProvider.loadAllThreatItems();
    }

    
    /**
     * In stand-alone mode no topic is used and mqSession is left as it is. Otherwise it subscribes
     * to the per-collection announcements topic, and the ActiveMQ retroactive-consumer option asks
     * the broker to replay recent messages sent before the subscription.
     */
    private void registerMQTopicListener(Long currentSessionId){
        
        if(LocalRuntimeConfigMgr.getRuntimeConfig().getMode() ==  RuntimeMode.STAND_ALONE) { 
            return;
        }
        
        DefaultActiveMQMessageListnerContainer container =  DefaultActiveMQMessageListnerContainer.getInstance(); 
        MQBroadcastEventTopicListener sessionsTopicEventListener = new MQBroadcastEventTopicListener();
        
        LOGGER.info("Subscribing to topic topic://sessionAnnouncements.{}", currentSessionId);
        mqSession = container.registerMQListener("topic://sessionAnnouncements."+currentSessionId+"?consumer.retroactive=true", 
                sessionsTopicEventListener);  
        
    }
    
    /**
     * Registers, for each table button's fx id, a table factory, an optional filter factory, an
     * optional control factory and a flag that is true only for the two threat tables. Each
     * factory call builds a new table.
     */
    private void registerContentWithContentView() {
        
        contentView.registerContent(knownThreatsButton.getId(),
                () -> {
                    return new ThreatTable(HIGH_THREAT_SCORE);},
                Optional.of(() -> new DefaultItemFilter(false, false, true)),
                Optional.of(() -> new DefaultTableControl(true)),
                true);

        contentView.registerContent(suspiciousButton.getId(), () -> new ThreatTable(MEDIUM_THREAT_SCORE),
                Optional.of(() -> new DefaultItemFilter(false, false, true)),
                Optional.of(() -> new DefaultTableControl(true)),
                true);

        // Both logon summary views are built once here and reused by their suppliers on every
        // call, unlike the tables.
        InboundLogonSummaryView incomingLogonSummary = new InboundLogonSummaryView(stage);
        OutgoingLogonSummaryView outgoingLogonSummary = new OutgoingLogonSummaryView(stage);

        contentView.registerContent(inboundLoginsButton.getId(), () -> new LogonSessionsDetailsInbound(stage),
                Optional.empty(), Optional.empty(), false,
                Optional.of(() -> incomingLogonSummary));

        contentView.registerContent(outboundLoginsButton.getId(), () -> new LogonSessionsDetailsOutbound(stage),
                Optional.empty(),
                Optional.empty(), false,
                Optional.of(() -> outgoingLogonSummary));

        contentView.registerContent(networkShareButton.getId(), () -> new NetworkShareTable(stage),
                Optional.of(() -> new DefaultItemFilter(true, false, true)),
                Optional.of(() -> new DefaultTableControl(true)),
                false);

        contentView.registerContent(activeConnectionButton.getId(), () -> new ActiveConnectionTable(stage),
                Optional.of(() -> new DefaultItemFilter(true, false, true)),
                Optional.of(() -> new DefaultTableControl(true)),
                false);

        contentView.registerContent(dnsViewButton.getId(), () -> new DNSEntryTable(stage),
                Optional.of(() -> new DefaultItemFilter(true, false, true)),
                Optional.of(() -> new DefaultTableControl(true)),
                false);

        contentView.registerContent(portsButton.getId(), () -> new PortsTable(stage),
                Optional.of(() -> new DefaultItemFilter(true, false, true)),
                Optional.of(() -> new DefaultTableControl(true)),
                false);

        contentView.registerContent(webArtifactsButton.getId(), () -> new WebArtifactTable(stage),
                Optional.of(() -> new WebArtifactFilter()),
                Optional.of(() -> new DefaultTableControl(true)),
                false);

         contentView.registerContent(dataAccessedButton.getId(), () -> new UserAccessedDataTable(stage),
                Optional.of(() -> new UserAccessedDataFilter()),
                Optional.of(() -> new DefaultTableControl(true)),
                false);
                
        contentView.registerContent(usersButton.getId(), () -> new UserTable(),
                Optional.empty(),
                Optional.of(() -> new DefaultTableControl(true)),
                false);
        
        contentView.registerContent(scheduledTasksButton.getId(), () -> new ScheduledTasksTable(),
                Optional.of(() -> new ScheduledTasksFilter()),
                Optional.of(() -> new DefaultTableControl(true)),
                false);
        
        contentView.registerContent(processesButton.getId(), () -> new ProcessTable(stage),
                Optional.empty(),
                Optional.empty(),
                false);
        
        contentView.registerContent(startupItemsButton.getId(), () -> new StartupItemTable(stage),
                Optional.of(() -> new StartupItemsFilter()),
                Optional.of(() -> new DefaultTableControl(true)),
                false);
        
        contentView.registerContent(registryEntriesButton.getId(), () -> new RegistryEntryTable(stage),
                Optional.of(() -> new DefaultItemFilter(false, false, true, false)),
                Optional.of(() -> new DefaultTableControl(true)),
                false);
        
        contentView.registerContent(searchButton.getId(), () -> new SearchTable(),
                Optional.empty(),
                Optional.empty(),
                false);
        
         contentView.registerContent(filesButton.getId(), () -> new FileTable(stage),
                 Optional.of(() -> new FileBrowserFilter()),
                 Optional.of(() -> new DefaultTableControl(true)),
                 false);
         
         contentView.registerContent(timelineButton.getId(), () -> new TimelineTable(stage),
                 Optional.of(() -> new TimelineFilter()),
                 Optional.of(() -> new DefaultTableControl(true)),
                 false);

        contentView.registerContent(osConfigSettingsButton.getId(), () -> new OsConfigSettingTable(stage),
                Optional.of(() -> new DefaultItemFilter(false, false,false, false)),
                Optional.of(() -> new DefaultTableControl(true)),
                false);


    }
      
    /**
     * Binds each button's "selectionWedge" graphic to full opacity when selected and to zero
     * otherwise. Buttons without an HBox graphic or a wedge node are skipped.
     */
    private void initializeNavMenuItems() {
        //set up the opacity bindings to menu item selection nodes
        getMenuButtons().forEach(radioButton -> {
            if (radioButton.getGraphic() instanceof HBox) {
                HBox graphicHbox = (HBox) radioButton.getGraphic();
                graphicHbox.getChildren()
                        .stream()
                        .filter(node -> Objects.nonNull(node.getId()) && node.getId().equals("selectionWedge"))
                        .findFirst().ifPresent(selectionWedge -> {
                    
                    DoubleBinding observedOpacity = new DoubleBinding() {
                        { super.bind(radioButton.selectedProperty()); }
                        @Override
                        protected double computeValue() {
                            return radioButton.isSelected() ? 1.0d : 0d;
                        }
                    };
                    
                    selectionWedge.opacityProperty().bind(observedOpacity);
                            
                });
            }
        });
        
        // The timeline button is enabled only when the licence supports analytics; this is checked
        // once, at init.
        if (LicenseManager.getInstance().getLicense().supportsAnalytics()) {
            timelineButton.setDisable(false);
        } else {
            timelineButton.setDisable(true);
        }

    }
      

    /**
     * Only direct children of the nav container that are RadioButtons are returned; buttons nested
     * deeper are not found.
     */
    private List<RadioButton> getMenuButtons() {
        return navMenuContainer.getChildrenUnmodifiable().stream()
                .filter(node -> node instanceof RadioButton)
                .map(node -> (RadioButton) node).collect(Collectors.toList());
    }

    /**
     * Empty when no menu button has that fx id; buttons with a null id never match.
     */
    private Optional<RadioButton> getMenuButton(String id) {
        return getMenuButtons().stream()
                .filter(btn -> Objects.nonNull(btn.getId()) && btn.getId().equals(id))
                .findAny();
    }

    /**
     * Draws the current state at once, then redraws on every invalidation of the task list.
     */
    private void bindTaskProgressView() {
        updateTaskProgressView(listener.getTasks());
        listener.getTasks()
                .addListener((InvalidationListener) (observable) -> {
                    LOGGER.trace("Task update received. list changed...");
                    updateTaskProgressView(listener.getTasks());
                });
      
    }

    /**
     * A progress of -1 is JavaFX's indeterminate mode. No tasks gives 0. One task gives
     * indeterminate when it is running or still has a non-blank message, and 0 otherwise. Two or
     * more tasks always give indeterminate.
     */
    private void updateTaskProgressView(final ObservableList<Task<?>> tasks) {
        int size = tasks.size();
        if(size < 1) {
            footerProgressBar.setProgress(0);
        }
        if (size == 1) {
            Task t = tasks.get(0);
            if (t.getState() == Worker.State.RUNNING || StringUtils.isNotBlank(t.getMessage())) {
                footerProgressBar.setProgress(-1);
            }
            else {
                footerProgressBar.setProgress(0);
            }
        }
        if (size > 1) {
            footerProgressBar.setProgress(-1);
        }
    }
        
    /**
     * Lets a badge supplier throw checked exceptions; addBadgeToMenuItem catches them and shows no
     * badge.
     */
    @FunctionalInterface
    private static interface CheckedSupplier<T, E extends Exception> {
        T get() throws E;
    }        

      /**
       * Runs on the FX thread, finds the button's "menuBadgeLabel" node and calls the supplier
       * there. For example, "12" sets the text and fades it in from 0 to 1 over one second, while
       * null or an error fades the old text out from 1 to 0.
       */
      private void addBadgeToMenuItem(final RadioButton menuButton, 
                                      final CheckedSupplier<String, Exception> badgeLabelTextSupplier,                                       
                                      final DataProvider.UpdateType status) {
               
        FXUtils.executeOnFxThread(() -> {
            if (menuButton.getGraphic() instanceof HBox) {
                HBox graphicHbox = (HBox) menuButton.getGraphic();
                graphicHbox.getChildren()
                        .stream()
                        .filter(lnode -> Objects.nonNull(lnode.getId()) && lnode.getId().equals("menuBadgeLabel"))
                        .findFirst().ifPresent(label -> {
                   
                    Label bdgLabel = (Label)label;                   
                   
                    double fromVal = 0d;
                    double toVal = 1.0d;
                    bdgLabel.setContentDisplay(ContentDisplay.TEXT_ONLY);                
                    String badgeLabel = null;
                    try {                    
                        badgeLabel = badgeLabelTextSupplier.get();
                        
                        // The threat buttons also push their count, including null, to the
                        // dashboard.
                        if(suspiciousButton == menuButton) {
                            dashboardView.updateSuspiciousItemCount(badgeLabel);
                        }
                        
                        if(knownThreatsButton == menuButton) {
                            dashboardView.updateBadItemCount(badgeLabel);
                        }
                        
                    } catch(CancellationException ex) {
                        LOGGER.warn("Task was already cancelled - Badge Label will be null ie no badge to display at this time");
                    } catch (Exception ex) {                        
                        LOGGER.error("Error looking up badge string", ex);                        
                    }
                    
                    if (Objects.isNull(badgeLabel)) {
                        fromVal = 1.0d;
                        toVal = 0.0d;
                    } else {
                        bdgLabel.setText(badgeLabel);
                    }

                    FadeTransition ft = new FadeTransition(javafx.util.Duration.millis(1000), bdgLabel);
                    ft.setFromValue(fromVal);
                    ft.setToValue(toVal);
                    ft.play();
                });
            }

        });
    }
    

    /**
     * Hides every badge at once, without a fade; addBadgeToMenuItem later fades the new counts in.
     */
    private void resetBadges() {        
        getMenuButtons().forEach(btn -> {
            if (btn.getGraphic() instanceof HBox) {
                HBox graphicHbox = (HBox) btn.getGraphic();
                graphicHbox.getChildren()
                        .stream()
                        .filter(lnode -> Objects.nonNull(lnode.getId()) && lnode.getId().equals("menuBadgeLabel"))
                        .findFirst().ifPresent(label -> label.setOpacity(0d));
            }
        });
    }

    /**
     * Null before the first load and after teardown.
     */
    public HostActivityTelemetry getHostActivityTelemetry() {
        return this.hostActivityTelemetry;
    }

    /**
     * Wrapping tags the global event with this object as source, so the UI-bus components can tell
     * relayed events apart.
     */
    private void relayGlobalEventToComponents(final MQBroadcastEvent event) {
        interComponentEventBus.post(new WrappedRelayEvent(this, event));
    }

    // <editor-fold defaultstate="collapsed" desc="[ Rx Framework > Event Handlers]">        
    
    @Subscribe
    public void handle(final RefreshCollectionUIEvent event) {
        
        // Ignored unless the event belongs to the loaded collection; otherwise the dashboard and
        // collection details are resynced with the updated session.
        if (!isSessionIdValid(event.getCollectionId())) return;
        
        dashboardView.syncSessionUpdateWithUI();
        collectionDetailsView.syncSessionUpdateWithUI();
    }
    

    @Subscribe
    public void handle(final ThreatItemChangeEvent event) {
        // An event for another collection is not relayed; in client mode it only clears that
        // collection's cached items.
        if (!isSessionIdValid(event.getCollectionId())) {
            if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
                // clear cached items of the other collection
                CachedSessionItems.get().clearCachesForCollection(event.getCollectionId());
            }
            return;
        }
        
        // The item is marked as not new and reloaded only when the change came from a remote
        // source.
        dataProvider.handleItem(event.getThreatItemUUID(), false, event.getEventSource() == MQBroadcastEvent.Source.Remote);
        
        // publish event to all tables
        relayGlobalEventToComponents(event);
    }
    
    @Subscribe
    public void handle(final UserCommentChangeEvent event) {

        if (!isSessionIdValid(event.getCollectionId())) return;
        
        // The item counts as selected when its record id matches the event's id, compared as long
        // values. For example, with selected ids 5 and 9 and event id 9, the item is reloaded.
        boolean itemIsSelected = false;
        if(selectedThreatItems != null) {
            itemIsSelected = selectedThreatItems
                    .stream().filter(item -> item.getRecordId()
                    .longValue() == event.getThreatItemId().longValue())
                    .findAny().isPresent();
        }

        boolean reload = itemIsSelected || (event.getEventSource() == MQBroadcastEvent.Source.Remote);
        
        dataProvider.handleItem(event.getThreatItemId(), false, reload);

        // publish event to all tables
        relayGlobalEventToComponents(event);
    }
    

    @Subscribe
    public void handle(final SessionProcessingComplete event) {

        // Once processing completes, network connection and DNS cache items are force-reloaded,
        // then the event is relayed.
        if (!isSessionIdValid(event.getCollectionId())) return;
            
        dataProvider.forceReloadThreatItems(collectionId, DataTypeName.NW_CONNECTION_DESCRIPTOR);
        dataProvider.forceReloadThreatItems(collectionId, DataTypeName.DNS_CACHE_ENTRY);

        // publish event to all tables
        relayGlobalEventToComponents(event);
    }
    
    @Subscribe
    public void handle(final ItemSelected event) {
        // The list is replaced as a whole; the comment and score handlers read it later.
        selectedThreatItems = event.get();
    }
    
    @Subscribe
    public void handle(final ThreatItemScoreChangeEvent event) {

        if (!isSessionIdValid(event.getCollectionId())) return;

        boolean itemIsSelected = false;
        if(selectedThreatItems != null) {
            itemIsSelected = selectedThreatItems
                  .stream().filter(item -> item.getRecordId()
                  .longValue() == event.getThreatItemUUID().longValue())
                  .findAny().isPresent();
        }        
        
        // Stand-alone mode reloads when the item is selected or the change is remote; client mode
        // passes the event and the selection flag to handleScoreChange. Any other mode only
        // relays.
        if(LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.STAND_ALONE) {            
            boolean reload = itemIsSelected || (event.getEventSource() == MQBroadcastEvent.Source.Remote);
            dataProvider.handleItem(event.getThreatItemUUID(), false, reload);
            
        } else if(LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT){
            dataProvider.handleScoreChange(event, itemIsSelected);
        }
        
        // publish event to any table that might have it
        relayGlobalEventToComponents(event);
    }

    @Subscribe
    public void handle(final NewItemIngestedEvent event) {
        // An event for another collection is dropped; in client mode it also clears that
        // collection's caches.
        if (!isSessionIdValid(event.getCollectionId())) {
            if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
                // clear cached items of the other collection
                CachedSessionItems.get().clearCachesForCollection(event.getCollectionId());
            }            
            return;
        }
        
        // New items are handled as new; in stand-alone mode this applies to every data type, and
        // they are reloaded only when the event is remote.
        LOGGER.trace("New Item arrived event", event.getThreatItemUUID());
        if(LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.STAND_ALONE) {            
            dataProvider.handleItem(event.getThreatItemUUID(), true, 
                    (event.getEventSource() == MQBroadcastEvent.Source.Remote));
        }
        
        // In the client mode, only users, OS config settings and user accessed data are handled here
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT &&
                (event.getDataType() == DataTypeName.USER || 
                event.getDataType() == DataTypeName.OS_CONFIG_SETTING || 
                event.getDataType() == DataTypeName.USER_ACCESSED_DATA)
                ) {
            dataProvider.handleItem(event.getThreatItemUUID(), true,
                    (event.getEventSource() == MQBroadcastEvent.Source.Remote));
        }
    } 
    
    /**
     * The event is re-posted under this object as publisher only when it came from elsewhere.
     * Because this object listens on the same bus, that check stops it from re-posting its own
     * copy again.
     */
    @Subscribe
    public void handle(final CommentPopupDialogEvent event) {        
        if(!event.isPublishedBy(this)){
            interComponentEventBus.post(new CommentPopupDialogEvent(event.getRecordId(), this));  
        }        
    }
    
    
    @Subscribe
    public void handle(final ControlMessageEvent event) {

        // In client mode, a completed control message reloads all items of its data type, except
        // TARGET_INFO, before the event is relayed.
        if (!isSessionIdValid(event.getCollectionId())) return;
        
        LOGGER.debug("New control message event arrived {} {} {}", event, event.getCtrlMsg().getType(), event.getCtrlMsg().isComplete());
        // In the client mode, reload the items of a data type once its complete message arrives
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT &&
                event.getCtrlMsg().isComplete() && event.getCtrlMsg().getType() != DataTypeName.TARGET_INFO) {
            dataProvider.forceReloadThreatItems(event.getCollectionId(), event.getCtrlMsg().getType());
        }
        
        // publish event to all tables
        relayGlobalEventToComponents(event);
    }
    
    @Subscribe
    public void handle(final MalwareScanUpdateEvent event) {

        if (!isSessionIdValid(event.getCollectionId())) return;
        
        // Updates the scanned item as not new, reloads it only for remote events, then relays the
        // event.
        dataProvider.handleItem(event.getThreatItemUUID(), false, event.getEventSource() == MQBroadcastEvent.Source.Remote);

        // publish event to all tables
        relayGlobalEventToComponents(event);
    }
    
    @Subscribe
    public void handle(final MalwareScanLimitEvent event) {
        // No collection check: it stores the current instant under the limit key, schedules the
        // reset event for the next whole hour, and relays.
        Instant now = Instant.now();
        ModuleSettings.setConfigSetting("CyberTriage", MALWARE_SCAN_LIMIT_REACHED, now.toString());
        scheduleScanReset();

        // publish event to all tables
        relayGlobalEventToComponents(event);
    }
    
    /**
     * Relayed without a collection check.
     */
    @Subscribe
    public void handle(final MalwareScanLicenseExpiredEvent event) {
        // publish event to all tables
        relayGlobalEventToComponents(event);
    }
    
    @Subscribe
    public void handle(final NewNoteEvent event) {
        // Relayed only for the loaded collection.
        if (!isSessionIdValid(event.getCollectionId())) return;
        
        // publish event to all tables
        relayGlobalEventToComponents(event);
    }
    
    @Subscribe
    public void handle(final CTErrorEvent event) {
        if (!isSessionIdValid(event.getCollectionId())) return;
        
        // publish event to all tables
        relayGlobalEventToComponents(event);
    }
    
    /**
     * Blank ids and ids with no menu button are ignored. For a match the event is stored here and
     * on the data provider before selection, so the toggle listener's refresh check sees it.
     */
    @Subscribe
    public void handle(final ActivateTableViewEvent event) {
    
        String tableId = event.getTableId();

        if (StringUtils.isNotBlank(tableId)) {     
            Optional<RadioButton> btn = getMenuButton(tableId);
            if (btn.isPresent()) {
                currentActiveTableViewEvent = event;
                dataProvider.setLatestActivateTableViewEvent(event);
                
                // Deselecting first makes selectToggle a real change even when the button is
                // already selected. The listener first sees null and returns; then it sees null to
                // button, records no history, and asks the content view to refresh.
                if (btn.get().isSelected()) {
                    btn.get().setSelected(false);    
                } 
                
                navigationMenu.selectToggle(btn.get());
            }
        }
    }
    
    @Subscribe
    public void handle(final MalwareScanServiceLimitReached event) {
        // Checked before posting to the FX thread; the flag is set there just before the alert
        // opens.
        if(IS_MALWARESCANNER_LIMIT_SHOWING.get()) {
            return;
        }
        
        FXUtils.executeOnFxThread(() -> {
            
            
            //show info popup that the scanning limit has been reached.
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Cyber Triage");
            alert.setHeaderText(event.getHeader());
            
            TextFlow textFlow = null;
            // Only the first "<LINK>" marker is replaced. For example, "Limit hit. Contact <LINK>
            // today." becomes the text "Limit hit. Contact ", the hyperlink, and then " today.".
            if (event.getMessage().contains("<LINK>")) {
                textFlow = new TextFlow(
                        new Text(event.getMessage().substring(0, event.getMessage().indexOf("<LINK>"))),
                        SALES_HYPERLINK,
                        new Text(event.getMessage().substring(
                                event.getMessage().indexOf("<LINK>") + "<LINK>".length(), event.getMessage().length()))
                );
            } else {
                textFlow = new TextFlow(new Text(event.getMessage()));
            }
            
            textFlow.setPrefWidth(TEXT_PREF_WIDTH);
            textFlow.setMaxWidth(TEXT_MAX_WIDTH);
                  
            alert.getDialogPane().setContent(textFlow);

            alert.initModality(Modality.APPLICATION_MODAL);

            // The flag is cleared both when the alert is hidden and after showAndWait returns a
            // button.
            IS_MALWARESCANNER_LIMIT_SHOWING.set(true);
            alert.setOnHidden(dialogEvent -> {
                alert.hide();
                IS_MALWARESCANNER_LIMIT_SHOWING.set(false);
            });
            
            Optional<ButtonType> ok = alert.showAndWait();
            if (ok.isPresent()) {
                IS_MALWARESCANNER_LIMIT_SHOWING.set(false);
            }   
        });
    }
    
    
    @Subscribe
    public void handle(final DataLoadTaskStatusEvent event) {
        // Notifier, item-score and search load tasks carry no badge and are ignored.
        if(event.getDataLoadTaskId() == DataProvider.DataLoadTask.NOTIFIER ||
            event.getDataLoadTaskId() == DataProvider.DataLoadTask.ITEMS_SCORE ||
            event.getDataLoadTaskId() == DataProvider.DataLoadTask.SEARCH) {
            return;
        }
        
        LOGGER.debug("Data Load Task arrived {} - {}", event.getDataLoadTaskId(), event.getTaskStatus());

        // Each remaining load task updates its own menu button's badge. The supplier runs later on
        // the FX thread, so the count is read at that point, not when the event arrives. Tasks not
        // listed get no badge.
        switch(event.getDataLoadTaskId()) {
            
            // Bad items also use getSuspiciousBadgeLabel, so the badge shows the suspicious count
            // of the BAD_ITEMS processor.
            case BAD_ITEMS:
                addBadgeToMenuItem(knownThreatsButton, () -> 
                    getSuspiciousBadgeLabel(event.getDataLoadTaskId()), event.getTaskStatus());
                break;
                
            case SUSPICIOUS_ITEMS:
                addBadgeToMenuItem(suspiciousButton, () ->                        
                    getSuspiciousBadgeLabel(event.getDataLoadTaskId()), event.getTaskStatus());
                break;                                
        
            // One logon-session load drives two badges, from the inbound and outbound suspicious
            // counts of the same processor.
            case LOGON_SESSIONS: 
                addBadgeToMenuItem(inboundLoginsButton, () -> {
                    long size = ((LogonSessionItems) dataProvider.
                            getItemProcessor(DataProvider.DataLoadTask.LOGON_SESSIONS)).
                            getInboundSuspiciousItemCount();
                    return size > 0 ? String.valueOf(size) : null;
                }, event.getTaskStatus());
                addBadgeToMenuItem(outboundLoginsButton, () -> {
                    long size = ((LogonSessionItems) dataProvider.
                            getItemProcessor(DataProvider.DataLoadTask.LOGON_SESSIONS)).
                            getOutboundSuspiciousItemCount();
                    return size > 0 ? String.valueOf(size) : null;
                }, event.getTaskStatus());
                break;
            case NETWORK_SHARE: 
                addBadgeToMenuItem(networkShareButton, () -> 
                    getSuspiciousBadgeLabel(event.getDataLoadTaskId()), event.getTaskStatus());
                break;
            case ACTIVE_CONNECTION: 
                addBadgeToMenuItem(activeConnectionButton, () -> 
                    getSuspiciousBadgeLabel(event.getDataLoadTaskId()), event.getTaskStatus());
                break;
            case DNS_LOOKUP:
                addBadgeToMenuItem(dnsViewButton,() ->
                    getSuspiciousBadgeLabel(event.getDataLoadTaskId()), event.getTaskStatus());
                break;
            case PORT: 
                addBadgeToMenuItem(portsButton, () -> 
                    getSuspiciousBadgeLabel(event.getDataLoadTaskId()), event.getTaskStatus());
                break;
            case WEB_ARTIFACT: 
                addBadgeToMenuItem(webArtifactsButton, () -> 
                    getSuspiciousBadgeLabel(event.getDataLoadTaskId()), event.getTaskStatus());
                break;
            case USER:  
                addBadgeToMenuItem(usersButton,() -> 
                    getSuspiciousBadgeLabel(event.getDataLoadTaskId()), event.getTaskStatus());
                break;
            case SCHEDULED_TASK:
                addBadgeToMenuItem(scheduledTasksButton, () -> 
                    getSuspiciousBadgeLabel(event.getDataLoadTaskId()), event.getTaskStatus());
                break;
            case PROGRAM_RUN_INSTANCE:
                addBadgeToMenuItem(processesButton, () -> 
                    getSuspiciousBadgeLabel(event.getDataLoadTaskId()), event.getTaskStatus());
                break;
            case STARTUP_ITEM: 
                addBadgeToMenuItem(startupItemsButton, () -> 
                    getSuspiciousBadgeLabel(event.getDataLoadTaskId()), event.getTaskStatus());
                break;
            case REGISTRY_ENTRY:
                addBadgeToMenuItem(registryEntriesButton, () -> 
                    getSuspiciousBadgeLabel(event.getDataLoadTaskId()), event.getTaskStatus());
                break;
            case FILE:    
                addBadgeToMenuItem(filesButton, () -> 
                    getSuspiciousBadgeLabel(event.getDataLoadTaskId()), event.getTaskStatus());
                break;                          
            case OS_CONFIG_SETTING:
                addBadgeToMenuItem(osConfigSettingsButton, ()-> 
                    getSuspiciousBadgeLabel(event.getDataLoadTaskId()), event.getTaskStatus());
                break; 
            case USER_ACCESSED_DATA:
                addBadgeToMenuItem(dataAccessedButton, ()-> 
                    getSuspiciousBadgeLabel(event.getDataLoadTaskId()), event.getTaskStatus());
                break;                 
        }        
    }
    
    /**
     * False when no collection is loaded, and false for a null argument, since Long.equals(null)
     * is false.
     */
    public boolean isSessionIdValid(final Long otherSessionId) {
        return Objects.nonNull(collectionId) && collectionId.equals(otherSessionId);
    }
    
    /**
     * A positive count becomes its decimal text and zero becomes null, so 3 gives "3" and 0 gives
     * no badge.
     */
    private String getSuspiciousBadgeLabel(final DataProvider.DataLoadTask taskId) {
        long size =  dataProvider.getItemProcessor(taskId).getSuspiciousItemCount();
        return size > 0 ? String.valueOf(size) : null;
    }
    
    @Subscribe
    public void handle(final RemoteNotificationDialogEvent event) {
        
        // Ignored for other collections. The check and the set of the static flag both run on the
        // FX thread, and the dialog is owned by this stage with the event's alert type and
        // modality.
        if (!isSessionIdValid(event.getCollectionId())) return;
        
        FXUtils.executeOnFxThread(() -> {
            if (!IS_SHOWING_NOTIFICATION_DIALOG.get()) {
                IS_SHOWING_NOTIFICATION_DIALOG.set(true);
                Alert alert = new Alert(event.getAlertType());
                alert.setTitle("CyberTriage");
                alert.initOwner(stage);
                alert.setContentText(event.getContentText());
                alert.setHeaderText(event.getHeaderText());
                alert.initModality(event.getModality());
                alert.showAndWait();    
                IS_SHOWING_NOTIFICATION_DIALOG.set(false);
            }            
        });
    }
       
    /**
     * Holder class: the JVM initialises it, and so builds the instance, only on the first
     * getInstance call, and class initialisation runs it exactly once.
     */
    private static class Builder {
        private static final SessionReview INSTANCE = new SessionReview();    
    }          
    // </editor-fold>
}
