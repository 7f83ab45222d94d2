/*
 * Stores and reads the source records attached to data artifacts in a case database table. Each
 * row ties one artifact object id and its data source to a source type, plus optional path,
 * registry key and value, event log, WMI namespace, last-write time and source object id fields.
 * The static methods create the table or bring an existing one up to the current columns and
 * index, and must run before any insert or select. persist writes one row inside the caller's
 * transaction and returns the written values as a map. The two getSources methods turn rows back
 * into maps through resultSetProcessor, for one artifact or a batch, and getInstance hands out a
 * single shared instance.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.core.TSKDataMapper;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.sleuthkit.datamodel.CaseDbAccessManager;
import org.sleuthkit.datamodel.DataArtifact;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a custom table created to persist source info objects
 * that are generated during data extraction from TSK database item.
 *
 * The purpose of this class to provide a way to persist all the source info a datasource item.
 */
public class CTSourceInfoExtTable implements TSKExtTableData {

    static final String TABLE_NAME = "ct_source_info";

    private static final String ARTIFACT_OBJ_ID = "artifact_obj_id";
    private static final String DATA_SOURCE_ID = "data_source_obj_id";
    static final String SOURCE_TYPE = "source_type";
    static final String SOURCE_SUB_TYPE = "source_sub_type";
    static final String SOURCE_PATH  = "source_path";
    static final String SOURCE_KEY_NAME = "source_key_name";
    static final String SOURCE_VALUE_NAME = "source_value_name";
    static final String SOURCE_EVENT_LOG_NAME = "source_event_log_name";
    static final String SOURCE_EVENT_LOG_RECORD_ID  = "source_event_record_id";
    static final String SOURCE_EVENT_LOG_EVENT_ID = "source_event_event_id";
    static final String SOURCE_WMI_NAMESPACE = "source_wmi_namespace";
    static final String SOURCE_LAST_WRITE_TIMESTAMP = "source_last_write_timestamp";
    static final String SOURCE_OBJECT_ID = "source_obj_id";

    /**
     * Holds the select list and FROM clause without a leading SELECT keyword, in the form handed
     * to prepareSelect, and callers append their own WHERE clause. The data source column is not
     * read back. resultSetProcessor reads columns by name, so their order here does not matter.
     */
    private static final String SELECT_ALL =
            ARTIFACT_OBJ_ID + ", "
                    + SOURCE_TYPE + ", "
                    + SOURCE_SUB_TYPE + ", "
                    + SOURCE_PATH + ", "
                    + SOURCE_KEY_NAME + ", "
                    + SOURCE_VALUE_NAME + ", "
                    + SOURCE_EVENT_LOG_NAME + ", "
                    + SOURCE_EVENT_LOG_RECORD_ID + ", "
                    + SOURCE_EVENT_LOG_EVENT_ID + ", "
                    + SOURCE_WMI_NAMESPACE + ", "
                    + SOURCE_LAST_WRITE_TIMESTAMP + ", "
                    + SOURCE_OBJECT_ID + " "
                    + "FROM " + TABLE_NAME;

    /**
     * Builds the table from column definitions whose big-integer type comes from SQLHelper for the
     * case's database type. It then indexes artifact_obj_id, the column both getSources methods
     * filter on. When the table already exists nothing is done, so repeated calls leave it
     * untouched. Only the artifact id, data source id and source_type columns are NOT NULL; every
     * other column may hold NULL.
     */
    public static void createTableIfDoesntExist (final SleuthkitCase tskCase) throws TskCoreException {
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        if (! tskCase.getCaseDbAccessManager().tableExists(TABLE_NAME)) {
            SQLHelper setHelper = SQLHelper.get(tskCase.getDatabaseType());
            // Both foreign keys cascade on delete. Removing the data_source_info row, or the
            // blackboard artifact whose artifact_obj_id is stored in source_obj_id, removes the
            // matching rows here. artifact_obj_id itself has no foreign key.
            final String createTableSql = "(" +
                    ARTIFACT_OBJ_ID + " " + setHelper.getBigIntType() + " NOT NULL, " +
                    DATA_SOURCE_ID + " " + setHelper.getBigIntType() + " NOT NULL, " +
                    SOURCE_TYPE + " TEXT NOT NULL, " +
                    SOURCE_SUB_TYPE + " TEXT , " +
                    SOURCE_PATH + " TEXT , " +
                    SOURCE_KEY_NAME + " TEXT , " +
                    SOURCE_VALUE_NAME + " TEXT , " +
                    SOURCE_EVENT_LOG_NAME + " TEXT , " +
                    SOURCE_EVENT_LOG_RECORD_ID + " TEXT , " +
                    SOURCE_EVENT_LOG_EVENT_ID + " TEXT , " +
                    SOURCE_WMI_NAMESPACE + " TEXT , " +
                    SOURCE_LAST_WRITE_TIMESTAMP + " " + setHelper.getBigIntType() + " , "+
                    SOURCE_OBJECT_ID + " " + setHelper.getBigIntType()+ " ,  " +
                    "CONSTRAINT " + DATA_SOURCE_ID + "_fkey FOREIGN KEY (" +  DATA_SOURCE_ID + ") REFERENCES data_source_info(obj_id) ON UPDATE NO ACTION ON DELETE CASCADE , " +
                    " CONSTRAINT " + SOURCE_OBJECT_ID + "_fkey FOREIGN KEY (" +  SOURCE_OBJECT_ID + ") REFERENCES blackboard_artifacts(artifact_obj_id) ON UPDATE NO ACTION ON DELETE CASCADE "+
                    ");";
            caseDbAccessManager.createTable(TABLE_NAME, createTableSql);
            caseDbAccessManager.createIndex(TABLE_NAME + "_artifact_obj_id" + "_index", TABLE_NAME, "(" + ARTIFACT_OBJ_ID + ")");
        }
    }

