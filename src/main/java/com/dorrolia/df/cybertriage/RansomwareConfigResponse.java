/*
 * Holds three string lists that Jackson builds from a JSON object. It maps the rwareNotes,
 * rwareExcludedNamesList and rwareExcludedPathnamesList properties to note names, excluded names
 * and excluded paths.
 */
package com.dorrolia.df.cybertriage;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class RansomwareConfigResponse {

    private final List<String> ransomNoteNameList;
    private final List<String> ransomNoteExcludedNameList;
    private final List<String> ransomNoteExcludedPathList;

    /**
     * A property that is absent or null becomes an empty list, so none of the getters ever returns
     * null. Lists that are present are stored as given.
     */
    public RansomwareConfigResponse(
            @JsonProperty("rwareNotes") List<String> ransomNoteNameList,
            @JsonProperty("rwareExcludedNamesList") List<String> ransomNoteExcludedNameList,
            @JsonProperty("rwareExcludedPathnamesList") List<String> ransomNoteExcludedPathList) {

        if(ransomNoteNameList == null) {
            ransomNoteNameList = Collections.emptyList();
        }
        if(ransomNoteExcludedNameList == null) {
            ransomNoteExcludedNameList = Collections.emptyList();
        }
        if(ransomNoteExcludedPathList ==  null) {
            ransomNoteExcludedPathList = Collections.emptyList();
        }
        this.ransomNoteNameList = ransomNoteNameList;
        this.ransomNoteExcludedNameList = ransomNoteExcludedNameList;
        this.ransomNoteExcludedPathList = ransomNoteExcludedPathList;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getRansomNoteNameList() {
        return ransomNoteNameList;
    }

    public List<String> getRansomNoteExcludedNameList() {
        return ransomNoteExcludedNameList;
    }

    public List<String> getRansomNoteExcludedPathList() {
        return ransomNoteExcludedPathList;
    }
}
