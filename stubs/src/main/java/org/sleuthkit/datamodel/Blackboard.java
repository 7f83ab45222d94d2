// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The blackboard of a case: artifact and attribute types, data artifacts and analysis results
 * with their attributes. Each type is one shared object per case, so types can be compared by
 * reference.
 */
public class Blackboard {

    /**
     * Thrown when a type cannot be read or added.
     */
    public static class BlackboardException extends TskCoreException {

        private static final long serialVersionUID = 1L;

        public BlackboardException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static final String DATA_ARTIFACT_SELECT = "SELECT artifacts.*, data.os_account_obj_id FROM blackboard_artifacts AS artifacts "
            + "JOIN tsk_data_artifacts AS data ON data.artifact_obj_id = artifacts.artifact_obj_id ";
    private static final String ANALYSIS_RESULT_SELECT = "SELECT artifacts.*, results.conclusion, results.significance, results.priority, "
            + "results.configuration, results.justification FROM blackboard_artifacts AS artifacts "
            + "JOIN tsk_analysis_results AS results ON results.artifact_obj_id = artifacts.artifact_obj_id ";
    private static final int IN_LIST_SIZE = 500;

    private final SleuthkitCase sleuthkitCase;
    private final Map<String, BlackboardArtifact.Type> artifactTypesByName = new ConcurrentHashMap<>();
    private final Map<Integer, BlackboardArtifact.Type> artifactTypesById = new ConcurrentHashMap<>();
    private final Map<String, BlackboardAttribute.Type> attributeTypesByName = new ConcurrentHashMap<>();
    private final Map<Integer, BlackboardAttribute.Type> attributeTypesById = new ConcurrentHashMap<>();

    Blackboard(SleuthkitCase sleuthkitCase) {
        this.sleuthkitCase = sleuthkitCase;
    }

    // ---------------------------------------------------------------------------------------
    // Types

    /**
     * The data artifact type with this name, added when the case does not have it yet.
     */
    public BlackboardArtifact.Type getOrAddArtifactType(String typeName, String displayName) throws BlackboardException {
        return getOrAddArtifactType(typeName, displayName, BlackboardArtifact.Category.DATA_ARTIFACT);
    }

    public BlackboardArtifact.Type getOrAddArtifactType(String typeName, String displayName, BlackboardArtifact.Category category) throws BlackboardException {
        BlackboardArtifact.Type cached = artifactTypesByName.get(typeName);
        if (cached != null) {
            return cached;
        }
        try {
            return cacheArtifactType(sleuthkitCase.write(null, connection -> {
                BlackboardArtifact.Type existing = SleuthkitCase.queryOne(connection,
                        "SELECT * FROM blackboard_artifact_types WHERE type_name = ?", Blackboard::artifactType, typeName);
                if (existing != null) {
                    return existing;
                }
                // A new artifact type gets the id one above the largest in the table, so the first
                // one added to an empty table gets 1; the library instead starts user-defined
                // artifact type ids at 10000 or above.
                int id = SleuthkitCase.queryOne(connection, "SELECT COALESCE(MAX(artifact_type_id), 0) + 1 FROM blackboard_artifact_types",
                        rs -> rs.getInt(1));
                SleuthkitCase.update(connection, "INSERT INTO blackboard_artifact_types (artifact_type_id, type_name, display_name, category_type) "
                        + "VALUES (?, ?, ?, ?)", id, typeName, displayName, category.getID());
                return new BlackboardArtifact.Type(id, typeName, displayName);
            }));
        } catch (TskCoreException ex) {
            throw new BlackboardException("Cannot add artifact type " + typeName, ex);
        }
    }

    /**
     * The artifact type with this name; it must exist.
     */
    public BlackboardArtifact.Type getArtifactType(String typeName) throws TskCoreException {
        BlackboardArtifact.Type type = artifactTypesByName.get(typeName);
        if (type == null) {
            type = sleuthkitCase.read(connection -> SleuthkitCase.queryOne(connection,
                    "SELECT * FROM blackboard_artifact_types WHERE type_name = ?", Blackboard::artifactType, typeName));
            if (type == null) {
                throw new TskCoreException("No artifact type named " + typeName);
            }
            type = cacheArtifactType(type);
        }
        return type;
    }

