/*
 * Reports the DeleteState of a collection deletion along with the collection id. It mirrors
 * IncidentDeleteUIEvent but carries no message text.
 */
package com.dorrolia.fx.event;

import com.dorrolia.df.cybertriage.utils.DeleteState;

public class SessionDeleteUIEvent extends AbstractUIEvent {

    private final DeleteState deleteState;
    private final Long collectionId;

    public SessionDeleteUIEvent(Object eventSource, DeleteState deleteState, Long collectionId) {
        super(eventSource);
        this.deleteState = deleteState;
        this.collectionId = collectionId;
    }

    public DeleteState getDeleteState() {
        return deleteState;
    }

    public Long getCollectionId() {
        return collectionId;
    }
}
