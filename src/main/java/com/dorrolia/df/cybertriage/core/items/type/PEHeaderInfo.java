/*
 * Holds PE header attributes keyed by field name and reads the publisher and the file description
 * from them.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes PE Header fields info associated with the files in the system
 *
 */
public class PEHeaderInfo {

    private final Map<String, Object> peHeaderInfoMap = new HashMap<>();


    public PEHeaderInfo(Map<String,Object> attributesMap) {
        // Entries are copied into this object's own map, so later changes to the input map don't
        // reach it.
        attributesMap.entrySet().forEach( (entry) -> {
                this.peHeaderInfoMap.put(entry.getKey(), entry.getValue());
        });
    }


    /**
     * Returns Header info map
     *
     * @return headerInfoMap
     */
    public Map<String, Object> toMap() {
        // Returns the internal map itself, so changes made through it alter this object.
        return peHeaderInfoMap;
    }

    public String getPublisherName() {
        // A missing key gives ""; a value that is present must be a String.
        return (String) peHeaderInfoMap.getOrDefault(FieldName.COMPANY_NAME.toString(),"");
    }

    public String getFileDescription() {
        return (String) peHeaderInfoMap.getOrDefault(FieldName.FILE_DESCRIPTION.toString(),"");
    }

}