    BlackboardArtifact.Type getArtifactType(int typeId) throws TskCoreException {
        BlackboardArtifact.Type type = artifactTypesById.get(typeId);
        if (type == null) {
            type = sleuthkitCase.read(connection -> SleuthkitCase.queryOne(connection,
                    "SELECT * FROM blackboard_artifact_types WHERE artifact_type_id = ?", Blackboard::artifactType, typeId));
            if (type == null) {
                throw new TskCoreException("No artifact type with id " + typeId);
            }
            type = cacheArtifactType(type);
        }
        return type;
    }

    /**
     * The attribute type with this name, added when the case does not have it yet.
     */
    public BlackboardAttribute.Type getOrAddAttributeType(String typeName, BlackboardAttribute.TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE valueType,
            String displayName) throws BlackboardException {
        BlackboardAttribute.Type cached = attributeTypesByName.get(typeName);
        if (cached != null) {
            return cached;
        }
        try {
            return cacheAttributeType(sleuthkitCase.write(null, connection -> {
                BlackboardAttribute.Type existing = SleuthkitCase.queryOne(connection,
                        "SELECT * FROM blackboard_attribute_types WHERE type_name = ?", Blackboard::attributeType, typeName);
                if (existing != null) {
                    return existing;
                }
                // As with artifact types, a new attribute type gets the id one above the largest
                // in the table here, while the library keeps user-defined attribute type ids at
                // 10000 or above.
                int id = SleuthkitCase.queryOne(connection, "SELECT COALESCE(MAX(attribute_type_id), 0) + 1 FROM blackboard_attribute_types",
                        rs -> rs.getInt(1));
                SleuthkitCase.update(connection, "INSERT INTO blackboard_attribute_types (attribute_type_id, type_name, display_name, value_type) "
                        + "VALUES (?, ?, ?, ?)", id, typeName, displayName, valueType.getType());
                return new BlackboardAttribute.Type(id, typeName, displayName, valueType);
            }));
        } catch (TskCoreException ex) {
            throw new BlackboardException("Cannot add attribute type " + typeName, ex);
        }
    }

    /**
     * The attribute type with this name; it must exist.
     */
    public BlackboardAttribute.Type getAttributeType(String typeName) throws TskCoreException {
        BlackboardAttribute.Type type = attributeTypesByName.get(typeName);
        if (type == null) {
            type = sleuthkitCase.read(connection -> SleuthkitCase.queryOne(connection,
                    "SELECT * FROM blackboard_attribute_types WHERE type_name = ?", Blackboard::attributeType, typeName));
            if (type == null) {
                throw new TskCoreException("No attribute type named " + typeName);
            }
            type = cacheAttributeType(type);
        }
        return type;
    }

    BlackboardAttribute.Type getAttributeType(int typeId) throws TskCoreException {
        BlackboardAttribute.Type type = attributeTypesById.get(typeId);
        if (type == null) {
            type = sleuthkitCase.read(connection -> SleuthkitCase.queryOne(connection,
                    "SELECT * FROM blackboard_attribute_types WHERE attribute_type_id = ?", Blackboard::attributeType, typeId));
            if (type == null) {
                throw new TskCoreException("No attribute type with id " + typeId);
            }
            type = cacheAttributeType(type);
        }
        return type;
    }

    private static BlackboardArtifact.Type artifactType(java.sql.ResultSet rs) throws SQLException {
        return new BlackboardArtifact.Type(rs.getInt("artifact_type_id"), rs.getString("type_name"), rs.getString("display_name"));
    }

    private static BlackboardAttribute.Type attributeType(java.sql.ResultSet rs) throws SQLException {
        return new BlackboardAttribute.Type(rs.getInt("attribute_type_id"), rs.getString("type_name"), rs.getString("display_name"),
                BlackboardAttribute.TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.fromType(rs.getInt("value_type")));
    }

    /**
     * Keeps the first object seen for a type and returns it.
     */
    private BlackboardArtifact.Type cacheArtifactType(BlackboardArtifact.Type type) {
        BlackboardArtifact.Type shared = artifactTypesByName.putIfAbsent(type.getTypeName(), type);
        shared = shared == null ? type : shared;
        artifactTypesById.putIfAbsent(shared.getTypeID(), shared);
        return shared;
    }

    private BlackboardAttribute.Type cacheAttributeType(BlackboardAttribute.Type type) {
        BlackboardAttribute.Type shared = attributeTypesByName.putIfAbsent(type.getTypeName(), type);
        shared = shared == null ? type : shared;
        attributeTypesById.putIfAbsent(shared.getTypeID(), shared);
        return shared;
    }

    // ---------------------------------------------------------------------------------------
    // Artifacts

