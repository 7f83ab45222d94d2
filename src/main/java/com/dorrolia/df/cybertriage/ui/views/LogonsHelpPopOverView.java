/*
 * Loads a help pop-over panel from LogonsHelpPopOverView.fxml, with this VBox acting as both root
 * and controller, so the five fx:id boxes are injected into it. It has no behaviour of its own
 * beyond the layout the FXML defines.
 */
package com.dorrolia.df.cybertriage.ui.views;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogonsHelpPopOverView extends VBox {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogonsHelpPopOverView.class.getName());

    @FXML
    private HBox groupByHbox;

    @FXML
    private HBox orderByHbox;

    @FXML
    private HBox showSuspOnlyHbox;

    @FXML
    private HBox timeHbox;

    @FXML
    private HBox typeHbox;

    /**
     * Called by FXMLLoader once the fields are injected. The asserts only check injection, and
     * only when assertions are enabled.
     */
    @FXML
    void initialize() {
        assert groupByHbox != null : "fx:id=\"groupByHbox\" was not injected: check your FXML file 'LogonsHelpPopOverView.fxml'.";
        assert orderByHbox != null : "fx:id=\"orderByHbox\" was not injected: check your FXML file 'LogonsHelpPopOverView.fxml'.";
        assert showSuspOnlyHbox != null : "fx:id=\"showSuspOnlyHbox\" was not injected: check your FXML file 'LogonsHelpPopOverView.fxml'.";
        assert timeHbox != null : "fx:id=\"timeHbox\" was not injected: check your FXML file 'LogonsHelpPopOverView.fxml'.";
        assert typeHbox != null : "fx:id=\"typeHbox\" was not injected: check your FXML file 'LogonsHelpPopOverView.fxml'.";

    }

    public LogonsHelpPopOverView() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("LogonsHelpPopOverView.fxml")); //NON-NLS
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // A load failure is only logged, and the fields are left uninjected.
            LOGGER.error("Error occurred loading fxml file.", exception); //NON-NLS
        }
    }

}
