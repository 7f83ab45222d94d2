/*
 * Models a recorded program run (a path plus optional arguments) as a threat item that is built
 * from a map keyed by field names and written back to one. The constructor reads the name, path,
 * arguments, a yes/no non-live flag and the activity times and ids, and toMap writes the same
 * keys, so the two must stay in step for a round trip. getTimelineEvents uses the stored earliest
 * and latest instance ids to load related items through SessionItemsManager and turns them into
 * timeline events. getThreatItemDetails builds an ordered label/value map for display that
 * includes malware scan status and the correlated file's timestamps.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.ScanStatus;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.dorrolia.df.cybertriage.utils.DataTransferHelper;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.dorrolia.df.cybertriage.utils.WellKnownSID;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

@Deprecated

/**
 * This is basically a Process
 */
public class CTProcessConfig extends UserThreatItemBase implements FileCorrelatedThreat, WithArguments {

    private final String name;
    private final String path;
    /**
     * Always non-null: it is empty when the key is missing or maps to null.
     */
    private final Optional<String> arguments;

    /**
     * All four stay null unless updateActivityTimes finds a non-null value, and later code checks
     * for null before using them.
     */
    private ZonedDateTime earliestTime;
    private Long earliestInstanceId;
    private ZonedDateTime latestTime;
    private Long latestInstanceId;
    /**
     * The constructor always overwrites this initial false from the map.
     */
    private boolean hasNonLiveProcesses = false;

    public CTProcessConfig(@Nonnull Map<String, Object> inputMap) {
        super(inputMap);
        // getOrDefault falls back to "" only when the key is absent, so a key that is present with
        // a null value leaves name null. This is why toMap checks for null; a value that is not a
        // String throws ClassCastException.
        name = (String) inputMap.getOrDefault(FieldName.NAME.toString(), "");
        path = (String) inputMap.getOrDefault(FieldName.PATH.toString(), "");
        arguments = Optional.ofNullable((String) inputMap.get(FieldName.ARGUMENTS.toString()));
        // Only "yes" in any letter case (for example "YES") sets the flag, and a missing key
        // counts as "no".
        hasNonLiveProcesses = ((String) inputMap.getOrDefault(FieldName.HAS_NONLIVE_PROCESSES.toString(), "no")).equalsIgnoreCase("yes");
        // updateActivityTimes is final, so calling it from the constructor cannot dispatch to a
        // subclass override that runs before the subclass is initialised.
        updateActivityTimes(inputMap);

    }

    /**
     * Reads the earliest and latest activity times and their instance ids from the map, when present.
     */
    public final void updateActivityTimes(Map<String, Object> inputMap) {
        // The epoch may be any Number (Integer or Long) and is read as milliseconds in UTC, so 0
        // becomes 1970-01-01T00:00Z. A null value leaves the field as it was.
        DataTransferHelper.mapValue(FieldName.EARLIEST_ACTIVITY, epoch -> {
            if (Objects.nonNull(epoch)) {
                earliestTime = Instant.ofEpochMilli(((Number) epoch).longValue()).atZone(ZoneId.of("UTC"));
            }
        }, null, inputMap);
        
        DataTransferHelper.mapValue(FieldName.LATEST_ACTIVITY, epoch -> {
            if (Objects.nonNull(epoch)) {
                latestTime = Instant.ofEpochMilli(((Number) epoch).longValue()).atZone(ZoneId.of("UTC"));
            }
        }, null, inputMap);        

        // Ids are widened to Long whatever Number type the map holds, and a null value leaves the
        // field unchanged.
        DataTransferHelper.mapValue(FieldName.EARLIEST_ACTIVITY_ID, instanceId -> {
            if (Objects.nonNull(instanceId)) {
                earliestInstanceId = ((Number) instanceId).longValue();
            }
        }, null, inputMap);

        DataTransferHelper.mapValue(FieldName.LATEST_ACTIVITY_ID, instanceId -> {
            if (Objects.nonNull(instanceId)) {
                latestInstanceId = ((Number) instanceId).longValue();
            }
        }, null, inputMap);           
        
        
    }

