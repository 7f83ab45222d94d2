/*
 * Performs the startup steps shared by server and headed mode: logging setup, copying default
 * certificate and settings files, creating a pooled ActiveMQ connection factory, starting the
 * embedded REST server, JSON ingest service and MQ listener container on an injected executor,
 * registering periodic jobs and event subscribers, and checking for a newer release. The steps
 * share fields, so order matters: setExecutorService must come before any step that submits work,
 * and initializeMQConnectionPoolFactory before any MQ step. updateGlobalState stores the air-gap
 * flag in GlobalState, which getLatestReleaseInfo and checkConnectionToMalwareService read. JavaFX
 * dialogs run on the FX thread while the startup thread blocks on the task's get().
 */
package com.dorrolia.df.cybertriage.services;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.dorrolia.df.cybertriage.CTErrorNotifier;
import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.VersionInformationResponse;
import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.api.services.EmbeddedAPIServer;
import com.dorrolia.df.cybertriage.api.services.RestClient;
import com.dorrolia.df.cybertriage.api.services.config.Credential;
import com.dorrolia.df.cybertriage.api.services.model.ResultWrapper;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.LiveAutoCollectionJobManager;
import com.dorrolia.df.cybertriage.core.RansomwareConfigListsProvider;
import com.dorrolia.df.cybertriage.core.batching.CollectionClientBatchManager;
import com.dorrolia.df.cybertriage.core.config.ConfigManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.MQBroadcastEvent;
import com.dorrolia.df.cybertriage.core.event.ServiceAnnouncementBase;
import com.dorrolia.df.cybertriage.core.event.listener.MQBroadcastEventBusListener;
import com.dorrolia.df.cybertriage.core.event.listener.MQBroadcastEventTopicListener;
import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.ctcloud.client.CTCloudApiClient;
import com.dorrolia.df.cybertriage.ctcloud.client.CTCloudException;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.malware.ConnectionStatus;
import com.dorrolia.df.cybertriage.malware.MalwareAnalysisResultsPoller;
import com.dorrolia.df.cybertriage.malware.MalwareScanJob;
import com.dorrolia.df.cybertriage.malware.MalwareScanJobMonitor;
import com.dorrolia.df.cybertriage.malware.MalwareScanLicenseManager;
import com.dorrolia.df.cybertriage.malware.SessionMalwareScanManager;
import com.dorrolia.df.cybertriage.malware.model.CTErrorCode;
import com.dorrolia.df.cybertriage.malware.rfuture.SubmissionsResultsPoller;
import com.dorrolia.df.cybertriage.malware.usage.ServiceApiClientFactory;
import com.dorrolia.df.cybertriage.mq.DefaultActiveMQMessageListnerContainer;
import com.dorrolia.df.cybertriage.mq.MQBroadcastEventSender;
import com.dorrolia.df.cybertriage.mq.MQSender;
import com.dorrolia.df.cybertriage.mq.MQSenderFactory;
import com.dorrolia.df.cybertriage.process.CTServerShutdown;
import com.dorrolia.df.cybertriage.process.ManagedProcessExecutor;
import com.dorrolia.df.cybertriage.server.CollectionIngestScheduler;
import com.dorrolia.df.cybertriage.server.IngestPortUnavailableException;
import com.dorrolia.df.cybertriage.server.JSONIngestService;
import com.dorrolia.df.cybertriage.utils.DefaultOptionsManager;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.dorrolia.df.cybertriage.utils.ModuleSettings;
import com.dorrolia.fx.utils.FXUtils;
import com.codahale.metrics.Slf4jReporter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.base.Preconditions;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.concurrent.Task;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.pool.PooledConnectionFactory;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.netbeans.core.startup.Splash;
import org.openide.LifecycleManager;
import org.openide.util.Exceptions;
import org.openide.util.NbPreferences;
import org.slf4j.LoggerFactory;

/**
 * This startup service is common between server and headed mode and will
 * perform the generic parts of the startup process.
 */
public abstract class SharedStartupItems implements StartupService {

