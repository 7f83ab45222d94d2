/*
 * Checks that a delete refused for lack of a free collection spot leaves the collection's incident
 * usable. Setup starts the databases with one collection-file collection and installs a test
 * licence built from two empty maps. The test adds a second incident with a collection and
 * reserves a spot for it, then deletes the first collection from one client and opens its incident
 * from another.
 */
package com.dorrolia.df.cybertriage.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.license.TestLicenses;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Delete host of the incident dashboard, through the incident manager of the program's own
 * databases, under a licence of one concurrent collection.
 */
class DeleteCollectionTest {

    @TempDir
    static Path contentDir;

    private static long collectionId;

    @BeforeAll
    static void start() throws Exception {
        collectionId = TestDatabases.startWithCollection(contentDir, SessionIngestType.COLLECTION_FILE);
        TestLicenses.use(TestLicenses.of(Map.of(), Map.of()));
    }

    @AfterAll
    static void stop() {
        TestDatabases.stop();
    }

    @Test
    void deleteRefusedWhileAnotherHostIsProcessedLeavesTheIncidentOpenable() throws Exception {
        long incidentId = IncidentManager.getInstance().getCollection(collectionId).orElseThrow().getIncidentId();
        // The nanoTime suffix gives the extra incident a name that differs from run to run.
        long other = IncidentManager.getInstance().addCollection(IncidentManager.getInstance().addIncident("Other-" + System.nanoTime(), "")
                .getIncidentId(), "ws02", System.currentTimeMillis(), false, false, false, SessionIngestType.COLLECTION_FILE, Map.of()).getCollectionId();
        // The reservation has to succeed; it is what makes the delete below find no spot free.
        assertTrue(SessionTasksAdmin.tryReserveSessionSpotIfBandwidthAvailable(other));

        IncidentManagerServerImpl incidents = new IncidentManagerServerImpl();
        // 429 (Too Many Requests) is the status of the refused delete; a different client id is
        // used for the open that follows.
        assertEquals(429, incidents.deleteCollection(collectionId, "client-1", false).getStatus());
        assertEquals(200, incidents.openIncident(incidentId, "client-2").getStatus());
    }
}
