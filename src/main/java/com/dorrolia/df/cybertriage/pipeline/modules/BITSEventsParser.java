package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.SessionPhase;
import com.dorrolia.df.cybertriage.core.db.SQLHelper;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.Action;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTConclusion;
import com.dorrolia.df.cybertriage.core.items.type.CTHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTScheduledTasks;
import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.process.AbstractCommandImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns BITS client events into BITS job entries in the caller's bitsTriggeredTasks, keyed by the
 * upper-cased job id without braces. It also appends process entries for job creators and failed
 * notify commands to the caller's processMapList.
 */
public class BITSEventsParser{
    
    private final static Logger LOGGER = LoggerFactory.getLogger(BITSEventsParser.class);
    
    public static final String BITS_EVENT_LOG_NAME = "Microsoft-Windows-Bits-Client/Operational";    
    
    // BITS Event ids   
    private final static int BITS_JOB_CREATED_EVENTID = 3;             
    private final static int BITS_TRANSFER_COMPLETE_EVENTID = 4; 
    private final static int BITS_JOB_CANCELLED_EVENTID = 5;    
    private final static int BITS_JOB_STARTED_EVENTID = 59; 
    private final static int BITS_JOB_STOPPED_EVENTID = 60;
    private final static int BITS_JOB_NOTIFY_COMMAND_LAUNCH_FAILED_EVENTID = 64;
    private final static int BITS_16403_EVENTID = 16403;



    private final SessionPhase sessionPhase;
    private final Long collectionId;

    /**
     * This is the Windows major version passed to every cleanupPathString call. It is lowered to 5
     * only when the host reports an NT version below 6.0.
     */
    private int winMajorVersionNumber = 7;
    
    // If we find a notify command launch failure entry, we keep track of the most recent failed command
    // for each process path. After all events are processed, those process entries get an analysis result
    // marking them as a failed notify command.  
    private Map<String, Map<String,Object>> mostrecentFailedNotifyCmdProcessMap;

    /**
     * Host info is read once per parser, so the version chosen here applies to every event the
     * parser handles.
     */
    BITSEventsParser(Long collectionId, SessionPhase phase){
        this.collectionId = collectionId;
        this.sessionPhase = phase;
        
        // CheckWin version
        Optional<CTHostInfo> hostInfo = CachedHostInfo.get().getHostInfo(collectionId);
        if(hostInfo.isPresent()){
            final String winNtVer = CachedHostInfo.get().getHostInfo(collectionId).get().getWinNTVersion();        
            if(! winNtVer.isBlank()){
                // The version is parsed as a number. For example, "5.1" gives 5.1, below 6.0, so 5
                // is used. "6.1" or "10.0" keep the default of 7. A blank or missing version also
                // keeps 7.
                if(Double.valueOf(winNtVer) < 6.0){ //Win XP
                    winMajorVersionNumber = 5;
                }                    
            }
        }
    }
    
    /**
     * Reads the BITS events of the collection in batches and processes them.
     * @param bitsTriggeredTasks map of current BITS triggered tasks
     * @param processMapList list of process maps
     */
    public void process(Map<String, CTScheduledTasks> bitsTriggeredTasks, List<Map<String, Object>> processMapList) {
        // This is reset on each call so that failures from an earlier run are not flagged again
        // with this run's events.
        mostrecentFailedNotifyCmdProcessMap = new HashMap<String,Map<String,Object>>();
        List<CTWindowsEvent> bitsEvents = new ArrayList<>();
        try {
                        
            long offset = 0;
            long limit = 2000;
            boolean gotAllEvents = false;            
            // Paging stops on the first batch smaller than the limit. For example, 4500 events are
            // read as 2000, 2000 and 500 at offsets 0, 2000 and 4000. Exactly 4000 events need a
            // fourth query that returns 0.
            while(! gotAllEvents){
                List<CTWindowsEvent> bitsEventsBatch = SessionItemsManager.getInstance().getWindowsEvents(collectionId,
                    null, null, CTWindowsEvent.LogType.BITS_EVENT_LOG, null, SQLHelper.SortOrder.ASCENDING, offset, limit);
                long count = bitsEventsBatch.size();
                if(count < limit){
                    gotAllEvents = true;
                }
                bitsEvents.addAll(bitsEventsBatch);
                //finally increment the offset
                offset += limit;
            }
            
        } catch (Throwable ex) {
            LOGGER.error("Error getting BITS events.", ex);
        }
        
        // Process the events  
        bitsEvents.forEach(bitEvent -> {
            try {
                processBitsEvent(bitEvent, bitsTriggeredTasks, processMapList);
            } catch (Throwable ex1) {
                LOGGER.error("Error processing BITS event. Event ID {}, Record Id {}.", bitEvent.getEventId(), bitEvent.getEventRecordId(), ex1);
            }   
        });

        // This must run after every event has been handled, so that each path's latest failure is
        // known. The maps it edits are the same objects already added to processMapList, so the
        // analysis results appear in those list entries.
        flagFailedNotifyCmdProcessInstances();
        
    }
    
