/*
 * Migrates user-login and RDP-event artifacts of each collection's data source into logon session
 * records, in two phases linked by temporary JSON files. prefetchData reads the artifacts, tries
 * to create OS accounts for them, and writes one JSON array per collection to a temp file whose
 * path it records by collection id. migrateUserLogins then streams each file back one object at a
 * time and turns each object into a logon session row plus a source-info row inside the caller's
 * case database transaction. The calls must run in that order, because migrateUserLogins relies on
 * the map, data source ids and data mapper set by prefetchData; cleanup deletes the temp files
 * afterwards.
 */
package com.dorrolia.df.cybertriage.core.upgrade.helper;

import com.dorrolia.df.cybertriage.core.TSKDataMapper;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.db.CTLogonSessionExtTable;
import com.dorrolia.df.cybertriage.core.db.CTSourceInfoExtTable;
import com.dorrolia.df.cybertriage.core.ingest.IngestHelper;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sleuthkit.datamodel.Blackboard;
import org.sleuthkit.datamodel.BlackboardArtifact;
import org.sleuthkit.datamodel.DataArtifact;
import org.sleuthkit.datamodel.Host;
import org.sleuthkit.datamodel.Image;
import org.sleuthkit.datamodel.OsAccount;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.sleuthkit.datamodel.TskDataException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds state for one incident and case across the prefetch, migrate and cleanup calls.
 */
public class MigrateUserLogin {

    private final static Logger LOGGER = LoggerFactory.getLogger(MigrateUserLogin.class);
    private final Long incidentId;
    private final SleuthkitCase tskCase;
    /**
     * Filled by prefetchData and read by migrateUserLogins; cleanup deletes each listed file but
     * leaves the entries in the map.
     */
    private final Map<Long, String> collectionIdToFileMap = new HashMap<>();
    /**
     * Set only by prefetchData, so migrateUserLogins throws NullPointerException if called before
     * it.
     */
    private Map<Long, Long> collectionDataSourceIds;
    /**
     * Created in prefetchData and used both to turn artifacts into maps and to persist the new
     * rows.
     */
    private TSKDataMapper tskDataMapper;
    private final CTLogonSessionExtTable ctLogonSessionExtTable = CTLogonSessionExtTable.getInstance();

    public MigrateUserLogin(Long pIncidentId, SleuthkitCase pTskCase) {
        this.incidentId = pIncidentId;
        this.tskCase = pTskCase;
    }

    /**
     * For each collection id to data source id pair, gathers the qualifying login maps with
     * getData and serializes them as one JSON array into a fresh temp file. A failure to build the
     * data mapper or to write a file is rethrown as TskCoreException; files written for earlier
     * collections stay recorded, so cleanup can still remove them.
     */
    public void prefetchData(Map<Long, Long> pCollectionDataSourceIds) throws TskCoreException, TskDataException {
        this.collectionDataSourceIds = pCollectionDataSourceIds;
        try {
            // Must exist before getData runs, since getData uses it to convert each artifact into
            // a property map.
            tskDataMapper = new TSKDataMapper(tskCase);
        } catch (Blackboard.BlackboardException ex) {
            throw new TskCoreException("Failed to migrate logons", ex);
        }

        for (Map.Entry<Long, Long> entry : pCollectionDataSourceIds.entrySet()) {
            Long collectionId = entry.getKey();
            Long dataSourceId = entry.getValue();
            List<Map<String, Object>> dataToLoadList = getData(dataSourceId);
            ObjectMapper jsonMapper = new ObjectMapper();
            String tempPath = getTempPath(collectionId);
            // The path is recorded before the write, so after a failed write cleanup may meet a
            // path with no file and will only log it.
            collectionIdToFileMap.put(collectionId, tempPath);
            try {
                File tempFile = new File(tempPath);
                // Creates the var/temp directory under the content directory on first use; if it
                // cannot be created, the IOException from writeValue reports it.
                if (!tempFile.getParentFile().exists()) {
                    tempFile.getParentFile().mkdirs();
                }
                jsonMapper.writeValue(tempFile, dataToLoadList);
            } catch (IOException ex) {
                throw new TskCoreException("Error writing temp upgrade file", ex);
            }

        }
    }

