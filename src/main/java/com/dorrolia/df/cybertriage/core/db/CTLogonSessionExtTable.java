/*
 * Stores logon session records in a custom table of the Sleuthkit case database, one row per
 * blackboard artifact, and reads them back as item property maps, CTLogonSession objects,
 * aggregated groups, filter lists and summary reports. persist writes a row inside the caller's
 * transaction and returns the same map shape that query and getLogonSessions build from result
 * rows. generateSQLFilters is shared by the list, count and group queries: it returns " and ..."
 * fragments plus one binder per placeholder, in placeholder order, so each caller strips the first
 * "and" and runs every binder before executing. Group queries aggregate in a subquery and then
 * join OS account and realm tables, while the summary report methods layer fixed 45-day windows,
 * counted back from the collection date, over those queries.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.api.services.model.ResultWrapper;
import com.dorrolia.df.cybertriage.core.Constants;
import com.dorrolia.df.cybertriage.core.TSKDataMapper;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedUserAccounts;
import com.dorrolia.df.cybertriage.core.items.model.LogonSessionGroup;
import com.dorrolia.df.cybertriage.core.items.model.LogonSessionSummaryReport;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.AccountType;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.utils.ItemDescriptionAdapter;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.google.common.collect.ImmutableSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.sleuthkit.datamodel.CaseDbAccessManager;
import org.sleuthkit.datamodel.DataArtifact;
import org.sleuthkit.datamodel.Score;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.sleuthkit.datamodel.TskData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton adapter for the logon session table; its only field is an immutable set of column
 * names, so the one shared instance from getInstance can serve concurrent callers without per-call
 * state.
 */
public class CTLogonSessionExtTable implements TSKExtTableData {

    /**
     * Errors are logged here before being rethrown as TskCoreException; SQL errors inside select
     * callbacks are only logged.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CTLogonSessionExtTable.class);

    /**
     * Package-visible so other table adapters in this package can reference the logon session
     * table by name.
     */
    static final String TABLE_NAME = "ct_logon_sessions";
    /**
     * Sleuthkit-managed tables joined for scores, OS accounts and account realms; this class only
     * reads them.
     */
    private static final String TSK_SCORE_TABLE_NAME = "tsk_aggregate_score";
    private static final String TSK_OS_ACCOUNT_TABLE_NAME = "tsk_os_accounts";
    private static final String TSK_OS_ACCOUNT_REALM_TABLE_NAME = "tsk_os_account_realms";

    /**
     * Column names of the logon session table; they are used both to build SQL and to read result
     * columns by label, so renaming one changes both sides.
     */
    private static final String ARTIFACT_OBJ_ID = "artifact_obj_id";
    private static final String START_TIME = "start_time";
    private static final String END_TIME = "end_time";
    private static final String LOGON_TYPE = "logon_type";
    private static final String DIRECTION = "direction";
    private static final String STATUS = "status";

    private static final String DESTINATION_OS_ACCOUNT_OBJ_ID = "destination_os_account_obj_id";
    private static final String DESTINATION_HOST_NAME = "destination_host_name";
    private static final String SOURCE_OS_ACCOUNT_OBJ_ID = "source_os_account_obj_id";
    private static final String SOURCE_HOST_NAME = "source_host_name";

    /**
     * Aliases produced by the grouped subquery (count, min and max of start_time), not columns of
     * the stored table.
     */
    private static final String LOGON_COUNT = "logon_count";
    private static final String EARLIEST_TIME = "earliest_time";
    private static final String MOST_RECENT_TIME = "recent_time";

    /**
     * Column names in the OS account and realm tables, read back through the src_ and dst_ aliases
     * of the group query.
     */
    private static final String LOGIN_NAME = "login_name";
    private static final String ADDR = "addr";
    private static final String REALM_NAME = "realm_name";

    /**
     * Supplies the "ba" alias that the data source filter in generateSQLFilters refers to, so
     * every query that may carry that filter must include this join.
     */
    private static final String ARTIFACTS_JOIN = " JOIN blackboard_artifacts ba ON ls.artifact_obj_id = ba.artifact_obj_id ";

    /**
     * Significance and priority come from the score table alias "sc"; resultSetProcessor reads
     * every column here by label, so labels must stay unaliased and unique.
     */
    private static final String SELECT_ALL_COLUMN_LIST = "ls."+ARTIFACT_OBJ_ID
            +", ls."+START_TIME
            +", ls."+END_TIME
            +", ls."+LOGON_TYPE
            +", ls."+DIRECTION
            +", ls."+STATUS
            +", ls."+DESTINATION_OS_ACCOUNT_OBJ_ID
            +", ls."+DESTINATION_HOST_NAME
            +", ls."+SOURCE_OS_ACCOUNT_OBJ_ID
            +", ls."+SOURCE_HOST_NAME
            +", sc."+FieldName.SIGNIFICANCE.toString()
            +", sc."+FieldName.PRIORITY.toString();

    /**
     * The statement starts at the column list because prepareSelect of the case database access
     * manager supplies the SELECT keyword. The score join is a LEFT JOIN so sessions without a
     * score row are still returned, with NULL significance and priority.
     */
    private static final String SELECT_ALL_SQL = SELECT_ALL_COLUMN_LIST+" FROM "+TABLE_NAME+" AS ls "
            + ARTIFACTS_JOIN
            + " LEFT JOIN " +TSK_SCORE_TABLE_NAME+" sc ON ls."+ARTIFACT_OBJ_ID+" = sc.obj_id ";

    /**
     * Uses the same joins as SELECT_ALL_SQL so the same filter fragments (ba.* and sc.*) are valid
     * in the count query.
     */
    private static final String SELECT_COUNT = " count(*) FROM "+TABLE_NAME+" AS ls "
            + ARTIFACTS_JOIN
            + " LEFT JOIN "+TSK_SCORE_TABLE_NAME+" sc ON ls."+ARTIFACT_OBJ_ID+" = sc.obj_id ";

    /**
     * Joined onto the aggregated subquery aliased "ls", not onto the stored table. LEFT JOINs keep
     * groups whose account id is NULL or has no account or realm row; those show as NULL names and
     * are labelled "Unknown" later.
     */
    private static final String OS_ACCOUNT_JOIN = " LEFT JOIN " +TSK_OS_ACCOUNT_TABLE_NAME+ " src_act on ls."+SOURCE_OS_ACCOUNT_OBJ_ID+" = src_act.os_account_obj_id "
            + " LEFT JOIN " +TSK_OS_ACCOUNT_REALM_TABLE_NAME+ " src_rlm on src_act.realm_id = src_rlm.id "
            +" LEFT JOIN " +TSK_OS_ACCOUNT_TABLE_NAME+ " dst_act on ls."+DESTINATION_OS_ACCOUNT_OBJ_ID+" = dst_act.os_account_obj_id "
            + " LEFT JOIN " +TSK_OS_ACCOUNT_REALM_TABLE_NAME+ " dst_rlm on dst_act.realm_id = dst_rlm.id ";

    /**
     * Outer half of the group query: it reads the aggregated count, earliest and latest start
     * time, the four grouped columns and max significance from the subquery, plus login name,
     * address and realm name for both accounts. The text ends inside the subquery's select list,
     * so generateSelectGroupedColumns must follow directly, then FROM, WHERE, GROUP BY and a
     * closing ") AS ls".
     */
    private static final String SELECT_LOGON_SESSION_GROUP = " ls."+ LOGON_COUNT +", ls."+ EARLIEST_TIME + ", ls."+MOST_RECENT_TIME
            +", ls."+SOURCE_OS_ACCOUNT_OBJ_ID
            +", ls."+DESTINATION_OS_ACCOUNT_OBJ_ID
            +", ls."+ SOURCE_HOST_NAME
            +", ls."+ DESTINATION_HOST_NAME
            +", src_act."+ LOGIN_NAME + " as src_login_name"
            +", src_act."+ ADDR +" as src_addr"
            + ", src_rlm."+ REALM_NAME + " as src_realm_name"
            + ", dst_act."+ LOGIN_NAME + " as dst_login_name"
            +", dst_act."+ ADDR +" as dst_addr"
            + ", dst_rlm." + REALM_NAME + " as dst_realm_name"
            + ", ls."+FieldName.SIGNIFICANCE.toString()
            + " FROM ( SELECT  count(*) as "+LOGON_COUNT+", min("+START_TIME+") as "+EARLIEST_TIME+", max("+START_TIME+") as "+MOST_RECENT_TIME
            + " , max(sc."+FieldName.SIGNIFICANCE.toString()+") as "+FieldName.SIGNIFICANCE.toString()+" ";


    /**
     * Counts the rows of the grouped subquery, which gives the number of groups rather than
     * sessions; it expects the same continuation as SELECT_LOGON_SESSION_GROUP.
     */
    private static final String SELECT_LOGON_SESSION_GROUP_COUNT = "count (*) FROM ( SELECT  count(*) as logon_count, min("+START_TIME+") as earliest_time, max("+START_TIME+") as recent_time ";


    /**
     * Whitelist checked before any ORDER BY option is turned into SQL text, so only these known
     * column and alias names can reach the ORDER BY clause.
     */
    private final Set<String> columnNames = ImmutableSet.of(ARTIFACT_OBJ_ID, START_TIME, END_TIME, LOGON_TYPE, DIRECTION, STATUS,
            DESTINATION_OS_ACCOUNT_OBJ_ID, DESTINATION_HOST_NAME, SOURCE_OS_ACCOUNT_OBJ_ID, SOURCE_HOST_NAME, LOGON_COUNT,
            EARLIEST_TIME, MOST_RECENT_TIME, LOGIN_NAME, ADDR, REALM_NAME);

    /**
     * Idempotent schema setup: returns at once when the table exists, otherwise creates it and its
     * two indexes.
     */
    public static void createTableIfDoesntExist(SleuthkitCase tskCase) throws TskCoreException {

        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        if(tskCase.getCaseDbAccessManager().tableExists(TABLE_NAME)) {
            // table exists. no need to create
            return;
        }
        // The big integer type name differs between database backends, so SQLHelper chooses it
        // from the case's database type.
        SQLHelper helper = SQLHelper.get(tskCase.getDatabaseType());
        // logon_type and destination_host_name are NOT NULL; persist keeps this by defaulting a
        // missing logon type and rejecting a missing destination host. The foreign key with ON
        // DELETE CASCADE removes a session row when its blackboard artifact is deleted.
        caseDbAccessManager.createTable(TABLE_NAME, "(" + ARTIFACT_OBJ_ID + " "+helper.getBigIntType()+" PRIMARY KEY, "
                + START_TIME + " "+helper.getBigIntType()+" , "
                + END_TIME + " "+helper.getBigIntType()+" , "
                + LOGON_TYPE + " TEXT NOT NULL, "
                + DIRECTION + " TEXT , "
                + STATUS + " TEXT , "
                + DESTINATION_OS_ACCOUNT_OBJ_ID + " INTEGER, "
                + DESTINATION_HOST_NAME + " TEXT NOT NULL, "
                + SOURCE_OS_ACCOUNT_OBJ_ID + " INTEGER, "
                + SOURCE_HOST_NAME + " TEXT , "

                +  " CONSTRAINT " + ARTIFACT_OBJ_ID + "_fkey FOREIGN KEY (" + ARTIFACT_OBJ_ID + ") " +
                "REFERENCES blackboard_artifacts(artifact_obj_id) ON UPDATE NO ACTION ON DELETE CASCADE " +
                ");");
        // Indexes the artifact id used by single-row lookups and the direction column that nearly
        // every report query filters on.
        caseDbAccessManager.createIndex(TABLE_NAME+"_"+ARTIFACT_OBJ_ID+"_index", TABLE_NAME, "("+ARTIFACT_OBJ_ID+" )" );
        caseDbAccessManager.createIndex(TABLE_NAME+"_"+DIRECTION+"_index", TABLE_NAME, "("+DIRECTION+" )" );
    }

