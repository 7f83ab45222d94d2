package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.core.TSKDataMapper;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.CaseDbAccessManager;
import org.sleuthkit.datamodel.DataArtifact;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;

/**
 * Data of an extension table for TSK artifacts
 */
public interface TSKExtTableData {

    /**
     * Db Insertion
     *
     * @param tskArtifact
     * @param recordObject
     * @param tskDataMapper
     * @param sleuthKitCase
     * @param trans
     * @return map of the persisted values
     * @throws TskCoreException
     */
    Map<String, Object> persist(DataArtifact tskArtifact,
            Map<String, Object> recordObject,
            TSKDataMapper tskDataMapper,
            SleuthkitCase sleuthKitCase,
            SleuthkitCase.CaseDbTransaction trans)
            throws TskCoreException;

    /**Utility for common attributes 
     * 
     * @param objectMap
     * @param collectionId
     * @param artifactObjId
     * @param artifactId
     * @param extractor 
     */
    default void updateItemBase(Map<String, Object> objectMap,
            Long collectionId,
            Long artifactObjId,
            Long artifactId,
            String extractor) {
    
        // Unlike the other helpers, these four keys are written even when the arguments are null,
        // replacing any earlier values.
        objectMap.put(FieldName.COLLECTION_ID.toString(), collectionId);
        objectMap.put(FieldName.ARTIFACT_OBJ_ID.toString(), artifactObjId);
        objectMap.put(FieldName.ARTIFACT_ID.toString(), artifactId);
        objectMap.put(FieldName.EXTRACTOR.toString(), extractor);
    }
    
    /**Utility to place sub map for score attributes
     * 
     * @param objectMap
     * @param significance
     * @param priority 
     */
    default void updateItemScore(Map<String, Object> objectMap,
            String significance,
            String priority) {
        // A new nested map is placed under SCORE on each call, replacing any previous score map;
        // significance is stored under the CONCLUSION key.
        Map<String, Object> scoreMap = new HashMap<>();
        scoreMap.put(FieldName.CONCLUSION.toString(), significance);
        scoreMap.put(FieldName.PRIORITY.toString(), priority);
        objectMap.put(FieldName.SCORE.toString(), scoreMap);
    }
    
    /**Utility to set user based attributes
     * 
     * @param objectMap
     * @param osAccountId
     * @param userID
     * @param userDomain
     * @param userSID
     * @param userFullName 
     */
    default void updateItemUser(Map<String, Object> objectMap,
            Long osAccountId,
            String userID,
            String userDomain,
            String userSID,
            String userFullName) {
        // Null, empty and whitespace-only strings are skipped, so such fields are absent from the
        // map rather than blank.
        if (StringUtils.isNotBlank(userID)) {
            objectMap.put(FieldName.USER_ID.toString(), userID);
        }
        if (StringUtils.isNotBlank(userDomain)) {
            objectMap.put(FieldName.USER_DOMAIN.toString(), userDomain);
        }
        if (StringUtils.isNotBlank(userSID)) {
            objectMap.put(FieldName.USER_SID.toString(), userSID);
        }
        if (StringUtils.isNotBlank(userFullName)) {
            objectMap.put(FieldName.FULL_NAME.toString(), userFullName);
        }
        if (osAccountId != null) {
            // Stored under a literal key rather than a FieldName; readers must use the same
            // spelling.
            objectMap.put("osAccountId", osAccountId);
        }
    }
    
