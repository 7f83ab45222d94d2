/*
 * Builds a modal dialog that asks for a new password twice and returns the trimmed new password,
 * or nothing when cancelled. The constructor prepares the images, the tooltip and the help button.
 * showDialog then assembles the grid, keeps OK disabled until both fields have text, and blocks OK
 * with an inline error while the two entries differ.
 */
package com.dorrolia.df.cybertriage;

import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePasswordDialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChangePasswordDialog.class);

    private final ImageView loginImage;
    private final ImageView errorImage;
    private Stage ownerStage;

    final HBox pinBox = new HBox();
    final Dialog<String> dialog = new Dialog<>();
    final Tooltip tTip = new Tooltip();
    final Button ttButton;
    final GridPane grid = new GridPane();
    final Label errorMsg = new Label("Passwords are incorrect.");
    final HBox errorBox = new HBox();
    final PasswordField newPassword = new PasswordField();
    final PasswordField confirmPassword = new PasswordField();

    /**
     * owner, when not null, must be a Stage, or the cast throws ClassCastException.
     */
    public ChangePasswordDialog(Window owner, final char[] oldPswd) {

        loginImage = new ImageView(this.getClass().getResource("images/login.png").toString());
        loginImage.setFitHeight(50);
        loginImage.setSmooth(true);
        loginImage.setCache(true);
        loginImage.setPreserveRatio(true);

        errorImage = new ImageView(this.getClass().getResource("images/error.png").toString());
        errorImage.setSmooth(true);
        errorImage.setCache(true);
        errorImage.setPreserveRatio(true);

        if (null != owner) {
            ownerStage = (Stage) owner;
        }
        ProgressIndicator pin = new ProgressIndicator();
        // A negative progress value makes the indicator indeterminate.
        pin.setProgress(-1.0f);
        pinBox.setSpacing(5);
        pinBox.setAlignment(Pos.CENTER);
        pinBox.getChildren().addAll(pin);

        dialog.getDialogPane().getStylesheets().add(this.getClass().getResource("Icons.css").toExternalForm());

        tTip.setWrapText(true);
        tTip.setPrefWidth(300);

        // The same tooltip is shown by clicking the help button and is hidden when the mouse
        // leaves the error label.
        errorMsg.setOnMouseExited(event -> {
            tTip.hide();
        });
        errorMsg.setTooltip(tTip);

        ttButton = getTooltipHelpButton();
        ttButton.setOnMouseClicked(event -> {
            tTip.show(ttButton, event.getScreenX(), event.getScreenY());
        });

        ttButton.setTooltip(tTip);

    }

    /**
     * Blocks until the dialog closes. Call this at most once per instance, because each call adds
     * the button types and grid children again.
     */
    public Optional<String> showDialog() {

        dialog.setTitle("Change password.");
        dialog.setHeaderText("Change Team Client Password");
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(Branding.getLogo16());
        dialog.setGraphic(loginImage);

        dialog.initOwner(ownerStage);

        ButtonType okButtontype = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(okButtontype, ButtonType.CANCEL);

        grid.setPadding(new Insets(20, 20, 0, 20));

        GridPane.setMargin(newPassword, new Insets(5));
        newPassword.setPrefWidth(180);
        newPassword.setMaxWidth(180);

        GridPane.setMargin(confirmPassword, new Insets(5));
        confirmPassword.setPrefWidth(180);
        confirmPassword.setMaxWidth(180);

        errorMsg.setGraphic(errorImage);
        // Spacer row that keeps room for the error label, which the OK filter swaps in when the
        // entries differ.
        HBox empty = new HBox();
        empty.setMinHeight(40);

        errorMsg.setMaxHeight(Double.MAX_VALUE);

        grid.add(new Label("New Password:"), 0, 0);
        grid.add(newPassword, 1, 0);
        grid.add(new Label("Confirm Password:"), 0, 1);
        grid.add(confirmPassword, 1, 1);
        grid.add(empty, 0, 2, 2, 1);

        Button okButton = (Button) dialog.getDialogPane().lookupButton(okButtontype);
        okButton.setDisable(true);
        dialog.getDialogPane().setContent(grid);

        // OK is enabled only while both fields hold at least one character, spaces included.
        okButton.disableProperty().bind(Bindings.isEmpty(newPassword.textProperty())
                .or(Bindings.isEmpty(confirmPassword.textProperty())));

        // An event filter runs before the dialog's own OK handling, so consuming the event keeps
        // the dialog open; matching entries return early and let it close.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {

            // The entries are compared before trimming: "abc " and "abc" differ and are rejected,
            // while "abc " entered twice passes and yields "abc".
            if (newPassword.getText().equals(confirmPassword.getText())) {
               return; 
            } 
            
            Platform.runLater(() -> {
                empty.getChildren().clear();
                empty.getChildren().add(errorMsg);
            });

            event.consume();
        });

        // OK yields the trimmed new password; Cancel maps to null, which showAndWait reports as an
        // empty Optional.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButtontype) {
                return newPassword.getText().trim();
            }
            return null;
        });

        Optional<String> result = dialog.showAndWait();
        return result;
    }

    /**
     * Returns a transparent button whose 16 px icon comes from the helpIcon style class.
     */
    private Button getTooltipHelpButton() {

        ImageView helpIconImage = new ImageView();
        helpIconImage.setPreserveRatio(true);
        helpIconImage.setPickOnBounds(true);
        helpIconImage.setFitHeight(16.0);
        helpIconImage.setFitWidth(16.0);
        helpIconImage.getStyleClass().add("helpIcon");

        Button helpButton = new Button();
        helpButton.setGraphic(helpIconImage);
        helpButton.setStyle("-fx-background-color: null;");

        return helpButton;
    }

}