    /**
     * Delegates with the artifact's object id, which becomes the row key, and its artifact id,
     * which only feeds the returned item map.
     */
    @Override
    public Map<String, Object> persist(DataArtifact tskArtifact, Map<String, Object> properties, TSKDataMapper tskDataMapper, SleuthkitCase tskCase, SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {

        return persist(tskArtifact.getId(), tskArtifact.getArtifactID(), properties, tskDataMapper, tskCase, caseDbTransaction);
    }

    /**
     * Validates and normalises the incoming properties, inserts one row in the given transaction
     * and returns an item map built from the normalised values. Missing host names throw
     * TskCoreException; the collection id property must be present and numeric, otherwise the cast
     * or unboxing fails with a runtime exception.
     */
    public Map<String, Object> persist(Long artifactObjId, Long artifactId, Map<String, Object> properties, TSKDataMapper tskDataMapper, SleuthkitCase tskCase, SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {

        // Both host names are mandatory and are lowercased with a fixed locale, so equality
        // filters and GROUP BY treat "HOST1" and "host1" as the same host regardless of the
        // default locale.
        String destinationHostName = (String) properties.get(FieldName.DESTINATION_HOST_NAME.toString());
        if(destinationHostName == null) {
            LOGGER.error("Logon Session without destinationHostName found. {}", properties);
            throw new TskCoreException("Cannot persist Logon Session without destinationHostName");
        }
        destinationHostName = destinationHostName.toLowerCase(Locale.ENGLISH);

        String sourceHostName = (String) properties.get(FieldName.SOURCE_HOST_NAME.toString());
        if(sourceHostName == null) {
            LOGGER.error("Logon Session without sourceHostName found. {}", properties);
            throw new TskCoreException("Cannot persist Logon Session without sourceHostName");
        }
        sourceHostName = sourceHostName.toLowerCase(Locale.ENGLISH);

        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();

        // Timestamps are parsed as milliseconds and stay null when absent; the time filters and
        // histogram compare against epoch milliseconds.
        Long collectionId = ((Number)properties.get(FieldName.COLLECTION_ID.toString())).longValue();
        Long startTime = TimestampUtil.parseDateTimeValueAsLong(properties.get(FieldName.START_TIME.toString()), "MILLISECOND", null);
        Long endTime = TimestampUtil.parseDateTimeValueAsLong(properties.get(FieldName.END_TIME.toString()), "MILLISECOND", null);
        String logonType = (String) properties.get(FieldName.LOGIN_TYPE.toString());
        // A missing logon type is stored as LT_UNKNOWN because the column is NOT NULL.
        if(logonType == null) {
            LOGGER.warn("Logon Session without logonType found. {}", properties);
            logonType = CTLogonSession.LogonType.LT_UNKNOWN.toString();
        }
        String direction = (String) properties.get(FieldName.DIRECTION.toString());
        // Direction is uppercased so it matches the RelativeDirection names that queries compare
        // against, for example 'INCOMING' and 'OUTGOING'.
        if (direction != null) {
            direction = direction.toUpperCase(Locale.ENGLISH);
        }
        String status = (String) properties.get(FieldName.LOGIN_STATUS.toString());


        // Account ids are optional; containsKey guards only absence, so a key present with a null
        // value still fails on the Number cast.
        Long destinationOsAccObjId = null;
        if(properties.containsKey(FieldName.DESTINATION_OS_ACCOUNT_OBJ_ID.toString())) {
            destinationOsAccObjId = ((Number)properties.get(FieldName.DESTINATION_OS_ACCOUNT_OBJ_ID.toString())).longValue();
        }
        Long sourceOsAccObjId = null;
        if(properties.containsKey(FieldName.SOURCE_OS_ACCOUNT_OBJ_ID.toString())) {
            sourceOsAccObjId = ((Number)properties.get(FieldName.SOURCE_OS_ACCOUNT_OBJ_ID.toString())).longValue();
        }

        // prepareInsert adds the INSERT INTO prefix with the table name, so this string starts at
        // the column list; the ten placeholders map one-to-one to the setter indices below.
        String insertSQL = "(" + ARTIFACT_OBJ_ID + ", "
                + START_TIME + ", "
                + END_TIME + ", "
                + LOGON_TYPE + ", "
                + DIRECTION + ", "
                + STATUS + ", "
                + DESTINATION_OS_ACCOUNT_OBJ_ID + ", "
                + DESTINATION_HOST_NAME + ", "
                + SOURCE_OS_ACCOUNT_OBJ_ID + ", "
                + SOURCE_HOST_NAME
                + " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // The try-with-resources closes the prepared statement; the row joins the caller's
        // transaction, so it is committed or rolled back with the artifact itself.
        try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareInsert(TABLE_NAME, insertSQL, caseDbTransaction)) {
            statement.setLong(1, artifactObjId);
            // Nullable values go through the null-aware setters so absent times, direction, status
            // and account ids are stored as SQL NULL.
            setLongOrNull(statement, 2, startTime);
            setLongOrNull(statement, 3, endTime);
            setStringOrNull(statement, 4, logonType);
            setStringOrNull(statement, 5, direction);
            setStringOrNull(statement, 6, status);
            setLongOrNull(statement, 7, destinationOsAccObjId);
            setStringOrNull(statement, 8, destinationHostName);
            setLongOrNull(statement, 9, sourceOsAccObjId);
            setStringOrNull(statement, 10, sourceHostName);
            caseDbAccessManager.insert(statement);
        } catch (SQLException ex) {
            LOGGER.error("Error inserting logon session item. {}", properties, ex);
            throw new TskCoreException("Error inserting logon session item. ", ex);
        }
        // The returned map uses the lowercased hosts and defaulted logon type, so it matches what
        // a later query of the same row would return.
        Map<String, Object> objectMap = new HashMap<>();
        objectMap.put(FieldName.COLLECTION_ID.toString(), collectionId);
        updateItemBase(objectMap,
                collectionId,
                artifactObjId,
                artifactId,
                ThreatItem.Extractor.CYBERTRIAGE.toString());

        updateItemUser(objectMap, sourceOsAccObjId, destinationOsAccObjId);

        updateItemDetails(objectMap,
                startTime,
                endTime,
                logonType,
                direction,
                status,
                destinationHostName,
                sourceHostName);

        // Source info is passed through unchanged when the caller supplied it; query loads it from
        // CTSourceInfoExtTable instead.
        if(properties.containsKey(FieldName.SOURCES.toString())) {
            objectMap.put(FieldName.SOURCES.toString(), properties.get(FieldName.SOURCES.toString()));
        }

        return objectMap;
    }

    /**
     * Loads one session by artifact object id into a property map and attaches its source list; if
     * no row exists, the map holds only the sources entry.
     */
    @Override
    public Map<String, Object> query(CaseDbAccessManager caseDbAccessManager, DataArtifact tskArtifact) throws TskCoreException {

        Map<String, Object> objectMap = new HashMap<>();
        // The artifact object id is the primary key, so at most one row matches and only the first
        // is read.
        String selectSQL = SELECT_ALL_SQL+ " WHERE ls."+ARTIFACT_OBJ_ID+" =  ? ";
        try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(selectSQL)) {
            statement.setLong(1, tskArtifact.getId());
            caseDbAccessManager.select(statement, (resultSet) -> {
                try {
                    if(resultSet.next()) {
                        // -1L marks the collection id as unknown here, since this lookup is by
                        // artifact alone.
                        resultSetProcessor(resultSet, objectMap, -1L);
                    }
                } catch (SQLException ex1) {
                    LOGGER.error("Error processing resultset. {}", tskArtifact, ex1);
                }
            });
        } catch (SQLException ex) {
            LOGGER.error("Error querying data artifact. {}", tskArtifact, ex);
            throw new TskCoreException("Error querying data artifact. ", ex);
        }

        tskArtifact.getDataSourceObjectID();

        // Sources are always attached, even when the session row was not found.
        List<Map<String, Object> > sources = CTSourceInfoExtTable.getInstance().getSources(caseDbAccessManager, tskArtifact.getId());
        objectMap.put(FieldName.SOURCES.toString(), sources);
        return objectMap;
    }

    /**
     * Converts the current result row into item properties: base identity, account ids, session
     * details and, when present, the score. It reads columns by label, so the select list must
     * contain every column of SELECT_ALL_COLUMN_LIST.
     */
    private void resultSetProcessor(ResultSet resultSet, Map<String, Object> objectMap, Long collectionId) throws SQLException {
        objectMap.put(FieldName.DATA_TYPE.toString(), DataTypeName.LOGON_SESSION.toString());
        Long artifactObjId = resultSet.getLong(ARTIFACT_OBJ_ID);
        // The row does not hold the artifact id, so -1L is passed in its place.
        updateItemBase(objectMap, collectionId, artifactObjId, -1L, ThreatItem.Extractor.CYBERTRIAGE.toString());
        // start_time has no wasNull check, so a NULL start time becomes 0 through getLong.
        Long startTime = resultSet.getLong(START_TIME);
        Long endTime = resultSet.getLong(END_TIME);
        // wasNull reports on the most recent getter, so each check must follow its own getLong
        // directly; getLong returns 0 for SQL NULL.
        if(resultSet.wasNull()) endTime = null;
        String logonType = resultSet.getString(LOGON_TYPE);
        String direction = resultSet.getString(DIRECTION);
        String status = resultSet.getString(STATUS);
        Long destinationOsAccObjId = resultSet.getLong(DESTINATION_OS_ACCOUNT_OBJ_ID);
        if (resultSet.wasNull()) destinationOsAccObjId = null;
        String destinationHostName = resultSet.getString(DESTINATION_HOST_NAME);
        Long sourceOsAccObjId = resultSet.getLong(SOURCE_OS_ACCOUNT_OBJ_ID);
        if (resultSet.wasNull()) sourceOsAccObjId = null;
        String sourceHostName = resultSet.getString(SOURCE_HOST_NAME);

        updateItemUser(objectMap, sourceOsAccObjId, destinationOsAccObjId);
        updateItemDetails(objectMap,
                startTime,
                endTime,
                logonType,
                direction,
                status,
                destinationHostName,
                sourceHostName);

        String significance = null;
        String priority = null;
        // A session with no score row yields NULL for both columns through the LEFT JOIN; each id
        // is converted to its Sleuthkit name only when present.
        int significanceId = resultSet.getInt(FieldName.SIGNIFICANCE.toString());
        if (!resultSet.wasNull()) {
            significance = Score.Significance.fromID(significanceId).getName();
        }
        int priorityId = resultSet.getInt(FieldName.PRIORITY.toString());
        if (!resultSet.wasNull()) {
            priority = Score.Priority.fromID(priorityId).getName();
        }
        // The score is set only when both parts exist, so partial scores are left out rather than
        // filled with defaults.
        if(Objects.nonNull(significance) && Objects.nonNull(priority)) {
            updateItemScore(objectMap, significance, priority);
        }
    }

