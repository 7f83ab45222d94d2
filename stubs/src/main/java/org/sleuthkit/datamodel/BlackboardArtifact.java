// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * A blackboard artifact (row of blackboard_artifacts): a typed set of attributes attached to a
 * source object. Its object id (getId) is its own row in tsk_objects; getObjectID is the source.
 */
public abstract class BlackboardArtifact extends Content {

    /**
     * Whether an artifact type holds collected data or an analysis result.
     */
    public enum Category {
        DATA_ARTIFACT(0),
        ANALYSIS_RESULT(1);

        private final int id;

        Category(int id) {
            this.id = id;
        }

        int getID() {
            return id;
        }
    }

    /**
     * Well-known artifact types; they are added to a case under these names on first use.
     */
    public enum ARTIFACT_TYPE {
        TSK_WEB_BOOKMARK("TSK_WEB_BOOKMARK", "Web Bookmarks"),
        TSK_WEB_COOKIE("TSK_WEB_COOKIE", "Web Cookies"),
        TSK_WEB_HISTORY("TSK_WEB_HISTORY", "Web History"),
        TSK_WEB_DOWNLOAD("TSK_WEB_DOWNLOAD", "Web Downloads"),
        TSK_WEB_SEARCH_QUERY("TSK_WEB_SEARCH_QUERY", "Web Search");

        private final String label;
        private final String displayName;

        ARTIFACT_TYPE(String label, String displayName) {
            this.label = label;
            this.displayName = displayName;
        }

        public String getLabel() {
            return label;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * An artifact type (row of blackboard_artifact_types); equal when id and name are.
     */
    public static final class Type {

        private final int typeID;
        private final String typeName;
        private final String displayName;

        Type(int typeID, String typeName, String displayName) {
            this.typeID = typeID;
            this.typeName = typeName;
            this.displayName = displayName;
        }

        public int getTypeID() {
            return typeID;
        }

        public String getTypeName() {
            return typeName;
        }

        public String getDisplayName() {
            return displayName;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Type other && other.typeID == typeID && other.typeName.equals(typeName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(typeID, typeName);
        }

        @Override
        public String toString() {
            return typeName;
        }
    }

    private final long artifactId;
    private final long objectId;
    private final long dataSourceObjectId;
    private final Type type;
    private List<BlackboardAttribute> attributes;

    /**
     * Reads the blackboard_artifacts columns of a row selected as "artifacts.*".
     */
    BlackboardArtifact(SleuthkitCase sleuthkitCase, ResultSet rs) throws SQLException, TskCoreException {
        super(sleuthkitCase, rs.getLong("artifact_obj_id"));
        artifactId = rs.getLong("artifact_id");
        objectId = rs.getLong("obj_id");
        dataSourceObjectId = rs.getLong("data_source_obj_id");
        type = sleuthkitCase.getBlackboard().getArtifactType(rs.getInt("artifact_type_id"));
    }

    @Override
    public String getName() {
        return type.getDisplayName();
    }

    /**
     * The artifact's number in blackboard_artifacts (not its object id).
     */
    public long getArtifactID() {
        return artifactId;
    }

    /**
     * The id of the object the artifact is attached to.
     */
    public long getObjectID() {
        return objectId;
    }

    public long getDataSourceObjectID() {
        return dataSourceObjectId;
    }

    public Content getDataSource() throws TskCoreException {
        return getSleuthkitCase().getContentById(dataSourceObjectId);
    }

    public Type getType() {
        return type;
    }

    public int getArtifactTypeID() {
        return type.getTypeID();
    }

    public String getArtifactTypeName() {
        return type.getTypeName();
    }

    /**
     * The attributes, read from the database on first use unless the blackboard loaded them in
     * bulk.
     */
    public List<BlackboardAttribute> getAttributes() throws TskCoreException {
        if (attributes == null) {
            getSleuthkitCase().getBlackboard().loadBlackboardAttributes(List.of(this));
        }
        return attributes;
    }

    void setAttributes(List<BlackboardAttribute> attributes) {
        this.attributes = attributes;
    }

    /**
     * Stores more attributes for this artifact.
     */
    public void addAttributes(Collection<BlackboardAttribute> newAttributes, SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException {
        getSleuthkitCase().write(transaction, connection -> {
            getSleuthkitCase().getBlackboard().insertAttributes(connection, artifactId, type.getTypeID(), newAttributes);
            return null;
        });
        if (attributes != null) {
            attributes = new ArrayList<>(attributes);
            attributes.addAll(newAttributes);
        }
    }
}
