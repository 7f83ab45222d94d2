/*
 * Finds logon sessions that may have been open when the selected item's timeline events happened.
 * A logon session item returns only itself. Otherwise each distinct event timestamp opens a window
 * reaching two days back, which is queried for successful incoming logons to the item's user.
 * Sessions that ended before the timestamp are dropped, one best candidate per local user is kept,
 * and the results from all timestamps are merged by record id. A failed query ends the whole call
 * with an empty Optional and discards sessions already gathered.
 */
package com.dorrolia.df.cybertriage.ui.controls.suppliers;

import com.dorrolia.df.cybertriage.core.Constants;
import com.dorrolia.df.cybertriage.core.db.LogonSessionQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.UserThreatItemBase;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelatedLogonSessionSupplier {

    private static final Logger LOGGER = LoggerFactory.getLogger(RelatedLogonSessionSupplier.class.getName());

    private ThreatItem selectedThreatItem;
    
    public final void setSelectedThreatItem(ThreatItem selectedThreatItem) {
        this.selectedThreatItem = selectedThreatItem;
    }

    public Supplier<Optional<List<CTLogonSession>>> get() {
        return relatedLogonSessionSupplier;
    }

    private final Supplier<Optional<List<CTLogonSession>>> relatedLogonSessionSupplier = () -> {
        ThreatItem ti = selectedThreatItem;
        if (! Objects.nonNull(ti) ) {
            return Optional.empty();
        }
       
        if (ti instanceof CTLogonSession) {
            return Optional.of(Collections.singletonList((CTLogonSession) ti));
        }

        // Equal timestamps are collapsed, so each distinct event time is queried once.
        List<ZonedDateTime> timestamps = ti.getTimelineEvents(1).stream().map(e -> e.getZonedDateTime()).distinct().collect(Collectors.toList());

        Optional<CTUser> user = Optional.empty();

        if (ti instanceof UserThreatItemBase) {
            user = ((UserThreatItemBase) ti).getUser();
        }

        // With no event time there is no window to search, so the result is an empty Optional
        // rather than an empty list.
        if (timestamps.isEmpty()) {
            return Optional.empty();
        }

        // Keyed by record id, so a session found in the overlapping windows of several timestamps
        // appears once.
        Map<Long, CTLogonSession> results = new HashMap<>();

        for (ZonedDateTime timestamp : timestamps) {
            // For an event at time T the window runs from T minus 48 hours to T, both as epoch
            // milliseconds.
            Long startTime = timestamp.minusDays(2).toInstant().toEpochMilli();
            Long endTime = timestamp.toInstant().toEpochMilli();
            List<CTLogonSession> sessions;
            try {
                LogonSessionQueryConstraints constraints = new LogonSessionQueryConstraints();
                constraints.setDirection(RelativeDirection.INCOMING.name());
                constraints.setTimeLowerBound(startTime);
                constraints.setTimeUpperBound(endTime);
                constraints.setLoginStatus(List.of("Success"));
                
                if (user.isPresent()) {
                    constraints.setDstOsAccountObjectIds(List.of(user.get().getOsAccountId()));
                } else {
                    // With no known user, the account filter is set to this constant instead of
                    // being left unset.
                    constraints.setDstOsAccountObjectIds(List.of(Constants.NULL_OS_ACCOUNT_ID_CONSTRAINT_MAGIC_NO));
                }

                sessions = SessionItemsManager.getInstance().getLogonSessions(ti.getCollectionId(), new LogonSessionQueryConstraints.JSONParamAdaptor(constraints));
            } catch (AppException ex) {
                LOGGER.error("Error loading logon sessions by timestamp", ex);
                return Optional.empty();
            }

            final ZonedDateTime endTimeUpperBound = timestamp;
            // Keeps sessions with no end time or one at or after the timestamp, i.e. sessions that
            // could still have been open at the event.
            sessions.removeIf((s) -> {
                return s.getEndTime() != null ? (s.getEndTime().isBefore(endTimeUpperBound) ? true : false) : false;
            });
            
            
            // multiple sessions might exist for a user. Pick the best match
            Map<CTUser, CTLogonSession> bestMatch = new HashMap<>();

            for (CTLogonSession session : sessions) {
                CTUser sessionUser;
                if (session.getLocalUser().isPresent()) {
                    sessionUser = session.getLocalUser().get();
                } else {
                    // Sessions without a local user are keyed by a new CTUser built from an empty
                    // map; whether they share one map entry depends on CTUser's equals and
                    // hashCode.
                    sessionUser = new CTUser(new HashMap<>());
                }
                if (!bestMatch.containsKey(sessionUser)) {
                    bestMatch.put(sessionUser, session);
                } else {
                    // If the candidate has an end time and the current best also has one, the
                    // candidate goes straight into results and the best stays; if the best is
                    // open-ended, the ended candidate replaces it.
                    if (session.getEndTime() != null) {
                        if (bestMatch.get(sessionUser).getEndTime() != null) {
                            // both have end times
                            // add it
                            results.put(session.getRecordId(), session);
                            continue;
                        }
                        bestMatch.put(sessionUser, session);
                    }

                    // Since a replacement above makes the candidate the best, this only matters
                    // for open-ended candidates, which displace an ended best that started
                    // earlier.
                    if (bestMatch.get(sessionUser).getEndTime() != null && bestMatch.get(sessionUser).getStartTime().isBefore(session.getStartTime())) {
                        bestMatch.put(session.getLocalUser().get(), session);
                    }
                }
            }

            // This timestamp's best match per user joins results alongside any sessions added
            // directly above.
            for (CTLogonSession session : bestMatch.values()) {
                results.put(session.getRecordId(), session);
            }
        }
        

        return Optional.of(new ArrayList<>(results.values()));
    };
    
}
