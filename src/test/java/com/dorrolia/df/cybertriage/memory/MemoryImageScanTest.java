/*
 * Scans a memory image end to end: profile and KDBG offset detection, every module run, then
 * ingest of the resulting JSON into a memory-image collection, followed by checks of its errors,
 * processes and process analysis results. The scripted Volatility answers only pslist, so every
 * other module reports no results. The driver's output stream is checked for its end marker, then
 * parsed. State shared through singletons (databases, caches, license, air-gapped flag) is set up
 * before the scan and undone in tearDown.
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
import com.dorrolia.df.cybertriage.core.error.SessionErrorRecord;
import com.dorrolia.df.cybertriage.core.ingest.StreamingJSONParser;
import com.dorrolia.df.cybertriage.core.items.SessionErrorManager;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.model.ProcessQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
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
 * A memory image as Add Host › Memory Image takes it: kdbgscan detects the profile and KDBG
 * offset, every module of the scan runs on the image, and the resulting collection is ingested;
 * the process that pslist finds is listed as the Processes tab lists it.
 */
class MemoryImageScanTest {

    @TempDir
    Path dir;

    private License previousLicense;

    @AfterEach
    void tearDown() throws Exception {
        TestLicenses.use(previousLicense);
        TestDatabases.stop();
    }

    @Test
    void aMemoryImageIsScannedToTheEndAndItsProcessesListed() throws Exception {
        TestFx.start();
        // The collection the parsed scan is written to; errors and processes are read back by this
        // id.
        long collectionId = TestDatabases.startWithCollection(dir.resolve("content"), SessionIngestType.MEMORY_IMAGE);
        // the caches follow the ingest as after the launch, so the heuristics read the collection time the image sent
        TestIngest.subscribeCaches();
        previousLicense = TestLicenses.use(TestLicenses.of(Map.of("supportsAnalytics", true), Map.of()));
        // the heuristics of a process would ask the vendor's cloud
        GlobalState.setAirGapped(true);
        // pslist answers with one process, lsass.exe without its parent wininit.exe; every other plugin is the install
        // tree's stand-in, which finds nothing
        TestInstallTree.answerVolatility(TestInstallTree.make(dir.resolve("install")), "*\" pslist \"*)"
                + " echo '{\"columns\": [\"Name\", \"PID\", \"PPID\", \"Start\"], \"rows\": [[\"lsass.exe\", 4242, 612, \"2024-03-01 11:15:00 UTC+0000\"]]}';;\n");
        // The image's contents are never used; only its path reaches the driver.
        Path image = Files.write(dir.resolve("ws01.mem"), new byte[4096]);

        ByteArrayOutputStream json = new ByteArrayOutputStream();
        // the image was taken shortly after the process started
        ImageScannerDriver driver = new ImageScannerDriver("ws01", Instant.parse("2024-03-01T12:00:00Z").toEpochMilli(), image.toString(), json, List.of(ScanOption.values()))
                .autodetectProfileAndOffset();
        // autodetectProfileAndOffset must run before run(); the expected profile and offset are
        // what the install tree's kdbgscan answer yields.
        assertEquals("Win10x64_19041", driver.getProfile());
        assertEquals("0xf80000000000", driver.getKdbgoffset());
        // Writes the whole scan as JSON into the stream; "Analysis complete." in that JSON shows
        // the driver reached the end of its modules.
        driver.run();
        assertTrue(json.toString(StandardCharsets.UTF_8).contains("Analysis complete."));

        // Same text as the assertion above, this time parsed into the collection; awaitIngest then
        // waits for the ingest to finish and returns its final state.
        new StreamingJSONParser(new JsonReader(new StringReader(json.toString(StandardCharsets.UTF_8))), collectionId, null, false).parse();
        assertEquals(SessionState.COMPLETED, TestIngest.awaitIngest(collectionId));
        // each module answered; the others found nothing
        List<String> errors = SessionErrorManager.getInstance().getErrors(collectionId).stream().map(SessionErrorRecord::getTitle).toList();
        // Only pslist printed rows, so svcscan answering without any is reported as its own error
        // title.
        assertTrue(errors.contains("Volatility module 'svcscan' did not return any results."), errors.toString());
        // No module failed: an answer with no rows is reported, but not as "had errors".
        assertTrue(errors.stream().noneMatch(title -> title.contains("had errors")), errors.toString());
        List<CTProcessInstance> processes = SessionItemsManager.getInstance().getProcessInstance(collectionId,
                new ProcessQueryConstraints.JSONParamAdaptor(new ProcessQueryConstraints()));
        // PID 4242 and parent 612 come straight from the pslist row; 612 has no process of its own
        // in the collection, which is why PROCESS_PARENT_UNEXPECT is the only result expected
        // below, and the start at 11:15 UTC falls 45 minutes before the 12:00 UTC collection time.
        assertEquals(List.of("lsass.exe 4242 612"), processes.stream()
                .map(process -> process.getDisplayName() + " " + process.getPID() + " " + process.getPPID()).toList());
        // the process heuristics score it against the image's collection time: started within the year before it
        assertEquals(List.of(CTAnalysisResult.CTAnalysisResultType.PROCESS_PARENT_UNEXPECT),
                processes.get(0).getAnalysisResults().stream().map(CTAnalysisResult::getType).toList());
    }
}
