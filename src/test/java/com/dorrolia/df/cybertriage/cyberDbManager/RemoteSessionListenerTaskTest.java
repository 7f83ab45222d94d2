/*
 * Runs a RemoteSessionListenerTask on its own thread while it waits for a collection tool to
 * connect to a JSONIngestService. It then delivers a NewRemoteCollectionEvent that reports a
 * failed launch and checks that the thread ends within ten seconds. The service is shut down in
 * finally, so its listening socket is released even if the thread is still waiting.
 */
package com.dorrolia.df.cybertriage.cyberDbManager;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestIngest;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.NewRemoteCollectionEvent;
import com.dorrolia.df.cybertriage.server.JSONIngestService;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stand-alone wait for a collection tool's connection on the ingest port.
 */
class RemoteSessionListenerTaskTest {

    @TempDir
    static Path contentDir;

    private static long collectionId;

    @BeforeAll
    static void start() throws Exception {
        collectionId = TestIngest.startWithCollection(contentDir);
    }

    @AfterAll
    static void stop() {
        TestDatabases.stop();
    }

    @Test
    void aFailedToolLaunchEndsTheWaitForTheConnection() throws Exception {
        JSONIngestService service = new JSONIngestService(0, 1, JSONIngestService.Mode.OnDemand, collectionId, null, true);
        RemoteSessionListenerTask listener = new RemoteSessionListenerTask(RuntimeMode.STAND_ALONE, service, collectionId, null, null);
        GlobalEventManager.get().registerEventSubscriber(listener);
        // The listener is registered with both the synchronous and the asynchronous bus.
        GlobalEventManager.getAsync().registerEventSubscriber(listener);
        // The listener is a Runnable, so its wait runs on this thread while the test thread sends
        // the event.
        Thread waiting = new Thread(listener);
        try {
            waiting.start();
            // the listener accepting on the ingest port
            Thread.sleep(1000);
            // handle is called directly rather than posted, so the event reaches the listener
            // without going through either bus.
            listener.handle(new NewRemoteCollectionEvent(collectionId, "Collection tool could not be started", ""));
            // join waits at most ten seconds; isAlive afterwards tells whether the wait ended or
            // the join only timed out.
            waiting.join(10_000);
            assertFalse(waiting.isAlive(), "the listener still waits for a connection");
        } finally {
            service.shutdown();
        }
    }
}
