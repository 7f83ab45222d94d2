/*
 * Shows a read-only relationship graph for one threat item in a box loaded from VisualPane.fxml,
 * with the box as both FXML root and controller. Each paint runs on a JavaFX Service built by
 * initPaintService. Its task shows a progress indicator in place of the scroll pane, reads the
 * item from the supplier given to setSupplier, and gathers related items through
 * RelatedDataSupplier. Back on the FX thread, it retitles the pane and has RenderingEngine draw
 * into graphPaneRoot. The repaint flag, raised by reset and consumed by the WidgetLifecycle paint
 * method, decides whether a paint runs, and setSupplier must come before any paint service starts.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.controls.suppliers.RelatedDataSupplier;
import com.dorrolia.df.cybertriage.ui.graphview.RenderingEngine;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisualPane extends VBox implements InterComponentEventPublisher,
                                                                InterComponentEventSubscriber,
                                                                WidgetLifecycle<ThreatItem> {

    private static final Logger LOGGER = LoggerFactory.getLogger(VisualPane.class.getName());

    private EventBus eventBus;
    /**
     * Starts true so the first paint call builds the graph; paint flips it to false and reset
     * raises it again.
     */
    private AtomicBoolean repaint = new AtomicBoolean(true);

    private Supplier<Optional<ThreatItem>> threatSupplier;

    @FXML
    private Label titleText;

    @FXML
    private HBox piRoot;

    @FXML
    private ScrollPane scrollPane;

    @FXML
    private Pane graphPaneRoot;
    /**
     * Volatile because the service is replaced from whichever thread calls initPaintService and is
     * read from the FX thread while cancelling.
     */
    private volatile Service<Void> paintService;

    @FXML
    void initialize() {
        assert titleText != null : "fx:id=\"titleText\" was not injected: check your FXML file 'VisualPane.fxml'.";
        assert piRoot != null : "fx:id=\"piRoot\" was not injected: check your FXML file 'VisualPane.fxml'.";
        assert scrollPane != null : "fx:id=\"scrollPane\" was not injected: check your FXML file 'VisualPane.fxml'.";
        assert graphPaneRoot != null : "fx:id=\"graphPaneRoot\" was not injected: check your FXML file 'VisualPane.fxml'.";
        titleText.setText("Visual");
        // Takes the progress box out of the layout so it appears only while a paint task runs, and
        // removes graphPaneRoot from this box's direct children.
        getChildren().remove(graphPaneRoot);
        getChildren().remove(piRoot);
    }

    public VisualPane() {
        // A failed load is only logged, which leaves every @FXML field null and initialize
        // uncalled.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("VisualPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("VisualPane fxml load failed.", exception);
        }
    }

    @Override
    public void reset() {
        repaint.set(true);
    }

    @Override
    public AtomicBoolean shouldRepaint() {
        // Returns the shared instance rather than a copy so that paint can test and clear it
        // atomically with getAndSet.
        return repaint;
    }

    @Override
    public Service<Void> getPaintService() {
        return this.paintService;
    }

    @Override
    public Service<Void> initPaintService() {
        // Each call replaces the stored service, so getPaintService afterwards returns this new,
        // not yet started one.
        paintService = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {

                        // show the progress indicator while the graph is built
                        FXUtils.executeOnFxThread(() -> {
                            // Clears the previous graph and shows the progress indicator before
                            // the slower data lookup begins.
                            graphPaneRoot.getChildren().clear();
                            getChildren().remove(scrollPane);
                            getChildren().add(piRoot);
                        });

                        // A cancel requested during the UI swap stops the task before any related
                        // data is fetched.
                        if (isCancelled()) {
                            return null;
                        }

                        // With no item present, nothing is fetched or rendered and the task simply
                        // returns.
                        if(threatSupplier.get().isPresent()) {

                            ThreatItem threatItem = threatSupplier.get().get();

                            RelatedDataSupplier relatedDataSupplier = new RelatedDataSupplier();
                            relatedDataSupplier.setSelectedThreatItem(threatItem);
                            List<ThreatItem> relatedThreatItems = new ArrayList<>();
                            // The raw cast reads the supplier result as an optional list; when it
                            // is empty, relatedThreatItems stays an empty list and only the root
                            // item is drawn.
                            Optional<List<ThreatItem>> related = (Optional) relatedDataSupplier.getRelatedDataSupplier().get();
                            if(related.isPresent()) {
                                relatedThreatItems.addAll(related.get());
                            }

                            FXUtils.executeOnFxThread(() -> {
                                titleText.setText("Visual for " + threatItem.getItemName());
                                getChildren().remove(piRoot);
                                getChildren().add(scrollPane);
                                // Scrolls back to the left edge so a new graph is not shown at the
                                // previous horizontal offset.
                                scrollPane.setHvalue(0.0);
                                RenderingEngine engine = new RenderingEngine();
                                // The selected item becomes the graph root with its related items
                                // as the first level; the event bus lets graph events reach this
                                // pane's subscribers, and read-only mode is forced.
                                engine.setRootThreatItem(threatItem)
                                    .setEventBus(getEventBus())
                                    .setFirstlevelRelations(relatedThreatItems)
                                    .setReadOnly(true)
                                    .renderGraphView(graphPaneRoot);
                            });
                        }

                        return null;
                    }

                    @Override
                    protected void failed() {
                        // A failure is only logged, so whatever the task had already placed on
                        // screen stays as it is.
                        LOGGER.error("Error painting the visual pane ", getException());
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
    }

    @Override
    public EventBus getEventBus() {
        return this.eventBus;
    }
}
