/*
 * Dropwizard configuration for the server. It binds the ActiveMQ settings, which are required and
 * validated in depth, along with an install path and a dummy-agent flag. It also records the local
 * host's canonical name when the object is built.
 */
package com.dorrolia.df.cybertriage.api.services.config;

import com.dorrolia.df.cybertriage.core.config.ActiveMQConfig;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.Configuration;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConfiguration extends Configuration {

  private final static Logger LOGGER = LoggerFactory.getLogger(ServerConfiguration.class);

  @JsonProperty
  @NotNull
  @Valid
  private ActiveMQConfig activeMQ;

  private String installPath;
  private boolean deployDummyAgent = false;

  private String serverHostName;

  public ServerConfiguration() {
    try {
      // Resolved once, in the constructor, before any configuration values are bound. A lookup
      // failure is only logged and leaves the name null, so callers of getServerHostName must
      // handle null.
      serverHostName = InetAddress.getLocalHost().getCanonicalHostName();
    } catch (UnknownHostException ex) {
      LOGGER.error("Could not resolve localhost name.", ex);
    }
  }

  public String getServerHostName() {
    return serverHostName;
  }

  @JsonProperty
  public boolean isDeployDummyAgent() {
    return deployDummyAgent;
  }

  @JsonProperty
  public void setDeployDummyAgent(boolean deployDummyAgent) {
    this.deployDummyAgent = deployDummyAgent;
  }

  public String getInstallPath() {
    return installPath;
  }

  public void setInstallPath(String installPath) {
    this.installPath = installPath;
  }

  public ActiveMQConfig getActiveMQ() {
    return activeMQ;
  }

}
