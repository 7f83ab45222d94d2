/*
 * Shows the version-info strings of a Windows PE file as label rows in a grid loaded from FXML.
 * Callers set a supplier for the current file and create the paint service through
 * initPaintService(). Each task run clears the grid and shows the progress indicator, then
 * downloads the file bytes by MD5 hash. It parses the PE resources and collects string table pairs
 * into a map. succeeded() writes that map into the grid on the FX thread; an empty result or a
 * failed task shows the failure message instead. reset() only raises the repaint flag that
 * shouldRepaint() exposes.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.FileDataClientFactory;
import com.dorrolia.df.cybertriage.client.FileDataClient;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.exception.FileContentLoadException;
import com.dorrolia.fx.event.InterComponentEventSubscriber;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

import org.boris.pecoff4j.PE;
import org.boris.pecoff4j.ResourceDirectory;
import org.boris.pecoff4j.ResourceEntry;
import org.boris.pecoff4j.io.PEParser;
import org.boris.pecoff4j.io.ResourceParser;
import org.boris.pecoff4j.resources.StringFileInfo;
import org.boris.pecoff4j.resources.StringTable;
import org.boris.pecoff4j.resources.VersionInfo;
import org.boris.pecoff4j.util.ResourceHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pane showing the version info strings from a PE file's resources.
 */
public class PEHeaderPane extends AnchorPane implements InterComponentEventSubscriber, WidgetLifecycle<CTFile> {

    private static final Logger LOGGER = LoggerFactory.getLogger(StringsPane.class.getName());

    /**
     * Starts true so the first display paints. reset() sets it back to true, and shouldRepaint()
     * returns this same instance so callers can test and clear it.
     */
    private AtomicBoolean repaint = new AtomicBoolean(true);

    private Supplier<Optional<CTFile>> fileSupplier;

    @FXML // fx:id="peheaderContentPane"
    private AnchorPane peheaderContentPane; // Value injected by FXMLLoader

    @FXML // fx:id="detailGrid"
    private GridPane detailGrid; // Value injected by FXMLLoader

    @FXML // fx:id="progressIndicator"
    private ProgressIndicator progressIndicator; // Value injected by FXMLLoader

    @FXML // fx:id="extractionFailureMessage"
    private Label extractionFailureMessage; // Value injected by FXMLLoader

    /**
     * volatile because initPaintService() replaces it with a new Service that getPaintService()
     * may read from another thread.
     */
    private volatile Service<Optional<Map<String, String>>> paintService;

    @FXML
    void initialize() {
        assert peheaderContentPane != null : "fx:id=\"peheaderContentPane\" was not injected: check your FXML file 'PEHeaderPane.fxml'.";
        assert detailGrid != null : "fx:id=\"detailGrid\" was not injected: check your FXML file 'PEHeaderPane.fxml'.";
        assert progressIndicator != null : "fx:id=\"progressIndicator\" was not injected: check your FXML file 'PEHeaderPane.fxml'.";
        assert extractionFailureMessage != null : "fx:id=\"extractionFailureMessage\" was not injected: check your FXML file 'PEHeaderPane.fxml'.";

        // Binding the translation to half the content pane's size keeps the indicator shifted
        // toward the middle as the pane resizes.
        progressIndicator.translateXProperty().bind(peheaderContentPane.widthProperty().divide(2.0));
        progressIndicator.translateYProperty().bind(peheaderContentPane.heightProperty().divide(2.0));
    }

