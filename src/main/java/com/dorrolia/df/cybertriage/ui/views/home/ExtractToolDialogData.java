/*
 * Holds an extraction path and an optional S3 client config in final fields. The one-argument
 * constructor leaves the config null, and getS3ClientConfig turns that null into Optional.empty,
 * so callers test presence instead of checking for null.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import com.dorrolia.df.cybertriage.s3.CTS3ClientConfig;

import java.util.Optional;

public class ExtractToolDialogData {

    private final String extractPath;
    private final CTS3ClientConfig s3ClientConfig;

    public ExtractToolDialogData(String extractPath) {
        this(extractPath, null);
    }

    public ExtractToolDialogData(String extractPath, CTS3ClientConfig s3ClientConfig) {
        this.extractPath = extractPath;
        this.s3ClientConfig = s3ClientConfig;
    }

    public String getExtractPath() {
        return extractPath;
    }

    /**
     * Returns Optional.empty when the config is null, otherwise an Optional holding it.
     */
    public Optional<CTS3ClientConfig> getS3ClientConfig() {
        if (s3ClientConfig != null) {
            return Optional.of(s3ClientConfig);
        } else {
            return Optional.empty();
        }
    }
}
