/*
 * Shows a table of correlated instances (incident, host, time, match type, score, user comment)
 * and refreshes it through a JavaFX Service whose task pulls the rows from a caller-set supplier.
 * setSupplier must be called before the service runs, and getPaintService returns null until
 * initPaintService has built the service. Each run first shows a progress spinner on the FX thread
 * and then calls the supplier on the worker thread. It then goes back to the FX thread to restore
 * the old placeholder, replace the rows and reselect the prior selection if it is still present. A
 * shared counter makes a run do nothing while an earlier run has not yet finished its FX-thread
 * update.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.correlation.CorrelatedInstance;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.ui.cells.EventTimeFormatCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreCell;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.io.IOException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CorrelationDetailsPane extends VBox implements WidgetLifecycle<List<CorrelatedInstance>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CorrelationDetailsPane.class.getName());
    /**
     * Source of the rows, read on the worker thread in each paint task; an empty Optional makes
     * get() throw NoSuchElementException, which ends that task as failed after the placeholder is
     * restored.
     */
    private Supplier<Optional<List<CorrelatedInstance>>> threatItemSupplier;
    /**
     * Counts paint runs whose FX-thread update is still pending, with 0 meaning idle; it is raised
     * on the worker thread and lowered only inside Platform.runLater, so it stays at 1 until the
     * table has been refilled or the fetch has failed.
     */
    private final AtomicInteger updateServiceThreadCount = new AtomicInteger(0);

    @FXML
    private Label titleText;

    @FXML
    private TableView<CorrelatedInstance> relatedThreatItems;

    @FXML
    private TableColumn<CorrelatedInstance, String> incidentName;

    @FXML
    private TableColumn<CorrelatedInstance, String> hostColumn;

    @FXML
    private TableColumn<CorrelatedInstance, ZonedDateTime> timestamp;

    @FXML
    private TableColumn<CorrelatedInstance, String> matchType;

    @FXML
    private TableColumn<CorrelatedInstance, CTScore> threatscore;

    @FXML
    private TableColumn<CorrelatedInstance, String> userCommentColumn;
    /**
     * Flag exposed through shouldRepaint; reset sets it back to true.
     */
    private AtomicBoolean repaint = new AtomicBoolean(true);
    /**
     * Volatile because initPaintService writes it and getPaintService may read it from another
     * thread.
     */
    private volatile Service<Void> paintService;

    /**
     * Called by FXMLLoader after injection; the asserts only run when the JVM has assertions
     * enabled.
     */
    @FXML
    void initialize() {
        assert titleText != null : "fx:id=\"titleText\" was not injected: check your FXML file 'CorrelationDetailsPane.fxml'.";
        assert relatedThreatItems != null : "fx:id=\"relatedThreatItems\" was not injected: check your FXML file 'CorrelationDetailsPane.fxml'.";
        assert incidentName != null : "fx:id=\"incidentName\" was not injected: check your FXML file 'CorrelationDetailsPane.fxml'.";
        assert hostColumn != null : "fx:id=\"hostColumn\" was not injected: check your FXML file 'CorrelationDetailsPane.fxml'.";
        assert timestamp != null : "fx:id=\"timestamp\" was not injected: check your FXML file 'CorrelationDetailsPane.fxml'.";
        assert matchType != null : "fx:id=\"matchType\" was not injected: check your FXML file 'CorrelationDetailsPane.fxml'.";
        assert threatscore != null : "fx:id=\"threatscore\" was not injected: check your FXML file 'CorrelationDetailsPane.fxml'.";
        assert userCommentColumn != null : "fx:id=\"userCommentColumn\" was not injected: check your FXML file 'CorrelationDetailsPane.fxml'.";
        _initialize();
    }

    /**
     * Each cell value factory wraps a getter result in a new property, so a cell shows the value
     * as it was when the row was rendered.
     */
    private void _initialize() {
        incidentName.setCellValueFactory((data) -> {
            return new SimpleStringProperty(data.getValue().getIncidentName());
        });

        hostColumn.setCellValueFactory((data) -> {
            return new SimpleStringProperty(data.getValue().getHostname());
        });

        // Converts epoch milliseconds to the user's preferred zone, so 0 with a UTC preference
        // becomes 1970-01-01T00:00Z.
        timestamp.setCellValueFactory(data ->
                new SimpleObjectProperty<>(ZonedDateTime.ofInstant(Instant.ofEpochMilli(data.getValue().getTimestamp()), TimestampUtil.getUserPreferredTimezone()))
        );
        // One cell factory instance is shared by all cells of the column
        final EventTimeFormatCell<CorrelatedInstance> timeFormatCell = new EventTimeFormatCell<>();
        timestamp.setCellFactory(column -> timeFormatCell.forTable(column));

        threatscore.setCellValueFactory(cellData -> {
            return new SimpleObjectProperty<>(cellData.getValue().getScore());
        });

        final ScoreCell<CorrelatedInstance> scoreCell = new ScoreCell<>();
        threatscore.setCellFactory(column -> scoreCell.forTable(column));


        userCommentColumn.setCellValueFactory((data) -> {
            return new SimpleStringProperty(data.getValue().getUserComment());
        });

        matchType.setCellValueFactory((data) -> {
            return new SimpleStringProperty(data.getValue().getSignatureType().getDisplayLabel());
        });
    }

    public CorrelationDetailsPane() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("CorrelationDetailsPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("CorrelationDetailsPane fxml load failed.", exception);
        }

    }

    @Override
    public AtomicBoolean shouldRepaint() {
        return repaint;
    }

    @Override
    public Service<Void> getPaintService() {
        return paintService;
    }

    /**
     * Each call replaces the stored service, and every start of the service gets a fresh Task from
     * createTask.
     */
    @Override
    public Service<Void> initPaintService() {
        paintService = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {

                return new Task<Void>() {
                    @Override
                    protected void failed() {
                        // Runs on the FX thread after call() throws, logging the exception the
                        // task holds.
                        LOGGER.error("Error during fx task Execution ", getException());

                    }

                    @Override
                    protected Void call() throws Exception {


                        try {
                            LOGGER.trace("Starting..");
                            // While the counter is 1, a previous run is still fetching or its
                            // FX-thread update is still queued, so this run only logs and returns.
                            if (updateServiceThreadCount.get() < 1) {
                                updateServiceThreadCount.incrementAndGet();
                                synchronized (this) {
                                    // Saved so the original placeholder can be put back after the
                                    // spinner, on both success and failure.
                                    Node oldPlaceHolder = relatedThreatItems.getPlaceholder();
                                    ProgressIndicator pi = new ProgressIndicator();
                                    pi.setMaxSize(50, 50);
                                    // Clearing the items empties the table, which makes the
                                    // spinner placeholder visible while the supplier runs.
                                    Platform.runLater(() -> {
                                        relatedThreatItems.setPlaceholder(new StackPane(pi));
                                        relatedThreatItems.getItems().clear();
                                    });

                                    LOGGER.trace("Getting the list..");

                                    final List<CorrelatedInstance> itemsToPopulate;
                                    try {
                                        // The supplier runs on the worker thread, so a slow fetch
                                        // does not freeze the UI.
                                        itemsToPopulate = (threatItemSupplier.get().get());
                                    } catch (Exception e) {
                                        // The counter must be lowered on failure too; otherwise
                                        // every later run would be discarded.
                                        Platform.runLater(() -> {
                                            relatedThreatItems.setPlaceholder(oldPlaceHolder);
                                            updateServiceThreadCount.decrementAndGet();
                                        });
                                        throw e;
                                    }
                                    // Queued after the earlier runLater, so the FX thread always
                                    // shows the spinner and clears the table before it restores
                                    // and fills.
                                    Platform.runLater(() -> {
                                        relatedThreatItems.setPlaceholder(oldPlaceHolder);
                                        // Read before setAll so the previous selection is still
                                        // known after the items are replaced.
                                        CorrelatedInstance selectedItem = relatedThreatItems.getSelectionModel().getSelectedItem();
                                        relatedThreatItems.getItems().setAll(itemsToPopulate);

                                        // Restore the previous selection if the item is still present
                                        relatedThreatItems.getSelectionModel().clearSelection();
                                        // contains uses equals, so a freshly fetched instance that
                                        // equals the old one is reselected.
                                        if (relatedThreatItems.getItems().contains(selectedItem)) {
                                            relatedThreatItems.getSelectionModel().select(selectedItem);
                                        }

                                        updateServiceThreadCount.decrementAndGet();
                                    });
                                }
                            } else {
                                // An update is currently running.
                                LOGGER.debug("{} update in progress. Discarding additional requests.", relatedThreatItems.getId());
                            }
                        } catch (Exception ex) {
                            LOGGER.error("Error painting table ", ex);
                            // Rethrown so the task ends in the failed state and failed() runs.
                            throw  ex;
                        }
                        LOGGER.trace("Done painting.");
                        return null;
                    }
                };
            }
        };
        return paintService;
    }

    /**
     * Only marks the pane for repainting; the rows and the supplier are left as they are.
     */
    @Override
    public void reset() {
        repaint.set(true);
    }

    /**
     * The paint task reads this field on every fetch, so a new supplier takes effect on the next
     * run.
     */
    @Override
    public void setSupplier(Supplier<Optional<List<CorrelatedInstance>>> supplier) {
        this.threatItemSupplier = supplier;
    }
}
