/*
 * Shows one collection's triage summary and lets the user act on it: host and collection details,
 * phase and file-reputation status, threat counts, running tasks, control messages, errors and
 * notes, report export and ingest cancel. The constructor loads the FXML with this object as root
 * and controller, which injects the @FXML fields and calls initialize() and then init().
 * load(session, incident) must come before anything that reads session: it clears the old view,
 * binds the task list of the new collection, starts background checks and registers for events.
 * Event handlers from the global buses refresh labels and lists, always moving UI writes onto the
 * FX thread; teardown() undoes the registrations.
 */
package com.dorrolia.df.cybertriage.ui.views;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.SessionActivity;
import com.dorrolia.df.cybertriage.core.SessionManager;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.PhaseState;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.session.CTErrorEvent;
import com.dorrolia.df.cybertriage.core.event.session.ControlMessageEvent;
import com.dorrolia.df.cybertriage.core.event.session.MalwareScanLicenseExpiredEvent;
import com.dorrolia.df.cybertriage.core.event.session.MalwareScanLimitEvent;
import com.dorrolia.df.cybertriage.core.event.session.MalwareScanUpdateEvent;
import com.dorrolia.df.cybertriage.core.event.session.NewNoteEvent;
import com.dorrolia.df.cybertriage.core.event.session.SessionProcessingComplete;
import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTHostInfo;
import com.dorrolia.df.cybertriage.cyberDbManager.ControlMessageType;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.listener.TaskEventListener;
import com.dorrolia.df.cybertriage.listener.TaskEventListenerManager;
import com.dorrolia.df.cybertriage.reports.HashReportGenerator;
import com.dorrolia.df.cybertriage.reports.IPReportGenerator;
import com.dorrolia.df.cybertriage.reports.JSONReportGenerator;
import com.dorrolia.df.cybertriage.reports.ReportGenerator;
import com.dorrolia.df.cybertriage.reports.SessionReportGenerator;
import com.dorrolia.df.cybertriage.reports.TimelineReportGenerator;
import com.dorrolia.df.cybertriage.reports.ZipReportGenerator;
import com.dorrolia.df.cybertriage.ui.actions.GenerateReportAction;
import com.dorrolia.df.cybertriage.ui.cells.TaskCell;
import com.dorrolia.df.cybertriage.ui.widgets.ErrorsTableView;
import com.dorrolia.df.cybertriage.utils.ItemDescriptionAdapter;
import com.dorrolia.df.cybertriage.utils.PerformActionService;
import com.dorrolia.df.cybertriage.utils.ThrottledAsyncExecutor;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.event.ItemLoadedEvent;
import com.dorrolia.fx.event.RefreshCollectionAndHostInfoUIEvent;
import com.dorrolia.fx.event.WrappedRelayEvent;
import com.dorrolia.fx.utils.FXService;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Popup;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.Notifications;
import org.controlsfx.control.PopOver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DashboardView extends AnchorPane implements InterComponentEventPublisher, InterComponentEventSubscriber{
	private static final Logger LOGGER = LoggerFactory.getLogger(DashboardView.class);
    
	/**
	 * Owner window for the progress dialog shown while an ingest is canceled.
	 */
	private final Stage stage;
	
	/**
	 * Stored through the InterComponentEventPublisher methods and only handed back by getEventBus.
	 */
	private EventBus eventBus;
	
	/**
	 * Per-collection task listener, fetched again on every load; its task list drives both
	 * progress views.
	 */
	private TaskEventListener listener;

	/**
	 * Lists every running task inside the pop-over, while taskProgressView shows at most one.
	 */
	private final ListView<Task<?>> popOverTaskProgressView = new ListView<>();
	private final PopOver popOver = new PopOver(popOverTaskProgressView);
	private final Popup collectedTypePopup = new Popup();
    private CollectionTypePopOverView collectionTypePopOverView;
    
	
    /**
     * Only written from the FX thread through Platform.runLater in the two update methods below.
     */
    private SimpleBooleanProperty scanLimitReached = new SimpleBooleanProperty(false);
    private SimpleBooleanProperty scanLicenseExpired = new SimpleBooleanProperty(false);
    /**
     * Starts true and is set to false in init when the license lacks analytics; the malware-scan
     * link is disabled while it is false.
     */
    private SimpleBooleanProperty supportsAnalytics = new SimpleBooleanProperty(true);
    /**
     * True while the collection still has session activities; together with ingestCanceled it
     * decides whether the cancel button is enabled.
     */
    private SimpleBooleanProperty ingestInProgress = new SimpleBooleanProperty(false);
    /**
     * Text values bound to the threat count labels in init, so setting them updates the labels.
     */
    private SimpleStringProperty highThreatItemCount = new SimpleStringProperty("0");
    private SimpleStringProperty suspiciousThreatItemCount = new SimpleStringProperty("0");
    private SimpleBooleanProperty isMemoryAnalysis = new SimpleBooleanProperty(false);
    
	/**
	 * Null until the first load; methods that read it check for null or assume load ran first.
	 */
	private Collection session;
	private Incident incident;

	private ErrorsTableView errorsAndComments = new ErrorsTableView();
	
	/**
	 * Export choices in the report combo box; toString returns the display name, so the combo box
	 * shows that text rather than the constant name.
	 */
	private enum ReportFormat {
		HTML("Bad and Suspicious Items in HTML"),
		JSON("All Items in JSON"),
		CSV("All Items in CSV (Timeline)"),
		JSONLINE("All Items in JSON Line (Timesketch)"),
		ZIPBADFILES("Bad Files in a ZIP"),
		HASHES("All File SHA-256 hashes as text"),
		IP("All IPs as text");
		
		private final String displayName;
		
		ReportFormat(String displayName) {
			this.displayName = displayName;
		}
		@Override
		public String toString() {
			return displayName;
		}
	}
	/**
	 * Holds every format at first; init removes the analytics-only formats from this same list,
	 * and the combo box uses it as its items, so they vanish from the box too.
	 */
	private ObservableList<ReportFormat> reportFormats = FXCollections.observableArrayList(Arrays.asList(ReportFormat.values()));

	/**
	 * Newest message sits at index 0, because every add goes to the front.
	 */
	private final ObservableList<ControlMessageEvent> messages =  FXCollections.observableArrayList();
	/**
	 * Built with no comparator, so it keeps the source order and the list view shows the newest
	 * message on top.
	 */
	private final SortedList<ControlMessageEvent> sortedMessages = new SortedList<>(messages);
	
	/**
	 * Record ids whose next ItemLoadedEvent should produce a "marked as Bad" message; it is a
	 * concurrent set because events may be delivered on threads other than the FX thread.
	 */
	private final ConcurrentSkipListSet<Long> scoreChangedItemIds = new ConcurrentSkipListSet<>();
	
    @FXML
    private Label agentVersionLbl;
    @FXML
    private Label agentVersionValue;
    @FXML
    private Label bitlockerEncryptionStatus;
    @FXML
    private Button cancelIngestButton;    
    @FXML
    private Label collectionDate;
    @FXML
    private AnchorPane dashboardPane;
    @FXML
    private ScrollPane dashboardScrollpane;
    @FXML
    private VBox errorsContainer;
    @FXML
    private Label fileReputationLabel;
    @FXML
    private Button generateReportButton;
    @FXML
    private Label highThreatCountLabel;
    @FXML
    private Label localHostName;
    @FXML
    private Label localHostNameValue;
    @FXML
    private Hyperlink malwareScanDetailsLink;
    @FXML
    private Label malwarescanStatus;
    @FXML
    private ListView<ControlMessageEvent> messagesListView;
    @FXML
    private Label mountedDrivesDetails;
    @FXML
    private Label phase1Status;
    @FXML
    private Label phase2Status;
    @FXML
    private ComboBox<ReportFormat> reportFormatComboBox;
    @FXML
    private Label suspiciousThreatCountLabel;
    @FXML
    private ListView<Task<?>> taskProgressView;
    @FXML
    private Label windowsInstallDate;
    @FXML
    private Label windowsInstallDateValue;
    @FXML
    private Label windowsProductName;
    @FXML
    private Label windowsProductNameValue;
    @FXML
    private Label windowsVersion;
    @FXML
    private Label windowsVersionValue;

    /**
     * Error-table reloads are submitted here instead of running on the calling thread; 5000 ms and
     * a thread name are passed to it.
     */
    private final ThrottledAsyncExecutor errors = new ThrottledAsyncExecutor(5000L, "Dashboard-Errors");
    
	/**
	 * Set when the user clicks cancel and reset on each load; it keeps the cancel button disabled
	 * after one click.
	 */
	private final SimpleBooleanProperty ingestCanceled = new SimpleBooleanProperty(false);
    
    @FXML
    void initialize() {
        // These checks only run when the JVM has assertions enabled; a field missing from the FXML
        // otherwise surfaces later as a NullPointerException in init.
        assert agentVersionLbl != null : "fx:id=\"agentVersionLbl\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert agentVersionValue != null : "fx:id=\"agentVersionValue\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert bitlockerEncryptionStatus != null : "fx:id=\"bitlockerEncryptionStatus\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert cancelIngestButton != null : "fx:id=\"cancelIngestButton\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert collectionDate != null : "fx:id=\"collectionDate\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert dashboardPane != null : "fx:id=\"dashboardPane\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert dashboardScrollpane != null : "fx:id=\"dashboardScrollpane\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert errorsContainer != null : "fx:id=\"errorsContainer\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert fileReputationLabel != null : "fx:id=\"fileReputationLabel\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert generateReportButton != null : "fx:id=\"generateReportButton\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert highThreatCountLabel != null : "fx:id=\"highThreatCountLabel\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert localHostName != null : "fx:id=\"localHostName\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert localHostNameValue != null : "fx:id=\"localHostNameValue\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert malwareScanDetailsLink != null : "fx:id=\"malwareScanDetailsLink\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert malwarescanStatus != null : "fx:id=\"malwarescanStatus\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert messagesListView != null : "fx:id=\"messagesListView\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert mountedDrivesDetails != null : "fx:id=\"mountedDrivesDetails\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert phase1Status != null : "fx:id=\"phase1Status\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert phase2Status != null : "fx:id=\"phase2Status\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert reportFormatComboBox != null : "fx:id=\"reportFormatComboBox\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert suspiciousThreatCountLabel != null : "fx:id=\"suspiciousThreatCountLabel\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert taskProgressView != null : "fx:id=\"taskProgressView\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert windowsInstallDate != null : "fx:id=\"windowsInstallDate\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert windowsInstallDateValue != null : "fx:id=\"windowsInstallDateValue\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert windowsProductName != null : "fx:id=\"windowsProductName\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert windowsProductNameValue != null : "fx:id=\"windowsProductNameValue\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert windowsVersion != null : "fx:id=\"windowsVersion\" was not injected: check your FXML file 'DashboardView.fxml'.";
        assert windowsVersionValue != null : "fx:id=\"windowsVersionValue\" was not injected: check your FXML file 'DashboardView.fxml'.";

        // Runs only after every @FXML field is injected, since init uses them all.
        init();
    }
	
	public DashboardView(Stage stage) {
		this.stage = stage;
		// Because root and controller are both this object, load() fills the @FXML fields and
		// calls initialize().
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("DashboardView.fxml"));
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);
		try {
			fxmlLoader.load();
		} catch (IOException exception) {
			LOGGER.error("Error occurred loading fxml file.", exception);
		}
	}
	
	private void init() {
		reportFormatComboBox.setItems(reportFormats);
		// Both progress views render tasks with the same TaskCell factory, showing a progress
		// indicator per task.
		taskProgressView.setCellFactory(listView -> new TaskCell(TaskCell.PROGRESS_INDICATOR_FACTORY));
		taskProgressView.setPlaceholder(new Label("No tasks running"));
		popOverTaskProgressView.setCellFactory(listView ->  new TaskCell(TaskCell.PROGRESS_INDICATOR_FACTORY));		
		popOverTaskProgressView.setMinWidth(600);
		
		highThreatCountLabel.textProperty().bind(highThreatItemCount);
		suspiciousThreatCountLabel.textProperty().bind(suspiciousThreatItemCount);
		
		// The errors and notes table is built in code and placed into the container from the FXML.
		errorsContainer.getChildren().add(errorsAndComments);
		
		// Each format builds its own generator for the current session and passes it to
		// GenerateReportAction with -1 and the window as owner; nothing happens when no format is
		// chosen.
		generateReportButton.setOnAction(event -> {
			if(reportFormatComboBox.getValue() != null) {
				switch(reportFormatComboBox.getValue()) {
				case HTML:
					ReportGenerator htmlReportGenerator = new SessionReportGenerator(session);
					new GenerateReportAction(htmlReportGenerator, -1l, getScene().getWindow()).handle(event);
					break;
				case CSV:
					// The same timeline generator serves CSV with true and JSON Line with false.
					ReportGenerator timelineCSVReportGenerator = new TimelineReportGenerator(session, true);
					new GenerateReportAction(timelineCSVReportGenerator, -1l, getScene().getWindow()).handle(event);
					break;
				case JSON:
					ReportGenerator jsonReportGenerator = new JSONReportGenerator(session);
					new GenerateReportAction(jsonReportGenerator, -1l, getScene().getWindow()).handle(event);
					break;
				case JSONLINE:
					ReportGenerator timelineJSONLReportGenerator =  new TimelineReportGenerator(session, false);
					new GenerateReportAction(timelineJSONLReportGenerator, -1l, getScene().getWindow()).handle(event);
					break;
				case ZIPBADFILES:
					ReportGenerator zipBadFilesGenerator = new ZipReportGenerator(session, false);
					new GenerateReportAction(zipBadFilesGenerator, -1l, getScene().getWindow()).handle(event);
					break;
				case HASHES:
					ReportGenerator hashReportGenerator = new HashReportGenerator(session, true);
					new GenerateReportAction(hashReportGenerator, -1l, getScene().getWindow()).handle(event);
					break;
				case IP:
					ReportGenerator ipReportGenerator = new IPReportGenerator(session, true);
					new GenerateReportAction(ipReportGenerator, -1l, getScene().getWindow()).handle(event);
					break;
				
				default:
					break;
				
				}
			}
			
		});
		
		// Without analytics support the CSV, JSON and JSON Line formats are taken out of the combo
		// box.
		if(!LicenseManager.getInstance().getLicense().supportsAnalytics()) {
			reportFormats.remove(ReportFormat.CSV);
			reportFormats.remove(ReportFormat.JSON);
			reportFormats.remove(ReportFormat.JSONLINE);
		}
		
		// The pop-up hides on outside clicks and is kept on screen; a grey Gaussian drop shadow is
		// set on its scene root.
		collectedTypePopup.setAutoHide(true);
		collectedTypePopup.setAutoFix(true);
        collectionTypePopOverView = new CollectionTypePopOverView();
        collectedTypePopup.getContent().add(collectionTypePopOverView);
        collectedTypePopup.getScene().getRoot().setEffect(new DropShadow(BlurType.GAUSSIAN, Color.GREY, 10.0, 0.5, 2, 2));

		
		malwareScanDetailsLink.setOnAction(event -> {
			// Reads session when clicked, so this needs load to have run first.
			MalwareScanStatusView.ViewManager.showMalwareStatusWindow(session.getCollectionId(), getParent().getScene().getWindow());
		});
		 
		
		messagesListView.setItems(sortedMessages);
		
		if(!LicenseManager.getInstance().getLicense().supportsAnalytics()) {
			supportsAnalytics.set(false);
		}
		
		malwareScanDetailsLink.disableProperty().bind(supportsAnalytics.not());
		
		// Disabled when no ingest is in progress or a cancel was already requested, so it can be
		// clicked once per load.
		cancelIngestButton.disableProperty().bind(Bindings.or(ingestInProgress.not(), ingestCanceled));
		cancelIngestButton.setOnAction(event -> {
			// Set before the background work starts, so the button disables at once and a second
			// click cannot start a second cancel.
			ingestCanceled.set(true);
			Callable<Void> cancelSessionCallable = () -> { 
					IncidentManager.getInstance().cancelCollection(session.getCollectionId());
					return null;
				};
			// The cancel call runs through PerformActionService with the message "Shutting down
			// ingest..." and the stage as owner.
			PerformActionService<Void> cancelIngestService = new PerformActionService<>(stage, "Shutting down ingest...",
				false, cancelSessionCallable, null);
			cancelIngestService.exec(true, stage);
		});

		boolean isAirGapped = GlobalState.isAirGapped();
		// In air-gapped mode the reputation label and the details link get offline wording.
		if (isAirGapped) {
			fileReputationLabel.setText("File Reputation");
			malwareScanDetailsLink.setText("Offline Analysis");

		}
	}
	
	public void updateMalwareScanLimitReached(boolean limitReached) {
		// Wrapped in runLater so the property changes on the FX thread, whatever thread the event
		// came from.
		Platform.runLater(() -> scanLimitReached.set(limitReached));
	}
	
	public void updateMalwareScanLicenseExpired(boolean expired) {
		Platform.runLater(() -> scanLicenseExpired.set(true));
	}
	
	private void bindTaskProgressView() {
		// Fills the views once with the current tasks, then again on every change to the
		// listener's task list.
		updateTaskProgressView(listener.getTasks());
		listener.getTasks().addListener((Observable observable) -> {
			LOGGER.trace("Task update received. list changed...");
			updateTaskProgressView(listener.getTasks());
		});
	}
	
		
	private void updateTaskProgressView(ObservableList<Task<?>> tasks) {
		// The pop-over list always mirrors the full task list.
		popOverTaskProgressView.getItems().setAll(tasks);	
		int size = tasks.size();
        // Empty task list: the inline view is cleared and, by the next check, the pop-over is
        // hidden and the click handler removed.
        if (size < 1) {
            taskProgressView.getItems().clear();
        }
        
        // With zero or one task there is nothing more to show, so the pop-over is closed and the
        // inline view is no longer clickable.
        if (size <= 1) {
        	popOver.hide();
        	taskProgressView.setOnMouseClicked(null);
        	taskProgressView.setCursor(null);
        }

        if (size >= 1) {
        	// Only EventUpdateManagerTask instances are ranked; if none exist the inline view
        	// keeps what it showed before.
        	Optional<Task<?>> highestTask = tasks.stream()
                   	.filter(e -> (e instanceof TaskEventListener.EventUpdateManagerTask))
    				.sorted((e1, e2) -> {
    					// diff is positive when e2 has the higher display order, and a positive
    					// result ranks e2 first; so higher display orders come first unless an
    					// exception below applies.
    					int diff = ((TaskEventListener.EventUpdateManagerTask)e2).getDisplayOrder() - ((TaskEventListener.EventUpdateManagerTask)e1).getDisplayOrder();
    					// On equal display orders the comparator returns 1 if e1 has a message, -1
    					// if only e2 has one, and 0 if neither does.
    					if(diff == 0) {
    						if(StringUtils.isNotBlank(((TaskEventListener.EventUpdateManagerTask)e1).getMessage())) {
    							return  1;
    						}else if(StringUtils.isNotBlank(((TaskEventListener.EventUpdateManagerTask)e2).getMessage())) {
    							return - 1;
    						}else {
    							return 0;
    						}
    					}else if(diff > 0 && StringUtils.isBlank(((TaskEventListener.EventUpdateManagerTask)e2).getMessage())) {
    						return -1;  // e2 has no message so display e1
    					}else if(diff > 0 && ((TaskEventListener.EventUpdateManagerTask)e2).getMessage().startsWith("Remote Collection Tool")) {
    						return -1;
    					}else {
    						return diff;
    					}
    				}).findFirst();
 
            if (highestTask.isPresent()) {
            	// The inline view shows only the first task from the ranking, replacing any
            	// earlier entry.
            	taskProgressView.getItems().setAll(Collections.singletonList(highestTask.get()));
            }
        }

        
        // The hand cursor and the click handler that opens the pop-over appear only when there are
        // more tasks than the inline view shows.
        if (size > 1) {
        	taskProgressView.setCursor(Cursor.HAND);
        	taskProgressView.setOnMouseClicked(event -> popOver.show(taskProgressView));
        }
	}
	
	/**
	 * Requires a loaded session; the three status labels are written on the FX thread.
	 */
	public void syncSessionUpdateWithUI() {
		FXUtils.executeOnFxThread(() ->{
			phase1Status.setText(session.getPhase1State().toString());	
			phase2Status.setText(session.getPhase2State().toString());	
			malwarescanStatus.setText(getOnlineFileReputationState().toString());
		});
	}
	
	/**
	 * Combines the hash lookup and file upload states into one status: once hash lookup is
	 * COMPLETED and an upload was requested, the upload state is reported, with NOT_STARTED,
	 * WAITING and STARTED all shown as STARTED. E.g. hash COMPLETED with upload WAITING gives
	 * STARTED; hash COMPLETED with upload NOT_REQUESTED gives COMPLETED; otherwise the hash lookup
	 * state is returned as is.
	 */
	private final PhaseState getOnlineFileReputationState() {
		PhaseState hashLookupState = session.getMalwareHashScanState();
		PhaseState fileUploadState = session.getMalwareFileUploadState();
		if(hashLookupState == PhaseState.COMPLETED && fileUploadState != PhaseState.NOT_REQUESTED) {
			if(fileUploadState == PhaseState.NOT_STARTED || 
					fileUploadState == PhaseState.WAITING || fileUploadState == PhaseState.STARTED) {
				return PhaseState.STARTED;
			}
			return fileUploadState;
		}
		return hashLookupState;
	}
	
    public void load(Collection session, Incident incident) {
    	 // Clears the previous collection's labels and messages before the new session is set.
    	 cleanUpExistingSession();

    	 this.session = session;
    	 this.incident = incident;
    	 // Each collection has its own task listener, so the progress views follow the newly
    	 // loaded one.
    	 listener = TaskEventListenerManager.getTaskEventListener(session.getCollectionId());
    	 bindTaskProgressView();
    
    	 FXUtils.executeOnFxThread(() -> {
    		 // Assumes no ingest is running until the background check below says otherwise, which
    		 // keeps cancel disabled in the meantime.
    		 ingestInProgress.set(false);
    	 });
    	 // after a short delay, check whether any activities exist for this collection
    	 Long collectionId = session.getCollectionId();
    	 FXService<Boolean> setIngestInProgressService = new FXService<Boolean>(
    			() -> {
    				try {
    					// Waits five seconds before looking for session activities; if the
    					// collection is no longer cached, no ingest is reported.
    					Thread.sleep(5 * 1000);
    					if (!CachedCollections.get().isCollectionInCache(collectionId)) {
    						return false;
    					}
    					List<SessionActivity> activeSessionActivities = SessionManager.getInstance().getCollectionActivities(collectionId);
    					// Any active session activity counts as an ingest in progress.
    					return activeSessionActivities.size() > 0;
    				} catch (AppException|InterruptedException ex) {
    					// On a lookup failure or interruption the result falls through to false.
    					LOGGER.error("Error looking up agent version or getting session activities", ex);
    				}
    				return false;
    			},
    			val -> {
    				// The check's result becomes the ingest flag that drives the cancel button.
    				ingestInProgress.set(val);
    			},
    			"ingest-progress-check",
    			FXService.ThreadGroupType.DEFAULT);
    	 setIngestInProgressService.start();

    	 // The errors and notes table is loaded through the shared executor, not on the calling
    	 // thread.
    	 errors.submit(() -> errorsAndComments.load(session, incident));

    	 syncSessionUpdateWithUI();

    	 FXUtils.executeOnFxThread(() -> {
    		 ingestCanceled.set(false);
    		 // The display fields are set on the FX thread; the host and collection details come
    		 // from their caches and fill in only when those caches already hold data for this
    		 // collection.
    		 isMemoryAnalysis.set(session.getIngestType() == SessionIngestType.MEMORY_IMAGE);
    		 collectionDate.setText(TimestampUtil.formatForDisplay(session.getTimestamp(), false));
    		 updateCollectionInfo();
    		 updateHostInfo();
    		 // Scrolls the dashboard back to the top for the new collection.
    		 dashboardScrollpane.setVvalue(0.0f);
    	 });
    	 
    	 // Registers with both the synchronous and the async global event managers, so handlers
    	 // here may run on either delivery thread.
    	 GlobalEventManager.get().registerEventSubscriber(this);
    	 GlobalEventManager.getAsync().registerEventSubscriber(this);
     }

	public void cleanUpExistingSession() {
		// Resets the labels and counts on the FX thread; the drive and BitLocker labels are
		// cleared at the start of updateHostInfo instead.
		FXUtils.executeOnFxThread(() -> {
	   		
	  		messages.clear();
	  		phase1Status.setText("");	
			phase2Status.setText("");	
			malwarescanStatus.setText("");
			agentVersionValue.setText("");
			collectionDate.setText("");
			localHostNameValue.setText("");
			windowsVersionValue.setText("");
			windowsInstallDateValue.setText("");
			windowsProductNameValue.setText("");
			suspiciousThreatItemCount.set("0");
			highThreatItemCount.set("0");
	  	});
	}
	
	public void teardown() {
		// Removes the task listener only when a session was loaded, because its collection id is
		// the key.
		if (Objects.nonNull(session)) {
			TaskEventListenerManager.removeTaskEventListener(session.getCollectionId());
		}

		// Unregisters from both event managers that load registered with.
		GlobalEventManager.get().unregisterEventSubscriber(this);
		GlobalEventManager.getAsync().unregisterEventSubscriber(this);
	}

	@Override
	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}
	
	@Override
	public EventBus getEventBus() {
		return eventBus;
	}
	
	/**
	 * A blank or null count shows as "0"; the bound label updates through the property.
	 */
	public void updateSuspiciousItemCount(String count) {
		if (StringUtils.isBlank(count)) {
			suspiciousThreatItemCount.set("0");
		} else {
			suspiciousThreatItemCount.set(count);
		}
    }
    
    public void updateBadItemCount(String count) {
    	if (StringUtils.isBlank(count)) {
    		highThreatItemCount.set("0");
    	} else {
    		highThreatItemCount.set(count);
    	}
    }
    
    @Subscribe
	public void handle(WrappedRelayEvent event) {
		if(event.getEvent() instanceof MalwareScanUpdateEvent) {
		}
		
		if(event.getEvent() instanceof MalwareScanLimitEvent) {
			// Any limit event type other than SCAN_LIMIT_REACHED clears the flag.
			if(((MalwareScanLimitEvent)event.getEvent()).getType() == MalwareScanLimitEvent.MalwareScanLimitEventType.SCAN_LIMIT_REACHED) {
				updateMalwareScanLimitReached(true);
			}else {
				updateMalwareScanLimitReached(false);
			}
		}

		if(event.getEvent() instanceof MalwareScanLicenseExpiredEvent) {
			updateMalwareScanLicenseExpired(true);
		}
		
		// The id compare runs inside the FX task, so it uses the session loaded at that moment and
		// ignores completions for other collections.
		if (event.getEvent() instanceof SessionProcessingComplete) {
			FXUtils.executeOnFxThread(() -> {
				if (Objects.nonNull(session) && session.getCollectionId().equals(((SessionProcessingComplete) event.getEvent()).getCollectionId())) {
					ingestInProgress.set(false);
				}
			});
		}

		if(event.getEvent() instanceof NewNoteEvent) {
			// A new note first shows an error notification with the note's message as title and
			// its text as body, then reloads the errors and notes table.
			errors.submit(() -> {
				FXUtils.executeOnFxThread( () ->
					Notifications.create().title(((NewNoteEvent)event.getEvent()).getMessage())
					 	.text(((NewNoteEvent)event.getEvent()).getText())
					 	.showError());
				errorsAndComments.load(session, incident);
			});
		} 
		if (event.getEvent() instanceof CTErrorEvent) {
			errors.submit(() -> errorsAndComments.load(session, incident));
		}
		
		if(event.getEvent() instanceof ControlMessageEvent) {
			ControlMessageEvent ctrlMsg = (ControlMessageEvent)(event.getEvent());
			FXUtils.executeOnFxThread(() -> {
				// Control messages with empty text are dropped; others go to the front of the list
				// so the newest appears first.
				if(!ctrlMsg.getMessage().isEmpty()) { 
					messages.add(0, ctrlMsg);
				}
			});
			
		}
	}
	
	
    @Subscribe
    public synchronized void handle(ItemLoadedEvent event) {
    	
    	// remove returns true only when the id was present, so each queued id yields at most one
    	// message and is used up by it.
    	Long threatItemUUID = event.get().getRecordId();
    	if(scoreChangedItemIds.remove(threatItemUUID)) {
    		// The message joins the item name with the description of its highest-scoring analysis
    		// result.
    		String message = event.get().getItemName() + " has been marked as Bad. " + ItemDescriptionAdapter.getHighestScoringAnalysisResultsDescription(event.get());
    		if (Objects.nonNull(this) && Objects.nonNull(session)) {
    			// The message is wrapped as a ControlMessageEvent with type NONE so it shares the
    			// control message list.
    			ControlMessageEvent ctrlMsg = new ControlMessageEvent(session.getCollectionId(), ControlMessageType.NONE, message);
    			FXUtils.executeOnFxThread(() -> messages.add(0, ctrlMsg));
    		}
    	}
    }

    @Subscribe
    public synchronized void  handle(RefreshCollectionAndHostInfoUIEvent event) {
    	// Only refresh events from the host info cache or the collection info cache are handled;
    	// others are ignored.
    	if (event.isPublishedBy(CachedHostInfo.class)) {
    		updateHostInfo();
    	} else if (event.isPublishedBy(CachedCollectionInfo.class)) {
    		updateCollectionInfo();
    	}
    }

    private void updateHostInfo() {
    	// Nothing to show before a session is loaded.
    	if (Objects.isNull(session)) {
    		return;
    	}

    	FXUtils.executeOnFxThread(() -> {
    		// Cleared first because setLabelTextIfNotNull skips blank values, which would
    		// otherwise leave the previous collection's drive and BitLocker text in place.
    		mountedDrivesDetails.setText("");
    		bitlockerEncryptionStatus.setText("");
    	});

    	// Labels change only when the cache holds host info for this collection.
    	if (CachedHostInfo.get().getHostInfo(session.getCollectionId()).isPresent()) {
    		CTHostInfo hostInfo = CachedHostInfo.get().getCachedHostInfo(session.getCollectionId()).get();
    		FXUtils.executeOnFxThread(() -> {
    			setLabelTextIfNotNull(localHostNameValue, hostInfo.getLocalHostName());
    			// E.g. version "10.0" with build "19045" shows as "10.0 (Build 19045)"; a blank
    			// build leaves just the version.
    			String version = hostInfo.getWinNTVersion() != null ? hostInfo.getWinNTVersion() : "";
    			if ((hostInfo.getWinNTBuildVersion() != null) && !hostInfo.getWinNTBuildVersion().isBlank()) {
    				version += " (Build " + hostInfo.getWinNTBuildVersion() +")"; 
    			}
    			setLabelTextIfNotNull(windowsVersionValue, version);
    			try {
    				String winInstallDisplayString = "";
    				if (StringUtils.isNotBlank(hostInfo.getWinInstallDate())) {
    					// The install date must be an ISO zoned date-time such as
    					// "2021-03-04T10:15:30+01:00"; it is turned into epoch milliseconds for
    					// the shared timestamp formatter.
    					long originalIngestDate = ZonedDateTime.parse(hostInfo.getWinInstallDate(), DateTimeFormatter.ISO_ZONED_DATE_TIME).toInstant().toEpochMilli();
    					winInstallDisplayString = TimestampUtil.formatForDisplay(originalIngestDate, false);
    				}
    				setLabelTextIfNotNull(windowsInstallDateValue, winInstallDisplayString);
    			} catch (DateTimeParseException ex) {
    				// Passing "" here is skipped by setLabelTextIfNotNull, so an unparseable date
    				// leaves the label as it was.
    				setLabelTextIfNotNull(windowsInstallDateValue, "");
    			}
    			setLabelTextIfNotNull(windowsProductNameValue, hostInfo.getWinProductName());
    			setLabelTextIfNotNull(bitlockerEncryptionStatus, hostInfo.getWinEncryptionSetting());
    			// Each drive entry's toString is joined with ". " into one line of text.
    			setLabelTextIfNotNull(mountedDrivesDetails, hostInfo.getDriveInfoList().stream().map(d -> d.toString()).collect(Collectors.joining(". ")));
    		});
    	}
    }

    private void updateCollectionInfo() {

    	if (Objects.isNull(session)) {
    		return;
    	}

    	// Fills the agent version and collection date only when the cache holds collection info
    	// for this collection.
    	if (CachedCollectionInfo.get().getCollectionInfo(session.getCollectionId()).isPresent()) {
    		CTCollectionInfo collectionInfo = CachedCollectionInfo.get().getCachedCollectionInfo(session.getCollectionId()).get();
    		FXUtils.executeOnFxThread(() -> {
    			setLabelTextIfNotNull(agentVersionValue, collectionInfo.getCollectionToolVersion());
    			String collectionDateDisplayString = "";
    			Optional<ZonedDateTime> originalCollectionDate = collectionInfo.getCollectionDate();
    			if (originalCollectionDate.isPresent()) {
    				// The collection date from the collection info replaces the session timestamp
    				// set during load, but only when present, since blank text is not written.
    				collectionDateDisplayString = TimestampUtil.formatForDisplay(originalCollectionDate.get().toInstant().toEpochMilli(), false);
    			}
    			setLabelTextIfNotNull(collectionDate, collectionDateDisplayString);
    		});
    	}
    }
    
	/**
	 * Skips blank text as well as null, so a label keeps its earlier value unless new non-blank
	 * text arrives.
	 */
	private void setLabelTextIfNotNull(Label lbl, String text) {
		if (StringUtils.isNotBlank(text)) {
			lbl.setText(text);
		}
	}
}
