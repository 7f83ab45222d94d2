/*
 * Contract for one wizard page: the container injects itself, keys the page by getName, calls
 * initView on entry, finishedLoadingAnimation after sliding in, and unloadView on leaving.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import javafx.event.ActionEvent;
import javafx.scene.Node;

public interface WizardContent  {
    
    void setWizardContainer(WizardContainer wizardContainer);
    
    Node getRoot();
    
    String getName();
    
    void setPreviousSceneName(String previousSceneName);
    
    String getPreviousSceneName();
        
    void initView();
    
    /**
     * Invoked when Node is loaded and fully animated into view.
     */
    default void finishedLoadingAnimation() {}
    
    default void unloadView() {}

    default void handleWindowClose(ActionEvent event) {}
}
