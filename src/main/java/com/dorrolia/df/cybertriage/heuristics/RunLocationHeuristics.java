/*
 * Scores run items by where their executables live. analyzeAndApplyHeuristic checks the license,
 * the run flag and the item type, then takes the item's executable paths from getExecutablePaths
 * and matches them in getSuspiciousPathMatches against the SuspiciousPath regexes. If any match,
 * updateAnalysisResults records a PROCESS_PATH_NONSTD result. The default LIKELY_NOTABLE score
 * drops to UNKNOWN for old start times, exempt AppData or ProgramData program names, or process
 * instances without collected file content. If nothing matches, auto-run config items whose paths
 * fit no ExpectedAutoRunPath get a TRIGGERED_PATH_NONSTD result. The path regexes are written for
 * lowercase, forward-slash paths.
 */
package com.dorrolia.df.cybertriage.heuristics;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.exception.CTBaseException;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTScheduledTasks;
import com.dorrolia.df.cybertriage.core.items.type.CTStartupItems;
import com.dorrolia.df.cybertriage.core.items.type.FileCorrelatedThreat;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.WithActions;
import com.dorrolia.df.cybertriage.cyberDbManager.FileContentStatus;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.utils.FileUtils;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunLocationHeuristics extends ItemHeuristicsAbstract<FileCorrelatedThreat> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RunLocationHeuristics.class.getName());    
   
    /**
     * Lowercase, backslash-separated substrings looked for in a startup item's registry key name;
     * a UNC startup item whose key contains either one is skipped with no result.
     */
    private static final String CURRENT_VERSIONGROUP_POLIC = "microsoft\\windows\\currentversion\\group policy";
    private static final String MICROSOFTWINDOWS_SYSTEM_SCRIPTS = "policies\\microsoft\\windows\\system\\scripts";
    
    public RunLocationHeuristics(Long collectionId) {
        super(collectionId);
    }

    /**
     * Does nothing for a batch, so results come only from calls to the single-item overload.
     */
    @Override
    public void analyzeAndApplyHeuristic(Collection<FileCorrelatedThreat> items) throws CTBaseException {
        
    }
    
    @Override
    public void analyzeAndApplyHeuristic(FileCorrelatedThreat threatItem) {
        // Without analytics support in the license, no item gets any result.
        if(! LicenseManager.getInstance().getLicense().supportsAnalytics()) {
            return;
        }
        
        if (! threatItem.isRun()) {
            return;
        }
        
        // Process config items are skipped even when they are marked as run.
        if(threatItem instanceof CTProcessConfig) {
            return ;
        }
                
        // Starting score for every result below; later branches only ever lower it to UNKNOWN, and
        // additionalJustification is set alongside that lowering.
        CTScore suspOrUnknownScore = CTScore.LIKELY_NOTABLE;
        String additionalJustification = null;
               
        // A process instance that started more than 12 months before the collection time starts at
        // UNKNOWN instead. For example, a start 13 months before collection gives UNKNOWN, while a
        // start 11 months before keeps LIKELY_NOTABLE for now. A null start time skips this check.
        if(threatItem instanceof CTProcessInstance 
                && Objects.nonNull(((CTProcessInstance)threatItem).getStartTime())
                && ((CTProcessInstance)threatItem).getStartTime().isBefore(getCollectionDateTime().minusMonths(12))) {
            suspOrUnknownScore = CTScore.UNKNOWN;
        }
        
        // A missing key name becomes an empty string, which contains neither substring, so the
        // item goes on to path matching. Lowercasing with Locale.ENGLISH makes the contains checks
        // case-insensitive.
        if(threatItem instanceof CTStartupItems && FileUtils.isUNCPath(threatItem.getPath())) {
            String keyName = ((CTStartupItems)threatItem).getSourceInfo().getKeyName().isPresent() ? 
                    ((CTStartupItems)threatItem).getSourceInfo().getKeyName().get().toLowerCase(Locale.ENGLISH) : "";
            if(keyName.contains(CURRENT_VERSIONGROUP_POLIC) ||
              keyName.contains(MICROSOFTWINDOWS_SYSTEM_SCRIPTS)) {
              return; // ignore this windows group policy script path
            }        
        }
       
        LOGGER.debug("Processing item  : {}", threatItem.getItemName());        
        
        // An empty set here sends control to the auto-run branch at the end, not to the scoring
        // branches.
        Set<SuspiciousPath> matches = getSuspiciousPathMatches(threatItem);
       
        if(!matches.isEmpty()) {  
            LOGGER.debug("Item Matches : {}", matches);
            // weak evidence that tool was run from a suspicious directory
            if(threatItem instanceof CTProcessInstance) {
                // A process instance needs a file record at its lowercased path. With no record,
                // the method returns without any result, so a suspicious-looking path alone never
                // scores a process.
                List<CTFile> files = CachedSessionItems.getFilesByPath(threatItem.getCollection().getCollectionId(), threatItem.getPath().toLowerCase());
                if(files.size() <= 0) {  
                    LOGGER.debug("File record not found for {} item {}",threatItem.getObjectType(), threatItem.getPath().toLowerCase());
                    return;
                }           
                // When every record for the path is NOT_REGULAR_FILE, the path is treated as a
                // directory and nothing is recorded. One regular record is enough to go on.
                if( files.stream().allMatch(f -> f.getFileContentStatus() == FileContentStatus.NOT_REGULAR_FILE)) {
                    LOGGER.debug("File path is a directory ");
                    return;
                }else {
                    LOGGER.debug("File path is real (ie not a directory) ");     
                }
            }
            
            // Only process instances matching TEMP, APP_DATA or PROGRAM_DATA get the audit,
            // exemption and time checks. A process that matches only ROOT_FOLDER or a cache
            // pattern falls through to the last else and keeps its current score.
            if(threatItem instanceof CTProcessInstance && (matches.contains(SuspiciousPath.TEMP) || matches.contains(SuspiciousPath.APP_DATA) ||
                    matches.contains(SuspiciousPath.PROGRAM_DATA)) ) {

                // Suppress scoring events from Audits                
                SourceInfo.SourceSubType subType = threatItem.getSourceInfo().getSubType().isPresent() ? 
                    threatItem.getSourceInfo().getSubType().get(): null;
                // Items from task-action or process-creation audits get no result at all when
                // their path matches one of these three locations.
                if(subType != null &&  
                    (subType == SourceInfo.SourceSubType.TASK_ACTION_AUDIT || subType ==  SourceInfo.SourceSubType.PROCESS_CREATION_AUDIT)) {
                    return;
                }
                
                // Either exemption check can lower the score. Both set the same "Standard Program"
                // justification, so applying both gives the same outcome as applying one.
                if(matches.contains(SuspiciousPath.APP_DATA) && hasExemptAppdataPathnames((CTProcessInstance)threatItem) ) {
                    //Reduce the score for exempted typical appdata paths
                   additionalJustification = "Standard Program";
                   suspOrUnknownScore = CTScore.UNKNOWN;
                }
                
                if(matches.contains(SuspiciousPath.PROGRAM_DATA) && hasExemptProgramdataPathnames((CTProcessInstance)threatItem)) {
                   additionalJustification = "Standard Program";
                   suspOrUnknownScore = CTScore.UNKNOWN;
                }
                
                // Only when a start time is present: a start after the point six months before
                // collection keeps the current score, and anything older is recorded as UNKNOWN.
                // For example, a start eight months before collection still had LIKELY_NOTABLE
                // after the 12-month check, but is recorded here as UNKNOWN.
                if(Objects.nonNull(((CTProcessInstance)threatItem).getStartTime())){    
                    ZonedDateTime referenceDate = getCollectionDateTime().minusMonths(6);                    
                    
                    if(((CTProcessInstance)threatItem).getStartTime().isAfter(referenceDate)){
                        //Execution Time is recent
                        LOGGER.debug("Event from TEMP and Appdata with execution time");
                        updateAnalysisResults(matches, threatItem,suspOrUnknownScore, additionalJustification);
                    }else{
                      //Execution Time is old
                      updateAnalysisResults(matches, threatItem,CTScore.UNKNOWN, additionalJustification);  
                    }                    
                }else {
                    // Need to correlate the item further 
                    List<CTFile> files = CachedSessionItems.getFilesByPath(threatItem.getCollection().getCollectionId(), threatItem.getPath().toLowerCase());
                    // Without a start time, the score is kept only if some file record at the path
                    // has COLLECTED content. Otherwise the result is still added, but as UNKNOWN.
                    if( files.stream().anyMatch(f -> f.getFileContentStatus() == FileContentStatus.COLLECTED)) {
                        LOGGER.debug( "Event from TEMP and appdata with file content"); 
                        updateAnalysisResults(matches, threatItem,suspOrUnknownScore, additionalJustification);
                    }else {
                        LOGGER.debug("File record not found for {} item {}",threatItem.getObjectType(), threatItem.getPath().toLowerCase());
                        updateAnalysisResults(matches, threatItem,CTScore.UNKNOWN, additionalJustification);
                    }
                }
             
            //Special case for configuration items 
            }else if((threatItem instanceof CTStartupItems || threatItem instanceof CTScheduledTasks) 
                    && (matches.contains(SuspiciousPath.APP_DATA) || matches.contains(SuspiciousPath.PROGRAM_DATA))) 
            {
                if(matches.contains(SuspiciousPath.APP_DATA) && hasExemptAppdataPathnames(threatItem)) {
                    additionalJustification = "Standard Program";
                    suspOrUnknownScore = CTScore.UNKNOWN;
                }
                if(matches.contains(SuspiciousPath.PROGRAM_DATA) && hasExemptProgramdataPathnames(threatItem)) {
                    additionalJustification = "Standard Program";
                    suspOrUnknownScore = CTScore.UNKNOWN;
                } 
                
                updateAnalysisResults(matches, threatItem,suspOrUnknownScore, additionalJustification);
            } else {
                //Matched on a suspicious path without further exemptions
                updateAnalysisResults(matches, threatItem,suspOrUnknownScore, additionalJustification);
            }
        } else {
               
            
            // A collection is treated as a memory image when its cached collection info has a
            // non-blank volatility profile. An absent collection info gives an empty string, which
            // means not a memory image.
            boolean isMemoryImage = false; // if memory image, paths starting with system32 count as expected auto run paths
            
            String volatilityProfile = CachedCollectionInfo.get().getCollectionInfo(threatItem.getCollectionId()).isPresent() ? 
                        CachedCollectionInfo.get().getCollectionInfo(threatItem.getCollectionId()).get().getVolatilityProfile() : "";                 

            if(StringUtils.isNoneBlank(volatilityProfile)) {
                isMemoryImage = true;
            }
                //Check for threat items that auto run, such as Startup items and Scheduled Tasks and make sure they are
                //at least in one of the expected paths.
                if(matches.isEmpty() && threatItemIsAutoRun(threatItem))
                {
                    // foundMatch starts true and is AND-ed once per path, so every executable path
                    // must fit at least one expected location. With no paths the loop never runs,
                    // and no result is added.
                    boolean foundMatch = true;
                    Set<String> paths = getExecutablePaths(threatItem);
                    // Example: with paths {"windows/x.exe", "users/a/x.exe"}, the first fits
                    // WINDOWS. The second fits no entry, since it contains a slash and is not
                    // under an expected root, so foundMatch becomes false and a result is added.
                    for(String pathEntry : paths)  {

                        boolean pathMatchFound = false;
                        for (ExpectedAutoRunPath entry : ExpectedAutoRunPath.values()) {

                            // In a memory image, any path starting with "system32" counts as
                            // expected whichever enum value is being checked. The test is repeated
                            // for each value but gives the same answer each time.
                            if(isMemoryImage && pathEntry.toLowerCase().startsWith("system32")) {
                                pathMatchFound = true;
                            }else if(pathEntry.matches(entry.getRegex())) {
                                pathMatchFound = true;  
                            }
                        }

                        foundMatch &= pathMatchFound;
                    }

                    if(!foundMatch) {  
                       
                        // Uses the possibly lowered score, for example UNKNOWN for a process older
                        // than 12 months, and attaches no justification text.
                        AnalysisResultsManager.getInstance()
                                .addAnalysisResultToThreatItem(threatItem, 
                                    CTAnalysisResult.CTAnalysisResultType.TRIGGERED_PATH_NONSTD, suspOrUnknownScore);
                    }
                }      
        }
    }
    
    /**
     * Builds the justification text and records a PROCESS_PATH_NONSTD result with the given score.
     * For example, matches {TEMP} with "Standard Program" gives "Ran from Temp folder (Standard
     * Program)". A null or blank additionalJustification adds no parentheses.
     */
    private void updateAnalysisResults( Set<SuspiciousPath> matches,FileCorrelatedThreat threatItem, CTScore score, String additionalJustification) {
         
        String resultStr = "Ran from ";
        // The matches come from a HashSet, so with several matches the order of the joined
        // comments is not fixed.
        resultStr += matches.stream().map( m -> m.getComment()).collect(Collectors.joining(", "));

        String justification = resultStr;
        
        if(StringUtils.isNotBlank(additionalJustification)) {            
            justification += " (" + additionalJustification + ")";            
        }
        
        // The log shows only the base text, without the parenthesised justification.
        LOGGER.debug("Adding analysis result {} to {} ", resultStr , threatItem.getItemName());
        AnalysisResultsManager.getInstance()
                .addAnalysisResultToThreatItem(threatItem, 
                        CTAnalysisResult.CTAnalysisResultType.PROCESS_PATH_NONSTD, score, justification);
    }

    private Set<SuspiciousPath> getSuspiciousPathMatches(ThreatItem threatItem) {        
        return getSuspiciousPathMatches(getExecutablePaths(threatItem));
    }
    
    /**
     * True only for CTConfig items whose subtype is SCHEDULED_TASK or STARTUP_PROGRAM; these are
     * the only items checked against ExpectedAutoRunPath.
     */
    private boolean threatItemIsAutoRun(ThreatItem threatItemEntry){
        if(threatItemEntry instanceof CTConfig
                && (((CTConfig)threatItemEntry).getSubType().equals(CTConfig.ConfigItemType.SCHEDULED_TASK)
                || ((CTConfig)threatItemEntry).getSubType().equals(CTConfig.ConfigItemType.STARTUP_PROGRAM))){
            return true;    
        }
        return false;
    }
    
    /**
     * Items with actions give their execute-action path set, added as returned without
     * lowercasing. Other file-correlated items give their single path, lowercased, with null or
     * empty paths left out. Any other item gives an empty set.
     */
    private Set<String> getExecutablePaths(ThreatItem threatItem) {
        Set<String> paths = new HashSet<>();
        
        if (threatItem instanceof FileCorrelatedThreat){
            if(threatItem instanceof WithActions){
                paths.addAll(((WithActions)threatItem).getExecuteActionPathSet());
            } else {
                String singlePath = ((FileCorrelatedThreat)threatItem).getPath();
                 if(singlePath != null && !singlePath.isEmpty()){
                    paths.add(singlePath.toLowerCase());
                }
            }
        }
        return paths;
    }
    
    /**
     * Each SuspiciousPath value is added at most once, when at least one path fully matches its
     * regex. An empty path set gives an empty result.
     */
    private Set<SuspiciousPath> getSuspiciousPathMatches(Set<String> paths) {
        Set<SuspiciousPath> matches = new HashSet<>();
    
        if(paths.isEmpty()){
            return matches;
        }
        
        for (SuspiciousPath entry : SuspiciousPath.values()) {
            paths.stream()
                  .filter(pathEntry -> pathEntry.matches(entry.getRegex()))
                  .forEach(_item -> matches.add(entry));
        }         
        return matches;
    }
    
    /**
     * Returns false as soon as a path under the AppData layout has a program path that fits no
     * exempt regex. Paths that do not match APPDATA_REGEX are ignored, so the method also returns
     * true when no path matches it. For example,
     * "/users/u/appdata/local/microsoft/teams/current/teams.exe" captures
     * "microsoft/teams/current/teams.exe", which fits TEAMS.
     */
    private boolean hasExemptAppdataPathnames(FileCorrelatedThreat fileCorrelatedThreat) {
        Set<String> paths = getExecutablePaths(fileCorrelatedThreat);
        for(String path : paths) {
            Matcher matcher = APPDATA_REGEX.matcher(path);
            if(matcher.matches()) {
                String appPathName = matcher.group("apppathname");

                boolean pathIsExempt = false;
                for (ExemptAppDataPathName exemptPathRegx : ExemptAppDataPathName.values()) {
                    boolean matched = appPathName.matches(exemptPathRegx.getRegex());
                    if(matched) {
                        LOGGER.debug(String.format("Executable path %s matches exempt app path name regex %s", path, exemptPathRegx.getRegex()));
                        pathIsExempt = true;
                        break;
                    }
                }
                if(! pathIsExempt) {
                    return false;
                }
            }
        }
        
        // all exe within appdata folder are exempt
        return true;
    }
    
    /**
     * Works the same way as the AppData check, using PROGRAMDATA_REGEX and the ProgramData
     * exemption list; paths outside /programdata/ are ignored, and an empty path set returns true.
     */
    private boolean hasExemptProgramdataPathnames(FileCorrelatedThreat fileCorrelatedThreat) {
        Set<String> paths = getExecutablePaths(fileCorrelatedThreat);
        for(String path : paths) {
            Matcher matcher = PROGRAMDATA_REGEX.matcher(path);
            if(matcher.matches()) {
                String appPathName = matcher.group("apppathname");

                boolean pathIsExempt = false;
                for (ExemptProgramDataPathName exemptPathRegx : ExemptProgramDataPathName.values()) {
                    boolean matched = appPathName.matches(exemptPathRegx.getRegex());
                    if(matched) {
                        LOGGER.debug(String.format("Executable path %s matches exempt app path name regex %s", path, exemptPathRegx.getRegex()));
                        pathIsExempt = true;
                        break;
                    }
                }
                if(! pathIsExempt) {
                    return false;
                }
            }
        }
        
        // all exe within programdata folder are exempt
        return true;
    }
    
    /**
     * Represents unexpected path that may have a suspicious tool executing 
     */
    private enum SuspiciousPath {
        /**
         * For example, "/x.exe" fits ROOT_FOLDER, while "/a/x.exe" does not, because the whole
         * path may contain only one slash.
         */
        ROOT_FOLDER("^/[^/]*","Root Folder"), // Running out of the root path (without a sub directory) is unexpected 
                                              // assumes file pathname standard form (i.e. forward slashes and 
                                              //  no path delimiter on a windows drive "c:/file.txt")
        APP_DATA(       "(?!^[/]{0,1}\\Qusers\\E/[^/]+/\\Qappdata/roaming/microsoft/windows/start menu/programs/startup\\E/[^/]*$).*\\Qappdata\\E.*/[^/]*", "App Data"),
                 // The regex that is excluded - should capture startup directory of: /users/<username>/appdata/roaming/microsoft/windows/start menu/programs/startup/*"
        APPLICATION_DATA(   ".*\\Qapplication data\\E.*/[^/]*", "Application Data"),
        /**
         * Matches any path with "programdata" followed by a later "/file", except files directly
         * in the all-users startup folder, which the negative lookahead rejects.
         */
        PROGRAM_DATA("(?!^[/]{0,1}\\Qprogramdata/microsoft/windows/start menu/programs/startup\\E/[^/]*$).*\\Qprogramdata\\E.*/[^/]*", "Program Data"),
                 // The regex that is excluded - should capture startup directory of: /programdata/microsoft/windows/start menu/programs/startup/*"                             
        TEMP(           ".*(?<=(/|\\b))\\Qtemp/\\E.*","Temp folder"), // Examples: windows/temp/ ; local settings/temp or /temp/
        /**
         * A broad pattern: any path with "user" somewhere before a later segment containing
         * "cache" matches, for example "users/u/appdata/local/cache/x.exe".
         */
        USER_CACHE(     ".*user.*/.*cache.*/[^/]*", "User * Cache folder"), //user cache
        DOCUMENT_CACHE( ".*document.*/.*cache.*/[^/]*", "Document * Cache folder")
        ;
        
        /**
         * Used with String.matches, so it must describe the entire path, not a substring.
         */
        private final String regex;
        private final String comment;
        
        SuspiciousPath(final String regex, final String  comment) {
            this.regex = regex;
            this.comment = comment;
        }
        
        public String getRegex() { return regex; }
        public String getComment() { return comment; }
    }
    
    /**
     * Locations where auto-run items are expected; each pattern allows one optional leading slash.
     * They are used only for auto-run config items that matched no SuspiciousPath.
     */
    private enum ExpectedAutoRunPath {
        /**
         * A bare file name such as "x.exe" counts as expected, so auto-run items with unresolved
         * paths are not flagged.
         */
        UNKNOWN_PATH("^[^/]+$"), //assume a path with no "/" is possibly an unknown (custom) path
        WINDOWS("^[/]{0,1}\\Qwindows\\E/.*"), 
        PROGRAM_FILES("^[/]{0,1}\\Qprogram files\\E/.*"), 
        PROGRAM_FILES_x86("^[/]{0,1}\\Qprogram files (x86)\\E/.*"), 
        /**
         * Short-name forms of the program files folders, limited to the suffixes ~1 and ~2.
         */
        PROGRAM_FILES_TILDE("^[/]{0,1}\\Qprogra~\\E[12]/.*"), // e.g. progra~1 progra~2
        PROGRAM_DATA_STARTUP("^[/]{0,1}\\Qprogramdata/microsoft/windows/start menu/programs/startup\\E/[^/]*"),
        XP_STARTUP("^[/]{0,1}\\Qdocuments and settings\\E/[^/]+/\\Qstart menu/programs/startup\\E/[^/]*"), // "windows xp etc" BUT without "users/"
        SYSWOW64("^[/]{0,1}\\Qwindows/syswow64\\E/.*"),
        STARTUP_FOLDER("^[/]{0,1}\\Qusers\\E/[^/]+/\\Qappdata/roaming/microsoft/windows/start menu/programs/startup\\E/[^/]*");

        private final String regex;
        
        ExpectedAutoRunPath(final String regex) {
            this.regex = regex;
        }
        
        public String getRegex() { return regex;};        
    }
    
    
    /**
     * Needs a leading slash and a local, locallow or roaming segment. The "apppathname" group
     * takes the rest, which must have at least two segments. For example,
     * "/users/u/appdata/roaming/slack/slack.exe" captures "slack/slack.exe".
     */
    private static final Pattern APPDATA_REGEX =  Pattern.compile("/users/[^/]*/appdata/(local|locallow|roaming)/(?<apppathname>[^/]+/.+)");
    
    /**
     * Regexes tested against the captured AppData program path, not the full path. One match
     * exempts that path.
     */
    private enum ExemptAppDataPathName {
        ONEDRIVE          ("^microsoft/onedrive/onedrive\\.exe$"),   
        ONEDRIVE_UPDATE    ("^microsoft/onedrive/update/onedrivesetup\\.exe$"),
        ONEDRIVE_STANDALONE_UPDATER("^microsoft/onedrive/onedrivestandaloneupdater\\.exe$"),
        ONEDRIVE_SETUP    ("^microsoft/onedrive/\\d+\\.\\d+\\.\\d+\\.\\d+/onedrivesetup\\.exe$"),
        ONEDRIVE_FILECOAUTH("^microsoft/onedrive/\\d+\\.\\d+\\.\\d+\\.\\d+/filecoauth\\.exe$"),
        ONEDRIVE_FILESYNCCONFIG("^microsoft/onedrive/\\d+\\.\\d+\\.\\d+\\.\\d+/filesyncconfig\\.exe$"),
        ONEDRIVE_FILESYNCSHELL("^microsoft/onedrive/\\d+\\.\\d+\\.\\d+\\.\\d+/(i386/)?filesyncshell\\.dll$"),
        ONEDRIVE_FILESYNCSHELL64("^microsoft/onedrive/\\d+\\.\\d+\\.\\d+\\.\\d+/(amd64/)?filesyncshell64\\.dll$"),
        ONEDRIVE_SHAREPOINT("^microsoft/onedrive/\\d+\\.\\d+\\.\\d+\\.\\d+/microsoft\\.sharepoint\\.exe$"),
        SLACK_APP_VERSION ("^slack/app-\\d+\\.\\d+\\.\\d+/slack\\.exe$"),
        SLACK             ("^slack/slack\\.exe$"),
        TEAMS             ("^microsoft/teams/current/teams\\.exe$"),
        WEBEX_HOST        ("^webex/webexhost\\.exe$"),
        WEBEX_ATMGR       ("^webex/webex64/meetings/atmgr\\.exe$"),
        CISCOLAB_HOST     ("^ciscosparklauncher/ciscocollabhost\\.exe$"),
        DISCORD_APP_VERSION ("^discord/app-\\d+\\.\\d+\\.\\d+/discord\\.exe$"),           
        CHROME_SWREPORTER_APP_VERSION("^google/chrome/user data/swreporter/\\d+\\.\\d+\\.\\d+/software_reporter_tool\\.exe$"),
          
        TEAMS_UPDATE("^microsoft/teams/update\\.exe$"),
        ZOOM ("^zoom/bin/zoom\\.exe$"),
        GOTOMEETING_UPDATE("^gotomeeting/\\d+/g2mupdate\\.exe$"),
        GOTOMEETING_START("^gotomeeting/\\d+/g2start\\.exe$"),
        GOTOMEETING_OUTLOOK_ADDIN_DLL("^gotomeeting/\\d+/g2moutlookaddin64\\.dll"),
        EDGE_UPDATER("^microsoft/edgeupdate/microsoftedgeupdate\\.exe$"),
        EDGE_UPDATE_CORE("^microsoft/edgeupdate/\\d+\\.\\d+\\.\\d+\\.\\d+/microsoftedgeupdatecore\\.exe$");

        private final String regex;
        
        ExemptAppDataPathName(final String regex) {
            this.regex = regex;
        }
        
        public String getRegex() { return regex;};        
    }
    
    
    /**
     * Needs a leading slash. For example, "/programdata/microsoft/windows
     * defender/platform/4.18.2009.9-0/nissrv.exe" captures everything after "/programdata/" and
     * fits DEFENDER_NISSRV.
     */
    private static final Pattern PROGRAMDATA_REGEX =  Pattern.compile("/programdata/(?<apppathname>[^/]+/.+)");
    
    
    /**
     * Regexes tested against the captured ProgramData program path. The platform patterns need
     * four dotted numbers, a hyphen, and one digit.
     */
    private enum ExemptProgramDataPathName {
        DEFENDER_NISSRV          ("^microsoft/windows defender/platform/\\d+\\.\\d+\\.\\d+\\.\\d+\\-\\d/nissrv\\.exe$"),   //microsoft/windows defender/platform/4.18.2009.9-0/nissrv.exe
        DEFENDER_MSMPENG         ("^microsoft/windows defender/platform/\\d+\\.\\d+\\.\\d+\\.\\d+\\-\\d/msmpeng\\.exe$"),  //microsoft/windows defender/platform/4.18.2009.9-0/msmpeng.exe
        DEFENDER_MPCMDRUN        ("^microsoft/windows defender/platform/\\d+\\.\\d+\\.\\d+\\.\\d+\\-\\d/mpcmdrun\\.exe$"),      //microsoft/windows defender/platform/4.18.2009.9-0/mpcmdrun.exe
        DEFENDER_MPCOPYACCELERATOR ("^microsoft/windows defender/platform/\\d+\\.\\d+\\.\\d+\\.\\d+\\-\\d/mpcopyaccelerator\\.exe$"),      //microsoft/windows defender/platform/4.18.2009.9-0/mpcopyaccelerator.exe
        DEFENDER_DEFINITION_UPDATER("^microsoft/windows defender/definition updates/\\{[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\}/mpksldrv\\.sys$"); //microsoft/windows defender/definition updates/{10daf315-7233-4097-99fb-4a3fac1e8cde}/mpksldrv.sys
        
        
        private final String regex;
        
        ExemptProgramDataPathName(final String regex) {
            this.regex = regex;
        }
        
        public String getRegex() { return regex;};        
    }



}
