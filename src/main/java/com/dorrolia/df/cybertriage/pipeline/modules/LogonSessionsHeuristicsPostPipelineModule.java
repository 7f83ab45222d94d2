/*
 * Flags user accounts that have long runs of consecutive failed logons in one collection's case
 * database. The constructor stores the collection id and calls startUp, which loads the case
 * database, data source id and host name that the later steps read. process checks the Windows
 * logon audit setting and only then runs flagSequentialFailedLogins. That method counts
 * failed-logon runs with one SQL query, maps each account to its run length, and attaches a scored
 * analysis result to each matching user. Errors during process are logged rather than passed to
 * the caller.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.IncidentDatabaseProvider;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedOsConfigSettings;
import com.dorrolia.df.cybertriage.core.items.cache.CachedUserAccounts;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult.CTAnalysisResultType;
import com.dorrolia.df.cybertriage.core.items.type.CTOsConfigSetting;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.pipeline.exception.ModuleInitializeException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.CaseDbAccessManager;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analytic Module for User Logon Sessions
 */
public final class LogonSessionsHeuristicsPostPipelineModule {

    private final static Logger LOGGER = LoggerFactory.getLogger(LogonSessionsHeuristicsPostPipelineModule.class);

    // CONSTRUCTOR DATA
    private final long collectionId;

    /// Calculated in startUp
    private Long tskDatasourceId;
    private String collectionHostName = null;
    private SleuthkitCase casedb;

    /**
     * Runs of 10 to 19 failed logons score as likely notable, and 20 or more as notable. This
     * value is also the query's minimum run length, so shorter runs never reach the Java code.
     */
    private final int MAX_SEQUENTIAL_FAILED_LOGIN_THRESHOLD_SUSPICIOUS = 10;
    private final int MAX_SEQUENTIAL_FAILED_LOGIN_THRESHOLD_BAD = 20;

    /**
     * Initialisation happens during construction, so a failed database lookup surfaces as a
     * ModuleInitializeException from the constructor.
     */
    LogonSessionsHeuristicsPostPipelineModule(long collectionId) throws ModuleInitializeException
    {
        this.collectionId = collectionId;
        startUp();
    }


    public void startUp() throws ModuleInitializeException {

        try {
            this.casedb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
            this.tskDatasourceId = IncidentDatabaseProvider.getInstance().getDatasourceId(collectionId);

            // When the collection isn't cached, collectionHostName stays null and the
            // justifications leave out the host.
            if (CachedCollections.get().getCollection(collectionId).isPresent())  {
                collectionHostName = CachedCollections.get().getCollection(collectionId).get().getHostName();
            }
        }
        catch (TskCoreException ex) {
            LOGGER.error("Failed to get Case database for collection id {} ", collectionId, ex);
            throw new ModuleInitializeException("Failed to get case database.", ex);
        }
    }


    public void process() {
        try {
            Optional<CTOsConfigSetting> logonAuditSetting = CachedOsConfigSettings.get().getOsConfigSetting(collectionId, CTOsConfigSetting.OsConfigSetting.WIN_LOGON_AUDIT);
            // A missing setting becomes an empty string, which fails the check below, so nothing
            // is flagged. The check is a case-sensitive substring match: a value such as 'Success
            // and Failure' passes.
            String logonAuditSettingValue = logonAuditSetting.isPresent() ? logonAuditSetting.get().getStringValue() : "";

            // if the audit is enabled, then go ahead an analyze logon sessions
            // if not, then don't flag anything because lack of data will unfairly flag everyone
            if (logonAuditSettingValue.contains("Success")) {
                flagSequentialFailedLogins();
            }
        }
        catch (Throwable ex) {
            // Catching Throwable keeps any failure, including a SQLException from the query,
            // inside process, where it is only logged.
            LOGGER.error("An error occured in User Logon Session heuristics pipeline module, while processing collection id {} ", collectionId, ex);
        }
    }

