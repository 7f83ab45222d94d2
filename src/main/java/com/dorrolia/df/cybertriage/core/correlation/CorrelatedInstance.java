/*
 * Immutable record of one place a signature was found: the incident (id and name), collection and
 * object, the signature type, and the score, user comment, hostname and timestamp attached to that
 * occurrence. Jackson builds it through the annotated constructor and reads it back through the
 * getters, so it can travel as JSON. CorrelationQueryManager.getCorrelationDetails returns lists
 * of it.
 */
package com.dorrolia.df.cybertriage.core.correlation;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CorrelatedInstance {
    
    private final long incidentId; 

    private final String incidentName; 
    
    /**
     * Boxed, unlike incidentId and objectId, so it can be null when the JSON leaves it out;
     * callers must check before unboxing it. The same applies to timestamp.
     */
    private final Long collectionId;
    
    private final long objectId;
    
    private final SignatureType signatureType;
    
    private final CTScore score; 
    
    private final String userComment;
    
    private final String hostname;
    
    private final Long timestamp;
    
     @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public CorrelatedInstance(@JsonProperty("signatureType") SignatureType signatureType,
    @JsonProperty("incidentId") long incidentId,   @JsonProperty("incidentName") String incidentName,
          @JsonProperty("collectionId")  Long collectionId, @JsonProperty("objectId") long objectId, 
            @JsonProperty("score") CTScore score, @JsonProperty("userComment") String userComment,  @JsonProperty("hostname") String hostname,
        @JsonProperty("timestamp") Long timestamp
 ) {
        this.incidentId = incidentId;
        this.incidentName = incidentName;
        this.collectionId = collectionId;
        this.objectId = objectId;
        this.score = score;
        this.userComment = userComment;
        this.hostname = hostname;
        this.timestamp = timestamp;
        this.signatureType = signatureType;
    }

    public long getIncidentId() {
        return incidentId;
    }

    public Long getCollectionId() {
        return collectionId;
    }

       public long getObjectId() {
        return objectId;
    }

    public CTScore getScore() {
        return score;
    }

    public String getUserComment() {
        return userComment;
    }

    
    public String getHostname() {
        return hostname;
    }
    
    
    public Long getTimestamp() {
        return timestamp;
    }
    
    
    public SignatureType getSignatureType(){
        return signatureType;
    }
    
    public String getIncidentName(){
        return incidentName;
    }
}
