/*
 * Shows one collection's details in three areas: a grid of collection metadata from cached
 * collection info, item counts per category, and a paged table of the collection's source files.
 * The constructor loads the FXML layout with this object as both root and controller, and load()
 * then fills all three areas for a given collection. Event subscriptions made in load() and
 * dropped in teardown() trigger refreshes through a static throttled executor. A control message
 * resets paging and recounts the items, and a refresh event rebuilds the grid. Paging state sits
 * in atomic fields shared by the button handlers and the background fetches, and every control
 * change is routed through FXUtils.executeOnFxThread.
 */
package com.dorrolia.df.cybertriage.ui.views;

import com.dorrolia.df.cybertriage.api.services.model.ResultWrapper;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.db.SourceFileQueryConstraints;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.session.ControlMessageEvent;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.model.SourceFileInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.type.ThreatTypeName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.listener.TaskEventListenerManager;
import com.dorrolia.df.cybertriage.reports.SourceFileReportGenerator;
import com.dorrolia.df.cybertriage.ui.actions.SourceFileGenerateReportAction;
import com.dorrolia.df.cybertriage.utils.TableUpdateServiceGeneric;
import com.dorrolia.df.cybertriage.utils.ThrottledAsyncExecutor;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.event.RefreshCollectionAndHostInfoUIEvent;
import com.dorrolia.fx.event.WrappedRelayEvent;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the details such as data sources and host information of the collection.
 */
public class CollectionDetailsView extends AnchorPane implements InterComponentEventPublisher, InterComponentEventSubscriber {

    private static final Logger LOGGER = LoggerFactory.getLogger(CollectionDetailsView.class);

    private final Stage stage;
    /**
     * Set and returned only through the InterComponentEventPublisher methods below.
     */
    private EventBus eventBus;

    /**
     * Null until load() runs. updateCollectionInfo and teardown check for null, but the counts
     * query, the source file fetch and the export button read it directly, so load() must come
     * before any of them.
     */
    private Collection session;
    private Incident incident;
    /**
     * The same counter instance is handed to every TableUpdateServiceGeneric that
     * updateCollectionSourceFiles creates, so all page loads of this view share it.
     */
    private final AtomicInteger filesTblUpdateSvcCnter = new AtomicInteger(0);
    /**
     * Static, so every instance of this view submits to one executor. Work is submitted under the
     * keys "SOURCE_INFO" and "COL_INFO".
     */
    private static final ThrottledAsyncExecutor ThrottledUpdater = new ThrottledAsyncExecutor(5000L, "Collection-details-Update");

    /**
     * Caption labels for the metadata grid. They are placed by addLabel, and the filePath caption
     * switches between "File Path" and "Host" depending on the ingest type.
     */
    private Label method = new Label("Method");
    private Label filePath = new Label("File Path");
    private Label clientName = new Label("Client Name");
    private Label clientUsername = new Label("Client Username");
    private Label remoteUsername = new Label("User Name");

    /**
     * Value labels that sit in column 1 next to their captions. They start empty and are filled
     * from CTCollectionInfo on each updateCollectionInfo call.
     */
    private Label methodValue = new Label("");
    private Label filePathValue = new Label("");
    private Label clientNameValue = new Label("");
    private Label clientUsernameValue = new Label("");
    private Label remoteUsernameValue = new Label("");

    /**
     * Page size for the source file table. It is both the query limit and the step used by the
     * Previous and Next handlers.
     */
    private final long sourceFileLimit = 2000L;
    /**
     * Zero-based index of the first row of the current page. It starts at 0 and only moves by
     * sourceFileLimit, so it stays a multiple of 2000; load() and control messages reset it to 0.
     */
    private final AtomicLong sourceFileOffset = new AtomicLong(0L);
    /**
     * -1 means the total is unknown, and the next fetch re-queries it. The value is stored only
     * when the count query returns non-null data, so a failed query leaves -1 and is retried on
     * the next page load.
     */
    private final AtomicLong sourceFileTotalCount = new AtomicLong(-1L);

