/*
 * Holds one process-wide JAX-RS client for calling REST services, set up with Jackson JSON
 * mapping, multipart support and custom TLS settings. initialize must run before get returns a
 * usable client. shutdown closes it and clears the field, so get returns null until initialize is
 * called again.
 */
package com.dorrolia.df.cybertriage.api.services;

import com.dorrolia.df.cybertriage.api.services.config.FilterProviderFactory;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

public class RestClient {

    /**
     * Null before initialize and after shutdown.
     */
    private static Client client;

    /**
     * Create the shared REST client
     *
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     * @throws KeyStoreException
     */
    public static synchronized void initialize() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new Jdk8Module());
        mapper.registerModule(new JavaTimeModule());
        mapper.registerModule(new ParameterNamesModule());
        // Empty values, such as nulls, empty strings and empty collections, are left out of
        // serialized requests. The filter provider strips credential properties, the same provider
        // the server's mapper uses.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        mapper.setFilterProvider(FilterProviderFactory.getCredentialsPropertyFilterProvider());

        JacksonJaxbJsonProvider provider = new JacksonJaxbJsonProvider();
        provider.setMapper(mapper);

        // Create new SSL context for the client builder
        final SSLContext sslContext = SSLContextBuilder.create()
                .loadTrustMaterial(new TrustSelfSignedStrategy())
                .build();

        // Create new hostname verifier for the client builder
        final HostnameVerifier allowAllHosts = new NoopHostnameVerifier();

        // Builds the client with an SSL context that accepts self-signed server certificates and a
        // hostname verifier that accepts any hostname. Connections therefore succeed to services
        // whose certificate names do not match the host.
        client = ClientBuilder.newBuilder()
                .register(provider)
                .register(MultiPartFeature.class)
                .sslContext(sslContext)
                .hostnameVerifier(allowAllHosts)
                .build();
    }

    public static void shutdown() {
        if (null != client) {
            client.close();
            client = null;
        }
    }

    public static Client get() {
        return client;
    }
}
