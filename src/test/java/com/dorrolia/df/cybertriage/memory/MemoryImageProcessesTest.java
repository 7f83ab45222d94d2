package com.dorrolia.df.cybertriage.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.core.db.TestIngest;
import com.dorrolia.df.cybertriage.core.db.TestInstallTree;
import com.dorrolia.df.cybertriage.core.ingest.StreamingJSONParser;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.model.ProcessQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.license.TestLicenses;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The processes that the memory image job finds in an image, as the Processes tab of the host
 * lists them.
 */
class MemoryImageProcessesTest {

    @TempDir
    Path dir;

    @Test
    void aProcessThatPslistFindsInTheImageIsListed() throws Exception {
        TestFx.start();
        long collectionId = TestDatabases.startWithCollection(dir.resolve("content"), SessionIngestType.MEMORY_IMAGE);
        try {
            TestLicenses.use(TestLicenses.of(Map.of("supportsAnalytics", true), Map.of()));
            // the heuristics of a process would ask the vendor's cloud
            GlobalState.setAirGapped(true);
            // pslist answers with one process; every other plugin is the install tree's stand-in, which finds nothing
            Path volatility = TestInstallTree.make(dir.resolve("install")).resolve("volatility");
            Files.move(volatility.resolve("volatility-a438e76.exe"), volatility.resolve("stand-in"));
            Files.writeString(volatility.resolve("volatility-a438e76.exe"), "#!/bin/sh\ncase \" $* \" in *\" pslist \"*)"
                    + " echo '{\"columns\": [\"Name\", \"PID\", \"PPID\", \"Start\"], \"rows\": [[\"evil.exe\", 4242, 612, \"2024-03-01 11:15:00 UTC+0000\"]]}';;\n"
                    + "*) exec \"$(dirname \"$0\")/stand-in\" \"$@\";;\nesac\n");
            Files.setPosixFilePermissions(volatility.resolve("volatility-a438e76.exe"), PosixFilePermissions.fromString("rwxr-xr-x"));

            ByteArrayOutputStream json = new ByteArrayOutputStream();
            new ImageScannerDriver("ws01", System.currentTimeMillis(), Files.write(dir.resolve("ws01.mem"), new byte[4096]).toString(), json,
                    List.of(ScanOption.PROCESSES)).autodetectProfileAndOffset().run();
            new StreamingJSONParser(new JsonReader(new StringReader(json.toString(StandardCharsets.UTF_8))), collectionId, null, false).parse();
            assertEquals(SessionState.COMPLETED, TestIngest.awaitIngest(collectionId));

            List<CTProcessInstance> processes = SessionItemsManager.getInstance().getProcessInstance(collectionId,
                    new ProcessQueryConstraints.JSONParamAdaptor(new ProcessQueryConstraints()));
            assertEquals(List.of("evil.exe 4242 612"), processes.stream()
                    .map(process -> process.getDisplayName() + " " + process.getPID() + " " + process.getPPID()).toList());
        } finally {
            TestDatabases.stop();
        }
    }
}
