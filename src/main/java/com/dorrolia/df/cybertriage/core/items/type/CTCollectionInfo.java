package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection info item
 *
 */
public class CTCollectionInfo extends ThreatItemBase {

    private final static Logger LOGGER = LoggerFactory.getLogger(CTCollectionInfo.class.getName());
    private static final long serialVersionUID = 1L;

    final private Map<String, Object> collectionInfoMap;

    /**
     * constructor
     *
     * @param inputMap
     */
    @JsonCreator
    public CTCollectionInfo(@JsonProperty("collectionInfoMap") Map<String, Object> inputMap) {
        super(inputMap);
        // Copies into a new mutable map so update can add entries later and changes to inputMap
        // have no effect. Collectors.toMap throws NullPointerException on any null value, so
        // entries must be non-null.
        this.collectionInfoMap = inputMap.entrySet()
                .stream()
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
    }

    /**
     * update collectionInfoMap
     *
     * @param inputMap
     */
    public void update(Map<String, Object> inputMap) {
        // Merges into the current map: keys already present are overwritten and other keys are
        // kept. The same non-null value rule applies.
        this.collectionInfoMap.putAll(inputMap.entrySet()
                .stream()
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue())));
    }

    /**
     * return a map
     *
     * @return map
     */
    @Override
    public Map<String, Object> toMap() {
        // Collection entries are added after the base map, so they win on any key clash.
        Map<String, Object> objectMap = super.toMap();
        objectMap.putAll(collectionInfoMap);
        return objectMap;
    }

    /**
     *
     * @return threat type name
     */
    @Override
    public ThreatTypeName getThreatItemType() {
        return ThreatTypeName.COLLECTION_INFO;
    }

    @Override
    public String getStyleClass() {
        return "configIcon";
    }

    /**
     * The type argument is ignored; this item never contributes timeline events.
     */
    @Override
    public List<TimelineEvent> getTimelineEvents(int type) {
        // no timeline event
        return Collections.emptyList();
    }

    /**
     *
     * @return data type name
     */
    @Override
    public DataTypeName getObjectType() {
        return DataTypeName.COLLECTION_INFO;
    }

    /**
     *
     * @return threat profile type factory
     */
    @Override
    public ThreatFactory<? extends ThreatItem> getFactory() {
        return CTCollectionInfo::new;
    }

    /**
     *
     * @return item name
     */
    @Override
    public String getItemName() {
        return ThreatTypeName.COLLECTION_INFO.toString();
    }

    /**
     *
     * @return empty details map
     */
    @Override
    public Map<String, DetailNameValuePair<?>> getThreatItemDetails() {
        // Returns a new empty map on each call.
        Map<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();
        return detailsMap;
    }

    /*
     * Helper methods to get some common info
     */
    public String getProperty(String property) {
        // A missing key or null value gives "". Other values go through String.valueOf, so a Long
        // 1024 gives "1024".
        Object value = this.collectionInfoMap.getOrDefault(property, null);
        if (Objects.nonNull(value)) {
            return String.valueOf(value);
        }
        return "";
    }

    /**
     * get collection host name
     *
     * @return collection host name
     */
    public String getCollectionHostName() {
        return getProperty(FieldName.COLLECTION_HOST_NAME.toString());
    }

    /**
     * get host id
     *
     * @return host id
     */
    public String getHostId() {
        return getProperty(FieldName.HOST_ID.toString());
    }

    /**
     * get remote host name
     *
     * @return remote host name
     */
    public String getRemoteHostName() {
        return getProperty(FieldName.REMOTE_HOST_NAME.toString());
    }

    /**
     * get collection date
     *
     * @return collection date
     */
    public Optional<ZonedDateTime> getCollectionDate() {
        Object value = this.collectionInfoMap.getOrDefault(FieldName.TIME.toString(), null);
        // Any non-Number value, e.g. a string timestamp, counts as missing. Epoch millis 0 gives
        // 1970-01-01T00:00Z in UTC.
        if (value == null || !(value instanceof Number)) {
            LOGGER.warn("getCollectionDate called but value not found");
            return Optional.empty();
        }
        // value is epoch milliseconds
        return Optional.of(Instant.ofEpochMilli(((Number)value).longValue()).atZone(ZoneId.of("UTC")));
    }

    /**
     * get collection Tool Version
     *
     * @return collection Tool Version
     */
    public String getCollectionToolVersion() {
        return getProperty(FieldName.AGENT_VERSION.toString());
    }

    /**
     * get target Image Size
     *
     * @return target Image Size
     */
    public String getTargetImageSize() {
        return getProperty(FieldName.TARGET_IMAGE_SIZE.toString());
    }

    /**
     * get input path
     *
     * @return input path
     */
    public String getInputPath() {
        return getProperty(FieldName.INPUT_PATH.toString());
    }

    /**
     * get volatility profile
     *
     * @return volatility profile
     */
    public String getVolatilityProfile() {
        return getProperty(FieldName.VOLATILITY_PROFILE.toString());
    }

    /**
     * get imported resource path
     *
     * @return imported resource path
     */
    public String getImportedResourcePath() {
        return getProperty(FieldName.PATH.toString());
    }

    /**
     * get ingest type
     *
     * @return ingest type
     */
    public String getIngestType() {
        // Read by the literal key "ingestType", not through FieldName. A blank value skips the
        // SessionIngestType lookup.
        String ingestType = getProperty("ingestType");
        if (StringUtils.isBlank(ingestType)) {
            return "";
        }
        SessionIngestType sIngestType = SessionIngestType.fromName(ingestType);
        return sIngestType.getDisplayName();
    }

    /**
     * return remoteDomain + "/" + remoteUsername. If remoteDomain is missing,
     * then use collection host name + remoteUsername.
     *
     */
    public String getRemoteUsername() {
        String remoteDomain = getProperty(FieldName.REMOTE_DOMAIN.toString());
        String remoteUsername = getProperty(FieldName.REMOTE_USER.toString());

        // Falls back to the collection host name when the domain is blank. Host "H1" with user "u"
        // gives "H1/u", and with both blank the result is "/u".
        return StringUtils.isNotBlank(remoteDomain) ? remoteDomain + "/" + remoteUsername : getCollectionHostName() + "/" + remoteUsername;
    }

    /**
     * return domain + "/" + user, or an empty string if domain is missing.
     *
     */
    public String getClientUsername() {
        String domain = getProperty(FieldName.USER_DOMAIN.toString());
        String user = getProperty(FieldName.USER_ID.toString());

        // Empty whenever the domain is blank, even if a user is present.
        return StringUtils.isNotBlank(domain) ? domain + "/" + user : "";
    }

    /**
     * get hostname of CT client host machine
     *
     * @return client host name
     */
    public String getCTClientHostname() {
        return getProperty(FieldName.LOCAL_HOST_NAME.toString());
    }

}
