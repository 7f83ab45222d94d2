/*
 * Makes one HTTPS GET request to an SSL test page and reports through the log whether it worked;
 * network and status failures are neither returned nor thrown. The target comes from the
 * URL_PROPERTY system property when that is set. The request also carries the license type.
 */
package com.dorrolia.df.cybertriage.services;

import com.dorrolia.df.cybertriage.httpclient.CTHttpClient;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.LicenseManager;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLTest {
    private static final Logger LOGGER = LoggerFactory.getLogger(SSLTest.class);

    /**
     * System property that names another SSL test page, e.g.
     * "http://127.0.0.1:9080/ssl_test.html"; the options' proxy test reads it too.
     */
    public static final String URL_PROPERTY = "cybertriage.ssltest.url";
    
    public static void runTest() {
      // The client is closed in the finally block on every path, including runtime exceptions,
      // which are not caught here and still propagate.
      CloseableHttpClient httpclient = CTHttpClient.createConnection();
      try {
        HttpGet httpget = new HttpGet(System.getProperty(URL_PROPERTY, "https://www2.product.example/ssl_test.html"));
        License.LicenseType licenseType = LicenseManager.getInstance().getLicense().getLicenseType();
        // The q parameter is the enum ordinal, so reordering the LicenseType constants changes the
        // value that is sent.
        URI uri = new URIBuilder(httpget.getURI())
            .addParameter("q", String.valueOf(licenseType.ordinal()))
            .build();
        httpget.setURI(uri);
        LOGGER.trace("Executing request: {} ", httpget.getRequestLine());
        CloseableHttpResponse response = httpclient.execute(httpget);
        LOGGER.debug("SSL Test response = {} : {}", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
        // Any status other than 200 is only logged and is not treated as an exception.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            LOGGER.error("Unexpected SSL Test response { }", response.getStatusLine().getReasonPhrase());
        }
        
      } catch (IOException ex) {
          LOGGER.error("SSL Test failed", ex);
      } catch (URISyntaxException ex) {
        LOGGER.error("Failed to build SSL test request", ex);
      } finally {
        try {
            httpclient.close();
        } catch (IOException ex) {
            LOGGER.error("Failed to close client connection", ex);
        }
      }
    }
}
