/*
 * Health check that reports healthy on every call without inspecting anything.
 */
package com.dorrolia.df.cybertriage.api.services.health;

import com.codahale.metrics.health.HealthCheck;

public class IngestServerCheck extends HealthCheck {

  @Override
  protected Result check() throws Exception {
    return Result.healthy();
  }
}
