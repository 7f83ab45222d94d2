/*
 * Wizard container, loaded from FXML, that registers two pages: CollectionDetails.fxml, passed
 * true, followed by LaunchStatusScreen.fxml, passed false.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import com.dorrolia.df.cybertriage.ui.models.SessionWizardData;

import javafx.fxml.FXML;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectFileContentContainer extends WizardContainer.AbstractWizardContainer<SessionWizardData> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CollectFileContentContainer.class);
    
    @FXML
    void initialize() {
        // Like the controllers' other asserts, this check only runs when assertions are enabled.
        assert getContainerPane() != null : "fx:id=\"stackPaneContainer\" was not injected: check your FXML file 'CollectFileContentContainer.fxml'.";

        init();
    }
    
    private void init() {
        
        // The pages are registered in this order, and only the first one gets the true flag.
        registerWizardContent("CollectionDetails.fxml", true);
        registerWizardContent("LaunchStatusScreen.fxml", false);
    }   

}
