/*
 * Starts report generation into a directory, either one the user picks in a chooser or one passed
 * in. Both paths point the report generator at that base directory and ask it for the report
 * folder. If that folder already holds an index.html, the user must confirm the overwrite. A
 * ReportGeneratorTask is then submitted to the session task admin as a task that cannot be
 * cancelled. A progress dialog is shown only when the task id is -1.
 */
package com.dorrolia.df.cybertriage.ui.actions;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.reports.ReportGenerator;
import com.dorrolia.df.cybertriage.reports.ReportGeneratorTask;
import com.dorrolia.df.cybertriage.utils.DialogUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.stage.DirectoryChooser;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.controlsfx.control.action.Action;

/**
 * Action to invoke report generation. 
 */
public class GenerateReportAction extends Action {

    /**
     * Same as the three-argument form with no owner window for the progress dialog.
     */
    public GenerateReportAction(final ReportGenerator reportGenerator, Long taskId) {
        this(reportGenerator, taskId, null);
    }
    
    /**
     * Action that asks for a directory each time it is used; nothing happens if the user cancels
     * or picks something that is not an existing directory.
     */
    public GenerateReportAction(final ReportGenerator reportGenerator, Long taskId, Window window) {
        super("Generating Report"); // NON-NLS
        setGraphic(CSSImageView.withStyleClass("reportIcon"));

        setEventHandler(evt -> {
            DirectoryChooser directoryChooser = new DirectoryChooser();
            directoryChooser.setTitle("Choose a directory to save report."); // NON-NLS
            File selectedDir = directoryChooser.showDialog(null);

            if (selectedDir != null && selectedDir.exists() && selectedDir.isDirectory()) {
                // The base directory must be set before getReportDirectory, because the report
                // folder is taken from the generator after this call.
                reportGenerator.setBaseDirectory(selectedDir.toPath());
                Path reportDir = reportGenerator.getReportDirectory();

                //Check to make sure that a report does not exist in the selected path, ask user for confirmation to overwrite if it does. 
                boolean writeReport = true;
                // An existing index.html marks an earlier report; the user must answer Yes for it
                // to be written again.
                if (Files.exists(reportDir.resolve("index.html"))) {        //NON-NLS
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
                    alert.setTitle("Cyber Triage");
                    alert.setHeaderText("Overwrite report?");
                    alert.setResizable(true);
                    alert.initStyle(StageStyle.UTILITY);
                    Label label = new Label("The selected directory already contains a report. Do you want to overwrite it?");
                    label.setWrapText(true);
                    alert.getDialogPane().setContent(label);
                    Optional<ButtonType> showAndWait = alert.showAndWait();
                    // Any answer other than Yes, including No, skips generation.
                    writeReport = showAndWait.get() == ButtonType.YES;
                }
                if (writeReport) {
                    Task<?> reportTask = new ReportGeneratorTask(reportGenerator);
                    
                    // A task id of -1 gets its own progress dialog owned by the given window;
                    // other ids only submit the task to the task admin.
                    if (taskId == -1) {
                        DialogUtils.showProgressDialog("Generating Report.", null, reportTask, window);
                    }
                    
                    // Generation runs through the session task admin under the given id and is
                    // marked as never cancellable.
                    SessionTasksAdmin.getInstance().submitTask(reportTask, taskId, true, SessionTasksAdmin.CancelTaskType.NEVER_CANCELLABLE);
                }
            }

        });
    }
    
     /**
      * Variant for a directory already chosen by the caller; it sets no icon and runs the same
      * checks and steps as the chooser form when the action fires.
      */
     public GenerateReportAction(final ReportGenerator reportGenerator, File selectedDir, Long taskId, Window window) {
        super("Generating Report"); // NON-NLS

        setEventHandler(evt -> {
            if (selectedDir != null && selectedDir.exists() && selectedDir.isDirectory()) {
                reportGenerator.setBaseDirectory(selectedDir.toPath());
                Path reportDir = reportGenerator.getReportDirectory();

                //Check to make sure that a report does not exist in the selected path, ask user for confirmation to overwrite if it does. 
                boolean writeReport = true;
                if (Files.exists(reportDir.resolve("index.html"))) {        //NON-NLS
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
                    alert.setTitle("Cyber Triage");
                    alert.setHeaderText("Overwrite report?");
                    alert.setResizable(true);
                    alert.initStyle(StageStyle.UTILITY);
                    Label label = new Label("The selected directory already contains a report. Do you want to overwrite it?");
                    label.setWrapText(true);
                    alert.getDialogPane().setContent(label);
                    Optional<ButtonType> showAndWait = alert.showAndWait();
                    writeReport = showAndWait.get() == ButtonType.YES;
                }
                if (writeReport) {
                    Task<?> reportTask = new ReportGeneratorTask(reportGenerator);
                    
                    // As above, only task id -1 gets a progress dialog before the task is
                    // submitted.
                    if (taskId == -1) {
                        DialogUtils.showProgressDialog("Generating Report.", null, reportTask, window);
                    }
                    SessionTasksAdmin.getInstance().submitTask(reportTask, taskId, true, SessionTasksAdmin.CancelTaskType.NEVER_CANCELLABLE);
                }
            }

        });
    }

}
