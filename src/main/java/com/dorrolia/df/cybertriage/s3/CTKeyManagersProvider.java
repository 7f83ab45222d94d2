/*
 * Gives the AWS SDK HTTP client the TLS key managers held by the shared KeyStoreManager instance.
 */
package com.dorrolia.df.cybertriage.s3;

import com.dorrolia.df.cybertriage.httpclient.ssl.KeyStoreManager;

import javax.net.ssl.KeyManager;

import software.amazon.awssdk.http.TlsKeyManagersProvider;

public class CTKeyManagersProvider implements TlsKeyManagersProvider {
    @Override
    public KeyManager[] keyManagers() {
        return KeyStoreManager.getInstance().getKeyManagers();   
    }    
}
