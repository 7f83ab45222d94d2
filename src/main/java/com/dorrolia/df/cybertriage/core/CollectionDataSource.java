/*
 * Holds one stored data source entry of a collection and turns its stored path into a full
 * filesystem path. Relative entries are placed under the WIP directory from the local runtime
 * configuration.
 */
package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.google.common.base.MoreObjects;

import java.nio.file.Path;
import java.nio.file.Paths;

public class CollectionDataSource {
    private final Long id;
    private final Long collectionId;
    private final boolean relativePath;
    private final String collectionDSPath;

    public CollectionDataSource(Long id, Long collectionId, boolean relativePath, String collectionDSPath) {
        this.id = id;
        this.collectionId = collectionId;
        this.relativePath = relativePath;
        this.collectionDSPath = collectionDSPath;
    }

    public Long getId() {
        return id;
    }

    public Long getCollectionId() {
        return collectionId;
    }

    public boolean isRelativePath() {
        return relativePath;
    }

    public String getCollectionDSPath() {
        return collectionDSPath;
    }

    /**
     * A relative entry such as "inc/7/host.json.gz" is joined onto the configured WIP directory.
     * Any other entry is parsed exactly as stored. The runtime config is read on each call rather
     * than cached in the object.
     */
    public Path getFQCollectionDSPath() {
        if (isRelativePath()) {
            return Paths.get(LocalRuntimeConfigMgr.getRuntimeConfig().getWIPDirectoryPath(), collectionDSPath);
        } else {
            return Paths.get(collectionDSPath);
        }
    }

    /**
     * The output shows the resolved path rather than the stored string, so building it also reads
     * the runtime configuration.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper("Collection Data Source")
                .add("ID", id)
                .add("Collection Id", collectionId)
                .add("Relative path", isRelativePath())
                .add("FQ path", getFQCollectionDSPath().toString())
                .toString();
    }
}
