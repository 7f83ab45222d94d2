/*
 * Runs a server-mode instance inside the test process and drives it as a remote client would. One
 * setup stages SQLite databases, loopback ports, a keystore, the settings file and a licence, then
 * starts the REST API, the broker relay and the ingest service, and last a client-side bus
 * listener. The tests share the static config, the ingest port and one thread pool, and reach the
 * server over HTTPS, the REST client, the broker and the ingest port. Teardown stops global state,
 * the pool, the API server, the REST client and the databases.
 */
package com.dorrolia.df.cybertriage.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.api.services.EmbeddedAPIServer;
import com.dorrolia.df.cybertriage.api.services.RestClient;
import com.dorrolia.df.cybertriage.api.services.config.Credential;
import com.dorrolia.df.cybertriage.client.AdminResourceClient;
import com.dorrolia.df.cybertriage.client.SecureJSONStreamer;
import com.dorrolia.df.cybertriage.core.config.ConfigManager;
import com.dorrolia.df.cybertriage.core.config.DatabaseType;
import com.dorrolia.df.cybertriage.core.config.RuntimeConfig;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestIngest;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.core.db.TestKeystore;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.MQBroadcastEvent;
import com.dorrolia.df.cybertriage.core.event.psa.NewIncidentEvent;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManagerClientImpl;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry.WatchlistEntryType;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry.WatchlistType;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntryManager;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.TestLicenses;
import com.dorrolia.df.cybertriage.services.ClientStartupServiceImp;
import com.dorrolia.df.cybertriage.services.ServerStartupServiceImp;
import com.dorrolia.df.cybertriage.services.ServiceLaunchException;
import com.dorrolia.df.cybertriage.services.SharedStartupItems;
import com.dorrolia.df.cybertriage.utils.ModuleSettings;
import com.dorrolia.df.cybertriage.utils.SelfSignedCertTrustingClientFactory;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The team-server job end to end: the embedded REST API started on its staged settings and
 * keystore serves a client-mode incident manager on this machine, and its embedded broker carries
 * the server's new-incident announcement to a client's bus.
 */
class TeamServerRestTest {

    @TempDir
    static Path dir;

    /**
     * Returned by TestDatabases.use; every test reads host name, ports, password and app-data
     * paths from it.
     */
    private static RuntimeConfig config;
    /**
     * The port the collection-tool communication setting is set to, and the one the streaming test
     * sends to.
     */
    private static int ingestPort;
    /**
     * Given to both startup services and to the extra server of the launch test; shutdownNow in
     * teardown stops whatever they left running.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * SV start on this machine: databases, staged certificate and settings, REST API with its
     * embedded broker, global state; the client side takes its key from validate-credentials.
     */
    @BeforeAll
    static void startTeamServer() throws Exception {
        // The content databases live under the temp dir; the mode is switched to SERVER right
        // after.
        config = TestDatabases.use(DatabaseType.SQLITE, dir.resolve("content"));
        config.setMode(RuntimeMode.SERVER);
        config.setServerHostName("localhost");
        // Each port comes from freePort, so runs do not depend on fixed port numbers.
        config.setRestApiPort(freePort());
        config.setServerHealthPort(freePort());
        config.setActiveMQPort(freePort());
        // The password is saved under the same host name the config uses, and the incident test
        // sends it back to get the REST key.
        config.savePassword("localhost", "team-pw");
        Path install = dir.resolve("install");
        // The install tree must exist before the certificate is staged from it.
        config.setCyberTriageInstallationDirectory(install.toString());
        makeInstallTree(install);

        // Runs after the database type and content path are set, since the provider is initialised
        // from the config.
        CoreDatabaseProvider.initialize();
        ingestPort = freePort();
        // Stored before the ingest service is started, so the service and the streaming test agree
        // on the port.
        ConfigManager.getInstance().updateCollectionToolCommunicationPortNumber(ingestPort);
        // The licence is in place before any service starts.
        useTeamServerLicense();
        // the ingest's request handler is a JavaFX task
        TestFx.start();
        // The certificate is staged before the REST API starts, since the API serves HTTPS with
        // it.
        SharedStartupItems.stageCertificateFile();
        // An anonymous subclass runs the server's startup steps in the order this test needs,
        // instead of one full start.
        var server = new ServerStartupServiceImp() {
            void stageSettingsAndStartBus() throws Exception {
                stageServerSettingsFile();
                // Starts the API with the "server" command and the settings file just staged under
                // the app-data config directory.
                EmbeddedAPIServer.get().run(new String[]{"server",
                    Paths.get(config.getAppDataPath(), "config", "v3", "settings.yml").toString()});
                initializeMQConnectionPoolFactory();
                // The relay forwards local bus events to the broker, which is how a locally posted
                // announcement can reach the client listener.
                registerLocalBusToActiveMQRelay();
                setExecutorService(executor);
                // The ingest service runs on the executor set just before it.
                startJSONIngestServerService();
            }
        };
        // The client subclass only joins the broker: connection pool, listener container and the
        // announcements topic.
        var client = new ClientStartupServiceImp() {
            void listenToTheBus() throws Exception {
                initializeMQConnectionPoolFactory();
                startMQMessageListenerContainer();
                registerPublicServiceAnnouncementsTopicListener();
            }
        };
        client.setExecutorService(executor);
        // The server side starts first so that the broker exists before the client listener
        // connects to it.
        server.stageSettingsAndStartBus();
        RestClient.initialize();
        server.updateGlobalState();
        // The client joins last, after the REST client is ready and global state is updated, which
        // the tests read the REST key from.
        client.listenToTheBus();
    }

