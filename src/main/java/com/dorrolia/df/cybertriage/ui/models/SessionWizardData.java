/*
 * Holds the choices made while setting up a new triage session and carries them between the
 * wizard, JSON and per-host session runs. Accessors marked @JsonIgnore are left out of the JSON
 * form: the password, folder path, collection-file encryption password, host list and the Incident
 * object. A deserialized instance therefore holds just the incident id, and getIncident resolves
 * the Incident lazily through CachedIncidents. isSendContentForScan and
 * isMarkUnknownFilesAsSuspicious are derived from uploadFileContentOption rather than stored. For
 * multi-host collections, setHostInfoList supplies the hosts and getDataForMultipleHosts fans the
 * shared settings out into one instance per host.
 */
package com.dorrolia.df.cybertriage.ui.models;

import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.datamodel.UploadFileContentOption;
import com.dorrolia.df.cybertriage.process.volatility.VolatilityProfile;
import com.dorrolia.df.cybertriage.utils.CoreUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Encapsulates all the information collected via the New Session Wizard.
 */
public class SessionWizardData {

    

    /**
     * Id of the chosen incident. The JSON form keeps this id, not the Incident object, and
     * getIncident uses it to look the incident up again.
     */
    private Long incidentId;

    /**
     * Cached Incident object. It is null after deserialization or the no-arg constructor until
     * getIncident finds it in CachedIncidents.
     */
    private Incident incident;
    
    /**
     * Whether the wizard was opened from the incident dashboard; set by the two-argument
     * constructor or by its setter.
     */
    private boolean fromIncidentDashboard;

    /**
     * Jackson needs this no-arg constructor to build instances from JSON, and getCopy uses it too;
     * every field starts at its declared default.
     */
    public SessionWizardData() {
    }

    /**
     * The incident must be non-null because its id is read at once; the object and its id are
     * stored together so they match.
     */
    public SessionWizardData(Incident incident, boolean fromIncidentDashboard) {
        this.incident = incident;
        this.incidentId = incident.getIncidentId();
        this.fromIncidentDashboard = fromIncidentDashboard;
    }

    /**
     * Sets the object and its id together so getIncidentId stays consistent with getIncident; the
     * incident must be non-null.
     */
    @JsonIgnore
    public void setIncident(Incident incident) {
        this.incident = incident;
        this.incidentId = this.incident.getIncidentId();
    }

    @JsonIgnore
    public Incident getIncident() {
        // Lazy lookup: only when no Incident is held does it ask CachedIncidents for the one with
        // incidentId. If none is found, the field stays null and null is returned, so a later call
        // tries the lookup again.
        if (incident == null) {
            Optional<Incident> optionalIncident = CachedIncidents.get().getIncident(incidentId);
            if (optionalIncident.isPresent()) {
                incident = optionalIncident.get();
            }
        }
        return incident;
    }

    @JsonProperty
    public Long getIncidentId() {
        return incidentId;
    }

    /**
     * Setting only the id leaves any Incident object already held unchanged, and getIncident keeps
     * returning that object rather than looking up the new id.
     */
    @JsonProperty
    public void setIncidentId(Long incidentId) {
        this.incidentId = incidentId;
    }
    
    private boolean isLocalDiskImage = false;
    
    @JsonProperty
    public boolean isLocalDiskImage() {
        return isLocalDiskImage;
    }

    @JsonProperty
    public void setLocalDiskImage(boolean isLocalDiskImage) {
        this.isLocalDiskImage = isLocalDiskImage;
    }

    private String contentCollectFilePath = null;

    @JsonProperty
    public void setContentCollectFilePath(String path) {
        this.contentCollectFilePath = path;
    }

    @JsonProperty
    public String getContentCollectFilePath() {
        return contentCollectFilePath;
    }
    
    
    @JsonProperty
    public void setFromIncidentDashboard(boolean fromIncidentDashboard) {
        this.fromIncidentDashboard = fromIncidentDashboard;
    }

    @JsonProperty
    public boolean isFromIncidentDashboard() {
        return fromIncidentDashboard;
    }
    

    // enums ///////////////////////////////////////////////////////////////////
    public enum ScanType {
        QUICK_SCAN,
        FULL_SCAN,
        CUSTOM_SCAN,
    }

