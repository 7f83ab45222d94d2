package com.dorrolia.df.cybertriage.core.event;

/** Interface for Events that pass a Collection ID */
public interface CollectionEvent {

    /**
     * Collection the event belongs to; SessionEventBase leaves it null until set.
     */
    Long getCollectionId();
}
