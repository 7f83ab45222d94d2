package com.dorrolia.df.cybertriage.ctcloud.client;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Used to represent Auth data
 */
public class CTCloudAuthBean {

    /**
     * API token provided by CyberTriage cloud server once user
     * registers/authenticates.
     */
    private final String authToken;

    /**
     * API key provided by CyberTriage cloud server once user
     * registers/authenticates.
     */
    private final String apiKey;

    /**
     * Expiration date when token is valid.
     */
    private final String expiration;

    /**
     * Create the domain object.
     *
     * @param authToken The cloud auth token.
     * @param apiKey The cloud api key.
     * @param expiration The expiration date when token is valid.
     */
    public CTCloudAuthBean(@JsonProperty("token") String authToken,
            @JsonProperty("api_key") String apiKey,
            @JsonProperty("expiration") String expiration) {

        // Jackson fills these from the JSON fields token, api_key and expiration through the
        // constructor, since the bean has no setters.
        this.authToken = authToken;
        this.apiKey = apiKey;
        this.expiration = expiration;
    }

    /**
     * Return the auth token.
     *
     * @return the auth token.
     */
    public String getAuthToken() {
        return authToken;
    }

    /**
     * Return the cloud api key.
     *
     * @return the cloud api key.
     */
    public String getApiKey() {
        return apiKey;
    }

    /**
     * Return the cloud token expiration date.
     *
     * @return the cloud token expiration date.
     */
    public String getExpiration() {
        // The expiration is kept as the raw string. It is not parsed or checked here.
        return expiration;
    }
}
