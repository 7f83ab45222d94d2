/*
 * Starts JavaFX and a database with one remote-agent collection once for the class, then runs two
 * checks. The first installs a collection tool tree in a temp folder and sets agent-only mode, a
 * server key and a port. It then runs the extract action into a folder, waits for the S3 settings
 * file, closes every window and reads the copied programs, config.conf and S3Config.cfg. The
 * second starts s3proxy as its own java process on a free port with a filesystem store, and checks
 * that the S3 client creates the bucket and writes its test object there.
 */
package com.dorrolia.df.cybertriage.ui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.core.config.ConfigManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.db.TestCollectionTool;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.s3.CTS3Client;
import com.dorrolia.df.cybertriage.s3.CTS3ClientConfig;

import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Extract Collection Tool of the home screen's footer: the tool folders of the install tree with their settings
 * for a target, and the S3 check of its dialog against a local S3 server (s3proxy, copied to target/s3proxy by
 * the build).
 */
class ExtractCollectionToolTest {

    /**
     * Holds the class-wide database content; tmp is a new folder for each test.
     */
    @TempDir
    static Path shared;

    @TempDir
    Path tmp;

    @BeforeAll
    static void start() throws Exception {
        TestFx.start();
        TestDatabases.startWithCollection(shared.resolve("content"), SessionIngestType.REMOTE_AGENT_MANUAL);
    }

    @AfterAll
    static void stop() {
        TestDatabases.stop();
    }

    @Test
    void extractCopiesTheToolFoldersAndWritesTheSettingsForTheTarget() throws Exception {
        TestCollectionTool.install(tmp.resolve("install"));
        // The server key and the port set here are read back from config.conf at the end of the
        // test.
        LocalRuntimeConfigMgr.getRuntimeConfig().setAgentOnlyModeEnabled(true);
        LocalRuntimeConfigMgr.getRuntimeConfig().setAgentMagicNumber("key-1");
        ConfigManager.getInstance().updateCollectionToolCommunicationPortNumber(20443);
        Path usb = Files.createDirectories(tmp.resolve("usb"));
        CTS3ClientConfig s3 = new CTS3ClientConfig("https://s3.example.test", "eu-west-1", "evidence", "id", "secret", "", 3, "");

        TestFx.onFx(() -> {
            Stage owner = new Stage();
            owner.setScene(new Scene(new StackPane()));
            owner.show();
            // The action runs on the FX thread with a shown owner window; the test then polls for
            // S3Config.cfg and treats its existence as the end of the extraction.
            new ExtractAgentAction(owner, usb.toFile(), Optional.of(s3)).handle(new ActionEvent());
            return null;
        });
        Path tool = usb.resolve("CyberTriageCollectionTool_" + VersionInfo.getAppVersion());
        // Up to 300 tries of 100 ms, about 30 s; on timeout the loop just ends and the file
        // assertions below fail.
        for (int i = 0; i < 300 && !Files.exists(tool.resolve("S3Config.cfg")); i++) {
            Thread.sleep(100);
        }
        TestFx.onFx(() -> {
            // Hides every window, dialogs included; the list is copied first because hiding a
            // window removes it from Window.getWindows() while the loop is iterating.
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });

        assertTrue(Files.isExecutable(tool.resolve("CyberTriageCLI.exe")));
        assertTrue(Files.isExecutable(tool.resolve("CyberTriageCLI_XP.exe")));
        assertTrue(Files.isRegularFile(tool.resolve("CyberTriageCLI.jar")));
        Properties conf = new Properties();
        try (Reader in = Files.newBufferedReader(tool.resolve("config.conf"))) {
            conf.load(in);
        }
        // For example, agent-only mode with port 20443 and key "key-1" is expected to give
        // Deployment-mode STAND_ALONE, Ingest-port 20443 and Server-key key-1.
        assertEquals(List.of("STAND_ALONE", "20443", "key-1"),
                List.of(conf.getProperty("Deployment-mode"), conf.getProperty("Ingest-port"), conf.getProperty("Server-key")));
        List<String> s3Config = Files.readAllLines(tool.resolve("S3Config.cfg"));
        assertTrue(s3Config.containsAll(List.of("EndpointOverride=s3.example.test", "Region=eu-west-1", "Bucket=evidence")), s3Config.toString());
    }

    @Test
    void theS3CheckCreatesTheBucketAndUploadsItsTestObject() throws Exception {
        int port;
        // Binds port 0 to learn a free port, then closes the socket so that s3proxy can bind the
        // port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Path store = Files.createDirectories(tmp.resolve("store"));
        // The client's identity and credential must match these values; jclouds' filesystem
        // provider keeps each bucket as a folder under store, so the uploaded object can be read
        // back as a plain file.
        Path settings = Files.writeString(tmp.resolve("s3proxy.conf"), String.join("\n",
                "s3proxy.endpoint=http://127.0.0.1:" + port, "s3proxy.authorization=aws-v2-or-v4",
                "s3proxy.identity=local-identity", "s3proxy.credential=local-credential",
                "jclouds.provider=filesystem", "jclouds.filesystem.basedir=" + store, "jclouds.identity=x", "jclouds.credential=x"));
        // Runs the jar with the test's own JVM, sending both output and errors to s3proxy.log in
        // tmp.
        Process s3proxy = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
                Path.of("target/s3proxy/s3proxy.jar").toAbsolutePath().toString(), "--properties", settings.toString())
                .redirectErrorStream(true).redirectOutput(tmp.resolve("s3proxy.log").toFile()).start();
        // s3proxy takes no checksum trailers, which the AWS SDK adds unless told to send checksums only where required
        System.setProperty("aws.requestChecksumCalculation", "when_required");
        try {
            awaitPort(port);
            CTS3Client client = new CTS3Client(new CTS3ClientConfig("http://127.0.0.1:" + port, "us-east-1", "ct-bucket",
                    "local-identity", "local-credential", "", 0, ""));

            // ct-bucket does not exist before this call, so a true result together with the file
            // below shows that the bucket was created and the object uploaded.
            assertTrue(client.validateConfigAndInitializeBucket());
            assertEquals("CyberTraige S3 Test file.\n", Files.readString(store.resolve("ct-bucket/CyberTriageS3Testfile")));
        } finally {
            // Stops s3proxy even when an assertion fails.
            s3proxy.destroy();
        }
    }

    /**
     * Tries to connect every 100 ms, up to 300 times, and returns on the first success; after
     * about 30 s it returns anyway, so a server that never came up shows as a failed S3 check.
     */
    private static void awaitPort(int port) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
    }
}
