/*
 * Drives application startup in phases. It hides the main window, starts the JavaFX toolkit with
 * an invisible always-on-top stage that later windows use as owner, and sets up runtime
 * configuration and working directories. It then hands off to a StartupService chosen by runtime
 * mode for logging, license checks, initialization, diagnostics and launch. Splash messages and
 * progress increments mark each phase. Port, connection and database failures show an expandable
 * alert, then a modal options window whose closing exits the application; other failures show an
 * error notice and exit.
 */
package com.dorrolia.df.cybertriage;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.error.NotEnoughDiskSpaceError;
import com.dorrolia.df.cybertriage.exception.CheckClientConnectionException;
import com.dorrolia.df.cybertriage.exception.VersionMismatchException;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.license.LicenseValidationTask;
import com.dorrolia.df.cybertriage.malware.MalwareScanLicenseManager;
import com.dorrolia.df.cybertriage.options.GlobalSettingsPanel;
import com.dorrolia.df.cybertriage.options.SettingConfirmPanel;
import com.dorrolia.df.cybertriage.server.IngestPortUnavailableException;
import com.dorrolia.df.cybertriage.services.DatabaseInitializationException;
import com.dorrolia.df.cybertriage.services.ServiceLaunchException;
import com.dorrolia.df.cybertriage.services.SharedStartupItems;
import com.dorrolia.df.cybertriage.services.StartupService;
import com.dorrolia.df.cybertriage.services.StartupServicesFactory;
import com.dorrolia.df.cybertriage.ui.views.OptionsView;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.dorrolia.df.cybertriage.utils.ExecutorFactory;
import com.dorrolia.df.cybertriage.utils.SystemProperties;
import com.dorrolia.fx.utils.FXUtils;
import com.sun.javafx.application.PlatformImpl;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.embed.swing.JFXPanel;
import javafx.embed.swing.SwingNode;
import javafx.scene.Scene;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Pair;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.netbeans.core.startup.Splash;
import org.openide.DialogDisplayer;
import org.openide.LifecycleManager;
import org.openide.NotifyDescriptor;
import org.openide.modules.InstalledFileLocator;
import org.openide.windows.WindowManager;
import org.slf4j.LoggerFactory;

public class OnStart implements Runnable {

    /**
     * Built as a Task so the stage can be created on the FX thread while the startup thread waits
     * for it with get(). The stage is zero-sized and fully transparent but shown, and it carries
     * the icons, title and root stylesheet, so it can act as an owner window before the main UI
     * exists.
     */
    Task<Stage> initPhanthomStage = new Task<Stage>() {
        @Override
        protected Stage call() throws Exception {
            Stage stage = new Stage();
            stage.getIcons().addAll(Branding.getLogos());
            stage.setTitle("Cyber Triage");
            Scene scene = new Scene(new Region(), 0, 0);
            stage.setScene(scene);
            stage.getScene().getStylesheets().add(OnStart.class.getResource("/com/dorrolia/df/cybertriage/root.css").toExternalForm());
            stage.centerOnScreen();
            stage.setOpacity(0.0);
            stage.show();
            stage.toFront();
            stage.setAlwaysOnTop(true);
            return stage;
        }
    };

    /**
     * Assigned in run() from initPhanthomStage. It stays null if startup fails before then, which
     * is why every failure path null-checks it before closing.
     */
    private Stage phanthomStage;

    /**
     * Creates the directory together with any missing parent directories; a path that already
     * exists is left as it is.
     */
    private void initializeDirectory(String dir) {
        if (Files.notExists(Paths.get(dir))) {
            new File(dir).mkdirs();
        }
    }

    /**
     * Writes through java.util.logging under this class's name. Used for the steps that run before
     * service.loadLoggerContext() makes the slf4j logger available.
     */
    private final void logToMessages(String message) {
        Logger.getLogger(this.getClass().getCanonicalName()).log(Level.INFO, message);
    }

