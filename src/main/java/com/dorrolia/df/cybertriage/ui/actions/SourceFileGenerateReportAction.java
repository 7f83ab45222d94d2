/*
 * An action exports a host's source files through a SourceFileReportGenerator. When it fires, it
 * refuses while collection is still running, asks for an existing target directory, and asks for
 * confirmation if the generator's report directory already exists there. It then submits a
 * SourceFileReportGeneratorTask to SessionTasksAdmin as a task that can never be cancelled. A
 * progress dialog is shown only when threadId is -1.
 */
package com.dorrolia.df.cybertriage.ui.actions;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.reports.SourceFileReportGenerator;
import com.dorrolia.df.cybertriage.reports.SourceFileReportGeneratorTask;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.dorrolia.df.cybertriage.utils.FileChooserUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.controlsfx.control.action.Action;

public class SourceFileGenerateReportAction extends Action {

    
    public SourceFileGenerateReportAction(SourceFileReportGenerator reportGenerator, Long threadId, Window window) {
        super("Generating Report");
        
        setGraphic(CSSImageView.withStyleClass("reportIcon")); 
        
        setEventHandler(evt -> {
                
            // An error alert is shown and nothing else changes while the source file list is still
            // being collected.
            if (!reportGenerator.collectionIsComplete()) {
                // If collection of the source file list is not complete, then bail.
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Cyber Triage");
                alert.setContentText("Host is still being added - please wait to extract the source files");
                alert.showAndWait();
                return;
            }
            
                        
            final File selectedDir = FileChooserUtils.showExportDirectoryChooser(null);
            // A cancelled chooser (null) or a path that is missing or not a directory ends the
            // handler before the generator is touched.
            if (selectedDir == null || !selectedDir.exists() || !selectedDir.isDirectory()) {
                return;
            }
            // The base directory is set before the report directory is queried below.
            reportGenerator.setBaseDirectory(selectedDir.toPath());

            // Writing goes ahead by default; only an existing report directory asks the user.
            boolean writeReport = true;
            
            final Path reportDir = reportGenerator.getReportDirectory();
            if (Files.exists(reportDir)) {
                final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                // The default buttons are replaced with Yes and No.
                alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
                alert.setTitle("Cyber Triage");
                alert.setHeaderText("Overwrite previous files?");
                alert.setResizable(true);
                alert.initStyle(StageStyle.UTILITY);
                final Label label = new Label("The selected directory already contains extracted source files. Do you want to overwrite it?");
                label.setWrapText(true);
                // A wrapping label replaces the plain content text so the long question wraps
                // inside the resizable dialog.
                alert.getDialogPane().setContent(label);

                final Optional<ButtonType> showAndWait = alert.showAndWait();
                // Any answer other than Yes leaves writeReport false, and no task is created.
                writeReport = showAndWait.get() == ButtonType.YES;
            }

            if (writeReport) {
                final Task<?> reportTask = new SourceFileReportGeneratorTask(reportGenerator);
                // With threadId -1 the progress dialog is attached to the given window; any other
                // id submits the task without one.
                if (threadId == -1) {
                    DialogUtils.showProgressDialog("Extracting source files", null, reportTask, window);
                }
                // The task is submitted in both cases, together with the threadId.
                SessionTasksAdmin.getInstance().submitTask(reportTask, threadId, true, SessionTasksAdmin.CancelTaskType.NEVER_CANCELLABLE);
            }
            
        });
    }

}
