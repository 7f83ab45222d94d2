/*
 * Stores and reads user-accessed-data records, where each row ties one artifact object id and its
 * data source to a user id, domain and SID, a path and two access dates. Callers create the table
 * first. persist then inserts a row inside the caller's transaction and returns a map of the item
 * base, user and detail fields. query reads the row back joined with tsk_aggregate_score for
 * significance and priority, and attaches the artifact's source list from CTSourceInfoExtTable.
 * getInstance hands out a single shared instance.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.core.TSKDataMapper;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.sleuthkit.datamodel.CaseDbAccessManager;
import org.sleuthkit.datamodel.DataArtifact;
import org.sleuthkit.datamodel.Score;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a custom table created to persist UserAccessedDataTable objects
 * that are generated during data extraction.
 *
 * The purpose of this class to provide a way to persist data user accessed data to database.
 */
public class CTUserAccessedDataTable implements TSKExtTableData {

    private static final Logger LOGGER = LoggerFactory.getLogger(CTUserAccessedDataTable.class);

    static final String TABLE_NAME = "ct_user_accessed_data";

    private static final String TSK_SCORE_TABLE_NAME = "tsk_aggregate_score";

    private static final String ARTIFACT_OBJ_ID = "artifact_obj_id";

    private static final String DATA_SOURCE_ID = "data_source_obj_id";

    private static final String USER_ID = "user_id";

    private static final String USER_DOMAIN = "user_domain";

    private static final String USER_SID = "user_sid";

    private static final String PATH = "path";

    private static final String ACCESS_DATE = "access_date";

    private static final String MAX_LAST_ACCESS_DATE = "max_last_access_date";

    /**
     * The LEFT JOIN keeps rows that have no tsk_aggregate_score entry, leaving significance and
     * priority NULL. Those two columns are named by the string forms of FieldName.SIGNIFICANCE and
     * FieldName.PRIORITY, which resultSetProcessor also reads them by, so both must match the
     * score table's column names. There is no leading SELECT, since the string is passed to
     * prepareSelect.
     */
    private static final String SELECT_ALL_SQL = "uad." + ARTIFACT_OBJ_ID + ", " +
            "uad." + DATA_SOURCE_ID + ", " +
            "uad." + USER_ID + ", " +
            "uad." + USER_DOMAIN + ", " +
            "uad." + USER_SID + ", " +
            "uad." + PATH + ", " +
            "uad." + ACCESS_DATE + ", " +
            "uad." + MAX_LAST_ACCESS_DATE + ", " +
            "sc." + FieldName.SIGNIFICANCE + ", " +
            "sc." + FieldName.PRIORITY +
            " FROM " + TABLE_NAME + " AS uad " +
            "LEFT JOIN " + TSK_SCORE_TABLE_NAME + " AS sc ON uad." + ARTIFACT_OBJ_ID + " = sc.obj_id ";

    /**
     * Creates the table with SQLHelper's big-integer type for ids and dates, and indexes
     * artifact_obj_id, which query filters on. An existing table is left as is. Only the data
     * source column has a foreign key, and it deletes rows when their data_source_info row is
     * removed.
     */
    public static void createTableIfDoesntExist(final SleuthkitCase tskCase) throws TskCoreException {
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        if (!tskCase.getCaseDbAccessManager().tableExists(TABLE_NAME)) {
            SQLHelper setHelper = SQLHelper.get(tskCase.getDatabaseType());
            final String createTableSql = "("
                    + ARTIFACT_OBJ_ID + " " + setHelper.getBigIntType() + " NOT NULL, "
                    + DATA_SOURCE_ID + " " + setHelper.getBigIntType() + " NOT NULL, "
                    + USER_ID + " TEXT , "
                    + USER_DOMAIN + " TEXT , "
                    + USER_SID + " TEXT , "
                    + PATH + " TEXT , "
                    + ACCESS_DATE + " " + setHelper.getBigIntType() + " , "
                    + MAX_LAST_ACCESS_DATE + " " + setHelper.getBigIntType() + " ,  "
                    + "CONSTRAINT " + DATA_SOURCE_ID + "_fkey FOREIGN KEY (" + DATA_SOURCE_ID + ") REFERENCES data_source_info(obj_id) ON UPDATE NO ACTION ON DELETE CASCADE"
                    + ");";
            caseDbAccessManager.createTable(TABLE_NAME, createTableSql);
            caseDbAccessManager.createIndex(TABLE_NAME + "_artifact_obj_id" + "_index", TABLE_NAME, "(" + ARTIFACT_OBJ_ID + " )");
        }
    }

