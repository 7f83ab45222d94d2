/*
 * Drives an analysis of one memory image through a series of Volatility commands and streams every
 * finding as JSON through one CTJSONGenerator. A caller builds the driver, fixes the profile and
 * KDBG offset through one of the four setup methods, then calls run. run writes the header,
 * collection info and host info, then the process, network and startup-item steps in that order,
 * each only when its ScanOption is selected. Every step launches a command through
 * ManagedProcessExecutor, records the executor so cancel can stop it, and turns the parsed rows or
 * the failure into JSON objects. Cancellation works through a shared flag checked between steps,
 * and the cancel footer is written at most once.
 */
package com.dorrolia.df.cybertriage.memory;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.core.CancellableTask;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.error.ErrorSeverity;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.cyberDbManager.ControlMessageType;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.FileContentStatus;
import com.dorrolia.df.cybertriage.cyberDbManager.MetaType;
import com.dorrolia.df.cybertriage.process.ManagedProcessExecutor;
import com.dorrolia.df.cybertriage.process.volatility.AutorunsCommand;
import com.dorrolia.df.cybertriage.process.volatility.CmdLineCommand;
import com.dorrolia.df.cybertriage.process.volatility.ConnscanCommand;
import com.dorrolia.df.cybertriage.process.volatility.GetSIDsCommand;
import com.dorrolia.df.cybertriage.process.volatility.KDBGScanCommand;
import com.dorrolia.df.cybertriage.process.volatility.MalfindCommand;
import com.dorrolia.df.cybertriage.process.volatility.NetscanCommand;
import com.dorrolia.df.cybertriage.process.volatility.PSListCommand;
import com.dorrolia.df.cybertriage.process.volatility.ShimcachememCommand;
import com.dorrolia.df.cybertriage.process.volatility.SockscanCommand;
import com.dorrolia.df.cybertriage.process.volatility.SvcscanCommand;
import com.dorrolia.df.cybertriage.process.volatility.UserAssistCommand;
import com.dorrolia.df.cybertriage.process.volatility.VolatilityProfile;
import com.dorrolia.df.cybertriage.process.volatility.YarascanCommand;
import com.dorrolia.df.cybertriage.utils.FileUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;

import javafx.util.Pair;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one scan of one image. run closes the writer and shuts down the heartbeat
 * scheduler in its finally block, so a second run would have nothing to write to. cancelTask
 * routes to cancel with the driver's own session id, so that id always matches.
 */
