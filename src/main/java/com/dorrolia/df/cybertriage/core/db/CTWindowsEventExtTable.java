/*
 * Stores Windows event log records in an extension table of the Sleuthkit case database and reads
 * them back, one row per blackboard artifact object id. createTableIfDoesntExist sets up the
 * table, persist writes one row inside the caller's transaction, and query and getWindowsEvents
 * read rows through the shared SELECT_ALL_SQL, with resultSetProcessor turning each row into the
 * same kind of property map that persist returns. getLogsOverview gives the earliest and latest
 * event time per log for one data source. For remote-desktop and security logs with no rows, it
 * checks the collected source files to tell an empty collected log from one never collected.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.core.TSKDataMapper;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedFileItems;
import com.dorrolia.df.cybertriage.core.items.model.LogonSessionSummaryReport;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.utils.JSONUtil;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.CaseDbAccessManager;
import org.sleuthkit.datamodel.DataArtifact;
import org.sleuthkit.datamodel.OsAccount;
import org.sleuthkit.datamodel.Score;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only one instance exists, because the constructor is private and getInstance hands out the
 * Holder's instance.
 */
public class CTWindowsEventExtTable implements TSKExtTableData {

    private static final Logger LOGGER = LoggerFactory.getLogger(CTWindowsEventExtTable.class);

    static final String TABLE_NAME = "ct_windows_events";
    /**
     * Aggregate score rows are joined on their obj_id, which for these rows equals the artifact
     * object id.
     */
    private static final String TSK_SCORE_TABLE_NAME = "tsk_aggregate_score";

    /**
     * Column names used by the CREATE, the INSERT, the shared SELECT and the result reading, so
     * one spelling keeps all four in step.
     */
    private static final String ARTIFACT_OBJ_ID = "artifact_obj_id";
    private static final String OS_ACCOUNT_OBJ_ID = "os_account_obj_id";
    private static final String USER_ID = "user_id";
    private static final String USER_DOMAIN = "user_domain";
    private static final String USER_SID = "user_sid";
    private static final String EXTRACTOR = "extractor";
    private static final String LOG_NAME = "log_name";
    private static final String EVENT_ID = "event_id";
    private static final String RECORD_ID = "record_id";
    private static final String TIMESTAMP = "timestamp";
    private static final String PAYLOAD = "payload";

    /**
     * The text starts at the column list with no SELECT keyword, in the select-clause form that
     * prepareSelect takes, and callers append a WHERE clause. The inner join keeps only rows whose
     * artifact still exists. The left joins still return rows that have no data-artifact or score
     * entry, with NULL in those columns.
     */
    private static final String SELECT_ALL_SQL
            = "we." + ARTIFACT_OBJ_ID
            + ", da." + OS_ACCOUNT_OBJ_ID
            + ", we." + USER_ID
            + ", we." + USER_DOMAIN
            + ", we." + USER_SID
            + ", we." + EXTRACTOR
            + ", we." + LOG_NAME
            + ", we." + EVENT_ID
            + ", we." + RECORD_ID
            + ", we." + TIMESTAMP
            + ", we." + PAYLOAD
            + ", sc." + FieldName.SIGNIFICANCE.toString()
            + ", sc." + FieldName.PRIORITY.toString()
            + " FROM " + TABLE_NAME + " AS we "
            + " JOIN blackboard_artifacts ba ON we.artifact_obj_id = ba.artifact_obj_id "
            + " LEFT JOIN tsk_data_artifacts da ON we.artifact_obj_id = da.artifact_obj_id "
            + " LEFT JOIN " + TSK_SCORE_TABLE_NAME + " sc ON we.artifact_obj_id = sc.obj_id ";

