/*
 * Holds one collection's data: identifiers, host, creation time, requested options, ingest and
 * phase states, scanned options and threat counts. Jackson builds instances through the annotated
 * constructor, and the derived getters marked JsonIgnore stay out of the serialized form. update
 * refreshes the mutable state from another instance with the same collection id, while setters
 * change single values. State fields that are replaced after creation are volatile, so a write by
 * one thread is seen by later reads in other threads. Display names join the incident name, looked
 * up in CachedIncidents, with the host name and the formatted creation time.
 */
package com.dorrolia.df.cybertriage.core.datamodel;

import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to hold the data about each collection in the backend
 */
public class Collection implements Serializable {

    /**
     * A fixed serial version keeps Java serialization from deriving one from the class shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Not final because update may reassign the incident id, while collectionId stays fixed.
     */
    private long incidentId;
    private final Long collectionId;
    private final long dataSourceObjId;
    private final String hostName;
    /**
     * setHostIpAddress writes only while this is null, but update copies the other instance's
     * value over it unconditionally.
     */
    private volatile String hostIpAddress = null; // updated after the fact (can be null/"" if unknown)
    /**
     * This is also the value getLastAccessTimestamp falls back to before any access time is set.
     */
    private final long timestamp; //posix millisecs
    private final String createdVersion;
    /**
     * -1 means never set, and getLastAccessTimestamp then returns the creation timestamp; update
     * does not copy this field.
     */
    private Long lastAccessTimestamp = -1L;
    
    private boolean externalScanRequested;
    private boolean fileContentUploadRequested;
    private boolean markUnknownFilesSuspicious;
    
    /**
     * The volatile fields below are always replaced whole, by their setters or by update, and are
     * never changed in place.
     */
    private volatile SessionState ingestState;
    /**
     * Final, so neither update nor any setter can change the ingest type after construction.
     */
    private final SessionIngestType sessionIngestType;
    private volatile PhaseState phase1State;
    private volatile PhaseState phase2State;
    private volatile PhaseState malwareHashScanState;
    private volatile PhaseState malwareFileUploadState;

    /*
     * The phase options that are collected.
     */
    private final List<ScanOption> scannedOptions = new ArrayList<>();
    
    /*
     * True if the File Collection step should be skipped for this collection.
     */
    private boolean skipFileContentCollection;
    
    /**
     * The counts start at zero, but the constructor and update overwrite them with whatever value
     * is passed, null included.
     */
    private Long badThreatCount = 0L;
    private Long suspiciousThreatCount = 0L;

    /**
     * Jackson binds each JSON property by the name in its annotation, so "ingestType" fills
     * sessionIngestType and "scannedOptions" fills collectedTypes, whatever the field names are.
     */
    @JsonCreator
    public Collection(
            @JsonProperty("incidentId") Long incidentId,
            @JsonProperty("collectionId") Long collectionId,
            @JsonProperty("dataSourceObjId") Long dataSourceObjId,
            @JsonProperty("hostName") String hostName,
            @JsonProperty("timestamp") Long timestamp,
            @JsonProperty("createdVersion") String createdVersion,
            @JsonProperty("ingestType") SessionIngestType ingestType,
            @JsonProperty("externalScanRequested") boolean externalScanRequested,
            @JsonProperty("fileContentUploadRequested") boolean fileContentUploadRequested,
            @JsonProperty("markUnknownFilesSuspicious") boolean markUnknownFilesSuspicious,
            @JsonProperty("ingestState") SessionState ss,
            @JsonProperty("phase1State") PhaseState p1,
            @JsonProperty("phase2State") PhaseState p2,
            @JsonProperty("malwareHashScanState") PhaseState ms,
            @JsonProperty("malwareFileUploadState") PhaseState fupload,
            @JsonProperty("hostIpAddress") String hostIpAddress,
            @JsonProperty("scannedOptions") List<ScanOption> collectedTypes,
            @JsonProperty("badThreatCount") Long badThreatCount,
            @JsonProperty("suspiciousThreatCount") Long suspiciousThreatCount,
            @JsonProperty("skipFileContentCollection") boolean skipFileContentCollection) {
        // incidentId, dataSourceObjId and timestamp arrive boxed and are unboxed on assignment, so
        // a null for any of them throws NullPointerException.
        this.incidentId = incidentId;
        this.collectionId = collectionId;
        this.dataSourceObjId = dataSourceObjId;
        this.hostName = hostName;
        this.timestamp = timestamp;
        this.createdVersion = createdVersion;
        this.externalScanRequested = externalScanRequested;
        this.fileContentUploadRequested = fileContentUploadRequested;
        this.markUnknownFilesSuspicious = markUnknownFilesSuspicious;
        this.sessionIngestType = ingestType;
        this.ingestState = ss;
        this.phase1State = p1;
        this.phase2State = p2;
        this.malwareHashScanState = ms;
        this.malwareFileUploadState = fupload;
        this.hostIpAddress = hostIpAddress;
        // Copies the elements into this object's own list, so later changes to the caller's list
        // do not reach it; a null list throws.
        this.scannedOptions.addAll(collectedTypes);
        this.badThreatCount = badThreatCount;
        this.suspiciousThreatCount = suspiciousThreatCount;
        this.skipFileContentCollection = skipFileContentCollection;
    }