public class ImageScannerDriver implements Runnable, CancellableTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImageScannerDriver.class);

    private final String hostName;
    private final long timestamp;
    private final String imagePath;
    private String profile;
    private String kdbgoffset;
    private int osMajorVersion;
    private int osMinorVersion;
    /**
     * Key that cancel compares against. It is built from the host name and the timestamp, so a
     * cancel request must carry both to stop this scan.
     */
    private final String sessionId;
    /**
     * Collection time in UTC, derived once from the millisecond timestamp and written into the
     * collectionInfo object.
     */
    private final ZonedDateTime time;
    private final OutputStream outputstream;
    private final CTJSONGenerator jSONGenerator;
    private final Writer writer;
    /**
     * Set by cancel, possibly from another thread, and polled by run and by every collect step
     * between commands. Nothing resets it.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);
    /**
     * Guard for handleCancellation. Both a collect step and run call that method after they see
     * the flag, and this guard lets only the first call write the cancel message and footer.
     */
    private final AtomicBoolean cancellationHandled = new AtomicBoolean(false);
    /**
     * Counter behind the "Step n of m" progress texts. Only the process, sockscan or netscan, and
     * autoruns steps increment it, so with PROCESSES and NETWORK selected the texts read Step 1 of
     * 2 and Step 2 of 2.
     */
    private final AtomicInteger workdoneCnt = new AtomicInteger(0);
    /**
     * Source of synthetic metadata addresses, shared by folder records and file records. Addresses
     * are taken with incrementAndGet, so the first one handed out is 51.
     */
    private final AtomicInteger metadataAttr = new AtomicInteger(50);
    /**
     * Paths already written as file or folder records, lower-cased and without a leading slash. A
     * later object with the same path is not written again, whether it came from a folder walk or
     * from a dump.
     */
    private final Set<String> pathSet = new HashSet<>();
    private Map<String, String> activeProfile = new HashMap<>();
    private Map<String, String> pidToPathMap = new HashMap<>();
    private final boolean dumpFiles = false;
    /**
     * Executor of the command that is running now, read by cancel. get may return null once the
     * executor has been collected, and cancel then does nothing further.
     */
    private WeakReference<ManagedProcessExecutor> currentlyExecutingProcess;
    /**
     * Single thread that runs only the heartbeat task started in run. shutdownNow in run's finally
     * block stops it on every exit path.
     */
    private final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
    /**
     * Immutable copy taken in the constructor. Its contents decide which steps run, and its size
     * is the m in the step texts.
     */
    private final List<ScanOption> scanOptions;
    private VolatilityProfile volatilityProfile;

    /**
     * Stores only the identity and the output plumbing; profile and offset stay null until a setup
     * method runs. With a null outputStream no writer or generator exists, and run then fails at
     * its null checks.
     */
    public ImageScannerDriver(final String hostName, final long timestamp, final String imagePath, final OutputStream outputStream, final List<ScanOption> scanOptions) throws KDBGScanException {
        this.hostName = hostName;
        this.timestamp = timestamp;
        this.imagePath = imagePath;
        // For host "h" and timestamp 1000 the id is "h|1000".
        this.sessionId = hostName + '|' + Long.toString(timestamp);
        this.time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.of("UTC"));
        // List.copyOf throws NullPointerException for a null list or a null element, so bad
        // options fail here rather than in the middle of a scan.
        this.scanOptions = List.copyOf(scanOptions);
        if (Objects.nonNull(outputStream)) {
            this.outputstream = outputStream;
            // A UTF-8 BufferedWriter wraps the caller's stream. run closes this writer, which also
            // closes the caller's stream.
            this.writer = new BufferedWriter(new OutputStreamWriter(this.outputstream, StandardCharsets.UTF_8));
            this.jSONGenerator = new CTJSONGenerator(writer);
        } else {
            this.outputstream = null;
            this.writer = null;
            this.jSONGenerator = null;
        }
    }

    /**
     * Runs a KDBG scan with no profile hint and takes both the inferred profile and the scanned
     * virtual offset. The OS version numbers come from that profile. Returns this, so a setup call
     * can be chained before run.
     */
    public ImageScannerDriver autodetectProfileAndOffset() throws KDBGScanException, InterruptedException {
        final Pair<VolatilityProfile, String> temp = determinActiveKDBGProfile(imagePath, null);
        this.kdbgoffset = temp.getValue();
        this.volatilityProfile = temp.getKey();
        // Profile name, major version and minor version are copied into fields, and every later
        // command builder reads those fields.
        this.profile = this.volatilityProfile.getProfileName();
        this.osMajorVersion = this.volatilityProfile.getOsMajorVersion();
        this.osMinorVersion = this.volatilityProfile.getOsMinorVersion();
        return this;
    }

    /**
     * Runs a KDBG scan constrained to the given profile but keeps volProfile itself and uses the
     * scan only for the offset. The profile that the scan infers is discarded.
     */
    public ImageScannerDriver autodetectOffset(final VolatilityProfile volProfile) throws KDBGScanException, InterruptedException {
        final Pair<VolatilityProfile, String> temp = determinActiveKDBGProfile(imagePath, volProfile.getProfileName());
        this.kdbgoffset = temp.getValue();
        this.volatilityProfile = volProfile;
        this.profile = this.volatilityProfile.getProfileName();
        this.osMajorVersion = this.volatilityProfile.getOsMajorVersion();
        this.osMinorVersion = this.volatilityProfile.getOsMinorVersion();
        return this;
    }

    /**
     * Takes both values as given and runs no command, so it neither throws nor waits. A wrong
     * offset only shows up when the commands started by run report errors.
     */
    public ImageScannerDriver useProfileAndOffset(final VolatilityProfile volProfile, final String offset) {
        this.kdbgoffset = offset;
        this.volatilityProfile = volProfile;
        this.profile = this.volatilityProfile.getProfileName();
        this.osMajorVersion = this.volatilityProfile.getOsMajorVersion();
        this.osMinorVersion = this.volatilityProfile.getOsMinorVersion();
        return this;
    }

    /**
     * Runs the KDBG scan without a profile hint only to learn the profile. The offset that scan
     * finds is dropped in favour of the given one.
     */
    public ImageScannerDriver useOffsetAutodetectProfile(final String offset) throws KDBGScanException, InterruptedException {
        final Pair<VolatilityProfile, String> temp = determinActiveKDBGProfile(imagePath, null);
        this.kdbgoffset = offset;
        this.volatilityProfile = temp.getKey();
        this.profile = this.volatilityProfile.getProfileName();
        this.osMajorVersion = this.volatilityProfile.getOsMajorVersion();
        this.osMinorVersion = this.volatilityProfile.getOsMinorVersion();
        return this;
    }

    /**
     * Builds a KDBG scan and runs it, blocking until it ends. A non-zero exit code throws
     * KDBGScanException with the command's error details. A zero exit without an active profile
     * throws with the raw output, so the caller can see what was printed. On success the
     * active-profile map is merged into the activeProfile field, and the inferred profile is
     * paired with the virtual offset.
     */
    private Pair<VolatilityProfile, String> determinActiveKDBGProfile(final String imagePath, final String profileName) throws KDBGScanException, InterruptedException {
        LOGGER.debug("Getting profile and offset {}, {}", imagePath, profileName);

        KDBGScanCommand.Builder kdbgCmdBuilder = new KDBGScanCommand.Builder().memoryImageFilePath(imagePath);
        // A blank or null name leaves the profile option unset, so the scan chooses a profile
        // itself.
        if (StringUtils.isNotBlank(profileName)) {
            kdbgCmdBuilder = kdbgCmdBuilder.profile(profileName);
        }
        KDBGScanCommand kdbgCmd = kdbgCmdBuilder.build();
        final ManagedProcessExecutor exec = new ManagedProcessExecutor(kdbgCmd, Optional.of(kdbgCmd.getPostProcessor()));
        // Registered before call, so a cancel arriving during the scan can reach this executor.
        currentlyExecutingProcess = new WeakReference<>(exec);
        LOGGER.debug("Executing command {}, {}", imagePath, profileName);
        // call blocks the current thread. An interrupt surfaces as InterruptedException and
        // propagates out of the setup method.
        final Integer result = (Integer) exec.call();
        if (result != 0) {
            LOGGER.error("Error running command : {}", kdbgCmd.getErrorDetails());
            throw new KDBGScanException(kdbgCmd.getErrorDetails());
        }

        if (kdbgCmd.getActiveProfile().isPresent()) {
            // The pair's key is the profile and its value is the offset; each setup method unpacks
            // the pair in that order.
            Pair<VolatilityProfile, String> val = new Pair<>(kdbgCmd.getInferredProfile(), kdbgCmd.getVirtualOffset());
            activeProfile.putAll(kdbgCmd.getActiveProfile().get());
            LOGGER.info("kdbscan success : {}", kdbgCmd.getActiveProfile().get());
            return val;
        }

        LOGGER.error("KDBG Scan failed - could not locate a suggested profile");
        throw new KDBGScanException("KDBG Scan failed - could not locate an active profile", kdbgCmd.getRawOutput());
    }

    /**
     * Emits the whole JSON document: header, params, collectionInfo and hostInfo, then the
     * selected steps, the completion message and the footer. Each step turns an
     * InterruptedException into an error record, so only an IOException ends run early. That
     * exception is logged unless the scan was cancelled, and the document is then left without a
     * footer.
     */
    @Override
    public void run() {
        // These checks run before the try block, so a missing setup call throws
        // NullPointerException without touching the writer or starting the heartbeat.
        Objects.requireNonNull(this.profile, "Image scanner needs a non null profile in order to analyze image");
        Objects.requireNonNull(this.kdbgoffset, "Image scanner needs a non null kdbgoffset in order to analyze image");
        Objects.requireNonNull(this.jSONGenerator, "Image scanner needs a non null JSONGenerator. Initialization error");
        try {
            // Header, params and the two info objects are always written first, whatever steps are
            // selected, so every document starts the same way.
            this.jSONGenerator.writeJSONHeader();
            this.jSONGenerator.writeParams(this.imagePath);
            this.jSONGenerator.writeJSONObject("collectionInfo", this.getCollectionInfo());
            this.jSONGenerator.writeJSONObject("hostInfo", this.getHostInfo());
            // write the heartbeat
            final ScheduledFuture heartbeat = this.scheduledExecutorService.scheduleWithFixedDelay(() -> {
                try {
                    this.jSONGenerator.writerWorkDoneMessage(-1, true);
                } catch (IOException ex) {
                    // nothing to do
                }
            }, 2, 4, TimeUnit.MINUTES);
            // Work-done values go 5 here, then 15, 25, 30, 40 and 45 inside the process step, then
            // 60 and 75 below. The two values below are written even when no network step was
            // selected.
            this.jSONGenerator.writerWorkDoneMessage(5, true);
            collectProcesses();
            // The flag is checked again after each step, because a step that saw it has already
            // written the cancel footer and returned. The repeated handleCancellation call does
            // nothing by then, and run just stops.
            if (isCancelled.get()) {
                handleCancellation();
                return;
            }
            // Major version 6 or higher uses netscan, which reports listeners and connections
            // together. Lower versions use sockscan for listeners and connscan for connections;
            // for version 5.1 both older commands run.
            if (osMajorVersion >= 6) {
                collectNetScan();
            } else {
                collectSockScan();
                collectConnScan();
            }
            if (isCancelled.get()) {
                handleCancellation();
                return;
            }
            this.jSONGenerator.writerWorkDoneMessage(60, true);
            this.jSONGenerator.writerWorkDoneMessage(75, true);

            collectAutoruns();
            if (isCancelled.get()) {
                handleCancellation();
                return;
            }
            // The heartbeat is cancelled here only on the normal path. On early returns and
            // exceptions, the shutdownNow below stops it instead.
            heartbeat.cancel(false);
            this.jSONGenerator.writerProgressMessage("Analysis complete.", null, false);
            // The footer closes the document; a cancelled scan gets its footer from
            // handleCancellation instead, and the return paths above skip this line.
            this.jSONGenerator.writeJSONFooter();
        } catch (IOException ex) {
            if (!isCancelled.get()) {
                LOGGER.error("IO Exception ", ex);
            }
        } finally {
            try {
                // Runs on every exit, including the cancellation returns, so the scheduler thread
                // does not outlive the scan. Closing the BufferedWriter flushes any buffered JSON
                // to the caller's stream.
                this.scheduledExecutorService.shutdownNow();
                this.writer.close();
            } catch (IOException ex) {
                LOGGER.error("Error closing writer ", ex);
            }
        }
    }

    /**
     * Only the first caller writes the cancel message and footer. compareAndSet flips the guard,
     * so later calls from run or from another step return at once.
     */
    private void handleCancellation() throws IOException {
        if (!this.cancellationHandled.compareAndSet(false, true)) {
            return;
        }
        this.jSONGenerator.writerProgressMessage("Analysis cancelled.", null, false);
        this.jSONGenerator.writeJSONFooter();
    }

    /**
     * Ignores ids that do not belong to this scan; a null cancelSessionId throws
     * NullPointerException. The flag is set before the running command is stopped, so the step
     * that follows sees it at its next check. synchronized makes concurrent cancels run one after
     * another.
     */
    public synchronized void cancel(final String cancelSessionId) {
        if (cancelSessionId.equals(this.sessionId)) {
            this.isCancelled.set(true);
            // Nothing has been registered before the first command, and a collected executor
            // yields null; both cases skip the process cancel.
            final ManagedProcessExecutor process = Objects.nonNull(this.currentlyExecutingProcess)
                    ? this.currentlyExecutingProcess.get() : null;
            if (Objects.nonNull(process)) {
                process.cancel();
            }
        }
    }

    /**
     * Reads fields set by the constructor and by the setup method, so it gives meaningful values
     * only after setup. File.length returns 0 for a missing image rather than failing.
     */
    Map<String, String> getCollectionInfo() {
        final Map<String, String> collectionInfoMap = new HashMap<>();
        collectionInfoMap.put(FieldName.AGENT_VERSION.toString(), VersionInfo.getAppVersion().toString());
        collectionInfoMap.put(FieldName.TIME.toString(), time.format(DateTimeFormatter.ISO_DATE_TIME));
        File imagefile = new File(this.imagePath);
        collectionInfoMap.put(FieldName.TARGET_IMAGE_SIZE.toString(), Long.toString(imagefile.length()));
        collectionInfoMap.put(FieldName.VOLATILITY_KDBG_OFFSET.toString(), this.kdbgoffset);
        collectionInfoMap.put(FieldName.VOLATILITY_PROFILE.toString(), this.profile);
        // Option names are joined with a comma and a space; for example, PROCESSES and NETWORK
        // give "PROCESSES, NETWORK".
        collectionInfoMap.put(FieldName.COLLECTED_DATA_TYPES.toString(),
                this.scanOptions.stream().map(o -> o.name()).collect(Collectors.joining(", ")));
        return collectionInfoMap;
    }

    Map<String, String> getHostInfo() {
        final Map<String, String> hostInfoMap = new HashMap<>();
        hostInfoMap.put(FieldName.LOCAL_HOST_NAME.toString(), this.hostName);
        // Major 6 and minor 1 are written as "6.1".
        hostInfoMap.put(FieldName.WIN_NT_VERSION.toString(), Integer.toString(osMajorVersion) + "." + Integer.toString(osMinorVersion));
        return hostInfoMap;
    }

    /**
     * Runs pslist, getsids, cmdline, svcscan, malfind and, when rule files exist, yarascan. Each
     * result is grouped by PID into its own map, and generateJSONForProcess then merges the maps
     * into process records. userassist and shimcachemem also run inside this step, so they run
     * only when PROCESSES is selected. An interrupt in any command ends the step with a CRITICAL
     * error record, and the finally block removes the temporary combined rule file in every case.
     */
    private void collectProcesses() throws IOException {
        if (!scanOptions.contains(ScanOption.PROCESSES)) {
            return;
        }
        final String procDumpPath = LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityOutputPath() + File.separator + this.hostName + "_" + this.timestamp + File.separator + "procdump";
        final String dllDumpPath = LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityOutputPath() + File.separator + this.hostName + "_" + this.timestamp + File.separator + "dlldump";
        final String moddumpPath = LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityOutputPath() + File.separator + this.hostName + "_" + this.timestamp + File.separator + "moddump";
        // Starts as an empty string, so the finally block can build a File from it even when the
        // method leaves before the rule file is named.
        String yaraFilePath = "";
        try {
            if (isCancelled.get()) {
                handleCancellation();
                return;
            }
            // Each command gets its own map, keyed by String.valueOf of the row's PID field; a row
            // without a PID lands under the key "null".
            Map<String, List<Map<String, Object>>> pidProcessMap = new HashMap<>();
            Map<String, List<Map<String, Object>>> getSidsProcessMap = new HashMap<>();
            Map<String, List<Map<String, Object>>> cmdlistProcessMap = new HashMap<>();
            Map<String, List<Map<String, Object>>> malfindProcessMap = new HashMap<>();
            Map<String, List<Map<String, Object>>> yaraProcessMap = new HashMap<>();
            List<Map<String, Object>> servicesList = new ArrayList<>();
            // The step number comes from the shared counter and the total comes from the option
            // count.
            this.jSONGenerator.writerProgressMessage(String.format("Collecting Processes... (Step %d of %d)", workdoneCnt.incrementAndGet(), this.scanOptions.size()),
                    ControlMessageType.PROCESSES_STARTED.name());
            this.jSONGenerator.writerProgressMessage("Generating process list - pslist", null);
            PSListCommand pslistCmd = new PSListCommand.Builder()
                    .kdbg(this.kdbgoffset).profile(this.profile).memoryImageFilePath(this.imagePath).build();
            ManagedProcessExecutor execPslistCmd = new ManagedProcessExecutor(pslistCmd, Optional.of(pslistCmd.getPostProcessor()));
            currentlyExecutingProcess = new WeakReference<>(execPslistCmd);
            Integer result = (Integer) execPslistCmd.call();
            // Every command is reported the same way. A non-zero exit gives a CRITICAL error. A
            // zero exit with no rows gives a MAJOR error. Non-blank error details after a zero
            // exit give another CRITICAL error, so one run can report both a MAJOR and a CRITICAL
            // error.
            if (result != 0) {
                this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL, "Volatility module 'pslist' had errors.", pslistCmd.getErrorDetails()));
            } else {
                if (!pslistCmd.getProcessList().isEmpty()) {
                    // groupingBy puts rows with the same PID into one list; for example, two
                    // pslist rows with PID 4 become a two-element list under "4".
                    pidProcessMap
                            .putAll(pslistCmd.getProcessList().
                                    stream().collect(Collectors.groupingBy(item -> String.valueOf(item.get(FieldName.PID.toString())))));
                } else {
                    this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.MAJOR, "Volatility module 'pslist' did not return any results.", ""));
                }
                if (StringUtils.isNotBlank(pslistCmd.getErrorDetails())) {
                    this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL, "Volatility module 'pslist' had errors.", pslistCmd.getErrorDetails()));
                }
            }
            // Progress is reported after each command, and cancellation is checked right after, so
            // a cancel during pslist stops the step before getsids starts.
            this.jSONGenerator.writerWorkDoneMessage(15, true);
            if (isCancelled.get()) {
                handleCancellation();
                return;
            }

            this.jSONGenerator.writerProgressMessage("Generating process list - getsids", null);
            GetSIDsCommand getsidsCmd = new GetSIDsCommand.Builder()
                    .kdbg(this.kdbgoffset).profile(this.profile).memoryImageFilePath(this.imagePath).build();
            ManagedProcessExecutor execGetsidsCmd = new ManagedProcessExecutor(getsidsCmd, Optional.of(getsidsCmd.getPostProcessor()));
            currentlyExecutingProcess = new WeakReference<>(execGetsidsCmd);
            result = (Integer) execGetsidsCmd.call();
            if (result != 0) {
                this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL, "Volatility module 'getsids' had errors.", getsidsCmd.getErrorDetails()));
            } else {
                if (!getsidsCmd.getProcessList().isEmpty()) {
                    getSidsProcessMap
                            .putAll(getsidsCmd.getProcessList().
                                    stream().collect(Collectors.groupingBy(item -> String.valueOf(item.get(FieldName.PID.toString())))));
                } else {
                    this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.MAJOR, "Volatility module 'getsids' did not return any results.", ""));
                }
                if (StringUtils.isNotBlank(getsidsCmd.getErrorDetails())) {
                    this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL, "Volatility module 'getsids' had errors.", getsidsCmd.getErrorDetails()));
                }
            }
            this.jSONGenerator.writerWorkDoneMessage(25, true);
            if (isCancelled.get()) {
                handleCancellation();
                return;
            }

            this.jSONGenerator.writerProgressMessage("Generating process list - cmdline", null);
            CmdLineCommand cmdlineCmd = new CmdLineCommand.Builder()
                    .kdbg(this.kdbgoffset).profile(this.profile).majorVersion(this.osMajorVersion).memoryImageFilePath(this.imagePath).build();
            ManagedProcessExecutor execCmdlineCmd = new ManagedProcessExecutor(cmdlineCmd, Optional.of(cmdlineCmd.getPostProcessor()));
            currentlyExecutingProcess = new WeakReference<>(execCmdlineCmd);
            result = (Integer) execCmdlineCmd.call();
            if (result != 0) {
                this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL, "Volatility module 'cmdline' had errors.", cmdlineCmd.getErrorDetails()));
            } else {
                if (!cmdlineCmd.getProcessList().isEmpty()) {
                    cmdlistProcessMap
                            .putAll(cmdlineCmd.getProcessList().
                                    stream().collect(Collectors.groupingBy(item -> String.valueOf(item.get(FieldName.PID.toString())))));
                } else {
                    this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.MAJOR, "Volatility module 'cmdline' did not return any results.", ""));
                }
                if (StringUtils.isNotBlank(cmdlineCmd.getErrorDetails())) {
                    this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL, "Volatility module 'cmdline' had errors.", cmdlineCmd.getErrorDetails()));
                }
            }
            if (isCancelled.get()) {
                handleCancellation();
                return;
            }
            this.jSONGenerator.writerWorkDoneMessage(30, true);

            this.jSONGenerator.writerProgressMessage("Generating services list - svcscan", null);
            SvcscanCommand svcScanCmd = new SvcscanCommand.Builder()
                    .kdbg(this.kdbgoffset).profile(this.profile)
                    .memoryImageFilePath(this.imagePath).majorVersion(this.osMajorVersion).build();
            ManagedProcessExecutor execSvcScanCmd = new ManagedProcessExecutor(svcScanCmd, Optional.of(svcScanCmd.getPostProcessor()));
            currentlyExecutingProcess = new WeakReference<>(execSvcScanCmd);
            result = (Integer) execSvcScanCmd.call();
            if (result != 0) {
                this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL, "Volatility module 'svcscan' had errors.", svcScanCmd.getErrorDetails()));
            } else {
                if (!svcScanCmd.getProcessList().isEmpty()) {
                    // Services are kept as a flat list rather than grouped here, because
                    // generateJSONForProcess first splits them by the OWN_PROCESS marker and only
                    // then groups them by PID.
                    servicesList = svcScanCmd.getProcessList();
                } else {
                    this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.MAJOR, "Volatility module 'svcscan' did not return any results.", ""));
                }
                if (StringUtils.isNotBlank(svcScanCmd.getErrorDetails())) {
                    this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL, "Volatility module 'svcscan' had errors.", svcScanCmd.getErrorDetails()));
                }
            }
            if (isCancelled.get()) {
                handleCancellation();
                return;
            }
            this.jSONGenerator.writerWorkDoneMessage(40, true);

            this.jSONGenerator.writerProgressMessage("Generating suspicious process list - malfind", null);
            MalfindCommand malfindCmd = new MalfindCommand.Builder()
                    .kdbg(this.kdbgoffset).profile(this.profile).memoryImageFilePath(this.imagePath).build();
            ManagedProcessExecutor execMalfindCommand = new ManagedProcessExecutor(malfindCmd, Optional.of(malfindCmd.getPostProcessor()));
            currentlyExecutingProcess = new WeakReference<>(execMalfindCommand);
            result = (Integer) execMalfindCommand.call();
            if (result != 0) {
                this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL, "Volatility module 'malfind' had errors.", malfindCmd.getErrorDetails()));
            } else {
                if (!malfindCmd.getMalfindList().isEmpty()) {
                    malfindProcessMap
                            .putAll(malfindCmd.getMalfindList().
                                    stream().collect(Collectors.groupingBy(item -> String.valueOf(item.get(FieldName.PID.toString())))));
                } else {
                    // An empty malfind result is reported as a progress message, not as an error
                    // record like an empty result from the other commands.
                    this.jSONGenerator.writerProgressMessage("Volatility module 'malfind' did not return any results", null);
                }
                if (StringUtils.isNotBlank(malfindCmd.getErrorDetails())) {
                    this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL, "Volatility module 'malfind' had errors.", malfindCmd.getErrorDetails()));
                }
            }

            // combine all yara rule files into one so yarascan runs in one shot
            final String tempDirPath = LocalRuntimeConfigMgr.getRuntimeConfig().getContentDirectoryPath() + File.separator
                    + "var" + File.separator + "temp" + File.separator
                    + FileUtils.getFilesystemSafeName(this.hostName) + "_" + this.timestamp + "_yara_volatility";

            File tempDir = new File(tempDirPath);
            // mkdirs also creates missing parent folders. Its result is not checked, so a failure
            // shows up as an IOException when the combined file is opened below.
            tempDir.mkdirs();

            yaraFilePath = tempDirPath + File.separator + "combined_yara_file.yar";
            final File yaraFile = new File(yaraFilePath);
            // The combined file is opened in append mode below. Any leftover file for the same
            // host and timestamp is deleted first, so rules are not written twice.
            org.apache.commons.io.FileUtils.deleteQuietly(yaraFile);
            final File yaraRuleFolder = new File(LocalRuntimeConfigMgr.getRuntimeConfig().getYaraRulesFolderPath());
            // Only names ending in ".yar" are taken, and the match is case-sensitive. A missing
            // rule folder, or a path that is not a directory, yields no files, and the yarascan is
            // then skipped entirely.
            final File[] yaraFiles = yaraRuleFolder.isDirectory() ? yaraRuleFolder.listFiles((pathname) -> pathname.toString().endsWith(".yar")) : new File[0];
            if (yaraFiles.length > 0) {
                this.jSONGenerator.writerProgressMessage("Running volatility yarascan", null);
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(yaraFile, true);
                    for (final File yaraRuleFile : yaraFiles) {
                        LineIterator lineIterator = org.apache.commons.io.FileUtils.lineIterator(yaraRuleFile, "UTF-8");
                        try {
                            while (lineIterator.hasNext()) {
                                // Each line is rewritten with the platform line separator and
                                // encoded with the platform default charset. The files are joined
                                // in listFiles order, and the last line of each file ends with a
                                // separator, so the rules of one file do not run into the next.
                                String line = lineIterator.nextLine() + System.lineSeparator();
                                out.write(line.getBytes());
                            }
                        } finally {
                            LineIterator.closeQuietly(lineIterator);
                        }
                    }
                } finally {
                    if (Objects.nonNull(out)) {
                        // The output stream is closed in a finally block, so the combined file is
                        // complete and released before yarascan reads it, and it can be deleted
                        // later.
                        out.close();
                    }
                }
                YarascanCommand yarascanCommand = new YarascanCommand.Builder()
                        .kdbg(this.kdbgoffset).profile(this.profile)
                        .memoryImageFilePath(this.imagePath).yaraFile(yaraFilePath).build();
                // This executor is built with the command's output parser rather than a
                // post-processor. The hits are grouped by PID below in the same way as the other
                // results.
                ManagedProcessExecutor execYaraScanCommand = new ManagedProcessExecutor(yarascanCommand, Optional.of(yarascanCommand.getOutputParser()));
                result = (Integer) execYaraScanCommand.call();
                if (result != 0) {
                    this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL, "Volatility module 'yarascan' had errors", yarascanCommand.getErrorDetails()));
                } else {
                    if (!yarascanCommand.getYaraOutputList().isEmpty()) {
                        yaraProcessMap.putAll(yarascanCommand.getYaraOutputList().stream()
                                .collect(Collectors.groupingBy(item -> String.valueOf(item.get(FieldName.PID.toString())))));
                    } else {
                        this.jSONGenerator.writerProgressMessage("Volatility module 'yarascan' did not return any results", null);
                    }
                    if (StringUtils.isNotBlank(yarascanCommand.getErrorDetails())) {
                        this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL, "Volatility module 'yarascan' had errors.", yarascanCommand.getErrorDetails()));
                    }
                }

            }
            // Must run after all the commands, because it needs every map. It also changes the
            // service rows and the pslist lists that it receives.
            generateJSONForProcess(
                    servicesList, pidProcessMap,
                    getSidsProcessMap, cmdlistProcessMap, malfindProcessMap, yaraProcessMap
            );
            // Each of these checks the cancel flag at its own start. They run after the process
            // records have been written, and their rows come out as event objects.
            collectUserAssist();
            collectShimcacheMem();
            if (isCancelled.get()) {
                handleCancellation();
                return;
            }

            this.jSONGenerator.writerWorkDoneMessage(45, true);
            // The completion marker is written only when the step was not cancelled and was not
            // interrupted.
            this.jSONGenerator.writerProgressMessage("", ControlMessageType.PROCESSES_COMPLETED.name());
        } catch (InterruptedException ex) {
            this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL, "Error looking up processes.", ex.getLocalizedMessage()));
            LOGGER.error("Error occurred during process parsing.", ex);
        } finally {
            // When yaraFilePath is still empty, new File("") has no parent, and deleteQuietly
            // accepts that null quietly. Otherwise the combined file is removed and then its
            // per-scan folder.
            File combinedYaraFile = new File(yaraFilePath);
            File combinedYaraFolder = combinedYaraFile.getParentFile();
            org.apache.commons.io.FileUtils.deleteQuietly(combinedYaraFile);
            org.apache.commons.io.FileUtils.deleteQuietly(combinedYaraFolder);

        }
    }

    private void generateJSONForImageInfo() throws IOException {
        // fixed sample values
        final Map<String, String> imageInfo = new HashMap<>();
        imageInfo.put(FieldName.TYPE.toString(), "1");
        imageInfo.put(FieldName.SIZE.toString(), "512");
        imageInfo.put(FieldName.SECTOR_SIZE.toString(), "512110190592");

        final Map<String, String> volume = new HashMap<>();
        volume.put(FieldName.ADDR.toString(), "6");
        volume.put(FieldName.START.toString(), "1656832");
        volume.put(FieldName.LENGTH.toString(), "996501504");
        volume.put(FieldName.DESC.toString(), "Basic data partition");
        volume.put(FieldName.FLAGS.toString(), "1");

        final Map<String, String> fileSystem = new HashMap<>();
        fileSystem.put(FieldName.IMG_OFFSET.toString(), "0");
        fileSystem.put(FieldName.TYPE.toString(), "1");
        fileSystem.put(FieldName.BLOCK_SIZE.toString(), "4096");
        fileSystem.put(FieldName.BLOCK_COUNT.toString(), "124562687");
        fileSystem.put(FieldName.ROOT_INUM.toString(), "5");
        fileSystem.put(FieldName.FIRST_INUM.toString(), "0");
        fileSystem.put(FieldName.LAST_INUM.toString(), "741632");

        this.jSONGenerator.writeJSONObject("imageInfo", imageInfo);
        this.jSONGenerator.writeJSONObject("volume", volume);
        this.jSONGenerator.writeJSONObject("fileSystem", fileSystem);
    }

    /**
     * Writes a directory record pair, a file object and a fileData object, both with the same new
     * metadata address, with no content, an empty MD5 and a length of 0. The address is taken
     * before the duplicate check, so a skipped path still uses up a number, and addresses need not
     * be contiguous.
     */
    private void generateJSONForFolders(String path) throws IOException {
        final int metadataAddr = metadataAttr.incrementAndGet();
        final Map<String, String> file = new HashMap<>();
        final Map<String, String> fileData = new HashMap<>();

        file.put(FieldName.VOLUME_OFFSET.toString(), "0");
        file.put(FieldName.METADATA_ADDR.toString(), String.valueOf(metadataAddr));
        file.put(FieldName.ATTR_ID.toString(), "4");
        file.put(FieldName.META_TYPE.toString(), MetaType.DIR.toString());
        file.put(FieldName.PATH.toString(), path);
        file.put(FieldName.USER_SID.toString(), "");

        fileData.put(FieldName.VOLUME_OFFSET.toString(), "0");
        fileData.put(FieldName.METADATA_ADDR.toString(), String.valueOf(metadataAddr));
        fileData.put(FieldName.ATTR_ID.toString(), "4");
        fileData.put(FieldName.PATH.toString(), path);
        fileData.put(FieldName.FILE_CONTENT_STATUS.toString(), FileContentStatus.NOT_REGULAR_FILE.getDescription());
        fileData.put(FieldName.MD5_HASH.toString(), "");
        fileData.put(FieldName.FILE_CONTENT_LENGTH.toString(), String.valueOf(0));

        // pathSet is shared with the file writers, so a folder path that was already written as a
        // file is not written again as a folder, and the reverse also holds.
        if (!pathSet.contains(path)) {
            pathSet.add(path);
            this.jSONGenerator.writeJSONObject("file", file);
            this.jSONGenerator.writeJSONObject("fileData", fileData);
        }
    }

    /**
     * Writes a folder record for each parent folder of path that is not yet written, outermost
     * first. For "windows/system32/calc.exe" the walk pushes "windows/system32" and then
     * "windows"; popping writes "windows" first, so each folder record precedes its children.
     */
    private void parseFoldersFromPath(String path) throws IOException {
        // collect not yet written parent folders, outermost last, then write them outermost first
        final Stack<String> folderStack = new Stack<>();
        String parentPath = FilenameUtils.getFullPathNoEndSeparator(path);
        // Parents already in pathSet are not pushed, but the walk continues above them. The loop
        // ends when a parent is blank or null.
        while (StringUtils.isNoneBlank(parentPath)) {
            if (!pathSet.contains(parentPath)) {
                folderStack.add(parentPath);
            }
            final String nextPath = FilenameUtils.getFullPathNoEndSeparator(parentPath);
            // A root whose parent is itself would loop forever; here the equality check sets the
            // path to null and ends the walk.
            parentPath = parentPath.equals(nextPath) ? null : nextPath;
        }
        while (!folderStack.isEmpty()) {
            generateJSONForFolders(folderStack.pop());
        }
    }

    /**
     * For each procdump row, the file name is the second space-separated token of "result", and
     * the PID is the second dot-separated part of that name. A result "X a.1234.exe" gives the
     * file name a.1234.exe and the PID 1234. A result with fewer tokens or parts throws
     * ArrayIndexOutOfBoundsException. The record path is the path mapped for the PID, or else the
     * file name, lower-cased.
     */
    protected void generateJSONFilesForProcDump(List<Map<String, Object>> procdumpOutput, String procDumpPath) throws IOException {
        for (final Map<String, Object> proc : procdumpOutput) {
            String procName = String.valueOf(proc.get(FieldName.NAME.toString()));
            String resultString = String.valueOf(proc.get("result"));
            String[] resultStringSplit = resultString.split(" ");
            final String fileName = resultStringSplit[1];
            final String[] splits = fileName.split("\\.");
            final String PID = splits[1];

            final Map<String, String> file = new HashMap<>();
            final Map<String, String> fileData = new HashMap<>();
            String path = pidToPathMap.getOrDefault(PID, fileName);
            // Lower-casing with a fixed locale makes the path matching in pathSet
            // case-insensitive, so "C:\Windows" and "c:\windows" count as one path.
            path = path.toLowerCase(Locale.ENGLISH);
            // The leading slash is stripped before the parent walk. FilenameUtils gives "/" as the
            // parent of "/", so without this "/" would be written as a folder of its own.
            if (path.startsWith("/")) {
                // The path starts with "/" here, so its length is at least 1 and this always drops
                // exactly the first character.
                path = path.substring(Math.min(1, path.length()));
            }
            // Folders are written before the file is hashed, so they come before it in the output.
            parseFoldersFromPath(path);
            final String filePath = procDumpPath + File.separator + fileName;
            // generateFileData reads and hashes the dump even when the path is already in pathSet;
            // only the write below is skipped for a duplicate.
            generateFileData(file, fileData, path, filePath);
            if (!pathSet.contains(path)) {
                pathSet.add(path);
                this.jSONGenerator.writeJSONObject("file", file);
                this.jSONGenerator.writeJSONObject("fileData", fileData);
            }
        }
    }

    /**
     * Groups the module-list rows by module name. For each moddump row it picks the first row with
     * that name whose module_base equals the dump's. A match supplies the path and a size, which
     * is "0" when absent; without a match the module name is the path and no size is set. The file
     * name is the second token of result, as for procdump.
     */
    private void generateJSONFilesForModDump(List<Map<String, Object>> modDumpList, List<Map<String, Object>> modulesList, String moddumpPath) throws IOException {
        final Map<String, List<Map<String, Object>>> nameToModulesListMap = modulesList
                .stream().collect(Collectors.groupingBy(item -> String.valueOf(item.get("module_name"))));
        for (final Map<String, Object> module : modDumpList) {
            final String resultString = String.valueOf(module.get("result"));
            final String moduleName = String.valueOf(module.get("module_name"));
            final String moduleBase = String.valueOf(module.get("module_base"));
            final List<Map<String, Object>> modulesForName = nameToModulesListMap.get(moduleName);
            final String[] resultStringSplit = resultString.split(" ");
            final String fileName = resultStringSplit[1];
            final Optional<Map<String, Object>> moduleProperties = modulesForName
                    .stream().filter(item -> item.get("module_base").equals(moduleBase)).findFirst();
            final Map<String, String> file = new HashMap<>();
            final Map<String, String> fileData = new HashMap<>();
            String path = moduleName;
            if (moduleProperties.isPresent()) {
                path = String.valueOf(moduleProperties.get().getOrDefault(FieldName.PATH.toString(), ""));
                file.put(FieldName.SIZE.toString(), String.valueOf(moduleProperties.get().getOrDefault("size", "0")));
            }
            path = path.toLowerCase(Locale.ENGLISH);
            // Same leading-slash strip as for procdump paths.
            if (path.startsWith("/")) {
                path = path.substring(Math.min(1, path.length()));
            }
            parseFoldersFromPath(path);
            final String filePath = moddumpPath + File.separator + fileName;
            generateFileData(file, fileData, path, filePath);
            if (!pathSet.contains(path)) {
                pathSet.add(path);
                this.jSONGenerator.writeJSONObject("file", file);
                this.jSONGenerator.writeJSONObject("fileData", fileData);
            }
        }
    }

    /**
     * Fills both maps with a new metadata address and the path, then reads the dump twice. The
     * first read streams the file for its MD5 hex digest; the second compresses it and
     * Base64-encodes the result into the content field. A missing dump file throws an IOException
     * that propagates to the caller.
     */
    private void generateFileData(Map<String, String> file, Map<String, String> fileData, String path, String filePath) throws IOException {
        this.jSONGenerator.writerProgressMessage(String.format("Processing file %s", path), null);
        final int metadataAddr = metadataAttr.incrementAndGet();
        file.put(FieldName.VOLUME_OFFSET.toString(), "0");
        file.put(FieldName.METADATA_ADDR.toString(), String.valueOf(metadataAddr));
        file.put(FieldName.ATTR_ID.toString(), "4");
        file.put(FieldName.USER_SID.toString(), "");
        file.put(FieldName.PATH.toString(), path);

        fileData.put(FieldName.VOLUME_OFFSET.toString(), "0");
        fileData.put(FieldName.METADATA_ADDR.toString(), String.valueOf(metadataAddr));
        fileData.put(FieldName.ATTR_ID.toString(), "4");
        fileData.put(FieldName.PATH.toString(), path);
        fileData.put(FieldName.FILE_CONTENT_STATUS.toString(), FileContentStatus.COLLECTED.getDescription());
        String md5 = "";
        // try-with-resources closes the input stream even when hashing fails.
        try (InputStream is = Files.newInputStream(Paths.get(filePath))) {
            md5 = DigestUtils.md5Hex(is);
        }
        if (StringUtils.isNotBlank(md5)) {
            fileData.put(FieldName.MD5_HASH.toString(), md5);
        }

        final byte[] fileContent = generateByteArray(filePath);
        final byte[] encoded = Base64.getEncoder().encode(fileContent);
        final String fileContentString = new String(encoded, StandardCharsets.US_ASCII);
        // The length field holds the compressed byte count, not the file size. For example, 3
        // compressed bytes give a length of 3 and 4 Base64 characters of content.
        fileData.put(FieldName.FILE_CONTENT_LENGTH.toString(), String.valueOf(fileContent.length));
        fileData.put(FieldName.FILE_CONTENT.toString(), fileContentString);
    }

    /**
     * Groups the dlllist rows by PID and skips dump rows whose PID dlllist does not report. For
     * the other rows, the first dlllist row of that PID with an equal module_name and module_base
     * supplies the path; otherwise the module name is used. A matching row without a path gives an
     * empty path. The PID and the file name are parsed from result as in
     * generateJSONFilesForProcDump.
     */
    protected void generateJSONFilesForDllDump(List<Map<String, Object>> dlldumpOutput, final List<Map<String, Object>> dllListOutput, String dlldumpPath) throws IOException {
        final Map<String, List<Map<String, Object>>> pidToDlllistMap = dllListOutput.stream()
                .collect(Collectors.groupingBy((item -> String.valueOf(item.get(FieldName.PID.toString())))));
        for (final Map<String, Object> proc : dlldumpOutput) {
            String resultString = String.valueOf(proc.get("result"));
            final String moduleName = String.valueOf(proc.get("module_name"));
            final String moduleBase = String.valueOf(proc.get("module_base"));
            String[] resultStringSplit = resultString.split(" ");
            final String fileName = resultStringSplit[1];
            final String[] splits = fileName.split("\\.");
            final String PID = splits[1];
            if (!pidToDlllistMap.containsKey(PID)) {
                continue;
            }
            final List<Map<String, Object>> dllListForPID = pidToDlllistMap.get(PID);
            // Both filters use getOrDefault with "", so a dlllist row missing either key matches
            // only a dump row whose value is the empty string.
            final Optional<Map<String, Object>> dllProperties = dllListForPID
                    .stream()
                    .filter(item -> item.getOrDefault("module_name", "").equals(moduleName))
                    .filter(item -> item.getOrDefault("module_base", "").equals(moduleBase))
                    .findFirst();
            final Map<String, String> file = new HashMap<>();
            final Map<String, String> fileData = new HashMap<>();
            String path = moduleName;
            if (dllProperties.isPresent()) {
                path = String.valueOf(dllProperties.get().getOrDefault(FieldName.PATH.toString(), ""));
            }
            path = path.toLowerCase(Locale.ENGLISH);
            // Same leading-slash strip as for procdump paths.
            if (path.startsWith("/")) {
                path = path.substring(Math.min(1, path.length()));
            }
            // The same folder walk and file record steps as for procdump follow, so the dll's
            // folders come before the dll itself.
            parseFoldersFromPath(path);
            final String filePath = dlldumpPath + File.separator + fileName;
            generateFileData(file, fileData, path, filePath);
            final List<Map<String, String>> fileObjectList = new ArrayList<>();
            fileObjectList.add(file);
            fileObjectList.add(fileData);
            if (!pathSet.contains(path)) {
                pathSet.add(path);
                this.jSONGenerator.writeJSONObject("file", file);
                this.jSONGenerator.writeJSONObject("fileData", fileData);
            }
        }
    }

    /**
     * Reads the file one byte at a time through a DeflaterOutputStream into memory, so the whole
     * compressed file is held in memory. Closing dos finishes the deflate stream into the byte
     * array. Closing a ByteArrayOutputStream has no effect, so its bytes are still readable when
     * the method returns them. The output is deflate data in zlib format.
     */
    private byte[] generateByteArray(final String filePath) throws IOException {
        ByteArrayOutputStream bytearrayStream = null;
        DeflaterOutputStream dos = null;

        try (FileInputStream fis = new FileInputStream(filePath)) {
            bytearrayStream = new ByteArrayOutputStream();
            dos = new DeflaterOutputStream(bytearrayStream);

            int data;
            // read returns -1 only at the end of the file, so every byte, zeros included, is
            // passed to the deflater.
            while ((data = fis.read()) != -1) {
                dos.write(data);
            }
        } finally {
            if (Objects.nonNull(bytearrayStream)) {
                bytearrayStream.close();
            }
            if (Objects.nonNull(dos)) {
                dos.close();
            }
        }
        return Objects.nonNull(bytearrayStream) ? bytearrayStream.toByteArray() : new byte[0];
    }

    /**
     * Turns the grouped command results into process JSON objects. Services are split by whether
     * they have an OWN_PROCESS key: own-process services are merged into their process records,
     * and shared ones are written afterwards as extra process objects. Malfind and yara hits
     * become ANALYSIS_RESULTS on the first row of their PID. Then all source maps are merged per
     * PID, defaults are filled in, and each process is written. The maps and rows passed in are
     * modified in place.
     */
    protected void generateJSONForProcess(
            final List<Map<String, Object>> servicesList,
            final Map<String, List<Map<String, Object>>> pidProcessMap,
            final Map<String, List<Map<String, Object>>> getSidsProcessMap,
            final Map<String, List<Map<String, Object>>> cmdlistProcessMap,
            final Map<String, List<Map<String, Object>>> malfindProcessMap,
            final Map<String, List<Map<String, Object>>> yaraProcessMap
    ) throws IOException {

        Map<Boolean, List<Map<String, Object>>> ownProcessPartition = servicesList.stream().collect(
                Collectors.partitioningBy(map -> {
                    // partitioningBy always produces both keys, so get(true) and get(false) never
                    // return null, even when there are no services.
                    return map.containsKey("OWN_PROCESS");
                }));
        final Map<String, List<Map<String, Object>>> sharedServicesListByPid = new HashMap<>();
        final Map<String, List<Map<String, Object>>> ownProcessServiceMapByPid = new HashMap<>();
        final Map<String, List<Map<String, Object>>> malfindExclusiveProcessMap = new HashMap<>();
        final Map<String, List<Map<String, Object>>> malfindPsListProcessMap = new HashMap<>();
        final Map<String, List<Map<String, Object>>> yaraPsListProcessMap = new HashMap<>();

        ownProcessServiceMapByPid.putAll(
                ownProcessPartition.get(true).stream()
                        .map(map -> {
                            // The marker key is removed before grouping, so it does not appear as
                            // a field once the service row is merged into a process record.
                            map.remove("OWN_PROCESS");
                            return map;
                        })
                        .collect(Collectors.groupingBy(item -> String.valueOf(item.get(FieldName.PID.toString()))))
        );

        sharedServicesListByPid.putAll(
                ownProcessPartition.get(false).stream()
                        .map(map -> {
                            map.remove("OWN_PROCESS");
                            return map;
                        })
                        .collect(Collectors.groupingBy(item -> String.valueOf(item.get(FieldName.PID.toString()))))
        );

        // Malfind hits for a PID missing from pslist get PPID "-1" on every row and a NOTABLE
        // score. Hits for a listed PID get LIKELY_NOTABLE. In both cases only the first row of the
        // PID carries the result, and the list joins the set of maps to merge.
        for (final Map.Entry<String, List<Map<String, Object>>> entry : malfindProcessMap.entrySet()) {
            final List<Map<String, Object>> maps = entry.getValue();
            if (!pidProcessMap.containsKey(entry.getKey())) {
                for (Map<String, Object> value : maps) {
                    value.put(FieldName.PPID.toString(), String.valueOf("-1"));
                }
                if (!maps.isEmpty()) {
                    maps.get(0).put(FieldName.ANALYSIS_RESULTS.toString(),
                            generateAnalysisResult(CTAnalysisResult.CTAnalysisResultType.VOLATILITY_MALFIND, CTScore.NOTABLE)
                    );
                    malfindPsListProcessMap.put(entry.getKey(), maps);
                }
                continue;
            } else if (!maps.isEmpty()) {
                // Hits for listed PIDs keep their other fields; in the merge below their values
                // lose to pslist's for any shared key, and only the analysis list is combined.
                maps.get(0).put(FieldName.ANALYSIS_RESULTS.toString(),
                        generateAnalysisResult(CTAnalysisResult.CTAnalysisResultType.VOLATILITY_MALFIND, CTScore.LIKELY_NOTABLE)
                );
                malfindPsListProcessMap.put(entry.getKey(), maps);
            }
        }

        for (final Map.Entry<String, List<Map<String, Object>>> entry : yaraProcessMap.entrySet()) {
            final List<Map<String, Object>> maps = entry.getValue();
            // Yara hits are kept only for PIDs that pslist reported, each scored NOTABLE on its
            // first row. Hits for unlisted PIDs are dropped.
            if (pidProcessMap.containsKey(entry.getKey()) && !maps.isEmpty()) {
                maps.get(0).put(FieldName.ANALYSIS_RESULTS.toString(),
                        generateAnalysisResult(CTAnalysisResult.CTAnalysisResultType.YARA_HIT, CTScore.NOTABLE)
                );
                yaraPsListProcessMap.put(entry.getKey(), maps);
            }
        }

        // Argument order matters, because in the merge the value from an earlier map wins. pslist
        // fields override getsids, cmdline and service fields with the same key, and yara results
        // come before malfind results in a combined ANALYSIS_RESULTS list.
        final List<Map<String, Object>> processMapList = flattenAndMergeProcessList(pidProcessMap, getSidsProcessMap, cmdlistProcessMap,
                ownProcessServiceMapByPid, malfindExclusiveProcessMap, yaraPsListProcessMap, malfindPsListProcessMap);
        // Every process of the scan was found in memory; the process lists show only those with a source.
        processMapList.forEach(item -> item.put(FieldName.SOURCE_INFO.toString(), Map.of(FieldName.SOURCE_TYPE.toString(), SourceInfo.SourceType.MEMORY.toString())));

        final List<Map<String, Object>> processMapObj = new ArrayList<>();
        // Defaults are put into copies, so processMapList, which is used below for shared
        // services, keeps its records without the filled-in fields.
        processMapList.forEach(item -> processMapObj.add(new HashMap<>(item)));

        for (final Map<String, Object> process : processMapObj) {
            // Any of these keys that no source supplied is written as "no" or "", so every process
            // object has these fields.
            process.putIfAbsent(FieldName.IS_SERVICE.toString(), "no");
            process.putIfAbsent(FieldName.USER_DOMAIN.toString(), "");
            process.putIfAbsent(FieldName.USER_ID.toString(), "");
            process.putIfAbsent(FieldName.USER_SID.toString(), "");
            process.putIfAbsent(FieldName.PATH.toString(), "");
            this.jSONGenerator.writeJSONObject("process", process);
        }

        // Shared services are written only when a merged process record has the same PID; services
        // of any other PID produce no output.
        for (final Map.Entry<String, List<Map<String, Object>>> processListEntry : sharedServicesListByPid.entrySet()) {
            final String servicePid = processListEntry.getKey();
            final List<Map<String, Object>> processList = processListEntry.getValue();
            // The match compares the merged record's PID value with the string key, and findFirst
            // takes the single record that the merge produced for that PID.
            final Optional<Map<String, Object>> proc = processMapList.stream()
                    .filter(map -> map.getOrDefault(FieldName.PID.toString(), "").equals(servicePid))
                    .findFirst();

            if (proc.isPresent()) {
                for (final Map<String, Object> svc : processList) {
                    final String sharedSvc = String.valueOf(svc.get("SHARE_PROCESS"));
                    // A service with a non-blank SHARE_PROCESS value becomes a copy of its host
                    // process, marked as a service, with empty arguments and with the service's
                    // own name and path. Otherwise the service row is written as it is.
                    if (StringUtils.isNotBlank(sharedSvc)) {
                        final Map<String, Object> copy = new HashMap<>(proc.get());
                        copy.put(FieldName.IS_SERVICE.toString(), "yes");
                        copy.put(FieldName.ARGUMENTS.toString(), "");
                        copy.put(FieldName.PATH.toString(), svc.get(FieldName.PATH.toString()));
                        copy.put(FieldName.NAME.toString(), svc.get(FieldName.NAME.toString()));
                        this.jSONGenerator.writeJSONObject("process", copy);
                    } else {
                        this.jSONGenerator.writeJSONObject("process", svc);
                    }
                }
            }
        }
    }

    /**
     * Wraps one analysis result in a one-element list, so results from several sources can be
     * joined when process rows are merged. The significance and priority names come from the
     * score.
     */
    private List<Map<String, String>> generateAnalysisResult(
            final CTAnalysisResult.CTAnalysisResultType analysisResultType, final CTScore score) {
        final Map<String, String> analysisResult = new HashMap<>();
        analysisResult.put(FieldName.SIGNIFICANCE.toString(), score.getSignificance().getName());
        analysisResult.put(FieldName.PRIORITY.toString(), score.getPriority().getName());
        analysisResult.put(FieldName.ANALYSIS_RESULT_TYPE.toString(), analysisResultType.name());
        final List<Map<String, String>> analysisResults = new ArrayList<>();
        analysisResults.add(analysisResult);
        return analysisResults;
    }

    /**
     * Merges in two passes. The first pass joins each PID's row lists from all maps, appending
     * into the list from the earliest map. The second pass folds each PID's rows into one map in
     * which the first value of a key wins, except that two list values are joined into a new list.
     * PID "4" with pslist NAME "a" and malfind NAME "b" keeps "a".
     */
    private List<Map<String, Object>> flattenAndMergeProcessList(Map<String, List<Map<String, Object>>>... processMap) {
        final Map<String, List<Map<String, Object>>> intermediateMergeList = Stream.of(processMap).map(Map::entrySet)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (v1, v2) -> {
                    v1.addAll(v2);
                    return v1;
                }));

        final List<Map<String, Object>> processMapList = intermediateMergeList.entrySet().stream().map(entry -> {
                    return entry.getValue().stream().map(Map::entrySet).flatMap(Collection::stream)
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (v1, v2) -> {
                                // Only ANALYSIS_RESULTS values are lists in these rows, so yara
                                // and malfind results for one PID end up as a two-element list
                                // instead of one replacing the other.
                                if (v1 instanceof List && v2 instanceof List) {
                                    List<Map<String, String>> _temp = new ArrayList<>();
                                    _temp.addAll((Collection<? extends Map<String, String>>) v1);
                                    _temp.addAll((Collection<? extends Map<String, String>>) v2);
                                    return _temp;
                                }
                                return v1;
                            }));

                }
        ).collect(Collectors.toList());

        return processMapList;

    }

    /**
     * Builds an error record stamped with the current time in the system default zone, in ISO
     * form. Every call in this class passes the map to writeJSONObject under the key "error".
     */
    public Map<String, String> getError(final ErrorSeverity severity, final String message, final String details) {
        final Map<String, String> error = new HashMap<>();
        error.put(FieldName.ERROR_TIMESTAMP.toString(), ZonedDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME));
        error.put(FieldName.ERROR_SEVERITY.toString(), severity.name());
        error.put(FieldName.MESSAGE.toString(), message);
        error.put(FieldName.DETAILS.toString(), details);
        return error;
    }

    /**
     * Runs connscan for older systems and writes each connection through handleActiveConnections.
     * It does not bump the step counter; sockscan, which runs just before it, already did, so one
     * network step is counted. It writes its own NETWORK_STARTED and NETWORK_COMPLETED markers.
     */
    private void collectConnScan() throws IOException {
        if (!this.scanOptions.contains(ScanOption.NETWORK)) {
            return;
        }
        try {
            if (isCancelled.get()) {
                handleCancellation();
                return;
            }
            this.jSONGenerator.writerProgressMessage("",
                    ControlMessageType.NETWORK_STARTED.name());

            ConnscanCommand connscanCmd = new ConnscanCommand.Builder()
                    .kdbg(this.kdbgoffset).profile(this.profile)
                    .memoryImageFilePath(this.imagePath).build();
            ManagedProcessExecutor execConnscanCmd = new ManagedProcessExecutor(connscanCmd, Optional.of(connscanCmd.getPostProcessor()));
            currentlyExecutingProcess = new WeakReference<>(execConnscanCmd);
            Integer result = (Integer) execConnscanCmd.call();
            if (result != 0) {
                this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL,
                        "Volatility module 'connscan' had errors.", connscanCmd.getErrorDetails()));
            } else {
                if (!connscanCmd.getOutput().isEmpty()) {
                    // The rows go to the active-connection handler, which skips any row whose
                    // local port is "0" or missing.
                    handleActiveConnections(connscanCmd.getOutput());
                } else {
                    this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.MAJOR,
                            "Volatility module 'connscan' did not return any results.", ""));
                }
                if (StringUtils.isNotBlank(connscanCmd.getErrorDetails())) {
                    this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL,
                            "Volatility module 'connscan' had errors.", connscanCmd.getErrorDetails()));
                }
            }
            this.jSONGenerator.writerProgressMessage("",
                    ControlMessageType.NETWORK_COMPLETED.name());

        } catch (InterruptedException ex) {
            this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL,
                    "Error running volatility module 'connscan'.", ex.getLocalizedMessage()));
            LOGGER.error("Error occurred during process parsing.", ex);
        }
    }

    /**
     * Runs sockscan for older systems; all of its rows are handled as listening ports.
     */
    private void collectSockScan() throws IOException {
        if (!this.scanOptions.contains(ScanOption.NETWORK)) {
            return;
        }
        try {
            if (isCancelled.get()) {
                handleCancellation();
                return;
            }
            // This is where the network step is counted on older systems.
            this.jSONGenerator.writerProgressMessage(String.format("Collecting Network Connections and Ports... (Step %d of %d)", workdoneCnt.incrementAndGet(), this.scanOptions.size()),
                    ControlMessageType.NETWORK_STARTED.name());

            SockscanCommand sockscanCmd = new SockscanCommand.Builder()
                    .kdbg(this.kdbgoffset).profile(this.profile)
                    .memoryImageFilePath(this.imagePath).build();
            ManagedProcessExecutor execSockScanCmd = new ManagedProcessExecutor(sockscanCmd, Optional.of(sockscanCmd.getPostProcessor()));
            currentlyExecutingProcess = new WeakReference<>(execSockScanCmd);
            Integer result = (Integer) execSockScanCmd.call();
            if (result != 0) {
                this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL,
                        "Volatility module 'sockscan' had errors.", sockscanCmd.getErrorDetails()));
            } else {
                if (!sockscanCmd.getOutput().isEmpty()) {
                    handleListeningPorts(sockscanCmd.getOutput());
                } else {
                    this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.MAJOR,
                            "Volatility module 'sockscan' did not return any results.", ""));
                }
                if (StringUtils.isNotBlank(sockscanCmd.getErrorDetails())) {
                    this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL,
                            "Volatility module 'sockscan' had errors.", sockscanCmd.getErrorDetails()));
                }
            }
            this.jSONGenerator.writerProgressMessage("",
                    ControlMessageType.NETWORK_COMPLETED.name());

        } catch (InterruptedException ex) {
            this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL,
                    "Error running volatility module 'sockscan'.", ex.getLocalizedMessage()));
            LOGGER.error("Error occurred during process parsing.", ex);
        }
    }

    /**
     * Runs netscan once and splits its rows on STATE. Rows equal to "LISTENING" go to
     * handleListeningPorts and all others to handleActiveConnections; a row without STATE counts
     * as not listening.
     */
    private void collectNetScan() throws IOException {
        if (!this.scanOptions.contains(ScanOption.NETWORK)) {
            return;
        }
        try {
            if (isCancelled.get()) {
                handleCancellation();
                return;
            }
            this.jSONGenerator.writerProgressMessage(String.format("Collecting Network Connections and Ports... (Step %d of %d)", workdoneCnt.incrementAndGet(), this.scanOptions.size()),
                    ControlMessageType.NETWORK_STARTED.name());
            this.jSONGenerator.writerProgressMessage("",
                    ControlMessageType.NETWORK_STARTED.name());

            NetscanCommand netstatCmd = new NetscanCommand.Builder()
                    .kdbg(this.kdbgoffset).profile(this.profile)
                    .memoryImageFilePath(this.imagePath).build();
            ManagedProcessExecutor execNetstatCmd = new ManagedProcessExecutor(netstatCmd, Optional.of(netstatCmd.getPostProcessor()));
            currentlyExecutingProcess = new WeakReference<>(execNetstatCmd);
            Integer result = (Integer) execNetstatCmd.call();
            if (result != 0) {
                this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL,
                        "Volatility module 'netstat' had errors.", netstatCmd.getErrorDetails()));
            } else {
                if (!netstatCmd.getOutput().isEmpty()) {
                    Map<Boolean, List<Map<String, Object>>> netstatPartition
                            = netstatCmd.getOutput().stream()
                            .collect(Collectors.partitioningBy(item -> {
                                return item.getOrDefault(FieldName.STATE.toString(), "").equals("LISTENING");
                            }));

                    // Listening ports are written before active connections, so within the network
                    // section all listener objects come first.
                    handleListeningPorts(netstatPartition.get(Boolean.TRUE));
                    handleActiveConnections(netstatPartition.get(Boolean.FALSE));

                } else {
                    this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.MAJOR,
                            "Volatility module 'netstat' did not return any results.", ""));
                }
                if (StringUtils.isNotBlank(netstatCmd.getErrorDetails())) {
                    this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL,
                            "Volatility module 'netstat' had errors.", netstatCmd.getErrorDetails()));
                }
            }
            this.jSONGenerator.writerProgressMessage("",
                    ControlMessageType.NETWORK_COMPLETED.name());

        } catch (InterruptedException ex) {
            this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL,
                    "Error running volatility module 'netstat'.", ex.getLocalizedMessage()));
            LOGGER.error("Error occurred during process parsing.", ex);
        }
    }

    /**
     * Copies only the type, connection type, PID, time, local port and local IP into a new object,
     * and a missing field becomes "". No remote side is written.
     */
    protected void handleListeningPorts(List<Map<String, Object>> listeningPortsList) throws IOException {
        for (Map<String, Object> portEntry : listeningPortsList) {
            // we won't get destination
            final Map<String, Object> entry = new HashMap<>();
            entry.put(FieldName.TYPE.toString(), "listeningPort");
            entry.put(FieldName.CONNECTION_TYPE.toString(), portEntry.getOrDefault(FieldName.CONNECTION_TYPE.toString(), ""));
            entry.put(FieldName.PID.toString(), portEntry.getOrDefault(FieldName.PID.toString(), ""));
            entry.put(FieldName.TIME.toString(), portEntry.getOrDefault(FieldName.TIME.toString(), ""));
            entry.put(FieldName.LOCAL_PORT.toString(), portEntry.getOrDefault(FieldName.LOCAL_PORT.toString(), ""));
            entry.put(FieldName.LOCAL_IP.toString(), portEntry.getOrDefault(FieldName.LOCAL_IP.toString(), ""));
            this.jSONGenerator.writeJSONObject("nwConnectionDescriptor", entry);
        }
    }

    /**
     * Rows whose LOCAL_PORT is missing or "0" are skipped. Kept rows get their fields copied, with
     * "" for missing ones, and the raw state is mapped onto a short set of labels.
     */
    protected void handleActiveConnections(List<Map<String, Object>> activeConnectionsList) throws IOException {
        for (Map<String, Object> activeConEntry : activeConnectionsList) {
            if (activeConEntry.getOrDefault(FieldName.LOCAL_PORT.toString(), "0").equals("0")) {
                continue;
            }
            final Map<String, Object> entry = new HashMap<>();
            entry.put("type", "activeNetworkConnection");
            entry.put(FieldName.LOCAL_PORT.toString(), activeConEntry.getOrDefault(FieldName.LOCAL_PORT.toString(), ""));
            entry.put(FieldName.LOCAL_IP.toString(), activeConEntry.getOrDefault(FieldName.LOCAL_IP.toString(), ""));
            entry.put(FieldName.REMOTE_IP.toString(), activeConEntry.getOrDefault(FieldName.REMOTE_IP.toString(), ""));
            entry.put(FieldName.REMOTE_HOST_NAME.toString(), activeConEntry.getOrDefault(FieldName.REMOTE_IP.toString(), ""));
            entry.put(FieldName.REMOTE_PORT.toString(), activeConEntry.getOrDefault(FieldName.REMOTE_PORT.toString(), ""));
            entry.put(FieldName.CONNECTION_TYPE.toString(), activeConEntry.getOrDefault(FieldName.CONNECTION_TYPE.toString(), ""));
            entry.put(FieldName.PID.toString(), activeConEntry.getOrDefault(FieldName.PID.toString(), ""));
            entry.put(FieldName.TIME.toString(), activeConEntry.getOrDefault(FieldName.TIME.toString(), ""));
            // For example, "SYN_RCVD" becomes Connecting, "TIME_WAIT" becomes Terminating, and a
            // missing or unlisted state becomes Unknown.
            switch (String.valueOf(activeConEntry.getOrDefault(FieldName.STATE.toString(), ""))) {
                case "CLOSED":
                    entry.put(FieldName.STATE.toString(), "Closed");
                    break;
                case "SYN_SENT":
                case "SYN_RCVD":
                    entry.put(FieldName.STATE.toString(), "Connecting");
                    break;
                case "LISTENING":
                    entry.put(FieldName.STATE.toString(), "Listening");
                    break;
                case "ESTABLISHED":
                    entry.put(FieldName.STATE.toString(), "Established");
                    break;
                case "FIN_WAIT1":
                case "FIN_WAIT2":
                case "CLOSE_WAIT":
                case "CLOSING":
                case "LAST_ACK":
                case "TIME_WAIT":
                case "DELETE_TCB":
                    entry.put(FieldName.STATE.toString(), "Terminating");
                    break;
                default:
                    entry.put(FieldName.STATE.toString(), "Unknown");
            }
            this.jSONGenerator.writeJSONObject("nwConnectionDescriptor", entry);
        }
    }
    /**
     * Runs userassist and writes each row as an "event" object. It has no option check of its own
     * and is reached only from the process step.
     */
    private void collectUserAssist() throws IOException {
        try {
            if (isCancelled.get()) {
                handleCancellation();
                return;
            }
            this.jSONGenerator.writerProgressMessage("Analyzing user assist", null);

            UserAssistCommand userAssistCmd = new UserAssistCommand.Builder()
                    .kdbg(this.kdbgoffset).profile(this.profile)
                    .memoryImageFilePath(this.imagePath).majorVersion(this.osMajorVersion).build();
            ManagedProcessExecutor execUserAssistCmd = new ManagedProcessExecutor(userAssistCmd, Optional.of(userAssistCmd.getPostProcessor()));
            currentlyExecutingProcess = new WeakReference<>(execUserAssistCmd);
            Integer result = (Integer) execUserAssistCmd.call();
            if (result != 0) {
                this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL,
                        "Volatility module 'userassist' command failed.", userAssistCmd.getErrorDetails()));
            } else {
                if (!userAssistCmd.getProgramsRunList().isEmpty()) {
                    for (Map<String, Object> userAssistEntry : userAssistCmd.getProgramsRunList()) {

                        // Rows are written as the post-processor returned them, without the field
                        // copying done for network entries.
                        this.jSONGenerator.writeJSONObject("event", userAssistEntry);
                    }
                } else {
                    this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.MAJOR,
                            "Volatility module 'userassist' did not return any results.", ""));
                }
                if (StringUtils.isNotBlank(userAssistCmd.getErrorDetails())) {
                    this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL,
                            "Volatility module 'userassist' command failed.", userAssistCmd.getErrorDetails()));
                }
            }
        } catch (InterruptedException ex) {
            this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL,
                    "Error running volatility module 'userassist'", ex.getLocalizedMessage()));
            LOGGER.error("Error occurred during process parsing.", ex);
        }
    }

    /**
     * Runs shimcachemem and writes each row as an "event" object, with the same reporting rules as
     * the other commands. It is reached only from the process step.
     */
    private void collectShimcacheMem() throws IOException {
        try {
            if (isCancelled.get()) {
                handleCancellation();
                return;
            }
            this.jSONGenerator.writerProgressMessage("Analyzing shimcache db", null);
            ShimcachememCommand shimcachememCmd = new ShimcachememCommand.Builder()
                    .kdbg(this.kdbgoffset).profile(this.profile)
                    .memoryImageFilePath(this.imagePath).majorVersion(this.osMajorVersion).build();
            ManagedProcessExecutor execShimCachememCmd = new ManagedProcessExecutor(shimcachememCmd, Optional.of(shimcachememCmd.getPostProcessor()));
            currentlyExecutingProcess = new WeakReference<>(execShimCachememCmd);
            Integer result = (Integer) execShimCachememCmd.call();
            if (result != 0) {
                this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL,
                        "Volatility module 'shimcachemem' had errors.", shimcachememCmd.getErrorDetails()));
            } else {
                if (!shimcachememCmd.getProgramsRunList().isEmpty()) {
                    for (Map<String, Object> shimcacheEntry : shimcachememCmd.getProgramsRunList()) {
                        this.jSONGenerator.writeJSONObject("event", shimcacheEntry);
                    }
                } else {
                    this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.MAJOR,
                            "Volatility module 'shimcachemem' did not return any results.", ""));
                }
                if (StringUtils.isNotBlank(shimcachememCmd.getErrorDetails())) {
                    this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL,
                            "Volatility module 'shimcachemem' had errors.", shimcachememCmd.getErrorDetails()));
                }
            }
        } catch (InterruptedException ex) {
            this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL,
                    "Error running volatility module 'shimcachemem'.", ex.getLocalizedMessage()));
            LOGGER.error("Error occurred during shimcache db parsing.", ex);
        }
    }

    /**
     * Runs autoruns when STARTUP_ITEMS is selected and writes each row as a "configItem" object
     * between the STARTUP_ITEMS start and completed markers.
     */
    private void collectAutoruns() throws IOException {
        if (!this.scanOptions.contains(ScanOption.STARTUP_ITEMS)) {
            return;
        }
        // The flag is checked both here and inside the try block, so a cancel seen at either point
        // writes the cancel footer before any command starts.
        if (isCancelled.get()) {
            handleCancellation();
            return;
        }
        try {
            if (isCancelled.get()) {
                handleCancellation();
                return;
            }
            this.jSONGenerator.writerProgressMessage(String.format("Collecting Startup Items... (Step %d of %d)", workdoneCnt.incrementAndGet(), this.scanOptions.size()),
                    ControlMessageType.STARTUP_ITEMS_STARTED.name());

            AutorunsCommand autorunscmd = new AutorunsCommand.Builder()
                    .kdbg(this.kdbgoffset).profile(this.profile)
                    .memoryImageFilePath(this.imagePath).majorVersion(this.osMajorVersion).build();
            ManagedProcessExecutor execAutorunsCmd = new ManagedProcessExecutor(autorunscmd, Optional.of(autorunscmd.getPostProcessor()));
            currentlyExecutingProcess = new WeakReference<>(execAutorunsCmd);
            Integer result = (Integer) execAutorunsCmd.call();
            if (result != 0) {
                this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL,
                        "Volatility module 'autoruns' had errors.", autorunscmd.getErrorDetails()));
            } else {
                if (!autorunscmd.getConfigItemList().isEmpty()) {
                    for (Map<String, Object> entry : autorunscmd.getConfigItemList()) {
                        this.jSONGenerator.writeJSONObject("configItem", entry);
                    }
                } else {
                    this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.MAJOR,
                            "Volatility module 'autoruns' did not return any results.", ""));
                }
                if (StringUtils.isNotBlank(autorunscmd.getErrorDetails())) {
                    this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL,
                            "Volatility module 'autoruns' had errors.", autorunscmd.getErrorDetails()));
                }
            }
            this.jSONGenerator.writerProgressMessage("",
                    ControlMessageType.STARTUP_ITEMS_COMPLETED.name());
        } catch (InterruptedException ex) {
            this.jSONGenerator.writeJSONObject("error", getError(ErrorSeverity.CRITICAL,
                    "Error processing Volatility module 'autoruns'.", ex.getLocalizedMessage()));
            LOGGER.error("Error occurred during autoruns parsing.", ex);
        }
    }

    /**
     * Satisfies CancellableTask by cancelling this driver's own session, which always matches the
     * id check in cancel.
     */
    @Override
    public void cancelTask() {
        this.cancel(sessionId);
    }

    /**
     * null until a setup method has run.
     */
    public String getProfile() {
        return profile;
    }

    public String getKdbgoffset() {
        return kdbgoffset;
    }

    /**
     * 0 until a setup method has run; run uses it to choose between netscan and the sockscan and
     * connscan pair.
     */
    public int getOsMajorVersion() {
        return osMajorVersion;
    }

    public int getOsMinorVersion() {
        return osMinorVersion;
    }
}
