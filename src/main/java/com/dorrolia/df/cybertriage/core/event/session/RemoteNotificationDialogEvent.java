/*
 * Holds what a client needs to open a JavaFX alert for a collection: the alert type, header,
 * content and modality. The fields are not final and nothing in the class sets them, so
 * deserialization fills them, and any left out of the JSON stay null.
 */
package com.dorrolia.df.cybertriage.core.event.session;

import com.dorrolia.df.cybertriage.core.event.SessionEventBase;

import javafx.scene.control.Alert;
import javafx.stage.Modality;

/**
 * A dialog that the server asks the clients showing a collection to open. It is only ever received
 * from the bus.
 */
public class RemoteNotificationDialogEvent extends SessionEventBase {

    private Alert.AlertType alertType;
    private String headerText;
    private String contentText;
    private Modality modality;

    /**
     * Used by Jackson when the event arrives from the bus; it fills the fields behind the getters.
     */
    private RemoteNotificationDialogEvent() {
    }

    public Alert.AlertType getAlertType() {
        return alertType;
    }

    public String getHeaderText() {
        return headerText;
    }

    public String getContentText() {
        return contentText;
    }

    public Modality getModality() {
        return modality;
    }
}
