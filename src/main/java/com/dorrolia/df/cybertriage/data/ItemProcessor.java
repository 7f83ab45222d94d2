package com.dorrolia.df.cybertriage.data;

import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.TableEntryBase;
import com.dorrolia.fx.utils.FXUtils;

import java.util.List;

import org.sleuthkit.datamodel.Score;

/**
 * Interface that all item loaders must implement.
 *
 * Processors are responsible for taking a subset of threat item types
 * and producing a UI displayable object.  
 * 
 * Processors are responsible for determining which item types they can process (canProcess(item)) and for maintaining all the UI displayable objects.
 * Implementations should be thread safe.
 */
public interface ItemProcessor<T extends List<? extends TableEntryBase>>{

    /**
     * Receive the ThreatItem that has been loaded and process it.
     *
     * @param item - loaded item
     * @return true if the item was newly added
     */
    public boolean process(ThreatItem item);

    /**
     * Determine if this processor can process the given item.
     *
     * @param item - loaded item
     * @return true if item can be acted on
     */
    public boolean canProcess(ThreatItem item);

    /**
     * Get the UI displayable items produced by this processor.
     *
     * @return list of table entries.
     */
    public T getItems();
    
    /**
     * Get the count of suspicious items returned by this processor. 
     * 
     * @return count of likely notable table entries.
     */
    default public long  getSuspiciousItemCount(){
        // Counts only LIKELY_NOTABLE significance. Processors with other criteria, such as
        // BadItems, override this. The full list is rebuilt on every call.
        return getItems().stream().filter(i -> i.getScore().getSignificance() == Score.Significance.LIKELY_NOTABLE).count();
    }

    /**
     * Reloads ThreatItem in TableEntry model on the FX thread.
     * @param e table entry to update
     * @param t item to load into the entry
     * @return always true
     */
    public default boolean reloadThreatItem(TableEntryBase e, ThreatItem t) {
        // Table entries back UI properties, so the reload goes through FXUtils.executeOnFxThread.
        // The true result is returned whatever the reload does.
        FXUtils.executeOnFxThread(() -> {
            e.loadBackingThreatItem(t);
        });
        return true;
    }
}
