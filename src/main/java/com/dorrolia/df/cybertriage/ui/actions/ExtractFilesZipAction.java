/*
 * Exports selected files into one password-protected ZIP archive chosen by the user. Clicking the
 * action resets two instance fields: the error flag and the list of files whose content was never
 * collected. It fills that list, asks for a target file, and runs a ZipTask through a Service
 * while a modal progress dialog blocks. The ZipTask writes the error flag, which is read after the
 * dialog returns. The handler then shows either a failure alert or an information dialog with the
 * password and any files that had no content. Users can opt out of that dialog through a stored
 * preference.
 */
package com.dorrolia.df.cybertriage.ui.actions;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.dorrolia.df.cybertriage.utils.FileChooserUtils;
import com.dorrolia.df.cybertriage.utils.FileUtils;
import com.dorrolia.fx.utils.FXUtils;

import java.io.File;
import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.StageStyle;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.ProgressDialog;
import org.openide.util.NbPreferences;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action class with methods to export files as zip with password `infected`.
 */
public class ExtractFilesZipAction extends Action {

    /**
     * Preferences store, keyed by this module, that holds the opt-out flag for the success dialog.
     */
    private static final Preferences PREFERENCES = NbPreferences.forModule(ExtractFilesZipAction.class);

    private final static String SHOW_ZIP_FILE_DIALOG = "show_zip_file_dialog";

    private static final char[] PASSWORD = "infected".toCharArray();

    private static final Logger LOGGER = LoggerFactory.getLogger(ExtractFilesZipAction.class.getName());
    
    /**
     * Set by ZipTask when any file fails to zip and read by the handler after the progress dialog
     * returns; it is reset at the start of each click.
     */
    private AtomicBoolean errorThrown = new AtomicBoolean(false);
    /**
     * Paths of files whose content was not collected, rebuilt on each click and listed in the
     * success dialog.
     */
    private List<String> noFileContent = new ArrayList<>();

