/*
 * Holds one analysis finding about an item: ids linking it to a threat item and a data source, a
 * finding type from the nested enum, a score, an optional conclusion and three text fields. toMap
 * flattens it into a string-keyed map, and the nested factory's default apply rebuilds an instance
 * from such a map before handing the parsed values to its single abstract create method, so both
 * sides must use the same FieldName keys. Jackson builds instances through the nine-argument
 * constructor, and NON_EMPTY inclusion leaves empty strings out of the JSON. Text fields are
 * normalised to "" at construction, so only the conclusion can be null, and it is exposed as an
 * Optional.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.Score;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analysis result
 *
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class CTAnalysisResult {

    /**
     * The only mutable field, so an id can be assigned through setAnalysisResultObjectId after the
     * object is built; toMap writes it under ARTIFACT_OBJ_ID rather than under a name of its own.
     */
    private long analysisResultObjectId;

    /**
     * objectId of the associated Threat Item
     */
    private final long objectId;
    /**
     * Written by toMap under DATA_SOURCE_OBJ_ID, and apply reads it back from that key as a
     * Number.
     */
    private final long dataSourceObjectId;

    /**
     * analysis result type
     */
    private final CTAnalysisResultType analysisResultType;

    /**
     * threat conclusion
     */
    private final CTConclusion conclusion;

    /**
     * Never null after construction, because both constructors route through the one that replaces
     * null with "".
     */
    private final String justification;

    /**
     * configuration
     */
    private final String configuration;

    /**
     * Jackson sees this value through getExtendedInfo, which yields the property name
     * "extendedInfo" that the creator constructor reads back; the field name itself is not part of
     * the JSON.
     */
    private final String extInfo;

    /**
     * Score indicating the priority and significance of the findings.
     */
    private final CTScore score;

    /**
     * @return the analysisResultType
     */
    public CTAnalysisResultType getAnalysisResultType() {
        return analysisResultType;
    }

    /**
     * @return the justification
     */
    public String getJustification() {
        return justification;
    }

    /**
     * @return the configuration
     */
    public String getConfiguration() {
        return configuration;
    }

    /**
     * get an Optional of the threat conclusion
     *
     * @return the conclusion, if any
     */
    public Optional<CTConclusion> getConclusion() {
        // The conclusion is null when built by the six-argument constructor or when apply finds no
        // conclusion in the map, hence the Optional rather than a direct reference.
        return Optional.ofNullable(conclusion);
    }

    /**
     * constructor with no conclusion and no configuration
     *
     * @param analysisResultObjectid
     * @param objectId
     * @param dataSourceObjectId
     * @param analysisResultType
     * @param score
     * @param justification
     */
    public CTAnalysisResult(long analysisResultObjectid,
            long objectId,
            long dataSourceObjectId,
            CTAnalysisResultType analysisResultType,
            CTScore score,
            String justification) {
        // Passes a null conclusion and empty configuration and extended info, so an object built
        // here has only a type, a score, ids and a justification.
        this(analysisResultObjectid,
                objectId,
                dataSourceObjectId,
                analysisResultType,
                score,
                justification,
                null,
                "", "");
    }

    /**
     * constructor
     *
     * @param analysisResultObjectid
     * @param objectId
     * @param dataSourceObjectId
     * @param analysisResultType
     * @param score
     * @param justification
     * @param conclusion
     * @param configuration
     * @param extendedInfo
     */
    @JsonCreator
    public CTAnalysisResult(@JsonProperty("analysisResultObjectId") long analysisResultObjectid,
            @JsonProperty("objectId") long objectId,
            @JsonProperty("dataSourceObjectId") long dataSourceObjectId,
            @JsonProperty("analysisResultType") CTAnalysisResultType analysisResultType,
            @JsonProperty("score") CTScore score,
            @JsonProperty("justification") String justification,
            @JsonProperty("conclusion") CTConclusion conclusion,
            @JsonProperty("configuration") String configuration,
            @JsonProperty("extendedInfo") String extendedInfo) {
        this.analysisResultObjectId = analysisResultObjectid;
        this.objectId = objectId;
        this.dataSourceObjectId = dataSourceObjectId;
        this.analysisResultType = analysisResultType;
        this.conclusion = conclusion;
        // Turning null into "" lets toMap test isNotBlank and lets callers concatenate the value
        // without a null check.
        this.extInfo = null == extendedInfo ? "" : extendedInfo;
        // Stored as given, with no null check; toMap dereferences it for priority and
        // significance, so it must be non-null before toMap is called.
        this.score = score;
        this.justification = null == justification ? "" : justification;
        this.configuration = null == configuration ? "" : configuration;
    }

    /**
     *
     * @return analysisResultObjectId
     */
    public long getAnalysisResultObjectId() {
        return this.analysisResultObjectId;
    }

    /**
     * set analysisResultObjectId
     *
     * @param analysisResultObjectId
     */
    public void setAnalysisResultObjectId(long analysisResultObjectId) {
        // Changes the id that toMap later writes under ARTIFACT_OBJ_ID; the other ids are final
        // and fixed at construction.
        this.analysisResultObjectId = analysisResultObjectId;
    }

    /**
     * return objectId of the associated threat item
     *
     * @return object Id of the associated threat item analysis
     */
    public long getObjectId() {
        return this.objectId;
    }

    /**
     * return the data source object id of the item that this concerns
     *
     * @return data source object Id
     */
    public long getDataSourceObjectId() {
        return this.dataSourceObjectId;
    }

    /**
     * return the analysis result type
     *
     * @return the analysis result type
     */
    @JsonIgnore
    public CTAnalysisResultType getType() {
        // Returns the same value as getAnalysisResultType. JsonIgnore stops Jackson from also
        // emitting it as a separate "type" property next to analysisResultType.
        return this.analysisResultType;
    }

    /**
     * return the description of the analysis result
     *
     * @return the description of the analysis result
     */
    @JsonIgnore
    public String getDescription() {
        // Requires a non-null type. Example: YARA_HIT with a conclusion whose description is
        // "Matched rule" gives "Yara pattern detected: Matched rule", while with no conclusion it
        // gives just "Yara pattern detected".
        String description = this.analysisResultType.getDescription();
        // A conclusion whose description is null, empty or only whitespace is treated the same as
        // no conclusion, so no trailing ": " is ever added.
        if (!Objects.isNull(conclusion)
                && StringUtils.isNotBlank(conclusion.getDescription())) {
            description = String.format("%s: %s", description,
                    conclusion.getDescription());
        }
        return description;
    }

    /**
     * get extended info
     *
     * @return extended info
     */
    public String getExtendedInfo() {
        return this.extInfo;
    }

    /**
     * get score information
     *
     * @return score
     */
    public CTScore getScore() {
        return this.score;
    }

    /**
     * analysis result type enum
     *
     */
    public static enum CTAnalysisResultType {
        /**
         * The fallback that fromString returns for blank or unrecognised input.
         */
        NONE("None"),
        /**
         * Several deprecated constants share their description with a current one, such as this
         * one and PROCESS_PATH_NONSTD_WITHPORT, so the description does not identify a type; toMap
         * stores name(), which fromString can resolve back.
         */
        @Deprecated(since = "3.3.0")
        PROCESS_PORT_NONSTD("Was run from non-standard path and had a listening port"),
        PROCESS_PATH_NONSTD_WITHPORT("Was run from non-standard path and had a listening port"),
        PROCESS_PATH_UNEXPECT("Ran from non-standard path"),
        PROCESS_NAME_SIMILAR("Had name similar to Operating System process"),
        PROCESS_MULTIPLE_INSTANCE("Had multiple unexpected instances"),
        PROCESS_PARENT_UNEXPECT("Had unexpected parent"),
        PROCESS_USER_UNEXPECT("Had unexpected user"),
        @Deprecated
        PROCESS_CMD_PARENT("Launched by web browser"),
        @Deprecated(since = "3.3.0")
        PORT_PROCESS_PATH_UNEXPECT("Process had non-standard path"),
        @Deprecated(since = "3.3.0")
        PORT_NON_STANDARD("Was a non-standard listening port number"),
        PORT_PROCESS_PATH_NONSTD("Process had non-standard path"),
        PORT_PROCESS_UNEXPECT("Opened by unexpected process"),
        PORT_NONSTD("Was a non-standard listening port number"),
        CONNECTION_PORT_REM_NONSTD("Used non-standard remote port"),
        CONNECTION_PORT_LOC_NONSTD("Used non-standard local port"),
        STARTUP_REG_KEY_NULL("Had a null character in its registry key"),
        STARTUP_REG_VALUE_NULL("Had a null character in its registry value"),
        STARTUP_ARG_REGKEY("Referenced the registry in its arguments"),
        STARTUP_PATH_REGKEY("Referenced the registry in its path"),
        STARTUP_ARG_SCRIPT("Had a script or powershell like argument"),
        STARTUP_CORE_UNSIGNED("Unsigned or untrusted program found in a core system registry entry"),
        STARTUP_CORE_NONMS_SIGNED("Non-Microsoft signed program found in a core system registry entry"),
        WMI_EVENTSUB_PERS("WMI event subscriber exists"),
        WMI_EVENTSUB_CONS_UNEXPECT("WMI event subscriber has unexpected consumer type"),
        WMI_EVENTSUB_NAMESPACE_UNEXPECT("WMI event subscriber has unexpected namespace"),
        @Deprecated(since = "3.3.0")
        WMI_EVENTSUB_NAMESPACE("WMI event subscriber has unexpected namespace"),
        CONFIG_REMOTE_ACCESSIBILITY_BACKDOOR("Accessibility feature backdoor detected"),
        CONFIG_IMG_FILE_EXE("Image file execution options injection suspected"),
        CONFIG_HOSTS_NONSTD("Contains non-standard entries"),
        @Deprecated(since = "3.3.0")
        TRIGGERED_PATH_UNEXPECT("Had non-standard path"),
        TRIGGERED_CREATION_30DAYS("Was created within past 30 days"),
        TRIGGERED_PATH_NONSTD("Had non-standard path"),
        TRIGGERED_PATH_SC_UNEXPECT("Non-standard use of sc.exe in scheduled task action"),
        @Deprecated(since = "3.3.0")
        PROGRUN_PATH_UNEXPECT("Ran from non-standard path"),
        @Deprecated(since = "3.3.0")
        PROGRUN_PATH_SC("A service was manually changed"),
        PROCESS_PATH_NONSTD("Ran from non-standard path"),
        PROCESS_PATH_SC("A service was manually changed"),
        BADLIST_HIT("Bad list item detected"),
        GOODLIST_HIT("Good list item detected"),
        /**
         * The only constant built with displayConfig set to true; every other constant goes
         * through the one-argument constructor, which passes false.
         */
        YARA_HIT("Yara pattern detected", true),
        REMEXEC_USERID_MISMATCH("Local and remote usernames are different"),
        USER_LOGIN_NOLOCAL("Had no local interactive sessions"),
        USER_LOGIN_10FAILED("Had 10 or more sequential failed logons"),
        USER_REMEXEC_3HOSTS("Had 3 or more outgoing remote logon destinations"),
        USER_LOGIN_RECENT_REMOTE("Started to recently logon remotely"),
        TSK_MALWARE("Malware detected"),
        TSK_HASH_HIT("File is on NSRL"),
        USER_FLAGGED("Item was manually scored by user"),
        USER_LOGIN("User logon"),
        USER_LOGIN_FAILURE("User logon failure"),
        CRED_VALIDATION_FAILURE("Credential validation failure"),
        USER_LOGON_PROFILE_AGE("User Account Age"),
        USER_LOGON_PROFILE_FREQUENCY("User Logon Frequency"),
        USER_LOGON_SUMMARY("User Logon Source Summary"),
        USER_LOGON_TIMES("User Logon Histogram"),
        USER_LOGON_COUNTRIES("User Logon Countries"),
        USER_COMMENT("User Comment"),
        VOLATILITY_MALFIND("Volatility malfind found hidden code in process"),
        EXE_SIGNATURE("Signature Check"),
        EXE_LOCATION_ADS("Executable in an Alternate Data Stream"),
        EXE_LOCATION_RECYCLE_BIN("Executable in the Recycle Bin"),
        EXE_PACKED("Packed Executable"),
        PROCESS_NETWORK_DRIVE("Ran from a network drive"),
        @Deprecated(since = "3.3.0")
        TSK_ENCRYPTED("Was encrypted"),
        ENCRYPTED_ARCHIVE("Was encrypted"),
        STARTUP_REG_KEY_NAME_LONG("Had a long registry key name"),
        STARTUP_REG_VAL_NAME_LONG("Had a long registry value"),
        STARTUP_REG_ARGS_LONG("Had long commandline arguments"),
        CONFIG_USERINIT_MULTIPLE_ENTRIES("WinLogon/UserInit had multiple entries"),
        CONFIG_SHELL_MULTIPLE_ENTRIES("Winlogon/Shell had multiple entries"),
        RANSOMWARE_ENCRYPTED_FILE_SUSPECTED("Ransomware encryption suspected"),
        HOST_HIGHFLUX("Domain was possible high flux domain"),
        NS_SOA_RECORD("DNS Start of Authority record"),
        GEO_LOCATION("Country of IP Address"),
        RANSOM_NOTE_DETECTED("Ransomware note detected"),
        RANSOM_NOTE_SUSPECTED("Ransomware note suspected"),
        @Deprecated
        TSK_DATA_COLLECTION_CHANGE("Data collection change"),
        @Deprecated
        TSK_DATA_COLLECTION_DELETED("Data collection deleted"),
        FIREWALL_DISABLED("Was disabled"),
        WIN_PREFETCH_SETTING_DISABLED("Was disabled"),
        WIN_DEFENDER_SERVICE_STARTUP_NOT_AUTO("Was not configured to start automatically"),
        WIN_EVENT_LOG_SERVICE_STARTUP_NOT_AUTO("Was not configured to start automatically"),
        WIN_DEFENDER_SERVICE_NOT_RUNNING("Was not running"),
        WIN_EVENT_LOG_SERVICE_NOT_RUNNING("Was not running"),
        BADLIST_PARTIAL_HIT("Bad list item partial match"),
        VOLUME_SHADOW_DISABLED("Volume shadow disabled"),
        VOLUME_SHADOW_STORAGE_SIZE_CHANGED("Volume shadow storage size changed"),
        VOLUME_SHADOW_DELETED("Volume shadow deleted"),
        BACKUP_CATALOG_DELETED("Backup catalog deleted"),
        PREVIOUSLY_MARKED_BAD("Item has been marked as bad in the past"),
        OFFICE_MALWARE_SUSPECTED("Office malware suspected"),
        PDF_MALWARE_SUSPECTED("PDF malware suspected"),
        TRIGGERED_BITS_PATH_SOURCE_LOCAL("BITS job was copying a local file"),
        TRIGGERED_BITS_NOTIFY_CMD_FAILED("BITS job notify command failed"),
        WIN_EVENT_LOG_CLEARED("Windows event log was cleared"),
        USER_RECENTLY_CREATED("Account was created within past 30 days"),
        WIN_PE_ENABLED("Windows Preinstallation Environment (PE) enabled"),
        EXFIL_DOMAIN("Associated with data exfiltration techniques"),
        UNUSUAL_PORT("Unusual port (Private IP)"),
        ACCOUNT_FAKING_ATTEMPT("User account looks like computer account"),
        INTERACTIVE_LOGON_ACCOUNT_FAKE("Interactive logon using fake computer account"),
        RECENTLY_DOWNLOADED("File was recently downloaded"),
        SMALL_MAX_LOG_SIZE("Small max log size")
        ;

        private final String description;

        /**
         * Does it visibly affect configuration (ex: it should be shown in the
         * UI item description)
         */
        private final boolean displayConfig;
        /**
         * Used only by fromString to report names that match no constant.
         */
        private final static Logger LOGGER = LoggerFactory.getLogger(CTAnalysisResultType.class);

        /**
         * Defaults displayConfig to false, so a new constant shows its configuration only if it
         * passes true explicitly.
         */
        private CTAnalysisResultType(String desc) {
            this(desc, false);
        }

        private CTAnalysisResultType(String desc, boolean displayConfig) {
            this.description = desc;
            this.displayConfig = displayConfig;
        }

        /**
         * Returns the fixed human-readable text that getDescription on the outer class may extend
         * with a conclusion.
         */
        public String getDescription() {
            return description;
        }

        /**
         * Maps a stored name back to a constant and never throws. Example: "CT_yara_hit " loses
         * the prefix, becomes "YARA_HIT " and is trimmed to "YARA_HIT", which resolves to
         * YARA_HIT.
         */
        public static CTAnalysisResultType fromString(String inp) {
            // Null, empty and whitespace-only input all return NONE before any parsing is
            // attempted.
            if (StringUtils.isBlank(inp) || inp.trim().isEmpty()) {
                return NONE;
            }

            try {
                // The "CT_" prefix is removed only when the raw input starts with it in uppercase,
                // since replaceFirst runs before case conversion and trimming. Locale.ENGLISH
                // keeps uppercasing independent of the default locale, whose rules can change
                // letters such as i.
                return CTAnalysisResultType
                        .valueOf(inp.replaceFirst("^CT_", "").toUpperCase(Locale.ENGLISH).trim());
            } catch (IllegalArgumentException ex) {
                // An unknown name is logged at error level and mapped to NONE instead of
                // propagating the exception, so callers never see a failed parse.
                LOGGER.error("Unknown analysis result {}", inp);
                return NONE;
            }
        }

        @Override
        public String toString() {
            // Example output: "YARA_HIT: Yara pattern detected".
            return name() + ": " + description;
        }
    }

    /**
     * LinkedHashMap keeps the keys in insertion order. The keys are the same FieldName values that
     * AnalysisResultFactory.apply reads, so changing a key here requires the same change there.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> aMap = new LinkedHashMap<>();
        aMap.put(FieldName.ARTIFACT_OBJ_ID.toString(), this.getAnalysisResultObjectId());
        aMap.put(FieldName.OBJECT_ID.toString(), this.getObjectId());
        aMap.put(FieldName.DATA_SOURCE_OBJ_ID.toString(), this.getDataSourceObjectId());
        // Stores name() rather than the description, so apply can recover the exact constant
        // through fromString.
        aMap.put(FieldName.ANALYSIS_RESULT_TYPE.toString(), this.getAnalysisResultType().name());
        // Writes the conclusion's label, or "" when there is none; apply treats an empty value as
        // no conclusion and passes null.
        aMap.put(FieldName.CONCLUSION.toString(), this.getConclusion().isPresent() ? this.getConclusion().get().getLabel() : "");
        aMap.put(FieldName.JUSTIFICATION.toString(), this.getJustification());
        // Priority and significance are flattened into their names as two separate entries, and
        // apply combines them back into one CTScore.
        aMap.put(FieldName.PRIORITY.toString(), this.getScore().getPriority().getName());
        aMap.put(FieldName.SIGNIFICANCE.toString(), this.getScore().getSignificance().getName());
        aMap.put(FieldName.CONFIGURATION.toString(), this.getConfiguration());
        // Extended info is left out when blank; apply defaults a missing key to "", so an object
        // built from this map ends up with the same empty value.
        if (StringUtils.isNotBlank(this.getExtendedInfo())) {
            aMap.put(FieldName.EXTENDED_INFO.toString(), this.getExtendedInfo());
        }
        return aMap;
    }

    /**
     * Factory interface for CTAnalysisResult
     */
    public static interface AnalysisResultFactory {

        /**
         * create a new AnalysisResult
         *
         * @param analysisResultObjectId artifact object id
         * @param objectId
         * @param dataSourceObjectId
         * @param analysisResultType
         * @param score
         * @param justification
         * @param conclusion
         * @param configuration
         * @param extendedInfo
         *
         * @return CTAnalysisResult
         */
        CTAnalysisResult create(long analysisResultObjectId,
                long objectId,
                long dataSourceObjectId,
                CTAnalysisResultType analysisResultType,
                CTScore score,
                String justification,
                CTConclusion conclusion,
                String configuration,
                String extendedInfo);

        /**
         * Fields declared in an interface are implicitly public, static and final, so this logger
         * is shared by all implementations.
         */
        static final Logger LOGGER = LoggerFactory.getLogger(AnalysisResultFactory.class);

        /**
         * Rebuilds a result from a map shaped like the output of toMap. The three id keys must be
         * present and hold Numbers, and the text values must be Strings. Any failure, such as a
         * missing id or a wrong value type, is caught below, and null is returned instead of a
         * result.
         */
        default public CTAnalysisResult apply(Map<String, Object> inp) {
            try {
                // A missing priority or significance key is passed to the library's fromString as
                // "".
                Score.Priority priority = Score.Priority.fromString((String) inp.getOrDefault(FieldName.PRIORITY.toString(), ""));
                Score.Significance significance = Score.Significance.fromString((String) inp.getOrDefault(FieldName.SIGNIFICANCE.toString(), ""));
                CTScore score = CTScore.getInstance(significance, priority);
                // The conclusion is null both when the key is absent and when it maps to an empty
                // string, which matches what toMap writes for a result without a conclusion.
                CTConclusion conclusion = StringUtils.isEmpty((CharSequence) inp.getOrDefault(FieldName.CONCLUSION.toString(), ""))
                        ? null
                        : CTConclusion.fromString((String) inp.get(FieldName.CONCLUSION.toString()));

                // Casting to Number accepts either Integer or Long values, so an id decoded as
                // Integer 42 still becomes 42L. A missing id unboxes null and fails here.
                return create(((Number) inp.get(FieldName.ARTIFACT_OBJ_ID.toString())).longValue(),
                        ((Number) inp.get(FieldName.OBJECT_ID.toString())).longValue(),
                        ((Number) inp.get(FieldName.DATA_SOURCE_OBJ_ID.toString())).longValue(),
                        CTAnalysisResultType.fromString((String) inp.getOrDefault(FieldName.ANALYSIS_RESULT_TYPE.toString(), "")),
                        score,
                        (String) inp.getOrDefault(FieldName.JUSTIFICATION.toString(), ""),
                        conclusion,
                        (String) inp.getOrDefault(FieldName.CONFIGURATION.toString(), ""),
                        (String) inp.getOrDefault(FieldName.EXTENDED_INFO.toString(), ""));
            } catch (Throwable ex) {
                // Catching Throwable means errors as well as exceptions end in a log entry and a
                // null return, so callers of apply must check the result for null.
                LOGGER.error("Error loading AnalysisResult {}", inp, ex);
                return null;
            }
        }

    }
}
