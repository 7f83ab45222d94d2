/*
 * Reads and writes three tables through the supplied DBProvider: collections, their job status
 * rows and their data source entries. SQL is built from FieldName column names, and values are
 * mostly bound as statement parameters. A collection row is keyed by a collection id, and the job
 * status and data source rows refer back to it through that same id. Later calls change the job
 * states, read the rows back for listing, or pick out waiting work. Waiting work is found by
 * state: STREAM_TO_DISK_COMPLETE for data sources and CREATED for collection ids. In stand-alone
 * mode, a switch of a job to error is also passed to the client batch manager.
 */
package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.api.services.model.HostDTO;
import com.dorrolia.df.cybertriage.core.batching.CollectionClientBatchManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.ClientBatchJobState;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.PhaseState;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.db.DBProvider;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.utils.FileUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.ResultSetMetaData;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.sleuthkit.datamodel.TskCoreException;

public class CollectionDataaccessService {
    /**
     * The table names are public so other code can refer to the same tables. The job status and
     * data source tables link to the collection table through the collection id column.
     */
    public static final String COLLECTION_TABLE_NAME = "ct_collection";
    public static final String COLLECTION_JOB_STATUS_TABLE_NAME = "ct_collection_job_status";
    public static final String COLLECTION_DATA_SOURCE_TABLE_NAME = "ct_collection_datasource";

    /**
     * Every statement in this class goes through this provider's executeInsert, executeUpdate or
     * executeQueryStatement.
     */
    private final DBProvider systemDb;

    public CollectionDataaccessService(DBProvider dbProvider) {
        this.systemDb = dbProvider;
    }

    /**
     * Inserts a collection row stamped with the running application version and returns the id
     * that executeInsert reports. The data source id is not written here; updateDatasrcId sets it.
     * The Long arguments are unboxed by setLong, so a null incident id or timestamp throws
     * NullPointerException before the statement runs.
     */
    Long insertCollection(Long incidentId, String normalizedHostname, Long createDateTime) throws TskCoreException {
        return systemDb.executeInsert("INSERT INTO " + COLLECTION_TABLE_NAME + " ( " +
                        FieldName.INCIDENT_ID.toString() + ", " +
                        FieldName.COLLECTION_HOST_NAME.toString() + ", " +
                        FieldName.COLLECTION_TIMESTAMP.toString() + ", " +
                        FieldName.CYBER_TRIAGE_CREATED_WITH_VERSION.toString() + ") " +
                        "VALUES (? ,?, ?, ?)",
                (ps) -> {
                    ps.setLong(1, incidentId);
                    ps.setString(2, normalizedHostname);
                    ps.setLong(3, createDateTime);
                    ps.setString(4, VersionInfo.getAppVersion().toString());
                });
    }

    /**
     * Links an existing collection row to its data source id. If no row has this collection id,
     * the UPDATE changes nothing.
     */
    void updateDatasrcId(Long collectionId, Long datasrcId) throws TskCoreException {
        systemDb.executeUpdate("UPDATE " + COLLECTION_TABLE_NAME + " SET " +
                        FieldName.DATA_SRC_ID.toString() + " = ? WHERE " +
                        FieldName.COLLECTION_ID.toString() + " = ? ",
                ps -> {
                    ps.setLong(1, datasrcId);
                    ps.setLong(2, collectionId);
                });
    }