    /**
     * Adds a data artifact attached to the source object.
     */
    public DataArtifact newDataArtifact(BlackboardArtifact.Type artifactType, long sourceObjId, Long dataSourceObjId,
            Collection<BlackboardAttribute> attributes, Long osAccountObjId, SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException {
        return sleuthkitCase.write(transaction, connection -> {
            long artifactObjId = insertArtifact(connection, artifactType, sourceObjId, dataSourceObjId, attributes);
            SleuthkitCase.update(connection, "INSERT INTO tsk_data_artifacts (artifact_obj_id, os_account_obj_id) VALUES (?, ?)",
                    artifactObjId, osAccountObjId);
            DataArtifact artifact = SleuthkitCase.queryOne(connection, DATA_ARTIFACT_SELECT + "WHERE artifacts.artifact_obj_id = ?",
                    rs -> new DataArtifact(sleuthkitCase, rs), artifactObjId);
            artifact.setAttributes(new ArrayList<>(attributes));
            return artifact;
        });
    }

    /**
     * Adds an analysis result for an object and works out the object's new aggregate score.
     */
    public AnalysisResultAdded newAnalysisResult(BlackboardArtifact.Type artifactType, long objId, Long dataSourceObjId, Score score,
            String conclusion, String configuration, String justification, Collection<BlackboardAttribute> attributes,
            SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException {
        AnalysisResultAdded added = sleuthkitCase.write(transaction, connection -> {
            long artifactObjId = insertArtifact(connection, artifactType, objId, dataSourceObjId, attributes);
            SleuthkitCase.update(connection, "INSERT INTO tsk_analysis_results (artifact_obj_id, conclusion, significance, priority, "
                    + "configuration, justification) VALUES (?, ?, ?, ?, ?, ?)", artifactObjId, conclusion,
                    score.getSignificance().getId(), score.getPriority().getId(), configuration, justification);
            AnalysisResult result = SleuthkitCase.queryOne(connection, ANALYSIS_RESULT_SELECT + "WHERE artifacts.artifact_obj_id = ?",
                    rs -> new AnalysisResult(sleuthkitCase, rs), artifactObjId);
            result.setAttributes(new ArrayList<>(attributes));
            return new AnalysisResultAdded(result, sleuthkitCase.getScoringManager().updateAggregateScore(connection, objId));
        });
        sleuthkitCase.fireEvent(added);
        return added;
    }

    /**
     * Deletes an analysis result (by its object id) and works out the new aggregate score of the
     * object it was attached to; null when there is no such result.
     */
    public Score deleteAnalysisResult(long analysisResultObjId, SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException {
        return sleuthkitCase.write(transaction, connection -> {
            long[] ids = SleuthkitCase.queryOne(connection, "SELECT artifacts.artifact_id, artifacts.obj_id FROM blackboard_artifacts AS artifacts "
                    + "JOIN tsk_analysis_results AS results ON results.artifact_obj_id = artifacts.artifact_obj_id "
                    + "WHERE artifacts.artifact_obj_id = ?", rs -> new long[]{rs.getLong(1), rs.getLong(2)}, analysisResultObjId);
            if (ids == null) {
                return null;
            }
            SleuthkitCase.update(connection, "DELETE FROM blackboard_attributes WHERE artifact_id = ?", ids[0]);
            SleuthkitCase.update(connection, "DELETE FROM tsk_analysis_results WHERE artifact_obj_id = ?", analysisResultObjId);
            SleuthkitCase.update(connection, "DELETE FROM blackboard_artifacts WHERE artifact_obj_id = ?", analysisResultObjId);
            SleuthkitCase.update(connection, "DELETE FROM tsk_objects WHERE obj_id = ?", analysisResultObjId);
            return sleuthkitCase.getScoringManager().updateAggregateScore(connection, ids[1]);
        });
    }

    private long insertArtifact(Connection connection, BlackboardArtifact.Type artifactType, long sourceObjId, Long dataSourceObjId,
            Collection<BlackboardAttribute> attributes) throws SQLException {
        long artifactObjId = SleuthkitCase.insertObject(connection, sourceObjId, SleuthkitCase.OBJ_ARTIFACT);
        long artifactId = SleuthkitCase.insert(connection, "INSERT INTO blackboard_artifacts (obj_id, artifact_obj_id, data_source_obj_id, "
                + "artifact_type_id) VALUES (?, ?, ?, ?)", "artifact_id", sourceObjId, artifactObjId, dataSourceObjId, artifactType.getTypeID());
        insertAttributes(connection, artifactId, artifactType.getTypeID(), attributes);
        return artifactObjId;
    }

    void insertAttributes(Connection connection, long artifactId, int artifactTypeId, Collection<BlackboardAttribute> attributes) throws SQLException {
        for (BlackboardAttribute attribute : attributes) {
            SleuthkitCase.update(connection, "INSERT INTO blackboard_attributes (artifact_id, artifact_type_id, source, attribute_type_id, "
                    + AbstractAttribute.VALUE_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", attribute.rowValues(artifactId, artifactTypeId, attribute.source));
        }
    }

    /**
     * The data artifacts of a type in a data source.
     */
    public List<DataArtifact> getDataArtifacts(int artifactTypeID, long dataSourceObjId) throws TskCoreException {
        return sleuthkitCase.read(connection -> SleuthkitCase.query(connection, DATA_ARTIFACT_SELECT
                + "WHERE artifacts.artifact_type_id = ? AND artifacts.data_source_obj_id = ? ORDER BY artifacts.artifact_id",
                rs -> new DataArtifact(sleuthkitCase, rs), artifactTypeID, dataSourceObjId));
    }

    /**
     * The data artifacts matching a WHERE clause; "artifacts" names blackboard_artifacts.
     */
    public List<DataArtifact> getDataArtifactsWhere(String whereClause) throws TskCoreException {
        return sleuthkitCase.read(connection -> SleuthkitCase.query(connection, DATA_ARTIFACT_SELECT + "WHERE " + whereClause,
                rs -> new DataArtifact(sleuthkitCase, rs)));
    }

    /**
     * The analysis results matching a WHERE clause; "artifacts" names blackboard_artifacts.
     */
    public List<AnalysisResult> getAnalysisResultsWhere(String whereClause) throws TskCoreException {
        return sleuthkitCase.read(connection -> SleuthkitCase.query(connection, ANALYSIS_RESULT_SELECT + "WHERE " + whereClause,
                rs -> new AnalysisResult(sleuthkitCase, rs)));
    }

    List<AnalysisResult> getAnalysisResultsOf(long objId) throws TskCoreException {
        return sleuthkitCase.read(connection -> SleuthkitCase.query(connection, ANALYSIS_RESULT_SELECT
                + "WHERE artifacts.obj_id = ? ORDER BY artifacts.artifact_id", rs -> new AnalysisResult(sleuthkitCase, rs), objId));
    }

    BlackboardArtifact getArtifactById(long artifactObjId) throws TskCoreException {
        BlackboardArtifact artifact = sleuthkitCase.read(connection -> SleuthkitCase.queryOne(connection,
                DATA_ARTIFACT_SELECT + "WHERE artifacts.artifact_obj_id = ?", rs -> new DataArtifact(sleuthkitCase, rs), artifactObjId));
        if (artifact == null) {
            artifact = sleuthkitCase.read(connection -> SleuthkitCase.queryOne(connection,
                    ANALYSIS_RESULT_SELECT + "WHERE artifacts.artifact_obj_id = ?", rs -> new AnalysisResult(sleuthkitCase, rs), artifactObjId));
        }
        return artifact;
    }

    /**
     * Reads the attributes of many artifacts in a few queries, so that getAttributes does not
     * query once per artifact.
     */
    public void loadBlackboardAttributes(List<? extends BlackboardArtifact> artifacts) throws TskCoreException {
        for (int start = 0; start < artifacts.size(); start += IN_LIST_SIZE) {
            List<? extends BlackboardArtifact> chunk = artifacts.subList(start, Math.min(artifacts.size(), start + IN_LIST_SIZE));
            Map<Long, List<BlackboardAttribute>> byArtifact = new HashMap<>();
            Object[] ids = chunk.stream().map(BlackboardArtifact::getArtifactID).toArray();
            String sql = "SELECT * FROM blackboard_attributes WHERE artifact_id IN (" + String.join(", ", Collections.nCopies(ids.length, "?")) + ")";
            sleuthkitCase.read(connection -> SleuthkitCase.query(connection, sql, rs -> byArtifact
                    .computeIfAbsent(rs.getLong("artifact_id"), id -> new ArrayList<>())
                    .add(new BlackboardAttribute(getAttributeType(rs.getInt("attribute_type_id")), rs)), ids));
            for (BlackboardArtifact artifact : chunk) {
                artifact.setAttributes(byArtifact.getOrDefault(artifact.getArtifactID(), new ArrayList<>()));
            }
        }
    }
}