    /**
     * Dispatches a BITS event to its handler by event id.
     * @param bitsEvent
     * @param bitsTriggeredTasks
     * @param processMapList
     */
    private void processBitsEvent(CTWindowsEvent bitsEvent, 
        Map<String, CTScheduledTasks> bitsTriggeredTasks, List<Map<String,Object>> processMapList) {   
        switch(bitsEvent.getEventId().intValue()){
            case BITS_JOB_CREATED_EVENTID:
                processJobCreatedEvent(bitsEvent, bitsTriggeredTasks, processMapList);
                break;
            case BITS_TRANSFER_COMPLETE_EVENTID:
                processTransferCompleteEvent(bitsEvent, bitsTriggeredTasks);
                break;
            case BITS_JOB_CANCELLED_EVENTID:
                processJobCancelledEvent(bitsEvent, bitsTriggeredTasks);
                break;
            case BITS_JOB_STARTED_EVENTID:
                processJobStartedEvent(bitsEvent, bitsTriggeredTasks);
                break;
            case BITS_JOB_STOPPED_EVENTID:
                processJobStoppedEvent(bitsEvent, bitsTriggeredTasks);
                break;                
            case BITS_JOB_NOTIFY_COMMAND_LAUNCH_FAILED_EVENTID:
                processNotifyCommandLaunchFailedEvent(bitsEvent, bitsTriggeredTasks, processMapList);
                break;
            case BITS_16403_EVENTID:
                process16403dEvent(bitsEvent, bitsTriggeredTasks);
                break;
            // Other event ids are logged and leave the job map and the process list unchanged.
            default:
                LOGGER.error("Enhandled BITS event ID = " + bitsEvent.getEventId());
        }  
    }
    