    @Override
    public Map<String, Object> toMap() {
        // Starts from the base class's map and adds this item's keys, which mirror those the
        // constructor reads.
        Map<String, Object> objectMap = super.toMap();

        // Null values are left out, so reading the map back gives name and path their "" defaults.
        if (name != null) {
            objectMap.put(FieldName.NAME.toString(), name);
        }
        if (getPath() != null) {
            objectMap.put(FieldName.PATH.toString(), getPath());
        }
        if (Objects.nonNull(getArguments()) && getArguments().isPresent()) {
            objectMap.put(FieldName.ARGUMENTS.toString(), getArguments().get());
        }
        if (earliestTime != null) {
            // Times are written back as epoch milliseconds, the inverse of the conversion in
            // updateActivityTimes.
            objectMap.put(FieldName.EARLIEST_ACTIVITY.toString(), earliestTime.toInstant().toEpochMilli());
        }
        if (latestTime != null) {
            objectMap.put(FieldName.LATEST_ACTIVITY.toString(), latestTime.toInstant().toEpochMilli());
        }
        
        if (earliestInstanceId != null) {
            objectMap.put(FieldName.EARLIEST_ACTIVITY_ID.toString(), earliestInstanceId);
        }
        if (latestInstanceId != null) {
            objectMap.put(FieldName.LATEST_ACTIVITY_ID.toString(), latestInstanceId);
        }

        // Always written as "yes" or "no", the form the constructor parses.
        objectMap.put(FieldName.HAS_NONLIVE_PROCESSES.toString(), hasNonLiveProcesses ? "yes" : "no");

        return objectMap;
    }

    @Deprecated
    public String getName() {
        return name;
    }
    
    @Override
    public DataTypeName getObjectType() {
        return DataTypeName.PROCESS_CONFIG;
    }

    @Override
    public ThreatFactory<? extends ThreatItem> getFactory() {
        // The factory rebuilds items with the map constructor, so a map from toMap can recreate an
        // equivalent object.
        return CTProcessConfig::new;
    }

    @Override
    public String getItemName() {
        // A path "C:\a.exe" with arguments "-x" gives "C:\a.exe -x". Without arguments the result
        // is the path alone, with no trailing space.
        return getPath() + (Objects.nonNull(getArguments())
            && getArguments().isPresent() ? " " + getArguments().get() : "");
    }