    /**
     * Safe to call on every case open: an existing table returns at once, so the CREATE and index
     * run only on first use.
     */
    public static void createTableIfDoesntExist(SleuthkitCase tskCase) throws TskCoreException {
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        if (tskCase.getCaseDbAccessManager().tableExists(TABLE_NAME)) {
            return;
        }
        // The big-integer column type depends on the case database type, so the helper is chosen
        // from it before building the DDL.
        final SQLHelper helper = SQLHelper.get(tskCase.getDatabaseType());

        // artifact_obj_id is the primary key, so a second persist for the same artifact fails. The
        // ON DELETE CASCADE foreign key removes the event row when its blackboard artifact is
        // deleted.
        caseDbAccessManager.createTable(TABLE_NAME, "("
                + ARTIFACT_OBJ_ID + " " + helper.getBigIntType() + " PRIMARY KEY, "
                + USER_ID + " TEXT , "
                + USER_DOMAIN + " TEXT , "
                + USER_SID + " TEXT , "
                + EXTRACTOR + " TEXT , "
                + LOG_NAME + " TEXT , "
                + EVENT_ID + " " + helper.getBigIntType() + " , "
                + RECORD_ID + " " + helper.getBigIntType() + " , "
                + TIMESTAMP + " " + helper.getBigIntType() + " , "
                + PAYLOAD + " TEXT , "
                + " CONSTRAINT artifact_obj_id_fkey FOREIGN KEY (" + ARTIFACT_OBJ_ID + ") REFERENCES blackboard_artifacts(artifact_obj_id) ON UPDATE NO ACTION ON DELETE CASCADE "
                + ");"
        );

        // Index on the join and lookup column used by every read in this class.
        caseDbAccessManager.createIndex(
                TABLE_NAME + "_artifact_obj_id_index",
                TABLE_NAME,
                "(" + ARTIFACT_OBJ_ID + " )"
        );
    }

