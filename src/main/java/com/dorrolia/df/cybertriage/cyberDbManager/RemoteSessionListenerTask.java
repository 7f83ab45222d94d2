/*
 * Couples a blocking run loop with event bus handlers through one CountDownLatch: handlers and the
 * loop call finish or cancel, which open the latch, and run then wakes from its timed await and
 * unregisters. State checks compare the cached ingest state with the one read at construction.
 * Progress text goes to the creating task, and for automatic remote collections the wizard is
 * told, on the JavaFX thread, to open the summary. The flags are atomic because run and the
 * handlers execute on different threads.
 */
package com.dorrolia.df.cybertriage.cyberDbManager;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CancellableTask;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.CollectionUpdatedEvent;
import com.dorrolia.df.cybertriage.core.event.psa.NewRemoteCollectionEvent;
import com.dorrolia.df.cybertriage.core.event.session.CancelIngestEvent;
import com.dorrolia.df.cybertriage.core.event.session.SessionProcessingComplete;
import com.dorrolia.df.cybertriage.process.PsExecLaunchTask;
import com.dorrolia.df.cybertriage.server.JSONIngestService;
import com.dorrolia.df.cybertriage.ui.models.SessionWizardData;
import com.dorrolia.df.cybertriage.ui.views.home.CreateSessionTask;
import com.dorrolia.df.cybertriage.ui.views.home.WizardContainer;
import com.google.common.eventbus.Subscribe;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Waits on the thread that runs it until a collection tool has delivered the data of one
 * collection. With an ingest service (stand-alone mode) it first accepts the tool's connection on
 * the ingest port; without one (client mode) the tool connects to the server and this only follows
 * the collection's events.
 *
 * The wait ends when the collection has been processed (SessionProcessingComplete, or its state
 * turning COMPLETED), when its data has been spooled to disk for later processing, when it ends in
 * ERROR or CANCELED, when launching the tool failed, or on cancel. The creator registers the
 * instance with the event buses; it unregisters itself when the wait ends. run() may be called more
 * than once, e.g. from an executor and from the creating task; every call waits for the same end,
 * and only the first accepts the connection.
 */
