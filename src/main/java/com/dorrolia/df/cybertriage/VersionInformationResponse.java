/*
 * Immutable holder for a version-check reply: Jackson builds it through the constructor, mapping
 * the JSON fields release_date and latest_version_number to the two getters.
 */
package com.dorrolia.df.cybertriage;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VersionInformationResponse {
    private final long releaseDate;
    private final String versionNumber;

    public VersionInformationResponse(@JsonProperty("release_date") long releaseDate,
            @JsonProperty("latest_version_number") String versionNumber) {
        this.releaseDate = releaseDate;
        this.versionNumber = versionNumber;
    }

    public long getReleaseDate() {
        return releaseDate;
    }

    public String getVersionNumber() {
        return versionNumber;
    }
}
