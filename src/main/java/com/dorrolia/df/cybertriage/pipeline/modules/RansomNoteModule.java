package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.RansomwareConfigListsProvider;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.MetaType;
import com.dorrolia.df.cybertriage.pipeline.Context;
import com.dorrolia.df.cybertriage.pipeline.Result;
import com.dorrolia.df.cybertriage.pipeline.exception.ModuleInitializeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This module identifies files that may be ransomware notes. It's a file-based module.
 */
public class RansomNoteModule implements com.dorrolia.df.cybertriage.pipeline.Module {

    private static final Logger LOGGER = LoggerFactory.getLogger(RansomNoteModule.class);

    /**
     * Context key shared with RansomNotesPostPipelineModule. The value is a Map from file name to
     * the number of files with that name that matched a ransom note pattern.
     */
    static final String SESSION_RANSOME_NOTES_MAP = "sessionRansomNotes";
    
    private Context context;

    public RansomNoteModule() {       
    }
    
    @Override
    public void startUp(Context context) throws ModuleInitializeException {
        this.context = context;
        
        // initialize the session level ransom note map
        // The map will be used for counts from all content path results
        Map<String, Long> ransomNoteMatches = new HashMap<>();
        // A fresh map is put on every startUp and replaces any earlier one stored under this key.
        this.context.put(SESSION_RANSOME_NOTES_MAP, ransomNoteMatches);      
    }
    
    @Override
    public void shutdown() {
    }
    
    @Override
    public Result process(ThreatItem threatItem) {        
        if (!(threatItem instanceof CTFile)) {
            return Result.SUCCESS;
        }
        CTFile file = (CTFile)threatItem;
        // Only regular files are considered.
        if (file.getMetaType() != MetaType.REG) {
            return Result.SUCCESS;
        }
        
        // Besides skipping nameless files, this keeps charAt(0) below from failing on an empty
        // name.
        if (StringUtils.isBlank(file.getFileName()))
            return Result.SUCCESS;
               
        // Check it fits one of the known names for a list of known bad
        Map<Character, List<String>> patternDict = RansomwareConfigListsProvider.get().getRansomNoteNameDict();
        // Patterns filed under '*' start with a wildcard and can match any first character, so
        // they are tested for every file.
        final List<String> wildcardPrefixPatterns = patternDict.getOrDefault('*', new ArrayList<String>());
        // The dictionary is looked up by the lowercased first character. The match itself is
        // case-insensitive.
        final List<String> firstCharMatchingPatterns = patternDict.getOrDefault(Character.toLowerCase(file.getFileName().charAt(0)), new ArrayList<String>());
        
        // Files that may be ransom notes are added to a map. Further analysis on this map
        // happens at end of pipeline run 
        boolean nameMatch = false;
        // Test the patterns keyed by the file name's first character
        for (String pattern : firstCharMatchingPatterns) {
            if (FilenameUtils.wildcardMatch(file.getFileName(), pattern, IOCase.INSENSITIVE) ) {
                nameMatch = true;
                break;
            }
        }
        // Returning here counts a file once even if it also matches a '*' pattern.
        if (nameMatch) {
            addToRansomNotesMap(file.getFileName());
            return Result.SUCCESS;
        }
        
        // check the first char '*' list
        for (String pattern : wildcardPrefixPatterns) {
            if (FilenameUtils.wildcardMatch(file.getFileName(), pattern, IOCase.INSENSITIVE) ) {
                nameMatch = true;
                break;
            }
        }
        
        if (nameMatch) {
            addToRansomNotesMap(file.getFileName());
            return Result.SUCCESS;
        }
        
        return Result.SUCCESS;
    }

   
    /**
     * Counts are keyed by the exact file name, so "README.txt" and "readme.txt" are counted
     * separately.
     */
    private void addToRansomNotesMap(String fileName) {
        // increment the map count for that file name
        Map<String, Long> ransomNoteMatches = (Map<String, Long>) this.context.get(SESSION_RANSOME_NOTES_MAP);
        long currCount = ransomNoteMatches.getOrDefault(fileName, 0l);
        ransomNoteMatches.put(fileName, ++currCount);        
    }
    
}
