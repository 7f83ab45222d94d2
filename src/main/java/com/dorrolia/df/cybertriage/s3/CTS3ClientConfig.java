/*
 * Holds the settings that CTS3Client reads to build its S3 client and credentials: endpoint,
 * region, bucket, keys and session token, plus a log level and an additional user ID. Values are
 * set once in the constructor and only read through getters. CTS3Client uses a blank session token
 * to choose basic rather than session credentials, and an empty endpoint to keep the SDK's
 * default.
 */
package com.dorrolia.df.cybertriage.s3;

import java.util.Arrays;

public class CTS3ClientConfig  {
    private final String endPointURL;
    private String region;
    private final String bucket;
    private final String accessKeyID;
    private final String accessKey;
    private final String sessionToken;
    private final String additionalUserId;
    /**
     * Stored as given, with no check against the S3LogLevel range of 0 to 6.
     */
    private final int logLevel;

    public enum S3LogLevel {
        OFF("Off", 0),
        FATAL("Fatal", 1),
        ERROR("Error", 2),
        WARN("Warning", 3),
        INFO("Info", 4),
        DEBUG("Debug", 5),
        TRACE("Trace", 6);

        private final String label;
        private final int logLevel;

        S3LogLevel(String labelText, int level) {
            label = labelText;
            logLevel = level;
        }

        @Override
        public String toString() {
            return label;
        }

        public int getLevel() {
            return logLevel;
        }

        /**
         * Matches the display label, not the constant name, ignoring case: "warning" gives WARN,
         * while "WARN", unknown text or null gives OFF.
         */
        public static S3LogLevel stringToEnum(String text) {
            return Arrays.stream(S3LogLevel.values())
                    .filter(type -> type.toString().equalsIgnoreCase(text)).findFirst().orElse(S3LogLevel.OFF);
        }
    }

    public CTS3ClientConfig(String endPointURL, String region, String bucket, String accessKeyID, String accessKey,
            String sessionToken, int logLevel, String additionalUser) {
        this.endPointURL = endPointURL;
        this.region = region;
        this.bucket = bucket;
        this.accessKeyID = accessKeyID;
        this.accessKey = accessKey;
        this.logLevel = logLevel;
        this.additionalUserId = additionalUser;
        this.sessionToken = sessionToken;
    }

    public String getEndPointURL() {
        return endPointURL;
    }

    public String getRegion() {
        return region;
    }

    public String getBucket() {
        return bucket;
    }

    public String getAccessKeyID() {
        return accessKeyID;
    }
    
    public String getSessionToken() {
        return sessionToken;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getAdditionalUserId() {
        return additionalUserId;
    }

    public int getLogLevel() {
        return logLevel;
    }

}