    @AfterAll
    static void stopTeamServer() throws Exception {
        GlobalState.shutdown();
        executor.shutdownNow();
        EmbeddedAPIServer.get().stop();
        RestClient.shutdown();
        TestDatabases.stop();
    }

    @Test
    void incidentAddedOnTheServerReachesTheClientOverRestAndTheBus() throws Exception {
        // The server's key, read before it is blanked, so the key the client fetches can be
        // compared to it.
        String serverKey = GlobalState.getRestAPIKey();
        // Filled by the subscriber on whichever thread delivers the event; the test waits on it
        // with a timeout.
        BlockingQueue<NewIncidentEvent> announced = new LinkedBlockingQueue<>();
        Object subscriber = new Object() {
            @Subscribe
            public void handle(NewIncidentEvent event) {
                // Only events that came back through the broker count; the local post of the
                // announcement is skipped.
                if (event.getEventSource() == MQBroadcastEvent.Source.Remote) {
                    announced.add(event);
                }
            }
        };
        try {
            // Registered before the incident is added so no announcement can be missed.
            GlobalEventManager.get().registerEventSubscriber(subscriber);
            Incident added = IncidentManager.getInstance().addIncident("Team-Incident-1", "added on the server");

            // CL: the key comes from validate-credentials, the incident through the REST client
            GlobalState.updateRestAPIKey("");
            // The key was blanked just before, so a non-blank key here can only come from the
            // validate-credentials call with the saved user and password.
            String clientKey = ConfigManager.getClientInstance(config.getServerHostName(), String.valueOf(config.getRestApiPort()))
                    .getRestAPIKey(new Credential(config.getUserId(), config.getPassword("localhost"))).getData();
            assertFalse(clientKey.isBlank());
            assertEquals(serverKey, clientKey);
            // The REST calls that follow send this key.
            GlobalState.updateRestAPIKey(clientKey);

            // Reads the incident back through the REST client rather than from the server's own
            // manager.
            Optional<Incident> seen = new IncidentManagerClientImpl().getIncident(added.getIncidentId());
            assertTrue(seen.isPresent());
            assertEquals("Team-Incident-1", seen.get().getName());
            assertEquals("added on the server", seen.get().getDescription());

            // The client's listener drops events of its own process as loopbacks, so the
            // announcement carries the origin of a separate server process.
            NewIncidentEvent announcement = new NewIncidentEvent(added.getIncidentId());
            announcement.setOriginId("team-server-process");
            // Posted on the local bus; the relay sends it to the broker and the client listener
            // posts it back marked Remote.
            GlobalEventManager.get().postEvent(announcement);
            // poll gives null after 20 seconds; a null is compared as null so the assertion fails
            // instead of throwing.
            NewIncidentEvent event = announced.poll(20, TimeUnit.SECONDS);
            assertEquals(added.getIncidentId(), event == null ? null : event.getIncidentId());
        } finally {
            // Unregistered in finally so the subscriber does not stay on the shared bus for the
            // other tests.
            GlobalEventManager.get().unregisterEventSubscriber(subscriber);
        }
    }

