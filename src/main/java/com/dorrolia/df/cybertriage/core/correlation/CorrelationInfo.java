/*
 * Immutable per-hash correlation summary for one signature type. It holds how many collections
 * matched the hash globally and within the incident, how many of those matches were bad, and the
 * total collection counts used as denominators. Jackson builds it from the annotated constructor.
 * The two stats getters are @JsonIgnore, so their strings are computed for display and never
 * serialized.
 */
package com.dorrolia.df.cybertriage.core.correlation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CorrelationInfo {
    
   /**
    * Its three fields are the match count, the whole-number percentage of all collections, and the
    * bad-match count. %% prints a literal percent sign.
    */
   private static String STAT_TEMPLATE = "%d (%d %%) / %d";
   
    private final SignatureType signatureType;
    
    private final String hash; 
    
    private final Long globalMatchCount;
    
    private final Long globalBadMatchCount;
    
    private final Long incidentMatchCount;
    
    private final Long incidentBadMatchCount;
    
    private final Long totalGlobalCollectionCount;
    
    private final Long totalIncidentCollectionCount;

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public CorrelationInfo(@JsonProperty("signatureType") SignatureType signatureType,
 @JsonProperty("hash") String hash, @JsonProperty("globalMatchCount") Long globalMatchCount, 
            @JsonProperty("globalBadMatchCount") Long globalBadMatchCount, 
            @JsonProperty("incidentMatchCount") Long incidentMatchCount, 
            @JsonProperty("incidentBadMatchCount") Long incidentBadMatchCount, 
            @JsonProperty("totalGlobalCollectionCount") Long totalGlobalCollectionCount, 
            @JsonProperty("totalIncidentCollectionCount") Long totalIncidentCollectionCount 
    ) {
        this.signatureType = signatureType;
        this.hash = hash;
        this.globalMatchCount = globalMatchCount;
        this.globalBadMatchCount = globalBadMatchCount;
        this.incidentMatchCount = incidentMatchCount;
        this.incidentBadMatchCount = incidentBadMatchCount;
        this.totalGlobalCollectionCount = totalGlobalCollectionCount;
        this.totalIncidentCollectionCount= totalIncidentCollectionCount;
    }

    public SignatureType getSignatureType() {
        return signatureType;
    }

    public String getHash() {
        return hash;
    }

    /**
     * The percentage is globalMatchCount * 100 / totalGlobalCollectionCount with long integer
     * division. It is 0 when either count is not above zero, which avoids dividing by zero. For
     * example, 3 of 12 collections with 1 bad match gives "3 (25 %) / 1", and 2 of 3 gives 66, not
     * 67. globalMatchCount is unboxed here, so it must not be null.
     */
    @JsonIgnore
    public String getGlobalStats() {
        return String.format(STAT_TEMPLATE, globalMatchCount, (globalMatchCount > 0 && totalGlobalCollectionCount > 0)? globalMatchCount * 100 /totalGlobalCollectionCount : 0  , globalBadMatchCount); 
    }

    /**
     * Same calculation over the incident counts. incidentMatchCount must not be null.
     */
    @JsonIgnore
    public String getIncidentStats() {
        return String.format(STAT_TEMPLATE, incidentMatchCount, (incidentMatchCount > 0 && totalIncidentCollectionCount> 0)? incidentMatchCount * 100 /totalIncidentCollectionCount : 0, incidentBadMatchCount);
     
    }

    public Long getGlobalMatchCount() {
        return globalMatchCount;
    }

    public Long getGlobalBadMatchCount() {
        return globalBadMatchCount;
    }

    public Long getIncidentMatchCount() {
        return incidentMatchCount;
    }

    public Long getIncidentBadMatchCount() {
        return incidentBadMatchCount;
    }

    public Long getTotalGlobalCollectionCount() {
        return totalGlobalCollectionCount;
    }

    public Long getTotalIncidentCollectionCount() {
        return totalIncidentCollectionCount;
    }
}
