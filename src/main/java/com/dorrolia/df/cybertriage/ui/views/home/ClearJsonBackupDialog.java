/*
 * Builds a modal information dialog, owned by the given window, that reports the backup JSON
 * cleanup schedule chosen through the duration argument. Its only button is OK, and show blocks
 * until the dialog closes.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Callback;

public class ClearJsonBackupDialog {

    final Dialog<Boolean> confirmationDialog;
    final ImageView infoImageView;
    final ToggleGroup toggleGroup = new ToggleGroup();
    final RadioButton yesRadioButton = new RadioButton("Yes");
    final RadioButton noRadioButton = new RadioButton("No");

    /**
     * Appended to exactly once in the constructor, then copied into descriptionLabel.
     */
    StringBuilder description = new StringBuilder("The backup JSON cleanup has been ");
    Label descriptionLabel = new Label("");
    Label l3 = new Label("Press OK to continue.");

    final VBox content = new VBox(10, descriptionLabel, l3);
    /**
     * 
     * duration: 1 for daily, 7 for weekly, 30 for monthly, anything else for cancelled
     */
    public ClearJsonBackupDialog(String title, String headerText, int duration, boolean isHost, Window owner) {
        
        confirmationDialog = new Dialog<>();
        
        // For example, 7 gives "The backup JSON cleanup has been scheduled to occur weekly.",
        // while 0 or -1 falls to default and ends with "cancelled.".
        switch (duration) {
            case 1:
                description.append("scheduled to occur daily");
                break;
            case 7:
                description.append("scheduled to occur weekly.");
                break;
            case 30:
                description.append("scheduled to occur monthly.");
                break;
            default:
                description.append("cancelled.");
                break;
        }
        
        // The image path is resolved relative to this class's package; if the resource is absent,
        // getResource returns null and toString throws here.
        infoImageView = new ImageView(this.getClass().getResource("images/information.png").toString());
        infoImageView.setFitHeight(30.0);
        infoImageView.setSmooth(true);
        infoImageView.setCache(true);
        infoImageView.setPreserveRatio(true);

        confirmationDialog.setTitle(title);
        confirmationDialog.setHeaderText(headerText);
        confirmationDialog.initOwner(owner);
        confirmationDialog.setGraphic(infoImageView);
        descriptionLabel.setText(description.toString());
        
        content.setSpacing(10.0);
        content.prefWidth(300.0);
        content.prefHeight(300.0);
        
        confirmationDialog.getDialogPane().setContent(content);
        // The button list is cleared so that OK is the only button.
        confirmationDialog.getDialogPane().getButtonTypes().clear();

        confirmationDialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);

        // OK maps to the selected state of yesRadioButton. Any other button type maps to null,
        // which showAndWait reports as an empty Optional.
        confirmationDialog.setResultConverter(new Callback<ButtonType, Boolean>() {
            @Override
            public Boolean call(ButtonType dialogButton) {
                if (dialogButton == ButtonType.OK) {
                    return yesRadioButton.isSelected();
                }
                return null;
            }
        });
    }

    /**
     * showAndWait blocks the caller until the dialog closes and must be called on the FX thread.
     */
    public Optional<Boolean> show() {
        return confirmationDialog.showAndWait();
    }
}
