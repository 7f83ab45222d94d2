package com.dorrolia.df.cybertriage.heuristics;

import com.dorrolia.df.cybertriage.core.exception.CTBaseException;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;

import java.util.Collection;

/**
 * Contract shared by all heuristics: one per-item check and one whole-collection check.
 * Implementations leave empty whichever one they do not use.
 */
interface Heuristics<T extends ThreatItem> {
    
    /**
     * To calculate and apply heuristic score on an item that could be 
     * calculated from just the fields in the items.
     * 
     * @param item 
     */
    public void analyzeAndApplyHeuristic(T item) throws CTBaseException;
    
    /**
     * To calculate and apply heuristic score on items that require reference to 
     * multiple items in the collection. With this approach, we can load the items needed
     * for heuristic analysis and call these methods just once.
     * 
     * @param items 
     */
    public void analyzeAndApplyHeuristic(Collection<T> items) throws CTBaseException;

    
}
