/*
 * Reads application build metadata from a Version.properties resource next to this class and
 * exposes it as strings, version objects and release-date values, alongside a few JVM system
 * properties. Every property getter goes through getVersionProperty, which loads the file lazily
 * once and caches it in a static field. If loading throws an IOException, the cache stays null,
 * each getter returns an empty string, and the next call tries loading again.
 */
package com.dorrolia.df.cybertriage;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Objects;
import java.util.Properties;

public class VersionInfo {

    private VersionInfo() {

    }

    /**
     * Null until the first successful load, then reused by every getter.
     */
    private static Properties versionProperties;

    private static void loadVersionProperty() {
        if (versionProperties != null) {
            return;
        }

        // Read version properties from jar file
        versionProperties = new Properties();
        InputStream inputStream;
        try {
            inputStream = VersionInfo.class.getResourceAsStream("Version.properties");
            versionProperties.load(inputStream);
        } catch (IOException e) {
            // Failed loading file, property will return empty string
            versionProperties = null;
        }
    }

    private static String getVersionProperty(String property) {
        loadVersionProperty();
        // A failed load yields an empty string for every key, while a loaded file that lacks the
        // key yields null from Properties.getProperty.
        if (versionProperties == null) {
            return "";
        }

        return versionProperties.getProperty(property);
    }

    /**
     *
     * @return Version of the cyber triage app
     */
    public static VersionString getAppVersion() {

        return new VersionString(VersionInfo.getVersionProperty("app.version"));
    }

    /**
     * @return number of days since the app version was released Given the
     * release date of app-version as x and curent date is y, this function
     * returns value y-x in number of days
     */
    public static long getDaysSinceAppRelease() {
        long appReleaseDate = VersionInfo.getAppReleaseDate();
        long currentTime = Instant.now().toEpochMilli();

        // Zero means the release date was missing or unparseable, so the age is reported as zero
        // days rather than as the time since the epoch.
        if (0 == appReleaseDate) {
            return 0;
        }

        // Integer division by 86,400,000 ms truncates partial days: a release three and a half
        // days ago gives 3.
        return (currentTime - appReleaseDate) / (1000 * 60 * 60 * 24);
    }

    /**
     *
     * @return the release date of app in milli seconds
     */
    public static long getAppReleaseDate() {
        // The date must be written as year/month/day with slashes. It is parsed in the JVM's
        // default time zone, so the result is local midnight of that day in epoch milliseconds.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        Date d;
        try {
            String releaseDate = getVersionProperty("app.releaseDate");
            // Null covers a loaded file that lacks the key; empty covers a file that failed to
            // load.
            if (Objects.isNull(releaseDate) || releaseDate.isEmpty()) {
                return 0;
            }
            d = formatter.parse(releaseDate);

        } catch (ParseException ex) {
            return 0;
        }
        return d.getTime();
    }

    /**
     *
     * @return name of the cyber triage app
     */
    public static String getAppName() {
        return VersionInfo.getVersionProperty("app.name");
    }

    public enum BuildType {
        RELEASE, DEVELOPMENT;
    }

    public static BuildType getBuildType() {
        // The property must equal an enum constant name exactly, RELEASE or DEVELOPMENT. Any other
        // text makes valueOf throw IllegalArgumentException, and a null value makes it throw
        // NullPointerException.
        return BuildType.valueOf(VersionInfo.getVersionProperty("build.type"));
    }

    public static String getJavaRuntimeVersion() {
        return System.getProperty("java.runtime.version");
    }

    public static String getNetbeansBuild() {
        return System.getProperty("netbeans.buildnumber");
    }

    public static String getNetbeansProductVersion() {
        return System.getProperty("netbeans.productversion");
    }

    /**
     *
     * @return the schema version of the cyber triage DB
     */
    public static VersionString getSchemaVersion() {
        return new VersionString(VersionInfo.getVersionProperty("schema.version"));
    }

    /**
     *
     * @return the schema version of the system DB of the cyber triage
     */
    @Deprecated
    public static VersionString getSystemSchemaVersion() {
        return new VersionString(VersionInfo.getVersionProperty("system.schema.version"));
    }

    /**
     *
     * @return the schema version of the analytics DB of the cyber triage
     */
    @Deprecated
    public static VersionString getAnalyticsSchemaVersion() {
        return new VersionString(VersionInfo.getVersionProperty("analytics.schema.version"));
    }

    /**
     *
     * @return the schema version of the threatintel DB of the cyber triage
     */
    @Deprecated
    public static VersionString getThreatIntelSchemaVersion() {
        return new VersionString(VersionInfo.getVersionProperty("intel.schema.version"));
    }

    /**
     *
     * @return the schema version of the local settings DB of the cyber triage
     */
    public static VersionString getLocalSettingsSchemaVersion() {
        return new VersionString(VersionInfo.getVersionProperty("localsettings.schema.version"));
    }

    public static String getCommitShortHash() {
        return VersionInfo.getVersionProperty("app.buildHash");
    }

}