    public PEHeaderPane() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("PEHeaderPane.fxml"));
        // The pane is its own FXML root and controller, so load() injects the fields and calls
        // initialize() before the constructor returns; a load failure is only logged.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("StringsPane fxml load failed.", exception);
        }
    }

    @Override
    public AtomicBoolean shouldRepaint() {
        return repaint;
    }

    @Override
    public Service<Optional<Map<String, String>>> getPaintService() {
        return paintService;
    }

    @Override
    public Service<Optional<Map<String, String>>> initPaintService() {
        paintService = new Service<Optional<Map<String, String>>>() {
            @Override
            protected Task<Optional<Map<String, String>>> createTask() {
                return new Task<Optional<Map<String, String>>>() {
                    @Override
                    protected Optional<Map<String, String>> call() throws Exception {
                        // Cancellation is checked here and again before the download, so a task
                        // cancelled early returns empty without downloading anything.
                        if (isCancelled()) {
                            return Optional.empty();
                        }
                        // The reset is queued to the FX thread, where it clears rows left over
                        // from a previous file while this task continues.
                        Platform.runLater(() -> {
                            /**
                             * 1. clear the result area
                             * 2. show the progress indicator, hide the failure message
                             */
                            detailGrid.getChildren().clear();
                            progressIndicator.setVisible(true);
                            extractionFailureMessage.setVisible(false);
                            LOGGER.debug("FxThread: setting up the initial state. Area disabled, Progress indicator up.. ");
                        });
                        // With no file present the task still succeeds with an empty result, and
                        // succeeded() turns that into the failure message.
                        if (!fileSupplier.get().isPresent()) {
                            return Optional.empty();
                        }

                        try {
                            if (!isCancelled()) {
                                Map<String, String> result = new HashMap<>();
                                // The supplier is called a second time here, so it must return the
                                // same file across both calls.
                                CTFile file = fileSupplier.get().get();
                                LOGGER.debug("Service: Got the file obj");
                                // A file whose content was not collected, or whose size is
                                // 26214400 bytes or more, gives an empty result and is not
                                // downloaded.
                                if (!file.wasContentCollected()) {
                                    return Optional.empty();
                                }
                                if (file.getFileSize() >= 26214400L) {
                                    return Optional.empty();
                                } else {
                                    try {
                                        // The data client is picked by the runtime mode, and the
                                        // whole file is held in memory as a byte array.
                                        FileDataClient fileDataClient = FileDataClientFactory.getFDC(LocalRuntimeConfigMgr.getRuntimeConfig().getMode());
                                        byte[] inflatedContent = fileDataClient.downloadFile(file.getMD5Hash());
                                        ByteArrayInputStream inputStream = new ByteArrayInputStream(inflatedContent);
                                        PE pe = PEParser.parse(inputStream);
                                        ResourceDirectory rd = pe.getImageData().getResourceTable();
                                        // 16 is the version info resource type
                                        ResourceEntry[] entries = ResourceHelper.findResources(rd, 16);
                                        for (int i = 0; i < entries.length; i++) {
                                            byte[] data = entries[i].getData();
                                            // A runtime exception here fails the task. failed()
                                            // logs it and shows the failure message, and
                                            // succeeded is not called.
                                            VersionInfo version = ResourceParser.readVersionInfo(data);
                                            StringFileInfo strings = version.getStringFileInfo();
                                            StringTable table = strings.getTable(0);
                                            // Only the first string table of each version-info
                                            // entry is read. All keys go into one HashMap, so a
                                            // key repeated in a later entry overwrites the earlier
                                            // value, and the grid order follows hash order.
                                            for (int j = 0; j < table.getCount(); j++) {
                                                String key = table.getString(j).getKey();
                                                String value = table.getString(j).getValue();
                                                result.put(key, value);
                                            }
                                        }
                                        LOGGER.debug("Service: extracted the content ");
                                        return Optional.of(result);
                                    } catch (FileContentLoadException ex) {
                                        return Optional.empty();
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            LOGGER.error("Error loading PE header info", ex);
                            return Optional.empty();
                        }
                        return Optional.empty();
                    }

                    @Override
                    protected void failed() {
                        LOGGER.error("Error during fx task Execution ", getException());
                        Platform.runLater(() -> {
                            progressIndicator.setVisible(false);
                            extractionFailureMessage.setVisible(true);
                        });
                    }
                };
            }

            @Override
            public boolean cancel() {
                // Clearing on cancel ensures no rows from the cancelled run or an earlier file
                // stay on screen.
                Platform.runLater(() -> {
                    detailGrid.getChildren().clear();
                    LOGGER.debug("FxT: Got cancelled .. setting blank ");
                });

                return super.cancel();
            }

            @Override
            protected void succeeded() {
                // succeeded() belongs to the Service, so this.getValue() inside the lambda reads
                // the Service's last task value; a map with zero entries is treated like an empty
                // result.
                Platform.runLater(() -> {
                    List<RowConstraints> rowConstraints = new ArrayList<>();
                    progressIndicator.setVisible(false);
                    Optional<Map<String, String>> result = this.getValue();
                    if (result.isPresent()) {
                        if (result.get().size() > 0) {
                            int i = 0;
                            for (Map.Entry<String, String> entry : result.get().entrySet()) {
                                String key = entry.getKey();
                                String value = entry.getValue();
                                // Row i gets the key label in the first column and the value label
                                // in the second.
                                detailGrid.addRow(i, new Label(key), new Label(value));
                                rowConstraints.add(new RowConstraints(24.0, USE_COMPUTED_SIZE, Double.MAX_VALUE, Priority.ALWAYS, VPos.TOP, true));
                                i++;
                            }
                        } else {
                            extractionFailureMessage.setVisible(true);
                        }
                    } else {
                        extractionFailureMessage.setVisible(true);
                    }
                });
            }
        };
        return paintService;
    }

    @Override
    public void reset() {
        // This only marks that a repaint is needed; the grid and the service stay as they are
        // until the next run.
        repaint.set(true);
        LOGGER.trace("Reset called on Strings Tab");
    }

    /**
     * Sets the supplier of the file whose PE header is shown.
     */
    @Override
    public void setSupplier(Supplier<Optional<CTFile>> supplier) {
        // Tasks read this field while they run, not at service creation, so a new supplier affects
        // every later read, including one in a task already running.
        fileSupplier = supplier;
        LOGGER.trace("got a new supplier for strings ");
    }

}
