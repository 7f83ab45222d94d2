/*
 * Runs after the per-file pipeline and raises ransom note analysis results on files in one
 * collection's data source. startUp must be called first to obtain the Sleuthkit case database and
 * data source id. process then flags known note names, then suspect repeated files, logging any
 * Throwable instead of propagating it. Known names come from the counts RansomNoteModule leaves in
 * the shared context and are kept when a name appears at least five times. Suspects come from a
 * grouped query over common text, image and html extensions. For each chosen name,
 * flagFilesWithNameAndSize finds the oldest and newest copies, drops the pair if an exemption rule
 * applies, and attaches the result to one or both.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.IncidentDatabaseProvider;
import com.dorrolia.df.cybertriage.core.RansomwareConfigListsProvider;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedFileItems;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.pipeline.Context;
import com.dorrolia.df.cybertriage.pipeline.exception.ModuleInitializeException;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.CaseDbAccessManager;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RansomNotesPostPipelineModule {

    private static final Logger LOGGER = LoggerFactory.getLogger(RansomNotesPostPipelineModule.class);

    private Context context;
    private long collectionId;
    /**
     * Used in every query to limit rows to this collection's data source.
     */
    private Long tskDatasourceId;
    private SleuthkitCase casedb;

    // Post pipeline ransomware analysis: identify suspected ransom note files of common
    // types (e.g. txt, jpg, bmp, png, etc) with at least 150 copies of the same name and size,
    // excluding file names that appear in the exempt list.
    private static final Long COMMON_RANSOM_NOTES_EXT_FILE_COUNT_THRESHOLD = 150l;
    /**
     * Strict lower bound: the suspect query keeps only files larger than 200 bytes.
     */
    private static final Long COMMON_RANSOM_NOTES_FILE_MIN_SIZE = 200l;
    /**
     * Inclusive: a name counted 5 times by RansomNoteModule is flagged; a name counted 4 times is
     * not.
     */
    private static final Long KNOWN_RANSOM_NOTE_NAME_FILE_MIN_COUNT = 5l;
    /**
     * Applied inclusively to the base name without its extension: "readme.txt" has base "readme"
     * of length 6 and passes, while "note.txt" has length 4 and fails.
     */
    private static final Long RANSOM_NOTE_FILENAME_MIN_LEN = 5l;
    
    private static final String COMMON_RANSOM_NOTES_EXTS[] =  {
        "txt", "jpg", "jpeg", "png", "bmp", "html"
    }; 

    /**
     * Builds the SQL IN list text 'txt', 'jpg', 'jpeg', 'png', 'bmp', 'html' once, for the suspect
     * query.
     */
    private static final String COMMON_RANSOM_NOTES_EXTS_LIST = Arrays.asList(COMMON_RANSOM_NOTES_EXTS)
            .stream()
            .map(s -> "'" + s + "'")
            .collect(Collectors.joining(", "));
    
    /**
     * Matches any name that contains digits, an x, then digits, such as "banner_800x600.png".
     * isNameExempt treats such names as exempt.
     */
    private static final String FILENAMES_WITH_DIMENSIONS = ".*[0-9]+[xX][0-9]+.*";

    
    RansomNotesPostPipelineModule() {
    }

    public void startUp(Context context) throws ModuleInitializeException {
        this.context = context;
        collectionId = context.getCollectionId();
        try {
            casedb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
            // A TskCoreException from either lookup becomes a ModuleInitializeException, so
            // process is never reached without a case database.
            tskDatasourceId = IncidentDatabaseProvider.getInstance().getDatasourceId(collectionId);
        } catch (TskCoreException ex) {
            LOGGER.error("Failed to get Case database for collection id {} ", collectionId, ex);
            throw new ModuleInitializeException("Failed to get case database.", ex);
        }
    }

    /**
     * Known notes are flagged before suspects. Because one catch covers both, a failure in the
     * first step skips the second.
     */
    public void process() {
        try {
            flagDetectedRansomFiles();
            flagSuspectRansomFiles();
        } catch (Throwable ex) {
            LOGGER.error("An error occured in Ransom Notes pipeline module, while processing collection id {} ", this.collectionId, ex);
        }
    }

    /**
     * A null size means the per-name lookup does not filter on size.
     */
    public final static record FileCountAndSize(Long count, Long size) {}

    public final static record FileNameAndCount(String fileName, Long count) {}

    public final static record FileObjIds(Long oldestFileObjId, Long newestFileObjId) {}
    
    private void flagSuspectRansomFiles() {
        try {
            // The text starts at the column list, as CaseDbAccessManager.select expects. Ordering
            // by count with LIMIT 10 keeps only the ten most duplicated name and size groups, and
            // the callback applies the 150-copy threshold after that. One name with two sizes
            // forms two groups.
            String fileFindQuerySQL = " name, size, count(name) as count FROM tsk_files "
                    + " WHERE extension IN ( " + COMMON_RANSOM_NOTES_EXTS_LIST + " ) "
                    + " AND size > " + COMMON_RANSOM_NOTES_FILE_MIN_SIZE 
                    + " AND data_source_obj_id = " + tskDatasourceId
                    + " GROUP BY name, size "
                    + " ORDER BY count(name) desc LIMIT 10";

            SuspicousFilesCallback suspiciousFilesCallback = new SuspicousFilesCallback();

            casedb.getCaseDbAccessManager().select(fileFindQuerySQL, suspiciousFilesCallback);

            // Keyed by name alone. If two size groups of one name both pass, the later row, which
            // has the lower or equal count, replaces the earlier one.
            Map<String, FileCountAndSize> suspiciousFileNamesMap = suspiciousFilesCallback.getSuspiciousFileNamesMap();
            flagFilesWithNameAndSize(suspiciousFileNamesMap,
                    CTAnalysisResult.CTAnalysisResultType.RANSOM_NOTE_SUSPECTED,
                    CTScore.LIKELY_NOTABLE,
                    String.format("Found more than %d copies of file with same name and size", COMMON_RANSOM_NOTES_EXT_FILE_COUNT_THRESHOLD));

        } catch (TskCoreException ex) {
            LOGGER.error("Failed to lookup and flag common files with multiple copies.", ex);
        }
    }


    
    private void flagFilesWithNameAndSize(Map<String, FileCountAndSize> fileNamesMap, 
                                          CTAnalysisResult.CTAnalysisResultType resultType, 
                                          CTScore score, 
                                          String justification) {

        // Keyed by name and count. A name whose lookups throw is left out and so is never flagged.
        Map<FileNameAndCount, FileObjIds> suspiciousfileObjIds = new HashMap<>();
        
        // First build the mapping of file name and count to the oldest and newest file objids. 
        // This will help in later to decide which files to apply analysis result to
        fileNamesMap.entrySet().forEach(entry -> {
            try {
                // escape single quotes so the file name stays a string literal
                String fileQuerySQL = " obj_id FROM tsk_files "
                        + " WHERE name = '" + entry.getKey().replace("'", "''") +"'"
                        + " AND data_source_obj_id =  " + tskDatasourceId; 
                // Known-name matches carry a null size, so every copy of that name in the data
                // source is a candidate.
                if (Objects.nonNull(entry.getValue().size)) {
                    fileQuerySQL += " AND size = " + entry.getValue().size;
                }
                // crtime orders copies by creation time, and obj_id breaks ties so the same rows
                // are chosen each time. A name with a single copy makes both queries return the
                // same obj_id.
                String oldestFileQuerySQL = fileQuerySQL + " ORDER BY crtime ASC, obj_id ASC LIMIT 1";
                String newestFileQuerySQL = fileQuerySQL + " ORDER BY crtime DESC, obj_id DESC LIMIT 1";

                SuspectedFileObjIdsQueryCallback oldestFileObjIdsCallback = new SuspectedFileObjIdsQueryCallback();
                SuspectedFileObjIdsQueryCallback newestFileObjIdsCallback = new SuspectedFileObjIdsQueryCallback();
                
                casedb.getCaseDbAccessManager().select(oldestFileQuerySQL, oldestFileObjIdsCallback);
                casedb.getCaseDbAccessManager().select(newestFileQuerySQL, newestFileObjIdsCallback);

                // An empty result becomes 0, and that id is then passed to the file cache like any
                // other.
                Long oldestSuspiciousFileObjId = oldestFileObjIdsCallback.getFileObjId().orElse(0l);
                Long newestSuspiciousFileObjId = newestFileObjIdsCallback.getFileObjId().orElse(0l);
                suspiciousfileObjIds.put(new FileNameAndCount(entry.getKey(), entry.getValue().count), 
                                                                        new FileObjIds(oldestSuspiciousFileObjId, newestSuspiciousFileObjId));
            } catch (TskCoreException ex) {
                LOGGER.error("Failed to lookup and flag a ransom note file.", ex);
            }
        });
        
        // Now apply the result to both the oldest and newest file
        suspiciousfileObjIds.entrySet().forEach(entry -> {
            FileObjIds objIds = entry.getValue();
            String fileName = entry.getKey().fileName;
            CTFile oldestSuspiciousFile = CachedFileItems.get().getItemByRID(this.collectionId, objIds.oldestFileObjId, false).orElse(null);
            CTFile newestSuspiciousFile = CachedFileItems.get().getItemByRID(this.collectionId, objIds.newestFileObjId, false).orElse(null);
            
            // If neither copy is in the cache, nothing is flagged for this name.
            if (oldestSuspiciousFile == null && newestSuspiciousFile == null) {
                return;
            }
            if (areFilesExempt(fileName, oldestSuspiciousFile, newestSuspiciousFile)) {
                return;
            }
                
            // Flag oldest and newest file
            if (oldestSuspiciousFile != null) {
                // The copy count is read again from fileNamesMap by the cached file's name,
                // producing text like " (Oldest of 162 files, size = 1,024 bytes, created = ...)".
                // NumberFormat groups digits in the default locale, and a create date of 0 or less
                // prints Unknown.
                AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                        oldestSuspiciousFile, 
                        resultType, 
                        score, 
                        justification + String.format(" (Oldest of %d files, size = %s bytes, created = %s)", 
                                                              fileNamesMap.get(oldestSuspiciousFile.getFileName()).count,
                                                              NumberFormat.getNumberInstance().format(oldestSuspiciousFile.getFileSize()),
                                                              (oldestSuspiciousFile.getCreateDate() > 0) 
                                                                      ? TimestampUtil.formatForDisplay(oldestSuspiciousFile.getCreateDate()) 
                                                                      : "Unknown"
                                                      ));
            }

            // The newest copy is skipped when it is the same object as the oldest, so a name with
            // one copy gets one result, not two.
            if (newestSuspiciousFile != null
                    && (oldestSuspiciousFile == null || newestSuspiciousFile.getObjectId() != oldestSuspiciousFile.getObjectId())) {
                AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(
                        newestSuspiciousFile, 
                        resultType,
                        score, 
                        justification + String.format(" (Newest of %d files, size = %s bytes, created = %s)", 
                                                              fileNamesMap.get(newestSuspiciousFile.getFileName()).count, 
                                                              NumberFormat.getNumberInstance().format(newestSuspiciousFile.getFileSize()),
                                                              (newestSuspiciousFile.getCreateDate() > 0) 
                                                                      ? TimestampUtil.formatForDisplay(newestSuspiciousFile.getCreateDate()) 
                                                                      : "Unknown"
                                                      ));
            }
        });
    }

    private void flagDetectedRansomFiles() {
        // Unchecked cast of the map RansomNoteModule puts into the context; when the key is absent
        // the result is null and no known-note results are raised.
        Map<String, Long> ransomNoteMatches = (Map<String, Long>)this.context.get(RansomNoteModule.SESSION_RANSOME_NOTES_MAP);
        // Counts below five are dropped. For example, {"README.txt"=7, "readme.html"=2} keeps only
        // README.txt, with count 7 and a null size.
        if (Objects.nonNull(ransomNoteMatches)) {
            // Filter out files that match the required amount before analysis
            Map<String, FileCountAndSize> badFiles = ransomNoteMatches
                    .entrySet()
                    .stream()
                    .filter(entry -> entry.getValue() >= KNOWN_RANSOM_NOTE_NAME_FILE_MIN_COUNT)
                    .collect(Collectors.toMap(e -> e.getKey(), e -> new FileCountAndSize(e.getValue(), null)));
            flagFilesWithNameAndSize(badFiles, 
                                     CTAnalysisResult.CTAnalysisResultType.RANSOM_NOTE_DETECTED, 
                                     CTScore.NOTABLE, 
                                     "File name matches known ransomware note."
                                );
        }
    }

    /**
     * A name is exempt if any configured wildcard pattern matches it case-insensitively, or if its
     * lowercased form contains a dimension pattern such as 1920x1080.
     */
    private boolean isNameExempt(String fileName) {
        List<String> ransomNoteExemptPatternsList = RansomwareConfigListsProvider.get().getRansomNoteExemptPatternsList();
        for (String pattern : ransomNoteExemptPatternsList) {
            if (FilenameUtils.wildcardMatch(fileName, pattern, IOCase.INSENSITIVE)) {
                return true;
            }
        }
        // Check the file name for size related pattern
        if (fileName.toLowerCase().matches(FILENAMES_WITH_DIMENSIONS)) {
            return true;
        }
        
        return false;
    }

    /**
     * Either file may be null. Its path then stays empty and its date stays 0, which turns off the
     * date rule and makes the path-prefix rule fail.
     */
    private boolean  areFilesExempt(String filename, CTFile oldestFile, CTFile newestFile) {
        String lcOldestSuspiciousFilePath = "";
        String lcNewestSuspiciousFilePath = "";
        long oldestFileCreationDate = 0;
        long newestFileCreationDate = 0;

        if (oldestFile != null) {
            lcOldestSuspiciousFilePath = oldestFile.getPath().toLowerCase();
            oldestFileCreationDate = oldestFile.getCreateDate();
        }
        if (newestFile != null) {
            lcNewestSuspiciousFilePath = newestFile.getPath().toLowerCase();
            newestFileCreationDate = newestFile.getCreateDate();
        }

        // If there is a diff of more than 2 weeks between the two files, then do not score the files
        if (oldestFileCreationDate > 0 && newestFileCreationDate > 0 &&
            (newestFileCreationDate-oldestFileCreationDate) > (14L*24*60*60*1000)) {
            // 14 days is 1,209,600,000 ms. Copies created further apart than that are not flagged,
            // and both dates must be positive for this rule to apply.
            return true;
        }

        // Now check if the names exist in context specific path + name combinations
        List<RansomwareConfigListsProvider.ExcludedPathAndName> ransomNoteExemptPathAndNamePatternsList = RansomwareConfigListsProvider.get().getRansomNoteExemptPathAndNamePatternsList();
        // Both lowercased paths must contain the configured substring, and the name must match the
        // pattern. An empty path from a null file matches only an empty substring.
        for (RansomwareConfigListsProvider.ExcludedPathAndName excludedPathAndName : ransomNoteExemptPathAndNamePatternsList) {

            if (lcOldestSuspiciousFilePath.contains(excludedPathAndName.pathSubstring().toLowerCase()) &&
                lcNewestSuspiciousFilePath.contains(excludedPathAndName.pathSubstring().toLowerCase()) &&
                FilenameUtils.wildcardMatch(filename, excludedPathAndName.namePattern(), IOCase.INSENSITIVE)) {
                    return true;
            }
        }        

        // Exempt the files if their paths share the same prefix up to the fourth '/'
        int slashPos1 = StringUtils.ordinalIndexOf(lcOldestSuspiciousFilePath, "/", 4);
        int slashPos2 = StringUtils.ordinalIndexOf(lcNewestSuspiciousFilePath, "/", 4);

        // ordinalIndexOf returns -1 when a path has fewer than four slashes, which fails the > 0
        // test. For example, "/users/a/appdata/x/n.txt" and "/users/a/appdata/y/n.txt" both give
        // the prefix "/users/a/appdata", so the pair is exempt.
        if (slashPos1 > 0 && slashPos2 > 0 &&
            (slashPos1 == slashPos1) && 
            (lcOldestSuspiciousFilePath.substring(0, slashPos1)
                                       .equalsIgnoreCase(lcNewestSuspiciousFilePath.substring(0, slashPos2))) ) {
            return true;
        }
        return false;
    }

    /**
     * Keeps a grouped row only if its count reaches 150, its base name has at least five
     * characters, and isNameExempt returns false.
     */
    class SuspicousFilesCallback implements CaseDbAccessManager.CaseDbAccessQueryCallback {

        private SQLException sqlException;
        private final Map<String, FileCountAndSize> suspiciousFileNamesMap = new HashMap<>();

        @Override
        public void process(ResultSet resultSet) {
            try {
                while (resultSet.next()) {
                    String name = resultSet.getString("name");
                    Long count = resultSet.getLong("count");
                    Long size = resultSet.getLong("size");
                    if ((count >= COMMON_RANSOM_NOTES_EXT_FILE_COUNT_THRESHOLD) &&
                        (FilenameUtils.getBaseName(name).length() >= RANSOM_NOTE_FILENAME_MIN_LEN) &&
                        (!isNameExempt(name))) {
                        suspiciousFileNamesMap.put(name, new FileCountAndSize(count, size));
                    }
                }
            } catch (SQLException ex) {
                // An SQL error stops reading; rows already accepted stay in the map.
                this.sqlException = ex;
            }
        }

        Map<String, FileCountAndSize> getSuspiciousFileNamesMap() {
            return suspiciousFileNamesMap;
        }
    }

    class SuspectedFileObjIdsQueryCallback implements CaseDbAccessManager.CaseDbAccessQueryCallback {

        private SQLException sqlException;
        /**
         * Stays null until a row is read, and getFileObjId then returns empty.
         */
        private Long fileObjId = null;

        @Override
        public void process(ResultSet resultSet) {
            try {
               // The queries use LIMIT 1, so at most one row is read; with more rows, the last one
               // would be kept.
               while (resultSet.next()) {
                    fileObjId = resultSet.getLong("obj_id");
               }
            } catch (SQLException ex) {
                this.sqlException = ex;
            }
        }

        Optional<Long> getFileObjId() {
            return Optional.ofNullable(fileObjId);
        }
    }

}
