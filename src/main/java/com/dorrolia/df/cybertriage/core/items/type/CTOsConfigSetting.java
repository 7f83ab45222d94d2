/*
 * Builds one OS configuration setting item from a field map and turns it back into a map, timeline
 * events and detail rows. The constructor first lets the superclass read its shared fields, then
 * picks out the setting code, group code, raw value and modify date. From the raw value it derives
 * an optional toggle. toMap and getThreatItemDetails read these fields back, and the detail rows
 * also pull purpose, relevance and default text from the OsConfigSetting constant. The two nested
 * enums turn stored codes into constants case-insensitively, fall back to UNKNOWN, and serialize
 * as their code, so codes written out can be read back in.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.datamodel.ToggleValue;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * OS configuration setting threat item
 */
public class CTOsConfigSetting extends UserThreatItemBase{
    private static final long serialVersionUID = 1L;

    /**
     * Stays null when the input map has no SETTING key, and toMap then leaves it out; a code that
     * no constant matches becomes UNKNOWN instead.
     */
    private OsConfigSetting setting;
    private OsConfigSettingGroup group;
    /**
     * Holds a value only when the raw value parses to a ToggleValue other than UNKNOWN, so non
     * yes/no settings such as paths keep this null while stringValue keeps their text.
     */
    private ToggleValue toggleValue = null;
    /**
     * Raw setting value as stored; null when the input map has no VALUE key.
     */
    private String stringValue;
    /**
     * Null when the input map has no MODIFY_DATE key; the Optional getter, toMap, the timeline and
     * the detail rows all branch on that.
     */
    private Long modifyDate = null;

    /**
     * The superclass consumes the map before the loop runs, and the loop reacts only to the four
     * keys this class owns, so any other keys are left to the superclass. Each value is cast, so a
     * value of the wrong type throws ClassCastException.
     */
    public CTOsConfigSetting(@Nonnull Map<String, Object> inputMap) {
        super(inputMap);

        // Loop through input fields and save the setting values
        for (String name : inputMap.keySet()) {
            if (name.equals(FieldName.SETTING.toString())) { ///< setting
                // stringToEnum compares case-insensitively, so "win_rdp_enabled" gives
                // WIN_RDP_ENABLED; an unmatched or null code gives UNKNOWN.
                this.setting = OsConfigSetting.stringToEnum((String)inputMap.get(name));

            } else if (name.equals(FieldName.GROUP.toString())) { ///< group
                this.group = OsConfigSettingGroup.stringToEnum((String)inputMap.get(name));

            } else if (name.equals(FieldName.VALUE.toString())) { ///< value
                stringValue = (String)inputMap.getOrDefault(name, "");

            } else if (name.equals(FieldName.MODIFY_DATE.toString())) { ///< modify_date
                // Any Number subtype is accepted and widened, so an Integer 5 and a Long 5 both
                // store 5L; the value under this key must not be null.
                this.modifyDate = ((Number)inputMap.get(name)).longValue();

            } 
        }

        // Set the toggle value
        this.toggleValue = (ToggleValue.stringToEnum(stringValue) != ToggleValue.UNKNOWN) ? ToggleValue.stringToEnum(stringValue) : null;
    }

    /**
     * Returns a map with non-null fields
     * 
     * @return map of field names to values
     */
    @Override
    public Map<String, Object> toMap() {
        // The superclass entries go in first and this class's four keys are added on top, using
        // the same FieldName keys the constructor reads, so the map can be passed back to the
        // constructor.
        Map<String, Object> objectMap = super.toMap();      

        if (null != this.getSetting()) {
            objectMap.put(FieldName.SETTING.toString(), this.getSetting().toString());
        }

        if (null != this.getSettingsGroup()) {
            objectMap.put(FieldName.GROUP.toString(), this.getSettingsGroup().toString());
        }

        // Null, empty and whitespace-only values are left out, so an item built from a VALUE of "
        // " comes back from the round trip with a null stringValue.
        if (StringUtils.isNotBlank(this.getStringValue())) {
            objectMap.put(FieldName.VALUE.toString(), this.getStringValue());
        }

        if (this.getModifyDate().isPresent()) {
            objectMap.put(FieldName.MODIFY_DATE.toString(), this.getModifyDate().get());
        }

        return objectMap;
    }
    
    public String getStringValue() {
        return stringValue;
    }

    /**
     * Returns the ToggleValue of items that have yes/no values
     *
     * @return Toggle value
     */
    public Optional<ToggleValue> getToggleValue() {
        // Empty when the value was not a recognized toggle, for example a PATH setting whose value
        // is a directory list.
        return Optional.ofNullable(toggleValue);
    }