    /**
     * The client's status check (Deployment › Test, start diagnostics) reads the server's health
     * page, which tells of each check whether it is healthy.
     */
    @Test
    void theClientsStatusCheckAcceptsTheServersHealthPage() throws Exception {
        AdminResourceClient admin = new AdminResourceClient(true, config.getServerHostName(), String.valueOf(config.getRestApiPort()));
        assertTrue(admin.requestServiceStatus());
        String page = admin.getResourceTarget().path("service-status").request("text/html").get(String.class);
        // The health page is an HTML table with one row per check: name, healthy flag and an empty
        // third cell.
        assertTrue(page.contains("<tr><td>REST API Services</td><td>true</td><td></td></tr>"), page);
    }

    /**
     * A page of another site that calls the API gets no leave to send the browser's credentials.
     */
    @Test
    void aCallFromAPageOfAnotherSiteIsNotAllowedCredentials() throws Exception {
        // A plain HTTPS request outside the REST client, so only the headers set here are sent.
        HttpGet get = new HttpGet("https://localhost:" + config.getRestApiPort() + "/api/admin/service-status");
        // An Origin header naming another site, as a browser would send it.
        get.setHeader("Origin", "https://site.example");
        // The client accepts the self-signed certificate from the staged keystore; both are closed
        // by the try.
        try (CloseableHttpClient http = SelfSignedCertTrustingClientFactory.getTrustyClient();
                CloseableHttpResponse response = http.execute(get)) {
            // The request itself is served; only the credentials header is missing.
            assertEquals(200, response.getStatusLine().getStatusCode());
            assertNull(response.getFirstHeader("Access-Control-Allow-Credentials"));
        }
    }

    /**
     * A settings file that the REST API cannot read ends the server's start with a launch error.
     */
    @Test
    void aRestApiThatCannotStartFailsTheLaunch() throws Exception {
        // The same settings file the running API was started with.
        Path settings = Paths.get(config.getAppDataPath(), "config", "v3", "settings.yml");
        // The readable content is kept so the finally block can put it back for later tests.
        byte[] readable = Files.readAllBytes(settings);
        // The setting name carries the app version, so it is set for the version now running
        // before the API start.
        ModuleSettings.setConfigSetting("CyberTriage", "REST_PORT_FW_DLG_SHOWN_" + VersionInfo.getAppVersion(), "yes");
        var server = new ServerStartupServiceImp() {
            void startRestApi() throws ServiceLaunchException {
                setExecutorService(executor);
                startEmbeddedRESTAPIServer();
            }
        };
        try {
            // An unclosed flow sequence, which cannot be parsed as YAML.
            Files.writeString(settings, "server:\n  applicationConnectors: [\n");
            assertThrows(ServiceLaunchException.class, server::startRestApi);
        } finally {
            Files.write(settings, readable);
        }
    }

