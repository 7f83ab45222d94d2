/*
 * Starts JavaFX and test databases with a memory-image collection, installs a licence that
 * supports analytics, and gives TestIngest a scan output written through CTJSONGenerator calls.
 * The calls come in scan order: header, params, collection info, one process, progress and work
 * done, then a cancellation message and footer, written twice. The test checks how the returned
 * text ends, the collection's ingest and phase states, the single stored process, and the progress
 * seen by a TaskEvent subscriber. The subscriber is unregistered and the databases are stopped in
 * finally.
 */
package com.dorrolia.df.cybertriage.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.PhaseState;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestIngest;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.TaskInfo;
import com.dorrolia.df.cybertriage.core.event.session.TaskEvent;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.model.ProcessQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.license.TestLicenses;
import com.google.common.eventbus.Subscribe;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The memory scan output as the program ingests it (CreateSessionStandardModeTask.processMemoryJson):
 * what the scan driver writes with CTJSONGenerator, read by StreamingJSONParser into a collection.
 */
class CTJSONGeneratorTest {

    /**
     * JUnit supplies a fresh directory for each test, so the databases do not meet files from
     * another run.
     */
    @TempDir
    Path contentDir;

    @Test
    void scanOutputIsIngestedWithItsProcessAndProgressAndEndsAtTheFirstFooter() throws Exception {
        TestFx.start();
        long collectionId = TestDatabases.startWithCollection(contentDir, SessionIngestType.MEMORY_IMAGE);
        // Only supportsAnalytics is switched on; every other boolean the licence is asked for
        // answers false through TestLicenses.of.
        TestLicenses.use(TestLicenses.of(Map.of("supportsAnalytics", true), Map.of()));
        // A copy-on-write list lets the subscriber add entries from another thread while the test
        // streams over the list afterwards.
        List<TaskInfo> progress = new CopyOnWriteArrayList<>();
        Object listener = new Object() {
            @Subscribe
            public void handle(TaskEvent event) {
                progress.add(event.getTaskInfo());
            }
        };
        GlobalEventManager.get().registerEventSubscriber(listener);
        try {
            // The lambda receives the generator that the ingest reads from, and the written text
            // comes back for the checks below.
            String json = TestIngest.ingest(collectionId, generator -> {
                generator.writeJSONHeader();
                generator.writeParams("C:\\images\\host.mem");
                generator.writeJSONObject("collectionInfo", Map.of(FieldName.AGENT_VERSION.toString(), "4.5.0",
                        FieldName.TIME.toString(), "2024-03-01T11:15:00Z"));
                // The process's source info marks it as read from memory, and its numbers are
                // Integers.
                generator.writeJSONObject("process", Map.of(FieldName.PID.toString(), 4, FieldName.PPID.toString(), 0,
                        FieldName.NAME.toString(), "System", FieldName.PATH.toString(), "",
                        FieldName.SOURCE_INFO.toString(), Map.of(FieldName.SOURCE_TYPE.toString(), SourceInfo.SourceType.MEMORY.toString())));
                generator.writerProgressMessage("Generating process list - pslist", null);
                generator.writerWorkDoneMessage(15, true);
                // This first cancellation and footer are where the ingest stops; the repeat below
                // must still leave the text ending in a closing brace on a line of its own.
                generator.writerProgressMessage("Analysis cancelled.", null, false);
                generator.writeJSONFooter();
                // The scan driver may report a cancellation more than once.
                generator.writerProgressMessage("Analysis cancelled.", null, false);
                generator.writeJSONFooter();
            });
            // a receiver spooling the stream to disk knows its end by the "}" on a line of its own
            assertTrue(json.endsWith("\n}\n"), json);

            Collection collection = IncidentManager.getInstance().getCollection(collectionId).get();
            // A cancelled scan still ends the ingest in the COMPLETED state.
            assertEquals(SessionState.COMPLETED, collection.getIngestState());
            // one output section: the params ask the ingest to skip the second phase
            assertEquals(PhaseState.NOT_REQUESTED, collection.getPhase2State());
            List<CTProcessInstance> processes = SessionItemsManager.getInstance().getProcessInstance(collectionId,
                    new ProcessQueryConstraints.JSONParamAdaptor(new ProcessQueryConstraints()));
            // Exactly one process, System, is stored; mapping to display names makes a failure
            // show what was stored.
            assertEquals(List.of("System"), processes.stream().map(CTProcessInstance::getDisplayName).toList());
            // work done repeats the last message, since the ingest shows progress only with one
            assertTrue(progress.stream().anyMatch(info -> info.getWorkDone() == 15
                    && "Generating process list - pslist".equals(info.getMessage())), progress.toString());
        } finally {
            GlobalEventManager.get().unregisterEventSubscriber(listener);
            TestDatabases.stop();
        }
    }
}