    private final static Logger LOGGER = Logger.getLogger(ServerStartupServiceImp.class.getCanonicalName());
    private static final String CYBER_TRIAGE = "CyberTriage";
    /**
     * Preferences node holding the new-release dialog flag and the last release version seen;
     * checkForLatestRelease and the dialog's opt-out checkbox both write to it, so the values
     * persist between runs.
     */
    private static final Preferences PREFERENCES = NbPreferences.forModule(StandaloneStartupServiceImp.class);
    private static final String SHOW_NEW_VERSION_DIALOG = "show_new_version_dialog";
    private static final String LAST_VERSION_RELEASED = "last_version_released";
    /**
     * Endpoint path given to CTCloudApiClient when fetching the latest release information.
     */
    private static final String VERSION_INFO_ENDPOINT = "/_ah/api/info/v1/ct_latest_release";
    private static final URI DOWNLOAD_EVAL_URL = URI.create("https://www.vendor.example/download-eval/");
    private static final URI SUPPORT_EMAIL_URL = URI.create("mailto:support@vendor.example");
    /**
     * One-thread scheduler shared by the session janitor and the backup JSON removal job, so their
     * runs never overlap and a long run of one delays the other.
     */
    private final ScheduledExecutorService schedulerService = Executors.newScheduledThreadPool(1);
    private ObjectMapper mapper = new ObjectMapper();
    /**
     * Supplied through setExecutorService; the cleanup, REST server, ingest, listener container
     * and live collection steps submit work to it, and most of them fail a null check if it was
     * never set.
     */
    private ExecutorService executorService;
    private CTErrorNotifier errorNotifier;
    private Runnable sessionStateMonitor;
    /**
     * Handles returned by scheduleAtFixedRate, kept so the two periodic jobs started in
     * startSessionJanitorService stay reachable from this object.
     */
    private ScheduledFuture<?> sessionJanitorHandle;
    private ScheduledFuture<?> sessionClearJsonHandle;
    /**
     * Null until initializeMQConnectionPoolFactory runs; every MQ-related step checks it first and
     * fails with a NullPointerException carrying a hint message otherwise.
     */
    private PooledConnectionFactory pooledConnectionFactory;
    /**
     * Set by setOwner and passed to the firewall and release dialogs and to the ingest service;
     * stays null if setOwner is never called.
     */
    private Window ownerWindow;
    /**
     * Volatile because checkForLatestRelease writes it on the startup thread while the release
     * dialog task reads it on the FX thread; it holds a fallback until a server response replaces
     * it.
     */
    private volatile String newVersionNumber = "3.2.0";

    public static final String RESTApiFirewallDialogLatch = "RESTApiFirewallDialogLatch";
    public static final String IngestServiceFireWallDialogLatch = "IngestServiceFireWallDialogLatch";

    @Override
    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public void initializeMQConnectionPoolFactory() {
        Splash.getInstance().print("  Initializing Runtime - Message Queue Connection Pool.");
        // The failover: prefix makes ActiveMQ use its failover transport, which keeps retrying the
        // broker URL from the runtime config instead of failing on the first lost connection.
        ActiveMQConnectionFactory realConnectionFactory = new ActiveMQConnectionFactory("failover:"+LocalRuntimeConfigMgr.getRuntimeConfig().getMQBrokerURL());
        // With trust-all off, ObjectMessage payloads are deserialized only for packages on the
        // factory's trusted list.
        realConnectionFactory.setTrustAllPackages(false);
        realConnectionFactory.setAlwaysSessionAsync(true);
        // Always-async sessions dispatch messages on a separate session thread, and optimized
        // acknowledge sends acknowledgements in batches instead of one per message.
        realConnectionFactory.setOptimizeAcknowledge(true);
        pooledConnectionFactory = new PooledConnectionFactory();
        pooledConnectionFactory.setConnectionFactory(realConnectionFactory);
        // The pool must be started before it hands out connections; it is then published through
        // GlobalState so other components reuse the same pool.
        pooledConnectionFactory.start();

        GlobalState.registerMQConnectionPoolFactory(pooledConnectionFactory);
    }

    /**
     * Wraps the shutdown process from CTServerShutdown.Builder in a ManagedProcessExecutor, runs
     * it on the executor and blocks on get(), so later startup steps run only after it has
     * finished; a failure inside surfaces as ExecutionException.
     */
    protected void shutdownPriorServiceProcess() throws InterruptedException, ExecutionException {
        Splash.getInstance().print("  Initializing Runtime - Cleanup.");
        Preconditions.checkNotNull(executorService);
        ManagedProcessExecutor<Void, Void> cleanupProcess = new ManagedProcessExecutor<>(new CTServerShutdown.Builder().build());
        FutureTask< Integer > cleanupTask = new FutureTask<>(cleanupProcess);
        executorService.submit(cleanupTask);
        cleanupTask.get();
    }

    /**
     * Shows the firewall notice first (once per application version), then runs the embedded API
     * server on the executor with the arguments "server" and the settings file path, and blocks
     * until its run call returns.
     */
    protected void startEmbeddedRESTAPIServer() throws ServiceLaunchException {
        Splash.getInstance().print("  Initializing Runtime - REST API Server starting.");

        showRESTPortFirewallDialog();

        LOGGER.log(Level.INFO, "Starting REST Services... ");

        Callable<Void> obj = () -> {
            try {
                // Same file that stageServerSettingsFile copies into place, so staging has to
                // happen before this server starts.
                Path settingspath = Paths.get(LocalRuntimeConfigMgr.getRuntimeConfig().getAppDataPath() + File.separator + "config" + File.separator + "v3" + File.separator + "settings.yml");
                EmbeddedAPIServer.get().run(new String[]{"server", settingspath.toString()});
            } catch (Throwable ex) {
                LOGGER.severe("Error starting up server. Exception was thrown");
                // Any Throwable, including Errors, becomes a ServiceLaunchException; the get()
                // below then receives it wrapped in an ExecutionException and wraps it once more.
                throw new ServiceLaunchException("Embedded API server startup failed. Cyber Triage exiting boot process", ex);
            }
            return null;
        };
        try {
            executorService.submit(obj).get();
        } catch (InterruptedException | ExecutionException ex) {
            throw new ServiceLaunchException("Embedded API server startup failed. Cyber Triage exiting boot process", ex);
        }

    }

