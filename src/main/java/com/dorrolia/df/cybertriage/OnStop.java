/*
 * Shuts the application down in a fixed order. It cancels session and launch activities and stops
 * periodic execution, then stops the embedded API server in server mode and closes the incident,
 * core and local settings databases. Next it releases global state, the startup executor, timeline
 * persistence, the REST client and the main UI, and finally exits the JavaFX platform.
 */
package com.dorrolia.df.cybertriage;

import com.dorrolia.df.cybertriage.api.services.EmbeddedAPIServer;
import com.dorrolia.df.cybertriage.api.services.RestClient;
import com.dorrolia.df.cybertriage.core.CoreDatabaseProvider;
import com.dorrolia.df.cybertriage.core.IncidentDatabaseProvider;
import com.dorrolia.df.cybertriage.core.LocalSettingsDatabaseProvider;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.batching.LaunchManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.services.PeriodicExecutionService;
import com.dorrolia.df.cybertriage.timeline.TimelineEventPersistenceManager;
import com.dorrolia.df.cybertriage.utils.ExecutorFactory;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnStop implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(OnStop.class.getName());
    
    @Override
    public void run() {
        SessionTasksAdmin.cancelAllActivities();
        LaunchManager.cancelAllActivities();
        PeriodicExecutionService.get().shutdown();
        // A failure while stopping the API server is logged, and the remaining shutdown steps
        // still run.
        try {
            LOGGER.info("Stop Embedded api server.");
            //stop only on server mode.
            if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.SERVER) {
                EmbeddedAPIServer.get().stop();
            }
        } catch (Exception ex) {
            // Log and continue shutting down.
            LOGGER.error("Error shutting down REST API Services", ex);
        }
        LOGGER.info("Closing databases...");
        IncidentDatabaseProvider.shutdown();
        CoreDatabaseProvider.shutdown();
        LocalSettingsDatabaseProvider.shutdown();
        GlobalState.shutdown();
        // shutdownNow interrupts any task still running on the startup executor that OnStart
        // handed to the service.
        ExecutorFactory.getStartupExecutorService().shutdownNow();
        TimelineEventPersistenceManager.shutdown();
        RestClient.shutdown();
        OpenCyberTriageAction.close();
        LOGGER.info("Exiting Cyber Triage.");
        // The platform exit comes last, after the main UI has been closed.
        Platform.exit();
    }
    
}
