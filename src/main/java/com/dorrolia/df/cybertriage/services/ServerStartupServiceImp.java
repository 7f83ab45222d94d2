/*
 * Brings up the server-side runtime in three stages. initialize runs the shared setup and opens
 * the core database. startDiagnostics refuses to proceed when the ActiveMQ or REST API port is
 * already bound. launch starts the remaining services in a fixed sequence while advancing the
 * splash screen, and rewraps each checked failure as a ServiceLaunchException whose message
 * depends on the exception type. launch also registers this object with the global event bus; a
 * shutdown-request event then makes handleServiceShutdownRequest exit the application, but only
 * when the process runs as a service.
 */
package com.dorrolia.df.cybertriage.services;

import com.dorrolia.df.cybertriage.ArgumentsProcessor;
import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.core.CoreDatabaseProvider;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.error.CTErrorHandler;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.CTServiceShutdownRequestEvent;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.server.IngestPortUnavailableException;
import com.dorrolia.df.cybertriage.utils.InetUtils;
import com.google.common.eventbus.Subscribe;
import com.sun.javafx.application.PlatformImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;

import javax.jms.JMSException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.netbeans.core.startup.Splash;
import org.netbeans.spi.sendopts.ArgsProcessor;
import org.openide.LifecycleManager;
import org.openide.util.Lookup;

public class ServerStartupServiceImp extends SharedStartupItems {

    private final static Logger LOGGER = Logger.getLogger(ServerStartupServiceImp.class.getCanonicalName());

    private final static String INVALID_PORT_NO = "%s port number %s is invalid.";
    private final static String VALID_PORT_NOTE = "Port number must be numeric and in the range from 1024-65535.";

    /**
     * Filled with a service label and an integer port; for example, "REST API" and 8443 give "REST
     * API port number(8443) is already in use."
     */
    private final static String UNAVAILABLE_PORT_NO = "%s port number(%d) is already in use.";
    private final static String UNAVAILABLE_PORT_NOTE = "Please close the application(s) using the port(s) or configure Cyber Triage to use different port(s).";

    private final Map<String, CountDownLatch> uiLatchMap = new HashMap<>();

    private File ctServerSettings;

    /**
     * Steps run one after another on the calling thread, and the first checked exception ends the
     * sequence. Services already started by earlier steps are not stopped here.
     */
    @Override
    public void launch() throws ServiceLaunchException {

        try {
            startMetricesReport();

            LOGGER.info("Checking connection to Malware Service Provider");
            checkConnectionToMalwareService();

            Splash.getInstance().increment(45);
            LOGGER.info("Shutting down prior services");
            // Prior service processes are shut down before the certificate and settings files are
            // staged and before any server or listener in this run is started. The first catch
            // clause labels any InterruptedException or ExecutionException as a failure of this
            // step, whichever step threw it.
            shutdownPriorServiceProcess();

            LOGGER.info("Stage Server settings and cert files");
            stageCertificateFile();
            stageServerSettingsFile();

            LOGGER.info("Starting Embedded REST API Server");
            startEmbeddedRESTAPIServer();

            LOGGER.info("Starting Live Auto scheduer");
            startLiveAutoCollectionScheduler();

            LOGGER.info("Starting JSON ingest service on port 443");
            startJSONIngestServerService();

            Splash.getInstance().increment(55);

            LOGGER.info("Registering Error Notifier");
            registerErrorNotifier();

            LOGGER.info("Session Janitor Service installed");
            startSessionJanitorService();

            CTErrorHandler.recordErrorsFromFile();

           LOGGER.info("Initialize MQ Connection Pool factory");
           initializeMQConnectionPoolFactory();

            Splash.getInstance().increment(65);

            LOGGER.info("Start MQ Listener Container");
            startMQMessageListenerContainer();

            LOGGER.info("Local Bus to MQ Relay installed");
            registerLocalBusToActiveMQRelay();

            LOGGER.info("PSA Listener installed");
            registerPublicServiceAnnouncementsTopicListener();

            Splash.getInstance().increment(85);

            // From here on, posted CTServiceShutdownRequestEvents reach
            // handleServiceShutdownRequest through its @Subscribe annotation. Requests posted
            // before this line are not seen by this object.
            GlobalEventManager.get().registerEventSubscriber(this);

            LOGGER.info("Cleaning up previous sessions");
            Splash.getInstance().increment(90);
            // Stuck sessions are cleaned once here, before the periodic jobs below are registered,
            // including the one from registerSessionCleanupService.
            SessionCleanupManager.get().cleanUpSessionsOnStartup();

            LOGGER.info("Registering malware polling service.");
            startPeriodicExecutionService();
            registerMalwareResultPollingJob();

            // When air-gapped, only registerRFutureResultPollingJob is skipped; every other job is
            // still registered.
            if (!GlobalState.isAirGapped()) {
                LOGGER.info("Registering Recorded Future polling service.");
                registerRFutureResultPollingJob();
            } else {
                LOGGER.info("Recorded Future polling is disabled while airgapped.");
            }
            registerIncidentDBDeletionJob();
            registerSessionCleanupService();
            registerCollectionSchedulerService();
            registerRansomwareConfigRefreshService();

			Splash.getInstance().print("Checking for updates");
            Splash.getInstance().increment(35);
            checkForLatestRelease();

            LOGGER.info("Register Sessions subscribers");
            registerEventSubscribers();

            initializeRansomwareConfigListProvider();
            LOGGER.info("Ransomware config lists provider initialized");
            LOGGER.info("Server launch successful");
        } catch (InterruptedException | ExecutionException ex) {
            throw new ServiceLaunchException("Unable to shutdown prior services", ex);
        } catch (FileNotFoundException ex) {
            throw new ServiceLaunchException("Cannot find Settings file", ex);
        } catch (IOException ex) {
            throw new ServiceLaunchException("Cannot open Settings file", ex);
        } catch (IngestPortUnavailableException ex) {
            throw new ServiceLaunchException(ex.getMessage() + " Please close any appplication using that port and try again.", ex);
        } catch (JMSException ex) {
            throw new ServiceLaunchException(ex.getMessage() + " JMS Service initialization failure.", ex);
        } catch (AppException ex) {
            throw new ServiceLaunchException("App Service provider exception.", ex);
        }
    }

