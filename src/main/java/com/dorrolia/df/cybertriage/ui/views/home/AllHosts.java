/*
 * JavaFX controller that lists hosts whose timestamp is under seven days old and lets the user
 * cancel a queued one or open its session summary. A single background thread fetches the list
 * right away when initView runs, then every 30 seconds, and again on each
 * RefreshCollectionUIEvent. Each result is pushed to the table on the FX thread. The flag
 * hostListCurrent records whether the last fetch worked, and isValidState uses it to gate both
 * actions. Opening a host runs in a background Service and records the incident id, so that
 * IncidentUpgradeEvent handlers can show and close an UpgradingView for that incident only.
 * initView and unloadView must be paired to start and stop the thread and the event subscriptions.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.SessionManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.IncidentUpgradeEvent;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.ui.cells.TimeStampCellFactory;
import com.dorrolia.df.cybertriage.ui.models.SessionPropertyProxy;
import com.dorrolia.df.cybertriage.ui.views.UpgradingView;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.dorrolia.fx.event.RefreshCollectionUIEvent;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.net.URL;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AllHosts implements WizardContent {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(LandingPageContainer.class);

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private VBox allHostsPane;

    @FXML
    private TableView<SessionPropertyProxy> allHostsTable;

    @FXML
    private TableColumn<SessionPropertyProxy, String> incidentNameCol;

    @FXML
    private TableColumn<SessionPropertyProxy, String> hostNameCol;

    @FXML
    private TableColumn<SessionPropertyProxy, String> statusCol;

    @FXML
    private TableColumn<SessionPropertyProxy, Number> requestTime;

    @FXML
    private Button cancelSessionBtn;

    @FXML
    private Button openHostButton;
    
    @FXML
    private Label lastUpdatedLabel;
    
    /**
     * DateTimeFormatter is immutable, so the refresh thread can format with it directly; the
     * pattern gives 24-hour time with seconds.
     */
    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    
    /**
     * Backing list bound to the table in init; the refresh replaces its whole contents with
     * setAll, and only on the FX thread.
     */
    private final ObservableList<SessionPropertyProxy> allHosts = FXCollections.observableArrayList();
    
    /**
     * Null until initView runs, which is why updatePendingSessionList and unloadView check it
     * first.
     */
    ScheduledExecutorService executor;

    /**
     * True only after a fetch succeeds; a lost server connection or an AppException sets it back
     * to false, which disables opening and cancelling through isValidState.
     */
    private final SimpleBooleanProperty hostListCurrent = new SimpleBooleanProperty(false);   

    private final String LAST_UPDATED = "Last Updated: ";
    
    private WizardContainer wizardContainer;
    static final String NAME = "All Hosts";
    private String previousSceneName;

    /**
     * Moves the wizard backward from this scene to "Home"; does nothing while no container has
     * been set.
     */
    @FXML
    void gotoHomeAction(ActionEvent event) {
        if (Objects.nonNull(wizardContainer)) {
            wizardContainer.advance(getName(), "Home",  WizardContainer.TxDirection.BACKWARD);
        }
    }

    /**
     * Called by FXMLLoader after field injection; the asserts only run when the JVM has assertions
     * enabled.
     */
    @FXML
    void initialize() {
        assert allHostsPane != null : "fx:id=\"allHostsPane\" was not injected: check your FXML file 'AllHosts.fxml'.";
        assert allHostsTable != null : "fx:id=\"allHostsTable\" was not injected: check your FXML file 'AllHosts.fxml'.";
        assert incidentNameCol != null : "fx:id=\"incidentNameCol\" was not injected: check your FXML file 'AllHosts.fxml'.";
        assert hostNameCol != null : "fx:id=\"hostNameCol\" was not injected: check your FXML file 'AllHosts.fxml'.";
        assert statusCol != null : "fx:id=\"statusCol\" was not injected: check your FXML file 'AllHosts.fxml'.";
        assert requestTime != null : "fx:id=\"requestTime\" was not injected: check your FXML file 'AllHosts.fxml'.";
        assert cancelSessionBtn != null : "fx:id=\"cancelSessionBtn\" was not injected: check your FXML file 'AllHosts.fxml'.";
        assert lastUpdatedLabel != null : "fx:id=\"lastUpdatedLabel\" was not injected: check your FXML file 'AllHosts.fxml'.";
        assert openHostButton != null : "fx:id=\"openHostButton\" was not injected: check your FXML file 'AllHosts.fxml'.";

        init();
    }  

    @Override
    public void setWizardContainer(WizardContainer container) {
        this.wizardContainer = container;
    }
    
    @Override
    public Node getRoot() {
        return allHostsPane;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void setPreviousSceneName(String name) {
        this.previousSceneName = name;
    }

    @Override
    public String getPreviousSceneName() {
        return previousSceneName;
    }

    @Override
    public void initView() {
        executor = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("AllHosts-Executor-%d").build());
        executor.scheduleAtFixedRate(updateAllHostsRunnable, 0, 30, TimeUnit.SECONDS);
        GlobalEventManager.get().registerEventSubscriber(this);
        GlobalEventManager.getAsync().registerEventSubscriber(this);
        GlobalEventManager.getUIAsync().registerEventSubscriber(this);
    }
    
    /**
     * Queues the refresh on the same single-thread executor, so it never runs at the same time as
     * the periodic one.
     */
    @Subscribe
    public void handle(RefreshCollectionUIEvent event) {
        updatePendingSessionList();
    }
    
    private void updatePendingSessionList() {
        if (Objects.nonNull(executor)) {
            executor.submit(updateAllHostsRunnable);
        }
    }

    private void init() {   
                        
        // Cell value factories bind each column to a proxy property, so cells follow later changes
        // to those properties.
        allHostsTable.setItems(allHosts);
        allHostsTable.setPlaceholder(new Label("No hosts found"));
        incidentNameCol.setCellValueFactory(cellData -> cellData.getValue().incidentNameProperty());
        hostNameCol.setCellValueFactory(cellData -> cellData.getValue().hostNameProperty());
        statusCol.setCellValueFactory(cellData -> cellData.getValue().progressStatusProperty());
        requestTime.setCellValueFactory(cellData -> cellData.getValue().timeStampProperty());
        final TableColumn requestTime = this.requestTime;
        TimeStampCellFactory factory = new TimeStampCellFactory();
        requestTime.setCellFactory(column -> factory.forTable(column));
        
        // Starts disabled; only the selection listener below can enable it.
        cancelSessionBtn.setDisable(true);
        // Cancel is enabled when the selected item reports isCancellable. Open is enabled when the
        // item has a collection id and a status other than "Pending". Both also require
        // isValidState. These states are recomputed only on a selection change, so the action
        // handlers check isValidState again.
        allHostsTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue != null && newValue.isCancellable() && isValidState()) {
                cancelSessionBtn.disableProperty().set(false);
            } else {
                cancelSessionBtn.disableProperty().set(true);
            }

            if (!Objects.isNull(newValue) && !Objects.isNull(newValue.getCollectionId()) && !newValue.getProgressStatus().equals("Pending") && isValidState()) {
                openHostButton.disableProperty().set(false);
            } else {
                openHostButton.disableProperty().set(true);
            }
        }); 

        // Rows are reused for different items, so handlers are installed for a filled row and
        // cleared for an empty one. This stops a double-click or Enter on a blank row from opening
        // the previous item.
        allHostsTable.setRowFactory(tableView -> {
            return new TableRow<SessionPropertyProxy>() {
                @Override
                protected void updateItem(SessionPropertyProxy item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && item != null) {
                        setOnMouseClicked(event -> {
                            if (event.getClickCount() > 1) {
                                //Open host:
                                openSelectedHost(event);
                            }
                        });
                        setOnKeyPressed(event -> {
                            if (event.getCode().equals(KeyCode.ENTER)) {
                                //Open host:
                                openSelectedHost(event);
                            }
                        });
                    } else {
                        setOnMouseClicked(null);
                        setOnKeyPressed(null);
                    }
                }
            };
        });

        cancelSessionBtn.setOnAction(this::cancelSelectedSession);
        openHostButton.setOnAction(this::openSelectedHost);

        // Newest requests first; setAll does not re-sort by itself, so the refresh calls sort()
        // after replacing the items.
        requestTime.setSortType(TableColumn.SortType.DESCENDING);
        allHostsTable.getSortOrder().add(requestTime);
    }

    /**
     * Takes the selected item on the FX thread, then calls cancelCollection with its collection id
     * in a background Task. The Task reports back on the FX thread: success triggers a refresh,
     * and failure shows an error dialog and logs the exception.
     */
    private void cancelSelectedSession(Event event) {
        if (!isValidState()) {
            return;
        }
        final SessionPropertyProxy sessionPropertyProxy = allHostsTable.getSelectionModel().getSelectedItem();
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
                        updatePendingSessionList();
                    }
                };
            }
        };
        // Service.start has to be called on the FX thread, which holds here because this runs from
        // button and row handlers.
        cancelPendingSessionService.start();
    }

    /**
     * shutdown lets a refresh already running finish but stops further periodic runs.
     * Unregistering from all three buses mirrors initView.
     */
    @Override
    public void unloadView() {
        if (Objects.nonNull(executor)) {
            executor.shutdown();
        }
        GlobalEventManager.get().unregisterEventSubscriber(this);
        GlobalEventManager.getAsync().unregisterEventSubscriber(this);
        GlobalEventManager.getUIAsync().unregisterEventSubscriber(this);
    }

    /**
     * Applies the same checks as the Open button, then opens the summary in a background Task.
     * While showSessionSummary runs, openingIncidentId holds the host's incident id so that
     * upgrade events for that incident can show progress.
     */
    private void openSelectedHost(Event evt) {
        if (!isValidState()) {
            return;
        }
        final SessionPropertyProxy selectedItem = allHostsTable.getSelectionModel().getSelectedItem();
        if (!Objects.isNull(selectedItem) && !Objects.isNull(selectedItem.getCollectionId()) 
                && !selectedItem.getProgressStatus().equals("Pending")) {
            Service<Void> openSelectedHostService = new Service<Void>() {
                @Override
                protected Task<Void> createTask() {
                    return new Task<Void>() {
                        @Override
                        protected Void call() throws Exception {
                            try {
                                try {
                                    // If this lookup throws AppException, the error is logged and
                                    // openingIncidentId stays null, so upgrade events are ignored
                                    // but the summary still opens.
                                    long incidentId = IncidentManager.getInstance().getIncidentId(selectedItem.getCollectionId()).get();
                                    openingIncidentId = incidentId;
                                } catch (AppException ex) {
                                    LOGGER.error("Error getting incidentId", ex);
                                }

                                wizardContainer.showSessionSummary(selectedItem.getCollectionId(), false);
                            } finally {

                                // The finally block runs even if showSessionSummary throws.
                                // Clearing the id first makes the synchronized event handler
                                // ignore late events before the window is closed, so an
                                // IN_PROGRESS event cannot reopen it afterwards.
                                openingIncidentId = null;
                                closeUpgradingView();
                            }
                            return null;
                        }
                    };
                }
            };
            openSelectedHostService.start();
        }
    }

    /**
     * Checks if it is valid to open or cancel a host.
     */
    private boolean isValidState() {
        // In CLIENT mode a live server connection is also needed; in any other mode a current host
        // list is enough.
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
            return GlobalState.IsConnectedToServer() && hostListCurrent.get();
        } else {
            return hostListCurrent.get();
        }
    }
    

    /**
     * Runs on the executor thread so the blocking fetch stays off the FX thread; every UI change
     * goes through executeOnFxThread.
     */
    private final Runnable updateAllHostsRunnable = () -> {
        try {
            // In CLIENT mode with no connection, the fetch is skipped and the list is marked stale
            // with a network error message.
            if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT && !GlobalState.IsConnectedToServer()) {
                FXUtils.executeOnFxThread(() -> {
                    lastUpdatedLabel.setText(LAST_UPDATED + "network error");
                    hostListCurrent.set(false);
                });
                return;
            }
            final LocalDateTime nowDate = LocalDateTime.now();

            List<SessionPropertyProxy> sessionProxies = 
                SessionManager.getInstance().getAllHosts().stream()
                    .filter(h -> {
                        // DAYS.between counts whole 24-hour periods and drops any remainder. A
                        // host 6 days 23 hours old gives 6 and is kept, one exactly 7 days old
                        // gives 7 and is dropped, and a future timestamp gives a negative value
                        // and is kept.
                        LocalDateTime timestamp = LocalDateTime.ofInstant(Instant.ofEpochMilli(h.getTimestamp()), ZoneId.systemDefault());
                        long daysAgo = ChronoUnit.DAYS.between(timestamp, nowDate);
                        return daysAgo < 7;
                    })
                    .map(sdto -> new SessionPropertyProxy(sdto))
                    .collect(Collectors.toList());

            // The label time is taken after the fetch returns, so it shows when the data arrived.
            String now = dtf.format(LocalDateTime.now());

            if (!Objects.isNull(sessionProxies)) {
                FXUtils.executeOnFxThread(() -> {
                    allHosts.setAll(sessionProxies);

                    allHostsTable.sort();
                    lastUpdatedLabel.setText(LAST_UPDATED + now);
                    hostListCurrent.set(true);
                });
            }
        } catch (AppException ex) {
            // On AppException the old rows stay in the table, but the label shows "network error"
            // in CLIENT mode or "error" otherwise, and both actions are gated off.
            LOGGER.error("Unable to get all hosts", ex);
            FXUtils.executeOnFxThread(() -> {
                String message = "error";
                if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
                    message = "network error";
                }
                lastUpdatedLabel.setText(LAST_UPDATED + message);
                hostListCurrent.set(false);
            });
        }
    };
    
    /**
     * Volatile because the open Task thread writes it while event bus threads read it.
     */
    private volatile Long openingIncidentId = null;
    /**
     * Guarded by the synchronized handle and closeUpgradingView so that showing and closing never
     * interleave.
     */
    private volatile UpgradingView upgradingView = null;
    
    private synchronized void closeUpgradingView() {
        if (upgradingView != null) {
            upgradingView.close();
            upgradingView = null;
        }
    }
    
    /**
     * Acts only on events for the incident currently being opened. IN_PROGRESS shows the window
     * once, because the null check makes repeated events, possibly from several buses, harmless.
     * Any other status closes the window.
     */
    @Subscribe
    public synchronized void handle(IncidentUpgradeEvent event) {
        if (openingIncidentId != null && Objects.equals(event.getIncidentId(), openingIncidentId)) {
            if (event.getStatus() == IncidentUpgradeEvent.UpgradeStatus.IN_PROGRESS) {

                // show the progress only if previous is not active
                if (upgradingView == null) {
                    upgradingView = UpgradingView.showUpgradingWindow(event.getIncidentId());
                }
            } else {
                // close the view only if previous is active
                if (upgradingView != null) {
                    upgradingView.close();
                    upgradingView = null;
                }
            }
        }
    }
}