    /**
     * A null list gives an empty label, and a null or empty list leaves the action without a
     * handler, so it does nothing.
     */
    public ExtractFilesZipAction(List<CTFile> ctFiles) {
        super(ctFiles == null ? "" : (ctFiles.size() == 1 ? "Export File as ZIP" : "Export Files as ZIP"));
        AtomicReference<ZipTask> zipTaskRef = new AtomicReference<>();

        // The service creates no task of its own; it returns whatever is in zipTaskRef, so the
        // reference must be set before restart().
        Service<Void> zipService = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return zipTaskRef.get();
            }
        };

        setLongText("Exporting file contents in zip file format for analysis.");
        setGraphic(CSSImageView.withStyleClass("exportFileIcon"));

        if (!(ctFiles == null || ctFiles.isEmpty())) {
            setEventHandler(t -> {
                String initialFileName;
                // The fields are shared across clicks on the same action, so both are cleared
                // before each export.
                errorThrown.set(false);
                noFileContent.clear();
                for(CTFile file : ctFiles) {
                    if(!file.wasContentCollected()) {
                        noFileContent.add(file.getPath());
                    }
                }
                
                if (ctFiles.size() == 1) {
                    // For one file the suggested name keeps only the text before the first dot,
                    // with colons replaced: "a:b.tar.gz" becomes "a_b".
                    initialFileName = ctFiles.get(0).getFileName();        //NON-NLS
                    initialFileName = initialFileName.replace(':', '_');
                    initialFileName = StringUtils.substringBefore(initialFileName, ".");
                } else {
                    // For several files the suggestion is a fixed prefix plus today's date as
                    // MM-dd-yyyy.
                    Format f = new SimpleDateFormat("MM-dd-yyyy");
                    String date = f.format(new Date());
                    initialFileName = "CyberTriageExport-" + date;
                }

                File exportedFile = FileChooserUtils.showExportZipFileChooser(null, initialFileName);

                // Cancelling the file chooser ends the action before any task is made.
                if(exportedFile == null) {
                    return;
                }
                ZipTask zipTask = new ZipTask(ctFiles);
                zipTask.setExportedFile(exportedFile);
                zipTaskRef.set(zipTask);
                // restart() works whether or not the service ran before, so the action can be used
                // repeatedly.
                zipService.restart();
                // The progress dialog is modal and blocks here until it closes, so the error flag
                // read next reflects the finished zip run.
                showProgressDialogForZip(zipTask);
                if (!errorThrown.get()) {
                    // The dialog still appears after the user opts out if any file had no content,
                    // so that list is always reported.
                    if ((PREFERENCES.getBoolean(SHOW_ZIP_FILE_DIALOG, true)) || !noFileContent.isEmpty()) {
                        FXUtils.executeOnFxThread(() -> newZipFileDialog().run());
                    }
                } else {
                    Alert alert = new Alert(Alert.AlertType.ERROR, "failed to zip files to\n" + exportedFile.getPath());
                    alert.showAndWait();
                }
            });
        }
    }
    
    /**
     * Modal progress window bound to the zip task; it has no owner window.
     */
    private void showProgressDialogForZip(ZipTask task) {
        ProgressDialog progressDialog = new ProgressDialog(task);
        progressDialog.initStyle(StageStyle.UTILITY);
        progressDialog.setTitle("CyberTriage");
        progressDialog.setHeaderText("Generating Zip File");
        progressDialog.initOwner(null);
        progressDialog.showAndWait();
    }

    /**
     * Returns an unstarted task that builds and shows the success dialog, so it must run on the FX
     * thread.
     */
    private Task<Boolean> newZipFileDialog() {
        return new Task<Boolean>() {
        @Override
        protected Boolean call() throws Exception {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            // CSS is applied first so the default information graphic exists and can be carried
            // over to the replacement pane below.
            alert.getDialogPane().applyCss();
            Node graphic = alert.getDialogPane().getGraphic();
            // The custom pane turns its details button into the opt-out checkbox; toggling it
            // stores false.
            alert.setDialogPane(new DialogPane() {
                @Override
                protected Node createDetailsButton() {
                    CheckBox optOut = new CheckBox();
                    optOut.setText("Do not show this dialog again");
                    optOut.setOnAction(e -> PREFERENCES.putBoolean(SHOW_ZIP_FILE_DIALOG, false));
                    return optOut;
                }
            });
            alert.getDialogPane().getButtonTypes().setAll(ButtonType.OK);
            Font font = Font.font(12);

            TextFlow textFlow = new TextFlow();
            Text text1 = new Text("The password for the ZIP file is 'infected'.\n\n");
            text1.setFont(font);
            if(!noFileContent.isEmpty()) {
                Text text2 = new Text("Additionally, the following files contained no content to extract:\n");
                Text filesWithNoContent = new Text(noFileContent.stream()
                        .map(Object::toString)
                        .collect(Collectors.joining("\n")));
                textFlow.getChildren().addAll(text1, text2, filesWithNoContent);
            } else {
                textFlow.getChildren().addAll(text1);
            }

            alert.getDialogPane().setContent(textFlow);

            // An empty expandable area expanded at once makes the pane show its details control,
            // the checkbox, without showing any extra content.
            alert.getDialogPane().setExpandableContent(new Group());
            alert.getDialogPane().setExpanded(true);

            alert.getDialogPane().setGraphic(graphic);
            alert.setHeaderText("Zipped File Created Successfully");

            alert.setTitle("Cyber Triage");
            DialogUtils.configureAlert((Dialog) alert, null);
            Optional<ButtonType> result = alert.showAndWait();
            if (result.isPresent() && result.get() == ButtonType.OK) {
                return true;
            } else {
                return false;
            }
        }
    };
    }

    /**
     * Zips each file of the list into exportedFile; setExportedFile must be called before the task
     * runs.
     */
    class ZipTask extends Task<Void> {

        private final List<CTFile> files;

        private File exportedFile;

        public void setExportedFile(File exportedFile) {
            this.exportedFile = exportedFile;
        }

        ZipTask(List<CTFile> files) {
            this.files = files;
        }

        @Override
        protected Void call() throws Exception {
            ZipParameters zipParameters = new ZipParameters();
            // Every entry uses standard ZIP encryption with the fixed password and higher
            // compression.
            zipParameters.setEncryptFiles(true);
            zipParameters.setCompressionLevel(CompressionLevel.HIGHER);
            zipParameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);

            ZipFile zipFile = new ZipFile(exportedFile.getPath(), PASSWORD);
            // Holds the names already placed in this archive, shared by every file of the loop.
            Set<String> usedNames = new HashSet<>();

            for(CTFile ctFile : files) {
                try {
                    // Only the file name is used in the zip. A name already used gets a numeric
                    // prefix so files with the same name from different folders stay distinct.
                    zipParameters.setFileNameInZip(FileUtils.getUniqueName(ctFile.getFileName(), usedNames));
                    FileUtils.zipFileWithPassword(zipFile, zipParameters, ctFile);
                } catch (IOException ex) {
                    errorThrown.set(true);
                    LOGGER.warn("failed to zip files to disk", ex);
                }
            }

            return null;
        }
    }
}
