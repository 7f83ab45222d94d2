/*
 * Builds the help panel for the user accounts view by loading its FXML into itself. The class
 * holds no state or logic of its own.
 */
package com.dorrolia.df.cybertriage.ui.views;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Help content for the user accounts view, laid out from UserPopOverView.fxml with this object
 * as root and controller.
 */
public class UserPopOverView extends VBox {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserPopOverView.class.getName());

    public UserPopOverView() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("UserPopOverView.fxml")); //NON-NLS
        // Root and controller must be set before load(), so that the FXML's root element fills
        // this VBox and its references resolve against this object.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // The failure is only logged, so the view is built empty instead of failing.
            LOGGER.error("Error occurred loading fxml file.", exception); //NON-NLS
        }
    }
}