    @FXML
    private Label accountCntLbl;
    @FXML
    private Label accountLbl;
    @FXML
    private Label activeConnectionsCntLbl;
    @FXML
    private Label activeConnectionsLbl;
    @FXML
    private AnchorPane dashboardPane;
    @FXML
    private ScrollPane dashboardScrollpane;
    @FXML
    private Label dataAccessedCntLbl;
    @FXML
    private Label dataAccessedLbl;
    @FXML
    private Label dnsCacheCntLbl;
    @FXML
    private Label dnsCacheLbl;
    @FXML
    private VBox errorsContainer;
    @FXML
    private Button exportSourceFilesButton;
    @FXML
    private Label filesCntLbl;
    @FXML
    private Label filesLbl;
    @FXML
    private TableColumn<SourceFileDetail, String> filesizeColumn;
    @FXML
    private GridPane grid;
    @FXML
    private Label inboundLogonsCntLbl;
    @FXML
    private Label inboundLogonsLbl;
    @FXML
    private Label listeningPOrtsCntLbl;
    @FXML
    private Label listeningPortsLbl;
    @FXML
    private Label networkSharesCntLbl;
    @FXML
    private Label networkSharesLbl;
    @FXML
    private Label osConfigCntLbl;
    @FXML
    private Label osConfigLbl;
    @FXML
    private Label outboundLogonsCntLbl;
    @FXML
    private Label outboundLogonsLbl;
    @FXML
    private TableColumn<SourceFileDetail, String> pathColumn;
    @FXML
    private TableColumn<SourceFileDetail, String> wasFoundColumn;
    @FXML
    private TableColumn<SourceFileDetail, String> descColumn;
    @FXML
    private Label processesCntLbl;
    @FXML
    private Label processesLbl;
    @FXML
    private TableView<SourceFileDetail> sourceFilesTblView;
    @FXML
    private Label startupItemsCntLbl;
    @FXML
    private Label startupItemsLbl;
    @FXML
    private Label triggeredTasksCntLbl;
    @FXML
    private Label triggeredTasksLbl;
    @FXML
    private Label webArtifactsCntLbl;
    @FXML
    private Label webArtifactsLbl;
    @FXML
    private Label sourceFilePageDetailsLbl;
    @FXML
    private Button sourceFilePagePreviousBtn;
    @FXML
    private Button sourceFilePageNextBtn;

    /**
     * Steps back one page only when the offset is positive. For example, 4000 becomes 2000, while
     * at 0 it stays 0 and page one is simply reloaded.
     */
    private final EventHandler<ActionEvent> sourceFilePageBackward = (ActionEvent event) -> {

        long currentValue = sourceFileOffset.get();
        if (currentValue > 0) {
            sourceFileOffset.getAndAdd(-1 * sourceFileLimit);
        }
        updateCollectionSourceFiles();
    };
    /**
     * Has no upper bound of its own and depends on Next being enabled only while rows remain. With
     * a total of 4500, offset 0 shows 2000 rows, offset 2000 shows up to 4000, and offset 4000
     * fetches 500 for a running total of 4500, which is not less than 4500, so Next stays
     * disabled.
     */
    private final EventHandler<ActionEvent> sourceFilePageForward = (ActionEvent event) -> {
        sourceFileOffset.addAndGet(sourceFileLimit);
        updateCollectionSourceFiles();
    };

