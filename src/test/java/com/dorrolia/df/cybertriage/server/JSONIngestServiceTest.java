package com.dorrolia.df.cybertriage.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.db.TestCollections;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.core.db.TestKeystore;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.model.ProcessQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.TestLicenses;
import com.dorrolia.df.cybertriage.services.SharedStartupItems;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sleuthkit.datamodel.Score;

/**
 * A live collection as the collection tool delivers it: the JSON stream goes over TLS to the
 * ingest service, and its processes come back from the incident's case database the way the
 * review window asks for them, the look-alike of a system process scored by the heuristics.
 */
class JSONIngestServiceTest {

    @TempDir
    Path contentDir;

    private License previousLicense;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The request handler is a JavaFX task, which reports its state on the FX thread.
     */
    @BeforeAll
    static void startFx() {
        TestFx.start();
    }

    @AfterEach
    void tearDown() throws Exception {
        executor.shutdownNow();
        TestLicenses.use(previousLicense);
        TestDatabases.stop();
    }

    @Test
    void aStreamedCollectionIsStoredAndItsLookAlikeProcessScored() throws Exception {
        long collectionId = TestDatabases.startWithCollection(contentDir, SessionIngestType.REMOTE_AGENT_MANUAL);
        GlobalState.setAirGapped(true);
        TestCollections.subscribeCaches();
        useAnalyticsLicense();
        TestKeystore.make(Path.of(SharedStartupItems.getKeystoreFilePath()).getParent());

        JSONIngestService service = new JSONIngestService(0, 1, JSONIngestService.Mode.OnDemand, collectionId, null, true);
        executor.submit(service);

        try (SSLSocket socket = clientSocket(service.getServerPortNumber())) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            assertEquals("CT_AGENT_RUN", in.readLine());
            out.write(("CT_SESSION_ID=" + collectionId + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            assertTrue(in.readLine().startsWith("CT_SESSION_OK"));
            out.write((collectionJson() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            assertEquals("CT_AGENT_EXIT", in.readLine());
        } finally {
            service.shutdown();
        }

        long deadline = System.currentTimeMillis() + 60_000;
        SessionState state = null;
        while (System.currentTimeMillis() < deadline) {
            state = IncidentManager.getInstance().getCollection(collectionId).get().getIngestState();
            if (state == SessionState.COMPLETED || state == SessionState.ERROR) {
                break;
            }
            Thread.sleep(200);
        }
        assertEquals(SessionState.COMPLETED, state);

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
     * What the collection tool sends: one output section with the host, the run parameters and
     * two running processes, one named like svchost.exe.
     */
    private static String collectionJson() {
        return TestCollections.json(List.of(TestCollections.process(4, "notepad.exe", "/windows/system32/notepad.exe"),
                TestCollections.process(5, "svchosts.exe", "/users/bob/appdata/svchosts.exe")));
    }

    /**
     * A TLS client that trusts the server's own certificate, as the collection tool does.
     */
    private static SSLSocket clientSocket(int port) throws Exception {
        KeyStore trusted = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(SharedStartupItems.getKeystoreFilePath())) {
            trusted.load(in, TestKeystore.PASSPHRASE.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ctx = SSLContext.getInstance("TLSv1.2");
        ctx.init(null, tmf.getTrustManagers(), null);
        SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port);
        socket.setSoTimeout(60_000);
        return socket;
    }

    /**
     * The test's own license, one that allows the analytics.
     */
    private void useAnalyticsLicense() throws Exception {
        previousLicense = TestLicenses.use(TestLicenses.of(Map.of("supportsAnalytics", true), Map.of()));
    }
}
