package com.dorrolia.df.cybertriage;

import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.commons.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog to gather credentials to use when connecting via a proxy.
 */
public class ProxyCredentialsDialog {

    private final static Logger LOGGER = LoggerFactory.getLogger(ProxyCredentialsDialog.class);

    private final ImageView loginImage;
    private final ImageView errorImage;

    //Inputs provided or initiated by the caller
    private final String hostname;
    /**
     * May be null, which leaves the username field empty and Delete disabled.
     */
    private final String currentUser;
    private final String currentDomain;
    /**
     * Stays null when no owner is given. A non-null owner must be a Stage, otherwise the cast at
     * 377 throws ClassCastException.
     */
    private Stage ownerStage;

    //Objects and variables used in dialog
    final HBox pinBox = new HBox();
    /**
     * The result triple holds username, password and domain, in that order.
     */
    final Dialog<Triple<String, String, String>> dialog = new Dialog<>();
    final Tooltip tTip = new Tooltip();
    final Button ttButton;
    final GridPane grid = new GridPane();
    final TextField username = new TextField();
    final TextField userdomain = new TextField();
    final Label errorMsg = new Label("Logon failure: unknown user name or bad password.");
    final HBox errorBox = new HBox();
    final PasswordField password = new PasswordField();

    /**
     * Dialog to gather credentials to use when connecting via a proxy.
     *
     * @param hostName      Host name
     * @param owner         owner of the dialog
     * @param currentDomain domain to populate value
     * @param currentUser   user to populate value
     */
    public ProxyCredentialsDialog(String hostName, Window owner, String currentDomain, String currentUser) {

        this.currentUser = currentUser;
        this.currentDomain = currentDomain;

        loginImage = new ImageView(getClass().getResource("images/login.png").toString());
        loginImage.setFitHeight(50);
        loginImage.setSmooth(true);
        loginImage.setCache(true);
        loginImage.setPreserveRatio(true); // maintain the aspect ratio
        errorImage = new ImageView(getClass().getResource("images/error.png").toString());
        errorImage.setSmooth(true);
        errorImage.setCache(true);
        errorImage.setPreserveRatio(true); // maintain the aspect ratio
        this.hostname = hostName;
        if (null != owner) {
            this.ownerStage = (Stage) owner;
        }
        ProgressIndicator pin = new ProgressIndicator();
        pin.setProgress(-1.0);
        pinBox.setSpacing(5.0);
        pinBox.setAlignment(Pos.CENTER);
        pinBox.getChildren().addAll(pin);

        // This stylesheet supplies the helpIcon style class used by the help button image.
        dialog.getDialogPane().getStylesheets().add(getClass().getResource("Icons.css").toExternalForm());
        tTip.setWrapText(true);
        tTip.setPrefWidth(300);
        // The tooltip is shown manually on click, so it is hidden explicitly when the mouse leaves
        // the label.
        errorMsg.setOnMouseExited((MouseEvent event) -> tTip.hide());
        errorMsg.setTooltip(tTip);
        ttButton = getTooltipHelpButton();
        ttButton.setOnMouseClicked((MouseEvent event) -> {
            tTip.show(ttButton, event.getScreenX(), event.getScreenY());
        });
        ttButton.setTooltip(tTip);
    }

