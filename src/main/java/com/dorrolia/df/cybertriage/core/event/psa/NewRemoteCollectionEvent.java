/*
 * Reports either that a collection tool's data has started to arrive or that starting the tool
 * failed. Each public constructor fixes one case, and both feed the private Jackson creator.
 * Receivers test isError() first. On success they check isRealtimeProcessing() to decide whether
 * to open the collection now or wait for spooled data to be processed. The error text is sent in
 * the payload but is read back only by Jackson and toString().
 */
package com.dorrolia.df.cybertriage.core.event.psa;

import com.dorrolia.df.cybertriage.core.event.CollectionEvent;
import com.dorrolia.df.cybertriage.core.event.ServiceAnnouncementBase;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * Announces that data for a collection started to arrive from a collection tool, or that starting
 * the tool failed. Launch screens move on to the collection once it is processed in real time.
 */
public class NewRemoteCollectionEvent extends ServiceAnnouncementBase implements CollectionEvent {

    private final Long collectionId;
    /**
     * This is false on every error event, because the error constructor passes false.
     */
    private final boolean realtimeProcessing;
    /**
     * This is set only by the error constructor, so error == true always comes with a
     * null-or-given message and details, and with realtimeProcessing == false.
     */
    private final boolean error;
    /**
     * Without a getter, this annotation is what puts errorMessage into the JSON and back.
     */
    @JsonProperty
    private final String errorMessage;
    /**
     * This is annotated for the same reason as errorMessage.
     */
    @JsonProperty
    private final String errorDetails;

    /**
     * Data is arriving.
     *
     * @param realtimeProcessing true when it is processed as it arrives, false when it is spooled
     *                           to disk for later processing
     */
    public NewRemoteCollectionEvent(Long collectionId, boolean realtimeProcessing) {
        // The success case has no error and null error text.
        this(collectionId, realtimeProcessing, false, null, null);
    }

    /**
     * Starting the collection tool failed.
     */
    public NewRemoteCollectionEvent(Long collectionId, String errorMessage, String errorDetails) {
        // The failure case has no real-time processing and the error flag set.
        this(collectionId, false, true, errorMessage, errorDetails);
    }

    /**
     * This is private, so outside code cannot build a mixed event; only Jackson reaches it on
     * arrival, with a payload posted through one of the two constructors.
     */
    @JsonCreator
    private NewRemoteCollectionEvent(@JsonProperty("collectionId") Long collectionId,
                                     @JsonProperty("realtimeProcessing") boolean realtimeProcessing,
                                     @JsonProperty("error") boolean error,
                                     @JsonProperty("errorMessage") String errorMessage,
                                     @JsonProperty("errorDetails") String errorDetails) {
        this.collectionId = collectionId;
        this.realtimeProcessing = realtimeProcessing;
        this.error = error;
        this.errorMessage = errorMessage;
        this.errorDetails = errorDetails;
    }

    @Override
    public Long getCollectionId() {
        return collectionId;
    }

    public boolean isRealtimeProcessing() {
        return realtimeProcessing;
    }

    public boolean isError() {
        return error;
    }

    @Override
    public String toString() {
        // The output includes the error text, which has no getter, and the base class's fields
        // under "event".
        return MoreObjects.toStringHelper(this)
                .add("collectionId", collectionId)
                .add("realtimeProcessing", realtimeProcessing)
                .add("error", error)
                .add("errorMessage", errorMessage)
                .add("errorDetails", errorDetails)
                .add("event", super.toString())
                .toString();
    }
}
