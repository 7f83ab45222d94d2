/*
 * Base for events tied to one collection: the collection ID, given to the constructor or the
 * setter, picks the MQ topic the event goes to.
 */
package com.dorrolia.df.cybertriage.core.event;

import javax.annotation.concurrent.Immutable;

@Immutable
public abstract class SessionEventBase extends MQBroadcastEvent implements CollectionEvent {

    private Long collectionId;

    public SessionEventBase() {
    }

    public SessionEventBase(Long collectionId) {
        this.collectionId = collectionId;
    }

    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    @Override
    public Long getCollectionId() {
        return collectionId;
    }


    @Override
    public final String getDestination(){
        return "topic://sessionAnnouncements." + collectionId
                + "?consumer.retroactive=true";
    }
}