    @Override
    public void run() {
        try {
            VersionString currentAppBuildVersion = VersionInfo.getAppVersion();
            logToMessages("Starting Cyber Triage v" + currentAppBuildVersion);
            
            // Runs once the window system is ready, so only the splash screen and later FX windows
            // are visible during startup.
            WindowManager.getDefault().invokeWhenUIReady(() -> WindowManager.getDefault().getMainWindow().setVisible(false));
            logToMessages("Updating memory settings");
            Splash.getInstance();
            Splash.getInstance().print("  Updating JVM Memory settings.");
            SharedStartupItems.reconcileMemorySettings();
            logToMessages("Memory settings update - completed");
            logToMessages("Java fx runtime initialization");
            Splash.getInstance().print("  Initializing Runtime - Fx.");
            new JFXPanel();  // Initializes the JavaFx Platform
            // The task runs on the FX thread, and get() below blocks this thread until the stage
            // exists. A failure inside the task surfaces as ExecutionException and goes to the
            // first catch.
            FXUtils.executeOnFxThread(() -> initPhanthomStage.run());
            phanthomStage = initPhanthomStage.get();
            logToMessages("Java fx runtime initialization complete");

            // Every Swing default whose value is a FontUIResource is replaced by one plain
            // 11-point font.
            setUIFont(new javax.swing.plaf.FontUIResource(new java.awt.Font("Tahoma", 0, 11)));
            logToMessages("Looking up app installation directory ");
            String ctAppInstallationDirectory = InstalledFileLocator.getDefault().locate("modules",
                    "com.dorrolia.df.cybertriage", false).getParent();

            logToMessages("Cyber Triage installation directory : " + ctAppInstallationDirectory);
            logToMessages("initializing runtime");
            Splash.getInstance().print("  Initializing Runtime - Configuration updates.");
            logToMessages("%appdata% Location: " + org.openide.modules.Places.getUserDirectory().getAbsolutePath());
            // Runs before the getRuntimeConfig() calls that follow, which supply the working
            // directories and the runtime mode.
            LocalRuntimeConfigMgr.initialize(org.openide.modules.Places.getUserDirectory().getAbsolutePath(),
                    SystemProperties.getAppDataLocalDirectory(),
                    ctAppInstallationDirectory);

            // Makes sure the session, work-in-progress, upload, YARA rules and incident database
            // folders exist before any service starts.
            initializeDirectory(LocalRuntimeConfigMgr.getRuntimeConfig().getSessionFilesDirectoryPath());
           
            initializeDirectory(LocalRuntimeConfigMgr.getRuntimeConfig().getWIPDirectoryPath());
            initializeDirectory(LocalRuntimeConfigMgr.getRuntimeConfig().getUploadFilePath());
            initializeDirectory(LocalRuntimeConfigMgr.getRuntimeConfig().getYaraRulesFolderPath());
            initializeDirectory(LocalRuntimeConfigMgr.getRuntimeConfig().getIncidentDBFolderPath());

            // Selects the StartupService implementation for the configured runtime mode; every
            // later startup phase goes through this object.
            StartupService service = StartupServicesFactory.get(LocalRuntimeConfigMgr.getRuntimeConfig().getMode());
            logToMessages("Handing off to ct-logger.");
            Splash.getInstance().print("  Initializing Runtime - running diagnostics.");
            service.setOwner(phanthomStage);
            service.loadLoggerContext();
            // From this point on, logging goes through slf4j using the context that was just
            // loaded.
            org.slf4j.Logger LOGGER = LoggerFactory.getLogger(OnStart.class);
            LOGGER.info("Starting Cyber Triage v{}", currentAppBuildVersion);
            // Raised as an Error, which is not among the types in the first catch, so it reaches
            // the Throwable handler that shows the message and exits.
            if (isIPV6OnlySystem()) {
                throw new Error("CyberTriage cannot run on an IPv6 only system.\nPlease install the IPv4 stack and try again.");
            }

            Splash.getInstance().print("  Initializing Runtime - Validating license.");
            Splash.getInstance().increment(1);
            // License validation runs only in release builds.
            if (VersionInfo.getBuildType() == VersionInfo.BuildType.RELEASE) {
                Task<Pair<Boolean, String>> licenseValidationTask = new LicenseValidationTask(phanthomStage);
                // Both init and run execute on the FX thread, and get() below blocks until the
                // task finishes. The returned pair holds a success flag and a text value.
                FXUtils.executeOnFxThread(() -> {
                    ((LicenseValidationTask)licenseValidationTask).init();
                    licenseValidationTask.run();
                });               
                // A false key combined with any value other than "Exit" becomes a
                // ServiceLaunchException handled by the first catch. With "Exit", the application
                // is asked to exit and the phantom stage is closed.
                if (!licenseValidationTask.get().getKey()) {
                    if (!licenseValidationTask.get().getValue().equals("Exit")) {
                        throw new ServiceLaunchException(licenseValidationTask.get().getValue());
                    } else {
                        LifecycleManager.getDefault().exit();
                        if (phanthomStage != null) {
                            phanthomStage.close();
                        }

                    }
                }
            }

            LOGGER.info("Running startup initialization");
            // Splash progress is advanced in fixed steps across the phases: 1, 10, 15, 25, 35 and
            // finally 90 just before launch.
            Splash.getInstance().increment(10);
            service.initialize();
            LOGGER.info("Running startup diagnostics");
            Splash.getInstance().increment(15);
            service.startDiagnostics();
            LOGGER.info("Initializing global state with REST api key");
            Splash.getInstance().increment(25);
            service.updateGlobalState();
            // for non-LITE licenses fetch the malware api key up front, once the offline setting is known
            if (VersionInfo.getBuildType() == VersionInfo.BuildType.RELEASE
                    && LicenseManager.getInstance().getLicense().getLicenseType() != License.LicenseType.LITE) {
                MalwareScanLicenseManager.get().getApiKey();
            }
            LOGGER.info("Running post initialization");
            Splash.getInstance().increment(35);
            service.postInitialize();
            // The shared startup executor; OnStop later calls shutdownNow on the same executor.
            service.setExecutorService(ExecutorFactory.getStartupExecutorService());
            service.launch();
            Splash.getInstance().increment(90);
            Splash.getInstance().print("  Launching Cyber Triage....");
            // Opens the main UI with the phantom stage as owner; OnStop calls
            // OpenCyberTriageAction.close() during shutdown.
            OpenCyberTriageAction.open(phanthomStage);
        } catch (ServiceLaunchException | InterruptedException | ExecutionException | NotEnoughDiskSpaceError ex) {
            if (ex.getCause() instanceof IngestPortUnavailableException) {
                showExpandableAlert(ex, "Cyber Triage Ingest port bind Error", "Cyber Triage could not bind port. Please select a different port number.", "NetworkSettings");
            } else if (ex instanceof CheckClientConnectionException) {
                showExpandableAlert(ex, "Connection Error", "Unable to reach Cyber Triage Team Server. Please check your network and firewall settings.", "DeploymentMode");
            } else if (ex instanceof DatabaseInitializationException) {
                String message = "Please test the connection to database and restart Cyber Triage.";
                // The stack trace text includes the cause chain, so an encoding error anywhere in
                // the chain selects the UTF-8 message.
                if (ExceptionUtils.getStackTrace(ex).contains("encoding (UTF8)")) {
                    message = "Cyber Triage uses UTF-8 encoding. \nCurrent database encoding scheme is incompatible. Please rebuild your database using UTF-8 encoding and try again.";
                }
                showExpandableAlert(ex, "Error Initializing database", message, "DeploymentMode");
            } else {
                // The failure is logged to both slf4j and java.util.logging.
                LoggerFactory.getLogger(OnStart.class).error("Error launching startup items. Application will exit now", ex);
                Logger.getLogger(this.getClass().getCanonicalName())
                        .log(Level.SEVERE, "Error launching startup items. Application will exit now", ex);

                NotifyDescriptor notificationMessage = getNotificationMessage(ex);
                // When the cause is a VersionMismatchException, the notice shows the cause's
                // message instead of the wrapper's.
                if (ex.getCause() instanceof VersionMismatchException) {
                    notificationMessage = getNotificationMessage(ex.getCause());
                }
                // Both dialog results lead to exit, and the phantom stage is closed afterwards.
                if (DialogDisplayer.getDefault().notify(notificationMessage) == NotifyDescriptor.OK_OPTION) {
                    LifecycleManager.getDefault().exit();
                } else {
                    LifecycleManager.getDefault().exit();
                }
                if (phanthomStage != null) {
                    phanthomStage.close();
                }
            }
        } catch (Throwable ex) {
            LoggerFactory.getLogger(OnStart.class).error("Throwable error on launch - sever! -", ex);
            Logger.getLogger(this.getClass().getCanonicalName())
                    .log(Level.SEVERE, "Runtime error raised during bootstrap", ex);
            if (DialogDisplayer.getDefault().notify(getNotificationMessage(ex)) == NotifyDescriptor.OK_OPTION) {
                LifecycleManager.getDefault().exit();
            } else {
                LifecycleManager.getDefault().exit();
            }
            if (phanthomStage != null) {
                phanthomStage.close();
            }
        }
    }

