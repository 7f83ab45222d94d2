/*
 * Checks how an incident dashboard host row shows a collection whose ingest state is null. A row
 * built while the state is `STARTED` can be cancelled. After the state is cleared and the row is
 * updated on the FX thread, and also for a row built fresh from that collection, the status reads
 * "In Progress" and cannot be cancelled.
 */
package com.dorrolia.df.cybertriage.ui.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A host row of the incident dashboard, built from its collection and updated as the collection
 * changes.
 */
class SessionPropertyProxyTest {

    @TempDir
    Path contentDir;

    @Test
    void aCollectionWhoseIngestStateIsNotSetYetShowsInProgressAndCannotBeCancelled() throws Exception {
        TestFx.start();
        long collectionId = TestDatabases.startWithCollection(contentDir, SessionIngestType.COLLECTION_FILE);
        try {
            Collection collection = IncidentManager.getInstance().getCollection(collectionId).get();
            // A started ingest gives a row that can be cancelled, which is the baseline before the
            // state is cleared.
            collection.setIngestState(SessionState.STARTED);
            SessionPropertyProxy row = new SessionPropertyProxy(collection);
            assertTrue(row.isCancellable());

            collection.setIngestState(null);
            // the dashboard updates its rows on the FX thread
            TestFx.onFx(() -> {
                row.updateSession(collection);
                return null;
            });
            // A null state is shown as "In Progress".
            assertEquals("In Progress", row.getProgressStatus());
            // It is not cancellable, even though the row was cancellable before the update.
            assertFalse(row.isCancellable());

            // A row built directly from the null-state collection must match the updated row.
            SessionPropertyProxy newRow = new SessionPropertyProxy(collection);
            assertEquals("In Progress", newRow.getProgressStatus());
            assertFalse(newRow.isCancellable());
        } finally {
            // Stopped in `finally` so a failed assertion does not leave the databases running for
            // later tests.
            TestDatabases.stop();
        }
    }
}
