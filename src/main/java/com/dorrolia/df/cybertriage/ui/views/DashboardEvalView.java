/*
 * Builds and shows an informational dialog, owned by the given window, telling the user that
 * sample data was ingested and is being scored. Its button opens a web page in the system browser.
 * The labels, layout and button type are created per instance in the initializer, and showDialog
 * puts them into the dialog pane.
 */
package com.dorrolia.df.cybertriage.ui.views;

import com.dorrolia.df.cybertriage.Branding;
import com.dorrolia.df.cybertriage.utils.DialogUtils;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Dialog letting the user know the auto-import of evaluation data has been initiated.
 */
public class DashboardEvalView {

    private static final Logger LOGGER = LoggerFactory.getLogger(DashboardEvalView.class.getName());

    final Dialog dialog = new Dialog();
    final Label label1;
    final Label label2;
    final VBox vBox;
    ButtonType visitWebsiteButtonType;
    private final Window owner;

    {
        label1 = new Label("The data from a possibly compromised laptop has been ingested and is being scored.");
        label2 = new Label("We will now bring you to a webpage with more details and challenge questions.");
        vBox = new VBox(5);
        // OK_DONE makes this a confirming button, so clicking it also closes the dialog once the
        // filter below has run.
        visitWebsiteButtonType = new ButtonType("Visit Website", ButtonBar.ButtonData.OK_DONE);
    }

    public DashboardEvalView(Window owner) {
        this.owner = owner;
    }

    public void showDialog() {
        DialogUtils.configureAlert(dialog, owner);
        dialog.setTitle("Cyber Triage");
        dialog.setHeaderText("Evaluation Data Imported");
        dialog.setGraphic(new ImageView(Branding.getLogo48()));

        vBox.getChildren().addAll(label1, label2);

        dialog.getDialogPane().setContent(vBox);

        dialog.getDialogPane().getButtonTypes().add(visitWebsiteButtonType);
        Button visitWebsiteButton = (Button) dialog.getDialogPane().lookupButton(visitWebsiteButtonType);
        // An event filter runs before the button's own action handling and does not consume the
        // event, so the page opens and the dialog then closes as usual. A failure to open the
        // browser is only logged.
        visitWebsiteButton.addEventFilter(ActionEvent.ACTION, event -> {
            try {
                Desktop.getDesktop().browse(URI.create("https://www.vendor.example/eval_data_202109_auto/?utm_source=Cyber+Triage+Tool&utm_campaign=Eval+Data+Auto/"));
            } catch (IOException ex) {
                LOGGER.error("Error loading the Cyber Triage Website", ex);
            }
        });

        // show returns at once instead of waiting for the dialog to close.
        dialog.show();

    }

}