    /**
     * Inserts one row inside caseDbTransaction and returns a new map filled from the input values
     * and the artifact, not read back from the table.
     */
    @Override
    public Map<String, Object> persist(DataArtifact tskArtifact, Map<String, Object> properties,
            TSKDataMapper tskDataMapper,
            SleuthkitCase tskCase,
            SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();

        // COLLECTION_ID must hold a Long or be absent, because an Integer there throws
        // ClassCastException. It goes into the returned map but is not stored in the table.
        Long collectionId = (Long) properties.get(FieldName.COLLECTION_ID.toString());

        String userId = (String) properties.get(FieldName.USER_ID.toString());
        String userDomain = (String) properties.get(FieldName.USER_DOMAIN.toString());
        String userSID = (String) properties.get(FieldName.USER_SID.toString());

        // A missing path key becomes the empty string, while a key that is present with a null
        // value stays null.
        String path = (String) properties.getOrDefault(FieldName.PATH.toString(), "");
        // Both dates are parsed by TimestampUtil.parseDateTimeValueAsLong with the unit string
        // MILLISECOND and a null last argument. The Long results, null included, are passed to
        // setLongOrNull.
        Long accessDate = TimestampUtil.parseDateTimeValueAsLong(properties.get(FieldName.ACCESS_DATE.toString()), "MILLISECOND", null);
        Long maxLastAccessDate = TimestampUtil.parseDateTimeValueAsLong(properties.get(FieldName.MAX_LAST_ACCESS_DATE.toString()), "MILLISECOND", null);

        String insertSQL = "("
                + ARTIFACT_OBJ_ID + ", "
                + DATA_SOURCE_ID + ", "
                + USER_ID + ", "
                + USER_DOMAIN + ", "
                + USER_SID + ", "
                + PATH + ", "
                + ACCESS_DATE + ", "
                + MAX_LAST_ACCESS_DATE
                + " ) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        // A failed insert is logged with the input properties and rethrown as TskCoreException
        // before any map is built.
        try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareInsert(TABLE_NAME, insertSQL, caseDbTransaction)) {
            statement.setLong(1, tskArtifact.getId());
            statement.setLong(2, tskArtifact.getDataSourceObjectID());
            setStringOrNull(statement, 3, userId);
            setStringOrNull(statement, 4, userDomain);
            setStringOrNull(statement, 5, userSID);
            setStringOrNull(statement, 6, path);
            setLongOrNull(statement, 7, accessDate);
            setLongOrNull(statement, 8, maxLastAccessDate);

            caseDbAccessManager.insert(statement);
        } catch (SQLException ex) {
            LOGGER.error("Error inserting Process config item. {}", properties, ex);
            throw new TskCoreException("Error inserting Process config item. ", ex);
        }

        Map<String, Object> objectMap = new HashMap<>();

        objectMap.put(FieldName.COLLECTION_ID.toString(), collectionId);

        // persist passes the real collection id and the artifact's getArtifactID value, whereas
        // query passes -1 for both because the table stores neither.
        updateItemBase(objectMap, (Long) properties.get(FieldName.COLLECTION_ID.toString()), tskArtifact.getId(), tskArtifact.getArtifactID(), ThreatItem.Extractor.CYBERTRIAGE.toString());

        // The OS account object id comes from the artifact, not from the input map, and is null
        // when the artifact has none.
        updateItemUser(objectMap, (Long)tskArtifact.getOsAccountObjectId().orElse(null), userId, userDomain, userSID, null);

        updateItemDetails(objectMap, path, accessDate, maxLastAccessDate);

