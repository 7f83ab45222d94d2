/*
 * Gathers static helpers that build event objects for collections, incidents, lists and threat
 * items, then post them. Each helper posts through either GlobalEventManager.get() or
 * GlobalEventManager.getAsync(), and the choice is fixed per method. The last four methods take an
 * event the caller has already built and pass it on unchanged.
 */
package com.dorrolia.df.cybertriage.cyberDbManager;

import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.BlackListChangedEvent;
import com.dorrolia.df.cybertriage.core.event.psa.BlacklistUpdateCompleteEvent;
import com.dorrolia.df.cybertriage.core.event.psa.CollectionDeleteEvent;
import com.dorrolia.df.cybertriage.core.event.psa.DynamicDNSChangedEvent;
import com.dorrolia.df.cybertriage.core.event.psa.IncidentDeleteEvent;
import com.dorrolia.df.cybertriage.core.event.psa.IncidentUpdated;
import com.dorrolia.df.cybertriage.core.event.psa.IngestErrorEvent;
import com.dorrolia.df.cybertriage.core.event.psa.WatchlistReloadNeeded;
import com.dorrolia.df.cybertriage.core.event.psa.WhiteListChangedEvent;
import com.dorrolia.df.cybertriage.core.event.session.ControlMessageEvent;
import com.dorrolia.df.cybertriage.core.event.session.MalwareScanUpdateEvent;
import com.dorrolia.df.cybertriage.core.event.session.NewFalsePositiveIdentifiedEvent;
import com.dorrolia.df.cybertriage.core.event.session.NewItemIngestedEvent;
import com.dorrolia.df.cybertriage.core.event.session.NewNoteEvent;
import com.dorrolia.df.cybertriage.core.event.session.PipelineDoneEvent;
import com.dorrolia.df.cybertriage.core.event.session.SessionProcessingComplete;
import com.dorrolia.df.cybertriage.core.event.session.ThreatItemChangeEvent;
import com.dorrolia.df.cybertriage.core.event.session.ThreatItemScoreChangeEvent;
import com.dorrolia.df.cybertriage.core.event.session.UserCommentChangeEvent;
import com.dorrolia.df.cybertriage.core.event.session.WizardClosedEvent;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.utils.DeleteState;

public class CyberDbEvents {

    /**
     * Posted through getAsync. The collection id, message and text go into the NewNoteEvent as
     * given.
     */
    public static void fireNewNote(Long collectionId, String message, String text) {
        GlobalEventManager.getAsync().postEvent(new NewNoteEvent(collectionId, message, text));
    }

    /**
     * The list-change helpers here and below (blacklist, whitelist, dynamic DNS, watchlist reload,
     * blacklist update complete) post through get() and carry no data.
     */
    public static void fireBlackListChanged() {
        GlobalEventManager.get().postEvent(new BlackListChangedEvent());
    }

    public static void fireIngestError() {
        GlobalEventManager.get().postEvent(new IngestErrorEvent());
    }

    public static void fireIncidentUpdate(String incidentId) {
        GlobalEventManager.getAsync().postEvent(new IncidentUpdated(incidentId));
    }

    /**
     * The incident-delete helpers send the same IncidentDeleteEvent type with a different
     * DeleteState: COMPLETED here, then ERRORED, STARTED and NOT_STARTED below. Only this
     * completed variant carries a message.
     */
    public static void fireIncidentDelete(Long incidentId, String message) {
        GlobalEventManager.getAsync().postEvent(new IncidentDeleteEvent(DeleteState.COMPLETED, incidentId, message));
    }

    public static void fireIncidentDeleteFailed(Long incidentId) {
        GlobalEventManager.getAsync().postEvent(new IncidentDeleteEvent(DeleteState.ERRORED, incidentId));
    }

    public static void fireIncidentDeleteStarted(Long incidentId) {
        GlobalEventManager.getAsync().postEvent(new IncidentDeleteEvent(DeleteState.STARTED, incidentId));
    }

