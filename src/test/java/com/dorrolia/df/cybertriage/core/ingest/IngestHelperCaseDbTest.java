/*
 * Builds a real Sleuth Kit case in a temporary directory, stores collected items through
 * IngestHelper, and reads them back through TSKDataMapper and CTUserAccessedDataTable. One item is
 * kept in blackboard attributes and the other in the user-accessed-data extension table, whose
 * stored score conclusion follows each analysis result that is added. The order of the results
 * matters: two automatic results raise the aggregate to NOTABLE, a user verdict then replaces it,
 * and a later automatic result must not displace the verdict in ItemScoreCache. The case is closed
 * in finally, so its database is released even when an assertion fails.
 */
package com.dorrolia.df.cybertriage.core.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.df.cybertriage.core.ItemScoreCache;
import com.dorrolia.df.cybertriage.core.TSKDataMapper;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.db.CTSourceInfoExtTable;
import com.dorrolia.df.cybertriage.core.db.CTUserAccessedDataTable;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult.CTAnalysisResultType;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sleuthkit.datamodel.DataArtifact;
import org.sleuthkit.datamodel.Image;
import org.sleuthkit.datamodel.Score;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskData;

/**
 * Collected items stored in the incident case database the way ingest stores them, read back
 * by the program's own readers, with the scores their analysis results give them.
 */
class IngestHelperCaseDbTest {

    /**
     * JUnit supplies a fresh directory for each test, so the case file never collides with one
     * left by another run.
     */
    @TempDir
    Path caseDir;

    @Test
    void storedItemsAndTheirAggregateScoresAreReadBack() throws Exception {
        SleuthkitCase tskCase = SleuthkitCase.newCase(caseDir.resolve("incident.ind").toString());
        try {
            // The extension tables must exist before any item is added, because the second item is
            // written to CTUserAccessedDataTable and read back from it.
            CTSourceInfoExtTable.createTableIfDoesntExist(tskCase);
            CTUserAccessedDataTable.createTableIfDoesntExist(tskCase);
            // The image is added in its own committed transaction, so it exists before every item
            // below, which uses its id both as data source and as parent.
            SleuthkitCase.CaseDbTransaction transaction = tskCase.beginTransaction();
            Image image = tskCase.addImage(TskData.TSK_IMG_TYPE_ENUM.TSK_IMG_TYPE_RAW_SING, 0, 0, "ws01", Collections.emptyList(),
                    "", "", "", "", "3", transaction);
            transaction.commit();
            // This one mapper is passed to every IngestHelper call below.
            TSKDataMapper mapper = new TSKDataMapper(tskCase);

            // an item kept in blackboard attributes, read back by a mapper built anew for the case
            DataArtifact info = IngestHelper.addThreatItemAsTskDataArtifact(DataTypeName.TARGET_INFO.toString(),
                    Map.of(FieldName.LOCAL_HOST_NAME.toString(), "WS01", FieldName.AGENT_VERSION.toString(), "3.2"),
                    image.getId(), image.getId(), mapper, tskCase, null);
            // The artifacts come back without their attributes, so the attributes are loaded
            // before the mapper turns the artifact into a map.
            List<DataArtifact> stored = tskCase.getBlackboard().getDataArtifacts(info.getArtifactTypeID(), image.getId());
            tskCase.getBlackboard().loadBlackboardAttributes(stored);
            Map<String, Object> infoMap = new TSKDataMapper(tskCase).getMapFromArtifact(stored.get(0));
            // host names are kept in lower case
            assertEquals("ws01", infoMap.get(FieldName.LOCAL_HOST_NAME.toString()));
            assertEquals("3.2", infoMap.get(FieldName.AGENT_VERSION.toString()));

            // an item kept in its extension table, scored by analysis results
            Pair<DataArtifact, Map<String, Object>> accessed = IngestHelper.addThreatItemAsTskDataArtifactWithExternalAttributes(
                    DataTypeName.USER_ACCESSED_DATA.toString(),
                    Map.of(FieldName.COLLECTION_ID.toString(), 1L, FieldName.PATH.toString(), "/users/bob/secret.docx",
                            FieldName.USER_ID.toString(), "bob"),
                    image.getId(), image.getId(), mapper, tskCase, null);
            // The analysis results below attach to this object id.
            long objId = accessed.getLeft().getId();
            // The return value of the first result, LIKELY_NOTABLE, is not checked; only the
            // aggregate after the second result is.
            IngestHelper.addAnalysisResultToThreatItem(CTAnalysisResultType.TSK_MALWARE, 1L, objId, image.getId(),
                    CTScore.LIKELY_NOTABLE, "first", null, "", null, mapper, tskCase, null);
            // Adding NOTABLE on top of LIKELY_NOTABLE gives NOTABLE as the item's aggregate score.
            assertEquals(CTScore.NOTABLE, IngestHelper.addAnalysisResultToThreatItem(CTAnalysisResultType.TSK_MALWARE, 1L, objId, image.getId(),
                    CTScore.NOTABLE, "second", null, "", "{\"engine\":\"x\"}", mapper, tskCase, null).getAggregateScore());
            // The conclusion is read back from the extension table rather than from the returned
            // object, which shows the stored row was updated as well.
            assertEquals(Score.Significance.NOTABLE.getName(), significanceRead(tskCase, accessed.getLeft()));

            // the user's verdict outranks every automatic result
            assertEquals(CTScore.NONE_MANUAL, IngestHelper.addAnalysisResultToThreatItem(CTAnalysisResultType.USER_FLAGGED, 1L, objId, image.getId(),
                    CTScore.NONE_MANUAL, "checked", null, "", null, mapper, tskCase, null).getAggregateScore());
            // Once the manual verdict wins, the conclusion stored in the table drops to NONE.
            assertEquals(Score.Significance.NONE.getName(), significanceRead(tskCase, accessed.getLeft()));
            // All three results are still on the artifact: the verdict changes the aggregate, not
            // the list of results.
            assertEquals(3, mapper.getCTAnalysisResults(accessed.getLeft().getAllAnalysisResults()).size());

            // a later, lower automatic result leaves the item's cached score at the verdict
            IngestHelper.addAnalysisResultToThreatItem(CTAnalysisResultType.TSK_MALWARE, 1L, objId, image.getId(),
                    CTScore.LIKELY_NOTABLE, "third", null, "", null, mapper, tskCase, null);
            // The score is read from the cache for collection 1 and this artifact.
            assertEquals(CTScore.NONE_MANUAL, ItemScoreCache.getScore(1L, accessed.getLeft()));
        } finally {
            tskCase.close();
        }
    }

    /**
     * Reads the item's row through the table's own query. The score field is itself a map, so the
     * conclusion is taken one level down.
     */
    private static Object significanceRead(SleuthkitCase tskCase, DataArtifact artifact) throws Exception {
        Map<String, Object> item = CTUserAccessedDataTable.getInstance().query(tskCase.getCaseDbAccessManager(), artifact);
        return ((Map<?, ?>) item.get(FieldName.SCORE.toString())).get(FieldName.CONCLUSION.toString());
    }
}
