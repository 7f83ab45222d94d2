/*
 * Stores process instances as rows of a case-database extension table and reads them back as
 * property maps and CTProcessInstance or CTProcessGroup objects. On write, persist inserts one row
 * per artifact, then has the DLL and source-info tables store their parts, and returns a map built
 * from the same values. On read, query fetches one artifact. getProcessInstance, getProcessGroup
 * and the count methods build SQL from a ProcessQueryConstraints object through
 * generateSQLFilters. That method returns a chain of " and ..." fragments plus one binding
 * consumer per placeholder, in placeholder order, and each caller turns the first "and" into
 * WHERE. Instance lists are then completed in place with parent-process names and DLL info before
 * each map is wrapped in a CTProcessInstance.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.api.services.model.ResultWrapper;
import com.dorrolia.df.cybertriage.core.Constants;
import com.dorrolia.df.cybertriage.core.TSKDataMapper;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.ToggleValue;
import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.model.ProcessQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.type.CTConclusion;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessGroup;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.google.common.collect.ImmutableSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.map.LinkedMap;
import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.CaseDbAccessManager;
import org.sleuthkit.datamodel.CaseDbAccessManager.CaseDbPreparedStatement;
import org.sleuthkit.datamodel.DataArtifact;
import org.sleuthkit.datamodel.OsAccount;
import org.sleuthkit.datamodel.Score;
import org.sleuthkit.datamodel.Score.Priority;
import org.sleuthkit.datamodel.Score.Significance;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used as a single shared instance through getInstance. Apart from the immutable columnNames set,
 * all of its fields are static constants, so one instance can serve every caller.
 */
public class CTProcessInstanceExtTable implements TSKExtTableData {

    /**
     * Name of the extension table for encoding process instance items.
     */
    static final String TABLE_NAME = "ct_process_instances";

    /**
     * Sleuth Kit aggregate-score table, left-joined on the instance's object id to supply the
     * significance and priority columns; instances without a score row get NULLs there.
     */
    private static final String TSK_SCORE_TABLE_NAME = "tsk_aggregate_score";
    
    /**
     * OS account table; joined only in TABLE_JOINS so that group queries can report login_name and
     * the account address as sid.
     */
    private static final String TSK_OS_ACT_TABLE_NAME = "tsk_os_accounts";
    /**
     * Realm table reached through the account's realm_id; it supplies realm_name, which group
     * queries report as the domain.
     */
    private static final String TSK_OS_RLM_TABLE_NAME = "tsk_os_account_realms";
    /**
     * File extension table joined on the config's file object id; its signature_status column
     * drives the hide-trusted-signer filter.
     */
    private static final String CT_FILE_EXT_TABLE_NAME = "ct_file_ext";


    /**
     * Column Names
     */
    private static final String ARTIFACT_OBJ_ID = "artifact_obj_id";
    /**
     * Foreign key to data_source_info with ON DELETE CASCADE, so deleting a data source removes
     * its instance rows.
     */
    private static final String DATA_SOURCE_ID = "data_source_obj_id";
    /**
     * Links an instance to its ct_process_config row, which holds the path, arguments, OS account
     * and file object id used by the joins.
     */
    private static final String PROCESS_CONFIG_OBJ_ID = "process_config_obj_id";
    /**
     * Declared NOT NULL, so persist refuses properties without an observation type; the parent
     * lookup only considers rows whose value is 'LiveSnapshot'.
     */
    private static final String OBSERVATION_TYPE = "observation_type";
    /**
     * Holds a long; the days filter compares it against Instant.toEpochMilli(), and persist parses
     * the input with the millisecond unit to match.
     */
    private static final String START_TIME = "start_time";
    /**
     * persist always binds NULL here and for collection_time; neither column is read back by
     * resultSetProcessor.
     */
    private static final String END_TIME = "end_time";
    private static final String COLLECTION_TIME = "collection_time";
    private static final String PID = "pid";
    private static final String PPID = "ppid";
    private static final String USER_ID = "user_id";
    private static final String USER_DOMAIN = "user_domain";
    private static final String USER_SID = "user_sid";
    private static final String SERVICE = "service";
    /**
     * Holds the ordinal of a ToggleValue, so stored rows keep their meaning only while that enum's
     * declaration order is unchanged.
     */
    private static final String ELEVATED_ADMIN_PRIV = "elevated_admin_priv";
    private static final String DISPLAY_NAME = "display_name";
    private static final String EXTRACTOR = "extractor";
    /**
     * Alias of count(*) in the group query only; instance queries have no such column, so
     * getProcessInstance drops order options on it.
     */
    private static final String INSTANCE_COUNT = "instance_count";
    
        
    /**
     * Falls back to the instance's display name when the config path is NULL or empty. Example:
     * pc.path NULL and display_name "svchost.exe" yield path "svchost.exe".
     */
    private static final String PATH_CASE = "CASE WHEN COALESCE(pc.path, '') = '' THEN pi.display_name ELSE pc.path END";
    /**
     * Same fallback, lowercased, for the normalized path. Example: pc.path_normalized '' and
     * display_name "Notepad.EXE" yield "notepad.exe". Filtering, row numbering and grouping all
     * use this exact expression, so a change here must stay consistent across all of them.
     */
    private static final String PATH_NORMALIZED_CASE = "CASE WHEN COALESCE(pc.path_normalized, '') = '' THEN LOWER(pi.display_name) ELSE pc.path_normalized END";
    
    
    /**
     * Whitelist of order-by field names. Any other name is logged and dropped before the option's
     * text is spliced into ORDER BY, so only these names can reach the SQL.
     */
    private final Set<String> columnNames = ImmutableSet.of(START_TIME, "path_normalized", INSTANCE_COUNT);
    
    /**
     * Joins used by instance selects. ct_source_info is an inner join, so only instances that have
     * a source-info row are returned; the other joins are left joins and may contribute NULLs.
     */
    private static final String TABLE_JOINS_INSTANCES = TABLE_NAME + " AS pi "
            + " left join ct_process_config as pc on pi." + PROCESS_CONFIG_OBJ_ID + " = pc." + ARTIFACT_OBJ_ID + " "
            + " left join " + TSK_SCORE_TABLE_NAME + " sc on pi." + ARTIFACT_OBJ_ID + " = sc." + "obj_id" + " "
            + " join  ct_source_info  as si on pi." + ARTIFACT_OBJ_ID + " = si." + ARTIFACT_OBJ_ID + " "
            + " LEFT JOIN ct_file_ext AS fl on fl.obj_id = pc.file_obj_id ";

    /**
     * Joins used by count and group queries. There is no source-info join here, but the OS account
     * and realm tables are added to supply login_name, addr and realm_name.
     */
    private static final String TABLE_JOINS = TABLE_NAME + " AS pi "
            + " LEFT JOIN ct_process_config AS pc on pi." + PROCESS_CONFIG_OBJ_ID + " = pc." + ARTIFACT_OBJ_ID + " "
            + " LEFT JOIN " + TSK_SCORE_TABLE_NAME + " AS sc on pi." + ARTIFACT_OBJ_ID + " = sc.obj_id "
            + " LEFT JOIN " + TSK_OS_ACT_TABLE_NAME + " AS usr on pc.os_account_obj_id = usr.os_account_obj_id "
            + " LEFT JOIN " + TSK_OS_RLM_TABLE_NAME + " AS rlm on usr.realm_id=rlm.id "
            + " LEFT JOIN " + CT_FILE_EXT_TABLE_NAME + " AS fl on fl.obj_id = pc.file_obj_id ";
    
    /**
     * Column list for instance selects. It lacks the SELECT keyword, which the case-db access
     * manager's prepareSelect supplies. Unqualified names resolve to one joined table: arguments,
     * os_account_obj_id and file_obj_id to pc, source_* to si, and significance and priority to
     * sc.
     */
    private static final String SELECT_FIELDS_INSTANCES_SQL = "pi." + DISPLAY_NAME + ", "
            + PATH_CASE + " AS path" + ", arguments" + ", os_account_obj_id" + ", file_obj_id"
            + ", " + PATH_NORMALIZED_CASE + " AS path_normalized" + ", pi." + ARTIFACT_OBJ_ID + " as artifact_obj_id" + ", pi." + DATA_SOURCE_ID + " as data_source_obj_id"
            + ", " + PROCESS_CONFIG_OBJ_ID + ", " + OBSERVATION_TYPE
            + ", " + START_TIME + ", " + END_TIME + ", " + COLLECTION_TIME
            + ", " + PID + ", " + PPID
            + ", " + SERVICE + ", " + ELEVATED_ADMIN_PRIV
            + ", user_id, user_domain, user_sid"
            + ", " + "source_type, source_sub_type, source_path"
            + ", source_key_name, source_value_name"
            + ", source_event_log_name, source_event_record_id, source_event_event_id"
            + ", source_wmi_namespace, source_last_write_timestamp, "
            + FieldName.SIGNIFICANCE.toString()
            + ", " + FieldName.PRIORITY.toString()
            + ", pi." + EXTRACTOR;
    