    /**
     * A REST caller names the entry type by its constant; the entry is checked by its type and
     * stored in the threat-intel database.
     */
    @Test
    void aWatchlistEntryAddedOverRestIsListed() throws Exception {
        // Requests carry the REST key from global state in the restApiKey header.
        WebTarget threatIntel = RestClient.get().target("https://localhost:" + config.getRestApiPort() + "/api/threat-intel");
        // A one-entry JSON array; %s takes the md5 being tried.
        String entry = "[{\"watchlistType\":\"Badlist\",\"watchlistEntryType\":\"HASH\",\"md5\":\"%s\",\"state\":\"USER_ENTERED\"}]";
        // The first value is not hex and should be refused with 400; the second is 32 hex digits
        // in mixed case and should be accepted with 200.
        for (String md5 : List.of("not-a-hash", "0123456789ABCDEF0123456789abcdef")) {
            try (Response response = threatIntel.path("add-watchlist-entries").request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .post(Entity.entity(String.format(entry, md5), MediaType.APPLICATION_JSON))) {
                assertEquals(md5.equals("not-a-hash") ? 400 : 200, response.getStatus(), md5);
            }
        }
        // Exactly one HASH entry, lowercased, must be listed: the accepted hash is stored in lower
        // case and the refused one not at all.
        assertEquals(List.of("0123456789abcdef0123456789abcdef"), WatchlistEntryManager.get().loadCurrentWatchlistEntriesFromDb(WatchlistType.Badlist)
                .stream().filter(listed -> listed.getWatchlistEntryType() == WatchlistEntryType.HASH).map(WatchlistEntry::getMd5).toList());
    }

    /**
     * A collection file streamed to the server's ingest port as the client streams it; its target
     * info is read back over REST.
     */
    @Test
    void targetInfoOfAStreamedCollectionIsReadBackOverRest() throws Exception {
        Incident incident = IncidentManager.getInstance().addIncident("Team-Incident-2", "");
        // The collection must exist before its id is given to the streamer.
        long collectionId = IncidentManager.getInstance().addCollection(incident.getIncidentId(), "ws02", System.currentTimeMillis(),
                false, false, false, SessionIngestType.COLLECTION_FILE, Map.of()).getCollectionId();
        // One agent output with a section holding the target info fields, followed by an
        // end-of-section marker.
        String json = new Gson().toJson(Map.of("cyberTriageAgentOutput", List.of(
                Map.of("cyberTriageOutputSection", List.of(Map.of(DataTypeName.TARGET_INFO.toString(),
                        Map.of(FieldName.LOCAL_HOST_NAME.toString(), "ws02", FieldName.AGENT_VERSION.toString(), "3.2",
                                FieldName.WINDOWS_PRODUCT_NAME.toString(), "Windows 10 Pro")))),
                Map.of("cyberTriageEndOfSection", "1"))));
        // The JSON is sent as a single newline-terminated line to the ingest port.
        new SecureJSONStreamer(ingestPort, config.getServerHostName(), collectionId,
                new ByteArrayInputStream((json + "\n").getBytes(StandardCharsets.UTF_8))).run();
        // Waits until the collection's ingest ends and checks its final state.
        assertEquals(SessionState.COMPLETED, TestIngest.awaitIngest(collectionId));

        // Read through the client-side manager, which fetches over REST.
        Map<String, Object> targetInfo = new SessionItemsManagerClientImpl().getTargetInfo(collectionId);
        assertEquals("ws02", targetInfo.get(FieldName.LOCAL_HOST_NAME.toString()));
        assertEquals("3.2", targetInfo.get(FieldName.AGENT_VERSION.toString()));
        assertEquals("Windows 10 Pro", targetInfo.get(FieldName.WINDOWS_PRODUCT_NAME.toString()));
    }

    /**
     * A paid client-server licence with two concurrent collections, as the licence check leaves one.
     */
    private static void useTeamServerLicense() throws Exception {
        // The first map gives licence method names and the values they return.
        TestLicenses.use(TestLicenses.of(Map.of("getLicenseMode", License.LicenseMode.CLIENT_SERVER,
                "getMaxConcurrentCollections", 2, "getMaxClients", 2, "supportsAnalytics", true, "supportsBatching", true), Map.of()));
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free loopback port; the socket is closed on return so the
        // port can be used.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * The install tree's keystore (made with keytool as the build makes it) and settings.yml.
     */
    private static void makeInstallTree(Path install) throws Exception {
        // The keystore goes under cert in the install tree.
        TestKeystore.make(install.resolve("cert"));
        Files.createDirectories(install.resolve("config"));
        // settings.yml is copied from release/config, relative to the working directory of the
        // test run.
        Files.copy(Paths.get("release", "config", "settings.yml"), install.resolve("config").resolve("settings.yml"));
    }
}
