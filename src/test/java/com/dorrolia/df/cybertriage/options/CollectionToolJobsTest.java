/*
 * Runs the collection tool installed in a per-test install tree through the same jobs the
 * application uses, then checks what reached the case database and the file store. startWith
 * installs the tool and adds a fresh incident and host for each test. runTool drives
 * CyberAgentManager.LocalAgentTask on the test thread and waits for ingest to reach COMPLETED.
 * collectedContents then downloads stored content by MD5. One test instead starts the tool
 * executable by hand against a JSONIngestService on a free port, then finds the collection that
 * the tool opened by host name. The databases, license and keystore are started once for the
 * class, because the program keeps them in singletons.
 */
package com.dorrolia.df.cybertriage.options;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.FileDataClientFactory;
import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.config.ConfigManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeConfig;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.db.TestCollectionTool;
import com.dorrolia.df.cybertriage.core.db.TestIngest;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.core.db.TestKeystore;
import com.dorrolia.df.cybertriage.core.error.SessionErrorRecord;
import com.dorrolia.df.cybertriage.core.items.SessionErrorManager;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.model.ProcessQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.cyberDbManager.FileContentStatus;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.TestLicenses;
import com.dorrolia.df.cybertriage.server.JSONIngestService;
import com.dorrolia.df.cybertriage.services.SharedStartupItems;
import com.dorrolia.df.cybertriage.utils.ExportProperties;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that run the collection tool of the install tree on this machine, as the Add Host wizard and the
 * file context menu run it (CyberAgentManager.LocalAgentTask), and as a user runs it by hand in agent-only mode:
 * what the tool reads reaches the incident's case database and the file store.
 */
class CollectionToolJobsTest {

    /**
     * The program keeps its databases in singletons, so the tests share one set, each with its own collection.
     */
    @TempDir
    static Path shared;

    /**
     * Per-test folder for the install tree and the evidence; each test's files start empty.
     */
    @TempDir
    Path tmp;

