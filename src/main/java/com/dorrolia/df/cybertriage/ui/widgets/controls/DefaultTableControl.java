/*
 * A toolbar that loads its layout from DefaultTableControl.fxml, with itself as both root and
 * controller, and turns a click on the CSV export button into an ExportTableEvent posted on a
 * Guava EventBus. The constructor stores the export flag before loading, because the FXML loader
 * runs initialize during load and initialize reads that flag to enable or disable the button.
 * setEventBus must be called before the button can be clicked, since the action handler posts to
 * whatever getEventBus returns.
 */
package com.dorrolia.df.cybertriage.ui.widgets.controls;

import com.dorrolia.fx.event.ExportTableEvent;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default Table Control and Action Group.
 */
public class DefaultTableControl extends ToolBar implements InterComponentEventPublisher {

        private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTableControl.class.getName()); 

        @FXML
        private ResourceBundle resources;

        @FXML
        private URL location;

        @FXML
        private Button exportCSVButton;

        private EventBus eventBus;
        
        /**
         * Unboxed in initialize, so passing null to the constructor throws NullPointerException
         * during load.
         */
        private final Boolean isExportCSVEnabled;
        

    @FXML
    void initialize() {
        assert exportCSVButton != null : "fx:id=\"exportCSVButton\" was not injected: check your FXML file 'DefaultTableControl.fxml'.";
        
        exportCSVButton.setDisable(!isExportCSVEnabled);
    }
    
    @FXML
    void exportCSVAction(ActionEvent event) {
        // The event carries this control as its source along with the originating ActionEvent.
        getEventBus().post(new ExportTableEvent(this, event));
    }

    public DefaultTableControl() {
        // Export is enabled by default.
        this(true);
    }
    
    public DefaultTableControl(Boolean isExportCSVEnabled) {
        
        // Must be set before load(), which calls initialize and reads this flag.
        this.isExportCSVEnabled = isExportCSVEnabled;

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("DefaultTableControl.fxml"));

        fxmlLoader.setController(this);
        fxmlLoader.setRoot(this);

        // A load failure is only logged: the toolbar is left without its FXML content and
        // exportCSVButton stays null.
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Error SplitPaneControl loading fxml. ", exception);
        }
    }

    @Override
    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }
    
    @Override 
    public EventBus getEventBus() {
        return eventBus;
    }

}
