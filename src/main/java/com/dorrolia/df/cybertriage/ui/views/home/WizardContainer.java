/*
 * Runs a slide-animated, multi-page wizard inside a JavaFX StackPane and opens the host and
 * incident dashboards from it. Subclasses call registerWizardContent to load each page from FXML
 * and key its controller by name; advance then looks pages up by name, unloads the outgoing page,
 * initialises the incoming one and slides both across. The data object set through setWizardData
 * is shared by every page of one container. showSessionSummary and showIncidentSummary first
 * refuse incidents that are being upgraded, optionally open the incident on the server in a
 * background service, then hide this window and show the review window or the incident window.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import com.dorrolia.df.cybertriage.AllHostsShower;
import com.dorrolia.df.cybertriage.Branding;
import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.IncidentShower;
import com.dorrolia.df.cybertriage.OpenCyberTriageAction;
import com.dorrolia.df.cybertriage.SessionShower;
import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.exception.CTBaseException;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.ui.views.SessionReview;
import com.dorrolia.df.cybertriage.utils.CTHostIDGenerationUtil;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.dorrolia.df.cybertriage.utils.PerformActionService;
import com.dorrolia.fx.utils.FXUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface WizardContainer<T> extends SessionShower, IncidentShower, AllHostsShower {
    
    /**
     * Picks the slide direction: FORWARD brings the new page in from the right, BACKWARD from the
     * left.
     */
    enum TxDirection {
        FORWARD, BACKWARD;        
    }
    
    /**
     * Returns whether toView was found and shown; an unknown name changes nothing and returns
     * false.
     */
    boolean advance(final String fromView, final String toView, TxDirection direction);
    
    void setWizardData(T wizardData);
    
    T getWizardData();

    Node getContainerNode();
    
    /**
     * Holds the name-to-page registry, the injected StackPane and one reused incident window;
     * subclasses must register pages after the FXML injection of stackPaneContainer, because a
     * default view is added to that pane at once.
     */
    static abstract class AbstractWizardContainer<T> implements WizardContainer<T> {
        private static final Logger LOGGER = LoggerFactory.getLogger(WizardContainer.AbstractWizardContainer.class);
                
        /**
         * Keyed by each page's getName(); registering a second page with the same name replaces
         * the first.
         */
        private final Map<String, WizardContent> wizardContentMap = new HashMap<>();
        
        /**
         * Stays null until a page is registered with isDefaultView true, and reset() needs it set.
         */
        private WizardContent defaultView;
        
        @FXML private StackPane stackPaneContainer;
        
        private T data;

        /**
         * One dashboard per container, reused every time an incident is opened from here.
         */
        final IncidentDashboard incidentDashboard = new IncidentDashboard();
        /**
         * Empty until the first openIncidentDashboard call, after which that one Stage is shown
         * again rather than built anew.
         */
        private Optional<Stage> incidentStage = Optional.empty();
        
        public Map<String, WizardContent> getWizardContentMap() {
            return wizardContentMap;
        }
        
        StackPane getContainerPane() {
            return stackPaneContainer;
        }
        
        @Override
        final public Node getContainerNode() {
            return getContainerPane();
        }
        
        @Override
        public T getWizardData() {
            return data;
        }
        
        @Override
        public void setWizardData(T data) {
            this.data = data;
        }
        
        /**
         * This should be called by all implemented handlers to register content.
         */
        final void registerWizardContent(final String fxmlSrcFile, boolean isDefaultView) {
            try {
                // The FXML path is resolved against the concrete subclass, so relative paths are
                // relative to its package; the controller named in the FXML must implement
                // WizardContent or the cast below throws ClassCastException.
                final FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource(fxmlSrcFile));
                final Parent parentPane = fxmlLoader.load();
                final WizardContent wizardContent = (WizardContent) fxmlLoader.getController();
                wizardContent.setWizardContainer(this);
                this.wizardContentMap.put(wizardContent.getName(), wizardContent);
                
                if(isDefaultView) {
                    defaultView = wizardContent;
                    // Only the default view is put in the pane here; other pages stay off screen
                    // until advance adds them.
                    getContainerPane().getChildren().add(wizardContent.getRoot());
                }
            } catch (IOException ex) {
                // A page that fails to load is logged and left out of the map, so later advance
                // calls to its name return false.
                LOGGER.error("Error loading Landing page components", ex);
            }
        }
        
        /**
         * Clears out and returns to the default view.
         */
        public void reset() {
            FXUtils.executeOnFxThread(() -> {
                // immediately clear out
                stackPaneContainer.getChildren().clear();
                // An empty from-name has no page registered under it, so nothing is unloaded or
                // slid out, and the 10 ms duration makes the entry almost instant.
                this.advance("", defaultView.getName(), TxDirection.FORWARD, 10);
            });
        }
        
        public final void forwardTo(final String toSceneName) {
            FXUtils.executeOnFxThread(() -> {
                // immediately clear out
                stackPaneContainer.getChildren().clear();
                // Because the pane is cleared first, a name that is not registered leaves the pane
                // empty, since advance then returns false without adding anything.
                this.advance("", toSceneName, TxDirection.FORWARD, 10);
            });
        }

        @Override
        final public boolean advance(final String fromSceneName, final String toSceneName, TxDirection direction) {
            // Normal navigation animates over 300 ms; reset and forwardTo use the four-argument
            // form with 10 ms.
            return advance(fromSceneName, toSceneName, direction, 300);
        }
        
        public final boolean advance(final String fromSceneName, final String toSceneName, TxDirection direction, double ms) {
            LOGGER.debug("Wizard Screen Transition {} from {} to {}", direction, fromSceneName, toSceneName);
            LOGGER.debug("Wizard Data {}", getWizardData());

            // A missing or empty from-name gives null here, which skips the unload and the exit
            // animation below.
            final WizardContent fromContent = wizardContentMap.get(fromSceneName);
            final WizardContent toContent = wizardContentMap.get(toSceneName);
            if (Objects.nonNull(toContent)) {
                // For FORWARD navigations, set to preceeding scene
                if(direction == TxDirection.FORWARD) {
                    // These four page types keep a separate record of the page that led forward to
                    // them, set only on FORWARD moves, while setPreviousSceneName below is set on
                    // every move.
                    if(toContent instanceof ScanTypeSelection) {
                        ((ScanTypeSelection)toContent).setForwardPreviousSceneName(fromSceneName);
                    } else if(toContent instanceof MalwareScanSelection) {
                        ((MalwareScanSelection)toContent).setForwardPreviousSceneName(fromSceneName);
                    } else if(toContent instanceof CollectionDetails) {
                        ((CollectionDetails) toContent).setForwardPreviousSceneName(fromSceneName);
                    } else if(toContent instanceof CollectionFileDetails) {
                        ((CollectionFileDetails) toContent).setForwardPreviousSceneName(fromSceneName);
                    }
                }
                
                // Cleanup/unload previous content view
                if(Objects.nonNull(fromContent)) {
                    // The outgoing page is unloaded before the incoming page's initView runs.
                    fromContent.unloadView();
                }
                
                toContent.setPreviousSceneName(fromSceneName);
                toContent.initView();
                final Duration duration = Duration.millis(ms);
                final TranslateTransition entryTx = new TranslateTransition(duration);
                final TranslateTransition exitTx = new TranslateTransition(duration);
                // With a pane 800 wide, FORWARD slides the new page from x=800 to 0 and the old
                // one from 0 to -800; BACKWARD slides the new page from -800 to 0 and the old one
                // from 0 to 800.
                entryTx.setFromX(direction == TxDirection.FORWARD ? stackPaneContainer.getWidth() : stackPaneContainer.getWidth() * -1);
                entryTx.setToX(direction == TxDirection.FORWARD ? 0 : 0);
                entryTx.setInterpolator(Interpolator.EASE_BOTH);
                exitTx.setFromX(direction == TxDirection.FORWARD ? 0 : 0);
                exitTx.setToX(direction == TxDirection.FORWARD ? stackPaneContainer.getWidth() * -1 : stackPaneContainer.getWidth());
                exitTx.setInterpolator(Interpolator.EASE_BOTH);

                // Removing first keeps the node from being added twice and puts it last, so it is
                // drawn above the outgoing page.
                stackPaneContainer.getChildren().remove(toContent.getRoot());
                stackPaneContainer.getChildren().add(toContent.getRoot());

                final ParallelTransition toContentEntry = new ParallelTransition(toContent.getRoot(), entryTx);
                toContentEntry.setOnFinished((event) -> {
                    // Pages do work that must wait for the slide here, after the entry animation
                    // ends.
                    toContent.finishedLoadingAnimation();
                });
                toContentEntry.play();

                if (Objects.nonNull(fromContent)) {
                    final ParallelTransition fromContentExit = new ParallelTransition(fromContent.getRoot(), exitTx);
                    fromContentExit.setOnFinished((event) -> {
                        // The outgoing root leaves the pane only once its exit slide ends, so both
                        // pages are visible during the move.
                        stackPaneContainer.getChildren().remove(fromContent.getRoot());
                    });

                    fromContentExit.play();
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        public Scene getScene() {
            // Null until the container pane is attached to a scene, and the dialogs and services
            // below take their owner window from it.
            return stackPaneContainer.getScene();
        }
        
        /**
         * Check for incident upgrade.  Show an alert if in progress.
         * 
         * @param incidentId 
         */
        private boolean checkIncidentUpgrading(Long incidentId) {
            try {
                // Only a present true value blocks the open; an empty result or false lets it go
                // ahead.
                Optional<Boolean> isIncidentUpgrading = IncidentManager.getInstance().isIncidentUpgrading(incidentId);
                if(isIncidentUpgrading.isPresent() && isIncidentUpgrading.get().booleanValue()) {
                    // The alert is built on the FX thread, so this check can be called from any
                    // thread.
                    FXUtils.executeOnFxThread(() -> {
                        Alert alert = new Alert(Alert.AlertType.INFORMATION, "Unable to open incident because an upgrade is in progress. Please wait for the upgrade to complete.");
                        alert.setTitle("Cyber Triage");
                        alert.setHeaderText("Upgrading");
                        alert.initModality(Modality.APPLICATION_MODAL);
                        alert.show();
                    });
                    return true;
                }
                
            } catch (AppException ex) {
                // A failed check is logged and treated as not upgrading, so the open continues.
                LOGGER.error("error checking isIncidentUpgrading", ex);
            }
            return false;
        }

        @Override
        public void showSessionSummary(Long collectionId, boolean acquireLock) {
            
            // The collection must be in CachedCollections; an absent one makes get() throw
            // NoSuchElementException before any UI work.
            long incidentId = CachedCollections.get().getCollection(collectionId).get().getIncidentId();
            
            if(checkIncidentUpgrading(incidentId)) {
                return;
            }            
            
            // Off the FX thread the caller blocks on a count of 1 until the dashboard is shown or
            // the open fails; on the FX thread the count is 0, so await returns at once instead of
            // blocking the thread that must run the work below.
            final int latchCount = Platform.isFxApplicationThread() ? 0 : 1;
            final CountDownLatch sessionSummaryDisplayLatch = new CountDownLatch(latchCount);
            final Callable<Pair<Boolean, String>> openSessionCallable = () -> {
                // The incident is recorded in GlobalState as open before the server call, and a
                // status of 200 is the only success, giving (true, ""); any other status gives
                // (false, server message).
                GlobalState.setCurrentlyOpenIncidentId(incidentId);
                final OperationStatus opStatus = IncidentManager.getInstance().openIncident(incidentId, CTHostIDGenerationUtil.generateBearerIdForClient());
                return opStatus.getStatus() == 200 ? Pair.of(true, "") : Pair.of(false, opStatus.getMessage());
            };
            
            FXUtils.executeOnFxThread(() -> {
                if(acquireLock) {
                    final PerformActionService<Pair<Boolean, String>> acquireLockActionService = new PerformActionService<>(getScene().getWindow(), "Loading Host...", false, openSessionCallable, null);
                    acquireLockActionService.setOnSucceeded((WorkerStateEvent event) -> {
                        if(acquireLockActionService.getValue().getLeft()) {
                            showSessionDashboard(collectionId);
                            // Every outcome, whether success, a refused open or a failed worker,
                            // counts the latch down, so a blocked caller is released.
                            sessionSummaryDisplayLatch.countDown();
                        } else {
                            sessionSummaryDisplayLatch.countDown();
                            DialogUtils.showAppModalErrorDialog("Cyber Triage", "Error", "Unable to open collection dashboard.\n" + acquireLockActionService.getValue().getRight());
                        }
                    });
                    acquireLockActionService.addEventHandler(WorkerStateEvent.WORKER_STATE_FAILED, (WorkerStateEvent event) -> {
                        sessionSummaryDisplayLatch.countDown();
                    });
                    acquireLockActionService.exec(true, getScene().getWindow());        
                } else {
                    // Without acquireLock the dashboard is shown directly and no server call is
                    // made.
                    showSessionDashboard(collectionId);
                    sessionSummaryDisplayLatch.countDown();
                }
            });
            
            try {
                sessionSummaryDisplayLatch.await();
            } catch (InterruptedException ex) {
                LOGGER.error("Session Summary display latch interrupted.", ex);
            }
        }

        private void showSessionDashboard(Long collectionId) {
            stackPaneContainer.setCursor(Cursor.WAIT);
            SessionReview sessionReview = SessionReview.getInstance();
            Optional<Collection> session = CachedCollections.get().getCollection(collectionId);
            
            // When the review window closes, the user returns to the incident summary without
            // taking the lock again if the incident is still cached, and otherwise to the start
            // window.
            sessionReview.setOnHiddenAction(() -> {
                if(session.isPresent() && CachedIncidents.get().getIncident(session.get().getIncidentId()).isPresent()) {
                    showIncidentSummary(CachedIncidents.get().getIncident(session.get().getIncidentId()).get(), false);
                } else {
                    OpenCyberTriageAction.open();
                }
            });
            try {
                sessionReview.loadSession(collectionId);
                sessionReview.show();
                // This window is hidden only after the review window has loaded and shown; a load
                // failure leaves it visible and shows the error instead.
                getScene().getWindow().hide();
            } catch (CTBaseException ex) {
                String message = ex.getMessage();
                if(StringUtils.isBlank(message)) {
                    // A blank exception message is replaced so the dialog never shows empty text.
                    message = "Error occurred loading host";
                }
                DialogUtils.showAppModalErrorDialog("Cyber Triage","Error loading host", message);
            } finally {
                // The wait cursor is cleared on both the success and the error path.
                stackPaneContainer.setCursor(null);
            }
        }
        
        @Override
        public void showIncidentSummary(Incident incident, boolean acquireLock) {
            final Long incidentId = incident.getIncidentId();
            if(checkIncidentUpgrading(incidentId)) {
                return;
            }
            // Same open-and-lock call as in showSessionSummary, but nothing waits here, so the
            // caller returns while the service may still run.
            final Callable<Pair<Boolean, String>> openIncidentCallable = () -> {
                GlobalState.setCurrentlyOpenIncidentId(incidentId);
                final OperationStatus opStatus = IncidentManager.getInstance().openIncident(incidentId, CTHostIDGenerationUtil.generateBearerIdForClient());
                return opStatus.getStatus() == 200 ? Pair.of(true, "") : Pair.of(false, opStatus.getMessage());
            };
            
            if(acquireLock) {
                final PerformActionService<Pair<Boolean, String>> acquireLockActionService = new PerformActionService<>(getScene().getWindow(), "Loading Incident...", false, openIncidentCallable, null);
                acquireLockActionService.setOnSucceeded((WorkerStateEvent event) -> {
                    if(acquireLockActionService.getValue().getLeft()) {
                        openIncidentDashboard(incident);
                    } else {
                        DialogUtils.showAppModalErrorDialog("Cyber Triage", "Error", "Unable to open Incident Dashboard.\n" + acquireLockActionService.getValue().getRight());
                    }
                });
                acquireLockActionService.exec(true, getScene().getWindow());        
            } else {
                openIncidentDashboard(incident);
            }
        }

        private void openIncidentDashboard(Incident incident) {
            if(!incidentStage.isPresent()) {
                stackPaneContainer.setCursor(Cursor.WAIT);
                // The stage, scene and hide handler are built only on this first open; later opens
                // reuse them through incidentStage.
                incidentDashboard.setOwner(this);
                Stage stage = new Stage();
                stage.setScene(new Scene(incidentDashboard));
                stage.getIcons().setAll(Branding.getLogos());
                stage.setTitle("Cyber Triage | Incident Summary");
                stage.setMaximized(false);
                stage.show();
                incidentDashboard.showDashboard(incident);            
                stage.toFront();
                // Runs in a background service after the window is hidden, clearing the incident
                // from GlobalState before asking the server to close it, and reports success only
                // for status 200.
                Callable<Boolean> closeIncidentCallable = () -> {
                    if(Objects.nonNull(incidentDashboard.getIncident())) {
                        GlobalState.closeIncidentForId(incidentDashboard.getIncident().getIncidentId());
                    }
                    return IncidentManager.getInstance().closeIncident(incidentDashboard.getIncident().getIncidentId(), 
                            CTHostIDGenerationUtil.generateBearerIdForClient()).getStatus() == 200;
                };
                stage.setOnHidden((event) -> {
                    // The server lock is released only when the dashboard reports that the
                    // incident should be closed; teardown runs either way.
                    if(incidentDashboard.closeIncident()) {
                        final PerformActionService<Boolean> releaselockActionService = new PerformActionService<>(getScene().getWindow(), "Closing Incident...", false, closeIncidentCallable, null);
                        releaselockActionService.exec(true, getScene().getWindow());
                    }
                    incidentDashboard.teardown();
                    // Both flags reopen the start window on this incident to create a new session,
                    // clearing the flag first so a later close does not repeat it; the welcome
                    // flag alone reopens the plain start window; neither reopens nothing.
                    if(incidentDashboard.showWelcomeScreen() && incidentDashboard.showNewSessionScreen()) {
                        incidentDashboard.setCreateNewSession(false);
                        OpenCyberTriageAction.open(incidentDashboard.getIncident());
                    } else if(incidentDashboard.showWelcomeScreen()) {
                        OpenCyberTriageAction.open();
                    }
                });
                getScene().getWindow().hide();
                stackPaneContainer.setCursor(null);

                // Saved only after the stage is shown and wired, so the else branch below reuses
                // this window with its handler already attached.
                this.incidentStage = Optional.of(stage);
            } else {
                incidentDashboard.showDashboard(incident);
                incidentStage.get().show();
                getScene().getWindow().hide();
                stackPaneContainer.setCursor(null);
            }
        }
        
        void invokeCloseHandlers(ActionEvent event) {
            // Passes the window-close event to every registered page, in HashMap order, which is
            // not fixed.
            wizardContentMap.values().forEach((w) -> {
                w.handleWindowClose(event);
            });
        }

        void unloadAllviews() {
            // Unloads every registered page, including ones that were never shown.
            wizardContentMap.values().forEach((w) -> {
                w.unloadView();
            });
        }
        
        @Override
        public void showAllHosts() {
            // Works only if a page is registered under the name "All Hosts"; otherwise forwardTo
            // leaves the pane empty.
            this.forwardTo("All Hosts");
        }
    }
}
