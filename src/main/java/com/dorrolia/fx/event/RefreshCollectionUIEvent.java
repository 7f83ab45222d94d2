/*
 * Asks for the collection with the given id to be refreshed.
 */
package com.dorrolia.fx.event;

public class RefreshCollectionUIEvent extends AbstractUIEvent {


    private final Long collectionId;

    /**
     * The sessionId argument is stored as collectionId.
     */
    public RefreshCollectionUIEvent(Object eventSource, Long sessionId) {
        super(eventSource);
        this.collectionId = sessionId;
    }

    public Long getCollectionId() {
        return collectionId;
    }
}
