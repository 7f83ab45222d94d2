/*
 * Creates an action that writes the collected content of one file to a location the user picks.
 * When triggered it rejects a file with no collected content, then opens a save chooser seeded
 * with the file's name. It extracts the content to the chosen file and reports either success or
 * the write failure in an alert. A null file gives an empty label and no handler.
 */
package com.dorrolia.df.cybertriage.ui.actions;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.utils.FileChooserUtils;
import com.dorrolia.df.cybertriage.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import javafx.scene.control.Alert;

import org.controlsfx.control.action.Action;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportFileAction extends Action {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExportFileAction.class.getName());

    public ExportFileAction(CTFile ctFile) {
        super(ctFile == null ? "" : "Export File");
        setLongText("Export the contents of the file to local disk for analysis.");
        setGraphic(CSSImageView.withStyleClass("exportFileIcon"));

        if (ctFile != null) {
            setEventHandler(t -> {
                // The content check runs when the action is triggered, not at construction, so the
                // action stays enabled even when nothing was collected.
                if (!ctFile.wasContentCollected()) {
                    Alert alert = new Alert(Alert.AlertType.ERROR, "File does not have content to extract");
                    alert.showAndWait();
                    return;
                }
                String initialFileName = ctFile.getFileName();
                File exportedFile = FileChooserUtils.showExportFileChooser(null, initialFileName);
                // A null result means the user cancelled the chooser, so nothing is written and no
                // alert appears.
                if (exportedFile == null) {
                    return;
                }

                // On IOException the failure is logged with the source path and shown with both
                // the source and target paths. The return then skips the success alert.
                try {
                    FileUtils.extractFileContent(ctFile, exportedFile.toString());
                } catch (IOException ex) {
                    LOGGER.warn("failed to write " + ctFile.getPath() + "  to disk", ex);
                    Alert alert = new Alert(Alert.AlertType.ERROR, "failed to write " + ctFile.getPath() + " to\n" + exportedFile.getPath());
                    alert.showAndWait();
                    return;
                }
                if (exportedFile != null) {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION, exportedFile.getName() + " exported");
                    // The success alert has no header and names only the exported file.
                    alert.setHeaderText(null);
                    alert.showAndWait();
                }

            });
        }
    }
}