    /**
     * Reads each collection's temp file with a streaming parser, so only one login object is held
     * in memory at a time, and hands each to createLogonSession within the given transaction. A
     * file that does not start with a JSON array raises IllegalStateException, which is not
     * wrapped; read errors become TskCoreException.
     */
    public void migrateUserLogins(SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {

        for (Map.Entry<Long, Long> entry : collectionDataSourceIds.entrySet()) {
            try {

                Long collectionId = entry.getKey();
                Long dataSourceId = entry.getValue();

                String filePath = collectionIdToFileMap.get(collectionId);

                //insert the items in logon session
                ObjectMapper mapper = new ObjectMapper();
                JsonFactory jfactory = new JsonFactory();
                try ( JsonParser jParser = jfactory.createParser(Paths.get(filePath).toFile())) {
                    if (jParser.nextToken() != JsonToken.START_ARRAY) {
                        throw new IllegalStateException("Expected an array");
                    }
                    // Stops at the first token that is not an object start, normally END_ARRAY;
                    // readValue consumes the whole object, leaving the parser ready for the next
                    // nextToken call.
                    while (jParser.nextToken() == JsonToken.START_OBJECT) {
                        Map<String, Object> properties = mapper.readValue(jParser, new TypeReference<Map<String, Object>>() {
                        });
                        createLogonSession(collectionId, dataSourceId, properties, caseDbTransaction);

                    }
                }

            } catch (IOException ex) {
                throw new TskCoreException("Error reading temp upgrade file", ex);
            }

        }
    }

    /**
     * Builds logon session fields from one migrated map: collection id, login type, status,
     * direction, and TIME copied into START_TIME when present. Direction decides which side is
     * local: for INCOMING the remote host becomes the source, the destination host is the literal
     * "local" and the local account the destination; for OUTGOING the remote host becomes the
     * destination host and the local account the source. Records ending with no destination host
     * name, including any other direction and OUTGOING ones without a remote host, are logged and
     * skipped; the rest are persisted with their source info.
     */
    private void createLogonSession(Long collectionId, Long dataSourceId, Map<String, Object> properties, SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {

        Map<String, Object> logonSessionProperties = new HashMap<>();
        logonSessionProperties.put(FieldName.COLLECTION_ID.toString(), collectionId);
        logonSessionProperties.put(FieldName.LOGIN_TYPE.toString(), properties.get(FieldName.LOGIN_TYPE.toString()));
        logonSessionProperties.put(FieldName.LOGIN_STATUS.toString(), properties.get(FieldName.LOGIN_STATUS.toString()));
        logonSessionProperties.put(FieldName.DIRECTION.toString(), properties.get(FieldName.DIRECTION.toString()));
        if (properties.containsKey(FieldName.TIME.toString())) {
            logonSessionProperties.put(FieldName.START_TIME.toString(), properties.get(FieldName.TIME.toString()));
        }
        // An osAccountReference takes precedence; otherwise the numeric osAccountId is used. JSON
        // numbers can come back as Integer or Long, hence the Number cast, e.g. 42 read as Integer
        // becomes 42L.
        OsAccount userAccount = (OsAccount) properties.get("osAccountReference");
        Long osAccId = userAccount == null ? null : userAccount.getId();
        if (osAccId == null && properties.containsKey("osAccountId")) {
            osAccId = ((Number) properties.get("osAccountId")).longValue();
        }
        Long remoteOsAccId = null;

        // remoteOsAccountId is present only when getData managed to create a remote account for
        // this record.
        if (remoteOsAccId == null && properties.containsKey("remoteOsAccountId")) {
            remoteOsAccId = ((Number) properties.get("remoteOsAccountId")).longValue();
        }

        //for the incoming logon's -  source is remote and destination is local
        //for the outgoing logon's - source is local and destination is remote
        String directionString = (String) properties.get(FieldName.DIRECTION.toString());
        // Upper-cased before the enum lookup; a null direction is passed to fromString unchanged.
        directionString = directionString != null ? directionString.toUpperCase() : directionString;
        RelativeDirection direction = RelativeDirection.fromString(directionString);
        if (direction == RelativeDirection.INCOMING) {
            if (properties.containsKey(FieldName.REMOTE_HOST_NAME.toString())) {
                logonSessionProperties.put(FieldName.SOURCE_HOST_NAME.toString(), properties.get(FieldName.REMOTE_HOST_NAME.toString()));
            }
            String localHostName = "local";
            logonSessionProperties.put(FieldName.DESTINATION_HOST_NAME.toString(), localHostName);
            if (osAccId != null) {
                logonSessionProperties.put(FieldName.DESTINATION_OS_ACCOUNT_OBJ_ID.toString(), osAccId);
            }
            if (remoteOsAccId != null) {
                logonSessionProperties.put(FieldName.SOURCE_OS_ACCOUNT_OBJ_ID.toString(), remoteOsAccId);
            }
        } else if (direction == RelativeDirection.OUTGOING) {
            if (properties.containsKey(FieldName.REMOTE_HOST_NAME.toString())) {
                logonSessionProperties.put(FieldName.DESTINATION_HOST_NAME.toString(), properties.get(FieldName.REMOTE_HOST_NAME.toString()));
            }
            if (osAccId != null) {
                logonSessionProperties.put(FieldName.SOURCE_OS_ACCOUNT_OBJ_ID.toString(), osAccId);
            }
            if (remoteOsAccId != null) {
                logonSessionProperties.put(FieldName.DESTINATION_OS_ACCOUNT_OBJ_ID.toString(), remoteOsAccId);
            }
        }
        // Both checks are needed, because a REMOTE_HOST_NAME key that holds null is copied as a
        // null value.
        if (!logonSessionProperties.containsKey(FieldName.DESTINATION_HOST_NAME.toString()) || logonSessionProperties.get(FieldName.DESTINATION_HOST_NAME.toString()) == null) {
            LOGGER.error("Logon Session created from event does not have destination host name {}", properties);
            return;
        }
        // ARTIFACT_OBJ_ID and ARTIFACT_ID must be present as numbers here; the artifact object id
        // keys both persisted rows.
        Long artifactObjId = ((Number) properties.get(FieldName.ARTIFACT_OBJ_ID.toString())).longValue();
        Long artifactId = ((Number) properties.get(FieldName.ARTIFACT_ID.toString())).longValue();
        ctLogonSessionExtTable.persist(artifactObjId, artifactId, logonSessionProperties, tskDataMapper, tskCase, caseDbTransaction);

        // An absent source-info entry becomes an empty map, so a source-info row is still
        // persisted.
        Map<String, Object> srcInfo = (Map<String, Object>) properties.getOrDefault(FieldName.SOURCE_INFO.toString(), Collections.emptyMap());
        CTSourceInfoExtTable.getInstance().persist(artifactObjId, dataSourceId, srcInfo, tskDataMapper, tskCase, caseDbTransaction);
    }

    /**
     * Deletes every recorded temp file; a file that cannot be deleted or is already gone is logged
     * and the loop continues, so no IOException escapes.
     */
    public void cleanup() throws TskCoreException {
        Collection<String> tempPaths = collectionIdToFileMap.values();
        for (String tempPath : tempPaths) {
            try {
                Files.delete(Paths.get(tempPath));
            } catch (IOException e) {
                LOGGER.error("error cleaning up MigrateLogon", e);
            }
        }
    }

    /**
     * Yields <content dir>/var/temp/migrateUserLogin_<incident>_<collection>_<millis>.json; e.g.
     * incident 3 and collection 7 give migrateUserLogin_3_7_<millis>.json, and the millisecond
     * suffix keeps repeated runs apart.
     */
    private String getTempPath(Long collectionId) {
        return new StringBuilder()
                .append(LocalRuntimeConfigMgr.getRuntimeConfig().getContentDirectoryPath())
                .append(File.separator)
                .append("var").append(File.separator)
                .append("temp").append(File.separator)
                .append("migrateUserLogin_")
                .append(incidentId)
                .append("_")
                .append(collectionId)
                .append("_")
                .append(System.currentTimeMillis())
                .append(".json")
                .toString();
    }

    /**
     * Collects two artifact kinds from the data source as property maps. CT_USER_LOGIN artifacts
     * qualify only with TYPE "User Login", a login type other than LT_REMOTE_INTERACTIVE, and an
     * osAccountId; each CT_RDP_EVENT artifact with an osAccountId qualifies. Both kinds get an
     * account creation attempt that may add remoteOsAccountId. The data source is cast to Image,
     * so any other kind of data source raises ClassCastException.
     */
    private List<Map<String, Object>> getData(Long dataSourceId) throws TskCoreException, TskDataException {
        //fetch the artifacts, create an accounts and add it to input list
        List<Map<String, Object>> dataToLoadList = new ArrayList<>();

        Image image = (Image) tskCase.getDataSource(dataSourceId);
        Host targetHost = image.getHost();

        //get the user logins
        BlackboardArtifact.Type loginArtifactType = tskCase.getBlackboard().getArtifactType("CT_USER_LOGIN");
        List<DataArtifact> loginDataArtifacts = tskCase.getBlackboard().getDataArtifacts(loginArtifactType.getTypeID(), dataSourceId);
        // Loads attributes for the whole list in one batch before getMapFromArtifact reads them
        // artifact by artifact.
        tskCase.getBlackboard().loadBlackboardAttributes(loginDataArtifacts);

        for (DataArtifact dataArtifact : loginDataArtifacts) {
            Map<String, Object> properties = tskDataMapper.getMapFromArtifact(dataArtifact);
            Long osAccId = (Long) properties.get("osAccountId");
            String itemSubType = (String) properties.getOrDefault(FieldName.TYPE.toString(), "");
            String loginType = (String) properties.getOrDefault(FieldName.LOGIN_TYPE.toString(), "");
            // A "User Login" with any other login type, including an empty one, and an account id
            // is kept; the same record with LT_REMOTE_INTERACTIVE or without an account id is
            // dropped.
            if (itemSubType.equals("User Login") && !"LT_REMOTE_INTERACTIVE".equals(loginType) && osAccId != null) {
                createOsAccountsForItem(properties, targetHost, image);
                dataToLoadList.add(properties);
            }
        }
        BlackboardArtifact.Type rdpArtifactType = tskCase.getBlackboard().getArtifactType("CT_RDP_EVENT");
        List<DataArtifact> allDatatypeArtifacts = tskCase.getBlackboard().getDataArtifacts(rdpArtifactType.getTypeID(), dataSourceId);
        tskCase.getBlackboard().loadBlackboardAttributes(allDatatypeArtifacts);
        for (DataArtifact dataArtifact : allDatatypeArtifacts) {
            Map<String, Object> properties = tskDataMapper.getMapFromArtifact(dataArtifact);
            Long osAccId = (Long) properties.get("osAccountId");
            if (osAccId != null) {
                try {
                    IngestHelper.OSAccountActionOutcome outcome = IngestHelper.createRemoteOsAccount(DataTypeName.LOGON_SESSION, properties, true, targetHost, tskCase, image, tskDataMapper, incidentId);
                    if (outcome.getOsAccount().isPresent()) {
                        properties.put("remoteOsAccountId", outcome.getOsAccount().get().getId());
                    }
                } catch (Throwable ex) {
                    LOGGER.error("osAccount create failed. Input object {}", properties, ex);
                }
                dataToLoadList.add(properties);
            }
        }

        return dataToLoadList;
    }

    /**
     * Tries to create a remote OS account for one login map and stores its id as
     * remoteOsAccountId. Records described as a logon or credential validation failure for a
     * nonexistent user skip creation entirely; event id 529 still calls createRemoteOsAccount, but
     * with createUserAccount false. Creation errors are logged and swallowed, so they never stop
     * getData from keeping the record.
     */
    private void createOsAccountsForItem(Map<String, Object> properties, Host targetHost, Image image) {
        boolean createUserAccount = true;
        String type = (String) properties.getOrDefault(FieldName.TYPE.toString(), "");
        String descr = (String) properties.getOrDefault(FieldName.DESCRIPTION.toString(), "");
        Map<String, Object> srcInfo = (Map<String, Object>) properties.getOrDefault(FieldName.SOURCE_INFO.toString(), Collections.emptyMap());
        String eventLogEventId = (String) srcInfo.getOrDefault(FieldName.EVENT_LOG_EVENT_ID.toString(), "");
        if (descr.equals("Logon Failure, reason = User does not exist")
                || descr.equals("Credentials Validation Failure, reason = User does not exist")) {
            return;
        }

        if (eventLogEventId.equals("529")) {//no user account is created for events with event id 529
            createUserAccount = false;
        }

        try {
            IngestHelper.OSAccountActionOutcome outcome = IngestHelper.createRemoteOsAccount(DataTypeName.EVENT, properties, createUserAccount, targetHost, tskCase, image, tskDataMapper, incidentId);
            if (outcome.getOsAccount().isPresent()) {
                properties.put("remoteOsAccountId", outcome.getOsAccount().get().getId());
            }
        } catch (Throwable ex) {
            LOGGER.error("osAccount create failed. Input object {}", properties, ex);
        }

    }

}