    protected void startLiveAutoCollectionScheduler() throws ServiceLaunchException {
        Splash.getInstance().print("  Initializing Runtime - Live Automatic collection scheduler starting.");
        // Hands the shared executor to the scheduler as is; unlike the other steps there is no
        // null check here.
        LiveAutoCollectionJobManager.getInstance().startScheduler(executorService);
    }

    /**
     * Keystore path under <content dir>/cert; stageCertificateFile copies the installed default
     * here when it is missing.
     */
    public static String getKeystoreFilePath() {
        return LocalRuntimeConfigMgr.getRuntimeConfig().getContentDirectoryPath() + File.separator + "cert" + File.separator + "cybertriage.jks";
    }

    /**
     * Certificate path beside the keystore; it is copied only together with the keystore.
     */
    public static String getCertFilePath() {
        return LocalRuntimeConfigMgr.getRuntimeConfig().getContentDirectoryPath() + File.separator + "cert" + File.separator + "cybertriage.cer";
    }

    /**
     * Returns empty when GlobalState reports air-gapped mode, when the request throws
     * CTCloudException, or when doGetRequest returns null. The flag is read from GlobalState, so
     * this gives a real answer only after updateGlobalState has run.
     */
    Optional<VersionInformationResponse> getLatestReleaseInfo() {
        if (GlobalState.isAirGapped() == false) {
            try {
                CTCloudApiClient versionEndpoint = new CTCloudApiClient(VERSION_INFO_ENDPOINT, null, false);
                CTCloudApiClient.ResponseHandlerFunction<CloseableHttpResponse, VersionInformationResponse> responseHandler = response -> {
                    // The handler reads the whole response entity as a string and binds it to
                    // VersionInformationResponse with Jackson; the shared mapper field supplies
                    // the reader.
                    ObjectReader reader = mapper.reader().forType(VersionInformationResponse.class);
                    return reader.readValue(EntityUtils.toString(response.getEntity()));
                };

                return Optional.ofNullable(versionEndpoint.doGetRequest(false, false, responseHandler));

            } catch (CTCloudException ex) {
                LOGGER.log(Level.WARNING, "Error when requesting version information from ct-cloud server.", ex);
            }
        }

        return Optional.empty();
    }

    protected void startJSONIngestServerService() throws IngestPortUnavailableException, AppException {
        Preconditions.checkNotNull(executorService);

        // Port used by the collection tool, read from ConfigManager; getData() unwraps the
        // ResultWrapper.
        int collectionToolPort = ConfigManager.getInstance().getCollectionToolCommunicationPortNumber().getData();
        // Fixed pool size handed to the ingest service for each launch.
        int poolSize = 64;

        JSONIngestService ingestService = new JSONIngestService(
                collectionToolPort,
                poolSize,
                JSONIngestService.Mode.Continuous,
                null,
                ownerWindow,
                false
        );

        LOGGER.log(Level.INFO, "Starting Ingest Server at port: " + collectionToolPort);
        // Submitted without waiting, so this method returns while the service keeps running on the
        // executor.
        executorService.submit(ingestService);
        Splash.getInstance().print("  Initializing Runtime - JSON Listener port initialized.");

    }

    protected void registerErrorNotifier() {
        // Kept in a field so the subscriber registered with the synchronous event bus stays
        // referenced from this object.
        errorNotifier = new CTErrorNotifier();
        GlobalEventManager.get().registerEventSubscriber(errorNotifier);
    }

    protected void startMQMessageListenerContainer() throws JMSException {
            Preconditions.checkNotNull(executorService);
            // The container singleton is created here from the pool;
            // registerPublicServiceAnnouncementsTopicListener later fetches it with the
            // no-argument getInstance, so this must run first.
            Preconditions.checkNotNull(pooledConnectionFactory, "Please make sure that the Connection factory is setup first - call initializeMQConnectionPoolFactory ");

            DefaultActiveMQMessageListnerContainer container = DefaultActiveMQMessageListnerContainer.getInstance(pooledConnectionFactory);

            LOGGER.log(Level.INFO, "Starting MQ Message Listener Container service ... ");
            // Submitted without waiting; the container runs on the executor for the rest of the
            // process.
            executorService.submit(container);
    }

