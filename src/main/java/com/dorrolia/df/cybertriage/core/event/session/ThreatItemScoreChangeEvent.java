/*
 * Records a score change of one threat item in a collection as its old and its new CTScore, fixed
 * once a caller or Jackson has built the event. Both scores travel with the event, so a receiver
 * needs no earlier state to see what changed.
 */
package com.dorrolia.df.cybertriage.core.event.session;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.event.SessionEventBase;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Announces that the aggregate score of a threat item changed from one score to another.
 */
public class ThreatItemScoreChangeEvent extends SessionEventBase {

    private final Long threatItemUUID;
    private final CTScore oldScore;
    private final CTScore newScore;

    /**
     * The two scores are kept as given; nothing checks that they differ or that either one is
     * non-null.
     */
    @JsonCreator
    public ThreatItemScoreChangeEvent(@JsonProperty("collectionId") Long collectionId,
                                      @JsonProperty("threatItemUUID") Long threatItemUUID,
                                      @JsonProperty("oldScore") CTScore oldScore,
                                      @JsonProperty("newScore") CTScore newScore) {
        super(collectionId);
        this.threatItemUUID = threatItemUUID;
        this.oldScore = oldScore;
        this.newScore = newScore;
    }

    public Long getThreatItemUUID() {
        return threatItemUUID;
    }

    public CTScore getOldScore() {
        return oldScore;
    }

    public CTScore getNewScore() {
        return newScore;
    }
}