public class RemoteSessionListenerTask implements Runnable, CancellableTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteSessionListenerTask.class);

    /**
     * The collection state is checked at least this often, in case an event was missed.
     */
    private static final long STATE_CHECK_INTERVAL_MS = 1000;

    private final RuntimeMode mode;
    /**
     * Null in client mode; every use is guarded by a null check, and shutdown may be called on it
     * several times, by finish, cancel and release.
     */
    private final JSONIngestService ingestService;
    private final Long collectionId;
    private final WizardContainer<?> wizardContainer;
    private final CreateSessionTask createSessionTask;
    /**
     * The baseline for checkCollectionState, or null when the lookup failed; a collection that was
     * already in, say, ERROR when the task was made does not end the wait until its state changes.
     */
    private final SessionState initialState;

    /**
     * Count 1 until the wait ends; finish and cancel both bring it to 0, and run awaits it with a
     * timeout so that a count-down wakes the loop at once.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    /**
     * Set only by cancel, so a wait ended by finish reports isCancelled as false; it also makes
     * the shutdown and the PsExec cancellation happen once.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final AtomicBoolean listening = new AtomicBoolean(false);
    /**
     * Keeps a repeated NewRemoteCollectionEvent from posting the connection messages or opening
     * the collection a second time.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    private final AtomicBoolean unregistered = new AtomicBoolean(false);
    /**
     * Volatile because registration and cancel can run on different threads.
     */
    private volatile PsExecLaunchTask psExecTask;

    /**
     * @param ingestService     the service to accept the tool's connection with, or null when the
     *                          tool connects elsewhere
     * @param wizardContainer   used to open the collection once its data arrives; may be null
     * @param createSessionTask the task that shows the progress and whose cancellation ends the
     *                          wait; may be null
     */
    public RemoteSessionListenerTask(RuntimeMode mode, JSONIngestService ingestService, Long collectionId,
            WizardContainer<?> wizardContainer, CreateSessionTask createSessionTask) {
        this.mode = mode;
        this.ingestService = ingestService;
        this.collectionId = collectionId;
        this.wizardContainer = wizardContainer;
        this.createSessionTask = createSessionTask;
        // Read before any event can arrive so there is a baseline; a failed lookup leaves null,
        // and then any state found later counts as a change.
        this.initialState = getCollection().map(Collection::getIngestState).orElse(null);
    }

    @Override
    public void run() {
        LOGGER.info("Waiting for the collection tool data of collection {} ({} mode)", collectionId, mode);
        try {
            // compareAndSet is evaluated before isFinished, so a run that starts after the wait
            // has ended still marks listening but accepts nothing.
            if (Objects.nonNull(ingestService) && listening.compareAndSet(false, true) && !isFinished()) {
                LOGGER.info("Listening for the collection tool on port {}", ingestService.getServerPortNumber());
                // On demand mode: returns once a connection has been accepted and handed to a
                // request handler, or when the service is shut down.
                ingestService.call();
            }
            // Each pass checks the creating task, then the collection state, then sleeps up to one
            // interval or until the latch opens, so a missed event delays the end by about one
            // interval.
            while (!isFinished()) {
                if (Objects.nonNull(createSessionTask) && createSessionTask.isCancelled()) {
                    cancel();
                    break;
                }
                checkCollectionState();
                finished.await(STATE_CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException ex) {
            LOGGER.info("Listener of collection {} interrupted", collectionId);
            // Cancelling ends the wait for every other run call too, and restoring the interrupt
            // flag lets the thread's owner see the interruption.
            cancel();
            Thread.currentThread().interrupt();
        } finally {
            // Only a run that sees the wait over releases; when several run calls end together,
            // release's own flag keeps the unregistering to one.
            if (isFinished()) {
                release();
            }
        }
    }

    /**
     * PsExec launches register themselves in stand-alone mode, so that cancelling the wait also
     * cancels the launch.
     */
    public void registerCurrentPsExecTask(PsExecLaunchTask task) {
        // A later registration replaces an earlier one; only the task held when cancel first runs
        // is cancelled.
        this.psExecTask = task;
    }

    /**
     * Ends the wait: no further connection is accepted and a registered PsExec launch is
     * cancelled.
     */
    public void cancel() {
        // Only the first call shuts the service and cancels the launch, but every call counts the
        // latch down, which has no effect once it is at 0.
        if (cancelled.compareAndSet(false, true)) {
            LOGGER.info("Cancelling the wait for collection {}", collectionId);
            if (Objects.nonNull(ingestService)) {
                ingestService.shutdown();
            }
            PsExecLaunchTask launch = psExecTask;
            if (Objects.nonNull(launch)) {
                launch.cancelTask();
            }
        }
        finished.countDown();
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    @Override
    public void cancelTask() {
        cancel();
    }

    @Subscribe
    public void handle(NewRemoteCollectionEvent event) {
        // Events for other collections arrive on the same buses, so each handler compares ids
        // first; collectionId must not be null, or this equals call throws.
        if (!collectionId.equals(event.getCollectionId())) {
            return;
        }
        // Checked before the connected flag, so a launch error ends the wait even after a
        // connection was reported.
        if (event.isError()) {
            progress("Collection tool could not be started.");
            finish("launch of the collection tool failed");
            return;
        }
        // Only the first non-error event posts progress; without real-time processing nothing is
        // opened, and the wait later ends when the state reaches STREAM_TO_DISK_COMPLETE.
        if (connected.compareAndSet(false, true)) {
            progress("Connection received from the collection tool.");
            if (event.isRealtimeProcessing()) {
                progress("Processing collection data...");
                showCollection();
            } else {
                progress("Saving collection data for later processing...");
            }
        }
    }

    @Subscribe
    public void handle(SessionProcessingComplete event) {
        if (collectionId.equals(event.getCollectionId())) {
            progress("Collection processing complete.");
            finish("processing complete");
        }
    }

    @Subscribe
    public void handle(CollectionUpdatedEvent event) {
        // Does not finish directly; it re-reads the cached state, so the same rules as the poll
        // apply.
        if (collectionId.equals(event.getCollectionId())) {
            checkCollectionState();
        }
    }

    @Subscribe
    public void handle(CancelIngestEvent event) {
        if (collectionId.equals(event.getCollectionId())) {
            cancel();
        }
    }

    private boolean isFinished() {
        return finished.getCount() == 0;
    }

    private void checkCollectionState() {
        Optional<SessionState> state = getCollection().map(Collection::getIngestState);
        // Only a state different from the baseline counts: with an ERROR baseline, ERROR again
        // keeps waiting, while a null baseline lets any final state end the wait.
        if (state.isEmpty() || state.get() == initialState) {
            return;
        }
        switch (state.get()) {
            case COMPLETED:
                progress("Collection processing complete.");
                finish("collection completed");
                break;
            case STREAM_TO_DISK_COMPLETE:
                progress("Collection data saved. It will be processed when resources are available.");
                finish("collection data saved to disk");
                break;
            case ERROR:
                progress("Collection ended with an error.");
                finish("collection in error");
                break;
            // A cancelled collection ends the wait without a progress message and without setting
            // the cancelled flag.
            case CANCELED:
                finish("collection cancelled");
                break;
            default:
        }
    }

    private void finish(String reason) {
        // Unlike cancel, finish leaves the cancelled flag unset and does not touch a PsExec
        // launch; it only opens the latch and shuts the service.
        if (!isFinished()) {
            LOGGER.info("Stopped waiting for collection {}: {}", collectionId, reason);
            finished.countDown();
            if (Objects.nonNull(ingestService)) {
                ingestService.shutdown();
            }
        }
    }

    /**
     * Unregisters from the event buses and frees the ingest service, once.
     */
    private void release() {
        if (unregistered.compareAndSet(false, true)) {
            // Leaves both the synchronous and the asynchronous bus, so later events for the
            // collection no longer reach this instance.
            GlobalEventManager.get().unregisterEventSubscriber(this);
            GlobalEventManager.getAsync().unregisterEventSubscriber(this);
            if (Objects.nonNull(ingestService)) {
                // A request handler already running finishes its work.
                ingestService.shutdown();
            }
        }
    }

    /**
     * Opens the collection in the wizard for automatic live collections; for the other sources
     * the launch screen does so itself when the data arrives.
     */
    private void showCollection() {
        if (Objects.isNull(wizardContainer)) {
            return;
        }
        Optional<Collection> collection = getCollection();
        if (collection.isEmpty() || collection.get().getIngestType() != SessionIngestType.REMOTE_AGENT_AUTO) {
            return;
        }
        Object data = wizardContainer.getWizardData();
        // The lock is acquired unless the wizard was opened from the incident dashboard; wizard
        // data of any other type, or null, counts as not coming from the dashboard.
        boolean acquireLock = !(data instanceof SessionWizardData) || !((SessionWizardData) data).isFromIncidentDashboard();
        // Handlers run on event bus threads, and JavaFX scene changes must happen on the FX
        // application thread, hence runLater.
        Platform.runLater(() -> wizardContainer.showSessionSummary(collectionId, acquireLock));
    }

    private void progress(String message) {
        if (Objects.nonNull(createSessionTask)) {
            createSessionTask.updateProgressMessage(message, true);
        }
    }

    private Optional<Collection> getCollection() {
        try {
            // Lookup failures are logged and treated as not found, so a cache problem leaves the
            // wait polling instead of ending run with an exception.
            return CachedCollections.get().getCollection(collectionId);
        } catch (RuntimeException ex) {
            LOGGER.warn("Unable to look up collection {}", collectionId, ex);
            return Optional.empty();
        }
    }
}