 	/**
 	 * Counts failed topic-listener registrations across the recursive retries below; it is never
 	 * reset.
 	 */
 	private final AtomicInteger registrationAttemptCount = new AtomicInteger(0);

    /**
     * On IllegalStateException it logs, counts the attempt, sleeps five seconds and calls itself
     * again. Trace: failures one to four each sleep and retry, and the fifth failure throws
     * ServiceLaunchException, so the worst case spends about twenty seconds waiting before startup
     * aborts.
     */
    protected void registerPublicServiceAnnouncementsTopicListener() throws ServiceLaunchException {
        Preconditions.checkNotNull(pooledConnectionFactory, "Please make sure that the Connection factory is setup first - call initializeMQConnectionPoolFactory ");
        try {
            DefaultActiveMQMessageListnerContainer container = DefaultActiveMQMessageListnerContainer.getInstance();
            // A null container throws NullPointerException, which the catch below does not handle,
            // so it is not retried.
            Preconditions.checkNotNull(container);
            MQBroadcastEventTopicListener sessionsTopicEventListener = new MQBroadcastEventTopicListener();
            container.registerMQListener(ServiceAnnouncementBase.TOPIC_NAME, sessionsTopicEventListener);
        } catch (IllegalStateException ex) {
            LOGGER.severe("Failed to register the PSA listener, Will retry in 5 sec.");
            if (registrationAttemptCount.incrementAndGet() >= 5) {
                throw new ServiceLaunchException("Failed to register PSA Topic listener. Ensure that Cybertriage API server is available.");
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ex1) {                
            }
            registerPublicServiceAnnouncementsTopicListener();
        }
    }

    protected void registerLocalBusToActiveMQRelay() {
        Preconditions.checkNotNull(pooledConnectionFactory, "Please make sure that the Connection factory is setup first - call initializeMQConnectionPoolFactory ");
        // The constructor reference fulfils the MQSenderFactory interface, so the sender is built
        // through the factory's create signature.
        MQSenderFactory senderFac = MQBroadcastEventSender::new;
        MQSender<MQBroadcastEvent> mqSender = senderFac.create(pooledConnectionFactory, false, Optional.empty());
        LOGGER.log(Level.INFO, "MQ Broadcast listener registered. ... ");
        MQBroadcastEventBusListener broadcastBusListner = new MQBroadcastEventBusListener(mqSender);
        GlobalEventManager.get().registerEventSubscriber(broadcastBusListner);
        // Registered on both the synchronous and asynchronous buses so events posted to either one
        // are forwarded to the message queue.
        GlobalEventManager.getAsync().registerEventSubscriber(broadcastBusListner);
    }

    protected void startSessionJanitorService() {
        final long SESSION_JANITOR_PERIOD = 4; //In minutes.
        //Trigger the Janitor service.
        SessionJanitorService sessionJanitorService = new SessionJanitorService();
        // Runs a one-off cleanup on the calling thread before the periodic schedule starts.
        sessionJanitorService.onStartCleanup();
        // First run one minute after startup, then every four minutes; with a fixed rate, an
        // overrunning run delays the next one rather than running in parallel.
        sessionJanitorHandle = schedulerService.scheduleAtFixedRate(sessionJanitorService, 1, SESSION_JANITOR_PERIOD, TimeUnit.MINUTES);

        //Trigger the service Backup JSON Files Removal Service on server/standalone mode start up. 
        BackupJSONFileRemovalService backupJSONFileRemovalService = new BackupJSONFileRemovalService();
        // Runs at once (zero delay) and then once a day on the same single scheduler thread.
        sessionClearJsonHandle = schedulerService.scheduleAtFixedRate(backupJSONFileRemovalService, 0, 1, TimeUnit.DAYS);

    }

    /**
     * Created once per object and run on the FX thread by showRESTPortFirewallDialog. A JavaFX
     * Task is a FutureTask, so it runs only once: a second run does nothing and get() returns the
     * first result.
     */
    private final Task<Boolean> showFireWallDialogTask = new Task<Boolean>() {
        @Override
        protected Boolean call() throws Exception {
            final String message = "Cyber Triage Server needs to open a network port for communication with Cyber Triage clients.\n"
                                + "If you are prompted by a firewall to allow Cyber Triage to accept connections, then you should allow it.";
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setHeaderText("Firewall Request");
            alert.setContentText(message);
            DialogUtils.configureAlert(alert, ownerWindow);
            // showAndWait blocks the FX thread until the user closes the alert, so call()
            // completes, and the waiting startup thread resumes, only after the alert is
            // dismissed.
            alert.showAndWait();
            return Boolean.TRUE;
        }
    };

