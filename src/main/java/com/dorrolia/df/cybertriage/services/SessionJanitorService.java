/*
 * Runs one pass over the sessions that have activity lists when its run method is called, treating
 * each as stuck once its activities have gone unanswered long enough. Each pass increments the
 * monitor counter of every activity in every session tied to a collection. When a session's
 * highest counter reaches the threshold, the pass logs all session activity and moves the
 * collection to ERROR unless it has already finished. It then cancels the session's activities and
 * records a MAJOR session error naming the stuck task. The monitor counters are the only state
 * carried between passes, and they live in the activity objects.
 */
package com.dorrolia.df.cybertriage.services;

import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.IncidentDatabaseProvider;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.SessionActivity;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.error.ErrorSeverity;
import com.dorrolia.df.cybertriage.core.error.SessionErrorRecord;
import com.dorrolia.df.cybertriage.core.items.SessionErrorManager;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionJanitorService implements Runnable {

    /**
     * The threshold below counts passes, not time, so the real timeout depends on how often this
     * runnable is scheduled.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SessionJanitorService.class);
    
    // inactivity count after which a session is considered nonresponsive
    private static final long SESSION_INACTIVITY_THRESHOLD_CNT = 21; 

    
    /**
     * One pass per call; every exception the check catches is logged there, so a failure in one
     * pass does not escape into the scheduler.
     */
    @Override    
    public void run() {        
        checkStuckSessions();              
    }        
    
    private void checkStuckSessions() {
        try {
            
            // Get the sessions with activities
            for (Map.Entry<Long, List<SessionActivity>> entry : SessionTasksAdmin.getActiveSessionsWithActivityList()) {                                
                
                // Ignore sessions that do not belong to a collection 
                Long collectionId = entry.getKey();
                // Negative keys mark sessions with no collection; they are skipped before their
                // counters are incremented, so they can never be flagged.
                if (collectionId < 0) {
                    continue;
                }               
                
                // The stream below increments each activity's counter once and keeps the highest
                // value; an empty list yields -1, which is always below the threshold of 21.
                List<SessionActivity> activeTasks = entry.getValue();

                // Get the longest activity in this session
                int longestInterval = activeTasks.stream().mapToInt(task -> task.incrementAndGetMonitor()).max().orElse(-1);

                // If the longest interval is above the threshold, then session task is considered inactive
                if (longestInterval >= SESSION_INACTIVITY_THRESHOLD_CNT) {

                    //Log the status of all active sessions
                    SessionTasksAdmin.logSessionActivity();

                    // The activity picked here is used only to name its task in the error
                    // description.
                    SessionActivity inactiveTask = activeTasks.stream()
                            .max(Comparator.comparing(SessionActivity::incrementAndGetMonitor))
                            .orElse(null);

                    // A flagged session whose collection is not cached throws here, and the outer
                    // catch then ends the whole pass, so the remaining sessions are not checked
                    // until the next run.
                    Collection session = CachedCollections.get().getCollection(collectionId)
                            .orElseThrow(() -> new AppException(500, "Session " + collectionId + " not found"));
                    // A failed state update is only logged; the activities are still cancelled and
                    // the error record is still built.
                    try {
                        cleanup(session);
                    } catch (AppException exx) {
                        LOGGER.error("Error updating session state to ERROR. Session Id {}", entry.getKey(), exx);                        
                    }

                    // Cancelling after the state change removes the session's activities, so later
                    // passes do not keep incrementing and flagging it.
                    SessionTasksAdmin.cancelSessionActivities(collectionId);

                    String title = "Stuck Collection found";
                    String description = String.format("Session Task %s is inactive for more than 1.5 hours, session will be moved to error state",
                            inactiveTask.getTask().name());
                    
                    SessionErrorRecord error = new SessionErrorRecord.Builder(collectionId)
                            .withTitle("Stuck Collection found")
                            .withDescription(description)
                            .withSeverity(ErrorSeverity.MAJOR)
                            .build();

                    try {
                        // The incident database for the collection is opened before the error is
                        // added; if that throws TskCoreException, the error record is not stored.
                        IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);

                        SessionErrorManager.getInstance().addError(error);

                    } catch (TskCoreException ex) {
                        LOGGER.error("Error getting incident database for collection id {}", entry.getKey(), ex);
                    }
                }
            }
        } catch (AppException ex) {
            // Also catches the missing-collection exception from above, so it aborts the rest of
            // the pass rather than a single session.
            LOGGER.warn("Error accessing database ", ex);         
        } 

    }

    /**
     * Cleanup/fail the session if it has not successfully completed/failed/cancelled
     *
     * @param session
     * 
     * @return A status indicating whether the session was cleaned up or not.
     * 
     * throws AppException
     */
    private boolean cleanup(Collection session)
            throws AppException {

        // A null session is left alone and reported as not cleaned up.
        if (null != session) {
            
            SessionState sessionState = session.getIngestState();
            // COMPLETED, CANCELED and ERROR are terminal; a session already in one of them is not
            // rewritten, and the method returns false.
            boolean sessionDone = (sessionState == SessionState.COMPLETED
                    || sessionState == SessionState.CANCELED
                    || sessionState == SessionState.ERROR);

            if (!sessionDone) {
                
                LOGGER.warn(" Stale session {} found in state {}. "
                        + "Going to transition it to ERROR state. ",
                        session.getCollectionId(), sessionState.toString());
                
                
                // Writes ERROR into the collection's COLLECTION_STATE field; only an HTTP-style
                // status of 200 counts as success, so any other status returns false without
                // throwing.
                OperationStatus operationStatus = IncidentManager.getInstance()
                        .setCollectionJobStatus(session.getCollectionId(),
                                FieldName.COLLECTION_STATE.toString(),                                                                
                                SessionState.ERROR.toString());
                
                return (operationStatus.getStatus() == 200);                
            }
        }
        return false;
    }

    /**
     * Does nothing when called.
     */
    public void onStartCleanup() {        
    }
}
