/*
 * Installed by the HTTP client setup as the JVM-wide default Authenticator. It logs its creation
 * and each credential request, then defers to the base class, which supplies no credentials.
 */
package com.dorrolia.df.cybertriage.httpclient;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkAuthenticator extends Authenticator {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkAuthenticator.class.getName());

    public NetworkAuthenticator() {
        LOGGER.info("Network Authenticator initialized.");
    }

    @Override

    protected PasswordAuthentication getPasswordAuthentication() {
        LOGGER.info("Requesting Password Authentication...");
        return super.getPasswordAuthentication();
    }

}