    /**
     * Adapter from the interface signature: unpacks the artifact's object id, artifact id and data
     * source id and delegates to the overload below.
     */
    @Override
    public Map<String, Object> persist(DataArtifact tskArtifact, Map<String, Object> properties,
            TSKDataMapper tskDataMapper, SleuthkitCase tskCase, SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException { // NOPMD
        return persist(tskArtifact.getId(), tskArtifact.getArtifactID(), tskArtifact.getDataSourceObjectID(), properties, tskDataMapper, tskCase, caseDbTransaction);
    }

    /**
     * Reads each field from the property map by its FieldName key, casts it, writes one row, then
     * returns a map built from the written values. A value of an unexpected type fails the cast
     * with ClassCastException. dataSourceId and tskDataMapper are accepted but not used in the
     * shown body.
     */
    public Map<String, Object> persist(Long artifactObjId, Long artifactId, Long dataSourceId, Map<String, Object> properties,
            TSKDataMapper tskDataMapper, SleuthkitCase tskCase, SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException { // NOPMD
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();

        Long collectionId = (Long) properties.get(FieldName.COLLECTION_ID.toString());
        OsAccount userAccount = (OsAccount) properties.get("osAccountReference");
        String userId = (String) properties.get(FieldName.USER_ID.toString());
        String userDomain = (String) properties.get(FieldName.USER_DOMAIN.toString());
        String userSID = (String) properties.get(FieldName.USER_SID.toString());
        // Missing extractor defaults to CYBERTRIAGE and missing log name to an empty string, so
        // these two columns get a value whenever their keys are absent.
        String extractor = (String) properties.getOrDefault(FieldName.EXTRACTOR.toString(), ThreatItem.Extractor.CYBERTRIAGE.toString());
        String logName = (String) properties.getOrDefault(FieldName.LOG_NAME.toString(), "");
        // Any Number is accepted and widened to long, so an Integer 4624 is stored as 4624L. When
        // the key is present its value must be a non-null Number, while an absent key stores NULL.
        Long eventId = properties.containsKey(FieldName.EVENT_ID.toString())
                ? ((Number) properties.get(FieldName.EVENT_ID.toString())).longValue() : null;
        Long recordId = properties.containsKey(FieldName.RECORD_ID.toString())
                ? ((Number) properties.get(FieldName.RECORD_ID.toString())).longValue() : null;
        // Parses the TIME property as epoch milliseconds, giving null when it cannot be read, so
        // the column then stays NULL.
        Long timestamp = TimestampUtil.parseDateTimeValueAsLong(properties.get(FieldName.TIME.toString()), "MILLISECOND", null);
        // A missing payload becomes an empty map, so the stored JSON text is that of an empty
        // object rather than NULL.
        Map<String, Object> payload = properties.containsKey(FieldName.PAYLOAD.toString())
                ? (Map<String, Object>) properties.get(FieldName.PAYLOAD.toString()) : Map.of();
        String payloadJson = JSONUtil.toString(payload);

        // Ten columns and ten placeholders; the parameter indexes 1 to 10 below follow exactly
        // this column order.
        String insertSQL = "(" + String.join(", ", ARTIFACT_OBJ_ID,
                USER_ID, USER_DOMAIN, USER_SID,
                EXTRACTOR, LOG_NAME, EVENT_ID, RECORD_ID, TIMESTAMP, PAYLOAD
        ) + " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // The insert runs in the caller's transaction, so commit or rollback is the caller's job.
        // An SQLException is logged with the input properties and rethrown as TskCoreException.
        try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareInsert(TABLE_NAME, insertSQL, caseDbTransaction)) {

            statement.setLong(1, artifactObjId);

            // The OrNull setters write SQL NULL for null values instead of failing on them.
            setStringOrNull(statement, 2, userId);
            setStringOrNull(statement, 3, userDomain);
            setStringOrNull(statement, 4, userSID);

            setStringOrNull(statement, 5, extractor);
            setStringOrNull(statement, 6, logName);
            setLongOrNull(statement, 7, eventId);
            setLongOrNull(statement, 8, recordId);
            setLongOrNull(statement, 9, timestamp);
            setStringOrNull(statement, 10, payloadJson);

            caseDbAccessManager.insert(statement);
        } catch (SQLException ex) {
            LOGGER.error("Error inserting windows event item. {}", properties, ex);
            throw new TskCoreException("Error inserting windows event item. ", ex);
        }

        // The returned map mirrors what was just stored, so callers need not re-read the row.
        Map<String, Object> objectMap = new HashMap<>();
        objectMap.put(FieldName.COLLECTION_ID.toString(), collectionId);

        // Unlike the read paths, which pass -1, the real artifact id is known here and goes into
        // the map.
        updateItemBase(objectMap, (Long) properties.get(FieldName.COLLECTION_ID.toString()), artifactObjId, artifactId, extractor);
        // The OS account object id comes from the optional account reference in the properties, or
        // null when none was given.
        updateItemUser(objectMap, userAccount != null ? userAccount.getId() : null, userId, userDomain, userSID, null);
        updateItemDetails(objectMap, logName, eventId, recordId, timestamp, payload);

        return objectMap;
    }

    /**
     * Looks up the one row for this artifact by object id. With no match, or an SQLException
     * inside the row callback, which is only logged, the returned map is empty or partly filled.
     * No collection is known here, so -1 is passed as the collection id.
     */
    @Override
    public Map<String, Object> query(CaseDbAccessManager caseDbAccessManager,
            DataArtifact tskArtifact) throws TskCoreException {

        Map<String, Object> objectMap = new HashMap<>();

        String selectSQL = SELECT_ALL_SQL
                + " WHERE  we." + ARTIFACT_OBJ_ID + " =  ? ";

        try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(selectSQL)) {
            statement.setLong(1, tskArtifact.getId());
            caseDbAccessManager.select(statement, (resultSet) -> {
                try {
                    if (resultSet.next()) {
                        resultSetProcessor(resultSet, objectMap, -1L);
                    }
                } catch (SQLException ex) {
                    LOGGER.error("Error processing resultset. {}", tskArtifact, ex);
                }
            });
        } catch (SQLException ex) {
            LOGGER.error("Error querying data artifact. {}", tskArtifact, ex);
            throw new TskCoreException("Error querying data artifact. ", ex);
        }
        return objectMap;
    }

