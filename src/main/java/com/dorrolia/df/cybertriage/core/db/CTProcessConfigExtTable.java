/*
 * Stores process configuration records in a case-database extension table, one row per artifact
 * object id, and reads them back as property maps. createTableIfDoesntExist and the upgrade
 * methods prepare the schema. persist inserts each row, leaving the file id, time and instance id
 * columns empty. updateProcessInstanceAggregateData later fills the times and instance ids, and
 * getProcessConfigWithNoFileId with updateProcessConfigFileObjIdReferences fills the file ids page
 * by page. Reads join the process-instance table and the aggregate score table, and
 * resultSetProcessor turns each row into map entries through the updateItem helpers. One shared
 * instance is handed out through Holder.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.core.IncidentDatabaseProvider;
import com.dorrolia.df.cybertriage.core.TSKDataMapper;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessConfig;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.pipeline.modules.ProcessInstanceAggregateData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.codec.digest.DigestUtils;
import org.sleuthkit.datamodel.CaseDbAccessManager;
import org.sleuthkit.datamodel.CaseDbAccessManager.CaseDbPreparedStatement;
import org.sleuthkit.datamodel.DataArtifact;
import org.sleuthkit.datamodel.OsAccount;
import org.sleuthkit.datamodel.Score;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CyberTriage process configuration reference data.
 * These are the properties collected from collector corresponding to PROCESS_CONFIG
 * artifact. 
 * 
 */
public class CTProcessConfigExtTable implements TSKExtTableData {

    static final String TABLE_NAME = "ct_process_config";
    /**
     * Aggregate score table, left-joined on obj_id to give each process config its significance
     * and priority, if any.
     */
    private static final String TSK_SCORE_TABLE_NAME = "tsk_aggregate_score";
    
    /**
     * Column names used by every statement below; the package-visible ones can also be referenced
     * by other classes in this package.
     */
    private static final String ARTIFACT_OBJ_ID = "artifact_obj_id";
    private static final String DATA_SOURCE_ID = "data_source_obj_id";
    static final String OS_ACCOUNT_OBJ_ID = "os_account_obj_id";
    static final String FILE_OBJ_ID = "file_obj_id";
    static final String NAME = "name";
    static final String PATH = "path";
    /**
     * Holds the path lowercased with the English locale, indexed so rows can be matched to files
     * by path.
     */
    static final String PATH_NORMALIZED = "path_normalized";
    static final String ARGS = "arguments";
    /**
     * Earliest and latest times are written as epoch milliseconds by
     * updateProcessInstanceAggregateData and stay NULL until then.
     */
    private static final String EARLIEST_TIME = "earliest_time";
    /**
     * Instance id columns were added by updateFromSchema410toSchema420, so rows from older cases
     * may hold NULL here.
     */
    private static final String EARLIEST_INSTANCE_ID = "earliest_instanceid";
    static final String LATEST_TIME = "latest_time";
    private static final String LATEST_INSTANCE_ID = "latest_instanceid";
    
    /**
     * Starts at the column list, because prepareSelect is given only the part after SELECT, and
     * ends without a WHERE so callers can append one. The DISTINCT subquery yields at most one row
     * per config, and only for configs with at least one instance not observed as a live snapshot,
     * so has_nonlive_processes is true exactly when such an instance exists. When no score row
     * exists, the score join leaves significance and priority NULL.
     */
    private static final String SELECT_ALL_SQL
            = " pc.name, pc.path, pc.arguments, pc.os_account_obj_id, pc.file_obj_id, pc.data_source_obj_id, "
            + "pc.earliest_time, pc.latest_time, pc.artifact_obj_id, pc.earliest_instanceid, pc.latest_instanceid, "
            + "pi.process_config_obj_id IS NOT NULL AS has_nonlive_processes, "
            + "sc." + FieldName.SIGNIFICANCE.toString() + ", sc." + FieldName.PRIORITY.toString()
            + " FROM " + TABLE_NAME + " AS pc " + " LEFT JOIN "
            + "("
            + "SELECT DISTINCT pi.process_config_obj_id FROM " + " "
            + "ct_process_instances"
            + " AS pi"
            + " WHERE pi." 
            + "observation_type != '" + CTProcessConfig.ObservationType.LIVE_SNAPSHOT 
            + "' "
            + ") AS pi"
            + " ON pi.process_config_obj_id = pc.artifact_obj_id"
            + " LEFT JOIN " + TSK_SCORE_TABLE_NAME + " sc ON pc." + ARTIFACT_OBJ_ID + " = sc.obj_id ";
    
            
           
