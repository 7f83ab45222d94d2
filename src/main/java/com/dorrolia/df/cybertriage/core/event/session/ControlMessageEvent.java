/*
 * Carries one control message from the collection tool for a collection, holding its type and its
 * text, both set once through the Jackson creator when the event is read from the bus; toString
 * hands back only the text.
 */
package com.dorrolia.df.cybertriage.core.event.session;

import com.dorrolia.df.cybertriage.core.event.SessionEventBase;
import com.dorrolia.df.cybertriage.cyberDbManager.ControlMessageType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A control message from the collection tool (a data type started or completed) with its text.
 */
public class ControlMessageEvent extends SessionEventBase {

    private final ControlMessageType ctrlMsg;
    private final String message;

    /**
     * Jackson builds the event through this constructor, matching each JSON field to the parameter
     * of the same name; a field missing from the JSON arrives as null.
     */
    @JsonCreator
    public ControlMessageEvent(@JsonProperty("collectionId") Long collectionId,
                               @JsonProperty("ctrlMsg") ControlMessageType ctrlMsg,
                               @JsonProperty("message") String message) {
        super(collectionId);
        this.ctrlMsg = ctrlMsg;
        this.message = message;
    }

    public ControlMessageType getCtrlMsg() {
        return ctrlMsg;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The message text: the dashboard lists these events as they are.
     */
    @Override
    public String toString() {
        return message;
    }
}
