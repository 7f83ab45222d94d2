/*
 * Models a triggered task, which may be a scheduled task, a WMI action, a BITS job, a service or
 * an unknown type, built from a database map. The constructor reads the BITS fields and works out
 * the task type. getDefaultAction picks one action in a fixed sorted order, and
 * getDefaultActionPath turns that action into the text used by getPath and getItemName.
 * getThreatItemDetails builds ordered display rows for each action, followed by BITS or WMI
 * extras. toMap writes the sub type and BITS fields back so the next construction reads them
 * again.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.ScanStatus;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.dorrolia.df.cybertriage.utils.CTStringUtils;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.dorrolia.df.cybertriage.utils.WellKnownSID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;

/**
 * Scheduled Task CTConfig item
 * TODO: do we need date and name for sorting?
 */
public class CTScheduledTasks extends CTConfig {

    /**
     * Empty when the map lacks the key or holds null there; toMap stores an empty value as "".
     */
    private final Optional<String> guid;
    private final Optional<String> jobType;
    /**
     * Not final because setJobState can replace it. stringToEnum maps a missing or null value to
     * UNKNOWN, so this field is never empty after construction; only setJobState(null) can empty
     * it.
     */
    private Optional<JobState> jobState;
    private final TriggeredTaskType triggeredTaskType;

    public CTScheduledTasks(@Nonnull Map<String, Object> inputMap) {
        super(inputMap);

        this.guid = Optional.ofNullable((String) inputMap.get(FieldName.GUID.toString()));
        this.jobType =  Optional.ofNullable((String) inputMap.get(FieldName.JOB_TYPE.toString()));
        this.jobState = Optional.ofNullable(JobState.stringToEnum((String)inputMap.get(FieldName.JOB_STATE.toString())));

        // the task type comes from the 'Sub Type' field when present, otherwise it is derived from the other fields
        triggeredTaskType = taskTypeFromMap(inputMap);
    }

    /**
     * return representative path
     * @return
     */
    @Override
    public String getPath() {
        // Same text as getItemName, built from the default action.
        return getDefaultActionPath();
    }

    /**
     * return name of item
     * @return
     */
    @Override
    public String getItemName() {
        return getDefaultActionPath();
    }

    /**
     * @return if the item has more than one file associated with it
     */
    @Override
    public boolean hasMultipleFiles() {
        // Reports true whatever the number of actions, including none.
        return true;
    }

    @Override
    public List<String> getPaths() {
        // A new list, so changes by the caller do not reach the action path set.
        return new ArrayList<>(getActionPathSet());
    }

    /**
     * get the default path for GUI display
     * @return
     */
    @Override
    public String getDefaultActionPath() {
        // An EXECUTE action with path "C:\\a.exe" and arguments "-q" yields "C:\\a.exe -q", and
        // without arguments just "C:\\a.exe". Other action types yield their source path, or
        // "None" when it is absent. With no actions at all, a BITS job yields "None" and any other
        // task type yields "".
        Optional<Action> defaultAction = getDefaultAction();
        if (defaultAction.isPresent()) {
            if (defaultAction.get().getActionType() == Action.ActionType.EXECUTE) {
                return defaultAction.get().getPath()
                        + (defaultAction.get().getArguments().isPresent() ? " " + defaultAction.get().getArguments().get() : "");
            } else {
                // non-execute action types
                return defaultAction.get().getSourcePath().orElse("None");
            }
        } else {
            return getTriggeredTaskType() == TriggeredTaskType.BITS_JOB ? "None" : "";
        }
    }

    /*
     * Get the default action for the task.
     * for BITS jobs, get the first transfer action by source path, and if there isn't one then the first action by path.
     * for other tasks, use the first action by path.
     */
    @Override
    public Optional<Action> getDefaultAction() {
        // Sorting before findFirst keeps the choice the same whatever order the actions were
        // stored in.
        if (this.getActions().isPresent()) {
            if (getTriggeredTaskType() == TriggeredTaskType.BITS_JOB) {
                // Only TRANSFER actions are kept here, so a BITS job is represented by what it
                // downloads when it has any transfer.
                List<Action> xferActions = this.getActions().get().stream().filter(a -> a.getActionType() == Action.ActionType.TRANSFER).collect(Collectors.toList());
                if (xferActions.isEmpty() == false) {
                    // if we have multiple transfer actions, sort them and select the first.
                    return xferActions.stream().sorted((a1, a2) -> CTStringUtils.getOptionalStringComparator().compare(a1.getSourcePath(), a2.getSourcePath())).findFirst();
                } else {
                    // if there are no transfer actions, sort all actions by path and select the first
                    return this.getActions().get().stream().sorted((a1, a2) -> a1.getPath().compareToIgnoreCase(a2.getPath())).findFirst();
                }
            } else {
                // otherwise, sort the actions so we display something consistent and select the first action
                return this.getActions().get().stream().sorted((a1, a2) -> a1.getPath().compareToIgnoreCase(a2.getPath())).findFirst();
            }
        }
        // No actions present, so there is no default action and getDefaultActionPath falls back to
        // its per-type placeholder.
        return Optional.empty();
    }

