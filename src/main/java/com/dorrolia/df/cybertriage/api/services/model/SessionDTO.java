/*
 * Request and state record for one collection session, bound from and written to JSON. Unknown
 * incoming properties are ignored, and output passes through the Jackson filter id
 * credentials-filter. The default constructor stamps the current time and the REMOTE_AGENT_AUTO
 * source. The copy constructor copies client-supplied and state fields, but not queuePosition or
 * contentCollectFilePath. Sessions sort newest first, then by host name, and their activity text
 * is looked up live from SessionTasksAdmin by collection id.
 */
package com.dorrolia.df.cybertriage.api.services.model;

import com.dorrolia.df.cybertriage.core.SessionActivity;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.utils.CoreUtil;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

/**
 * Extra JSON properties are dropped instead of failing deserialization. The filter id ties output
 * to whatever property filter the writing ObjectMapper supplies for it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonFilter("credentials-filter")
public class SessionDTO implements Comparable<SessionDTO> {

  /**
   * These defaults are in place before Jackson binds any properties. The source is the
   * REMOTE_AGENT_AUTO constant name, and the timestamp is the current time in epoch milliseconds.
   */
  public SessionDTO() {
    sessionSource = SessionIngestType.REMOTE_AGENT_AUTO.name();
    timestamp = Instant.now().toEpochMilli();
  }

  /**
   * Copies fields one by one, and strings share references with the input. Field initializers
   * still run, so queuePosition goes back to -1 and contentCollectFilePath to null in the copy.
   */
  public SessionDTO(SessionDTO inp) {
    this.fastScan = inp.fastScan;
    this.hostName = inp.hostName;
    this.incidentName = inp.incidentName;
    this.incidentDescription = inp.incidentDescription;
    this.malwareScanRequested = inp.malwareScanRequested;
    this.malwareScanState = inp.malwareScanState;
    this.password = inp.password;
    this.phase1State = inp.phase1State;
    this.phase2State = inp.phase2State;
    this.scanOptions = inp.scanOptions;
    this.sendContent = inp.sendContent;
    this.markUnknownFileAsSuspicious = inp.markUnknownFileAsSuspicious;
    this.sendIpAddress = inp.sendIpAddress;
    this.collectionId = inp.collectionId;
    this.sessionSource = inp.sessionSource;
    this.timestamp = inp.timestamp;
    this.userDomain = inp.userDomain;
    this.userId = inp.userId;
    this.skipFileContentCollection = inp.skipFileContentCollection;

    this.clientHostName = inp.clientHostName;
    this.clientUserName = inp.clientUserName;
    this.clientUserDomain = inp.clientUserDomain;

    this.originalFilePath = inp.originalFilePath;
  }

  /**
   * -1 means no queue position has been assigned. Because the field is volatile, reads from other
   * threads see the latest write.
   */
  private volatile long queuePosition = -1;
  @NotNull
  private String incidentName;
  @NotNull
  private String incidentDescription = "";
  @NotNull
  private String hostName;
  @NotNull
  private boolean malwareScanRequested;
  @NotNull
  private boolean sendContent;
  private boolean markUnknownFileAsSuspicious = false;
  private boolean skipFileContentCollection = false;

  @NotNull
  @Deprecated
  private boolean fastScan;
  private String scanOptions;


  @NotNull
  private String userDomain = "";
  @NotNull
  private String userId = "";
  @NotNull
  private String password = "";

  /**
   * Holds an enum constant name as a plain string. The setter accepts any string without checking
   * it against SessionIngestType.
   */
  private String sessionSource;
  private long timestamp;
  private boolean sendIpAddress;
  /**
   * Boxed, so it stays null until setCollectionId is called. getCurrentActivity passes it to
   * SessionTasksAdmin unchanged.
   */
  private Long collectionId;

  // These fields are never provided by the client.
  @JsonIgnore
  private String phase1State;
  @JsonIgnore
  private String phase2State;
  @JsonIgnore
  private String malwareScanState;

  private String contentCollectFilePath = null;

  // These fields track the originating host, the user that invoked the client, and the
  // path where the collection drop file was originally found.
  private String clientHostName;
  private String clientUserName;
  private String clientUserDomain;
  private String originalFilePath;

  // Path of the content collection file on the collection machine.
  @JsonProperty
  public void setContentCollectFilePath(String path) {
    this.contentCollectFilePath = path;
  }

  @JsonProperty
  public String getContentCollectFilePath() {
    return this.contentCollectFilePath;
  }

  @JsonProperty
  public String getIncidentName() {
    return incidentName;
  }

  @JsonProperty
  public void setIncidentName(String incidentName) {
    this.incidentName = incidentName;
  }

  @JsonProperty
  public String getIncidentDescription() {
    return incidentDescription;
  }

  @JsonProperty
  public void setIncidentDescription(String incidentDescription) {
    this.incidentDescription = incidentDescription;
  }

  @JsonProperty
  public String getHostName() {
    // Returns the name lowercased, so JSON output and every caller see that form while the field
    // keeps the client's casing. compareTo reads the raw field instead.
    return null != hostName ? hostName.toLowerCase() : null;
  }

  @JsonProperty
  public void setHostName(String hostName) {
    this.hostName = hostName;
  }

  @JsonProperty
  public String getScanOptions() {
    return scanOptions;
  }

  @JsonProperty
  public void setScanOptions(String scanOptions) {
    this.scanOptions = scanOptions;
  }

  @JsonProperty
  public boolean isMarkUnknownFileAsSuspicious() {
    return markUnknownFileAsSuspicious;
  }

  @JsonProperty
  public void setMarkUnknownFileAsSuspicious(boolean markUnknownFileAsSuspicious) {
    this.markUnknownFileAsSuspicious = markUnknownFileAsSuspicious;
  }

  @JsonProperty
  public boolean isSkipFileContentCollection() {
    return skipFileContentCollection;
  }

  @JsonProperty
  public void setSkipFileContentCollection(boolean skipFileContentCollection) {
    this.skipFileContentCollection = skipFileContentCollection;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  @JsonProperty
  public boolean isMalwareScanRequested() {
    return malwareScanRequested;
  }

  @JsonProperty
  public void setMalwareScanRequested(boolean malwareScanRequested) {
    this.malwareScanRequested = malwareScanRequested;
  }

  @JsonProperty
  public boolean isSendContent() {
    return sendContent;
  }

  @JsonProperty
  public void setSendContent(boolean sendContent) {
    this.sendContent = sendContent;
  }

  @JsonProperty
  public boolean isSendIpAddress() {
    return sendIpAddress;
  }

  @JsonProperty
  public void setSendIpAddress(boolean sendIpAddress) {
    this.sendIpAddress = sendIpAddress;
  }

  public Long getCollectionId() {
    return collectionId;
  }

  public void setCollectionId(Long sessionId) {
    this.collectionId = sessionId;
  }

  @JsonProperty
  public String getUserDomain() {
    return userDomain;
  }

  @JsonProperty
  public void setUserDomain(String userDomain) {
    this.userDomain = userDomain;
  }

  @JsonIgnore
  public String getFullUsername() {
    // Passes the lowercased, trimmed host name, the domain and the user id to CoreUtil. A null
    // hostName throws NullPointerException at trim.
    return CoreUtil.getFullUsername(getHostName().trim(), getUserDomain(), getUserId());
  }

  @JsonProperty
  public String getUserId() {
    return userId;
  }

  @JsonProperty
  public void setUserId(String userId) {
    this.userId = userId;
  }

  /**
   * Serialized like the other properties; whether it appears in output depends on the
   * credentials-filter the writer applies.
   */
  @JsonProperty
  public String getPassword() {
    return password;
  }

  @JsonProperty
  public void setPassword(String password) {
    this.password = password;
  }

  @JsonProperty
  @Deprecated
  public void setFastScan(boolean fastScan) {
    this.fastScan = fastScan;
  }

  @JsonProperty
  @Deprecated
  public boolean isFastScan() {
    return fastScan;
  }

  @JsonIgnore
  public String getPhase1State() {
    return phase1State;
  }

  @JsonIgnore
  public void setPhase1State(String phase1State) {
    this.phase1State = phase1State;
  }

  @JsonIgnore
  public String getPhase2State() {
    return phase2State;
  }

  @JsonIgnore
  public void setPhase2State(String phase2State) {
    this.phase2State = phase2State;
  }

  @JsonIgnore
  public String getMalwareScanState() {
    return malwareScanState;
  }

  @JsonIgnore
  public void setMalwareScanState(String malwareScanState) {
    this.malwareScanState = malwareScanState;
  }

  @JsonIgnore
  public String getCreateTimeUTC() {
    // Hidden from JSON and recomputed from timestamp on each call.
    return TimestampUtil.formatForDisplay(timestamp);
  }

  @JsonProperty
  public String getSessionSource() {
    return sessionSource;
  }

  @JsonProperty
  public void setSessionSource(String val) {
    this.sessionSource = val;
  }

  @JsonProperty
  public long getQueuePosition() {
    return queuePosition;
  }

  @JsonProperty
  public void setQueuePosition(long queuePosition) {
    this.queuePosition = queuePosition;
  }

  @JsonProperty
  public String getClientHostName() {
    return clientHostName;
  }

  @JsonProperty
  public void setClientHostName(String clientHostName) {
    this.clientHostName = clientHostName;
  }

  @JsonProperty
  public String getClientUserName() {
    return clientUserName;
  }

  @JsonProperty
  public void setClientUserName(String clientUserName) {
    this.clientUserName = clientUserName;
  }

  @JsonProperty
  public String getClientUserDomain() {
    return clientUserDomain;
  }

  @JsonProperty
  public void setClientUserDomain(String clientUserDomain) {
    this.clientUserDomain = clientUserDomain;
  }

  @JsonProperty
  public String getOriginalFilePath() {
    return originalFilePath;
  }

  @JsonProperty
  public void setOriginalFilePath(String originalFilePath) {
    this.originalFilePath = originalFilePath;
  }

  @JsonIgnore
  public String getCurrentActivity() {
    // Queries SessionTasksAdmin on every call, with a collectionId that may be null. It joins task
    // names with ", " and appends " (error) " to failed tasks; no activities give an empty string.
    List<SessionActivity> activity = SessionTasksAdmin.getSessionActivityList(collectionId);
    return activity.stream().map(a -> a.getTask().name() + (a.isError() ? " (error) " : "")).collect(Collectors.joining(", "));
  }

  @Override
  public int compareTo(SessionDTO o) {
    // Newest first: for timestamps 300 and 100, Long.compare(100, 300) is negative, so the 300
    // session sorts ahead. Equal timestamps fall back to reverse case-insensitive host-name order,
    // and a null hostName on either side then throws NullPointerException.
    int cmp = Long.compare(o.timestamp, timestamp);
    if (cmp == 0)
      cmp = o.hostName.toLowerCase().compareTo(hostName.toLowerCase());
    return cmp;
  }
}
