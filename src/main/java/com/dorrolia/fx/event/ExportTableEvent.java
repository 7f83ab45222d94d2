/*
 * Asks for a table export and passes along the JavaFX ActionEvent supplied by the sender,
 * unchanged.
 */
package com.dorrolia.fx.event;

import javafx.event.ActionEvent;

public class ExportTableEvent extends AbstractUIEvent {

    private final ActionEvent actionEvent;

    public ExportTableEvent(Object eventSource, ActionEvent actionEvent) {
        super(eventSource);
        this.actionEvent = actionEvent;
    }

    public ActionEvent getActionEvent() {
        return actionEvent;
    }
}