    private static License previousLicense;
    /**
     * Runs the ingest service of the hand-started-tool test off the test thread; with JUnit's
     * default per-method lifecycle, each test gets its own executor.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @BeforeAll
    static void start() throws Exception {
        TestFx.start();
        TestDatabases.startWithCollection(shared.resolve("content"), SessionIngestType.REMOTE_AGENT_MANUAL);
        previousLicense = TestLicenses.use(TestLicenses.of(Map.of(), Map.of()));
        GlobalState.setAirGapped(true);
        TestIngest.subscribeCaches();
        // The keystore goes in the folder of the path SharedStartupItems reports.
        TestKeystore.make(Path.of(SharedStartupItems.getKeystoreFilePath()).getParent());
    }

    @AfterEach
    void stopIngest() {
        // shutdownNow interrupts a service still running on the executor, so it does not outlive
        // its test; tests that never submit anything are unaffected.
        executor.shutdownNow();
    }

    @AfterAll
    static void stop() throws Exception {
        // Runs once after all tests: the previous license comes back first, then the shared
        // databases stop.
        TestLicenses.use(previousLicense);
        TestDatabases.stop();
    }

    @Test
    void aLogicalFolderArrivesWithItsFoldersAndFileContent() throws Exception {
        // A logical-folder collection: the tool walks a directory instead of a file system image.
        long collectionId = startWith(SessionIngestType.LOGICAL_DIRECTORY);
        Path folder = Files.createDirectories(tmp.resolve("evidence/Users/Bob"));
        Files.writeString(folder.resolve("notes.txt"), "met at noon");
        // A minimal PE: "MZ" at offset 0, the header offset 0x40 stored at 0x3C, and "PE\0\0" at
        // 0x40, all within 0x48 bytes.
        byte[] program = new byte[0x48];
        program[0] = 'M';
        program[1] = 'Z';
        program[0x3C] = 0x40;
        System.arraycopy("PE\0\0".getBytes(StandardCharsets.ISO_8859_1), 0, program, 0x40, 4);
        Files.write(folder.resolve("tool.exe"), program);

        // logical true and no file named, so the whole folder and its contents are collected.
        runTool(collectionId, tmp.resolve("evidence").toString(), true, false, null);

        // Collected paths are stored lower-case and relative to the folder given ("Users/Bob"
        // becomes "/users/bob").
        assertEquals(List.of("met at noon"), collectedContents(collectionId, "/users/bob/notes.txt"));
        // The folder itself is one entry at "/users/bob".
        assertEquals(1, SessionItemsManager.getInstance().getFilesByPath(collectionId, "/users/bob").size());
        // a program is marked as one, so that the malware scan looks its collected file up
        assertEquals(CTFile.FileMIMEType.EXE, SessionItemsManager.getInstance().getFilesByPath(collectionId, "/users/bob/tool.exe").get(0).getFileMIMEType());
        // The text file is not given the EXE type, so only the program is marked.
        assertEquals(CTFile.FileMIMEType.UNKNOWN, SessionItemsManager.getInstance().getFilesByPath(collectionId, "/users/bob/notes.txt").get(0).getFileMIMEType());
        // Collection Details: the types asked for and sent, and the folder read
        assertEquals(List.of(ScanOption.ALL_FILES), IncidentManager.getInstance().getCollection(collectionId).orElseThrow().getScannedOptions());
        // The input path recorded for Collection Details is the folder exactly as it was passed to
        // the tool.
        assertEquals(tmp.resolve("evidence").toString(), SessionItemsManager.getInstance().getCollectionInfo(collectionId).getInputPath());
    }

    @Test
    void aDiskImageIsReadFileByFile() throws Exception {
        long collectionId = startWith(SessionIngestType.DISK_IMAGE);
        Path image = tmp.resolve("usb.img");
        Files.writeString(tmp.resolve("plan.txt"), "phase two");
        // Builds a 2048-block FAT image labelled USB_BACKUP1; mtools then writes into it through
        // "-i" with "::" paths, without mounting.
        run("mkfs.vfat", "-n", "USB_BACKUP1", "-C", image.toString(), "2048");
        run("mmd", "-i", image.toString(), "::/Docs");
        run("mcopy", "-i", image.toString(), tmp.resolve("plan.txt").toString(), "::/Docs/plan.txt");

        // logical false: the path is read as a disk image, file system by file system.
        runTool(collectionId, image.toString(), false, false, null);

        // File paths inside the image come out lower-case, as with a logical folder.
        assertEquals(List.of("phase two"), collectedContents(collectionId, "/docs/plan.txt"));
        // the volume label is no file
        assertEquals(List.of(), SessionItemsManager.getInstance().getFilesByPath(collectionId, "/usb_backup1 (volume label entry)"));
    }

    @Test
    void aFileWithoutAFileSystemGivenAsADiskImageEndsWithItsError() throws Exception {
        // A disk-image collection given a plain text file.
        long collectionId = startWith(SessionIngestType.DISK_IMAGE);
        Path text = Files.writeString(tmp.resolve("notes.txt"), "not a disk");

        // runTool still expects the ingest to reach COMPLETED; the failure shows up only as a
        // session error.
        runTool(collectionId, text.toString(), false, false, null);

        // The only error expected is this title; no other error may be recorded.
        assertEquals(List.of("No File Systems Found"), SessionErrorManager.getInstance().getErrors(collectionId).stream()
                .map(SessionErrorRecord::getTitle).toList());
    }

    @Test
    void aFileCollectedWithoutContentIsCollectedAgainFromItsContextMenu() throws Exception {
        long collectionId = startWith(SessionIngestType.LOGICAL_DIRECTORY);
        Files.createDirectories(tmp.resolve("evidence"));
        Files.writeString(tmp.resolve("evidence/run.bat"), "start evil.exe");
        String folder = tmp.resolve("evidence").toString();
        // skipContent true: the file is recorded with its MD5 but without content, as
        // NOT_ATTEMPTED.
        runTool(collectionId, folder, true, true, null);
        CTFile file = SessionItemsManager.getInstance().getFilesByPath(collectionId, "/run.bat").get(0);
        assertEquals(FileContentStatus.NOT_ATTEMPTED, file.getFileContentStatus());
        assertEquals(DigestUtils.md5Hex("start evil.exe"), file.getMD5Hash());

        // CollectFileContentAction hands on the file's path in quotes
        runTool(collectionId, folder, true, false, "\"" + file.getPath() + "\"");

        // After the second run, the content is in the file store under the same MD5 and
        // wasContentCollected holds.
        assertEquals(List.of("start evil.exe"), collectedContents(collectionId, "/run.bat"));
    }

    @Test
    void aToolStartedByHandWithTheServerKeyOpensItsOwnCollectionOfThisHost() throws Exception {
        // The incident made here is never used; the tool opens a collection of its own.
        startWith(SessionIngestType.REMOTE_AGENT_MANUAL);
        // Agent-only mode and a fresh key per run go into the runtime config that exportProperties
        // then writes beside the tool.
        RuntimeConfig config = LocalRuntimeConfigMgr.getRuntimeConfig();
        config.setAgentOnlyModeEnabled(true);
        config.setAgentMagicNumber("key-" + System.nanoTime());
        int port;
        // Port 0 asks the operating system for a free port; the socket is closed again so that the
        // ingest service can bind the port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The configured port is exported to config.conf below, so the tool connects to the
        // service started here.
        ConfigManager.getInstance().updateCollectionToolCommunicationPortNumber(port);
        JSONIngestService service = new JSONIngestService(port, 1, JSONIngestService.Mode.Continuous, null, null, false);
        // The service runs on the executor while the test thread waits for the tool process.
        executor.submit(service);
        Path toolDir = tmp.resolve("install/exeAgent_nolibs");
        ExportProperties.exportProperties(toolDir.resolve("config.conf").toString());
        try {
            // The tool starts with its own directory's config.conf and must exit with 0; its
            // output is shown in the test's output.
            Process tool = new ProcessBuilder(toolDir.resolve("CyberTriageCLI.exe").toString()).inheritIO().start();
            assertEquals(0, tool.waitFor());
        } finally {
            // In finally, so the service stops even when the tool fails or the assertion throws.
            service.shutdown();
        }

        // The tool names the collection after this machine, so the search compares lower-case with
        // a prefix match.
        String host = InetAddress.getLocalHost().getHostName().toLowerCase();
        List<Collection> collections = new ArrayList<>();
        // Every incident is searched, because the test does not know which incident the tool's
        // collection went into.
        for (Incident incident : IncidentManager.getInstance().listIncidents()) {
            collections.addAll(IncidentManager.getInstance().listCollections(incident.getIncidentId()));
        }
        Collection collection = collections.stream()
                .filter(c -> c.getIngestType() == SessionIngestType.REMOTE_AGENT_MANUAL && c.getHostName().startsWith(host))
                .findFirst().orElseThrow();
        assertEquals(SessionState.COMPLETED, TestIngest.awaitIngest(collection.getCollectionId()));
        // A hand-started tool sends processes and network only.
        assertEquals(List.of(ScanOption.PROCESSES, ScanOption.NETWORK),
                IncidentManager.getInstance().getCollection(collection.getCollectionId()).orElseThrow().getScannedOptions());
        // the tool's own process is among the running processes it sent
        List<CTProcessInstance> processes = SessionItemsManager.getInstance().getProcessInstance(collection.getCollectionId(),
                new ProcessQueryConstraints.JSONParamAdaptor(new ProcessQueryConstraints()));
        // Finds the tool itself by the "collectiontool.dir" argument of its own process; the
        // failure message lists every process with its arguments.
        assertTrue(processes.stream().anyMatch(p -> p.getArguments().orElse("").contains("collectiontool.dir")),
                processes.stream().map(p -> p.getDisplayName() + " " + p.getArguments()).toList().toString());
    }

    /**
     * A new host of its own incident, as the wizard adds it, with the tool installed.
     */
    private long startWith(SessionIngestType type) throws Exception {
        // Reinstalls the tool in this test's tmp folder, which every run of this test uses.
        TestCollectionTool.install(tmp.resolve("install"));
        Incident incident = IncidentManager.getInstance().addIncident("Incident-" + System.nanoTime(), "");
        // A new incident per call, named with nanoTime so names do not repeat, holding one host
        // "ws01" of the given ingest type.
        return IncidentManager.getInstance().addCollection(incident.getIncidentId(), "ws01", System.currentTimeMillis(),
                false, false, false, type, Map.of()).getCollectionId();
    }

