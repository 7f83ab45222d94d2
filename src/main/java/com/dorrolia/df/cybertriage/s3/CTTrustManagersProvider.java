/*
 * Gives the AWS SDK HTTP client the TLS trust managers held by the shared KeyStoreManager
 * instance; CTS3Client uses them when it builds a client that goes through a proxy.
 */
package com.dorrolia.df.cybertriage.s3;

import com.dorrolia.df.cybertriage.httpclient.ssl.KeyStoreManager;

import javax.net.ssl.TrustManager;

import software.amazon.awssdk.http.TlsTrustManagersProvider;

public class CTTrustManagersProvider implements TlsTrustManagersProvider {
    @Override
    public TrustManager[] trustManagers() {
        return KeyStoreManager.getInstance().getTrustManagers();
    }
}
