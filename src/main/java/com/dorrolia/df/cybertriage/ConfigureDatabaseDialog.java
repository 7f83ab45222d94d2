/*
 * Collects PostgreSQL hostname, port, username and password in a modal JavaFX dialog and checks
 * them with a real connection attempt before they can be saved. The constructor prepares the
 * icons, the progress row and the stylesheet. showDialog builds the form, wires the buttons and
 * blocks until the dialog closes. testPostgresConnection runs the attempt on a background Service
 * and reports the outcome in the row below the fields. The connectionSuccesful flag ties these
 * together: a successful test sets it, any field edit clears it, and Save closes the dialog
 * directly only while it is set; callers then read the tested values through getPostgresSettings.
 */
package com.dorrolia.df.cybertriage;

import com.dorrolia.df.cybertriage.core.db.DBProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.sleuthkit.datamodel.CaseDbConnectionInfo;
import org.sleuthkit.datamodel.TskData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a dialog that allows you to input PostgreSQL database settings and
 * test the connection.
 */
public class ConfigureDatabaseDialog {

	
	private final static Logger LOGGER = LoggerFactory.getLogger(ConfigureDatabaseDialog.class);

	private final ImageView databaseImageView;

	private final ImageView errorImageView;

	private final ImageView successfulImageView;

	private Stage ownerStage;

	/**
	 * The result type is a settings map, but showDialog sets no result converter, so callers take
	 * the tested values from getPostgresSettings rather than from the dialog result.
	 */
	final Dialog<Map<String,String>> dialog = new Dialog<>();



	final GridPane grid = new GridPane();
	final Label validationMsg = new Label();
	final HBox validationBox = new HBox();
	final HBox pinBox = new HBox();
	/**
	 * Placeholder for the message row with a 40-pixel minimum height; after each test its children
	 * are replaced by validationMsg, so only the latest result is shown.
	 */
	final HBox empty = new HBox();

	final TextField hostnameField = new TextField();
	final TextField portField = new TextField();
	final TextField usernameField = new TextField();
	final PasswordField passwordField = new PasswordField();

	/**
	 * Set by the service callbacks and cleared by the field listeners; Save checks it to decide
	 * between closing at once and testing first.
	 */
	final AtomicBoolean connectionSuccesful = new AtomicBoolean(false);
	
	/**
	 * Filled with the trimmed field values each time a test succeeds; it stays empty if no test
	 * has ever succeeded.
	 */
	private final Map<String,String> postgresSettings = new HashMap<>();


	
	public ConfigureDatabaseDialog(Window owner) {

		databaseImageView = new ImageView(this.getClass().getResource("images/postgres_logo.png").toString());
		databaseImageView.setFitHeight(50.0);
		databaseImageView.setSmooth(true);
		databaseImageView.setCache(true);
		databaseImageView.setPreserveRatio(true);

		errorImageView = new ImageView(this.getClass().getResource("images/error.png").toString());
		errorImageView.setSmooth(true);
		errorImageView.setCache(true);
		errorImageView.setPreserveRatio(true);

		successfulImageView = new ImageView(this.getClass().getResource("images/tick-octagon.png").toString());
		successfulImageView.setSmooth(true);
		successfulImageView.setCache(true);
		successfulImageView.setPreserveRatio(true);

		validationMsg.setWrapText(true);


		// A null owner leaves ownerStage null, so the dialog gets no owner; a non-null owner must
		// be a Stage or this cast throws ClassCastException.
		if (null != owner) {
			ownerStage = (Stage) owner;
		}

		//Progress indicator shown while the connection is being tested
		ProgressIndicator pin = new ProgressIndicator();
		// A negative progress value makes the indicator spin indeterminately, because the
		// connection test reports no measurable progress.
		pin.setProgress(-1.0F);
		pin.setPrefSize(16, 16);
		pinBox.setSpacing(5);
		Label progressMessage = new Label("Testing connection...");
		progressMessage.setMaxHeight(Double.MAX_VALUE);
		pinBox.getChildren().addAll(pin, progressMessage);

		dialog.getDialogPane().getStylesheets().add(this.getClass().getResource("Icons.css").toExternalForm());
	}



