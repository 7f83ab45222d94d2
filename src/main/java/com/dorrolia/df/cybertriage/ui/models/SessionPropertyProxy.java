/*
 * Presents one collection as JavaFX properties for a sessions table: host, incident, timestamps,
 * ID, threat and suspicious counts, a progress label, and flags for pending remote collection and
 * for cancelling. It can be built from a local Collection, from either of two service transfer
 * objects, or from raw values, and only the first keeps the Collection itself. Both the progress
 * label and the cancellable flag are derived from the ingest SessionState. updateSession refreshes
 * the values from a newer Collection and starts at most one background count lookup at a time,
 * whose completion callback writes the counts back. Two proxies are equal when their collection
 * IDs match.
 */
package com.dorrolia.df.cybertriage.ui.models;

import com.dorrolia.df.cybertriage.api.services.model.HostDTO;
import com.dorrolia.df.cybertriage.api.services.model.SessionDTO;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.fx.utils.FXService;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.sleuthkit.datamodel.Score;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionPropertyProxy {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionPropertyProxy.class);

    private final SimpleStringProperty hostName;
    private final SimpleLongProperty timeStamp;
    private final SimpleLongProperty lastAccessTimeStamp;
    /**
     * Backing collection; it is null for proxies built from transfer objects or raw values until
     * updateSession supplies one.
     */
    private Collection session;
    private final SimpleLongProperty collectionId;
    private final SimpleStringProperty incidentName;
    private final SimpleStringProperty progressStatus = new SimpleStringProperty();
    /**
     * The Collection and raw-value constructors replace these with fresh properties; the two
     * transfer-object constructors keep these zero-valued ones.
     */
    private SimpleLongProperty threatCount = new SimpleLongProperty(0L);
    private SimpleLongProperty suspiciousCount = new SimpleLongProperty(0L);
    private SimpleBooleanProperty pendingRemoteCollection;
    private SimpleBooleanProperty cancellable;
    /**
     * Set while a background count lookup is running, so that repeated updateSession calls do not
     * start overlapping lookups.
     */
    private final AtomicBoolean countLookupServiceInProgress = new AtomicBoolean(false);

    public SessionPropertyProxy(Collection collection) {
        this.session = collection;
        this.hostName = new SimpleStringProperty((collection.getHostName()));
        this.timeStamp = new SimpleLongProperty(collection.getTimestamp());
        this.collectionId = new SimpleLongProperty(collection.getCollectionId());
        this.incidentName = new SimpleStringProperty(collection.getIncidentName());
        this.lastAccessTimeStamp = new SimpleLongProperty(collection.getLastAccessTimestamp());
        threatCount = new SimpleLongProperty(collection.getBadThreatCount());
        suspiciousCount = new SimpleLongProperty(collection.getSuspiciousThreatCount());
        this.pendingRemoteCollection = new SimpleBooleanProperty(false);
        // Cancellable is decided from the ingest state read once here; a null state gives false.
        SessionState sessionState = session.getIngestState();
        this.cancellable = new SimpleBooleanProperty(isStateCancellable(sessionState));
        // With a collection present, the label starts as "In Progress" and is replaced once the
        // ingest state is set.
        setProgressMessage();
    }

    public SessionPropertyProxy(HostDTO collectionDTO) {
        this.session = null;
        this.hostName = new SimpleStringProperty((collectionDTO.getHostName()));
        // The last-access time starts equal to the collection timestamp, and both counts stay at
        // zero.
        this.timeStamp = new SimpleLongProperty(collectionDTO.getTimestamp().longValue());
        this.collectionId = new SimpleLongProperty(collectionDTO.getCollectionId());
        this.incidentName = new SimpleStringProperty(collectionDTO.getIncidentName());
        this.lastAccessTimeStamp = new SimpleLongProperty(collectionDTO.getTimestamp().longValue());
        this.pendingRemoteCollection = new SimpleBooleanProperty(collectionDTO.isPendingRemoteCollection());

        SessionState sessionState = null;
        // The state arrives as an enum name; blank text, or a name that SessionState does not
        // define, leaves the state null, and only the unknown-name case is logged.
        if (!StringUtils.isBlank(collectionDTO.getCollectionState())) {
            try {
                sessionState = SessionState.valueOf(collectionDTO.getCollectionState());
            } catch (IllegalArgumentException ex) {
                LOGGER.error("Couldn't parse SessionState enum: " + collectionDTO.getCollectionState());
            }
        }
        boolean cancellable = false;
        if (sessionState != null) {
            setProgressMessage(sessionState);
            cancellable = isStateCancellable(sessionState);
        } else {
            progressStatus.set("Pending");
        }
        this.cancellable = new SimpleBooleanProperty(cancellable);
    }

    public SessionPropertyProxy(SessionDTO collectionDTO) {
        this.session = null;
        this.hostName = new SimpleStringProperty((collectionDTO.getHostName()));
        this.timeStamp = new SimpleLongProperty(collectionDTO.getTimestamp());
        this.collectionId = new SimpleLongProperty(collectionDTO.getCollectionId());
        this.incidentName = new SimpleStringProperty(collectionDTO.getIncidentName());
        this.lastAccessTimeStamp = new SimpleLongProperty(collectionDTO.getTimestamp());
        // Session records count as pending remote collections that can be cancelled; with no
        // backing collection, the label becomes "Pending".
        this.pendingRemoteCollection = new SimpleBooleanProperty(true);
        this.cancellable = new SimpleBooleanProperty(true);
        setProgressMessage();
    }

    public SessionPropertyProxy(String hostname, String timeStamp, Long collectionId, String incidentName) {
        this.session = null;
        this.hostName = new SimpleStringProperty(hostname);
        // Both timestamps are parsed from the same text, so a non-numeric value throws
        // NumberFormatException, and a null collectionId fails when it is unboxed.
        this.timeStamp = new SimpleLongProperty(Long.parseLong(timeStamp));
        this.incidentName = new SimpleStringProperty(incidentName);
        this.collectionId = new SimpleLongProperty(collectionId);
        threatCount = new SimpleLongProperty(0L);
        suspiciousCount = new SimpleLongProperty(0L);
        this.lastAccessTimeStamp = new SimpleLongProperty(Long.parseLong(timeStamp));
        this.pendingRemoteCollection = new SimpleBooleanProperty(false);
        this.cancellable = new SimpleBooleanProperty(false);
        setProgressMessage();
    }

    public SimpleStringProperty hostNameProperty() {
        return hostName;
    }

    public SimpleLongProperty timeStampProperty() {
        return timeStamp;
    }

    public Collection getCollection() {
        return session;
    }

    public SimpleLongProperty collectionIdProperty() {
        return collectionId;
    }

    public SimpleStringProperty incidentNameProperty() {
        return incidentName;
    }

    public SimpleStringProperty progressStatusProperty() {
        return progressStatus;
    }

    public SimpleLongProperty threatCountProperty() {
        return threatCount;
    }

    public SimpleLongProperty suspiciousCountProperty() {
        return suspiciousCount;
    }

    public SimpleBooleanProperty pendingRemoteCollectionProperty() {
        return pendingRemoteCollection;
    }

    public SimpleBooleanProperty cancellableProperty() {
        return cancellable;
    }

    public String getHostName() {
        return hostName.get();
    }

    public Long getTimeStamp() {
        return timeStamp.get();
    }

    public Long getCollectionId() {
        return collectionId.get();
    }

    public String getIncidentName() {
        return incidentName.get();
    }

    public String getProgressStatus() {
        return progressStatus.get();
    }

    public Long getThreatCount() {
        return threatCount.get();
    }

    public Long getSuspiciousCount() {
        return suspiciousCount.get();
    }

    public void updateLastAccessTimestamp(Long timestamp) {
        this.lastAccessTimeStamp.set(timestamp);
    }

    public SimpleLongProperty lastAccessTimestamLongProperty() {
        return lastAccessTimeStamp;
    }

    public Long getLastAccessTimestamp() {
        return lastAccessTimeStamp.get();
    }

    public Boolean isPendingRemoteCollection() {
        return pendingRemoteCollection.get();
    }

    public Boolean isCancellable() {
        return cancellable.get();
    }

    /**
     * Refreshes the identifying values, label and cancellable flag on the calling thread, then may
     * start a background lookup for the counts.
     */
    public void updateSession(Collection session) {
        this.session = session;
        this.hostName.set(session.getHostName());
        this.incidentName.set(session.getIncidentName());
        this.timeStamp.set(session.getTimestamp());
        this.collectionId.set(session.getCollectionId());
        this.lastAccessTimeStamp.set(session.getLastAccessTimestamp());
        setProgressMessage();
        SessionState sessionState = session.getIngestState();
        cancellable.set(isStateCancellable(sessionState));

        // getAndSet claims the flag atomically: only the caller that sees false starts a lookup,
        // and calls made while one is running skip the count refresh.
        if (!countLookupServiceInProgress.getAndSet(true)) {

            FXService fXService = new FXService<>(() -> {
                // A failed lookup leaves its count at zero instead of failing the task, so a
                // partial failure still yields a pair.
                Long threatItemCount = 0L;
                Long suspiciousItemCount = 0L;
                try {
                    // NOTABLE items are counted as threats and LIKELY_NOTABLE items as suspicious,
                    // both for the session's collection ID.
                    threatItemCount = (Long) SessionItemsManager.getInstance().getThreatItemCount(session.getCollectionId(), Score.Significance.NOTABLE).getData();
                } catch (AppException ex) {
                }
                try {
                    suspiciousItemCount = (Long) SessionItemsManager.getInstance().getThreatItemCount(session.getCollectionId(), Score.Significance.LIKELY_NOTABLE).getData();
                } catch (AppException ex) {
                }
                return new ImmutablePair<>(threatItemCount, suspiciousItemCount);
            }, (result) -> {
                ImmutablePair<Long, Long> counts = (ImmutablePair<Long, Long>) result;
                threatCount.set(counts.getKey());
                suspiciousCount.set(counts.getValue());
                countLookupServiceInProgress.set(false);
            }, "get-threat-count");
            fXService.start();
        }

    }

    /**
     * Starts from "In Progress", which stays when a collection exists but has no ingest state; a
     * missing collection gives "Pending", and otherwise the state decides.
     */
    private void setProgressMessage() {
        progressStatus.set("In Progress");
        if (getCollection() != null) {
            if (null != getCollection().getIngestState()) {
                setProgressMessage(getCollection().getIngestState());
            }
        } else {
            progressStatus.set("Pending");
        }
    }

    private void setProgressMessage(SessionState sessionState) {
        // ERROR and CANCELED have their own labels, the three pre-ingest states show "Pending",
        // COMPLETED shows "Completed", and any other state, STARTED included, shows "In Progress".
        switch (sessionState) {
            case ERROR:
                progressStatus.set("Error");
                break;
            case CANCELED:
                progressStatus.set("Canceled");
                break;
            case CREATED:
            case STREAM_TO_DISK_IN_PROGRESS:
            case STREAM_TO_DISK_COMPLETE:
                progressStatus.set("Pending");
                break;
            case COMPLETED: {
                progressStatus.set("Completed");
                break;
            }
            default:
                progressStatus.set("In Progress");
                break;
        }
    }

    private boolean isStateCancellable(SessionState sessionState) {
        // A collection whose ingest state is not set yet is not cancellable.
        if (sessionState == null) {
            return false;
        }
        boolean cancellable = false;
        // Cancellable only before or during the run: CREATED, both stream-to-disk states and
        // STARTED; every other state gives false.
        switch (sessionState) {
            case CREATED:
            case STREAM_TO_DISK_IN_PROGRESS:
            case STREAM_TO_DISK_COMPLETE:
            case STARTED: {
                cancellable = true;
                break;
            }
            default:
                cancellable = false;
                break;
        }
        return cancellable;
    }

    @Override
    public int hashCode() {
        // The hash depends only on the collection ID, matching equals; for ID 7 it is 11 * 5 + 7 =
        // 62.
        int hash = 5;
        hash = 11 * hash + Objects.hashCode(this.collectionId.get());
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SessionPropertyProxy other = (SessionPropertyProxy) obj;
        // Only the collection IDs are compared, so two proxies for the same collection are equal
        // even when their hosts or states differ.
        if (this.collectionId.get() != other.collectionIdProperty().get()) {
            return false;
        }
        return true;
    }

}