        return objectMap;
    }

    /**
     * path is always put, even when null. Each date key is added only when its value is non-null,
     * so a missing date shows up as an absent key rather than a null value.
     */
    private void updateItemDetails(Map<String, Object> objectMap, String path,Long accessDate,Long maxLastAccessDate) {

        objectMap.put(FieldName.PATH.toString(), path);

        if (accessDate != null) {
            objectMap.put(FieldName.ACCESS_DATE.toString(), accessDate);
        }

        if (maxLastAccessDate != null) {
            objectMap.put(FieldName.MAX_LAST_ACCESS_DATE.toString(), maxLastAccessDate);
        }

    }

    /**
     * Builds the item map for one artifact. Row fields come from resultSetProcessor, and the
     * SOURCES list is added afterwards by a separate lookup, so it is present even when no row
     * matched.
     */
    @Override
    public Map<String, Object> query(CaseDbAccessManager caseDbAccessManager, DataArtifact tskArtifact) throws TskCoreException {

        Map<String, Object> objectMap = new HashMap<>();

        String selectSQL = SELECT_ALL_SQL + " WHERE "
                + " uad." + ARTIFACT_OBJ_ID + " = " + " ? ";

        try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(selectSQL)) {
            statement.setLong(1, tskArtifact.getId());

            caseDbAccessManager.select(statement, resultSet -> {
                try {

                    // Only the first matching row is read. With no row, the map holds no row
                    // fields.
                    if (resultSet.next()) {
                        resultSetProcessor(resultSet, objectMap, -1L, (Long)tskArtifact.getOsAccountObjectId().orElse(null) );
                    }
                } catch (SQLException ex) {
                    LOGGER.error("Error processing resultset. {}", tskArtifact, ex);
                } catch (TskCoreException ex){
                    LOGGER.error("Error processing resultset. {}", tskArtifact, ex);
                }
            });
        } catch (SQLException ex) {
            LOGGER.error("Error querying data artifact. {}", tskArtifact, ex);
            throw new TskCoreException("Error querying data artifact. ", ex);
        }

        tskArtifact.getDataSourceObjectID();

        // An artifact with no source rows gets an empty list under SOURCES.
        List<Map<String, Object>> sources = CTSourceInfoExtTable.getInstance().getSources(caseDbAccessManager, tskArtifact.getId());

        objectMap.put(FieldName.SOURCES.toString(), sources);

        return objectMap;
    }

    /**
     * Fills the map from one joined row. The caller supplies the OS account id and collection id
     * because the table stores neither.
     */
    private void resultSetProcessor(ResultSet resultSet, Map<String, Object> objectMap,
            Long collectionId,
            Long osAccountObjectId) throws SQLException {
        objectMap.put(FieldName.DATA_TYPE.toString(), DataTypeName.USER_ACCESSED_DATA.toString());
        Long artifactObjId = resultSet.getLong(ARTIFACT_OBJ_ID);
        updateItemBase(objectMap, collectionId, artifactObjId, -1L, ThreatItem.Extractor.CYBERTRIAGE.toString());

        String userId = resultSet.getString(USER_ID);
        String userDomain = resultSet.getString(USER_DOMAIN);
        String userSID = resultSet.getString(USER_SID);

        String path = resultSet.getString(PATH);
        // getLong returns 0 for NULL, so checking wasNull right after each read keeps a NULL date
        // as null.
        Long accessDate = resultSet.getLong(ACCESS_DATE);
        if (resultSet.wasNull()) {
            accessDate = null;
        }
        Long maxLastAccessDate = resultSet.getLong(MAX_LAST_ACCESS_DATE);
        if (resultSet.wasNull()) {
            maxLastAccessDate = null;
        }

        updateItemUser(objectMap, osAccountObjectId, userId, userDomain, userSID, null);
        updateItemDetails(objectMap, path, accessDate, maxLastAccessDate);

        String significance = null;
        String priority = null;
        // Score ids become names through Score.Significance.fromID and Score.Priority.fromID. A
        // NULL from the LEFT JOIN leaves the name null.
        int significanceId = resultSet.getInt(FieldName.SIGNIFICANCE.toString());
        if (!resultSet.wasNull()) {
            significance = Score.Significance.fromID(significanceId).getName();
        }

        int priorityId = resultSet.getInt(FieldName.PRIORITY.toString());
        if (!resultSet.wasNull()) {
            priority = Score.Priority.fromID(priorityId).getName();
        }

        // A score is added only when both names are present, so a row with no tsk_aggregate_score
        // entry gets no score fields.
        if (Objects.nonNull(significance) && Objects.nonNull(priority)) {
            updateItemScore(objectMap, significance, priority);
        }
    }

    /**
     * Returns the one instance held by Holder, which is created when Holder is first initialized
     * on the first call here.
     */
    public static CTUserAccessedDataTable getInstance() {
        return CTUserAccessedDataTable.Holder.instance;
    }

    static class Holder {

        static final CTUserAccessedDataTable instance = new CTUserAccessedDataTable();
    }
}
