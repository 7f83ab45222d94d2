/*
 * A VBox widget, loaded from FXML, that draws a whole list of processes as an expandable tree and
 * can export it as an image. The paint task shows the placeholder piRoot and disables export. When
 * the supplier yields a list, it builds a ProcessTreeRenderingEngine, renders into graphPaneRoot,
 * then shows the scroll pane and enables export. The engine stays in a field so later
 * GraphItemExpandEvents from this graph re-render it with another expanded process. A graph
 * selection is re-posted as ItemSelected, and a finished layout centres the horizontal scroll; the
 * Collection from setCollection is read only by the export action.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.reports.ProcessTreeSnapshotGenerator;
import com.dorrolia.df.cybertriage.reports.ReportGenerator;
import com.dorrolia.df.cybertriage.ui.actions.GenerateReportAction;
import com.dorrolia.df.cybertriage.ui.controls.ZoomableScrollPane;
import com.dorrolia.df.cybertriage.ui.graphview.ProcessTreeRenderingEngine;
import com.dorrolia.fx.event.GraphItemExpandEvent;
import com.dorrolia.fx.event.GraphItemSelected;
import com.dorrolia.fx.event.GraphLayoutCompleted;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.event.ItemSelected;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessVisualTree extends VBox implements InterComponentEventPublisher, InterComponentEventSubscriber,
        WidgetLifecycle<List<CTProcessInstance>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessVisualTree.class.getName());

    private EventBus eventBus;
    private AtomicBoolean repaint = new AtomicBoolean(true);
    /**
     * May stay null; the paint task checks for that before calling it.
     */
    private Supplier<Optional<List<CTProcessInstance>>> supplier;
    /**
     * Read only when the export button is clicked.
     */
    private Collection collection;

    private ZoomableScrollPane zoomableScrollPane;
    /**
     * The canvas the engine draws into, the node the export snapshot is taken of, and the source
     * checked by isPublishedBy to ignore graph events from other panes.
     */
    private Pane graphPaneRoot;

    @FXML
    private HBox piRoot;
    @FXML
    private VBox treeVBox;
    @FXML
    private Button exportImageButton;

    @FXML
    void initialize() {
        assert piRoot != null : "fx:id=\"piRoot\" was not injected: check your FXML file 'ProcessVisualTree.fxml'.";
        assert treeVBox != null : "fx:id=\"treeVBox\" was not injected: check your FXML file 'ProcessVisualTree.fxml'.";
        assert exportImageButton != null : "fx:id=\"exportImageButton\" was not injected: check your FXML file 'ProcessVisualTree.fxml'.";

    }

    /**
     * Makes this object both FXML root and controller, so the fx:id fields are filled before
     * init() uses exportImageButton.
     */
    public ProcessVisualTree() {
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ProcessVisualTree.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("ProcessVisualTree fxml load failed.", exception);
        }
        init();
    }

    private void init() {
        // Export starts disabled and is only enabled by a paint that actually rendered a tree.
        exportImageButton.setDisable(true);
        exportImageButton.setOnAction(e -> {
            // Built at click time, so the snapshot uses the current graphPaneRoot drawing and the
            // current collection.
            ReportGenerator processTreeGenerator = new ProcessTreeSnapshotGenerator(collection, graphPaneRoot, true);

            GenerateReportAction generateReportButton = new GenerateReportAction(processTreeGenerator, -1L, getScene().getWindow());
            generateReportButton.handle(e);

        });

        graphPaneRoot = new Pane();
        graphPaneRoot.setStyle("-fx-background-color: transparent");
        zoomableScrollPane = new ZoomableScrollPane(graphPaneRoot);
        zoomableScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        zoomableScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        zoomableScrollPane.setStyle("-fx-background: white");
        // The scroll pane is not put into treeVBox here; the paint task and the expand handler add
        // it after rendering.
        VBox.setVgrow(zoomableScrollPane, Priority.ALWAYS);
    }

    @Subscribe
    public void handle(GraphItemSelected ic) {
        if (ic.isPublishedBy(graphPaneRoot)) {
            // Turns a graph-specific selection into the generic ItemSelected with a one-item list,
            // naming graphPaneRoot as its source.
            getEventBus().post(new ItemSelected(List.of(ic.get()), graphPaneRoot));
        }
    }
    private CTProcessInstance lastExpandedProcess = null;

    @Subscribe
    public void handle(GraphLayoutCompleted event) {
        if (event.isPublishedBy(graphPaneRoot)) {
            LOGGER.debug("Graph Layout Completed");
            FXUtils.executeOnFxThread(() -> {
                // 0.5 is halfway along the scroll pane's default 0 to 1 range, so the view opens
                // centred horizontally.
                zoomableScrollPane.setHvalue(0.5);
            });
        }

    }

    /**
     * Null until a paint finds data, then replaced by each such paint; the expand handler reuses
     * it.
     */
    private ProcessTreeRenderingEngine engine;

    @Subscribe
    public void handle(GraphItemExpandEvent event) {
        // Expand events that arrive before the first render are ignored.
        if (engine == null) {
            return;
        }
        if (event.isPublishedBy(graphPaneRoot)) {

            ThreatItem threatItem = event.get();
            if (threatItem != null && threatItem instanceof CTProcessInstance) {
                // An EXPAND event expands the clicked process; any other type expands its parent
                // instead, so collapsing child C of parent P redraws with P expanded.
                if (event.getType() == GraphItemExpandEvent.ExpandEventType.EXPAND) {
                    engine.setProcessToExpand((CTProcessInstance) threatItem);
                } else {
                    engine.setProcessToExpand(((CTProcessInstance) threatItem).getParent());
                }
            } else {
                // A null or non-process item returns the tree to the no-expanded-process state of
                // the first paint.
                engine.setProcessToExpand(null);
            }
            // While re-rendering, the graph is cleared and the placeholder is shown in place of
            // the scroll pane.
            FXUtils.executeOnFxThread(() -> {
                graphPaneRoot.getChildren().clear();
                treeVBox.getChildren().clear();
                treeVBox.getChildren().add(piRoot);

            });
            // Renders on the thread that delivered the event, between the two FX-thread updates.
            engine.renderGraphView(graphPaneRoot);
            FXUtils.executeOnFxThread(() -> {
                treeVBox.getChildren().clear();
                treeVBox.getChildren().add(zoomableScrollPane);
            });
        }
    }

    @Override
    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    @Override
    public AtomicBoolean shouldRepaint() {
        return repaint;
    }

    private volatile Service<Void> paintService;

    @Override
    public Service<?> getPaintService() {
        return paintService;
    }

    @Override
    public Service<?> initPaintService() {
        paintService = new Service<Void>() {

            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        // Cleared at the start of every paint.
                        lastExpandedProcess = null;
                        FXUtils.executeOnFxThread(() -> {
                            graphPaneRoot.getChildren().clear();
                            treeVBox.getChildren().clear();
                            treeVBox.getChildren().add(piRoot);
                            // Export stays off until this paint renders something, so a snapshot
                            // of the half-built graph is not offered.
                            exportImageButton.setDisable(true);
                            zoomableScrollPane.setHvalue(0.0);
                            zoomableScrollPane.setVvalue(0.0);
                            zoomableScrollPane.setScaleValue(1.0);

                        });
                        // A cancelled repaint stops here with the placeholder showing.
                        if (isCancelled()) {
                            return null;
                        }

                        if (Objects.nonNull(supplier) && supplier.get().isPresent()) {
                            List<CTProcessInstance> allProcesses = supplier.get().get();
                            // A fresh engine each paint, kept in the field for later expand
                            // events.
                            engine = new ProcessTreeRenderingEngine();
                            // Options are chained before renderGraphView; no process starts
                            // expanded, and showExpandCollapse(true) turns on expand and collapse
                            // in the rendered graph.
                            engine.addFakeRoot()
                                    .setEventBus(getEventBus())
                                    .setProcesses(allProcesses)
                                    .setProcessToExpand(null)
                                    .showExpandCollapse(true)
                                    .renderGraphView(graphPaneRoot);
                            // Swaps in the scroll pane and enables export only after rendering
                            // returns.
                            FXUtils.executeOnFxThread(() -> {
                                treeVBox.getChildren().clear();
                                treeVBox.getChildren().add(zoomableScrollPane);
                                exportImageButton.setDisable(false);
                            });
                        }
                        return null;
                    }

                    @Override
                    protected void failed() {
                        // Only logs the failure; the placeholder stays and export remains
                        // disabled.
                        LOGGER.error("Error painting the process visual tree ", getException()); // NOI18N
                    }
                };
            }
        };
        return paintService;
    }

    @Override
    public void reset() {
        // Only raises the flag; the current tree is rebuilt on the next paint.
        repaint.set(true);
    }

    @Override
    public void setSupplier(Supplier<Optional<List<CTProcessInstance>>> supplier) {
        this.supplier = supplier;
    }

    public void setCollection(Collection collection) {
        this.collection = collection;
    }
}