    /**
     * Builds an error-type message from the exception's localized message, followed by support
     * contact text.
     */
    private NotifyDescriptor getNotificationMessage(Throwable ex) {
        NotifyDescriptor message = new NotifyDescriptor.Message("An error occurred during Cyber Triage launch. \n\n" + ex.getLocalizedMessage()
                + "\n\nPlease contact Cyber Triage support (support@vendor.example) for help diagnosing the problem.", NotifyDescriptor.ERROR_MESSAGE);
        return message;
    }

    /**
     * Walks all UIManager default keys but replaces only FontUIResource values. Plain Font values
     * are left unchanged.
     */
    private static void setUIFont(javax.swing.plaf.FontUIResource f) {
        java.util.Enumeration keys = UIManager.getDefaults().keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = UIManager.get(key);
            if (value instanceof javax.swing.plaf.FontUIResource) {
                UIManager.put(key, f);
            }
        }
    }

    /**
     * The system counts as IPv6-only when resolving the IPv6 loopback literal, or looking up its
     * network interface, throws. A lookup that returns null still counts as not IPv6-only, and a
     * literal address is parsed without a DNS query.
     */
    private static boolean isIPV6OnlySystem() {
        try {
            InetAddress ia = InetAddress.getByName("::1");
            NetworkInterface ni = NetworkInterface.getByInetAddress(ia);
            return false;
        } catch (Exception ex) {
            LoggerFactory.getLogger(OnStart.class).error("Exception while checking for IPv6 stack, indicates IPv6 only", ex);
            return true;
        }
    }

    /**
     * Runs on the FX thread. It first blocks on an alert whose expandable detail is the exception
     * message, then opens a modal options window on the tab named by initialTab, for example
     * DeploymentMode after a connection error.
     */
    private void showExpandableAlert(Throwable ex, String title, String content, String initialTab) {
        FXUtils.executeOnFxThread(() -> {
            DialogUtils.newExpandableAlert(
                    title,
                    null,
                    content,
                    null,
                    ex.getLocalizedMessage(),
                    false
            ).showAndWait();

            {
                Stage optionsStage = new Stage();
                OptionsView optionsView = new OptionsView();
                SwingNode swingNode = new SwingNode();
                SwingNode bottomSwingNode = new SwingNode();
                // The settings panel and its confirm panel are Swing components, embedded into the
                // FX OptionsView through two SwingNodes.
                GlobalSettingsPanel globalSettingsPanel = new GlobalSettingsPanel(null, optionsStage, initialTab, null, true);
                JScrollPane jScrollPane = new javax.swing.JScrollPane(globalSettingsPanel);

                swingNode.setContent(jScrollPane);
                bottomSwingNode.setContent(new SettingConfirmPanel(globalSettingsPanel));
                optionsView.getContainer().getChildren().add(swingNode);
                optionsView.getSettingsContainer().getChildren().add(bottomSwingNode);
                optionsStage.setScene(new Scene(optionsView));
                optionsStage.setTitle("Cyber Triage | Options");
                optionsStage.getIcons().addAll(Branding.getLogos());
                optionsStage.setResizable(true);
                optionsStage.toFront();
                // coalesces resize events into a single revalidate/repaint of the embedded Swing content
                final javax.swing.Timer refreshTimer = 
                    new javax.swing.Timer(200, e -> SwingUtilities.invokeLater(() -> 
                    {
                            swingNode.getContent().revalidate();
                            swingNode.getContent().repaint();
                            bottomSwingNode.getContent().revalidate();
                            bottomSwingNode.getContent().repaint();
                    }));
                // The timer does not repeat, so each restart within 200 ms pushes the refresh
                // back. A drag that fires many size changes therefore ends in a single refresh 200
                // ms after the last change.
                refreshTimer.setRepeats(false);
                optionsStage.heightProperty().addListener((ChangeListener) (ObservableValue observable, Object oldValue, Object newValue) -> refreshTimer.restart());
                optionsStage.widthProperty().addListener((ChangeListener) (ObservableValue observable, Object oldValue, Object newValue) -> refreshTimer.restart());
                // Forces one refresh when the window first appears, even if its size never
                // changes.
                optionsStage.setOnShown((WindowEvent t) -> 
                {
                    refreshTimer.restart();
                });
                // However the options window is closed, closing it shuts down the FX toolkit and
                // the application, so startup does not resume after a settings error.
                optionsStage.setOnHidden((WindowEvent event) -> {
                    PlatformImpl.tkExit();
                    Platform.exit();
                    LifecycleManager.getDefault().exit();
                    
                });
                optionsStage.initStyle(StageStyle.DECORATED);
                optionsStage.initModality(Modality.APPLICATION_MODAL);
                optionsStage.show();
                
            }
        });
    }

}
