/*
 * Builds Apache HttpClient clients from the local runtime connection settings, which are read
 * again on every call. getHttpClientBuilder is the shared starting point. It reads the proxy
 * choice, picks a Windows-integrated or a standard builder, and adds the proxy host, the auth
 * scheme order and credentials from getProxyCredentialsProvider. createPooledConnection and
 * createConnection each take that builder and add a retry handler, the key store's SSL context and
 * a redirect policy before building; the pooled variant also installs its own connection manager.
 */
package com.dorrolia.df.cybertriage.httpclient;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeConfig;
import com.dorrolia.df.cybertriage.httpclient.ssl.KeyStoreManager;

import java.net.Authenticator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.SystemDefaultCredentialsProvider;
import org.apache.http.impl.client.WinHttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CTHttpClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(CTHttpClient.class);

    /**
     * Each call returns a new builder, so callers can add settings without affecting other
     * clients. Only the MANUAL and SYSTEM proxy choices get proxy handling; any other choice
     * yields a plain builder with no proxy, authenticator or request config.
     */
    public static HttpClientBuilder getHttpClientBuilder() {
        // Copied into an ArrayList because the Arrays.asList list is fixed-size and would reject
        // the removeIf and add below; being local, the reordering never carries into later calls.
        final List<String> DEFAULT_SCHEME_PRIORITY = new ArrayList<>(Arrays.asList("Negotiate", "Kerberos", "NTLM", "CredSSP", "Digest", "Basic"));

        HttpClientBuilder builder = null;
        RuntimeConfig rc = LocalRuntimeConfigMgr.getRuntimeConfig();
        switch (rc.getConnectionSettings().getProxyChoice()) {
            case MANUAL:
            case SYSTEM:
                // Sets the JVM-wide default java.net Authenticator on each such call, which
                // affects every URL connection in the process, not only this client.
                Authenticator.setDefault(new NetworkAuthenticator());
                HttpHost proxyHost = null;
                CredentialsProvider proxyCredsProvider = null;
                RequestConfig config = null;
                String proxyHostname = rc.getConnectionSettings().getProxyHost();
                int proxyPort = rc.getConnectionSettings().getProxyPort();
                // Proxy host, credentials and scheme order are set up only with a hostname and a
                // positive port; otherwise proxyHost and config stay null and no proxy is set
                // below.
                if (Objects.nonNull(proxyHostname) && proxyPort > 0) {
                    proxyHost = new HttpHost(proxyHostname, proxyPort);
                    //Retrieve credential provider
                    proxyCredsProvider = getProxyCredentialsProvider();
                    //Set auth scheme
                    if (StringUtils.isNotBlank(rc.getConnectionSettings().getAuthSchemeName()) && !DEFAULT_SCHEME_PRIORITY.get(0).equalsIgnoreCase(rc.getConnectionSettings().getAuthSchemeName())) {
                        // Moves the configured scheme to the front, matching case-insensitively.
                        // Example: "ntlm" gives [ntlm, Negotiate, Kerberos, CredSSP, Digest,
                        // Basic], while a name not in the list, such as "Bearer", is only
                        // inserted, giving seven entries.
                        DEFAULT_SCHEME_PRIORITY.removeIf(s -> s.equalsIgnoreCase(rc.getConnectionSettings().getAuthSchemeName()));
                        DEFAULT_SCHEME_PRIORITY.add(0, rc.getConnectionSettings().getAuthSchemeName());
                    }
                    config = RequestConfig.custom()
                            .setProxyPreferredAuthSchemes(DEFAULT_SCHEME_PRIORITY)
                            .build();
                }
                // With no user-supplied credentials and Windows integrated auth available, the
                // Windows builder with system properties is used; the preferred-scheme config
                // built above is applied only on the other path.
                if (Objects.isNull(proxyCredsProvider) && (WinHttpClients.isWinAuthAvailable())) {
                    //Use built in Win Auth proxy
                    builder = WinHttpClients.custom();
                    builder.useSystemProperties();
                    LOGGER.debug("Using Win HTTP Client");
                } else {
                    builder = HttpClients.custom();
                    builder.setDefaultRequestConfig(config);
                    if (Objects.nonNull(proxyCredsProvider)) {
                        builder.setDefaultCredentialsProvider(proxyCredsProvider);
                    }
                    LOGGER.debug("Using default http client");
                }

                // Applies on either builder path, so Windows integrated auth also goes through the
                // configured proxy.
                if (Objects.nonNull(proxyHost)) {
                    builder.setProxy(proxyHost);

                    LOGGER.debug("Using proxy {}", proxyHost);
                }
                break;

            default:
                builder = HttpClients.custom();
                break;
        }
        return builder;
    }

    /**
     * Pools at most 200 connections overall and 20 per route. A connection manager passed to the
     * builder creates its own sockets, so the SSL context has to go into the manager's socket
     * factory registry rather than onto the builder.
     */
    public static CloseableHttpClient createPooledConnection(boolean followRedirects, HttpRequestRetryHandler retryHandler) {
        PoolingHttpClientConnectionManager connManager = null;
        Optional<SSLContext> sslContext = KeyStoreManager.getInstance().getSSLContext();
        HttpClientBuilder builder = getHttpClientBuilder();
        if (Objects.nonNull(retryHandler)) {
            builder.setRetryHandler(retryHandler);
        }

        // With a key store context, https uses it with the default hostname verifier and http
        // keeps the plain factory; without one, the pool uses its default registry.
        if (sslContext.isPresent()) {
            HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext.get(), hostnameVerifier);
            Registry<ConnectionSocketFactory> registry
                    = RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.getSocketFactory())
                            .register("https", sslsf)
                            .build();

            connManager = new PoolingHttpClientConnectionManager(registry);
        } else {
            connManager = new PoolingHttpClientConnectionManager();
        }

        if (!followRedirects) {
            builder.disableRedirectHandling();
        }

        connManager.setMaxTotal(200);
        connManager.setDefaultMaxPerRoute(20);
        builder.setConnectionManager(connManager);
        return builder.build();
    }

    /**
     * No connection manager is passed here, so the SSL context can be set directly on the builder.
     * A null retry handler keeps the builder's default retry behaviour.
     */
    public static CloseableHttpClient createConnection(boolean followRedirects, HttpRequestRetryHandler retryHandler) {

        Optional<SSLContext> sslContext = KeyStoreManager.getInstance().getSSLContext();
        HttpClientBuilder builder = getHttpClientBuilder();
        if (Objects.nonNull(retryHandler)) {
            builder.setRetryHandler(retryHandler);
        }
        if (sslContext.isPresent()) {
            builder.setSSLContext(sslContext.get());
        }
        if (!followRedirects) {
            builder.disableRedirectHandling();
        }
        return builder.build();
    }

    /**
     * Convenience overload that always follows redirects.
     */
    public static CloseableHttpClient createConnection(HttpRequestRetryHandler retryHandler) {
        return createConnection(true, retryHandler);
    }

    public static CloseableHttpClient createConnection() {
        return createConnection(true, null);
    }

    /**
     * Returns null unless the proxy choice is SYSTEM or MANUAL and both a non-blank user id and a
     * non-empty password are configured; getHttpClientBuilder takes that null as the cue to try
     * Windows integrated auth.
     */
    public static CredentialsProvider getProxyCredentialsProvider() {
        CredentialsProvider provider = null;
        RuntimeConfig rc = LocalRuntimeConfigMgr.getRuntimeConfig();
        switch (rc.getConnectionSettings().getProxyChoice()) {
            case SYSTEM:
            case MANUAL:
                // first we need a credentials Provider to pass out the proxy username, password etc..
                String proxyHostname = rc.getConnectionSettings().getProxyHost();
                int proxyPort = rc.getConnectionSettings().getProxyPort();

                if (StringUtils.isNotBlank(rc.getConnectionSettings().getProxyUserId())) {
                    //move to the User provided password
                    char[] password = rc.getConnectionSettings().getProxyPassword();
                    if (null != password && password.length > 0) {
                        provider = new SystemDefaultCredentialsProvider();
                        String userId = rc.getConnectionSettings().getProxyUserId();
                        String domain = null;
                        if (userId.contains("\\")) {
                            domain = userId.split("\\\\")[0];
                            userId = userId.split("\\\\", -1)[1];
                        }
                        // The NT credentials carry this machine's host name as workstation and are
                        // scoped only to the configured proxy host and port.
                        String workStation = rc.getHostName();
                        provider.setCredentials(new AuthScope(proxyHostname, proxyPort), new NTCredentials(userId, new String(password), workStation, domain));
                    }
                }
                break;

            default:
                break;
        }
        return provider;
    }
}