    /**
     * Returns the group that the setting belongs to
     *
     * @return Settings group
     */
    public OsConfigSettingGroup getSettingsGroup() {
        return group;
    }

    /**
     * Returns the os configuration setting type
     *
     * @return Os configuration setting type
     */
    public OsConfigSetting getSetting() {
        return setting;
    }

    /**
     * Returns the date that the setting was last modified
     *
     * @return Modify Date
     */
    public Optional<Long> getModifyDate() {
        // Wraps the nullable field so callers test presence instead of comparing with null.
        return Optional.ofNullable(modifyDate);
    }

    @Override
    public ThreatTypeName getThreatItemType() {
        return ThreatTypeName.OS_CONFIG_SETTING;
    }

    @Override
    public String getStyleClass() {
        return "configIcon";
    }

    @Override
    public List<TimelineEvent> getTimelineEvents(int type) {
        // The type argument is not consulted; the list holds at most one event, built from the
        // modify date.
        List<TimelineEvent> evt = new ArrayList<>();

        if (getModifyDate().isPresent()) {
            evt.add(new TimelineEvent(getModifyDate().get(), this, "OS configuration setting modified.", "OS Config Setting"));
        }

        // Filter out all date=0 values
        return evt.stream().filter(e -> e.getZonedDateTimeUTC().toEpochSecond() > 0).collect(Collectors.toList());
    }

    @Override
    public DataTypeName getObjectType() {
        return DataTypeName.OS_CONFIG_SETTING;
    }


    @Override
    public ThreatFactory<? extends ThreatItem> getFactory() {
        // Constructor reference matching ThreatFactory, so code holding only a ThreatItem can
        // build another CTOsConfigSetting from a field map.
        return CTOsConfigSetting::new;
    }

    /**
     * Get the name of the setting
     * 
     * @return display string of the setting
     */
    @Override
    public String getItemName() {
        // Uses the enum's display text, so an unmatched code shows as "Unknown"; the setting must
        // have been set by the constructor.
        return this.getSetting().getDisplayString();
    }
    
    /**
     * Returns a mapping of the detail section of the setting
     * 
     * @return map of detail names to value pairs
     */
    @Override
    public Map<String, DetailNameValuePair<?>> getThreatItemDetails() {
        // A LinkedHashMap keeps insertion order, so rows show as header, Setting, Value, Group,
        // Purpose, Relevance, Default, the optional Modify date, footer, then the optional User
        // row.
        HashMap<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();

        getThreatItemDetailsHeader(detailsMap);
        // Setting and group are dereferenced here, so both keys must have been in the input map.
        detailsMap.put("Setting", new DetailNameValuePair.Bldr<>().labelName("Setting").value(getSetting().getDisplayString()).bld());

        // Shows the raw text even for toggle settings, not the derived ToggleValue.
        detailsMap.put("Value", new DetailNameValuePair.Bldr<>().labelName("Value").value(getStringValue()).bld());
        detailsMap.put("Group", new DetailNameValuePair.Bldr<>().labelName("Group").value(getSettingsGroup().getDisplayString()).bld());
        detailsMap.put("Purpose", new DetailNameValuePair.Bldr<>().labelName("Purpose").value(getSetting().getPurpose()).bld());
        detailsMap.put("Relevance", new DetailNameValuePair.Bldr<>().labelName("Relevance").value(getSetting().getRelevance()).bld());
        // Constants built with the two-argument constructor, such as
        // WIN_VOLUME_SHADOW_COPY_SERVICE_STARTUP, supply empty text for Purpose, Relevance and
        // Default.
        detailsMap.put("Default", new DetailNameValuePair.Bldr<>().labelName("Default").value(getSetting().getDefaultValue()).bld());

        if (modifyDate!= null) {
            // Added only when a modify date was read, formatted for display by TimestampUtil.
            detailsMap.put("Modify date", new DetailNameValuePair.Bldr<>().labelName("Modify date").value(TimestampUtil.formatForDisplay(modifyDate)).bld());
        }

        getThreatItemDetailsFooter(detailsMap);
        // Runs after the footer, so when no user is attached the "All Users" row comes last; when
        // a user is present no User row is added here.
        if (false == getUser().isPresent()) {
            detailsMap.put("User", new DetailNameValuePair.Bldr<>().labelName("User").value("All Users").bld());
        }
        return detailsMap;
    }


    /**
     * Group is a category of settings that a setting can be in
     */
    public enum OsConfigSettingGroup {
        REMOTE("REMOTE", "Remote Access"),
        SECURITY("SECURITY", "Security"),
        DATA("DATA", "Log and Audit Data"),
        PROCESS("PROCESS", "Process Execution"),
        DNS("DNS", "Name Resolution"),
        UNKNOWN("UNKNOWN", "Unknown");

