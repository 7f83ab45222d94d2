/*
 * Converts between flat property maps, keyed by JSON field names, and Sleuth Kit case objects:
 * blackboard artifacts and attributes, OS account attributes, file extended attributes and
 * analysis results. The constructor registers every artifact and attribute type in the case with
 * getOrAdd calls and freezes them into immutable bidirectional maps from FieldName to attribute
 * type, one map per artifact or analysis result type. Inbound conversion parses each key with
 * FieldName.fromJSONString and looks it up in the forward map. Outbound conversion resolves each
 * stored attribute's type by id and looks it up in the inverse map. Because every mapping is built
 * in the constructor and never changed, an instance must be built against the case before any
 * conversion, and it only handles the types registered there.
 */
package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.core.db.CTLogonSessionExtTable;
import com.dorrolia.df.cybertriage.core.db.CTProcessConfigExtTable;
import com.dorrolia.df.cybertriage.core.db.CTProcessInstanceExtTable;
import com.dorrolia.df.cybertriage.core.db.CTUserAccessedDataTable;
import com.dorrolia.df.cybertriage.core.db.CTWindowsEventExtTable;
import com.dorrolia.df.cybertriage.core.db.TSKExtTableData;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult.AnalysisResultFactory;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult.CTAnalysisResultType;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.NetworkConnectionDescriptor;
import com.dorrolia.df.cybertriage.cyberDbManager.AccountAdminPriv;
import com.dorrolia.df.cybertriage.cyberDbManager.AccountStatus;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.utils.JSONUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.AbstractAttribute;
import org.sleuthkit.datamodel.AbstractFile;
import org.sleuthkit.datamodel.AnalysisResult;
import org.sleuthkit.datamodel.Attribute;
import org.sleuthkit.datamodel.Blackboard.BlackboardException;
import org.sleuthkit.datamodel.BlackboardArtifact;
import org.sleuthkit.datamodel.BlackboardAttribute;
import org.sleuthkit.datamodel.BlackboardAttribute.ATTRIBUTE_TYPE;
import org.sleuthkit.datamodel.Content;
import org.sleuthkit.datamodel.DataArtifact;
import org.sleuthkit.datamodel.Host;
import org.sleuthkit.datamodel.HostAddress;
import org.sleuthkit.datamodel.OsAccount;
import org.sleuthkit.datamodel.OsAccount.OsAccountAttribute;
import org.sleuthkit.datamodel.OsAccount.OsAccountStatus;
import org.sleuthkit.datamodel.OsAccountRealm;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.sleuthkit.datamodel.TskData;
import org.sleuthkit.datamodel.TskData.TSK_FS_META_FLAG_ENUM;
import org.sleuthkit.datamodel.TskData.TSK_FS_NAME_FLAG_ENUM;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps the data from JSON objects to TSK objects.
 */
