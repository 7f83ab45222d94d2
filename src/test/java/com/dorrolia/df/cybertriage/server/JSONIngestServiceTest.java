package com.dorrolia.df.cybertriage.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.core.db.TestIngest;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.model.ProcessQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.TestLicenses;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sleuthkit.datamodel.Score;

/**
 * A live collection as the collection tool delivers it (TestIngest): its processes come back from
 * the incident's case database the way the review window asks for them, the look-alike of a
 * system process scored by the heuristics.
 */
class JSONIngestServiceTest {

    @TempDir
    Path contentDir;

    private License previousLicense;

    /**
     * The request handler is a JavaFX task, which reports its state on the FX thread.
     */
    @BeforeAll
    static void startFx() {
        TestFx.start();
    }

    @AfterEach
    void tearDown() throws Exception {
        TestLicenses.use(previousLicense);
        TestDatabases.stop();
    }

    @Test
    void aStreamedCollectionIsStoredAndItsLookAlikeProcessScored() throws Exception {
        long collectionId = TestIngest.startWithCollection(contentDir);
        GlobalState.setAirGapped(true);
        useAnalyticsLicense();

        assertEquals(SessionState.COMPLETED, TestIngest.stream(collectionId, collectionJson()));

        List<CTProcessInstance> processes = SessionItemsManager.getInstance().getProcessInstance(collectionId,
                new ProcessQueryConstraints.JSONParamAdaptor(new ProcessQueryConstraints()));
        assertEquals(2, processes.size());
        for (CTProcessInstance process : processes) {
            CTScore expected = process.getDisplayName().equals("svchosts.exe") ? CTScore.LIKELY_NOTABLE : CTScore.UNKNOWN;
            assertEquals(expected, process.getScore(), process.getDisplayName());
        }
        // the review's list of suspicious items
        List<ThreatItem> suspicious = SessionItemsManager.getInstance().getThreatItems(collectionId, Score.Significance.LIKELY_NOTABLE);
        assertEquals(List.of("svchosts.exe"), suspicious.stream()
                .filter(CTProcessInstance.class::isInstance).map(item -> ((CTProcessInstance) item).getDisplayName()).toList());
    }

    /**
     * Two running processes, one named like svchost.exe.
     */
    private static String collectionJson() {
        return TestIngest.collectionJson(List.of(TestIngest.process(4, "notepad.exe", "/windows/system32/notepad.exe"),
                TestIngest.process(5, "svchosts.exe", "/users/bob/appdata/svchosts.exe")));
    }

    /**
     * The test's own license, one that allows the analytics.
     */
    private void useAnalyticsLicense() throws Exception {
        previousLicense = TestLicenses.use(TestLicenses.of(Map.of("supportsAnalytics", true), Map.of()));
    }
}
