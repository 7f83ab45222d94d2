/*
 * Acts as the FXML controller of a wizard page. After loading, the wizard passes in its container
 * and the name of the previous page. On every visit initView resets the form, and focus goes to
 * the name field once the page's animation ends. createIncidentAction validates the name on the FX
 * thread and then runs a PerformActionService, whose task checks for a duplicate and adds the
 * incident. On success the page either shows the duplicate message or hands the new incident to
 * the container.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.utils.CTNameValidator;
import com.dorrolia.df.cybertriage.utils.PerformActionService;

import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wizard page named "New Incident": takes a name and a description, creates the incident through
 * the IncidentManager and opens the incident dashboard for it.
 */
public class NewIncident implements WizardContent {

    private static final Logger LOGGER = LoggerFactory.getLogger(NewIncident.class);

    /**
     * The page's name in the wizard; getName returns it, and it is passed to advance as the page
     * being left.
     */
    static final String NAME = "New Incident";

    @FXML
    private VBox newIncidentPane;

    @FXML
    private TextField incidentNameText;

    @FXML
    private TextArea descriptionText;

    @FXML
    private Label errorLabel;

    @FXML
    private Button createButton;

    @FXML
    private Button backButton;

    /**
     * Set through setWizardContainer after loading; until then the actions do nothing.
     */
    private WizardContainer wizardContainer;

    /**
     * Name of the page this one was reached from, used by the Back button; when it is blank, Back
     * goes to "Home".
     */
    private String previousSceneName;

    @FXML
    void initialize() {
        // These checks run only when assertions are enabled; they catch fx:id names that differ
        // between the FXML and the fields.
        assert newIncidentPane != null : "fx:id=\"newIncidentPane\" was not injected: check your FXML file 'NewIncident.fxml'.";
        assert incidentNameText != null : "fx:id=\"incidentNameText\" was not injected: check your FXML file 'NewIncident.fxml'.";
        assert descriptionText != null : "fx:id=\"descriptionText\" was not injected: check your FXML file 'NewIncident.fxml'.";
        assert errorLabel != null : "fx:id=\"errorLabel\" was not injected: check your FXML file 'NewIncident.fxml'.";
        assert createButton != null : "fx:id=\"createButton\" was not injected: check your FXML file 'NewIncident.fxml'.";
        assert backButton != null : "fx:id=\"backButton\" was not injected: check your FXML file 'NewIncident.fxml'.";

        // This binding checks only for an empty field; a name made of spaces keeps the button
        // enabled and is refused later by validateIncidentName.
        createButton.disableProperty().bind(incidentNameText.textProperty().isEmpty());
        // The label takes up space only while it holds text, because managed follows visible,
        // which follows non-empty text.
        errorLabel.visibleProperty().bind(errorLabel.textProperty().isNotEmpty());
        errorLabel.managedProperty().bind(errorLabel.visibleProperty());
        // A message about the name goes away as soon as the name is edited.
        incidentNameText.textProperty().addListener((observable, oldValue, newValue) -> errorLabel.setText(""));
    }

    @FXML
    void gotoHomeAction(ActionEvent event) {
        if (Objects.nonNull(wizardContainer)) {
            wizardContainer.advance(getName(), "Home", WizardContainer.TxDirection.BACKWARD);
        }
    }

    @FXML
    void backButtonAction(ActionEvent event) {
        if (Objects.nonNull(wizardContainer)) {
            String previous = StringUtils.isNotBlank(previousSceneName) ? previousSceneName : "Home";
            wizardContainer.advance(getName(), previous, WizardContainer.TxDirection.BACKWARD);
        }
    }

    /**
     * Checks the name, then in the background behind a progress dialog creates the incident and
     * opens its dashboard. Names are trimmed. A name that is not allowed, or that an existing
     * incident already has (the incident manager compares names ignoring case), is refused with
     * a message on the page.
     */
    @FXML
    void createIncidentAction(ActionEvent event) {
        if (Objects.isNull(wizardContainer)) {
            return;
        }
        // Trimming first means that "  case1 " is checked, searched for and stored as "case1".
        final String incidentName = incidentNameText.getText().trim();
        final String description = descriptionText.getText();
        String error = validateIncidentName(incidentName);
        if (error != null) {
            errorLabel.setText(error);
            return;
        }
        // Clears any earlier duplicate message before the background work starts.
        errorLabel.setText("");

        // The window may be null if the page is not in a scene; it is passed both as the dialog
        // owner and to exec.
        Window window = newIncidentPane.getScene() != null ? newIncidentPane.getScene().getWindow() : null;
        // The callable gives null when an incident with the name exists already.
        PerformActionService<Incident> createIncidentService = new PerformActionService<>(window, "Creating Incident...", false,
                () -> IncidentManager.getInstance().getIncident(incidentName).isPresent()
                        ? null
                        : IncidentManager.getInstance().addIncident(incidentName, description), null);
        // Succeeded handlers run on the FX thread, so the label and the container can be changed
        // here.
        createIncidentService.setOnSucceeded(workerStateEvent -> {
            Incident incident = createIncidentService.getValue();
            // Reached when the callable found an existing incident of the same name; the page
            // stays open with the name kept for editing.
            if (incident == null) {
                errorLabel.setText("An incident named \"" + incidentName + "\" already exists. Please choose another name or open that incident.");
                return;
            }
            LOGGER.info("Incident {} created", incident.getName());
            // The second argument is passed to the container as true; what it controls depends on
            // the container.
            wizardContainer.showIncidentSummary(incident, true);
        });
        createIncidentService.exec(true, window);
    }

    /**
     * The message to show for a (trimmed) name that cannot be used, or null.
     */
    static String validateIncidentName(String incidentName) {
        // Catches empty and all-whitespace names before the character check, so each case gets its
        // own message.
        if (StringUtils.isBlank(incidentName)) {
            return "Please enter a name for the incident.";
        }
        // The allowed character set is decided by CTNameValidator; the message lists what it is
        // expected to allow.
        if (!CTNameValidator.isValidIncidentName(incidentName)) {
            return "Incident Name contains characters that are not allowed.\nAllowed characters are A-Za-z0-9-_()";
        }
        return null;
    }

    @Override
    public void setWizardContainer(WizardContainer wizardContainer) {
        this.wizardContainer = wizardContainer;
    }

    @Override
    public Node getRoot() {
        return newIncidentPane;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void setPreviousSceneName(String previousSceneName) {
        this.previousSceneName = previousSceneName;
    }

    @Override
    public String getPreviousSceneName() {
        return previousSceneName;
    }

    /**
     * Every visit starts with an empty form.
     */
    @Override
    public void initView() {
        // Clearing the name also runs the text listener, which empties the error label again.
        incidentNameText.clear();
        descriptionText.clear();
        errorLabel.setText("");
    }

    @Override
    public void finishedLoadingAnimation() {
        // Focus is requested only after the transition, so the field is ready for typing once it
        // is visible.
        incidentNameText.requestFocus();
    }
}
