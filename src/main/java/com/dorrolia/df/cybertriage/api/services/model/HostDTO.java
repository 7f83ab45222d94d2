/*
 * JSON view of one host's collection, used for listings. The id, incident, host name, timestamp,
 * state and content file path are serialized, while the two phase states stay server-side. The
 * SessionDTO constructor builds an entry marked as a pending remote collection. Entries sort
 * newest first, and the activity text is looked up live by collection id.
 */
package com.dorrolia.df.cybertriage.api.services.model;

import com.dorrolia.df.cybertriage.core.SessionActivity;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.stream.Collectors;

public class HostDTO implements Comparable<HostDTO> {

  private Long collectionId;
  private String incidentName;
  private String hostName;
  private Long timestamp;
  private String collectionState;
  private String contentCollectFilePath = null;
  /**
   * Hidden from JSON in both directions, so clients can neither read nor set the phase states.
   */
  @JsonIgnore
  private String phase1State;
  @JsonIgnore
  private String phase2State;
  private boolean pendingRemoteCollection = false;

  public HostDTO() {
  }

  /**
   * Copies identity, timing and phase fields from the session. Collection state is left null and
   * pendingRemoteCollection is set to true.
   */
  public HostDTO(SessionDTO sessionDTO) {
    this.collectionId = sessionDTO.getCollectionId();
    this.incidentName = sessionDTO.getIncidentName();
    this.hostName = sessionDTO.getHostName();
    this.timestamp = sessionDTO.getTimestamp();
    this.collectionState = null;
    this.contentCollectFilePath = sessionDTO.getContentCollectFilePath();
    this.phase1State = sessionDTO.getPhase1State();
    this.phase2State = sessionDTO.getPhase2State();
    this.pendingRemoteCollection = true;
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
  public String getIncidentName() {
    return incidentName;
  }

  @JsonProperty
  public void setIncidentName(String incidentName) {
    this.incidentName = incidentName;
  }

  @JsonProperty
  public String getHostName() {
    return hostName;
  }

  @JsonProperty
  public void setHostName(String hostName) {
    this.hostName = hostName;
  }

  @JsonProperty
  public Long getTimestamp() {
    return timestamp;
  }

  @JsonProperty
  public void setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
  }

  @JsonProperty
  public String getCollectionState() {
    return collectionState;
  }

  @JsonProperty
  public void setCollectionState(String collectionState) {
    this.collectionState = collectionState;
  }

  public boolean isPendingRemoteCollection() {
    return pendingRemoteCollection;
  }

  public void setPendingRemoteCollection(boolean pendingRemoteCollection) {
    this.pendingRemoteCollection = pendingRemoteCollection;
  }

  /**
   * Arguments are swapped so that larger timestamps sort first. For this=200 and o=100,
   * Long.compare(100, 200) = -1, so the 200 entry comes earlier. A null timestamp or host name on
   * either side throws NullPointerException.
   */
  @Override
  public int compareTo(HostDTO o) {
    int cmp = Long.compare(o.timestamp, timestamp);
    if (cmp == 0)
      cmp = o.hostName.toLowerCase().compareTo(hostName.toLowerCase());
    return cmp;
  }

  @JsonProperty
  public void setContentCollectFilePath(String path) {
    this.contentCollectFilePath = path;
  }

  @JsonProperty
  public String getContentCollectFilePath() {
    return this.contentCollectFilePath;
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

  /**
   * Formatted from timestamp on each call; hidden from JSON.
   */
  @JsonIgnore
  public String getCreateTimeUTC() {
    return TimestampUtil.formatForDisplay(timestamp);
  }


  @JsonIgnore
  public String getCurrentActivity() {
    // Joins each activity's task name with ", " and appends " (error) " to failed ones, giving
    // text such as "A, B (error) ". An empty list yields an empty string.
    List<SessionActivity> activity = SessionTasksAdmin.getSessionActivityList(collectionId);
    return activity.stream().map(a -> a.getTask().name() + (a.isError() ? " (error) " : "")).collect(Collectors.joining(", "));
  }

}
