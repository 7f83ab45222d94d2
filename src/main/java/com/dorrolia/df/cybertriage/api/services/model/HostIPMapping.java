/*
 * Pairs one host-address object id with a list of IP address ids. Both the getter and the setter
 * go through List.copyOf, so the stored and returned lists are unmodifiable. A null list or a null
 * element throws NullPointerException.
 */
package com.dorrolia.df.cybertriage.api.services.model;

import java.util.ArrayList;
import java.util.List;

public class HostIPMapping {

  private Long hostAddrObjectId;
  private List<Long> ipHostAddresses = new ArrayList<>();

  public Long getHostAddrObjectId() {
    return hostAddrObjectId;
  }

  public void setHostAddrObjectId(Long hostAddrObjectId) {
    this.hostAddrObjectId = hostAddrObjectId;
  }

  public List<Long> getIpHostAddresses() {
    return List.copyOf(ipHostAddresses);
  }

  public void setIpHostAddresses(List<Long> ipHostAddresses) {
    this.ipHostAddresses = List.copyOf(ipHostAddresses);
  }

}