        private final String label;
        private final String displayString;

        OsConfigSettingGroup(String code, String displayString) {
            this.label = code;
            this.displayString = displayString;
        }

        @Override
        @JsonValue
        public String toString() { return  label; }

        /**
         * Return the display string of the settings group
         *
         * @return display string
         */
        public String getDisplayString() {
            return displayString;
        }


        /**
         * Convert a string to corresponding settings group enum
         * 
         * @param s string name of the enumeration
         * 
         * @return returns the enumeration that corresponds to the name
         */
        public static OsConfigSettingGroup stringToEnum(String s) {
            // Scans the constants in declaration order and takes the first code that matches
            // ignoring case; a null or unmatched string yields UNKNOWN rather than null.
            return (OsConfigSettingGroup)Arrays.stream(OsConfigSettingGroup.values())
                    .filter(val -> ((OsConfigSettingGroup)val).label.equalsIgnoreCase(s))
                    .findFirst().orElse(OsConfigSettingGroup.UNKNOWN);
        }
    }


    /**
     * OS configuration setting type
     */
    public enum OsConfigSetting {
        WIN_RDP_ENABLED("WIN_RDP_ENABLED", "Windows Remote Desktop Enabled", "Defines if the Windows Remote Desktop feature is enabled.", "Attackers can use remote desktop to move laterally around a network using compromised accounts.", ""),
        WIN_FIREWALL_DOMAINPROFILE_ENABLED("WIN_FIREWALL_DOMAINPROFILE_ENABLED", "Windows Firewall Enabled (Domain Profile)", "Defines if the Windows Firewall is enabled on a domain network.", "Attackers can disable this or it could be disabled if a different firewall is being used.", "Yes"),
        WIN_FIREWALL_PUBLICPROFILE_ENABLED("WIN_FIREWALL_PUBLICPROFILE_ENABLED", "Windows Firewall Enabled (Public Profile)", "Defines if the Windows Firewall is enabled on a public network.", "Attackers can disable this or it could be disabled if a different firewall is being used.", "Yes"),
        WIN_FIREWALL_PRIVATEPROFILE_ENABLED("WIN_FIREWALL_PRIVATEPROFILE_ENABLED", "Windows Firewall Enabled (Private Profile)", "Defines if the Windows Firewall is enabled on a private network.", "Attackers can disable this or it could be disabled if a different firewall is being used.", "Yes"),
        WIN_TASKMANAGER_ENABLED("WIN_TASKMANAGER_ENABLED", "Windows Task Manager Enabled", "Defines if a user can open Windows Task Manager", "Attackers can disable this feature to prevent their malware from being seen or terminated.", "Yes"),
        WIN_TASKMANAGER_USER_ENABLED("WIN_TASKMANAGER_USER_ENABLED", "Windows Task Manager Enabled (User Setting)", "Defines if a user can open Windows Task Manager", "Attackers can disable this feature to prevent their malware from being seen or terminated.", "Yes"),
        WIN_DEFENDER_SERVICE_STARTUP("WIN_DEFENDER_SERVICE_STARTUP", "Windows Defender Service Startup", "Defines when Windows Defender service should run.", "Attackers may disable this to prevent detection.", "Auto Start.  Disabled automatically if another antivirus solution is installed. "),
        WIN_SECURITY_CENTER_SERVICE_STARTUP("WIN_SECURITY_CENTER_SERVICE_STARTUP", "Windows Security Center Service Startup", "Defines when Windows Security Center service should run.", "Attackers may disable this to prevent detection.", "Manual"),
        WIN_AUTO_UPDATE_SERVICE_STARTUP("WIN_AUTO_UPDATE_SERVICE_STARTUP", "Windows Automatic Service Startup", "Defines when Windows Automatic Update service should run.", "Attackers may disable this to retain access to the system.", "Manual"),
        WIN_ERROR_REPORTING_SERVICE_STARTUP("WIN_ERROR_REPORTING_SERVICE_STARTUP", "Windows Error Reporting Service Startup", "Defines when Windows Error Reporting service should run.", "Attackers may disable this to prevent detection if they introduce buggy code.", "Manual"),
        WIN_BACKGROUND_TRANSFER_SERVICE_STARTUP("WIN_BACKGROUND_TRANSFER_SERVICE_STARTUP", "Windows Background Transfer Service Startup", "Defines when Windows Background Transfer service should run.", "Ransomware uses it to download files.", "Auto Start"),
        WIN_LOGON_AUDIT("WIN_LOGON_AUDIT", "Windows Logon Audit Logging", "Defines if successful/failed logon events (4624/4625) will be recorded in the security event log.", "Attackers can use compromised accounts or be insiders. These events show which users had access to the system and when.", "Disabled"),
        WIN_LOGOFF_AUDIT("WIN_LOGOFF_AUDIT", "Windows Logoff Audit Logging", "Defines if logoff events will be recorded in the security event log.", "", "Disabled"),
        WIN_CREDENTIAL_VALIDATION_AUDIT("WIN_CREDENTIAL_VALIDATION_AUDIT", "Windows Credentials Validation Audit Logging", "Defines if credential validation events (4776) will be recorded in the security event log.", "Attackers can use compromised accounts or be insiders. These events show which users authenticated at what time and from what computer.", "Disabled"),
        WIN_PROCESS_CREATION_AUDIT("WIN_PROCESS_CREATION_AUDIT", "Process Creation Audit Logging", "Defines if process creation events (4688) are recorded in the security event log.", "Process Creation events are used to determine which processes, such as malware, were run in the past.", "Disabled"),
        WIN_PROCESS_CREATION_CMDLINE_AUDIT("WIN_PROCESS_CREATION_CMDLINE_AUDIT", "Process Creation Auditing With Arguments Enabled (Command Line Auditing)", "Defines if process creation events (4688) will also have arguments in addition to the executable.", "Process Creation events are used to determine which processes, such as malware, were run in the past.", "Disabled"),
        WIN_SCHEDULED_TASK_LOGGING_ENABLED("WIN_SCHEDULED_TASK_LOGGING_ENABLED", "Scheduled Task History Enabled",  "Defines if Scheduled Task edits and execution history will be logged.", "Scheduled Tasks can be used by attackers to run malware and this log can show when tasks were created and run.", "No"),
        WIN_TERMINAL_LSM_LOGGING_ENABLED("WIN_TERMINAL_LSM_LOGGING_ENABLED", "Windows Terminal Local Session Manager Log Enabled", "Defines if remote logins via RDP will be logged.", "RDP can be used by attackers to access systems remotely. This log can show who had access to the machine via RDP.", "Yes"),
        WIN_TERMINAL_RDPCLIENT_LOGGING_ENABLED("WIN_TERMINAL_RDPCLIENT_LOGGING_ENABLED", "Windows Terminal RDP Client Log Enabled", "Defines if outgoing remote logins via RDP will be logged.", "RDP can be used by attackers to access systems remotely. This log can show if other machines were accessed via RDP from this machine.", "Yes"),
        WIN_BITS_CLIENT_LOGGING_ENABLED("WIN_BITS_CLIENT_LOGGING_ENABLED", "Windows BITS Log Enabled", "Defines if BITS job creation/execution will be logged.", "BITS can be used by attackers to download malware, exfil data, or launch programs. This log can show what files where download/exfiltrated to/from the machine and what programs were executed via a BITS job.", "Yes"),
        WIN_SCHEDULED_TASK_LOGGING_SETTINGS("WIN_SCHEDULED_TASK_LOGGING_SETTINGS", "Scheduled Task History",  "Defines if Scheduled Task edits and execution history will be logged along with settings for the log.", "Scheduled Tasks can be used by attackers to run malware and this log can show when tasks were created and run.", "Disabled"),
        WIN_TERMINAL_LSM_LOGGING_SETTINGS("WIN_TERMINAL_LSM_LOGGING_SETTINGS", "Windows Terminal Local Session Manager Log", "Defines if remote logins via RDP will be logged along with settings for the log.", "RDP can be used by attackers to access systems remotely. This log can show who had access to the machine via RDP.", "Enabled with default max size of 512 KB and retention 0 seconds"),
        WIN_TERMINAL_RDPCLIENT_LOGGING_SETTINGS("WIN_TERMINAL_RDPCLIENT_LOGGING_SETTINGS", "Windows Terminal RDP Client Log", "Defines if outgoing remote logins via RDP will be logged along with settings for the log.", "RDP can be used by attackers to access systems remotely. This log can show if other machines were accessed via RDP from this machine.", "Enabled with default max size of 512 KB and retention 0 seconds"),
        WIN_BITS_CLIENT_LOGGING_SETTINGS("WIN_BITS_CLIENT_LOGGING_SETTINGS", "Windows BITS Log", "Defines if BITS job creation/execution will be logged along with settings for the log.", "BITS can be used by attackers to download malware, exfil data, or launch programs. This log can show what files where download/exfiltrated to/from the machine and what programs were executed via a BITS job.", "Enabled with default max size of 512 KB and retention 0 seconds"),
        WIN_SECURITY_LOGGING_SETTINGS("WIN_SECURITY_LOGGING_SETTINGS", "Windows Security Log", "Defines settings for the Windows security log.", "Attacker activity can be found in this log. Ex: Process creation and user logon activity.", "Max size of 512 KB and retention 0 seconds"),
        WIN_SYSTEM_LOGGING_SETTINGS("WIN_SYSTEM_LOGGING_SETTINGS", "Windows System Log", "Defines settings for the Windows system log.", "Attacker activity can be found in this log. Ex: Service creation and event log cleared activity.", "Max size of 512 KB and retention 0 seconds"),
        WIN_UAL_SERVICE_STARTUP("WIN_UAL_SERVICE_STARTUP", "Windows User Access Logging Service Startup", "Defines when User Access Logging (ualsvc) service should run.", "", "Auto Start"),
        /**
         * Uses the two-argument constructor, so purpose, relevance and default value are all empty
         * strings.
         */
        WIN_VOLUME_SHADOW_COPY_SERVICE_STARTUP("WIN_VOLUME_SHADOW_COPY_SERVICE_STARTUP", "Windows Volume Shadow Service Startup"), 
        WIN_EVENT_LOG_SERVICE_STARTUP("WIN_EVENT_LOG_SERVICE_STARTUP", "Windows Event Log Service Startup", "Defines when the Windows Event log service should run", "Attackers can disable to prevent important logging from occuring. This makes it harder to detect malicious activity.", "Auto Start"),
        WIN_PE_ENABLED("WIN_PE_ENABLED", "Configured as Windows PE", "Defines whether OS is running in the Windows Preinstallation Environment (PE)", "Attackers can enable Windows PE to disable several Windows features including the event viewer. This makes it harder to detect malicious activity.", "No"),
        PATH("PATH", "Path", "Defines where the OS will look for executables and libraries.", "Attackers can change the order so that malicious files are loaded before official OS files.", ""),
        WIN_PREFETCH_ENABLED("WIN_PREFETCH_ENABLED", "Windows Prefetch", "Defines if prefetch files are created to speed up process execution.", "Prefetch data is used to determine which processes, such as malware, were run in the past.", "Enabled on Workstations, Disabled on Windows Servers"),
        /**
         * new String() gives an empty default value, the same as "".
         */
        HOSTS_FILE("HOSTS_FILE", "Hosts File Path", "Defines where the DNS hosts file is located", "Attackers could configure a ‘hosts’ file with malicious hostname to IP address mappings.", new String()),
        /**
         * Fallback for codes no other constant matches; its detail text is empty.
         */
        UNKNOWN("UNKNOWN", "Unknown");

