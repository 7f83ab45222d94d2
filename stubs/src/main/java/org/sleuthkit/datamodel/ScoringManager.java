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

/**
 * Aggregate scores of objects (table tsk_aggregate_score). The aggregate score of an object is
 * the highest-ranking score of its analysis results: highest priority first, then highest
 * significance; an object without results has none (read as UNKNOWN / NORMAL).
 */
public class ScoringManager {

    private static final Score NO_SCORE = new Score(Score.Significance.UNKNOWN, Score.Priority.NORMAL);
    private static final int IN_LIST_SIZE = 500;

    private final SleuthkitCase sleuthkitCase;

    ScoringManager(SleuthkitCase sleuthkitCase) {
        this.sleuthkitCase = sleuthkitCase;
    }

    /**
     * Package-private in this stub, while the library's ScoringManager offers getAggregateScore to
     * callers outside the package; here an object with no stored row gives UNKNOWN significance
     * with NORMAL priority.
     */
    Score getAggregateScore(long objId) throws TskCoreException {
        Score score = sleuthkitCase.read(connection -> SleuthkitCase.queryOne(connection,
                "SELECT significance, priority FROM tsk_aggregate_score WHERE obj_id = ?", ScoringManager::score, objId));
        return score == null ? NO_SCORE : score;
    }

    /**
     * The aggregate score of each of the given objects.
     */
    public Map<Long, Score> getAggregateScores(Collection<Long> objIds) throws TskCoreException {
        List<Long> ids = new ArrayList<>(objIds);
        Map<Long, Score> scores = new HashMap<>();
        for (int start = 0; start < ids.size(); start += IN_LIST_SIZE) {
            Object[] chunk = ids.subList(start, Math.min(ids.size(), start + IN_LIST_SIZE)).toArray();
            String sql = "SELECT obj_id, significance, priority FROM tsk_aggregate_score WHERE obj_id IN ("
                    + String.join(", ", Collections.nCopies(chunk.length, "?")) + ")";
            sleuthkitCase.read(connection -> SleuthkitCase.query(connection, sql, rs -> scores.put(rs.getLong("obj_id"), score(rs)), chunk));
        }
        for (Long id : ids) {
            scores.putIfAbsent(id, NO_SCORE);
        }
        return scores;
    }

    /**
     * How many objects of a data source have the given aggregate significance.
     */
    public long getContentCount(long dataSourceObjId, Score.Significance significance) throws TskCoreException {
        return sleuthkitCase.read(connection -> SleuthkitCase.queryOne(connection,
                "SELECT COUNT(*) FROM tsk_aggregate_score WHERE data_source_obj_id = ? AND significance = ?",
                rs -> rs.getLong(1), dataSourceObjId, significance.getId()));
    }

    /**
     * The objects of a data source with the given aggregate significance.
     */
    public List<Content> getContent(long dataSourceObjId, Score.Significance significance) throws TskCoreException {
        List<Long> ids = sleuthkitCase.read(connection -> SleuthkitCase.query(connection,
                "SELECT obj_id FROM tsk_aggregate_score WHERE data_source_obj_id = ? AND significance = ? ORDER BY obj_id",
                rs -> rs.getLong(1), dataSourceObjId, significance.getId()));
        List<Content> contents = new ArrayList<>();
        for (long id : ids) {
            Content content = sleuthkitCase.getContentById(id);
            if (content != null) {
                contents.add(content);
            }
        }
        return contents;
    }

    /**
     * Works out and stores the aggregate score of an object from its analysis results, with the
     * data source of the winning result.
     */
    Score updateAggregateScore(Connection connection, long objId) throws SQLException, TskCoreException {
        Score best = null;
        Long dataSourceId = null;
        for (Object[] row : SleuthkitCase.query(connection, "SELECT results.significance, results.priority, artifacts.data_source_obj_id "
                + "FROM tsk_analysis_results AS results JOIN blackboard_artifacts AS artifacts ON artifacts.artifact_obj_id = results.artifact_obj_id "
                + "WHERE artifacts.obj_id = ?", rs -> new Object[]{score(rs), SleuthkitCase.getLongOrNull(rs, "data_source_obj_id")}, objId)) {
            Score score = (Score) row[0];
            if (best == null || score.outranks(best)) {
                best = score;
                dataSourceId = (Long) row[1];
            }
        }
        SleuthkitCase.update(connection, "DELETE FROM tsk_aggregate_score WHERE obj_id = ?", objId);
        if (best == null) {
            return NO_SCORE;
        }
        SleuthkitCase.update(connection, "INSERT INTO tsk_aggregate_score (obj_id, data_source_obj_id, significance, priority) VALUES (?, ?, ?, ?)",
                objId, dataSourceId, best.getSignificance().getId(), best.getPriority().getId());
        return best;
    }

    private static Score score(java.sql.ResultSet rs) throws SQLException {
        return new Score(Score.Significance.fromID(rs.getInt("significance")), Score.Priority.fromID(rs.getInt("priority")));
    }
}