    @Override
    public ThreatTypeName getThreatItemType() {
        return ThreatTypeName.PROCESSES_CONFIG;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean isRun() {
        return true;
    }

    @Override
    public boolean canBeWhitelisted() {
        return true;
    }

    @Override
    public Optional<String> getArguments() {
        return arguments;
    }

    public ZonedDateTime getEarliestTime() {
        return earliestTime;
    }

    public ZonedDateTime getLatestTime() {
        return latestTime;
    }

    @Override
    public String getStyleClass() {
        return "programRunIcon";
    }
    
    @Override
    public List<TimelineEvent> getTimelineEvents(int threatItemType) {
        
        // Events are produced only when threatItemType is 1, and every other value gets an empty
        // list.
        if (threatItemType == 1) {
            
            // Both default to this item, so events can still be built when no ids are stored or
            // the lookup fails.
            ThreatItem earliestItem = this;
            ThreatItem latestItem = this;
                    
            // A set is used so that equal earliest and latest ids are fetched only once.
            Set<Long> instanceIds = new HashSet<>();
            if (Objects.nonNull(earliestInstanceId)) {
                instanceIds.add(earliestInstanceId);
            }
            if (Objects.nonNull(latestInstanceId)) {
                instanceIds.add(latestInstanceId);
            }
            
            if (!instanceIds.isEmpty()) {
                // load the items
                try {
                    List<ThreatItem> items = SessionItemsManager.getInstance().getItems(getCollectionId(), instanceIds);
                    // A loaded item can fill both slots when its record id matches both ids, and
                    // items that match neither id are ignored.
                    for (ThreatItem item : items) {
                        if (Objects.equals(item.getRecordId(), earliestInstanceId)) {
                            earliestItem = item;
                        }
                        if (Objects.equals(item.getRecordId(), latestInstanceId)) {
                            latestItem = item;
                        }
                    }
                } catch (AppException ex) {
                    // On a database error the failure is logged and the events fall back to this
                    // item.
                    LOGGER.error("Could not load item {}. DB Error occurred", latestInstanceId, ex);
                }
            }
                   
            List<TimelineEvent> evt = new ArrayList<>();
            // When the two times are equal, a single "Program Run" event replaces the
            // earliest/latest pair.
            if (Objects.nonNull(getEarliestTime()) && Objects.nonNull(getLatestTime())
                && getEarliestTime().isEqual(getLatestTime())) {
                evt.add(new TimelineEvent(getEarliestTime(), earliestItem, "Program Run", "Program Run"));
            } else {
                if (Objects.nonNull(getEarliestTime()) && Objects.nonNull(earliestItem)) {
                    evt.add(new TimelineEvent(getEarliestTime(), earliestItem, "Earliest Program Run", "Program Run"));
                }
                if (Objects.nonNull(getLatestTime()) && Objects.nonNull(latestItem)) {
                    evt.add(new TimelineEvent(getLatestTime(), latestItem, "Latest Program Run", "Program Run"));
                }
            }
            // Events at or before epoch second 0 are dropped. For example, a time that came from
            // an epoch value of 0 produces no event.
            return evt.stream().filter(e->e.getZonedDateTimeUTC().toEpochSecond() > 0).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
    

    @Override
    public Map<String, DetailNameValuePair<?>> getThreatItemDetails() {
        // LinkedHashMap keeps insertion order, so rows appear in the order they are put: header
        // first, footer last.
        HashMap<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();
        getThreatItemDetailsHeader(detailsMap);

        detailsMap.put("Path", new DetailNameValuePair.Bldr()
            .labelName("Path")
            .value(getPath())
            .linkURL("fileTab://" + "fileDetailsTab://" + getPath())
            .bld());

        getArguments().ifPresent(argument
            -> detailsMap.put("Arguments", new DetailNameValuePair.Bldr()
            .labelName("Arguments")
            .value(argument).bld()));

        // Both execution-time rows are added even when the times are null, and formatting is left
        // to TimestampUtil.
        detailsMap.put("Earliest Execution Time", new DetailNameValuePair.Bldr()
            .labelName("Earliest Execution Time")
            .value(TimestampUtil.formatForDisplay(getEarliestTime()))
            .viewInTimeline(getEarliestTime(), this)
            .bld());

        detailsMap.put("Latest Execution Time", new DetailNameValuePair.Bldr()
            .labelName("Latest Execution Time")
            .value(TimestampUtil.formatForDisplay(getLatestTime()))
            .viewInTimeline(getLatestTime(), this)
            .bld());

        getUser().ifPresent(user
            -> detailsMap.put("User", new DetailNameValuePair.Bldr()
            .labelName("User")
            .value(user.getUserInfo()).bld()));

        // The scan status row is shown only for a non-blank path.
        if (StringUtils.isNotBlank(getPath())) {
            ScanStatus scanStatus = getFileScannedStatus();
            String iconToUse = "";
            if (scanStatus.isScanned()) {
                // Strips a leading "<malware result description>:" so that only the remainder is
                // shown, and leaves the description unchanged when that prefix is absent.
                String scanStatusDescription = StringUtils.removeStart(scanStatus.getDescription(),
                    CTAnalysisResult.CTAnalysisResultType.TSK_MALWARE.getDescription() + ":");
                // A NOTABLE score gets the high-threat icon, and any other score gets the gray
                // check.
                iconToUse = scanStatus.getScore().equals(CTScore.NOTABLE) ? "highThreatIcon" : "grayCheckIcon";

                detailsMap.put("Malware Detected", new DetailNameValuePair.Bldr()
                    .labelName("Malware Detected")
                    .labelStyleClassName("scannedIcon")
                    .value(scanStatusDescription)
                    .valueStyleClassName(iconToUse)
                    .linkURL("fileTab://" + "malwareScanResultsTab://" + getPath())
                    .bld());
            } else {
                // An unscanned file shows its raw status description, with no icon and no link.
                detailsMap.put("Malware Detected", new DetailNameValuePair.Bldr()
                    .labelName("Malware Detected")
                    .labelStyleClassName("scannedIcon")
                    .value(scanStatus.getDescription())
                    .bld());
            }

        }

        // The file section appears only when a correlated file exists. Its rows are indented with
        // four spaces so they sit under the "File Details" title row.
        this.getCorrelatedFile().ifPresent(file -> {
            detailsMap.put("File Details", new DetailNameValuePair.Bldr().bldTitleRow("File Details"));
            detailsMap.put("File Creation", new DetailNameValuePair.Bldr()
                .labelName("    File Creation ")
                .value(TimestampUtil.formatForDisplay(Long.valueOf(file.getCreateDate())))
                .valueStyleClassName(file.isTimestampAnomaly(file.getCreateDate(), file.getFNCreateDate()) ? "cautionIcon" : "")
                .viewInTimeline(file.getCreateDate(), this)
                .bld()
            );
            detailsMap.put("FN Created", new DetailNameValuePair.Bldr()
                .labelName("    File Creation (File Name)")
                .value(TimestampUtil.formatForDisplay(Long.valueOf(file.getFNCreateDate())))
                .viewInTimeline(file.getFNCreateDate(), this)
                .bld()
            );
            file.getPEHeaderInfo().ifPresent(header -> {
                detailsMap.put("Publisher", new DetailNameValuePair.Bldr()
                    .labelName("    Publisher")
                    .value(header.getPublisherName())
                    .bld()
                );
                detailsMap.put("FileDescription", new DetailNameValuePair.Bldr()
                    .labelName("    Description")
                    .value(header.getFileDescription())
                    .bld()
                );
            });
            // The create date is treated as epoch milliseconds, and a value of 0 or less counts as
            // absent, so no timing row is added.
            if (Objects.nonNull(getEarliestTime()) && file.getCreateDate() > 0) {
                ZonedDateTime fileCreateTime
                    = ZonedDateTime.ofInstant(Instant.ofEpochMilli(file.getCreateDate()), ZoneOffset.UTC);

                // When the earliest run precedes the file's creation time, no duration is computed
                // and the row takes the LIKELY_NOTABLE style instead.
                if (getEarliestTime().isBefore(fileCreateTime)) {
                    detailsMap.put("Time between creation and run", new DetailNameValuePair.Bldr()
                        .labelName("    Time between creation and run")
                        .value("File create time is before execution time.")
                        .valueStyleClassName(CTScore.LIKELY_NOTABLE.getStyleClass())
                        .bld()
                    );
                } else {
                    // Otherwise the value is the span from creation to the earliest run. For
                    // example, a file created at 10:00 and first run at 10:05 shows the
                    // formatter's text for five minutes.
                    detailsMap.put("Time between creation and run", new DetailNameValuePair.Bldr()
                        .labelName("    Time between creation and run")
                        .value(TimestampUtil.computeTimeDifferenceForDisplay(fileCreateTime, getEarliestTime()))
                        .bld()
                    );
                }
            }

            if (StringUtils.isNotEmpty(file.getUserSID())) {
                // A non-empty well-known name is wrapped as " (name)" and appended after the SID.
                String wellKnown = WellKnownSID.getInstance().getUserNameForSid(file.getUserSID());
                if (StringUtils.isNotEmpty(wellKnown)) {
                    wellKnown = " (" + wellKnown + ")";
                }
                detailsMap.put("Owner SID", new DetailNameValuePair.Bldr("    Owner SID",
                    file.getUserSID() + wellKnown).bld());
            }

        });

        // The footer rows are added last, after all item-specific rows.
        getThreatItemDetailsFooter(detailsMap);
        return detailsMap;
    }


    /**
     * Maps observation labels to constants.
     */
    public static enum ObservationType {
        LIVE_SNAPSHOT("LiveSnapshot"),
        LIVE_CONTINUOUS("LiveContinuous"),
        LOCAL_TRACE("LocalTrace"),
        REMOTE_TRACE("RemoteTrace"),
        UNKNOWN("Unknown");

        private final String label;

        ObservationType(String label) {
            this.label = label;
        }

        /**
         * Returning the label lets fromString(x.toString()) give back x.
         */
        @Override
        public String toString() {
            return label;
        }

        /**
         * Matching ignores case, so "livesnapshot" gives LIVE_SNAPSHOT. A null or unmatched name
         * gives UNKNOWN, because equalsIgnoreCase returns false for null.
         */
        public static ObservationType fromString(String name) {
            return Arrays.stream(ObservationType.values())
                .filter(status -> status.label.equalsIgnoreCase(name))
                .findFirst().orElse(UNKNOWN);
        }
    }    
    
    public boolean hasNonLiveProcesses() {
        return hasNonLiveProcesses;
    }

    /**
     * Changes the value that toMap later writes as "yes" or "no".
     */
    public void setHasNonLiveProcesses(boolean hasNonLiveProcesses) {
        this.hasNonLiveProcesses = hasNonLiveProcesses;
    }

}
