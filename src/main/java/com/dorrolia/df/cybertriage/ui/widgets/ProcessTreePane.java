/*
 * A VBox widget, loaded from FXML, that draws the process tree around one threat item and shows
 * details for the graph node the user selects. Painting runs through a JavaFX Service. Its task
 * first shows the placeholder piRoot. If the supplier yields a CTProcessInstance, it renders every
 * process of that item's collection into graphPaneRoot and swaps piRoot for splitPane. Graph
 * events come back on the shared EventBus, filtered by graphPaneRoot: a selection refills the
 * details pane, and a finished layout scrolls to the current process. The task and the layout
 * handler call threatSupplier with no null check, so setSupplier must run before either.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.controls.ZoomableScrollPane;
import com.dorrolia.df.cybertriage.ui.graphview.ProcessTreeRenderingEngine;
import com.dorrolia.fx.event.GraphItemSelected;
import com.dorrolia.fx.event.GraphLayoutCompleted;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessTreePane extends VBox implements InterComponentEventPublisher, InterComponentEventSubscriber,
        WidgetLifecycle<ThreatItem> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessTreePane.class.getName());

    private EventBus eventBus;
    /**
     * Starts true, so the first display paints, and reset() sets it back to true; shouldRepaint
     * hands out this same object rather than a snapshot.
     */
    private AtomicBoolean repaint = new AtomicBoolean(true);

    /**
     * Queried on every paint and on every layout completion, so it should return the current
     * selection each time.
     */
    private Supplier<Optional<ThreatItem>> threatSupplier;

    @FXML
    private HBox piRoot;
    @FXML
    private VBox treeVBox;
    @FXML
    private SplitPane splitPane;
    @FXML
    private AnchorPane threatDetailsContainer;

    /**
     * Built once and kept for the widget's life; the paint task and the selection handler reset
     * and refill it rather than replacing it.
     */
    private final DetailsViewPane threatDetailPane = new DetailsViewPane(true, false);

    private ZoomableScrollPane zoomableScrollPane;
    /**
     * The canvas the rendering engine draws into; its identity is what isPublishedBy checks, so
     * graph events from other panes on the same bus are ignored.
     */
    private Pane graphPaneRoot;

    @FXML
    void initialize() {
        assert piRoot != null : "fx:id=\"piRoot\" was not injected: check your FXML file 'ProcessTreePane.fxml'.";
        assert treeVBox != null : "fx:id=\"treeVBox\" was not injected: check your FXML file 'ProcessTreePane.fxml'.";
        assert splitPane != null : "fx:id=\"splitPane\" was not injected: check your FXML file 'ProcessTreePane.fxml'.";
        assert threatDetailsContainer != null : "fx:id=\"threatDetailsContainer\" was not injected: check your FXML file 'ProcessTreePane.fxml'.";
    }

    private void init(){
        // Empties this VBox so nothing shows until the paint task adds piRoot or splitPane; the
        // FXML nodes stay reachable through their injected fields.
        getChildren().clear();

        threatDetailsContainer.getChildren().add(threatDetailPane);
        FXUtils.anchorPaneStretchToFit(threatDetailPane, 5.0);

        graphPaneRoot = new Pane();
        graphPaneRoot.setStyle("-fx-background-color: transparent");
        zoomableScrollPane = new ZoomableScrollPane(graphPaneRoot);
        zoomableScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        zoomableScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        zoomableScrollPane.setStyle("-fx-background: white");
        // Lets the scroll pane take all spare height in treeVBox.
        VBox.setVgrow(zoomableScrollPane, Priority.ALWAYS);
        treeVBox.getChildren().add(zoomableScrollPane);
    }

    /**
     * Registers this object as both the FXML root and its controller, so the FXML content becomes
     * this VBox's children and its fx:id fields are filled before init() runs.
     */
    public ProcessTreePane() {
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ProcessTreePane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("ProcessTreePane fxml load failed.", exception);
        }

        init();
    }

    @Override
    public void reset() {
        // Only raises the flag; the visible tree stays until the next paint rebuilds it.
        repaint.set(true);
    }

    @Override
    public AtomicBoolean shouldRepaint() {
        return repaint;
    }

    /**
     * Volatile, so a service created by initPaintService on one thread is seen by threads calling
     * getPaintService.
     */
    private volatile Service<Void> paintService;

    @Override
    public Service<Void> getPaintService() {
        return paintService;
    }

    @Override
    public Service<Void> initPaintService() {
        // Each call replaces the previous service with a new one, and whoever receives it is
        // expected to start it.
        paintService = new Service<Void>() {

            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        // Scene-graph changes are handed to the FX thread: the old graph is
                        // dropped, the placeholder shown, and scroll and zoom return to the
                        // top-left at scale 1.0.
                        FXUtils.executeOnFxThread(() -> {
                            graphPaneRoot.getChildren().clear();
                            getChildren().clear();
                            getChildren().add(piRoot);
                            threatDetailPane.reset();

                            zoomableScrollPane.setHvalue(0.0);
                            zoomableScrollPane.setVvalue(0.0);
                            zoomableScrollPane.setScaleValue(1.0);

                        });
                        // Checked after the reset, so a cancelled repaint leaves the placeholder
                        // showing.
                        if (isCancelled()) {
                            return null;
                        }

                        if (threatSupplier.get().isPresent()) {
                            ThreatItem threatItem = threatSupplier.get().get();
                            // Only process instances get a tree; any other threat type leaves
                            // piRoot in place.
                            if (threatItem instanceof CTProcessInstance) {
                                CTProcessInstance processInstance = (CTProcessInstance) threatItem;
                                // Loads every cached process of the item's collection so the
                                // engine can place the selected process among its relatives.
                                List<CTProcessInstance> allProcesses = CachedSessionItems.getProcesses(threatItem.getCollectionId());
                                ProcessTreeRenderingEngine engine = new ProcessTreeRenderingEngine();
                                // A new engine for each paint; the same process is both expanded
                                // and highlighted, and rendering runs on the task's thread.
                                engine.setEventBus(getEventBus()).setProcesses(allProcesses).setProcessToExpand(processInstance)
                                        .setHighlightedProcess(processInstance).renderGraphView(graphPaneRoot);
                                // The placeholder is swapped for the split pane only after
                                // rendering returns.
                                FXUtils.executeOnFxThread(() -> {
                                    getChildren().remove(piRoot);
                                    getChildren().add(splitPane);
                                });
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void failed() {
                        LOGGER.error("Error painting the process tree pane ", getException()); // NOI18N
                    }
                };
            }
        };
        return paintService;
    }

    @Override
    public void setSupplier(Supplier<Optional<ThreatItem>> supplier) {
        this.threatSupplier = supplier;
    }

    @Override
    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
        threatDetailPane.setEventBus(eventBus);
        // Subscribes the details pane to the same bus, so it receives the events this widget
        // publishes through it.
        eventBus.register(threatDetailPane);
    }

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    @Subscribe
    public void handle(GraphItemSelected ic) {
        if (ic.isPublishedBy(graphPaneRoot)) {
            threatDetailPane.reset();
            // The details lookup runs later, when the pane calls the supplier; any exception is
            // logged and becomes Optional.empty().
            threatDetailPane.setSupplier(() -> {
                try {
                    return Optional.of(ic.get().getThreatItemDetails().values());
                } catch (Exception ex) {
                    LOGGER.error("Error looking up threat item details", ex);
                }
                return Optional.empty();
            });
            threatDetailPane.paint();
        }
    }

    @Subscribe
    public void handle(GraphLayoutCompleted event) {
        if (event.isPublishedBy(graphPaneRoot)) {
            /* Scroll to the current node. */
            LOGGER.debug("Graph Layout Completed");
            if (threatSupplier.get().isPresent()) {
                ThreatItem threatItem = threatSupplier.get().get();
                if (threatItem instanceof CTProcessInstance) {
                    // The format call gets an already joined string; a record id of 42 gives the
                    // CSS id selector "#processInstance_42", and lookup finds that node in the
                    // rendered graph.
                    String id = String.format("#processInstance_" + threatItem.getRecordId());
                    FXUtils.executeOnFxThread(() -> {
                        Node node = graphPaneRoot.lookup(id);
                        // When no node carries that id, the view does not scroll.
                        if (node != null) {
                            zoomableScrollPane.scrollToShowNode(node);
                        }
                    });
                }
            }
        }

    }
}