    /**
     * Runs the tool as a wizard's host collection or a file's content collection does, on a port of its own.
     */
    private static void runTool(long collectionId, String path, boolean logical, boolean skipContent, String collectFile)
            throws Exception {
        // initAgent(false) prepares the manager before the task is made from it.
        CyberAgentManager manager = new CyberAgentManager();
        manager.initAgent(false);
        // logical chooses a folder walk over an image read, skipContent records files without
        // their content, and collectFile (null for a whole run) names the one file whose content
        // is wanted.
        CyberAgentManager.LocalAgentTask task = manager.new LocalAgentTask(collectionId, "ws01", System.currentTimeMillis(),
                path, "us,fs", collectFile, false, skipContent, false, logical, false);
        // run executes the task on the test thread; get then returns only after it finished, and
        // ingest must then reach COMPLETED.
        task.run();
        task.get();
        assertEquals(SessionState.COMPLETED, TestIngest.awaitIngest(collectionId));
    }

    /**
     * The stored contents of the collected files at the path, read back from the file store.
     */
    private static List<String> collectedContents(long collectionId, String path) throws Exception {
        // Only files whose content was collected yield a string, so a file recorded without
        // content gives an empty list.
        return SessionItemsManager.getInstance().getFilesByPath(collectionId, path).stream()
                .filter(CTFile::wasContentCollected)
                .map(file -> {
                    try {
                        // The file store client for the configured mode serves content by the MD5
                        // hash of the file.
                        return new String(FileDataClientFactory.getFDC(LocalRuntimeConfigMgr.getRuntimeConfig().getMode())
                                .downloadFile(file.getMD5Hash()), StandardCharsets.UTF_8);
                    } catch (Exception ex) {
                        // Rethrown unchecked, because the lambda of map cannot throw a checked
                        // exception.
                        throw new IllegalStateException(ex);
                    }
                }).toList();
    }

    private static void run(String... command) throws Exception {
        // Waits for the command and fails with the command line as the message unless it exits
        // with 0.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), String.join(" ", command));
    }
}
