/*
 * Asks for a username, domain and password for a remote host in a modal JavaFX dialog. When
 * validation is on, it checks them by running a mount-admin-share command before the dialog may
 * close. showDialog builds the form, restores the last user and domain saved for that host, and
 * blocks until the dialog closes, returning a domain-username-password triple or an empty
 * Optional. On Login, the event filter locks the form, shows a spinner and runs the command on a
 * background Service. The post processor then either fires Login again to close the dialog or
 * shows the error and unlocks the form. The error label and a help button share one tooltip
 * carrying the full error text.
 */
package com.dorrolia.df.cybertriage;

import com.dorrolia.df.cybertriage.process.ErrorListPostProcessorUtil;
import com.dorrolia.df.cybertriage.process.ICommand;
import com.dorrolia.df.cybertriage.process.ManagedProcessExecutor;
import com.dorrolia.df.cybertriage.process.MountAdminShareCommand;
import com.dorrolia.df.cybertriage.utils.CoreUtil;
import com.dorrolia.df.cybertriage.utils.StringEscapeUtil;

import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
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
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.lang3.tuple.Triple;
import org.openide.util.NbPreferences;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a dialog for username and password
 */
public class CredentialsDialog {
	// stores the last used user and domain per remote host
	private static final Preferences PREFERENCES = NbPreferences.forModule(CredentialsDialog.class);

	private final static Logger LOGGER = LoggerFactory.getLogger(CredentialsDialog.class);

	/**
	 * The login image displayed in the dialog window
	 */
	private final ImageView loginImage;

	/**
	 * Error image displayed on the error Label in the dialog window.
	 */
	private final ImageView errorImage;

	/**
	 * Flag to determine whether the credentials are to be validated.
	 */
	private final boolean validateCredentials;

	/**
	 * Associated hostname
	 */
	private final String hostname;

	/**
	 * Null when no owner was given; a non-null owner must be a Stage or the constructor's cast
	 * throws ClassCastException.
	 */
	private Stage ownerStage;

	/**
	 * progress indication, net command input hbox
	 */
	final HBox pinBox = new HBox();

	final Dialog<Triple<String, String, String>> dialog = new Dialog<>();

	final Tooltip tTip = new Tooltip();

	/**
	 * Help button placed beside the error label; clicking it opens the shared tooltip at the mouse
	 * position, so long error text can be read in full.
	 */
	final Button ttButton;

	final GridPane grid = new GridPane();

	/**
	 * Username
	 */
	final TextField username = new TextField();

	/**
	 * User domain
	 */
	final TextField userdomain = new TextField();

	final Label errorMsg = new Label("Logon failure: unknown user name or bad password.");

	final HBox errorBox = new HBox();

	final PasswordField password = new PasswordField();

	public CredentialsDialog(String hostName, Window owner) {
		// Defaults to validating the credentials before the dialog is allowed to close.
		this(hostName, owner, true);
	}

	public CredentialsDialog(String hostName, Window owner, boolean validateCredentials) {

		this.validateCredentials = validateCredentials;

		loginImage = new ImageView(this.getClass().getResource("images/login.png").toString());
		loginImage.setFitHeight(50.0);
		loginImage.setSmooth(true);
		loginImage.setCache(true);
		loginImage.setPreserveRatio(true);

		errorImage = new ImageView(this.getClass().getResource("images/error.png").toString());
		errorImage.setSmooth(true);
		errorImage.setCache(true);
		errorImage.setPreserveRatio(true);

		hostname = hostName;

		if (null != owner) {
			ownerStage = (Stage) owner;
		}

		ProgressIndicator pin = new ProgressIndicator();
		pin.setProgress(-1.0F);
		pinBox.setSpacing(5);
		pinBox.setAlignment(Pos.CENTER);
		pinBox.getChildren().addAll(pin);

		dialog.getDialogPane().getStylesheets().add(this.getClass().getResource("Icons.css").toExternalForm());

		tTip.setWrapText(true);
		tTip.setPrefWidth(300d);
		// Hides the shared tooltip when the mouse leaves the error label, including when the help
		// button opened it.
		errorMsg.setOnMouseExited((eve) -> {
			tTip.hide();
		});

		errorMsg.setTooltip(tTip);


		ttButton = getTooltipHelpButton();
		ttButton.setOnMouseClicked((eve) -> {
			tTip.show(ttButton, eve.getScreenX(), eve.getScreenY());

		});

		ttButton.setTooltip(tTip);

	}