    /**
     * Process job created event. Creates a new job and if we get other transfer 
     * related event associated with the job id, we can update the information of 
     * jobs we see earlier. If we see a entry with the same ID, then that means we
     * already have some of the information parsed from the current line. 
     * @param bitsEvent string
     * @param bitsTriggeredTasks mapo of current BITS triggered tasks
     * @param processMapList list of process maps
     */
    private void processJobCreatedEvent(CTWindowsEvent bitsEvent, 
        Map<String, CTScheduledTasks> bitsTriggeredTasks, List<Map<String,Object>> processMapList){
        Map<String,Object> evtPayload = bitsEvent.getPayload();
        String jobId = (String)evtPayload.getOrDefault("jobId", ""); //{244E5F0E-DBA6-4304-A49C-56B54B88BA80}
        // Keys are brace-free, trimmed and upper-cased with a fixed locale, so "{ab-12}" and
        // "AB-12" refer to the same job. The GUID stored in the task keeps the original case.
        jobId = jobId.trim().replaceAll("\\{|\\}", ""); // remove {,} if found
        if (jobId.isEmpty()) {
            LOGGER.debug("Found a BITS event with  blank job id. Event ID = " + bitsEvent.getEventId());
            return;
        }
        // If the job is already known, from the caller's map or an earlier event, no process entry
        // is added. Only the first sighting of a job through event 3 produces one.
        if(bitsTriggeredTasks.containsKey(jobId.toUpperCase(Locale.ENGLISH))){
            return; // do nothing
        }
        
        // create new task and add to map. Can be updated by other events with same job id if case warrents.
        Map<String, Object> triggeredTaskMap = createTriggeredTaskFromBitsEvent(bitsEvent, jobId);
        // The containsKey check above has already returned for known jobs, so this put always
        // inserts.
        bitsTriggeredTasks.putIfAbsent(jobId.toUpperCase(Locale.ENGLISH), new CTScheduledTasks(triggeredTaskMap));
        
        // create process entry
        Map<String, Object> processMap = new HashMap<>();
        processMap.put(FieldName.COLLECTION_ID.toString(), collectionId);                
        
        // Get the cleaned full path
        String processPath = (String)evtPayload.getOrDefault("processPath","");
        String processId = (String)evtPayload.getOrDefault("processId","");
        
        String normalizedFilePathName = AbstractCommandImpl.cleanupPathString(processPath, true, true, winMajorVersionNumber);
        // The name is everything after the last '/'. With no '/', lastIndexOf gives -1 and the
        // whole path becomes the name.
        String name = normalizedFilePathName.substring(normalizedFilePathName.lastIndexOf("/")+1,normalizedFilePathName.length());
        processMap.put(FieldName.NAME.toString(),name);                
        processMap.put(FieldName.PATH.toString(),normalizedFilePathName);
        
        processMap.put(FieldName.PID.toString(), processId);
        processMap.put(FieldName.OBSERVATION_TYPE.toString(), CTProcessConfig.ObservationType.LOCAL_TRACE.toString());
        // Times are stored in milliseconds but taken from whole epoch seconds, so any fraction of
        // a second is lost.
        processMap.put(FieldName.START_TIME.toString(), bitsEvent.getTimestamp().toEpochSecond() * 1000);                
        processMap.put(FieldName.EXTRACTOR.toString(), ThreatItem.Extractor.CYBERTRIAGE.toString());
        
        // source info 
        Map<String, Object> sourceInfo = createSourceInfoFromBitsEvent(bitsEvent);
        processMap.put(FieldName.SOURCE_INFO.toString(), sourceInfo);
        processMapList.add(processMap);
        
    }      
    
    /**
     * Process Transfer complete event, typically gets logged after download has 
     * completed but still waiting for job to be closed, move the modify
     * jobState of existing job or creates new one.  
     * 
     * @param bitsEvent string
     * @param bitsTriggeredTasks mapo of current BITS triggered tasks
     */
    private void processTransferCompleteEvent(CTWindowsEvent bitsEvent, Map<String, CTScheduledTasks> bitsTriggeredTasks){
        Map<String,Object> evtPayload = bitsEvent.getPayload();
        String jobId = (String)evtPayload.getOrDefault("jobId", ""); //{244E5F0E-DBA6-4304-A49C-56B54B88BA80}
        jobId = jobId.trim().replaceAll("\\{|\\}", ""); // remove {,} if found
        if (jobId.isEmpty()) {
            LOGGER.debug("Found a BITS event with  blank job id. Event ID = " + bitsEvent.getEventId());
            return;
        }
        if(! bitsTriggeredTasks.containsKey(jobId.toUpperCase(Locale.ENGLISH))){
            Map<String, Object> triggeredTaskMap = createTriggeredTaskFromBitsEvent(bitsEvent, jobId);
            bitsTriggeredTasks.put(jobId.toUpperCase(Locale.ENGLISH), new CTScheduledTasks(triggeredTaskMap));            
        }
        // The entry is never missing here, because it was created just above when absent. An
        // existing task only has its state changed.
        bitsTriggeredTasks.get(jobId.toUpperCase(Locale.ENGLISH)).setJobState(CTScheduledTasks.JobState.TRANSFERRED);
    }  
    
