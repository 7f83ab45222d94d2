package com.dorrolia.fx.event;

/**
 * Telling service of UI that this collection is being viewed and needs refresh.
 */
public class RefreshCollectionAndHostInfoUIEvent extends AbstractUIEvent {


    private final Long collectionId;

    /**
     * The sessionId argument is stored and returned as the collection id.
     */
    public RefreshCollectionAndHostInfoUIEvent(Object eventSource, Long sessionId) {
        super(eventSource);
        this.collectionId = sessionId;
    }

    public Long getCollectionId() {
        return collectionId;
    }
}
