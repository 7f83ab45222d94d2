/*
 * Shows the dialog that asks the user to import a license, exit, or continue on the embedded
 * license, and turns the choice into a LicensePromptResponse. The embedded button's text selects
 * both the dialog's styling and its extra wording. Choosing import reopens the dialog until a file
 * is picked, and choosing "Start Evaluation" records the evaluation start date through
 * LicenseManager if none is stored.
 */
package com.dorrolia.df.cybertriage.license;

import com.dorrolia.df.cybertriage.Branding;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.dorrolia.df.cybertriage.utils.FileChooserUtils;

import java.io.File;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Advanced alerts and message boxes used for license validation
 * 
 */
public class LicenseValidationAlerts {

    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseValidationAlerts.class);
    
    /**
     * Returns a response holding the chosen file on import, an embedded-license response when the
     * embedded button is pressed, and null on exit or when the dialog is closed. The embedded
     * button type is always created, but it is added to the dialog only when embeddedOption is
     * set.
     */
    public static LicensePromptResponse promptForLicense(String prompt, boolean embeddedOption, String embeddedAddTxt, String embeddedButtonTxt, Window owner) {
        
        ButtonType loadLicenseButtonType = new ButtonType("Import License", ButtonBar.ButtonData.OK_DONE);
        ButtonType exitButtonType = new ButtonType("Exit", ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType embeddedButtonType = new ButtonType(embeddedButtonTxt, ButtonBar.ButtonData.YES);
        
        Alert alert;
        if (embeddedOption) {          
            alert = new Alert(Alert.AlertType.WARNING,
                    "",
                    embeddedButtonType, loadLicenseButtonType, exitButtonType 
            );  
        } else {
            alert = new Alert(Alert.AlertType.WARNING,
                    "",
                    loadLicenseButtonType, exitButtonType 
            );
        }
        DialogUtils.configureAlert(alert, owner);

        alert.setHeaderText(prompt);
       
        Node addText = new Text("");
        // Exact string matches pick one of the two welcome variants; any other button text keeps
        // the warning style and shows embeddedAddTxt, but only when embeddedOption is set.
        if (embeddedButtonTxt.equals("Start Evaluation")) {            
            alert.setTitle("Cyber Triage - Welcome");
            alert.setAlertType(Alert.AlertType.INFORMATION);
            
            alert.setGraphic(new ImageView(Branding.getLogo48()));
            
            TextFlow t = new TextFlow();
            t.getChildren().add(new Text("If you are evaluating the software, choose “Start Evaluation”." + System.lineSeparator()));
            t.getChildren().add(makeTextBold("NOTE"));
            t.getChildren().add(new Text(": Lite users should use the “Start Evaluation” option."));
            t.setLineSpacing(5.0);
            
            addText = t;
        } else if (embeddedButtonTxt.equals("Start Lite Mode")) {
            alert.setTitle("Cyber Triage - Welcome");
            alert.setAlertType(Alert.AlertType.INFORMATION);
            alert.setGraphic(new ImageView(Branding.getLogo48()));
            
            TextFlow t = new TextFlow();
            t.getChildren().add(new Text("If you want to evaluate the software, download the latest from cybertriage.com. " + System.lineSeparator()));
            // The lite-mode sentence appears only when the embedded button is actually offered.
            if (embeddedOption) {
                t.getChildren().add(new Text("Otherwise choose “Start Lite Mode” to use the free features."));                
            }
            t.setLineSpacing(5.0);
            
            addText = t;
        } else if (embeddedOption) {
            addText = new Text(embeddedAddTxt);
        }

        // The final content is the import hint, the variant text (an empty Text when no variant
        // applies), then the support contact line with the shared hyperlink.
        Text text = new Text("If you have a license, import it using the button below." + System.lineSeparator() + System.lineSeparator());

        TextFlow supportTextFlow = new TextFlow(
            text,        
            addText,
            new Text(System.lineSeparator() + System.lineSeparator() + "Contact "),
            LicenseValidationTask.HYPERLINK,
            new Text("if you have any questions.")
        );
        
        supportTextFlow.setMaxWidth(500);
        supportTextFlow.setPrefWidth(450);
        alert.getDialogPane().setContent(supportTextFlow);
        alert.setResizable(true);
        
        Optional<ButtonType> dialogResponse;
        while(true) {
            
            dialogResponse = alert.showAndWait();
            // Cancelling the file chooser logs an error and shows the same dialog again instead of
            // returning.
            if((dialogResponse.isPresent() && (dialogResponse.get() == loadLicenseButtonType))) {           
                File licenseFile = FileChooserUtils.showLicenseXMLChooser(null);
                if (licenseFile != null) {                  
                    return new LicensePromptResponse(licenseFile);
                } else {
                    LOGGER.error("no license selected");
                }
            } else {
                // Any other button, or closing the dialog with no result, ends the loop.
                break;
            }
        }
        
        if (dialogResponse.isPresent() && (dialogResponse.get() == embeddedButtonType)) {
            
            if (embeddedButtonTxt.equals("Start Evaluation")) {
                // Only the first evaluation start is recorded; an existing start date is kept, so
                // choosing the evaluation again does not reset the day count.
                if (LicenseManager.getInstance().getAppVersionEvalStartDate() == 0) {
                    LicenseManager.getInstance().writeAppVersionEvalStartDate();
                }
            }
            return new LicensePromptResponse(true); // signal to run in eval mode
        } else {
            return null;
        }
    }
    
    private static Text makeTextBold(String string) {
        Text text = new Text(string);
        text.setStyle("-fx-font-weight: bold");
        return text;
    }
}
