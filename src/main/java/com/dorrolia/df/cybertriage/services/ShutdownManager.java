/*
 * Command-line entry point that asks a service already running on the local machine to shut itself
 * down. It reads the REST port from config.yml under the APPDATA directory and sends an HTTPS GET
 * to the admin shutdown endpoint on localhost. The HTTP client comes from
 * SelfSignedCertTrustingClientFactory. The outcome is printed to the console.
 */
package com.dorrolia.df.cybertriage.services;

import com.dorrolia.df.cybertriage.utils.SelfSignedCertTrustingClientFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

public class ShutdownManager {
        
    public static void main(String args[]) {
        
        System.out.println("Shutting down Cybertriage Service.");

        String urlTemplate = "https://%s:%s/api/admin/service-shutdown";
        String serverHost = "localhost";
        String portNo = "";

        Path confFile = Paths.get(System.getenv("APPDATA"), "cybertriage", "config", "v3", "config.yml");
        // Try-with-resources closes the file's line stream even when the port line is missing and
        // the method returns early.
        try (Stream<String> lines = Files.lines(confFile);) {
            // Only a line that begins exactly with the key matches, so an indented key is not
            // found; for example "restApiPort: 8443" gives "8443" after the key is removed and the
            // text trimmed.
            Optional<String> restApiPortStr = lines.filter(l -> l.startsWith("restApiPort:")).findFirst();
            if (restApiPortStr.isPresent()) {
                portNo = restApiPortStr.get().replace("restApiPort:", "").trim();
            } else {
                System.err.println("Error looking up the API Server port number in config.yml file at %appdata%/cybertriage/config/v3");
                return;
            }
        } catch (IOException ex) {
            System.err.println("Error locating config.yml file at %appdata%/cybertriage/config/v3");
            return;
        }
        
        String url = String.format(urlTemplate, serverHost, portNo);

        HttpGet httpGet = new HttpGet(url);
        CloseableHttpResponse httpResponse = null;

        try {
            CloseableHttpClient httpclient = SelfSignedCertTrustingClientFactory.getTrustyClient();
            httpResponse = httpclient.execute(httpGet);
            int httpResponseCode = httpResponse.getStatusLine().getStatusCode();

            // Only 202 counts as accepted; any other code, including 200, is reported as rejected.
            if (202 == httpResponseCode) {
                System.out.println("Request accepted.");

            } else {
                System.err.println("Request rejected.");
            }
        } catch (IOException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException ex) {
            System.err.println("Request rejected.");
            System.err.println(ex.getLocalizedMessage());
        } finally {
            // The response is still null if creating the client or executing the request threw, so
            // there is nothing to close.
            if(null != httpResponse) {
                try {
                    httpResponse.close();
                } catch (IOException ex) {
                    System.out.println("Error closing connection.");
                }
            }
        }
    }

}
