/*
 * Checks running processes against a table of expected Windows processes and records findings
 * through AnalysisResultsManager. The table is read once from a bundled CSV into a static map
 * keyed by exact, case-sensitive process name. The single-process path, analyze, compares user
 * account and image path for known names. For unknown names of eight or more characters, it looks
 * for a table name within one edit. The collection path groups recent processes by name to flag
 * disallowed multiple instances, then compares each known process's parent with the expected
 * parents. Every entry point first requires a license that supports analytics, and both paths skip
 * processes that are not running.
 */
package com.dorrolia.df.cybertriage.heuristics;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.google.common.collect.Sets;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.concurrent.Immutable;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold only the collection id handed to the superclass; the standard-process table is
 * static and shared by all instances.
 */
@Immutable
public class ProcessHeuristics extends ItemHeuristicsAbstract<CTProcessInstance>{

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessHeuristics.class);
    /**
     * Filled only by the static block. A later CSV row with the same name replaces the earlier
     * one, and lookups are exact and case-sensitive.
     */
    private final static Map<String, StandardProcess> standardProcess = new HashMap<>();

    /**
     * Unknown names shorter than this are never checked for similarity. Table names must be at
     * least one character longer, so 9, to count as candidates.
     */
    private static final int MIN_PROCESS_NAME_LENGTH = 8;
    /**
     * getNearMatch accepts any distance up to this value; the memory-image variant accepts only
     * exactly this value.
     */
    private static final int MAX_EDIT_DISTANCE = 1;

    static final private String PROCESS_LOOP_DETECTED = "Process loop detected.";

    /**
     * Loads the standard process definitions, skipping lines commented with '#'.
     */
    static {

        // The relative resource name resolves against this class's package. A
        // FileNotFoundException or IOException is logged and leaves the table empty or partly
        // filled, so later lookups find fewer or no standard processes.
        try (Reader fileReader = new InputStreamReader(ProcessHeuristics.class.getResourceAsStream(
                "StandardProcesses.csv"), 
                StandardCharsets.UTF_8)) {

            CSVParser parser = CSVFormat.DEFAULT.withHeader().parse(fileReader);
            for (CSVRecord record : parser) {
                 // Rows whose name begins with '#' are treated as comments and skipped.
                 String rName = record.get("Process Name");

                 if (!rName.startsWith("#")) {
                     // The three list columns are split on commas, with StringUtils.split dropping
                     // empty tokens, and are trimmed in the StandardProcess constructor.
                     // Boolean.valueOf yields true only for "true" in any case, so any other value
                     // disallows multiples.
                     standardProcess.put(rName, new StandardProcess(rName, 
                             Sets.newHashSet(org.apache.commons.lang3.StringUtils.split(record.get("Accounts"), ",")),
                             Sets.newHashSet(org.apache.commons.lang3.StringUtils.split(record.get("Location"), ",")),
                             Sets.newHashSet(org.apache.commons.lang3.StringUtils.split(record.get("Parents"), ",")),
                             Boolean.valueOf(record.get("Multiples Allowed"))));
                 }
            }
        } catch (FileNotFoundException ex) {
            LOGGER.error("StandardProcesses data file not found.", ex);
        } catch (IOException ex) {
            LOGGER.error("Error parsing StandardProcesses data file.", ex);
        }
    }

    public ProcessHeuristics(Long collectionId) {
        super(collectionId);
    }

    /**
     *
     * @param name are case sensitive
     * @return
     */
    private static StandardProcess getStandardProcessByName(String name) {
        // Returns null when the name is absent, which callers treat as "not a standard process".
        return standardProcess.get(name);
    }
    
    /**
     * Returns true when at least one finding was recorded for this process. It returns false when
     * the license check fails, when the process is not running, or when every check passes. The
     * findings themselves are written as a side effect.
     */
    boolean analyze(CTProcessInstance process) {
        
        if (! LicenseManager.getInstance().getLicense().supportsAnalytics()){
            return false;
        }
        // A start time more than 12 months before collection lowers the score to UNKNOWN, while a
        // null start time keeps LIKELY_NOTABLE. This score is used only for the similar-name
        // finding.
        CTScore suspOrUnknownScore = CTScore.LIKELY_NOTABLE;
        if ((Objects.nonNull(process.getStartTime())) &&
            process.getStartTime().isBefore(getCollectionDateTime().minusMonths(12))) {
            suspOrUnknownScore = CTScore.UNKNOWN;
        }

        if (! process.isRunningProcess()) {
            return false;
        }

        boolean failedVerification = false;

        StandardProcess standardProcessByName = getStandardProcessByName(process.getDisplayName());
        // Account tests.
        if (standardProcessByName != null) {
            LOGGER.debug("comparing process {} to standard process {}", process, standardProcessByName);
            // The account check is skipped when the table lists no accounts for the process or the
            // process has no user recorded.
            if (!standardProcessByName.getUsers().isEmpty() 
                    && !StringUtils.isBlank(process.getUserInfo())) {

                // Expected accounts are stored upper-cased, so the process user is upper-cased too
                // and the comparison ignores case. Non-ASCII names keep the default-locale result.
                String upperProcessUser = process.getUserInfo().toUpperCase();
                // ASCII-only user names are upper-cased with a fixed locale
                if (process.getUserInfo()
                        .chars()
                        .allMatch(c -> c < 128)) {
                    upperProcessUser = process.getUserInfo().
                            toUpperCase(Locale.ENGLISH);
                }
                if (! standardProcessByName.getUsers().contains(upperProcessUser)) {
                    // The justification names SYSTEM when that account is allowed, else LOCAL
                    // SERVICE, else every allowed account joined with ", " in set order.
                    String expUserStr = "";
                    if (standardProcessByName.getUsers()
                            .contains("NT AUTHORITY/SYSTEM")) {
                        expUserStr = "NT AUTHORITY/SYSTEM";
                    } else if (standardProcessByName.getUsers()
                            .contains("NT AUTHORITY/LOCAL SERVICE")) {
                        expUserStr = "NT AUTHORITY/LOCAL SERVICE";
                    } else {
                        expUserStr = standardProcessByName.getUsers().stream().collect(Collectors.joining(", "));
                    }
                    
                    // A matching exception rule suppresses the finding entirely and leaves
                    // failedVerification unchanged.
                    boolean userExceptionGranted = checkUserExceptionRules(process);
                    
                    if (!userExceptionGranted) {
                        AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(process,
                            CTAnalysisResult.CTAnalysisResultType.PROCESS_USER_UNEXPECT,
                            CTScore.NOTABLE,
                            "Expected user " 
                            + expUserStr);

                        failedVerification = true;
                    }                            
                }
            }

            // swap out the windows vars
            if ( (!process.getPath().isEmpty()) 
                    && (!process.getDisplayName().equalsIgnoreCase(process.getPath())) ) {

                // Runs only when the path is non-empty and differs from the display name. Table
                // paths may contain the literal, case-sensitive token %systemroot%, which becomes
                // /windows before a case-insensitive compare. For example,
                // %systemroot%/system32/x.exe matches /WINDOWS/System32/X.exe.
                if (! standardProcessByName.getPaths().stream()
                    .map(path -> path.replace("%systemroot%", "/windows"))
                    .anyMatch(process.getPath()::equalsIgnoreCase)) {

                    // The justification lists every allowed path with the same substitution
                    // applied.
                    AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(process, 
                            CTAnalysisResult.CTAnalysisResultType.PROCESS_PATH_UNEXPECT,
                            CTScore.NOTABLE,
                            "Expected process path " + standardProcessByName.getPaths()
                                    .stream()
                                    .map(path -> path.replace("%systemroot%", "/windows"))
                                    .collect(Collectors.joining(", ")));
                    failedVerification = true;
                }
            }
        } else if (process.getDisplayName().length() >= MIN_PROCESS_NAME_LENGTH) {
            // Reached only for names missing from the table that are at least
            // MIN_PROCESS_NAME_LENGTH long; an exact-name hit never goes on to the similarity
            // check.
            StandardProcess nearMatch = null;
            
            if (process.getCollection().getIngestType() == SessionIngestType.MEMORY_IMAGE) {
                //Normalization for memory - Have to make the assumption that the collector truncates
                //the name to Math.min(14, name.length())
            
                nearMatch = getStandardProcessByName(getNearMatchForMemoryImage(process));
            }
            else {
                // nearMatch stays null when no table name qualifies, and then no finding is added.
                nearMatch = getStandardProcessByName(getNearMatch(process));
            }
            
            if (nearMatch != null){
                AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(process, 
                    CTAnalysisResult.CTAnalysisResultType.PROCESS_NAME_SIMILAR,
                    suspOrUnknownScore,
                    "Similar to " + nearMatch.getName());
                
                failedVerification = true;
            }
           
        }
        
        return failedVerification;
    }

    /**
     * Finds a standard process name within the maximum edit distance of the process name.
     * @param t
     * @return 
     */
    static String getNearMatch(CTProcessInstance t) {
        // Scans the table's names in HashMap iteration order and returns the first name of at
        // least 9 characters within MAX_EDIT_DISTANCE of the display name, or null. For example,
        // "svchosts.exe" is one insertion away from "svchost.exe". The comparison is
        // case-sensitive. An exact name has distance 0 and would be returned too, though analyze
        // never calls this with one.
        return standardProcess.keySet().stream()
                .filter(procName -> {
                    return (procName.length() >= MIN_PROCESS_NAME_LENGTH + 1) &&
                    (org.apache.commons.lang3.StringUtils.getLevenshteinDistance(t.getDisplayName(), procName) <= MAX_EDIT_DISTANCE);
                })
                .findFirst()
                .orElse(null);
    }

    /**
     * Finds a standard process name exactly one edit away from the process name,
     * comparing only the first 14 characters of each name.
     * @param t
     * @return 
     */
    static String getNearMatchForMemoryImage(CTProcessInstance t) {
        // Both sides are cut to their first 14 characters before comparing; shorter names stay
        // whole.
        String processName = t.getDisplayName().substring(0, Math.min(14, t.getDisplayName().length()));
        for (String standProcessName : standardProcess.keySet()){
            String normalizedName = standProcessName.substring(0, Math.min(14, standProcessName.length()));
            // Requiring a distance of exactly one skips any table name whose first 14 characters
            // equal the process's. For example, two different 20-character names sharing a
            // 14-character prefix give distance 0 and no match.
            if ((normalizedName.length() >= MIN_PROCESS_NAME_LENGTH + 1 ) &&
                (org.apache.commons.lang3.StringUtils.getLevenshteinDistance(processName, normalizedName) == MAX_EDIT_DISTANCE))
            {
                return standProcessName;
            }
        }
        return null;
    }
    
    

    /**
     *
     * @param procName
     * @param instances if instance is 1 then it is considered non-suspicious
     * If instances are greater than 1 then the multiples allow: true means
     * not suspicious false means it is surprising - could be legitimate but
     * an alerter
     *
     * @return
     */
    boolean isSuspiciousCount(String procName, int instances) {

        // Only more than one instance of a known name whose row disallows multiples counts.
        // Unknown names and single instances are never suspicious.
        if (instances > 1) {
            StandardProcess standardProcessByName = getStandardProcessByName(procName);

            return standardProcessByName != null && ! standardProcessByName.areMultiplesAllowed();
        }

        return false;
    }

    @Override
    public void analyzeAndApplyHeuristic(Collection<CTProcessInstance> procs) {

        if (! LicenseManager.getInstance().getLicense().supportsAnalytics()){
            return;
        }
        if (procs.isEmpty()) {
            return;
        }
        
        // Processes that are not running are dropped before both passes below.
        procs = procs.stream()
                .filter(p -> p.isRunningProcess())
                .collect(Collectors.toList());

        // First pass: only processes with no start time, or started within the 12 months before
        // collection, are grouped by exact display name, so older instances do not add to a name's
        // count. Every member of a suspicious group gets a PROCESS_MULTIPLE_INSTANCE result.
        procs.stream()
                .filter(entry -> {
                    return Objects.isNull(entry.getStartTime()) || entry.getStartTime().isAfter(getCollectionDateTime().minusMonths(12)) ;
                })
                .collect(Collectors.groupingBy(CTProcessInstance::getDisplayName)).entrySet().stream()
                .filter((entry) -> isSuspiciousCount(entry.getKey(), entry.getValue().size()))
                .flatMap(entry -> entry.getValue().stream())
                .forEach(process -> {
                    CTScore suspOrUnknownScore = CTScore.LIKELY_NOTABLE;
                    if ((Objects.nonNull(process.getStartTime())) &&
                        process.getStartTime().isBefore(getCollectionDateTime().minusMonths(12))) {
                        suspOrUnknownScore = CTScore.UNKNOWN;
                    }
                    AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(process, CTAnalysisResult.CTAnalysisResultType.PROCESS_MULTIPLE_INSTANCE, suspOrUnknownScore);
                });

         // Second pass: applies the same recency filter, then compares each process whose name is
         // in the table with its expected parents.
         procs.stream()
                .filter(entry -> Objects.isNull(entry.getStartTime()) || entry.getStartTime().isAfter(getCollectionDateTime().minusMonths(12)) )
                .map(process -> Pair.of(process, getStandardProcessByName(process.getDisplayName())))
                .filter(pair -> Objects.nonNull(pair.getRight()))
                .forEach(pair -> {
                    CTProcessInstance process = pair.getKey();
                    StandardProcess standardProcessByName = pair.getValue();

                    // Flags the process when its row lists parents and neither the no-parent case
                    // ("none" listed and no parent present) nor a listed parent name applies.
                    // Traced: parents {none} with no parent is not flagged; {none} with parent
                    // explorer.exe is flagged; {services.exe} with no parent is flagged. Parent
                    // names compare exactly and case-sensitively.
                    if ((! standardProcessByName.getParentProcessNames().isEmpty())
                        
                        //Expected parent (no parent case)
                        && ((! standardProcessByName.getParentProcessNames().contains("none")) 
                                    || (process.getParent() != null))

                        && ((process.getParent() == null)
                                || ( ! standardProcessByName.getParentProcessNames()
                                .contains(process.getParent().getDisplayName())))) {

                        // The wording is singular or plural according to the number of listed
                        // parents, and "none" is shown as "No parent process".
                        String justification = standardProcessByName.getParentProcessNames().size() == 1 ? 
                                "Expected parent process: " : "Expected parent processes: ";

                        justification += standardProcessByName.getParentProcessNames()
                                .stream()
                                .map(parentProc -> parentProc.equals("none") ? "No parent process" : parentProc)
                                .collect(Collectors.joining(", "));
                        AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(process, 
                                CTAnalysisResult.CTAnalysisResultType.PROCESS_PARENT_UNEXPECT,
                                CTScore.NOTABLE,
                                justification);
                    }
                });


    }

    @Override
    public void analyzeAndApplyHeuristic(CTProcessInstance proc) {
        if (! LicenseManager.getInstance().getLicense().supportsAnalytics()){
            return;
        }
        // Only the user, path and similar-name checks run here; instance counts and parents are
        // checked only by the collection overload.
        analyze(proc);
    }

    /**
     * Checks whether an unexpected user is allowed for the process.
     * @param process
     * @return 
     */
    private boolean checkUserExceptionRules(CTProcessInstance process) {
        
        // Grants an exception only for svchost.exe at /windows/system32/svchost.exe, both compared
        // ignoring case, on a host whose NT version parses to 10.0.
        String processName = process.getDisplayName();
        
        // Host info is looked up by the process's collection id. When it is absent or blank, the
        // version becomes "0", so parseDouble gets a number and the rule fails.
        String windowsVersion = CachedHostInfo.get().getHostInfo(process.getCollectionId()).isPresent() ?
                CachedHostInfo.get().getHostInfo(process.getCollectionId()).get().getWinNTVersion() : "";
        if (StringUtils.isBlank(windowsVersion)) {
            windowsVersion = "0";
        }
        
        boolean checkAllRules = true;
        
        // Rule #1: For 'svchost.exe' running in Windows 10 running out of '\windows\system32
        checkAllRules = checkAllRules && Double.parseDouble(windowsVersion) == 10.0 
                && "svchost.exe".equalsIgnoreCase(processName)
                && "/windows/system32/svchost.exe".equalsIgnoreCase(process.getPath());
        
        return checkAllRules;
        
    }

    /**
     * Immutable description of an expected process, used as a map value.
     */
    @Immutable
    private static class StandardProcess {

        private final String name;
        private final Set<String> userAccounts;
        private final Set<String> paths;
        private final Set<String> parentProcessNames;
        private final boolean multiplesAllowed;

        /**
         * Accounts are trimmed and upper-cased with the default locale so analyze can compare them
         * with upper-cased users. Paths and parent names are only trimmed and keep their case.
         */
        public StandardProcess(String name,
                Set<String> accounts,
                Set<String> paths,
                Set<String> parentProcs,
                boolean multiplesAllowed) {
            this.name = name;
            this.userAccounts = accounts.stream()
                    .map(String::trim)
                    .map(String::toUpperCase)
                    .collect(Collectors.toSet());
            this.paths = paths.stream()
                    .map(String::trim)
                    .collect(Collectors.toSet());
            this.parentProcessNames = parentProcs.stream()
                    .map(String::trim)
                    .collect(Collectors.toSet());
            this.multiplesAllowed = multiplesAllowed;
        }

        public boolean areMultiplesAllowed() {
            return multiplesAllowed;
        }

        public String getName() {
            return name;
        }

        /**
         * These getters return read-only views over the sets built in the constructor.
         */
        public Set<String> getUsers() {
            return Collections.unmodifiableSet(userAccounts);
        }

        public Set<String> getPaths() {
            return Collections.unmodifiableSet(paths);
        }

        public Set<String> getParentProcessNames() {
            return Collections.unmodifiableSet(parentProcessNames);
        }

        @Override
        public String toString() {
            return "StandardProcess{"
                    + "name=" + name
                    + ", userAccounts=" + userAccounts
                    + ", path=" + paths
                    + ", parents=" + parentProcessNames
                    + ", multiplesAllowed=" + multiplesAllowed
                    + '}';
        }

        /**
         * Hashes only the name. equals also compares the other fields, which stays consistent
         * because equal objects always share a name.
         */
        @Override
        public int hashCode() {
            int hash = 3;
            hash = 31 * hash + Objects.hashCode(this.name);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final StandardProcess other = (StandardProcess) obj;
            if (!Objects.equals(this.name, other.name)) {
                return false;
            }
            if (!Objects.equals(this.userAccounts, other.userAccounts)) {
                return false;
            }
            if (!Objects.equals(this.paths, other.paths)) {
                return false;
            }
            if (!Objects.equals(this.parentProcessNames, other.parentProcessNames)) {
                return false;
            }
            if (this.multiplesAllowed != other.multiplesAllowed) {
                return false;
            }
            return true;
        }

    }
}
