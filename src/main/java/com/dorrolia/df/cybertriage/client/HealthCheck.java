/*
 * Probes whether the server answers its plain HTTP health endpoint, using the configured host name
 * with a fixed port, 48081. isServerAvailable returns true only on status 200. Any other status, a
 * timeout or another IOException gives false; none of these throw.
 */
package com.dorrolia.df.cybertriage.client;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;

import java.io.IOException;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthCheck {

    final private static Logger LOGGER = LoggerFactory.getLogger(HealthCheck.class);
    private static final String URL_TEMPLATE = "http://%s:%s/healthcheck";
    
    public static boolean isServerAvailable() {
        
        String serverHost = LocalRuntimeConfigMgr.getRuntimeConfig().getServerHostName();
        String portNo = "48081";
        final  String url = String.format(URL_TEMPLATE, serverHost, portNo);
        final HttpGet getReq = new HttpGet(url);
        // Seconds, multiplied by 1000 below to give 3000 ms for connecting, for leasing a
        // connection from the pool and for waiting on socket data.
        final int timeout = 3;
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeout * 1000)
                .setConnectionRequestTimeout(timeout * 1000)
                .setSocketTimeout(timeout * 1000).build();
        LOGGER.info("Looking up server health at url {}", url);

        // try-with-resources closes the response on both the true and the false path.
        try ( CloseableHttpResponse response = HttpClientBuilder.create().setDefaultRequestConfig(config).build().execute(getReq) ) {
            if (response.getStatusLine().getStatusCode() == 200) {
               return true;
            }
        } catch (IOException ex) {
            LOGGER.warn("IO Exception when attempting to check server health", ex.getLocalizedMessage());
            LOGGER.debug("IO Exception when attempting to check server health", ex);
        }
        return false;
    }
            
}
