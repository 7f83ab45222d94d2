/*
 * Runs a ReportGenerator as a JavaFX Task and reports the result in dialogs. call runs write on
 * the worker thread, while the generator's progress text is forwarded to the task message. When
 * write succeeds, the success dialog offers to open the report file or its directory. Any failure
 * shows an exception alert instead. The generator's base directory must already be set, because
 * succeeded resolves the report path.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.utils.DialogUtils;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportGeneratorTask extends Task<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportGeneratorTask.class);

    private final ReportGenerator reportGenerator;

    public ReportGeneratorTask(ReportGenerator generator) {
        this.reportGenerator = generator;

        updateTitle("Generating Report");

        // Listen to the changes in progress text from the generator.
        this.reportGenerator.getProgressMessageProperty().addListener((ChangeListener) (ov, oldVal, newVal) -> {
            updateMessage((String) newVal);
        });
    }

    @Override
    protected Void call() throws Exception {

        updateMessage("Creating report structure.");
        // A false result is turned into an exception so that the task ends in failed() rather than
        // succeeded().
        if (!reportGenerator.write()) {
            throw new Exception("Report generation failed.");
        }
        return null;
    }

    /**
     * Subclasses can return false to show only "Open Directory" and "Close".
     */
    protected boolean showOpenReportButton() {
        return true;
    }

    @Override
    protected void succeeded() {
        super.succeeded();

        // Any generator that leaves no file at the expected path gets this "none scored as Bad"
        // notice, not the success dialog.
        if (!Files.exists(reportGenerator.getReportDirectory().resolve(reportGenerator.getReportFileName()))) {
            Label label = new Label();
            label.setText("No files exported because none were scored as Bad.");
            label.setWrapText(true);

            Alert alert = DialogUtils.newExpandableAlert("Cyber Triage", label.getText(), null, null, null, false);
            alert.setAlertType(Alert.AlertType.INFORMATION);
            alert.showAndWait();
        } else {

            // Both buttons carry YES data, so the result is told apart by comparing references
            // with these two instances.
            ButtonType OpenReportButtonDir = new ButtonType("Open Directory", ButtonBar.ButtonData.YES);
            ButtonType OpenReportButton = new ButtonType("Open Report", ButtonBar.ButtonData.YES);

            Label label = new Label();
            label.setText("Report saved in " + reportGenerator.getReportDirectory());
            boolean showExpandable = false;

            if (!reportGenerator.getExpandableAlertMessage().isEmpty()) {
                showExpandable = true;
            }
            label.setWrapText(true);

            Alert alert = DialogUtils.newExpandableAlert("Cyber Triage",
                    reportGenerator.getDisplayName(),
                    label.getText(), null, reportGenerator.getExpandableAlertMessage(), showExpandable);
            alert.setAlertType(Alert.AlertType.INFORMATION);
            if (showOpenReportButton()) {
                alert.getButtonTypes().setAll(OpenReportButtonDir, OpenReportButton, ButtonType.CLOSE);
            } else {
                alert.getButtonTypes().setAll(OpenReportButtonDir, ButtonType.CLOSE);
            }

            Optional<ButtonType> showAndWait = alert.showAndWait();

            // Opens the report file by its URI in the default browser. If that fails, it shows an
            // error and opens the directory instead.
            if (showAndWait.get() == OpenReportButton) {
                try {
                    Desktop.getDesktop().
                            browse(reportGenerator.getReportDirectory().resolve(reportGenerator.getReportFileName()).
                                    toUri());
                } catch (IOException ex) {
                    LOGGER.error("Failed to open report in browser.", ex);
                    DialogUtils.showAppModalErrorDialog("Cyber Triage", "Error",
                            "Error launching default browser to view report. You may still access the report manually.");
                    try {
                        Desktop.getDesktop().open(reportGenerator.getReportDirectory().toFile());
                    } catch (IOException ex1) {
                        LOGGER.error("Failed to open report in browser.", ex);
                    }
                }
            }

            // Opens the report directory in the desktop's file manager.
            if (showAndWait.get() == OpenReportButtonDir) {
                try {
                    Desktop.getDesktop().open(reportGenerator.getReportDirectory().toFile());
                } catch (IOException ex) {
                    LOGGER.error("Failed to open report in browser.", ex);
                }
            }
        }
    }

    @Override
    protected void failed() {
        super.failed();
        // getException returns what call threw, such as the "Report generation failed." exception.
        Alert newExceptionAlert = DialogUtils.newExceptionAlert("CyberTriage ReportGenerator generateHTMLReport", getException());
        newExceptionAlert.showAndWait();
    }

}