    @Override
    public ThreatTypeName getThreatItemType() {
        return ThreatTypeName.SCHEDULED_TASKS;
    }

    @Override
    public Map<String, DetailNameValuePair<?>> getThreatItemDetails() {

        // LinkedHashMap keeps insertion order, so rows display as added: header, triggers,
        // creation date, actions, extras, footer. A repeated key keeps its first position but
        // takes the newer value.
        HashMap<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();
        getThreatItemDetailsHeader(detailsMap);

        detailsMap.put("Triggers", new DetailNameValuePair.Bldr<String>().labelName("Triggers").value(this.getTriggers()).bld());

        // task creation date
        detailsMap.put("Task Created Date", new DetailNameValuePair.Bldr<>().labelName("Task Created Date")
                .value(TimestampUtil.formatForDisplay(this.getCreationTime()))
                .viewInTimeline(this.getCreationTime(), this)
                .bld());

        if (this.getActions().isPresent()) {
            List<Action> actList = this.getActions().get();
            for (int i = 0; i < actList.size(); i++) {
                Action action = actList.get(i);
                // The suffix appears only with more than one action. Three actions give keys such
                // as "Path (1)", "Path (2)" and "Path (3)", while a single action gives plain
                // "Path", which keeps keys unique per action.
                String indexStr = actList.size() > 1 ? " (" + (i + 1) + ")" : "";
                Action.ActionType actionType = action.getActionType();

                // A title row heads each action's group; the four leading spaces in the labels
                // below indent the action's fields under it.
                detailsMap.put("Action" + indexStr, new DetailNameValuePair.Bldr<>().bldTitleRow("Action" + indexStr));

                detailsMap.put("Action Type" + indexStr, new DetailNameValuePair.Bldr<>().labelName("    Action Type")
                        .value(actionType).bld());

                // EXECUTE rows link the path to the file details tab; TRANSFER rows show source,
                // destination and temp paths, using "" when absent. Other action types get only
                // the type row.
                if (actionType == Action.ActionType.EXECUTE) {
                    detailsMap.put("Path" + indexStr, new DetailNameValuePair.Bldr<>().labelName("    Path")
                            .value(action.getPath())
                            .linkURL("fileTab://fileDetailsTab://" + action.getPath())
                            .bld());
                    detailsMap.put("Arguments" + indexStr, new DetailNameValuePair.Bldr<>().labelName("    Arguments")
                            .value(action.getArguments().orElse(""))
                            .bld());
                } else if (actionType == Action.ActionType.TRANSFER) {
                    detailsMap.put("Transfer Source Path" + indexStr, new DetailNameValuePair.Bldr<>().labelName("    Source Path")
                            .value(action.getSourcePath().orElse(""))
                            .bld());
                    detailsMap.put("Transfer Destination Path" + indexStr, new DetailNameValuePair.Bldr<>().labelName("    Destination Path")
                            .value(action.getDestinationPath().orElse("")).bld());
                    detailsMap.put("Temp Path" + indexStr, new DetailNameValuePair.Bldr<>().labelName("    Temp Path")
                            .value(action.getTempPath().orElse(""))
                            .bld());
                }

                // The script text row appears only when the source sub type is WMI_TASK,
                // regardless of action type.
                if (this.getSourceInfo().getSubType().isPresent() && this.getSourceInfo().getSubType().get() == SourceInfo.SourceSubType.WMI_TASK) {
                    detailsMap.put("ScriptText", new DetailNameValuePair.Bldr<String>().labelName("    ScriptText")
                            .value(action.getScriptText().orElse(""))
                            .bld());
                }

                // show the malware status; set the color based on the score if the file was scanned; dont set color if not scanned.
                ScanStatus scanStatus = action.getFileScannedStatus();
                String iconToUse = "";
                // Only a scanned file gets an icon and a link; otherwise the row shows the status
                // description alone.
                if (scanStatus.isScanned()) {
                    // remove the malware analysis label prefix if it exists.
                    String scanStatusDescription = StringUtils.removeStart(scanStatus.getDescription(),
                            CTAnalysisResult.CTAnalysisResultType.TSK_MALWARE.getDescription() + ":");

                    // A NOTABLE score shows the high threat icon; every other score shows the gray
                    // check.
                    iconToUse = (scanStatus.getScore().equals(CTScore.NOTABLE) ? "highThreatIcon" : "grayCheckIcon");
                    detailsMap.put("Malware Detected" + indexStr, new DetailNameValuePair.Bldr<String>().labelName("    Malware Detected" + indexStr)
                            .value(scanStatusDescription)
                            .valueStyleClassName(iconToUse)
                            .linkURL("fileTab://malwareScanResultsTab://" + action.getPath())
                            .bld());
                } else {
                    // file was not found/scanned.
                    detailsMap.put("Malware Detected" + indexStr, new DetailNameValuePair.Bldr<String>().labelName("    Malware Detected" + indexStr)
                            .value(scanStatus.getDescription())
                            .bld());
                }

                // show details of the correlated file, if any
                action.getCorrelatedFile().ifPresent(file -> {
                    // These rows appear only when a correlated file is present. The creation row
                    // gets the caution icon when the file flags a mismatch between its creation
                    // date and its file-name creation date.
                    detailsMap.put("File Creation" + indexStr, new DetailNameValuePair.Bldr<>().labelName("    File Creation ")
                            .value(TimestampUtil.formatForDisplay(file.getCreateDate()))
                            .valueStyleClassName(file.isTimestampAnomaly(file.getCreateDate(), file.getFNCreateDate()) ? "cautionIcon" : "")
                            .viewInTimeline(file.getCreateDate(), this)
                            .bld());

                    detailsMap.put("FN Created" + indexStr, new DetailNameValuePair.Bldr<>().labelName("    File Creation (File Name)")
                            .value(TimestampUtil.formatForDisplay(file.getFNCreateDate()))
                            .viewInTimeline(file.getFNCreateDate(), this)
                            .bld());

                    // Publisher and description rows are added only when the file has PE header
                    // info.
                    file.getPEHeaderInfo().ifPresent(header -> {
                        detailsMap.put("Publisher" + indexStr, new DetailNameValuePair.Bldr<>().labelName("    Publisher")
                                .value(header.getPublisherName())
                                .bld());

                        detailsMap.put("FileDescription" + indexStr, new DetailNameValuePair.Bldr<>().labelName("    Description")
                                .value(header.getFileDescription())
                                .bld());

                    });

                    // The SID row is skipped for an empty SID. When the well-known lookup returns
                    // a name N, the value becomes "SID (N)", and when it returns an empty string,
                    // just the SID.
                    if (StringUtils.isNotEmpty(file.getUserSID())) {
                        String wellKnown = WellKnownSID.getInstance().getUserNameForSid(file.getUserSID());
                        if (StringUtils.isNotEmpty(wellKnown)) {
                            wellKnown = " (" + wellKnown + ")";
                        }
                        detailsMap.put("Owner SID" + indexStr, new DetailNameValuePair.Bldr<>().labelName("    Owner SID")
                                .value(file.getUserSID() + wellKnown)
                                .bld());
                    }

                });

            }
        }

        // BITS job info.  only show if its a BITS job
        if (this.getTriggeredTaskType() == TriggeredTaskType.BITS_JOB) {
            // The BITS rows are each added only when their data exists: GUID present, name not
            // blank, job type and job state present.
            if (this.getGUID().isPresent()) {
                detailsMap.put("GUID", new DetailNameValuePair.Bldr<String>().labelName("GUID").value(this.getGUID().get()).bld());
            }
            if (!this.getName().isBlank()) {
                // WordUtils.capitalize uppercases the first letter of each space-separated word,
                // so "my job" shows as "My Job".
                detailsMap.put("Job Name", new DetailNameValuePair.Bldr<String>().labelName("Job Name").value(WordUtils.capitalize(this.getName())).bld());
            }
            if (this.getJobType().isPresent()) {
                detailsMap.put("Job Type", new DetailNameValuePair.Bldr<String>().labelName("Job Type").value(WordUtils.capitalize(this.getJobType().get())).bld());
            }
            if (this.getJobState().isPresent()) {
                // Capitalizing the state label leaves labels such as "TransientError" unchanged,
                // since they already start uppercase.
                detailsMap.put("Job State", new DetailNameValuePair.Bldr<String>().labelName("Job State").value(WordUtils.capitalize(this.getJobState().get().toString())).bld());
            }

        } else if (getTriggeredTaskType() == TriggeredTaskType.WMI_ACTION && StringUtils.isNotBlank(this.getConsumerType())) {
            // Only WMI actions with a non-blank consumer type get this row.
            detailsMap.put("Consumer class", new DetailNameValuePair.Bldr<String>().labelName("Consumer class")
                    .value(this.getConsumerType())
                    .bld());
        }

        getThreatItemDetailsFooter(detailsMap);

        return detailsMap;
    }

