/*
 * Keeps table rows for items whose path is a UNC path and for mounted drives. process creates or
 * reloads the row and then, for download web artifacts, puts the download path in the name column.
 * Both the reload and the renaming are handed to the FX thread, the renaming requested after the
 * reload. The renaming is repeated on every reload, so a reloaded row keeps the path as its name.
 */
package com.dorrolia.df.cybertriage.data;

import com.dorrolia.df.cybertriage.core.items.type.CTMountedDrive;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.FileCorrelatedThreat;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.fx.utils.FXUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of network shares (UNC paths and mounted drives).
 */

public class NetworkShareItems implements ItemProcessor<List<ThreatItemTableEntry<ThreatItem>>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkShareItems.class);

    private final ConcurrentHashMap<Long, ThreatItemTableEntry<ThreatItem>> items = new ConcurrentHashMap<>(1000);

    @Override
    public List<ThreatItemTableEntry<ThreatItem>> getItems() {
        return items.values().stream().collect(Collectors.toList());
    }

    @Override
    public boolean process(ThreatItem item) {

        if (items.containsKey(item.getRecordId())) {
            final ThreatItemTableEntry<ThreatItem> tableEntry  = items.get(item.getRecordId());
            reloadThreatItem(tableEntry, item);    
            // Requested after the reload so the path name is applied to the refreshed row.
            mapPathToNameColumn(tableEntry, item);
            return false;
        }

        final ThreatItemTableEntry<ThreatItem> tableEntry = ThreatItemTableEntry.getInstance(item);
        // The name is set before the row is stored, although the change itself runs on the FX
        // thread.
        mapPathToNameColumn(tableEntry, item);
        items.put(item.getRecordId(), tableEntry);
        return true;
    }
    
    /**
     * Only a CTWebArtifact of type DOWNLOAD changes; every other item keeps the name its table
     * entry already shows. The change runs on the FX thread because the row may already be
     * displayed.
     */
    private void mapPathToNameColumn(ThreatItemTableEntry<ThreatItem> tableEntry, ThreatItem item) {
        FXUtils.executeOnFxThread(() -> {
            if (item instanceof CTWebArtifact) {                
                if (((CTWebArtifact)item).getArtifactType() == CTWebArtifact.ArtifactType.DOWNLOAD) {
                    // show the download path in the name column
                    tableEntry.setName(((CTWebArtifact)item).getPath());
                }
            }
        });
    }

    @Override
    public boolean canProcess(ThreatItem item) {
        // && binds tighter than ||, so this reads (FileCorrelatedThreat with a UNC path) or any
        // CTMountedDrive.
        return item instanceof FileCorrelatedThreat && ((FileCorrelatedThreat) item).isUNCPath()
                || item instanceof CTMountedDrive;
    }

}
