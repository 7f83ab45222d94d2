/*
 * Keeps a per-data-source list of expected source files in a case-database table, marking each row
 * as found (linked to a tsk_files object) or not found (only a path pattern and description). Rows
 * are added inside a caller's transaction, with one insert for a found file and one for a missing
 * one. Readers page through the rows using a shared filter builder whose numbered parameters are
 * bound by a list of consumers, join tsk_files to fill gaps, and then raise statuses from the
 * cached file items of a collection. When the table yields no rows, both the list and the count
 * fall back to source file ids from SourceFileQueryHelper.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.api.services.model.ResultWrapper;
import com.dorrolia.df.cybertriage.core.items.SourceFileQueryHelper;
import com.dorrolia.df.cybertriage.core.items.cache.CachedFileItems;
import com.dorrolia.df.cybertriage.core.items.model.SourceFileInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.google.common.collect.ImmutableSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.CaseDbAccessManager;
import org.sleuthkit.datamodel.FsContent;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CTSourceFileTable {

    private static final Logger LOGGER = LoggerFactory.getLogger(CTSourceFileTable.class.getName());

    private static final String TABLE_NAME = "ct_source_file_info";
    private static final String WAS_FOUND = "was_found";
    private static final String OBJECT_ID = "obj_id";
    private static final String PATH = "path";
    private static final String DESCRIPTION = "description";
    private static final String FILE_SIZE = "file_size";
    private static final String DATA_SOURCE_ID = "data_source_obj_id";

    /**
     * Allow-list for ORDER BY fields in getSourceFileInfo; an order option is used only if its
     * fieldName equals one of these "sf."-prefixed names exactly, which keeps other text out of
     * the query.
     */
    private static final Set<String> columnNames = ImmutableSet.of(
            "sf." + WAS_FOUND,
            "sf." + OBJECT_ID,
            "sf." + PATH,
            "sf." + DESCRIPTION,
            "sf." + FILE_SIZE,
            "sf." + DATA_SOURCE_ID
    );

    /**
     * Integer codes stored in was_found; readers treat any value other than FOUND's 1 as not
     * found.
     */
    private enum FoundStatus {
        NOT_FOUND(0),
        FOUND(1);

        private final int value;
        private FoundStatus(int value) {
            this.value = value;
        }

        int getValue() {
            return this.value;
        }
    };

    /**
     * Returns at once when the table exists, so the two indexes are created only together with a
     * new table and are never added to an existing one.
     */
    public static void createTableIfDoesntExist(SleuthkitCase tskCase) throws TskCoreException {
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        if(tskCase.getCaseDbAccessManager().tableExists(TABLE_NAME)) {
            return;
        }

        SQLHelper helper = SQLHelper.get(tskCase.getDatabaseType());
        // obj_id is nullable because missing files have no tsk_files object, while
        // data_source_obj_id is required; the trailing ON DELETE CASCADE belongs to the data
        // source constraint, so deleting a data_source_info row removes its source file rows.
        caseDbAccessManager.createTable(TABLE_NAME,
                " (was_found INTEGER NOT NULL, obj_id " + helper.getBigIntType()
                        + ", description TEXT, path TEXT, file_size " + helper.getBigIntType()
                        + ", data_source_obj_id " + helper.getBigIntType() + " NOT NULL, "
                        + " CONSTRAINT obj_id_fkey FOREIGN KEY (obj_id) REFERENCES tsk_files(obj_id), "
                        + " CONSTRAINT data_source_obj_id_fkey FOREIGN KEY (data_source_obj_id) REFERENCES data_source_info(obj_id) "
                        + "ON UPDATE NO ACTION ON DELETE CASCADE);");
        // The composite index matches the data source plus was_found filter of
        // getFoundSourceFileIds; the second index serves queries that filter by data source alone.
        caseDbAccessManager.createIndex(TABLE_NAME + "_data_source_obj_id_index", TABLE_NAME, "(data_source_obj_id, was_found)");
        caseDbAccessManager.createIndex(TABLE_NAME + "_data_source_obj_id_only_index", TABLE_NAME, "(data_source_obj_id)");
    }

    /**
     * Each column is added only when columnExists reports it absent, so running the upgrade again
     * changes nothing; the checks and the changes all run inside the caller's transaction.
     */
    public static void updateFromSchema440toSchema450(SleuthkitCase tskCase, SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {

        SQLHelper helper = SQLHelper.get(tskCase.getDatabaseType());
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();

        // Add the description field if it is missing
        if (!caseDbAccessManager.columnExists(TABLE_NAME, DESCRIPTION, caseDbTransaction)) {
            caseDbAccessManager.alterTable(TABLE_NAME, " ADD COLUMN description TEXT", caseDbTransaction);
        }

        // Add the file size field if it is missing
        if (!caseDbAccessManager.columnExists(TABLE_NAME, FILE_SIZE, caseDbTransaction)) {
            caseDbAccessManager.alterTable(TABLE_NAME, " ADD COLUMN file_size " + helper.getBigIntType(), caseDbTransaction);
        }
    }

    /**
     * Insert an entry for a found item
     * @param fsContent
     * @throws TskCoreException
     */
    public static void insertFoundSourceFile(FsContent fsContent, SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {

        CaseDbAccessManager caseDbAccessManager = fsContent.getSleuthkitCase().getCaseDbAccessManager();

        // The stored path is the parent path plus the name, trimmed and lower-cased with an
        // English locale so that stored paths compare without case; for example,
        // "/Windows/System32/" and "cmd.exe" give "/windows/system32/cmd.exe". An empty result
        // inserts nothing.
        String path = (fsContent.getParentPath() + fsContent.getName()).trim().toLowerCase(Locale.ENGLISH);
        if (path.length() > 0) {
            // Found rows leave description NULL and store file_size here, so readers use
            // tsk_files.size only when this column is NULL.
            String insertSQL = "(" + WAS_FOUND + ", " + OBJECT_ID + ", " + PATH
                    + ", " + FILE_SIZE + ", " + DATA_SOURCE_ID
                    + ") VALUES (?, ?, ?, ?, ?)";
            try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareInsert(TABLE_NAME, insertSQL, caseDbTransaction) ) {
                statement.setInt(1, FoundStatus.FOUND.getValue());
                statement.setLong(2, fsContent.getId());
                statement.setString(3, path);
                statement.setLong(4, fsContent.getSize());
                statement.setLong(5, fsContent.getDataSourceObjectId());

                caseDbAccessManager.insert(statement);

            } catch (SQLException ex) {
                // The failure is logged and rethrown as TskCoreException with the SQL error as its
                // cause.
                LOGGER.error("Error inserting {} item. {}", TABLE_NAME, path, ex );
                throw new TskCoreException("Error inserting source file. ", ex);
            }
        }
    }

    /**
     * Insert entry for missing source file info
     * @param properties holds keys: DESCRIPTION and SOURCE_FILE_PATTERN
     */
    public static void insertMissingSourceFile(
            Map<String, Object> properties,
            long dataSourceId,
            SleuthkitCase caseDb, SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {

        // Both the description key and the pattern key must be present; otherwise a warning is
        // logged and no row is written, without an exception.
        if(!(properties.containsKey(FieldName.DESCRIPTION.toString())
                && properties.containsKey(FieldName.SOURCE_FILE_PATTERN.toString()))) {
            LOGGER.warn("Missing " + FieldName.DESCRIPTION.toString() + " or " + FieldName.SOURCE_FILE_PATTERN.toString() + " field");
            return;
        }

        CaseDbAccessManager caseDbAccessManager = caseDb.getCaseDbAccessManager();
        // The pattern is converted with String.valueOf, so a key mapped to null becomes the text
        // "null"; it is trimmed and lower-cased like found paths so both kinds compare the same
        // way.
        String path = String.valueOf(properties.get(FieldName.SOURCE_FILE_PATTERN.toString())).trim().toLowerCase(Locale.ENGLISH);
        if (path.length() > 0) {
            // Missing rows have no obj_id or file_size; these columns stay NULL, which the reader
            // turns into a null object id and a null size.
            String insertSQL = "(" + WAS_FOUND + ", " + DESCRIPTION + ", " + PATH + ", " + DATA_SOURCE_ID +
                    ") VALUES (?, ?, ?, ?)";

            try (CaseDbAccessManager.CaseDbPreparedStatement statement =
                         caseDbAccessManager.prepareInsert(TABLE_NAME, insertSQL, caseDbTransaction);) {

                statement.setInt(1, FoundStatus.NOT_FOUND.getValue());
                statement.setString(2, String.valueOf(properties.get(FieldName.DESCRIPTION.toString())).trim());
                statement.setString(3, path);
                statement.setLong(4, dataSourceId);

                caseDbAccessManager.insert(statement);

            } catch (SQLException ex) {
                LOGGER.error("Error inserting {} item. {}", TABLE_NAME, path, ex );
                throw new TskCoreException("Error inserting missing source file. ", ex);
            }
        }
    }

    /**
     * Returns found source files for the data source
     * @param datasourceId
     * @param caseDb
     * @return list of source file ids
     * @throws TskCoreException
     */
    public static List<Long> getFoundSourceFileIds(long datasourceId, SleuthkitCase caseDb) throws TskCoreException {

        GetFoundSourceFilesCallback callBack = new GetFoundSourceFilesCallback();
        // The text omits the SELECT keyword, as do the other queries given to prepareSelect here,
        // and selects only obj_id for the found rows of one data source.
        String selectSQL = OBJECT_ID + " FROM " + TABLE_NAME
                + " WHERE " + DATA_SOURCE_ID + " = ? AND " + WAS_FOUND + " = ? ";

        try (CaseDbAccessManager.CaseDbPreparedStatement statement =
                caseDb.getCaseDbAccessManager().prepareSelect(selectSQL);) {
            statement.setLong(1, datasourceId);
            statement.setInt(2, FoundStatus.FOUND.getValue());

            caseDb.getCaseDbAccessManager().select(statement, callBack);

            // getFileObjectIds rethrows any SQLException the callback captured while reading, and
            // the catch below turns it into an empty list.
            return callBack.getFileObjectIds();

        } catch (SQLException ex) {
            LOGGER.error("Error getting source files for data source {}", datasourceId, ex);
            // Errors are logged and answered with an empty, modifiable list instead of an
            // exception.
            return new ArrayList<>();
        }
    }

    // Collects the object ids from the first column of the query results
    static class GetFoundSourceFilesCallback implements CaseDbAccessManager.CaseDbAccessQueryCallback {

        private final List<Long> fileObjectIds = new ArrayList<>();
        /**
         * process cannot throw the checked SQLException, so it is kept here and rethrown by
         * getFileObjectIds.
         */
        private SQLException sqlException;

        @Override
        public void process(ResultSet resultSet) {
            try {
                while (resultSet.next()) {
                    Long oid = resultSet.getLong(1);
                    fileObjectIds.add(oid);
                }
            }
            catch (SQLException ex) {
                sqlException = ex;
            }
        }

        public List<Long> getFileObjectIds() throws SQLException {
            if(sqlException != null) {
                throw sqlException;
            }

            // Ids read before an error are never returned, because the stored exception is thrown
            // first; on success callers get a read-only view.
            return Collections.unmodifiableList(fileObjectIds);
        }
    }

    /**
     * Get the file info for source files. This includes files that were found and not found.
     * @param caseDbAccessManager
     * @param collectionId - collection id for cached items
     * @param dataSourceObjId - data source id
     * @param constraints - constraints, including pagination
     * @return list of source file info
     * @throws TskCoreException
     */
    public static List<SourceFileInfo> getSourceFileInfo(
            CaseDbAccessManager caseDbAccessManager,
            Long collectionId,
            Long dataSourceObjId,
            SourceFileQueryConstraints constraints) throws TskCoreException {

        List<SourceFileInfo> results = new ArrayList<>();

        // Build the filter query/sqls - there is a value for each filter.
        List<Consumer<CaseDbAccessManager.CaseDbPreparedStatement>> stmtConsumerList = new ArrayList<>();
        // Fills stmtConsumerList with one binder per placeholder in the returned filter text, in
        // placeholder order; the parameter numbers below continue after them.
        String filters = generateSQLFilters(dataSourceObjId, constraints, stmtConsumerList);

        // Order options whose fieldName is not in columnNames are logged and skipped; the
        // remaining ones are rendered by their toString and joined with commas in the given order.
        String orderByClause = constraints.getOrderByOptions().stream()
                .filter(op -> {

                    boolean validfield = true;
                    if (!columnNames.contains(op.fieldName())) {
                        LOGGER.warn("orderByOptions contained invalid column name: " + op.fieldName());
                        validfield = false;
                    }
                    return validfield;
                })
                .map(op -> op.toString())
                .collect(Collectors.joining(", "));

        // Only add ORDER BY when there is at least one valid field
        if (!orderByClause.isEmpty()) {
            filters += " ORDER BY " + orderByClause + " ";
        }

        // add limit if valid
        filters += " LIMIT ? ";

        // Filter placeholders take numbers 1 to n, so LIMIT gets n+1 and OFFSET gets n+2; for
        // example, with a data source id of 5 the filter uses 1, LIMIT 2 and OFFSET 3, while an id
        // of 0 adds no filter and gives LIMIT 1 and OFFSET 2.
        int currentParamNum = stmtConsumerList.size()+1;

        // Copied into its own local because the lambda needs an effectively final value while
        // currentParamNum keeps changing.
        int limitParameterIndex = currentParamNum;
        stmtConsumerList.add(statement -> {
            try {
                statement.setLong(limitParameterIndex, constraints.getLimit());
            } catch (TskCoreException ex) {}
        });
        currentParamNum++;

        // add offset
        filters += " OFFSET ? ";
        int offsetParameterIndex = currentParamNum;
        stmtConsumerList.add(statement -> {
            try {
                statement.setLong(offsetParameterIndex, constraints.getOffset());
            } catch (TskCoreException ex) {}
        });

        // replaceFirst turns the leading " and " of the filter text into WHERE; for example, " and
        // sf.data_source_obj_id = ? ... LIMIT ? OFFSET ? " becomes "WHERE sf.data_source_obj_id =
        // ? ...". The LEFT JOIN keeps missing-file rows, whose tsk_files columns come back NULL.
        String selectSQL =
                  "sf." + WAS_FOUND + " AS sfWasFound, sf." + OBJECT_ID + " AS sfObjId, sf." + PATH + " AS sfPath, "
                + " sf." + DESCRIPTION + " AS sfDesc, " + FILE_SIZE + " AS sfFileSize, "
                + " tf.size AS tfSize, tf.parent_path AS tfParentPath, tf.name AS tfName "
                + " FROM " + TABLE_NAME + " AS sf "
                + " LEFT JOIN " + "tsk_files AS tf ON sf." + OBJECT_ID + "=tf.obj_id "
                + filters.replaceFirst("and", "WHERE");

        LOGGER.debug("Source files Query: {}", selectSQL);
        LOGGER.debug("Constraints: {}", constraints);

        // Collects the non-null object ids of the rows read, for the cached item lookup below.
        Set<Long> sourceFileObjIds = new HashSet<>();

        try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(selectSQL);) {

            // Binders run in list order (filter, then LIMIT, then OFFSET) before the query
            // executes.
            for(Consumer<CaseDbAccessManager.CaseDbPreparedStatement> consumer : stmtConsumerList ) {
                consumer.accept(statement);
            }

            caseDbAccessManager.select(statement, resultSet -> {
                try {
                    while (resultSet.next()) {

                        boolean wasFound = false;
                        int foundInt = resultSet.getInt("sfWasFound");
                        if(foundInt == FoundStatus.FOUND.getValue()) {
                            wasFound = true;
                        }

                        // getLong returns 0 for SQL NULL, so wasNull is checked to keep a missing
                        // file's object id null and out of sourceFileObjIds.
                        Long objId = resultSet.getLong("sfObjId");
                        if(resultSet.wasNull()) {
                            objId = null;
                        }
                        else {
                            sourceFileObjIds.add(objId);
                        }

                        String path = resultSet.getString("sfPath");
                        // Only found rows with a blank stored path fall back to the tsk_files
                        // parent path plus name, lower-cased like inserted paths; a missing row
                        // keeps its blank path.
                        if (StringUtils.isBlank(path) && wasFound) {
                            path = (resultSet.getString("tfParentPath") + resultSet.getString("tfName")).toLowerCase(Locale.ENGLISH);
                        }

                        String desc = resultSet.getString("sfDesc");

                        // Size comes from the stored file_size, then, for found rows, from
                        // tsk_files.size; it is null when both are NULL or when the row is for a
                        // missing file.
                        Long fileSize = resultSet.getLong("sfFileSize");
                        if (resultSet.wasNull()) {
                            if(wasFound) {
                                fileSize = resultSet.getLong("tfSize");
                                if(resultSet.wasNull()) {
                                    fileSize = null;
                                }
                            }
                            else {
                                // for not found file, we didn't have size info
                                fileSize = null;
                            }


                        }

                        // Default the status to "Not collected" if file found otherwise "Not found"
                        results.add(new SourceFileInfo(wasFound ? "Not collected" : "Not found", objId, desc, path, fileSize, dataSourceObjId));
                    }

                } catch (SQLException ex) {
                    // A read error is only logged; rows added before it stay in results and the
                    // method goes on.
                    LOGGER.error("Error processing resultset. ", ex);
                }
            });

        } catch (SQLException ex) {
            LOGGER.error("Error querying source file info. {}", ex );
            throw new TskCoreException("Error querying source file info. ", ex);
        }

        // Update the file status for source files whose content was collected in the cached file db.
        try {
                // Looks up this collection's cached items for the collected object ids; a row
                // whose object id belongs to an item with collected content is set to "Collected".
                // Any failure here, including unchecked ones, becomes a TskCoreException.
                List<CTFile> files = CachedFileItems.get().getItemsByRID(collectionId, sourceFileObjIds);
                List<Long> collectedFileIds = files.stream().filter(file -> file.wasContentCollected()).map(file -> file.getObjectId()).collect(Collectors.toList());

                for(SourceFileInfo info: results) {
                    if(info.getFileObjId() != null && collectedFileIds.contains(info.getFileObjId())) {
                        info.setFileStatus("Collected");
                    }
                }

        } catch (Throwable ex) {
            LOGGER.error("Error loading source files. {}", ex );
            throw new TskCoreException("Error loading source files. ");
        }

        // If the table has no entries, fall back to the source files known to the cached items
        if(results.isEmpty()) {
            // Fallback entries take their status from the cached item, an empty description and
            // the item name as path; the constraints' limit and offset are not applied to them.
            List<Long> fallbackSourceFileIds = SourceFileQueryHelper.getSourceFileIds(collectionId, dataSourceObjId);
            List<CTFile> fallbackSourceFiles = CachedFileItems.get().getItemsByRID(collectionId, new HashSet<>(fallbackSourceFileIds));

            for(CTFile file: fallbackSourceFiles) {
                results.add(
                        new SourceFileInfo(
                                file.wasContentCollected() ? "Collected" : "Not collected",
                                file.getObjectId(), "", file.getItemName(), file.getFileSize(), dataSourceObjId));
            }
        }

        return results;
    }

    /**
     * Return the total count of source file infos
     * @param caseDb
     * @param dataSourceObjId - data source
     * @param constraints - filters
     * @return
     * @throws TskCoreException
     */
    public static ResultWrapper<Integer> getSourceFileInfoCount(
            SleuthkitCase caseDb,
            Long collectionId,
            long dataSourceObjId,
            SourceFileQueryConstraints constraints) throws TskCoreException {

        CaseDbAccessManager caseDbAccessManager = caseDb.getCaseDbAccessManager();

        // Build the filter query/sqls - there is a value for each filter.
        List<Consumer<CaseDbAccessManager.CaseDbPreparedStatement>> stmtConsumerList = new ArrayList<>();
        // Uses the same filter builder as getSourceFileInfo, so the count covers the rows the list
        // pages through, without ordering, paging or the tsk_files join.
        String filters = generateSQLFilters(dataSourceObjId, constraints, stmtConsumerList);

        String selectSQL = "COUNT(*) FROM " + TABLE_NAME + " AS sf " + filters.replaceFirst("and", "WHERE");

        LOGGER.debug("Source file info total count query: SELECT {}", selectSQL);
        LOGGER.debug("DatasrcId: {}, Constraints: {}, ", dataSourceObjId, constraints);

        ResultWrapper<Integer> result = new ResultWrapper<>();
        try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(selectSQL);) {

            for(Consumer<CaseDbAccessManager.CaseDbPreparedStatement> consumer : stmtConsumerList ) {
                consumer.accept(statement);
            }

            caseDbAccessManager.select(statement, resultSet -> {
                try {
                    if(resultSet.next()) {
                        long infoCount = resultSet.getLong(1);
                        // The count is narrowed to int; when the query returns no row, no data is
                        // set.
                        result.setData((int)infoCount);
                    }
                } catch (SQLException ex) {
                    LOGGER.error("Error processing resultset. ", ex);
                }
            });

        } catch (SQLException ex) {
            LOGGER.error("Error querying source file info count. {}", ex );
            throw new TskCoreException("Error querying source file info count. ", ex);
        }

        // If the table has no entries, fall back to the count of source files known to the cached items
        if(result.getData().equals(0)) {
            List<Long> fileIds = SourceFileQueryHelper.getSourceFileIds(collectionId, dataSourceObjId);
            result.setData(fileIds.size());
        }

        return result;
    }

    /**
     * Generate the SQL string and list of consumers for each filter
     * @param dataSourceObjId
     * @param constraints
     * @param stmtConsumerList
     * @return
     */
    private static String generateSQLFilters(
            Long dataSourceObjId,
            SourceFileQueryConstraints constraints,
            List<Consumer<CaseDbAccessManager.CaseDbPreparedStatement>> stmtConsumerList) {

        // Placeholder numbers start at 1, as JDBC parameters do, and each closure captures its own
        // number.
        int index = 1;
        String filters = "";

        // A data source id of zero or less adds no clause, so rows of every data source match;
        // each clause starts with " and " so that callers can replace it with WHERE.
        if(dataSourceObjId > 0) {
            filters += " and sf." + DATA_SOURCE_ID + " = ? ";
            int parameterIndex = index++;
            stmtConsumerList.add(statement -> {
                try {
                    statement.setLong(parameterIndex, dataSourceObjId);
                } catch (TskCoreException ex) {}
            });
        }

        // Only the data source filter is applied; callers replace the first "and" with "WHERE"
        return filters;
    }
}