    /**
     * Like the firewall task it runs only once per object; checkForLatestRelease runs it on the FX
     * thread and waits on get() until the dialog is closed.
     */
    private final Task<Boolean> showLatestReleaseInfoTask = new Task<Boolean>() {
        @Override
        protected Boolean call() throws Exception {
            //Show alert here
            Alert alert = new Alert(Alert.AlertType.NONE);
            alert.getDialogPane().applyCss();
            // The original pane's graphic is saved here because the pane is replaced next; it is
            // put back on the new pane near the end.
            Node graphic = alert.getDialogPane().getGraphic();
            alert.setDialogPane(new DialogPane() {
                @Override
                protected Node createDetailsButton() {
                    CheckBox optOut = new CheckBox();
                    optOut.setText("Ignore until the next release");
                    // Any click, checking or unchecking, stores false under the same key as
                    // SHOW_NEW_VERSION_DIALOG, so the dialog stays hidden until a release newer
                    // than the stored last-released version sets the flag again.
                    optOut.setOnAction(event -> {
                        PREFERENCES.putBoolean("show_new_version_dialog", false);
                    });
                    return optOut;
                }
            });
            alert.getDialogPane().getButtonTypes().add(ButtonType.OK);
            VBox vBox = new VBox();
            vBox.setSpacing(6.0);
            Label newVersion = new Label();
            Label currentVersion = new Label();
            Label message = new Label();
            Hyperlink link = new Hyperlink(DOWNLOAD_EVAL_URL.toString());
            link.setOnAction(event -> {
                try {
                    Desktop.getDesktop().browse(DOWNLOAD_EVAL_URL);
                } catch (IOException ex) {
                    Exceptions.printStackTrace(ex);
                }
            });
            // The link text is the scheme-specific part, which is the address without the mailto:
            // prefix.
            Hyperlink email = new Hyperlink(SUPPORT_EMAIL_URL.getSchemeSpecificPart());
            email.setOnAction(event -> {
                try {
                    Desktop desktop = Desktop.getDesktop();
                    // On desktops without mail support the click does nothing.
                    if (desktop.isSupported(Desktop.Action.MAIL)) {
                        desktop.mail(SUPPORT_EMAIL_URL);
                    }
                } catch (IOException ex) {
                    Exceptions.printStackTrace(ex);
                }
            });

            newVersion.setText("Cyber Triage version " + newVersionNumber + " is now available!");
            currentVersion.setText("You are currently running version " + VersionInfo.getAppVersion().toString());
            // Evaluation licenses get the download link; every other license type gets the support
            // email link.
            if (LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.EVAL) {
                message.setText("Visit the following link for the most up to date version:");
                vBox.getChildren().addAll(newVersion, currentVersion, message, link);
            } else {
                message.setText("If you did not receive the download link already, please contact:");
                vBox.getChildren().addAll(newVersion, currentVersion, message, email);
            }

            alert.getDialogPane().setContent(vBox);
            // An empty Group as expandable content, shown expanded, is what makes the pane display
            // the details-button slot (the checkbox) without showing any extra content.
            alert.getDialogPane().setExpandableContent(new Group());
            alert.getDialogPane().setExpanded(true);
            alert.getDialogPane().setGraphic(graphic);
            alert.setHeaderText("New Release Available!");
            alert.setTitle("Cyber Triage");
            DialogUtils.configureAlert(alert, ownerWindow);
            alert.showAndWait();
            return Boolean.TRUE;
        }
    };

    /**
     * Marks the version-specific setting with "yes" before showing the dialog, so the notice is
     * not repeated for this version even if showing it fails; the calling thread then waits on
     * get() until the user closes the alert.
     */
    private void showRESTPortFirewallDialog() throws ServiceLaunchException {
        //We want to show this dialog window only for the first time when new version of CyberTriage is launched.
        //Rather than showing it during the first run of the service on a given machine when a software is installed
        String propertyName = "REST_PORT_FW_DLG_SHOWN_" + VersionInfo.getAppVersion().toString();
        // The key is REST_PORT_FW_DLG_SHOWN_ followed by the app version string; a null or empty
        // value means the notice has not been shown for this version yet.
        if (ModuleSettings.getConfigSetting(CYBER_TRIAGE, propertyName) == null || ModuleSettings.getConfigSetting(CYBER_TRIAGE, propertyName).isEmpty()) {
            ModuleSettings.setConfigSetting(CYBER_TRIAGE, propertyName, "yes");
            FXUtils.executeOnFxThread(() -> {
                showFireWallDialogTask.run();
            });
            try {
                showFireWallDialogTask.get();
            } catch (InterruptedException | ExecutionException ex) {
                throw new ServiceLaunchException("Unable to show firewall dialog message. ", ex);
            }
        }
    }

