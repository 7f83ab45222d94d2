package com.dorrolia.df.cybertriage.ui.cells;

import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;

import java.util.Comparator;

import org.sleuthkit.datamodel.Score;

/**
 * Abstract comparator for flagged cells.
 */
public abstract class FlaggedCellComparator<T extends ThreatItemTableEntry<? extends ThreatItem>> implements Comparator<T> {

    /**
     * Comparator for columns in tables which show notable items on top, flagged items second, and then the rest, each
     * group in natural order.
     *
     */
    @Override
    public int compare(T o1, T o2) {

        // Flags only decide the order between rows that are either both notable or both not
        // notable.
        boolean o1Flagged = o1.isAutoFlagged();
        boolean o2Flagged = o2.isAutoFlagged();

        // A null score property counts as not notable, so getScore is never reached for it.
        boolean o1HighThreat = o1.scoreProperty().get() != null && o1.getScore().getSignificance() == Score.Significance.NOTABLE;
        boolean o2HighThreat = o2.scoreProperty().get() != null && o2.getScore().getSignificance() == Score.Significance.NOTABLE;

        // Order is notable first, then auto-flagged, then the rest. For example, a notable
        // unflagged row sorts before a flagged row that is not notable. Ties go to
        // naturalOrderCompare.
        if (o1HighThreat && o2HighThreat) {
            return naturalOrderCompare(o1, o2);
        } else if (o1HighThreat) {
            return -1;
        } else if (o2HighThreat) {
            return 1;
        } else if (o1Flagged && o2Flagged) {
            return naturalOrderCompare(o1, o2);
        } else if (o1Flagged) {
            return -1;
        } else if (o2Flagged) {
            return 1;
        } else {
            return naturalOrderCompare(o1, o2);
        }
    }

    /**
     * Comparator for the raw data - will be called for items within the same group (notable, flagged or neither). We
     * don't call the comparator method directly since we want these items prioritized regardless of the sort direction.
     *
     * @param o1 first entry
     * @param o2 second entry
     * @return the natural order comparison result
     */
    abstract public int naturalOrderCompare(T o1, T o2);
}