	public void showDialog(Map<String,String> currentPostgresSettings) {

		dialog.setTitle("PostgreSQL Database Settings");
		dialog.setHeaderText("Configure Database Settings");

		// The dialog's window is a Stage, which is the object that holds the window icon.
		Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
		//Set the application icon
		stage.getIcons().add(Branding.getLogo16());

		dialog.setGraphic(databaseImageView);
		dialog.initOwner(ownerStage);

		ButtonType testButtonType = new ButtonType("Test Connection", ButtonBar.ButtonData.OTHER);
		ButtonType okButtontype = new ButtonType("Save", ButtonBar.ButtonData.YES);
		// Cancel closes the dialog as usual, while Test Connection and Save are intercepted by the
		// event filters registered below.
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, testButtonType, okButtontype);

		//set up grid (padding is top, right, bottom, left)
		grid.setPadding(new Insets(20, 20, 0, 20));

		pinBox.setVisible(false);


		GridPane.setMargin(hostnameField, new Insets(5));
		hostnameField.setPrefWidth(250);
		hostnameField.setMaxWidth(250);

		GridPane.setMargin(portField, new Insets(5));
		portField.setPrefWidth(250);
		portField.setMaxWidth(250);

		GridPane.setMargin(usernameField, new Insets(5));
		usernameField.setPrefWidth(250);
		usernameField.setMaxWidth(250);

		GridPane.setMargin(passwordField, new Insets(5));
		passwordField.setPrefWidth(250);
		passwordField.setMaxWidth(250);

		empty.setMinHeight(40);

		validationMsg.setMaxHeight(Double.MAX_VALUE);

		grid.add(new Label("Hostname:"), 0, 0);
		grid.add(hostnameField, 1, 0);
		grid.add(new Label("Port number:"), 0, 1);
		grid.add(portField, 1, 1);
		grid.add(new Label("Username:"), 0, 2);
		grid.add(usernameField, 1, 2);
		grid.add(new Label("Password:"), 0, 3);
		grid.add(passwordField, 1, 3);
		grid.add(empty, 0, 4, 2, 1);
		// pinBox occupies the same two-column cell as the message placeholder and stays hidden
		// until a test is running, so the spinner and the result appear in the same place.
		grid.add(pinBox, 0, 4, 2, 1);

		hostnameField.setText(currentPostgresSettings.getOrDefault("hostname", ""));
		// Keys missing from the map give empty text, except port, which falls back to 5432; a map
		// holding only a hostname therefore shows that host and port 5432, with both buttons
		// disabled until username and password are typed.
		portField.setText(currentPostgresSettings.getOrDefault("port", "5432"));
		usernameField.setText(currentPostgresSettings.getOrDefault("username", ""));
		passwordField.setText(currentPostgresSettings.getOrDefault("password", ""));

		final Button okButton = (Button) dialog.getDialogPane().lookupButton(okButtontype);

		final Button testButton = (Button) dialog.getDialogPane().lookupButton(testButtonType);

		okButton.setDisable(true);
		testButton.setDisable(true);
		dialog.getDialogPane().setContent(grid);


		// Both buttons follow the same rule: disabled while any of the four fields is empty.
		// isEmpty checks length only, so a field containing just spaces counts as filled.
		testButton.disableProperty().bind(
				Bindings.isEmpty(hostnameField.textProperty())
						.or(Bindings.isEmpty(portField.textProperty()))
						.or(Bindings.isEmpty(usernameField.textProperty()).or(Bindings.isEmpty(passwordField.textProperty()))));


		okButton.disableProperty().bind(
				Bindings.isEmpty(hostnameField.textProperty())
						.or(Bindings.isEmpty(portField.textProperty()))
						.or(Bindings.isEmpty(usernameField.textProperty()).or(Bindings.isEmpty(passwordField.textProperty()))));