    @Override
    public void loadLoggerContext() {
        try {
            String contentDirectory = LocalRuntimeConfigMgr.getRuntimeConfig().getContentDirectoryPath();
            // Set before any configuration is loaded so logback files that reference ${LOG_DIR}
            // resolve to <content dir>/var/log.
            System.setProperty("LOG_DIR", contentDirectory + "/var/log");

            LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
            JoranConfigurator jc = new JoranConfigurator();
            jc.setContext(context);
            // Resetting drops logback's default configuration, so only the file loaded next
            // applies.
            context.reset(); // override default configuration
            // Development builds load the bundled logback-test.xml; every other build type loads
            // logback.xml.
            if (VersionInfo.getBuildType() == VersionInfo.BuildType.DEVELOPMENT) {
                jc.doConfigure(this.getClass().getResourceAsStream("/logback-test.xml"));
                LOGGER.log(Level.INFO, "Debug - Logger initialized");
            } else {
                jc.doConfigure(this.getClass().getResourceAsStream("/logback.xml"));
                LOGGER.log(Level.INFO, "Logger initialized");
            }
            // Optional override at <app data>/config/ct-log-config.xml.
            File externalLogConfig = new File(LocalRuntimeConfigMgr.getRuntimeConfig().getAppDataPath() + "/config/ct-log-config.xml");
            if (externalLogConfig.exists()) {
                //re-configure the logger
                context.reset();    //clear any previous configuration
                context.putProperty("LOG_DIR", contentDirectory + "/var/log");
                jc.doConfigure(externalLogConfig);
                LOGGER.log(Level.INFO, "External log config found - adding to config");
            }
        } catch (JoranException ex) {
            // Configuration errors are only logged; startup continues with whatever logback state
            // the failed call left.
            LOGGER.log(Level.SEVERE, "Logback Logger init failed", ex);
        }
    }

    /**
     * When reconciling default settings after an upgrade reports a change, the application is
     * marked for restart and exits so the new settings take effect on the next launch.
     */
    public static void reconcileMemorySettings() {
        if (DefaultOptionsManager.defaultSettingsReconAfterUpgrade()) {
            LifecycleManager.getDefault().markForRestart();
            LifecycleManager.getDefault().exit();
        }
    }

    public static void stageCertificateFile() throws IOException {
        File keystorefile = new File(getKeystoreFilePath());
        File certFile = new File(getCertFilePath());
        // Only the keystore's existence is checked: if the keystore exists but the .cer file is
        // missing, nothing is copied.
        if (keystorefile.exists() == false) {
            keystorefile.getParentFile().mkdirs();
            File defaultJKS = Paths.get(LocalRuntimeConfigMgr.getRuntimeConfig().getCyberTriageInstallationDirectory(), "cert", "cybertriage.jks").toFile();
            File defaultCRT = Paths.get(LocalRuntimeConfigMgr.getRuntimeConfig().getCyberTriageInstallationDirectory(), "cert", "cybertriage.cer").toFile();
            // Both defaults come from <install dir>/cert; a failed copy propagates as IOException.
            FileUtils.copyFile(defaultJKS, keystorefile);
            FileUtils.copyFile(defaultCRT, certFile);
        }
    }

    protected void stageServerSettingsFile() throws IOException {
        // Same <app data>/config/v3/settings.yml path that startEmbeddedRESTAPIServer passes to
        // the server.
        File currentSettingsFile = Paths.get(LocalRuntimeConfigMgr.getRuntimeConfig().getAppDataPath() + File.separator + "config" + File.separator + "v3" + File.separator + "settings.yml").toFile();
        if (currentSettingsFile.exists() == false) {
            File defaultSettings = Paths.get(LocalRuntimeConfigMgr.getRuntimeConfig().getCyberTriageInstallationDirectory(), "config", "settings.yml").toFile();
            // An existing settings file is never overwritten; only a missing one is replaced by
            // the installed default.
            FileUtils.copyFile(defaultSettings, currentSettingsFile);
        }
    }

    @Override
    public void setOwner(Window owner) {
        this.ownerWindow = owner;
    }

    protected void startMetricesReport() {
        Splash.getInstance().print("  Registering metrices collector");
        // Logs every metric in GlobalState.METRICES to the named SLF4J logger at DEBUG level, with
        // rates per second and durations in milliseconds; output appears only if the loaded
        // logback configuration enables DEBUG for that logger.
        Slf4jReporter lreporter = Slf4jReporter.forRegistry(GlobalState.METRICES)
                .outputTo(LoggerFactory.getLogger("com.cybertriage.metrics"))
                .withLoggingLevel(Slf4jReporter.LoggingLevel.DEBUG)
                .convertRatesTo(TimeUnit.SECONDS)
                .convertDurationsTo(TimeUnit.MILLISECONDS)
                .build();
        // Reports once a minute; the reporter is not kept in a field once started.
        lreporter.start(1, TimeUnit.MINUTES);
        
    }

    protected void startPeriodicExecutionService() {
        // Called only for its effect of creating the periodic execution singleton; the register
        // methods below fetch the same instance.
        PeriodicExecutionService.get();
    }