	/**
	 * show the username dialog
	 *
	 * @return an {@link Optional} domain-username-password triple once the dialog is closed.
	 */
	public Optional<Triple<String, String, String>> showDialog() {
		//set params
		dialog.setTitle("Enter Network Password");
		dialog.setHeaderText("Enter your password to connect to: " + hostname);
		dialog.setGraphic(loginImage);
		dialog.initOwner(ownerStage);


		//Username dialog pane
		String buttonTxt = (validateCredentials) ? "Login" : "Ok";
		ButtonType loginButtonType = new ButtonType(buttonTxt, ButtonBar.ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(loginButtonType, ButtonType.CANCEL);

		//set up grid
		grid.setPadding(new Insets(20, 20, 0, 20));

		GridPane.setMargin(username, new Insets(5));
		username.setPrefWidth(180);
		username.setMaxWidth(180);
		username.setPromptText("Username");

		GridPane.setMargin(userdomain, new Insets(5));
		userdomain.setPrefWidth(180);
		userdomain.setMaxWidth(180);
		userdomain.setPromptText("Domain");

		Tooltip userDomainTTip = new Tooltip("To specify a domain user, enter the domain name.\n"
				+ "To specify a local user, use hostname as the domain name.");
		tTip.setWrapText(true);
		userdomain.setTooltip(userDomainTTip);

		GridPane.setMargin(password, new Insets(5));
		password.setPrefWidth(180);
		password.setMaxWidth(180);
		password.setPromptText("Password");

		/// error messages
		errorMsg.setGraphic(errorImage);
		HBox empty = new HBox();

		// Reserves room for the error row using the label's current height plus 24 pixels.
		empty.setMinHeight(errorMsg.getHeight() + 24);

		grid.add(new Label("Username:"), 0, 0);
		grid.add(username, 1, 0);
		grid.add(new Label("Domain:"), 0, 1);
		grid.add(userdomain, 1, 1);
		grid.add(new Label("Password:"), 0, 2);
		grid.add(password, 1, 2);
		grid.addRow(3, empty);
		// An empty box in column 2 reserves the column that later holds the spinner and the help
		// button.
		grid.addColumn(2, new HBox());

		final Button loginButton = (Button) dialog.getDialogPane().lookupButton(loginButtonType);
		// Starts disabled; the text listeners below enable it once username and password are both
		// non-blank.
		loginButton.setDisable(true);

		// validate the credentials with a net command before the dialog closes;
		// the post processor fires the button again once the command succeeds
		loginButton.addEventFilter(ActionEvent.ACTION, event -> {

			// Validation runs only while the button is enabled. The filter disables the button
			// before starting the command, so when the post processor fires it again after
			// success, this check fails, the event is not consumed and the dialog closes with the
			// login result. With validation off, every click passes straight through.
			if (!loginButton.isDisabled() && validateCredentials) {
				event.consume();

				// disable the input fields while processing.
				username.setDisable(true);
				userdomain.setDisable(true);
				password.setDisable(true);
				grid.getChildren().remove(errorMsg);
				grid.getChildren().remove(ttButton);

				// The spinner spans rows 0 and 1 of column 2 while the command runs, and every
				// failure path removes it.
				grid.add(pinBox, 2, 0, 1, 2);

				loginButton.setDisable(true);

				// User and domain are saved under host-specific keys when at least one of them is
				// non-blank, so a later dialog for the same host can prefill them; the password is
				// not stored.
				if(!username.getText().trim().isEmpty() || !userdomain.getText().trim().isEmpty()) {
					PREFERENCES.put(hostname + ".user", username.getText().trim());
					PREFERENCES.put(hostname + ".domain", userdomain.getText().trim());
				}


				// The user id is built from host, domain and username by CoreUtil.getFullUsername
				// and then escaped. Only the password is trimmed here.
				ICommand<List<String>, List<String>> netcommand = new MountAdminShareCommand.Builder()
						.hostName(hostname)
						//escape escape sequences
						.userId(StringEscapeUtil.escapeEscapeSequences(
								//generate full username
								CoreUtil.getFullUsername(hostname, userdomain.getText(), username.getText())))
						.password(password.getText().trim()).build();

				// The post processor receives the command's exit code and error output, while
				// exceptions thrown by mpe.call end in the task's failed method.
				ManagedProcessExecutor<List<String>, List<String>> mpe = new ManagedProcessExecutor<>(netcommand,
						Optional.of(getPostProcessor(loginButton)));

				Service<Integer> mpeService = new Service<Integer>() {
					@Override
					protected Task<Integer> createTask() {
						return new Task<Integer>() {
							@Override
							protected Integer call() throws Exception {
								return mpe.call();
							}

							@Override
							protected void failed() {
								LOGGER.error("Error during fx task Execution ", getException());
								// For an exception, the full toString is shown, including the
								// exception class. The same text goes into the tooltip for reading
								// in full.
								String fMsg = getException().toString();
								errorMsg.setText(fMsg);
								tTip.setText(fMsg);
								grid.add(ttButton, 2, 3);
								grid.add(errorMsg, 0, 3, 2, 1);
								reenableInputs(loginButton);
							}

						};
					}
				};
				mpeService.start();

			}
		});


		//get the last domain name
		Platform.runLater(() -> {
			// runLater defers this until after the method has registered the text listeners below,
			// so a restored username also updates the Login button state.
			userdomain.setText(PREFERENCES.get(hostname+".domain", ""));
		});

		//get the last username
		Platform.runLater(() -> {
			username.setText(PREFERENCES.get(hostname + ".user", ""));
		});


		// Enable login only when both username and password are entered.
		username.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
			// Whitespace-only input counts as empty; the domain is not required, so a blank domain
			// still allows login.
			String tempValue = newValue.trim();
			loginButton.setDisable(tempValue.isEmpty() || password.getText().trim().isEmpty());
			if (tempValue.isEmpty()) {
				return;
			}
		});