    /**
     * Initializes the controller class. This method is automatically called
     * after the fxml file has been loaded.
     */
    @FXML
    void initialize() {
        // These checks run only when the JVM has assertions enabled. Otherwise a missing injection
        // shows up later as a NullPointerException in init or in an update method.
        assert accountCntLbl != null : "fx:id=\"accountCntLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert accountLbl != null : "fx:id=\"accountLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert activeConnectionsCntLbl != null : "fx:id=\"activeConnectionsCntLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert activeConnectionsLbl != null : "fx:id=\"activeConnectionsLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert dashboardPane != null : "fx:id=\"dashboardPane\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert dashboardScrollpane != null : "fx:id=\"dashboardScrollpane\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert dataAccessedCntLbl != null : "fx:id=\"dataAccessedCntLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert dataAccessedLbl != null : "fx:id=\"dataAccessedLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert descColumn != null : "fx:id=\"descColumn\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert dnsCacheCntLbl != null : "fx:id=\"dnsCacheCntLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert dnsCacheLbl != null : "fx:id=\"dnsCacheLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert errorsContainer != null : "fx:id=\"errorsContainer\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert exportSourceFilesButton != null : "fx:id=\"exportSourceFilesButton\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert filesCntLbl != null : "fx:id=\"filesCntLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert filesLbl != null : "fx:id=\"filesLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert filesizeColumn != null : "fx:id=\"filesizeColumn\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert grid != null : "fx:id=\"grid\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert inboundLogonsCntLbl != null : "fx:id=\"inboundLogonsCntLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert inboundLogonsLbl != null : "fx:id=\"inboundLogonsLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert listeningPOrtsCntLbl != null : "fx:id=\"listeningPOrtsCntLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert listeningPortsLbl != null : "fx:id=\"listeningPortsLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert networkSharesCntLbl != null : "fx:id=\"networkSharesCntLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert networkSharesLbl != null : "fx:id=\"networkSharesLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert osConfigCntLbl != null : "fx:id=\"osConfigCntLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert osConfigLbl != null : "fx:id=\"osConfigLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert outboundLogonsCntLbl != null : "fx:id=\"outboundLogonsCntLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert outboundLogonsLbl != null : "fx:id=\"outboundLogonsLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert sourceFilePageDetailsLbl != null : "fx:id=\"pageDetailsLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert sourceFilePageNextBtn != null : "fx:id=\"pageNextBtn\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert sourceFilePagePreviousBtn != null : "fx:id=\"pagePreviousBtn\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert pathColumn != null : "fx:id=\"pathColumn\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert processesCntLbl != null : "fx:id=\"processesCntLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert processesLbl != null : "fx:id=\"processesLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert sourceFilesTblView != null : "fx:id=\"sourceFilesTblView\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert startupItemsCntLbl != null : "fx:id=\"startupItemsCntLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert startupItemsLbl != null : "fx:id=\"startupItemsLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert triggeredTasksCntLbl != null : "fx:id=\"triggeredTasksCntLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert triggeredTasksLbl != null : "fx:id=\"triggeredTasksLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert wasFoundColumn != null : "fx:id=\"wasFoundColumn\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert webArtifactsCntLbl != null : "fx:id=\"webArtifactsCntLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        assert webArtifactsLbl != null : "fx:id=\"webArtifactsLbl\" was not injected: check your FXML file 'CollectionDetailsView.fxml'.";
        // Runs only after FXML injection, because init dereferences the injected buttons and
        // columns.
        init();
    }