    protected void registerLockHealthBeatJob() {
        // Each register method below builds one task and hands it to the shared periodic execution
        // service, which owns its scheduling from then on.
        LockHeartBeat lockheartBeat = new LockHeartBeat();
        PeriodicExecutionService.get().registerTask(lockheartBeat);
    }

    protected void registerSessionCleanupService() {
        SessionCleanupService cleanupService = new SessionCleanupService();
        PeriodicExecutionService.get().registerTask(cleanupService);
    }

    protected void registerRansomwareConfigRefreshService() {
        RansomwareConfigRefreshService ransomwareConfigRefreshService = new RansomwareConfigRefreshService();
        PeriodicExecutionService.get().registerTask(ransomwareConfigRefreshService);
    }

    protected void registerMalwareResultPollingJob() {
        MalwareAnalysisResultsPoller poller = new MalwareAnalysisResultsPoller(ServiceApiClientFactory.get(MalwareScanLicenseManager.getServiceProvider(), null));
        // Pending bulk hash lookup jobs are cleared before the poller is registered, so it does
        // not start with entries still pending from earlier.
        MalwareScanJobMonitor.get().clearAllPendingJobs(MalwareScanJob.Type.BULK_HASH_LOOKUP);
        PeriodicExecutionService.get().registerTask(poller);
    }

    protected void registerRFutureResultPollingJob() {
        SubmissionsResultsPoller poller = new SubmissionsResultsPoller();
        PeriodicExecutionService.get().registerTask(poller);
    }

    protected void registerServerHealthCheckJob() {
        ServerHealthCheck healthCheckTask = new ServerHealthCheck();
        PeriodicExecutionService.get().registerTask(healthCheckTask);
    }

    protected void registerIncidentDBDeletionJob() {
        IncidentDatabaseDeletionTask incidentDatabaseDeletionTask = new IncidentDatabaseDeletionTask();
        PeriodicExecutionService.get().registerTask(incidentDatabaseDeletionTask);
    }

    protected void registerCollectionSchedulerService() {
        // The same singleton is also subscribed to both event buses in registerEventSubscribers.
        CollectionIngestScheduler ondiskJsonProcessingScheduler = CollectionIngestScheduler.getInstance();
        PeriodicExecutionService.get().registerTask(ondiskJsonProcessingScheduler);
    }

    /**
     * Each cache singleton, plus the ingest scheduler, is subscribed to both the synchronous and
     * asynchronous buses so it receives events whichever bus posts them.
     */
    protected void registerEventSubscribers() {
        GlobalEventManager.get().registerEventSubscriber(CachedCollections.get());
        GlobalEventManager.getAsync().registerEventSubscriber(CachedCollections.get());
        GlobalEventManager.get().registerEventSubscriber(CachedIncidents.get());
        GlobalEventManager.getAsync().registerEventSubscriber(CachedIncidents.get());
        GlobalEventManager.get().registerEventSubscriber(CachedSessionItems.get());
        GlobalEventManager.getAsync().registerEventSubscriber(CachedSessionItems.get());
        GlobalEventManager.get().registerEventSubscriber(CachedCollectionInfo.get());
        GlobalEventManager.getAsync().registerEventSubscriber(CachedCollectionInfo.get());
        GlobalEventManager.get().registerEventSubscriber(CachedHostInfo.get());
        GlobalEventManager.getAsync().registerEventSubscriber(CachedHostInfo.get());
        GlobalEventManager.get().registerEventSubscriber(CollectionIngestScheduler.getInstance());
        GlobalEventManager.getAsync().registerEventSubscriber(CollectionIngestScheduler.getInstance());


    }

    protected void checkConnectionToMalwareService() {
        // The air-gap flag comes from GlobalState, so this check depends on updateGlobalState
        // having run.
        if(GlobalState.isAirGapped()) {
            LOGGER.info("Not testing connection to the Malware Service due to disabled internet connectivity.");
            return;
        }
        Splash.getInstance().print(" Testing connection to the Malware Service....");
        Pair<ConnectionStatus, CTErrorCode> status = SessionMalwareScanManager.get().getStatus(false);
        // Only SERVICE_OK sets the flag to true; any other status leaves it as it was and never
        // sets it to false.
        if (status.getKey() == ConnectionStatus.SERVICE_OK) {
            GlobalState.setMalwareServiceConnected(true);
        }
    }
    