    /**
     * Acquire credentials from the User using a dialog.
     *
     * @return a opaque structure containing the provided credentials
     */
    public Optional<Triple<String, String, String>> showDialog() {
        dialog.setTitle("Proxy User Credentials");
        dialog.setHeaderText(WordUtils.wrap("Enter proxy credentials to connect to: " + hostname, 50));
        dialog.setGraphic(loginImage);
        dialog.initOwner(ownerStage);

        // Set the button types. 
        ButtonType deleteButtonType = new ButtonType("Delete User", ButtonBar.ButtonData.LEFT);
        ButtonType loginButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(deleteButtonType, loginButtonType, ButtonType.CANCEL);

        //Get delete button and disable it by default
        Button deleteButton = (Button) dialog.getDialogPane().lookupButton(deleteButtonType);
        // Enabled at 429 only for an existing non-blank user, since there is nothing to delete
        // otherwise.
        deleteButton.setDisable(true);

        // Create the username and password labels and fields.  
        grid.setPadding(new Insets(20, 20, 0, 20));

        GridPane.setMargin(username, new Insets(5));
        username.setPrefWidth(180);
        username.setMaxWidth(180);
        username.setPromptText("Username");

        //If user has exisitng credentials,  prepopulate the fields and allow for deleting of credentials.
        if (Objects.nonNull(currentUser)) {
            username.setText(currentUser);
            if (StringUtils.isNotBlank(currentUser)) {
                deleteButton.setDisable(false);
            }
        }

        GridPane.setMargin(password, new Insets(5));
        password.setPrefWidth(180);
        password.setMaxWidth(180);
        password.setPromptText("Password");

        GridPane.setMargin(userdomain, new Insets(5));
        userdomain.setPrefWidth(180);
        userdomain.setMaxWidth(180);
        userdomain.setPromptText("Domain");
        if (Objects.nonNull(currentDomain)) {
            userdomain.setText(currentDomain);
        }

        //configure error message to avoid UI jumping around
        errorMsg.setGraphic(errorImage);
        HBox empty = new HBox();
        // Reserves a row of the error label's height plus 24 px, so the dialog keeps its size when
        // the message appears.
        empty.setMinHeight(errorMsg.getHeight()+24);

        grid.add(new Label("Username:"), 0, 0);
        grid.add(username, 1, 0);
        grid.add(new Label("Password:"), 0, 1);
        grid.add(password, 1, 1);
        grid.add(new Label("Domain:"), 0, 2);
        grid.add(userdomain, 1, 2);
        grid.addRow(3, empty);

        grid.addColumn(3, new HBox());

        Button loginButton = (Button) dialog.getDialogPane().lookupButton(loginButtonType);
        //Disable if credential information not provided
        loginButton.setDisable(true);

        // Do some validation (using the Java 8 lambda syntax).
        username.textProperty().addListener((observable, oldValue, newValue) -> {
            String tempValue = newValue.trim();
            loginButton.setDisable(tempValue.isEmpty() || password.getText().trim().isEmpty());
            if (tempValue.isEmpty()) {
                return;
            }
        });

        password.textProperty().addListener((observable, oldValue, newValue) -> {
            loginButton.setDisable(newValue.trim().isEmpty() || username.getText().trim().isEmpty());
        });

        dialog.getDialogPane().setContent(grid);

        // Request focus on the username field by default.
        Platform.runLater(() -> {
            username.requestFocus();
        });

        // Convert the result to a username, password and domain triple when the login button is clicked.
        dialog.setResultConverter(dialogButton-> {
            // OK returns the untrimmed texts. Delete returns three empty strings. Cancel returns
            // null, which gives an empty Optional, so callers can tell delete apart from cancel.
            if (dialogButton == loginButtonType) {
                return Triple.of(username.getText(), password.getText(), userdomain.getText());
            } else if (dialogButton == deleteButtonType) {
                return Triple.of("", "","");
            }
            return null;
        });

        Optional<Triple<String, String, String>> result = dialog.showAndWait();
        return result;
    }

    /**
     * Get the help button that shows the tooltip message.
     *
     * @return button for condition tooltip button
     */
    private Button getTooltipHelpButton() {
        ImageView helpIconImage = new ImageView();
        helpIconImage.setPreserveRatio(true);
        helpIconImage.setPickOnBounds(true);
        helpIconImage.setFitHeight(16);
        helpIconImage.setFitWidth(16);
        helpIconImage.getStyleClass().add("helpIcon");
        Button helpButton = new Button();
        helpButton.setGraphic(helpIconImage);
        helpButton.setStyle("-fx-background-color: null;");

        return helpButton;
    }

}
