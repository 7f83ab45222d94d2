/*
 * Builds a modal dialog that confirms deleting a host or incident and also asks whether its
 * correlation information should be deleted. The constructor lays out the labels and a Yes/No
 * radio pair, adds OK and Cancel, and sets how the pressed button maps to a result. show() then
 * blocks until the dialog closes and hands back that result.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

class DeleteConfirmationDialog {
        final Dialog<Boolean> confirmationDialog = new Dialog<>();
        final ImageView infoImageView;   

        final ToggleGroup toggleGroup = new ToggleGroup();
        final RadioButton yesRadioButton = new RadioButton("Yes");
        final RadioButton noRadioButton = new RadioButton("No");
        
        Label cannotUndoLabel = new Label("This action cannot be undone.");
        Label descriptionLabel = new Label("");
        Label correlationLabel = new Label("");
        HBox radioHBox = new HBox(10, yesRadioButton, noRadioButton);
        /**
         * The correlation question and its Yes/No choice share one row.
         */
        HBox correlationBox = new HBox(10, correlationLabel, radioHBox);
        Label confirmLabel = new Label("Press OK to confirm and continue.");
        final VBox content = new VBox(10, cannotUndoLabel, descriptionLabel, correlationBox, confirmLabel);

        public DeleteConfirmationDialog(String title, String headerText, String description, boolean isHost, Window owner) {
            // The image path is resolved relative to this class's package; if the resource is
            // missing, getResource returns null and toString throws a NullPointerException.
            infoImageView = new ImageView(getClass().getResource("images/information.png").toString());
            infoImageView.setFitHeight(30);
            infoImageView.setSmooth(true);
            infoImageView.setCache(true);
            infoImageView.setPreserveRatio(true);          
            confirmationDialog.setTitle(title);
            confirmationDialog.setHeaderText(headerText);
            confirmationDialog.initOwner(owner);
            confirmationDialog.setGraphic(infoImageView);

            descriptionLabel.setText(description);
            correlationLabel.setText("Would you also like to delete correlation information for this " + (isHost ? "host" : "incident") + "?");
            // Sharing one toggle group makes Yes and No mutually exclusive, and since neither
            // starts selected, the selected toggle is null at first.
            yesRadioButton.setToggleGroup(toggleGroup);
            noRadioButton.setToggleGroup(toggleGroup);
            
            content.setSpacing(10);
            content.prefWidth(300);
            content.prefHeight(300);
            confirmationDialog.getDialogPane().setContent(content);

            // Button types must be in place before lookupButton below can find the OK node to
            // bind.
            confirmationDialog.getDialogPane().getButtonTypes().clear();
            confirmationDialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

            // OK stays disabled until the user answers the correlation question
            Node okButton = confirmationDialog.getDialogPane().lookupButton(ButtonType.OK);
            okButton.disableProperty().bind(toggleGroup.selectedToggleProperty().isNull());

            // Result is whether correlation data should also be deleted; null when cancelled
            confirmationDialog.setResultConverter(dialogButton -> {
                if (dialogButton == ButtonType.OK) {
                    return yesRadioButton.isSelected();
                }
                return null;
            });
        }

        /**
         * Returns empty when cancelled, true when OK is pressed with Yes chosen, and false when OK
         * is pressed with No chosen.
         */
        public Optional<Boolean> show() {
            return confirmationDialog.showAndWait();
        }
    }
