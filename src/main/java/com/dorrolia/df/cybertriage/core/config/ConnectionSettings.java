/*
 * Holds proxy and trust-store settings that Jackson serializes through the annotated accessors.
 * The proxy password is never a serialized field; it is read and written through an injected
 * ISecureStorageService, keyed by the proxy user id. setKeyRingService must run before
 * getProxyPassword or saveProxyPassword, otherwise those calls dereference a null service.
 */
package com.dorrolia.df.cybertriage.core.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

public class ConnectionSettings {

    /**
     * Kept out of JSON. It can only be set through setKeyRingService, which is protected and
     * final.
     */
    @JsonIgnore
    private ISecureStorageService keyRingService;

    @JsonIgnore
    protected final void setKeyRingService(ISecureStorageService keyRingService){
        this.keyRingService = keyRingService;
    }

    public enum ProxyChoice {
        NONE,
        SYSTEM,
        MANUAL;
    }

    public enum ProxyTestStatus {
        SUCCESS,
        FAILURE,
        UNKNOWN;
    }

    @JsonProperty
    @NotNull
    private ProxyChoice proxyChoice = ProxyChoice.NONE;

    @JsonProperty
    private String authSchemeName = null;

    /**
     * Indicates the last proxy test result.
     */
    @JsonProperty
    @NotNull
    private ProxyTestStatus proxyTestStatus = ProxyTestStatus.UNKNOWN;

    private String trustStoreURI;

    /* Manual settings */
    private String proxyHost;

    /**
     * A primitive, so it reads 0 until a port is set.
     */
    private int proxyPort;

    private String proxyUserId;

    @JsonProperty
    public ProxyChoice getProxyChoice() {
        return proxyChoice;
    }

    @JsonProperty
    public void setProxyChoice(ProxyChoice proxyChoice) {
        this.proxyChoice = proxyChoice;
    }

    public String getAuthSchemeName() {
        return authSchemeName;
    }

    public void setAuthSchemeName(String authSchemeName) {
        this.authSchemeName = authSchemeName;
    }

    @JsonProperty
    public ProxyTestStatus getProxyTestStatus() {
        return proxyTestStatus;
    }

    @JsonProperty
    public void setProxyTestStatus(ProxyTestStatus proxyTestStatus) {
        this.proxyTestStatus = proxyTestStatus;
    }

    @JsonProperty
    public String getTrustStoreURI() {
        return trustStoreURI;
    }

    @JsonProperty
    public void setTrustStoreURI(String trustStoreURI) {
        this.trustStoreURI = trustStoreURI;
    }

    @JsonProperty
    public String getProxyHost() {
        return proxyHost;
    }

    @JsonProperty
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    @JsonProperty
    public int getProxyPort() {
        return proxyPort;
    }

    @JsonProperty
    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    @JsonProperty
    public String getProxyUserId() {
        return this.proxyUserId;
    }

    @JsonProperty
    public void setProxyUserId(String userId) {
        this.proxyUserId = userId;
    }

    /**
     * The lookup key is "proxy.auth.cred." followed by the user id, so it is
     * "proxy.auth.cred.null" when no user is set. Changing proxyUserId after saving means the
     * earlier password is no longer found under the new key.
     */
    @JsonIgnore
    public char[] getProxyPassword() {
        return keyRingService.getValue("proxy.auth.cred." + proxyUserId);
    }

    @JsonIgnore
    public void saveProxyPassword(char[] password) {
        // Stores under the same key that getProxyPassword reads, with a fixed description string.
        keyRingService.saveValue("proxy.auth.cred." + proxyUserId, password,"Proxy Auth Password");
    }
}