		/*
		 * ChangeListener to invalidate the tested connection if an input field is altered.
		 */
		hostnameField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
			if (!oldValue.equals(newValue)) {
				// Only a true flag is flipped, so any edit after a successful test forces the next
				// Save to test again.
				connectionSuccesful.compareAndSet(true, false);
			}

		});

		/*
		 * ChangeListener to invalidate the tested connection if an input field is altered.
		 */
		usernameField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
			if (!oldValue.equals(newValue)) {
				connectionSuccesful.compareAndSet(true, false);
			}
		});

		/*
		 * ChangeListener to invalidate the tested connection if an input field is altered.
		 */
		passwordField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
			if (!oldValue.equals(newValue)) {
				connectionSuccesful.compareAndSet(true, false);
			}

		});

		portField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
			if (!oldValue.equals(newValue)) {
				connectionSuccesful.compareAndSet(true, false);
			}
		});


		/*
		 * okButton click tests the connection first unless it has already succeeded.
		 */
		okButton.addEventFilter(ActionEvent.ACTION, event -> {
			// Without a successful test since the last edit, Save starts a test that closes the
			// dialog on success and consumes this click so the dialog stays open meanwhile; after
			// a successful test, the click passes through and closes the dialog.
			if (!connectionSuccesful.get()) {
				testPostgresConnection(true);
				event.consume();
			}
		});

		testButton.addEventFilter(ActionEvent.ACTION, event -> {
			// The click is always consumed, so testing never closes the dialog by itself.
			testPostgresConnection(false);
			event.consume();
		});


		// Blocks until the dialog is hidden by Cancel, by Save after a successful test, or by a
		// Save-triggered test that succeeds.
		dialog.showAndWait();



	}

	/**
	 * Returns the live map, not a copy; it holds the values of the last successful test even if
	 * the dialog was cancelled afterwards.
	 */
	public Map<String,String> getPostgresSettings() {
		return postgresSettings;
	}

	/**
	 * Tests the connection to the PostgreSQL database.
	 */
	private void testPostgresConnection(boolean closeDialog) {
		// A new Service is built on each call; its overridden callbacks run on the JavaFX
		// application thread, while the task's call method runs on a background thread.
		Service<Boolean> testConnectionService = new Service<Boolean>() {
			@Override
			protected Task<Boolean> createTask() {
				return new Task<Boolean>() {
					@Override
					protected Boolean call() throws Exception {

						// Waits two seconds before connecting, so the spinner stays visible for at
						// least that long.
						Thread.sleep(2000);
						CaseDbConnectionInfo caseDbConnectionInfo = new CaseDbConnectionInfo(hostnameField.getText().trim(),
								portField.getText().trim(), usernameField.getText().trim(), passwordField.getText().trim(),
								TskData.DbType.POSTGRESQL);

						// Any exception thrown by tryConnect fails the task and leads to failed();
						// reaching the return means the connection attempt went through.
						DBProvider.tryConnect(caseDbConnectionInfo, "");
						return true;
					}
				};
			}

			@Override
			protected void failed() {

				pinBox.setVisible(false);
				// The exception message is shown as-is next to the error icon.
				validationMsg.setText(getException().getMessage());
				validationMsg.setGraphic(errorImageView);
				empty.getChildren().clear();
				empty.getChildren().add(validationMsg);

				connectionSuccesful.set(false);

			}

			@Override
			protected void succeeded() {
				super.succeeded();

				pinBox.setVisible(false);
				validationMsg.setGraphic(successfulImageView);
				validationMsg.setText("Connection successful");
				empty.getChildren().clear();
				empty.getChildren().add(validationMsg);
				// Setting the flag here lets a later Save close the dialog without retesting, as
				// long as no field changes first.
				connectionSuccesful.set(true);


				// The values are read from the fields again at this point and trimmed the same way
				// as the values used for the connection attempt.
				postgresSettings.put("hostname", hostnameField.getText().trim());
				postgresSettings.put("port", portField.getText().trim());
				postgresSettings.put("username", usernameField.getText().trim());
				postgresSettings.put("password", passwordField.getText().trim());

				// Only a test started from Save closes the dialog; a test started from Test
				// Connection leaves it open.
				if(closeDialog) {
					dialog.hide();
				}

			}

			@Override
			protected void running() {
				super.running();
				// Shows the spinner once the task is running; succeeded and failed hide it again.
				pinBox.setVisible(true);

			}

			@Override
			public void start() {
				super.start();
				// Clears the previous message and icon after starting, so an old result is not
				// left beside the new attempt.
				validationMsg.setGraphic(null);
				validationMsg.setText("");
			}

		};

		testConnectionService.start();

	}

}
