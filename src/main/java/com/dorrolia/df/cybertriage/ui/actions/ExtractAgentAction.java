/*
 * Copies the collection tool's executable files out of the local agent installation into a new
 * version-named folder under a chosen base directory, then adds config files for it. The action's
 * handler checks the destination and starts an ExtractAgentTask on its own thread while a progress
 * dialog tracks it. The task finds the files, copies them, writes config.conf and, when S3
 * settings are given, an S3 config file. It then starts a background service that waits for the
 * user's answer to a completion dialog on the FX thread and can open the folder in explorer.exe.
 */
package com.dorrolia.df.cybertriage.ui.actions;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.options.CyberAgentManager;
import com.dorrolia.df.cybertriage.s3.CTS3ClientConfig;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.dorrolia.df.cybertriage.utils.ExportProperties;
import com.dorrolia.fx.utils.FXUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiPredicate;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.controlsfx.control.Notifications;
import org.controlsfx.control.action.Action;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Toolbar or menu action that extracts the collection tool; the owner window parents every dialog
 * and notification it raises.
 */
public class ExtractAgentAction extends Action {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExtractAgentAction.class.getName());

    /**
     * The handler does nothing at all when baseDir is missing or is not a directory, so the user
     * gets no message in that case.
     */
    public ExtractAgentAction(Window owner, File baseDir, Optional<CTS3ClientConfig> s3ClientConfig) {
        super("Extract Agent");

        setEventHandler(eh -> {
            if (baseDir.exists() && baseDir.isDirectory()) {
                // The app version goes into the folder name, so each version extracts to its own
                // folder and a second extraction of the same version is caught just below.
                Path outputAgentDir = baseDir.toPath().resolve("CyberTriageCollectionTool_" + VersionInfo.getAppVersion().toString());
                // Extraction never merges into or overwrites an existing folder; the user must
                // delete it and run the action again.
                if (Files.exists(outputAgentDir)) {
                    Alert alert = new Alert(Alert.AlertType.ERROR, "Collection tool folder already exists at " + outputAgentDir + ".  Delete it first.");
                    alert.initOwner(owner);
                    alert.showAndWait();
                    return;
                }
                // The task runs on a plain thread and not on the FX thread, so its progress and
                // message updates drive the progress dialog while the UI stays responsive.
                Task<Void> extractAgentTask = new ExtractAgentTask(outputAgentDir, s3ClientConfig, owner);
                new Thread(extractAgentTask).start();
                DialogUtils.showProgressDialog("Extracting collection tool", extractAgentTask, () -> owner);
            }
        });
    }

    /**
     * Background task that does the copying; sourceDir and count are set at the start of call()
     * and are read by copyFile, so copyFile must only run after them.
     */
    private static class ExtractAgentTask extends Task<Void> {

        /**
         * Matches any path whose text contains either agent folder name, so it accepts those
         * folders themselves and everything below them at any depth.
         */
        private static final BiPredicate<Path, BasicFileAttributes> AGENT_PATH_FILTER = (f, a) -> {
            return f.toString().contains("exeAgent_nolibs") || f.toString().contains("exeAgent_xpnolibs");
        };

        private final Path targetDir;
        private Path sourceDir;
        /**
         * Total number of matched paths, directories included, used as the upper bound for
         * progress.
         */
        private long count;
        /**
         * Index reported to updateProgress; it only advances when a regular file is copied.
         */
        private int i = 0;
        private final Window owner;

        private final Optional<CTS3ClientConfig> s3Config;

        public ExtractAgentTask(Path outputAgentDir, Optional<CTS3ClientConfig> s3ClientConfig, Window owner) {
            targetDir = outputAgentDir;
            this.owner = owner;
            this.s3Config = s3ClientConfig;
        }

        @Override
        protected Void call() throws Exception {
            CyberAgentManager cyberAgentManager = new CyberAgentManager();
            cyberAgentManager.initAgent(false);

            // The executable lives two levels below the install root, so its grandparent is the
            // root that holds the agent folders.
            sourceDir = Paths.get(cyberAgentManager.getPathToExe()).getParent().getParent();
            // The tree is walked once only to count matches, which gives the progress bar its
            // total before any copying begins.
            count = Files.find(sourceDir, Integer.MAX_VALUE, AGENT_PATH_FILTER).count();

            // Second walk over the same tree does the copying; copyFile catches its own
            // IOExceptions, so one bad file does not stop the others.
            Files.find(sourceDir, Integer.MAX_VALUE, AGENT_PATH_FILTER)
                    .forEach(this::copyFile);

            // Exported settings are written into the new folder as config.conf, after the copy has
            // created that folder.
            ExportProperties.exportProperties(targetDir.resolve("config.conf").toString());

            if (s3Config.isPresent()) {
                createS3ConfigFile();
            }

            // The completion dialog is handled by a separate service, so this task can return and
            // finish without waiting for the user to dismiss the dialog.
            Service showFileExplorerService = new Service<Void>() {
                @Override
                protected Task<Void> createTask() {
                    return new Task<Void>() {
                        @Override
                        protected Void call() throws Exception {
                            Task<Boolean> displayTask = displayExtractionMessage();
                            // The dialog task must run on the FX thread because it builds and
                            // shows an Alert; get() then blocks this background thread until the
                            // user closes the dialog.
                            FXUtils.executeOnFxThread(() -> displayTask.run());
                            if (displayTask.get()) {
                                try {
                                    // The /select switch opens explorer.exe with the new folder
                                    // highlighted; a launch failure is only logged.
                                    Runtime.getRuntime().exec("explorer.exe /select," + targetDir.toFile());
                                } catch (IOException ex) {
                                    LOGGER.error("Failed to open file explorer after extracting collection tool. ", ex);
                                }
                                return null;
                            } else {
                                return null;
                            }
                        }
                    };
                }
            };
            showFileExplorerService.start();

            return null;
        }

        @Override
        protected void failed() {
            super.failed();
            LOGGER.error("Failed to extract collection tool files.", getException());
            Alert alert = new Alert(Alert.AlertType.ERROR, "Failed to extract collection tool.");
            alert.initOwner(owner);
            alert.showAndWait();
        }

        @Override
        protected void succeeded() {
            super.succeeded();
        }

        /**
         * Copies one matched path into targetDir; directories are skipped, because copying a file
         * creates the folders it needs.
         */
        private void copyFile(Path file) {
            try {

                if (!Files.isDirectory(file)) {
                    updateMessage("Extacting " + file.getFileName().toString());

                    Path dst;
                    // Files sitting directly in an agent folder are flattened into the target
                    // root: sourceDir/exeAgent_nolibs/a.exe becomes targetDir/a.exe. Path.endsWith
                    // compares whole name parts, so sourceDir/exeAgent_nolibs/sub/b.dll falls to
                    // the last branch and becomes targetDir/exeAgent_nolibs/sub/b.dll.
                    if (file.getParent().endsWith("exeAgent_nolibs")) {
                        dst = targetDir.resolve(sourceDir.resolve("exeAgent_nolibs").relativize(file));
                    } else if (file.getParent().endsWith("exeAgent_xpnolibs")) {
                        dst = targetDir.resolve(sourceDir.resolve("exeAgent_xpnolibs").relativize(file));
                    } else {
                        dst = targetDir.resolve(sourceDir.relativize(file));
                    }

                    // Commons IO copyFile creates any missing parent folders of the destination.
                    FileUtils.copyFile(file.toFile(), dst.toFile());
                    // Progress uses the value before the increment, so the first copied file
                    // reports 0 of count.
                    updateProgress(i++, count);
                }

            } catch (IOException ex) {
                // A failed copy is logged and shown as a notification. Notifications must be
                // created on the FX thread, hence runLater. The task itself still succeeds.
                LOGGER.error("Failed to extract " + file + " to " + targetDir.toString(), ex);
                Platform.runLater(() -> Notifications.create().owner(owner).text("Failed to extract" + file + " to " + targetDir.toString()).title("Error").showError());
            }
        }

        /**
         * Writes an INI-style S3 upload config next to the tool; it is only called when s3Config
         * is present, so the get() calls below cannot find it empty.
         */
        private void createS3ConfigFile() {
            updateMessage("Creating S3 Config file for the collection tool");
            File outputFile = new File(targetDir.resolve("S3Config.cfg").toString());
            List<String> lines = new ArrayList<>();

            lines.add("# Config file to specify S3 upload configuration");
            lines.add("[S3Config]");

            // The EndpointOverride is written without the URL scheme (ex. https://).
            String endPointUrl = s3Config.get().getEndPointURL();
            if(endPointUrl.toLowerCase().startsWith("https://") ||
                endPointUrl.toLowerCase().startsWith("http://")) {
               endPointUrl = endPointUrl.substring(endPointUrl.indexOf("://") + "://".length());
            }
            lines.add(String.format("EndpointOverride=%s", endPointUrl));

            lines.add(String.format("Region=%s", s3Config.get().getRegion()));
            lines.add(String.format("Bucket=%s", s3Config.get().getBucket()));
            lines.add(String.format("AccessKeyID=%s", s3Config.get().getAccessKeyID()));
            lines.add(String.format("AccessKey=%s", s3Config.get().getAccessKey()));
            lines.add(String.format("SessionToken=%s", s3Config.get().getSessionToken()));
            lines.add(String.format("AdditionalUser=%s", s3Config.get().getAdditionalUserId()));
            lines.add(";Logging level can range from 0 (OFF) to 6 (TRACE)");
            lines.add(String.format("LoggingLevel=%d", s3Config.get().getLogLevel()));
            // Because every entry is followed by the line separator, this entry adds an extra
            // blank line before the proxy section.
            lines.add("\n");
            lines.add("# If the target computer uses a proxy, uncomment and fill in this section ");
            lines.add("# with the proxy settings, in order to access S3 store via the proxy. ");
            lines.add("[ProxyConfig]");
            // Proxy keys are written commented out with ';' so the user can fill them in by hand;
            // the extra format argument has no placeholder and is ignored.
            lines.add(String.format(";ProxyScheme=HTTP", ""));
            lines.add(String.format(";ProxyHost=<proxy host>"));
            lines.add(String.format(";ProxyPort=<port number>"));
            lines.add(String.format(";UserName=<username, if the proxy requires authentication>"));
            lines.add(String.format(";Password=<password, if the proxy requires authentication>"));
            lines.add(String.format(";VerifySSL=<True/False>"));

            // A write failure is logged, shown as the task message and sent as a notification, but
            // it does not make the extraction task fail.
            try (final OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(outputFile))) {
                IOUtils.writeLines(lines, System.lineSeparator(), osw);
            } catch (IOException ex) {
                LOGGER.error("Error writing S3 config file.", ex);
                updateMessage("Failed to create S3 config file " + outputFile);
                Platform.runLater(() -> Notifications.create().owner(owner).text("Failed to create S3 config file " + outputFile).title("Error").showError());
            }
        }

        /**
         * Returns an unstarted task that shows the completion dialog and yields true only when the
         * Open button was pressed; closing the dialog any other way yields false.
         */
        private Task<Boolean> displayExtractionMessage() {
            return new Task<Boolean>() {
                @Override
                protected Boolean call() throws Exception {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    ButtonType openButton = new ButtonType("Open", ButtonBar.ButtonData.NEXT_FORWARD);
                    alert.getDialogPane().getButtonTypes().setAll(openButton);
                    Font font = Font.font(12);

                    TextFlow textFlow = new TextFlow();
                    Text text1 = new Text("Collection tool extracted to " + targetDir);
                    text1.setFont(font);
                    textFlow.getChildren().addAll(text1);

                    alert.getDialogPane().setContent(textFlow);

                    alert.setTitle("Cyber Triage");
                    DialogUtils.configureAlert((Dialog) alert, null);
                    Optional<ButtonType> result = alert.showAndWait();
                    if (result.isPresent() && result.get() == openButton) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };
        }
    }
}