    /**
     * Each state is stored as its toString text, and the change time is the current epoch
     * milliseconds. The column names are wrapped in double quotes, which keeps their exact case in
     * databases that fold unquoted identifiers. The column list and the seven placeholders must
     * stay in the same order as the setter indexes below.
     */
    void insertCollectionJob(Long collectionId, SessionState sessionState,
                             PhaseState phase1State, PhaseState phase2State,
                             PhaseState malwareScanState, PhaseState fileUpload, boolean externalScanRequested,
                             boolean fileContentUploadRequested) throws TskCoreException {
        systemDb.executeInsert("INSERT INTO " + COLLECTION_JOB_STATUS_TABLE_NAME + " ( " +
                        "\"" + FieldName.COLLECTION_ID.toString()
                        + "\", \"" + FieldName.COLLECTION_STATE.toString()
                        + "\" , \"" + FieldName.PHASE1_STATE.toString()
                        + "\" , \"" + FieldName.PHASE2_STATE.toString()
                        + "\" , \"" + FieldName.MALWARE_SCAN_HASH_STATE.toString()
                        + "\" , \"" + FieldName.MALWARE_SCAN_FILE_UPLOAD_STATE.toString() +
                        "\", \"" + FieldName.LAST_JOB_STATUS_CHANGE.toString() + "\") " +
                        "VALUES (? ,?, ?, ?, ?, ?, ?)",
                (ps) -> {
                    ps.setLong(1, collectionId);
                    ps.setString(2, sessionState.toString());
                    ps.setString(3, phase1State.toString());
                    ps.setString(4, phase2State.toString());
                    ps.setString(5, malwareScanState.toString());
                    ps.setString(6, fileUpload.toString());
                    ps.setLong(7, Instant.now().toEpochMilli());
                });

    }

    /**
     * Only the collection row is removed. Job status and data source rows carrying the same
     * collection id are not touched by this statement.
     */
    void deleteCollection(Long collectionId) throws TskCoreException {
        systemDb.executeUpdate("DELETE FROM " + COLLECTION_TABLE_NAME + " WHERE " +
                        FieldName.COLLECTION_ID.toString() + " = ? ",
                ps -> ps.setLong(1, collectionId));
    }

    /**
     * Sets the session state and all four phase states to CANCELED in a single UPDATE, together
     * with a fresh change time. No row can therefore show some states cancelled and others not.
     */
    void updateJobStatesToCancelled(Long collectionId) throws TskCoreException {
        systemDb.executeUpdate("UPDATE " + COLLECTION_JOB_STATUS_TABLE_NAME + " SET  \""
                        + FieldName.COLLECTION_STATE.toString()
                        + "\" = ?, \"" + FieldName.PHASE1_STATE.toString()
                        + "\" = ?, \"" + FieldName.PHASE2_STATE.toString() + "\" = ?,  \""
                        + FieldName.MALWARE_SCAN_HASH_STATE.toString()
                        + "\" = ?, \"" + FieldName.MALWARE_SCAN_FILE_UPLOAD_STATE.toString()
                        + "\" = ?, \"" + FieldName.LAST_JOB_STATUS_CHANGE.toString()
                        + "\" = ?  WHERE \"" + FieldName.COLLECTION_ID.toString() + "\" = ? ",
                ps -> {
                    ps.setString(1, SessionState.CANCELED.toString());
                    ps.setString(2, PhaseState.CANCELED.toString());
                    ps.setString(3, PhaseState.CANCELED.toString());
                    ps.setString(4, PhaseState.CANCELED.toString());
                    ps.setString(5, PhaseState.CANCELED.toString());
                    ps.setLong(6, Instant.now().toEpochMilli());
                    ps.setLong(7, collectionId);
                });
    }