    /**
     * LAG gives each logon the previous row's status in account-then-start_time order. The running
     * sum adds 1 whenever the status changes, which numbers each run of equal statuses. Grouping
     * by account, run and status counts each run, and the outer filter keeps Failed runs at least
     * as long as the bound. Example for one account with F,F,F,S,F: the flags are 1,0,0,1,1 and
     * the run numbers are 1,1,1,2,3. This gives (run 1, Failed, 3), (run 2, Success, 1) and (run
     * 3, Failed, 1).
     */
    private final String FAILED_SEQUENTIAL_LOGINS_SELECT_SQL =
      "      destination_os_account_obj_id, status, group_count\n" +
      "        FROM (\n" +
      "        SELECT destination_os_account_obj_id, status, count(grp) AS group_count\n" +
      "          FROM (\n" +
      "            SELECT destination_os_account_obj_id, start_time, prev_status, status,\n" +
      "    \t\tsum(case when status = prev_status then 0 else 1 end ) over (order by destination_os_account_obj_id, start_time) AS grp\n" +
      "    \t\tFROM (\n" +
      "    \t\t\tSELECT destination_os_account_obj_id, start_time,\n" +
      "    \t\t\tLAG (status) over (order by destination_os_account_obj_id, start_time) AS prev_status, status\n" +
      "    \t\t\tFROM ct_logon_sessions ls\n" +
      "    \t\t\tJOIN blackboard_artifacts ba ON ls.artifact_obj_id = ba.artifact_obj_id\n" +
      "WHERE ba.data_source_obj_id = ?\n" +
      "    \t\t) AS tmp\n" +
      "    \t) AS outer_tmp group by destination_os_account_obj_id, grp, status\n" +
      "    ) AS failed_group_counts\n" +
      "    WHERE status = 'Failed' AND group_count >= ?\n";

    /**
     * Query the logon sessions and determine if any of the user accounts has 10 or more sequential failed login attempts
     */
    private void flagSequentialFailedLogins() throws TskCoreException, SQLException {
        try {
            Map<Long, Long> failedLoginsMap = new HashMap<>();
            try (CaseDbAccessManager.CaseDbPreparedStatement statement = casedb.getCaseDbAccessManager().prepareSelect(FAILED_SEQUENTIAL_LOGINS_SELECT_SQL)) {
                statement.setLong(1, tskDatasourceId);
                // Parameter 1 limits rows to this module's data source. Parameter 2 is the minimum
                // run length, which is 10.
                statement.setLong(2, MAX_SEQUENTIAL_FAILED_LOGIN_THRESHOLD_SUSPICIOUS);
                casedb.getCaseDbAccessManager().select(statement, (resultSet) -> {
                    try {
                        while (resultSet.next()) {
                            Long accountObjId = resultSet.getLong("destination_os_account_obj_id");
                            // getLong returns 0 for NULL, so wasNull is what lets rows without an
                            // account id be skipped.
                            if (resultSet.wasNull())
                                continue;
                            Long failedLoginCount  = resultSet.getLong("group_count");
                            // If one account has several qualifying runs, each later row replaces
                            // the earlier count, so at most one run per account is flagged.
                            failedLoginsMap.put(accountObjId, failedLoginCount);
                        }
                    }
                    catch (SQLException ex) {
                        // A read error stops reading further rows but keeps the rows already
                        // collected, and those are still flagged below.
                        LOGGER.error("error processing object ids", ex);
                    }
                });
            }
            catch (SQLException | TskCoreException ex) {
                throw ex;
            }

            failedLoginsMap.entrySet().forEach((entry) -> {
                long accountObjId = entry.getKey();
                long failedLoginCount = entry.getValue();

                Optional<CTUser> user = CachedUserAccounts.get().getItemByRID(collectionId, accountObjId);
                if (user.isPresent()) {

                    String justification = "User had " + failedLoginCount + " sequential failed logons";
                    if (StringUtils.isNotBlank(collectionHostName)) {
                        justification = justification.concat(" on host '" + collectionHostName + "'");
                    }

                    // check if the failed login count is over 20, 10, or none
                    if  ((failedLoginCount >= MAX_SEQUENTIAL_FAILED_LOGIN_THRESHOLD_SUSPICIOUS) &&
                            (failedLoginCount < MAX_SEQUENTIAL_FAILED_LOGIN_THRESHOLD_BAD)) {
                        // Example: 12 failures score LIKELY_NOTABLE and 25 score NOTABLE; both
                        // cases use the same result type.
                        AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(user.get(), CTAnalysisResultType.USER_LOGIN_10FAILED, CTScore.LIKELY_NOTABLE, justification);
                    }
                    else if (failedLoginCount >= MAX_SEQUENTIAL_FAILED_LOGIN_THRESHOLD_BAD) {
                        AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(user.get(), CTAnalysisResultType.USER_LOGIN_10FAILED, CTScore.NOTABLE, justification);
                    }

                }
                else {
                    LOGGER.error("Failed to lookup and flag user with account obj id {}", accountObjId);
                }
            });
        }
        catch (TskCoreException ex) {
            // Only TskCoreException is handled here; a SQLException passes up to process.
            LOGGER.error("Failed to lookup and flag common files with multiple copies.", ex);
        }
    }
}
