// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

import java.util.List;

/**
 * An object of the case database (row of tsk_objects): data source, volume, file system, file,
 * artifact, OS account or host address. Objects form a tree through their parent ids.
 */
public abstract class Content {

    private final SleuthkitCase sleuthkitCase;
    private final long id;

    Content(SleuthkitCase sleuthkitCase, long id) {
        this.sleuthkitCase = sleuthkitCase;
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public SleuthkitCase getSleuthkitCase() {
        return sleuthkitCase;
    }

    public abstract String getName();

    /**
     * The parent object, null for a top-level object.
     */
    public Content getParent() throws TskCoreException {
        return sleuthkitCase.getParentOf(id);
    }

    public List<Content> getChildren() throws TskCoreException {
        return sleuthkitCase.getChildrenOf(id);
    }

    /**
     * The aggregate score of this object, worked out from its analysis results.
     */
    public Score getAggregateScore() throws TskCoreException {
        return sleuthkitCase.getScoringManager().getAggregateScore(id);
    }

    /**
     * The analysis results attached to this object.
     */
    public List<AnalysisResult> getAllAnalysisResults() throws TskCoreException {
        return sleuthkitCase.getBlackboard().getAnalysisResultsOf(id);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + ", " + getName() + "]";
    }
}