    /**
     * Base for query and getProcessInstance, which append their own WHERE clause.
     */
    private static final String SELECT_ALL_SQL = SELECT_FIELDS_INSTANCES_SQL
            + " FROM " + TABLE_JOINS_INSTANCES;    
    
    /**
     * Numbers rows per normalized path, newest start_time first, and keeps those with rid below
     * the first parameter. Example: a value of 3 keeps at most the two newest instances of each
     * path. The second parameter filters by data source in the outer query, after the ranks are
     * computed over all joined rows. The result is sorted by normalized path.
     */
    private static final String SELECT_ALL_INSTANCES_LIMIT_BY_RECURRING_PATH = " * FROM ( SELECT "
            + SELECT_FIELDS_INSTANCES_SQL
            + ", ROW_NUMBER()  over (PARTITION by " + PATH_NORMALIZED_CASE + " order by pi.start_time desc) as rid "
            + " FROM " + TABLE_JOINS_INSTANCES + " ) as sub where sub.rid < ? "
            + " AND " + DATA_SOURCE_ID + " = ? "
            + " order by sub.path_normalized ";
    
    

    
    /**
     * Creates the table and its two indexes once per case; it returns without change if the table
     * already exists, so it can be called on every open.
     */
    public static void createTableIfDoesntExist(SleuthkitCase tskCase) throws TskCoreException {
        var caseDbAccessManager = tskCase.getCaseDbAccessManager();

        if (tskCase.getCaseDbAccessManager().tableExists(TABLE_NAME)) {
            return;
        }

        // Chooses column type spellings for the case's database type, so the bigint columns are
        // declared correctly for the backend in use.
        SQLHelper tableHelper = SQLHelper.get(tskCase.getDatabaseType());

        caseDbAccessManager.createTable(TABLE_NAME, "("
                + ARTIFACT_OBJ_ID
                + " " + tableHelper.getBigIntType() + " NOT NULL, "
                + DATA_SOURCE_ID
                + " " + tableHelper.getBigIntType() + " NOT NULL, "
                + PROCESS_CONFIG_OBJ_ID
                + " " + tableHelper.getBigIntType() + " NOT NULL, "
                + DISPLAY_NAME + " TEXT , "
                + OBSERVATION_TYPE + " TEXT NOT NULL, "
                + START_TIME
                + " " + tableHelper.getBigIntType() + " , "
                + END_TIME
                + " " + tableHelper.getBigIntType() + " , "
                + COLLECTION_TIME
                + " " + tableHelper.getBigIntType() + " , "
                + PID + " INTEGER , "
                + PPID + " INTEGER , "
                + SERVICE + " INTEGER , "
                + ELEVATED_ADMIN_PRIV + " INTEGER, "
                + USER_ID + " TEXT , "
                + USER_DOMAIN + " TEXT , "
                + USER_SID + " TEXT , "
                + EXTRACTOR + " TEXT , "
                + " CONSTRAINT data_source_obj_id_fkey FOREIGN KEY ("
                + DATA_SOURCE_ID + ") "
                + "REFERENCES data_source_info(obj_id) ON UPDATE NO ACTION ON DELETE CASCADE);");

        // Indexes serve the WHERE pi.artifact_obj_id = ? lookup in query and the joins through
        // process_config_obj_id.
        caseDbAccessManager.createIndex(TABLE_NAME + "_artifact_obj_id_index", TABLE_NAME, "(" + ARTIFACT_OBJ_ID + " )");
        caseDbAccessManager.createIndex(TABLE_NAME + "_process_config_obj_id_index", TABLE_NAME, "(" + PROCESS_CONFIG_OBJ_ID + " )");
    }