    /**Utility to set Source Info attributes
     * 
     * @param objectMap
     * @param sourceType
     * @param subType
     * @param path
     * @param keyName
     * @param valueName
     * @param eventLogName
     * @param eventLogRecordId
     * @param eventLogEventId
     * @param wmiNameSpace
     * @param lastWriteTimestamp
     * @param sourceObjId 
     */
    default void updateItemSourceInfo(Map<String, Object> objectMap,
            String sourceType, String subType,
            String path,
            String keyName, String valueName,
            String eventLogName,
            String eventLogRecordId,
            String eventLogEventId,
            String wmiNameSpace,
            Long lastWriteTimestamp,
            Long sourceObjId) {
        
        // Only nulls are skipped here; unlike updateItemUser, empty or blank strings are still
        // stored.
        putIfNonNull(objectMap, FieldName.SOURCE_TYPE, sourceType);
        putIfNonNull(objectMap, FieldName.SUB_TYPE, subType);
        putIfNonNull(objectMap, FieldName.PATH, path);
        putIfNonNull(objectMap, FieldName.KEY_NAME, keyName);
        putIfNonNull(objectMap, FieldName.VALUE_NAME, valueName);
        putIfNonNull(objectMap, FieldName.EVENT_LOG_NAME, eventLogName);
        putIfNonNull(objectMap, FieldName.EVENT_LOG_RECORD_ID, eventLogRecordId);
        putIfNonNull(objectMap, FieldName.WMI_NAMESPACE, wmiNameSpace);
        putIfNonNull(objectMap, FieldName.LAST_WRITE_TIME, lastWriteTimestamp);
        putIfNonNull(objectMap, FieldName.EVENT_LOG_EVENT_ID, eventLogEventId);
        putIfNonNull(objectMap, FieldName.SOURCE_OBJ_ID, sourceObjId);
    }
    
    /**
     * Utility to set Long or Null value for prepared statement
     * 
     * @param statement
     * @param parameterIndex
     * @param value
     * @throws TskCoreException 
     */
    default void setLongOrNull(CaseDbAccessManager.CaseDbPreparedStatement statement,
                        int parameterIndex,
                        Long value) throws TskCoreException {
        // A null goes through setObject, so the parameter becomes SQL NULL rather than reaching
        // setLong.
        if (null == value) {
            statement.setObject(parameterIndex,null);
        }
        else {
            statement.setLong(parameterIndex, value);
        }
    }
    
    /**
     * Utility to set String or Null value for prepared statement
     * 
     * @param statement
     * @param parameterIndex
     * @param value
     * @throws TskCoreException 
     */
    default void setStringOrNull(CaseDbAccessManager.CaseDbPreparedStatement statement,
                        int parameterIndex,
                        String value) throws TskCoreException {
        // A null goes through setObject, so the parameter becomes SQL NULL.
        if (null == value) {
            statement.setObject(parameterIndex,null);
        }
        else {
            statement.setString(parameterIndex, value);
        }
    }   
    
    /**
     * Place Name value pair in Map if value is not null
     * @param objectMap
     * @param fieldName
     * @param value 
     */
    default void putIfNonNull(Map<String, Object> objectMap, FieldName fieldName, Object value) {
        if (null != value) {
            objectMap.put(fieldName.toString(), value);
        }
    }
    
    /**
     * Place Name value pair in Map if value is not null or zero
     * @param objectMap
     * @param fieldName
     * @param value 
     */
    default void putIfNonNullNumber(Map<String, Object> objectMap, FieldName fieldName, Object value) {
        // Non-numbers are dropped silently, and the zero test uses longValue, which truncates: 0.5
        // gives 0, so it is skipped as well.
        if (null != value && value instanceof Number && ((Number) value).longValue() != 0) {
            objectMap.put(fieldName.toString(), value);
        }
    }
    
    /**Utility to replace Null for Long.
     * 
     * @param inp
     * @return 0 if input is null otherwise input
     */
    default long getNonNullLong(Long inp) {
        // Null maps to 0, so callers cannot tell a missing value from a stored zero.
        if (null != inp) {
            return inp.longValue();
        }
        return 0;
    }
    
    /**
     * Query table records from db and add in to result map
     *
     * @param dbManager
     * @param tskArtifact
     * @return map of the queried values
     */
    Map<String, Object> query(CaseDbAccessManager dbManager,
            DataArtifact tskArtifact)
            throws TskCoreException;
    
}
