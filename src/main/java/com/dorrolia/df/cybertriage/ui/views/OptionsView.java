/*
 * Loads the options panel layout from OptionsView.fxml into this VBox, which acts as its own
 * controller, and exposes the two injected stack panes so callers can place content in them.
 */
package com.dorrolia.df.cybertriage.ui.views;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptionsView extends VBox {
    private static final Logger LOGGER = LoggerFactory.getLogger(OptionsView.class.getName());

    @FXML
    private StackPane containerPane;

    @FXML
    private StackPane settingsContainer;

    @FXML
    void initialize() {
        assert containerPane != null : "fx:id=\"containerPane\" was not injected: check your FXML file 'OptionsView.fxml'.";
        assert settingsContainer != null : "fx:id=\"settingsContainer\" was not injected: check your FXML file 'OptionsView.fxml'.";

    }

    /**
     * A load failure is only logged, so the getters may then return null.
     */
    public OptionsView() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("OptionsView.fxml")); //NON-NLS
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Error loading the options panel", exception);
        }

    }

    /**
     * Injected from the FXML; callers fill this pane with the content to show.
     */
    public StackPane getContainer() {
        return containerPane;
    }

    public StackPane getSettingsContainer() {
        return settingsContainer;
    }

}
