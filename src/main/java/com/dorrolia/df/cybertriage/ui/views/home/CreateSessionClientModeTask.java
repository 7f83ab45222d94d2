/*
 * Creates sessions in client mode: it registers one or more collections with the server through a
 * sessions client, then drives the chosen ingest source to the end while updating the status
 * screen and a batch job state. The constructor fixes a phase. Remote-agent and local-disk-image
 * sources run in real time, other new collections only get server records and are queued to a
 * batch manager, and the id-based constructor processes a collection that already exists. call()
 * is the entry point: it pre-checks memory images, inserts records, checks the cached collection's
 * ingest state, then dispatches on the session source to file streaming, disk image, memory
 * analysis or a remote session listener. The collection id set during insertion is shared state
 * that streaming, listener creation, cancellation and the final state check all read. cancel()
 * stops the listener and the background task, then asks the server to cancel the collection,
 * wrapping that call in a service when on the FX thread.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import com.dorrolia.df.cybertriage.client.SecureJSONStreamer;
import com.dorrolia.df.cybertriage.client.SessionsResourceClient;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.SessionManager;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.batching.CollectionClientBatchManager;
import com.dorrolia.df.cybertriage.core.config.ConfigManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.datamodel.ClientBatchJobState;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.cyberDbManager.RemoteSessionListenerTask;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.exception.InsertCollectionRecordsException;
import com.dorrolia.df.cybertriage.ui.models.SessionWizardData;
import com.dorrolia.df.cybertriage.ui.models.SessionWizardData.CollectionType;
import com.dorrolia.df.cybertriage.utils.ModuleSettings;
import com.dorrolia.df.cybertriage.utils.PerformActionService;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.collect.ImmutableList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Hyperlink;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateSessionClientModeTask extends CreateSessionTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateSessionClientModeTask.class);

    /**
     * Set once by each constructor. BATCH_INITIALIZE stops call() right after record insertion,
     * REALTIME goes on into source processing, and BATCH_ITEM_PROCESS skips insertion entirely.
     */
    private final Phase processingPhase;
    /**
     * Created only in the remote-agent and local-disk-image branches of call(); it stays null for
     * every other source, which is why cancel() and viewUnloadCleanup() check it before use.
     */
    RemoteSessionListenerTask remoteSessionListenerTask = null;

    /**
     * This constructor creates a task for a new collection. Remote agent and
     * local disk image sources are processed in real time, all others are
     * initialized and then picked up by the batch manager.
     *
     * @param statusScreenRef
     * @param config
     */
    public CreateSessionClientModeTask(LaunchStatusScreen statusScreenRef, SessionWizardData config) {
        super(statusScreenRef, config);

        // The phase depends only on the source. For example, LOCAL_DISK_IMAGE gives REALTIME,
        // while DISK_IMAGE or COLLECTION_FILE gives BATCH_INITIALIZE, so those are only registered
        // here and processed later from the batch queue.
        if (config.getSessionSource() == SessionIngestType.REMOTE_AGENT_MANUAL
                || config.getSessionSource() == SessionIngestType.REMOTE_AGENT_AUTO
                || config.getSessionSource() == SessionIngestType.LOCAL_DISK_IMAGE) {
            this.processingPhase = Phase.REALTIME;
        } else {
            this.processingPhase = Phase.BATCH_INITIALIZE;
        }
    }

    /**
     * This constructor creates a task that processes an existing collection.
     *
     * @param collectionId
     * @throws TskCoreException
     */
    public CreateSessionClientModeTask(long collectionId) throws TskCoreException {
        super(collectionId);
        // With this phase call() runs neither insertion branch and goes straight to the
        // ingest-state check and the source dispatch.
        this.processingPhase = Phase.BATCH_ITEM_PROCESS;
    }

    @Override
    List<Long> insertCollectionRecords() throws InsertCollectionRecordsException {
        // Ids are gathered as each host is registered. On failure the exception carries the ids
        // created so far, and call() moves exactly those collections to error.
        List<Long> _collectionIds = new ArrayList<>();
        try {
            // Cancelling stays off while records are created. It is turned back on only for a new
            // session with at most one host, so multi-host submissions and file content updates
            // keep it disabled.
            disableCancelButton();
            if (data().getCollectionType() == CollectionType.NEW_SESSION) {
                updateStatusMessage("Setting up session...");
            } else if (data().getCollectionType() == CollectionType.FILE_CONTENT_UPDATE) {
                updateStatusMessage("Scheduling file content collection ...");
            }
            SessionsResourceClient apiClient = new SessionsResourceClient();

            /** Log connection details. */
            updateProgressMessage("Connecting to Cyber Triage Server...", true);
            updateProgressMessage("Server Host: " + LocalRuntimeConfigMgr.getRuntimeConfig().getServerHostName(), true);
            updateProgressMessage("Server Port: " + LocalRuntimeConfigMgr.getRuntimeConfig().getRestApiPort(), true);
            updateProgressMessage("Connecting to Cyber Triage Server...", true);

            // An empty host list means the wizard data itself describes the single host. Otherwise
            // each per-host copy is registered in turn, and a failure on one host stops the loop
            // with the earlier ids kept in the list.
            if (data().getHostInfoList().isEmpty()) {
                _collectionIds.addAll(insertCollection(apiClient, data(), true));
            } else {
                updateStatusMessage("Submitting hosts to server");
                updateUserOptionsMessage("Leaving this panel before they are submitted will cause the hosts to be cancelled.");
                for (SessionWizardData _data : data().getDataForMultipleHosts()) {
                    _collectionIds.addAll(insertCollection(apiClient, _data, true));
                }
                updateStatusMessage(String.format("Added %d hosts to the queue", data().getDataForMultipleHosts().size()));
                updateUserOptionsMessage("Return to the Incident Dashboard to review progress.");
            }

            // allow cancelling if a single host in a new session
            if (data().getCollectionType() == CollectionType.NEW_SESSION
                    && (data().getHostInfoList().isEmpty() || data().getHostInfoList().size() == 1)) {
                if (!_collectionIds.isEmpty()) {
                    Long collectionId = _collectionIds.get(0);
                    setCollectionId(collectionId);
                }
                enableCancelButton();
            }
            return _collectionIds;
        } catch (AppException ex) {
            // A status of 500 or above is logged as a server-side error and anything lower as a
            // client-side one. Both paths show the message and rethrow with the partial id list.
            if (ex.getStatus() >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                LOGGER.error("Critical Application error occurred on the Server: " + ex.getLocalizedMessage(), ex);
                updateProgressMessage("Error : " + ex.getLocalizedMessage(), true);
                displayErrorMessage(ex.getLocalizedMessage());
            } else {
                LOGGER.error("Critical Application error occurred on the Client: " + ex.getLocalizedMessage(), ex);
                updateProgressMessage("Error : " + ex.getLocalizedMessage(), true);
                displayErrorMessage(ex.getLocalizedMessage());
            }
            throw new InsertCollectionRecordsException(_collectionIds, ex.getLocalizedMessage(), ex);
        } catch (TskCoreException ex) {
            // Errors from the local data layer get the same handling: the user is shown the
            // message, and the ids created before the failure travel with the exception.
            printTrace("Critical Application error occurred on the Client.",
                    "Details: " + ex.getLocalizedMessage(), ex);
            displayErrorMessage("Error occurred on the Client. " + ex.getLocalizedMessage());
            throw new InsertCollectionRecordsException(_collectionIds, ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Submit the dataset to the server and send the data to the client by a
     * live collection request.
     *
     * @param apiClient the SessionsResourceClient
     * @param _data The SessionWizardData
     * @param updateStatusMessage to update the status in the results screen.
     * @return A list of collection Ids for the dataset.
     * @throws NumberFormatException
     * @throws TskCoreException
     * @throws AppException
     */
    private List<Long> insertCollection(SessionsResourceClient apiClient,
            SessionWizardData _data, boolean updateStatusMessage)
            throws NumberFormatException, TskCoreException, AppException {

        // Stays empty unless the response carries a session id.
        List<Long> collectionIds = ImmutableList.of();
        String incidentName = _data.getIncident().getName();
        // All wizard settings travel in one request. A null domain, user name or password is sent
        // as an empty string because of defaultString.
        Map<String, Object> response = apiClient.startLiveCollection(incidentName, _data.getHostName(),
                _data.getTimestamp(), _data.getCollectionId(),
                _data.getScanOptions(), _data.getContentCollectFilePath(),
                _data.isSendHashesForScan(), _data.isSendContentForScan(),
                _data.isMarkUnknownFilesAsSuspicious(), false,
                StringUtils.defaultString(_data.getDomain()),
                StringUtils.defaultString(_data.getUserName()),
                StringUtils.defaultString(_data.getPassword()),
                _data.getSessionSource(),
                _data.isSkipFileContentCollection(),
                _data.getFilePath()
        );

        // The response map signals success with a "SessionId" key and failure with an "Error" key.
        // With neither key the method returns an empty list and no collection id is recorded.
        if (response.containsKey("SessionId")) {
            // The server's queue figure defaults to 0 when the key is absent. When status messages
            // are on, the local pending list replaces it just below.
            int pendingQueueSize = (Integer) response.getOrDefault("PendingQueueSize", 0);
            if (updateStatusMessage) {
                try {
                    int tempPendingQueueSize = SessionManager.getInstance().getPendingCollectionIds().size();
                    // temp is the actual count of ids in the queue. It is one more than the number ahead of it.
                    // If tempPendingQueueSize is zero or one, pendingQueueSize is zero
                    // => not sending the queue message.
                    pendingQueueSize = Math.max(tempPendingQueueSize - 1, 0);
                } catch (AppException ae) {
                    LOGGER.error("Error geting pending collections", ae);
                    // pendingQueueSize already has the response value
                }
            }
            String _tmp = (String) response.get("SessionId");

            // A comma-separated value such as "12,13" parses to [12, 13]. In that case the ids are
            // returned, but neither the wizard data nor the task gets a collection id and nothing
            // is queued. Long.valueOf throws NumberFormatException on any piece that is not a
            // plain number, such as " 13".
            if (_tmp.contains(",")) {
                collectionIds = Arrays.asList(_tmp.split(",")).stream().map(Long::valueOf).collect(Collectors.toList());
            } else {
                Long collectionId = Long.valueOf(_tmp);
                collectionIds = ImmutableList.of(collectionId);
                // The single id is stored on both the per-host data and the task. Streaming,
                // listener creation, cancellation and the final state check later read the task's
                // copy.
                _data.setCollectionId(collectionId);

                setCollectionId(collectionId);

                // Only batch-initialized collections go to the batch manager, which processes them
                // after this task returns. Auto remote-agent sources are excluded from the queue.
                if (this.processingPhase == Phase.BATCH_INITIALIZE && _data.getSessionSource() != SessionIngestType.REMOTE_AGENT_AUTO) {
                    CollectionClientBatchManager.getInstance().addToQueue(collectionId, _data);
                }

                if (_data.getCollectionType() == CollectionType.NEW_SESSION) {
                    updateProgressMessage("Host created. Collection Id: " + collectionId, true);
                } else if (_data.getCollectionType() == CollectionType.FILE_CONTENT_UPDATE) {
                    updateProgressMessage("File content collection scheduled for " + _data.getContentCollectFilePath(), true);
                }
            }
            // For a new session the queue message is shaped by the count. A value of 1 gives
            // "There is 1 pending collection ahead…" and a value of 3 gives "There are 3 pending
            // collections ahead…". A count of 0 switches to the generic waiting text.
            if (_data.getCollectionType() == CollectionType.NEW_SESSION) {
                if (pendingQueueSize > 0) {
                    String queueMsg = pendingQueueSize == 1 ? " is 1 pending collection " : " are " + pendingQueueSize + " pending collections ";
                    updateProgressMessage("There" + queueMsg + "ahead of your request in the queue.", true);
                    updateProgressMessage("You may navigate away from this window or wait for the pending collections to complete.", true);
                    updateProgressMessage("If you stay on this window, the Collection Review window "
                            + "will automatically open when your collection begins to process.", true);
                    if (updateStatusMessage) {
                        updateStatusMessage(String.format("Waiting to start processing. %d hosts ahead in queue at time of submission", pendingQueueSize));
                        updateUserOptionsMessage("The host will open when processing starts.  Or, you can return to the Incident Dashboard.");
                    }
                } else {
                    // This check reads the task's own data, not the per-host copy, so the
                    // waiting-for-tool line appears only when the task's source is a remote agent.
                    if (data().getSessionSource() == SessionIngestType.REMOTE_AGENT_AUTO || data().getSessionSource() == SessionIngestType.REMOTE_AGENT_MANUAL) {
                        updateProgressMessage("Waiting for Collection Tool to connect...", true);
                    }
                    if (updateStatusMessage) {
                        updateStatusMessage("Waiting to start processing. The request will be processed in the order that it is received.");
                        updateUserOptionsMessage("The host will open when processing starts.  Or, you can return to the Incident Dashboard.");
                    }
                }
            } else if (data().getCollectionType() == CollectionType.FILE_CONTENT_UPDATE) {
                if (updateStatusMessage) {
                    updateStatusMessage("File content collection scheduled. Current pending queue size is " + pendingQueueSize + ". ");
                    updateProgressComplete();
                }
            }
            return collectionIds;
        }
        // The server's error text becomes an AppException. insertCollectionRecords catches it,
        // displays it and wraps it with the ids gathered so far.
        if (response.containsKey("Error")) {
            String errorMsg = (String) response.get("Error");
            throw new AppException(errorMsg);
        }

        return ImmutableList.of();
    }

    /**
     * The file path takes priority. The input stream is used only when the path is null, and with
     * both null nothing is sent. The streamer runs on the session task pool, and future.get()
     * blocks until it ends, so a streaming failure surfaces here as ExecutionException. The task's
     * collection id must already be set, since every streamer is built with it.
     */
    private void streamToServer(String filePath, InputStream inputStream) throws AppException, InterruptedException, ExecutionException {
        /** Stream collection data to the server. */
        int collectionToolPort = (Integer) ConfigManager.getInstance().getCollectionToolCommunicationPortNumber().getData();
        SecureJSONStreamer streamer = null;
        if (Objects.nonNull(filePath)) {
            // Encrypted collection files also pass the wizard's encryption password to the
            // streamer. Unencrypted files use the constructor without a password.
            if (data().isCollectionFileEncrypted()) {
                streamer = new SecureJSONStreamer((Integer) ConfigManager.getInstance().getCollectionToolCommunicationPortNumber().getData(),
                        LocalRuntimeConfigMgr.getRuntimeConfig().getServerHostName(), getCollectionId(),
                        filePath, data().getCollectionFileEncryptionPassword());
            } else {
                streamer = new SecureJSONStreamer((Integer) ConfigManager.getInstance().getCollectionToolCommunicationPortNumber().getData(),
                        LocalRuntimeConfigMgr.getRuntimeConfig().getServerHostName(), getCollectionId(),
                        filePath);
            }
        } else if (Objects.nonNull(inputStream)) {
            streamer = new SecureJSONStreamer(collectionToolPort, LocalRuntimeConfigMgr.getRuntimeConfig().getServerHostName(), getCollectionId(), inputStream);
        }

        if (Objects.nonNull(streamer)) {
            Future future = SessionTasksAdmin.getInstance().submitTask(streamer);
            future.get(); // causes exception to bubble up
        }
    }

    @Override
    protected Boolean call() throws Exception {
        try {
            // STARTED is recorded before any work, so an early false return from preInitialize
            // leaves the job in that state.
            setJobState(ClientBatchJobState.STARTED);
            WizardContainer wizardContainer = getWizardContainer();
            // In batch initialization the task ends after the server records exist. The processing
            // itself happens later through the batch manager queue filled in insertCollection.
            if (this.processingPhase == Phase.BATCH_INITIALIZE) {
                if (false == preInitialize()) {
                    return false;
                }
                try {
                    insertCollectionRecords();
                    toggleNavButtons(true, false, true);
                    return true;
                } catch (InsertCollectionRecordsException ex) {
                    // Only collections that were actually created before the failure are moved to
                    // error.
                    moveCollectionsToError(ex.getCollectionIds());
                    return false;
                }
            } else if (this.processingPhase == Phase.REALTIME) {
                if (false == preInitialize()) {
                    return false;
                }
                try {
                    insertCollectionRecords();

                    // allow cancelling if a single host in a new session -- so make done button visible
                    if (data().getCollectionType() == CollectionType.NEW_SESSION) {
                        toggleNavButtons(true, false, true);
                    } else {
                        // but for file content collection, the back button is enough
                        toggleNavButtons(true, false, false);
                    }
                } catch (InsertCollectionRecordsException ex) {
                    moveCollectionsToError(ex.getCollectionIds());
                    return false;
                }
            }

            // This guard stops work on a new session that is no longer freshly created. A
            // collection cancelled before this point sets the job state to CANCELLED, and any
            // other non-CREATED state sets ERROR. A collection missing from the cache returns
            // false without changing the job state. File content updates skip the state test.
            if (getCollectionId() != null) {
                Optional<Collection> collection = CachedCollections.get().getCollection(getCollectionId());
                if (collection.isPresent() == false) {
                    return false;
                }

                SessionState sessionState = collection.get().getIngestState();
                if (sessionState != SessionState.CREATED
                        && data().getCollectionType() == CollectionType.NEW_SESSION) {
                    if (sessionState == SessionState.CANCELED) {
                        setJobState(ClientBatchJobState.CANCELLED);
                    } else {
                        setJobState(ClientBatchJobState.ERROR);
                    }
                    // Ingest for this collection is already running or complete
                    return false;
                }
            }

            switch (data().getSessionSource()) {
                // Collection files open the session summary first, then are streamed to the server
                // on the calling thread until the upload finishes or fails.
                case COLLECTION_FILE:
                    if (wizardContainer != null) {
                        wizardContainer.showSessionSummary(data().getCollectionId(), !(data().isFromIncidentDashboard()));
                    }
                    streamToServer(data().getFilePath(), null);
                    break;
                // These three sources share the disk image path. A false result marks the job as
                // ERROR and skips the final bookkeeping and cleanup.
                case DISK_IMAGE:
                case KAPE_COLLECTION:
                case LOGICAL_DIRECTORY:
                    if (wizardContainer != null) {
                        wizardContainer.showSessionSummary(data().getCollectionId(), !(data().isFromIncidentDashboard()));
                    }

                    if (!doDiskImageCollection(false)) {
                        setJobState(ClientBatchJobState.ERROR);
                        return false;
                    }
                    break;
                // Memory images were already checked by preInitialize. The analysis pipes its
                // output back through processMemoryJson, which streams it to the server.
                case MEMORY_IMAGE:
                    if (!doMemoryImageAnalysis()) {
                        setJobState(ClientBatchJobState.ERROR);
                        return false;
                    }
                    break;
                // For auto remote agents cancelling stays disabled. With several host names the
                // user is sent to the incident summary and no listener is created, so the method
                // goes straight on to the final state check.
                case REMOTE_AGENT_AUTO:
                    disableCancelButton();
                    if (data().getCollectionType() == CollectionType.NEW_SESSION) {
                        if (data().isMultipleHostNames()) {
                            // Go to Incident Screen
                            Incident incident = data().getIncident();
                            if (incident != null) {
                                FXUtils.executeOnFxThread(() -> {
                                    getWizardContainer().showIncidentSummary(incident, true);
                                });
                            }
                        } else {
                            // allow cancelling if a single host in a new session -- so make done button visible
                            toggleNavButtons(true, false, true);

                            // remoteSessionListenerTask listens for the ingest completed or failed and also for when the collection is pushed to this host
                            remoteSessionListenerTask = new RemoteSessionListenerTask(LocalRuntimeConfigMgr.getRuntimeConfig().getMode(), null, getCollectionId(), getWizardContainer(), this);
                            // register for ingest completion or failure events
                            GlobalEventManager.get().registerEventSubscriber(remoteSessionListenerTask);
                            // The listener subscribes to both the synchronous and asynchronous
                            // event managers, then run() executes it inline, so call() waits here
                            // until it returns.
                            GlobalEventManager.getAsync().registerEventSubscriber(remoteSessionListenerTask);
                            remoteSessionListenerTask.run();
                        }
                    } else {// collection + update
                        // Updates to an existing collection always use a listener here, whether
                        // one host name or several is given.
                        remoteSessionListenerTask = new RemoteSessionListenerTask(LocalRuntimeConfigMgr.getRuntimeConfig().getMode(), null, getCollectionId(), getWizardContainer(), this);
                        // register for ingest completion or failure events
                        GlobalEventManager.get().registerEventSubscriber(remoteSessionListenerTask);
                        GlobalEventManager.getAsync().registerEventSubscriber(remoteSessionListenerTask);
                        remoteSessionListenerTask.run();
                    }
                    break;
                case REMOTE_AGENT_MANUAL:
                case LOCAL_DISK_IMAGE: {
                    // Manual remote agents and local disk images first wait for collection to
                    // start against the configured server host. Only then is the listener built
                    // with the task's collection id.
                    waitForManualCollectionToStart(LocalRuntimeConfigMgr.getRuntimeConfig().getServerHostName(), true);
                    // remoteSessionListenerTask listens for the ingest completed or failed
                    remoteSessionListenerTask = new RemoteSessionListenerTask(LocalRuntimeConfigMgr.getRuntimeConfig().getMode(), null, getCollectionId(), getWizardContainer(), this);

                    // register for ingest completion or failure events
                    GlobalEventManager.get().registerEventSubscriber(remoteSessionListenerTask);
                    GlobalEventManager.getAsync().registerEventSubscriber(remoteSessionListenerTask);

                    // For a local disk image the listener is also submitted to the task pool so it
                    // watches for completion while the disk image is processed on this thread. For
                    // both sources, run() at the end then executes it inline.
                    if (data().getSessionSource().equals(SessionIngestType.LOCAL_DISK_IMAGE)) {
                        // Start monitoring for the ingest completion or failure
                        SessionTasksAdmin.getInstance().submitTask(remoteSessionListenerTask);
                        if (wizardContainer != null) {
                            wizardContainer.showSessionSummary(data().getCollectionId(), !(data().isFromIncidentDashboard()));
                        }
                        if (!doDiskImageCollection(false)) {
                            setJobState(ClientBatchJobState.ERROR);
                            return false;
                        }
                    }

                    remoteSessionListenerTask.run();
                }
                break;
            }
            if (getCollectionId() != null) {
                // The last created session is saved in module settings only when a collection id
                // exists.
                ModuleSettings.setConfigSetting("CyberTriage", "LastSessionCreated", getCollectionId().toString());
            }
            // The final job state is COMPLETED only when the cached collection exists and its
            // ingest state is not ERROR. A missing id or an uncached collection gives ERROR, yet
            // the method still cleans up and returns true.
            Optional<Collection> collection = Optional.empty();
            if (getCollectionId() != null) {
                collection = CachedCollections.get().getCollection(getCollectionId());
            }
            if (collection.isPresent() && collection.get().getIngestState() != SessionState.ERROR) {
                setJobState(ClientBatchJobState.COMPLETED);
            } else {
                setJobState(ClientBatchJobState.ERROR);
            }
            cleanup();

            return true;
        } catch (InterruptedException ie) {
            // interruption is expected when the task was cancelled
            if (isCancelled()) {
                // A cancelled task returns false quietly. An interruption without cancellation is
                // rethrown as a new InterruptedException that carries no cause or message.
                LOGGER.debug("Collection processing was interrupted due to cancellation.");
                return false;
            } else {
                throw new InterruptedException();
            }
        } catch (Exception ex) {
            // The InterruptedException handler above comes first, so this one sees only other
            // failures. Each of them is logged, shown twice in the progress log, persisted for
            // display and ends the job as ERROR.
            LOGGER.error("Error occurred while creating a session", ex);
            updateProgressMessage("Error occurred. " + ex.getLocalizedMessage(), true);
            updateProgressMessage("Session creation aborted.", true);
            persistAndDisplayError("Error occurred. " + ex.getLocalizedMessage() + ". Session creation aborted.");
            setJobState(ClientBatchJobState.ERROR);
            return false;
        }
    }

    /**
     * Display a message telling user they cannot create a new session because
     * they have reached the max number of sessions.
     *
     * @param activeSessionIds
     */
    private void showActiveSessionsDialogBox(List<Long> activeSessionIds) {

        // The calling thread blocks on this latch until the dialog closes or a session link is
        // clicked. Counting down twice is harmless, since countDown on a zero count has no effect.
        CountDownLatch fxLatch = new CountDownLatch(1);
        FXUtils.executeOnFxThread(() -> {
            final TextFlow textFlow = new TextFlow();
            final ObservableList<Node> texts = textFlow.getChildren();

            texts.add(new Text(
                    "Unable to make new session because maximum number of simultaneous sessions reached.\n\n"
            ));

            activeSessionIds.forEach(id -> {

                // Active ids missing from the collection cache are skipped, so the dialog may list
                // fewer links than ids.
                Collection collection = CachedCollections.get().getCollectionIfPresent(id);
                if (collection == null) {
                    return;
                }

                Hyperlink hyperlink = new Hyperlink(collection.getCollectionName());
                hyperlink.setOnAction((ActionEvent event) -> {
                    // Hiding the window ends showAndWait, which releases the latch a second time
                    // below. The summary of the chosen session then opens.
                    hyperlink.getParent().getScene().getWindow().hide();
                    fxLatch.countDown();
                    getWizardContainer().showSessionSummary(id, !(data().isFromIncidentDashboard()));
                });

                texts.add(new Text("\t"));
                texts.add(hyperlink);
                texts.add(new Text("\n"));
            });

            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Cyber Triage");
            alert.setHeaderText("Simultaneous Session Warning");
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.getDialogPane().setContent(textFlow);
            alert.showAndWait();
            fxLatch.countDown();
        });
        try {
            // An interruption here is only logged. The method then returns without waiting for the
            // dialog to close.
            fxLatch.await();
        } catch (InterruptedException ex) {
            LOGGER.error("Latch was interruptes", ex); // NON-NLS
        }
    }

    /**
     * cancel task
     *
     * @param mayInterruptIfRunning true if the thread executing this task
     * should be interrupted
     * @return always true
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Delegates with updateStatusForScheduled set to true, so a plain cancel always reaches
        // the server-side cancel step when a collection id exists.
        return cancel(mayInterruptIfRunning, true);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning, boolean updateStatusForScheduled) {
        // The base cancel runs on every call. The isCancelling flag then lets the teardown and
        // server call run only once, and repeated calls just return true.
        super.cancel(mayInterruptIfRunning);
        if (isCancelling()) {
            // don't cancel more than once
            return true;
        }
        setIsCancelling();

        updateProgressMessage("Cancelling task... \n", true);

        // Both the listener and any background task are stopped before the server is told, so no
        // local work keeps feeding a collection being cancelled.
        if (Objects.nonNull(remoteSessionListenerTask)) {
            remoteSessionListenerTask.cancelTask();
        }

        if (Objects.nonNull(getBackgroundTask())) {
            getBackgroundTask().cancelTask();
        }

        ClientBatchJobState jobState = getJobState();

        // With updateStatusForScheduled false and a job in SCHEDULED state, no server call is made
        // and no completion message is written. Every other combination goes on to cancel.
        if (updateStatusForScheduled || jobState != ClientBatchJobState.SCHEDULED) {
            if (getCollectionId() == null) {
                updateProgressMessage("Task cancellation complete. Client Session not created yet.", true);
            } else {
                // The server cancel counts as successful only when it returns HTTP 200.
                Callable<Boolean> cancelSessionCallable = () -> IncidentManager.getInstance().cancelCollection(getCollectionId()).getStatus() == HttpURLConnection.HTTP_OK;
                // On the FX thread the call is wrapped in a PerformActionService with a progress
                // message, and the job becomes CANCELLED in its success handler. Off the FX thread
                // it is called directly, and the job is marked CANCELLED as soon as the call
                // returns without throwing.
                if (Platform.isFxApplicationThread()) {
                    PerformActionService<Boolean> cancelIngestService = new PerformActionService<>(getWindow(), "Cancelling ingest...", false, cancelSessionCallable, null);
                    cancelIngestService.setOnSucceeded((WorkerStateEvent taskEvent) -> {
                        updateProgressMessage("Task cancelled. \n", true);
                        setJobState(ClientBatchJobState.CANCELLED);
                    });
                    cancelIngestService.setOnFailed((WorkerStateEvent taskEvent) -> {
                        persistAndDisplayError("Collection Task Cancel failed.");
                        updateProgressMessage("Session cancellation failed. Service returned false \n", true);
                    });
                    cancelIngestService.exec(true, getWindow());
                } else {
                    // not on the FX thread: cancel synchronously
                    try {
                        cancelSessionCallable.call();
                        updateProgressMessage("Task cancelled. \n", true);
                        setJobState(ClientBatchJobState.CANCELLED);
                    } catch (Throwable t) {
                        persistAndDisplayError("Collection Task Cancel failed.");
                        updateProgressMessage("Session cancellation failed. Service returned false \n", true);
                    }
                }
            }
        }
        // True is returned in every path, including repeated calls and failed server cancels.
        return true;
    }

    @Override
    public void viewUnloadCleanup() {
        // Unloading the view stops only the listener. Any background task and the server-side
        // collection are left as they are.
        if (Objects.nonNull(remoteSessionListenerTask)) {
            remoteSessionListenerTask.cancelTask();
        }

    }

    // false is a problem
    private boolean preInitialize() {
        // Only memory images need a step before insertion. A failed profile and offset detection
        // makes call() return false before any server record is created.
        if (data().getSessionSource() == SessionIngestType.MEMORY_IMAGE) {
            return autodetectKdbgProfileAndOffset();
        }
        return true;
    }

    @Override
    protected void processMemoryJson(InputStream inStr) throws Exception {
        // take the piped data and put it to the server
        streamToServer(null, inStr);
    }

}
