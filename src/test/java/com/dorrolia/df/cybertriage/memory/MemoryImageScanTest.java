package com.dorrolia.df.cybertriage.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.core.db.TestInstallTree;
import com.dorrolia.df.cybertriage.core.error.SessionErrorRecord;
import com.dorrolia.df.cybertriage.core.ingest.StreamingJSONParser;
import com.dorrolia.df.cybertriage.core.items.SessionErrorManager;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.TestLicenses;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A memory image as Add Host › Memory Image takes it: kdbgscan detects the profile and KDBG
 * offset, every module of the scan runs on the image, and the resulting collection is ingested.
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
    void aMemoryImageIsScannedToTheEndAndIngested() throws Exception {
        TestFx.start();
        long collectionId = TestDatabases.startWithCollection(dir.resolve("content"), SessionIngestType.MEMORY_IMAGE);
        TestInstallTree.make(dir.resolve("install"));
        previousLicense = TestLicenses.use(TestLicenses.of(Map.of("supportsAnalytics", true), Map.of()));
        Path image = Files.write(dir.resolve("ws01.mem"), new byte[4096]);

        ByteArrayOutputStream json = new ByteArrayOutputStream();
        ImageScannerDriver driver = new ImageScannerDriver("ws01", System.currentTimeMillis(), image.toString(), json, List.of(ScanOption.values()))
                .autodetectProfileAndOffset();
        assertEquals("Win10x64_19041", driver.getProfile());
        assertEquals("0xf80000000000", driver.getKdbgoffset());
        driver.run();
        assertTrue(json.toString(StandardCharsets.UTF_8).contains("Analysis complete."));

        new StreamingJSONParser(new JsonReader(new StringReader(json.toString(StandardCharsets.UTF_8))), collectionId, null, false).parse();
        long deadline = System.currentTimeMillis() + 60_000;
        while (IncidentManager.getInstance().getCollection(collectionId).get().getIngestState() != SessionState.COMPLETED
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(250);
        }
        assertEquals(SessionState.COMPLETED, IncidentManager.getInstance().getCollection(collectionId).get().getIngestState());
        // each module answered, with nothing found
        List<String> errors = SessionErrorManager.getInstance().getErrors(collectionId).stream().map(SessionErrorRecord::getTitle).toList();
        assertTrue(errors.contains("Volatility module 'pslist' did not return any results."), errors.toString());
        assertTrue(errors.stream().noneMatch(title -> title.contains("had errors")), errors.toString());
    }
}
