// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An artifact holding an analysis result (row of tsk_analysis_results): a score for the object
 * it is attached to, with conclusion, configuration and justification.
 */
public class AnalysisResult extends BlackboardArtifact {

    private final Score score;
    private final String conclusion;
    private final String configuration;
    private final String justification;

    AnalysisResult(SleuthkitCase sleuthkitCase, ResultSet rs) throws SQLException, TskCoreException {
        super(sleuthkitCase, rs);
        score = new Score(Score.Significance.fromID(rs.getInt("significance")), Score.Priority.fromID(rs.getInt("priority")));
        conclusion = rs.getString("conclusion");
        configuration = rs.getString("configuration");
        justification = rs.getString("justification");
    }

    public Score getScore() {
        return score;
    }

    public String getConclusion() {
        return conclusion;
    }

    public String getConfiguration() {
        return configuration;
    }

    public String getJustification() {
        return justification;
    }
}
