/*
 * Holds one timeline row for display: epoch seconds, record id, type, both descriptions, a
 * formatted time string and a score. The description and score are mirrored into a JavaFX property
 * as a pair. setDesc and setScore replace that pair whenever either changes, so bound views always
 * receive both values together.
 */
package com.dorrolia.df.cybertriage.timeline;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import javafx.beans.property.SimpleObjectProperty;
import javafx.util.Pair;

public class TimelineItem {
    private long epoch;
    private Long recordId;
    private String desc;
    private String shortDesc;
    private String type;
    /**
     * Jackson leaves the score and formatted time out of JSON. The score starts as UNKNOWN, so the
     * first pair built always has a score.
     */
    @JsonIgnore
    private CTScore score = CTScore.UNKNOWN;

    @JsonIgnore
    private String time;
    private final SimpleObjectProperty<Pair<String, CTScore>> descriptionWithScore = new SimpleObjectProperty();

    /**
     * No-argument constructor for bean use; it leaves time null and the property empty until
     * setDesc or setScore runs.
     */
    public TimelineItem() {
    }

    public TimelineItem(long epoch, Long recordId, String type, String shortDesc, String desc) {
        this.epoch = epoch;
        this.recordId = recordId;
        this.desc = desc;
        this.type = type;
        this.shortDesc = shortDesc;
        // Time is derived once, reading epoch as seconds in UTC (Etc/GMT); setEpoch does not
        // recompute it.
        time = TimestampUtil.formatForDisplay(ZonedDateTime.ofInstant(Instant.ofEpochSecond(epoch), ZoneId.of("Etc/GMT")), false);
        descriptionWithScore.set(new Pair<>(this.desc, score));
    }

    public long getEpoch() {
        return epoch;
    }

    public void setEpoch(long epoch) {
        this.epoch = epoch;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
        descriptionWithScore.set(new Pair<>(desc, score));
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public CTScore getScore() {
        return score;
    }

    public void setScore(CTScore score) {
        this.score = score;
        descriptionWithScore.set(new Pair<>(desc, score));

    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public SimpleObjectProperty<Pair<String, CTScore>> descriptionWithScoreProperty() {
        return descriptionWithScore;
    }
}
