/*
 * Holds the application's runtime settings as a Jackson-mapped bean: most fields are read from and
 * written to the JSON config through the annotated accessors. Passwords are never stored in the
 * JSON; they live in the secure key store, under keys built per host. The constructor seeds the
 * key store for the default host and passes it on to ConnectionSettings. The many path getters
 * build tool and data locations by joining strings onto the installation directory or the content
 * directory, so those two values must be set before any of those getters is called.
 */
package com.dorrolia.df.cybertriage.core.config;

import com.dorrolia.df.cybertriage.core.Constants;
import com.dorrolia.df.cybertriage.utils.KeyRingService;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Holds the configuration data that is read from the config file
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class RuntimeConfig implements Cloneable{
    /**
     * Created once in the constructor and never serialized; every password read and write in this
     * class goes through it, and it is also handed to connectionSettings.
     */
    @JsonIgnore
    private final ISecureStorageService keyRingService;
    /**
     * Defaults that apply when the config JSON omits these properties, because Jackson only calls
     * a setter for properties it finds.
     */
    private RuntimeMode mode = RuntimeMode.STAND_ALONE;
    private DatabaseType databaseType = DatabaseType.SQLITE;
    private String serverHostName;
    private String databaseHostNameOrIP;
    private long databasePortNumber;
    private String databaseUserName;
    private String ctUserName;
    private String hostName;
    /**
     * Defaults used when the config gives no connection values; the units are decided by whoever
     * reads these values.
     */
    private long serverConnectionTimeout = 5000;
    private long serverConnectionRetries = 2;
    @JsonIgnore
    private String userId = "admin";
    /**
     * Empty-string defaults are left out of written JSON because of the class-level NON_EMPTY
     * rule.
     */
    private String uploadFilePath = "";
    private String errorsFilePathName = "";
    private String psExecPath = "";
    /**
     * Resolved once, when the object is built, from the JVM's default zone at that moment.
     */
    private String timezonePreference = ZoneId.systemDefault().getId();
    private Integer restApiPort;
    private Integer activeMQPort;
    private Integer serverHealthPort;
    // declined by default
    private boolean psExecEULAAccepted;
    private String contentDirectoryPath;
    private boolean agentOnlyModeEnabled = false;
    private String agentMagicNumber = "";
    private boolean disableScan = false;
    private boolean sendContent = true;
    private boolean markUnknownFilesAsSuspicious = true;
    private boolean autoIncidentNameUsesHostname = true;

    @JsonProperty
    private String appDataPath;

    @JsonProperty
    private String localAppDataPath;

    /**
     * Bean validation rejects a config whose connectionSettings is null and cascades validation
     * into its fields.
     */
    @JsonProperty
    @NotNull
    @Valid
    private ConnectionSettings connectionSettings;

    private boolean airGapped = false;

    @JsonProperty
    private String reportExaminerName = "";

    @JsonProperty
    private String reportExaminerEmail = "";

    /**
     * Builds defaults and makes sure a password exists for the default host before any caller asks
     * for one.
     */
    public RuntimeConfig() {
        // defaults to localhost, can be changed using a config update
        serverHostName = "127.0.0.1";
        keyRingService = new KeyRingService();
        // Looks up the per-host key, for example "v3.auth.password.127.0.0.1".
        char[] pswd = keyRingService.getValue(String.format(PASSWORD_KEY_FORMAT, serverHostName));
        if (null == pswd) {
            // migrate the legacy host-independent password, or store the default one
            pswd = keyRingService.getValue(PASSWORD_KEY);
            if (null == pswd) {
                // Neither key exists, so a built-in default is stored under the per-host key and
                // later lookups for this host find it.
                keyRingService.saveValue(String.format(PASSWORD_KEY_FORMAT, serverHostName),
                        "admin".toCharArray(), "Default Password");
            } else {
                // Copies the legacy value to the per-host key; the legacy entry is only read here,
                // never removed.
                keyRingService.saveValue(String.format(PASSWORD_KEY_FORMAT, serverHostName),
                        pswd, "Default Password");
            }
        }
        // Deserialization may put a new instance in this field directly, which is why
        // getConnectionSettings attaches the key store again.
        connectionSettings = new ConnectionSettings();
        connectionSettings.setKeyRingService(keyRingService);
    }

    @JsonProperty
    public String getPsExecPath() {
        return psExecPath;
    }

    @JsonProperty
    public void setPsExecPath(String psExecPath) {
        this.psExecPath = psExecPath;
    }

    @JsonProperty
    public boolean getPsExecEULAAccepted() {
        return psExecEULAAccepted;
    }

    @JsonProperty
    public void setPsExecEULAAccepted(boolean eulaAccepted) {
        this.psExecEULAAccepted = eulaAccepted;
    }

    @JsonProperty
    public String getUploadFilePath() {
        return uploadFilePath;
    }

    @JsonProperty
    public void setUploadFilePath(String uploadFilePath) {
        this.uploadFilePath = uploadFilePath;
    }

    @JsonProperty
    public boolean getDisableScan() {
        return disableScan;
    }

    @JsonProperty
    public void setDisableScan(boolean disableScan) {
        this.disableScan = disableScan;
    }


    @JsonProperty
    public boolean getSendContent() {
        return sendContent;
    }

    @JsonProperty
    public void setSendContent(boolean sendContent) {
        this.sendContent = sendContent;
    }

    @JsonProperty
    public boolean getAutoIncidentNameUsesHostname() {
        return this.autoIncidentNameUsesHostname;
    }

    @JsonProperty
    public void setAutoIncidentNameUsesHostname(boolean useHostname) {
        this.autoIncidentNameUsesHostname = useHostname;
    }

    @JsonProperty
    public boolean isMarkUnknownFilesAsSuspicious() {
        return markUnknownFilesAsSuspicious;
    }

    @JsonProperty
    public void setMarkUnknownFilesAsSuspicious(boolean markUnknownFilesAsSuspicious) {
        this.markUnknownFilesAsSuspicious = markUnknownFilesAsSuspicious;
    }

    @JsonProperty
    public String getErrorsFilePathName() {
        return errorsFilePathName;
    }

    @JsonProperty
    public void setErrorsFilePathName(String errFilePathName) {
        this.errorsFilePathName = errFilePathName;
    }

    @JsonProperty
    public String getServerHostName() {
        return serverHostName;
    }

    /**
     * Only changes the stored name; the password for the new host is looked up, and migrated if
     * needed, the next time getPassword is called with it.
     */
    @JsonProperty
    public synchronized void setServerHostName(String serverHostName) {
        this.serverHostName = serverHostName;
    }

    @JsonProperty
    public String getHostName() {
        return hostName;
    }

    @JsonProperty
    public synchronized void setHostName(String hostName) {
        this.hostName = hostName;
    }

    @JsonProperty
    public long getServerConnectionTimeout() {
        return serverConnectionTimeout;
    }

    @JsonProperty
    public synchronized void setServerConnectionTimeout(long serverConnectionTimeout) {
        this.serverConnectionTimeout = serverConnectionTimeout;
    }

    @JsonProperty
    public long getServerConnectionRetries() {
        return serverConnectionRetries;
    }

    @JsonProperty
    public synchronized void setServerConnectionRetries(long serverConnectionRetries) {
        this.serverConnectionRetries = serverConnectionRetries;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Looks up the per-host entry first, then the legacy key. A legacy value is copied to the
     * per-host key through savePassword, so the fallback happens once per host. The result is
     * trimmed, and it is "" when neither key holds a value.
     */
    @JsonIgnore
    public String getPassword(String hostName) {
        char[] pswd = keyRingService.getValue(String.format(PASSWORD_KEY_FORMAT, hostName));
        if (null == pswd) {
            pswd = keyRingService.getValue(PASSWORD_KEY);
            if (null != pswd) {
                savePassword(hostName, String.valueOf(pswd));
            }
        }
        return null != pswd ? String.valueOf(pswd).trim() : "";
    }

    @JsonIgnore
    public void savePassword(String hostName, String password) {
        keyRingService.saveValue(String.format(PASSWORD_KEY_FORMAT, hostName.trim()),
                password.trim().toCharArray(), "User modified Password for host " + hostName.trim());
    }

    @JsonProperty
    public RuntimeMode getMode() {
        return mode;
    }

    @JsonProperty
    public void setMode(RuntimeMode mode) {
        this.mode = mode;
    }

    @JsonProperty
    public String getAgentMagicNumber() {
        return agentMagicNumber;
    }

    @JsonProperty
    public void setAgentMagicNumber(String agentMagicNumber) {
        this.agentMagicNumber = agentMagicNumber;
    }

    @JsonProperty
    public boolean getAgentOnlyModeEnabled() {
        return agentOnlyModeEnabled;
    }

    @JsonProperty
    public void setAgentOnlyModeEnabled(boolean agentOnlyModeEnabled) {
        this.agentOnlyModeEnabled = agentOnlyModeEnabled;
    }

    @JsonProperty
    public String getAppDataPath() {
        return appDataPath;
    }

    @JsonProperty
    public void setAppDataPath(String appDataPath) {
        this.appDataPath = appDataPath;
    }

    @JsonProperty
    public String getLocalAppDataPath() {
        return localAppDataPath;
    }

    @JsonProperty
    public void setLocalAppDataPath(String localAppdata) {
        this.localAppDataPath = localAppdata;
    }

    @JsonProperty
    public String getTimezonePreference() {
        return timezonePreference;
    }

    @JsonProperty
    public void setTimezonePreference(String timezonePreference) {
        this.timezonePreference = timezonePreference;
    }

    @JsonProperty
    public String getContentDirectoryPath() {
        return contentDirectoryPath;
    }

    @JsonProperty
    public void setContentDirectoryPath(String contentDirectoryPath) {
        this.contentDirectoryPath = contentDirectoryPath;
    }

    @JsonIgnore
    public String getMQBrokerURL() {
        return String.format(connectionStringTemplate, serverHostName, activeMQPort);
    }

    public ConnectionSettings getConnectionSettings() {
        // Attaches the shared key store on every call, so an instance set by deserialization can
        // also reach the stored passwords.
        if (connectionSettings != null) {
            connectionSettings.setKeyRingService(keyRingService);
        }
        return connectionSettings;
    }

    /**********************************
     * Paths to various CyberTriage files
     **********************************/
    @JsonIgnore
    private String ctAppInstallationDirectory;

    /**
     * Must be set before the tool-path getters below; if it is null, string concatenation makes
     * each of their paths start with "null".
     */
    @JsonIgnore
    public void setCyberTriageInstallationDirectory(String ctAppInstallationDirectory) {
        this.ctAppInstallationDirectory = ctAppInstallationDirectory;
    }

    @JsonIgnore
    public String getCyberTriageInstallationDirectory() {
        return ctAppInstallationDirectory;
    }

    @JsonIgnore
    public String getBitsParserExePath() {
        // Joins the installation directory, a subfolder and the executable name with the platform
        // separator, for example C:\CT\bitsparser\BitsParser_0a2b51e.exe on Windows.
        return ctAppInstallationDirectory + File.separator + "bitsparser" + File.separator + "BitsParser_0a2b51e.exe";
    }

    @JsonIgnore
    public String getWMIExePath() {
        return ctAppInstallationDirectory + File.separator + "wmi" + File.separator + "collectWMIPersistence.exe";
    }

    @JsonIgnore
    public String getPascoFolderPath() {
        // Ends with a separator, so callers can append a file name directly.
        return ctAppInstallationDirectory + File.separator + "pasco2" + File.separator;
    }

    @JsonIgnore
    public String getEsedbExportFilePath() {
        return ctAppInstallationDirectory + File.separator + "lib_esedb" + File.separator + "esedbexport.exe";
    }

    @JsonIgnore
    public String getCyberTriageCollectionToolPath() {
        return ctAppInstallationDirectory + File.separator + "exeAgent_nolibs" + File.separator + "CyberTriageCLI.exe";
    }

    @JsonIgnore
    public String getCyberTriageRemoteLiveCollectionToolPath() {
        return ctAppInstallationDirectory + File.separator + "exeAgent_xpnolibs" + File.separator + "CyberTriageCLI_XP.exe";
    }

    @JsonIgnore
    public String getYaraRulesFolderPath() {
        // Built from the content directory rather than the installation directory, and ends with a
        // separator.
        return getContentDirectoryPath() + File.separator + "config" + File.separator + "yara_rules" + File.separator;
    }

    @JsonIgnore
    public String getYaraCompilerPath() {
        return ctAppInstallationDirectory + File.separator + "yara" + File.separator +"yarac64.exe";
    }

    @JsonIgnore
    public String getYaraAnalyzerPath() {
        return ctAppInstallationDirectory + File.separator + "yara" + File.separator + "CyberTriageYara.exe";
    }

    @JsonIgnore
    public String getWebshellYaraRulesDirPath() {
        // Unlike the folder paths above it, this one has no trailing separator.
        return ctAppInstallationDirectory + File.separator + "yara_precompiled_rules" + File.separator + "webshells";
    }


    @JsonIgnore
    public String getSessionFilesDirectoryPath() {
        // Each content-directory path here ends with a separator, and each starts with "null" when
        // the content directory is unset.
        return getContentDirectoryPath() + File.separator + "SessionFiles" + File.separator +
                "CyberTriage" + File.separator;
    }

    @JsonIgnore
    public String getWIPDirectoryPath() {
        return getContentDirectoryPath() + File.separator + "var" + File.separator +
                "work_in_progress" + File.separator;
    }

    @JsonIgnore
    public String getVolatilityOutputPath() {
        return getContentDirectoryPath() + File.separator + "var" + File.separator + "Volatility_output"
                + File.separator;
    }

    @JsonIgnore
    public String getVolatilityExePath() {
        return ctAppInstallationDirectory + File.separator + "volatility" + File.separator + "volatility-a438e76.exe";
    }

    @JsonIgnore
    public String getVolatilityPluginsPath() {
        return ctAppInstallationDirectory + File.separator + "volatility" + File.separator + "plugins.zip";
    }

    @JsonIgnore
    public String getIncidentDBFolderPath() {
        // Goes through getDatabaseDirectory, so it carries the schema-version folder, for example
        // <content>/databases/4.0/incidents/.
        return this.getDatabaseDirectory().toString() +
                File.separator + "incidents" + File.separator;
    }
    @JsonIgnore
    public Path getDatabaseDirectory() {
        String schemaVersionFolderName = Constants.CT_APP_SCHEMA_VERSION_4_0_0.getMajor() + "." +  Constants.CT_APP_SCHEMA_VERSION_4_0_0.getMinor();
        return Paths.get(this.getContentDirectoryPath(), "databases", schemaVersionFolderName);
    }

    @JsonIgnore
    public String getDemoJSONPath() {
        // The demo data file name is fixed, so replacing the bundled file means changing this
        // string.
        return ctAppInstallationDirectory + File.separator + "demo_data"
                + File.separator + "cybertriage_evaldata_2022-10-24.json.gz";
    }

    @JsonIgnore
    public String getSearchEngineXML() {
        return ctAppInstallationDirectory + File.separator + "search_engine" + File.separator + "SEUQAMappings.xml";
    }

    @Deprecated
    @JsonIgnore
    private static final String PASSWORD_KEY = "v3.server.auth.password";
    /**
     * Per-host password key; the host name fills the %s.
     */
    @JsonIgnore
    private static final String PASSWORD_KEY_FORMAT = "v3.auth.password.%s";
    private static final String connectionStringTemplate = "nio://%s:%d";

    /**
     * Database passwords use their own per-host key, with no legacy fallback.
     */
    @JsonIgnore
    private static final String DATABASE_PASSWORD_KEY_FORMAT = "v3.db.auth.password.%s";

    public String getCtUserName() {
        return this.ctUserName;
    }

    public void setCtUserName(String ctUserName) {
        this.ctUserName = ctUserName;
    }

    @JsonProperty
    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    @JsonProperty
    public void setDatabaseType(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    @JsonProperty
    public String getDatabaseHostNameOrIP() {
        return databaseHostNameOrIP;
    }

    @JsonProperty
    public void setDatabaseHostNameOrIP(String databaseHostNameOrIP) {
        // Trims the value on the way in; a null value throws NullPointerException, including one
        // passed by Jackson for an explicit JSON null.
        this.databaseHostNameOrIP = databaseHostNameOrIP.trim();
    }

    @JsonProperty
    public long getDatabasePortNumber() {
        return databasePortNumber;
    }

    @JsonProperty
    public void setDatabasePortNumber(long databasePortNumber) {
        this.databasePortNumber = databasePortNumber;
    }

    @JsonProperty
    public String getDatabaseUserName() {
        return databaseUserName;
    }

    @JsonProperty
    public void setDatabaseUserName(String databaseUserName) {
        // Trims the value like the database host setter does, with the same NullPointerException
        // on null.
        this.databaseUserName = databaseUserName.trim();
    }

    @JsonIgnore
    public String getDatabasePassword(String databaseHostname) {
        // Trims the host name first, matching how saveDatabasePassword builds the key, and returns
        // "" when no entry is stored.
        char[] pswd = keyRingService.getValue(String.format(DATABASE_PASSWORD_KEY_FORMAT, databaseHostname.trim()));
        return null != pswd ? String.valueOf(pswd).trim() : "";
    }

    @JsonProperty
    public Integer getRestApiPort() {
        return restApiPort;
    }

    @JsonProperty
    public void setRestApiPort(Integer restApiPort) {
        this.restApiPort = restApiPort;
    }

    @JsonProperty
    public Integer getActiveMQPort() {
        return activeMQPort;
    }

    @JsonProperty
    public void setActiveMQPort(Integer activeMQPort) {
        this.activeMQPort = activeMQPort;
    }

    @JsonProperty
    public Integer getServerHealthPort() {
        return serverHealthPort;
    }

    @JsonProperty
    public void setServerHealthPort(Integer serverHealthPort) {
        this.serverHealthPort = serverHealthPort;
    }

    @JsonIgnore
    public void saveDatabasePassword(String databaseHostName, String password) {
        // Stores the trimmed password under the trimmed host name's database key, so
        // getDatabasePassword with the same host, spaced or not, finds it.
        keyRingService.saveValue(String.format(DATABASE_PASSWORD_KEY_FORMAT, databaseHostName.trim()),
                password.trim().toCharArray(), "User modified database password for Db: " + databaseHostName.trim());
    }

    @JsonProperty
    public boolean isAirGapped() {
        return this.airGapped;
    }

    @JsonProperty
    public void setAirGapped(boolean airGapped) {
        this.airGapped = airGapped;
    }

    @JsonProperty
    public String getReportExaminerName() {
        return reportExaminerName;
    }

    @JsonProperty
    public void setReportExaminerName(String reportExaminerName) {
        this.reportExaminerName = reportExaminerName;
    }

    @JsonProperty
    public String getReportExaminerEmail() {
        return reportExaminerEmail;
    }

    @JsonProperty
    public void setReportExaminerEmail(String reportExaminerEmail) {
        this.reportExaminerEmail = reportExaminerEmail;
    }
}