public class TSKDataMapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(TSKDataMapper.class);
    /**
     * Used to serialize nested values, such as source info, actions, PE header info or the
     * extended file field map, into one JSON string stored in a single attribute.
     */
    private final ObjectMapper OMAPPER = new ObjectMapper();
    /**
     * Builds attribute objects of the class each caller asks for, so the same conversion code can
     * yield BlackboardAttribute, Attribute or OsAccountAttribute instances.
     */
    private final TSKAttributeFactory af = new TSKAttributeFactory();

    private final boolean DO_NOT_LOG_DATA_FORMAT_EXCEPTIONS = true;
    /**
     * For each artifact type, the field names it stores as attributes and the attribute type for
     * each. Being a BiMap, a field name and an attribute type pair one to one inside each
     * artifact's map, so inverse() gives the attribute-type-to-field lookup used when reading
     * artifacts back. Types whose data live in extension tables have empty maps here.
     */
    private final Map<BlackboardArtifact.Type, BiMap<FieldName, BlackboardAttribute.Type>> attributeTypeMappingsForArtifacts;
    /**
     * Artifact types whose data are held in external extension tables, each paired with the table
     * manager singleton that handles it; process, processInstance and programRun share one table.
     */
    private final Map<BlackboardArtifact.Type, TSKExtTableData> extensionDataTableManager;
    /**
     * Analysis result types that carry extra attributes; the constructor fills in three types,
     * each mapping only EXTENDED_INFO.
     */
    private final Map<CTAnalysisResult.CTAnalysisResultType, BiMap<FieldName, BlackboardAttribute.Type>> attributeTypeMappingsForAnalyisResults;

    /**
     * Holds only FILE_EXTENDED_ATTRIBUTES: every field in extendedFileFields is packed into one
     * JSON attribute of this type rather than one attribute per field.
     */
    private final BiMap<FieldName, BlackboardAttribute.Type> fileExtAttributeMapping;
    /**
     * Fields stored as extended OS account attributes. ADMIN_PRIV is the one entry mapped to the
     * built-in TSK_IS_ADMIN type instead of a custom type, and it gets special handling both when
     * writing and when reading.
     */
    private final BiMap<FieldName, BlackboardAttribute.Type> osAccountAttributeMapping;

    /**
     * Keys are a data type name, or "dataType#subType" for data types that have subtypes, such as
     * each web artifact kind or each config item kind; getMapFromArtifact splits the key on '#' to
     * restore both values.
     */
    private final BiMap<String, BlackboardArtifact.Type> dataTypeToArtifactTypeMapping;
    /**
     * One analysis-result artifact type per CTAnalysisResultType constant, registered in the
     * ANALYSIS_RESULT category under the constant's name.
     */
    private final BiMap<CTAnalysisResult.CTAnalysisResultType, BlackboardArtifact.Type> analysisResultTypeToArtifactTypeMapping;
    /**
     * Index by type id of the data artifact types in dataTypeToArtifactTypeMapping;
     * getMapFromArtifact uses it to turn an artifact's numeric type id back into the type object
     * used as a key elsewhere.
     */
    private final Map<Integer, BlackboardArtifact.Type> artifactTypeIdToArtifactTypeMapping;
    /**
     * Index by type id of the analysis-result artifact types in
     * analysisResultTypeToArtifactTypeMapping.
     */
    private final Map<Integer, BlackboardArtifact.Type> analysisResultTypeIdToAnalysisResultMapping;
    /**
     * Every attribute type used by any mapping, keyed by type id. getMapFromAttributes uses it to
     * swap an attribute's type for the instance held in the mappings, so the inverse BiMap lookup
     * finds it.
     */
    private final Map<Integer, BlackboardAttribute.Type> attributeTypeIdToAttributeTypeMapping;

    //Artifact Types
    private final BlackboardArtifact.Type targetInfo;
    /**
     * Along with targetInfo, these types are kept as fields because the mapping tables and the
     * extension table map refer to them after their creation, and getAttributesFromMap compares
     * incoming type names with targetInfo, collectionInfo and hostInfo.
     */
    private final BlackboardArtifact.Type collectionInfo;
    private final BlackboardArtifact.Type hostInfo;
    private final BlackboardArtifact.Type startupProgram;
    private final BlackboardArtifact.Type registryEntry;
    private final BlackboardArtifact.Type scheduledTask;
    private final BlackboardArtifact.Type programRun;
    private final BlackboardArtifact.Type process;
    private final BlackboardArtifact.Type processConfig;
    private final BlackboardArtifact.Type processInstance;
    private final BlackboardArtifact.Type userLogin;
    private final BlackboardArtifact.Type dataAccessed;
    private final BlackboardArtifact.Type logonSession;
    private final BlackboardArtifact.Type windowsEvent;

    /**
     * Constructs the attributes of an artifact type from a map of properties.
     *
     * @param <T> Return type for Attribute.
     * @param klazz: Expected return value.
     * @param tskArtifactType: The artifact type.
     * @param properties: Map of Object properties
     * @return List of objects of type T.
     */
    public final <T> List<T> getAttributesFromMap(Class<T> klazz, BlackboardArtifact.Type tskArtifactType, Map<String, Object> properties) throws TskCoreException {

        // Precondition: the artifact type must be one registered in the constructor, because the
        // private overload calls isEmpty on this map without a null check.
        BiMap<FieldName, BlackboardAttribute.Type> attributesMappingForArtifact
                = attributeTypeMappingsForArtifacts.get(tskArtifactType);

        // Passes the type name too, so the overload can exempt the target, collection and host
        // info types from the field skip list and name the type in its log messages.
        return getAttributesFromMap(klazz, attributesMappingForArtifact, properties, tskArtifactType.getTypeName());
    }

    /**
     * Converts account properties into OsAccountAttribute objects tied to the given account, host
     * and source. Each field is converted inside its own try block, so a field that fails to parse
     * or convert is logged and dropped while the rest are still returned.
     */
    public final List<OsAccountAttribute> getOsAccountAttributesFromMap(Map<String, Object> properties, OsAccount osAccount, Host host, Content sourceObj) {
        List<OsAccountAttribute> osAccountAttributes = new ArrayList<>();
        for (String fieldNameString : properties.keySet()) {

            // Checked before parsing, so this key never reaches FieldName.fromJSONString.
            if ("osAccountReference".equals(fieldNameString)) {
                //Ignore; not stored in DB.
                continue;
            }
            FieldName fieldName = null;
            try {
                // An IllegalArgumentException raised here or during conversion is caught below and
                // logged at debug level, so that field is skipped.
                fieldName = FieldName.fromJSONString(fieldNameString);
                //unused; We capture Object-Id; timestamp; not used elsewhere.
                if (fieldName == FieldName.COLLECTION_ID
                        || fieldName == FieldName.TIMESTAMP
                        || fieldName == FieldName.TYPE
                        || fieldName == FieldName.SCORE
                        || fieldName == FieldName.ARTIFACT_OBJ_ID
                        || fieldName == FieldName.OBJECT_ID
                        || fieldName == FieldName.SOURCE_INFO
                        || fieldName == FieldName.DATA_SOURCE_OBJ_ID
                        || fieldName == FieldName.ANALYSIS_RESULTS
                        || fieldName == FieldName.USER_SID
                        || fieldName == FieldName.USER_ID
                        || fieldName == FieldName.USER_DOMAIN
                        || fieldName == FieldName.CATEGORY
                        || fieldName == FieldName.CRITERIA
                        || fieldName == FieldName.ACCOUNT_STATUS
                        || Objects.isNull(properties.get(fieldNameString))) {
                    continue;
                }

                // Unlike the artifact path, fields without an account mapping are skipped
                // silently, with no error logged.
                BlackboardAttribute.Type attributeType = osAccountAttributeMapping.get(fieldName);

                if (Objects.isNull(attributeType)) {
                    continue;
                }
                
                FieldName name = fieldName;

                // ADMIN_PRIV becomes a TSK_IS_ADMIN integer whose scope carries the meaning.
                // "domain" gives 1 with a null host (account-wide), "local" gives 1 scoped to the
                // host, and "none" gives 0 scoped to the host. Matching is case-sensitive and any
                // other string adds nothing. Trace: "local" yields value 1 with the host set,
                // which getMapFromOsAccount reads back as LOCAL.
                if (fieldName == FieldName.ADMIN_PRIV) {
                    String adminPriv = (String) properties.getOrDefault(FieldName.ADMIN_PRIV.toString(), "");
                    switch (adminPriv) {
                        case "domain" -> {
                            osAccountAttributes.add(af.create(
                                    attributeType, 1, osAccount, null, sourceObj));
                        }
                        case "local" -> {
                            osAccountAttributes.add(af.create(
                                    attributeType, 1, osAccount, host, sourceObj));
                        }
                        case "none" -> {
                            osAccountAttributes.add(af.create(
                                    attributeType, 0, osAccount, host, sourceObj));
                        }
                    }
                    // Prevents the generic add at the end of the loop from storing the raw admin
                    // string as a second attribute.
                    continue;
                }

                if (fieldName == FieldName.SOURCE_INFO) {
                    String sourceInfoJSONString = OMAPPER.writeValueAsString(properties.get(fieldNameString));
                    osAccountAttributes.add(af.create(
                            attributeType, sourceInfoJSONString, osAccount, host, sourceObj));

                    continue;
                }
                // The raw property value is handed to the factory as is; a TskCoreException or
                // IllegalArgumentException from the conversion is caught below and costs only this
                // field.
                osAccountAttributes.add(af.create(
                        attributeType, properties.get(fieldNameString), osAccount, host, sourceObj));

            } catch (JsonProcessingException ex) {
                // JSON serialization failures are logged with the field and the whole property
                // map, and the loop continues with the next key.
                LOGGER.error("Conversion to JSON failed {} => {}", fieldName, properties, ex);
            } catch (TskCoreException ex) {
                LOGGER.error("Exception raised. Object value to attribute conversion.{} {} {}", "userAccount", fieldName, properties, ex);
            } catch (IllegalArgumentException ex) {
                if (VersionInfo.getBuildType() != VersionInfo.BuildType.RELEASE) {
                }
                // Data format problems are logged only at debug level, so malformed values from
                // the collection data do not reach the error log.
                LOGGER.debug("Data format error: {}.{} : {}. Properties: {}", "userAccount", fieldNameString, properties.get(fieldNameString), properties);
            }
        }
        // May be empty when every key was skipped or failed; never null.
        return osAccountAttributes;
    }

    /**
     * Query method to check if an Artifact has associated data stored in
     * external extension table.
     *
     * @param artifactType
     * @return true if there are attributes in extension table.
     */
    public final boolean isAttributesSavedInExternalTables(BlackboardArtifact.Type artifactType) {
        // Returns true for processConfig, processInstance, process, programRun, dataAccessed,
        // logonSession and windowsEvent, the seven keys put into the extension table map by the
        // constructor.
        return this.extensionDataTableManager.containsKey(artifactType);
    }

    /**
     *
     * @param artifactType
     * @return Data Manager instances or null if the artifact doesn't support
     * same.
     */
    public final TSKExtTableData getExternalTableDataManager(BlackboardArtifact.Type artifactType) {
        // Returns the shared table manager singleton for the type, or null for any type not in the
        // extension table map.
        return this.extensionDataTableManager.get(artifactType);
    }

    /**
     * Constructs a list of attributes as generic attribute type from Map. This
     * method can be used for get the attributes for all the CyberTriage entity
     * types except Account Object; account attribute type has isAdmin
     * attribute. This is special attribute and we cannot create a common
     * attribute object. The account and files attributes are special and are
     * handle separately.
     *
     * @param <T> Attribute type to return
     * @param klazz; AbstractAttribute derived instance.
     * @param attributesMappingForArtifact; attribute mapping associated with
     * the artifact; attribute names and attribute mappings.
     * @param properties
     * @return
     * @throws TskCoreException
     */
    private final <T> List<T> getAttributesFromMap(Class<T> klazz, BiMap<FieldName, BlackboardAttribute.Type> attributesMappingForArtifact, Map<String, Object> properties, String artifactTypeName) throws TskCoreException {

        // The result list is always new and mutable; fields that are skipped or fail conversion
        // simply leave no entry.
        List<T> attributes = new ArrayList<>();

        // Types registered with an empty mapping, such as processConfig, processInstance,
        // dataAccessed, logonSession and windowsEvent, keep their data in extension tables, so
        // they yield no attributes at all.
        if (attributesMappingForArtifact.isEmpty()) {
            return attributes;
        }

        for (String fieldNameString : properties.keySet()) {

            // Have this check first. It is not an attribute.
            if ("osAccountReference".equals(fieldNameString)) {
                continue;
            }

            FieldName fieldName = null;
            try {
                // An IllegalArgumentException from this parse or from conversion lands in the
                // first catch below and drops only this field.
                fieldName = FieldName.fromJSONString(fieldNameString);
                // The skip list applies unless both the artifact is target, collection or host
                // info and the field is COLLECTION_ID or TIMESTAMP. Trace: hostInfo with TIMESTAMP
                // makes both sides false, so the field goes on to the mapping lookup and is
                // stored. hostInfo with SCORE makes the second side true and SCORE is skipped.
                // process with TIMESTAMP makes the first side true and it is skipped. For
                // collectionInfo, whose mapping has no TIMESTAMP, an exempt TIMESTAMP reaches the
                // not-found branch below.
                if ((!artifactTypeName.equals(this.targetInfo.getTypeName())
                        && !artifactTypeName.equals(this.collectionInfo.getTypeName())
                        && !artifactTypeName.equals(this.hostInfo.getTypeName()))
                        || (fieldName != FieldName.COLLECTION_ID && fieldName != FieldName.TIMESTAMP)) {
                    // Collection Info, Target Info and Host Info keep their collection id and timestamp.
                    if (fieldName == FieldName.COLLECTION_ID
                            || fieldName == FieldName.TIMESTAMP
                            || fieldName == FieldName.TYPE
                            || fieldName == FieldName.ANALYSIS_RESULTS
                            || fieldName == FieldName.SCORE
                            || fieldName == FieldName.ARTIFACT_OBJ_ID
                            || fieldName == FieldName.OBJECT_ID
                            || fieldName == FieldName.DATA_SOURCE_OBJ_ID
                            || fieldName == FieldName.CATEGORY
                            || fieldName == FieldName.CRITERIA
                            || Objects.isNull(properties.get(fieldNameString))) {
                        //We capture Object-Id; timestamp; not used elsewhere.

                        continue;
                    }

                }
                // The BiMap lookup decides whether this artifact type stores the field; the same
                // FieldName can map to a different attribute type for another artifact only if the
                // constructor built it that way.
                BlackboardAttribute.Type attributeType = attributesMappingForArtifact.get(fieldName);

                // A field with no mapping for this artifact is dropped. An error is logged only
                // when the value is non-blank, so keys sent with an empty or whitespace string are
                // ignored silently.
                if (Objects.isNull(attributeType)) {
                    if (properties.get(fieldNameString) != null && StringUtils.isNotBlank(properties.get(fieldNameString).toString())) {
                        LOGGER.error("Attribute mapping not found for TSK Artifact: {}.{}: {} ",
                                artifactTypeName, fieldName, properties.get(fieldName.toString()));
                    }
                    continue;
                }

                switch (fieldName) {
                    // Stored as a Boolean that is true only when the value's text, lowercased, is
                    // exactly "yes" or "true". For example "Yes" and "TRUE" give true, while "1"
                    // or "y" give false.
                    case IS_SERVICE:
                        attributes.add(af.create(klazz, attributeType, Boolean.valueOf(
                                Arrays.asList("yes", "true")
                                        .contains(properties.get(FieldName.IS_SERVICE.toString()).toString().toLowerCase()))));
                        break;

                    // Host names are lowercased before storing, so "HOST-A" and "host-a" are saved
                    // as the same value "host-a".
                    case REMOTE_HOST_NAME:
                    case LOCAL_HOST_NAME:
                    case ORIGINAL_HOST_NAME:
                        attributes.add(af.create(klazz, attributeType,
                                properties.get(fieldNameString).toString().toLowerCase()));
                        break;
                    // Nested structures are serialized whole into one JSON string. If the
                    // attribute's value type is JSON or BYTE, getMapFromAttributes parses the
                    // string back into a list or map when reading.
                    case SOURCE_INFO:
                    case ACTIONS:
                    case PE_HEADER_INFO:
                    case HISTORY:
                    case SOURCES:
                    case WIN_DRIVE_INFO:
                        String jsonString = OMAPPER.writeValueAsString(properties.get(fieldName.toString()));
                        // Serialize whole source info
                        attributes.add(af.create(klazz, attributeType, jsonString));

                        break;
                    // Any other field stores its raw value and leaves type conversion to the
                    // factory.
                    default:
                        attributes.add(af.create(klazz, attributeType, properties.get(fieldNameString)));
                        break;
                }
            } catch (IllegalArgumentException ex) {

                if (VersionInfo.getBuildType() != VersionInfo.BuildType.RELEASE) {
                }
                // The field is dropped and the loop continues; data format problems stay at debug
                // level so bad collection values do not flood the log.
                LOGGER.debug("Data format error: {}.{} : {}. Properties:{}",
                        artifactTypeName, fieldNameString, properties.get(fieldNameString), properties);
            } catch (JsonProcessingException ex) {
                // A serialization failure loses only the current field; the remaining keys are
                // still converted.
                LOGGER.error("Conversion to JSON failed {} => {}", fieldName, properties, ex);
            } catch (TskCoreException ex) {
                // A conversion failure in the case layer is logged with the artifact type and
                // field, and the remaining keys are still processed.
                LOGGER.error("Exception raised. Object value to attribute conversion.{} {} {}", artifactTypeName, fieldName, properties, ex);
            }

        }
        // Returns only the attributes that survived filtering and conversion, in the iteration
        // order of the property map's keys.
        return attributes;
    }

    /**
     *
     * @param <T>
     * @param klazz BlackboardAttribute
     * @param properties
     * @param ctAnalysisResultType Analysis result type
     * @return
     * @throws org.sleuthkit.datamodel.TskCoreException
     */
    public final <T> List<T> getAnalysisResultAttributesFromMap(
            Class<T> klazz, Map<String, Object> properties,
            CTAnalysisResultType ctAnalysisResultType) throws TskCoreException {

        // Unlike the artifact path, there is no skip list and no null-value filter here: every
        // recognized key in the map is converted.
        List<T> attributes = new ArrayList<>();

        // Types outside the three configured in the constructor fall back to an empty mapping
        // rather than null, so the loop below does not dereference a missing map.
        BiMap<FieldName, BlackboardAttribute.Type> attributesMappingForAnalysisResult
                = attributeTypeMappingsForAnalyisResults.getOrDefault(ctAnalysisResultType, ImmutableBiMap.of());

        for (String fieldNameString : properties.keySet()) {

            FieldName fieldName = null;
            try {

                fieldName = FieldName.fromJSONString(fieldNameString);

                BlackboardAttribute.Type attributeType = attributesMappingForAnalysisResult.get(fieldName);

                // A TskCoreException from the factory is not caught in this method, so it ends the
                // whole call instead of skipping one field.
                attributes.add(af.create(klazz, attributeType, properties.get(fieldNameString)));

            } catch (IllegalArgumentException ex) {

                // An unrecognized field name is dropped. Release builds log a short warning, while
                // other builds log an error with the stack trace so that gaps in FieldName stand
                // out during development.
                if (VersionInfo.getBuildType() == VersionInfo.BuildType.RELEASE) {
                    LOGGER.warn("Collection tool sending a field that is not recognized: {}", fieldNameString);
                } else {
                    LOGGER.error("Found field: {} in JSON but no definition in FieldName.", fieldNameString, ex);
                }
            }

        }
        return attributes;
    }

    /**
     * Convert the attributes to Map. The mapping passed in is the inverse of
     * the field name to attribute type mapping.
     *
     * @param attributes: Attributes to convert to Map.
     * @param attributeTypeToFieldNameMapping: Mapping information. Using flipped mapping.
     * @return Map of attributes. The attributes are flattened with JSON String
     * expanded out in Map.
     * @throws TskCoreException
     */
    public final Map<String, Object> getMapFromAttributes(List<? extends AbstractAttribute> attributes,
            BiMap<BlackboardAttribute.Type, FieldName> attributeTypeToFieldNameMapping) throws TskCoreException {

        // Built fresh for each call; the caller receives a mutable HashMap.
        Map<String, Object> attribMap = new HashMap<>();

        for (AbstractAttribute attribute : attributes) {

            // Swaps the attribute's type for the instance held in the constructor's tables,
            // matched by id, so the inverse BiMap lookup on the next line succeeds. Attributes
            // must be of a type registered by this mapper, or attrType is null here.
            BlackboardAttribute.Type attrType = this.attributeTypeIdToAttributeTypeMapping.get(attribute.getAttributeType().getTypeID());
            FieldName fn = attributeTypeToFieldNameMapping.get(attrType);
            Object value = null;
            // The value type decides which getter reads the attribute; a type that reaches the
            // default branch leaves value null and the attribute is left out of the result.
            switch (attrType.getValueType()) {

                // BYTE and JSON attributes are both read as JSON text. Text starting with "["
                // becomes a List, anything else a Map; for example "[1,2]" gives a list of two
                // numbers and "{\"a\":1}" gives a map with key a. Blank text or a parse error
                // leaves value null, so the attribute is omitted.
                case BYTE:
                case JSON:
                    String jsonString = attribute.getValueString();
                    if (StringUtils.isNotBlank(jsonString)) {
                        try {
                            if (jsonString.trim().startsWith("[")) {
                                value = JSONUtil.toList(jsonString);
                            } else {
                                value = JSONUtil.toMap(jsonString);
                            }
                        } catch (IOException ex) {
                            LOGGER.error("JSON Parsing exception. File extension : {}", jsonString, ex);
                        }
                    }
                    break;
                // Date-times are returned as their raw long value, the same getter used for LONG
                // attributes.
                case DATETIME:
                case LONG:
                    value = attribute.getValueLong();
                    break;
                case DOUBLE:
                    value = attribute.getValueDouble();

                    break;
                case INTEGER:

                    value = attribute.getValueInt();

                    break;
                case STRING:
                    value = attribute.getValueString();
                    break;
                default:
                    break;
            }
            // Null values are never written, so a missing key in the result means no usable value,
            // not a null entry.
            if (Objects.nonNull(value)) {
                // The JSON data attribute is flattened: its map entries are merged into the top
                // level instead of being nested under their own key. For example
                // {"url":"u","title":"t"} adds the keys url and title directly. Where keys
                // collide, whichever entry is put later in the loop wins.
                if (fn == FieldName.JSON_DATA_ATTRIBUTE && value instanceof Map) {

                    Map<String, Object> mapValues = (Map<String, Object>) value;
                    attribMap.putAll(mapValues);
                } else {
                    // Every other value, including a JSON list stored in the JSON data attribute,
                    // goes under the field's own name.
                    attribMap.put(fn.toString(), value);
                }
            }

        }
        return attribMap;
    }

    /**
     * Converts map of attributes and properties to file attribute to be added
     * to file.
     *
     * @param properties
     * @return
     * @throws TskCoreException
     */
    public final List<Attribute> getFileAttributesFromMap(Map<String, Object> properties) throws TskCoreException {

        // Convert extended file attributes to Attribute for storing in
        // files extended attribute
        Map<String, Object> extended = new HashMap<>();
        // Only the fields listed in extendedFileFields are packed. A key present with a null value
        // is still copied, because containsKey is checked rather than the value.
        for (FieldName extendedFileField : extendedFileFields) {
            if (properties.containsKey(extendedFileField.toString())) {
                extended.put(extendedFileField.toString(),
                        properties.get(extendedFileField.toString()));
            }
        }
        try {
            BlackboardAttribute.Type fileExtBBAttributeType = this.fileExtAttributeMapping.get(FieldName.FILE_EXTENDED_ATTRIBUTES);
            // Jackson writes an empty map as "{}", so a file with no extended fields still gets
            // one attribute holding an empty JSON object.
            String fileExtJson = OMAPPER.writeValueAsString(extended);
            // Always exactly one attribute, returned as an immutable list.
            return ImmutableList.of(af.create(Attribute.class, fileExtBBAttributeType, fileExtJson));

        } catch (JsonProcessingException ex) {
            LOGGER.error("Error generating json for file ext ", ex);
            // Wraps the JSON failure so callers deal only with TskCoreException.
            throw new TskCoreException("Error generating file ext json", ex);
        }
    }

    /**
     * Generates JSON Attribute of all the attributes associated with the
     * artifact.
     *
     * @param tskArtifactType
     * @param properties
     * @return
     * @throws TskCoreException
     */
    public final Optional<BlackboardAttribute> getJSONAttributeFromMap(
            BlackboardArtifact.Type tskArtifactType,
            Map<String, Object> properties) throws TskCoreException {

        // The same mapping serves both directions: forward to build attributes and, through
        // inverse(), to flatten them back into named values.
        BiMap<FieldName, BlackboardAttribute.Type> attributesMappingForArtifact
                = attributeTypeMappingsForArtifacts.get(tskArtifactType);
        //Create attributes
        List<BlackboardAttribute> attributes = getAttributesFromMap(BlackboardAttribute.class, tskArtifactType, properties);
        //Flatten the values out to be more developer consumable.
        Map<String, Object> valueMap = getMapFromAttributes(attributes, attributesMappingForArtifact.inverse());
        try {
            // In the constructor, only the five web artifact types and userLogin include
            // JSON_DATA_ATTRIBUTE in their mapping.
            BlackboardAttribute.Type jsonAttribute = attributesMappingForArtifact.get(FieldName.JSON_DATA_ATTRIBUTE);

            String _json = OMAPPER.writeValueAsString(valueMap);
            // When no exception is thrown, the Optional always holds a value.
            return Optional.of(af.create(BlackboardAttribute.class, jsonAttribute, _json));
        } catch (JsonProcessingException ex) {
            LOGGER.error("Error generating json for {} ", tskArtifactType, ex);
            throw new TskCoreException("Error generating json for" + tskArtifactType, ex);
        }
    }

    public final Set<String> getFieldnamesByArtifactType(BlackboardArtifact.Type tskArtifactType) {
        BiMap<FieldName, BlackboardAttribute.Type> attributesMappingForArtifact
                = attributeTypeMappingsForArtifacts.get(tskArtifactType);
        // Returns the field names as strings; for the extension-table types with empty mappings
        // the set is empty.
        return attributesMappingForArtifact.keySet()
                .stream().map(fn -> fn.toString())
                .collect(Collectors.toSet());
    }

    /**
     * Converts File to Map. Does not capture all the information associated
     * with the file.
     *
     * @param file
     * @return
     * @throws TskCoreException
     */
    public final Map<String, Object> getMapFromFile(AbstractFile file) throws TskCoreException {

        // Builds the map from core file properties first and adds the extended JSON fields and
        // identifiers afterwards.
        Map<String, Object> attrMap = new HashMap<>();
        attrMap.put(FieldName.FILE_NAME.toString(), file.getName());
        attrMap.put(FieldName.PATH.toString(), file.getParentPath());
        attrMap.put(FieldName.FILE_SIZE.toString(), file.getSize());
        // IS_DELETED reflects the unallocated metadata flag, and IS_NAME_DELETED on the next line
        // reflects the unallocated flag on the directory name entry; the two can differ.
        attrMap.put(FieldName.IS_DELETED.toString(), file.isMetaFlagSet(TSK_FS_META_FLAG_ENUM.UNALLOC));
        attrMap.put(FieldName.IS_NAME_DELETED.toString(), file.isDirNameFlagSet(TSK_FS_NAME_FLAG_ENUM.UNALLOC));

        // The owner's id is stored under USER_SID, and only when the file reports one.
        if (file.getOwnerUid().isPresent()) {
            attrMap.put(FieldName.USER_SID.toString(), file.getOwnerUid().get());
        }

        if (file.getOsAccountObjectId().isPresent()) {
            attrMap.put("osAccountId".toString(), file.getOsAccountObjectId().get());
        }
        // The hash and MIME fields are added only when present, so a missing key means the value
        // was never computed or set.
        if (Objects.nonNull(file.getMd5Hash())) {
            attrMap.put(FieldName.MD5_HASH.toString(), file.getMd5Hash());
        }
        if (Objects.nonNull(file.getSha256Hash())) {
            attrMap.put(FieldName.SHA256_HASH.toString(), file.getSha256Hash());
        }
        if (Objects.nonNull(file.getSha1Hash())) {
            attrMap.put(FieldName.SHA1_HASH.toString(), file.getSha1Hash());
        }
        if (Objects.nonNull(file.getMIMEType())) {
            attrMap.put(FieldName.FILE_MIME_TYPE.toString(), file.getMIMEType());
        }
        if (Objects.nonNull(file.getMetaType())) {
            // Directories become "Dir" and every other metadata type becomes "Reg".
            attrMap.put(FieldName.META_TYPE.toString(), file.getMetaType() == TskData.TSK_FS_META_TYPE_ENUM.TSK_FS_META_TYPE_DIR ? "Dir" : "Reg");
        }

        try {
            // Expands the JSON written by getFileAttributesFromMap into top-level keys, so fields
            // such as MODIFY_DATE or SOURCE_INFO sit beside the core properties.
            for (Attribute attribute : file.getAttributes()) {
                if (attribute.getAttributeType() == this.fileExtAttributeMapping.get(FieldName.FILE_EXTENDED_ATTRIBUTES)) {
                    String fileExtJson = attribute.getValueString();
                    attrMap.putAll(JSONUtil.toMap(fileExtJson));
                }
            }
        } catch (IOException ex) {
            // A parse failure is logged and the file's other properties are still returned.
            LOGGER.error("Error processing extended file attribute json");
        }
        // These entries are written after the extended JSON is merged, so they replace any
        // same-named keys from it; the file id serves as both object id and artifact object id.
        attrMap.put(FieldName.OBJECT_ID.toString(), file.getId());
        attrMap.put(FieldName.ARTIFACT_OBJ_ID.toString(), file.getId());
        attrMap.put(FieldName.DATA_TYPE.toString(), DataTypeName.FILE.toString());

        return attrMap;
    }

    public final Map<String, Object> getMapFromOsAccount(OsAccount osAccount, OsAccountRealm realm, Host host) throws TskCoreException {

        Map<String, Object> attrMap = new HashMap<>();
        // Absent identity parts become empty strings, never null; only the first realm name is
        // used as the domain.
        attrMap.put(FieldName.USER_SID.toString(), osAccount.getAddr().orElse(""));
        attrMap.put(FieldName.USER_ID.toString(), osAccount.getLoginName().orElse(""));
        attrMap.put(FieldName.USER_DOMAIN.toString(), realm.getRealmNames().stream().findFirst().orElse(""));
        attrMap.put(FieldName.FULL_NAME.toString(), osAccount.getFullName().orElse(""));

        // An account with no status counts as UNKNOWN, which lets the stored attribute value
        // supply a status below.
        OsAccountStatus osAccountStatus = osAccount.getOsAccountStatus().orElse(OsAccountStatus.UNKNOWN);
        AccountStatus accountStatus = AccountStatus.fromOsAccountStatus(osAccountStatus);

        // Keeps account-wide attributes, which have no host id, and those scoped to this host,
        // while dropping other hosts' values. The host must be non-null whenever some attribute
        // carries a host id.
        List<OsAccountAttribute> osAccountAttributes
                = osAccount.getExtendedOsAccountAttributes().stream()
                        .filter(
                                ac -> !ac.getHostId().isPresent() || ac.getHostId().get() == host.getHostId())
                        .collect(Collectors.toList());
        // Stored attributes go through the generic reader with the inverted account mapping, so
        // ACCOUNT_STATUS and ADMIN_PRIV can appear here in raw form before the steps below rewrite
        // them.
        attrMap.putAll(this.getMapFromAttributes(osAccountAttributes, this.osAccountAttributeMapping.inverse()));

        // Looks up TSK_IS_ADMIN by type id among the filtered attributes; the first match decides
        // ADMIN_PRIV.
        Optional<OsAccountAttribute> isAdminAttr = osAccountAttributes.stream()
                .filter(ac -> ac.getAttributeType().getTypeID()
                == BlackboardAttribute.ATTRIBUTE_TYPE.TSK_IS_ADMIN.getTypeID()).findFirst();

        // The OsAccount's own status wins. Only when it is UNKNOWN is the stored attribute string
        // parsed, and it is used only if it parses to something other than UNKNOWN. For example,
        // status UNKNOWN with a stored "disabled" string would take the parsed status when
        // AccountStatus.fromString recognizes that text.
        if (accountStatus == AccountStatus.UNKNOWN) {
            String status = (String) attrMap.get(FieldName.ACCOUNT_STATUS.toString());

            if (StringUtils.isNotEmpty(status)) {
                AccountStatus attributeAccountStatus = AccountStatus.fromString(status);
                if (attributeAccountStatus != AccountStatus.UNKNOWN) {
                    accountStatus = attributeAccountStatus;
                }
            }
        }
        // Always overwrites any raw ACCOUNT_STATUS value from the attributes with the resolved
        // status as a string.
        attrMap.put(FieldName.ACCOUNT_STATUS.toString(), accountStatus.toString());

        // Reverses the encoding in getOsAccountAttributesFromMap. A host-scoped value of 1 gives
        // LOCAL and an account-wide value of 1 gives DOMAIN; any other value gives NONE in either
        // scope. This replaces the raw integer the generic reader put under ADMIN_PRIV, and when
        // no TSK_IS_ADMIN attribute exists the key stays absent.
        if (isAdminAttr.isPresent()) {
            if (isAdminAttr.get().getHostId().isPresent()) {
                if (isAdminAttr.get().getValueInt() == 1) {
                    attrMap.put(FieldName.ADMIN_PRIV.toString(), AccountAdminPriv.LOCAL.toString());
                } else {
                    attrMap.put(FieldName.ADMIN_PRIV.toString(), AccountAdminPriv.NONE.toString());
                }
            } else {
                //Domain Admin or regular user
                if (isAdminAttr.get().getValueInt() == 1) {
                    attrMap.put(FieldName.ADMIN_PRIV.toString(), AccountAdminPriv.DOMAIN.toString());
                } else {
                    attrMap.put(FieldName.ADMIN_PRIV.toString(), AccountAdminPriv.NONE.toString());
                }
            }
        }

        // The account id is exposed under three keys, matching the identifier keys used in the
        // file and artifact maps.
        attrMap.put("osAccountId".toString(), osAccount.getId());
        attrMap.put(FieldName.ARTIFACT_OBJ_ID.toString(), osAccount.getId());
        attrMap.put(FieldName.ARTIFACT_ID.toString(), osAccount.getId());
        attrMap.put(FieldName.DATA_TYPE.toString(), DataTypeName.USER.toString());

        return attrMap;
    }

    public final Map<String, Object> getMapFromHostAddress(HostAddress hostAddress) throws TskCoreException {
        Map<String, Object> attrMap = new HashMap<>();

        // The host address becomes a host entry, with the address text under REMOTE_HOST_NAME and
        // its type by numeric id.
        attrMap.put(FieldName.HOST_ADDRESS_TYPE_ID.toString(), hostAddress.getAddressType().getId());
        attrMap.put(FieldName.REMOTE_HOST_NAME.toString(), hostAddress.getAddress());
        attrMap.put(FieldName.ARTIFACT_OBJ_ID.toString(), hostAddress.getId());
        attrMap.put(FieldName.DATA_TYPE.toString(), DataTypeName.HOST.toString());
        return attrMap;
    }

    /**
     * Converts an Artifact, with/its attributes into CyberTriage supported
     * Data-Type.
     *
     * @param artifact
     * @return Returns an empty map if the artifact type is not mapped.
     *
     * @throws TskCoreException
     */
    public final Map<String, Object> getMapFromArtifact(DataArtifact artifact) throws TskCoreException {

        // Artifact type ids that this mapper does not know, analysis result types among them,
        // yield an empty immutable map instead of an error.
        BlackboardArtifact.Type artifactType = artifactTypeIdToArtifactTypeMapping.get(artifact.getArtifactTypeID());
        if (Objects.isNull(artifactType)) {
            return Collections.emptyMap();
        }
        BiMap<BlackboardAttribute.Type, FieldName> _mapping
                = this.attributeTypeMappingsForArtifacts.get(artifactType).inverse();

        Map<String, Object> attribMap = new HashMap<>();
        // Attribute values come first; the identifier and type keys written below replace any
        // same-named keys they contain.
        attribMap.putAll(this.getMapFromAttributes(artifact.getAttributes(), _mapping));

        // ARTIFACT_OBJ_ID holds the artifact's object id and ARTIFACT_ID its blackboard artifact
        // id; the two numbers are distinct.
        attribMap.put(FieldName.ARTIFACT_OBJ_ID.toString(), artifact.getId());
        attribMap.put(FieldName.ARTIFACT_ID.toString(), artifact.getArtifactID());
        if (artifact.getOsAccountObjectId().isPresent()) {
            attribMap.put("osAccountId".toString(), artifact.getOsAccountObjectId().get());
        }

        // Restores the data type key from the artifact type. A key "X#Y" gives DATA_TYPE X and
        // TYPE Y, while a key without '#' gives DATA_TYPE equal to the key and an empty TYPE. Only
        // the text before the first '#' and between the first and second '#' is used.
        String value = this.dataTypeToArtifactTypeMapping.inverse().get(artifactType);
        if (value.contains("#")) {
            attribMap.put(FieldName.DATA_TYPE.toString(), value.split("#")[0]);
            attribMap.put(FieldName.TYPE.toString(), value.split("#")[1]);
        } else {
            attribMap.put(FieldName.DATA_TYPE.toString(), value);
            attribMap.put(FieldName.TYPE.toString(), "");
        }

        return attribMap;
    }

    public List<CTAnalysisResult> getCTAnalysisResults(List<AnalysisResult> analysisResults) throws TskCoreException {

        List<CTAnalysisResult> ctAnalysisResults = new ArrayList<>();
        // A null or empty input gives an empty mutable list.
        if (Objects.isNull(analysisResults) || analysisResults.isEmpty()) {
            return ctAnalysisResults;
        }

        // The CTAnalysisResult constructor serves as the factory that builds each result from its
        // property map.
        AnalysisResultFactory arf = CTAnalysisResult::new;
        
        for(AnalysisResult analysisResult: analysisResults){
            // A new map for each result; the keys mirror the analysis result's own fields, with
            // the score split into priority and significance names.
            Map<String, Object> aMap = new HashMap<>();
            aMap.put(FieldName.ARTIFACT_OBJ_ID.toString(), analysisResult.getId());
            aMap.put(FieldName.OBJECT_ID.toString(), analysisResult.getObjectID());
            aMap.put(FieldName.DATA_SOURCE_OBJ_ID.toString(), analysisResult.getDataSource().getId());
            aMap.put(FieldName.ANALYSIS_RESULT_TYPE.toString(), analysisResult.getArtifactTypeName());
            aMap.put(FieldName.CONCLUSION.toString(), analysisResult.getConclusion());
            aMap.put(FieldName.JUSTIFICATION.toString(), analysisResult.getJustification());
            aMap.put(FieldName.PRIORITY.toString(), analysisResult.getScore().getPriority().getName());
            aMap.put(FieldName.SIGNIFICANCE.toString(), analysisResult.getScore().getSignificance().getName());
            aMap.put(FieldName.CONFIGURATION.toString(), analysisResult.getConfiguration());

            List<BlackboardAttribute> attributes = analysisResult.getAttributes();
            // The extended info attribute is found by comparing type names, and only the first
            // match is used; without one the key is left out.
            Optional<BlackboardAttribute> extendedInfo = attributes.stream().filter(
                    attr -> attr.getAttributeType().getTypeName().equals(FieldName.EXTENDED_INFO.getTSKAttributeTypeName())).findFirst();
            if (extendedInfo.isPresent()) {
                aMap.put(FieldName.EXTENDED_INFO.toString(), extendedInfo.get().getValueString());
            }
            
            CTAnalysisResult ctAnalysisResult = arf.apply(aMap);
            ctAnalysisResults.add(ctAnalysisResult);
        }

        return ctAnalysisResults;
    }

    public BlackboardArtifact.Type getArtifactType(CTAnalysisResultType analysisResultType) {
        // Returns null for a type not in the mapping.
        return this.analysisResultTypeToArtifactTypeMapping.get(analysisResultType);
    }

    public BlackboardArtifact.Type getArtifactType(String dataTypeName, String subType) {
        // The key is built like those in the constructor: a blank subtype adds nothing, otherwise
        // "#" and the subtype are appended, so ("A", "b") becomes "A#b" and ("A", " ") becomes
        // "A".
        String key = dataTypeName + (StringUtils.isNotBlank(subType) ? ("#" + subType) : "");
        // An unknown key is logged but not thrown; callers get null back.
        if (!this.dataTypeToArtifactTypeMapping.containsKey(key)) {
            LOGGER.error("Blackboard artifact undefined for data type {}", key);
        }
        return this.dataTypeToArtifactTypeMapping.get(key);
    }

    public BlackboardArtifact.Type getArtifactType(int artifactId) {
        // A linear search over the data artifact types only; an id that matches none, including
        // any analysis result type id, throws IllegalArgumentException.
        return this.dataTypeToArtifactTypeMapping.values().stream()
                .filter(att -> att.getTypeID() == artifactId)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Artifact by id " + artifactId
                        + " not defined in Artifact mapper."));
    }

    /**
     * Internal method use during construction.
     */
    private final Map.Entry<FieldName, BlackboardAttribute.Type> getAttributeEntry(FieldName fn, SleuthkitCase incidentDb)
            throws BlackboardException {

        // Creates the custom attribute type in the case, or returns the existing one, from the
        // FieldName's TSK name, value type and display name. Calling it again for the same
        // FieldName in several mappings therefore gives the same attribute type.
        return new AbstractMap.SimpleEntry<FieldName, BlackboardAttribute.Type>(
                fn, incidentDb.getBlackboard().getOrAddAttributeType(
                        fn.getTSKAttributeTypeName(), fn.getType(), fn.getDisplayName()));

    }

    /**
     * For mapping common fields to existing Sleuthkit attributes
     *
     * @param fn
     * @param type
     * @return
     * @throws BlackboardException
     */
    private final Map.Entry<FieldName, BlackboardAttribute.Type> getAttributeEntry(FieldName fn, BlackboardAttribute.ATTRIBUTE_TYPE type)
            throws BlackboardException {

        // Wraps a built-in attribute type directly, with no case lookup; ADMIN_PRIV uses this to
        // map onto TSK_IS_ADMIN.
        return new AbstractMap.SimpleEntry<FieldName, BlackboardAttribute.Type>(
                fn, new BlackboardAttribute.Type(type));

    }

    /**
     * Fields stored only inside the file's JSON extended attribute. As an instance field
     * initializer, this list is set before the constructor body runs, even though it appears after
     * the methods.
     */
    private final List<FieldName> extendedFileFields = ImmutableList.of(
            FieldName.MODIFY_DATE, FieldName.ACCESS_DATE,
            FieldName.CREATE_DATE, FieldName.FILE_RECORD_CHANGED_DATE,
            FieldName.FN_MODIFY_DATE, FieldName.FN_ACCESS_DATE,
            FieldName.FN_CREATE_DATE, FieldName.FN_FILE_RECORD_CHANGED_DATE,
            FieldName.FILE_CONTENT_STATUS, FieldName.PE_HEADER_INFO,
            FieldName.USER_ID, FieldName.USER_DOMAIN,
            FieldName.EXTRACTOR, FieldName.SOURCE_INFO);

    /**
     * Registers the artifact and attribute types in the case and builds the
     * mappings between them.
     *
     * @throws BlackboardException
     */
    public TSKDataMapper(SleuthkitCase incidentDb) throws BlackboardException {

        //Web Data
        BlackboardArtifact.Type webHistory = incidentDb.getBlackboard().getOrAddArtifactType(
                BlackboardArtifact.ARTIFACT_TYPE.TSK_WEB_HISTORY.getLabel(),
                BlackboardArtifact.ARTIFACT_TYPE.TSK_WEB_HISTORY.getDisplayName());

        // The web types reuse the standard TSK labels and display names, so getOrAdd returns the
        // built-in types instead of defining new ones.
        BlackboardArtifact.Type webCookie = incidentDb.getBlackboard().getOrAddArtifactType(
                BlackboardArtifact.ARTIFACT_TYPE.TSK_WEB_COOKIE.getLabel(),
                BlackboardArtifact.ARTIFACT_TYPE.TSK_WEB_COOKIE.getDisplayName());

        BlackboardArtifact.Type webDownload = incidentDb.getBlackboard().getOrAddArtifactType(
                BlackboardArtifact.ARTIFACT_TYPE.TSK_WEB_DOWNLOAD.getLabel(),
                BlackboardArtifact.ARTIFACT_TYPE.TSK_WEB_DOWNLOAD.getDisplayName());

        BlackboardArtifact.Type webBookmark = incidentDb.getBlackboard().getOrAddArtifactType(
                BlackboardArtifact.ARTIFACT_TYPE.TSK_WEB_BOOKMARK.getLabel(),
                BlackboardArtifact.ARTIFACT_TYPE.TSK_WEB_BOOKMARK.getDisplayName());

        BlackboardArtifact.Type webSearch = incidentDb.getBlackboard().getOrAddArtifactType(
                BlackboardArtifact.ARTIFACT_TYPE.TSK_WEB_SEARCH_QUERY.getLabel(),
                BlackboardArtifact.ARTIFACT_TYPE.TSK_WEB_SEARCH_QUERY.getDisplayName());

        // Custom types are named "CT_" plus the data type's enum name and are created in the case
        // on first use, then reused on later constructions.
        this.targetInfo = incidentDb.getBlackboard().getOrAddArtifactType(
                "CT_" + DataTypeName.TARGET_INFO.name(),
                DataTypeName.TARGET_INFO.getDisplayName());

        this.collectionInfo = incidentDb.getBlackboard().getOrAddArtifactType(
                "CT_" + DataTypeName.COLLECTION_INFO.name(),
                DataTypeName.COLLECTION_INFO.getDisplayName());

        this.hostInfo = incidentDb.getBlackboard().getOrAddArtifactType(
                "CT_" + DataTypeName.HOST_INFO.name(),
                DataTypeName.HOST_INFO.getDisplayName());

        BlackboardArtifact.Type dnsCacheEntry = incidentDb.getBlackboard().getOrAddArtifactType(
                "CT_" + DataTypeName.DNS_CACHE_ENTRY.name(),
                DataTypeName.DNS_CACHE_ENTRY.getDisplayName());

        BlackboardArtifact.Type arpCacheEntry = incidentDb.getBlackboard().getOrAddArtifactType(
                "CT_" + DataTypeName.ARP_CACHE_ENTRY.name(),
                DataTypeName.ARP_CACHE_ENTRY.getDisplayName());

        BlackboardArtifact.Type routingTblEtry = incidentDb.getBlackboard().getOrAddArtifactType(
                "CT_" + DataTypeName.ROUTING_TABLE_ENTRY.name(),
                DataTypeName.ROUTING_TABLE_ENTRY.getDisplayName());
        // These config, event and process types use fixed names rather than enum-derived ones.
        this.startupProgram = incidentDb.getBlackboard().getOrAddArtifactType("CT_STARTUP_ITEM", "CT Startup Item");
        this.registryEntry = incidentDb.getBlackboard().getOrAddArtifactType("CT_REGISTRY_ENTRY", "CT Registry Entry");
        this.scheduledTask = incidentDb.getBlackboard().getOrAddArtifactType("CT_SCHEDULED_TASK", "CT Scheduled Task");
        this.userLogin = incidentDb.getBlackboard().getOrAddArtifactType("CT_USER_LOGIN", "CT User Login");
        this.programRun = incidentDb.getBlackboard().getOrAddArtifactType("CT_PROGRAM_RUN", "CT Program Run");
        this.process = incidentDb.getBlackboard().getOrAddArtifactType("CT_" + DataTypeName.PROCESS.name(), DataTypeName.PROCESS.getDisplayName());
        this.processConfig = incidentDb.getBlackboard().getOrAddArtifactType("CT_PROCESS_CONFIG", "CT Process Config");
        this.processInstance = incidentDb.getBlackboard().getOrAddArtifactType("CT_PROCESS_INSTANCE", "CT Process Instance");

        // These types are used only while building the mappings and are not kept in fields.
        BlackboardArtifact.Type listeningPort = incidentDb.getBlackboard().getOrAddArtifactType("CT_LISTENING_PORT", "CT Listening port");
        BlackboardArtifact.Type mountedDrive = incidentDb.getBlackboard().getOrAddArtifactType("CT_MOUNTED_DRIVE", "CT Mounted drive");
        BlackboardArtifact.Type activeConnection = incidentDb.getBlackboard().getOrAddArtifactType("CT_ACTIVE_CONNECTION", "CT Active connection");
        BlackboardArtifact.Type rdpEvent = incidentDb.getBlackboard().getOrAddArtifactType("CT_RDP_EVENT", "CT RDP Event");

        BlackboardArtifact.Type osConfigSetting = incidentDb.getBlackboard().getOrAddArtifactType(
                "CT_" + DataTypeName.OS_CONFIG_SETTING.name(),
                DataTypeName.OS_CONFIG_SETTING.getDisplayName());
        this.dataAccessed = incidentDb.getBlackboard().getOrAddArtifactType(
                "CT_" + DataTypeName.USER_ACCESSED_DATA.name(),
                DataTypeName.USER_ACCESSED_DATA.getDisplayName());

        this.logonSession = incidentDb.getBlackboard().getOrAddArtifactType(
                "CT_" + DataTypeName.LOGON_SESSION.name(),
                DataTypeName.LOGON_SESSION.getDisplayName());
        this.windowsEvent = incidentDb.getBlackboard().getOrAddArtifactType(
                "CT_" + DataTypeName.WINDOWS_EVENT.name(),
                DataTypeName.WINDOWS_EVENT.getDisplayName());

        // An ImmutableBiMap builder fails on a duplicate key or a repeated artifact type, so every
        // data type key must name a different artifact type.
        this.dataTypeToArtifactTypeMapping = ImmutableBiMap.<String, BlackboardArtifact.Type>builder()
                .put(DataTypeName.WEB_ARTIFACT.toString() + '#' + CTWebArtifact.ArtifactType.HISTORY.toString(), webHistory)
                .put(DataTypeName.WEB_ARTIFACT.toString() + '#' + CTWebArtifact.ArtifactType.COOKIE.toString(), webCookie)
                .put(DataTypeName.WEB_ARTIFACT.toString() + '#' + CTWebArtifact.ArtifactType.DOWNLOAD.toString(), webDownload)
                .put(DataTypeName.WEB_ARTIFACT.toString() + '#' + CTWebArtifact.ArtifactType.BOOKMARK.toString(), webBookmark)
                .put(DataTypeName.WEB_ARTIFACT.toString() + '#' + CTWebArtifact.ArtifactType.SEARCH.toString(), webSearch)
                .put(DataTypeName.TARGET_INFO.toString(), targetInfo)
                .put(DataTypeName.DNS_CACHE_ENTRY.toString(), dnsCacheEntry)
                .put(DataTypeName.ARP_CACHE_ENTRY.toString(), arpCacheEntry)
                .put(DataTypeName.ROUTING_TABLE_ENTRY.toString(), routingTblEtry)
                .put(DataTypeName.PROCESS.toString(), process)
                .put(DataTypeName.CONFIG_ITEM.toString() + '#' + CTConfig.ConfigItemType.STARTUP_PROGRAM.toString(), startupProgram)
                .put(DataTypeName.CONFIG_ITEM.toString() + '#' + CTConfig.ConfigItemType.REGISTRY_ENTRY.toString(), registryEntry)
                .put(DataTypeName.CONFIG_ITEM.toString() + '#' + CTConfig.ConfigItemType.SCHEDULED_TASK.toString(), scheduledTask)
                .put(DataTypeName.EVENT.toString() + "#User Login", userLogin)
                .put(DataTypeName.NW_CONNECTION_DESCRIPTOR.toString() + '#' + NetworkConnectionDescriptor.NwConnDescriptorType.LISTENING_PORT.toString(), listeningPort)
                .put(DataTypeName.NW_CONNECTION_DESCRIPTOR.toString() + '#' + NetworkConnectionDescriptor.NwConnDescriptorType.MOUNTED_DRIVE.toString(), mountedDrive)
                .put(DataTypeName.NW_CONNECTION_DESCRIPTOR.toString() + '#' + NetworkConnectionDescriptor.NwConnDescriptorType.ACTIVE_CONNECTION.toString(), activeConnection)
                .put(DataTypeName.NW_CONNECTION_DESCRIPTOR.toString() + '#' + NetworkConnectionDescriptor.NwConnDescriptorType.RDP_EVENT.toString(), rdpEvent)
                .put(DataTypeName.OS_CONFIG_SETTING.toString(), osConfigSetting)
                .put(DataTypeName.COLLECTION_INFO.toString(), collectionInfo)
                .put(DataTypeName.HOST_INFO.toString(), hostInfo)
                .put(DataTypeName.PROCESS_CONFIG.toString(), processConfig)
                .put(DataTypeName.PROCESS_INSTANCE.toString(), processInstance)
                .put(DataTypeName.USER_ACCESSED_DATA.toString(), dataAccessed)
                .put(DataTypeName.LOGON_SESSION.toString(), logonSession)
                .put(DataTypeName.WINDOWS_EVENT.toString(), windowsEvent)
                .build();

        // Derived from the BiMap values, so the index holds only data artifact types that have a
        // data type key.
        artifactTypeIdToArtifactTypeMapping = dataTypeToArtifactTypeMapping.values().stream().collect(Collectors.toMap(BlackboardArtifact.Type::getTypeID, Function.identity()));

        ImmutableBiMap.Builder<CTAnalysisResultType, BlackboardArtifact.Type> artMappingBldr = ImmutableBiMap.builder();
        // Registers one analysis-result artifact type per enum constant, named by the constant, in
        // the ANALYSIS_RESULT category.
        for (CTAnalysisResultType art : CTAnalysisResultType.values()) {
            artMappingBldr.put(art, incidentDb.getBlackboard().getOrAddArtifactType(art.name(), art.getDescription(),
                    BlackboardArtifact.Category.ANALYSIS_RESULT));
        }
        this.analysisResultTypeToArtifactTypeMapping = artMappingBldr.build();
        // A type-id index for the analysis-result artifact types built just above.
        this.analysisResultTypeIdToAnalysisResultMapping = analysisResultTypeToArtifactTypeMapping.values().stream().collect(
                Collectors.toMap(BlackboardArtifact.Type::getTypeID, Function.identity()));

        //Attribute Mapping that is shared across multiple entities.
        BiMap<FieldName, BlackboardAttribute.Type> _srcAttributeMapping = ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                .put(this.getAttributeEntry(FieldName.EXTRACTOR, incidentDb))
                .put(this.getAttributeEntry(FieldName.SOURCE_INFO, incidentDb))
                .put(this.getAttributeEntry(FieldName.SOURCES, incidentDb))
                .build();

        // The shared fragments, _srcAttributeMapping above and this user-identity one, are merged
        // into many per-artifact maps with putAll. Since the builder rejects duplicate keys, an
        // artifact's own entries must not repeat a FieldName from a fragment it includes.
        BiMap<FieldName, BlackboardAttribute.Type> _usrAttributeMapping = ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                .put(this.getAttributeEntry(FieldName.USER_ID, incidentDb))
                .put(this.getAttributeEntry(FieldName.USER_DOMAIN, incidentDb))
                .put(this.getAttributeEntry(FieldName.USER_SID, incidentDb))
                .build();

        // Common fields of the five web artifact types, including the JSON data attribute that
        // getJSONAttributeFromMap fills.
        BiMap<FieldName, BlackboardAttribute.Type> _webAttributeMapping = ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                .put(this.getAttributeEntry(FieldName.JSON_DATA_ATTRIBUTE, incidentDb))
                .put(this.getAttributeEntry(FieldName.VISIT_TYPE, incidentDb))
                .put(this.getAttributeEntry(FieldName.URL, incidentDb))
                .put(this.getAttributeEntry(FieldName.TITLE, incidentDb))
                .put(this.getAttributeEntry(FieldName.PATH, incidentDb))
                .put(this.getAttributeEntry(FieldName.REMOTE_HOST_NAME, incidentDb))
                .put(this.getAttributeEntry(FieldName.VISIT_COUNT, incidentDb))
                .put(this.getAttributeEntry(FieldName.ACCESS_DATE, incidentDb))
                .put(this.getAttributeEntry(FieldName.CREATE_DATE, incidentDb))
                .put(this.getAttributeEntry(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID, incidentDb))
                .build();
        // A single attribute type that holds all extended file fields as one JSON object.
        this.fileExtAttributeMapping = ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                .put(this.getAttributeEntry(FieldName.FILE_EXTENDED_ATTRIBUTES, incidentDb))
                .build();

        // ADMIN_PRIV maps to the built-in TSK_IS_ADMIN type, while the other account fields get
        // custom types; the source fragment is added last.
        this.osAccountAttributeMapping = ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                .put(this.getAttributeEntry(FieldName.USER_HOME_DIR, incidentDb))
                .put(this.getAttributeEntry(FieldName.FULL_NAME, incidentDb))
                .put(this.getAttributeEntry(FieldName.ACCOUNT_TYPE, incidentDb))
                .put(this.getAttributeEntry(FieldName.ACCOUNT_STATUS, incidentDb))
                .put(this.getAttributeEntry(FieldName.ADMIN_PRIV, ATTRIBUTE_TYPE.TSK_IS_ADMIN))
                .put(this.getAttributeEntry(FieldName.CREATE_DATE, incidentDb))
                .put(this.getAttributeEntry(FieldName.LAST_LOGIN, incidentDb))
                .put(this.getAttributeEntry(FieldName.LOGIN_COUNT_SAM, incidentDb))
                .put(this.getAttributeEntry(FieldName.RECENT_LOGINS, incidentDb))
                .put(this.getAttributeEntry(FieldName.ACCOUNT_LOC, incidentDb))
                .put(this.getAttributeEntry(FieldName.EARLIEST_ACTIVITY, incidentDb))
                .put(this.getAttributeEntry(FieldName.LATEST_ACTIVITY, incidentDb))
                .put(this.getAttributeEntry(FieldName.IS_LOGGED_IN, incidentDb))
                .putAll(_srcAttributeMapping)
                .build();

        // Each of the three analysis result types maps only EXTENDED_INFO, and getOrAdd gives all
        // three the same attribute type.
        this.attributeTypeMappingsForAnalyisResults = ImmutableMap
                .<CTAnalysisResultType, BiMap<FieldName, BlackboardAttribute.Type>>builder()
                .put(CTAnalysisResultType.TSK_MALWARE,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .put(this.getAttributeEntry(FieldName.EXTENDED_INFO, incidentDb))
                                .build())
                .put(CTAnalysisResultType.NS_SOA_RECORD,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .put(this.getAttributeEntry(FieldName.EXTENDED_INFO, incidentDb))
                                .build())
                .put(CTAnalysisResultType.GEO_LOCATION,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .put(this.getAttributeEntry(FieldName.EXTENDED_INFO, incidentDb))
                                .build())
                .build();

        // Attribute to Artifact Map to directly create the artifacts.
        this.attributeTypeMappingsForArtifacts = ImmutableMap.<BlackboardArtifact.Type, BiMap<FieldName, BlackboardAttribute.Type>>builder()
                .put(this.targetInfo,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .put(this.getAttributeEntry(FieldName.COLLECTION_HOST_NAME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOCAL_HOST_NAME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOCAL_IP, incidentDb))
                                .put(this.getAttributeEntry(FieldName.TIMESTAMP, incidentDb))
                                .put(this.getAttributeEntry(FieldName.COLLECTION_ID, incidentDb))
                                .put(this.getAttributeEntry(FieldName.AGENT_VERSION, incidentDb))
                                .put(this.getAttributeEntry(FieldName.COLLECTED_DATA_TYPES, incidentDb))
                                .put(this.getAttributeEntry(FieldName.TIME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.TARGET_IMAGE_SIZE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.SYSTEM_PATH_VAR, incidentDb))
                                .put(this.getAttributeEntry(FieldName.WINDOWS_PRODUCT_NAME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.WIN_NT_VERSION, incidentDb))
                                .put(this.getAttributeEntry(FieldName.WIN_NT_BUILD_NUMBER, incidentDb))
                                .put(this.getAttributeEntry(FieldName.WIN_INSTALL_DATE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.HOST_ID, incidentDb))
                                .put(this.getAttributeEntry(FieldName.HOST_FILE_DIR, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOGON_AUDIT_FLAGS, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOGOFF_AUDIT_FLAGS, incidentDb))
                                .put(this.getAttributeEntry(FieldName.CRED_VALIDATION_AUDIT_FLAGS, incidentDb))
                                .put(this.getAttributeEntry(FieldName.FIREWALL_DOMAIN_PROFILE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.FIREWALL_PUBLIC_PROFILE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.FIREWALL_STD_PROFILE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.WIN_ERROR_REPORTING_SVC, incidentDb))
                                .put(this.getAttributeEntry(FieldName.WIN_DEFENDER_SVC, incidentDb))
                                .put(this.getAttributeEntry(FieldName.SECURITY_CENTRE_SVC, incidentDb))
                                .put(this.getAttributeEntry(FieldName.BCK_INTELLIGENT_TX_SVC, incidentDb))
                                .put(this.getAttributeEntry(FieldName.AUTO_UPDATE_SVC, incidentDb))
                                .put(this.getAttributeEntry(FieldName.INPUT_PATH, incidentDb))
                                .build())
                .put(this.collectionInfo,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .put(this.getAttributeEntry(FieldName.COLLECTION_HOST_NAME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.COLLECTION_ID, incidentDb))
                                .put(this.getAttributeEntry(FieldName.AGENT_VERSION, incidentDb))
                                .put(this.getAttributeEntry(FieldName.COLLECTED_DATA_TYPES, incidentDb))
                                .put(this.getAttributeEntry(FieldName.TIME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.TARGET_IMAGE_SIZE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.HOST_ID, incidentDb))
                                .put(this.getAttributeEntry(FieldName.INPUT_PATH, incidentDb))
                                .put(this.getAttributeEntry(FieldName.VOLATILITY_KDBG_OFFSET, incidentDb))
                                .put(this.getAttributeEntry(FieldName.VOLATILITY_PROFILE, incidentDb))
                                .putAll(_srcAttributeMapping)
                                .build())
                .put(this.hostInfo,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .put(this.getAttributeEntry(FieldName.COLLECTION_ID, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOCAL_HOST_NAME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOCAL_IP, incidentDb))
                                .put(this.getAttributeEntry(FieldName.TIMESTAMP, incidentDb))
                                .put(this.getAttributeEntry(FieldName.WINDOWS_PRODUCT_NAME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.WIN_NT_VERSION, incidentDb))
                                .put(this.getAttributeEntry(FieldName.WIN_NT_BUILD_NUMBER, incidentDb))
                                .put(this.getAttributeEntry(FieldName.WIN_INSTALL_DATE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.WIN_ENCRYPTION_SETTING, incidentDb))
                                .put(this.getAttributeEntry(FieldName.WIN_DRIVE_INFO, incidentDb))
                                .putAll(_srcAttributeMapping)
                                .build())
                .put(dnsCacheEntry,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .put(this.getAttributeEntry(FieldName.REMOTE_HOST_NAME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_IP, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID, incidentDb))
                                .putAll(_srcAttributeMapping)
                                .build())
                .put(arpCacheEntry,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .put(this.getAttributeEntry(FieldName.REMOTE_IP, incidentDb))
                                .put(this.getAttributeEntry(FieldName.PHYSICAL_ADDRESS, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID, incidentDb))
                                .putAll(_srcAttributeMapping)
                                .build())
                .put(routingTblEtry,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .put(this.getAttributeEntry(FieldName.REMOTE_IP, incidentDb))
                                .put(this.getAttributeEntry(FieldName.NEXT_HOP_ADDRESS, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID, incidentDb))
                                .putAll(_srcAttributeMapping)
                                .build())
                .put(this.process,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .put(this.getAttributeEntry(FieldName.IS_SERVICE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.PATH, incidentDb))
                                .put(this.getAttributeEntry(FieldName.PID, incidentDb))
                                .put(this.getAttributeEntry(FieldName.PPID, incidentDb))
                                .put(this.getAttributeEntry(FieldName.NAME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.ARGUMENTS, incidentDb))
                                .put(this.getAttributeEntry(FieldName.TIME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.START_TIME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.OBSERVATION_TYPE, incidentDb))
                                .putAll(_usrAttributeMapping)
                                .putAll(_srcAttributeMapping)
                                .build())
                .put(this.startupProgram,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .put(this.getAttributeEntry(FieldName.DESCRIPTION, incidentDb))
                                .put(this.getAttributeEntry(FieldName.ARGUMENTS, incidentDb))
                                .put(this.getAttributeEntry(FieldName.DETAILS, incidentDb))
                                .put(this.getAttributeEntry(FieldName.MODIFY_DATE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.CREATE_DATE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID, incidentDb))
                                .putAll(_usrAttributeMapping)
                                .putAll(_srcAttributeMapping)
                                .build())
                .put(this.registryEntry,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .put(this.getAttributeEntry(FieldName.DESCRIPTION, incidentDb))
                                .put(this.getAttributeEntry(FieldName.DETAILS, incidentDb))

                                .putAll(_srcAttributeMapping)
                                .build())
                .put(this.scheduledTask,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .put(this.getAttributeEntry(FieldName.SUB_TYPE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.DESCRIPTION, incidentDb))
                                .put(this.getAttributeEntry(FieldName.DETAILS, incidentDb))
                                .put(this.getAttributeEntry(FieldName.NAME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.STATE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.CONSUMER_TYPE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.TRIGGERS, incidentDb))
                                .put(this.getAttributeEntry(FieldName.CREATE_DATE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.MODIFY_DATE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.ACTIONS, incidentDb))
                                .put(this.getAttributeEntry(FieldName.GUID, incidentDb))
                                .put(this.getAttributeEntry(FieldName.JOB_TYPE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.JOB_STATE, incidentDb))
                                .putAll(_usrAttributeMapping)
                                .putAll(_srcAttributeMapping)
                                .build())
                .put(this.userLogin,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .put(this.getAttributeEntry(FieldName.JSON_DATA_ATTRIBUTE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.DESCRIPTION, incidentDb))
                                .put(this.getAttributeEntry(FieldName.TIME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOGIN_TYPE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOGIN_STATUS, incidentDb))
                                .put(this.getAttributeEntry(FieldName.PATH, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_HOST_NAME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.DIRECTION, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_USER, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_DOMAIN, incidentDb))
                                .put(this.getAttributeEntry(FieldName.IS_LOGGED_IN, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOGON_PROCESS, incidentDb))
                                .put(this.getAttributeEntry(FieldName.AUTHENTICATION_PACKAGE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID, incidentDb))
                                .putAll(_usrAttributeMapping)
                                .putAll(_srcAttributeMapping)
                                .build())
                .put(listeningPort,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .put(this.getAttributeEntry(FieldName.CONNECTION_TYPE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.PID, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOCAL_IP, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOCAL_PORT, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOCAL_HOST_NAME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOCAL_DOMAIN, incidentDb))
                                .put(this.getAttributeEntry(FieldName.IS_MULTICAST_ADDRESS, incidentDb))
                                .put(this.getAttributeEntry(FieldName.TIME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID, incidentDb))
                                .putAll(_usrAttributeMapping)
                                .putAll(_srcAttributeMapping)
                                .build())
                .put(mountedDrive,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .put(this.getAttributeEntry(FieldName.REMOTE_HOST_NAME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_SHARE_NAME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.IS_MULTICAST_ADDRESS, incidentDb))
                                .put(this.getAttributeEntry(FieldName.IS_INFERRED, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_IP, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_PORT, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOCAL_IP, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOCAL_PORT, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOCAL_HOST_NAME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOCAL_DOMAIN, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_DOMAIN, incidentDb))
                                .put(this.getAttributeEntry(FieldName.CONNECTION_TYPE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID, incidentDb))
                                .putAll(_usrAttributeMapping)
                                .putAll(_srcAttributeMapping)
                                .build())

                .put(activeConnection,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .put(this.getAttributeEntry(FieldName.CONNECTION_TYPE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.PID, incidentDb))
                                .put(this.getAttributeEntry(FieldName.STATE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOCAL_IP, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOCAL_PORT, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOCAL_HOST_NAME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOCAL_DOMAIN, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_IP, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_PORT, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_HOST_NAME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_DOMAIN, incidentDb))
                                .put(this.getAttributeEntry(FieldName.IS_MULTICAST_ADDRESS, incidentDb))
                                .put(this.getAttributeEntry(FieldName.TIME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID, incidentDb))
                                .putAll(_srcAttributeMapping)
                                .build())
                // Web Artifacts mapping
                .put(webHistory,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .putAll(_webAttributeMapping)
                                .put(this.getAttributeEntry(FieldName.REF_URL, incidentDb))
                                .put(this.getAttributeEntry(FieldName.HISTORY, incidentDb))
                                .putAll(_usrAttributeMapping)
                                .putAll(_srcAttributeMapping)
                                .build())
                .put(rdpEvent,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .put(this.getAttributeEntry(FieldName.TIME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOGIN_TYPE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOGIN_STATUS, incidentDb))
                                .put(this.getAttributeEntry(FieldName.DESCRIPTION, incidentDb))
                                .put(this.getAttributeEntry(FieldName.DIRECTION, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_HOST_NAME, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_USER, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_DOMAIN, incidentDb))
                                .put(this.getAttributeEntry(FieldName.PATH, incidentDb))
                                .put(this.getAttributeEntry(FieldName.IS_MULTICAST_ADDRESS, incidentDb))
                                .put(this.getAttributeEntry(FieldName.IS_LOGGED_IN, incidentDb))
                                .put(this.getAttributeEntry(FieldName.LOGON_PROCESS, incidentDb))
                                .put(this.getAttributeEntry(FieldName.AUTHENTICATION_PACKAGE, incidentDb))
                                .put(this.getAttributeEntry(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID, incidentDb))
                                .putAll(_usrAttributeMapping)
                                .putAll(_srcAttributeMapping)
                                .build())
                .put(webCookie,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .putAll(_webAttributeMapping)
                                .putAll(_usrAttributeMapping)
                                .putAll(_srcAttributeMapping)
                                .build())

                .put(webDownload,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .putAll(_webAttributeMapping)
                                .putAll(_usrAttributeMapping)
                                .putAll(_srcAttributeMapping)
                                .build())
                .put(webBookmark,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .putAll(_webAttributeMapping)
                                .putAll(_usrAttributeMapping)
                                .putAll(_srcAttributeMapping)
                                .build())
                .put(webSearch,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .putAll(_webAttributeMapping)
                                .put(this.getAttributeEntry(FieldName.REF_URL, incidentDb))
                                .put(this.getAttributeEntry(FieldName.HISTORY, incidentDb))
                                .put(this.getAttributeEntry(FieldName.QUERY, incidentDb))
                                .putAll(_usrAttributeMapping)
                                .putAll(_srcAttributeMapping)
                                .build())
                .put(osConfigSetting,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .put(this.getAttributeEntry(FieldName.SETTING, incidentDb))
                                .put(this.getAttributeEntry(FieldName.GROUP, incidentDb))
                                .put(this.getAttributeEntry(FieldName.VALUE, incidentDb))
                                .putAll(_usrAttributeMapping)
                                .putAll(_srcAttributeMapping)
                                .build())
                .put(this.processConfig,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .build())
                .put(this.processInstance,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .build())
                .put(this.dataAccessed,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .build())
                .put(this.logonSession,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder()
                                .build())

                .put(this.windowsEvent,
                        ImmutableBiMap.<FieldName, BlackboardAttribute.Type>builder().build())
                .build();

        // attributeTypeMappingsForArtifacts, built just above, pairs each artifact type with its
        // field mapping. Its empty entries, for processConfig, processInstance, dataAccessed,
        // logonSession and windowsEvent, are the types kept in extension tables. Here all
        // attribute types from those mappings are gathered by id; the same type appears in many
        // artifact maps, so the merge function keeps the first.
        this.attributeTypeIdToAttributeTypeMapping
                = attributeTypeMappingsForArtifacts.entrySet().stream().flatMap(entry -> entry.getValue().entrySet().stream())
                        .map(e -> e.getValue())
                        .collect(Collectors.toMap(BlackboardAttribute.Type::getTypeID, Function.identity(), (t1, t2) -> t1));

        // Adds the analysis result attribute types, so getMapFromAttributes can resolve them as
        // well.
        Map<Integer, BlackboardAttribute.Type> analyisResultAttributes
                = attributeTypeMappingsForAnalyisResults.entrySet().stream().flatMap(entry -> entry.getValue().entrySet().stream())
                        .map(e -> e.getValue())
                        .collect(Collectors.toMap(BlackboardAttribute.Type::getTypeID, Function.identity(), (t1, t2) -> t1));

        // Ids already present are overwritten; getOrAdd gives every FieldName a single attribute
        // type in the case, so the replacement is the same type.
        this.attributeTypeIdToAttributeTypeMapping.putAll(analyisResultAttributes);

        // Adds the file extended attribute type to the id index.
        this.attributeTypeIdToAttributeTypeMapping.putAll(this.fileExtAttributeMapping.entrySet().stream()
                .map(e -> e.getValue())
                .collect(Collectors.toMap(BlackboardAttribute.Type::getTypeID, Function.identity(), (t1, t2) -> t1)));

        // Adds the OS account attribute types, so getMapFromOsAccount can resolve them through
        // getMapFromAttributes.
        this.attributeTypeIdToAttributeTypeMapping.putAll(this.osAccountAttributeMapping.entrySet().stream()
                .map(e -> e.getValue())
                .collect(Collectors.toMap(BlackboardAttribute.Type::getTypeID, Function.identity(), (t1, t2) -> t1)));

        // process, programRun and processInstance share the process instance table, and
        // processConfig, dataAccessed, logonSession and windowsEvent each have their own.
        this.extensionDataTableManager = ImmutableMap.<BlackboardArtifact.Type, TSKExtTableData>builder()
                .put(processConfig, CTProcessConfigExtTable.getInstance())
                .put(processInstance, CTProcessInstanceExtTable.getInstance())
                .put(process, CTProcessInstanceExtTable.getInstance())
                .put(this.programRun, CTProcessInstanceExtTable.getInstance())
                .put(dataAccessed, CTUserAccessedDataTable.getInstance())
                .put(logonSession, CTLogonSessionExtTable.getInstance())
                .put(windowsEvent, CTWindowsEventExtTable.getInstance())
                .build();

        LOGGER.info("TSK Datamapper Initialized...");
        // Print Caller Class
        if (LOGGER.isDebugEnabled()) {
            // An anonymous SecurityManager subclass gains access to the protected getClassContext
            // stack of classes.
            LOGGER.debug("TSK Datamapper invoked by {}. Thread Name {}", new SecurityManager() {
                public String getCallerClassName() {
                    // Index 0 is this anonymous class, index 1 the enclosing TSKDataMapper
                    // constructor and index 2 the class that called it.
                    return getClassContext()[2].getName();
                }
            }.getCallerClassName(), Thread.currentThread().getName());
        }
    }

    /**
     * Returns the immutable map itself, so callers cannot change the mapping held by this
     * instance.
     */
    public BiMap<FieldName, BlackboardAttribute.Type> getFileExtAttributeMapping() {
        return fileExtAttributeMapping;
    }
}
