/*
 * Extracts the ASCII strings of a collected file and shows them, with an entropy rating, in a
 * read-only text area. The paint service's background task takes the file from the supplier and,
 * if its content was collected and is at most 25 MB, downloads it by MD5 hash through a
 * FileDataClient and extracts strings and entropy; otherwise it returns a fixed message with
 * entropy 0. Inside the service, control changes go through Platform.runLater: the task disables
 * the area and shows a progress indicator, succeeded fills the area and label, failed restores the
 * controls and cancel blanks them. setSupplier must precede starting the service.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.FileDataClientFactory;
import com.dorrolia.df.cybertriage.client.FileDataClient;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.exception.FileContentLoadException;
import com.dorrolia.df.cybertriage.stringextract.StringExtract;
import com.dorrolia.df.cybertriage.stringextract.StringsAndEntropy;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.utils.FXUtils;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.AnchorPane;

import org.eclipse.fx.ui.controls.styledtext.StyledTextArea;
import org.eclipse.fx.ui.controls.styledtext.skin.StyledTextSkin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringsPane extends AnchorPane implements InterComponentEventSubscriber, WidgetLifecycle<CTFile> {

    private static final Logger LOGGER = LoggerFactory.getLogger(StringsPane.class.getName());
    /**
     * Entropy strictly above this counts as high: 7.45 is shown as "High - Packed or Compressed
     * (7.45)", while exactly 7.0 shows "Normal (7.00)".
     */
    private static final double ENTROPY_THRESHOLD = 7.0;
    private static final String HIGH_ENTROPY_STR = "High - Packed or Compressed";
    private static final String NORMAL_ENTROPY_STR = "Normal";
    /**
     * Built by the field initializer, which runs before the constructor body calls load, so
     * initialize can already configure it and add it to the pane.
     */
    private StyledTextArea stringsTextArea = new StyledTextArea();

    private AtomicBoolean repaint = new AtomicBoolean(true);

    private Supplier<Optional<CTFile>> fileSupplier;

    /**
     * Both messages are returned as the extracted text with entropy 0, so the label then reads
     * "Normal (0.00)".
     */
    private static String ExtractionErrorMsg = "File contents are not available to search for strings.";
    private static String FileSizeErrorMsg = "This file is larger than 25 MB. " +
            "Strings extraction is disabled due to the large file size.";

    @FXML
    private AnchorPane stringsContentPane;

    @FXML
    private Label entropyValueLabel;

    @FXML
    private ProgressIndicator stringsProgressIndicator;

    @FXML
    void initialize() {
        assert stringsContentPane != null : "fx:id=\"stringsContentPane\" was not injected: check your FXML file 'StringsPane.fxml'.";
        assert entropyValueLabel != null : "fx:id=\"entropyValueLabel\" was not injected: check your FXML file 'StringsPane.fxml'.";
        assert stringsProgressIndicator != null : "fx:id=\"stringsProgressIndicator\" was not injected: check your FXML file 'StringsPane.fxml'.";

        stringsTextArea.setEditable(false);
        stringsTextArea.setPadding(new Insets(3,3,3,3));
        stringsTextArea.setStyle("-fx-background-insets: 5px;");

        FXUtils.anchorPaneStretchToFit(stringsTextArea);
        // This top anchor replaces any top anchor set by anchorPaneStretchToFit, leaving 40 px
        // above the area.
        AnchorPane.setTopAnchor(stringsTextArea, 40.0d);
        stringsContentPane.getChildren().add(stringsTextArea);
        // Offsets the indicator by half the pane's width and height, and the binding keeps that
        // offset current as the pane resizes.
        stringsProgressIndicator.translateXProperty().bind(stringsContentPane.widthProperty().divide(2));
        stringsProgressIndicator.translateYProperty().bind(stringsContentPane.heightProperty().divide(2));

    }

    public StringsPane() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("StringsPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            // Because this object is the controller, load calls initialize; on failure the error
            // is only logged and the constructor still returns.
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("StringsPane fxml load failed.", exception);
        }
    }

    @Override
    public AtomicBoolean shouldRepaint() {
        return repaint;
    }

    /**
     * Null until initPaintService runs; volatile so other threads read the latest assignment.
     */
    private volatile Service<Optional<StringsAndEntropy>> paintService;


    @Override
    public Service<Optional<StringsAndEntropy>> getPaintService() {
        return paintService;
    }

    @Override
    public Service<Optional<StringsAndEntropy>> initPaintService() {

        // Each call builds a fresh Service that replaces the previous one; getPaintService returns
        // only the last one built.
        paintService = new Service<Optional<StringsAndEntropy>>() {

            @Override
            protected Task<Optional<StringsAndEntropy>> createTask() {
                return new Task<Optional<StringsAndEntropy>>() {

                    @Override
                    protected void failed() {
                        // This logs, then restores the disabled area and visible indicator set
                        // in call().
                        LOGGER.error("Error during fx task Execution ", getException());
                        Platform.runLater(() -> {
                            stringsTextArea.setDisable(false);
                            stringsProgressIndicator.setVisible(false);
                        });
                    }

                    @Override
                    protected Optional<StringsAndEntropy> call() throws Exception {
                        // A cancel that arrives before the task starts work returns before any
                        // control is touched.
                        if (isCancelled()) {
                            return  Optional.empty();
                        }
                        /* Initial state while extracting:
                            - Disabling the stringsTextArea
                            - showing a progress indicator
                            - setting the text to "" to clear the previous file's strings.
                         */
                        Platform.runLater(() -> {
                            stringsTextArea.setDisable(true);
                            stringsProgressIndicator.setVisible(true);
                            stringsTextArea.getContent().setText("");
                            LOGGER.debug("FxThread: setting up the initial state. Area disabled, Progress indicator up.. ");
                        });
                        // With no file, the empty result still reaches succeeded, which re-enables
                        // the area and hides the indicator but leaves the area blank and the
                        // entropy label showing the previous rating.
                        if (!fileSupplier.get().isPresent()) {
                            return Optional.empty();
                        }
                        if (! isCancelled()) {
                            CTFile file = fileSupplier.get().get();
                            LOGGER.debug("Service: Got the file obj");
                            StringsAndEntropy result;
                            if (file.wasContentCollected()) {
                                // 26214400 is 25 × 1024 × 1024 bytes; a file of exactly that size
                                // is still extracted, and one byte more gets the size message.
                                if (file.getFileSize() <= 26214400) { //File size <= 25 MB
                                    try {
                                        //The factory picks the file data client for the runtime mode.
                                        FileDataClient fileDataClient = FileDataClientFactory.getFDC(LocalRuntimeConfigMgr.getRuntimeConfig().getMode());
                                        // A FileContentLoadException becomes the extraction error
                                        // message; any other exception escapes call and leads to
                                        // failed.
                                        byte inflatedContent[] = fileDataClient.downloadFile(file.getMD5Hash());
                                        StringExtract stringExtract = new StringExtract();
                                        // Checked after the download, so a cancel that arrives
                                        // during the download skips the extraction.
                                        if (isCancelled()) {
                                            return Optional.empty();
                                        }
                                        result = StringExtract.extractASCII(inflatedContent, inflatedContent.length, 0);
                                        LOGGER.debug("Service: extracted the content ");
                                    }
                                    catch (FileContentLoadException ex) { //Cannot find the file content.
                                        result = new StringsAndEntropy(ExtractionErrorMsg, 0);
                                    }
                                }
                                else { //File size > 25 MB
                                    result = new StringsAndEntropy(FileSizeErrorMsg, 0);
                                    LOGGER.debug("Service: File is larger than 25 MB");
                                }
                            }
                            else { // File content was not collected, show appropriate message.
                                result = new StringsAndEntropy(ExtractionErrorMsg, 0);
                                LOGGER.debug("Service: No content available");
                            }
                            // By this point the result is always set: extracted strings, the
                            // too-large message or the not-collected message.
                            return Optional.of(result);
                        }
                        return Optional.empty();
                    }
                };
            }

            @Override
            public boolean cancel() {
                // Clear the text area and the entropy label.
                Platform.runLater(() -> {
                    stringsTextArea.getContent().setText("");
                    entropyValueLabel.setText("");
                    LOGGER.debug("FxT: Got cancelled .. setting blank ");
                });
                return super.cancel();
            }

            @Override
            protected void succeeded() {
                Platform.runLater(() -> {
                    stringsTextArea.setDisable(false);
                    stringsProgressIndicator.setVisible(false);
                    Optional<StringsAndEntropy> result = getValue();
                    if (result.isPresent()) {
                        stringsTextArea.getContent().setText(result.get().getString());
                        ((StyledTextSkin)stringsTextArea.getSkin()).scrollLineIntoView(1);
                        double entropy = result.get().getEntropy();
                        String entropyText = entropy > ENTROPY_THRESHOLD ? HIGH_ENTROPY_STR : NORMAL_ENTROPY_STR;
                        entropyValueLabel.setText(entropyText + " " + String.format("(%.2f)", entropy));
                        LOGGER.debug("FxT: Success .. setting up the strings text area with some strings ... ");
                    }
                });
            }

        };
        return paintService;
    }

    @Override
    public void reset() {
        // Only sets the repaint flag again; a running service is neither stopped nor restarted
        // here.
        repaint.set(true);
        LOGGER.trace("Reset called on Strings Tab");
    }

    @Override
    public void setSupplier(Supplier<Optional<CTFile>> supplier) {
        // The task reads the field each time it runs, so a supplier set between runs is used by
        // the next run.
        this.fileSupplier = supplier;
        LOGGER.trace("got a new supplier for strings ");
    }
}
