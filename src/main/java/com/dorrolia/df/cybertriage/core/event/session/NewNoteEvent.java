/*
 * Holds a collection id together with a note's title and body, all fixed once a caller or the
 * Jackson creator has built the event; the title or body is null when it is absent from the JSON,
 * and nothing here checks either.
 */
package com.dorrolia.df.cybertriage.core.event.session;

import com.dorrolia.df.cybertriage.core.event.SessionEventBase;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A note about a collection to show to the user: a short message (used as a title) and its text.
 */
public class NewNoteEvent extends SessionEventBase {

    private final String message;
    private final String text;

    @JsonCreator
    public NewNoteEvent(@JsonProperty("collectionId") Long collectionId,
                        @JsonProperty("message") String message,
                        @JsonProperty("text") String text) {
        super(collectionId);
        this.message = message;
        this.text = text;
    }

    public String getMessage() {
        return message;
    }

    public String getText() {
        return text;
    }
}
