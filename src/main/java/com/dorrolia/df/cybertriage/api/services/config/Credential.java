/*
 * Immutable value that Jackson builds through the annotated constructor from the userId and
 * password keys and writes back through the two annotated getters under the same names, so both
 * fields are set once and never change.
 */
package com.dorrolia.df.cybertriage.api.services.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user id and password: what a client sends to the team server's validate-credentials call to
 * get the REST API key, and the per-host entries of CredentialsFactory in the server settings.
 */
public class Credential {

    private final String userId;
    private final String password;

    @JsonCreator
    public Credential(@JsonProperty("userId") String userId, @JsonProperty("password") String password) {
        this.userId = userId;
        this.password = password;
    }

    @JsonProperty
    public String getUserId() {
        return userId;
    }

    @JsonProperty
    public String getPassword() {
        return password;
    }
}
