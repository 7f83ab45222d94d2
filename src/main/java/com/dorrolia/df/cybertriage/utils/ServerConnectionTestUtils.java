/*
 * Runs a staged connectivity check against the configured server and reports the outcome as a Pair
 * of a success flag and a message. The no-argument overload reads the hostname, user id and the
 * password stored for that hostname from the runtime config, then delegates to the three-argument
 * version. That version probes the REST API port, asks the admin client for service status,
 * fetches a REST API key into GlobalState, probes the ingest port the server reports, and finally
 * probes the ActiveMQ port. Each stage returns early on failure, so later stages run only after
 * earlier ones pass, and progress is printed on the startup splash. getServerHealth repeats only
 * the service-status stage.
 */
package com.dorrolia.df.cybertriage.utils;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.api.services.config.Credential;
import com.dorrolia.df.cybertriage.api.services.model.ResultWrapper;
import com.dorrolia.df.cybertriage.client.AdminResourceClient;
import com.dorrolia.df.cybertriage.core.config.ConfigManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javafx.util.Pair;

import org.netbeans.core.startup.Splash;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 *
 * Utility to test server connection.
 *
 */
public class ServerConnectionTestUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerConnectionTestUtils.class);

    /**
     * Tests server connectivity.
     * 1. Tests REST API port connection
     * 1. Checks server health
     * 1. Attempt to get REST API key for the user
     * 1. Ingest service port connection 
     * 1. AcitveMQ port connection
     *
     * @return pair where first element indicates the test status and second element  specifies failure details
     */
    public static Pair<Boolean, String> testConnectionToServer() {
        String serverHostname = LocalRuntimeConfigMgr.getRuntimeConfig().getServerHostName();
        // The password is looked up by hostname, so the hostname must be read first.
        String password = LocalRuntimeConfigMgr.getRuntimeConfig().getPassword(serverHostname);
        String userId = LocalRuntimeConfigMgr.getRuntimeConfig().getUserId();
        return testConnectionToServer(serverHostname, userId, password);
    }
    
    /**
     * Tests server connectivity.
     * 1. Tests REST API port connection
     * 1. Checks server health
     * 1. Attempt to get REST API key for the user
     * 1. Ingest service port connection 
     * 1. AcitveMQ port connection
     *
     * @param serverHostname
     * @param userId
     * @param password
     * @return pair where first element indicates the test status and second element  specifies failure details
     */
    public static Pair<Boolean, String> testConnectionToServer(String serverHostname, String userId, String password) {
        // Both ports always come from the local runtime config; callers supply only the host and
        // the credentials.
        Integer activeMQPort = LocalRuntimeConfigMgr.getRuntimeConfig().getActiveMQPort();
        Integer restApiPort = LocalRuntimeConfigMgr.getRuntimeConfig().getRestApiPort();

        // Failed name resolution and any AppException from the client calls become failure pairs;
        // other runtime exceptions propagate to the caller.
        try {
            //Test connection to desired port (Instead of using 'Ping')
            InetAddress ia = InetAddress.getByName(serverHostname);
            // A TCP reachability probe on the REST port is the first gate, so an unreachable
            // server fails fast before any HTTP call.
            if (!InetUtils.isPortReachable(ia, restApiPort)) {
                return new Pair<>(false, String.format("Connection to REST API port %d failed", restApiPort));
            }
            Splash.getInstance().print("Server REST API port connection checks out..");
            // Check server health
            try {
                // The admin client is built from the same host and port just probed, with the port
                // passed as a string.
                AdminResourceClient adminResourceClient = new AdminResourceClient(true, serverHostname, String.valueOf(restApiPort));
                boolean requestServiceStatus = adminResourceClient.requestServiceStatus();
                if (!requestServiceStatus) {
                    return new Pair<>(false, String.format("Unable to reach https://%s:%d/api/admin/service-status", serverHostname, restApiPort));
                }
            } catch (AppException ex) {
                // The exception text is only logged; the caller gets the same fixed message as for
                // a false status, so both failure kinds look identical to it.
                LOGGER.error(ex.getMessage());
                return new Pair<>(false, String.format("Unable to reach https://%s:%d/api/admin/service-status", serverHostname, restApiPort));
            }
            Splash.getInstance().print("Server healthy..");
            // An AppException thrown here skips the inner catch and reaches the outer one, whose
            // failure message is the exception's own text.
            ResultWrapper<String> apiKey = ConfigManager.getClientInstance(serverHostname, String.valueOf(restApiPort)).getRestAPIKey(new Credential(userId, password));
            // The key is stored globally before the remaining port checks, so it stays updated
            // even if the ingest or ActiveMQ probe fails afterwards.
            GlobalState.updateRestAPIKey(apiKey.getData());
            LOGGER.info("API Key .. ok");
            // The ingest port is not in the local config; it is asked from the server and cast
            // from the wrapper's data to Integer.
            int ingestPort = (Integer) ConfigManager.getClientInstance(serverHostname, String.valueOf(restApiPort)).getCollectionToolCommunicationPortNumber().getData();
            if (!InetUtils.isPortReachable(ia, ingestPort)) {
                return new Pair<>(false, String.format("Connection to Ingest port %d failed", ingestPort));
            }
            Splash.getInstance().print("Server ingest port connection checks out..");
            // The ActiveMQ port is checked last, after the server is known to be healthy and the
            // key is fetched.
            if (!InetUtils.isPortReachable(ia, activeMQPort)) {
                return new Pair<>(false, String.format("Connection to ActiveMQ port %d failed", activeMQPort));
            }
            Splash.getInstance().print("Server Active MQ port connection checks out..");
        } catch (UnknownHostException ex) {
            return new Pair<>(false, "Failed to resolve server hostname to an IP address");
        } catch (AppException ex) {
            return new Pair<>(false, ex.getMessage());
        }
        // Reached only when every stage passed; the message keeps its leading space.
        return new Pair<>(true, " Connection successful.");
    }

    /**
     * Returns server health.
     *
     * @return test status and result details
     */
    public static Pair<Boolean, String> getServerHealth() {
        // Unlike the full test, this makes no port probe and fetches no key; it reports only what
        // the service-status request returns.
        String serverHostname = LocalRuntimeConfigMgr.getRuntimeConfig().getServerHostName();
        Integer restApiPort = LocalRuntimeConfigMgr.getRuntimeConfig().getRestApiPort();
        try {
            AdminResourceClient adminResourceClient = new AdminResourceClient(true, serverHostname, String.valueOf(restApiPort));
            boolean requestServiceStatus = adminResourceClient.requestServiceStatus();
            if (!requestServiceStatus) {
                return new Pair<>(false, String.format("Unable to reach https://%s:%d/api/admin/service-status", serverHostname, restApiPort));
            }
        } catch (AppException ex) {
            LOGGER.error(ex.getMessage());
            return new Pair<>(false, String.format("Unable to reach https://%s:%d/api/admin/service-status", serverHostname, restApiPort));
        }
        return new Pair<>(true, "Server healthy");
    }
}
