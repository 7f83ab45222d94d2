/*
 * Defines a fixed catalogue of attribute fields, each pairing a lookup label, a human-readable
 * display name and a Sleuth Kit blackboard value type. Once all constants exist, a static block
 * builds a map from each lower-cased label to its constant, and fromJSONString uses that map to
 * turn a label string back into a constant regardless of letter case, throwing for unknown labels.
 * toString gives the label, getDisplayName the display text and getType the value type.
 * getTSKAttributeTypeName gives a "CT_"-prefixed name built from the Java constant name rather
 * than from the label. No code here changes the map after the static block fills it.
 */
package com.dorrolia.df.cybertriage.cyberDbManager;

import org.sleuthkit.datamodel.BlackboardAttribute.TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE;

/**
 * Attribute names.
 */
public enum FieldName {

    /**
     * Each constant takes three arguments, in this order: the label used by toString and
     * fromJSONString, the display name returned by getDisplayName, and the value type returned by
     * getType. Labels are stored lower-cased in the lookup map, so "agentVersion" is kept under
     * "agentversion". A new constant whose label equals an existing one, ignoring case, replaces
     * the earlier map entry.
     */
    AGENT_VERSION("agentVersion", "Agent Version", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    ORIGINAL_PATH("originalPath", "Original Path", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    /**
     * INTEGER-typed constants make getType report TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.INTEGER. The
     * enum holds only this type tag and never a value, so whoever builds or reads the attribute
     * chooses the matching typed value from it.
     */
    IS_DELETED("isDeleted", "Is Deleted", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.INTEGER),
    IS_NAME_DELETED("isNameDel", "Is Name Deleted", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.INTEGER),
    /**
     * The mixed-case label "metaDataAddr" is matched as "metadataaddr", so "METADATAADDR" and
     * "metadataAddr" both resolve to METADATA_ADDR.
     */
    METADATA_ADDR("metaDataAddr", "Metadata Address", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    VOLUME_OFFSET("volumeOffset", "Volume Offset", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    OBJECT_ID("objectId", "Object Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),

    /**
     * The label "hostname" has no link to the constant name. toString returns "hostname", while
     * getTSKAttributeTypeName returns "CT_COLLECTION_HOST_NAME".
     */
    COLLECTION_HOST_NAME("hostname", "Hostname", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    /**
     * COLLECTION_TIMESTAMP and TIMESTAMP share the label "timestamp". The static block inserts
     * constants in declaration order, so TIMESTAMP, declared next, overwrites this entry and
     * fromJSONString("timestamp") returns TIMESTAMP. COLLECTION_TIMESTAMP remains reachable by
     * direct reference or through valueOf("COLLECTION_TIMESTAMP").
     */
    COLLECTION_TIMESTAMP("timestamp", "Collection Timestamp", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    TIMESTAMP("timestamp", "Timestamp", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    TIME("time", "Time", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    DESCRIPTION("description", "Description", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    PATH_SUBSTRING("pathSubstring", "Path Substring", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    PATTERN_TYPE("patternType", "Pattern Type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),

    @Deprecated
    TOTAL_SCORE("totalScore", "Total Score", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING), // Old attribute
    /**
     * The lower-case "_v2" suffix belongs to both the Java name and the label.
     * getTSKAttributeTypeName therefore yields "CT_TOTAL_SCORE_v2" with the lower-case v kept, and
     * the label "totalScore_v2" is looked up as "totalscore_v2".
     */
    TOTAL_SCORE_v2("totalScore_v2", "Total Score v2", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    SESSION_SCORE("sessionScore", "Session Score", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    IS_COMPLETE("isComplete", "Is Complete", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.INTEGER),

    ATTR_ID("attrID", "Attr Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    CATEGORY("category", "Category", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    CRITERIA("criteria", "Criteria", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    SEVERITY("severity", "Severity", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    CATEGORIZER("categorizer", "Categorizer", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    EXTENDED_INFO("extendedInfo", "Extended Info", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    SESSION_LEVEL("sessionLevel", "Session Level", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    COMMENTS("comments", "Comments", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    COMMENT_TEXT("text", "Comment Text", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    
    /**
     * Short generic labels such as "state" are keys in their own right, distinct from longer
     * labels that contain the same word, such as "collection_state" or "phase1State". A lookup
     * needs the whole label; a part of it never matches.
     */
    STATE("state", "State", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    SOURCE_HOST("srcHost", "Source Host", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    TARGET_HOST("tgtHost", "Target Host", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    REMOTE_USER("remoteUser", "Remote User", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    REMOTE_DOMAIN("remoteDomain", "Remote Domain", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),

    WATCHLIST_TYPE("watchlistType", "Watchlist Type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    WATCHLISTENTRY_TYPE("watchlistEntryType", "Watchlist Entry Type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),

    USER_ID("userID", "User Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    USER_SID("userSID", "User SID", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    UNIQUE_ID("uniqueId", "Unique Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    USER_HOME_DIR("userHomeDir", "User Home Directory", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),

    /**
     * Because lookup lower-cases the query, "type", "Type" and "TYPE" all resolve to this
     * constant.
     */
    TYPE("type", "Type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    CONNECTION_TYPE("connectionType", "Connection Type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    ACCOUNT_STATUS("accountStatus", "Account Status", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    ACCOUNT_TYPE("accountType", "Account Type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    ADMIN_PRIV("adminPriv", "Admin Priviliges", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    ACCOUNT_LOC("accountLocation", "Account Location", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    USER_DOMAIN("userDomain", "User Domain", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),

    /**
     * Date and time fields here are typed LONG, so getType reports LONG for them.
     */
    CREATE_DATE("dateCreated", "Date Created", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    ACCESS_DATE("dateAccessed", "Date Accessed", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    MODIFY_DATE("dateModified", "Date Modified", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),


    LAST_LOGIN("lastLoginDate", "Last Logon Date", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG), 
    FIRST_LOGIN("firstLoginDate", "First Logon Date", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    EARLIEST_ACTIVITY("earliestActivityDate", "Earliest Activity Date", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    LATEST_ACTIVITY("latestActivityDate", "Latest Activity Date", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),

    /**
     * The label "loginCount" holds no trace of the "_SAM" in the constant name. Only
     * getTSKAttributeTypeName, which uses the constant name, yields "CT_LOGIN_COUNT_SAM".
     */
    LOGIN_COUNT_SAM("loginCount", "Logon Count", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.INTEGER),
    RECENT_LOGINS("recentLogins", "Recent Logins", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),

    MESSAGE("message", "Message", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    ERROR_SEVERITY("errSeverity", "Error Severity", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    ERROR_TIMESTAMP("errTimestamp", "Error Timestamp", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    WATCHLIST_VERSION("watchlistVersion", "Watchlist Version", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    DYNAMIC_DNS_VERSION("dynamicDNSVersion", "Dynamic DNS version", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),

    FILE_CONTENT("fileContent", "File Content", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    FILE_CONTENT_STATUS("fileContentStatus", "File Content Status", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    FILE_CONTENT_LENGTH("fileContentLength", "File Content Length", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),

    FILE_TYPE("fileType", "File Type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    FILE_MIME_TYPE("fileMimeType", "File MIME Type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    FILE_SIZE("fileSize", "File Size", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    FILE_RECORD_CHANGED_DATE("dateChanged", "File record changed date", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),

    MD5_HASH("md5hash", "MD5 Hash", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    SHA1_HASH("sha1hash", "SHA-1 Hash", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    SHA256_HASH("sha256hash", "SHA-256 Hash", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),

    ORIGINAL_HOST_NAME("originalHostName", "Original Host Name", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    HOST_TYPE("hostType", "Host Type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    SUSPICIOUS("isSuspicious", "Is Suspicious", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.INTEGER),

    SCHEMA_VERSION("schemaVersion", "Schema Version", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    ANALYZED("analyzed", "Analyzed", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    FIRST_PASS_DONE("firstPassDone", "First Pass Done", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.INTEGER),
    WIZARD_RUN("wizardRun", "Wizard Run", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.INTEGER),
    NSRL_HASH_HIT("nsrlHashHit", "NSRL Hash Hit", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.INTEGER),
    NAME("name", "Name", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    /**
     * PID and PPID are typed LONG, while the port fields below are typed INTEGER. The value type
     * is set per constant and does not follow any naming pattern.
     */
    PID("pid", "Process Id (PID)", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    PPID("ppid", "Parent Process Id (PPID)", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    PARENT_PROCESS("parentProcess", "Parent Process Name", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),

    DETAILS("details", "Details", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),

    LOCAL_DOMAIN("localDomain", "Local Domain", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    LOCAL_IP("localIP", "Local IP ", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    LOCAL_PORT("localPort", "Local Port number", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.INTEGER),
    REMOTE_IP("remoteIP", "Remote IP", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    REMOTE_PORT("remotePort", "Remote Port number", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.INTEGER),
    LOCAL_HOST_NAME("localHostName", "Local Hostname", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    REMOTE_HOST_NAME("remoteHostName", "Remote Hostname", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    
    GEO_LOCATION("geoLocation", "Geo Location", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    IS_MULTICAST_ADDRESS("isMulticastAddress", "Is Multicast Address", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.INTEGER),
    PHYSICAL_ADDRESS("physicalAddress", "Physical Address", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    NEXT_HOP_ADDRESS("nextHopAddress", "Next Hop Address", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    IS_LOGGED_IN("isLoggedIn", "Is Logged In", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    FIELD_SHOULD_MATCH("fieldShouldMatch", "Field Should Match", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    REMOTE_SHARE_NAME("remoteShareName", "Remote Share Name", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    IS_SERVICE("isService", "Is Service", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    
    DIRECTION("direction", "Direction", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),

    VALID_PPID("validPPID", "Is Valid PPID", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.INTEGER),

    /**
     * LOGIN_TYPE ("loginType", STRING) and LOGON_TYPE ("logonType", LONG) have different labels,
     * so they occupy separate map entries even though their constant names are close.
     */
    LOGIN_TYPE("loginType", "Login Type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    SCAN_RESPONSE("scanResponse", "Scan Response", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    DATA_ID("dataId", "Data Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    DATA_INCOMPLETE_DETAILS_LIST("dataIncompleteDetails", "Data incomplete Details", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),

    IP_ADDRESS("ipAddress", "IP Address", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    DATE_SCANNED("dateScanned", "Date Scanned", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),

    IS_PROGRAM_RUN_CHECK("isProgramRunCheck", "Is Program Run Check", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.INTEGER),

    ASSESSMENT("assessment", "Assessment", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    TRIGGERS("triggers", "Triggers", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),

    REST_API_KEY("restApiKey", "Rest API Key", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),

    SESSION_INGEST_TYPE("sessionIngestType", "Session Ingest Type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),

    TARGET_IMAGE_SIZE("targetImageSize", "Target Image Size", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),

    WINDOWS_PRODUCT_NAME("windowsProductName", "Windows Product Name", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    WIN_NT_VERSION("winNTVersion", "Win NT Version", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    WIN_INSTALL_DATE("winInstallDate", "Win Install Date", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    LOGON_AUDIT_FLAGS("logonAuditFlags", "Logon Audit Flags", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    LOGOFF_AUDIT_FLAGS("logoffAuditFlags", "Logoff Audit Flags", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    COLLECTED_DATA_TYPES("typesCollected", "Types Collected", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    CRED_VALIDATION_AUDIT_FLAGS("credValidationAuditFlags", "Cred Validation Audit Flags", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    /**
     * Hyphens in labels such as "fireWall-DomainProfile" are kept as-is and only lower-cased,
     * giving the key "firewall-domainprofile". getTSKAttributeTypeName uses the constant name, so
     * it yields "CT_FIREWALL_DOMAIN_PROFILE" with no hyphen.
     */
    FIREWALL_DOMAIN_PROFILE("fireWall-DomainProfile", "Firewall Domain Profile", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    WIN_ERROR_REPORTING_SVC("windowsErrorReportingService", "Windows Error Reporting Service", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    WIN_DEFENDER_SVC("windowsDefenderService", "Windows Defender Service", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    BCK_INTELLIGENT_TX_SVC("backgroundIntelligentTransferService", "Background Intelligent Transfer Service", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    SECURITY_CENTRE_SVC("securityCentreService", "Security Centre Service", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    AUTO_UPDATE_SVC("automaticUpdatesService", "Auto update Service", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    FIREWALL_PUBLIC_PROFILE("fireWall-PublicProfile", "Firewall Public Profile", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    FIREWALL_STD_PROFILE("fireWall-StandardProfile", "Firewall Standard Profile ", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    TASK_MGR("taskMgr", "Task Manager", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    /**
     * "taskMgr-user" and "taskMgr" are different keys. A lookup of "taskmgr" returns TASK_MGR,
     * never TASK_MGR_USER.
     */
    TASK_MGR_USER("taskMgr-user", "Task manager User", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    TASK_NAME("taskName", "Task Name", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    TASK_PATH("taskPath", "Task Path", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    ARGUMENTS("args", "Args", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    /**
     * This is one of the constants whose value type is JSON. The space between the constant name
     * and its argument list is legal Java and changes nothing.
     */
    SOURCE_INFO ("sourceInfo", "Source Info", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.JSON),
    ACTIONS ("actions", "Actions", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.JSON),
    
    
    EXTRACTOR("extractor", "Extractor", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    SOURCE_TYPE("sourceType", "Source Type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    SUB_TYPE("subType", "Sub Type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    VALUE_NAME("valueName", "Value Name", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    KEY_NAME("keyName", "Key Name", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    
    DOMAIN_TYPE("domainType", "Domain Type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    DOMAIN_NAME("domainName", "Domain Name", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    NS_SOA_RESPONSE("nslookupSOAResponse", "NSLookup SOA Response", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),

    EVENT_LOG_NAME("eventLogName", "Event Log Name", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    EVENT_LOG_RECORD_ID("eventLogRecordId", "Event log Record Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    
    HIGH_THREATS("highThreats", "Bad Items", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    MEDIUM_THREATS("mediumThreats", "Medium Threats", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    LOW_THREATS("lowThreats", "Low Threats", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    REJECTED_THREATS("rejectedThreats", "Rejected Threats", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    
    FILES_WITH_CONTENT_OR_MD5("filesWithContentOrMD5", "Files with Content or MD5", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.INTEGER),
    CATEGORIZED_FILES("categorizedFiles", "Categorized Files", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.INTEGER),
    
    META_TYPE("metaType", "Meta Type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    /**
     * The "fn_" prefix keeps these labels apart from the plain date labels. "fn_dateCreated" and
     * "dateCreated" map to FN_CREATE_DATE and CREATE_DATE respectively.
     */
    FN_CREATE_DATE("fn_dateCreated", "FN Date Created", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    FN_ACCESS_DATE("fn_dateAccessed", "FN Date Accessed", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    FN_MODIFY_DATE("fn_dateModified", "FN Date Modified ", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    FN_FILE_RECORD_CHANGED_DATE("fn_dateChanged", "Date Scanned", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    
    PRIORITY("priority", "Priority", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    CONFIDENCE("confidence", "Confidence", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    CONCLUSION("conclusion", "Conclusion", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    
    LOGON_PROCESS("logonProcess", "Logon Process", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    AUTHENTICATION_PACKAGE("authenticationPackage", "Authentication Package", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    
    PHASE1_STATE("phase1State", "Phase 1 State", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    PHASE2_STATE("phase2State", "Phase 2 State", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    MALWARE_SCAN_HASH_STATE("malwareScanHashState", "Malware scan hash state", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    MALWARE_SCAN_FILE_UPLOAD_STATE("malwareScanUploadState", "Malware scan upload state", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    CONTROL_MESSAGE("controlMessage", "Control message", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    IS_INFERRED("inferred", "Is Inferred", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.INTEGER),
    /**
     * HISTORY is typed JSON, while DOWNLOADS just below is typed STRING. Each constant carries its
     * own value type even when the two are declared side by side.
     */
    HISTORY("history", "History", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.JSON),
    DOWNLOADS("downloads", "Downloads", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    REF_URL("refURL", "Ref Url", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    TITLE("title", "Title", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    VISIT_COUNT("visitCount", "Visit Count", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.INTEGER),
    VISIT_TYPE("visitType", "Visit type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    URL("url", "URL", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    PE_HEADER_INFO("peHeaderInfo", "PE Header Info", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.JSON),
    
    /**
     * These labels begin with an upper-case letter, as in "CompanyName". toString returns them
     * unchanged, but the map key and any query are lower-cased, so "companyname" resolves to
     * COMPANY_NAME.
     */
    COMPANY_NAME("CompanyName", "Company Name", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    FILE_DESCRIPTION("FileDescription", "File Description", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    FILE_VERSION("FileVersion", "File Version", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    INTERNAL_NAME("InternalName", "Internal Name", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    ORIGINAL_FILE_NAME("OriginalFilename", "Original File Name", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    PRODUCT_NAME("ProductName", "Product Name", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    PRODUCT_VERSION("ProductVersion", "Product Version", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    LEGAL_COPYRIGHT("LegalCopyright", "Legal Copyright", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    
    VOLATILITY_PROFILE("volatilityProfile", "Volatility Profile", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    VOLATILITY_KDBG_OFFSET("volatilityKdbgOffset", "Volality KDBG Offset", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    /**
     * Snake-case labels like "collectiontool_port_number" and camel-case labels coexist, and
     * lower-casing treats them alike. The underscores are kept, so "collectiontoolportnumber" does
     * not match.
     */
    COLLECTION_TOOL_PORT_NUM("collectiontool_port_number", "Collection Tool Port Number", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.INTEGER),
    
    SKIP_FULL_SCAN("skip_full_scan", "Skip Full Scan", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    SECTOR_SIZE("sectorSize", "Sector Size", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    SIZE("size", "Size", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    DISPLAY_NAME("displayName", "Display Name", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    IMG_OFFSET("imgOffset", "Image oFfset", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    BLOCK_SIZE("blockSize", "Block Size", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    BLOCK_COUNT("blockCount", "Block Count", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    
    ADDR("addr", "Addr", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    START("start", "Start", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    LENGTH("length", "Length", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    DESC("desc", "Description", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    FLAGS("flags", "Flags", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    
    ROOT_INUM("rootInum", "Root Inum", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    FIRST_INUM("firstInum", "First Inum", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    LAST_INUM("lastInum", "Last Inum", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    
    WMI_NAMESPACE("wmiNameSpace", "WMI Namespace", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),  
    SCRIPT_TEXT("scriptText", "Script Text", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    CONSUMER_TYPE("consumerType", "Consumer Type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    
    RDP_RECORD_ID("rdpRecordId", "RDP Record Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    EVENT_RECORD_ID("eventRecordId", "Event Record ID", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    LAST_WRITE_TIME("lastWriteTime", "Last Write Time", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    SESSION_CREATED_VERSION("createdVersion", "Created Version", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    
    SYSTEM_PATH_VAR("systemPathVar", "System Path Variable", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    APP_DB_VERSION("appDBVersion", "App Db Version", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    
    HOST_ID("hostID", "Host Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    HOST_FILE_DIR("hostFileDir", "Host File Dir", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    QUERY("query", "Query", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    EVENT_LOG_EVENT_ID("eventLogEventId", "Event Log Event Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    /**
     * Upper-case labels such as "CT_APP_CURRENT_VERSION" are stored as "ct_app_current_version".
     * getTSKAttributeTypeName still builds from the constant name, not the label, so it does not
     * return the label with a prefix.
     */
    CYBER_TRIAGE_APP_CURRENT_VERSION("CT_APP_CURRENT_VERSION", "CT App Current Version", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    CYBER_TRIAGE_APP_CREATED_VERSION("CT_APP_CREATED_VERSION", "CT App Created Version", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    CYBER_TRIAGE_APP_SCHEMA_VERSION("CT_APP_CURRENT_SCHEMA_VERSION", "CT App Current schema Version", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    SCHEMA_CURRENT_VERSION("SCHEMA_CURRENT_VERSION", "Schema Current Version", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    SCHEMA_CREATED_VERSION("SCHEMA_CREATED_VERSION", "Schema Created Version", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    SCHEMA_PREVIOUS_VERSION("SCHEMA_PREVIOUS_VERSION", "Schema Previous Version", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    CYBER_TRIAGE_CREATED_WITH_VERSION("ct_created_with", "CT Version that created the collection.", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    
    /**
     * ID has the bare label "id", so only the exact lower-cased string "id" reaches it. Labels
     * such as "incident_id" or "obj_id" are separate keys.
     */
    ID("id", "Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    INCIDENT_ID("incident_id", "Incident Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    DATA_SRC_ID("data_src_id", "Data source Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    COLLECTION_ID("collection_id", "Collection Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    COLLECTION_STATE("collection_state", "Collection State", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    COLLECTION_DATA_SRC_PATH("collection_datasource_path", "Collection Datasource file path", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    RELATIVE_PATH("relative_path", "Relative path", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    DATA_SRC_TYPE("datasource_type", "Datasource type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    PROCESSING_STATUS("processing_status",  "Processing status", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    SCORE("score",  "Score", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    ARTIFACT_ID("artifact_id", "Artifact Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    ARTIFACT_OBJ_ID("artifact_obj_id", "Artifact object id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    DATA_SOURCE_OBJ_ID("data_source_obj_id", "Data Source object Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    OBJ_ID("obj_id", "Object Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    SCORE_OBJ_ID("score_obj_id",  "Score Object id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    REALM("realm", "Realm", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    DNS_DOMAIN_NAME("domain_name", "Domain name", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    DATABASE_NAME ("database_name", "Database name", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    DATABASE_FOLDER("database_folder", "Database folder name", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    
    ANALYSIS_RESULTS("analysisResults", "Analysis Results", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),  
    ANALYSIS_RESULT_TYPE("analysisResultType", "Analysis Result Type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    ANALYSIS_TIMESTAMP("analysis_timestamp", "Analysis Timestamp", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    ANALYSIS_SCORE("analysis_score", "Analysis Score", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    PATH("path", "Path", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    FILE_NAME("fileName", "File Name", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    PARENT_FOLDER("parent_folder", "Parent Folder Path", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    PARENT_FOLDER_CONSTRAINT("parent_folder_constraint", "Parent Folder Constraint", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    FILE_NAME_CONSTRAINT("fileName_constraint", "File Name Constraint", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    EXTENSION("extension", "Extension", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    EXTENSION_CONSTRAINT("extension_constraint", "Extension Constraint", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),  
    REFERENCE_ID("reference_id", "Reference Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    FILE_HASH("file_hash", "File hash", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    SERVICE_PROVIDER ("service_provider", "Service Provider", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),   
    JUSTIFICATION("justification", "Justification", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    CONFIGURATION("configuration", "Configuration", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    SIGNIFICANCE ("significance", "Significance", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    EXTENDED_INFO_LIST ("extInfoList", "Extended info list", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    VALUE("value", "Value", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    DATA_TYPE ("data_type", "Data type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    SIGNATURE ("signature", "Signature Hash", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    IS_ACTIVE ("is_active", "Is Active", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.INTEGER),
    INPUT_PATH ("inputPath", "Input Path", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    REMOTE_HOST_ADDRESS_OBJECT_ID ("remoteHostAddressObjectId", "Host Address Object Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    HOST_ADDRESS_TYPE_ID ("host_address_type_id", "Host address type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    FILE_EXTENDED_ATTRIBUTES ("file_ext_attributes", "Extended File Attributes", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.JSON),
    JSON_DATA_ATTRIBUTE("json_data_attribute", "JSON Data Attribute", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.JSON),
    LOGIN_STATUS ("loginStatus", "Logon Status", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    USER_COMMENT ("user_comment", "User Comment", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    PARENT_OBJECT_ID ("parent_object_id", "Parent Object Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    FULL_NAME ("fullName", "Full Name", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    OS_ACCOUNT_INSTANCE_TYPE ("osAccountInstanceType", "Account Instance Type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    SETTING ("setting", "Setting", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    GROUP ("group", "Group", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    /**
     * Here the label matches the constant name exactly, so getTSKAttributeTypeName returns "CT_"
     * followed by the label. This match is particular to this constant and does not hold in
     * general.
     */
    CYBER_TRIAGE_APP_CREATED_SCHEMA_VERSION("CYBER_TRIAGE_APP_CREATED_SCHEMA_VERSION", "CT App Created schema Version", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    OBSERVATION_TYPE("observationType", "Process Observation Type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    START_TIME ("startTime", "Start Time", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    END_TIME ("endTime", "End Time", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    COLLECTION_TIME ("collectionTime", "Collection Time", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    PROCESS_CONFIG_ID ("processConfigObjId", "Process Config Object Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    LAST_JOB_STATUS_CHANGE ("last_job_status_change", "Last Job Status Change", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    EARLIEST_ACTIVITY_ID ("earliestActivityId", "Earliest Activity Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    LATEST_ACTIVITY_ID ("latestActivityId", "Latest Activity Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    HAS_NONLIVE_PROCESSES ("hasNonLiveProcesses", "Associated with program run", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    CHUNK_COUNT ("chunkCount", "Chunk Count", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    CHUNK_LENGTH ("chunkLength", "Chunk Length", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    CHUNK_DATA ("chunkData", "Chunk Data", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    MAX_LAST_ACCESS_DATE ("maxLastAccessDate", "Max Last Date Accessed", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    WIN_NT_BUILD_NUMBER ("winNTBuildNumber", "Win NT Build Number", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    DESTINATION_HOST_NAME ("destinationHostName", "Destination Host Name", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    SOURCE_HOST_NAME ("sourceHostName", "Source Host Name", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    SOURCE_OBJ_ID ("sourceObjId", "Source Object Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    /**
     * "eventID" is stored as "eventid". The key differs from "eventlogeventid" and
     * "eventrecordid", so each of the three event-related constants resolves separately.
     */
    EVENT_ID ("eventID", "Event Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    RECORD_ID ("recordID", "Record Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    LOG_NAME ("logName", "Log Name", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    PAYLOAD ("payload", "Payload", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    DLL_INFO("dllInfo", "DLL Info", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.JSON),
    ACTION_TYPE ("actionType", "Action Type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    GUID ("guid", "GUID", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    JOB_TYPE ("jobType", "Job Type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    JOB_STATE ("jobState", "Job State", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    DESTINATION_PATH ("destinationPath", "Destination Path", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    SOURCE_PATH ("sourcePath", "Source Path", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    TEMP_PATH ("tempPath", "Temp Path", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    DESTINATION_OS_ACCOUNT_OBJ_ID ("destinationOsAccountObjId", "Destination OS Account Object Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    SOURCE_OS_ACCOUNT_OBJ_ID ("sourceOsAccountObjId", "Source OS Account Object Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    LOGON_TYPE ("logonType", "Logon Type", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    LOGON_ID ("logonID", "Logon Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    SOURCES ("sources", "Sources", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.JSON),
    IS_SOURCE_FILE ("isSourceFile", "Is Source File", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.INTEGER),
    SOURCE_FILE_PATTERN ("fileNamePattern", "Source File Pattern", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    STATUS ("status", "Status", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    ELEVATED_ADMIN_PRIV ("elevatedAdminPriv", "Elevated Admin Privilege", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    WIN_ENCRYPTION_SETTING ("encryptionDetected", "Encryption Detected", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    WIN_DRIVE_INFO("driveInfo", "Logical Drive", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.JSON),  
    EXE_PATH("exePath", "Executable Path", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    EXE_PATH_NORMALIZED("exePathNormalized", "Executable Path Normalized", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING),
    FILE_OBJ_ID("fileObjectId", "File Object Id", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    EARLIEST_EXECUTION("earliestExecution", "Earliest Exec time", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    LATEST_EXECUTION("latestExecution", "Latest exect time", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG),
    /**
     * The semicolon ends the constant list. A constant added after this one must take over the
     * semicolon. Because the map is built from values(), any new constant becomes resolvable
     * through fromJSONString without further changes.
     */
    NUMBER_PROC_INST("numberOfProcessInstances", "Number of process instances", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG);
        
    /**
     * Stored in its declared case and returned by toString. Only the key derived from it in
     * nameMap is lower-cased.
     */
    private final String label;
    /**
     * Returned verbatim by getDisplayName. It takes no part in lookup, so changing it never
     * affects fromJSONString.
     */
    private final String displayName;
    
    /**
     * Maps each lower-cased label to its constant. Enum constants are constructed before static
     * fields of the enum are assigned, so this map is still null while the constructor runs and
     * must not be used there.
     */
    private final static java.util.HashMap<String, FieldName> nameMap;
    static {
        nameMap = new java.util.HashMap<>();
        // values() returns constants in declaration order. When two labels collide after
        // lower-casing, the constant declared later wins, as the "timestamp" pair shows.
        for (FieldName name: values()) {
            // Both this key and the query in fromJSONString use the no-argument toLowerCase, so
            // both sides are normalized by the same default-locale conversion and match
            // consistently.
            nameMap.put(name.label.toLowerCase(), name);
        }
    }
    /**
     * Resolves a label case-insensitively. For example, "MD5HASH" becomes "md5hash", which maps to
     * MD5_HASH. A null argument throws NullPointerException from toLowerCase before the map is
     * consulted.
     */
    static public FieldName fromJSONString(String jsonString) throws IllegalArgumentException {
        // computeIfAbsent serves only as get-or-throw. For a present key it returns the stored
        // constant. For a missing key the mapping function throws, the IllegalArgumentException
        // propagates out of computeIfAbsent, and no entry is added, so failed lookups never grow
        // the map. The message shows the lower-cased key, not the caller's original spelling.
        return nameMap.computeIfAbsent(jsonString.toLowerCase(), (key) -> {
            throw new IllegalArgumentException("no FieldName constant: " + key);
        });
    }
    
    /**
     * The value type reported by getType, fixed for each constant at construction.
     */
    private final TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE type;
    /**
     * Only assigns the three fields. It runs once per constant during class initialization, before
     * the static block, so it must not depend on nameMap.
     */
    FieldName(String label, String displayName, TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE type) { 
        this.label = label;
        this.displayName = displayName;
        this.type = type;
    }

    /**
     * Returns the label, not the constant name, so string concatenation and logging show "args"
     * for ARGUMENTS. For that reason FieldName.valueOf(x.toString()) generally fails.
     * fromJSONString reverses this method except where labels collide, as with "timestamp".
     */
    @Override
    public String toString() { return label; }

    /**
     * Lets callers pick the matching value kind for an attribute, for example LONG for MD5_HASH's
     * neighbour FILE_SIZE and STRING for MD5_HASH.
     */
    public TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE getType() { return type; }
    
    /**
     * Plain text for presentation, independent of both the label and the constant name.
     */
    public String getDisplayName() { return displayName; }
    
    /**
     * Built from name(), the Java identifier, so MD5_HASH gives "CT_MD5_HASH" whatever its label
     * "md5hash" says. Renaming a constant changes this result but leaves label lookup untouched,
     * while editing a label changes lookup but not this result.
     */
    public String getTSKAttributeTypeName() { return "CT_" + this.name(); }
}
