/*
 * Listens on a Guava event bus for session and general error events and turns each one into a
 * notification bubble or an expandable error dialog. Both handlers first pass through a shared
 * per-collection burst throttle, then build a details text from the error details and stack trace,
 * and show nothing when the runtime mode is SERVER. Display work is posted to the JavaFX thread.
 * Session errors are dropped there if their collection is not open in the session review, while
 * general errors are dropped beforehand if they belong to an incident other than the open one.
 */
package com.dorrolia.df.cybertriage;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.event.psa.CTGeneralErrorEvent;
import com.dorrolia.df.cybertriage.core.event.session.CTErrorEvent;
import com.dorrolia.df.cybertriage.ui.views.SessionReview;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.google.common.eventbus.Subscribe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.controlsfx.control.Notifications;

public class CTErrorNotifier {
    
    /**
     * The window, in timestamp units and measured from a burst's start, during which errors count
     * toward that burst (5 s for millisecond timestamps); the sixteenth and later counted errors
     * are suppressed.
     */
    private final int BURST_INTERVAL = 5 * 1000;
    private final int BURST_MAX_LEN = 15;
    /**
     * A record is only replaced once this long has passed since its last error and the burst
     * window has also ended.
     */
    private final int BURST_RESET_INTERVAL = 30 * 1000;
    
    /**
     * Per-collection counter of errors since the current burst began; the count includes the first
     * error, so a new record starts at 1.
     */
    private static class BurstRecord {
        private Long burstStartTime;
        private Long lastErrorTime;
        private int burstCount;
        
        public BurstRecord(final Long burstStartTime) {
            this(burstStartTime, burstStartTime, 1);
        }
        
        public BurstRecord(final Long burstStartTime, final Long lastErrorTime, final int burstCount) {
            this.burstStartTime = burstStartTime;
            this.lastErrorTime = lastErrorTime;
            this.burstCount = burstCount;
        }
        
        public void setLastErrorTime(final Long lastErrorTime) {
            this.lastErrorTime = lastErrorTime;
        }
        
        public void incBurstCount() {
            ++burstCount;
        }
        
        public Long getStartTime() {
            return this.burstStartTime;
        }
        
        public Long getLastErrorTime() {
            return this.lastErrorTime;
        }
        
        public int getBurstCount() {
            return this.burstCount;
        }
    }
    
    /**
     * Keyed by collection id for both event types, so general and session errors with the same id
     * share one budget.
     */
    private final Map<Long, BurstRecord> errorThrottleMap = new ConcurrentHashMap<>();

    @Subscribe
    public void notifyErrorEvent(final CTErrorEvent errEvt) {
        final CTError err = errEvt.getError();
        
        // don't process errors that should be throttled
        if (throttleNotification(err.getCollectionId(), err.getTimestamp())) {
            return;
        }
        
        String trace = (err.getEX() != null) ? ExceptionUtils.getStackTrace(err.getEX()) : "";
        // With details D and an exception, the dialog body is D, a blank line, then the stack
        // trace; without details it is just the trace, or empty when there is no exception either.
        String errDetails = (err.getDetails() != null) ? err.getDetails() + "\n\n" + trace : trace;

        // Throttling has already run above, so burst counts keep advancing even in SERVER mode,
        // where nothing is shown.
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() != RuntimeMode.SERVER) {

            // show error dialog or notification
            Platform.runLater(() -> {

                // if we have a collection id and the session ID is not open in the review,
                // then don't show the error
                if (err.getCollectionId() != null 
                        && err.getCollectionId() > 0
                        && !SessionReview.getInstance().isSessionIdValid(err.getCollectionId())) {
                    return;
                }

                if (err.getNotificationType() == CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE) {
                    Notifications.create()
                            .title(err.getTitle())
                            .text(err.getMsg())
                            .showError();
                } else {
                    DialogUtils.newExpandableAlert(err.getTitle(), null, err.getMsg(), null, errDetails, false).show();
                }
            });
        } 
    }
    
    @Subscribe
    public void notifyErrorEvent(final CTGeneralErrorEvent errEvt) {
        final CTError err = errEvt.getError();
        
        // don't process errors that should be throttled
        if (throttleNotification(err.getCollectionId(), err.getTimestamp())) {
            return;
        }
        
        String trace = (err.getEX() != null) ? ExceptionUtils.getStackTrace(err.getEX()) : "";
        String errDetails = (err.getDetails() != null) ? err.getDetails() + "\n\n" + trace : trace;

        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() != RuntimeMode.SERVER) {
            
            // if the error has an incident id that is not the currently open incident, don't show it
            if (err.getIncidentId() != null 
                    && err.getIncidentId() > 0
                    && err.getIncidentId().longValue() != GlobalState.getCurrentlyOpenIncidentId()) {
                return;
            }

            // show error dialog or notification
            Platform.runLater(() -> {
                if (err.getNotificationType() == CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE) {
                    Notifications.create()
                            .title(err.getTitle())
                            .text(err.getMsg())
                            .showError();
                } else {
                    final Alert alert = DialogUtils.newExpandableAlert(err.getTitle(), null, err.getMsg(), null, errDetails, false);
                    
                    // A Dialog lives in its own Stage, so that window can be pinned on top and
                    // raised before show.
                    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                    stage.setAlwaysOnTop(true);
                    stage.toFront();
                    
                    alert.show();
                }
            });
        } 
    }
    
    /**
     * Returns true when the error should be hidden, and a null session id is never throttled. The
     * method is synchronized so the check-then-put and the BurstRecord updates, which are not
     * thread-safe on their own, happen as one step.
     */
    private synchronized boolean throttleNotification(Long sessionID, long timestamp) {
        
        if (null == sessionID) {
            return false;
        }
        
        if (!errorThrottleMap.containsKey(sessionID)) {
            errorThrottleMap.put(sessionID, new BurstRecord(timestamp));
            return false;
        }
        
        BurstRecord burstRecord = errorThrottleMap.get(sessionID);
        
        // Trace with millisecond timestamps: for a record that starts at 0, each error up to 5000
        // is counted, and the sixteenth counted error and every later one return true.
        if ((timestamp - burstRecord.burstStartTime) <= BURST_INTERVAL) {
            burstRecord.setLastErrorTime(timestamp);
            burstRecord.incBurstCount();
            
            if (burstRecord.getBurstCount() > BURST_MAX_LEN) {
                return true;
            }
        } else if ((timestamp - burstRecord.lastErrorTime) > BURST_RESET_INTERVAL) {
            errorThrottleMap.remove(sessionID);
            errorThrottleMap.put(sessionID,  new BurstRecord(timestamp));
        } else {
            // don't update start time but update lastErrorTime
            burstRecord.setLastErrorTime(timestamp);
            burstRecord.incBurstCount();
            
            if (burstRecord.getBurstCount() > BURST_MAX_LEN) {
                return true;
            }
        }
        
        return false;
    }
}