    /**
     * Process job cancelled event. Sets the jobState of the existing job to
     * cancelled or creates a new one.  
     * 
     * @param bitsEvent string
     * @param bitsTriggeredTasks mapo of current BITS triggered tasks
     */
    private void processJobCancelledEvent(CTWindowsEvent bitsEvent, Map<String, CTScheduledTasks> bitsTriggeredTasks){
        Map<String,Object> evtPayload = bitsEvent.getPayload();
        String jobId = (String)evtPayload.getOrDefault("jobId", ""); //{244E5F0E-DBA6-4304-A49C-56B54B88BA80}
        jobId = jobId.trim().replaceAll("\\{|\\}", ""); // remove {,} if found
        if (jobId.isEmpty()) {
            LOGGER.debug("Found a BITS event with  blank job id. Event ID = " + bitsEvent.getEventId());
            return;
        }
        if(! bitsTriggeredTasks.containsKey(jobId.toUpperCase(Locale.ENGLISH))){
            Map<String, Object> triggeredTaskMap = createTriggeredTaskFromBitsEvent(bitsEvent, jobId);
            bitsTriggeredTasks.put(jobId.toUpperCase(Locale.ENGLISH), new CTScheduledTasks(triggeredTaskMap));            
        }
        bitsTriggeredTasks.get(jobId.toUpperCase(Locale.ENGLISH)).setJobState(CTScheduledTasks.JobState.CANCELLED);
    }   
    
    /**
     * Process a job started event, typically gets logged after downlaod has started. Creates new or moves the modify
     * jobState of existing job and adds transfer action  
     * @param bitsEvent string
     * @param bitsTriggeredTasks mapo of current BITS triggered tasks
     */
    private void processJobStartedEvent(CTWindowsEvent bitsEvent, Map<String, CTScheduledTasks> bitsTriggeredTasks){
        Map<String,Object> evtPayload = bitsEvent.getPayload();
        // Events 59 and 60 carry the job id under "Id", not "jobId" as the other BITS events do.
        String jobId = (String)evtPayload.getOrDefault("Id", ""); //{244E5F0E-DBA6-4304-A49C-56B54B88BA80}
        jobId = jobId.trim().replaceAll("\\{|\\}", ""); // remove {,} if found
        if (jobId.isEmpty()) {
            LOGGER.debug("Found a BITS event with  blank job id. Event ID = " + bitsEvent.getEventId());
            return;
        }
        if(! bitsTriggeredTasks.containsKey(jobId.toUpperCase(Locale.ENGLISH))){
            Map<String, Object> triggeredTaskMap = createTriggeredTaskFromBitsEvent(bitsEvent, jobId);
            bitsTriggeredTasks.put(jobId.toUpperCase(Locale.ENGLISH), new CTScheduledTasks(triggeredTaskMap));            
        }
        
        CTScheduledTasks triggeredTask = bitsTriggeredTasks.get(jobId.toUpperCase(Locale.ENGLISH));
        triggeredTask.setJobState(CTScheduledTasks.JobState.TRANSFERRING);

        // add task action
        String url = (String)evtPayload.getOrDefault("url","");        
        if(! url.isBlank()){
            Optional<Action> matchingAction = Optional.empty();
            
            // Check if transfer task for this URL already exists.
            if(triggeredTask.getActions().isPresent()){
                // Only TRANSFER actions with a source path that equals the URL, ignoring case,
                // count as duplicates. Repeated start or stop events for the same URL therefore
                // add the action only once.
                matchingAction = triggeredTask.getActions().get().stream().
                    filter(action -> action.getActionType() == Action.ActionType.TRANSFER).
                    filter(action -> action.getSourcePath().isPresent()).
                    filter(action -> action.getSourcePath().get().equalsIgnoreCase(url)).findAny();
            }

            if(matchingAction.isEmpty()){ 
                Map<String, Object> actionMap = new HashMap<>();
                actionMap.put(FieldName.ACTION_TYPE.toString(), Action.ActionType.TRANSFER.toString());
                actionMap.put(FieldName.SOURCE_PATH.toString(), url);
                // addTaskAction returns a new task instead of changing triggeredTask, so the map
                // entry has to be replaced with the result.
                CTScheduledTasks updatedTriggeredTask = addTaskAction(triggeredTask, actionMap);
                bitsTriggeredTasks.put(jobId.toUpperCase(Locale.ENGLISH), updatedTriggeredTask);

            }
        }
    }
    