    /**
     * Returns one page of ungrouped sessions matching the constraints. It builds the WHERE text
     * and parameter binders, adds a whitelisted ORDER BY plus LIMIT and OFFSET, runs the query,
     * then resolves sources in one batch through loadLogonSessionsFromMap.
     */
    public List<CTLogonSession> getLogonSessions(CaseDbAccessManager caseDbAccessManager, Long collectionId, Long dataSourceObjId, LogonSessionQueryConstraints constraints) throws TskCoreException {

        // Grouped requests must use getLogonSessionGroup, since this query has no aggregate
        // columns.
        if(!constraints.getGroupByOptions().isEmpty()) {
            throw new TskCoreException("Group options are provided. invoke the group api instead", new IllegalArgumentException("Group options provided. Invalid argument"));
        }

        List<Map<String, Object>> properties = new ArrayList<>();
        List<CTLogonSession> results = new ArrayList<>();

        List<Consumer<CaseDbAccessManager.CaseDbPreparedStatement>> stmtConsumerList = new ArrayList<>();
        // Fills stmtConsumerList with exactly one binder per placeholder in filters, in
        // placeholder order; the LIMIT and OFFSET indices below depend on that count.
        String filters = generateSQLFilters(collectionId, dataSourceObjId, constraints, stmtConsumerList);

        String orderByClause = "";
        List<LogonSessionQueryConstraints.OrderBy> orderByOptions = constraints.getOrderByOptions();

        // Unknown column names are dropped with a warning, and logon_count is removed because only
        // the grouped query produces that alias.
        orderByOptions = orderByOptions.stream().filter(op -> {
            if(columnNames.contains(op.fieldName())) {
                return true;
            } else {
                LOGGER.warn("orderByOptions contained invalid column name: "+op.fieldName());
                return false;
            }
        })
                .filter(op -> !LOGON_COUNT.equals(op.fieldName()))
                .collect(Collectors.toList());

        // When no valid option remains, no ORDER BY is added and row order is left to the
        // database.
        if(!orderByOptions.isEmpty())
            orderByClause = orderByOptions.stream().map(op -> op.toString()).collect(Collectors.joining(", ", " ORDER BY ", " "));
        filters+=orderByClause;

        filters += " LIMIT ? ";
        // Placeholder numbers continue after the filter placeholders. Example: a data source and a
        // direction filter give two binders, so LIMIT binds index 3 and OFFSET index 4.
        final int limitParameterIndex = stmtConsumerList.size()+1;
        // Consumer cannot throw checked exceptions, so a TskCoreException while binding is dropped
        // inside the lambda.
        stmtConsumerList.add((CaseDbAccessManager.CaseDbPreparedStatement stmt) -> {
            try {stmt.setLong(limitParameterIndex, constraints.getLimit());}catch (TskCoreException e){ /*ignore*/}});

        filters += " OFFSET ? ";
        final int offsetParameterIndex = limitParameterIndex+1;
        stmtConsumerList.add((CaseDbAccessManager.CaseDbPreparedStatement stmt) -> {
            try {stmt.setLong(offsetParameterIndex, constraints.getOffset());}catch (TskCoreException e) {}});

        // Every fragment starts with " and ", so replacing the first "and" turns the leading
        // fragment into the first WHERE condition; the remaining "and"s join the rest.
        String selectSQL = SELECT_ALL_SQL + " WHERE  "+ filters.replaceFirst("and", "");

        LOGGER.debug("Logon Sessions Query: SELECT {}", selectSQL);
        LOGGER.debug("Constraints: {}", constraints);

        // Two timestamps separate the SQL time from the time spent loading sources, which are
        // logged together below.
        Instant start = Instant.now();
        try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(selectSQL)) {

            // All binders must run before select; an unbound placeholder would make the statement
            // fail.
            for (Consumer<CaseDbAccessManager.CaseDbPreparedStatement> consumer : stmtConsumerList) {
                consumer.accept(statement);
            }

            // Each row gets its own map; a SQLException while reading rows is only logged, so the
            // list may hold the rows read before the error.
            caseDbAccessManager.select(statement, (resultSet) -> {
                try {
                    while(resultSet.next()) {
                        Map<String, Object> objectMap = new HashMap<>();
                        resultSetProcessor(resultSet, objectMap, collectionId);
                        properties.add(objectMap);
                    }
                } catch (SQLException ex1) {
                    LOGGER.error("Error processing resultset. ", ex1);
                }
            });
        } catch (SQLException ex) {
            LOGGER.error("Error querying logon sessions. {}", ex);
            throw new TskCoreException("Error querying logon sessions. ", ex);
        }
        Instant start2 = Instant.now();

        // Sources are fetched for all artifacts in one call rather than per row.
        results = loadLogonSessionsFromMap(caseDbAccessManager, collectionId, properties);

        LOGGER.debug("Loading {} sessions. Time taken: {}ms. Loading windows events: Time taken: {}ms", properties.size(),
                (start2.toEpochMilli()-start.toEpochMilli()), (Instant.now().toEpochMilli()-start2.toEpochMilli()));

