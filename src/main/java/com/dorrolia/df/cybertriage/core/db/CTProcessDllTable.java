/*
 * Keeps the table of DLL paths loaded by process-instance artifacts in the case database, with
 * each row keyed by the artifact object ID and holding both the path and its hash. The table must
 * be created with createTableIfDoesntExist before the other methods run. persistDllInfo writes
 * rows from a parsed property map inside the caller's transaction. getProcessObjIdsForPaths finds
 * the processes in one data source that loaded any of a set of paths, matching on the path hash.
 * addProcessDllsToMaps reads rows back and attaches them to per-object property maps under the DLL
 * info field.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.core.IncidentDatabaseProvider;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.CaseDbAccessManager;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.sleuthkit.datamodel.TskData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CTProcessDllTable {

    static final String TABLE_NAME = "ct_process_dlls";
    
    private static final String PROCESS_INSTANCE_OBJ_ID = "process_instance_obj_id";
    private static final String PATH = "path";
    private static final String PATH_MD5 = "path_md5";
    /**
     * Unlike the other three names, this is not a column: it is the key under which persistDllInfo
     * looks for the list of DLL entries in the incoming property map.
     */
    private static final String DLL_INFO = "dllInfo";

    final static Logger  LOGGER = LoggerFactory.getLogger(CTProcessDllTable.class);

    /**
     * Creates this table in the case database if it does not already exist.
     *
     * @param tskCase SleuthKit skCase to use when we need to interact with the db
     *
     * @throws TskCoreException If database error occurs.
     */
    public static void createTableIfDoesntExist(SleuthkitCase tskCase) throws TskCoreException {

        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        // Returning here means the indexes below are only ever created together with the table, so
        // a table that already exists is left as it is.
        if(tskCase.getCaseDbAccessManager().tableExists(TABLE_NAME)){
            return;
        }

        // The helper gives the big-integer type name for the case database's type, because that
        // name differs between database engines.
        SQLHelper helper = SQLHelper.get(tskCase.getDatabaseType());
        // The foreign key cascades deletes from blackboard_artifacts, so removing a process
        // artifact also removes its DLL rows. There is no unique constraint, so the same path can
        // be stored more than once for one process.
        String dllTableCreate = 
            "(" + PROCESS_INSTANCE_OBJ_ID + " " + helper.getBigIntType() + " NOT NULL, " + 
                PATH + " TEXT NOT NULL, "+ 
                PATH_MD5 + " TEXT NOT NULL, " +
                " CONSTRAINT process_instance_obj_id_fkey FOREIGN KEY ("+ PROCESS_INSTANCE_OBJ_ID +") REFERENCES blackboard_artifacts(artifact_obj_id) ON UPDATE NO ACTION ON DELETE CASCADE " +
            ");";

        caseDbAccessManager.createTable(TABLE_NAME, dllTableCreate);

        // PostgreSQL gets a hash index on the path hash, other databases a default index.
        if (tskCase.getDatabaseType() == TskData.DbType.POSTGRESQL) {
            caseDbAccessManager.createIndex(TABLE_NAME + "_" + PATH_MD5 + "_index", TABLE_NAME, 
                "USING HASH (" + PATH_MD5 + ")");
        } else {
            caseDbAccessManager.createIndex(TABLE_NAME + "_" + PATH_MD5 + "_index", TABLE_NAME, 
                "(" + PATH_MD5 + ")");
        }

        // This index serves the join in getProcessObjIdsForPaths and the IN lookup in
        // addProcessDllsToMaps, both of which filter on the process object ID.
        caseDbAccessManager.createIndex(TABLE_NAME + "_" + PROCESS_INSTANCE_OBJ_ID + "_index", TABLE_NAME, 
                "(" + PROCESS_INSTANCE_OBJ_ID + " )");
    }

    /**
     * Persists the dllInfo entries of the properties into the database
     * 
     * @param artifactObjId
     * @param properties
     * @param tskCase
     * @return the maps of the persisted DLL info entries
     * @throws TskCoreException 
     */
    public List<Map<String, String>> persistDllInfo(long artifactObjId, Long dataSourceObjId, Map<String, Object> properties, SleuthkitCase tskCase, SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {

        // The same list is returned on every exit path. It is empty when the key is missing or
        // malformed, and otherwise holds one map per row actually inserted.
        List<Map<String, String>> dllInfoMaps = new ArrayList<>();
        if (!properties.containsKey(DLL_INFO)) {
            return dllInfoMaps;
        }

        // Only an ArrayList is accepted, so any other List implementation is logged and ignored,
        // and no rows are written.
        if (!(properties.get(DLL_INFO) instanceof ArrayList)) {
            LOGGER.error("Error casting JSON element " + DLL_INFO + " to ArrayList");
            return dllInfoMaps;
        }

        // This is only the column list and placeholders; the table name is passed separately to
        // prepareInsert.
        String insertSQL = "(" + PROCESS_INSTANCE_OBJ_ID + ", " + PATH + ", " + PATH_MD5
                + " ) VALUES ( ?, ?, ?)";

        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();

        // Binding the statement to the caller's transaction makes these rows commit or roll back
        // together with the rest of that transaction.
        try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareInsert(TABLE_NAME, insertSQL, caseDbTransaction)) {

            for (Object entry : (ArrayList<?>) properties.get(DLL_INFO)) {
                // A non-map entry ends the loop at once. Rows inserted before it stay in the
                // transaction and their maps are returned.
                if (!(entry instanceof Map)) {
                    LOGGER.error("Error casting JSON element in " + DLL_INFO + " to Map");
                    return dllInfoMaps;
                }
                Map<?, ?> dllInfoEntry = (Map<?, ?>) entry;
                // The path is read under the PATH field name and cast to String, so a non-string
                // value there throws ClassCastException.
                CTProcessInstance.CTProcessDllInfo dllInfo = new CTProcessInstance.CTProcessDllInfo((String) dllInfoEntry.get(FieldName.PATH.toString()));
                // Blank entries are skipped with a warning and the loop goes on. For example,
                // three entries where the second has a blank path give two inserted rows and two
                // returned maps.
                if (StringUtils.isBlank(dllInfo.getPath()) || StringUtils.isBlank(dllInfo.getPathHash())) {
                    LOGGER.warn("Blank path found in dllInfo map for artifact ID " + artifactObjId);
                    continue;
                }

                // Reset clears the parameters bound on the previous iteration before the next
                // entry's values are bound.
                statement.reset();
                statement.setLong(1, artifactObjId);
                statement.setString(2, dllInfo.getPath());
                statement.setString(3, dllInfo.getPathHash());
                caseDbAccessManager.insert(statement);
                dllInfoMaps.add(dllInfo.toMap());
            }
            return dllInfoMaps;
        } catch (SQLException ex) {
            // The error is logged and then rethrown as TskCoreException, so the caller can roll
            // back the transaction.
            LOGGER.error("Error inserting Process DLL item. Process obj ID: {0}", artifactObjId, ex);
            throw new TskCoreException("Error inserting Process DLL item. ", ex);
        }
    }

    /**
     * Look up process object IDs matching a set of DLL paths
     * 
     * NOTE:  This method does not throw a  TskCoreException so we have a cleaner interface in other methods that use this query
     * 
     * @param collectionId
     * @param dataSourceObjId
     * @param dllPaths
     * @return 
     */
    final public static List<Long> getProcessObjIdsForPaths(Long collectionId, long dataSourceObjId,  Set<String> dllPaths) {
        // No error escapes this method. Any failure is logged and whatever was collected up to
        // that point is returned, which may be a partial or empty list.
        List<Long> results = new ArrayList<>();
        try {
            SleuthkitCase tskCase = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
            CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();

            // Each path is wrapped so that its hash can be matched against the indexed hash column
            // instead of comparing full path text.
            List<CTProcessInstance.CTProcessDllInfo> infoList = dllPaths.stream().map((path) -> new CTProcessInstance.CTProcessDllInfo(path)).collect(Collectors.toList());

            // prepareSelect is given the text that follows SELECT. The join limits matches to
            // process instances from the requested data source.
            String selectSQL = "dlls." + PROCESS_INSTANCE_OBJ_ID + ", inst.data_source_obj_id" + 
                    " FROM " + 
                    " " + CTProcessDllTable.TABLE_NAME + " AS dlls INNER JOIN "
                    + "ct_process_instances AS inst ON dlls.process_instance_obj_id = inst.artifact_obj_id "
                    + "WHERE "
                    + "dlls."+ PATH_MD5 + " = ? AND inst.data_source_obj_id = ?";

            try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(selectSQL)) {

                // One query runs per path and every match is appended, so a process that loaded
                // several of the paths appears several times. For example, with paths a.dll and
                // b.dll both loaded by process 7, the result is [7, 7].
                for (CTProcessInstance.CTProcessDllInfo info : infoList) {
                    statement.reset();
                    statement.setString(1, info.getPathHash());
                    statement.setLong(2, dataSourceObjId);
                    caseDbAccessManager.select(statement, (resultSet) -> {
                        try {
                            while (resultSet.next()) {
                                results.add(resultSet.getLong(PROCESS_INSTANCE_OBJ_ID));
                            }

                        } catch (SQLException ex) {
                            // A failure while reading one path's rows is logged, and the loop
                            // still moves on to the next path.
                            LOGGER.error("Error processing result set. {}", info.getPath(), ex);
                        }
                    });
                }
            } catch (SQLException ex) {
                LOGGER.error("Error loading process IDs", ex);
            }

        } catch (TskCoreException ex) {
            LOGGER.error("Error loading process IDs", ex);
        }

        return results;
    }
    
    void addProcessDllsToMaps(CaseDbAccessManager caseDbAccessManager, Map<Long, Map<String, Object>> objectMaps, SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {
        
        // The keys are longs, so joining their decimal forms yields only digits, minus signs and
        // commas to place inside the IN clause.
        String processIdStr = objectMaps.keySet().stream()
                .map(o -> String.valueOf(o))
                .collect(Collectors.joining(", "));
        // An empty map gives an empty string. Returning here avoids building an invalid "IN ()"
        // query.
        if (processIdStr.isBlank()) {
            return;
        }
        String selectStr = PROCESS_INSTANCE_OBJ_ID + ", " + PATH + " FROM " + TABLE_NAME + " WHERE " + PROCESS_INSTANCE_OBJ_ID + " IN (" + processIdStr + ")";
        CaseDbAccessManager.CaseDbPreparedStatement statement;
        try {
            // The transaction is optional; with null, the select runs outside any transaction.
            if (null != caseDbTransaction) {
                statement = caseDbAccessManager.prepareSelect(selectStr, caseDbTransaction);
            } else {
                statement = caseDbAccessManager.prepareSelect(selectStr);
            }
            caseDbAccessManager.select(statement, (resultSet) -> {
                try {
                    while (resultSet.next()) {
                        long objId = resultSet.getLong(PROCESS_INSTANCE_OBJ_ID);
                        String path = resultSet.getString(PATH);

                        // A row whose ID is not a map key is only logged. The IN clause is built
                        // from the same keys, so this case is not expected.
                        if (objectMaps.containsKey(objId)) {
                            // The list is created on first use. If a value other than an ArrayList
                            // is already stored under that key, the cast below throws
                            // ClassCastException.
                            if (!(objectMaps.get(objId)).containsKey(FieldName.DLL_INFO.toString())) {
                                (objectMaps.get(objId)).put(FieldName.DLL_INFO.toString(), new ArrayList<>());
                            }

                            // Each appended map carries only the path, which is the only column
                            // read back here.
                            Map<String, String> dllInfoMap = new HashMap<>();
                            dllInfoMap.put(FieldName.PATH.toString(), path);
                            ((ArrayList<Map<String, String>>) (objectMaps.get(objId))
                                    .get(FieldName.DLL_INFO.toString())).add(dllInfoMap);
                        } else {
                            LOGGER.warn("Artifact object ID " + objId + " not found in map");
                        }

                    }
                } catch(SQLException ex){
                        // Row-reading errors are logged but not rethrown, so some maps may be left
                        // only partly filled.
                        LOGGER.error("Error looking up DLL info for process", ex);
                    }
            });

            statement.close();

        } catch (SQLException ex) {
            LOGGER.error("Error running SELECT query (Query:  {} )", selectStr, ex);
            // Failures while preparing or running the query are rethrown as TskCoreException,
            // unlike row-reading errors inside the callback.
            throw new TskCoreException("Error querying process instances for parent processes. ", ex);
        }
    }
    
    // Lazily initialized singleton holder
    static class Holder {

        /**
         * The JVM creates this instance when Holder is first used by getInstance, and class
         * initialization makes that creation thread-safe.
         */
        static final CTProcessDllTable instance = new CTProcessDllTable();
    }

    public static CTProcessDllTable getInstance() {
        return Holder.instance;
    }
}