    /**
     * Process an job stopped event, typically gets logged after downlaod has stopped. Creates new or moves the modify
     * jobState of existing job and adds transfer actio     
     * @param bitsEvent string
     * @param bitsTriggeredTasks mapo of current BITS triggered tasks
     */
    private void processJobStoppedEvent(CTWindowsEvent bitsEvent, Map<String, CTScheduledTasks> bitsTriggeredTasks){
        Map<String,Object> evtPayload = bitsEvent.getPayload();
        String jobId = (String)evtPayload.getOrDefault("Id", ""); //{244E5F0E-DBA6-4304-A49C-56B54B88BA80}
        jobId = jobId.trim().replaceAll("\\{|\\}", ""); // remove {,} if found
        if (jobId.isEmpty()) {
            LOGGER.debug("Found a BITS event with  blank job id. Event ID = " + bitsEvent.getEventId());
            return;
        }
        if(! bitsTriggeredTasks.containsKey(jobId.toUpperCase(Locale.ENGLISH))){
            Map<String, Object> triggeredTaskMap = createTriggeredTaskFromBitsEvent(bitsEvent, jobId);
            bitsTriggeredTasks.put(jobId.toUpperCase(Locale.ENGLISH), new CTScheduledTasks(triggeredTaskMap));            
        }
        
        CTScheduledTasks triggeredTask = bitsTriggeredTasks.get(jobId.toUpperCase(Locale.ENGLISH));
        // A stopped job is recorded as QUEUED, the same state event 16403 sets.
        triggeredTask.setJobState(CTScheduledTasks.JobState.QUEUED);

        // add task action 
        String url = (String)evtPayload.getOrDefault("url","");        
        if(! url.isBlank()){
            Optional<Action> matchingAction = Optional.empty();

            // Check if transfer task for this URL already exists.
            if(triggeredTask.getActions().isPresent()){
                matchingAction = triggeredTask.getActions().get().stream().
                    filter(action -> action.getActionType() == Action.ActionType.TRANSFER).
                    filter(action -> action.getSourcePath().isPresent()).
                    filter(action -> action.getSourcePath().get().equalsIgnoreCase(url)).findAny();
            }

            if(matchingAction.isEmpty()){
                Map<String, Object> actionMap = new HashMap<>();
                actionMap.put(FieldName.ACTION_TYPE.toString(), Action.ActionType.TRANSFER.toString());
                actionMap.put(FieldName.SOURCE_PATH.toString(), url);
                CTScheduledTasks updatedTriggeredTask = addTaskAction(triggeredTask, actionMap);
                bitsTriggeredTasks.put(jobId.toUpperCase(Locale.ENGLISH), updatedTriggeredTask);

            }
        }
    }
    
    /**
     * Process "Job command launch failed" type of events. These are events that indicate that a command
     * set to be executed on download could not be launched. CTriage does NOT parse
     * the commandline. We only get the command path.
     * 
     * Creates a process entry for the command path and remembers it as the most recent
     * failed command for that path.
     * 
     * @param bitsEvent string
     * @param bitsTriggeredTasks mapo of current BITS triggered tasks
     * @param processMapList list of process maps
     */
    private void processNotifyCommandLaunchFailedEvent(CTWindowsEvent bitsEvent, 
        Map<String, CTScheduledTasks> bitsTriggeredTasks, List<Map<String,Object>> processMapList){
        Map<String,Object> evtPayload = bitsEvent.getPayload();
        String pgm = (String)evtPayload.getOrDefault("Pgm", "");
        // A failure event without a program path creates no process entry and is never flagged.
        if (pgm.isBlank()) {
            return;
        }
                
        // create process entry
        Map<String, Object> processMap = new HashMap<>();
        processMap.put(FieldName.COLLECTION_ID.toString(), collectionId);                
        
        // normalize the command into a full path
        String normalizedFilePathName = AbstractCommandImpl.cleanupPathString(pgm, true,true, winMajorVersionNumber);
        String name = normalizedFilePathName.substring(normalizedFilePathName.lastIndexOf("/")+1,normalizedFilePathName.length());
        
        processMap.put(FieldName.PATH.toString(), normalizedFilePathName);
        processMap.put(FieldName.NAME.toString(),name);                
        processMap.put(FieldName.START_TIME.toString(), bitsEvent.getTimestamp().toEpochSecond() * 1000);                
        processMap.put(FieldName.OBSERVATION_TYPE.toString(), CTProcessConfig.ObservationType.LOCAL_TRACE.toString());
        
        processMap.put(FieldName.EXTRACTOR.toString(), ThreatItem.Extractor.CYBERTRIAGE.toString());
        
        // source info 
        Map<String, Object> sourceInfo = createSourceInfoFromBitsEvent(bitsEvent);
        processMap.put(FieldName.SOURCE_INFO.toString(), sourceInfo);

        // Save the most recent 
        mostrecentFailedNotifyCmdProcessMap.put(normalizedFilePathName, processMap);
        processMapList.add(processMap);
    }    
    
