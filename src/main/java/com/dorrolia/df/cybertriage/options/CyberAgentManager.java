/*
 * Runs the bundled collection tool as a child process for one collection. initAgent checks that
 * the tool exists and records whether the ingest port is already open; LocalAgentTask, an inner
 * task that reads that state, picks the host and port the tool should send to, opening a private
 * ingest service if needed. It then starts the process, drains its output on a second thread and
 * maps the exit code to the task's result. Cancellation kills the process tree and shuts the
 * private ingest service, with a lock on the task keeping start, cancel and cleanup in a
 * consistent order.
 */
package com.dorrolia.df.cybertriage.options;

import com.dorrolia.df.cybertriage.core.CancellableTask;
import com.dorrolia.df.cybertriage.core.config.ConfigManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeConfig;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.server.JSONIngestService;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.concurrent.Task;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The collection tool bundled with the application (exeAgent_nolibs/CyberTriageCLI.exe). Disk
 * images, KAPE output, logical folders and the local disk are read by running it on this machine;
 * it sends its data over the collection tool protocol to an ingest port, the same way a remote
 * collection does. initAgent must be called before the tool is used.
 */
public class CyberAgentManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CyberAgentManager.class);

    /**
     * Set only by initAgent, after the file check passes.
     */
    private String pathToExe;
    /**
     * True when the caller has already opened the ingest port for this collection.
     */
    private boolean ingestPortOpen;

    public CyberAgentManager() {
    }

    /**
     * Locates the bundled tool.
     *
     * @param localDisk true for a collection of this machine's own disk; its creator has then
     * opened the configured ingest port on the loopback address, and the tool sends its data there
     * @throws FileNotFoundException when the tool is not installed
     */
    public void initAgent(boolean localDisk) throws FileNotFoundException {
        // isFile is false both for a missing path and for a directory, so either one fails here.
        String path = LocalRuntimeConfigMgr.getRuntimeConfig().getCyberTriageCollectionToolPath();
        if (!new File(path).isFile()) {
            throw new FileNotFoundException("Collection tool not found at " + path);
        }
        this.pathToExe = path;
        // Read by each LocalAgentTask when it runs, so initAgent must finish before a task starts.
        this.ingestPortOpen = localDisk;
    }

    /**
     * Path of the tool found by initAgent; null before it.
     */
    public String getPathToExe() {
        return pathToExe;
    }

    /**
     * Runs the tool over one image, folder or disk for a collection and waits for it. The tool's
     * output goes to the command log. In client mode the tool sends to the server's ingest port;
     * otherwise to a port on the loopback address, which this task opens unless initAgent was told
     * it is open already. A nonzero exit code fails the task.
     */
    public class LocalAgentTask extends Task<Void> implements CancellableTask {

        private final Long collectionId;
        private final String hostName;
        private final long timestamp;
        private final String filePath;
        private final String scanOpts;
        private final String contentCollectFilePath;
        private final boolean isLocalDiskAnalysis;
        private final boolean skipFileContentCollection;
        private final boolean isKapeCollection;
        private final boolean isLogicalDirectory;
        /**
         * Either this flag or isLocalDiskAnalysis adds --local_disk to the command.
         */
        private final boolean isLocalDiskImage;

        /**
         * Shared between call and cancel, which run on different threads; both touch it only while
         * holding the task's lock.
         */
        private Process process;
        /**
         * Non-null only when call opened a private port; guarded by the same lock as the process.
         */
        private JSONIngestService ingestService;

        /**
         * @param scanOpts comma separated scan option ids
         * @param contentCollectFilePath file whose content is to be collected, possibly quoted;
         * blank for a full collection
         */
        public LocalAgentTask(Long collectionId, String hostName, long timestamp, String filePath, String scanOpts,
                String contentCollectFilePath, boolean isLocalDiskAnalysis, boolean skipFileContentCollection,
                boolean isKapeCollection, boolean isLogicalDirectory, boolean isLocalDiskImage) {
            this.collectionId = collectionId;
            this.hostName = hostName;
            this.timestamp = timestamp;
            this.filePath = filePath;
            this.scanOpts = scanOpts;
            this.contentCollectFilePath = contentCollectFilePath;
            this.isLocalDiskAnalysis = isLocalDiskAnalysis;
            this.skipFileContentCollection = skipFileContentCollection;
            this.isKapeCollection = isKapeCollection;
            this.isLogicalDirectory = isLogicalDirectory;
            this.isLocalDiskImage = isLocalDiskImage;
        }

        @Override
        protected Void call() throws Exception {
            // Fails with a clear message if the task runs before initAgent.
            Objects.requireNonNull(pathToExe, "initAgent must be called before running the collection tool");
            updateTitle("Processing " + hostName + " | " + TimestampUtil.formatForDisplay(timestamp));
            updateMessage("Starting the collection tool");

            RuntimeConfig config = LocalRuntimeConfigMgr.getRuntimeConfig();
            // The configured port is used in the client and pre-opened cases; the private-port
            // case ignores it.
            int ingestPort = ConfigManager.getInstance().getCollectionToolCommunicationPortNumber().getData();
            String serverHostName;
            int serverPort;
            Thread acceptThread = null;
            // Client mode sends to the server host and the configured port; a pre-opened local
            // port uses the loopback address and that same port; otherwise a private service
            // supplies its own port.
            if (config.getMode() == RuntimeMode.CLIENT) {
                serverHostName = config.getServerHostName();
                serverPort = ingestPort;
            } else if (ingestPortOpen) {
                serverHostName = InetAddress.getLoopbackAddress().getHostAddress();
                serverPort = ingestPort;
            } else {
                // A free port on the loopback address, for this collection only.
                synchronized (this) {
                    // Created under the lock so a concurrent cancel sees either no service or the
                    // whole one and can shut it down.
                    ingestService = new JSONIngestService(0, 1, JSONIngestService.Mode.OnDemand, collectionId, null, true);
                }
                serverHostName = InetAddress.getLoopbackAddress().getHostAddress();
                serverPort = ingestService.getServerPortNumber();
                // A final local pins this instance for the accepting thread.
                final JSONIngestService service = ingestService;
                // The service accepts the tool's connection on its own daemon thread while this
                // thread waits for the process.
                acceptThread = new Thread(service::call, "collection-tool-ingest-" + collectionId);
                acceptThread.setDaemon(true);
                acceptThread.start();
            }

            List<String> command = buildCommand(serverHostName, serverPort);
            LOGGER.info("Running collection tool for collection {}: {}", collectionId, String.join(" ", command));
            try {
                ProcessBuilder builder = new ProcessBuilder(command);
                // Merging stderr into stdout lets one reader drain both, so the tool cannot stall
                // on a full error pipe.
                builder.redirectErrorStream(true);
                Process started;
                // Checking for cancellation and starting under the lock means a cancel that came
                // first prevents the start, and one that comes later finds the process and kills
                // it.
                synchronized (this) {
                    if (isCancelled()) {
                        return null;
                    }
                    process = builder.start();
                    started = process;
                }
                updateMessage("Collection tool running");

                // Drains the merged output while the process runs; the stream must be read or the
                // tool can block.
                Thread readerThread = new Thread(new AgentOutputStreamReader(started.getInputStream()), "collection-tool-output-" + collectionId);
                readerThread.setDaemon(true);
                readerThread.start();

                // Also returns when cancel kills the process.
                int exitCode = started.waitFor();
                // Joining makes sure all output has been read before the task reports a result.
                readerThread.join();
                // A cancelled run ends quietly, whatever exit code the killed process left.
                if (isCancelled()) {
                    return null;
                }
                // Exit code 1, for example, fails the task with this IOException, while 0 lets it
                // succeed.
                if (exitCode != 0) {
                    throw new IOException("Collection tool exited with code " + exitCode + ". See the command log for details.");
                }
                updateMessage("Collection tool finished");
                return null;
            } finally {
                // An ingest already under way goes on in its request handler; only the port is
                // closed.
                synchronized (this) {
                    // Shuts the private port on every path: success, failure, cancellation or an
                    // exception while starting the process.
                    if (ingestService != null) {
                        ingestService.shutdown();
                    }
                }
            }
        }

        /**
         * Kills the tool and closes the port opened for it.
         */
        @Override
        public void cancelTask() {
            // The CancellableTask entry point; it goes through cancel so the process is killed as
            // well.
            cancel(true);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // super.cancel first marks the task cancelled and interrupts call's waiting; the kill
            // and shutdown then run under the lock shared with call.
            boolean result = super.cancel(mayInterruptIfRunning);
            synchronized (this) {
                if (process != null && process.isAlive()) {
                    LOGGER.info("Stopping the collection tool of collection {}", collectionId);
                    // Descendants are killed before the tool itself, so processes it started are
                    // not left running.
                    process.descendants().forEach(ProcessHandle::destroyForcibly);
                    process.destroyForcibly();
                }
                if (ingestService != null) {
                    ingestService.shutdown();
                }
            }
            return result;
        }

        private List<String> buildCommand(String serverHostName, int serverPort) {
            List<String> command = new ArrayList<>();
            command.add(pathToExe);
            command.add("--dtypes");
            command.add(scanOpts);
            command.add("--server");
            command.add(serverHostName);
            command.add("--port");
            command.add(String.valueOf(serverPort));
            command.add("--sessionid");
            command.add(String.valueOf(collectionId));
            // The evaluation's local host collection names no disk: the tool then reads the host it runs on.
            if (StringUtils.isNotBlank(filePath)) {
                // A logical folder is passed with --logical_dir; any other path is passed as a
                // disk image.
                command.add(isLogicalDirectory ? "--logical_dir" : "--image");
                command.add(filePath);
            }
            if (isKapeCollection) {
                command.add("--kape");
            }
            if (isLocalDiskAnalysis || isLocalDiskImage) {
                command.add("--local_disk");
            }
            if (StringUtils.isNotBlank(contentCollectFilePath)) {
                // Arguments are passed one by one, so the quotes of the path are not needed.
                command.add("--collect_file");
                // A value such as  "C:\a b.txt"  with spaces around it is trimmed and then loses
                // its quotes, becoming C:\a b.txt.
                command.add(StringUtils.strip(contentCollectFilePath.trim(), "\""));
            }
            if (skipFileContentCollection) {
                command.add("--skip_file_contents");
            }
            return command;
        }
    }
}
