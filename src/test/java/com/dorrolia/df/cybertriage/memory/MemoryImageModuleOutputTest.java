/*
 * Runs a scripted memory image scan in which one Volatility module fails and the others answer,
 * then ingests the scan's JSON into a collection and reads back its errors and processes. The
 * shell case patterns given to answerVolatility decide what each plugin prints. ImageScannerDriver
 * writes the whole scan into an in-memory stream, and StreamingJSONParser feeds that stream to the
 * collection. The order matters: the databases, caches, license and air-gapped flag are set up
 * before the driver runs, and the errors and processes are read only once awaitIngest reports
 * COMPLETED.
 */
package com.dorrolia.df.cybertriage.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.core.db.TestIngest;
import com.dorrolia.df.cybertriage.core.db.TestInstallTree;
import com.dorrolia.df.cybertriage.core.ingest.StreamingJSONParser;
import com.dorrolia.df.cybertriage.core.items.SessionErrorManager;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.model.ProcessQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.TestLicenses;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The output of the Volatility modules as a memory image scan reads it: a module that fails keeps
 * its messages, a service of its own is its process, and a socket on any address does not cost the
 * connections beside it.
 */
class MemoryImageModuleOutputTest {

    /**
     * Holds the content store, the install tree with its scripted Volatility, and the image, all
     * removed after the test.
     */
    @TempDir
    Path dir;

    /**
     * The license that was active before the test, so that tearDown can put it back.
     */
    private License previousLicense;

    @AfterEach
    void tearDown() throws Exception {
        // Restores the license before stopping the databases, so later tests start from the
        // license they expect.
        TestLicenses.use(previousLicense);
        TestDatabases.stop();
    }

    @Test
    void aFailedModuleKeepsItsMessagesAndServicesAndConnectionsAreRead() throws Exception {
        TestFx.start();
        // Starts the databases with one memory-image collection; its id is where the parsed scan
        // lands and where errors and processes are queried.
        long collectionId = TestDatabases.startWithCollection(dir.resolve("content"), SessionIngestType.MEMORY_IMAGE);
        // Subscribing the caches before the parse lets them follow this ingest.
        TestIngest.subscribeCaches();
        // A license with analytics turned on, so the scan's process results are analysed; the one
        // it replaces is kept for tearDown.
        previousLicense = TestLicenses.use(TestLicenses.of(Map.of("supportsAnalytics", true), Map.of()));
        // No online lookups during the process heuristics.
        GlobalState.setAirGapped(true);
        // pslist finds the print spooler, which svcscan -v lists as a service of its own with no service DLL; cmdline
        // fails without output; netscan finds a UDP socket on any address and a TCP connection
        TestInstallTree.answerVolatility(TestInstallTree.make(dir.resolve("install")), "*\" pslist \"*)"
                + " echo '{\"columns\": [\"Name\", \"PID\", \"PPID\", \"Start\"], \"rows\": [[\"spoolsv.exe\", 4242, 612, \"2024-03-01 11:15:00 UTC+0000\"]]}';;\n"
                + "*\" svcscan \"*) echo '{\"columns\": [\"ServiceName\", \"DisplayName\", \"ServiceType\", \"State\", \"PID\", \"BinaryPath\", \"ServiceDll\"], \"rows\":"
                + " [[\"Spooler\", \"Print Spooler\", \"SERVICE_WIN32_OWN_PROCESS\", \"SERVICE_RUNNING\", 4242, \"C:/Windows/System32/spoolsv.exe\", null]]}';;\n"
                + "*\" cmdline \"*) echo 'No suitable address space mapping found' >&2; exit 1;;\n"
                + "*\" netscan \"*) echo '{\"columns\": [\"Offset(P)\", \"Proto\", \"LocalAddr\", \"ForeignAddr\", \"State\", \"PID\", \"Owner\", \"Created\"], \"rows\":"
                + " [[1, \"UDPv4\", \"*:*\", \"*:*\", \"\", 4242, \"spoolsv.exe\", \"2024-03-01 11:15:00 UTC+0000\"],"
                + " [2, \"TCPv4\", \"10.0.0.5:49700\", \"10.0.0.9:443\", \"ESTABLISHED\", 4242, \"spoolsv.exe\", \"2024-03-01 11:15:00 UTC+0000\"]]}';;\n");
        // 4096 zero bytes: the scripted plugins print fixed output whatever the image holds, so
        // only the path matters.
        Path image = Files.write(dir.resolve("ws01.mem"), new byte[4096]);

        ByteArrayOutputStream json = new ByteArrayOutputStream();
        // The collection time, 2024-03-01 12:00 UTC, is 45 minutes after the spooler's start time
        // in the pslist and netscan rows; every ScanOption is requested, so every module runs.
        ImageScannerDriver driver = new ImageScannerDriver("ws01", Instant.parse("2024-03-01T12:00:00Z").toEpochMilli(), image.toString(), json, List.of(ScanOption.values()))
                .autodetectProfileAndOffset();
        driver.run();

        // Parses the whole scan as a single UTF-8 string into the collection; a null stream name
        // and false are passed as the memory-image flow uses them.
        new StreamingJSONParser(new JsonReader(new StringReader(json.toString(StandardCharsets.UTF_8))), collectionId, null, false).parse();
        assertEquals(SessionState.COMPLETED, TestIngest.awaitIngest(collectionId));
        List<String> errors = SessionErrorManager.getInstance().getErrors(collectionId).stream()
                .map(error -> error.getTitle() + " " + error.getDescription()).toList();
        // The failed module's stderr line is kept inside the error's description, after its title.
        assertTrue(errors.contains("Volatility module 'cmdline' had errors. Module output (No suitable address space mapping found)"), errors.toString());
        // The UDP row on *:* has an empty state, yet no error names 'netstat', so that row does
        // not cost the module its TCP connection.
        assertTrue(errors.stream().noneMatch(error -> error.contains("'netstat'")), errors.toString());
        List<CTProcessInstance> processes = SessionItemsManager.getInstance().getProcessInstance(collectionId,
                new ProcessQueryConstraints.JSONParamAdaptor(new ProcessQueryConstraints()));
        // One process only: svcscan's own-process service with PID 4242 marks the pslist process
        // 4242 as a service.
        assertEquals(List.of("spoolsv.exe 4242 true"), processes.stream()
                .map(process -> process.getDisplayName() + " " + process.getPID() + " " + process.isService()).toList());
    }
}
