/*
 * Starts the client mode of the application. Initialize opens the local settings database, and
 * startDiagnostics checks that the server can be reached. Launch then starts the messaging, event,
 * version-check, health-check and periodic services in a fixed order and advances the splash
 * screen as it goes. The steps called without a qualifier come from SharedStartupItems or its
 * supertypes; this class supplies their order, the server version check and the database setup.
 * Failures caught in launch are rethrown as ServiceLaunchException, so the caller sees one
 * exception type for a failed start.
 */
package com.dorrolia.df.cybertriage.services;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.core.LocalSettingsDatabaseProvider;
import com.dorrolia.df.cybertriage.core.batching.CollectionClientBatchManager;
import com.dorrolia.df.cybertriage.core.config.ConfigManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.error.CTErrorHandler;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.exception.CheckClientConnectionException;
import com.dorrolia.df.cybertriage.exception.VersionMismatchException;
import com.dorrolia.df.cybertriage.utils.ServerConnectionTestUtils;

import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.util.Pair;

import javax.jms.JMSException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.netbeans.core.startup.Splash;

/**
 * Startup routines for the client mode.
 */
public class ClientStartupServiceImp extends SharedStartupItems  {
    private static final Logger LOGGER = Logger.getLogger(ClientStartupServiceImp.class.getCanonicalName());
    private static final String CYBER_TRIAGE = "CyberTriage";

    public ClientStartupServiceImp() {
    }

    /**
     * The steps run in order and the first exception stops the rest. The server version check
     * comes after the MQ listeners and event subscribers are registered, so a mismatch ends launch
     * with those already started.
     */
    @Override
    public void launch() throws ServiceLaunchException {
        try {
            startMetricesReport();
            Splash.getInstance().increment(45);

            LOGGER.info("Shutting down prior services");
            shutdownPriorServiceProcess();

            LOGGER.info("Initialize MQ Connection pool");
            initializeMQConnectionPoolFactory();
            Splash.getInstance().increment(55);

            LOGGER.info("Starting MQ Listener");
            startMQMessageListenerContainer();

            LOGGER.info("Initialize Local Bus to MQ Relay");
            registerLocalBusToActiveMQRelay();
            Splash.getInstance().increment(65);

            LOGGER.info("Initialize PSA Listener");
            registerPublicServiceAnnouncementsTopicListener();

            LOGGER.info("Initialize Error Notifier");
            registerErrorNotifier();
            CTErrorHandler.recordErrorsFromFile();
            Splash.getInstance().increment(75);

            LOGGER.info("Register Sessions subscribers");
            registerEventSubscribers();

            LOGGER.info("Checking server vesrsion");
            checkServerVersion();

            /**
             * Check for updates
             */
            Splash.getInstance().print("Checking for updates");
            Splash.getInstance().increment(35);
            checkForLatestRelease();

            /**
             * Clean up sessions left stuck by a prior run
             */
            LOGGER.info("Cleaning up previous sessions");
            Splash.getInstance().increment(80);
            CollectionClientBatchManager.getInstance().cleanupStuckSessions();

            LOGGER.info("Checking last created sessions");
            Splash.getInstance().increment(85);

            LOGGER.info("Registering server health check service");
            // The periodic service is started before the health-check and lock heartbeat jobs are
            // registered with it.
            startPeriodicExecutionService();
            registerServerHealthCheckJob();
            registerLockHealthBeatJob();
            startPendingBatchJobs();
            
            LOGGER.info("Client Ready.");
        } catch (InterruptedException | ExecutionException | VersionMismatchException ex) {
            throw new ServiceLaunchException("Unable to shutdown prior services", ex);
        } catch (JMSException ex) {
            // An MQ failure is logged and ends launch with ServiceLaunchException.
            LOGGER.log(Level.SEVERE, "MQ Message Listener Container Startup failed. Connection failure. ", ex);
            throw new ServiceLaunchException("MQ Message Listener Container Startup failed. Connection failure.", ex);
        }

        LOGGER.info("Client Mode enabled. ");
    }

    /**
     * Adds nothing to the inherited behaviour and only delegates.
     */
    @Override
    public boolean updateGlobalState() throws ServiceLaunchException {
        return super.updateGlobalState();
    }

    @Override
    public boolean initialize() throws ServiceLaunchException {
        // The inherited initialize runs first and its result is ignored; this override returns
        // true unless opening the database throws.
        super.initialize();
        Splash.getInstance().print("  Initializing Runtime - Opening Database.");
        try {
            LocalSettingsDatabaseProvider.initialize();
            Splash.getInstance().print("  Database ready..");
        } catch (Throwable ex) {
            throw new DatabaseInitializationException("Error initializing database \n" + ExceptionUtils.getStackTrace(ex),ex);
        }

        return true;
    }

    /**
     * Requires an exact version match with the server. compareTo compares the server version with
     * this client's, so a positive result means the server is newer and the client must be
     * upgraded, and a negative result means the reverse.
     */
    private void checkServerVersion() throws VersionMismatchException {
        String serverHostName = LocalRuntimeConfigMgr.getRuntimeConfig().getServerHostName();
        try {
            String serverVersion = (String) ConfigManager.getInstance().getServerVersion().getData();
            int serverVersionMatches = new VersionString(serverVersion).compareTo(VersionInfo.getAppVersion());
            if (serverVersionMatches != 0) {
                if (serverVersionMatches > 0 ) {
                    throw new VersionMismatchException(
                        String.format("Client version (%s) does not match with the CT-Server version (%s), please upgrade client to server version",
                            VersionInfo.getAppVersion().toString(), serverVersion));
                } else {
                    throw new VersionMismatchException(
                        String.format("Client version (%s) does not match with the CT-Server version (%s), please upgrade server to client version",
                            VersionInfo.getAppVersion().toString(), serverVersion));
                }
            }
        } catch (AppException ex) {
            // A failure to fetch the server version is also reported as a mismatch, naming the
            // version endpoint built from the configured host and REST port.
            throw new VersionMismatchException(
                String.format("Unable to reach https://%s:%d/api/app-config/server-version", serverHostName, LocalRuntimeConfigMgr.getRuntimeConfig().getRestApiPort())
                + "\n" +
                String.format("please upgrade server to client version (%s)", VersionInfo.getAppVersion().toString())
            );
        }
    }

    /**
     * Invoke specialized health check
     * @return true if all checks succeeded.
     */
    @Override
    public boolean startDiagnostics() throws ServiceLaunchException {
        // The inherited diagnostics run first. A failed connection test throws with the test's own
        // message, so a return of true means the server answered.
        Splash.getInstance().print("  Testing connection to the server....");
        super.startDiagnostics();
        Pair<Boolean,String>  testConnectionToServer = ServerConnectionTestUtils.testConnectionToServer();
        if (testConnectionToServer.getKey() == false ) {
            throw new CheckClientConnectionException(testConnectionToServer.getValue());
        }
        return true;
    }
}
