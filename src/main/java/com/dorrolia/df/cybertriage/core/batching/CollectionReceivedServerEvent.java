/*
 * Session event that carries a collection id, passed to the base constructor, and one of three
 * processing states; Jackson can build it through the no-argument constructor and the setter,
 * ignoring unknown JSON fields.
 */
package com.dorrolia.df.cybertriage.core.batching;

import com.dorrolia.df.cybertriage.core.event.SessionEventBase;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionReceivedServerEvent extends SessionEventBase {
    
    public enum ProcessingState {
        QUEUED,
        PROCESSING,
        STREAMING_TO_DISK
    }
    
    private ProcessingState processingState;

    public CollectionReceivedServerEvent() {
    }

    public CollectionReceivedServerEvent(long collectionId, ProcessingState processingState) {
        super(collectionId);
        this.processingState = processingState;
    }

    public void setProcessingState(ProcessingState processingState) {
        this.processingState = processingState;
    }

    public ProcessingState getProcessingState() {
        return processingState;
    }
}
