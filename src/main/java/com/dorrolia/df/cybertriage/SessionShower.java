package com.dorrolia.df.cybertriage;

import javafx.scene.Scene;

/**
 * Instances are handed to SessionChooser implementations through setOwner.
 */
public interface SessionShower {
    /**
     * Show the incident summary for a completed session
     * @param sessionId ID of the session to show
     */
    public void showSessionSummary(Long sessionId, boolean isFromAcquisitionWizard);
    
    public Scene getScene();
}
