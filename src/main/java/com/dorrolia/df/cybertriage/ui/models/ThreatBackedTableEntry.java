/*
 * A table entry tied to a ThreatItem by record UUID and collection id, with the item attached
 * afterwards.
 */
package com.dorrolia.df.cybertriage.ui.models;

import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;

public interface ThreatBackedTableEntry<T extends ThreatItem> extends TableEntry {

    T getBackingThreatItem();

    boolean loadBackingThreatItem(T item);
    
    Long getThreatUUID();
    
    Long getCollectionId();
}