    /**
     * Builds the WHERE clause from whichever filters are set, each adding an " and ... = ?"
     * fragment plus a consumer that binds its value at the next parameter index. The consumers are
     * applied in order once the statement is prepared. Filters are skipped for null or
     * non-positive ids, null or UNKNOWN significance, a null log type, and a null or empty event
     * id set. If none apply, an empty list is returned without querying.
     */
    public List<CTWindowsEvent> getWindowsEvents(
            CaseDbAccessManager caseDbAccessManager,
            Long collectionId,
            Long dataSourceObjId,
            Score.Significance significance,
            Long userId,
            CTWindowsEvent.LogType logType,
            Set<Long> eventIds,
            SQLHelper.SortOrder sortOrder, Long offset, Long limit) throws TskCoreException {

        List<CTWindowsEvent> queryResult = new ArrayList<>();

        List<Consumer<CaseDbAccessManager.CaseDbPreparedStatement>> stmtConsumerList = new ArrayList<>();
        // JDBC parameter indexes start at 1; each filter takes the current value and advances it.
        int index = 1;
        String filters = "";

        if (null != dataSourceObjId && dataSourceObjId > 0) {
            filters += " and ba.data_source_obj_id = ? ";
            // The index is copied into a final local so the lambda binds the value it had when the
            // filter was added.
            final int _idx = index++;
            stmtConsumerList.add(stmt -> {
                try {
                    stmt.setLong(_idx, dataSourceObjId);
                } catch (TskCoreException ex) {
                }
            });
        }

        // Filters on the OS account attached through the data-artifact join, not on the text
        // user_id column.
        if (null != userId && userId > 0) {
            filters += " and da.os_account_obj_id = ? ";
            final int _idx = index++;
            stmtConsumerList.add(stmt -> {
                try {
                    stmt.setLong(_idx, userId);
                } catch (TskCoreException ex) {
                }
            });
        }

        // Compares the joined score's significance id, so rows without a score row never match
        // this filter.
        if (null != significance && significance != Score.Significance.UNKNOWN) {
            filters += " and sc.significance = ? ";
            final int _idx = index++;
            stmtConsumerList.add(stmt -> {
                try {
                    stmt.setLong(_idx, significance.getId());
                } catch (TskCoreException ex) {
                }
            });
        }

        if (null != logType) {
            filters += " and we.log_name = ? ";
            final int _idx = index++;
            stmtConsumerList.add(stmt -> {
                try {
                    // The log type's name is lowercased with the ENGLISH locale, so the equality
                    // test is against that lowercase form.
                    stmt.setString(_idx, logType.getLogName().toLowerCase(Locale.ENGLISH));
                } catch (TskCoreException ex) {
                }
            });
        }

        if (null != eventIds && !eventIds.isEmpty()) {
            // One placeholder per id; for example, the set {4624, 4625} gives "in (?,?)", bound at
            // the next two indexes in the set's iteration order, which an IN list does not depend
            // on.
            String eventIdFilter = " and we.event_id in (" + String.join(",", Collections.nCopies(eventIds.size(), "?")) + ") ";
            filters += eventIdFilter;

            for (Long eventId : eventIds) {
                final int _idx = index++;
                stmtConsumerList.add(stmt -> {
                    try {
                        stmt.setLong(_idx, eventId);
                    } catch (TskCoreException ex) {
                    }
                });
            }
        }

        if (filters.isEmpty()) {
            return queryResult;
        }

        // Results are ordered by event timestamp, using the sort order's text when given and
        // newest first otherwise.
        if (Objects.nonNull(sortOrder)) {
            filters += "order by we." + TIMESTAMP + " " + sortOrder.toString();
        } else {
            filters += "order by we." + TIMESTAMP + " desc"; //default reverse chronological order
        }
        // default limit is 1000
        filters = filters + " LIMIT  " + ((limit != null && limit >= 0) ? (limit > 5000 ? 5000 : limit) : 1000);

        // The LIMIT just added caps a given non-negative limit at 5000, so 8000 becomes 5000, and
        // uses 1000 when the limit is null or negative. OFFSET uses the given offset, or 0 when it
        // is null or negative.
        filters = filters + " OFFSET  " + ((offset != null && offset >= 0) ? offset : 0);

        // Every filter fragment begins with "and", so removing its first occurrence turns " and
        // ba.data_source_obj_id = ? and ..." into a valid condition after WHERE.
        String selectSQL = SELECT_ALL_SQL
                + " WHERE  " + filters.replaceFirst("and", "");

        LOGGER.trace("Windows Events Query: {}", selectSQL);

        // Binding runs in the same order the placeholders were appended, so each consumer's
        // captured index matches its "?".
        try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(selectSQL)) {
            for (Consumer<CaseDbAccessManager.CaseDbPreparedStatement> consumer : stmtConsumerList) {
                consumer.accept(statement);
            }
            // Each row becomes its own map and CTWindowsEvent, tagged with the caller's collection
            // id. A row-level SQLException is logged and ends the loop, keeping the events already
            // added.
            caseDbAccessManager.select(statement, (resultSet) -> {
                try {
                    while (resultSet.next()) {
                        Map<String, Object> objectMap = new HashMap<>();
                        resultSetProcessor(resultSet, objectMap, collectionId);
                        CTWindowsEvent event = new CTWindowsEvent(objectMap);
                        queryResult.add(event);
                    }
                } catch (SQLException ex) {
                    LOGGER.error("Error processing resultset. ", ex);
                }
            });
        } catch (SQLException ex) {
            LOGGER.error("Error querying windows events. {}", ex);
            throw new TskCoreException("Error querying windows events. ", ex);
        }