        return results;
    }

    /**
     * Indexes the maps by artifact object id in a LinkedHashMap, which keeps SQL order and lets a
     * duplicate id overwrite the earlier map, then batch-loads sources for all ids and wraps each
     * map in a CTLogonSession.
     */
    private List<CTLogonSession> loadLogonSessionsFromMap(CaseDbAccessManager caseDbAccessManager, Long collectionId, List<Map<String, Object>> properties) throws TskCoreException {
        List<CTLogonSession> results = new ArrayList<>();
        Map<Long, Map<String, Object>> propertiesById = new LinkedHashMap<>();
        for (Map<String, Object> objectMap : properties) {
            // The id is read back with a Long cast, relying on updateItemBase having stored it as
            // a Long.
            Long artifactObjId = (Long) objectMap.get(FieldName.ARTIFACT_OBJ_ID.toString());
            propertiesById.put(artifactObjId, objectMap);
        }

        Map<Long, List<Map<String, Object>>> sourcesById = CTSourceInfoExtTable.getInstance().getSources(caseDbAccessManager, propertiesById.keySet());


        for (Map.Entry<Long, Map<String, Object>>  entry : propertiesById.entrySet()) {
            Long artifactObjId = entry.getKey();
            Map<String, Object> objectMap = entry.getValue();

            // Sessions with no sources get no SOURCES entry at all, not an empty list.
            if(sourcesById.containsKey(artifactObjId)) {
                List<Map<String, Object>> sources = sourcesById.get(artifactObjId);
                objectMap.put(FieldName.SOURCES.toString(), sources);
            }

            CTLogonSession loginSession = new CTLogonSession(objectMap);
            results.add(loginSession);
        }
        return results;
    }

    /**
     *  Generate SQL filter criteria based on the constraints parameters.
     *
     *  Note: This method does not use the "WHERE" SQL clause since multiple queries
     *  use this filter together with JOIN clauses
     */
    private String generateSQLFilters(Long collectionId, Long dataSourceObjId, LogonSessionQueryConstraints constraints, List<Consumer<CaseDbAccessManager.CaseDbPreparedStatement>> stmtConsumerList) {
        // Placeholder numbering starts at 1 and each bound value takes the next index; conditions
        // written as literal SQL, such as the "Unknown" host case, take no index and add no
        // binder.
        int index = 1;
        String filters = "";
        // A data source id of zero or less means all data sources and adds no condition; the value
        // is unboxed, so it must not be null. The condition needs the ba alias from
        // ARTIFACTS_JOIN.
        if(dataSourceObjId > 0) {
            filters += " and ba.data_source_obj_id = ? ";
            // The index is copied into a final local so each lambda captures its own position
            // rather than the changing counter.
            final int _idx = index++;
            stmtConsumerList.add((CaseDbAccessManager.CaseDbPreparedStatement stmt) ->
            { try {stmt.setLong(_idx, dataSourceObjId);}catch (TskCoreException e){}});
        }

        // Direction is compared exactly, so callers must pass the uppercase form that persist
        // stores.
        if(StringUtils.isNotBlank(constraints.getDirection())) {
            filters += " and ls."+DIRECTION+" = ? ";
            final int _idx = index++;
            stmtConsumerList.add((CaseDbAccessManager.CaseDbPreparedStatement stmt) -> {
                try {
                    stmt.setString(_idx, constraints.getDirection());
                } catch (TskCoreException e) {}
            });
        }

        // Collection info and its date are both optional; the nested Optional is flattened, and
        // the current time is used when either is missing, so the days filter then counts back
        // from now.
        Instant collectionDate = CachedCollectionInfo.get().getCollectionInfo(collectionId).map(ci -> ci.getCollectionDate()).orElse(Optional.empty()).orElse(ZonedDateTime.now()).toInstant();
        // A positive days filter takes precedence and the explicit time bounds are ignored.
        // Example: a filter of 45 keeps sessions whose start_time is strictly later than the
        // collection instant minus 45 days.
        if(constraints.getDaysFilter() > 0 ) {
            Instant dateTreshold = collectionDate.minus(constraints.getDaysFilter(), ChronoUnit.DAYS);
            filters += " and ls."+START_TIME+" > ? ";
            final int _idx = index++;
            stmtConsumerList.add((CaseDbAccessManager.CaseDbPreparedStatement stmt) ->
            { try {stmt.setLong(_idx, dateTreshold.toEpochMilli());}catch (TskCoreException e){}});
        } else {
            // Both bounds are strict and in epoch milliseconds; zero or negative means no bound on
            // that side.
            if( constraints.getTimeLowerBound() > 0) {
                filters += " and ls."+START_TIME+" > ? ";
                final int _idx = index++;
                stmtConsumerList.add((CaseDbAccessManager.CaseDbPreparedStatement stmt) ->
                { try {stmt.setLong(_idx, constraints.getTimeLowerBound());}catch (TskCoreException e){}});
            }

            if(constraints.getTimeUpperBound() > 0) {
                filters += " and ls."+START_TIME+" < ? ";
                final int _idx = index++;
                stmtConsumerList.add((CaseDbAccessManager.CaseDbPreparedStatement stmt) ->
                { try {stmt.setLong(_idx, constraints.getTimeUpperBound());}catch (TskCoreException e){}});
            }
        }
        // Builds an IN list with one placeholder per status. Example: two statuses give "in (?,
        // ?)" and consume two consecutive indices.
        if(!constraints.getLoginStatus().isEmpty()) {
            filters += " and ls."+STATUS+" in ("
                    + String.join(", ", Collections.nCopies(constraints.getLoginStatus().size(), "?"))
                    + ") ";
            for (String loginStatus : constraints.getLoginStatus()) {
                final int _idx = index++;
                stmtConsumerList.add((CaseDbAccessManager.CaseDbPreparedStatement stmt) -> {
                    try {
                        stmt.setString(_idx, loginStatus);
                    } catch (TskCoreException e) {
                    }
                });
            }
        }

        if(!constraints.getLogonType().isEmpty()) {
            filters += " and ls."+LOGON_TYPE+" in ("
                    + String.join(", ", Collections.nCopies(constraints.getLogonType().size(), "?"))
                    + ") ";

            for (String logonType : constraints.getLogonType()) {
                final int _idx = index++;
                stmtConsumerList.add((CaseDbAccessManager.CaseDbPreparedStatement stmt) -> {
                    try {
                        stmt.setString(_idx, logonType);
                    } catch (TskCoreException e) {
                    }
                });
            }
        }
        // If the requested significances include UNKNOWN, no significance condition is added at
        // all, so every score, including sessions without one, passes.
        if(!constraints.getSignificance().isEmpty() && !constraints.getSignificance().contains(Score.Significance.UNKNOWN.getName())) {
            filters += " and sc.significance in ("
                    + String.join(", ", Collections.nCopies(constraints.getSignificance().size(), "?"))
                    + ") ";
            for (String significanceStr : constraints.getSignificance()) {
                // Names are converted to Sleuthkit significance values and bound as their numeric
                // ids, which is how the score table stores significance.
                final Score.Significance s = Score.Significance.fromString(significanceStr);
                final int _idx = index++;
                stmtConsumerList.add((CaseDbAccessManager.CaseDbPreparedStatement stmt) -> {
                    try {
                        stmt.setLong(_idx, s.getId());
                    } catch (TskCoreException e) {
                    }
                });
            }
        }

        // "Unknown" is the label the group query shows for an empty host, so it is mapped back to
        // an empty-string comparison; that literal needs no placeholder and no index is consumed.
        if(StringUtils.isNotBlank(constraints.getSourceHostName())) {
            if ("Unknown".equals(constraints.getSourceHostName())) {
                filters += " and ls." + SOURCE_HOST_NAME + " = '' ";
            } else {
                filters += " and ls." + SOURCE_HOST_NAME + " = ? ";
                final int _idx = index++;
                stmtConsumerList.add((CaseDbAccessManager.CaseDbPreparedStatement stmt) -> {
                    try {
                        stmt.setString(_idx, constraints.getSourceHostName());
                    } catch (TskCoreException e) {
                    }
                });
            }
        }

        if(StringUtils.isNotBlank(constraints.getDestinationHostName())) {
            if ("Unknown".equals(constraints.getDestinationHostName())) {
                filters += " and ls." + DESTINATION_HOST_NAME + " = '' ";
            } else {
                filters += " and ls." + DESTINATION_HOST_NAME + " = ? ";
                final int _idx = index++;
                stmtConsumerList.add((CaseDbAccessManager.CaseDbPreparedStatement stmt) -> {
                    try {
                        stmt.setString(_idx, constraints.getDestinationHostName());
                    } catch (TskCoreException e) {
                    }
                });
            }
        }

        // A list holding only the NULL_OS_ACCOUNT_ID_CONSTRAINT_MAGIC_NO constant selects rows
        // without a source account via "is null"; any other list becomes an IN list of account
        // ids.
        if(!constraints.getSrcOsAccountObjectIds().isEmpty()) {
            if( constraints.getSrcOsAccountObjectIds().size() == 1 &&
                    Objects.equals(constraints.getSrcOsAccountObjectIds().get(0), Constants.NULL_OS_ACCOUNT_ID_CONSTRAINT_MAGIC_NO )) {
                filters += " and ls." + SOURCE_OS_ACCOUNT_OBJ_ID + " is null ";
            } else {
                filters += " and ls." + SOURCE_OS_ACCOUNT_OBJ_ID + " in ("
                                + String.join(", ", Collections.nCopies(constraints.getSrcOsAccountObjectIds().size(), "?"))
                                + ") ";
                for (Long osObjids : constraints.getSrcOsAccountObjectIds()) {
                    final int _idx = index++;
                    stmtConsumerList.add((CaseDbAccessManager.CaseDbPreparedStatement stmt) -> {
                        try {
                            stmt.setLong(_idx, osObjids);
                        } catch (TskCoreException e) {
                        }
                    });

                }
            }
        }

        // Same rules as the source account filter, applied to the destination account column.
        if(!constraints.getDstOsAccountObjectIds().isEmpty()) {

            if( constraints.getDstOsAccountObjectIds().size() == 1 &&
                    Objects.equals(constraints.getDstOsAccountObjectIds().get(0), Constants.NULL_OS_ACCOUNT_ID_CONSTRAINT_MAGIC_NO )) {
                filters += " and ls." + DESTINATION_OS_ACCOUNT_OBJ_ID + " is null ";
            } else {
                filters += " and ls." + DESTINATION_OS_ACCOUNT_OBJ_ID + " in ("
                        + String.join(", ", Collections.nCopies(constraints.getDstOsAccountObjectIds().size(), "?"))
                        + ") ";

                for (Long osObjids : constraints.getDstOsAccountObjectIds()) {
                    final int _idx = index++;
                    stmtConsumerList.add((CaseDbAccessManager.CaseDbPreparedStatement stmt) -> {
                        try {
                            stmt.setLong(_idx, osObjids);
                        } catch (TskCoreException e) {
                        }
                    });
                }
            }

        }

        // Returns "" when no constraint applies; the group methods treat that as no result and
        // return empty.
        return filters;
    }

    /********************************
     * LOGON SUMMARY REPORTS
     **********************************/
    private List<Pair<String,Object>> getOverviewReport(SleuthkitCase caseDb, Long collectionId, long dataSourceObjId, RelativeDirection direction) throws TskCoreException {
        List<Pair<String,Object>> overviewProperties = new ArrayList<>();

        // Counts all sessions of one direction with otherwise default constraints; the count is
        // added as SIZE only when the query returned a row.
        LogonSessionQueryConstraints constraints = new LogonSessionQueryConstraints();
        constraints.setDirection(direction.toString());
        ResultWrapper<Integer> countResult = getLogonSessionCount(caseDb, collectionId, dataSourceObjId, constraints);

        if(countResult.getData()!=null){
            overviewProperties.add(Pair.of(FieldName.SIZE.toString(), countResult.getData()));
        }

        return overviewProperties;
    }

    /**
     * Chooses the session count without group options and the group count otherwise, so the same
     * constraints give totals that match getLogonSessions or getLogonSessionGroup.
     */
    public ResultWrapper<Integer> getLogonSessionCount(SleuthkitCase caseDb, Long collectionId, long dataSourceObjId, LogonSessionQueryConstraints constraints) throws TskCoreException {
        if(constraints.getGroupByOptions().isEmpty())
            return getLogonSessionUngroupedCount(caseDb, collectionId, dataSourceObjId, constraints);
        else
            return getLogonSessionGroupedCount(caseDb, collectionId, dataSourceObjId, constraints);
    }


    /**
     * Counts individual sessions with the same filters as getLogonSessions but without ORDER BY,
     * LIMIT or OFFSET.
     */
    private ResultWrapper<Integer> getLogonSessionUngroupedCount(SleuthkitCase caseDb, Long collectionId, long dataSourceObjId, LogonSessionQueryConstraints constraints) throws TskCoreException {
        if(!constraints.getGroupByOptions().isEmpty()) {
            throw new TskCoreException("Group options are provided. invoke the group api instead", new IllegalArgumentException("Group options provided. Invalid argument"));
        }
        CaseDbAccessManager caseDbAccessManager = caseDb.getCaseDbAccessManager();

        List<Consumer<CaseDbAccessManager.CaseDbPreparedStatement>> stmtConsumerList = new ArrayList<>();
        String filters = generateSQLFilters(collectionId, dataSourceObjId, constraints, stmtConsumerList);
        // Uses SELECT_COUNT so the ba and sc aliases that filter fragments may reference are
        // present.
        final String selectSQL = SELECT_COUNT + " WHERE  "+ filters.replaceFirst("and", "");

        LOGGER.debug("Logon Sessions Total count Query: SELECT {}", selectSQL);
        LOGGER.debug("Constraints: {}", constraints);

        // The wrapper stays empty when no row comes back or reading fails, which callers see as
        // null data.
        final ResultWrapper<Integer> result = new ResultWrapper<>();

        try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(selectSQL)) {

            for (Consumer<CaseDbAccessManager.CaseDbPreparedStatement> consumer : stmtConsumerList) {
                consumer.accept(statement);
            }

            caseDbAccessManager.select(statement, (resultSet) -> {
                try {
                    if(resultSet.next()) {
                        long sessionCount = resultSet.getLong(1);
                        // The count is narrowed from long to int.
                        result.setData((int) sessionCount);
                    }
                } catch (SQLException ex1) {
                    LOGGER.error("Error processing resultset. ", ex1);
                }
            });
        } catch (SQLException ex) {
            LOGGER.error("Error querying logon session count. {}", ex);
            throw new TskCoreException("Error querying logon session count. ", ex);
        }

        return result;
    }

    /**
     * Counts groups rather than sessions by wrapping the grouped subquery. It requires group
     * options and rejects the suspicious-only flag, and returns 0 without querying when no filter
     * applies.
     */
    private ResultWrapper<Integer> getLogonSessionGroupedCount(SleuthkitCase caseDb, Long collectionId, long dataSourceObjId, LogonSessionQueryConstraints constraints) throws TskCoreException {
        CaseDbAccessManager caseDbAccessManager = caseDb.getCaseDbAccessManager();

        if(constraints.isSuspiciousItemsOnly()) {
            throw new TskCoreException("Group query cannot be combined with Suspicious Only flag", new IllegalArgumentException("Group query with Suspicious flag not supported"));
        }
        if(constraints.getGroupByOptions().isEmpty()) {
            throw new TskCoreException("Group options are requied", new IllegalArgumentException("Group query requires grouping options"));
        }

        List<Consumer<CaseDbAccessManager.CaseDbPreparedStatement>> stmtConsumerList = new ArrayList<>();
        // Grouped columns are built before filters because they follow the aggregates in the
        // subquery's select list, while filters follow its FROM clause.
        String selectGroupedColumns = generateSelectGroupedColumns(caseDb, constraints);
        String filters = generateSQLFilters(collectionId, dataSourceObjId, constraints, stmtConsumerList);

        if(filters.isEmpty()) {
            return new ResultWrapper<>(0);
        }

        // GROUP BY is appended after the WHERE conditions and before the subquery is closed.
        filters += generateGroupBy(constraints);

        // Shape: count over (select aggregates and grouped columns from the table, artifact and
        // score joins, where filters, group by) aliased ls, then the OS account joins.
        String selectSQL = SELECT_LOGON_SESSION_GROUP_COUNT +selectGroupedColumns
                +" FROM "+TABLE_NAME+" AS ls "
                + ARTIFACTS_JOIN
                + " LEFT JOIN " +TSK_SCORE_TABLE_NAME+" sc ON ls."+ARTIFACT_OBJ_ID+" = sc.obj_id "
                + " WHERE  "+ filters.replaceFirst("and", "")
                + " ) AS ls "
                + OS_ACCOUNT_JOIN;

        LOGGER.debug("Logon Sessions Groups Total count Query: SELECT {}", selectSQL);
        LOGGER.debug("Constraints: {}", constraints);
        final ResultWrapper<Integer> result = new ResultWrapper<>();

        try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(selectSQL)) {

            for (Consumer<CaseDbAccessManager.CaseDbPreparedStatement> consumer : stmtConsumerList) {
                consumer.accept(statement);
            }

            caseDbAccessManager.select(statement, (resultSet) -> {
                try {
                    if(resultSet.next()) {
                        long sessionCount = resultSet.getLong(1);
                        result.setData((int) sessionCount);
                    }
                } catch (SQLException ex1) {
                    LOGGER.error("Error processing resultset. ", ex1);
                }
            });
        } catch (SQLException ex) {
            LOGGER.error("Error querying logon session groups count. {}", ex);
            throw new TskCoreException("Error querying logon session groups count. ", ex);
        }

        return result;
    }

    /**
     * Returns one page of aggregated groups with counts, first and last start time, user and host
     * labels and the highest significance. It keeps the same preconditions as the grouped count
     * and reuses generateSQLFilters, generateGroupBy and generateSelectGroupedColumns to build the
     * nested query.
     */
    public List<LogonSessionGroup> getLogonSessionGroup(SleuthkitCase caseDb, Long collectionId, Long dataSourceObjId, LogonSessionQueryConstraints constraints) throws TskCoreException {


        CaseDbAccessManager caseDbAccessManager = caseDb.getCaseDbAccessManager();

        // The suspicious-only flag is not supported for grouped queries and is rejected rather
        // than ignored.
        if(constraints.isSuspiciousItemsOnly()) {
            throw new TskCoreException("Group query cannot be combined with Suspicious Only flag", new IllegalArgumentException("Group query with Suspicious flag not supported"));
        }
        if(constraints.getGroupByOptions().isEmpty()) {
            throw new TskCoreException("Group options are requied", new IllegalArgumentException("Group query requires grouping options"));
        }

        List<LogonSessionGroup> queryResult = new ArrayList<>();

        List<Consumer<CaseDbAccessManager.CaseDbPreparedStatement>> stmtConsumerList = new ArrayList<>();

        String selectGroupedColumns = generateSelectGroupedColumns(caseDb, constraints);
        String filters = generateSQLFilters(collectionId, dataSourceObjId, constraints, stmtConsumerList);

        // An empty filter string yields an empty list without touching the database.
        if(filters.isEmpty()) return queryResult;

        filters += generateGroupBy(constraints);

        // Options are whitelisted as in getLogonSessions; start_time is rewritten to recent_time
        // because the outer query only sees the aggregated max(start_time) under that alias.
        String orderByClause =  constraints.getOrderByOptions().stream()
                .filter(op -> {
                    if(columnNames.contains(op.fieldName())) {
                        return true;
                    } else {
                        LOGGER.warn("orderByOptions contained invalid column name: "+op.fieldName());
                        return false;
                    }
                }).map(op -> op.toString().replace(START_TIME, MOST_RECENT_TIME))
                .collect(Collectors.joining(", "));
        // an empty ORDER BY clause would be invalid SQL
        if(!orderByClause.isEmpty())
            orderByClause = " ORDER BY " + orderByClause + " ";

        filters+=orderByClause;

        filters += " LIMIT ? ";
        // Placeholder indices continue after the filter binders, as in getLogonSessions.
        final int limitParameterIndex = stmtConsumerList.size()+1;
        stmtConsumerList.add((CaseDbAccessManager.CaseDbPreparedStatement stmt) -> {
            try {stmt.setLong(limitParameterIndex, constraints.getLimit());}catch (TskCoreException e){}});

        filters += " OFFSET ? ";
        final int offsetParameterIndex = limitParameterIndex+1;
        stmtConsumerList.add((CaseDbAccessManager.CaseDbPreparedStatement stmt) -> {
            try {stmt.setLong(offsetParameterIndex, constraints.getOffset());}catch (TskCoreException e) {}});


        // The outer select resolves user names and realms only for the grouped rows rather than
        // for every session.
        String selectSQL = SELECT_LOGON_SESSION_GROUP +selectGroupedColumns
                +" FROM "+TABLE_NAME+" AS ls "
                + ARTIFACTS_JOIN
                + " LEFT JOIN " +TSK_SCORE_TABLE_NAME+" sc ON ls."+ARTIFACT_OBJ_ID+" = sc.obj_id "
                + " WHERE  "+ filters.replaceFirst("and", "")
                + " ) AS ls "
                + OS_ACCOUNT_JOIN;

        LOGGER.debug("Logon Sessions Group Query: SELECT {}", selectSQL);
        LOGGER.debug("Constraints: {}", constraints);

        Instant start = Instant.now();
        try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(selectSQL)) {

            for (Consumer<CaseDbAccessManager.CaseDbPreparedStatement> consumer : stmtConsumerList) {
                consumer.accept(statement);
            }
            // All rows are read; a SQLException mid-read is logged and the groups read so far are
            // returned.
            caseDbAccessManager.select(statement, (resultSet) -> {
                try {
                    while(resultSet.next()) {

                        // Aggregates and ids are read with getLong, so a NULL account id or time
                        // arrives as 0, not null.
                        final Long numberOfLogons = resultSet.getLong(LOGON_COUNT);
                        final Long earliestLogon = resultSet.getLong(EARLIEST_TIME);
                        final Long mostRecentLogon = resultSet.getLong(MOST_RECENT_TIME);
                        final Long srcUserOsAccountObjectId = resultSet.getLong(SOURCE_OS_ACCOUNT_OBJ_ID);
                        final Long dstUserOsAccountObjectId = resultSet.getLong(DESTINATION_OS_ACCOUNT_OBJ_ID);
                        // Empty or NULL hosts, including the NULL placeholders for columns not
                        // grouped, are shown as "Unknown", which generateSQLFilters maps back to
                        // an empty-string filter.
                        String srcHost = resultSet.getString(SOURCE_HOST_NAME);
                        if(StringUtils.isEmpty(srcHost))
                            srcHost = "Unknown";
                        String dstHost = resultSet.getString(DESTINATION_HOST_NAME);
                        if(StringUtils.isEmpty(dstHost))
                            dstHost = "Unknown";

                        String srcloginName = resultSet.getString("src_login_name");
                        String srcDomainName = resultSet.getString("src_realm_name");
                        String srcSID = resultSet.getString("src_addr");
                        String dstloginName = resultSet.getString("dst_login_name");
                        String dstDomainName = resultSet.getString("dst_realm_name");
                        String dstSID = resultSet.getString("dst_addr");

                        // The user label is "realm/login" when a login name exists, otherwise the
                        // account address, otherwise "Unknown". Example: realm CORP and login bob
                        // give "CORP/bob"; a blank realm gives just "bob".
                        String srcUser = "";
                        if(StringUtils.isBlank(srcloginName)) {
                            srcUser = StringUtils.isNotBlank(srcSID) ? srcSID : "Unknown";
                        } else {
                            srcUser =  (StringUtils.isNotBlank(srcDomainName)? srcDomainName+"/" :"" ) + srcloginName;
                        }

                        String dstUser = "";
                        if(StringUtils.isBlank(dstloginName)) {
                            dstUser = StringUtils.isNotBlank(dstSID) ? dstSID : "Unknown";
                        } else {
                            dstUser =  (StringUtils.isNotBlank(dstDomainName)? dstDomainName+"/" :"" ) + dstloginName;
                        }

                        // Uses the subquery's max significance with NORMAL priority; groups whose
                        // sessions have no score keep UNKNOWN.
                        CTScore score = CTScore.UNKNOWN;
                        int significanceId = resultSet.getInt(FieldName.SIGNIFICANCE.toString());
                        if (!resultSet.wasNull()) {
                            score = CTScore.getInstance(Score.Significance.fromID(significanceId), Score.Priority.NORMAL);
                        }

                        LogonSessionGroup group = new LogonSessionGroup(srcUser,
                                dstUser, srcHost, dstHost,
                                getNonNullLong(earliestLogon),
                                getNonNullLong(mostRecentLogon),
                                getNonNullLong(numberOfLogons),
                                getNonNullLong(srcUserOsAccountObjectId),
                                getNonNullLong(dstUserOsAccountObjectId),
                                score.name());
                        queryResult.add(group);
                    }
                } catch (SQLException ex1) {
                    LOGGER.error("Error processing resultset. ", ex1);
                }
            });
        } catch (SQLException ex) {
            LOGGER.error("Error querying login sessions. {}", ex);
            throw new TskCoreException("Error querying login sessions. ", ex);
        }

        LOGGER.debug("Loading {} session groups. Time taken: {}ms. ", queryResult.size(),
                (Instant.now().toEpochMilli()-start.toEpochMilli()));

        return queryResult;
    }


    /**
     * Maps each group option to columns for the current direction; the direction must be set,
     * since it is compared with equals. Because concatenation binds tighter than the conditional
     * operator, "user" groups by the destination account for INCOMING and by source and
     * destination accounts otherwise; "host" groups by the remote host column.
     */
    private String generateGroupBy(LogonSessionQueryConstraints constraints) {
        // The remote end is the source host for INCOMING sessions and the destination host for any
        // other direction.
        final String hostColumnName =  constraints.getDirection().equals(RelativeDirection.INCOMING.name()) ? SOURCE_HOST_NAME : DESTINATION_HOST_NAME;
        String groupBy = constraints.getGroupByOptions().stream().map(inp -> {
            String s=""; switch (inp) {
                // Options other than "user" and "host" map to an empty string in the join.
                case "user" -> { s = constraints.getDirection().equals(RelativeDirection.INCOMING.name()) ? DESTINATION_OS_ACCOUNT_OBJ_ID : SOURCE_OS_ACCOUNT_OBJ_ID +", "+DESTINATION_OS_ACCOUNT_OBJ_ID; }
                case "host" -> s = hostColumnName;
            } return s;}).collect(Collectors.joining(", ", " GROUP BY ", " "));
        return groupBy;
    }

    /**
     * Produces the subquery's non-aggregate columns, always all four of source and destination
     * account ids and host names. Columns not grouped are NULL placeholders so the outer select
     * and OS_ACCOUNT_JOIN can name them in every case; the choices must mirror generateGroupBy
     * exactly.
     */
    private String generateSelectGroupedColumns(SleuthkitCase caseDb, LogonSessionQueryConstraints constraints) {
        StringBuilder selectGroupedColumns = new StringBuilder();
        String bigIntNull = "NULL";
        final TskData.DbType dbType = caseDb.getDatabaseType();

        // Under PostgreSQL the NULL account placeholder is cast to bigint so it has an integer
        // type when joined against account ids; the host placeholders stay untyped.
        if(dbType == TskData.DbType.POSTGRESQL) {
            bigIntNull = "NULL::bigint";
        }

        // INCOMING user grouping keeps only the destination account and nulls the source; other
        // directions keep both accounts, matching generateGroupBy.
        if(constraints.getGroupByOptions().contains("user")) {
            if(constraints.getDirection().equals(RelativeDirection.INCOMING.name())) {
                selectGroupedColumns.append(" , ").append(bigIntNull).append(" AS ").append(SOURCE_OS_ACCOUNT_OBJ_ID)
                        .append(", ls.")
                        .append(DESTINATION_OS_ACCOUNT_OBJ_ID);
            } else {
                selectGroupedColumns.append(" , ls.").append(SOURCE_OS_ACCOUNT_OBJ_ID)
                        .append(", ls.")
                        .append(DESTINATION_OS_ACCOUNT_OBJ_ID);
            }
        } else {
            selectGroupedColumns.append(" , ").append(bigIntNull).append(" AS ").append(SOURCE_OS_ACCOUNT_OBJ_ID)
                    .append(", ").append(bigIntNull).append(" AS ").append(DESTINATION_OS_ACCOUNT_OBJ_ID);
        }
        // Host grouping keeps only the remote host column for the direction and nulls the other
        // one.
        if(constraints.getGroupByOptions().contains("host")) {
            if(constraints.getDirection().equals(RelativeDirection.INCOMING.name())) {
                selectGroupedColumns.append(" , ls.").append(SOURCE_HOST_NAME).append(", NULL AS ").append(DESTINATION_HOST_NAME);
            } else {
                selectGroupedColumns.append(" , NULL AS ").append(SOURCE_HOST_NAME).append(", ls.").append(DESTINATION_HOST_NAME);
            }
        } else {
            selectGroupedColumns.append(" , NULL AS ").append(SOURCE_HOST_NAME).append(", NULL AS ").append(DESTINATION_HOST_NAME);
        }
        return selectGroupedColumns.toString();
    }
    /**
     * Copies the session detail values into the item map under their FieldName keys through the
     * inherited put helpers.
     */
    private void updateItemDetails(Map<String, Object> objectMap, Long startTime, Long endTime, String logonType, String direction, String status, String destinationHostName, String sourceHostName) {
        putIfNonNullNumber(objectMap, FieldName.START_TIME, startTime);
        putIfNonNullNumber(objectMap, FieldName.END_TIME, endTime);
        putIfNonNull(objectMap, FieldName.LOGIN_TYPE, logonType);
        putIfNonNull(objectMap, FieldName.DIRECTION, direction);
        putIfNonNull(objectMap, FieldName.LOGIN_STATUS, status);
        putIfNonNull(objectMap,FieldName.DESTINATION_HOST_NAME, destinationHostName);
        putIfNonNull(objectMap,FieldName.SOURCE_HOST_NAME, sourceHostName);
    }

    /**
     * Adds each account id only when it is non-null, then passes the source id to the inherited
     * six-argument updateItemUser with the other arguments null.
     */
    private void updateItemUser(Map<String, Object> objectMap, Long sourceOsAccountId, Long destinationOsAccountId) {

        if(sourceOsAccountId!=null) {
            objectMap.put(FieldName.SOURCE_OS_ACCOUNT_OBJ_ID.toString(), sourceOsAccountId);
        }

        if(destinationOsAccountId!=null) {
            objectMap.put(FieldName.DESTINATION_OS_ACCOUNT_OBJ_ID.toString(), destinationOsAccountId);
        }

        updateItemUser(objectMap,sourceOsAccountId,null,null,null,null);
    }

    /*
     * Private Constructor
     */
    private CTLogonSessionExtTable()
    {
    }

    /*
     * Initialization of Singleton using the holder idiom.
     * Holder class will only be loaded on call to the getInstance()
     */
    private static class Holder
    {
        /**
         * The nested holder class is initialised on the first getInstance call, and JVM class
         * initialisation makes that creation happen exactly once.
         */
        static final CTLogonSessionExtTable instance = new CTLogonSessionExtTable();
    }

    /*
     * Method to get the instance of this class
     */
    public static CTLogonSessionExtTable getInstance()
    {
        return Holder.instance;
    }


    /**
     * Collects the values offered as filter choices: distinct destination accounts, resolved to
     * names through the user cache, and distinct logon types. Both queries use the same filter
     * text and binders, so they cover the same sessions.
     */
    public LogonSessionFilters getLogonSessionFilters(CaseDbAccessManager caseDbAccessManager, Long collectionId, long dataSourceObjId, String direction) throws TskCoreException {
        List<Consumer<CaseDbAccessManager.CaseDbPreparedStatement>> stmtConsumerList = new ArrayList<>();

        LogonSessionFilters logonSessionFilters = new LogonSessionFilters();

        // Only destination accounts are listed; a NULL destination account is read as 0 by getLong
        // and added to the set.
        String userQuery = "DISTINCT ( "+ DESTINATION_OS_ACCOUNT_OBJ_ID+ ") as os_account_obj_id "
                + " FROM " + TABLE_NAME +" AS ls ";
        String logonTypeQuery = "DISTINCT ( "+ LOGON_TYPE+ " ) as "+ LOGON_TYPE
                + " FROM " + TABLE_NAME +" AS ls ";

        int index = 1;
        String filters = "";

        // The artifact join is added only when the data source filter needs the ba alias.
        if(dataSourceObjId > 0) {
            userQuery += ARTIFACTS_JOIN;
            logonTypeQuery += ARTIFACTS_JOIN;
            filters += " and ba.data_source_obj_id = ? ";
            final int _idx = index++;
            stmtConsumerList.add((CaseDbAccessManager.CaseDbPreparedStatement stmt) -> {
                try {stmt.setLong(_idx, dataSourceObjId);}catch (TskCoreException e){}});
        }

        if(StringUtils.isNotBlank(direction)) {
            filters += " and ls."+DIRECTION+" = ? ";
            final int _idx = index++;
            stmtConsumerList.add((CaseDbAccessManager.CaseDbPreparedStatement stmt) -> {
                try {
                    stmt.setString(_idx, direction);
                } catch (TskCoreException e) {}
            });
        }

        // As elsewhere, the first "and" is removed so the first fragment becomes the WHERE
        // condition.
        String selectUserDistinctSQL = userQuery+ " WHERE  "+ filters.replaceFirst("and", "");

        LOGGER.debug("Distinct User: {}", selectUserDistinctSQL);

        Instant start = Instant.now();

        Set<Long> osAccountObjIds = new HashSet<>();

        try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(selectUserDistinctSQL)) {

            // The binder list is applied to each of the two statements in turn; each lambda only
            // sets a value on the statement it receives.
            for (Consumer<CaseDbAccessManager.CaseDbPreparedStatement> consumer : stmtConsumerList) {
                consumer.accept(statement);
            }

            caseDbAccessManager.select(statement, (resultSet) -> {
                try {
                    while(resultSet.next()) {
                        Long osAccountObjId = resultSet.getLong("os_account_obj_id");
                        osAccountObjIds.add(osAccountObjId);
                    }
                } catch (SQLException ex1) {
                    LOGGER.error("Error processing resultset. ", ex1);
                }
            });
        } catch (SQLException ex) {
            LOGGER.error("Error querying login sessions. {}", ex);
            throw new TskCoreException("Error querying login sessions. ", ex);
        }

        LOGGER.debug("Distinct User count: {}. time taken: {}ms", osAccountObjIds.size(),
                (Instant.now().toEpochMilli()-start.toEpochMilli()));

        String selectLogonTypesSQL = logonTypeQuery+ " WHERE  "+ filters.replaceFirst("and", "");

        LOGGER.debug("Distinct Logon Type: {}", selectLogonTypesSQL);

        start = Instant.now();

        List<CTLogonSession.LogonType> logonTypes = new ArrayList<>();

        try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(selectLogonTypesSQL)) {

            for (Consumer<CaseDbAccessManager.CaseDbPreparedStatement> consumer : stmtConsumerList) {
                consumer.accept(statement);
            }

            caseDbAccessManager.select(statement, (resultSet) -> {
                try {
                    while(resultSet.next()) {
                        // Each stored logon type string is converted through LogonType.fromString;
                        // duplicates cannot occur because of DISTINCT.
                        String lt = resultSet.getString(LOGON_TYPE);
                        logonTypes.add(CTLogonSession.LogonType.fromString(lt));
                    }
                } catch (SQLException ex1) {
                    LOGGER.error("Error processing resultset. ", ex1);
                }
            });
        } catch (SQLException ex) {
            LOGGER.error("Error querying login sessions. {}", ex);
            throw new TskCoreException("Error querying login sessions. ", ex);
        }

        LOGGER.debug("Distinct Logon Type: {}. time taken: {}ms", logonTypes.size(),
                (Instant.now().toEpochMilli()-start.toEpochMilli()));

        // Ids not found in the cache drop out through getItemsByRID; entries are sorted by user
        // name ignoring case.
        List<LogonSessionFilters.UserFilterEntry> _usrs = CachedUserAccounts.get().getItemsByRID(collectionId, osAccountObjIds)
                .stream().map(ctuser -> new LogonSessionFilters.UserFilterEntry(ctuser.getOsAccountId(), ctuser.getItemName()))
                .sorted((u1, u2) -> u1.userName().compareToIgnoreCase(u2.userName()) )
                .collect(Collectors.toList());

        logonSessionFilters.setLogonTypes(logonTypes);
        logonSessionFilters.setUserFilterEntries(_usrs);

        return logonSessionFilters;
    }

    /**
     * Builds only the requested report sections, each through its own query method, and stores the
     * results on one summary object; directional sections are stored per direction.
     */
    public LogonSessionSummaryReport getLogonSessionSummaryReport(SleuthkitCase caseDb, Long collectionId, Long dataSourceObjId, List<LogonSessionSummaryReport.LogonSessionSummaryReportType> reportTypes) throws TskCoreException {

        LogonSessionSummaryReport summaryReport = new LogonSessionSummaryReport();
        CaseDbAccessManager caseDbAccessManager = caseDb.getCaseDbAccessManager();

        for( LogonSessionSummaryReport.LogonSessionSummaryReportType  reportType : reportTypes) {

            // A type listed twice is computed twice, and the later result is the one kept.
            switch (reportType) {
                case INCOMING_SUSPICIOUS_DESCRIPTIONS -> {
                    summaryReport.setSuspiciousDescriptions(getSuspiciousDescriptions(collectionId, RelativeDirection.INCOMING), RelativeDirection.INCOMING);
                }
                case INCOMING_NEW_INTERACTIVE_HOSTS -> {
                    summaryReport.setNewInteractiveHosts(getIncomingNewInteractiveHosts(caseDb, collectionId, dataSourceObjId), RelativeDirection.INCOMING);
                }
                case OUTGOING_NEW_INTERACTIVE_HOSTS -> {
                    summaryReport.setNewInteractiveHosts(getOutgoingNewInteractiveHosts(caseDb, collectionId, dataSourceObjId), RelativeDirection.OUTGOING);
                }
                case INCOMING_NEW_INTERACTIVE_USERS -> {
                    summaryReport.setNewInteractiveUsers(getIncomingNewInteractiveLogons(caseDb, collectionId, dataSourceObjId), RelativeDirection.INCOMING);
                }
                case OUTGOING_NEW_INTERACTIVE_USERS -> {
                    summaryReport.setNewInteractiveUsers(getOutgoingNewInteractiveLogons(caseDb, collectionId, dataSourceObjId), RelativeDirection.OUTGOING);
                }
                case INCOMING_RECENT_FAILED_LOGONS -> {
                    summaryReport.setIncomingRecentFailedLogons(getIncomingRecentFailedLogons(caseDb, collectionId, dataSourceObjId));
                }
                case OUTGOING_SUSPICIOUS_DESCRIPTIONS -> {
                    summaryReport.setSuspiciousDescriptions(getSuspiciousDescriptions(collectionId, RelativeDirection.OUTGOING), RelativeDirection.OUTGOING);
                }
                case INCOMING_OVERVIEW -> {
                    summaryReport.setOverview(getOverviewReport(caseDb, collectionId, dataSourceObjId, RelativeDirection.INCOMING), RelativeDirection.INCOMING);
                }
                case OUTGOING_OVERVIEW -> {
                    summaryReport.setOverview(getOverviewReport(caseDb, collectionId, dataSourceObjId, RelativeDirection.OUTGOING), RelativeDirection.OUTGOING);
                }
                case LOGS_OVERVIEW -> {
                    summaryReport.setLogsOverview(CTWindowsEventExtTable.getInstance().getLogsOverview(caseDbAccessManager, collectionId, dataSourceObjId));
                }
                case INCOMING_NETWORK_LOGONS -> {
                    summaryReport.setIncomingNetworkLogons(getIncomingNetworkLogons(caseDb, collectionId, dataSourceObjId));
                }
                case INCOMING_HISTOGRAM -> {
                    summaryReport.setHistogramData(getHistogramData(caseDb, collectionId, dataSourceObjId, RelativeDirection.INCOMING), RelativeDirection.INCOMING);
                }
                case OUTGOING_HISTOGRAM -> {
                    summaryReport.setHistogramData(getHistogramData(caseDb, collectionId, dataSourceObjId, RelativeDirection.OUTGOING), RelativeDirection.OUTGOING);
                }
                // Unrecognised report types are logged and skipped, so the other sections are
                // still filled.
                default -> { LOGGER.warn("Unhandled report type in getLogonSessionSummaryReport() : "+ reportType); }
            }
        }

        return summaryReport;
    }

    /*
     * Descriptions of suspicious incoming or outgoing logon sessions.
     */
    private List<String> getSuspiciousDescriptions(Long collectionId, RelativeDirection direction) throws TskCoreException {
        // Returns distinct descriptions of LIKELY_NOTABLE sessions in one direction, newest first,
        // with the order of first appearance kept by distinct; an empty result stays an empty
        // immutable list.
        List<String> results = List.of();

        LogonSessionQueryConstraints constraints = new LogonSessionQueryConstraints();
        constraints.setDirection(direction.name());
        // Filters on the single LIKELY_NOTABLE significance, which turns into an IN list with one
        // id in generateSQLFilters.
        constraints.setSignificance(List.of(Score.Significance.LIKELY_NOTABLE.getName()));
        constraints.setOrderByOptions(List.of(new LogonSessionQueryConstraints.OrderBy(START_TIME, "desc")));
        try {
            // Goes through SessionItemsManager with a JSON parameter adaptor rather than calling
            // getLogonSessions directly.
            List<CTLogonSession> suspiciousLogons = SessionItemsManager.getInstance().getLogonSessions(collectionId, new LogonSessionQueryConstraints.JSONParamAdaptor(constraints));
            results = suspiciousLogons.stream()
                    .map(item -> ItemDescriptionAdapter.getHighestScoringAnalysisResultsDescription(item))
                    .distinct()
                    .collect(Collectors.toList());
        } catch (AppException ex) {
            // A wrapped TskCoreException is rethrown as it is; other AppException causes are
            // logged and replaced by a new TskCoreException without the cause.
            if(ex.getCause() instanceof TskCoreException) {
                throw (TskCoreException)ex.getCause();
            } else {
                LOGGER.error("Error getting suspicious logons", ex);
                throw new TskCoreException("Error getting suspicious logons");
            }
        }
        return results;
    }

    /**
     * Failed incoming logons in the 45 days before collection, grouped by destination account and
     * source host, latest first.
     */
    private List<LogonSessionGroup> getIncomingRecentFailedLogons(SleuthkitCase caseDb, Long collectionId, Long dataSourceObjId) throws TskCoreException {

        LogonSessionQueryConstraints constraints = new LogonSessionQueryConstraints();
        constraints.setDirection(RelativeDirection.INCOMING.name());
        constraints.setDaysFilter(45L);
        constraints.setLoginStatus(List.of("Failed"));
        constraints.setGroupByOptions(List.of("user","host"));
        constraints.setOrderByOptions(List.of(new LogonSessionQueryConstraints.OrderBy(START_TIME, "desc")));
        return getLogonSessionGroup(caseDb, collectionId, dataSourceObjId, constraints);
    }


    /**
     * Finds groups of successful incoming sessions from hosts first seen within 45 days of
     * collection, landing on accounts whose home directory was created before that window. Step
     * one lists hosts whose earliest successful incoming session is after the threshold; step two
     * loads the grouped sessions and keeps only those hosts and qualifying accounts.
     */
    private List<LogonSessionGroup> getIncomingNewInteractiveHosts(SleuthkitCase caseDb, Long collectionId, Long dataSourceObjId) throws TskCoreException {

        CaseDbAccessManager caseDbAccessManager = caseDb.getCaseDbAccessManager();

        Instant collectionDate = CachedCollectionInfo.get().getCollectionInfo(collectionId).map(ci -> ci.getCollectionDate()).orElse(Optional.empty()).orElse(ZonedDateTime.now()).toInstant();
        Instant dateThreshold = collectionDate.minus(45L, ChronoUnit.DAYS);

        /* get all new host entries */
        Set<String> newHosts = new HashSet<>();
        // HAVING MIN(start_time) > threshold selects hosts with no successful incoming session at
        // or before the threshold. Example: a host whose first session is 10 days before
        // collection qualifies; one also seen 60 days before does not.
        String selectHosts = " ls."+SOURCE_HOST_NAME
                +" FROM "+ TABLE_NAME +" ls "
                + ARTIFACTS_JOIN
                + " WHERE ls.direction = 'INCOMING' AND ls.status = 'Success' AND ba.data_source_obj_id = ? "
                + " GROUP BY ls."+SOURCE_HOST_NAME
                + " HAVING MIN(ls."+START_TIME+") > ? ";
        try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(selectHosts)) {
            // The data source id is bound directly, without the greater-than-zero check that
            // generateSQLFilters applies.
            statement.setLong(1, dataSourceObjId);
            statement.setLong(2, dateThreshold.toEpochMilli());
            caseDbAccessManager.select(statement, (resultSet) -> {
                try {
                    while(resultSet.next()) {
                        newHosts.add(resultSet.getString(SOURCE_HOST_NAME));
                    }
                } catch (SQLException ex1) {
                    LOGGER.error("Error processing resultset. ", ex1);
                }
            });
        } catch (SQLException ex) {
            LOGGER.error("Error querying logon sessions. {}", ex);
            throw new TskCoreException("Error querying logon sessions. ", ex);
        }

        LogonSessionQueryConstraints constraints = new LogonSessionQueryConstraints();
        constraints.setDirection(RelativeDirection.INCOMING.name());
        constraints.setLoginStatus(List.of("Success"));
        constraints.setDaysFilter(45L);
        constraints.setGroupByOptions(List.of("user","host"));
        constraints.setOrderByOptions(List.of(new LogonSessionQueryConstraints.OrderBy(START_TIME, "desc")));

        List<LogonSessionGroup> groups = getLogonSessionGroup(caseDb, collectionId, dataSourceObjId, constraints);
        // Group hosts are compared with the raw names from step one, so a group whose host was
        // shown as "Unknown" matches only a host stored as that exact string.
        groups = groups.stream().filter(grp -> newHosts.contains(grp.getSourceHost())).collect(Collectors.toList());

        ListIterator<LogonSessionGroup> iter = groups.listIterator();

        while(iter.hasNext()) {
            LogonSessionGroup group = iter.next();
            // Groups are removed when the destination account is not cached, has no home directory
            // date, or that date is not before the threshold; the instant is viewed in UTC for the
            // comparison.
            Optional<CTUser> user = CachedUserAccounts.get().getItemByRID(collectionId, group.getDestinationUserOsAccountObjectId());

            if (user.isEmpty()
                    || Objects.isNull(user.get().getHomeDirCreatedDate())
                    || !user.get().getHomeDirCreatedDate().isBefore(dateThreshold.atZone(ZoneId.of("UTC")))
            ) {
                iter.remove();
            }
        }

        return groups;
    }

    /**
     * Finds successful outgoing groups in the last 45 days where an account that already had older
     * outgoing logons reaches a destination host it had not used before the threshold. Step one
     * records, per source account, the destination hosts first used at or before the threshold.
     */
    private List<LogonSessionGroup> getOutgoingNewInteractiveHosts(SleuthkitCase caseDb, Long collectionId, Long dataSourceObjId) throws TskCoreException {

        CaseDbAccessManager caseDbAccessManager = caseDb.getCaseDbAccessManager();
        Instant collectionDate = CachedCollectionInfo.get().getCollectionInfo(collectionId).map(ci -> ci.getCollectionDate()).orElse(Optional.empty()).orElse(ZonedDateTime.now()).toInstant();
        Instant dateThreshold = collectionDate.minus(45L, ChronoUnit.DAYS);

        Set<Long> oldUsers = new HashSet<>();
        Map<Long, Set<String>> oldUserHostMap = new HashMap<>();

        // Grouping by account and destination host with MIN(start_time) <= threshold gives the
        // pairs already seen before the window.
        String selectHosts = " ls."+SOURCE_OS_ACCOUNT_OBJ_ID+", ls."+DESTINATION_HOST_NAME
                +" FROM "+ TABLE_NAME +" ls "
                + ARTIFACTS_JOIN
                + " WHERE ls.direction = 'OUTGOING' AND ls.status = 'Success' AND ba.data_source_obj_id = ? "
                + " GROUP BY ls."+SOURCE_OS_ACCOUNT_OBJ_ID+", ls."+DESTINATION_HOST_NAME
                + " HAVING MIN(ls."+START_TIME+") <= ? ";

        try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(selectHosts)) {
            statement.setLong(1, dataSourceObjId);
            statement.setLong(2, dateThreshold.toEpochMilli());
            caseDbAccessManager.select(statement, (resultSet) -> {
                try {
                    while(resultSet.next()) {
                        Long osAccountObjId = resultSet.getLong(SOURCE_OS_ACCOUNT_OBJ_ID);
                        String hostName = resultSet.getString(DESTINATION_HOST_NAME);
                        // A NULL source account is read as 0 by getLong and recorded under that
                        // key.
                        oldUsers.add(osAccountObjId);
                        if(!oldUserHostMap.containsKey(osAccountObjId)){
                            oldUserHostMap.put(osAccountObjId, new HashSet<>());
                        }
                        oldUserHostMap.get(osAccountObjId).add(hostName);
                    }
                } catch (SQLException ex1) {
                    LOGGER.error("Error processing resultset. ", ex1);
                }
            });
        } catch (SQLException ex) {
            LOGGER.error("Error querying logon sessions. {}", ex);
            throw new TskCoreException("Error querying logon sessions. ", ex);
        }


        // Grouped by source account, destination account and destination host, so each group has
        // one source account and one host to test.
        LogonSessionQueryConstraints constraints = new LogonSessionQueryConstraints();
        constraints.setDirection(RelativeDirection.OUTGOING.name());
        constraints.setLoginStatus(List.of("Success"));
        constraints.setDaysFilter(45L);
        constraints.setGroupByOptions(List.of("user","host"));
        constraints.setOrderByOptions(List.of(new LogonSessionQueryConstraints.OrderBy(START_TIME, "desc")));

        List<LogonSessionGroup> groups = getLogonSessionGroup(caseDb, collectionId, dataSourceObjId, constraints);

        ListIterator<LogonSessionGroup> iter = groups.listIterator();
        while(iter.hasNext()) {
            LogonSessionGroup group = iter.next();
            Long sourceUser = group.getSourceUserOsAccountObjectId();
            String destinationHost = group.getDestinationHost();
            // A group is kept only if its source account has older activity and the host is not in
            // that account's older host set. Example: account 7 with older hosts {a}: group (7, b)
            // stays, (7, a) is removed, and a group for an account with no older pairs is removed.
            if(!(oldUsers.contains(sourceUser) && !oldUserHostMap.get(sourceUser).contains(destinationHost))
            ) {
                iter.remove();
            }
        }

        return groups;
    }

    /**
     * Successful incoming LT_NETWORK logons in the last 45 days, grouped by destination account
     * and source host, latest first, capped at 250 groups.
     */
    private List<LogonSessionGroup> getIncomingNetworkLogons(SleuthkitCase caseDb, Long collectionId, Long dataSourceObjId) throws TskCoreException {

        LogonSessionQueryConstraints constraints = new LogonSessionQueryConstraints();
        constraints.setDirection(RelativeDirection.INCOMING.name());
        constraints.setGroupByOptions(List.of("user","host"));
        constraints.setDaysFilter(45L);
        constraints.setLoginStatus(List.of("Success"));
        constraints.setLogonType(List.of(CTLogonSession.LogonType.LT_NETWORK.name()));
        constraints.setOrderByOptions(List.of(new LogonSessionQueryConstraints.OrderBy(START_TIME, "desc")));
        constraints.setLimit(250L);
        return getLogonSessionGroup(caseDb, collectionId, dataSourceObjId, constraints);
    }

    /**
     * Returns cached accounts that received successful incoming remote-interactive logons in the
     * last 45 days and whose home directory was created after the threshold. The threshold is
     * written into the SQL as a literal rather than bound.
     */
    private List<CTUser> getIncomingNewInteractiveLogons(SleuthkitCase caseDb, Long collectionId, Long dataSourceObjId) throws TskCoreException {

        CaseDbAccessManager caseDbAccessManager = caseDb.getCaseDbAccessManager();
        Instant collectionDate = CachedCollectionInfo.get().getCollectionInfo(collectionId).map(ci -> ci.getCollectionDate()).orElse(Optional.empty()).orElse(ZonedDateTime.now()).toInstant();
        Instant dateThreshold = collectionDate.minus(45L, ChronoUnit.DAYS);

        // Under PostgreSQL a NULL bigint column named start_time is added, so ORDER BY start_time
        // resolves to that output column instead of an ungrouped table column.
        String pgGroup = "";
        if(caseDb.getDatabaseType().equals(TskData.DbType.POSTGRESQL)) {
            pgGroup += ", NULL::bigint AS start_Time ";
        }

        // One row per destination account; the data source id is the only bound parameter.
        String selectQuery = " "+DESTINATION_OS_ACCOUNT_OBJ_ID +pgGroup
                + " FROM "+TABLE_NAME+" AS ls "
                + ARTIFACTS_JOIN
                + " WHERE ba.data_source_obj_id = ? "
                +" AND ls.direction = 'INCOMING' "
                +" AND ls.logon_type = 'LT_REMOTE_INTERACTIVE'"
                +"AND ls."+START_TIME+" > "+dateThreshold.toEpochMilli()
                +" AND ls."+STATUS+" = 'Success'"
                +" group by "+DESTINATION_OS_ACCOUNT_OBJ_ID
                +" order by "+START_TIME+" desc ";

        List<CTUser> results = new ArrayList<>();

        Instant start = Instant.now();
        try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(selectQuery)) {

            statement.setLong(1, dataSourceObjId);

            caseDbAccessManager.select(statement, (resultSet) -> {
                try {
                    while(resultSet.next()) {
                        Long userId = resultSet.getLong(DESTINATION_OS_ACCOUNT_OBJ_ID);
                        Optional<CTUser> user = CachedUserAccounts.get().getItemByRID(collectionId, userId);
                        // Accounts missing from the cache or without a home directory date are
                        // skipped, as are those created at or before the threshold.
                        if (user.isPresent()
                                && Objects.nonNull(user.get().getHomeDirCreatedDate())
                                && user.get().getHomeDirCreatedDate().isAfter(dateThreshold.atZone(ZoneId.of("UTC")))
                        ) {
                            results.add(user.get());
                        }
                    }
                } catch (SQLException ex1) {
                    LOGGER.error("Error processing resultset. ", ex1);
                }
            });
        } catch (SQLException ex) {
            LOGGER.error("Error querying logon sessions. {}", ex);
            throw new TskCoreException("Error querying logon sessions. ", ex);
        }
        LOGGER.debug("Loading {} sessions. Time taken: {}ms. ", results.size(),
                (Instant.now().toEpochMilli()-start.toEpochMilli()));

        return results;
    }

    /**
     * Returns cached source accounts whose first successful outgoing remote-interactive logon
     * falls within 45 days of collection; unlike the incoming variant, no home directory check is
     * applied.
     */
    private List<CTUser> getOutgoingNewInteractiveLogons(SleuthkitCase caseDb, Long collectionId, Long dataSourceObjId) throws TskCoreException {

        CaseDbAccessManager caseDbAccessManager = caseDb.getCaseDbAccessManager();
        Instant collectionDate = CachedCollectionInfo.get().getCollectionInfo(collectionId).map(ci -> ci.getCollectionDate()).orElse(Optional.empty()).orElse(ZonedDateTime.now()).toInstant();
        Instant dateThreshold = collectionDate.minus(45L, ChronoUnit.DAYS);

        String pgGroup = "";
        if(caseDb.getDatabaseType().equals(TskData.DbType.POSTGRESQL)) {
            pgGroup += ", NULL::bigint AS start_Time ";
        }

        // HAVING MIN(start_time) > threshold keeps accounts with no such logon at or before the
        // threshold; the same PostgreSQL ORDER BY handling as the incoming variant applies.
        String selectQuery = " "+SOURCE_OS_ACCOUNT_OBJ_ID +pgGroup
                + " FROM "+TABLE_NAME+" AS ls "
                + ARTIFACTS_JOIN
                + " WHERE ba.data_source_obj_id = ? "
                +" AND ls.direction = 'OUTGOING' "
                +" AND ls.logon_type = 'LT_REMOTE_INTERACTIVE'"
                +"AND ls."+STATUS+" = 'Success'"
                +" group by "+SOURCE_OS_ACCOUNT_OBJ_ID
                +" HAVING MIN(ls."+START_TIME+") > "+ dateThreshold.toEpochMilli()
                +" order by "+START_TIME+" desc ";

        List<CTUser> results = new ArrayList<>();
        Instant start = Instant.now();
        try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(selectQuery)) {
            statement.setLong(1, dataSourceObjId);
            caseDbAccessManager.select(statement, (resultSet) -> {
                try {
                    while(resultSet.next()) {
                        Long userId = resultSet.getLong(SOURCE_OS_ACCOUNT_OBJ_ID);
                        Optional<CTUser> user = CachedUserAccounts.get().getItemByRID(collectionId, userId);
                        // Any account found in the cache is returned; uncached ids are skipped
                        // silently.
                        if (user.isPresent()) {
                            results.add(user.get());
                        }
                    }
                } catch (SQLException ex1) {
                    LOGGER.error("Error processing resultset. ", ex1);
                }
            });
        } catch (SQLException ex) {
            LOGGER.error("Error querying logon sessions. {}", ex);
            throw new TskCoreException("Error querying logon sessions. ", ex);
        }
        LOGGER.debug("Loading {} sessions. Time taken: {}ms. ", results.size(),
                (Instant.now().toEpochMilli()-start.toEpochMilli()));

        return results;
    }

    /**
     * Counts successful sessions per remote host, account and month over the 12 months ending with
     * the collection month. Month ranges are passed as a derived table of bound parameters, and
     * only REGULAR accounts found in the user cache are returned.
     */
    public List<LogonSessionSummaryReport.LogonHistogramData> getHistogramData (SleuthkitCase caseDb, Long collectionId, Long dataSourceObjId, RelativeDirection direction) throws TskCoreException {

        ZonedDateTime collectionDate = CachedCollectionInfo.get().getCollectionInfo(collectionId).map(ci -> ci.getCollectionDate()).orElse(Optional.empty()).orElse(ZonedDateTime.now());
        int endMonth = collectionDate.getMonthValue();
        int endYear = collectionDate.getYear();

        List<Long> queryParams = new ArrayList<>();
        Map<Long, ZonedDateTime> monthMap = new HashMap<>();

        // The window starts at midnight on the first day of the month 11 months before the
        // collection date, in the collection date's zone. Example: with the collection in month M,
        // ids 0 to 11 cover months M-11 through M, and id 11 ends at the start of month M+1.
        long monthsToQuery = 12;
        ZonedDateTime date = collectionDate.minus(monthsToQuery-1, ChronoUnit.MONTHS);
        date = date.with(LocalTime.of(0,0, 0,0))
                .with(TemporalAdjusters.firstDayOfMonth());

        // Each month adds three parameters in order (id, start, end), matching "? AS id, ? AS
        // start, ? AS end"; each end is the next month's start, so months meet without gaps.
        for(long i=0; i < monthsToQuery ; i++) {
            monthMap.put(i, date);
            queryParams.add(i);
            queryParams.add(date.toInstant().toEpochMilli());
            date = date.plus(1, ChronoUnit.MONTHS);
            queryParams.add(date.toInstant().toEpochMilli());
        }

        final String incomingSql1 = " ls."+SOURCE_HOST_NAME+ " AS host_name, ls."+DESTINATION_OS_ACCOUNT_OBJ_ID+ " AS os_account_obj_id, month.id AS month, COUNT(1) AS count ";
        final String outgoingSql1 = " ls."+DESTINATION_HOST_NAME+ " AS host_name, ls."+SOURCE_OS_ACCOUNT_OBJ_ID+ " AS os_account_obj_id, month.id AS month, COUNT(1) AS count ";
        final String sql2 = " FROM "+TABLE_NAME+" ls "
                + ARTIFACTS_JOIN
                + " JOIN ( ";
        // One SELECT per month joined by UNION ALL forms the month table; 12 months give 36
        // placeholders before the direction and data source ones.
        final String sql3 = " SELECT ? AS id, ? AS start, ? AS end " ;
        // A session counts in a month if it starts in it, ends in it, or spans it entirely.
        // Example: a session from month 2 to month 4 counts in months 2, 3 and 4; a NULL end_time
        // leaves only the start test.
        final String sql4 = " ) AS month ON  (ls.start_time >= month.start AND ls.start_time < month.end) "
                + " OR (ls.end_time >= month.start AND ls.end_time < month.end) "
                + " OR (month.start >= ls.start_time AND month.end < ls.end_time) "
                + " WHERE ls.direction = ? AND ls.status = 'Success' " +
                " AND ba.data_source_obj_id = ? ";
        final String incomingSql5 = " GROUP BY ls."+SOURCE_HOST_NAME+", ls."+DESTINATION_OS_ACCOUNT_OBJ_ID+", month.id ";
        final String outgoingSql5 = " GROUP BY ls."+DESTINATION_HOST_NAME+", ls."+SOURCE_OS_ACCOUNT_OBJ_ID+", month.id ";

        StringBuilder sb = new StringBuilder();
        if(direction == RelativeDirection.INCOMING) {
            sb.append(incomingSql1);
        } else {
            sb.append(outgoingSql1);
        }
        sb.append(sql2);
        // UNION ALL goes between SELECTs only, so none follows the last month.
        for(int i=0; i<monthsToQuery; i++) {
            sb.append(sql3);
            if(i < monthsToQuery-1) {
                sb.append("UNION ALL");
            }
        }
        sb.append(sql4);
        if(direction == RelativeDirection.INCOMING) {
            sb.append(incomingSql5);
        } else {
            sb.append(outgoingSql5);
        }

        String sql = sb.toString();

        CaseDbAccessManager caseDbAccessManager = caseDb.getCaseDbAccessManager();
        List<LogonSessionSummaryReport.LogonHistogramData> results = new ArrayList<>();

        try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(sql)) {
            // Binding order must match the SQL text: 36 month values, then direction at index 37,
            // then data source at index 38.
            int paramIndex = 1;
            for(Long paramValue : queryParams) {
                statement.setLong(paramIndex++, paramValue);
            }
            statement.setString(paramIndex++, direction.name());
            statement.setLong(paramIndex, dataSourceObjId);

            caseDbAccessManager.select(statement, (resultSet) -> {
                try {
                    while (resultSet.next()) {
                        String hostName = resultSet.getString("host_name");
                        // The month id selects the month start from monthMap, giving month and
                        // year; endMonth and endYear pass the window's end to each entry.
                        Long osAccountObjId = resultSet.getLong("os_account_obj_id");
                        Long monthId = resultSet.getLong("month");
                        Long count = resultSet.getLong("count");

                        if (StringUtils.isEmpty(hostName))
                            hostName = "Unknown";

                        Optional<CTUser> user = CachedUserAccounts.get().getItemByRID(collectionId, osAccountObjId);

                        if (user.isPresent()) {
                            String userName = user.get().getUserInfo();
                            ZonedDateTime monthDate = monthMap.get(monthId);
                            int month = monthDate.getMonthValue();
                            int year = monthDate.getYear();
                            // Non-REGULAR accounts are dropped silently, while accounts missing
                            // from the cache are logged as warnings.
                            if (user.get().getAccountType() == AccountType.REGULAR) {
                                LogonSessionSummaryReport.LogonHistogramData histogramData =
                                        new LogonSessionSummaryReport.LogonHistogramData(osAccountObjId, userName, hostName, month, year, endMonth, endYear, count);
                                results.add(histogramData);
                            }
                        } else {
                            LOGGER.warn(String.format("User %d not found in cache for collection %d ", osAccountObjId, collectionId));
                        }

                    }
                } catch (SQLException ex1) {
                    LOGGER.error("Error processing resultset. ", ex1);
                }
            });

        } catch (SQLException ex) {
            LOGGER.error("Error querying logon sessions. {}", ex);
            throw new TskCoreException("Error querying logon sessions. ", ex);
        }


        return results;
    }

    /**
     * Fills NULL source host names with the given local host name for all sessions of one data
     * source, inside the caller's transaction; rows already holding any value, including an empty
     * string, are left as they are.
     */
    public void updateNullSourceHostNames(SleuthkitCase tskCase, SleuthkitCase.CaseDbTransaction transaction, Long dataSourceObjId, String localHostName) throws TskCoreException {

        // prepareUpdate supplies the UPDATE prefix with the table name; the sub-select limits the
        // update to artifacts of the given data source.
        String updateSql = " SET "+SOURCE_HOST_NAME+" = ? "
                + " WHERE "+ SOURCE_HOST_NAME +" IS NULL "
                + " AND "+ ARTIFACT_OBJ_ID+" IN (SELECT ba.artifact_obj_id FROM blackboard_artifacts ba WHERE ba.data_source_obj_id = ?)";

        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        try (CaseDbAccessManager.CaseDbPreparedStatement stmt = caseDbAccessManager.prepareUpdate(TABLE_NAME, updateSql, transaction)) {
            stmt.setString(1, localHostName);
            stmt.setLong(2, dataSourceObjId);
            caseDbAccessManager.update(stmt);
        } catch (SQLException ex) {
            LOGGER.error("Error updating source host name for logon sessions. {}", ex);
            throw new TskCoreException("Error updating source host name for logon sessions. ", ex);
        }


    }


}
