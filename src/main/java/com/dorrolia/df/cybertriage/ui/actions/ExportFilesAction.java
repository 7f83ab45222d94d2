/*
 * Builds an action that exports the content of several files into one directory the user chooses.
 * When triggered, it stops with an error if any file lacks collected content, then gives each file
 * a unique bare export name and asks before overwriting any file that already exists. If every
 * answer is yes, ExportFilesTask runs in the background under a progress dialog. When that task
 * succeeds, ShowExportCompletedDialogTask runs on the FX thread to report the target directory and
 * list any files without content. The name map and the no-content list are built on the FX thread
 * before either task is created.
 */
package com.dorrolia.df.cybertriage.ui.actions;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.dorrolia.df.cybertriage.utils.FileChooserUtils;
import com.dorrolia.df.cybertriage.utils.FileUtils;
import com.dorrolia.fx.utils.FXUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.concurrent.Task;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.StageStyle;

import org.controlsfx.control.action.Action;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportFilesAction extends Action {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExportFilesAction.class.getName());

    public ExportFilesAction(List<CTFile> ctFiles) {
        super(ctFiles == null ? "" : "Export Files");
        setLongText("Export the contents of the files to local disk for analysis.");
        setGraphic(CSSImageView.withStyleClass("exportFileIcon"));

        // With a null or empty list no handler is set, so triggering the action does nothing. A
        // null list also gets an empty label, while an empty list keeps "Export Files".
        if (ctFiles != null && !ctFiles.isEmpty()) {
            setEventHandler(t -> {
                // One file without collected content stops the whole export before the directory
                // chooser opens.
                if (ctFiles.stream().anyMatch(ctFile -> !ctFile.wasContentCollected())) {
                    Alert alert = new Alert(Alert.AlertType.ERROR, "File does not have content to extract");
                    alert.showAndWait();
                    return;
                }
                File selectedDir = FileChooserUtils.showExportDirectoryChooser(null);
                List<String> noFileContent = new ArrayList<>();
                // A cancelled chooser returns null, and the handler then ends without writing
                // anything.
                if (selectedDir != null && selectedDir.exists() && selectedDir.isDirectory()) {
                    // Determine if selected directory already contains files to be exported.
                    boolean writeFiles = true;
                    // LinkedHashMap keeps the input order, so export names are assigned and files
                    // are written in the order the list gives them.
                    Map<CTFile, String> exportNames = new LinkedHashMap<>();
                    Set<String> usedNames = new HashSet<>();
                    for (CTFile ctFile : ctFiles) {
                        if (ctFile.wasContentCollected()) {
                            // Only the bare file name is used. A name already used gets a numeric
                            // prefix so files with the same name from different folders stay distinct.
                            String exportName = FileUtils.getUniqueName(ctFile.getFileName(), usedNames);
                            exportNames.put(ctFile, exportName);
                            Path exportFile = selectedDir.toPath().resolve(exportName);
                            // Each existing target gets its own prompt. For example, three
                            // clashing names produce three dialogs in a row.
                            if (Files.exists(exportFile)) {
                                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                                alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
                                alert.setTitle("Cyber Triage");
                                alert.setHeaderText("Overwrite previous files?");
                                alert.setResizable(true);
                                alert.initStyle(StageStyle.UTILITY);
                                Label label = new Label("The selected directory already contains " +
                                        exportName + " Do you want to continue and overwrite the files?");
                                label.setWrapText(true);
                                alert.getDialogPane().setContent(label);

                                Optional<ButtonType> showAndWait = alert.showAndWait();
                                // The answers are ANDed together, so a single NO cancels the whole
                                // export. The remaining prompts are still shown.
                                writeFiles = writeFiles && showAndWait.get() == ButtonType.YES;
                            }
                        } else {
                            noFileContent.add(ctFile.getPath());
                        }
                    }

                    if (writeFiles) {
                        Task<Void> exportFilesTask = new ExportFilesTask(exportNames, selectedDir);
                        // onSucceeded fires only when call() returns normally. Because call()
                        // catches IOException for each file, per-file write failures still end in
                        // this success path.
                        exportFilesTask.setOnSucceeded(event -> {
                            // Show a dialog notifying user task is complete.
                            FXUtils.executeOnFxThread(() -> {
                                Task<Boolean> showExportCompletedDialogTask = new ShowExportCompletedDialogTask(selectedDir, noFileContent);
                                showExportCompletedDialogTask.run();
                            });
                        });

                        // Run the task to export files and display a progress dialog while it's running.
                        DialogUtils.showProgressDialog("Exporting files", null, exportFilesTask, null);
                        // The task is submitted only after the progress dialog and the success
                        // handler have been attached to it.
                        SessionTasksAdmin.getInstance().submitTask(exportFilesTask, -1L, true, SessionTasksAdmin.CancelTaskType.NEVER_CANCELLABLE);
                    }
                }
            });
        }
    }

    /**
     * Writes each file with collected content into exportDir under its export name. A failure on
     * one file is logged and reported, and the loop goes on with the rest.
     */
    private final class ExportFilesTask extends Task<Void> {
        /**
         * Maps each file to its export name, and the map's key order sets the write order.
         */
        private final Map<CTFile, String> files;
        private final File exportDir;

        ExportFilesTask(Map<CTFile, String> files, File exportDir) {
            this.files = files;
            this.exportDir = exportDir;
        }

        @Override
        protected Void call() throws Exception {
            // Runs as a background task, so error alerts are posted to the FX thread rather than
            // shown directly.
            for (CTFile ctFile : files.keySet()) {
                if (ctFile.wasContentCollected()) {
                    // The export name is resolved against the directory. For example, directory
                    // /out and name a.txt give /out/a.txt.
                    String exportFile = exportDir.toPath().resolve(files.get(ctFile)).toString();
                    try {
                        FileUtils.extractFileContent(ctFile, exportFile);
                    } catch (IOException ex) {
                        LOGGER.warn("failed to write " + ctFile.getPath() + " to disk", ex);
                        FXUtils.executeOnFxThread(() -> {
                            Alert alert = new Alert(Alert.AlertType.ERROR, "failed to write " + ctFile.getPath() + " to\n" + exportFile);
                            alert.showAndWait();
                        });
                    }
                }
            }
            return null;
        }
    }

    /**
     * Builds and shows the completion dialog. The caller invokes run() directly on the FX thread
     * instead of submitting it, so call() executes synchronously there.
     */
    private final class ShowExportCompletedDialogTask extends Task<Boolean> {
        private final File exportDir;
        private final List<String> noFileContent;

        ShowExportCompletedDialogTask(File exportDir, List<String> noFileContent) {
            this.exportDir = exportDir;
            this.noFileContent = noFileContent;
        }

        @Override
        protected Boolean call() throws Exception {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.getDialogPane().applyCss();
            // The default graphic is read after applyCss and is set back on the pane once the
            // content and expandable content have been replaced.
            Node graphic = alert.getDialogPane().getGraphic();
            alert.getDialogPane().getButtonTypes().setAll(ButtonType.OK);
            Font font = Font.font(12.0);

            TextFlow textFlow = new TextFlow();

            Text text1 = new Text("Selected files exported to " + exportDir.getPath() + ".\n\n");
            // Only this first Text gets the 12-point font; the other Text nodes keep the default
            // font.
            text1.setFont(font);

            if (!noFileContent.isEmpty()) {

                Text text2 = new Text("Additionally, the following files contained no content to export:\n");

                // The paths of files with no content are joined one per line.
                Text filesWithNoContent = new Text(noFileContent
                        .stream()
                        .map(Object::toString)
                        .collect(Collectors.joining("\n")));
                textFlow.getChildren().addAll(text1, text2, filesWithNoContent);
            } else {
                textFlow.getChildren().addAll(text1);
            }

            alert.getDialogPane().setContent(textFlow);
            alert.getDialogPane().setExpandableContent(new Group());
            alert.getDialogPane().setExpanded(true);
            alert.getDialogPane().setGraphic(graphic);

            alert.setHeaderText("Selected Files Exported Successfully");
            alert.setTitle("Cyber Triage");
            DialogUtils.configureAlert(alert, null);

            Optional<ButtonType> result = alert.showAndWait();
            // Returns true only when OK was pressed; an empty result gives false.
            if (result.isPresent() && (result.get() == ButtonType.OK)) {
                return true;
            }
            return false;
        }
    }
}
