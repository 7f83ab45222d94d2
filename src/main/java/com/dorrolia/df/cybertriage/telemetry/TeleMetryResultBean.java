package com.dorrolia.df.cybertriage.telemetry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of the cloud service to a telemetry upload. Its content is not used; reading it only
 * checks that the service answered with JSON, so every property is ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TeleMetryResultBean {
}