    public enum CollectionType {
        NEW_SESSION,
        FILE_CONTENT_UPDATE
    }
    // fields //////////////////////////////////////////////////////////////////
    private CollectionType collectionType = CollectionType.NEW_SESSION;
    private SessionIngestType sessionSource;
    private ScanType scanType;
    /**
     * This default means file content is uploaded, so isSendContentForScan starts true and
     * isMarkUnknownFilesAsSuspicious starts false.
     */
    private UploadFileContentOption uploadFileContentOption = UploadFileContentOption.UPLOAD_FILE_CONTENT;
    private boolean sendHashesForScan = true;
    private boolean skipFileContentCollection = false;

    /**
     * Null until setScanOptions is called. It is held as an unmodifiable copy, and the getter
     * hands out a fresh mutable list.
     */
    private List<ScanOption> scanOptions;
    private Long collectionId;
    private String hostName;
    private long timestamp;
    private String domain;
    private String userName;
    /**
     * Not serialized and not carried over by getCopy, so per-host copies start with a null
     * password.
     */
    private String password;
    private String filePath;
    private String folderPath;
    /**
     * A boxed Boolean, so unlike the other flags it can be set to null through
     * setReEnterCredentials.
     */
    private Boolean reEnterCredentials = false;

    /**
     * An AutoDetect profile makes isVolatilityProfileAutodetect true; a null profile does not.
     */
    private VolatilityProfile volMemoryProfile;
    /**
     * Kept as text; a blank value means the offset is auto-detected.
     */
    private String volOffset;

    private boolean multipleHostNames = false;

    private boolean isLocalDiskAnalysis = false;

    private boolean kapeCollection = false;
    private boolean isLogicalDirectory = false;

    private boolean oneClickIngest = false;
    private boolean isCollectionFileEncrypted = false;

    private String collectionFileEncryptionPassword = null;

    @JsonIgnore
    public String getCollectionFileEncryptionPassword() {
        return collectionFileEncryptionPassword;
    }

    @JsonIgnore
    public void setCollectionFileEncryptionPassword(String password) {
        this.collectionFileEncryptionPassword = password;
    }

    @JsonProperty
    public boolean isCollectionFileEncrypted() {
        return isCollectionFileEncrypted;
    }

    @JsonProperty
    public void setCollectionFileEncrypted(boolean bool) {
        isCollectionFileEncrypted = bool;
    }

    @JsonProperty
    public CollectionType getCollectionType() {
        return collectionType;
    }

    @JsonProperty
    public void setCollectionType(CollectionType collectionType) {
        this.collectionType = collectionType;
    }

    @JsonProperty
    public SessionIngestType getSessionSource() {
        return sessionSource;
    }

    @JsonProperty
    public void setSessionSource(SessionIngestType sessionSource) {
        this.sessionSource = sessionSource;
    }

    @JsonProperty
    public boolean isSendHashesForScan() {
        return sendHashesForScan;
    }

    @JsonProperty
    public void setSendHashesForScan(boolean sendHashesForScan) {
        this.sendHashesForScan = sendHashesForScan;
    }

    @JsonIgnore
    public boolean isSendContentForScan() {
        return uploadFileContentOption == UploadFileContentOption.UPLOAD_FILE_CONTENT;
    }

    /**
     * Also derived. At most one of this and isSendContentForScan is true, and both are false for
     * any other option value.
     */
    @JsonIgnore
    public boolean isMarkUnknownFilesAsSuspicious() {
        return uploadFileContentOption == UploadFileContentOption.MARK_UNKNOWN_SUSPICIOUS;
    }

    /**
     * Returns a new ArrayList on each call, empty when no options were set, so callers can change
     * the result without touching this object.
     */
    @JsonProperty
    public List<ScanOption> getScanOptions() {
        if (scanOptions != null) {
            return new ArrayList<>(scanOptions);
        }
        return new ArrayList<>();
    }

    /**
     * List.copyOf stores an unmodifiable snapshot and throws NullPointerException if the list
     * holds a null element; a null argument clears the options.
     */
    @JsonProperty
    public void setScanOptions(List<ScanOption> scanOptions) {

        this.scanOptions = (scanOptions != null) ? List.copyOf(scanOptions) : null;
    }

    @JsonProperty
    public String getHostName() {
        return this.hostName;
    }

    @JsonProperty
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    @JsonProperty
    public String getDomain() {
        return this.domain;
    }

    @JsonProperty
    public void setDomain(String domain) {
        this.domain = domain;
    }

    @JsonProperty
    public String getUserName() {
        return this.userName;
    }

    /**
     * Combines host name, domain and user name through CoreUtil.getFullUsername. Because the value
     * is derived, it is not serialized.
     */
    @JsonIgnore
    public String getCanonicalUserName() {
        return CoreUtil.getFullUsername(this.hostName, this.domain, this.userName);
    }