    @Override
    public boolean updateGlobalState() throws ServiceLaunchException {
        return super.updateGlobalState();
    }

    /**
     * Returns true whenever it returns at all. Any Throwable from opening the database, including
     * Errors, becomes a DatabaseInitializationException whose message carries the full stack
     * trace.
     */
    @Override
    public boolean initialize() throws ServiceLaunchException {
        super.initialize();
        Splash.getInstance().print("  Initializing Runtime - Opening Database.");
        try {
            CoreDatabaseProvider.initialize();
            Splash.getInstance().print("  Database ready..");
            return true;
        } catch (Throwable ex) {
            throw new DatabaseInitializationException("Error initializing database\n" + ExceptionUtils.getStackTrace(ex), ex);
        }
    }

    /**
     * Invoked by the event bus when a CTServiceShutdownRequestEvent is posted. It returns at once
     * and leaves the actual exit to a scheduled background task.
     */
    @Subscribe
    public void handleServiceShutdownRequest(CTServiceShutdownRequestEvent serviceShutdownRequestEvent) {

        LOGGER.info("CT Service shutdown message request received");

        // Get the ArgumentsProcess object that was created.
        Collection<? extends ArgsProcessor> argsProcessorsList = Lookup.getDefault().lookupAll(ArgsProcessor.class);
        ArgumentsProcessor argsProcessor = null;
        // The first registered processor that is an ArgumentsProcessor is taken. The reference
        // only confirms that one exists, because isRunasService is called statically.
        for (ArgsProcessor processor : argsProcessorsList) {
            if (processor instanceof ArgumentsProcessor) {
                argsProcessor = (ArgumentsProcessor) processor;
                break;
            }
        }

        if (Objects.nonNull(argsProcessor) && ArgumentsProcessor.isRunasService()) {
            LOGGER.info("Shutting down CT service");

            //Exit CT Service, begins with a 3 sec wait
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
            // A single-thread scheduler runs the exit task once. The JavaFX toolkit shutdown is
            // queued to the FX application thread, while LifecycleManager.exit is called right
            // after on the scheduler thread without waiting for that queued work.
            executor.schedule(() -> {

                Platform.runLater(() -> {
                    PlatformImpl.tkExit();
                    Platform.exit();
                });

                LifecycleManager.getDefault().exit();

            },
                    3, TimeUnit.SECONDS);

        } else {
            LOGGER.warning("CT Service shutdown message ignored. CT instance was not started as a service");
        }
    }

    @Override
    public boolean startDiagnostics() throws ServiceLaunchException {
        super.startDiagnostics();
        // A HashSet is used, so when both ports are taken their lines may appear in either order.
        final Set<String> unavailablePorts = new HashSet<>();
        final Integer activeMQPort = LocalRuntimeConfigMgr.getRuntimeConfig().getActiveMQPort();
        final Integer restApiPort = LocalRuntimeConfigMgr.getRuntimeConfig().getRestApiPort();
        boolean activeMQavailable = InetUtils.isAvailable("0.0.0.0", activeMQPort);
        boolean restPortAvailable = InetUtils.isAvailable("0.0.0.0", restApiPort);
        if (!activeMQavailable) {
            unavailablePorts.add(String.format(UNAVAILABLE_PORT_NO, "ActiveMQ", activeMQPort));
        }
        if (!restPortAvailable) {
            unavailablePorts.add(String.format(UNAVAILABLE_PORT_NO, "REST API", restApiPort));
        }

        final StringBuilder errorMessage = new StringBuilder();
        if (!unavailablePorts.isEmpty()) {
            errorMessage.append("Port number(s) already in use.\n");
            errorMessage.append(unavailablePorts.stream().collect(Collectors.joining("\n")));
            errorMessage.append("\n").append(UNAVAILABLE_PORT_NOTE).append("\n");
        }

        // The builder is non-blank only if a port line was appended above, so this branch throws
        // exactly when at least one port is taken; otherwise the method returns true.
        if (StringUtils.isNotBlank(errorMessage)) {
            // Points to appDataPath/config/v3, joined with the platform file separator.
            errorMessage.append("Port number configurations can be updated in config.yml file located at ")
                    .append(LocalRuntimeConfigMgr.getRuntimeConfig().getAppDataPath()).append(File.separator)
                    .append("config").append(File.separator).append("v3");
            throw new ServiceLaunchException(errorMessage.toString());
        }
        return true;
    }
}
