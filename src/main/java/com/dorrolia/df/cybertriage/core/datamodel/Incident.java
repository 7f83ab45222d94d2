/*
 * Holds one incident: id, name, creation time, description, and database folder and name. Jackson
 * builds it through the annotated constructor. Only name and description can change later, either
 * through their setters, through updateIncidentProperty one field at a time, or through update
 * from an instance with the same id. The access time is kept out of JSON and falls back to the
 * creation time until it is set.
 */
package com.dorrolia.df.cybertriage.core.datamodel;

import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * Incident
 *
 * Most fields are final to indicate they are only populated on Json Creator.
 * Intentionally name and description are not; they are allowed to be updated.
 */
public class Incident {

    private final long incidentId;
    private String name;
    private final long createdTime;
    private String description;
    private final String databaseFolderName; // set on creation only, so kept as final.
    private final String databaseName; // set on creation only, so kept as final.

    /**
     * -1 means never set, and getLastAccessTimestamp then returns createdTime.
     */
    @JsonIgnore
    private Long lastAccessTimestamp = -1L;

    /**
     * The parameter order differs from the field order; the JSON names, not positions, decide
     * which value goes where.
     */
    @JsonCreator
    public Incident(
            @JsonProperty("name") String name,
            @JsonProperty("createdTime") long timestamp,
            @JsonProperty("incidentId") long id,
            @JsonProperty("description") String description,
            @JsonProperty("databaseFolderName") String databaseFolderName,
            @JsonProperty("databaseName") String databaseName) {
        this.name = name;
        this.createdTime = timestamp;
        this.incidentId = id;
        this.description = description;
        this.databaseName = databaseName;
        this.databaseFolderName = databaseFolderName;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public long getIncidentId() {
        return this.incidentId;
    }

    public long getCreatedTime() {
        return this.createdTime;
    }

    public String getDatabaseFolderName() {
        return this.databaseFolderName;
    }

    public String getDatabaseName() {
        return this.databaseName;
    }

    public long getLastAccessTimestamp() {
        if (this.lastAccessTimestamp == -1L) {
            return this.createdTime;
        }
        return this.lastAccessTimestamp;
    }

    public void setLastAccessTimestamp(Long lastAccessTimestamp) {
        this.lastAccessTimestamp = lastAccessTimestamp;
    }

    /**
     * Package-private, so only code in this package can rename an incident directly.
     */
    void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Generic update that is used to update any one field at a time.
     *
     * @param <V>
     * @param fieldName
     * @param value
     */
    public final <V> void updateIncidentProperty(FieldName fieldName, V value) {
        // Null and non-String values are ignored without error; for example, passing the Integer 5
        // for NAME changes nothing.
        if (Objects.isNull(value)) {
            return;
        }
        if (!(value instanceof String)) {
            return;
        }
        // Only NAME and DESCRIPTION are handled; any other FieldName passes through the switch
        // with no change.
        switch (fieldName) {
            case NAME:
                this.name = (String) value;
                break;
            case DESCRIPTION:
                this.description = (String) value;
                break;
        }
    }

    public final void update(Incident inp) {
        // Copies only name and description; the ids must match, and a mismatch throws before
        // anything changes.
        if (inp.getIncidentId() == this.getIncidentId()) {
            this.name = inp.getName();
            this.description = inp.getDescription();
            return;
        }
        throw new IllegalStateException("Incident id do not match. Src = " + this.getIncidentId() + ". inp = " + inp.getIncidentId());
    }

    @Override
    public String toString() {
        // omitNullValues drops any null name, description, folder or database name from the
        // output.
        return MoreObjects.toStringHelper("Incident")
                .omitNullValues()
                .add("Name", this.name)
                .add("Time Stamp", this.createdTime)
                .add("Incident Id", this.incidentId)
                .add("Description", description)
                .add("Folder ", this.databaseFolderName)
                .add("Dbname", this.databaseName)
                .toString();
    }
}
