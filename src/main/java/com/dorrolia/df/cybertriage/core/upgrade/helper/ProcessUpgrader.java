/*
 * Shared helpers for process upgrade steps, used through subclasses since the class is abstract.
 * addAnalysisResults turns stored analysis-result maps into CT scores and attaches each to a
 * parent object through IngestHelper within the caller's transaction. getAnalysisResultMap queries
 * the analysis results whose obj_id is in a given artifact list and groups them by object id.
 * generateProcessConfigKey builds a pipe-separated key from a process map's account and text
 * fields.
 */
package com.dorrolia.df.cybertriage.core.upgrade.helper;

import com.dorrolia.df.cybertriage.core.TSKDataMapper;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.ingest.IngestHelper;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTConclusion;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.AnalysisResult;
import org.sleuthkit.datamodel.BlackboardArtifact;
import org.sleuthkit.datamodel.DataArtifact;
import org.sleuthkit.datamodel.OsAccount;
import org.sleuthkit.datamodel.Score;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ProcessUpgrader {

    private final static Logger LOGGER = LoggerFactory.getLogger(ProcessUpgrader.class);

    /**
     * Add analysis results from the input list to the parent object
     *
     * @param inputAnalysisResultsList
     * @param collectionId
     * @param dataSourceId
     * @param parentObjectId
     * @param tskDataMapper
     * @param caseDb
     * @param caseDbTransaction
     * @throws TskCoreException
     */
    protected void addAnalysisResults(
            Collection<Map<String, Object>> inputAnalysisResultsList,
            Long collectionId,
            Long dataSourceId,
            Long parentObjectId,
            TSKDataMapper tskDataMapper,
            SleuthkitCase caseDb,
            SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {
        // Results whose type parses to NONE are skipped without creating anything.
        for (Map<String, Object> inputAnalysisResult : inputAnalysisResultsList) {
            CTAnalysisResult.CTAnalysisResultType analysisResultType = CTAnalysisResult.CTAnalysisResultType.fromString((String) inputAnalysisResult.get(FieldName.ANALYSIS_RESULT_TYPE.toString()));
            if (analysisResultType == CTAnalysisResult.CTAnalysisResultType.NONE) {
                continue;
            }

            // Defaults apply whenever a field is absent or null: UNKNOWN significance, NORMAL
            // priority, no conclusion, and empty justification and configuration.
            CTScore ctScore = CTScore.UNKNOWN;
            CTConclusion conclusion = null;
            Score.Significance significance = Score.Significance.UNKNOWN;
            Score.Priority priority = Score.Priority.NORMAL;
            String justification = "";
            String configuration = "";

            if (Objects.nonNull(inputAnalysisResult.get(FieldName.SIGNIFICANCE.toString()))) {
                significance = Score.Significance.fromString((String) inputAnalysisResult.get(FieldName.SIGNIFICANCE.toString()));
            }
            if (Objects.nonNull(inputAnalysisResult.get(FieldName.PRIORITY.toString()))) {
                priority = Score.Priority.fromString((String) inputAnalysisResult.get(FieldName.PRIORITY.toString()));
            }
            if (Objects.nonNull(inputAnalysisResult.get(FieldName.CONCLUSION.toString()))) {
                String conclusionString = (String) inputAnalysisResult.get(FieldName.CONCLUSION.toString());
                // A blank conclusion string leaves conclusion null instead of being passed to
                // fromString.
                if(!StringUtils.isBlank(conclusionString)) {
                    conclusion = CTConclusion.fromString(conclusionString);
                }
            }
            
            // The score always comes from significance and priority, replacing the UNKNOWN initial
            // value; e.g. with neither field stored it is getInstance(UNKNOWN, NORMAL).
            ctScore = CTScore.getInstance(significance, priority);

            if (Objects.nonNull(inputAnalysisResult.get(FieldName.JUSTIFICATION.toString()))) {
                justification = (String) inputAnalysisResult.get(FieldName.JUSTIFICATION.toString());
            }
            if (Objects.nonNull(inputAnalysisResult.get(FieldName.CONFIGURATION.toString()))) {
                configuration = (String) inputAnalysisResult.get(FieldName.CONFIGURATION.toString());
            }

            // Each result is attached separately within the same transaction, so an exception from
            // one stops the loop and propagates to the caller.
            IngestHelper.addAnalysisResultToThreatItem(
                    analysisResultType,
                    collectionId,
                    parentObjectId,
                    dataSourceId,
                    ctScore,
                    justification,
                    conclusion,
                    configuration,
                    "",
                    tskDataMapper,
                    caseDb,
                    caseDbTransaction);
        }
    }

    /**
     * Joins the account id (-1 without osAccountReference), name, path and arguments with "|";
     * name and path are lower-cased in Locale.ENGLISH, arguments keep their case, and blanks
     * become empty. E.g. account 5, PATH "C:\Tools\A.EXE" and arguments "-x" give
     * "5|c:\tools\a.exe|c:\tools\a.exe|-x". Locale.ENGLISH avoids locale-specific case mapping
     * such as the Turkish dotless i.
     */
    protected String generateProcessConfigKey(Map<String, Object> properties) {
        String name = (String) properties.getOrDefault(FieldName.PATH.toString(), "");
        String path = (String) properties.getOrDefault(FieldName.PATH.toString(), "");
        String args = (String) properties.getOrDefault(FieldName.ARGUMENTS.toString(), "");
        
        OsAccount userAccount = (OsAccount) properties.get("osAccountReference");
        

        return (userAccount != null ? userAccount.getId() : -1L) + "|"
                + (StringUtils.isNotBlank(name) ? name.toLowerCase(Locale.ENGLISH) : "") + "|"
                + (StringUtils.isNotBlank(path) ? path.toLowerCase(Locale.ENGLISH) : "") + "|"
                + (StringUtils.isNotBlank(args) ? args : "");
    }

    /**
     * Get a mapping of object id and sets of analysis results given the list of
     * artifacts
     *
     * @param artifactList
     * @return
     * @throws TskCoreException
     */
    protected Map<Long, List<AnalysisResult>> getAnalysisResultMap(List<DataArtifact> artifactList, SleuthkitCase caseDb) throws TskCoreException {
        // Builds an SQL list such as "( 1, 2, 3 )" from each artifact's getId; an empty list
        // returns the immutable empty map without querying, since an IN clause with no values is
        // invalid SQL.
        if (!artifactList.isEmpty()) {
            String artifactIds = artifactList.stream().map(c -> String.valueOf(c.getId())).collect(Collectors.joining(", ", "( ", " )"));
            return getAnalysisResultMap(artifactIds, caseDb);
        }
        return Collections.EMPTY_MAP;
    }

    /**
     * Get a mapping of object id and sets of analysis results given the list of
     * object ids
     *
     * @param listOfObjIds
     * @return
     * @throws TskCoreException
     */
    private Map<Long, List<AnalysisResult>> getAnalysisResultMap(String listOfObjIds, SleuthkitCase caseDb) throws TskCoreException {
        // The string is inserted directly into the where clause and must already be a
        // parenthesized id list. Attributes are loaded in one batch, and groupingBy creates keys
        // only for objects that have at least one result.
        if (!listOfObjIds.isEmpty()) {
            List<AnalysisResult> analysisResults
                    = caseDb.getBlackboard().getAnalysisResultsWhere(" artifacts.obj_id in " + listOfObjIds);
            caseDb.getBlackboard().loadBlackboardAttributes(analysisResults);
            Map<Long, List<AnalysisResult>> analysisResultsMapping = analysisResults.stream()
                    .collect(Collectors.groupingBy(BlackboardArtifact::getObjectID));
            LOGGER.debug("Loading {} analysis results into memory", analysisResults.size());
            return analysisResultsMapping;
        }
        return Collections.EMPTY_MAP;
    }
}
