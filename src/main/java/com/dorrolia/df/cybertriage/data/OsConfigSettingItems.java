/*
 * Keeps one row per OS configuration setting record id for display. A new setting becomes a row
 * and returns true. A repeated id reloads the existing row on the FX thread and returns false, so
 * the row object shown stays the same.
 */
package com.dorrolia.df.cybertriage.data;

import com.dorrolia.df.cybertriage.core.items.type.CTOsConfigSetting;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.OsConfigSettingTableEntry;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Keeps track of Windows OsConfigSettings.
 * 
 * Get the OsConfigSettingTableEntries for UI display 
 */
public class OsConfigSettingItems implements ItemProcessor {
    
    private final ConcurrentHashMap<Long, OsConfigSettingTableEntry> items = new ConcurrentHashMap<>(50);

    @Override
    public List<OsConfigSettingTableEntry> getItems() {
        return items.values().stream().collect(Collectors.toList());
    }
    
    @Override
    public boolean process(ThreatItem item) {
        
        if (items.containsKey(item.getRecordId())) {
            final OsConfigSettingTableEntry tableEntry  = items.get(item.getRecordId());
            reloadThreatItem(tableEntry, item);
            return false;
        }
        
        // The cast matches canProcess; a new item that is not a CTOsConfigSetting throws
        // ClassCastException.
        items.put(item.getRecordId(), OsConfigSettingTableEntry.getInstance((CTOsConfigSetting)item));
        return true;
    }

    @Override
    public boolean canProcess(ThreatItem item) {
        // Only settings are accepted; any other item type is left to the other processors.
        return item instanceof CTOsConfigSetting;
    }

    
}
