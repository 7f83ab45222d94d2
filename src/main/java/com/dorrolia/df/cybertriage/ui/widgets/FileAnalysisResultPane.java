/*
 * Shows a file's bad-list and YARA analysis results in a table, driven through the WidgetLifecycle
 * methods. setSupplier provides the file, shouldRepaint and reset expose a repaint flag, and
 * initPaintService builds the service that fills the table. Each run empties the backing list and
 * swaps the table's placeholder for a spinner. If the supplier yields a file, the run then fills
 * the list with its matching results and scrolls to the top. The placeholder saved before the
 * spinner is put back when the run succeeds, fails or is cancelled.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult.CTAnalysisResultType;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.utils.FXUtils;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileAnalysisResultPane extends VBox implements InterComponentEventSubscriber, WidgetLifecycle<CTFile> {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileAnalysisResultPane.class.getName());
    // Whether the pane needs to be repainted
    private AtomicBoolean repaint = new AtomicBoolean(true);
    /**
     * Must be set before a paint run executes, since call() invokes it without a null check.
     */
    private Supplier<Optional<CTFile>> fileSupplier;

    /**
     * Paint runs write only to masterData; the table shows it through sortedData, a SortedList
     * view over it, so every change to masterData reaches the table.
     */
    private ObservableList<CTAnalysisResult> masterData = FXCollections.observableArrayList();
    private SortedList<CTAnalysisResult> sortedData = new SortedList<>(masterData);

    @FXML
    private TableView<CTAnalysisResult> analysisResults;
    @FXML
    private TableColumn<CTAnalysisResult, String> analysisConclusionColumn;
    @FXML
    private TableColumn<CTAnalysisResult, String> analysisConfidenceColumn;
    @FXML
    private TableColumn<CTAnalysisResult, String> analysisDescrColumn;
    @FXML
    private TableColumn<CTAnalysisResult, String> source;

    // Service that repopulates the table with the file's analysis results
    private volatile Service<Void> paintService;

    @FXML
    void initialize() {
        assert analysisResults != null : "fx:id=\"analysisResults\" was not injected: check your FXML file 'FileAnalysisResultPane.fxml'.";
        assert analysisConclusionColumn != null : "fx:id=\"analysisConclusionColumn\" was not injected: check your FXML file 'FileAnalysisResultPane.fxml'.";
        assert analysisConfidenceColumn != null : "fx:id=\"analysisConfidenceColumn\" was not injected: check your FXML file 'FileAnalysisResultPane.fxml'.";
        assert analysisDescrColumn != null : "fx:id=\"analysisDescrColumn\" was not injected: check your FXML file 'FileAnalysisResultPane.fxml'.";
        assert source != null : "fx:id=\"source\" was not injected: check your FXML file 'FileAnalysisResultPane.fxml'.";

        // Conclusion shows the score's significance and confidence shows its priority, each as its
        // toString text.
        analysisConclusionColumn.setCellValueFactory((CellDataFeatures<CTAnalysisResult, String> param)
                -> new SimpleStringProperty(param.getValue().getScore().getSignificance().toString()));
        analysisConfidenceColumn.setCellValueFactory((CellDataFeatures<CTAnalysisResult, String> param)
                -> new SimpleStringProperty(param.getValue().getScore().getPriority().toString()));
        analysisDescrColumn.setCellValueFactory((CellDataFeatures<CTAnalysisResult, String> param)
                -> new SimpleStringProperty(param.getValue().getDescription()));

        analysisResults.setItems(sortedData);
    }

    /**
     * Standard load procedure
     */
    public FileAnalysisResultPane() {
        // Loading with this pane as root and controller runs initialize after injection; an
        // IOException is logged and the pane is still constructed.
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("FileAnalysisResultPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("FileAnalysisResultPane fxml load failed.", exception);
        }
    }

    @Override
    public void reset() {
        // Only raises the flag; no shown data is cleared until the next paint run.
        repaint.set(true);
    }

    @Override
    public AtomicBoolean shouldRepaint() {
        // Returns the flag object itself, so a holder sees later reset calls and can change the
        // value directly.
        return repaint;
    }

    @Override
    public Service<Void> getPaintService() {
        // Null until initPaintService is first called; afterwards it is the most recently built
        // service.
        return this.paintService;
    }

    @Override
    public Service<Void> initPaintService() {
        // Each call stores a new, not yet started service in place of the old one, without
        // cancelling the old one.
        paintService = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    // Placeholder that was in place before this run's spinner; it is written in
                    // the FX-thread action and read by the completion handlers.
                    Node oldPh;

                    @Override
                    protected Void call() throws Exception {
                        FXUtils.executeOnFxThread(() -> {
                            masterData.clear();

                            // The placeholder is restored by succeeded(), failed() and cancelled().
                            oldPh = analysisResults.getPlaceholder();
                            // An empty table shows its placeholder, so the spinner is visible
                            // while the list stays empty during loading.
                            ProgressIndicator pi = new ProgressIndicator();
                            pi.setMaxSize(50.0, 50.0);
                            analysisResults.setPlaceholder(new StackPane(pi));
                        });

                        // A run cancelled at this point posts nothing more, and cancelled()
                        // restores the placeholder.
                        if (isCancelled()) {
                            return null;
                        }

                        if (fileSupplier.get().isPresent()) {
                            CTFile file = fileSupplier.get().get();
                            FXUtils.executeOnFxThread(() -> {
                                // Only BADLIST_HIT, BADLIST_PARTIAL_HIT and YARA_HIT results are
                                // kept; a file with one bad-list hit, one YARA hit and one result
                                // of another type shows two rows.
                                masterData.setAll(file.getAnalysisResults().stream()
                                        .filter(cat -> cat.getType().equals(CTAnalysisResultType.BADLIST_HIT)
                                        || cat.getType().equals(CTAnalysisResultType.BADLIST_PARTIAL_HIT)
                                        || cat.getType().equals(CTAnalysisResultType.YARA_HIT))
                                        .collect(Collectors.toList()));
                                // Returns the view to the first row, since the table may still be
                                // scrolled from the previous file.
                                analysisResults.scrollTo(0);
                            });
                        }

                        return null;
                    }

                    @Override
                    protected void succeeded() {
                        FXUtils.executeOnFxThread(() -> {
                            // With the list filled, the restored placeholder shows only when the
                            // file had no matching results.
                            analysisResults.setPlaceholder(oldPh);
                        });
                    }

                    @Override
                    protected void cancelled() {
                        // Queued behind a spinner set-up that call() may have posted and not yet run.
                        Platform.runLater(() -> {
                            // A null oldPh, as when no set-up ran before this action, leaves the
                            // current placeholder untouched.
                            if (oldPh != null) {
                                analysisResults.setPlaceholder(oldPh);
                            }
                        });
                    }

                    @Override
                    protected void failed() {
                        FXUtils.executeOnFxThread(() -> {
                            // Restores the placeholder before logging, so a failed run does not
                            // leave the spinner showing.
                            analysisResults.setPlaceholder(oldPh);
                        });
                        LOGGER.error("Error painting the mal scan result table ", getException());
                    }
                };
            }
        };
        return paintService;
    }

    @Override
    public void setSupplier(Supplier<Optional<CTFile>> supplier) {
        // Only stores the supplier; it is first called when a paint run executes.
        this.fileSupplier = supplier;
    }
}
