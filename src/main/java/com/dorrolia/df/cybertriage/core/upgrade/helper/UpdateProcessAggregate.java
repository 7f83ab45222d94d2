/*
 * Rebuilds per-process-configuration activity aggregates for each collection of one incident, in
 * two passes that must run in order. prefetchData reads each data source's process instances
 * (config id, instance id, start time) from the case database and writes them as a JSON array to
 * one temp file per collection, recording the path in collectionIdToFileMap and keeping the
 * collection-to-data-source map. update then streams each file back one object at a time, folds
 * the instances into one ProcessInstanceAggregateData per config id, and stores those maps inside
 * the caller's transaction. cleanup deletes every recorded temp file.
 */
package com.dorrolia.df.cybertriage.core.upgrade.helper;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.db.CTProcessConfigExtTable;
import com.dorrolia.df.cybertriage.pipeline.modules.ProcessInstanceAggregateData;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sleuthkit.datamodel.CaseDbAccessManager;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateProcessAggregate extends ProcessUpgrader {

    private static final Logger LOGGER = LoggerFactory.getLogger(MigrateProgramRun.class);

    /**
     * Incident id; used only in temp file names, so files of different incidents do not share a
     * name.
     */
    private final Long incidentId;

    private final SleuthkitCase tskCase;

    /**
     * Collection id to temp JSON file path, filled by prefetchData and read by update and cleanup;
     * a path is added before its file is written, so cleanup also tries paths whose write failed.
     */
    private final Map<Long, String> collectionIdToFileMap = new HashMap<>();

    /**
     * Collection id to data source id, set by prefetchData; update iterates it, so prefetchData
     * has to run before update.
     */
    private Map<Long, Long> collectionDataSourceIds;

    public UpdateProcessAggregate(Long incidentId, SleuthkitCase tskCase) {
        this.incidentId = incidentId;
        this.tskCase = tskCase;
    }

    /**
     * Queries the rows and writes one temp file per map entry; any query or write failure becomes
     * a TskCoreException and stops the loop, leaving files already written for earlier collections
     * for cleanup to delete.
     */
    public void prefetchData(Map<Long, Long> _collectionDataSourceIds) throws TskCoreException {
        this.collectionDataSourceIds = _collectionDataSourceIds;

        final CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        /**
         * Upgrade can involve lots of data.. to avoid keeping it all in memory,
         * save to temp file and load it during update step using Jackson
         * streaming APIs
         */
        for (Map.Entry<Long, Long> entry : _collectionDataSourceIds.entrySet()) {

            Long collectionId = entry.getKey();
            Long dataSourceId = entry.getValue();
            /**
             * read data from DB and write to temp file
             */
            List<Data> dataToLoadList = new ArrayList<>();
            // A one-element array because the lambda can only capture effectively final locals and
            // cannot throw SQLException itself; it carries the error out of the callback.
            SQLException[] readError = new SQLException[1];

            // The text begins at the column list; prepareSelect supplies the SELECT keyword.
            String sql = " pi.artifact_obj_id, pi.process_config_obj_id, pi.start_time"
                    + " FROM ct_process_instances pi"
                    + " WHERE pi.data_source_obj_id = ? ";

            try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(sql);) {
                statement.setLong(1, dataSourceId);
                // If reading a row fails, the error is logged and then raised after the select,
                // so no temp file is written.
                caseDbAccessManager.select(statement, (ResultSet rs) -> {
                    try {
                        while (rs.next()) {
                            long processInstanceObjId = rs.getLong("artifact_obj_id");
                            long processConfigObjId = rs.getLong("process_config_obj_id");
                            long startTime = rs.getLong("start_time");

                            // Arguments go in constructor order: config id, instance id, then
                            // start time, which update later reads as epoch milliseconds.
                            dataToLoadList.add(new Data(processConfigObjId, processInstanceObjId, startTime));
                        }
                    } catch (SQLException ex1) {
                        LOGGER.error("Error processing resultset. ", ex1); // NON-NLS
                        readError[0] = ex1;
                    }
                });
                if (readError[0] != null) {
                    throw readError[0];
                }
            } catch (SQLException ex) {
                LOGGER.error("Error querying process instances. {}", ex); // NON-NLS
                throw new TskCoreException("Error querying process instances. ", ex);
            }
            // save to temp file
            ObjectMapper jsonMapper = new ObjectMapper();
            String tempPath = getTempPath(collectionId);
            collectionIdToFileMap.put(collectionId, tempPath);

            try {
                File tempFile = new File(tempPath);
                // Creates the var/temp folder on first use; without it the write below would fail
                // with an IOException.
                if (!tempFile.getParentFile().exists()) {
                    tempFile.getParentFile().mkdirs();
                }
                // Writes the list as a JSON array of objects with the Data bean properties; only
                // one data source's rows are in memory at a time, since each list is dropped after
                // its file is written.
                jsonMapper.writeValue(tempFile, dataToLoadList);
            } catch (IOException ex) {
                throw new TskCoreException("Error writing temp upgrade file", ex);
            }
        }
    }

    /**
     * Builds <content
     * dir>/var/temp/updateProcessAggregate_<incidentId>_<collectionId>_<millis>.json; for incident
     * 7 and collection 3 the name is updateProcessAggregate_7_3_ followed by the current
     * milliseconds, so repeated runs for the same pair get different files.
     */
    private String getTempPath(Long collectionId) {
        return LocalRuntimeConfigMgr.getRuntimeConfig().getContentDirectoryPath()
                + File.separator
                + "var"
                + File.separator
                + "temp"
                + File.separator
                + "updateProcessAggregate_"
                + incidentId
                + "_"
                + collectionId
                + "_"
                + System.currentTimeMillis() + ".json";
    }

    /**
     * For each collection in the map saved by prefetchData, streams its temp file and writes the
     * aggregates through the given transaction; an unreadable file ends the whole update with a
     * TskCoreException.
     */
    public void update(SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {

        for (Map.Entry<Long, Long> entry : this.collectionDataSourceIds.entrySet()) {

            try {
                Long collectionId = entry.getKey();
                Long dataSourceId = entry.getValue();

                String filePath = collectionIdToFileMap.get(collectionId);

                Map<Long, ProcessInstanceAggregateData> processConfigAggregateDataMap = new HashMap<>();

                ObjectMapper mapper = new ObjectMapper();

                JsonFactory jfactory = new JsonFactory();
                try (JsonParser jParser = jfactory.createParser(Paths.get(filePath).toFile())) {
                    // The file must start with a JSON array, as prefetchData writes it; anything
                    // else is rejected with an IllegalStateException, which is not wrapped as a
                    // TskCoreException.
                    if (jParser.nextToken() != JsonToken.START_ARRAY) {
                        throw new IllegalStateException("Expected an array");
                    }

                    // Reads one element at a time so only the current Data is held; readValue
                    // consumes the whole object, and the loop ends at the first token that is not
                    // an object start, normally END_ARRAY.
                    while (jParser.nextToken() == JsonToken.START_OBJECT) {
                        Data data = mapper.readValue(jParser, Data.class);

                        long epochMilliseconds = data.getEpochMilliseconds();
                        long processConfigItemObjId = data.getProcessConfigItemObjId();
                        long processInstanceItemObjId = data.getProcessInstanceItemObjId();

                        // Start times of zero or below are skipped, so those instances add to no
                        // aggregate, and a config with only such instances gets no map entry at
                        // all.
                        if (epochMilliseconds > 0) {
                            // convert from epoch to ZoneDateTime object with TimeZone as UTC
                            Instant instant = Instant.ofEpochMilli(epochMilliseconds);

                            ZonedDateTime eventTime = ZonedDateTime.ofInstant(instant, ZoneOffset.UTC);

                            // One aggregate per process config id, created on first sight; three
                            // instances of config 12 all update the same object.
                            if (!processConfigAggregateDataMap.containsKey(processConfigItemObjId)) {
                                processConfigAggregateDataMap.put(processConfigItemObjId, new ProcessInstanceAggregateData());
                            }
                            ProcessInstanceAggregateData aggregateData = processConfigAggregateDataMap.get(processConfigItemObjId);
                            aggregateData.updateActivityTimes(eventTime, processInstanceItemObjId);
                        }
                    }
                }

                // store process configs in db
                CTProcessConfigExtTable.getInstance().updateProcessInstanceAggregateData(collectionId, processConfigAggregateDataMap, tskCase, caseDbTransaction);

            } catch (IOException ex) {
                throw new TskCoreException("Error reading temp upgrade file", ex);
            }
        }
    }

    /**
     * Deletes each recorded temp file; a failure is logged and the loop goes on. The map is not
     * cleared, so a second call tries the same paths again and logs an error for each one already
     * deleted.
     */
    public void cleanup() {
        Collection<String> tempPaths = collectionIdToFileMap.values();
        for (String tempPath: tempPaths) {
            try {
                Files.delete(Paths.get(tempPath));
            } catch (IOException e) {
                LOGGER.error("error cleaning up MigrateProcess", e);
            }
        }
    }

    // we need to cache process instance data for upgrade and then store to file
    // and then process item objId, process config objId, and epoch timestamp
    // so we can map the instance back to configs.
    public static class Data {

        private Long processConfigItemObjId;

        private Long processInstanceItemObjId;

        /**
         * Copied from the start_time column and treated as epoch milliseconds by update.
         */
        private Long epochMilliseconds;

        /**
         * The no-argument constructor and setters let Jackson build a Data from each streamed
         * object in update.
         */
        public Data() {

        }

        public Data(long processConfigItemObjId, long processInstanceItemObjId, long epochMilliseconds) {
            this.processConfigItemObjId = processConfigItemObjId;
            this.processInstanceItemObjId = processInstanceItemObjId;
            this.epochMilliseconds = epochMilliseconds;
        }

        public Long getProcessConfigItemObjId() {
            return processConfigItemObjId;
        }

        public void setProcessConfigItemObjId(Long processConfigItemObjId) {
            this.processConfigItemObjId = processConfigItemObjId;
        }

        public Long getProcessInstanceItemObjId() {
            return processInstanceItemObjId;
        }

        public void setProcessInstanceItemObjId(Long processInstanceItemObjId) {
            this.processInstanceItemObjId = processInstanceItemObjId;
        }

        public Long getEpochMilliseconds() {
            return epochMilliseconds;
        }

        public void setEpochMilliseconds(Long epochMilliseconds) {
            this.epochMilliseconds = epochMilliseconds;
        }
    }

}
