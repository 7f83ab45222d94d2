package com.dorrolia.df.cybertriage.utils;

import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps SourceSubType to URL containing details to be shown to users for the sourcetype selected
 */
public class ArtifactDetailsURLFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArtifactDetailsURLFactory.class);

    private ArtifactDetailsURLFactory() {
        // Private constructor, singleton class
    }

    /**
     * Get the URL for the details of the artifacts
     *
     * @param sourceInfo the sourceInfo object to get the URL for
     * @return URL for the source.
     */
    public Optional<String> getURL(SourceInfo sourceInfo) {
        // The result is empty when there is no subtype or when urlMap has no entry for it. Callers
        // must treat empty as "no details page".
        Optional<SourceInfo.SourceSubType> oSourceSubType = sourceInfo.getSubType();
        if (oSourceSubType.isPresent() && urlMap.containsKey(oSourceSubType.get())) {
            return Optional.of(urlMap.get(oSourceSubType.get()));
        }
        return Optional.empty(); // Default case, return an empty optional
    }

    /**
     * Created once at class load. The constructor runs the instance initializers, so urlMap is
     * already filled when getInstance returns this object.
     */
    private final static ArtifactDetailsURLFactory sourceDetailsURLFactory = new ArtifactDetailsURLFactory();

    public static ArtifactDetailsURLFactory getInstance() {
        return sourceDetailsURLFactory;
    }

    /**
     * Map.of builds an immutable map and rejects duplicate keys or null values when it is built.
     * Listing a subtype twice therefore fails during class initialization.
     */
    private final Map<SourceInfo.SourceSubType, String> urlMap = Map.of(
            SourceInfo.SourceSubType.WINDOWS_RECENTS_FOLDER,
                    "https://www.vendor.example/artifacts/what-is-a-windows-recents-folder-artifact",
            SourceInfo.SourceSubType.WINDOWS_OPENSAVE_MRU,
                    "https://www.vendor.example/artifacts/what-is-a-windows-opensave-mru-artifact",
            SourceInfo.SourceSubType.OFFICE_RECENTS_REGISTRY,
                    "https://www.vendor.example/artifacts/what-is-a-microsoft-office-most-recently-used-artifact-mru",
            SourceInfo.SourceSubType.Run_MRU, "https://vendor.example/artifacts/windows-run-mru");
}