    /**     
     * Adds a failed BITS notify command analysis result to the most recent failed
     * notify command process entry of each path.
     */
    private void flagFailedNotifyCmdProcessInstances(){
        mostrecentFailedNotifyCmdProcessMap.values().stream().forEach(processMap -> {
            List<CTAnalysisResult> analysisResultsList = new ArrayList<>();

            // Each path gets exactly one result, scored LIKELY_NOTABLE with a YES conclusion.
            analysisResultsList.add(new CTAnalysisResult(-1L, -1L, -1L, CTAnalysisResult.CTAnalysisResultType.TRIGGERED_BITS_NOTIFY_CMD_FAILED, CTScore.LIKELY_NOTABLE, "", CTConclusion.YesOrNoConclusion.YES, "", ""));                
            // Convert to Map list 
            List<Map<String, Object>> analysisResultsMapSet = analysisResultsList.stream()
                    .map(CTAnalysisResult::toMap).collect(Collectors.toCollection(ArrayList::new));
            if (!analysisResultsMapSet.isEmpty()) {
                processMap.put(FieldName.ANALYSIS_RESULTS.toString(), analysisResultsMapSet);
            }
        });
    }
    /**
     * Process a 16403 event. Its payload has the remote name and the local name of the transfer.
     * Sets the job to queued and adds a transfer action with the destination path, or fills in
     * the destination path of an existing transfer action that has none.
     * @param bitsEvent
     * @param bitsTriggeredTasks 
     */
    private void process16403dEvent(CTWindowsEvent bitsEvent, Map<String, CTScheduledTasks> bitsTriggeredTasks) {
        Map<String,Object> evtPayload = bitsEvent.getPayload();
        String jobId = (String)evtPayload.getOrDefault("jobId", ""); //{244E5F0E-DBA6-4304-A49C-56B54B88BA80}
        jobId = jobId.trim().replaceAll("\\{|\\}", ""); // remove {,} if found
        if (jobId.isEmpty()) {
            LOGGER.debug("Found a BITS event with  blank job id. Event ID = " + bitsEvent.getEventId());
            return;
        }
        if(! bitsTriggeredTasks.containsKey(jobId.toUpperCase(Locale.ENGLISH))){
            Map<String, Object> triggeredTaskMap = createTriggeredTaskFromBitsEvent(bitsEvent, jobId);
            bitsTriggeredTasks.put(jobId.toUpperCase(Locale.ENGLISH), new CTScheduledTasks(triggeredTaskMap));
        }
        
        CTScheduledTasks triggeredTask = bitsTriggeredTasks.get(jobId.toUpperCase(Locale.ENGLISH));
        triggeredTask.setJobState(CTScheduledTasks.JobState.QUEUED);

        // add task action 
        String remotePath = (String)evtPayload.getOrDefault("RemoteName","");
        String localPath = (String)evtPayload.getOrDefault("LocalName","");
        if(! remotePath.isBlank()){
            Optional<Action> matchingAction = Optional.empty();
            
            // Check if transfer task for this URL already exists.
            if(triggeredTask.getActions().isPresent()){
                matchingAction = triggeredTask.getActions().get().stream().
                    filter(action -> action.getActionType() == Action.ActionType.TRANSFER).
                    filter(action -> action.getSourcePath().isPresent()).
                    filter(action -> action.getSourcePath().get().equalsIgnoreCase(remotePath)).findAny();
            }
            // if this action does not exist, add it along with the destination/
            if(matchingAction.isEmpty()){                 
                Map<String, Object> actionMap = new HashMap<>();                
                actionMap.put(FieldName.ACTION_TYPE.toString(), Action.ActionType.TRANSFER.toString());
                actionMap.put(FieldName.SOURCE_PATH.toString(), remotePath);
                // Only the local name is normalized. The remote name is stored as it appears in
                // the event.
                String normalizedLocalName = AbstractCommandImpl.cleanupPathString(localPath, true,true, winMajorVersionNumber);
                actionMap.put(FieldName.DESTINATION_PATH.toString(), normalizedLocalName);
                CTScheduledTasks updatedTriggeredTask = addTaskAction(triggeredTask, actionMap);
                bitsTriggeredTasks.put(jobId.toUpperCase(Locale.ENGLISH), updatedTriggeredTask);
            } else {     
               // if we have the action, but no Destination Path (from an earleir event, try to update
                String actionLocalName = matchingAction.get().getPath();
                // The existing action is rebuilt only when its path is blank. A destination from
                // an earlier event is kept.
                if(StringUtils.isBlank(actionLocalName)){
                    // The raw local name is passed in, and updateTaskActionDestinationPath
                    // normalizes it.
                    CTScheduledTasks updatedTriggeredTask = updateTaskActionDestinationPath(triggeredTask, remotePath, localPath);
                    bitsTriggeredTasks.put(jobId.toUpperCase(Locale.ENGLISH), updatedTriggeredTask);
                }
            }
        }
        
    }      
    
