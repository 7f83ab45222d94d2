package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.SessionPhase;
import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.error.CTErrorHandler;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTConclusion;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTScheduledTasks;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.process.AbstractCommandImpl;
import com.dorrolia.df.cybertriage.process.BitsParserCommand;
import com.dorrolia.df.cybertriage.process.ManagedProcessExecutor;
import com.dorrolia.df.cybertriage.utils.FileUtils;
import com.dorrolia.df.cybertriage.utils.JSONUtil;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects relevant data from the BITS Database for files that match certain paths.
 * Currently uses BITSParser.exe to parse BITS databases
 */
@SuppressWarnings("rawtypes")
public class BITSDbParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(BITSDbParser.class);
    //directory to locate the BITS DBs
    public static final String BITS_DB_SYS_DIR = "/ProgramData/Microsoft/Network/Downloader";
    public static final String BITS_DB_DIR_XP = "/Documents and Settings/All Users/Application Data/Microsoft/Network/Downloader";
    private final SessionPhase sessionPhase;
    private final Long collectionId;
    /**
     * Windows major version passed to cleanupPathString. It stays 7 unless host info reports an NT
     * version below 6.0.
     */
    private int winMajorVersionNumber = 7;

    /**
     * Host info is read once here, so the version used for path cleanup is fixed for this parser's
     * life.
     */
    BITSDbParser(Long collectionId, SessionPhase phase) {
        this.collectionId = collectionId;
        this.sessionPhase = phase;
        // get windows  major version info
        Optional<CTHostInfo> hostInfo = CachedHostInfo.get().getHostInfo(collectionId);
        if (hostInfo.isPresent()) {
            String winNtVer = hostInfo.get().getWinNTVersion();
            // For example, "5.1" parses to 5.1, which is below 6.0, so 5 is used; "6.1" or a blank
            // version keeps 7. A non-numeric value makes Double.valueOf throw
            // NumberFormatException out of the constructor.
            if (!winNtVer.isBlank() && Double.valueOf(winNtVer) < 6.0) { 
                //set windows major version as 5 i.e xp
                winMajorVersionNumber = 5;
            }
        }
    }

    /**
     * Processes the given files and extracts the relevant BITS data from them.
     * BITSParser.exe is used for parsing.
     *
     * @param bitsDbFiles
     */
    public void process(List<CTFile> bitsDbFiles, Map<String, CTScheduledTasks> bitsTriggeredTasks) {
        
        //extracts the files for parsing, easy to pass for BITSParser
        bitsDbFiles.forEach(dbFile -> {
            // All files are extracted before any is parsed, so every file is in the temp dir when
            // the parser runs, including ones not ending in .db or .dat. A failed extraction is
            // reported and the remaining files still run.
            try {
                extractFileContent(dbFile);
            } catch (IOException ex) {
                LOGGER.error("Cyber Triage Error : BITS_EXTRACT_ERROR. Error while extracting BITS database content to temp dir ", ex);
                CTErrorHandler.handleErr(
                    new CTError(CTError.CTErrorCategory.ERR_CAT_BITS_PARSER, CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE, dbFile.getCollectionId(), "Cyber Triage",
                    "Error : BITS_EXTRACT_ERROR. Error while extracting BITS database content to temp dir: " + dbFile.getPath() + dbFile.getMD5Hash() + "(" + ex.getLocalizedMessage() + ")",
                    "Cyber Triage Error : BITS_EXTRACT_ERROR"));
            }
        });
        
        //parses the BITS db and extract BITS job records
        bitsDbFiles.forEach(dbFile -> {
            // Catches every Exception, so a failure on one file is reported and the rest are still
            // parsed. This includes an unknown collection or an output file without "jobs".
            try {
                // Only names ending in ".db" or ".dat" reach the parser, and the match is
                // case-sensitive.
                if (dbFile.getFileName().endsWith(".db") || dbFile.getFileName().endsWith(".dat")) {
                    parseBitsDbFile(getTempDirPath(), dbFile, bitsTriggeredTasks);
                }
            } catch (Exception ex) {
                LOGGER.error("Cyber Triage Error : BITS_EXTRACT_ERROR. Error while parsing BITS database ", ex);
                CTErrorHandler.handleErr(
                    new CTError(CTError.CTErrorCategory.ERR_CAT_BITS_PARSER, CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE, dbFile.getCollectionId(), "Cyber Triage",
                    "Error : BITS_PARSER_ERROR. Error while parsing BITS database: " + dbFile.getPath() + dbFile.getMD5Hash() + "(" + ex.getLocalizedMessage() + ")",
                    "Cyber Triage Error : BITS_PARSER_ERROR"));
            }
        });
    }


    /**
     * Utility method to extract the given file to the temp directory
     *
     * @param file
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void extractFileContent(CTFile file) throws FileNotFoundException, IOException {
        String tempDirPath = getTempDirPath();
        File tempDir = new File(tempDirPath);
        // This does nothing when the dir already exists, and its result is ignored.
        tempDir.mkdirs();

        // Files are stored flat by name, so two inputs with the same file name map to the same
        // temp path.
        String exportedFile = tempDirPath + File.separator + file.getFileName();

        FileUtils.extractFileContent(file, exportedFile);
    }

    /**
     * Gets the temp directory under which the files are persisted.
     *
     * @return The collection temp directory.
     */
    private String getTempDirPath() throws IOException {
        // An id missing from the collection cache raises IllegalStateException, which is not an
        // IOException.
        Collection collection = CachedCollections.get().getCollection(this.collectionId)
                .orElseThrow(() -> new IllegalStateException(
                        "Collection not found. id: " + this.collectionId));
        // Extracted inputs and parser output for this collection all sit in the "bits_db" temp
        // subdirectory.
        Path tempDir = FileUtils.getCollectionTempDir(collection, "bits_db");
        return tempDir.toString();
    }

    ObjectMapper mapper = new ObjectMapper();
    /**
     * Replaced on each parseBitsDbFile call, so it holds only the last parsed file's jobs.
     */
    private List<Map<String, Object>> jobsList = new ArrayList<>();
    
    /**
     * Parse the BITS database using the BITSParser tool. This parses the file
     * and produces a json file that we parse.
     *
     * @param inputFilePath            The input file path (temp dir).
     * @param dbFile                   The BITS database file.
     * @param bitsTriggeredTasks       Map receiving the extracted tasks by job guid.
     */
    private void parseBitsDbFile(String inputFilePath, CTFile dbFile, Map<String, CTScheduledTasks> bitsTriggeredTasks) throws InterruptedException {
        String dbFileName = dbFile.getFileName();
        BitsParserCommand bitsParserCommand = new BitsParserCommand.Builder()
                .inputFilePath(inputFilePath)
                .inputFileName(dbFileName)
                .outputFileName(dbFileName + ".json")
                .build();
        ManagedProcessExecutor bitsCommandExecutor = new ManagedProcessExecutor(bitsParserCommand);

        // A nonzero exit code is only logged; any output file that exists is still read below.
        Integer ret = (Integer) bitsCommandExecutor.call();

        if (ret != 0) {
            LOGGER.error("Cyber Triage Error : BitsParser returned failure. Ret = " + ret.toString());
        }

        try {
            String jsonString = null;
            // The output name is the input name plus ".json", in the same dir. For example,
            // "jobs.db" becomes "jobs.db.json".
            if (Files.exists(Paths.get(inputFilePath, dbFileName + ".json"))) {
                // The bytes are decoded with the platform default charset.
                jsonString = new String(Files.readAllBytes(Paths.get(inputFilePath, dbFileName + ".json")));

                //parse the json and populate jobsList - list of BITS jobs 
                Map<String, Object> jobsMap = JSONUtil.toMap(jsonString);
                //get list of bits jobs from json
                jobsList = (List)jobsMap.get("jobs");
                
                //triggered tasks map ( as a big list )
                List<Map<String, Object>> triggeredTasksMap = jobsList.stream()
                        .map(jobMap -> {
                            // A null result means the job was skipped for an empty or dummy id,
                            // and the filter below drops it.
                            Map<String, Object> triggeredTaskMap = extractJob(jobMap); //extract job item fields from the job (json) and store it in the job map using Field Names
                            if (Objects.nonNull(triggeredTaskMap)) { //add source info - file caused  these bits jobs
                                Map<String, Object> sourceInfo = new HashMap<>();
                                sourceInfo.put(FieldName.SOURCE_TYPE.toString(), SourceInfo.SourceType.FILE.toString());
                                sourceInfo.put(FieldName.PATH.toString(), dbFile.getPath());
                                triggeredTaskMap.put(FieldName.SOURCE_INFO.toString(), sourceInfo);
                            }                           
                            return triggeredTaskMap;
                        })
                        .filter(taskmap -> taskmap != null)
                        .collect(Collectors.toList());
                
                //add all the extracted triggered tasks into the given map for later processing( persisting )
                triggeredTasksMap.forEach(triggeredTaskMap -> {
                    // Keys are upper-cased with Locale.ENGLISH, so one GUID in different cases
                    // maps to one entry whatever the default locale is. A later job with the same
                    // GUID replaces the earlier one, across files too.
                    String jobGuid = (String) triggeredTaskMap.getOrDefault(FieldName.GUID.toString(), "");
                        if( ! jobGuid.isEmpty()) {                       
                            bitsTriggeredTasks.put(jobGuid.toUpperCase(Locale.ENGLISH), new CTScheduledTasks(triggeredTaskMap));
                        }
                });
                
                
            } else {
                LOGGER.error("Cyber Triage Error : Failed to find the BitsParser output file.");
            }
        } catch (FileNotFoundException ex) {
            LOGGER.error("Cyber Triage Error : Failed to find the BitsParser output file.", ex);
        } catch (IOException ex) {
            LOGGER.error("Cyber Triage Error : Exception while reading BitsParser output file.", ex);
        }

    }

    private static final String DUMMY_JOB_ID = "00000000-0000-0000-0000-000000000000";
    //fields from BITS json
    private static final String JOB_TYPE = "JobType";
    private static final String JOB_PRIORITY = "JobPriority";
    private static final String JOB_STATE = "JobState";
    
    private static final String JOB_ID = "JobId";
    private static final String JOB_NAME = "JobName";
    private static final String COMMAND_EXECUTED = "CommandExecuted";
    private static final String COMMAND_ARGUMENTS = "CommandArguments";
    private static final String OWNER_SID = "OwnerSID";
    private static final String OWNER = "Owner";
    private static final String CREATION_TIME = "CreationTime";
    private static final String MODIFIED_TIME = "ModifiedTime";
    private static final String FILES = "Files";
    private static final String DEST_FILE = "DestFile";
    private static final String TEMP_FILE = "TmpFile";
    private static final String SOURCE_URL = "SourceURL";
    
    
    /**
     * Given a bits job map, extracts all the fields and stores it in a map. The
     * field names are fetched from Field Name. Jobs with an empty or dummy id
     * are skipped.
     *
     * @param jobMap
     * @return the task map, or null if the job is skipped
     */
    private Map<String, Object> extractJob(Map<String, Object> jobMap) {

        // Jobs with no id, or with DUMMY_JOB_ID compared ignoring case, produce no task.
        String jobId = (String) jobMap.getOrDefault(JOB_ID, "");
        if (jobId.isEmpty() || jobId.equalsIgnoreCase(DUMMY_JOB_ID)) {
            return null;
        }

        // place the collected bits job data as a map
        Map<String, Object> triggeredTaskMap = new HashMap<>();
        
        //browse features
        triggeredTaskMap.put(FieldName.COLLECTION_ID.toString(), collectionId);
        triggeredTaskMap.put(FieldName.SUB_TYPE.toString(), CTScheduledTasks.TriggeredTaskType.BITS_JOB.toString());
        triggeredTaskMap.put(FieldName.GUID.toString(), jobId);        
        triggeredTaskMap.put(FieldName.DESCRIPTION.toString(), "");
        triggeredTaskMap.put(FieldName.TYPE.toString(), DataTypeName.SCHEDULED_TASK.getDisplayName());
        //TODO: see if jobName,JobType can be used for raw_name ?
        triggeredTaskMap.put(FieldName.NAME.toString(), jobMap.getOrDefault(JOB_NAME, "")); 
        triggeredTaskMap.put(FieldName.TRIGGERS.toString(), "");
        triggeredTaskMap.put(FieldName.STATE.toString(), "enabled"); //always enabled state for bitsParser produced bits tasks
        //additional features 
        triggeredTaskMap.put(FieldName.JOB_STATE.toString(), getStringSafe(jobMap, JOB_STATE));        
        triggeredTaskMap.put(FieldName.JOB_TYPE.toString(), getStringSafe(jobMap, JOB_TYPE));
        //security data
        if (jobMap.containsKey(OWNER_SID)) {
            triggeredTaskMap.put(FieldName.USER_SID.toString(), jobMap.get(OWNER_SID));
        }
        //split based on "\" (domain name first followed by user name
        if (jobMap.containsKey(OWNER)) {
            String owner = (String) jobMap.get(OWNER);
            String domain = "";
            String userName = "";
            if( owner.contains("\\")) {
                domain = owner.substring(0, owner.indexOf("\\"));
                userName = owner.substring(owner.indexOf("\\") + "\\".length());
            } else {
                userName = owner;
            }            
            triggeredTaskMap.put(FieldName.USER_DOMAIN.toString(), domain);
            triggeredTaskMap.put(FieldName.USER_ID.toString(), userName);
        }        
        
        //create date
        if (jobMap.containsKey(CREATION_TIME)) {
            String dateStr = (String)jobMap.get(CREATION_TIME);
            // The ISO-8601 string is stored as an epoch value; a missing key leaves the date field
            // unset.
            long cTime =  TimestampUtil.timeISO8601ToEpoch(dateStr);
            triggeredTaskMap.put(FieldName.CREATE_DATE.toString(), cTime);
        }
        //modify date
        if (jobMap.containsKey(MODIFIED_TIME)) {
            String dateStr = (String)jobMap.get(MODIFIED_TIME);
            long cTime =  TimestampUtil.timeISO8601ToEpoch(dateStr);
            triggeredTaskMap.put(FieldName.MODIFY_DATE.toString(), cTime);
        }
        
        // create empty analysis results list for tracking notables
        List<CTAnalysisResult> analysisResultsList = new ArrayList<>();
        //actions

            List<Map<String, String>> actions = new ArrayList<>();
            //command executed by the job
            if (jobMap.containsKey(COMMAND_EXECUTED)) {
                String commandStr = (String) jobMap.get(COMMAND_EXECUTED);
                // Cleaned using the host's Windows major version. A command that is blank after
                // cleanup yields no Execute action.
                String normalizedCommandStr = AbstractCommandImpl.cleanupPathString(commandStr, true, true, winMajorVersionNumber);
                if (! normalizedCommandStr.isBlank()) {
                    Map<String, String> action = new HashMap<>();
                    action.put(FieldName.ACTION_TYPE.toString(), "Execute");
                    action.put(FieldName.PATH.toString(), normalizedCommandStr);
                    String commandArgs = (String) jobMap.getOrDefault(COMMAND_ARGUMENTS, "");
                    // Arguments are added only when non-empty, so an absent ARGUMENTS key means
                    // there were none.
                    if (!commandArgs.isEmpty()) {
                        action.put(FieldName.ARGUMENTS.toString(), commandArgs);
                    }
                    actions.add(action);
                }
            }
            //file transfers - list of files
            if (jobMap.containsKey(FILES)) {
                List<Map<String, Object>> filesList = (List<Map<String, Object>>) jobMap.get(FILES);

                filesList.stream()
                        .forEach(fileMap -> {

                            // Every file entry yields a Transfer action, even when all its fields
                            // are blank; blank fields are left out of the action.
                            Map<String, String> action = new HashMap<>();

                            String destFilePath = (String) fileMap.getOrDefault(DEST_FILE, "");
                            String sourceURL = (String) fileMap.getOrDefault(SOURCE_URL, "");
                            String tmpFile = (String) fileMap.getOrDefault(TEMP_FILE, "");
                            action.put(FieldName.ACTION_TYPE.toString(), "Transfer");
                            if (!destFilePath.isBlank()) {
                                // Destination and temp paths get the same cleanup as commands,
                                // while the source URL is kept as-is.
                                action.put(FieldName.DESTINATION_PATH.toString(), AbstractCommandImpl.cleanupPathString(destFilePath, true, true, winMajorVersionNumber));
                            }
                            if (!sourceURL.isBlank()) {
                                action.put(FieldName.SOURCE_PATH.toString(), sourceURL);
                                //a source that is neither http nor smb is flagged as local
                                if (!sourceURL.toLowerCase(Locale.ENGLISH).startsWith("http")
                                    && !sourceURL.toLowerCase(Locale.ENGLISH).startsWith("smb")) {                                    
                                    CTAnalysisResult analysisResult = new CTAnalysisResult(-1L, -1L, -1L, CTAnalysisResult.CTAnalysisResultType.TRIGGERED_BITS_PATH_SOURCE_LOCAL, CTScore.LIKELY_NOTABLE, sourceURL, CTConclusion.YesOrNoConclusion.YES, "", "");
                                    analysisResultsList.add(analysisResult);
                                }
                            }
                            if (!tmpFile.isBlank()) {
                                action.put(FieldName.TEMP_PATH.toString(), AbstractCommandImpl.cleanupPathString(tmpFile, true, true, winMajorVersionNumber));
                            }                            
                            actions.add(action);
                        });
            }
            // ACTIONS and ANALYSIS_RESULTS are set only when non-empty, so consumers see an absent
            // key rather than an empty list.
            if (!actions.isEmpty()) {
                triggeredTaskMap.put(FieldName.ACTIONS.toString(), actions);
            }
            //analysis results
            if (!analysisResultsList.isEmpty()) {
                List<Map<String, Object>> analysisResultsMapSet = analysisResultsList.stream()
                    .map(CTAnalysisResult::toMap)
                    .collect(Collectors.toCollection(ArrayList::new));                
                if (!analysisResultsMapSet.isEmpty()) {
                    triggeredTaskMap.put(FieldName.ANALYSIS_RESULTS.toString(), analysisResultsMapSet);
                }                
            }

        return triggeredTaskMap;
    }
    
    private String getStringSafe(Map<String, Object> jobMap, String keyName) {
        String val = "";        
        // Returns "" when the key is missing or maps to a non-string, such as a JSON number or
        // null.
        if (jobMap.containsKey(keyName) && jobMap.get(keyName) instanceof String) {
            val = (String) jobMap.get(keyName);
        }
        return val;
    }

}
