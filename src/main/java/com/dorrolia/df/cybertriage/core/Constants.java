package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.VersionString;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Application-wide constants: the incident database schema versions handled by the upgrade steps
 * in core.upgrade, the oldest collection tool accepted, the default ingest port and a few fixed
 * values shared by queries and path handling.
 */
public final class Constants {

    /**
     * Incident schema versions. The upgrade steps in core.upgrade bring a database from one of them
     * to the next, and the last one must equal schema.version in Version.properties, the version a
     * new incident database is created with. An incident database that has no version yet is
     * taken to be at 4.0.0, whose major.minor also names the databases folder ("databases/4.0").
     */
    public static final VersionString CT_APP_SCHEMA_VERSION_4_0_0 = new VersionString("4.0.0");
    public static final VersionString CT_APP_SCHEMA_VERSION_4_1_0 = new VersionString("4.1.0");
    public static final VersionString CT_APP_SCHEMA_VERSION_4_2_0 = new VersionString("4.2.0");
    public static final VersionString CT_APP_SCHEMA_VERSION_4_3_0 = new VersionString("4.3.0");
    public static final VersionString CT_APP_SCHEMA_VERSION_4_4_0 = new VersionString("4.4.0");
    public static final VersionString CT_APP_SCHEMA_VERSION_4_5_0 = new VersionString("4.5.0");

    /**
     * Oldest collection tool whose output is ingested; files from older tools are refused.
     */
    public static final VersionString MIN_AGENT_VERSION = new VersionString("2.0.0");

    /**
     * Port the ingest server listens on for collection tools until another one is set in the
     * options.
     */
    public static final Integer DEFAULT_INGEST_PORT = 443;

    /**
     * Stands for "no OS account" in an OS account id constraint, which the queries turn into an IS
     * NULL test. Real object ids are always positive, and -1 is the constraints' "no account filter"
     * default.
     */
    public static final Long NULL_OS_ACCOUNT_ID_CONSTRAINT_MAGIC_NO = -2L;

    /**
     * The latest user guide, opened by the help buttons.
     */
    public static final URI USER_GUIDE_LATEST_URL = URI.create("https://docs.vendor.example/latest/");

    /**
     * Windows environment variables in collected paths and the folders they stand for, applied in
     * this order when a path is normalised (keys are case-insensitive regular expressions, each
     * replacing its first match). %allusersprofile% depends on the Windows version and is handled
     * by the caller.
     */
    public static final Map<String, String> ENV_PATH_SUBSTITUTION_MAP;

    static {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("(?i)^/SystemRoot/", "/Windows/");
        map.put("(?i)%systemroot%", "/Windows");
        map.put("(?i)%windir%", "/Windows");
        map.put("(?i)%programfiles\\(x86\\)%", "/Program Files (x86)");
        map.put("(?i)%programw6432%", "/Program Files");
        map.put("(?i)%programfiles%", "/Program Files");
        map.put("(?i)%commonprogramfiles\\(x86\\)%", "/Program Files (x86)/Common Files");
        map.put("(?i)%commonprogramfiles%", "/Program Files/Common Files");
        map.put("(?i)%programdata%", "/ProgramData");
        map.put("(?i)%public%", "/Users/Public");
        map.put("(?i)%systemdrive%", "");
        ENV_PATH_SUBSTITUTION_MAP = Collections.unmodifiableMap(map);
    }

    private Constants() {
    }
}