    /**
     * FXMLLoader calls initialize() during load(), so the controls are wired before the
     * constructor returns. If loading throws IOException, the error is only logged and the view is
     * left without its injected controls.
     */
    public CollectionDetailsView(Stage stage) {
        this.stage = stage;
        // The resource name is resolved relative to this class's package.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("CollectionDetailsView.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Error occurred loading fxml file.", exception);
        }
    }

    private void init() {
        // Both paging buttons start disabled, and each source file fetch enables them as its page
        // allows.
        sourceFilePagePreviousBtn.setDisable(true);
        sourceFilePageNextBtn.setDisable(true);
        // Initialize the source files table
        wasFoundColumn.setCellValueFactory(cellData -> cellData.getValue().wasFoundProperty());
        descColumn.setCellValueFactory(cellData -> cellData.getValue().descProperty());
        filesizeColumn.setCellValueFactory(cellData -> cellData.getValue().fileSizeProperty());
        pathColumn.setCellValueFactory(cellData -> cellData.getValue().filePathProperty());
        sourceFilesTblView.setPlaceholder(new Label("No Collected Source Files found."));
        // Reads session when the button is clicked, so the export covers whichever collection
        // load() set last.
        exportSourceFilesButton.setOnAction((ActionEvent event) -> {
            SourceFileReportGenerator sourceFileReportGenerator = new SourceFileReportGenerator(session);
            new SourceFileGenerateReportAction(sourceFileReportGenerator, -1L, this.getScene().getWindow()).handle(event);
        });
        sourceFilePagePreviousBtn.setOnAction(sourceFilePageBackward);
        sourceFilePageNextBtn.setOnAction(sourceFilePageForward);
    }

    /**
     * Does nothing until a session is loaded, because updateCollectionInfo returns early on null.
     */
    public void syncSessionUpdateWithUI() {
        updateCollectionInfo();
    }

    /**
     * Update and show the details of the session.
     */
    public void load(Collection session, Incident incident) {
        // The session must be assigned first, since every update below reads it.
        this.session = session;
        this.incident = incident;
        /*
         * Update the ui view of the the Collection model with the updated values of fields which present
         * on the UI
         */
        syncSessionUpdateWithUI();
        // Subscribes to both the synchronous and the asynchronous global event managers, which is
        // how the handle methods receive relay and refresh events. teardown() removes both
        // subscriptions.
        GlobalEventManager.get().registerEventSubscriber(this);
        GlobalEventManager.getAsync().registerEventSubscriber(this);
        // -1 forces the total to be re-queried, and offset 0 starts on the first page, so a newly
        // loaded collection never shows paging left over from the previous one.
        sourceFileTotalCount.set(-1L);
        sourceFileOffset.set(0L);
        updateCollectionSourceFiles();

        // Clears the grid on the calling thread before updateCollectionInfo rebuilds it.
        // updateCollectionInfo also clears the grid on the FX thread before adding rows.
        grid.getChildren().clear();
        grid.getRowConstraints().clear();
        updateCollectionInfo();

        updateDatatypeCounts();
    }

    /**
     * Releases the task listener and event subscriptions held by the view.
     */
    public void teardown() {
        // The task event listener is removed by collection id, so this step is skipped when no
        // collection was ever loaded.
        if (Objects.nonNull(session)) {
            TaskEventListenerManager.removeTaskEventListener(session.getCollectionId());
        }
        grid.getChildren().clear();
        // Unsubscribes from the same two managers that load() registered with.
        GlobalEventManager.get().unregisterEventSubscriber(this);
        GlobalEventManager.getAsync().unregisterEventSubscriber(this);
    }

    @Override
    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public EventBus getEventBus() {
        return this.eventBus;
    }

    @Subscribe
    public void handle(WrappedRelayEvent event) {

        // Only control messages are handled, and other wrapped events are ignored. The work is
        // moved onto the FX thread because it starts JavaFX Services, which must be started from
        // that thread.
        if (event.getEvent() instanceof ControlMessageEvent cme) {

            /*
             * Refresh the counts and restart the source files table from the first page on a control message.
             */
            ThrottledUpdater.submit("SOURCE_INFO", () -> FXUtils.executeOnFxThread(() -> {
                updateDatatypeCounts();
                // Resets the total and offset so that the table returns to page one with a fresh
                // count.
                sourceFileTotalCount.set(-1L);
                sourceFileOffset.set(0L);
                updateCollectionSourceFiles();
            }));
        }
    }

    /**
     * Refreshes the collection info when requested.
     */
    @Subscribe
    public synchronized void handle(RefreshCollectionAndHostInfoUIEvent event) {
        // Runs updateCollectionInfo on the executor's thread. That method sends its own grid
        // changes to the FX thread.
        ThrottledUpdater.submit("COL_INFO", () -> {
            // Update collection info.
            updateCollectionInfo();
        });
    }

    /**
     * Blanks all fourteen count labels, then fetches a map from threat type to count on a
     * background Service. Its succeeded() runs on the FX thread and writes "(n)" with grouping, so
     * 12345 becomes "(12,345)", or "(Not Collected)" when the matching scan option was not part of
     * the collection. A type missing from the map counts as 0. If the task fails, succeeded()
     * never runs and the labels stay blank.
     */
    private void updateDatatypeCounts() {
        FXUtils.executeOnFxThread(() -> {
            setLabelText(accountCntLbl, "");
            setLabelText(inboundLogonsCntLbl, "");
            setLabelText(outboundLogonsCntLbl, "");
            setLabelText(networkSharesCntLbl, "");
            setLabelText(webArtifactsCntLbl, "");
            setLabelText(dataAccessedCntLbl, "");

            setLabelText(startupItemsCntLbl, "");
            setLabelText(triggeredTasksCntLbl, "");
            setLabelText(processesCntLbl, "");
            setLabelText(activeConnectionsCntLbl, "");
            setLabelText(listeningPOrtsCntLbl, "");
            setLabelText(dnsCacheCntLbl, "");
            setLabelText(osConfigCntLbl, "");
            setLabelText(filesCntLbl, "");
        });

        // A new Service is built on every call, so each refresh runs a separate query.
        Service<Map<ThreatTypeName, Long>> countsUpdateService = new Service<Map<ThreatTypeName, Long>>() {
            @Override
            protected Task<Map<ThreatTypeName, Long>> createTask() {
                return new Task<Map<ThreatTypeName, Long>>() {
                    @Override
                    protected Map<ThreatTypeName, Long> call() throws Exception {
                        // Runs off the FX thread. This is the only database call for the counts.
                        return SessionItemsManager.getInstance().getItemsCountByType(session.getCollectionId());
                    }

                    @Override
                    protected void succeeded() {
                        Map<ThreatTypeName, Long> resp = getValue();
                        // Every check below compares label-name strings rather than ScanOption
                        // values, so this list holds the label names of all options that were
                        // scanned.
                        List<ScanOption> scannedOptions = session.getScannedOptions();
                        List<String> scannedNames = new ArrayList<>();
                        for (ScanOption scanOption : scannedOptions) {
                            scannedNames.add(scanOption.getLabelName());
                        }

                        if (scannedNames.contains(ScanOption.USERS.getLabelName())) {
                            setLabelText(accountCntLbl, "(%,d)".formatted(resp.getOrDefault(ThreatTypeName.USERS, 0L)));
                        } else {
                            setLabelText(accountCntLbl, "(Not Collected)");
                        }

                        // Inbound and outbound logons both depend on the single USER_LOGINS
                        // option.
                        if (scannedNames.contains(ScanOption.USER_LOGINS.getLabelName())) {
                            setLabelText(inboundLogonsCntLbl, "(%,d)".formatted(resp.getOrDefault(
                                    ThreatTypeName.INBOUND_LOGON_SESSION, 0L)));
                        } else {
                            setLabelText(inboundLogonsCntLbl, "(Not Collected)");
                        }

                        if (scannedNames.contains(ScanOption.USER_LOGINS.getLabelName())) {
                            setLabelText(outboundLogonsCntLbl, "(%,d)".formatted(resp.getOrDefault(
                                    ThreatTypeName.OUTBOUND_LOGON_SESSION, 0L)));
                        } else {
                            setLabelText(outboundLogonsCntLbl, "(Not Collected)");
                        }

                        // This check and the four that follow match the scanned names against the
                        // caption text loaded from FXML. Changing a caption's text in the FXML
                        // therefore changes whether its count is shown.
                        if (scannedNames.contains(networkSharesLbl.getText())) {
                            setLabelText(networkSharesCntLbl, "(%,d)".formatted(resp.getOrDefault(ThreatTypeName.MOUNTED_DRIVE, 0L)));
                        } else {
                            setLabelText(networkSharesCntLbl, "(Not Collected)");
                        }

                        if (scannedNames.contains(webArtifactsLbl.getText())) {
                            setLabelText(webArtifactsCntLbl, "(%,d)".formatted(resp.getOrDefault(ThreatTypeName.WEB_ARTIFACTS, 0L)));
                        } else {
                            setLabelText(webArtifactsCntLbl, "(Not Collected)");
                        }

                        if (scannedNames.contains(dataAccessedLbl.getText())) {
                            setLabelText(dataAccessedCntLbl, "(%,d)".formatted(resp.getOrDefault(ThreatTypeName.DATA_ACCESSED, 0L)));
                        } else {
                            setLabelText(dataAccessedCntLbl, "(Not Collected)");
                        }

                        if (scannedNames.contains(startupItemsLbl.getText())) {
                            setLabelText(startupItemsCntLbl, "(%,d)".formatted(resp.getOrDefault(ThreatTypeName.STARTUP_ITEMS, 0L)));
                        } else {
                            setLabelText(startupItemsCntLbl, "(Not Collected)");
                        }

                        if (scannedNames.contains(triggeredTasksLbl.getText())) {
                            setLabelText(triggeredTasksCntLbl, "(%,d)".formatted(resp.getOrDefault(ThreatTypeName.SCHEDULED_TASKS, 0L)));
                        } else {
                            setLabelText(triggeredTasksCntLbl, "(Not Collected)");
                        }

                        // Processes are counted when either the caption text matches a scanned
                        // name or PROGRAM_RUN was scanned.
                        if (scannedNames.contains(processesLbl.getText()) || scannedNames.contains(
                                ScanOption.PROGRAM_RUN.getLabelName())) {
                            setLabelText(processesCntLbl, "(%,d)".formatted(resp.getOrDefault(ThreatTypeName.PROCESSES, 0L)));
                        } else {
                            setLabelText(processesCntLbl, "(Not Collected)");
                        }

                        // Active connections and listening ports both depend on the NETWORK
                        // option.
                        if (scannedNames.contains(ScanOption.NETWORK.getLabelName())) {
                            setLabelText(activeConnectionsCntLbl, "(%,d)".formatted(resp.getOrDefault(ThreatTypeName.ACTIVE_CONNECTION,
                                    0L)));
                        } else {
                            setLabelText(activeConnectionsCntLbl, "(Not Collected)");
                        }

                        if (scannedNames.contains(ScanOption.NETWORK.getLabelName())) {
                            setLabelText(listeningPOrtsCntLbl, "(%,d)".formatted(resp.getOrDefault(ThreatTypeName.LISTENING_PORT, 0L)));
                        } else {
                            setLabelText(listeningPOrtsCntLbl, "(Not Collected)");
                        }

                        if (scannedNames.contains(ScanOption.NETWORK_CACHES.getLabelName())) {
                            setLabelText(dnsCacheCntLbl, "(%,d)".formatted(resp.getOrDefault(ThreatTypeName.DNS_CACHE_ENTRY, 0L)));
                        } else {
                            setLabelText(dnsCacheCntLbl, "(Not Collected)");
                        }

                        if (scannedNames.contains(ScanOption.SYSTEM_CONFIG.getLabelName())) {
                            setLabelText(osConfigCntLbl, "(%,d)".formatted(resp.getOrDefault(ThreatTypeName.OS_CONFIG_SETTING, 0L)));
                        } else {
                            setLabelText(osConfigCntLbl, "(Not Collected)");
                        }

                        // The files count appears only when the ALL_FILES option was scanned.
                        if (scannedNames.contains(ScanOption.ALL_FILES.getLabelName())) {
                            setLabelText(filesCntLbl, "(%,d)".formatted(resp.getOrDefault(ThreatTypeName.FILES, 0L)));
                        } else {
                            setLabelText(filesCntLbl, "(Not Collected)");
                        }
                    }
                };
            }
        };
        countsUpdateService.start();
    }

    private void updateCollectionInfo() {
        // Returns without touching the grid when no session is loaded or when no cached info
        // exists for the collection, so the grid keeps whatever it showed before.
        if (Objects.isNull(session)) {
            return;
        }
        if (CachedCollectionInfo.get().getCollectionInfo(session.getCollectionId()).isPresent()) {
            CTCollectionInfo collectionInfo = CachedCollectionInfo.get().getCachedCollectionInfo(session.getCollectionId()).get();

            // The grid is rebuilt in four FX-thread steps that must run in the order they are
            // submitted. The later steps read grid contents and the row count that the earlier
            // steps produce.
            FXUtils.executeOnFxThread(() -> {
                // A Label can belong to only one parent at a time, and adding the same instance
                // twice makes JavaFX throw. Clearing first lets the shared caption and value
                // labels be added again on every refresh.
                grid.getChildren().clear();
                grid.getRowConstraints().clear();

                setLabelText(methodValue, collectionInfo.getIngestType());

                // Add the method
                if (grid.getChildren().isEmpty()) {
                    addLabel(method, 0, 0);
                    addLabel(methodValue, 1, 0);
                }

                // The remote-agent-auto ingest type gets a Host row with the remote host name in
                // row 1 and a user name row in row 2. Remote-agent-manual gets neither row, and
                // every other type gets a File Path row in row 1.
                if (methodValue.getText().equals(SessionIngestType.REMOTE_AGENT_AUTO.getDisplayName())) {
                    setLabelText(filePath, "Host");
                    filePathValue.setText(collectionInfo.getRemoteHostName());

                    setLabelText(remoteUsernameValue, collectionInfo.getRemoteUsername());
                    if (!grid.getChildren().contains(remoteUsernameValue)) {
                        addLabel(filePath, 0, 1);
                        addLabel(filePathValue, 1, 1);
                        addLabel(remoteUsername, 0, 2);
                        addLabel(remoteUsernameValue, 1, 2);
                    }
                } else if (!methodValue.getText().equals(SessionIngestType.REMOTE_AGENT_MANUAL.getDisplayName())) {
                    setLabelText(filePath, "File Path");
                    setLabelText(filePathValue, collectionInfo.getImportedResourcePath());
                    if (!grid.getChildren().contains(filePathValue)) {
                        addLabel(filePath, 0, 1);
                        addLabel(filePathValue, 1, 1);
                    }
                }
            });

            // Client host and user rows are added only in CLIENT runtime mode.
            if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
                FXUtils.executeOnFxThread(() -> {
                    setLabelText(clientNameValue, collectionInfo.getCTClientHostname());
                    setLabelText(clientUsernameValue, collectionInfo.getClientUsername());
                    if (!grid.getChildren().contains(clientUsernameValue)) {
                        // Places the client rows below the rows already present. Remote-agent-auto
                        // uses rows 0 to 2, so client rows go to 3 and 4. A file-path type uses
                        // rows 0 and 1, so they go to 2 and 3. Manual uses only row 0, so they go
                        // to 1 and 2.
                        int rowIndex = 1;
                        if (grid.getChildren().contains(filePathValue)) {
                            rowIndex++;
                        }
                        if (grid.getChildren().contains(remoteUsernameValue)) {
                            rowIndex++;
                        }
                        addLabel(clientName, 0, rowIndex);
                        addLabel(clientNameValue, 1, rowIndex);
                        rowIndex++;
                        addLabel(clientUsername, 0, rowIndex);
                        addLabel(clientUsernameValue, 1, rowIndex);
                    }
                });
            }

            FXUtils.executeOnFxThread(() -> {
                // The row count comes from the children placed so far, because row constraints
                // were cleared. Five filled rows, 0 through 4, put Input Path at row 5.
                int numRows = grid.getRowCount();
                // New Label objects are created on each call, and the next rebuild removes them
                // through the clear.
                addLabel(new Label("Input Path"), 0, numRows);
                addLabel(new Label(collectionInfo.getInputPath()), 1, numRows);
            });

            //  Set row heights
            FXUtils.executeOnFxThread(() -> {
                // Adds one fixed 20-pixel row constraint per row, with the Input Path row
                // included. Constraints were cleared in the first step, so repeated refreshes do
                // not accumulate them.
                int numRows = grid.getRowCount();
                for (int i = 0; i < numRows; i++) {
                    RowConstraints row = new RowConstraints(20.0, 20.0, 20.0, Priority.NEVER, VPos.CENTER, true);
                    grid.getRowConstraints().add(row);
                }
            });
        }
    }

    /**
     * All count and value label writes go through this method except the remote host name, which
     * is set directly.
     */
    private void setLabelText(Label lbl, String text) {
        if (Objects.nonNull(lbl)) {
            lbl.setText(text);
        } else {
            lbl.setText("");
        }
    }

    /**
     * The label's grid position must be set before it is added to the grid. The node id is the
     * label's current text plus the column, so the Method caption gets "Method0", and a value
     * label's id depends on the text it holds when it is added.
     */
    private void addLabel(Label label, int columnIndex, int rowIndex) {
        GridPane.setColumnIndex(label, columnIndex);
        GridPane.setRowIndex(label, rowIndex);
        label.setId(label.getText() + columnIndex);
        grid.getChildren().add(label);
    }

    /**
     * Each call starts a new TableUpdateServiceGeneric whose supplier fetches one page of rows.
     * The supplier first blanks the page text and disables both buttons, so no paging click can
     * happen while a fetch runs. It then looks up the total if it is unknown, fetches the page,
     * and finally sets the page text and re-enables the buttons as the counts allow.
     */
    private void updateCollectionSourceFiles() {
        TableUpdateServiceGeneric<SourceFileDetail> sourceFilesUpdateSvc = new TableUpdateServiceGeneric<SourceFileDetail>(
                sourceFilesTblView, sourceFilesTblView.getItems(), filesTblUpdateSvcCnter,
                new Supplier<List<SourceFileDetail>>() {
            @Override
            public List<SourceFileDetail> get() {
                FXUtils.executeOnFxThread(() -> {
                    sourceFilePageDetailsLbl.setText("");
                    sourceFilePagePreviousBtn.setDisable(true);
                    sourceFilePageNextBtn.setDisable(true);
                });
                long sourceFileCount = sourceFileTotalCount.get();
                if (sourceFileCount < 0) {
                    try {
                        // The count query uses default constraints with no offset or limit, so it
                        // counts every source file of the collection.
                        ResultWrapper<Integer> totalCount = SessionItemsManager.getInstance().getSourceFileInfoCount(session.getCollectionId(),
                                new SourceFileQueryConstraints.JSONParamAdaptor(new SourceFileQueryConstraints()));
                        if (totalCount.getData() != null) {
                            sourceFileCount = totalCount.getData();
                            sourceFileTotalCount.set(sourceFileCount);
                        }
                    } catch (AppException ex) {
                        LOGGER.error("Error looking up source file info count", ex);
                    }
                }
                // The offset is read once, so the query, the label text and the Previous button
                // all use the same value even if the atomic field changes meanwhile.
                Long offset = sourceFileOffset.get();
                List<SourceFileDetail> detailList = new ArrayList<>();
                try {
                    SourceFileQueryConstraints constraints = new SourceFileQueryConstraints();
                    constraints.setOffset(offset);
                    constraints.setLimit(sourceFileLimit);
                    List<SourceFileInfo> sourceInfoList = SessionItemsManager.getInstance().getSourceFileInfo(session.getCollectionId(),
                            new SourceFileQueryConstraints.JSONParamAdaptor(constraints));
                    // Any error is logged, and the page is treated as empty, which leaves the
                    // placeholder text showing.
                    detailList = sourceInfoList.stream().map(info -> new SourceFileDetail(info)).toList();
                } catch (Throwable ex) {
                    LOGGER.error("Error looking up sourcefile ids", ex);
                }
                int fetched = detailList.size();
                // The one-based index of the last row shown. With offset 2000 and 350 rows fetched
                // it is 2350, giving "2,001 - 2,350 of 2,350". The min caps it at one page.
                long totalFetched = offset + Math.min(sourceFileLimit,fetched);
                long totalCount = sourceFileCount;
                FXUtils.executeOnFxThread(() -> {
                    // The range text appears only when the page has rows.
                    if (fetched > 0) {
                        sourceFilePageDetailsLbl.setText(String.format("%,d - %,d of %,d", offset + 1L, totalFetched, totalCount));
                    }
                    // Next is enabled only while rows remain beyond this page.
                    if (totalFetched < totalCount) {
                        sourceFilePageNextBtn.setDisable(false);
                    }
                    // Previous is enabled on every page after the first.
                    if (offset > 0) {
                        sourceFilePagePreviousBtn.setDisable(false);
                    }
                });
                return detailList;
            }
        });
        sourceFilesUpdateSvc.start();
    }

    /**
     * Row model for the source file table. Its values are copied from SourceFileInfo once at
     * construction.
     */
    private class SourceFileDetail {

        private final String status;
        private final String desc;
        private final String filePath;
        private final String fileSize;

        SourceFileDetail(SourceFileInfo info) {
            this.status = info.getFileStatus();
            this.desc = info.getDescription();
            this.filePath = info.getPath();
            // byteCountToDisplaySize rounds down to whole units, so 1536 bytes shows as "1 KB". A
            // null size shows as an empty string.
            this.fileSize = info.getFileSize() != null ? FileUtils.byteCountToDisplaySize(info.getFileSize().longValue()) : "";
        }

        /**
         * Each call returns a new property built from the stored value, so the cells show a fixed
         * snapshot and later changes are never observed.
         */
        SimpleStringProperty wasFoundProperty() {
            return new SimpleStringProperty(status);
        }

        SimpleStringProperty descProperty() {
            return new SimpleStringProperty(desc);
        }

        SimpleStringProperty filePathProperty() {
            return new SimpleStringProperty(filePath);
        }

        SimpleStringProperty fileSizeProperty() {
            return new SimpleStringProperty(fileSize);
        }
    }
}