		password.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
			loginButton.setDisable(newValue.trim().isEmpty() || username.getText().trim().isEmpty());
		});

		dialog.getDialogPane().setContent(grid);

		// Deferred so that focus is requested only after the dialog has been built and shown.
		Platform.runLater(() -> username.requestFocus());

		// Convert the result to a domain-username-password triple when the login button is clicked.
		dialog.setResultConverter(dialogButton -> {
			// Only Login yields a value, with domain and username trimmed and the password
			// returned as typed. Other buttons give null, which showAndWait turns into an empty
			// Optional.
			if (dialogButton == loginButtonType) {
				return Triple.of(userdomain.getText().trim(), username.getText().trim(), password.getText());

			}
			return null;
		});

		return dialog.showAndWait();

	}

	private ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> getPostProcessor(final Button loginButton) {
		return (final Integer exitCode, final Optional<List<String>> errors, final Optional<List<String>> output) -> {
			// net command was successful, fire the login button again to close the dialog
			if (exitCode == 0) {
				Platform.runLater(() -> loginButton.fireEvent(new ActionEvent()));
			} else {
				//net command failed, try to retrieve error message;
				//if a message is found it is shown; the window is reenabled either way.
				String eMsg = ErrorListPostProcessorUtil.getNetuseErrorMessageString(errors);

				if (null != eMsg) {
					Platform.runLater(() -> {
						errorMsg.setText(eMsg);
						tTip.setText(eMsg);
						// The error label and help button go back to row 3; the login filter
						// removed them when the attempt started, so each failure adds them once.
						grid.add(ttButton, 2, 3);
						grid.add(errorMsg, 0, 3, 2, 1);
						grid.getChildren().remove(pinBox);
						username.setDisable(false);
						userdomain.setDisable(false);
						password.setDisable(false);
						loginButton.setDisable(false);

					});
				} else {
					Platform.runLater(() -> reenableInputs(loginButton));
				}

			}

		};
	}

	/**
	 * Undoes the lock set up by the login filter: removes the spinner and enables the three fields
	 * and the Login button.
	 */
	private void reenableInputs(final Button loginButton) {
		grid.getChildren().remove(pinBox);
		username.setDisable(false);
		userdomain.setDisable(false);
		password.setDisable(false);
		loginButton.setDisable(false);
	}

	/**
	 * Builds a button with no background whose 16-by-16 icon has no image URL here and is left to
	 * the helpIcon style class from the dialog's stylesheet.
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