    /**
     * Creates the table and its three indexes outside any transaction, only if the table is
     * absent.
     */
    public static void createTableIfDoesntExist(SleuthkitCase tskCase) throws TskCoreException {
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();

        // An existing table is returned untouched, so columns added since its creation reach it
        // only through the upgrade methods.
        if (tskCase.getCaseDbAccessManager().tableExists(TABLE_NAME)) {
            return;
        }
        
        // The helper supplies the big-integer type name that matches the case database type.
        SQLHelper helper = SQLHelper.get(tskCase.getDatabaseType());

        // The foreign key cascades deletes, so removing a data source from data_source_info also
        // removes its process config rows.
        caseDbAccessManager.createTable(TABLE_NAME, 
                "("+ARTIFACT_OBJ_ID+" "+helper.getBigIntType()+" NOT NULL, " +
                DATA_SOURCE_ID + " " + helper.getBigIntType() + " NOT NULL, " +
                OS_ACCOUNT_OBJ_ID + " " + helper.getBigIntType()+" , " +
                FILE_OBJ_ID + " "+helper.getBigIntType()+" , " +
                NAME + " TEXT , " +
                PATH + " TEXT , " +
                PATH_NORMALIZED + " TEXT , " +
                ARGS + " TEXT , " +
                EARLIEST_TIME + " "+helper.getBigIntType()+" , " +
                EARLIEST_INSTANCE_ID + " "+helper.getBigIntType()+" ," +
                LATEST_TIME + " "+helper.getBigIntType()+" , " +
                LATEST_INSTANCE_ID + " "+helper.getBigIntType()+" , "
                + "CONSTRAINT data_source_obj_id_fkey FOREIGN KEY ("+ DATA_SOURCE_ID + ") REFERENCES data_source_info(obj_id) ON UPDATE NO ACTION ON DELETE CASCADE"
                +");");
        
        // The artifact_obj_id index serves every single-row lookup and update below; the
        // path_normalized index serves path matching.
        caseDbAccessManager.createIndex(TABLE_NAME + "_" + PATH_NORMALIZED + "_index", TABLE_NAME, "(" + PATH_NORMALIZED + " )");
        caseDbAccessManager.createIndex(TABLE_NAME + "_" + ARTIFACT_OBJ_ID + "_index", TABLE_NAME, "(" + ARTIFACT_OBJ_ID + " )");
        caseDbAccessManager.createIndex(TABLE_NAME + "_" + OS_ACCOUNT_OBJ_ID + "_index", TABLE_NAME, "(" + OS_ACCOUNT_OBJ_ID + " )");
    }
    
