/*
 * Migrates process records stored as CT_PROCESS blackboard artifacts into process config and
 * process instance records, in two phases that share per-data-source maps. prefetchData must run
 * first. For each collection it caches the data source's OS accounts and the keys of existing
 * process configs, turns the artifacts into normalized property maps, and writes them to a
 * temporary JSON file. migrateProcesses then streams each file back inside a caller-supplied
 * transaction: it reuses or creates a process config per key, persists each instance, and writes
 * the activity times gathered per config once per collection. cleanup deletes the temporary files.
 */
package com.dorrolia.df.cybertriage.core.upgrade.helper;

import com.dorrolia.df.cybertriage.core.TSKDataMapper;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.db.CTProcessConfigExtTable;
import com.dorrolia.df.cybertriage.core.db.CTProcessInstanceExtTable;
import com.dorrolia.df.cybertriage.core.ingest.IngestHelper;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessConfig;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.pipeline.modules.ProcessInstanceAggregateData;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.sleuthkit.datamodel.Blackboard;
import org.sleuthkit.datamodel.BlackboardArtifact;
import org.sleuthkit.datamodel.CaseDbAccessManager;
import org.sleuthkit.datamodel.DataArtifact;
import org.sleuthkit.datamodel.OsAccount;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * generateProcessConfigKey is inherited from the parent class; prefetched keys and keys built
 * during migration must come from the same call so that they match.
 */
public class MigrateProcess extends ProcessUpgrader {

    private final static Logger LOGGER = LoggerFactory.getLogger(MigrateProcess.class);
    private final Long incidentId;
    private final SleuthkitCase tskCase;
    /**
     * Keyed by data source id, then by OS account id; filled by prefetchData and read by
     * migrateProcess to resolve account ids.
     */
    private final Map<Long, Map<Long, OsAccount>> accountMapMap = new HashMap<>();
    /**
     * Keyed by data source id, then by process config key, giving the config artifact object id.
     * migrateProcess adds newly created configs, so later entries with the same key reuse them.
     */
    private final Map<Long, Map<String, Long>> processConfigKeyMapMap = new HashMap<>();
    /**
     * Every temporary file written by prefetchData is recorded here, so cleanup can delete each
     * one.
     */
    private final Map<Long, String> collectionIdToFileMap = new HashMap();
    /**
     * Stays null until prefetchData runs; migrateProcesses iterates it.
     */
    private Map<Long, Long> collectionDataSourceIds;
    private TSKDataMapper tskDataMapper;
    private final CTProcessInstanceExtTable ctProcessInstanceExtTable;

    public MigrateProcess(Long incidentId, SleuthkitCase tskCase) {
        this.ctProcessInstanceExtTable = CTProcessInstanceExtTable.getInstance();
        this.incidentId = incidentId;
        this.tskCase = tskCase;
    }

    /**
     * Must be called before migrateProcesses. It performs all reads from the case database and the
     * temporary file writes, and throws on the first failing collection.
     */
    public void prefetchData(Map<Long, Long> collectionDataSourceIds) throws TskCoreException {
        this.collectionDataSourceIds = collectionDataSourceIds;
        try {
            // A single mapper instance is built here and reused for artifact conversion in getData
            // and for artifact creation in migrateProcess.
            this.tskDataMapper = new TSKDataMapper(tskCase);
        } catch (Blackboard.BlackboardException ex) {
            throw new TskCoreException("Failed to migrate program run events", ex);
        }
        
        // Collect the data of each collection into a temp JSON file
        for (Map.Entry<Long, Long> entry : collectionDataSourceIds.entrySet()) {
            Long collectionId = entry.getKey();
            Long dataSourceId = entry.getValue();

            List<OsAccount> osAccounts = tskCase.getOsAccountManager().getOsAccountsByDataSourceObjId(dataSourceId);
            // Collectors.toMap throws IllegalStateException if two accounts share an id.
            Map<Long, OsAccount> accountMap = osAccounts.stream()
                    .collect(Collectors.toMap(a -> a.getId(), Function.identity()));
            // Because the maps are keyed by data source, two collections on the same data source
            // overwrite and then share one entry.
            accountMapMap.put(dataSourceId, accountMap);

            Map<String, Long> processConfigKeyMap = getProcessConfigKeyMap(dataSourceId, accountMap);
            processConfigKeyMapMap.put(dataSourceId, processConfigKeyMap);

            List<Map<String, Object>> dataToLoadList = getData(dataSourceId);
            ObjectMapper jsonMapper = new ObjectMapper();
            String tempPath = getTempPath(collectionId);
            collectionIdToFileMap.put(collectionId, tempPath);
            try {
                File tempFile = new File(tempPath);
                //make sure parent exists
                if (!tempFile.getParentFile().exists()) {
                    tempFile.getParentFile().mkdirs();
                }
                // The whole list for the collection is written in one call; migrateProcesses later
                // reads it back one object at a time.
                jsonMapper.writeValue(tempFile, dataToLoadList);
            } catch (IOException ex) {
                throw new TskCoreException("Error writing temp upgrade file", ex);
            }
        }            
    }

