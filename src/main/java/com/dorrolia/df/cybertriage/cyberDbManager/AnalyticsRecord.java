/*
 * Holds one immutable analytics entry: a session id, a host name, a timestamp and a CTScore. From
 * the score it derives a bad flag once, at construction. The incident name is not stored but
 * looked up through CachedCollections on each call.
 */
package com.dorrolia.df.cybertriage.cyberDbManager;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.exception.AppException;

import org.sleuthkit.datamodel.Score;

public class AnalyticsRecord {

    private final Long sessionId;
    private final String hostName;
    private final Long timestamp;
    /**
     * True only when the score's significance is NOTABLE. Any other significance counts as not
     * bad.
     */
    private final boolean bad;
    private final CTScore score;

    public AnalyticsRecord(Long sessionId,
            String host, Long timestamp, CTScore score) {
        this.sessionId = sessionId;
        this.hostName = host;
        this.timestamp = timestamp;
        // A null score throws here, so every record is built with a score.
        this.bad = score.getSignificance() == Score.Significance.NOTABLE;
        this.score = score;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public String getHostName() {
        return hostName;
    }

    public boolean isBad() {
        return bad;
    }

    public CTScore getScore() {
        return score;
    }

    /**
     * Returns the timestamp associated with this data.
     */
    public Long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Looks up the session in CachedCollections on each call. If the session is not found, it
     * throws AppException with code 500 and the session id in the message.
     */
    public String getIncidentName() throws AppException {
        Collection collection = CachedCollections.get().getCollection(sessionId)
                .orElseThrow(() -> new AppException(500, "Session " + sessionId + " not found"));
        return collection.getIncidentName();
    }
}
