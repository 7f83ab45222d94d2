/*
 * Jackson fills the public field from the brokerUrl key, and @NotEmpty makes bean validation
 * reject settings where it is missing or empty.
 */
package com.dorrolia.df.cybertriage.core.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotEmpty;

/**
 * The activeMQ section of the team server's settings.yml: the URL the embedded message broker
 * listens on, for example tcp://0.0.0.0:61616.
 */
public class ActiveMQConfig {

    @JsonProperty
    @NotEmpty
    public String brokerUrl;
}