    /**
     * Matches the cancel update but writes ERROR everywhere. The batch manager call comes after
     * the database update, so if the UPDATE throws, the batch job state is left as it was.
     */
    void updateJobStatesToError(Long collectionId) throws TskCoreException {
        systemDb.executeUpdate("UPDATE " + COLLECTION_JOB_STATUS_TABLE_NAME + " SET  \""
                        + FieldName.COLLECTION_STATE.toString()
                        + "\" = ?, \"" + FieldName.PHASE1_STATE.toString()
                        + "\" = ?, \"" + FieldName.PHASE2_STATE.toString() + "\" = ?,  \""
                        + FieldName.MALWARE_SCAN_HASH_STATE.toString()
                        + "\" = ?, \"" + FieldName.MALWARE_SCAN_FILE_UPLOAD_STATE.toString()
                        + "\" = ?, \"" + FieldName.LAST_JOB_STATUS_CHANGE.toString()
                        + "\" = ?  WHERE \"" + FieldName.COLLECTION_ID.toString() + "\" = ? ",
                ps -> {
                    ps.setString(1, SessionState.ERROR.toString());
                    ps.setString(2, PhaseState.ERROR.toString());
                    ps.setString(3, PhaseState.ERROR.toString());
                    ps.setString(4, PhaseState.ERROR.toString());
                    ps.setString(5, PhaseState.ERROR.toString());
                    ps.setLong(6, Instant.now().toEpochMilli());
                    ps.setLong(7, collectionId);
                });

        // Only stand-alone mode keeps a client batch job that must mirror the error. In other
        // modes only the table changes.
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.STAND_ALONE) {
            CollectionClientBatchManager.getInstance().updateStateByCollectionId(collectionId,
                    ClientBatchJobState.ERROR);
        }
    }

    /**
     * Sets one column chosen by the caller, and always refreshes the change time with it.
     * columnName is joined into the SQL text rather than bound, so it must be an actual column
     * name of the job status table, such as a FieldName value. Only updateValue and the ids are
     * bound as parameters.
     */
    void updateJobStatus(Long collectionId, String columnName, String updateValue) throws TskCoreException {

        systemDb.executeUpdate("UPDATE " + COLLECTION_JOB_STATUS_TABLE_NAME + " SET  \""
                        + columnName
                        + "\" = ?, \"" + FieldName.LAST_JOB_STATUS_CHANGE.toString()
                        + "\" = ?  WHERE \"" + FieldName.COLLECTION_ID.toString() + "\" = ? ",
                ps -> {
                    ps.setString(1, updateValue);
                    ps.setLong(2, Instant.now().toEpochMilli());
                    ps.setLong(3, collectionId);
                });

        // The batch manager is told only in stand-alone mode, and only when COLLECTION_STATE is
        // set to exactly SessionState.ERROR's text. Setting PHASE1_STATE to ERROR, for example,
        // leaves the batch job untouched.
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.STAND_ALONE
                && columnName.equals(FieldName.COLLECTION_STATE.toString()) &&
                updateValue.equals(SessionState.ERROR.toString())) {
            CollectionClientBatchManager.getInstance().updateStateByCollectionId(collectionId,
                    ClientBatchJobState.ERROR);
        }

    }

    /**
     * Joins the collection row for this incident and data source with its job status row. The
     * first matching row is returned as a map of column name to value. If nothing matches, the map
     * is empty.
     */
    Map<String, Object> getCollectionObjectMap(Long incidentId, Long dataSourceId) throws TskCoreException {

        return systemDb.executeQueryStatement("SELECT * FROM " + COLLECTION_TABLE_NAME +
                        " AS col " +
                        ", " + COLLECTION_JOB_STATUS_TABLE_NAME + " AS job " +
                        "WHERE data_src_id = ? AND incident_id = ? and col.collection_id = job.collection_id ",
                (ps) -> {
                    ps.setLong(1, dataSourceId);
                    ps.setLong(2, incidentId);
                },
                (resultSet) -> {
                    Map<String, Object> tmp = new HashMap<>();
                    if (resultSet.next()) {
                        ResultSetMetaData rsMetaData = resultSet.getMetaData();

                        // JDBC column indexes start at 1, so the loop runs from 1 through count
                        // inclusive.
                        int count = rsMetaData.getColumnCount();
                        for (int i = 1; i <= count; i++) {
                            String columnName = rsMetaData.getColumnName(i);

                            // Only INTEGER/BIGINT columns (stored as Long) and VARCHAR columns
                            // (stored as String) are copied, and other column types are skipped. A
                            // column name found in both tables, such as collection_id, gives a
                            // single key.
                            if (rsMetaData.getColumnType(i) == java.sql.Types.INTEGER || rsMetaData.getColumnType(i) == java.sql.Types.BIGINT) {
                                tmp.put(columnName, resultSet.getLong(columnName));
                            }
                            if (rsMetaData.getColumnType(i) == java.sql.Types.VARCHAR) {
                                tmp.put(columnName, resultSet.getString(columnName));
                            }
                        }
                    }
                    return tmp;
                });
    }

    /**
     * Returns the data source id of each collection row of the incident, with repeats merged by
     * the set. Because getLong returns 0 for SQL NULL, a row whose data source id was never set
     * adds 0 to the set.
     */
    Set<Long> getActiveDatasourceIds(long incidentId) throws TskCoreException {
        String query = "SELECT " + FieldName.DATA_SRC_ID.toString() + " FROM " + COLLECTION_TABLE_NAME
                + " WHERE " + FieldName.INCIDENT_ID.toString() + " = ?";
        Set<Long> ids = systemDb.executeQueryStatement(query,
                ps -> ps.setLong(1, incidentId),
                resultSet -> {
                    Set<Long> _ids = new HashSet<>();
                    while (resultSet.next()) {
                        Long datasrcId = resultSet.getLong(FieldName.DATA_SRC_ID.toString());
                        _ids.add(datasrcId);
                    }
                    return _ids;
                });
        return ids;
    }


    /**
     * Returns the (incident id, data source id) pair for the collection. It returns null, not an
     * empty Optional, when the collection id has no row, so callers must check for null.
     */
    Pair<Long, Long> getIncidentIdDataSrcIdPair(Long collectionId) throws TskCoreException {
        String query =
                "SELECT " + FieldName.INCIDENT_ID.toString() + ", " + FieldName.DATA_SRC_ID.toString()
                        + " FROM " + COLLECTION_TABLE_NAME
                        + " WHERE " + FieldName.COLLECTION_ID.toString() + " = ?";
        return systemDb.executeQueryStatement(query,
                ps -> ps.setLong(1, collectionId),
                resultSet -> {
                    if (resultSet.next()) {
                        Long incId = resultSet.getLong(FieldName.INCIDENT_ID.toString());
                        Long datasrcId = resultSet.getLong(FieldName.DATA_SRC_ID.toString());
                        return Pair.of(incId, datasrcId);
                    }
                    return null;
                });
    }

    /**
     * Counts the job status rows whose collection state is STREAM_TO_DISK_COMPLETE. The value -1
     * comes back only when the query produces no row at all.
     */
    public long getPendingJSONsOnDiskCount() throws TskCoreException {
        String query = "SELECT count(*) as count FROM " + COLLECTION_JOB_STATUS_TABLE_NAME + " WHERE  "
                + FieldName.COLLECTION_STATE.toString() + " = ?";
        return systemDb.executeQueryStatement(query,
                ps -> ps.setString(1, SessionState.STREAM_TO_DISK_COMPLETE.name()),
                resultSet -> {
                    if (resultSet.next()) {
                        Long count = resultSet.getLong("count");
                        return count;
                    }
                    return -1l;
                });
    }

    /**
     * Lists every data source whose job status row is in STREAM_TO_DISK_COMPLETE, sorted by
     * ascending data source id. The state is written into the SQL as a literal taken from the enum
     * name, so the parameter setter below has nothing to bind.
     */
    public List<CollectionDataSource> getPendingCollectionDataSources() throws TskCoreException {
        String query = "SELECT ds.id, ds.collection_id, ds.collection_datasource_path, ds.relative_path"
                + " FROM " + COLLECTION_DATA_SOURCE_TABLE_NAME + " ds "
                + " INNER JOIN  " + COLLECTION_JOB_STATUS_TABLE_NAME + "  js"
                + " on ds.collection_id = js.collection_id "
                + " WHERE js.collection_state = '" + SessionState.STREAM_TO_DISK_COMPLETE.name() + "'"
                + " order by ds.id";
        return systemDb.executeQueryStatement(query,
                ps -> {
                },
                resultSet -> {
                    List<CollectionDataSource> lst = new ArrayList<>();
                    while (resultSet.next()) {
                        // relative_path is stored as an integer. Only 1 means relative; any other
                        // value is treated as an absolute path.
                        lst.add(new CollectionDataSource(
                                resultSet.getLong(FieldName.ID.toString()),
                                resultSet.getLong(FieldName.COLLECTION_ID.toString()),
                                resultSet.getInt(FieldName.RELATIVE_PATH.toString()) == 1,
                                resultSet.getString(FieldName.COLLECTION_DATA_SRC_PATH.toString())));
                    }
                    return lst;
                });
    }

    /**
     * Looks up the data source of one collection. The inner join means a data source whose
     * collection has no job status row is not found. If several data source rows share the
     * collection id, only the first row returned is used, and with no ORDER BY which row that is
     * can vary.
     */
    public Optional<CollectionDataSource> getCollectionDataSource(Long collectionId) throws TskCoreException {
        String query = "SELECT ds.id, ds.collection_id, ds.collection_datasource_path, ds.relative_path"
                + " FROM " + COLLECTION_DATA_SOURCE_TABLE_NAME + " ds "
                + " INNER JOIN  " + COLLECTION_JOB_STATUS_TABLE_NAME + "  js"
                + " on ds.collection_id = js.collection_id "
                + " WHERE ds.collection_id = ? ";
        return systemDb.executeQueryStatement(query,
                ps -> {
                    ps.setLong(1, collectionId);
                },
                resultSet -> {
                    if (resultSet.next()) {
                        return Optional.of(new CollectionDataSource(
                                resultSet.getLong(FieldName.ID.toString()),
                                resultSet.getLong(FieldName.COLLECTION_ID.toString()),
                                resultSet.getInt(FieldName.RELATIVE_PATH.toString()) == 1,
                                resultSet.getString(FieldName.COLLECTION_DATA_SRC_PATH.toString())));
                    }
                    return Optional.empty();
                });
    }

    /**
     * Writes the path and its relative flag (stored as 1 or 0). The returned object is built from
     * the generated id and the same inputs, without reading the row back.
     */
    private CollectionDataSource addCollectionDataSource(Long collectionId, String path, boolean isRelative) throws TskCoreException {
        Long id = systemDb.executeInsert("INSERT INTO " + COLLECTION_DATA_SOURCE_TABLE_NAME + " ( " +
                        "\"" + FieldName.COLLECTION_ID.toString()
                        + "\", \"" + FieldName.COLLECTION_DATA_SRC_PATH.toString()
                        + "\" , \"" + FieldName.RELATIVE_PATH.toString() + "\") " +
                        "VALUES (? ,?, ?)",
                ps -> {
                    ps.setLong(1, collectionId);
                    ps.setString(2, path);
                    ps.setInt(3, isRelative ? 1 : 0);
                });

        return new CollectionDataSource(id, collectionId, isRelative, path);
    }

    /**
     * Builds a relative output path of the form <incident database folder>/<collectionId>/<safe
     * host name>_<collection timestamp>_<current epoch seconds>.json.gz and records it as a data
     * source. It then creates that file's parent directories under the WIP directory. For incident
     * folder "incA", collection 7, collection timestamp 1000 and a call at epoch second 2000, the
     * path is "incA/7/<safe host>_1000_2000.json.gz", using the platform separator.
     */
    public CollectionDataSource addCollectionDatasource(Collection collection) throws IOException, TskCoreException {

        // The incident must already be in CachedIncidents. Otherwise an IllegalStateException is
        // thrown before anything is written.
        Incident incident = CachedIncidents.get().getIncident(collection.getIncidentId())
                .orElseThrow(() -> new IllegalStateException("Incident Id " + collection.getIncidentId() + " not found"));

        String hostName = collection.getHostName();
        Long collectionId = collection.getCollectionId();
        Long timestamp = collection.getTimestamp();

        String parentDir = incident.getDatabaseFolderName() + File.separator + collectionId + File.separator;
        // Adding the current epoch second keeps two calls for the same collection and timestamp
        // apart, unless both happen within the same second.
        String outputFile = parentDir +
                FileUtils.getFilesystemSafeName(hostName) + "_" +
                timestamp + "_" + Instant.now().getEpochSecond() + ".json.gz";

        //add the data source to collection datasource table
        CollectionDataSource colDataSrc = addCollectionDataSource(collectionId, outputFile, true);

        //create parent directories
        Files.createDirectories(colDataSrc.getFQCollectionDSPath().getParent());

        return colDataSrc;
    }


    /**
     * Lists the hosts of active collections in active incidents, with each one's collection state
     * and phase 1 and phase 2 states. A null or blank incident name returns hosts from all active
     * incidents. The phase columns are quoted so their mixed-case names are matched exactly.
     */
    public List<HostDTO> getAllHosts(String incidentName) throws TskCoreException {
        List<HostDTO> results = ImmutableList.of();

        String query = "SELECT c.collection_id, i.name AS incident_name, c.hostname, c.timestamp, " +
                "cjs.collection_state, cjs.\"phase1State\", cjs.\"phase2State\" " +
                "FROM ct_collection c " +
                "JOIN ct_collection_job_status cjs ON cjs.collection_id = c.collection_id " +
                "JOIN ct_incident i ON i.incident_id = c.incident_id " +
                "WHERE c.is_active = 1 AND i.is_active = 1 ";

        // The extra WHERE clause and its binding below are guarded by the same isBlank test, so
        // the number of placeholders always matches the number of parameters bound.
        if (!StringUtils.isBlank(incidentName)) {
            query += "AND i.name = ? ";
        }

        // The empty immutable list set above is replaced by the list that the result handler
        // builds.
        results = systemDb.executeQueryStatement(query,
                (ps) -> {
                    if (!StringUtils.isBlank(incidentName)) {
                        ps.setString(1, incidentName);
                    }
                },
                (rs) -> {
                    List<HostDTO> hosts = new ArrayList<>();

                    while (rs.next()) {
                        Long collectionId = rs.getLong("collection_id");
                        String incName = rs.getString("incident_name");
                        String hostName = rs.getString("hostname");
                        Long timestamp = rs.getLong("timestamp");
                        String collectionState = rs.getString("collection_state");
                        String phase1State = rs.getString("phase1State");
                        String phase2State = rs.getString("phase2State");

                        HostDTO hostDTO = new HostDTO();
                        hostDTO.setCollectionId(collectionId);
                        hostDTO.setIncidentName(incName);
                        hostDTO.setHostName(hostName);
                        hostDTO.setTimestamp(timestamp);
                        hostDTO.setCollectionState(collectionState);
                        hostDTO.setPhase1State(phase1State);
                        hostDTO.setPhase2State(phase2State);

                        hosts.add(hostDTO);
                    }

                    return hosts;
                });

        return results;
    }

    /**
     * Returns the ids of active collections in active incidents whose job state is the literal
     * text 'CREATED'. The query has no placeholders, so the setter binds nothing. A set is
     * returned, so each id appears once.
     */
    public Set<Long> getPendingCollectionIds() throws TskCoreException {
        Set<Long> pendingCollectionIds = ImmutableSet.of();

        String query = "SELECT c.collection_id " +
                "FROM ct_collection c " +
                "JOIN ct_collection_job_status cjs ON cjs.collection_id = c.collection_id " +
                "JOIN ct_incident i ON i.incident_id = c.incident_id " +
                "WHERE c.is_active = 1 AND i.is_active = 1 AND collection_state = 'CREATED' ";

        pendingCollectionIds = systemDb.executeQueryStatement(query,
                (ps) -> {

                },
                (rs) -> {
                    Set<Long> collectionIds = new HashSet<>();

                    while (rs.next()) {
                        Long collectionId = rs.getLong("collection_id");
                        collectionIds.add(collectionId);
                    }

                    return collectionIds;
                });

        return pendingCollectionIds;
    }
}
