/*
 * Carries out application startup for standalone mode on top of the steps inherited from
 * SharedStartupItems. initialize() refuses a PostgreSQL configuration in release builds, then
 * opens the core and local settings databases. Any failure there is turned into a
 * DatabaseInitializationException. launch() runs the service and polling-job setup in a fixed
 * sequence, moving the splash screen's progress forward between stages. It maps any checked
 * failure in that sequence to a ServiceLaunchException.
 */
package com.dorrolia.df.cybertriage.services;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.core.CoreDatabaseProvider;
import com.dorrolia.df.cybertriage.core.LocalSettingsDatabaseProvider;
import com.dorrolia.df.cybertriage.core.config.DatabaseType;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.error.CTErrorHandler;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.malware.MalwareScanJobMonitor;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.netbeans.core.startup.Splash;

/**
 * A StartupServiceImp that implements the standalone startup logic.
 *
 */
public class StandaloneStartupServiceImp extends SharedStartupItems {

    private static final Logger LOGGER = Logger.getLogger(ServerStartupServiceImp.class.getCanonicalName());

    CountDownLatch firewallDialogLatch = new CountDownLatch(1);

    @Override
    public void launch()
            throws ServiceLaunchException {

        try {
            // Every step runs in the order written, and the first exception stops the rest of the
            // sequence.
            startMetricesReport();
            // Test if Malware Service is reachable
            LOGGER.info("Checking connection to Malware Service Provider");
            checkConnectionToMalwareService();

            // Splash progress is advanced by the given amounts between stages: 45, 55, 60, 65, 75
            // and finally 35.
            Splash.getInstance().increment(45);
            LOGGER.info("Shutting down prior services");
            shutdownPriorServiceProcess();
            LOGGER.info("Stage Certificates");
            stageCertificateFile();
            Splash.getInstance().increment(55);
            LOGGER.info("Registering Error Notifier");
            registerErrorNotifier();
            LOGGER.info("Cleaning up previous sessions");
            Splash.getInstance().increment(60);
            // Sessions left over from an earlier run are cleaned up before the janitor and polling
            // jobs are registered.
            SessionCleanupManager.get().cleanUpSessionsOnStartup();

            LOGGER.info("Session Janitor Service installed");
            startSessionJanitorService();
            Splash.getInstance().increment(65);
            LOGGER.info("Registering malware polling service.");
            startPeriodicExecutionService();
            registerMalwareResultPollingJob();
            // When the installation is air-gapped, the Recorded Future polling job is never
            // registered.
            if (!GlobalState.isAirGapped()) {
                LOGGER.info("Registering Recorded Future polling service.");
                registerRFutureResultPollingJob();
            } else {
                LOGGER.info("Recorded Future polling is disabled while airgapped.");
            }

            registerLockHealthBeatJob();

            registerIncidentDBDeletionJob();

            registerRansomwareConfigRefreshService();

            Splash.getInstance().increment(75);
            CTErrorHandler.recordErrorsFromFile();

            Splash.getInstance().print("Checking for updates");
            Splash.getInstance().increment(35);
            checkForLatestRelease();
            LOGGER.info("Register Sessions subscribers");
            registerEventSubscribers();

            // initialize scan job monitor instance
            MalwareScanJobMonitor.get();

            // Pending batch jobs and the collection scheduler start only when the current license
            // supports batching.
            if (LicenseManager.getInstance().getLicense().supportsBatching()) {
                startPendingBatchJobs();
                registerCollectionSchedulerService();
            }

            initializeRansomwareConfigListProvider();
            LOGGER.info("Ransomware config lists provider initialized");

            LOGGER.info("Standalone instance ready");
        } catch (InterruptedException | ExecutionException ex) {

            // Any InterruptedException or ExecutionException from any step gets this message,
            // whichever step threw it.
            throw new ServiceLaunchException("Unable to shutdown prior services", ex);
        } catch (IOException ex) {

            // Likewise, any IOException from the sequence is reported as a certificate staging
            // failure.
            throw new ServiceLaunchException("Unable to stage certificates", ex);

        }

    }

    @Override
    public boolean updateGlobalState() throws ServiceLaunchException {
        // Adds nothing to the inherited behaviour.
        return super.updateGlobalState();

    }

    /**
     * Overridden by child class and peforms any additional project
     * initialization, if any.
     *
     * @throws
     * com.dorrolia.df.cybertriage.services.ServiceLaunchException
     */
    @Override
    public boolean initialize()
            throws ServiceLaunchException {
        // The parent's return value is ignored; this method either returns true or throws.
        super.initialize();

        Splash.getInstance().print("  Initializing Runtime - Opening Database.");

        try {

            // Make sure we cannot use PostgreSQL with releases mode
            if ((VersionInfo.getBuildType() == VersionInfo.BuildType.RELEASE) && 
                    (LocalRuntimeConfigMgr.getRuntimeConfig().getDatabaseType() == DatabaseType.POSTGRESQL)) {
                throw new ServiceLaunchException("PostgreSQL database is supported only client-server mode,\n"
                        + "Please use SQLITE database in the standard mode.");
            }

        } catch (ServiceLaunchException ex) {
            throw ex;
        }
        try {
            // Initialize the core and local settings database
            CoreDatabaseProvider.initialize();
            LocalSettingsDatabaseProvider.initialize();
            Splash.getInstance().print("  Database ready..");
            return true;
        } catch (Throwable ex) {
            throw new DatabaseInitializationException("Error initializing database \n"
                    + ExceptionUtils.getStackTrace(ex), ex);
        }
    }

    /**
     * Overridden by child class and peforms any diagnostics, if any.
     *
     * @throws com.dorrolia.df.cybertriage.services.ServiceLaunchException
     */
    @Override
    public boolean startDiagnostics()
            throws ServiceLaunchException {

        // The parent's result is discarded, so this returns true unless the parent throws.
        super.startDiagnostics();

        return true;
    }
}
