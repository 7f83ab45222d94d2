/*
 * Holds the status, object id, description, path, size and data source id of a source file, built
 * by Jackson from JSON properties of the same names.
 */
package com.dorrolia.df.cybertriage.core.items.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SourceFileInfo {

    String fileStatus;
    Long fileObjId;
    String description;
    String path;
    Long fileSize;
    Long dataSourceId;

    public SourceFileInfo(@JsonProperty("fileStatus") String fileStatus, 
            @JsonProperty("fileObjId") Long fileObjId, 
            @JsonProperty("description") String description, 
            @JsonProperty("path") String path, 
            @JsonProperty("fileSize") Long fileSize, 
            @JsonProperty("dataSourceId") Long dataSourceId) {
        this.fileStatus = fileStatus;
        this.fileObjId = fileObjId;
        this.description = description;
        this.path = path;
        this.fileSize = fileSize;
        this.dataSourceId = dataSourceId;
    }

    public String getFileStatus() {
        return fileStatus;
    }

    /**
     * fileStatus is the only field with a setter. The rest are set once in the constructor, though
     * their package-private access lets same-package code write them.
     */
    public void setFileStatus(String status) {
        this.fileStatus = status;
    }

    public Long getFileObjId() {
        return fileObjId;
    }

    public String getDescription() {
        return description;
    }

    public String getPath() {
        return path;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public Long getDataSourceId() {
        return dataSourceId;
    }
}