    /**
     * Copies the mutable state of another instance of the same collection.
     *
     * @param inp collection with the same collection id
     */
    public final void update(Collection inp) {
        // Every field is assigned only after the ids match, so a mismatch throws before any state
        // changes; a null collectionId here throws NullPointerException.
        if (this.getCollectionId().equals(inp.getCollectionId())) {
            if (this.incidentId != inp.getIncidentId()) {
                this.incidentId = inp.getIncidentId();
            }
            this.externalScanRequested = inp.isExternalScanRequested();
            this.fileContentUploadRequested = inp.isFileContentUploadRequested();
            this.markUnknownFilesSuspicious = inp.isMarkUnknownFilesSuspicious();
            this.ingestState = inp.getIngestState();
            this.phase1State = inp.getPhase1State();
            this.phase2State = inp.getPhase2State();
            this.malwareHashScanState = inp.getMalwareHashScanState();
            this.malwareFileUploadState = inp.getMalwareFileUploadState();
            // Unlike setHostIpAddress, this overwrites any address already known, even with null.
            this.hostIpAddress = inp.getHostIpAddress();
            // Clears first and then refills, so the list ends up holding exactly the other
            // instance's options.
            this.scannedOptions.clear();
            this.scannedOptions.addAll(inp.getScannedOptions());
            this.badThreatCount = inp.getBadThreatCount();
            this.suspiciousThreatCount = inp.getSuspiciousThreatCount();
            this.skipFileContentCollection = inp.skipFileContentCollection;
            return;
        }
        // Reached only when the ids differ, and the message shows both of them.
        throw new IllegalStateException("Collection ids do not match. Src = " + this.getCollectionId() + ". inp = " + inp.getCollectionId());
    }

    @JsonIgnore
    public String getName() {
        // For example, incident "Case A", host "ws01" and a timestamp give "Case A | ws01 |
        // <formatted time>"; an incident missing from the cache gives " | ws01 | ...".
        return getIncidentName() + " | " + this.hostName + " | " + TimestampUtil.formatForDisplay(this.timestamp);
    }

    @JsonIgnore
    public String getCollectionName() {
        // The same as getName but without the incident name, so no cache lookup is needed.
        return this.hostName + " | " + TimestampUtil.formatForDisplay(this.timestamp);
    }

    public Long getCollectionId() {
        return this.collectionId;
    }

    public long getDataSourceObjId() {
        return this.dataSourceObjId;
    }

    public List<ScanOption> getScannedOptions() {
        // List.copyOf returns an unmodifiable snapshot, so callers cannot change the internal
        // list; to change it, they must call setScannedOptions.
        return List.copyOf(this.scannedOptions);
    }

