/*
 * Builds a footer bar from Footer.fxml, with this object as both the root and the controller, and
 * routes its three buttons to actions. The extract button opens a modal dialog. When the dialog
 * yields data, it runs an agent extraction into the chosen folder with the chosen S3 client
 * settings. The options and about buttons each give a new action the parent node and hand it the
 * click event.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import com.dorrolia.df.cybertriage.ui.actions.ExtractAgentAction;
import com.dorrolia.df.cybertriage.ui.actions.ShowAboutAction;
import com.dorrolia.df.cybertriage.ui.actions.ShowOptionsAction;
import com.dorrolia.df.cybertriage.utils.DialogUtils;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Footer extends HBox {

    private final static Logger LOGGER =
            LoggerFactory.getLogger(Footer.class);
    
    @FXML
    private Button extractCollectionToolButton;

    @FXML
    private Button optionsButton;
    
    @FXML
    private Button aboutButton;

    @FXML
    void extractCollectionToolAction(ActionEvent event) {
        ExtractToolsDialog extractToolsDialog = new ExtractToolsDialog();
        // The dialog is shown against the window of the parent's scene, so the footer must already
        // sit in a scene when clicked. The dialog data is read only after this call returns.
        DialogUtils.showDialog(extractToolsDialog, "Extract Collection tool",
                this.getParent().getScene().getWindow());
        ExtractToolDialogData extractToolDialogData = 
                extractToolsDialog.getExtractToolDialogData();
        // No extraction runs when the dialog gives no data.
        if (Objects.nonNull(extractToolDialogData)) {
            ExtractAgentAction extractAgentAction = new ExtractAgentAction(
                    this.getParent().getScene().getWindow(),
                    new File(extractToolDialogData.getExtractPath()), 
                    extractToolDialogData.getS3ClientConfig());
            // The action is called directly rather than from a UI event, so it receives a null
            // event.
            extractAgentAction.handle(null);
        }
    }

    @FXML
    void optionsButtonAction(ActionEvent event) {
        ShowOptionsAction showOptionsAction =  new ShowOptionsAction(
                this.getParent());
        showOptionsAction.handle(event);
    }
    
    @FXML
    void aboutButtonAction(ActionEvent event) {
        ShowAboutAction showAboutAction =  new ShowAboutAction(
                this.getParent());
        showAboutAction.handle(event);        
    }

    /**
     * The FXML loader calls this after it injects the fields. The asserts fire only when
     * assertions are enabled.
     */
    @FXML
    void initialize() {
        assert extractCollectionToolButton != null : "fx:id=\"extractCollectionToolButton\" was not injected: check your FXML file 'footer.fxml'.";
        assert optionsButton != null : "fx:id=\"optionsButton\" was not injected: check your FXML file 'footer.fxml'.";
        assert aboutButton != null : "fx:id=\"aboutButton\" was not injected: check your FXML file 'footer.fxml'.";

        init();
    }
    
    private void init() {
        
    }
    
    public Footer() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
                "Footer.fxml"));
        // Setting the root and controller before load lets the FXML fill this HBox and inject the
        // @FXML fields into this instance.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // A load failure is only logged, so the footer stays empty and its button fields stay
            // null.
            LOGGER.error("Couldnt load fxml", exception);
        }
    }

}
