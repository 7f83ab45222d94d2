/*
 * Writes a properties file with the connection settings a collection tool needs to reach this
 * installation. The file records the deployment mode, host name and ingest port, plus a server key
 * when agent-only mode is enabled. The host name is the configured server in client mode,
 * otherwise this machine's resolved name.
 */
package com.dorrolia.df.cybertriage.utils;

import com.dorrolia.df.cybertriage.core.config.ConfigManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeConfig;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportProperties {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ExportProperties.class);
    
    
    public static void exportProperties(String path) throws AppException {

        RuntimeConfig rc = LocalRuntimeConfigMgr.getRuntimeConfig();
        Properties properties = new Properties();
        
        properties.setProperty("Deployment-mode", rc.getMode().name());
        if (rc.getMode() == RuntimeMode.CLIENT) {
            properties.setProperty("Server-host-name", rc.getServerHostName());
        } else {
            try {
                // If the local host name can't be resolved, the error is logged and the file is
                // written without a Server-host-name entry.
                properties.setProperty("Server-host-name", InetAddress.getLocalHost().getCanonicalHostName());
            } catch (UnknownHostException ex) {
                LOGGER.error("Error resolving host name", ex);
            }
        }
        int collectionToolPort = ConfigManager.getInstance().getCollectionToolCommunicationPortNumber().getData();
        properties.setProperty("Ingest-port", String.valueOf(collectionToolPort));
        
        // The key is included only in agent-only mode, so other exports carry no Server-key entry.
        if (rc.getAgentOnlyModeEnabled()) {
            properties.setProperty("Server-key", rc.getAgentMagicNumber());
        }

        // Write errors are logged and not rethrown, so the caller gets no sign that the file is
        // missing or incomplete.
        try (OutputStream out = new FileOutputStream(new File(path))) {
            properties.store(out, "Cyber Triage Collection Tool settings");
        } catch (IOException ex) {
            LOGGER.error("Error writing collection tool config", ex);
        }   
    }
}