    @JsonProperty
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @JsonIgnore
    public String getPassword() {
        return this.password;
    }

    @JsonIgnore
    public void setPassword(String password) {
        this.password = password;
    }

    @JsonProperty
    public String getFilePath() {
        return this.filePath;
    }

    @JsonProperty
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * The folder path is neither serialized nor copied by getCopy.
     */
    @JsonIgnore
    public String getFolderPath() {
        return this.folderPath;
    }

    @JsonIgnore
    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    @JsonProperty
    public ScanType getScanType() {
        return scanType;
    }

    @JsonProperty
    public void setScanType(ScanType scanType) {
        this.scanType = scanType;
    }

    @JsonProperty
    public long getTimestamp() {
        return this.timestamp;
    }

    @JsonProperty
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @JsonProperty
    public VolatilityProfile getVolMemoryProfile() {
        return volMemoryProfile;
    }

    @JsonProperty
    public void setVolMemoryProfile(VolatilityProfile volMemoryProfile) {
        this.volMemoryProfile = volMemoryProfile;
    }

    @JsonProperty
    public String getVolOffset() {
        return volOffset;
    }

    @JsonProperty
    public void setVolOffset(String volOffset) {
        this.volOffset = volOffset;
    }

    /**
     * True only when the profile is exactly VolatilityProfile.AutoDetect; a null profile gives
     * false.
     */
    @JsonIgnore
    public boolean isVolatilityProfileAutodetect() {
        return getVolMemoryProfile() == VolatilityProfile.AutoDetect;
    }

    /**
     * Blank means null, empty or whitespace only; for example "  " gives true, and such an offset
     * is treated as auto-detect.
     */
    @JsonIgnore
    public boolean isVolatilityOffsetAutodetect() {
        return StringUtils.isBlank(getVolOffset());
    }

    @JsonProperty
    public boolean isMultipleHostNames() {
        return multipleHostNames;
    }

    @JsonProperty
    public void setMultipleHostNames(boolean multipleHostNames) {
        this.multipleHostNames = multipleHostNames;
    }

    @JsonProperty
    public UploadFileContentOption getUploadFileContentOption() {
        return uploadFileContentOption;
    }

    @JsonProperty
    public void setUploadFileContentOption(UploadFileContentOption uploadFileContentOption) {
        this.uploadFileContentOption = uploadFileContentOption;
    }

    @JsonProperty
    public Boolean getReEnterCredentials() {
        return reEnterCredentials;
    }

    @JsonProperty
    public void setReEnterCredentials(Boolean reEnterCredentials) {
        this.reEnterCredentials = reEnterCredentials;
    }

    /**
     * Jackson takes the property name from these accessor names, so renaming either one changes
     * the JSON key.
     */
    @JsonProperty
    public boolean isIsLocalDiskAnalysis() {
        return isLocalDiskAnalysis;
    }

    @JsonProperty
    public void setIsLocalDiskAnalysis(boolean isLocalDiskAnalysis) {
        this.isLocalDiskAnalysis = isLocalDiskAnalysis;
    }

    @JsonProperty
    public boolean isOneClickIngest() {
        return oneClickIngest;
    }

    @JsonProperty
    public void setOneClickIngest(boolean oneClickIngest) {
        this.oneClickIngest = oneClickIngest;
    }

    @JsonProperty
    public Long getCollectionId() {
        return collectionId;
    }

    @JsonProperty
    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    @JsonProperty
    public boolean isSkipFileContentCollection() {
        return skipFileContentCollection;
    }

    @JsonProperty
    public void setSkipFileContentCollection(boolean skipFileContentCollection) {
        this.skipFileContentCollection = skipFileContentCollection;
    }

    @JsonProperty
    public void setKapeCollection(boolean isKapeCollection) {
        this.kapeCollection = isKapeCollection;
    }

    @JsonProperty
    public boolean isKapeCollection() {

        return kapeCollection;
    }

    @JsonProperty
    public void setLogicalDirectory(boolean isLogicalDirectory) {
        this.isLogicalDirectory = isLogicalDirectory;
    }

    @JsonProperty
    public boolean isLogicalDirectory() {
        return isLogicalDirectory;
    }

    /**
     * Starts as an empty immutable list, so getDataForMultipleHosts yields nothing until hosts are
     * set.
     */
    private List<HostInfo> hostInfoList = ImmutableList.of();

