package com.dorrolia.df.cybertriage.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.api.services.EmbeddedAPIServer;
import com.dorrolia.df.cybertriage.api.services.RestClient;
import com.dorrolia.df.cybertriage.api.services.config.Credential;
import com.dorrolia.df.cybertriage.core.config.ConfigManager;
import com.dorrolia.df.cybertriage.core.config.DatabaseType;
import com.dorrolia.df.cybertriage.core.config.RuntimeConfig;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestKeystore;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.MQBroadcastEvent;
import com.dorrolia.df.cybertriage.core.event.psa.NewIncidentEvent;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.TestLicenses;
import com.dorrolia.df.cybertriage.services.ClientStartupServiceImp;
import com.dorrolia.df.cybertriage.services.ServerStartupServiceImp;
import com.dorrolia.df.cybertriage.services.SharedStartupItems;
import com.google.common.eventbus.Subscribe;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The team-server job end to end: the embedded REST API started on its staged settings and
 * keystore serves a client-mode incident manager on this machine, and its embedded broker carries
 * the server's new-incident announcement to a client's bus.
 */
class TeamServerRestTest {

    @TempDir
    Path dir;

    @Test
    void incidentAddedOnTheServerReachesTheClientOverRestAndTheBus() throws Exception {
        RuntimeConfig config = TestDatabases.use(DatabaseType.SQLITE, dir.resolve("content"));
        config.setMode(RuntimeMode.SERVER);
        config.setServerHostName("localhost");
        config.setRestApiPort(freePort());
        config.setServerHealthPort(freePort());
        config.setActiveMQPort(freePort());
        config.savePassword("localhost", "team-pw");
        Path install = dir.resolve("install");
        config.setCyberTriageInstallationDirectory(install.toString());
        makeInstallTree(install);

        // SV start: databases, staged certificate and settings, REST API, global state
        CoreDatabaseProvider.initialize();
        useTeamServerLicense();
        SharedStartupItems.stageCertificateFile();
        var server = new ServerStartupServiceImp() {
            void stageSettingsAndStartBus() throws Exception {
                stageServerSettingsFile();
                EmbeddedAPIServer.get().run(new String[]{"server",
                    Paths.get(config.getAppDataPath(), "config", "v3", "settings.yml").toString()});
                initializeMQConnectionPoolFactory();
                registerLocalBusToActiveMQRelay();
            }
        };
        var client = new ClientStartupServiceImp() {
            void listenToTheBus() throws Exception {
                initializeMQConnectionPoolFactory();
                startMQMessageListenerContainer();
                registerPublicServiceAnnouncementsTopicListener();
            }
        };
        ExecutorService executor = Executors.newCachedThreadPool();
        client.setExecutorService(executor);
        BlockingQueue<NewIncidentEvent> announced = new LinkedBlockingQueue<>();
        Object subscriber = new Object() {
            @Subscribe
            public void handle(NewIncidentEvent event) {
                if (event.getEventSource() == MQBroadcastEvent.Source.Remote) {
                    announced.add(event);
                }
            }
        };
        server.stageSettingsAndStartBus();
        try {
            RestClient.initialize();
            server.updateGlobalState();
            String serverKey = GlobalState.getRestAPIKey();
            client.listenToTheBus();
            GlobalEventManager.get().registerEventSubscriber(subscriber);
            Incident added = IncidentManager.getInstance().addIncident("Team-Incident-1", "added on the server");

            // CL: the key comes from validate-credentials, the incident through the REST client
            GlobalState.updateRestAPIKey("");
            String clientKey = ConfigManager.getClientInstance(config.getServerHostName(), String.valueOf(config.getRestApiPort()))
                    .getRestAPIKey(new Credential(config.getUserId(), config.getPassword("localhost"))).getData();
            assertFalse(clientKey.isBlank());
            assertEquals(serverKey, clientKey);
            GlobalState.updateRestAPIKey(clientKey);

            Optional<Incident> seen = new IncidentManagerClientImpl().getIncident(added.getIncidentId());
            assertTrue(seen.isPresent());
            assertEquals("Team-Incident-1", seen.get().getName());
            assertEquals("added on the server", seen.get().getDescription());

            // The client's listener drops events of its own process as loopbacks, so the
            // announcement carries the origin of a separate server process.
            NewIncidentEvent announcement = new NewIncidentEvent(added.getIncidentId());
            announcement.setOriginId("team-server-process");
            GlobalEventManager.get().postEvent(announcement);
            NewIncidentEvent event = announced.poll(20, TimeUnit.SECONDS);
            assertEquals(added.getIncidentId(), event == null ? null : event.getIncidentId());
        } finally {
            GlobalEventManager.get().unregisterEventSubscriber(subscriber);
            GlobalState.shutdown();
            executor.shutdownNow();
            EmbeddedAPIServer.get().stop();
            RestClient.shutdown();
            TestDatabases.stop();
        }
    }

    /**
     * A paid client-server licence with two concurrent collections, as the licence check leaves one.
     */
    private static void useTeamServerLicense() throws Exception {
        TestLicenses.use(TestLicenses.of(Map.of("getLicenseMode", License.LicenseMode.CLIENT_SERVER,
                "getMaxConcurrentCollections", 2, "getMaxClients", 2, "supportsAnalytics", true, "supportsBatching", true), Map.of()));
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * The install tree's keystore (made with keytool as the build makes it) and settings.yml.
     */
    private static void makeInstallTree(Path install) throws Exception {
        TestKeystore.make(install.resolve("cert"));
        Files.createDirectories(install.resolve("config"));
        Files.copy(Paths.get("release", "config", "settings.yml"), install.resolve("config").resolve("settings.yml"));
    }
}