    /**
     * Builds the config key to object id map from the ct_process_config rows of one data source.
     * When two rows produce the same key, the last one wins.
     */
    private Map<String, Long> getProcessConfigKeyMap(Long dataSourceId, Map<Long, OsAccount> accountMap) throws TskCoreException {
        Map<String, Long> processConfigKeyMap = new HashMap<>();

        // The text starts at the column list because prepareSelect supplies the SELECT keyword.
        final String sql = " artifact_obj_id, path, arguments, os_account_obj_id FROM ct_process_config"
                + " WHERE data_source_obj_id = ?";

        final CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        // A one-element array lets the result-set callback pass its SQLException out to the
        // enclosing method.
        SQLException[] readError = new SQLException[1];
        try {
            try ( CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareSelect(sql)) {
                statement.setLong(1, dataSourceId);

                caseDbAccessManager.select(statement, resultSet -> {
                    try {
                        while (resultSet.next()) {
                            long configObjId = resultSet.getLong("artifact_obj_id");
                            String path = resultSet.getString("path");
                            String arguments = resultSet.getString("arguments");
                            Long osAccountId = resultSet.getLong("os_account_obj_id");
                            // getLong returns 0 for SQL NULL, so wasNull is what tells "no
                            // account" apart from an account with id 0.
                            if (resultSet.wasNull()) {
                                osAccountId = null;
                            }
                            Map<String, Object> properties = new HashMap<>();
                            properties.put(FieldName.PATH.toString(), path);
                            properties.put(FieldName.ARGUMENTS.toString(), arguments);
                            if (osAccountId != null) {
                                // An id that is not in the prefetched account map stores a null
                                // reference under the key.
                                OsAccount osAccount = accountMap.get(osAccountId);
                                properties.put("osAccountReference", osAccount);
                            }

                            String processConfigKey = generateProcessConfigKey(properties);
                            processConfigKeyMap.put(processConfigKey, configObjId);
                        }
                    } catch (SQLException ex1) {
                        // The error is raised after the select, so no partial map is returned.
                        LOGGER.error("Error processing resultset. ", ex1);
                        readError[0] = ex1;
                    }
                });
            }
            // The stored error is rethrown only after the statement has closed, so it reaches the
            // wrapping catch below.
            if (readError[0] != null) {
                throw readError[0];
            }
            return processConfigKeyMap;
        } catch (SQLException ex) {
            LOGGER.error("Error querying process instances. {}", ex);
            throw new TskCoreException("Error querying process instances. ", ex);
        }
    }

    /**
     * For a content directory of /data, incident 7 and collection 3, this gives
     * /data/var/temp/migrateProcess_7_3_<current millis>.json; the timestamp keeps repeated runs
     * from reusing a name.
     */
    private String getTempPath(Long collectionId) {
        return new StringBuilder().append(LocalRuntimeConfigMgr.getRuntimeConfig().getContentDirectoryPath())
                .append(File.separator)
                .append("var")
                .append(File.separator)
                .append("temp")
                .append(File.separator)
                .append("migrateProcess_")
                .append(incidentId)
                .append("_")
                .append(collectionId)
                .append("_")
                .append(System.currentTimeMillis())
                .append(".json").toString();
    }