    /**
     * Builds a BITS transfer job from a BITS event. Some of these maybe updated by other events
     * @param bitsEvent
     * @param jobId
     * @return triggeredTaskMap
     */
    private Map<String, Object> createTriggeredTaskFromBitsEvent(CTWindowsEvent bitsEvent, String jobId) {
        Map<String,Object> evtPayload = bitsEvent.getPayload();
        String jobTitle = (String)evtPayload.getOrDefault("jobTitle","");
        Map<String, Object> triggeredTaskMap = new HashMap<>();
        triggeredTaskMap.put(FieldName.COLLECTION_ID.toString(), collectionId);
        triggeredTaskMap.put(FieldName.SUB_TYPE.toString(), CTScheduledTasks.TriggeredTaskType.BITS_JOB.toString());
        triggeredTaskMap.put(FieldName.GUID.toString(), jobId);

        triggeredTaskMap.put(FieldName.DESCRIPTION.toString(), ""); // Placeholder for description of the BITS job
        triggeredTaskMap.put(FieldName.TYPE.toString(), DataTypeName.SCHEDULED_TASK.getDisplayName());                
        triggeredTaskMap.put(FieldName.NAME.toString(), jobTitle); // use the name field, to display in Schedule Tasks
        triggeredTaskMap.put(FieldName.TRIGGERS.toString(), ""); // Placeholder for trigger time of the BITs job
        triggeredTaskMap.put(FieldName.STATE.toString(),"disabled"); // create it as disabled                
        
        triggeredTaskMap.put(FieldName.JOB_STATE.toString(), CTScheduledTasks.JobState.SUSPENDED.toString()); // The state can be changed to other states (transferring, transferred etc
        triggeredTaskMap.put(FieldName.JOB_TYPE.toString(), "Download");
        triggeredTaskMap.put(FieldName.CREATE_DATE.toString(), bitsEvent.getTimestamp().toEpochSecond() * 1000);

        // source info 
        Map<String, Object> sourceInfo = createSourceInfoFromBitsEvent(bitsEvent);
        triggeredTaskMap.put(FieldName.SOURCE_INFO.toString(), sourceInfo);        
        return triggeredTaskMap;
    }    
    
