/*
 * Migrates an incident's program-run data artifacts into process config items and process instance
 * ext-table rows, working one collection at a time. prefetchData must run first: for each
 * collection it reads the CT_PROGRAM_RUN artifacts of the mapped data source, flattens their JSON
 * attributes into property maps and streams them into a temp JSON file. It also builds, per data
 * source, a map from account address to OsAccount. migrateProgramRun then reads each file back one
 * object at a time inside the caller's transaction, reuses one config item per generated key,
 * persists each instance and gathers execution-time aggregates that are written once per
 * collection. cleanup deletes the temp files.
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
import com.dorrolia.df.cybertriage.utils.JSONUtil;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.sleuthkit.datamodel.Blackboard;
import org.sleuthkit.datamodel.BlackboardArtifact;
import org.sleuthkit.datamodel.BlackboardAttribute;
import org.sleuthkit.datamodel.DataArtifact;
import org.sleuthkit.datamodel.OsAccount;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrateProgramRun extends ProcessUpgrader {

    private static final Logger LOGGER = LoggerFactory.getLogger(MigrateProgramRun.class);
    private final Long incidentId;
    private final SleuthkitCase tskCase;

    /**
     * Data source object id to a map of account address to OsAccount, filled by prefetchData and
     * used to resolve a row's USER_SID into an account.
     */
    private final Map<Long, Map<String, OsAccount>> accountMapMap = new HashMap<>();
    /**
     * Collection id to the temp file written for it; prefetchData adds one entry per collection,
     * migrateProgramRun reads it back and cleanup deletes every file listed here.
     */
    private final Map<Long, String> collectionIdToFileMap = new HashMap<>();
    /**
     * Collection id to data source object id; null until prefetchData sets it, and
     * migrateProgramRun iterates it, so prefetchData must be called first.
     */
    private Map<Long, Long> collectionDataSourceIds;
    private TSKDataMapper tskDataMapper;
    private final CTProcessInstanceExtTable ctProcessInstanceExtTable = CTProcessInstanceExtTable.getInstance();

    public MigrateProgramRun(Long incidentId, SleuthkitCase tskCase) {
        this.incidentId = incidentId;
        this.tskCase = tskCase;
    }

    /**
     * Runs outside the migration transaction and must finish before migrateProgramRun, since it
     * creates the shared mapper and fills every per-collection file and account map that the
     * migration reads.
     */
    public void prefetchData(Map<Long, Long> collectionDataSourceIds) throws TskCoreException {
        this.collectionDataSourceIds = collectionDataSourceIds;
        try {
            this.tskDataMapper = new TSKDataMapper(tskCase);
        } catch (Blackboard.BlackboardException ex) {
            throw new TskCoreException("Failed to migrate program run events", ex); 
        }
        for (Map.Entry<Long, Long> entry : collectionDataSourceIds.entrySet()) {
            Long collectionId = entry.getKey();
            Long dataSourceId = entry.getValue();
            retrieveDataAndWriteFile(collectionId, dataSourceId);
            List<OsAccount> osAccounts = tskCase.getOsAccountManager().getOsAccountsByDataSourceObjId(dataSourceId);
            // Accounts with an absent or blank address are left out; two accounts sharing one
            // address make Collectors.toMap throw IllegalStateException.
            Map<String, OsAccount> accountMap = osAccounts.stream()
                    .filter(osAccount -> !StringUtils.isBlank(osAccount.getAddr().orElse(null)))
                    .collect(Collectors.toMap(e -> e.getAddr().get(), Function.identity()));
            accountMapMap.put(dataSourceId, accountMap);
        }
    }

    /**
     * Builds <content dir>/var/temp/migrateProgramRun_<incident>_<collection>_<millis>.json; for
     * incident 7 and collection 3 the name starts migrateProgramRun_7_3_, and the millisecond
     * suffix keeps files from separate runs apart.
     */
    private String getTempPath(Long collectionId) {
        return new StringBuilder()
                .append(LocalRuntimeConfigMgr.getRuntimeConfig().getContentDirectoryPath()).append(File.separator)
                .append("var").append(File.separator)
                .append("temp").append(File.separator)
                .append("migrateProgramRun_").append(incidentId).append("_").append(collectionId).append("_")
                .append(System.currentTimeMillis()).append(".json")
                .toString();
    }

    /**
     * The key map and aggregate map are created fresh for each collection, so config reuse and
     * activity times never cross collections; streaming the file keeps only one row in memory at a
     * time.
     */
    public void migrateProgramRun(SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {
        for (Map.Entry<Long, Long> entry : collectionDataSourceIds.entrySet()) {
            try {
                Long collectionId = entry.getKey();
                Long dataSourceId = entry.getValue();
                String filePath = collectionIdToFileMap.get(collectionId);
                Map<String, Long> processConfigKeyMap = new HashMap<>();
                Map<Long, ProcessInstanceAggregateData> processConfigAggregateDataMap = new HashMap<>();

                ObjectMapper mapper = new ObjectMapper();
                JsonFactory jfactory = new JsonFactory();
                try (JsonParser jParser = jfactory.createParser(Paths.get(filePath).toFile())) {
                    // The file must be a top-level JSON array, the shape retrieveDataAndWriteFile
                    // writes.
                    if (jParser.nextToken() != JsonToken.START_ARRAY) {
                        throw new IllegalStateException("Expected an array");
                    }

                    // Each array element is bound to a map; the loop stops at END_ARRAY, or at any
                    // token that is not an object.
                    while (jParser.nextToken() == JsonToken.START_OBJECT) {
                        Map<String, Object> properties = mapper.readValue(jParser, new TypeReference<Map<String, Object>>() {
                        });
                        migrateProgramRun(collectionId, dataSourceId, properties, processConfigKeyMap, processConfigAggregateDataMap, caseDbTransaction);
                    }
                }

                // Update Process Config Items
                CTProcessConfigExtTable.getInstance().updateProcessInstanceAggregateData(
                        collectionId, processConfigAggregateDataMap, tskCase, caseDbTransaction);
            } catch (IOException ex) {
                // A read failure stops the whole migration; rows of earlier collections have
                // already gone into the transaction.
                throw new TskCoreException("Error reading temp upgrade file", ex);
            }
        }
    }

    /**
     * Turns one flattened program-run row into a process instance linked to a shared process
     * config item, and folds its run time into that config's aggregate.
     */
    private void migrateProgramRun(Long collectionId, Long dataSourceId, Map<String, Object> properties, Map<String, Long> processConfigKeyMap, Map<Long, ProcessInstanceAggregateData> processConfigAggregateDataMap, SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {
        // The two ids are removed so they do not travel on as ordinary properties into artifact
        // creation and persist; Number is used because the JSON reader may yield Integer or Long.
        // A missing id fails here with a NullPointerException.
        Long processInstanceId = ((Number) properties.remove(FieldName.ARTIFACT_OBJ_ID.toString())).longValue();
        Long artifactId = ((Number) properties.remove(FieldName.ARTIFACT_ID.toString())).longValue();

        Map<String, OsAccount> accountMap = accountMapMap.get(dataSourceId);
        // When no account reference is present, the USER_SID is looked up among this data source's
        // account addresses; an unmatched or missing SID leaves the reference unset.
        OsAccount userAccount = (OsAccount)properties.get("osAccountReference");
        if (userAccount == null) {
            final String userId = (String)properties.get(FieldName.USER_SID.toString());
            if (userId != null && accountMap.containsKey(userId)) {                
                userAccount = accountMap.get(userId);
                properties.put("osAccountReference", userAccount);
            }
        }
                   
        // The collection id is set again before the key is generated and before any artifact is
        // created from these properties.
        properties.put(FieldName.COLLECTION_ID.toString(), collectionId);
        String processConfigKey = generateProcessConfigKey(properties);
        Long processConfigItemObjId;
        // The first row with a given key creates a PROCESS_CONFIG data artifact and later rows
        // reuse its object id; three rows sharing one key give one config item and three instance
        // rows.
        if (processConfigKeyMap.containsKey(processConfigKey)) {
            processConfigItemObjId = processConfigKeyMap.get(processConfigKey);
        } else {
            Pair<DataArtifact, Map<String, Object>> processConfigDArtifactAttrPair = IngestHelper
                    .addThreatItemAsTskDataArtifactWithExternalAttributes(
                            DataTypeName.PROCESS_CONFIG.toString(), properties, dataSourceId, dataSourceId, 
                            tskDataMapper, tskCase, caseDbTransaction);
            processConfigItemObjId = processConfigDArtifactAttrPair.getKey().getId();
            processConfigKeyMap.put(processConfigKey, processConfigItemObjId);
        }

        // Add entry to ext table
        properties.put(FieldName.PROCESS_CONFIG_ID.toString(), processConfigItemObjId);
        properties.put(FieldName.OBSERVATION_TYPE.toString(), CTProcessConfig.ObservationType.LOCAL_TRACE.toString());
        ctProcessInstanceExtTable.persist(processInstanceId, artifactId, dataSourceId, properties, tskDataMapper, tskCase, caseDbTransaction);

        // Only a Long TIME counts; an Integer or any other type leaves exTime at 0 and the row
        // adds nothing to the aggregates. Millisecond values above the int range are read back
        // from JSON as Long.
        Object executedTime = properties.get(FieldName.TIME.toString());
        if (executedTime != null) {
            long exTime = 0;
            if (executedTime instanceof Long) {
                exTime = (Long)executedTime;
            }
            if (exTime > 0) {
                Instant instant = Instant.ofEpochMilli(exTime);
                ZonedDateTime executedZTime = ZonedDateTime.ofInstant(instant, ZoneOffset.UTC);
                // The aggregate for a config item is created on first use and then updated with
                // each instance's UTC run time and artifact id.
                if (!processConfigAggregateDataMap.containsKey(processConfigItemObjId)) {
                    processConfigAggregateDataMap.put(processConfigItemObjId,
                            new ProcessInstanceAggregateData());
                }
                ProcessInstanceAggregateData aggregateData = processConfigAggregateDataMap.get(processConfigItemObjId);
                aggregateData.updateActivityTimes(executedZTime, artifactId);
            }
        }
    }

    /**
     * A failed delete is logged and the remaining files are still tried; the path map is not
     * cleared.
     */
    public void cleanup() {
        Collection<String> tempPaths = collectionIdToFileMap.values();
        for (String tempPath : tempPaths) {
            try {
                Files.delete(Paths.get(tempPath));
            } catch (IOException ex) {
                LOGGER.error("error cleaning up MigrateProcess", ex);
            }
        }
    }

    /**
     * Collects every CT_PROGRAM_RUN data artifact of the data source and writes one flattened
     * property map per artifact into this collection's temp file.
     */
    private void retrieveDataAndWriteFile(Long collectionId, Long dataSourceId) throws TskCoreException {
        BlackboardArtifact.Type artifactType = tskCase.getBlackboard().getArtifactType("CT_PROGRAM_RUN");
        List<DataArtifact> allDatatypeArtifacts = tskCase.getBlackboard().getDataArtifacts(artifactType.getTypeID(), dataSourceId);

        // Attributes are loaded in groups of 500 before the artifacts are read; 1200 artifacts
        // give batches of 500, 500 and 200.
        List<List<DataArtifact>> batches = Lists.partition(allDatatypeArtifacts, 500);

        for (List<DataArtifact> batch : batches) {
            tskCase.getBlackboard().loadBlackboardAttributes(batch);
        }

        ObjectMapper jsonMapper = new ObjectMapper();
        String tempPath = getTempPath(collectionId);
        // The path is recorded before the file is written, so cleanup still finds a partly written
        // file.
        collectionIdToFileMap.put(collectionId, tempPath);
        File tempFile = new File(tempPath);
        // Creates var/temp under the content directory when it does not exist yet.
        if (!tempFile.getParentFile().exists()) {
            tempFile.getParentFile().mkdirs();
        }
        try (JsonGenerator jGenerator = jsonMapper.getFactory().createGenerator(tempFile, JsonEncoding.UTF8)) {
            jGenerator.writeStartArray();
            for (DataArtifact dataArtifact : allDatatypeArtifacts) {
                Map<String, Object> properties = getAttributePropertiesFromArtifact(dataArtifact);
                // Both ids are stored so migrateProgramRun can remove them and use them as the
                // instance's object id and artifact id.
                properties.put(FieldName.ARTIFACT_OBJ_ID.toString(), dataArtifact.getId());
                properties.put(FieldName.ARTIFACT_ID.toString(), dataArtifact.getArtifactID());
                Object executedTime = properties.get(FieldName.TIME.toString());
                if (executedTime != null) {
                    // Copy the run time into START_TIME
                    properties.put(FieldName.START_TIME.toString(), executedTime);
                }
                // The collection id is stored with each row; migrateProgramRun sets it again from
                // the map entry.
                properties.put(FieldName.COLLECTION_ID.toString(), collectionId);
                jGenerator.writeObject(properties);
            }
            jGenerator.writeEndArray();
        } catch (IOException ex) {
            throw new TskCoreException("Error writing temp upgrade file", ex);
        }
    }
        
    /**
     * Merges the parsed JSON attributes of the artifact into one flat map; attributes of other
     * value types are ignored, and a key found in several attributes keeps the value from the last
     * one read.
     */
    private Map<String, Object> getAttributePropertiesFromArtifact(DataArtifact dataArtifact) throws TskCoreException {
        Map<String, Object> attribMap = new HashMap<>();
        List<BlackboardAttribute> dataArtifactAttributes = dataArtifact.getAttributes();

        for (BlackboardAttribute dataArtifactAttribute : dataArtifactAttributes) {
            Object value = null;
            if (dataArtifactAttribute.getAttributeType().getValueType() == BlackboardAttribute.TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.JSON) {
                String jsonString = dataArtifactAttribute.getValueString();
                if (StringUtils.isNotBlank(jsonString)) {
                    try {
                        // A value starting with "[" is parsed as a list, but only map values are
                        // merged below, so array-valued attributes add nothing.
                        if (jsonString.trim().startsWith("[")) {
                            value = JSONUtil.toList(jsonString);
                        } else {
                            value = JSONUtil.toMap(jsonString);
                        }
                    } catch (IOException ex) {
                        // A value that cannot be parsed is logged and skipped, leaving value null.
                        LOGGER.error("JSON Parsing exception. File extension : {}", jsonString, ex);
                    }

                }
                if (Objects.nonNull(value) && (value instanceof Map<?, ?>)) {
                    Map<String, Object> mapValues = (Map<String, Object>) value;
                    attribMap.putAll(mapValues);
                }
            }
        }
        return attribMap;
    }
}