    /**
     * Requires prefetchData. All writes go through the given transaction, so the caller controls
     * commit or rollback.
     */
    public void migrateProcesses(SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {
        for (Map.Entry<Long, Long> entry : collectionDataSourceIds.entrySet()) {
            try {
                Long collectionId = entry.getKey();
                Long dataSourceId = entry.getValue();
                String filePath = collectionIdToFileMap.get(collectionId);

                Map<String, Long> processConfigKeyMap = processConfigKeyMapMap.get(dataSourceId);
                Map<Long, ProcessInstanceAggregateData> processConfigAggregateDataMap = new HashMap<>();
                ObjectMapper mapper = new ObjectMapper();
                JsonFactory jfactory = new JsonFactory();
                // Streaming with a parser keeps only one process entry in memory at a time.
                try (JsonParser jParser = (jfactory.createParser(Paths.get(filePath).toFile()))) {
                    // make sure token is StartArray [
                    if (jParser.nextToken() != JsonToken.START_ARRAY) {
                        throw new IllegalStateException("Expected an array");
                    }

                    // The loop stops at the first token that is not an object start, normally the
                    // closing END_ARRAY.
                    while (jParser.nextToken() == JsonToken.START_OBJECT) {
                        // read one process entry, pointing at the OBJECT
                        Map<String, Object> properties = mapper.readValue(jParser, new TypeReference<Map<String, Object>>() {
                        });
                        migrateProcess(collectionId, dataSourceId, properties, processConfigKeyMap,
                                processConfigAggregateDataMap, caseDbTransaction);
                    }
                }
                //update ct_process_config aggregate data
                CTProcessConfigExtTable.getInstance().updateProcessInstanceAggregateData(collectionId,
                        processConfigAggregateDataMap, this.tskCase, caseDbTransaction);
            } catch (IOException ex) {
                throw new TskCoreException("Error reading temp upgrade file", ex);
            }
        }
    }

    /**
     * Handles one process entry: it resolves its account, finds or creates its process config,
     * persists the instance, and folds its time into that config's aggregate.
     */
    private void migrateProcess(Long collectionId, Long dataSourceId, Map<String, Object> properties,
            Map<String, Long> processConfigKeyMap, 
            Map<Long, ProcessInstanceAggregateData> processConfigAggregateDataMap ,
            SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {
        Map<Long, OsAccount> accountMap = accountMapMap.get(dataSourceId);
        OsAccount userAccount = (OsAccount) properties.get("osAccountReference");
        if (userAccount == null) {
            // JSON numbers come back as Integer or Long, so the value is read through Number.
            Long osAccountId = properties.containsKey("osAccountId") ? ((Number) properties.get("osAccountId")).longValue() : null;
            if (osAccountId != null && accountMap.containsKey(osAccountId)) {
                userAccount = accountMap.get(osAccountId);
                properties.put("osAccountReference", userAccount);
            }
        }
        // The collection id is added before the key is generated, so it is part of the properties
        // the key is built from.
        properties.put(FieldName.COLLECTION_ID.toString(), collectionId);
        String processConfigKey = generateProcessConfigKey(properties);
        Long processConfigItemObjId;
        if (processConfigKeyMap.containsKey(processConfigKey)) {
            processConfigItemObjId = processConfigKeyMap.get(processConfigKey);
        } else {                   
            // This runs only for a key that is not in the map. The new config artifact is created
            // in the same transaction and is recorded below, so later entries with the same key
            // reuse it.
            Pair<DataArtifact, Map<String, Object>> processConfigDArtifactAttrPair = IngestHelper.addThreatItemAsTskDataArtifactWithExternalAttributes(DataTypeName.PROCESS_CONFIG.toString(),
                    properties, dataSourceId, dataSourceId, tskDataMapper, tskCase, caseDbTransaction);
            processConfigItemObjId = processConfigDArtifactAttrPair.getKey().getId();
            processConfigKeyMap.put(processConfigKey, processConfigItemObjId);
        }
        properties.put(FieldName.PROCESS_CONFIG_ID.toString(), processConfigItemObjId);
        properties.put(FieldName.OBSERVATION_TYPE.toString(), CTProcessConfig.ObservationType.LIVE_SNAPSHOT.toString());

        // Both artifact ids must be present in every entry, or unboxing throws
        // NullPointerException.
        Long processId = ((Number) properties.get(FieldName.ARTIFACT_OBJ_ID.toString())).longValue();
        Long processArtifactId = ((Number) properties.get(FieldName.ARTIFACT_ID.toString())).longValue();

        ctProcessInstanceExtTable.persist(processId, processArtifactId, dataSourceId, properties, tskDataMapper, tskCase, caseDbTransaction);

        Object timeProperty = properties.get(FieldName.TIME.toString());
        if (timeProperty != null) {
            long epochMilliseconds = 0;
            // Only a Long is read. Any other type leaves the value at 0, and the entry then adds
            // no activity time.
            if (timeProperty instanceof Long) {
                epochMilliseconds = (Long) timeProperty;
            }

            if (epochMilliseconds > 0) {
                Instant i = Instant.ofEpochMilli(epochMilliseconds);
                ZonedDateTime eventTime = ZonedDateTime.ofInstant(i, ZoneOffset.UTC);

                // One aggregate exists per config. For example, two instances of the same config
                // at different times both update the same entry.
                if (!processConfigAggregateDataMap.containsKey(processConfigItemObjId)) {
                    processConfigAggregateDataMap.put(processConfigItemObjId, new ProcessInstanceAggregateData());
                }
                ProcessInstanceAggregateData aggregateData = processConfigAggregateDataMap.get(processConfigItemObjId);
                aggregateData.updateActivityTimes(eventTime, processId);
            }
        }
    }
    
    /**
     * Tries every recorded file. A failed delete, including a missing file, is only logged and the
     * loop continues. The path map is not cleared.
     */
    public void cleanup() throws TskCoreException {
        Collection <String> tempPaths = collectionIdToFileMap.values();
        for (String tempPath: tempPaths) {
            try {
                Files.delete(Paths.get(tempPath));
            } catch (IOException e) {
                LOGGER.error("error cleaning up MigrateProcess", e);
            }
        }
    }

    /**
     * Loads every CT_PROCESS data artifact of the data source and converts each one into a
     * property map, filling in defaults that the migrated records use.
     */
    private List<Map<String, Object>> getData(Long dataSourceId) throws TskCoreException {

        List<Map<String, Object>> dataToLoadList = new ArrayList<>();

        BlackboardArtifact.Type artifactType = this.tskCase.getBlackboard().getArtifactType("CT_PROCESS");

        List<DataArtifact> allDatatypeArtifacts = this.tskCase.getBlackboard().getDataArtifacts(artifactType.getTypeID(), dataSourceId);

        // Attributes are loaded in bulk for the whole list before each artifact is mapped.
        this.tskCase.getBlackboard().loadBlackboardAttributes(allDatatypeArtifacts);

        for (DataArtifact dataArtifact : allDatatypeArtifacts) {
            Map<String, Object> properties = tskDataMapper.getMapFromArtifact(dataArtifact);

            Object timeProperty = properties.get(FieldName.TIME.toString());
            // START_TIME falls back to TIME only when it is absent; an existing START_TIME is
            // kept.
            if (timeProperty != null && !properties.containsKey(FieldName.START_TIME.toString())) {
                properties.put(FieldName.START_TIME.toString(), timeProperty);
            }
            if (properties.containsKey(FieldName.IS_SERVICE.toString())) {
                Object oService = properties.get(FieldName.IS_SERVICE.toString());
                if (oService instanceof String) {
                    String service = (String) oService;
                    // Only a String equal to "true" in any letter case is rewritten; every other
                    // value is left as it is.
                    if (StringUtils.equalsIgnoreCase(service, "true")) {
                        // Normalize the service flag to "yes"
                        properties.put(FieldName.IS_SERVICE.toString(), "yes"); 
                    }
                }
            }
            // DISPLAY_NAME defaults to NAME only when no display name is already present.
            if (properties.containsKey(FieldName.NAME.toString()) && !properties.containsKey(FieldName.DISPLAY_NAME.toString())) {
                properties.put(FieldName.DISPLAY_NAME.toString(), properties.get(FieldName.NAME.toString()));
            }
            dataToLoadList.add(properties);
        }
        return dataToLoadList;
    }

}
