package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Represents a Windows registry config table object. 
 */
public class CTRegistryEntry extends CTConfig {

    /**
     * Creates a registry object from a map representation.
     * 
     * @param inputMap The map representation of the registry entry
     */
    public CTRegistryEntry(@Nonnull Map<String, Object> inputMap) {
        // Every field comes from CTConfig; no registry-specific keys are read here.
        super(inputMap);
    }

    /**
     * Gets display name of this item.
     * 
     * @return display name
     */
    @Override
    public String getItemName() {
        // The registry path is used as the item's display name.
        return this.getPath();
    }

    /**
     * Gets threat items type.
     * 
     * @return threat item type
     */
    @Override
    public ThreatTypeName getThreatItemType() {
        return ThreatTypeName.REGISTRY_ENTRY;
    }
    
    @Override
    public Map<String, DetailNameValuePair<?>> getThreatItemDetails() {
        // A LinkedHashMap keeps rows in insertion order: header, Path, Details, then footer.
        HashMap<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();
        
        getThreatItemDetailsHeader(detailsMap);

        detailsMap.put(
                "Path",
                new DetailNameValuePair.Bldr<>("Path", this.getPath())
                .bld());

        detailsMap.put(
                "Details",
                new DetailNameValuePair.Bldr<>("Details", this.getConfigDetails())
                .bld());

        getThreatItemDetailsFooter(detailsMap);
        
        return detailsMap;
    }
}