    /**
     * Despite the shorter name, this posts a delete event with the NOT_STARTED state.
     */
    public static void fireIncidentNotStarted(Long incidentId) {
        GlobalEventManager.getAsync().postEvent(new IncidentDeleteEvent(DeleteState.NOT_STARTED, incidentId));
    }

    /**
     * This and fireWizardComplete post through get(), while fireSessionProcessingComplete posts
     * through getAsync.
     */
    public static void firePipelineDone(Long collectionId) {
        GlobalEventManager.get().postEvent(new PipelineDoneEvent(collectionId));
    }

    public static void fireWizardComplete(Long collectionId) {
        GlobalEventManager.get().postEvent(new WizardClosedEvent(collectionId));
    }

    public static void fireSessionProcessingComplete(Long collectionId) {
        GlobalEventManager.getAsync().postEvent(new SessionProcessingComplete(collectionId));
    }

    /**
     * The session-delete helpers post CollectionDeleteEvent through getAsync with STARTED,
     * COMPLETED, ERRORED or NOT_STARTED, matching the incident-delete helpers but keyed by
     * collection id.
     */
    public static void fireSessionDeleteStartedEvent(Long collectionId) {
        GlobalEventManager.getAsync().postEvent(new CollectionDeleteEvent(collectionId, DeleteState.STARTED));
    }

    public static void fireSessionDeletedEvent(Long collectionId) {
        GlobalEventManager.getAsync().postEvent(new CollectionDeleteEvent(collectionId, DeleteState.COMPLETED));
    }

    public static void fireSessionDeleteFailedEvent(Long collectionId) {
        GlobalEventManager.getAsync().postEvent(new CollectionDeleteEvent(collectionId, DeleteState.ERRORED));
    }

    public static void fireSessionDeleteNotStartedEvent(Long collectionId) {
        GlobalEventManager.getAsync().postEvent(new CollectionDeleteEvent(collectionId, DeleteState.NOT_STARTED));
    }

    public static void fireBlacklistUpdateComplete() {
        GlobalEventManager.get().postEvent(new BlacklistUpdateCompleteEvent());
    }

    /**
     * Posted through get(). The event pairs the collection with the threat item flagged as a false
     * positive.
     */
    public static void fireNewFalsePositiveIdentifiedEvent(Long collectionId, Long threatItemUUID) {
        GlobalEventManager.get().postEvent(new NewFalsePositiveIdentifiedEvent(collectionId, threatItemUUID));
    }

    public static void fireWhiteListChanged() {
        GlobalEventManager.get().postEvent(new WhiteListChangedEvent());
    }

    public static void fireDynamicDNSChanged() {
        GlobalEventManager.get().postEvent(new DynamicDNSChangedEvent());
    }

    public static void fireWatchlistReloadNeeded() {
        GlobalEventManager.get().postEvent(new WatchlistReloadNeeded());
    }

    /**
     * Posted through getAsync. The data type goes with the collection and item ids so that
     * listeners can tell which kind of item was ingested.
     */
    public static void fireNewItemIngestedEvent(Long collectionId, Long threatItemUUID, DataTypeName dataType) {
        GlobalEventManager.getAsync().postEvent(new NewItemIngestedEvent(collectionId, threatItemUUID, dataType));
    }

    public static void fireMalwareScanUpdateEvent(Long collectionId, Long threatItemUUID) {
        GlobalEventManager.getAsync().postEvent(new MalwareScanUpdateEvent(collectionId, threatItemUUID));
    }

    /**
     * Passes the caller's event to getAsync unchanged. The same holds for the three helpers after
     * this one.
     */
    public static void fireControlMessageEvent(ControlMessageEvent event) {
        GlobalEventManager.getAsync().postEvent(event);
    }

    public static void fireThreatScoreChangeEvent(ThreatItemScoreChangeEvent event) {
        GlobalEventManager.getAsync().postEvent(event);
    }

    public static void fireThreatItemChangeEvent(ThreatItemChangeEvent event) {
        GlobalEventManager.getAsync().postEvent(event);
    }

    public static void fireUserCommentChangeEvent(UserCommentChangeEvent event) {
        GlobalEventManager.getAsync().postEvent(event);
    }
}
