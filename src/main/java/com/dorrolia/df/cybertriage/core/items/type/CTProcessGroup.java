/*
 * CTProcessGroup is a threat item for a group of process executions that share one executable,
 * holding the path, argument string, execution time range, instance count and lowest member score.
 * It can be built two ways: from a field map, or from named JSON properties, which are packed into
 * a map for the base class and then assigned. toMap writes the same field keys back out, so the
 * map constructor can rebuild the group. getThreatItemDetails turns the group into ordered display
 * rows, adding scan status and correlated-file data that the base type supplies. Query constraints
 * and the group-by option are held in memory only and are set through their setters.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.model.ProcessQueryConstraints;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.ScanStatus;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.dorrolia.df.cybertriage.ui.widgets.ProcessTable;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.dorrolia.df.cybertriage.utils.WellKnownSID;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javafx.util.Pair;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class CTProcessGroup extends UserThreatItemBase implements FileCorrelatedThreat, WithArguments {
    private String exePath;
    /**
     * The normalized path also serves as the item name, the path and the name half of
     * getNameScorePair.
     */
    private String exePathNormalized;
    private Long fileObjectId;
    private String arguments;
    private Long earliestExecution;
    private Long latestExecution;
    /**
     * A collection of process config objects ids from the data all this group represents
     */
    private List<Long> processConfigIds;
    /**
     * Every assignment in this class sets this to a non-null value, so getNumberOfProcessInstances
     * can unbox it.
     */
    private Long numberOfProcessInstances = 0L;
    /**
     * This stays UNKNOWN until a non-empty minscore map is supplied.
     */
    private CTScore minScore = CTScore.UNKNOWN;

    /**
     * Neither constructor reads these Optionals and toMap does not write them; only the setters
     * change them.
     */
    private Optional<ProcessQueryConstraints> queryConstraints = Optional.empty();
    private Optional<ProcessTable.GroupByOption> groupByOption = Optional.empty();

    /**
     * Reads the keys written by toMap. Absent group fields keep their defaults: null paths
     * and ids, zero instances and UNKNOWN min score. getFactory builds groups through this
     * constructor.
     */
    @SuppressWarnings("unchecked")
    public CTProcessGroup(@Nonnull Map<String, Object> inputMap) {
        super(inputMap);
        this.exePath = (String) inputMap.get(FieldName.EXE_PATH.toString());
        this.exePathNormalized = (String) inputMap.get(FieldName.EXE_PATH_NORMALIZED.toString());
        this.fileObjectId = toLong(inputMap.get(FieldName.FILE_OBJ_ID.toString()));
        this.earliestExecution = toLong(inputMap.get(FieldName.EARLIEST_EXECUTION.toString()));
        this.latestExecution = toLong(inputMap.get(FieldName.LATEST_EXECUTION.toString()));
        // A missing or non-numeric count leaves the default of 0 in place instead of setting the
        // field to null.
        Long instances = toLong(inputMap.get(FieldName.NUMBER_PROC_INST.toString()));
        if (instances != null) {
            this.numberOfProcessInstances = instances;
        }
        this.arguments = (String) inputMap.get(FieldName.ARGUMENTS.toString());
        // This literal key matches the one toMap writes and the JSON property name, so a
        // serialized minimum score is read back here.
        Object minScoreValue = inputMap.get("minscore");
        if (minScoreValue instanceof Map && !((Map<?, ?>) minScoreValue).isEmpty()) {
            this.minScore = CTScore.getInstance((Map<String, Object>) minScoreValue);
        }
    }

    /**
     * Accepts any Number and widens it, so Integer 5 becomes 5L. A String such as "5", or a
     * missing value, gives null.
     */
    private static Long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : null;
    }
    
    
    /**
     * The long parameters for file id and execution times are primitive, so this constructor
     * always sets those fields. The map constructor can leave them null.
     */
    public CTProcessGroup(@JsonProperty("exePath") String exePath,
            @JsonProperty("exePathNormalized") String exePathNormalized,
            @JsonProperty("fileObjectId") long fileObjectId,
            @JsonProperty("args") String arguments,
            @JsonProperty("userID") String userID,
            @JsonProperty("userDomain") String userDomain,
            @JsonProperty("userSID") String userSID,
            @JsonProperty("osAccountId") Long osAccountObjectId,
            @JsonProperty("earliestExecution") long earliestExecution,
            @JsonProperty("latestExecution") long latestExecution,
            @JsonProperty("processConfigIds") List<Long> processConfigIds,
            @JsonProperty("numberOfProcessInstances") long numberOfProcessInstances,
            @JsonProperty("score") Map<String, Object> score,
            @JsonProperty("minscore") Map<String, Object>minScoreMap,
            @JsonProperty("collection_id") Long collectionId,
            @JsonProperty("extractor") String extractor,
            @JsonProperty("artifact_obj_id") Long artifactObjId,
            @JsonProperty("type") String type) {

        // The anonymous HashMap's instance initializer fills the map before it reaches super. It
        // puts only non-null arguments, so the base class sees missing keys rather than null
        // values.
        super(new HashMap<String, Object>() {
            {
                if(collectionId != null) {
                    put(FieldName.COLLECTION_ID.toString(), collectionId);
                }
                if(score != null) {
                    put(FieldName.SCORE.toString(), score);
                }
                if (Objects.nonNull(userID)) {
                    put(FieldName.USER_ID.toString(), userID);
                }
                 if (Objects.nonNull(userDomain)) {
                    put(FieldName.USER_DOMAIN.toString(), userDomain);
                }
                 if (Objects.nonNull(userSID)) {
                    put(FieldName.USER_SID.toString(), userSID);
                }  
                 if(Objects.nonNull(osAccountObjectId)){
                     // This key is a literal rather than a FieldName constant, and the base class
                     // must look it up under the same spelling.
                     put("osAccountId", osAccountObjectId);
                 }
                 
                  if(Objects.nonNull(extractor)){
                     put(FieldName.EXTRACTOR.toString(), extractor);
                 }
                  
                  if(Objects.nonNull(artifactObjId)){
                      put(FieldName.ARTIFACT_OBJ_ID.toString(), artifactObjId);
                  }
            }
        });
        this.exePath = exePath;
        this.exePathNormalized = exePathNormalized;
        this.fileObjectId = fileObjectId;
        this.arguments = arguments;
        this.earliestExecution = earliestExecution;
        this.latestExecution = latestExecution;
        this.processConfigIds = processConfigIds;
        this.numberOfProcessInstances = numberOfProcessInstances;
        
        // An empty or null map keeps UNKNOWN, as the map constructor does.
        if(minScoreMap != null && !minScoreMap.isEmpty()){
            this.minScore = CTScore.getInstance(minScoreMap);
        }
    }
    /**
     * Convert the Process Group data to a map which is suitable for serialization
     *
     * @return the map of the group's data
     */
    @Override
    public Map<String, Object> toMap() {
        // Starts from the base map so shared fields come first. Group fields are added only when
        // non-null, so unset fields are omitted.
        Map<String, Object> objectMap = super.toMap();

        if (exePath != null) {
            objectMap.put(FieldName.EXE_PATH.toString(), exePath);
        }
        if (exePathNormalized != null) {
            objectMap.put(FieldName.EXE_PATH_NORMALIZED.toString(), exePathNormalized);
        }
        if (fileObjectId != null) {
            objectMap.put(FieldName.FILE_OBJ_ID.toString(), fileObjectId);
        }
        if (earliestExecution != null) {
            objectMap.put(FieldName.EARLIEST_EXECUTION.toString(), earliestExecution);
        }
        if (latestExecution != null) {
            objectMap.put(FieldName.LATEST_EXECUTION.toString(), latestExecution);
        }
        if(numberOfProcessInstances != null) {
        	objectMap.put(FieldName.NUMBER_PROC_INST.toString(), numberOfProcessInstances);
        }
        // Blank arguments such as "  " are left out of the map, although getArguments still
        // returns them inside the Optional.
        if (StringUtils.isNotBlank(arguments)) {
            objectMap.put(FieldName.ARGUMENTS.toString(), arguments);
        }
        // The score is nested as its own map, which the map constructor turns back into a CTScore
        // through getInstance.
        if(minScore != null){
            objectMap.put("minscore", minScore.toMap());
        }
        return objectMap;
    }

    public String getExePath() {
        return exePath;
    }

    public void setExePath(String exePath) {
        this.exePath = exePath;
    }

    /**
     * Unboxes the field, so this throws NullPointerException unless a constructor or the
     * setter has set it.
     */
    public long getFileObjectId() {
        return fileObjectId;
    }

    public void setFileObjectId(long fileObjectId) {
        this.fileObjectId = fileObjectId;
    }

    @Override
    public Optional<String> getArguments() {
        return Optional.ofNullable(arguments);
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public long getEarliestExecution() {
        // The field is unboxed here, so getThreatItemDetails checks it for null before calling.
        return earliestExecution;
    }

    public void setEarliestExecution(long earliestExecution) {
        this.earliestExecution = earliestExecution;
    }

    public long getLatestExecution() {
        return latestExecution;
    }

    public void setLatestExecution(long latestExecution) {
        this.latestExecution = latestExecution;
    }

    public List<Long> getProcessConfigIds() {
        return processConfigIds;
    }

    public void setProcessConfigIds(List<Long> processConfigIds) {
        this.processConfigIds = processConfigIds;
    }
    /**
     * Returns the normalized path of the group's executable.
     *
     * @return the normalized executable path
     */
    public String getExePathNormalized() {
        return exePathNormalized;
    }

    public void setExePathNormalized(String exePathNormalized) {
        this.exePathNormalized = exePathNormalized;
    }

    public long getNumberOfProcessInstances() {
        return this.numberOfProcessInstances;
    }

    public void setNumberOfProcessInstances(long numberOfProcessInstances) {
        this.numberOfProcessInstances = numberOfProcessInstances;
    }

    @Override
    public String getStyleClass() {
        return "programRunIcon";
    }

    @Override
    public DataTypeName getObjectType() {
        return DataTypeName.PROCESS_GROUP;
    }

    @Override
    public ThreatFactory<? extends ThreatItem> getFactory() {
        return CTProcessGroup::new;
    }

    /**
     * Return the normalized path, which describes the Group.
     * @return the normalized executable path
     */
    @Override
    public String getItemName() {
        // This returns the same value as getPath.
        return exePathNormalized;
    }

    @Override
    public ThreatTypeName getThreatItemType() {
        return ThreatTypeName.PROCESSES_GROUP;
    }

    @Override
    public String getPath() {
        return exePathNormalized;
    }

    
    @Override
    public boolean isRun() {
        // A group stands for many executions rather than one run, so it always reports false here.
        return false;
    }

    public Optional<ProcessQueryConstraints> getQueryConstraints() {
        return queryConstraints;
    }

    public void setQueryConstraints(ProcessQueryConstraints queryConstraints) {
        // Passing null clears the constraints to an empty Optional instead of storing null.
        this.queryConstraints = Optional.ofNullable(queryConstraints);
    }
    
    public Optional<ProcessTable.GroupByOption> getGroupByOption(){
        return groupByOption;
    }
    
    public void setGroupByOption(ProcessTable.GroupByOption groupByOption){
        this.groupByOption = Optional.ofNullable(groupByOption);
    }
    
    /**
     * @return the minimum score given to an individual process in the group.
     */
    public CTScore getMinScore(){
        return minScore;
    }

    public Pair<String, CTScore> getNameScorePair() {
        // The pair uses the group's base score from getScore, not minScore.
        return new Pair<>(getExePathNormalized(), getScore());
    }

    /**
     * @return true if even the lowest scored process in the group ranks above NONE_MANUAL
     */
    public boolean allItemsBadOrSuspicious() {
        return CTScore.getScoreComparator().compare(minScore, CTScore.NONE_MANUAL) > 0;
    }
       
    @Override
    public Map<String, DetailNameValuePair<?>> getThreatItemDetails(){
        // A LinkedHashMap keeps insertion order, so rows display in the order they are put:
        // header, path, arguments, times, user, malware, file details, footer. Putting a key that
        // is already present replaces its row in its original position.
        HashMap<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();
        getThreatItemDetailsHeader(detailsMap);
        
        // The link is the fixed file-details prefix with the normalized path appended.
        detailsMap.put("Path", new DetailNameValuePair.Bldr<>().labelName("Path")
                .value(getPath()).linkURL("fileTab://fileDetailsTab://" + getPath())
                .bld());
        
        getArguments().ifPresent((argument) -> {
            detailsMap.put("Arguments", new DetailNameValuePair.Bldr<>().labelName("Arguments").value(argument).bld());
        });
        
        // This null check guards the unboxing in getEarliestExecution. The latest time below is
        // checked the same way.
        if (earliestExecution != null) {
            detailsMap.put("Earliest Execution", new DetailNameValuePair.Bldr<>().labelName("Earliest Execution")
                    .value(TimestampUtil.formatForDisplay(getEarliestExecution()))
                    .viewInTimeline(getEarliestExecution(), null).bld());
        }
               
        if (latestExecution != null) {
            detailsMap.put("Latest Execution", new DetailNameValuePair.Bldr<>().labelName("Latest Execution")
                    .value(TimestampUtil.formatForDisplay(getLatestExecution()))
                    .viewInTimeline(getLatestExecution(), null).bld());
        }
        
        getUser().ifPresent((user) -> {
            detailsMap.put("User", new DetailNameValuePair.Bldr<>().labelName("User").value(user.getUserInfo()).bld());
        });
                
        // A blank or null path skips the malware row entirely.
        if (StringUtils.isNotBlank(getPath())) {
            ScanStatus scanStatus = getFileScannedStatus();
            String iconToUse = "";
            if (scanStatus.isScanned()) {
                // removeStart drops the leading malware type description plus a colon when it is
                // present. A description that lacks that prefix passes through unchanged.
                String scanStatusDescription = StringUtils.removeStart(scanStatus.getDescription(), CTAnalysisResult.CTAnalysisResultType.TSK_MALWARE.getDescription() + ":");
                // Only a NOTABLE scan score gets the high-threat icon. Any other scanned result
                // shows the gray check.
                iconToUse =  scanStatus.getScore().equals(CTScore.NOTABLE) ? "highThreatIcon" : "grayCheckIcon";
                detailsMap.put("Malware Detected", new DetailNameValuePair.Bldr<>().labelName("Malware Detected")
                        .labelStyleClassName("scannedIcon").value(scanStatusDescription)
                        .valueStyleClassName(iconToUse)
                        .linkURL("fileTab://malwareScanResultsTab://" + getPath()).bld());
            } else {
                // An unscanned file shows just its status description, with no value icon and no
                // link to scan results.
                detailsMap.put("Malware Detected", new DetailNameValuePair.Bldr<>().labelName("Malware Detected")
                        .labelStyleClassName("scannedIcon").value(scanStatus.getDescription())
                        .bld());
            }
        }
        
        getCorrelatedFile().ifPresent((file) -> {
            // The title row groups the rows that follow. Their labels start with four spaces so
            // they appear nested under it.
            detailsMap.put("File Details", new DetailNameValuePair.Bldr<>().bldTitleRow("File Details"));
             /**
             * To check file anomoly, compare creation times from
             * File Creation and FN Creation
             */
            detailsMap.put("File Creation", new DetailNameValuePair.Bldr<>()
                    .labelName("    File Creation ")
                    .value(TimestampUtil.formatForDisplay(file.getCreateDate()))
                    .valueStyleClassName(file.isTimestampAnomaly(file.getCreateDate(), file.getFNCreateDate())
                            ? "cautionIcon" : "")
                    .viewInTimeline(file.getCreateDate(), null).bld());

            detailsMap.put("FN Created", new DetailNameValuePair.Bldr<>()
                    .labelName("    File Creation (File Name)")
                    .value(TimestampUtil.formatForDisplay(file.getFNCreateDate()))
                    .viewInTimeline(file.getFNCreateDate(), null).bld());
             
             // Publisher and description rows appear only when the file has PE header info.
             file.getPEHeaderInfo().ifPresent((header) -> {
                detailsMap.put("Publisher", new DetailNameValuePair.Bldr<>()
                    .labelName("    Publisher").value(header.getPublisherName()).bld());
                detailsMap.put("FileDescription", new DetailNameValuePair.Bldr<>()
                    .labelName("    Description").value(header.getFileDescription()).bld());
             });
            
            if(StringUtils.isNotEmpty(file.getUserSID())) {
                // When a well-known account name is found for the owner SID, it is appended in
                // parentheses after the SID in the displayed value.
                String wellKnown = WellKnownSID.getInstance().getUserNameForSid(file.getUserSID());
                if (StringUtils.isNotEmpty(wellKnown)) {
                    wellKnown = " (" + wellKnown + ")";
                }
                detailsMap.put("Owner SID", new DetailNameValuePair.Bldr<>("    Owner SID",
                        file.getUserSID() + wellKnown).bld());
            }
        });
       
        // The footer goes last, so its rows follow all group-specific rows in display order.
        getThreatItemDetailsFooter(detailsMap);
        return detailsMap;
    }
}