        return queryResult;
    }

    /**
     * Maps one row of SELECT_ALL_SQL into objectMap by column name and always sets the data type
     * to WINDOWS_EVENT. Numeric columns are checked with wasNull because getLong returns 0 for SQL
     * NULL. The os_account_obj_id from the left join is read with getLong alone, so a missing
     * value arrives as 0.
     */
    private void resultSetProcessor(ResultSet resultSet, Map<String, Object> objectMap, Long collectionId) throws SQLException {
        objectMap.put(FieldName.DATA_TYPE.toString(), DataTypeName.WINDOWS_EVENT.toString());

        Long artifactObjId = resultSet.getLong(ARTIFACT_OBJ_ID);

        Long osAccountId = resultSet.getLong(OS_ACCOUNT_OBJ_ID);
        String userId = resultSet.getString(USER_ID);
        String userDomain = resultSet.getString(USER_DOMAIN);
        String userSID = resultSet.getString(USER_SID);

        String extractor = resultSet.getString(EXTRACTOR);
        // A NULL extractor falls back to CYBERTRIAGE, the same default persist uses.
        if (resultSet.wasNull()) {
            extractor = ThreatItem.Extractor.CYBERTRIAGE.toString();
        }

        String logName = resultSet.getString(LOG_NAME);
        Long logEventId = resultSet.getLong(EVENT_ID);
        if (resultSet.wasNull()) {
            logEventId = null;
        }
        Long recordId = resultSet.getLong(RECORD_ID);
        if (resultSet.wasNull()) {
            recordId = null;
        }
        Long timestamp = resultSet.getLong(TIMESTAMP);
        if (resultSet.wasNull()) {
            timestamp = null;
        }

        // A blank payload, or JSON that fails to parse, which is logged, leaves the payload as an
        // empty map, so the row is still returned.
        Map<String, Object> payload = Map.of();
        String payloadJson = resultSet.getString(PAYLOAD);
        if (!StringUtils.isBlank(payloadJson)) {
            try {
                payload = JSONUtil.toMap(payloadJson);
            } catch (IOException | IllegalStateException ex) {
                LOGGER.error("error parsing JSON: " + payloadJson, ex);
            }
        }

        // The artifact id is not in the SELECT, so -1 is passed in its place.
        updateItemBase(objectMap, collectionId, artifactObjId, -1L, extractor);
        updateItemUser(objectMap, osAccountId, userId, userDomain, userSID, null);
        updateItemDetails(objectMap, logName, logEventId, recordId, timestamp, payload);

        String significance = null;
        String priority = null;

        // Score columns come from the left join and may be NULL. Names are set only when both
        // significance and priority are present, each converted from its id through the Score
        // enums.
        int significanceId = resultSet.getInt(FieldName.SIGNIFICANCE.toString());
        if (!resultSet.wasNull()) {
            significance = Score.Significance.fromID(significanceId).getName();
        }

        int priorityId = resultSet.getInt(FieldName.PRIORITY.toString());
        if (!resultSet.wasNull()) {
            priority = Score.Priority.fromID(priorityId).getName();
        }
        if (Objects.nonNull(significance) && Objects.nonNull(priority)) {
            updateItemScore(objectMap, significance, priority);
        }
    }

    /**
     * Shared by persist and the read path, so both produce the same keys; TIME holds the
     * epoch-millisecond timestamp.
     */
    private void updateItemDetails(Map<String, Object> objectMap,
            String logName, Long eventId, Long recordId, Long timestamp, Map<String, Object> payload) {
        putIfNonNull(objectMap, FieldName.LOG_NAME, logName);
        putIfNonNullNumber(objectMap, FieldName.EVENT_ID, eventId);

        putIfNonNullNumber(objectMap, FieldName.RECORD_ID, recordId);
        putIfNonNullNumber(objectMap, FieldName.TIME, timestamp);

        putIfNonNull(objectMap, FieldName.PAYLOAD, payload);
    }

    /**
     * Groups one data source's events by log name, taking the earliest and latest timestamps.
     * Names that LogType.fromString does not recognize are left out. collectionId is used only for
     * the source-file lookup that follows the query.
     */
    public List<LogonSessionSummaryReport.LogOverview> getLogsOverview(
            CaseDbAccessManager caseDbAccessManager,
            Long collectionId,
            Long dataSourceObjId) throws TskCoreException {

        String selectQuery = " e.log_name, MIN(e.timestamp) AS earliest_time, MAX(e.timestamp) AS latest_time FROM " + TABLE_NAME + " e "
                + "JOIN blackboard_artifacts ba ON e.artifact_obj_id = ba.artifact_obj_id "
                + "WHERE ba.data_source_obj_id = ? GROUP BY e.log_name";

        List<LogonSessionSummaryReport.LogOverview> results = new ArrayList<>();

        Set<CTWindowsEvent.LogType> logTypesFound = new HashSet<>();

        try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(selectQuery)) {
            statement.setLong(1, dataSourceObjId);
            caseDbAccessManager.select(statement, (resultSet) -> {
                try {
                    while (resultSet.next()) {
                        String logName = resultSet.getString("log_name");
                        // getLong turns a NULL aggregate, for a log whose rows all lack a
                        // timestamp, into 0.
                        Long earliestTimestamp = resultSet.getLong("earliest_time");
                        Long latestTimestamp = resultSet.getLong("latest_time");

                        CTWindowsEvent.LogType logType = CTWindowsEvent.LogType.fromString(logName);
                        if (logType != null) {
                            results.add(new LogonSessionSummaryReport.LogOverview(logType,
                                    earliestTimestamp, latestTimestamp,
                                    LogonSessionSummaryReport.LogOverview.LogStatus.COLLECTED));
                            logTypesFound.add(logType);
                        }
                    }
                } catch (SQLException ex) {
                    LOGGER.error("Error processing resultset. ", ex);
                }
            });
        } catch (SQLException ex) {
            LOGGER.error("Error querying logs. {}", ex);
            throw new TskCoreException("Error querying logs. ", ex);
        }

        /*
        check the source files of event logs that produced no events
         */
        if (logTypesFound.containsAll(Set.of(CTWindowsEvent.LogType.TERMINAL_SERVICES_LSM, CTWindowsEvent.LogType.TERMINAL_SERVICES_RDP))
                || logTypesFound.contains(CTWindowsEvent.LogType.SECURITY)
                || logTypesFound.contains(CTWindowsEvent.LogType.SECURITY_XP)) {
            /*
            skip the check
             */
        } else {
            // Runs only when not both terminal-services logs produced rows and neither security
            // log did. Each log type still missing is then looked up among the collection's source
            // files. A SQLException in the query above is rethrown before this point, but
            // row-processing errors only log, so this check can run on partial results.
            try {
                // The source file ids registered for the collection are resolved to cached file
                // items by those ids.
                Set<Long> sourceFileIds = new HashSet<>(SessionItemsManager.getInstance().getSourceFileIDs(collectionId));

                List<CTFile> sourceFiles = CachedFileItems.get().getItemsByRID(collectionId, sourceFileIds);

                if (!logTypesFound.contains(CTWindowsEvent.LogType.TERMINAL_SERVICES_LSM)) {
                    // The expected file name is the log name with "/" replaced by "%4" plus
                    // ".evtx", matched case-insensitively against files whose content was
                    // collected. A match means the file was gathered but yielded no events, and
                    // gets COLLECTED_UNKNOWN. Otherwise the log gets NOT_COLLECTED, and both use 0
                    // for the time range.
                    String logFileName = CTWindowsEvent.LogType.TERMINAL_SERVICES_LSM.getLogName().replace("/", "%4").concat(".evtx");
                    boolean collected = sourceFiles.stream()
                            .anyMatch(f -> f.getFileName().equalsIgnoreCase(logFileName) && f.wasContentCollected());
                    if (collected) {
                        results.add(new LogonSessionSummaryReport.LogOverview(CTWindowsEvent.LogType.TERMINAL_SERVICES_LSM, 0, 0, LogonSessionSummaryReport.LogOverview.LogStatus.COLLECTED_UNKNOWN));
                    } else {
                        results.add(new LogonSessionSummaryReport.LogOverview(CTWindowsEvent.LogType.TERMINAL_SERVICES_LSM, 0, 0, LogonSessionSummaryReport.LogOverview.LogStatus.NOT_COLLECTED));
                    }
                }
                // Same file check as above, for the RDP log.
                if (!logTypesFound.contains(CTWindowsEvent.LogType.TERMINAL_SERVICES_RDP)) {
                    String logFileName = CTWindowsEvent.LogType.TERMINAL_SERVICES_RDP.getLogName().replace("/", "%4").concat(".evtx");
                    boolean collected = sourceFiles.stream()
                            .anyMatch(f -> f.getFileName().equalsIgnoreCase(logFileName) && f.wasContentCollected());
                    if (collected) {
                        results.add(new LogonSessionSummaryReport.LogOverview(CTWindowsEvent.LogType.TERMINAL_SERVICES_RDP, 0, 0, LogonSessionSummaryReport.LogOverview.LogStatus.COLLECTED_UNKNOWN));
                    } else {
                        results.add(new LogonSessionSummaryReport.LogOverview(CTWindowsEvent.LogType.TERMINAL_SERVICES_RDP, 0, 0, LogonSessionSummaryReport.LogOverview.LogStatus.NOT_COLLECTED));
                    }
                }
                // The modern security log file is checked first, then the XP one. When neither was
                // collected, a single NOT_COLLECTED entry is reported under SECURITY.
                if (!logTypesFound.contains(CTWindowsEvent.LogType.SECURITY) && !logTypesFound.contains(CTWindowsEvent.LogType.SECURITY_XP)) {
                    String securityLogFileName = CTWindowsEvent.LogType.SECURITY.getLogName().replace("/", "%4").concat(".evtx");
                    boolean collected = sourceFiles.stream()
                            .anyMatch(f -> f.getFileName().equalsIgnoreCase(securityLogFileName) && f.wasContentCollected());
                    if (collected) {
                        results.add(new LogonSessionSummaryReport.LogOverview(CTWindowsEvent.LogType.SECURITY, 0, 0, LogonSessionSummaryReport.LogOverview.LogStatus.COLLECTED_UNKNOWN));
                    } else {
                        String securityXPLogFileName = CTWindowsEvent.LogType.SECURITY_XP.getLogName().replace("/", "%4").concat(".evtx");
                        collected = sourceFiles.stream()
                                .anyMatch(f -> f.getFileName().equalsIgnoreCase(securityXPLogFileName) && f.wasContentCollected());
                        if (collected) {
                            results.add(new LogonSessionSummaryReport.LogOverview(CTWindowsEvent.LogType.SECURITY_XP, 0, 0, LogonSessionSummaryReport.LogOverview.LogStatus.COLLECTED_UNKNOWN));
                        } else {
                            results.add(new LogonSessionSummaryReport.LogOverview(CTWindowsEvent.LogType.SECURITY, 0, 0, LogonSessionSummaryReport.LogOverview.LogStatus.NOT_COLLECTED));
                        }
                    }
                }
            } catch (AppException ex) {
                // A failed lookup is logged, and the overview entries gathered so far are still
                // returned.
                LOGGER.error("Error checking source files for event logs", ex);
            }
        }

        return results;
    }

    private CTWindowsEventExtTable() {
    }

    /**
     * The holder class is initialized by the JVM on first call, which creates the instance lazily
     * and only once, even under concurrent first calls.
     */
    public static CTWindowsEventExtTable getInstance() {
        return Holder.instance;
    }

    private static class Holder {

        static final CTWindowsEventExtTable instance = new CTWindowsEventExtTable();
    }
}