    /**
     * Builds the source info map pointing at the given BITS event.
     * @param bitsEvent
     * @return source info map
     */
    private Map<String, Object> createSourceInfoFromBitsEvent(CTWindowsEvent bitsEvent) {
        Map<String, Object> sourceInfo = new HashMap<>();
        sourceInfo.put(FieldName.SOURCE_TYPE.toString(), SourceInfo.SourceType.WINDOWS_EVENT.toString());        
        sourceInfo.put(FieldName.EVENT_LOG_NAME.toString(), BITS_EVENT_LOG_NAME);
        // The record id and event id are stored as strings, and the source object id is stored as
        // returned.
        sourceInfo.put(FieldName.EVENT_LOG_RECORD_ID.toString(),bitsEvent.getEventRecordId().toString());
        sourceInfo.put(FieldName.EVENT_LOG_EVENT_ID.toString(), bitsEvent.getEventId().toString());
        sourceInfo.put(FieldName.SOURCE_OBJ_ID.toString(), bitsEvent.getRecordId());
        return sourceInfo;
    }      
    
    /**
     * Copies the existing actions and appends the new one at the end, then wraps everything in a
     * new CTScheduledTasks. The task passed in is left as it was.
     */
    private CTScheduledTasks addTaskAction( CTScheduledTasks triggeredTask, Map<String, Object> newActionMap){
        Map<String,Object> triggeredTaskMap = triggeredTask.toMap();
        List<Map<String,Object>> actionsMapList = new ArrayList<>();
        if(triggeredTask.getActions().isPresent()){
            List<Action> actions = triggeredTask.getActions().get();
            for (Action action : actions){
                Map<String,Object> amap = action.toMap();
                actionsMapList.add(amap);
            }
        }
        actionsMapList.add(newActionMap);
        triggeredTaskMap.put(FieldName.ACTIONS.toString(), actionsMapList );
        
        CTScheduledTasks newTask = new CTScheduledTasks(triggeredTaskMap);
        return newTask;        
    }
    
    /**
     * Rebuilds the task's action list in order. Every TRANSFER action whose source matches,
     * ignoring case, is replaced by one that keeps only the type, the source (as passed in), the
     * temp path if present, and the normalized destination. Other fields of those actions are not
     * carried over, and all other actions are copied unchanged. A task with no actions gets an
     * empty list.
     */
    private CTScheduledTasks updateTaskActionDestinationPath( CTScheduledTasks triggeredTask, String sourcePath, String destinationPath){
        Map<String,Object> triggeredTaskMap = triggeredTask.toMap();
        List<Map<String,Object>> actionsMapList = new ArrayList<>();
        if(triggeredTask.getActions().isPresent()){
            List<Action> actions = triggeredTask.getActions().get();
            for (Action action : actions){
                if(action.getActionType() == Action.ActionType.TRANSFER && action.getSourcePath().isPresent() && 
                    action.getSourcePath().get().equalsIgnoreCase(sourcePath)){
                    Map<String, Object> newActionMap = new HashMap<>();
                    newActionMap.put(FieldName.ACTION_TYPE.toString(), Action.ActionType.TRANSFER.toString());
                    newActionMap.put(FieldName.SOURCE_PATH.toString(), sourcePath);
                    if(action.getTempPath().isPresent()){
                        newActionMap.put(FieldName.TEMP_PATH.toString(), action.getTempPath().get());
                    }
                    String normalizedFilePath = AbstractCommandImpl.cleanupPathString(destinationPath, true,true, winMajorVersionNumber);
                    newActionMap.put(FieldName.DESTINATION_PATH.toString(), normalizedFilePath);
                    
                    actionsMapList.add(newActionMap);
                } else {
                    Map<String,Object> amap = action.toMap();
                    actionsMapList.add(amap);
                }                
            }
        }
        triggeredTaskMap.put(FieldName.ACTIONS.toString(), actionsMapList );
        
        CTScheduledTasks newTask = new CTScheduledTasks(triggeredTaskMap);
        return newTask;        
    }
}
