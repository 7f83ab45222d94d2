/*
 * Gets a TLS server's certificate chain by sending a HEAD request through a throwaway client whose
 * trust manager accepts every chain and records the last one it was shown. The client starts from
 * the shared CTHttpClient builder, so its proxy settings apply, and hostname checks and redirects
 * are switched off. Success depends on the recorded chain, not on the HTTP outcome: a request that
 * fails after the handshake still returns the chain, while a run that recorded no chain raises
 * IOException.
 */
package com.dorrolia.df.cybertriage.httpclient.ssl;

import com.dorrolia.df.cybertriage.httpclient.CTHttpClient;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the certificate chain that a TLS server presents, so the user can look at it and import
 * it into the application's key store. The connection is made through the configured proxy, so a
 * proxy that intercepts TLS shows its own certificate, which is the one that has to be trusted.
 */
public class SSLCertificateService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SSLCertificateService.class);

    /**
     * Opens an HTTPS connection to host:port, accepting any certificate, and returns the chain the
     * server presented, server certificate first.
     *
     * @throws IOException when no TLS handshake took place
     */
    public X509Certificate[] getCertificatesV2(String host, int port)
            throws IOException, NoSuchAlgorithmException, KeyManagementException {
        // The holder is written from inside the trust manager during the handshake and read here
        // afterwards; a plain local could not be assigned from the anonymous class.
        AtomicReference<X509Certificate[]> presented = new AtomicReference<>();
        // Throwing nothing from checkServerTrusted lets every handshake finish, expired or
        // self-signed certificates included, which is what makes the chain readable at all.
        TrustManager recordingTrustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                presented.set(chain);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // An empty list of accepted issuers gives the server no hint for choosing a client
                // certificate.
                return new X509Certificate[0];
            }
        };
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers and a null random source select the platform defaults; only trust
        // checking is replaced.
        sslContext.init(null, new TrustManager[]{recordingTrustManager}, null);

        // Hostname verification is off so a certificate issued for another name can still be
        // fetched, and redirects are off so no second handshake with another host overwrites the
        // recorded chain.
        HttpClientBuilder builder = CTHttpClient.getHttpClientBuilder()
                .setSSLContext(sslContext)
                .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                .disableRedirectHandling();
        try (CloseableHttpClient client = builder.build();
                CloseableHttpResponse response = client.execute(new HttpHead(String.format("https://%s:%d/", host, port)))) {
            LOGGER.debug("Certificate request to {}:{} answered {}", host, port, response.getStatusLine());
        } catch (IOException ex) {
            // The handshake may have succeeded even if the request itself failed.
            if (presented.get() == null) {
                throw ex;
            }
            LOGGER.debug("Request to {}:{} failed after the handshake", host, port, ex);
        }
        // This also covers a request that finished without any handshake being recorded.
        if (presented.get() == null) {
            throw new IOException(String.format("No certificate received from %s:%d", host, port));
        }
        return presented.get();
    }
}
