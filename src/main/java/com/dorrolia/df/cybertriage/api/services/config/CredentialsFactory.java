/*
 * Holds per-host Credential entries bound by Jackson; the map starts empty rather than null, and
 * the setter stores an immutable copy of what it is given.
 */
package com.dorrolia.df.cybertriage.api.services.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class CredentialsFactory {

  private ImmutableMap<String, Credential> hosts = ImmutableMap.of();

  @JsonProperty
  public ImmutableMap<String, Credential> getHosts() {
    return hosts;
  }

  @JsonProperty
  public void setHosts(Map<String, Credential> hosts) {
    this.hosts = ImmutableMap.copyOf(hosts);
  }

}
