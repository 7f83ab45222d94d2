/*
 * Holds one group of logons between a source user on a source host and a destination user on a
 * destination host. Each group carries the earliest and most recent logon values, a logon count,
 * the two OS account object IDs and a score. Jackson can build it through the annotated
 * constructor, or fromMap can read the same ten keys from a property map and pass them to that
 * constructor. The score arrives as a string and CTScore.getInstance turns it into a CTScore;
 * every field can be changed through its setter.
 */
package com.dorrolia.df.cybertriage.core.items.model;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Map;

public class LogonSessionGroup {
    private String sourceUser;
    private String destinationUser;
    private String sourceHost;
    private String destinationHost;
    /**
     * Stored as given; no ordering between earliest and most recent is enforced.
     */
    private long earliestLogon;
    private long mostRecentLogon;
    private long numberOfLogons;
    private long sourceUserOsAccountObjectId;
    private long destinationUserOsAccountObjectId;
    /**
     * This default is always replaced, because the only constructor assigns score from
     * CTScore.getInstance.
     */
    private CTScore score = CTScore.UNKNOWN;

    /**
     * Jackson matches each JSON property to the parameter named in its annotation; the score is
     * taken as text rather than as a CTScore.
     */
    public LogonSessionGroup(
            @JsonProperty("sourceUser")  String sourceUser,
            @JsonProperty("destinationUser") String destinationUser,
            @JsonProperty("sourceHost") String sourceHost,
            @JsonProperty("destinationHost") String destinationHost,
            @JsonProperty("earliestLogon") long earliestLogon,
            @JsonProperty("mostRecentLogon") long mostRecentLogon,
            @JsonProperty("numberOfLogons") long numberOfLogons,
            @JsonProperty("sourceUserOsAccountObjectId") long sourceUserOsAccountObjectId,
            @JsonProperty("destinationUserOsAccountObjectId") long destinationUserOsAccountObjectId,
            @JsonProperty("score") String score
            ) {
        this.sourceUser = sourceUser;
        this.destinationUser = destinationUser;
        this.sourceHost = sourceHost;
        this.destinationHost = destinationHost;
        this.earliestLogon = earliestLogon;
        this.mostRecentLogon = mostRecentLogon;
        this.numberOfLogons = numberOfLogons;
        this.sourceUserOsAccountObjectId = sourceUserOsAccountObjectId;
        this.destinationUserOsAccountObjectId = destinationUserOsAccountObjectId;
        this.score = CTScore.getInstance(score);
    }

    // Builds an instance from a map of property values
    public static LogonSessionGroup fromMap(Map<String, Object> map) {
        // String values are cast directly, so a missing key gives null, but a value of another
        // type throws ClassCastException.
        String sourceUser = (String)map.get("sourceUser");
        String destinationUser = (String)map.get("destinationUser");
        String sourceHost = (String)map.get("sourceHost");
        String destinationHost = (String)map.get("destinationHost");
        // Numbers are read through Number, so a value stored as Integer, Long or Double all work,
        // and a Double of 3.7 becomes 3; a missing key makes longValue() throw
        // NullPointerException.
        long earliestLogon =  ((Number)map.get("earliestLogon")).longValue();
        long mostRecentLogon =  ((Number)map.get("mostRecentLogon")).longValue();
        long numberOfLogons =  ((Number)map.get("numberOfLogons")).longValue();
        long sourceUserOsAccountObjectId =  ((Number)map.get("sourceUserOsAccountObjectId")).longValue();
        long destinationUserOsAccountObjectId =  ((Number)map.get("destinationUserOsAccountObjectId")).longValue();
        // The score is passed on as read, including null when the key is absent.
        String score = (String)map.get("score");
        return new LogonSessionGroup(sourceUser, destinationUser,
                sourceHost, destinationHost,
                earliestLogon, mostRecentLogon, numberOfLogons,
                sourceUserOsAccountObjectId, destinationUserOsAccountObjectId,
                score);
    }

    public String getSourceUser() {
        return sourceUser;
    }

    public void setSourceUser(String sourceUser) {
        this.sourceUser = sourceUser;
    }

    public String getDestinationUser() {
        return destinationUser;
    }

    public void setDestinationUser(String destinationUser) {
        this.destinationUser = destinationUser;
    }

    public String getSourceHost() {
        return sourceHost;
    }

    public void setSourceHost(String sourceHost) {
        this.sourceHost = sourceHost;
    }

    public String getDestinationHost() {
        return destinationHost;
    }

    public void setDestinationHost(String destinationHost) {
        this.destinationHost = destinationHost;
    }

    public long getEarliestLogon() {
        return earliestLogon;
    }

    public void setEarliestLogon(long earliestLogon) {
        this.earliestLogon = earliestLogon;
    }

    public long getMostRecentLogon() {
        return mostRecentLogon;
    }

    public void setMostRecentLogon(long mostRecentLogon) {
        this.mostRecentLogon = mostRecentLogon;
    }

    public long getNumberOfLogons() {
        return numberOfLogons;
    }

    public void setNumberOfLogons(long numberOfLogons) {
        this.numberOfLogons = numberOfLogons;
    }

    public long getSourceUserOsAccountObjectId() {
        return sourceUserOsAccountObjectId;
    }

    public void setSourceUserOsAccountObjectId(long sourceUserOsAccountObjectId) {
        this.sourceUserOsAccountObjectId = sourceUserOsAccountObjectId;
    }

    public long getDestinationUserOsAccountObjectId() {
        return destinationUserOsAccountObjectId;
    }

    public void setDestinationUserOsAccountObjectId(long destinationUserOsAccountObjectId) {
        this.destinationUserOsAccountObjectId = destinationUserOsAccountObjectId;
    }

    public CTScore getScore() {
        return score;
    }

    /**
     * Takes a CTScore directly, unlike the constructor, which parses a string.
     */
    public void setScore(CTScore score) {
        this.score = score;
    }

    @Override
    public String toString() {
        // omitNullValues drops null user or host names, and the OS account IDs are left out;
        // score.name() is called directly, so score must be non-null here, and after
        // setScore(null) this throws NullPointerException.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("Source User", sourceUser)
                .add("Destin User", destinationUser)
                .add("Source Host", sourceHost)
                .add("Destin Host", destinationHost)
                .add("Earliest", earliestLogon)
                .add("Recent", mostRecentLogon)
                .add("Count", numberOfLogons)
                .add("Score", score.name())
                .toString();
    }
}
