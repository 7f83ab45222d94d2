package com.dorrolia.df.cybertriage.core.local;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.utils.ModuleSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Class to maintain the session access history,
 * giving access to the sessions that were recently opened.
 */

public class SessionAccessHistory {

    /**
     * Reads recent_session_0 to 19 in key order, most recent first. Blank values are skipped,
     * values are trimmed, and a duplicate keeps its first position.
     */
    synchronized public static List<String> getRecentCollectionIds() {
        List<String> sessions = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            String configSetting = ModuleSettings.getConfigSetting("CyberTriage", "recent_session_" + i);
            if (StringUtils.isNotBlank(configSetting)) {
                if (!sessions.contains(configSetting.trim()))
                    sessions.add(configSetting.trim());
            }
        }
        return sessions;
    }

    /**
     * Maps collection id to access time from entries stored as id#time, e.g. "42#500" gives 42 ->
     * 500.
     */
    public static Map<Long, Long> getRecentAccessTimes() {
        Map<Long, Long> values = new HashMap<>();
        for (String sessionId : getRecentCollectionIds()) {
            if (sessionId.contains("#")) {
                String[] split = sessionId.split("#");
                // Entries whose parts are not numbers, such as 42#null, are left out of the map.
                // Entries without "#" never reach this point.
                try {
                    values.put(Long.valueOf(split[0]), Long.valueOf(split[1]));
                } catch (NumberFormatException e) {
                    // Ignore this session id
                }
            }
        }
        return values;
    }

    /**
     * Stores the collection id, concatenated with its access time, at the front of the recent list.
     *
     * @param collectionId
     * @param timestamp
     */
    public void addRecentSession(Long collectionId, Long timestamp) {
        List<String> sessionIDs = getRecentCollectionIds();
        // Remove the session id, if it is already existing
        sessionIDs.removeIf(t -> t.startsWith(collectionId + "#"));

        // Now add the session id and access time at the front
        sessionIDs.add(0, collectionId + "#" + timestamp);

        synchronized (this) {
            // Only the first 20 entries are written, to keys recent_session_0 to 19, so the oldest
            // one drops off once the list is full.
            for (int i = 0; i < Math.min(20, sessionIDs.size()); i++) {
                String sId = sessionIDs.get(i);
                if (sId != null) {
                    ModuleSettings.setConfigSetting("CyberTriage", "recent_session_" + i, sId);
                }
            }
        }
    }

    /**
     * Returns the recently accessed collections that are past the CREATED state.
     */
    public List<Collection> getRecentSessions() {
        List<Collection> sessions = new ArrayList<>();
        for (String sessionId : getRecentCollectionIds()) {
            if (sessionId.contains("#")) {
                String[] split = sessionId.split("#");
                try {
                    // Ids with no cached collection, and collections still in the CREATED state,
                    // are skipped. The rest keep most-recent-first order.
                    Optional<Collection> session = CachedCollections.get().getCollection(Long.valueOf(split[0]));
                    if (session.isPresent() && session.get().getIngestState() != SessionState.CREATED) {
                        sessions.add(session.get());
                    }
                } catch (NumberFormatException e) {
                    // Ignore this session id
                }
            }
        }
        return sessions;
    }


}