    /**
     * Schema upgrade step run inside the caller's transaction. Each column is added only if
     * absent, so running it again changes nothing.
     */
    public static void updateFromSchema410toSchema420(SleuthkitCase tskCase, SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {
        var caseDbAccessManager = tskCase.getCaseDbAccessManager();
        if (!caseDbAccessManager.columnExists(TABLE_NAME, DISPLAY_NAME, caseDbTransaction)) {
            caseDbAccessManager.alterTable(TABLE_NAME, " ADD COLUMN "
                    + DISPLAY_NAME + " TEXT ",
                     caseDbTransaction);
        }
        if (!caseDbAccessManager.columnExists(TABLE_NAME, EXTRACTOR, caseDbTransaction)) {
            caseDbAccessManager.alterTable(TABLE_NAME, " ADD COLUMN "
                    + EXTRACTOR + " TEXT ",
                     caseDbTransaction);
        }
    }
    
    /**
     * Adds the admin-privilege column if absent. Rows that already exist keep NULL there, which
     * resultSetProcessor reads back as a null value rather than an ordinal.
     */
    public static void updateFromSchema440toSchema450(SleuthkitCase tskCase, SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {
        var caseDbAccessManager = tskCase.getCaseDbAccessManager();
        if (!caseDbAccessManager.columnExists(TABLE_NAME, ELEVATED_ADMIN_PRIV, caseDbTransaction)) {
            caseDbAccessManager.alterTable(TABLE_NAME, " ADD COLUMN "
                    + ELEVATED_ADMIN_PRIV + " INTEGER ",
                     caseDbTransaction);
        }

    }
    

    /**
     * Unpacks the artifact's object id, artifact id and data source id, then delegates to the
     * overload below.
     */
    @Override
    public Map<String, Object> persist(DataArtifact tskArtifact, Map<String, Object> properties, TSKDataMapper tskDataMapper, SleuthkitCase tskCase, SleuthkitCase.CaseDbTransaction caseDbTransaction)
            throws TskCoreException {

        return persist(tskArtifact.getId(), tskArtifact.getArtifactID(), tskArtifact.getDataSourceObjectID(), properties, tskDataMapper, tskCase, caseDbTransaction);
    }

    /**
     * Persist the process instance object to a row in database to represent
     * this object.
     *
     * @param artifactObjId
     * @param artifactId
     * @param dataSourceId
     * @param properties The data object to persist.
     * @param tskCase The case databases for persisting data belonging to the
     * source item of this data object.
     * @param tskDataMapper Instance of TSKDataMapper to be used as part of
     * getting metadata.
     * @param caseDbTransaction The transaction to be used for persisting data.
     *
     * @return Map containing added properties of the data.
     * @throws TskCoreException
     */
    public Map<String, Object> persist(Long artifactObjId, Long artifactId, Long dataSourceId, Map<String, Object> properties, TSKDataMapper tskDataMapper,
            SleuthkitCase  tskCase, SleuthkitCase.CaseDbTransaction caseDbTransaction)
            throws TskCoreException {

        // Values are read from the properties map by FieldName keys. Casts assume the producer's
        // types, so a value of another type throws ClassCastException.
        CaseDbAccessManager caseDbAccessManager =  tskCase.getCaseDbAccessManager();
        Long collectionId = (Long) properties.get(FieldName.COLLECTION_ID.toString());
        // The account reference is used only to put its id into the returned map; the row itself
        // stores the user id, domain and SID strings.
        OsAccount userAccount = (OsAccount) properties.get("osAccountReference");
       
        // Defaults to -1 when absent. The column is NOT NULL, and -1 then matches no config row,
        // so reads fall back to the display name for the path.
        long processConfigObjId = (Long) properties.getOrDefault(FieldName.PROCESS_CONFIG_ID.toString(), -1l);
        String observationType = (String)properties.get(FieldName.OBSERVATION_TYPE.toString());
        // The NOT NULL column makes a row without an observation type unusable. An empty map is
        // returned, and no instance, DLL or source-info rows are written.
        if (observationType == null) {
            LOGGER.warn("Process instance without observation type found. record cannot be inserted. {}", properties);
            return Collections.emptyMap();
        }
        // Parsed with the millisecond unit so that stored start times compare directly with the
        // epoch-millisecond thresholds used in generateSQLFilters.
        Long startTime = TimestampUtil.parseDateTimeValueAsLong(properties.get(FieldName.START_TIME.toString()), "MILLISECOND", 0l);
        // pid and ppid stay null, and are stored as SQL NULL, when their keys are absent. Present
        // values go through convertPropertyToLong, which also yields null for types other than
        // String and Number.
        Long pid = properties.containsKey(FieldName.PID.toString())
                ?convertPropertyToLong(properties.get(FieldName.PID.toString())) : null;
        Long ppid = properties.containsKey(FieldName.PPID.toString())
                ?convertPropertyToLong(properties.get(FieldName.PPID.toString())) : null;
        // Any case of "yes" gives 1. Everything else, including an absent key, gives 0, so the
        // service column is never NULL for rows written here.
        Long isService = ((String)properties.getOrDefault(FieldName.IS_SERVICE.toString(), "no")).equalsIgnoreCase("yes")?1l:0l;
        // Stores the ToggleValue ordinal parsed from the property string; an absent key stores the
        // UNKNOWN ordinal.
        Long adminPriv = properties.containsKey(FieldName.ELEVATED_ADMIN_PRIV.toString())
                ? (long) ToggleValue.stringToEnum((String)properties.get(FieldName.ELEVATED_ADMIN_PRIV.toString())).ordinal() : (long) ToggleValue.UNKNOWN.ordinal();
        
        String userId = (String)properties.get(FieldName.USER_ID.toString());
        String userDomain = (String)properties.get(FieldName.USER_DOMAIN.toString());
        String userSID = (String)properties.get(FieldName.USER_SID.toString());        
        // Display name, path and arguments default to empty strings. Path and arguments are not
        // columns of this table; they appear only in the returned map.
        String displayName = (String) properties.getOrDefault(FieldName.DISPLAY_NAME.toString(), "");
        String path = (String) properties.getOrDefault(FieldName.PATH.toString(), "");        
        String args = (String) properties.getOrDefault(FieldName.ARGUMENTS.toString(), "");
        // Rows without an explicit extractor record the default extractor name, which
        // resultSetProcessor also uses for NULL extractor columns.
        String extractor = (String) properties.getOrDefault(FieldName.EXTRACTOR.toString(),
                ThreatItem.Extractor.CYBERTRIAGE.toString());
        
       // Sixteen columns and sixteen placeholders. The setter indices below follow this column
       // order exactly, so both must change together.
       String insertSQL = "("
               + ARTIFACT_OBJ_ID + ", "
               + DATA_SOURCE_ID + ", "
               + PROCESS_CONFIG_OBJ_ID +", "
               + DISPLAY_NAME + ", "
               + OBSERVATION_TYPE + ", "
               + START_TIME +", "
               + END_TIME + ", "
               + COLLECTION_TIME + ", "
               + PID + ", "
               + PPID + ", "
               + SERVICE + ", "
               + ELEVATED_ADMIN_PRIV  + ", "
               + USER_ID + ", "
               + USER_DOMAIN + ", "
               + USER_SID + ", "
               + EXTRACTOR + " "
               + ") VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        
       // The insert runs in the caller's transaction, and try-with-resources closes the statement
       // even when the insert fails.
       try (var statement = caseDbAccessManager.prepareInsert(TABLE_NAME, insertSQL, caseDbTransaction)) {
            statement.setLong(1, artifactObjId);
            statement.setLong(2, dataSourceId);            
            statement.setLong(3, processConfigObjId);
            statement.setString(4, displayName);
            statement.setString(5, observationType);
            // setLongOrNull turns null into SQL NULL, which matters for pid, ppid and the
            // always-null time columns below.
            setLongOrNull(statement, 6, startTime);
            setLongOrNull(statement, 7, null);// end time
            setLongOrNull(statement, 8, null); //collection time
            setLongOrNull(statement, 9, pid);
            setLongOrNull(statement, 10, ppid);           
            setLongOrNull(statement, 11, isService);
            setLongOrNull(statement, 12, adminPriv); 
            setStringOrNull(statement, 13, userId);
            setStringOrNull(statement, 14, userDomain);
            setStringOrNull(statement, 15, userSID);
            setStringOrNull(statement, 16, extractor);

            // An SQLException is logged with the full properties and rethrown as TskCoreException,
            // so the caller can roll back the transaction.
            caseDbAccessManager.insert(statement);
        } catch (SQLException ex) {
            LOGGER.error("Error inserting Process instance item. {}", properties, ex);
            throw new TskCoreException("Error inserting Process instance item. ", ex);
        }
       
        // DLL rows are written after the instance row, under the same object and data source ids
        // and in the same transaction. An empty list means no DLL info is added to the result.
        List<Map<String, String>> dllInfoMaps = CTProcessDllTable.getInstance().persistDllInfo(artifactObjId, dataSourceId, properties, tskCase, caseDbTransaction);
        
        // The returned map is rebuilt from the parsed values, not copied from the input, so it
        // holds the normalized forms such as 0/1 for service and ordinals for privilege.
        Map<String, Object> objectMap = new HashMap<>();
        objectMap.put(FieldName.COLLECTION_ID.toString(), collectionId);
        // Source info is persisted, and nested under the same key, only when the input carries it.
        if (properties.containsKey(FieldName.SOURCE_INFO.toString())) {
            Map<String, Object> sourceInfoMap = CTSourceInfoExtTable.getInstance().persist(artifactObjId, dataSourceId, (Map)properties.get(FieldName.SOURCE_INFO.toString()), tskDataMapper, tskCase, caseDbTransaction);
            objectMap.put(FieldName.SOURCE_INFO.toString(), sourceInfoMap);
        }
        
        if (!dllInfoMaps.isEmpty()) {
            objectMap.put(FieldName.DLL_INFO.toString(), dllInfoMaps);
        }

        // The collection id is read again from the properties here; it is the same value as
        // collectionId above.
        updateItemBase(objectMap, (Long)properties.get(FieldName.COLLECTION_ID.toString()), artifactObjId, artifactId, extractor);
        // The OS account id is passed only when an account reference was supplied; otherwise null
        // is passed with the user strings.
        updateItemUser(objectMap, userAccount != null? userAccount.getId(): null, userId, userDomain, userSID, null);
        // End and collection time are passed as null, matching the NULLs just inserted.
        updateItemDetails(objectMap, processConfigObjId, observationType, displayName, path, args, startTime, null, null, pid, ppid, isService, adminPriv);
        return objectMap;
    }

    /**
     * Loads a single artifact's row by object id. Only the first result row is mapped. An
     * SQLException inside the callback is logged, not thrown, so the map can come back empty.
     */
    @Override
    public Map<String, Object> query(CaseDbAccessManager caseDbAccessManager, DataArtifact tskArtifact) throws TskCoreException {
        Map<String, Object> objectMap = new HashMap<>();
        String selectSQL = SELECT_ALL_SQL + " WHERE  pi." + ARTIFACT_OBJ_ID + " =  ? ";
        try (var statement = caseDbAccessManager.prepareSelect(selectSQL);) {
            statement.setLong(1, tskArtifact.getId());
            caseDbAccessManager.select(statement, resultSet -> {
                try {
                    if (resultSet.next()) {
                        // Passes -1 as the collection id, since a lookup by artifact has none.
                        resultSetProcessor(resultSet, objectMap, -1l);
                    }
                } catch (SQLException ex1) {
                    LOGGER.error("Error processing resultset. {}", tskArtifact, ex1);
                }
            });

        } catch (SQLException ex) {
            LOGGER.error("Error querying data artifact. {}", tskArtifact, ex);
            throw new TskCoreException("Error querying data artifact. ", ex);
        }
         // DLLs are attached only when a row was found. The single map is wrapped in an id-keyed
         // map because addProcessDllsToMaps works on batches.
         if (objectMap.containsKey(FieldName.ARTIFACT_OBJ_ID.toString())) {
           Map<Long, Map<String, Object>> objectMaps = new HashMap<>();
           objectMaps.put((Long)objectMap.get(ARTIFACT_OBJ_ID), objectMap);
           CTProcessDllTable.getInstance().addProcessDllsToMaps(caseDbAccessManager, objectMaps, null);          
        }
        return objectMap;
    }
    
    /**
     * Maps the current result row into objectMap. The row must carry every column of
     * SELECT_FIELDS_INSTANCES_SQL, including source_* and score columns. The caller positions the
     * cursor.
     */
    private void resultSetProcessor(ResultSet resultSet, Map<String, Object> objectMap, Long collectionId) throws SQLException {
        objectMap.put(FieldName.DATA_TYPE.toString(), DataTypeName.PROCESS_INSTANCE.toString());
        Long artifactObjId = resultSet.getLong(ARTIFACT_OBJ_ID);
        String extractor = resultSet.getString(EXTRACTOR);
        // wasNull refers to the getString just before it, so it replaces a NULL extractor, as in
        // rows from before the column existed, with the default.
        if (resultSet.wasNull()) {
            extractor = ThreatItem.Extractor.CYBERTRIAGE.toString();
        }
        updateItemBase(objectMap, collectionId, artifactObjId, -1l, extractor);
        
        String observationType = resultSet.getString(OBSERVATION_TYPE);                
        // getLong returns 0 for SQL NULL, so a missing config id, start time, pid, ppid or service
        // appears as 0 rather than null in the map.
        Long processConfigObjId = resultSet.getLong(PROCESS_CONFIG_OBJ_ID);
        String displayName = resultSet.getString(DISPLAY_NAME);        
        String path = resultSet.getString("path");
        String args = resultSet.getString("arguments");
        Long startTime = resultSet.getLong(START_TIME);
        Long pid = resultSet.getLong(PID);
        Long ppid = resultSet.getLong(PPID);
        Long isService =  resultSet.getLong(SERVICE);
        Long adminPriv = resultSet.getLong(ELEVATED_ADMIN_PRIV);
        // Must follow the admin-privilege getLong directly; this keeps NULL, as in rows from
        // before the column was added, distinct from ordinal 0.
        if (resultSet.wasNull()) {
            adminPriv = null;
        }
       
        // A NULL account id, from a missing config or account, becomes 0 here.
        Long osAccountId = resultSet.getLong("os_account_obj_id");
        String userId = resultSet.getString(USER_ID);
        String userDomain = resultSet.getString(USER_DOMAIN);
        String userSID = resultSet.getString(USER_SID);
        
        String sourceType = resultSet.getString("source_type");
        String subType = resultSet.getString("source_sub_type");
        String srcpath = resultSet.getString("source_path");
        String keyName = resultSet.getString("source_key_name");
        String valueName = resultSet.getString("source_value_name");
        String eventLogName = resultSet.getString("source_event_log_name");
        String eventLogRecordId = resultSet.getString("source_event_record_id");
        String eventLogEventId = resultSet.getString("source_event_event_id");
        String wmiNameSpace = resultSet.getString("source_wmi_namespace");
        // A NULL last-write timestamp likewise becomes 0.
        Long lastWriteTimestamp = resultSet.getLong("source_last_write_timestamp");

        updateItemUser(objectMap, osAccountId, userId, userDomain, userSID, null);
        updateItemDetails(objectMap, processConfigObjId, observationType, displayName, path, args, startTime, null, null, pid, ppid, isService, adminPriv);
        
        // Significance and priority come from a left join and may be NULL. Ids are mapped to names
        // with Score's fromID, and the score is added only when both are present.
        String significance = null;
        String priority = null;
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
        // A source-info map is always nested, even when the inner join's columns are NULL.
        Map<String, Object> sourceInfoMap = new HashMap<>();
        updateItemSourceInfo(sourceInfoMap, sourceType, subType, srcpath, keyName, valueName, eventLogName,
                eventLogRecordId, eventLogEventId, wmiNameSpace, lastWriteTimestamp, null);
        objectMap.put(FieldName.SOURCE_INFO.toString(), sourceInfoMap);       
      
    }    
    
      /**
       * Returns the newest instances per normalized path via the window query. No filters, parent
       * names or DLLs are applied, and collectionId is only copied into each map.
       */
      public List<CTProcessInstance> getALLProcessInstances(CaseDbAccessManager caseDbAccessManager, Long collectionId, Long dataSourceObjId, Long limit) throws TskCoreException {
         List<CTProcessInstance> results = new ArrayList<>();
        LOGGER.debug("ALL Process Instance ***************");
        LOGGER.debug("Query: {}", SELECT_ALL_INSTANCES_LIMIT_BY_RECURRING_PATH);
        LOGGER.debug("Constraints: Data Src {} {}", dataSourceObjId);

        // LinkedMap keeps the query's path order and collapses rows that share an artifact object
        // id into one entry.
        Map<Long, Map<String, Object>> processMaps = new LinkedMap<>();
        try (var statement = caseDbAccessManager.prepareSelect(SELECT_ALL_INSTANCES_LIMIT_BY_RECURRING_PATH);) {
            // Binds the rid bound first and the data source second, matching the placeholder order
            // in the window query.
            statement.setLong(1, limit);
            statement.setLong(2, dataSourceObjId);
           caseDbAccessManager.select(statement, resultSet -> {
                try {
                    while (resultSet.next()) {
                        Map<String, Object> selectQryResultMap = new HashMap<>();
                        resultSetProcessor(resultSet, selectQryResultMap, collectionId);
                        if (selectQryResultMap.containsKey(FieldName.ARTIFACT_OBJ_ID.toString())) {
                            processMaps.put((Long)selectQryResultMap.get(FieldName.ARTIFACT_OBJ_ID.toString()), selectQryResultMap);
                        } else {
                            LOGGER.error ("Artifact ID missing from process . Object {}  ", selectQryResultMap);
                        }
                    }
                } catch (SQLException ex1) {
                     LOGGER.error("Error processing resultset. ", ex1);
                }
            });          
        } catch (SQLException ex) {
            LOGGER.error("Error querying process instances. {}", ex);
            throw new TskCoreException("Error querying process instances. ", ex);
        }
        
        for (Map<String, Object> objectMap : processMaps.values()) {
            CTProcessInstance instance = new CTProcessInstance(objectMap);
            results.add(instance);
        }        
        return results;
    }   
    
    /**
     * Returns a page of instances matching the constraints, each completed with its parent-process
     * name and DLL info. Grouping requests are rejected, because the group query has different
     * columns.
     */
    public List<CTProcessInstance> getProcessInstance(CaseDbAccessManager caseDbAccessManager, Long collectionId, Long dataSourceObjId, ProcessQueryConstraints constraints, SleuthkitCase.CaseDbTransaction caseDbTransaction)
            throws TskCoreException {
        //handle group ops
        if (!constraints.getGroupByOptions().isEmpty()) {
            throw new TskCoreException("Group options are provided. invoke the group api instead", new IllegalArgumentException("Group options provided. Invalid argument"));
        }       
        List<CTProcessInstance> results = new ArrayList<>();

        List<Consumer<CaseDbPreparedStatement>> stmtConsumerList = new ArrayList<>();
        // Fills stmtConsumerList with one binder per placeholder, in the order the placeholders
        // appear in filters.
        String filters = generateSQLFilters(collectionId, dataSourceObjId, constraints, stmtConsumerList);

          // Builds the ORDER BY clause. instance_count is dropped silently because instance rows
          // have no such column; other names outside columnNames are logged and dropped.
          // setEmptyValue("") leaves no ORDER BY at all when nothing survives.
          String orderByClause = constraints.getOrderByOptions().stream()
                  .filter(op -> !op.fieldName().equals(INSTANCE_COUNT))
                .filter(op -> {
                  if (this.columnNames.contains(op.fieldName())) {
                      return true;
                  } else {
                      LOGGER.warn("orderByOptions contained invalid column name: " + op.fieldName());
                      return false;
                  }
                })
                .map(op -> op.toString())
                .collect( 
                    () -> new StringJoiner(", ", " ORDER BY ", " ").setEmptyValue(""),
                    StringJoiner::add, 
                    StringJoiner::merge)
                .toString();

        filters += orderByClause;

        filters += " LIMIT ? ";
        // Limit and offset follow the filter placeholders. Each filter consumer binds exactly one
        // index, so the count gives the next index. Example: three bound filters put LIMIT at 4
        // and OFFSET at 5.
        int limitParameterIndex = stmtConsumerList.size() + 1;
        stmtConsumerList.add((Consumer<CaseDbPreparedStatement>) stmt -> {
            try {
                stmt.setLong(limitParameterIndex, constraints.getLimit());
            } catch (TskCoreException e) {
                // This can't happen here--the statement has not been closed yet
            }
        });

        filters += " OFFSET ? ";
        int offsetParameterIndex = limitParameterIndex + 1;
        stmtConsumerList.add((Consumer<CaseDbPreparedStatement>) stmt -> {
            try {
                stmt.setLong(offsetParameterIndex, constraints.getOffset());
            } catch (TskCoreException e) {
                // This can't happen here--the statement has not been closed yet
            }
        });

        String selectSQL = SELECT_ALL_SQL;
      
        // The first "and" in the filter string is always the leading one of the first fragment, so
        // this turns it into the WHERE keyword.
        selectSQL += filters.replaceFirst("and", "WHERE");
        LOGGER.debug("Process Instance ***************");
        LOGGER.debug("Query: {}", selectSQL);
        LOGGER.debug("Constraints: Data Src {} {}", dataSourceObjId, constraints);

        // Keyed by artifact id, in the order of the query.
        Map<Long, Map<String, Object>> processMaps = new LinkedMap<>();
        // The select runs on the caller's transaction, so rows that transaction has written but
        // not committed are visible.
        try (var statement = caseDbAccessManager.prepareSelect(selectSQL, caseDbTransaction);) {
            // Each consumer binds its own fixed index, so the order of application does not
            // matter; all of them must run before the select.
            for (var consumer : stmtConsumerList) {
                consumer.accept(statement);
            }
            caseDbAccessManager.select(statement, resultSet -> {
                try {
                    // Each row gets a fresh map. A row without the artifact id key is logged and
                    // skipped instead of being keyed by null.
                    while (resultSet.next()) {
                        Map<String, Object> selectQryResultMap = new HashMap<>();
                        resultSetProcessor(resultSet, selectQryResultMap, collectionId);
                        if (selectQryResultMap.containsKey(FieldName.ARTIFACT_OBJ_ID.toString())) {
                            processMaps.put((Long)selectQryResultMap.get(FieldName.ARTIFACT_OBJ_ID.toString()), selectQryResultMap);
                        } else {
                            LOGGER.error ("Artifact ID missing from process with path: {}. Object {}  ", constraints.getPathNormalized(), selectQryResultMap);
                        }
                    }
                } catch (SQLException ex1) {
                   LOGGER.error("Error processing resultset. ", ex1);
                }
            });          
        } catch (SQLException ex) {
            LOGGER.error("Error querying process instances. {}", ex);
            throw new TskCoreException("Error querying process instances. ", ex);
        }         
        // Both steps below mutate the maps in place. They must run before the maps are wrapped,
        // because CTProcessInstance is built from the map's contents.
        updateParentProcessNames(caseDbAccessManager, dataSourceObjId, processMaps, caseDbTransaction);
        
        CTProcessDllTable.getInstance().addProcessDllsToMaps(caseDbAccessManager, processMaps, caseDbTransaction);     

        
        for (Map<String, Object> objectMap : processMaps.values()) {
            CTProcessInstance instance = new CTProcessInstance(objectMap);
            results.add(instance);
        }
        
        return results;
    }
    
    /**
     * Sets PARENT_PROCESS on every map that has a pid, ppid and start time of at least 1. Maps
     * that fail that test get no key. Parents are sought among LiveSnapshot rows of the same data
     * source.
     */
    private void updateParentProcessNames(CaseDbAccessManager caseDbAccessManager, Long dataSourceObjId, Map<Long, Map<String, Object>> objectMaps, SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {     
        Set<Long> ppidSet = new HashSet<>();
        List<ProcRec> procList = objectMaps.values().stream().map(obj -> {
            // Values are read as Number so that both Long and Integer entries work. A missing key
            // yields -1, which the test below rejects.
            Long ppid = ((Number)(obj.getOrDefault(FieldName.PPID.toString(), -1l))).longValue();
            Long pid = ((Number)(obj.getOrDefault(FieldName.PID.toString(), -1l))).longValue();
            Long startTime = ((Number)(obj.getOrDefault(FieldName.START_TIME.toString(), -1l))).longValue();
            if (ppid >= 1 && pid >= 1 && startTime >= 1) {
                long objId = ((Number)(obj.getOrDefault(FieldName.ARTIFACT_OBJ_ID.toString(), -1l))).longValue();
                // IS_SERVICE holds 1 for services, so comparing the int value with 1 yields the
                // flag.
                boolean service = ((Number)(obj.getOrDefault(FieldName.IS_SERVICE.toString(), 0))).intValue() == 1;
                ppidSet.add(ppid);
                return new ProcRec(objId, ppid, pid, startTime, service, "", obj);
            } else {
                return null;
            }
        })
        .filter(Objects::nonNull)        
        .toList();
        
        // With no qualifying child there is nothing to look up, and the query is skipped.
        if (ppidSet.isEmpty()) {
            return;
        }
        // Selects candidate parents whose pid is one of the collected ppids. The ids and the data
        // source id are written into the text as numbers, and no parameters are bound. Example:
        // ppids {4, 100} give "pid in (4,100)".
        String selectQ = " " +ARTIFACT_OBJ_ID +", "+ DISPLAY_NAME +", "+ START_TIME + ", " + PPID + ", " + PID + ", " + SERVICE  + " from " + TABLE_NAME +
                " where " + DATA_SOURCE_ID + " = " + dataSourceObjId + 
                " and " + OBSERVATION_TYPE + " = 'LiveSnapshot' " +
                " and " + PID + " in " + ppidSet.stream().map( i -> i.toString()).collect(Collectors.joining(",", "(", ")")); 
        LOGGER.debug("Process lookup SQL {}", selectQ);
        
        List<ProcRec> parentProcessList = new ArrayList<>();
        
         try (var statement = caseDbAccessManager.prepareSelect(selectQ, caseDbTransaction);) {            
            caseDbAccessManager.select(statement, resultSet -> {
                try {
                    while (resultSet.next()) {
                        // Columns are read by position, following the select list order above.
                        Long artifactObjId = resultSet.getLong(1);
                        String dispName = resultSet.getString(2);
                        Long startTime = resultSet.getLong(3); 
                        Long ppid = resultSet.getLong(4);
                        Long pid =  resultSet.getLong(5);;
                        Long service = resultSet.getLong(6);
                        parentProcessList.add(new ProcRec(artifactObjId, ppid, pid, startTime, service == 1, dispName, null));
                     }
                } catch (SQLException ex1) {
                   LOGGER.error("Error processing resultset. ", ex1);
                }
            });          
        } catch (SQLException ex) {
            LOGGER.error("Error querying process instances for parent processes. {}", ex);
            throw new TskCoreException("Error querying process instances for parent processes. ", ex);
        }  
         
        // Groups candidates by pid, so each child looks up only the rows whose pid equals its
        // ppid.
        Map<Long, List<ProcRec>> pidProcRecMapping = parentProcessList.stream().collect(Collectors.groupingBy(i -> i.pid()));
        
        for (ProcRec procRec: procList) {
            // Takes the first candidate that started no later than the child and is not a service.
            // No ORDER BY is applied, so "first" follows the database's return order. Example: a
            // child with ppid 100 and start 2000 matches a non-service pid-100 row started at
            // 1500.
            List<ProcRec> candidateParents = pidProcRecMapping.getOrDefault(procRec.ppid(), Collections.emptyList());
            Optional<ProcRec> parentProc = candidateParents
                    .stream()
                    /* Embrace the short circuit. Pass the lambda in so it doesn't have to work on all elements. */ 
                    .filter(p -> p.createdTime() <= procRec.createdTime() && !p.isService()) 
                    .findFirst();
            if (parentProc.isPresent()) {
                // srcRef is the original map, so this write is visible to the later
                // CTProcessInstance construction.
                procRec.srcRef().put(FieldName.PARENT_PROCESS.toString(), parentProc.get().displayName());
            } else {
                 procRec.srcRef().put(FieldName.PARENT_PROCESS.toString(), "Not Found" );
            }
        }
         
    }
    
    /**
     * The Holder class is initialized on first use, which creates the single instance lazily and
     * with thread-safe class initialization.
     */
    public static CTProcessInstanceExtTable getInstance() {
        return Holder.instance;
    }

    final static Logger LOGGER = LoggerFactory.getLogger(CTProcessInstanceExtTable.class);


    /**
     * Add process-instance related details to the map.
     *
     * @param objectMap The map to be updated.
     * @param processConfigObjId Process config associated with the process
     * instance
     * @param observationType Type of observation
     * @param displayName Name of the process instance
     * @param path Path to executable
     * @param arguments Arguments used to run the executable     
     * @param startTime Start time of process.
     * @param endTime Time at which process ended.
     * @param collectionTime Time at which process was collected.
     * @param pid Process ID of executable
     * @param ppid Parent Process ID of executable
     * @param service 1 if process ran as a service, 0 if it did not
     * @param adminPriv Ordinal of the ToggleValue for elevated admin privileges.
     */
    private void updateItemDetails(Map<String, Object> objectMap, Long processConfigObjId, String observationType,
            String displayName, String path, String arguments, Long startTime, Long endTime, Long collectionTime, Long pid, Long ppid, Long service, Long adminPriv) {

        // Each field is passed through a put helper with its FieldName key; the three time fields
        // use the number variant.
        putIfNonNull(objectMap, FieldName.PROCESS_CONFIG_ID, processConfigObjId);
        putIfNonNull(objectMap, FieldName.OBSERVATION_TYPE, observationType);
        putIfNonNull(objectMap, FieldName.DISPLAY_NAME, displayName);
        putIfNonNull(objectMap, FieldName.PATH, path);        
        putIfNonNull(objectMap, FieldName.ARGUMENTS, arguments);
        putIfNonNullNumber(objectMap, FieldName.START_TIME, startTime);
        putIfNonNullNumber(objectMap, FieldName.END_TIME, endTime);
        putIfNonNullNumber(objectMap, FieldName.COLLECTION_TIME, collectionTime);
        putIfNonNull(objectMap, FieldName.PID, pid);
        putIfNonNull(objectMap, FieldName.PPID, ppid);
        putIfNonNull(objectMap, FieldName.IS_SERVICE, service);
        putIfNonNull(objectMap, FieldName.ELEVATED_ADMIN_PRIV, adminPriv);
    }    
    
     /**
      * Chooses between the group count and the instance count according to whether the constraints
      * carry group-by options.
      */
     public ResultWrapper<Integer> getProcessCount(SleuthkitCase caseDb, Long collectionId, long dataSourceObjId, ProcessQueryConstraints
            constraints) throws TskCoreException {
         
         if (constraints.getGroupByOptions().isEmpty()) {
            return getProcessInstancesCount(caseDb, collectionId, dataSourceObjId, constraints);
         } else {
             return getProcessGroupCount(caseDb, collectionId, dataSourceObjId, constraints);
         }
     }
     
      /**
       * Returns one CTProcessGroup per distinct combination of the requested group-by keys, paged
       * by limit and offset. Suspicious-only requests are rejected.
       */
      public List<CTProcessGroup> getProcessGroup(SleuthkitCase caseDb, Long collectionId, Long dataSourceObjId, ProcessQueryConstraints 
            constraints) throws TskCoreException {
          if (constraints.getGroupByOptions().isEmpty()) {
             throw new TskCoreException("getProcessGroup can only invoked when constraints requests groupByOptions");
        }
        CaseDbAccessManager caseDbAccessManager = caseDb.getCaseDbAccessManager();

        if (constraints.isSuspiciousItemsOnly()) {
            throw new TskCoreException("Group query cannot be combined with Suspicious Only flag", new IllegalArgumentException("Group query with Suspicious flag not supported"));
        }
        
        if (constraints.getGroupByOptions().isEmpty()) {
            throw new TskCoreException("Group options are requied", new IllegalArgumentException("Group query requires grouping options"));
        }
        List<CTProcessGroup> queryResult = new ArrayList<>();
        List<Consumer<CaseDbPreparedStatement>> stmtConsumerList = new ArrayList<>();
        String filters = generateSQLFilters(collectionId, dataSourceObjId, constraints, stmtConsumerList);
        if (filters.isEmpty()) {
            return queryResult;
        }
        // GROUP BY is placed after the WHERE fragments and before ORDER BY, as SQL requires.
        filters += generateGroupBy(constraints);

          String orderByClause = constraints.getOrderByOptions().stream()
                .filter(op -> {
                  if (this.columnNames.contains(op.fieldName())) {
                      return true;
                  } else {
                      LOGGER.warn("orderByOptions contained invalid column name: " + op.fieldName());
                      return false;
                  }
                })
                .map(op -> op.toString().replace(START_TIME, "latest_time"))
                .collect( 
                    () -> new StringJoiner(", ", " ORDER BY ", " ").setEmptyValue(""),
                    StringJoiner::add, 
                    StringJoiner::merge)
                .toString();

        filters += orderByClause;

        filters += " LIMIT ? ";
        int limitParameterIndex = stmtConsumerList.size() + 1;
        stmtConsumerList.add((Consumer<CaseDbPreparedStatement>) stmt -> {
            try {
                stmt.setLong(limitParameterIndex, constraints.getLimit());
            } catch (TskCoreException e) {
                // This can't happen here--the statement has not been closed yet
            }
        });

        filters += " OFFSET ? ";
        int offsetParameterIndex = limitParameterIndex + 1;
        stmtConsumerList.add((Consumer<CaseDbPreparedStatement>) stmt -> {
            try {
                stmt.setLong(offsetParameterIndex, constraints.getOffset());
            } catch (TskCoreException e) {
                // This can't happen here--the statement has not been closed yet
            }
        });
        
        // Non-grouped columns are reduced with max or min to take one representative per group.
        // NULL scores are coalesced to 0, so unscored instances count as id 0 in the score range,
        // and the earliest and latest start times bound the group.
        String selectSQL = " count(*) as " + INSTANCE_COUNT + ", " + PATH_NORMALIZED_CASE + " AS path_normalized "
                + ", max(pc.arguments) as arguments, max(pc.os_account_obj_id) as os_account_obj_id, max(pc.artifact_obj_id) as artifact_obj_id"
                + ", max(pc.path) as path "
                + ", max(usr.login_name) as login_name, max(usr.addr) as sid "
                + ", max(rlm.realm_name) as realm_name "
                + ", min(pi.start_time) as earliest_time "
                + ", max(pi.start_time) as latest_time "
                + ", max(coalesce(sc.significance, 0)) as significance "
                + ", max(coalesce(sc.priority,0)) as priority "
                + ", min(coalesce(sc.significance, 0)) as min_significance "
                + ", min(coalesce(sc.priority,0)) as min_priority "
                + " FROM " + TABLE_JOINS + " "+ filters.replaceFirst("and", "WHERE");
        LOGGER.debug("Process Group ********************");
        LOGGER.debug("Query: SELECT {}", selectSQL);
        LOGGER.debug("Constraints: Data Src: {} {}", dataSourceObjId, constraints);
        Instant start = Instant.now();
        
        try (var statement = caseDbAccessManager.prepareSelect(selectSQL);) {
            for (var consumer : stmtConsumerList) {
                consumer.accept(statement);
            }            
            caseDbAccessManager.select(statement, resultSet -> {
                try {
                    while (resultSet.next()) {
                        Long instanceCount = resultSet.getLong(INSTANCE_COUNT);
                        String pathNorm = resultSet.getString("path_normalized");
                        String args = null;
                        Long osAccountObjId = null;
                        // Arguments and account id are read only when grouped on, since otherwise
                        // the max() values would not describe the whole group; they stay null
                        // otherwise.
                        if (constraints.getGroupByOptions().contains("args")) {
                            args = resultSet.getString("arguments");
                        }
                        if (constraints.getGroupByOptions().contains("user")) {
                            osAccountObjId = resultSet.getLong("os_account_obj_id");
                        }
                        String path = resultSet.getString("path");
                        String loginName = resultSet.getString("login_name");
                        String sid = resultSet.getString("sid");
                        String domain = resultSet.getString("realm_name");
                        Long earliestTime = resultSet.getLong("earliest_time");
                        Long latestTime = resultSet.getLong("latest_time");                       
                        // Defaults apply when a score column is NULL; the fromID conversions below
                        // replace them otherwise.
                        Significance significance = Significance.UNKNOWN;
                        Significance minSignificance = Significance.UNKNOWN;
                        Priority priority = Priority.NORMAL;
                        Priority minPriority = Priority.NORMAL;
                        int significanceId = resultSet.getInt(FieldName.SIGNIFICANCE.toString());
                        if (!resultSet.wasNull()) {
                           significance = Score.Significance.fromID(significanceId);
                        }
                        int priorityId = resultSet.getInt(FieldName.PRIORITY.toString());
                        if (!resultSet.wasNull()) {
                           priority = Score.Priority.fromID(priorityId);
                        }
                        // Two scores are built per group: the maximum score and the minimum score
                        // found among its instances.
                        CTScore score = CTScore.getInstance(significance, priority);
                       
                        int minSignificanceId = resultSet.getInt("min_significance");
                        if (!resultSet.wasNull()) {
                           minSignificance = Score.Significance.fromID(minSignificanceId);
                        }
                        int minPriorityId = resultSet.getInt("min_priority");
                        if (!resultSet.wasNull()) {
                           minPriority = Score.Priority.fromID(minPriorityId);
                        } 
                        CTScore minScore = CTScore.getInstance(minSignificance, minPriority);
                        
                        // The group receives the count, time range, account strings and both score
                        // maps. The collection id is copied through, and the extractor is always
                        // the default one.
                        CTProcessGroup group = new CTProcessGroup(path,
                                pathNorm,
                                -1l,
                                args,
                                loginName,
                                domain,
                                sid,
                                getNonNullLong(osAccountObjId),
                                getNonNullLong(earliestTime),
                                getNonNullLong(latestTime),
                                List.of(),
                                getNonNullLong(instanceCount),
                                score.toMap(),
                                minScore.toMap(),
                                collectionId,
                                ThreatItem.Extractor.CYBERTRIAGE.toString(),
                                -1l,
                                "");                     
                        queryResult.add(group);                       
                    }
                } catch (SQLException ex1) {
                   LOGGER.error("Error processing resultset. ", ex1);
                }
            });
        } catch (SQLException ex) {
                LOGGER.error("Error querying process groups. {}", ex);
                throw new TskCoreException("Error querying procss groups. ", ex);
        }  
         
        // Logs the group count and the elapsed milliseconds of the query and mapping.
        LOGGER.debug("Loading {} process groups. Time taken: {}ms. ", queryResult.size(), Instant.now().toEpochMilli() - start.toEpochMilli());
        return queryResult;
      }
     
    /**
     * Counts instances with the same filters as getProcessInstance but without ORDER BY, LIMIT or
     * OFFSET. It joins through TABLE_JOINS, which has no source-info join.
     */
    private ResultWrapper<Integer> getProcessInstancesCount(SleuthkitCase caseDb, Long collectionId, long dataSourceObjId, ProcessQueryConstraints constraints) throws TskCoreException {
        if (!constraints.getGroupByOptions().isEmpty()) {
            throw new TskCoreException("Group options are provided. invoke the group api instead", new IllegalArgumentException("Group options provided. Invalid argument"));
        }
        CaseDbAccessManager caseDbAccessManager = caseDb.getCaseDbAccessManager();
        List<Consumer<CaseDbPreparedStatement>> stmtConsumerList = new ArrayList<>();
        String filters = generateSQLFilters(collectionId, dataSourceObjId, constraints, stmtConsumerList);
        String selectSQL = "COUNT(*) FROM " + TABLE_JOINS + " "+ filters.replaceFirst("and", "WHERE"); 
        LOGGER.debug("Process instances Count **************");
        LOGGER.debug("Query: SELECT {}", selectSQL);
        LOGGER.debug("Constraints: DatasrcId: {}, {}, ", dataSourceObjId, constraints );
 
        ResultWrapper<Integer> result = new ResultWrapper<>();
        try (var statement = caseDbAccessManager.prepareSelect(selectSQL);) {
            for (var consumer : stmtConsumerList) {
                consumer.accept(statement);
            }            
            caseDbAccessManager.select(statement, resultSet -> {
                try {
                    if (resultSet.next()) {
                        long sessionCount = resultSet.getLong(1);
                         // The count is narrowed to int, so counts above Integer.MAX_VALUE would
                         // wrap. If no row comes back, the wrapper is left as constructed.
                         result.setData((int) sessionCount);
                    }
                } catch (SQLException ex1) {
                    LOGGER.error("Error processing resultset. ", ex1);
                }
            });           
        } catch (SQLException ex) {
            LOGGER.error("Error querying process instance count. {}", ex);
            throw new TskCoreException("Error querying process instances count. ", ex);
        }
        return result;
    }
    
    /**
     * Counts groups, not instances. The grouped select is wrapped in an outer COUNT(*). Example:
     * ten instances spread over three normalized paths, grouped by exe, count as 3.
     */
    private ResultWrapper<Integer> getProcessGroupCount(SleuthkitCase caseDb, Long collectionId, long dataSourceObjId, ProcessQueryConstraints constraints) throws TskCoreException {
         if (constraints.getGroupByOptions().isEmpty()) {
            throw new TskCoreException("getProcessGroupCount can only invoked when constraints requests groupByOptions");
         }
        CaseDbAccessManager caseDbAccessManager = caseDb.getCaseDbAccessManager();

        if (constraints.isSuspiciousItemsOnly()) {
            throw new TskCoreException("Group query cannot be combined with Suspicious Only flag", new IllegalArgumentException("Group query with Suspicious flag not supported"));
        }

        if (constraints.getGroupByOptions().isEmpty()) {
            throw new TskCoreException("Group options are requied", new IllegalArgumentException("Group query requires grouping options"));
        }       
        List<Consumer<CaseDbPreparedStatement>> stmtConsumerList = new ArrayList<>();
        String filters = generateSQLFilters(collectionId, dataSourceObjId, constraints, stmtConsumerList);
        if (filters.isEmpty()) {
            return new ResultWrapper<>(0);
        }
        filters += generateGroupBy(constraints);
        
        // The inner COUNT(*) only gives the grouped subquery a select list; the outer query counts
        // its rows. The alias C is needed because SQL requires a name for a derived table.
        String countQuery = " COUNT(*) FROM ( SELECT COUNT(*) "
                +" FROM " + TABLE_JOINS + " "+ filters.replaceFirst("and", " WHERE ")            
                +" ) AS C";

        LOGGER.debug("Process Group Count **************");
        LOGGER.debug("Query: SELECT {}", countQuery);
        LOGGER.debug("Constraints: {}", constraints);

        ResultWrapper<Integer> result = new ResultWrapper<>();        
         try (var statement = caseDbAccessManager.prepareSelect(countQuery);) {
            for (var consumer : stmtConsumerList) {
                consumer.accept(statement);
            }            
            caseDbAccessManager.select(statement, resultSet -> {
                try {
                    if (resultSet.next()) {
                        long sessionCount = resultSet.getLong(1);
                         result.setData((int) sessionCount);
                    }
                } catch (SQLException ex1) {
                   LOGGER.error("Error processing resultset. ", ex1);
                }
            });
        } catch (SQLException ex) {
                LOGGER.error("Error querying process groups count. {}", ex);
                throw new TskCoreException("Error querying process groups count. ", ex);
        }                
        LOGGER.debug("Process Groups Total count      : {}", result.getData());
        return result;
     }
    
    /**
     * Maps each option to a grouping expression. "exe" uses the same normalized-path expression as
     * the group select list, which it must, since that select exposes the expression without an
     * aggregate. Example: ["exe","user"] gives " GROUP BY <normalized path>, pc.os_account_obj_id
     * ".
     */
    private String generateGroupBy(ProcessQueryConstraints constraints) {
        String groupBy = constraints.getGroupByOptions().stream().map(inp
                -> {
                    String s;
                    switch (inp) {
                        case "exe" -> {
                            s = PATH_NORMALIZED_CASE;
                        }
                        case "args" -> {
                            s = "pc.arguments";
                        }
                        case "user" -> {
                            s = "pc.os_account_obj_id";
                        }
                        default ->
                            s = "";
                    }
                    return s;
                })
                .collect(Collectors.joining(", ", " GROUP BY ", " "));
        return groupBy;
    }    
     /**
      * Builds WHERE fragments, each starting with " and ". For every placeholder it appends a
      * consumer that binds a value at a fixed index. index is bumped once per placeholder in the
      * order of appearance, and each lambda captures a final copy, so the text and the bindings
      * must keep the same order.
      */
     private String generateSQLFilters(Long collectionId, Long dataSourceObjId, ProcessQueryConstraints  constraints, List<Consumer<CaseDbPreparedStatement>> stmtConsumerList) {
        int index = 1;
        String filters = "";
        // A data source id of zero or less means all data sources. A null Long would throw
        // NullPointerException on unboxing.
        if (dataSourceObjId > 0) {
            filters += " and pi." + DATA_SOURCE_ID + " = ? ";
            final int _idx = index++;
            stmtConsumerList.add((Consumer<CaseDbPreparedStatement>) stmt -> {
            try {
                    stmt.setLong(_idx, dataSourceObjId);
                } catch (TskCoreException e) {
                    // This can't happen here--the statement has not been closed yet
                }
            });
        }
     
        //guard against rows with empty paths
        filters += " and " + PATH_NORMALIZED_CASE + " <> '' ";
        // Hides executables signed by a trusted vendor. Rows with no file-ext match have a NULL
        // status and are kept.
        if (constraints.isHideItemsSignedTrustedVendor()) {
            filters += " and (fl.signature_status IS NULL OR fl.signature_status not in ("
                    + CTConclusion.FileSignConclusion.TRUSTED.getId() + "," + CTConclusion.FileSignConclusion.TRUSTED_MS.getId() + "))";
        }

        // Hides executables whose normalized config path starts with one of the three standard
        // install roots.
        if (constraints.isHideItemsStandardLocation()) {
            filters += " and pc.path_normalized NOT LIKE '/windows/%' "
                    + " and pc.path_normalized NOT LIKE '/program files (x86)/%' "
                    + " and pc.path_normalized NOT LIKE '/program files/%' ";
        }
        // Blank paths skip the path filter entirely.
        if (StringUtils.isNotBlank(constraints.getPathNormalized())) {
            if (constraints.isMatchDLLPath()) {
                // Matches either the executable path or a loaded DLL whose path hash equals the
                // hash of the given path. The DLL lookup is a subquery, so no join is needed.
                filters += " and (" + PATH_NORMALIZED_CASE + " = ? or EXISTS (SELECT 1 FROM ct_process_dlls AS pdll WHERE pdll.process_instance_obj_id = pi.artifact_obj_id AND pdll.path_md5 = ?))";
                // The path is bound before its hash because the equality placeholder comes before
                // the EXISTS placeholder in the fragment.
                final int _idx1 = index++;
                stmtConsumerList.add((Consumer<CaseDbPreparedStatement>) stmt -> {
                    try {
                        stmt.setString(_idx1, constraints.getPathNormalized());
                    } catch (TskCoreException e) {
                        // This can't happen here--the statement has not been closed yet
                    }
                }); 
                // The hash bound for the DLL match is taken from getPathHash of a CTProcessDllInfo
                // built from the same constraint path.
                CTProcessInstance.CTProcessDllInfo info = new CTProcessInstance.CTProcessDllInfo(constraints.getPathNormalized()); 
                final int _idx2 = index++;
                stmtConsumerList.add((Consumer<CaseDbPreparedStatement>) stmt -> {
                    try {
                        stmt.setString(_idx2, info.getPathHash());
                    } catch (TskCoreException e) {
                        // This can't happen here--the statement has not been closed yet
                    }
                }); 

            } else {
                filters += " and " + PATH_NORMALIZED_CASE + " = ? ";
                final int _idx = index++;
                stmtConsumerList.add((Consumer<CaseDbPreparedStatement>) stmt -> {
                    try {
                        stmt.setString(_idx, constraints.getPathNormalized());
                    } catch (TskCoreException e) {
                        // This can't happen here--the statement has not been closed yet
                    }
                }); 
            }
           
        }        
        // The null-argument flag wins over an arguments value, and a blank arguments value adds no
        // filter.
        if (constraints.isNullArgument()) {
            filters += " and pc.arguments is null ";
        } else if (StringUtils.isNotBlank(constraints.getArguments())) {
             filters += " and pc.arguments = ? ";
             final int _idx = index++;
            stmtConsumerList.add((Consumer<CaseDbPreparedStatement>) stmt -> {
                try {
                    stmt.setString(_idx, constraints.getArguments());
                } catch (TskCoreException e) {
                    // This can't happen here--the statement has not been closed yet
                }
            });          
        }
        // A positive id filters on that account, and the magic constant selects instances with no
        // account. Any other value, such as 0, adds no account filter.
        if (Objects.nonNull(constraints.getOsAccountObjectId())) {
            if (constraints.getOsAccountObjectId() > 0) {
                filters += " and pc.os_account_obj_id = ? ";
                final int _idx = index++;
                stmtConsumerList.add((Consumer<CaseDbPreparedStatement>) stmt -> {
                    try {
                        stmt.setLong(_idx, constraints.getOsAccountObjectId());
                    } catch (TskCoreException e) {
                        // This can't happen here--the statement has not been closed yet
                    }
                }); 
            } else if (Objects.equals(constraints.getOsAccountObjectId(), Constants.NULL_OS_ACCOUNT_ID_CONSTRAINT_MAGIC_NO)) {
                filters += " and pc.os_account_obj_id is null ";
            }
        }
        
        // FILTER mode restricts rows to the observation type. INCLUDE mode instead ORs that type
        // into the time and significance filters below, so rows of that type pass them regardless.
        if (Objects.nonNull(constraints.getObservationType()) && 
                constraints.getObservationTypeFilterSetting() == ProcessQueryConstraints.FilterSetting.FILTER) {
            filters += " and pi." + OBSERVATION_TYPE + " = ? ";
            final int _idx = index++;
            stmtConsumerList.add((Consumer<CaseDbPreparedStatement>) stmt -> {
            try {
                    stmt.setString(_idx, constraints.getObservationType().toString());
                } catch (TskCoreException e) {
                    // This can't happen here--the statement has not been closed yet
                }
            }); 
        }
        boolean includeObservationFilter = Objects.nonNull(constraints.getObservationType()) &&
                constraints.getObservationTypeFilterSetting() == ProcessQueryConstraints.FilterSetting.INCLUDE;

        // Flattens the nested Optionals of cached collection info and its date. When the
        // collection is unknown or has no date, the current time is used instead.
        Instant collectionDate = CachedCollectionInfo.get().getCollectionInfo(collectionId)
                .map(ci -> ci.getCollectionDate())
                .orElse(Optional.empty())
                .orElse(ZonedDateTime.now())
                .toInstant();
        
        // A positive days filter replaces the explicit lower and upper bounds, which are then
        // ignored. Example: 3 days sets the threshold to the collection instant minus 259,200,000
        // ms, and only later start times pass.
        if (constraints.getDaysFilter() > 0) {
            Instant dateTreshold = collectionDate.minus(constraints.getDaysFilter(), ChronoUnit.DAYS);
            LOGGER.debug("Start Time filter value: > {}", dateTreshold.toEpochMilli());            
            // Two placeholders, the threshold first and then the observation type, in the order
            // they appear in the fragment.
            if (includeObservationFilter) {
                filters += " and ( pi." + START_TIME + " > ? or pi." + OBSERVATION_TYPE + " = ? )";
                final int _idx1 = index++;
                final int _idx2 = index++;
                stmtConsumerList.add((Consumer<CaseDbPreparedStatement>) stmt -> {
                    try {
                        stmt.setLong(_idx1, dateTreshold.toEpochMilli());
                    } catch (TskCoreException e) {
                        // This can't happen here--the statement has not been closed yet
                    }
                }); 
                stmtConsumerList.add((Consumer<CaseDbPreparedStatement>) stmt -> {
                    try {
                        stmt.setString(_idx2, constraints.getObservationType().toString());
                    } catch (TskCoreException e) {
                        // This can't happen here--the statement has not been closed yet
                    }
                });
            } else {
                filters += " and pi." + START_TIME + " > ? ";
                final int _idx1 = index++;
                stmtConsumerList.add((Consumer<CaseDbPreparedStatement>) stmt -> {
                    try {
                        stmt.setLong(_idx1, dateTreshold.toEpochMilli());
                    } catch (TskCoreException e) {
                        // This can't happen here--the statement has not been closed yet
                    }
                });                 
                
            }
        } else {
            // Without a days filter, positive lower and upper bounds apply as strict comparisons
            // in milliseconds; zero or negative values add nothing.
            if (constraints.getTimeLowerBound() > 0) {
                filters += " and pi." + START_TIME + " > ? ";
                final int _idx = index++;
                stmtConsumerList.add((Consumer<CaseDbPreparedStatement>) stmt -> {
                try {
                        stmt.setLong(_idx, constraints.getTimeLowerBound());
                    } catch (TskCoreException e) {
                        // This can't happen here--the statement has not been closed yet
                    }
                });                 
                LOGGER.debug("Start Time filter value:> {}", constraints.getTimeLowerBound());
            }
            if (constraints.getTimeUpperBound() > 0) {
                filters += " and pi." + START_TIME + " < ? ";
                final int _idx = index++;
                stmtConsumerList.add((Consumer<CaseDbPreparedStatement>) stmt -> {
                try {
                        stmt.setLong(_idx, constraints.getTimeUpperBound());
                    } catch (TskCoreException e) {
                        // This can't happen here--the statement has not been closed yet
                    }
                });
                
                LOGGER.debug("Start Time filter value: < {}", constraints.getTimeUpperBound());
            }
        }

        
        // Hides instances scored as having no or likely no significance. Unscored rows, with NULL
        // significance, are kept.
        if (constraints.isHideItemsGoodScore()) {
            filters += " and (sc.significance IS NULL OR sc.significance NOT IN (%d,%d)) "
                    .formatted(Score.Significance.LIKELY_NONE.getId(), Score.Significance.NONE.getId());
        }
 
        // Applies only when at least one significance is requested and UNKNOWN is not among them,
        // so including UNKNOWN turns the filter off. One "?" is generated per entry. Example: two
        // names give "in (?, ?)".
        if (!constraints.getSignificance().isEmpty() && 
                !constraints.getSignificance().contains(Score.Significance.UNKNOWN.getName())) {
            if (includeObservationFilter) {
                filters += " and ( sc.significance in (" + String.join(", ", Collections.nCopies(constraints.getSignificance().size(), "?")) +") or " + 
                        "pi." + OBSERVATION_TYPE + " = ? )";
                for (var significanceStr: constraints.getSignificance()) {
                    // Names are turned into Score.Significance values with fromString, and the id
                    // is bound for each.
                    Score.Significance s = Score.Significance.fromString(significanceStr);
                    final int _idx = index++;
                    stmtConsumerList.add((Consumer<CaseDbPreparedStatement>) stmt -> {
                        try {
                            stmt.setLong(_idx, s.getId());
                        } catch (TskCoreException e) {
                            // This can't happen here--the statement has not been closed yet
                        }
                    });                     
                }
                // The observation-type placeholder comes after all significance placeholders,
                // matching its position at the end of the fragment.
                final int _idx1 = index++;
                stmtConsumerList.add((Consumer<CaseDbPreparedStatement>) stmt -> {
                    try {
                        stmt.setString(_idx1, constraints.getObservationType().toString());
                    } catch (TskCoreException e) {
                        // This can't happen here--the statement has not been closed yet
                    }
                });             
            } else {                
                filters += " and sc.significance in (" + String.join(", ", Collections.nCopies(constraints.getSignificance().size(), "?")) +") ";
                for (var significanceStr: constraints.getSignificance()) {
                    Score.Significance s = Score.Significance.fromString(significanceStr);
                    final int _idx = index++;
                    stmtConsumerList.add((Consumer<CaseDbPreparedStatement>) stmt -> {
                        try {
                            stmt.setLong(_idx, s.getId());
                        } catch (TskCoreException e) {
                            // This can't happen here--the statement has not been closed yet
                        }
                    });                     
                }
            }            
        }
        return filters;
    }    
    
    /**
     * Lazy-initialization holder for the single instance returned by getInstance.
     */
    static class Holder {
        static final CTProcessInstanceExtTable instance = new CTProcessInstanceExtTable();
    }
    
    /**
     * A String is parsed with Long.valueOf, so "123" gives 123 and a non-numeric string throws
     * NumberFormatException. A Number is truncated by longValue, so 3.9 gives 3. Null and any
     * other type give null.
     */
    private Long convertPropertyToLong(Object o) {
        if (o instanceof String) {
            return Long.valueOf((String)o);
        } else if (o instanceof Number) {
            return ((Number)o).longValue();
        }
        return null;
    }

   
}