    /**
     * Transform triggered task info to a map for DB insertion
     *
     * @return
     */
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> objectMap = super.toMap();

        // The label written, for example "BITS Job", is the text that stringToEnum matches when
        // taskTypeFromMap reads the map back.
        objectMap.put(FieldName.SUB_TYPE.toString(), getTriggeredTaskType().toString());
        objectMap.put(FieldName.GUID.toString(), this.getGUID().orElse(""));
        objectMap.put(FieldName.JOB_TYPE.toString(), this.getJobType().orElse(""));
        // An empty job state is written as "", which reads back as UNKNOWN.
        objectMap.put(FieldName.JOB_STATE.toString(), this.getJobState().isPresent() ? this.getJobState().get().toString() : "");

        return objectMap;
    }

    public TriggeredTaskType getTriggeredTaskType() {
        return triggeredTaskType;
    }

    public Optional<String> getGUID() {
        return guid;
    }

    public Optional<String> getJobType() {
        return jobType;
    }

    public Optional<JobState> getJobState() {
        return jobState;
    }

    public void setJobState(JobState state) {
        this.jobState = Optional.ofNullable(state);
    }

    /**
     * returns the task type for the given scheduled task map;  usually just returns the 'SUB_TYPE' info
     * @param inputMap
     * @return
     */
    private TriggeredTaskType taskTypeFromMap(@Nonnull Map<String, Object> inputMap) {
        // A non-blank sub type wins; for example "bits job" becomes BITS_JOB, and unmatched text
        // becomes UNKNOWN. Without a sub type, the presence of a WMI namespace key alone selects
        // WMI_ACTION, and everything else is a SCHEDULED_TASK.
        if (inputMap.containsKey(FieldName.SUB_TYPE.toString()) && StringUtils.isNotBlank(inputMap.get(FieldName.SUB_TYPE.toString()).toString())) {
            return TriggeredTaskType.stringToEnum((String) inputMap.get(FieldName.SUB_TYPE.toString()));
        } else {
            return inputMap.containsKey(FieldName.WMI_NAMESPACE.toString()) ? TriggeredTaskType.WMI_ACTION : TriggeredTaskType.SCHEDULED_TASK;
        }
    }

    /**
     * Each label is what toString returns and what stringToEnum matches without regard to case;
     * null or unmatched text gives UNKNOWN.
     */
    public enum TriggeredTaskType {

        UNKNOWN("Unknown"),
        SCHEDULED_TASK("Scheduled Task"),
        WMI_ACTION("WMI Action"),
        BITS_JOB("BITS Job"),
        SERVICE("Service"),
        ;

        private final String label;

        TriggeredTaskType(String name) {
            this.label = name;
        }

        @Override
        public String toString() {
            return label;
        }

        /**
         * findFirst returns the first match in declaration order, and UNKNOWN is the fallback when
         * nothing matches.
         */
        public static TriggeredTaskType stringToEnum(String s) {
            return Arrays.stream(values())
                    .filter(val -> val.toString().equalsIgnoreCase(s))
                    .findFirst()
                    .orElse(UNKNOWN);
        }
    }

    /**
     * Labels are matched without regard to case, so "transienterror" gives TRANSIENT_ERROR, while
     * "Transient Error" with a space matches nothing and gives UNKNOWN.
     */
    public enum JobState {
        UNKNOWN("Unknown"),
        SUSPENDED("Suspended"),
        QUEUED("Queued"),
        CONNECTING("Connecting"),
        TRANSFERRING("Transferring"),
        TRANSIENT_ERROR("TransientError"),
        TRANSFERRED("Transferred"),
        ERROR("Error"),
        ACKNOWLEDGED("Acknowledged"),
        CANCELLED("Cancelled");

        private final String label;

        JobState(String name) {
            this.label = name;
        }

        @Override
        public String toString() {
            return label;
        }

        /**
         * A null argument never equals any label, so it returns UNKNOWN rather than null.
         */
        public static JobState stringToEnum(String s) {
            return Arrays.stream(values())
                    .filter(val -> val.toString().equalsIgnoreCase(s))
                    .findFirst()
                    .orElse(UNKNOWN);
        }
    }
}
