/*
 * Builds an Apache HttpClient whose SSL context accepts self-signed server certificate chains as
 * well as those the default trust managers accept, and whose host name verifier accepts every
 * name.
 */
package com.dorrolia.df.cybertriage.utils;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * HTTP client for talking to this machine's own REST server, whose certificate is self-signed and
 * issued to no particular host name.
 */
public class SelfSignedCertTrustingClientFactory {

    private SelfSignedCertTrustingClientFactory() {
    }

    /**
     * @return a client that accepts self-signed server certificates and does not check the host
     *         name
     */
    public static CloseableHttpClient getTrustyClient() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // Each call builds a new client with its own connection pool, and the caller owns it and
        // must close it. The checked exceptions come from building the SSL context.
        return HttpClients.custom()
                .setSSLContext(SSLContextBuilder.create().loadTrustMaterial(new TrustSelfSignedStrategy()).build())
                .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                .build();
    }
}