    void checkForLatestRelease() {
        Optional<VersionInformationResponse> apiResponse = getLatestReleaseInfo();
        // An empty version string from the server is treated the same as no response, and nothing
        // changes.
        if (apiResponse.isPresent() && apiResponse.get().getVersionNumber().isEmpty() == false) {
            // Stored before the dialog task runs, so the dialog shows the version the server
            // returned.
            this.newVersionNumber = apiResponse.get().getVersionNumber();
            VersionString newVersion = new VersionString(newVersionNumber);
            // Falls back to 3.2.0 when no last-released version has been stored yet.
            VersionString lastReleased = new VersionString(PREFERENCES.get(LAST_VERSION_RELEASED, "3.2.0"));
            VersionString currentAppVersion = VersionInfo.getAppVersion();

            // Trace with server version N and stored version L: N greater than L turns the flag
            // on; if the running version is N or later, the flag is turned off again. While the
            // flag is on, L becomes N and the dialog is shown, and because N is no longer greater
            // than L, later starts show it again only while the persisted flag is still on, until
            // the user opts out or upgrades.
            if (newVersion.compareTo(lastReleased) > 0) {
                PREFERENCES.putBoolean(SHOW_NEW_VERSION_DIALOG, true);
            }
            if (currentAppVersion.compareTo(newVersion) >= 0) {
                PREFERENCES.putBoolean(SHOW_NEW_VERSION_DIALOG, false);
            }
            if (PREFERENCES.getBoolean(SHOW_NEW_VERSION_DIALOG, false)) {
                PREFERENCES.put(LAST_VERSION_RELEASED, newVersionNumber);
                FXUtils.executeOnFxThread(() -> {
                    showLatestReleaseInfoTask.run();
                });
                try {
                    // Waits until the user closes the dialog; failures are only logged and startup
                    // continues.
                    showLatestReleaseInfoTask.get();
                } catch (InterruptedException | ExecutionException e) {
                    LOGGER.log(Level.INFO, "Error occured when displaying new version dialogue: {0}", e.toString());
                }
            } else {
                // The last-released version is recorded even when no dialog is shown, so a later,
                // newer release can still switch the flag on.
                PREFERENCES.put(LAST_VERSION_RELEASED, newVersionNumber);
            }

        }
    }
    
    @Override
    public boolean updateGlobalState() throws ServiceLaunchException {
        Splash.getInstance().print(" Initializing global state with REST api key....");
        String serverHostname = LocalRuntimeConfigMgr.getRuntimeConfig().getServerHostName();
        // The password is looked up for the configured server host name and paired with the
        // configured user id to request the REST API key.
        String password = LocalRuntimeConfigMgr.getRuntimeConfig().getPassword(serverHostname);
        try {

            ResultWrapper<String> restApiKeyResultWrapper = ConfigManager.getInstance().getRestAPIKey(
                    new Credential(LocalRuntimeConfigMgr.getRuntimeConfig().getUserId(), password)
            );

            GlobalState.updateRestAPIKey(restApiKeyResultWrapper.getData());
            // After the key is stored, an instance UUID is generated and the air-gap flag is
            // copied into GlobalState for later steps.
            GlobalState.generateCtInstanceUUID();
            ResultWrapper<Boolean> airGappedResultWrapper = ConfigManager.getInstance().isAirGapped();
            GlobalState.setAirGapped(airGappedResultWrapper.getData());

        } catch (AppException ex) {
            // Any AppException from either ConfigManager call aborts startup as a
            // ServiceLaunchException; otherwise the method returns true.
            throw new ServiceLaunchException(ex.getMessage());
        }
        return true;
    }
    
    @Override
    public boolean initialize() throws ServiceLaunchException {
        try {
            LOGGER.info("Initialize REST API Client");
            // The REST client is set up first; key-store and TLS setup errors are wrapped as
            // ServiceLaunchException before the malware scan manager is initialized.
            RestClient.initialize();
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException ex) {
            throw new ServiceLaunchException("Unable to initialize REST Client", ex);
        }
        SessionMalwareScanManager.initialize();
        return true;
    }
    
    @Override
    public void postInitialize() throws ServiceLaunchException {
        try {
            // Any Throwable, including Errors, while loading cached incidents aborts startup as a
            // ServiceLaunchException.
            CachedIncidents.get().load();
        } catch (Throwable ex) {
            throw new ServiceLaunchException("Error loading cached incidents and cached sessions", ex);
        }        
    }
    
    @Override
    public boolean startDiagnostics() throws ServiceLaunchException {
        // runs before the global state is set, so the offline setting is read from the runtime config
        if (VersionInfo.getBuildType() == VersionInfo.BuildType.RELEASE && !LocalRuntimeConfigMgr.getRuntimeConfig().isAirGapped()) {
            // The SSL test runs only in release builds that are not configured as air-gapped; this
            // method returns true either way.
            SSLTest.runTest();
        }
        return true;
    }
    
    protected void startPendingBatchJobs() {
        // Starts the batch manager's pending jobs through its singleton.
        CollectionClientBatchManager.getInstance().startPendingJobs();
    }
    
    protected void initializeRansomwareConfigListProvider(){
        // Initializes the shared ransomware configuration list provider, which the refresh service
        // registered above relies on.
        RansomwareConfigListsProvider.initialize();
    }

}
