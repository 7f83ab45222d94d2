/*
 * Models a startup item built from a field map and shows it as detail rows and timeline events.
 * Its name is its path, followed by its arguments when they are present. getThreatItemDetails
 * fills an ordered map: the parent's header rows come first, then path, arguments, last-write
 * time, user, malware scan status and correlated-file rows, and the parent's footer rows come
 * last. getTimelineEvents gathers up to three timestamps and drops any at or before the epoch.
 * getExecuteActionPathSet reduces the item's paths to a lowercased set.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.ScanStatus;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.dorrolia.df.cybertriage.utils.WellKnownSID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class CTStartupItems extends CTConfig{
 
    public CTStartupItems(@Nonnull Map<String, Object> inputMap) {
        super(inputMap);
        
    }

    @Override
    public String getItemName() {
        // Arguments are appended after one space only when present, so a path C:\a.exe with
        // arguments -x gives "C:\a.exe -x", and with no arguments the name is just the path.
        return getPath() + (getArguments().isPresent() ? " " + getArguments().get() : "");
    }

    @Override
    public ThreatTypeName getThreatItemType() {
        return ThreatTypeName.STARTUP_ITEMS;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> objectMap = super.toMap();
        // Drops the NAME entry the parent put into the map, so the name here comes only from
        // getItemName.
        objectMap.remove(FieldName.NAME.toString());
        return objectMap;
    }

    @Override
    public Map<String, DetailNameValuePair<?>> getThreatItemDetails() {
        // The LinkedHashMap iterates rows in the order they are put, so the header must go in
        // first. Putting an existing key again replaces its value but keeps its first position.
        HashMap<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();
        getThreatItemDetailsHeader(detailsMap);        
       

        // Path
        detailsMap.put("Path",new DetailNameValuePair.Bldr<>()
            .labelName("Path")
            .value(getPath())
            .linkURL("fileTab://fileDetailsTab://" + getPath())
            .bld());

        // Arguments
        if (getArguments().isPresent()) {
            detailsMap.put("Arguments", new DetailNameValuePair.Bldr<>()
                .labelName("Arguments")
                .value(getArguments().get())
                .bld());
        }
        // Persistence
        getSourceInfo().getLastWriteTimestamp().ifPresent((value) -> 
            detailsMap.put("Possible Configuration Change", new DetailNameValuePair.Bldr<>()
                    .labelName("Possible Configuration Change")
                    .value(TimestampUtil.formatForDisplay(getSourceInfo().getLastWriteTimestamp().get()))
                    .viewInTimeline(getSourceInfo().getLastWriteTimestamp().get(), this)
                    .bld()));


        // try to get user
        getUser().ifPresent((user) -> detailsMap.put("User", new DetailNameValuePair.Bldr<>().labelName("User").value(user.getUserInfo()).bld()));
        

        // A blank path gets no malware row at all, because there is no file to report on.
        if (StringUtils.isNotBlank(getPath())) {
            ScanStatus scanStatus = getFileScannedStatus();
            
            if(scanStatus.isScanned()) {
                // Strips the TSK_MALWARE description followed by a colon from the front of the
                // text. removeStart returns the text unchanged when that prefix is absent.
                String scanStatusDescription = StringUtils.removeStart(
                    scanStatus.getDescription(),
                    CTAnalysisResult.CTAnalysisResultType.TSK_MALWARE.getDescription() + ":"
                );
                String iconToUse = "";
                // Only a NOTABLE score gets the high-threat icon, and every other score of a
                // scanned file gets the gray check.
                if(scanStatus.getScore().equals(CTScore.NOTABLE)){
                    iconToUse = "highThreatIcon";
                } else {
                    iconToUse = "grayCheckIcon";
                }
                detailsMap.put("Malware Detected", new DetailNameValuePair.Bldr<>()
                    .labelName("Malware Detected")
                    .labelStyleClassName("scannedIcon")
                    .value(scanStatusDescription)
                    .valueStyleClassName(iconToUse)
                    .linkURL("fileTab://malwareScanResultsTab://" + getPath())
                    .bld());
            } else {
                // For a file that was not scanned, the status description is shown with no value
                // icon and no link.
                detailsMap.put("Malware Detected", new DetailNameValuePair.Bldr<>()
                        .labelName("Malware Detected").labelStyleClassName("scannedIcon").value(scanStatus.getDescription()).bld());
            }
        }

        
        // The file rows appear only when a correlated file exists, and they come under a title row
        // with indented labels.
        this.getCorrelatedFile().ifPresent(file -> {

            detailsMap.put("File Details", new DetailNameValuePair.Bldr<>()
                .bldTitleRow("File Details"));

            // The caution icon marks a creation date that isTimestampAnomaly flags when compared
            // with the file-name creation date, and otherwise the style is empty.
            detailsMap.put("File Creation", new DetailNameValuePair.Bldr<>().labelName("    File Creation ")
                .value(TimestampUtil.formatForDisplay(file.getCreateDate()))
                .valueStyleClassName(file.isTimestampAnomaly(file.getCreateDate(), file.getFNCreateDate()) ? "cautionIcon" : "")
                .viewInTimeline(file.getCreateDate(), this).bld());

            detailsMap.put("FN Created", new DetailNameValuePair.Bldr<>().labelName("    File Creation (File Name)")
                .value(TimestampUtil.formatForDisplay(file.getFNCreateDate())) 
                .viewInTimeline(file.getFNCreateDate(), this).bld());

            file.getPEHeaderInfo().ifPresent((header) -> {

                detailsMap.put("Publisher", new DetailNameValuePair.Bldr<>().labelName("    Publisher")
                    .value(header.getPublisherName()).bld());

                detailsMap.put("FileDescription", new DetailNameValuePair.Bldr<>().labelName("    Description")
                    .value(header.getFileDescription()).bld());
            });

            if(StringUtils.isNotEmpty(file.getUserSID())){
                // When the lookup gives a non-empty name, it is wrapped as " (name)" and appended
                // to the SID.
                String wellKnown = WellKnownSID.getInstance().getUserNameForSid(file.getUserSID());

                if(StringUtils.isNotEmpty(wellKnown)){
                    wellKnown = " (" + wellKnown + ")";
                }
                detailsMap.put("Owner SID", new DetailNameValuePair.Bldr<>().labelName("    Owner SID")
                    .value(file.getUserSID() + wellKnown).bld());
            }
        });

        // The footer is added last so that its rows follow every other row.
        getThreatItemDetailsFooter(detailsMap);
        return detailsMap;
    }

    @Override
    public List<TimelineEvent> getTimelineEvents(int type) {
        List<TimelineEvent> evt = new ArrayList<>();
        if (getSourceInfo().getLastWriteTimestamp().isPresent()) {
            evt.add(new TimelineEvent(getSourceInfo().getLastWriteTimestamp().get(), this, "Possible Startup Item Config Change", "Startup Item"));
        }

        if (Objects.nonNull(getCreationTime())) {
            evt.add(new TimelineEvent(getCreationTime(), this, "Startup Item Created", "Startup Item"));
        }
        if (Objects.nonNull(getModifytime())) {
            evt.add(new TimelineEvent(getModifytime(), this, "Startup Item Modified", "Startup Item"));
        }
        // Events at or before the epoch are removed, because such a time gives an epoch second of
        // 0 or less. For example, a timestamp at the epoch itself yields 0 and is filtered out.
        return evt.stream().filter((e) -> e.getZonedDateTimeUTC().toEpochSecond() > 0).collect(Collectors.toList());
    }

    @Override
    public Set<String> getExecuteActionPathSet() {
        // An empty path list returns an immutable empty set. Otherwise blank paths are skipped,
        // and lowercasing merges paths that differ only in case, so "C:\X.EXE" and "c:\x.exe"
        // become one element.
        if (!getPaths().isEmpty()) {
            Set<String> pathSet = getPaths().stream()
                .filter(p -> StringUtils.isNotBlank(p))
                .map(p -> p.toLowerCase())
                .collect(Collectors.toSet());
            return pathSet;
        }
        return Collections.emptySet();
    }

}