    /**
     * Adds the source_obj_id column to a table that lacks it, and the columnExists check makes a
     * second run do nothing. A column added this way carries no foreign key, unlike the one
     * declared by createTableIfDoesntExist.
     */
    public static void updateForSchema430 (final SleuthkitCase tskCase) throws TskCoreException {
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        if (! caseDbAccessManager.columnExists(TABLE_NAME, SOURCE_OBJECT_ID)) {
            SQLHelper helper = SQLHelper.get(tskCase.getDatabaseType());
            final String updateTable = " ADD COLUMN " + SOURCE_OBJECT_ID + " " + helper.getBigIntType();
            caseDbAccessManager.alterTable(TABLE_NAME, updateTable);
        }
    }

    /**
     * Adds to an existing table the artifact_obj_id index, under the same name that
     * createTableIfDoesntExist gives it on a new table.
     */
    public static void updateFromSchema440toSchema450 (final SleuthkitCase tskCase) throws TskCoreException {
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        caseDbAccessManager.createIndex(TABLE_NAME + "_artifact_obj_id" + "_index", TABLE_NAME, "(" + ARTIFACT_OBJ_ID + ")");
    }

    /**
     * Unpacks the artifact's object id and data source object id and hands off to the id-based
     * overload, which does all the work.
     */
    @Override
    public Map<String, Object> persist(DataArtifact tskArtifact, Map<String, Object> inputMap, TSKDataMapper tskDataMapper, SleuthkitCase tskCase, SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {
        return persist(tskArtifact.getId(), tskArtifact.getDataSourceObjectID(), inputMap, tskDataMapper, tskCase, caseDbTransaction);
    }

    /**
     * Inserts one row through caseDbTransaction, so commit or rollback stays with the caller. It
     * returns a new map built from the values just bound rather than read back. Both ids must be
     * non-null, because setLong takes a primitive long and unboxing null throws
     * NullPointerException. String fields must hold String values, or the casts throw
     * ClassCastException.
     */
    public Map<String, Object> persist (Long artifactObjId, Long dataSourceId,
                                        Map<String, Object> inputMap,
                                        TSKDataMapper tskDataMapper,
                                        SleuthkitCase tskCase,
                                        SleuthkitCase.CaseDbTransaction caseDbTransaction ) throws TskCoreException {


        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();

        // A missing source type key falls back to the empty string. When fromString yields no
        // match, the else branch throws IllegalStateException with the raw value, which is null if
        // the key was absent.
        Optional<SourceInfo.SourceType> ost = SourceInfo.SourceType.fromString((String)inputMap.getOrDefault(FieldName.SOURCE_TYPE.toString(),""));
        if (ost.isPresent()){
            SourceInfo.SourceType sourceType = ost.get();

            String subType = (String)inputMap.get(FieldName.SUB_TYPE.toString());
            String path = (String)inputMap.get(FieldName.PATH.toString());
            String keyName = (String)inputMap.get(FieldName.KEY_NAME.toString());
            String valueName = (String)inputMap.get(FieldName.VALUE_NAME.toString());
            String eventLogName = (String)inputMap.get(FieldName.EVENT_LOG_NAME.toString());
            String eventLogRecordId = (String)inputMap.get(FieldName.EVENT_LOG_RECORD_ID.toString());
            String eventLogEventId = (String)inputMap.get(FieldName.EVENT_LOG_EVENT_ID.toString());
            String wmiNameSpace = (String)inputMap.get(FieldName.WMI_NAMESPACE.toString());
            // These fields accept any Number and keep its long value, so an Integer 5 becomes 5L
            // and a Double 1.5 becomes 1L. A missing or null entry stays null and reaches
            // setLongOrNull as null.
            Long lastWriteTimestamp = Objects.nonNull(inputMap.get(FieldName.LAST_WRITE_TIME.toString())) ? ((Number) inputMap.get(FieldName.LAST_WRITE_TIME.toString())).longValue(): null;
            Long sourceObjId = Objects.nonNull(inputMap.get(FieldName.SOURCE_OBJ_ID.toString())) ? ((Number) inputMap.get(FieldName.SOURCE_OBJ_ID.toString())).longValue(): null;

            // Lists the columns and thirteen placeholders. The parameter indexes bound below must
            // follow this exact column order.
            String insertSQL = "(" + ARTIFACT_OBJ_ID + ", " +
                    DATA_SOURCE_ID + ", " +
                    SOURCE_TYPE + ", " +
                    SOURCE_SUB_TYPE + ", " +
                    SOURCE_PATH + ", " +
                    SOURCE_KEY_NAME + ", " +
                    SOURCE_VALUE_NAME + ", " +
                    SOURCE_EVENT_LOG_NAME + ", " +
                    SOURCE_EVENT_LOG_RECORD_ID + ", " +
                    SOURCE_EVENT_LOG_EVENT_ID + ", " +
                    SOURCE_WMI_NAMESPACE + ", " +
                    SOURCE_LAST_WRITE_TIMESTAMP + ", " +
                    SOURCE_OBJECT_ID +  " ) " +
                    "VALUES " +
                    " ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // The statement closes when the try block ends. A SQLException is logged with the
            // input map and rethrown as TskCoreException, so the caller sees the failure before
            // any map is built.
            try(CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareInsert(TABLE_NAME, insertSQL, caseDbTransaction)) {
                statement.setLong(1, artifactObjId);
                statement.setLong(2, dataSourceId);
                // Stored in the enum's toString form, the same string the returned map receives.
                statement.setString(3, sourceType.toString());
                setStringOrNull(statement, 4, subType);
                setStringOrNull(statement, 5, path);
                setStringOrNull(statement, 6, keyName);
                setStringOrNull(statement, 7, valueName);
                setStringOrNull(statement, 8, eventLogName);
                setStringOrNull(statement, 9, eventLogRecordId);
                setStringOrNull(statement, 10, eventLogEventId);
                setStringOrNull(statement, 11, wmiNameSpace);
                setLongOrNull(statement, 12, lastWriteTimestamp);
                setLongOrNull(statement, 13, sourceObjId);

                caseDbAccessManager.insert(statement);
            } catch (SQLException ex) {
                LOGGER.error("Error inserting Process instance item. {}", inputMap, ex);
                throw new TskCoreException("Error inserting Process instance item. ", ex);
            }

            Map<String, Object> objectMap = new HashMap<>();

            updateItemSourceInfo(objectMap, sourceType.toString(), subType, path, keyName, valueName, eventLogName, eventLogRecordId, eventLogEventId, wmiNameSpace, lastWriteTimestamp, sourceObjId);
            return objectMap;
        }
        else{
            throw new IllegalStateException("Source info -> Source type is invalid. Value found: " + inputMap.get(FieldName.SOURCE_TYPE.toString()));
        }

    }

    @Override
    public Map<String, Object> query(CaseDbAccessManager caseDbAccessManager, DataArtifact tskArtifact) throws TskCoreException {

        Map<String, Object> objectMap = new HashMap<>();

        return Collections.unmodifiableMap(objectMap);
    }

    /**
     * Returns one map per row stored for the artifact, built by resultSetProcessor, or an empty
     * list when there are none. The query has no ORDER BY, so row order is whatever the database
     * returns. A SQLException while preparing or binding is rethrown as TskCoreException.
     */
    public List<Map<String, Object>> getSources(CaseDbAccessManager caseDbAccessManager, Long artifactObjId) throws TskCoreException {

        List<Map<String, Object>> sources = new ArrayList<>();
        String selectSQL = SELECT_ALL + " WHERE " +
                ARTIFACT_OBJ_ID + " = ? " ;
        try(CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(selectSQL)) {
            statement.setLong(1, artifactObjId);

            caseDbAccessManager.select(statement, resultSet -> {
                try {
                    while (resultSet.next()) {
                        Map<String, Object> sourceInfoMap = new HashMap<>();
                        resultSetProcessor(resultSet, sourceInfoMap);

                        sources.add(sourceInfoMap);
                    }
                } catch (SQLException ex) {
                    LOGGER.error("Error processing resultset. {}", artifactObjId, ex);
                }
            });
        } catch (SQLException ex) {
            LOGGER.error("Error querying sources. {}", artifactObjId, ex);
            throw new TskCoreException("Error querying sources. ", ex);
        }

        return sources;
    }

    /**
     * Batch form of getSources: fetches rows for all given artifact ids in one query and groups
     * them by artifact_obj_id. Ids with no rows get no key in the result, so callers must treat a
     * missing key as having no sources.
     */
    public Map<Long, List<Map<String, Object>>> getSources (CaseDbAccessManager caseDbAccessManager, Collection<Long> artifactObjIds) throws TskCoreException {

        Map<Long, List<Map<String, Object>>> sources = new HashMap<>();

        // An empty collection returns at once, since it would otherwise produce an empty IN ()
        // list, which is not valid SQL.
        if (artifactObjIds.isEmpty()){
            return sources;
        }

        // Builds one placeholder per id, so three ids give IN (?, ?, ?). A duplicated id just
        // repeats a placeholder and does not duplicate rows.
        String selectSQL = SELECT_ALL + " WHERE " +
                ARTIFACT_OBJ_ID + " IN (" + String.join(", ", Collections.nCopies(artifactObjIds.size(), "?")) + ") " ;
        try(CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(selectSQL)) {

            // Placeholder indexes start at 1 and follow the collection's iteration order.
            int oId = 1;
            for (Long objId : artifactObjIds) {
                statement.setLong(oId, objId);
                oId++;
            }

            caseDbAccessManager.select(statement, resultSet -> {
                try {
                    while (resultSet.next()) {
                        Map<String, Object> sourceInfoMap = new HashMap<>();
                        resultSetProcessor(resultSet, sourceInfoMap);

                        // Reads the id from the row to pick its group, creating that group's list
                        // the first time the id appears.
                        Long artifactObjId = resultSet.getLong(ARTIFACT_OBJ_ID);
                        if (! sources.containsKey(artifactObjId)){
                            sources.put(artifactObjId, new ArrayList<>());
                        }
                        sources.get(artifactObjId).add(sourceInfoMap);
                    }
                } catch (SQLException ex) {
                    LOGGER.error("Error processing resultset. {}", artifactObjIds, ex);
                }
            });
        } catch (SQLException ex) {
            LOGGER.error("Error querying sources. {}", artifactObjIds, ex);
            throw new TskCoreException("Error querying sources. ", ex);
        }

        return sources;

    }

    /**
     * Copies one row's columns into the map through updateItemSourceInfo, the same helper persist
     * uses, so maps read back and maps returned by persist share their keys.
     */
    private void resultSetProcessor(ResultSet resultSet, Map<String, Object> sourceInfoMap) throws SQLException {
        String sourceType = resultSet.getString(SOURCE_TYPE);
        String subType = resultSet.getString(SOURCE_SUB_TYPE);
        String srcpath = resultSet.getString(SOURCE_PATH);
        String keyName = resultSet.getString(SOURCE_KEY_NAME);
        String valueName = resultSet.getString(SOURCE_VALUE_NAME);
        String eventLogName = resultSet.getString(SOURCE_EVENT_LOG_NAME);
        String eventLogRecordId = resultSet.getString(SOURCE_EVENT_LOG_RECORD_ID);
        String eventLogEventId = resultSet.getString(SOURCE_EVENT_LOG_EVENT_ID);
        String wmiNameSpace = resultSet.getString(SOURCE_WMI_NAMESPACE);

        // getLong returns 0 for SQL NULL. Checking wasNull right after each read turns a NULL
        // timestamp or source id into null instead of 0.
        Long lastWriteTimestamp = resultSet.getLong(SOURCE_LAST_WRITE_TIMESTAMP);
        if (resultSet.wasNull()){
            lastWriteTimestamp = null;
        }
        Long sourceObjId = resultSet.getLong(SOURCE_OBJECT_ID);
        if (resultSet.wasNull()){
            sourceObjId = null;
        }
        updateItemSourceInfo(sourceInfoMap, sourceType, subType, srcpath, keyName, valueName, eventLogName, eventLogRecordId, eventLogEventId, wmiNameSpace , lastWriteTimestamp, sourceObjId);

    }

    /**
     * Returns the one instance held by Holder, which is created when Holder is first initialized
     * on the first call here.
     */
    public static CTSourceInfoExtTable getInstance() {
        return CTSourceInfoExtTable.Holder.instance;
    }

    static final Logger LOGGER = LoggerFactory.getLogger(CTSourceInfoExtTable.class);

    static class Holder {
        static final CTSourceInfoExtTable instance = new CTSourceInfoExtTable();
    }

}