    /**
     * Adds the two instance id columns inside the caller's transaction. The columnExists checks
     * make it safe to run twice, and existing rows get NULL, which resultSetProcessor leaves out
     * of its maps.
     */
    public static void updateFromSchema410toSchema420(SleuthkitCase tskCase, SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {
        SQLHelper helper = SQLHelper.get(tskCase.getDatabaseType());
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        if (!caseDbAccessManager.columnExists(TABLE_NAME, EARLIEST_INSTANCE_ID, caseDbTransaction)) {
            caseDbAccessManager.alterTable(TABLE_NAME, " ADD COLUMN " + EARLIEST_INSTANCE_ID + " " + helper.getBigIntType(), caseDbTransaction);
        }
        if (!caseDbAccessManager.columnExists(TABLE_NAME, LATEST_INSTANCE_ID, caseDbTransaction)) {
            caseDbAccessManager.alterTable(TABLE_NAME, " ADD COLUMN " + LATEST_INSTANCE_ID + " " + helper.getBigIntType(), caseDbTransaction);
        }
    }
    
    /**
     * Unpacks the artifact's object id, artifact id and data source id and delegates to the
     * overload below.
     */
    @Override
    public Map<String, Object> persist(DataArtifact tskArtifact,
            Map<String, Object> properties,
            TSKDataMapper tskDataMapper,
            SleuthkitCase tskCase,
            SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {
        return persist(
                tskArtifact.getId(), 
                tskArtifact.getArtifactID(), 
                tskArtifact.getDataSourceObjectID(),
                properties,
                tskDataMapper, 
                tskCase, 
                caseDbTransaction);
    }
    
    /**
     * Inserts one row from the collector properties within the caller's transaction and returns a
     * map built from the same values without reading the row back. artifactObjId and dataSourceId
     * must be non-null, since they are unboxed for setLong.
     */
    public Map<String, Object> persist(Long artifactObjId,
            Long artifactId,
            Long dataSourceId,
            Map<String, Object> properties,
            TSKDataMapper tskDataMapper,
            SleuthkitCase tskCase,
            SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {

        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        
        // May be null when the properties carry no collection id; it is passed on unchanged.
        Long collectionId = (Long) properties.get(FieldName.COLLECTION_ID.toString());
        
        // The value under this key, when present, must be an OsAccount, or the cast throws
        // ClassCastException.
        OsAccount userAccount = (OsAccount) properties.get("osAccountReference");
        final Long osAccId = (userAccount == null) ? null : userAccount.getId();

        // getOrDefault supplies "" only when a key is absent; a key present with a null value
        // yields null, so a present PATH entry must not be null for the lowercasing below.
        String name = (String) properties.getOrDefault(FieldName.NAME.toString(), "");
        String path = (String) properties.getOrDefault(FieldName.PATH.toString(), "");
        // Locale.ENGLISH keeps the result independent of the default locale, e.g.
        // "C:\Windows\SVCHOST.EXE" always becomes "c:\windows\svchost.exe".
        String path_normalized = path.toLowerCase(Locale.ENGLISH);
        String args = (String) properties.getOrDefault(FieldName.ARGUMENTS.toString(), "");
        // Blank arguments such as "   " become null, the same rule updateBlankArgumentsForUpgrade
        // applies to rows stored earlier.
        if (Objects.nonNull(args) && args.trim().length() == 0) {
            args = null;   // Make empty string arguments null
        }
        
        // The time and instance id columns are left out, so they start NULL until
        // updateProcessInstanceAggregateData runs.
        String insertSQL = "(" + ARTIFACT_OBJ_ID + ", "
                + DATA_SOURCE_ID + ", "
                + OS_ACCOUNT_OBJ_ID + ", "
                + FILE_OBJ_ID + ", "
                + NAME + ", "
                + PATH + ", "
                + PATH_NORMALIZED + ", "
                + ARGS + " "
                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

        try (CaseDbPreparedStatement statement = caseDbAccessManager.prepareInsert(TABLE_NAME, insertSQL, caseDbTransaction);) {

            // Parameter positions follow the column order of insertSQL above; changing one
            // requires changing the other.
            statement.setLong(1, artifactObjId);
            statement.setLong(2, dataSourceId);
            setLongOrNull(statement, 3, osAccId);
            setLongOrNull(statement, 4, null);  // file_obj_id is currently null. These fields are updated later. 
            setStringOrNull(statement, 5, name);
            setStringOrNull(statement, 6, path);
            setStringOrNull(statement, 7, path_normalized);
            setStringOrNull(statement, 8, args);
            // A SQLException is logged with the full property map and rethrown as
            // TskCoreException, leaving the transaction to the caller.
            caseDbAccessManager.insert(statement);
        } catch (SQLException ex) {
            LOGGER.error("Error inserting Process config item. {}", properties, ex);
            throw new TskCoreException("Error inserting Process config item. ", ex);
        }
        
        // The collection id is stored here and again by updateItemBase from the same property.
        Map<String, Object> objectMap = new HashMap<>();
        objectMap.put(FieldName.COLLECTION_ID.toString(), collectionId);
        updateItemBase(objectMap,
                (Long) properties.get(FieldName.COLLECTION_ID.toString()),
                artifactObjId,
                artifactId,
                ThreatItem.Extractor.CYBERTRIAGE.toString());
        
        // Only the account id is known here; the other user fields are passed as null.
        updateItemUser(objectMap, 
            (userAccount != null) ? userAccount.getId() : null, 
            null, 
            null, 
            null,
            null);
        
        // Times and instance ids are null at insert time, so updateItemDetails leaves those keys
        // out; args is the value after blank arguments were made null.
        updateItemDetails(objectMap,
                name,
                path,
                args,
                null,
                null, 
                null,
                null);
        
        return objectMap;
    }
    
     /**
     * Get the process configuration data. 
     *
     * @param caseDbAccessManager The case database access manager.
     * @param collectionId    The collection id.
     * @param dataSourceObjId The data source id. Pass -1 to get the result for all data sources.
     *
     * @return List<CTProcessConfig> 
     *
     * @throws TskCoreException
     */
    public List<CTProcessConfig> getProcessConfig(CaseDbAccessManager caseDbAccessManager, Long collectionId, Long dataSourceObjId) throws TskCoreException {
        // Filters are collected as text plus deferred parameter binders so each placeholder index
        // stays paired with its value. dataSourceObjId must be non-null; only a value above zero
        // adds a filter, so -1 or 0 returns rows from all data sources.
        List<CTProcessConfig> queryResult = new ArrayList<>();
        List<Consumer<CaseDbPreparedStatement>> stmtConsumerList = new ArrayList<>();
        int index = 1;
        
        String filters = "";
        
        if( dataSourceObjId > 0) {
            // Consumers can't throw exception and index should be final hence assigning it to final variable. 
            final int _idx = index++;
            // Every filter begins with " and " so filters can be appended in any order; the first
            // "and" is removed when the WHERE clause is built.
            filters += " and pc." + DATA_SOURCE_ID + " = ? ";
            stmtConsumerList.add(stmt -> {
                try {
                    stmt.setLong(_idx, dataSourceObjId);
                } catch (TskCoreException ex) {
                }
            });
        }
        
        // With one filter, " and pc.data_source_obj_id = ? " becomes a WHERE clause starting at
        // pc.data_source_obj_id; with none, the full unfiltered query runs.
        String selectSQL = SELECT_ALL_SQL + (filters.isEmpty() ? "" : " WHERE  " + filters.replaceFirst("and", "")); 
        try (CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(selectSQL)) {
            // The binders must run before select so every placeholder is set.
            for (Consumer<CaseDbPreparedStatement> consumer : stmtConsumerList) {
                consumer.accept(statement);
            }
            // Each row becomes a map tagged PROCESS_CONFIG with -1 as the artifact id. A
            // SQLException while reading rows is only logged, so the list returned holds the rows
            // read before it.
            caseDbAccessManager.select(statement, (resultSet) -> {
                try {
                    while (resultSet.next()) {
                        Map<String, Object> objectMap = new HashMap<>();
                        objectMap.put(FieldName.DATA_TYPE.toString(), DataTypeName.PROCESS_CONFIG.toString());
                        Long artifactObjId = resultSet.getLong(ARTIFACT_OBJ_ID);
                        updateItemBase(objectMap,
                                collectionId,
                                artifactObjId,
                                -1L, // artifact id isn't availabale. 
                                ThreatItem.Extractor.CYBERTRIAGE.toString());
                        resultSetProcessor(resultSet, objectMap, collectionId);

                        CTProcessConfig instance = new CTProcessConfig(objectMap);
                        queryResult.add(instance);
                    }
                } catch (SQLException ex) {
                   LOGGER.error("Error processing resultset. ", ex);
                }
            });
        } catch (SQLException ex) {
            LOGGER.error("Error querying process instances. {}", ex);
            throw new TskCoreException("Error querying process instances. ", ex);
        }
        return queryResult;
    }

    /**
     * Reads one row by artifact object id and uses -1 as the collection id. When no row matches,
     * the map holds only the base fields and the data type.
     */
    @Override
    public Map<String, Object> query(CaseDbAccessManager caseDbAccessManager, DataArtifact tskArtifact) throws TskCoreException {
        Map<String, Object> objectMap = new HashMap<>();
        updateItemBase(objectMap,
                -1L,
                tskArtifact.getId(),
                tskArtifact.getArtifactID(),
                ThreatItem.Extractor.CYBERTRIAGE.toString());
        objectMap.put(FieldName.DATA_TYPE.toString(), DataTypeName.PROCESS_CONFIG.toString());

        // Appends the artifact filter to the shared query, whose text ends without a WHERE clause.
        String selectSQL = SELECT_ALL_SQL + " WHERE pc." + ARTIFACT_OBJ_ID + " =  ? ";
        try (CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(selectSQL);) {
            statement.setLong(1, tskArtifact.getId());

            caseDbAccessManager.select(statement, (resultSet) -> {
                try {
                    // At most one row is consumed; later matches are ignored.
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
     * Copies one joined row into objectMap. getLong returns 0 for SQL NULL, so unset times arrive
     * as 0 and are dropped by updateItemDetails, and a missing account id is passed on as 0.
     */
    private void resultSetProcessor(ResultSet resultSet, Map<String, Object>objectMap, Long collectionId) throws SQLException {
        String name = resultSet.getString(NAME);
        String path = resultSet.getString(PATH);
        String args = resultSet.getString(ARGS);
        Long earliestActivity = resultSet.getLong(EARLIEST_TIME);
        Long latestActivity = resultSet.getLong(LATEST_TIME);
        Long osAccountId = resultSet.getLong(OS_ACCOUNT_OBJ_ID);
        // The flag is stored as the string "yes" or "no", not as a Boolean.
        boolean hasNonLiveProcesses = resultSet.getBoolean("has_nonlive_processes"); 
        objectMap.put(FieldName.HAS_NONLIVE_PROCESSES.toString(), hasNonLiveProcesses? "yes" : "no");
        
        // wasNull refers to the most recent getter, so each check must come right after its own
        // getLong to tell NULL apart from a stored 0.
        Long earliestInstanceId = resultSet.getLong(EARLIEST_INSTANCE_ID);
        if (resultSet.wasNull()) {
            earliestInstanceId = null;
        }
        Long latestInstanceId = resultSet.getLong(LATEST_INSTANCE_ID);
        if (resultSet.wasNull()) {
            latestInstanceId = null;
        }
        
        updateItemUser(objectMap,
                osAccountId,
                null,
                null,
                null,
                null);
        
        updateItemDetails(objectMap,
                name,
                path,
                args,
                earliestActivity,
                latestActivity,
                earliestInstanceId,
                latestInstanceId);

        String significance = null;
        String priority = null;

        // These column labels are the same FieldName strings used in SELECT_ALL_SQL. A missing
        // score row gives NULL for both, so the score entry is added only when the join matched.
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
     * Name, path and arguments are always put, even when null. Times are put only when positive,
     * so 0 from a NULL column leaves the key out, and instance ids only when non-null.
     */
    private void updateItemDetails(Map<String, Object> objectMap, 
            String name, 
            String path, 
            String arguments, 
            Long earliestActivity, 
            Long latestActivity,
            Long earliestInstanceId,
            Long latestInstanceId) {
        
        objectMap.put(FieldName.NAME.toString(), name);
        objectMap.put(FieldName.PATH.toString(), path);
        objectMap.put(FieldName.ARGUMENTS.toString(), arguments);

        if (null != earliestActivity && earliestActivity > 0) {
            objectMap.put(FieldName.EARLIEST_ACTIVITY.toString(), earliestActivity);
        }
        if (null != latestActivity && latestActivity > 0) {
            objectMap.put(FieldName.LATEST_ACTIVITY.toString(), latestActivity);
        }
        
        if (earliestInstanceId != null) {
            objectMap.put(FieldName.EARLIEST_ACTIVITY_ID.toString(), earliestInstanceId);
        }
        
        if (latestInstanceId != null) {
            objectMap.put(FieldName.LATEST_ACTIVITY_ID.toString(), latestInstanceId);
        }
    }
    
    /**
     * Holder is initialized on first use, and the JVM's class initialization makes that lazy
     * creation thread-safe.
     */
    public static CTProcessConfigExtTable getInstance() {
        return Holder.instance;
    }

    static class Holder {
        static final CTProcessConfigExtTable instance = new CTProcessConfigExtTable();
    }

    /**
     * Shared by all methods here, including the lambdas that log row errors.
     */
    static final Logger LOGGER = LoggerFactory.getLogger(CTProcessConfigExtTable.class);
    
    /**
     * Updates earliest_time and latest_time of each process config.
     * 
     * @param collectionId        Collection id
     * @param processConfigAggregateDataMap   Map of process config artifact id
     *                            and its corresponding instances aggregate data
     */
    public void updateProcessInstanceAggregateData(Long collectionId,
            Map<Long, ProcessInstanceAggregateData> processConfigAggregateDataMap) {

        // Opens its own transaction on the collection's case database, delegates, and commits. On
        // TskCoreException it logs and rolls back without rethrowing, so callers cannot see a
        // failure. If getting the case database fails, no transaction exists and nothing is rolled
        // back.
        SleuthkitCase.CaseDbTransaction caseDbTransaction = null;
        try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
            caseDbTransaction = caseDb.beginTransaction();
            updateProcessInstanceAggregateData(collectionId, processConfigAggregateDataMap, caseDb, caseDbTransaction);
            caseDbTransaction.commit();
            // Clearing the reference marks the commit as done; if commit itself throws, the
            // reference is still set and the catch block rolls back.
            caseDbTransaction = null;

        } catch (TskCoreException ex) {
            LOGGER.error("Failed to insert items", ex); //NON-NLS
            if (null != caseDbTransaction) {
                try {
                    caseDbTransaction.rollback();
                } catch (TskCoreException ex2) {
                    LOGGER.error("Failed to roll back case DB transaction", ex2); //NON-NLS
                }
            }
        }
    }
    
     /**
     * Updates earliest_time and latest_time of each process config. 
     * @param collectionId  Collection id 
     * @param processConfigAggregateDataMap Map of process config artifact id and it corresponding instances aggregate data
     * @param caseDb SleuthkitCase
     * @param caseDbTransaction     CaseDbTransaction
     * 
     * @throws TskCoreException
     */
    public void updateProcessInstanceAggregateData( Long collectionId,
            Map<Long, ProcessInstanceAggregateData> processConfigAggregateDataMap, SleuthkitCase caseDb, 
            SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {
        
        // Each entry issues its own UPDATE. Entries missing either time are skipped, and when both
        // are present the instance ids must be non-null because setLong unboxes them. A failure
        // stops the loop and propagates, leaving rollback to the caller.
        for (Map.Entry<Long, ProcessInstanceAggregateData> entry : processConfigAggregateDataMap.entrySet()) {
            Long configDataArtifactId = entry.getKey();
            ZonedDateTime earliestTime = entry.getValue().getEarliestActivityDate();
            Long earliestInstanceId = entry.getValue().getEarliestInstanceId();
            ZonedDateTime latestTime = entry.getValue().getLatestActivityDate();
            Long latestInstanceId = entry.getValue().getLatestInstanceId();
            
            // No need to update if either earliest or latest time is null.
            if (earliestTime != null && latestTime != null) {                
                String sql = " SET "
                        + EARLIEST_TIME + " =  ?, "
                        + EARLIEST_INSTANCE_ID + " = ?, "
                        + LATEST_TIME + " = ?, "
                        + LATEST_INSTANCE_ID + " = ? "
                        + " WHERE " + ARTIFACT_OBJ_ID + " = ?";

                try (CaseDbPreparedStatement statement = caseDb.getCaseDbAccessManager().prepareUpdate(TABLE_NAME, sql, caseDbTransaction);) {

                    // Times are stored as epoch milliseconds, the value resultSetProcessor later
                    // hands back as the activity times.
                    statement.setLong(1, earliestTime.toInstant().toEpochMilli());
                    statement.setLong(2, earliestInstanceId);
                    statement.setLong(3, latestTime.toInstant().toEpochMilli());
                    statement.setLong(4, latestInstanceId);
                    statement.setLong(5, configDataArtifactId);

                    caseDb.getCaseDbAccessManager().update(statement);
                } catch (SQLException ex) {
                    // The SQL text is logged with the exception before it is wrapped, so the
                    // failing statement can be identified.
                    LOGGER.error("Error updating {} item. Query: {}", TABLE_NAME, sql, ex);
                    throw new TskCoreException("Error updating process instance. ", ex);
                }
            }
        } 
    }
    
    /**
     * Record mapping object artifact id <-> normalized path <-> file obj id for Process configuration. 
     * 
     */
    public record ProcessConfigFileIdMapper(Long artifactObjId, String pathNormalized, Long fileObjId, String md5Hash) {

         /**
          * Null ids are stored as -1, e.g. a mapper built with a null file id reports fileObjId()
          * as -1.
          */
         public ProcessConfigFileIdMapper(Long artifactObjId, String pathNormalized, Long fileObjId, String md5Hash) {
            this.artifactObjId = (null != artifactObjId) ? artifactObjId.longValue() : -1;
            this.pathNormalized = pathNormalized;
            this.fileObjId = (null != fileObjId) ? fileObjId.longValue() : -1;
            this.md5Hash = md5Hash;
        }

        /**
         * Derives the hash as the uppercase hex MD5 of the normalized path, 32 characters long, so
         * equal paths yield equal hashes.
         */
        public ProcessConfigFileIdMapper(Long artifactObjId, String pathNormalized, Long fileObjId) {
            this(artifactObjId, pathNormalized, fileObjId, DigestUtils.md5Hex(pathNormalized).toUpperCase()); 
        }

        @Override
        public String toString() {
            // Produces "artifactObjId,fileObjId,md5Hash" and leaves out the path, e.g. "42,-1,"
            // followed by the 32-character hash.
            return artifactObjId.toString() + "," + fileObjId.toString() + "," + md5Hash;
        }
    } 
    
   
    /**
     *
     * Retrieve process config path and its corresponding artifact object id.
     *
     * @param datasourceId The data source id. 
     * @param limit       Maximum number of records to retrieve.
     * @param offset      The offset to use for the resultset.
     * @param tskCase     The SleuthkitCase  
     *
     * @return List<ProcessConfigFileIdMapper>
     * @throws TskCoreException
     */
    public List<ProcessConfigFileIdMapper> getProcessConfigWithNoFileId(Long datasourceId , long limit, long offset, SleuthkitCase tskCase) throws TskCoreException {
        
        // Pages through one data source's rows that still lack a file id. Ordering by
        // artifact_obj_id keeps the pages stable, but rows updated between calls leave the
        // filtered set, so later offsets count only the rows that remain.
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        String sql = ARTIFACT_OBJ_ID + ", " + PATH_NORMALIZED + " from " + TABLE_NAME + " where " 
                + DATA_SOURCE_ID + " = ? and " + FILE_OBJ_ID + " is NULL ORDER by "  + ARTIFACT_OBJ_ID
                + " limit ? offset ? ";
       
        List<ProcessConfigFileIdMapper> results = new ArrayList<>();
        try (CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(sql)){
                
            statement.setLong(1, datasourceId);
            statement.setLong(2, limit);
            statement.setLong(3, offset);
            
            caseDbAccessManager.select(statement, (resultSet) -> {
                try {
                    while (resultSet.next()) {
                        long artifactObjId = resultSet.getLong(ARTIFACT_OBJ_ID);
                        String path = resultSet.getString(PATH_NORMALIZED);
                        // The file id is not known yet, so the mapper stores -1 and hashes the
                        // normalized path.
                        results.add(new ProcessConfigFileIdMapper(artifactObjId, path, null));
                    }
                } catch (SQLException ex) {
                   // Row-read errors are only logged, so the list returned may be partial.
                   LOGGER.error("Error processing resultset. ", ex);
                }
            });
        } catch (SQLException ex) {
            LOGGER.error("Error querying process config. {}", ex);
            throw new TskCoreException("Error querying process config. ", ex);
        }
        return results;
    }
    
    /** 
     * Update process config's file object id.
     * 
     * @param mappings List of artifact object id to its file object id
     * @param tskCase TskCase
     * @param transaction SleuthkitCase.CaseDbTransaction
     * 
     * @throws TskCoreException
     * @throws SQLException 
     */
    public void updateProcessConfigFileObjIdReferences(List<ProcessConfigFileIdMapper> mappings,
            SleuthkitCase tskCase, 
            SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException, SQLException {
        
        // Issues one prepared update per mapping within the caller's transaction. SQLException is
        // not wrapped and reaches the caller directly. A mapping whose file id is -1 writes -1
        // into file_obj_id, which removes that row from later getProcessConfigWithNoFileId
        // results.
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        String updateSql = " set " + FILE_OBJ_ID + " = ? where " + ARTIFACT_OBJ_ID + " = ? ";
        for (ProcessConfigFileIdMapper mapping : mappings) {
            try (CaseDbPreparedStatement stmt = caseDbAccessManager.prepareUpdate(TABLE_NAME, updateSql, transaction)) {
                stmt.reset();
                stmt.setLong(1, mapping.fileObjId());
                stmt.setLong(2, mapping.artifactObjId());
                caseDbAccessManager.update(stmt);
            }
        }
    }
    
    /** 
     * Update empty or blank arguments to NULL. 
     * This is for CaseDB schema migration only. 
     * 
     * 
     * @param tskCase TskCase
     * @param transaction SleuthkitCase.CaseDbTransaction
     * 
     * @throws TskCoreException
     */
    public static void updateBlankArgumentsForUpgrade(SleuthkitCase tskCase, 
            SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException {
        
        // Applies to existing rows the rule persist uses for new rows. Rows whose arguments are
        // already NULL are untouched, since TRIM of NULL never equals ''.
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        String updateSql = " set " + ARGS + " = NULL " + "WHERE TRIM("+ ARGS + ") = '' ";
        
        try (CaseDbPreparedStatement stmt = caseDbAccessManager.prepareUpdate(TABLE_NAME, updateSql, transaction)) {
            caseDbAccessManager.update(stmt);
        }
        catch (SQLException ex) {
            LOGGER.error("Error updating blank arguments to NULL. {}", ex);
            throw new TskCoreException("Error updating blank arguments to NULL. ", ex);
        }
    }
}