        private final String name;
        private final String displayString;
        private final String purpose;
        private final String relevance;
        private final String defaultValue;

        /**
         * Delegates with empty strings for purpose, relevance and default value, so the getters
         * never return null for these constants.
         */
        OsConfigSetting(String label, String displayString) {
            this(label, displayString, "", "", "");
        }
        OsConfigSetting(String label, String displayString, String purpose, String relevance, String defaultValue) {
            this.name = label;
            this.displayString = displayString;
            this.purpose = purpose;
            this.relevance = relevance;
            this.defaultValue = defaultValue;
        }

        /**
         * The code returned here is what toMap stores under SETTING and what Jackson writes, and
         * stringToEnum matches it to get the constant back.
         */
        @Override
        @JsonValue
        public String toString() { return  name; }

        /**
         * Return the display string of each os configuration setting
         *
         * @return display string
         */
        public String getDisplayString() {
            return displayString;
        }

        /**
         * Purpose of setting
         * @return purpose text
         */
        public String getPurpose() {
            return purpose;
        }

        /**
         * Relevance to digital investigation
         * 
         * @return relevance text
         */
        public String getRelevance() {
            return relevance;
        }
        
        /**
         * Default value for this setting
         * @return default value text
         */
        public String getDefaultValue() {
            return defaultValue;
        }

        /**
         * Convert a string to corresponding enum type
         * 
         * @param s string name of the enumeration
         * 
         * @return returns the enumeration that corresponds to the name
         */
        public static OsConfigSetting stringToEnum(String s) {
            // Same lookup as the group enum: linear, case-insensitive on the code, first match
            // wins, UNKNOWN when nothing matches or the input is null.
            return (OsConfigSetting)Arrays.stream(OsConfigSetting.values())
                    .filter(val -> ((OsConfigSetting)val).name.equalsIgnoreCase(s))
                    .findFirst().orElse(OsConfigSetting.UNKNOWN);
        }
    }
}
