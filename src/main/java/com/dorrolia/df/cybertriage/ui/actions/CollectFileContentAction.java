/*
 * Builds an action that opens a modal wizard window to collect the content of one file from the
 * host or image its collection came from. In stand-alone mode the constructor disables the action
 * when starting one more collection would pass the license's concurrent-collection limit. The
 * click handler loads the wizard FXML and fills a SessionWizardData from the file's collection:
 * incident, ingest type, host name, timestamp, quoted path and collection id. It passes that data
 * to the controller, resets the controller, and shows the window.
 */
package com.dorrolia.df.cybertriage.ui.actions;

import com.dorrolia.df.cybertriage.Branding;
import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.SessionManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.ui.models.SessionWizardData;
import com.dorrolia.df.cybertriage.ui.views.home.CollectFileContentContainer;
import com.dorrolia.df.cybertriage.utils.DialogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.controlsfx.control.action.Action;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectFileContentAction extends Action {
    private static final Logger LOGGER = LoggerFactory.getLogger(CollectFileContentAction.class.getName());

    public CollectFileContentAction(Window owner, CTFile ctFile) {
        super("Collect File Content");
        setLongText("Collect the file content from the target host or image.");
        setGraphic(CSSImageView.withStyleClass("fileDownloadIcon"));
        // Only stand-alone mode checks the limit; other modes leave the action enabled. Example:
        // with a limit of 2 and 2 active collections, 3 > 2, so the action is disabled. With 1
        // active collection, 2 > 2 is false and the action stays enabled.
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.STAND_ALONE) {
            try {
                Set<Long> activeSessionIds = SessionManager.getInstance().getActiveCollectionIds();
                int activeSessionCount = activeSessionIds.size();
                if (activeSessionCount + 1 > LicenseManager.getInstance().getLicense().getMaxConcurrentCollections()) {
                    setDisabled(true);
                }
            } catch (AppException ex) {
                // If the session or license lookup fails, the error is only logged and the action
                // keeps its enabled state.
                LOGGER.error(ex.getMessage(), ex);
            }
        }
        initHandler(ctFile);
    }

    private void initHandler(CTFile ctFile) {
        // With a null file no handler is set, and the error alert appears at once, during
        // construction, not when the action is triggered.
        if (ctFile != null) {
            setEventHandler(t -> {
                Stage stage = new Stage();

                stage.getIcons().addAll(Branding.getLogos());

                stage.setTitle("Cyber Triage | Collect File Content");

                // The close-request handler does nothing and does not consume the event, so
                // closing the window goes ahead normally.
                stage.setOnCloseRequest(event -> {
                });
                FXMLLoader loader = new FXMLLoader(CollectFileContentContainer.class.getResource("CollectFileContentContainer.fxml"));

                try {
                    Parent wizardScene = loader.load();
                    CollectFileContentContainer fileCollectionController = loader.getController();

                    // Optional.get() throws NoSuchElementException when no cached incident matches
                    // the collection's incident name. The IOException handler below does not catch
                    // that exception.
                    Incident incident = CachedIncidents.get().getIncident(ctFile.getCollection().getIncidentName()).get();
                    SessionWizardData wizardData = new SessionWizardData(incident, false);
                    wizardData.setCollectionType(SessionWizardData.CollectionType.FILE_CONTENT_UPDATE);
                    wizardData.setSessionSource(ctFile.getCollection().getIngestType());
                    wizardData.setHostName(ctFile.getCollection().getHostName());
                    wizardData.setTimestamp(ctFile.getCollection().getTimestamp());
                    // The stored path is wrapped in double quotes by getFilepath.
                    wizardData.setContentCollectFilePath(getFilepath(ctFile.getPath()));
                    wizardData.setScanOptions(new ArrayList<>());
                    wizardData.setCollectionId(ctFile.getCollectionId());
                    // The controller receives its wizard data before reset() is called, and the
                    // scene is shown only after both calls.
                    fileCollectionController.setWizardData(wizardData);
                    fileCollectionController.reset();

                    // Display the stage with the wizard scene set on it
                    stage.setScene(new Scene(wizardScene));
                    stage.setResizable(true);
                    // JavaFX requires initModality before the stage is first shown, otherwise it
                    // throws IllegalStateException. APPLICATION_MODAL blocks input to the
                    // application's other windows while the wizard is open.
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.show();
                    stage.toFront();
                } catch (IOException ex) {
                    // Only an FXML load failure is caught here. It is logged and shown to the user
                    // in an exception alert.
                    LOGGER.error("Error during file content collection", ex);
                    Alert alert = DialogUtils.newExceptionAlert("File content cannot be downloaded.",ex);
                    alert.showAndWait();
                }
            });
        } else {
            Alert alert = new Alert(Alert.AlertType.ERROR, "File content cannot be downloaded.");
            alert.showAndWait();
        }
    }

    /**
     * Wraps the path in double quotes without escaping anything inside it. For example, C:\Temp\a
     * b.txt becomes "C:\Temp\a b.txt", and a null path becomes "null" in quotes.
     */
    private String getFilepath(String path) {
        StringBuilder bldr = new StringBuilder();
        bldr.append("\"");
        bldr.append(path);
        bldr.append("\"");
        return bldr.toString();
    }
}
