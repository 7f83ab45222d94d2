/*
 * Immutable value object holding one signature, the item object, collection and incident it was
 * seen in, and a match count. All values are set once in the constructor. It is the element type
 * returned by CorrelationQueryManager.getBadSignatures.
 */
package com.dorrolia.df.cybertriage.core.correlation;

import com.google.common.base.MoreObjects;

public class BadSignatureMetadata {

    private final String signature;

    private final long itemObjectId;

    private final long collectionId;

    private final long incidentId;
    private final int count;

    public BadSignatureMetadata(String signature, long itemObjectId, long collectionId, long incidentId, int count) {
        this.signature = signature;
        this.itemObjectId = itemObjectId;
        this.collectionId = collectionId;
        this.incidentId = incidentId;
        this.count = count;

    }

    public String getSignature() {
        return signature;
    }

    public long getItemObjectId() {
        return itemObjectId;
    }

    public long getCollectionId() {
        return collectionId;
    }

    public long getIncidentId() {
        return incidentId;
    }

    public int getCount() {
        return count;
    }
    
    /**
     * Renders every field through Guava's toStringHelper, giving text such as
     * BadSignatureMetadata{Signature=abc, Item Object Id=7, Collection Id=3, Incident Id=1,
     * Count=2}.
     */
    @Override
    public String toString(){
        return MoreObjects.toStringHelper(BadSignatureMetadata.this)
            .add("Signature", getSignature())
            .add("Item Object Id", getItemObjectId())
            .add("Collection Id", getCollectionId())
            .add("Incident Id", getIncidentId())
            .add("Count", getCount())
            .toString();
    }
            
}