    /**
     * Returns an unmodifiable copy, so callers cannot change the held list through it.
     */
    @JsonIgnore
    public List<HostInfo> getHostInfoList() {
        return List.copyOf(this.hostInfoList);
    }

    /**
     * The argument must be non-null with no null elements, since List.copyOf rejects both. The
     * copy keeps later changes to the caller's list from reaching this object.
     */
    @JsonIgnore
    public void setHostInfoList(List<HostInfo> hostInfoList) {
        this.hostInfoList = List.copyOf(hostInfoList);
    }

    /**
     * Builds a new instance through the setters, holding the shared settings. Not carried over are
     * the Incident object (re-resolved later from the id), password, folder path, encryption
     * password and host list, which keep their defaults in the copy.
     */
    @JsonIgnore
    private SessionWizardData getCopy() {
        SessionWizardData copy = new SessionWizardData();
        copy.setIncidentId(this.incidentId);
        copy.setContentCollectFilePath(contentCollectFilePath);
        copy.setFromIncidentDashboard(fromIncidentDashboard);
        copy.setCollectionType(this.collectionType);
        copy.setSessionSource(this.sessionSource);
        copy.setSendHashesForScan(this.sendHashesForScan);
        // Passing the field through setScanOptions gives the copy an unmodifiable list with the
        // same options, or null if none were set.
        copy.setScanOptions(this.scanOptions);
        copy.setHostName(this.hostName);
        copy.setDomain(this.domain);
        copy.setUserName(this.userName);
        copy.setFilePath(this.filePath);
        copy.setScanType(this.scanType);
        copy.setTimestamp(this.timestamp);
        copy.setVolMemoryProfile(this.volMemoryProfile);
        copy.setVolOffset(this.volOffset);
        copy.setMultipleHostNames(this.multipleHostNames);
        copy.setUploadFileContentOption(this.uploadFileContentOption);
        copy.setReEnterCredentials(this.reEnterCredentials);
        copy.setIsLocalDiskAnalysis(this.isLocalDiskAnalysis);
        copy.setOneClickIngest(this.oneClickIngest);
        copy.setCollectionFileEncrypted(this.isCollectionFileEncrypted);
        copy.setCollectionId(this.collectionId);
        copy.setSkipFileContentCollection(this.skipFileContentCollection);
        copy.setKapeCollection(this.kapeCollection);
        copy.setLogicalDirectory(this.isLogicalDirectory);
        copy.setLocalDiskImage(this.isLocalDiskImage);
        return copy;
    }

    /**
     * Fans out to one instance per HostInfo, in list order. Each starts from getCopy and then
     * takes that host's name, file path, encryption flag and encryption password. With two hosts
     * listed, the result has two entries that can differ only in those four fields; an empty host
     * list gives an empty result.
     */
    @JsonIgnore
    public List<SessionWizardData> getDataForMultipleHosts() {
        List<SessionWizardData> list = new ArrayList<>();
        for (HostInfo hostInfo : this.hostInfoList) {
            SessionWizardData data = getCopy();
            data.setHostName(hostInfo.getHostName());
            data.setFilePath(hostInfo.getFilePath());
            data.setCollectionFileEncrypted(hostInfo.isCollectionFileEncrypted());
            data.setCollectionFileEncryptionPassword(hostInfo.getCollectionFileEncryptionPassword());
            list.add(data);
        }
        return list;
    }

    /**
     * omitNullValues drops null entries. The password shows as asterisks when set; otherwise it is
     * null and omitted. The incident name is read straight from getIncident, so the incident must
     * be resolvable when this is called.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper("New Session Wizard").omitNullValues()
                .add("Session Source", getSessionSource())
                .add("Scan Type", getScanType()).add("Scan Options", getScanOptions())
                .add("Send Hash for scan ", isSendHashesForScan()).add("Send Content for scan  ", isSendContentForScan())
                .add("Mark unknown files as suspicious", isMarkUnknownFilesAsSuspicious())
                .add("Incident Name", getIncident().getName())
                .add("Host Name", getHostName()).add("Time stamp", getTimestamp())
                .add("domain", getDomain()).add("username", getUserName())
                .add("password", (Objects.nonNull(getPassword())) ? "********" : null)
                .add("File path", getFilePath())
                .add("Volatility Profile", getVolMemoryProfile()).add("Volatility Profile Offset", getVolOffset())
                .add("isMultipleHostNames", isMultipleHostNames())
                .add("isSkipFileContentCollection", isSkipFileContentCollection())
                .toString();
    }
}