    public String getHostName() {
        return this.hostName;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public SessionState getIngestState() {
        return this.ingestState;
    }

    public SessionIngestType getIngestType() {
        return this.sessionIngestType;
    }

    public boolean isMarkUnknownFilesSuspicious() {
        return this.markUnknownFilesSuspicious;
    }

    @JsonSerialize(using = ToStringSerializer.class)
    public VersionString getCreatedVersion() {
        // Builds a new VersionString on each call; ToStringSerializer writes it to JSON as its
        // string form.
        return new VersionString(this.createdVersion);
    }

    public boolean isExternalScanRequested() {
        return this.externalScanRequested;
    }

    public long getIncidentId() {
        return this.incidentId;
    }

    public boolean isFileContentUploadRequested() {
        return this.fileContentUploadRequested;
    }

    /**
     * @return the last access time, or the creation timestamp if never accessed
     */
    public long getLastAccessTimestamp() {
        // The -1 sentinel stands for "never accessed", so a collection that has never been opened
        // sorts by its creation time.
        if (this.lastAccessTimestamp == -1L) {
            return this.timestamp;
        }
        return this.lastAccessTimestamp;
    }

    public void setLastAccessTimestamp(long lastAccessTimestamp) {
        this.lastAccessTimestamp = lastAccessTimestamp;
    }

    public PhaseState getPhase1State() {
        return this.phase1State;
    }

    public PhaseState getPhase2State() {
        return this.phase2State;
    }

    public PhaseState getMalwareHashScanState() {
        return this.malwareHashScanState;
    }

    public PhaseState getMalwareFileUploadState() {
        return this.malwareFileUploadState;
    }

    public String getHostIpAddress() {
        return this.hostIpAddress;
    }

    @JsonIgnore
    public String getIncidentName() {
        // Looks the incident up by id in the shared CachedIncidents instance and yields "" when it
        // is absent.
        return CachedIncidents.get().getIncident(getIncidentId()).map(Incident::getName).orElse("");
    }

    /**
     * Sets the host IP address only if it is not already set.
     */
    public void setHostIpAddress(String ipAddress) {
        // The first non-null value wins; an empty string also counts as set and blocks later
        // addresses.
        if (this.hostIpAddress == null) {
            this.hostIpAddress = ipAddress;
        }
    }

    public void setScannedOptions(List<ScanOption> options) {
        // Replaces the contents of the list in place, so the final list object keeps its identity.
        this.scannedOptions.clear();
        this.scannedOptions.addAll(options);
    }

    public void setPhase1State(PhaseState value) {
        this.phase1State = value;
    }

    public void setPhase2State(PhaseState value) {
        this.phase2State = value;
    }

    public void setMalwareHashScanState(PhaseState value) {
        this.malwareHashScanState = value;
    }

    public void setMalwareFileUploadState(PhaseState value) {
        this.malwareFileUploadState = value;
    }

    public void setIngestState(SessionState value) {
        this.ingestState = value;
    }

    public void setExternalScanRequested(boolean externalScanRequested) {
        this.externalScanRequested = externalScanRequested;
    }

    public void setFileContentUploadRequested(boolean fileContentUploadRequested) {
        this.fileContentUploadRequested = fileContentUploadRequested;
    }

    public void setMarkUnknownFilesSuspicious(boolean markUnknownFilesSuspicious) {
        this.markUnknownFilesSuspicious = markUnknownFilesSuspicious;
    }

    public Long getBadThreatCount() {
        return this.badThreatCount;
    }

    public void setBadThreatCount(Long badThreatCount) {
        this.badThreatCount = badThreatCount;
    }

    public Long getSuspiciousThreatCount() {
        return this.suspiciousThreatCount;
    }

    public void setSuspiciousThreatCount(Long suspiciousThreatCount) {
        this.suspiciousThreatCount = suspiciousThreatCount;
    }

    public boolean isSkipFileContentCollection() {
        return this.skipFileContentCollection;
    }

    public void setSkipFileContentCollection(boolean skipFileContentCollection) {
        this.skipFileContentCollection = skipFileContentCollection;
    }

    @Override
    public String toString() {
        // Calls getIncidentName, so each call reads the incident cache; a timestamp of zero or
        // less is printed as 0 instead of being formatted.
        return MoreObjects.toStringHelper(this)
                .add("Incident Id", this.incidentId)
                .add("Incident Name", getIncidentName())
                .add("Collection Id", this.collectionId)
                .add("Datasource Id", this.dataSourceObjId)
                .add("Hostname", this.hostName)
                .add("Host IP Address", this.hostIpAddress)
                .add("Timestamp ", this.timestamp > 0 ? TimestampUtil.formatForDisplay(this.timestamp) : 0)
                .add("createdVersion ", this.createdVersion)
                .add("lastAccessTimestamp ", getLastAccessTimestamp())
                .add("externalScanRequested ", this.externalScanRequested)
                .add("fileContentUploadRequested ", this.fileContentUploadRequested)
                .add("markUnknownFilesSuspicious ", this.markUnknownFilesSuspicious)
                .add("ingestState ", this.ingestState)
                .add("sessionIngestType ", this.sessionIngestType)
                .add("phase1State ", this.phase1State)
                .add("phase2State ", this.phase2State)
                .add("malwareHashScanState ", this.malwareHashScanState)
                .add("malwareFileUploadState ", this.malwareFileUploadState)
                .add("scannedOptions ", this.scannedOptions)
                .add("skipFileContentCollection ", this.skipFileContentCollection)
                .toString();
    }
}
