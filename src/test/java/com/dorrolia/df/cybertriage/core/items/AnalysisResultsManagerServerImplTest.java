/*
 * Imports a collection file with one notepad.exe process, then calls the server side of
 * add-analysis-result directly after closing the collection's case. The process is fetched with
 * default constraints and put in the item cache while the case is still open; closing the case
 * afterwards makes the write of the flagged result fail. The call must then answer 500 rather than
 * a success status.
 */
package com.dorrolia.df.cybertriage.core.items;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.df.cybertriage.core.IncidentDatabaseProvider;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestIngest;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.model.ProcessQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult.CTAnalysisResultType;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;

import java.net.HttpURLConnection;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The add-analysis-result endpoint that a client's Score Item As calls, on a process of a
 * collection file.
 */
class AnalysisResultsManagerServerImplTest {

    @TempDir
    static Path contentDir;

    private static long collectionId;

    @BeforeAll
    static void ingestCollectionFile() throws Exception {
        // The import runs once for all tests; the databases are stopped after them all.
        collectionId = TestIngest.imported(contentDir, TestIngest.collectionJson(List.of(
                TestIngest.process(4, 612, "notepad.exe", "/windows/system32/notepad.exe"))));
    }

    @AfterAll
    static void stop() {
        TestDatabases.stop();
    }

    @Test
    void aResultThatCannotBeStoredIsNotReportedAsAdded() throws Exception {
        // With default constraints the first process found is the only one imported.
        CTProcessInstance notepad = SessionItemsManager.getInstance().getProcessInstance(collectionId,
                new ProcessQueryConstraints.JSONParamAdaptor(new ProcessQueryConstraints())).get(0);
        // Cached before the case is closed, while it can still be read from the database.
        CachedSessionItems.get().addItemToCache(notepad);
        // the incident database can no longer be written
        IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId).close();

        // HTTP_INTERNAL_ERROR is 500; the result is a user-flagged notable score with a comment.
        assertEquals(HttpURLConnection.HTTP_INTERNAL_ERROR, new AnalysisResultsManagerServerImpl().addAnalysisResultWithThreatId(collectionId,
                notepad.getRecordId(), CTAnalysisResultType.USER_FLAGGED, CTScore.NOTABLE, "checked by hand").getStatus());
    }
}
