/*
 * Holds a host's configuration properties, such as host name, Windows version, install date,
 * encryption setting and drive list, as a copy of the input map. update merges further properties
 * over the stored ones, and toMap lays them over the base item's map. Typed getters read fixed
 * FieldName keys and turn the values into strings, giving empty text when a value is missing.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CTHostInfo extends ThreatItemBase {

    private static final long serialVersionUID = 1L;

    /**
     * Copy of the whole input, base fields included, that update later extends.
     */
    private final Map<String, Object> hostInfoMap;

    /**
     * Keys inside each drive entry map of the WIN_DRIVE_INFO list.
     */
    private static final String DRIVE_PATH = "drivePath";

    private static final String VOLUME_NAME = "volumeName";

    private static final String FILE_SYSTEM_NAME = "fileSystemName";

    private static final String DRIVE_TYPE = "driveType";

    @JsonCreator
    public CTHostInfo(@JsonProperty("hostInfo") Map<String, Object> inputMap) {
        super(inputMap);
        // Collectors.toMap copies the entries into a new map, so later changes to the caller's map
        // do not show here; it throws NullPointerException on any null value.
        this.hostInfoMap = inputMap.entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
    }

    public void update(Map<String, Object> inputMap) {

        // Incoming keys overwrite stored ones and the other stored keys remain; null values throw
        // as in the constructor.
        this.hostInfoMap.putAll(inputMap.entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue())));
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> objectMap = super.toMap();
        // Stored properties overwrite base entries that share a key.
        objectMap.putAll(hostInfoMap);
        return objectMap;
    }

    @Override
    public ThreatTypeName getThreatItemType() {
        return ThreatTypeName.HOST_INFO;
    }

    @Override
    public String getStyleClass() {
        return "configIcon";
    }

    @Override
    public List<TimelineEvent> getTimelineEvents(int type) {
        return Collections.emptyList();
    }

    @Override
    public DataTypeName getObjectType() {
        return DataTypeName.HOST_INFO;
    }

    @Override
    public ThreatFactory<? extends ThreatItem> getFactory() {
        return CTHostInfo::new;
    }

    @Override
    public String getItemName() {
        return ThreatTypeName.HOST_INFO.toString();
    }

    @Override
    public Map<String, DetailNameValuePair<?>> getThreatItemDetails() {
        Map<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();

        return detailsMap;
    }

    public String getProperty(String property) {
        // Missing keys and null values both give an empty string; other values go through
        // String.valueOf, so a Long 19045 becomes "19045".
        Object value = hostInfoMap.getOrDefault(property, null);
        if (Objects.nonNull(value)) {
            return String.valueOf(value);
        }
        return StringUtils.EMPTY;
    }

    public String getLocalHostName() {
        return getProperty(FieldName.LOCAL_HOST_NAME.toString());
    }

    public String getWinNTVersion() {
        return getProperty(FieldName.WIN_NT_VERSION.toString());
    }

    public String getWinNTBuildVersion() {
        return getProperty(FieldName.WIN_NT_BUILD_NUMBER.toString());
    }

    public String getWinInstallDate() {
        return getProperty(FieldName.WIN_INSTALL_DATE.toString());
    }

    public String getWinProductName() {
        return getProperty(FieldName.WINDOWS_PRODUCT_NAME.toString());
    }
    
    public String getWinEncryptionSetting() {
        // Falls back to "No" only when the key is absent; the value must be a String or the cast
        // fails.
        return (String) hostInfoMap.getOrDefault(FieldName.WIN_ENCRYPTION_SETTING.toString(), "No");
    }

    @SuppressWarnings("unchecked")
    public List<DriveInfo> getDriveInfoList() {
        List<DriveInfo> driveInfoList = new ArrayList<>();

        // The stored value is expected to be a list of string maps; the cast is unchecked, so a
        // value of another shape fails with ClassCastException once it is used.
        List<Map<String, String>> infoListObj = (List<Map<String, String>>) hostInfoMap
                .get(FieldName.WIN_DRIVE_INFO.toString());

        // Without drive info the caller gets a new, modifiable empty list.
        if (infoListObj == null) {
            return driveInfoList;
        }

        for (Map<String, String> infoEntry : infoListObj) {
            // Missing fields become empty strings.
            driveInfoList.add(new DriveInfo(
                    infoEntry.getOrDefault(DRIVE_PATH, ""),
                    infoEntry.getOrDefault(VOLUME_NAME, ""),
                    infoEntry.getOrDefault(FILE_SYSTEM_NAME, ""),
                    infoEntry.getOrDefault(DRIVE_TYPE, "")));
        }

        return driveInfoList;
    }

    public record DriveInfo(String drivePath, String volumeName, String fileSystemName, String driveType) {
        @Override
        public String toString() {
            // A drive at path "D:" with type "Fixed" prints as "D: - Fixed"; a blank type prints
            // the path alone.
            return drivePath + (StringUtils.isNotBlank(driveType) ? " - " + driveType : "");
        }
    }
}
