/*
 * Turns a map of named fields into a typed process record, and turns it back into a map with toMap
 * so the factory can rebuild it. Values read as epoch milliseconds become UTC ZonedDateTime
 * fields, and they are written back as epoch milliseconds. The rest of the class derives values
 * from that state: a lower-cased path, a display name, at most one timeline event, and an ordered
 * set of detail rows. Two methods look up related items in caches by collection id: getParent
 * finds the parent through the PPID, and getDllFiles finds the loaded DLL files through their
 * paths. Two pieces of mutable state change after construction: a map of hosted services filled by
 * addHostedService, and a flag that getParent sets when it finds processes with the parent's PID
 * but picks none of them.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.ToggleValue;
import com.dorrolia.df.cybertriage.core.items.cache.CachedProcessInstanceItems;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry.WatchlistEntryType;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.ScanStatus;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Only the constructor assigns pid, ppid, the three times and dllInfoList. Each of them other than
 * dllInfoList stays null when its input value is null.
 */
public class CTProcessInstance extends UserThreatItemBase implements FileCorrelatedThreat, WithArguments {

    private final Long processConfigObjId;
    private final CTProcessConfig.ObservationType observationType;
    private final String displayName;
    private final String path;
    private final Optional<String> arguments;
    private Long pid;
    private Long ppid;
    private String parentProcessName;
    private ZonedDateTime startTime;
    private ZonedDateTime endTime;
    private ZonedDateTime collectionTime;
    private final boolean service;
    private final ToggleValue adminPriv;
    private List<CTProcessDllInfo> dllInfoList;
    /**
     * The two process lists let a live-snapshot process be watchlisted by PATH or PROCESS. The
     * other two lists allow PATH only. The get methods return copies, so these shared static lists
     * are never handed out.
     */
    static private final List<WatchlistEntryType> processWhitelistFields = Arrays.asList(WatchlistEntryType.PATH, WatchlistEntryType.PROCESS);
    static private final List<WatchlistEntryType> processBlacklistFields = Arrays.asList(WatchlistEntryType.PATH, WatchlistEntryType.PROCESS);
    static private final List<WatchlistEntryType> whitelistFields = Arrays.asList(WatchlistEntryType.PATH);
    static private final List<WatchlistEntryType> blacklistFields = Arrays.asList(WatchlistEntryType.PATH);
    /**
     * getParent sets this to true, and getParent never sets it back to false.
     */
    private AtomicBoolean invalidParentProcessRelation = new AtomicBoolean(false);
    
    public CTProcessInstance(@Nonnull Map<String, Object> inputMap) {
        super(inputMap);
        // The map must hold a numeric PROCESS_CONFIG_ID. If the key is missing, unboxing the null
        // value throws a NullPointerException.
        processConfigObjId = ((Number) inputMap.get(FieldName.PROCESS_CONFIG_ID.toString())).longValue();
        this.observationType = CTProcessConfig.ObservationType.fromString((String) inputMap.get(FieldName.OBSERVATION_TYPE.toString()));
        this.displayName = (String) inputMap.get(FieldName.DISPLAY_NAME.toString());
        this.path = (String) inputMap.get(FieldName.PATH.toString());
	// ofNullable makes an absent or null ARGUMENTS value an empty Optional, so the arguments field
	// itself is never null.
	this.arguments = Optional.ofNullable((String)(inputMap.get(FieldName.ARGUMENTS.toString())));
        // The callback assigns the field only for a non-null value, so a null value leaves pid as
        // null.
        DataTransferHelper.mapValue(FieldName.PID, value -> {
            if(Objects.nonNull(value)) {
                this.pid = ((Number) value).longValue();
            }
        }, null, inputMap);
        
        DataTransferHelper.mapValue(FieldName.PPID, value -> {
            if(Objects.nonNull(value)) {
                this.ppid = ((Number) value).longValue();
            }
        }, null, inputMap);
        
        DataTransferHelper.mapValue(FieldName.START_TIME, epoch -> {
            if(Objects.nonNull(epoch)) {
                // The epoch value counts milliseconds. For example, 0 becomes 1970-01-01T00:00Z.
                this.startTime = Instant.ofEpochMilli(((Number) epoch).longValue()).atZone(ZoneId.of("UTC"));
            }
        }, null, inputMap);
        
        DataTransferHelper.mapValue(FieldName.END_TIME, epoch -> {
            if(Objects.nonNull(epoch)) {
                this.endTime = Instant.ofEpochMilli(((Number) epoch).longValue()).atZone(ZoneId.of("UTC"));
            }
        }, null, inputMap);
        
        DataTransferHelper.mapValue(FieldName.COLLECTION_TIME, epoch -> {
            if(Objects.nonNull(epoch)) {
                this.collectionTime = Instant.ofEpochMilli(((Number) epoch).longValue()).atZone(ZoneId.of("UTC"));
            }
        }, null, inputMap);
        
        // An absent key counts as 0. Only the exact value 1 means a service, so 2 or -1 gives
        // false.
        service = ((Number) inputMap.getOrDefault(FieldName.IS_SERVICE.toString(), 0)).intValue() == 1 ? true : false;
        
        // Any number from 0 up to UNKNOWN's ordinal is taken as a ToggleValue ordinal, and any
        // other number, or an absent key, gives UNKNOWN. Because toMap stores the ordinal,
        // changing the order of ToggleValue constants would change how stored values read back.
        int adminPrivIndex = ToggleValue.UNKNOWN.ordinal();
        if (inputMap.containsKey(FieldName.ELEVATED_ADMIN_PRIV.toString())) {
            int val = ((Number) inputMap.get(FieldName.ELEVATED_ADMIN_PRIV.toString())).intValue();
            if (val <= adminPrivIndex && val >= 0) {
                adminPrivIndex = val;
            }
            
        }
        this.adminPriv = ToggleValue.values()[adminPrivIndex];
        
        // The else branch keeps dllInfoList non-null, so later code can iterate it without a null
        // check.
        if (inputMap.containsKey(FieldName.DLL_INFO.toString())) {
            this.dllInfoList = createDllInfoListFromPropertyMap(inputMap);
        } else {
            this.dllInfoList = new ArrayList<>();
        }
        // A missing key gives an empty parent name. A key that is present with a null value still
        // gives null, because getOrDefault returns the mapped value.
        this.parentProcessName = (String)inputMap.getOrDefault(FieldName.PARENT_PROCESS.toString(), "");
    }
    
    /**
     * The value must be an ArrayList, or a subclass of it. Any other type is logged and gives an
     * empty list. If an element is not a Map, parsing stops there and returns only the entries
     * read so far. Only PATH is read from each entry, and the path hash is worked out again from
     * it.
     */
    private static List<CTProcessDllInfo> createDllInfoListFromPropertyMap(@Nonnull Map<String, Object> inputMap) {
        List<CTProcessDllInfo> results = new ArrayList<>();
        if (!(inputMap.get(FieldName.DLL_INFO.toString()) instanceof ArrayList)) {
            LOGGER.error("Error casting JSON element " + FieldName.DLL_INFO.toString() + " to ArrayList");
            return results;
        }
        for (Object entry : (ArrayList) inputMap.get(FieldName.DLL_INFO.toString())) {
            if (!(entry instanceof Map<?, ?>)) {
                LOGGER.error("Error casting JSON element in " + FieldName.DLL_INFO.toString() + " to Map");
                return results;
            }
            
            Map<?, ?> dllInfoEntry = (Map<?, ?>) entry;
            CTProcessDllInfo dllInfo = new CTProcessDllInfo((String) dllInfoEntry.get(FieldName.PATH.toString()));
            results.add(dllInfo);
        }
        return results;
    }
    
    /**
     * When the list is empty, no DLL_INFO key is written. The constructor then builds an empty
     * list anyway, so the round trip keeps the same state.
     */
    private void addDllInfoListToMap(@Nonnull Map<String, Object> inputMap) {
        if (dllInfoList.isEmpty()) {
            return;
        }
        List<Map<String, String>> infoListObject = new ArrayList<>();
        for (CTProcessDllInfo info : dllInfoList) {
            infoListObject.add(info.toMap());
        }
        inputMap.put(FieldName.DLL_INFO.toString(), infoListObject);
    }

    /**
     * Mapper object to map object contents to map
     *
     * @return The map representation of the object
     */
    @Override
    public Map<String, Object> toMap() {
        // The keys match the ones the constructor reads. Note that PATH is written from getPath
        // rather than from the raw field. For example, an empty path with display name "Foo.exe"
        // is stored as PATH "foo.exe", and a rebuilt instance then has that as its real path.
        Map<String, Object> objectMap = super.toMap();
        objectMap.put(FieldName.PROCESS_CONFIG_ID.toString(), this.processConfigObjId);
        objectMap.put(FieldName.OBSERVATION_TYPE.toString(), this.observationType.toString());

        if (this.displayName != null) {
            objectMap.put(FieldName.DISPLAY_NAME.toString(), this.displayName);
        }
        if (this.getPath() != null) {
            objectMap.put(FieldName.PATH.toString(), this.getPath());
        }
	if(this.getArguments().isPresent()) {
		objectMap.put(FieldName.ARGUMENTS.toString(), this.getArguments().get());
	}
	if (this.pid != null) {
            objectMap.put(FieldName.PID.toString(), this.getPID());
        }
        if (this.ppid != null) {
            objectMap.put(FieldName.PPID.toString(), this.getPPID());
        }
        if (this.getStartTime() != null) {
            objectMap.put(FieldName.START_TIME.toString(), this.getStartTime().toInstant().toEpochMilli());
        }
        if (this.getEndTime() != null) {
            objectMap.put(FieldName.END_TIME.toString(), this.getEndTime().toInstant().toEpochMilli());
        }
        if (this.getCollectionTime() != null) {
            objectMap.put(FieldName.COLLECTION_TIME.toString(), this.getCollectionTime().toInstant().toEpochMilli());
        }
        // Booleans and enums are stored as numbers: 1 or 0 for service, and the ToggleValue
        // ordinal for admin privilege.
        objectMap.put(FieldName.IS_SERVICE.toString(), this.isService() ? 1 : 0);
        objectMap.put(FieldName.ELEVATED_ADMIN_PRIV.toString(), this.adminPriv.ordinal());
        
        addDllInfoListToMap(objectMap);
        // This is written every time, even when the name is empty.
        objectMap.put(FieldName.PARENT_PROCESS.toString(), parentProcessName);
        
        return objectMap;
    }

    @Override
    public ThreatTypeName getThreatItemType() {
        return ThreatTypeName.PROCESSES;
    }

    @Override
    public ThreatFactory<CTProcessInstance> getFactory() {
        // The factory rebuilds an instance from a map in the format that toMap produces.
        return (input) -> new CTProcessInstance(input);
    }
    
    public Long getProcessConfigObjId() {
        return processConfigObjId;
    }

    @Override
    public DataTypeName getObjectType() {
        return DataTypeName.PROCESS_INSTANCE;
    }

    @Override
    public String getStyleClass() {
        return "processIcon";
    }

    /**
     * Gets the path of the process
     *
     * @return the process path in lower case, or the lower-cased display name
     * if there is no path; null if neither is set
     */
    @Override
    public String getPath() {
        // The path is lower-cased with Locale.ENGLISH so the result does not depend on the default
        // locale. For example, "C:\Windows\App.EXE" gives "c:\windows\app.exe". A null or blank
        // path falls back to the lower-cased display name. If there is no display name either, the
        // stored null or blank value is returned as it is.
        String path = this.path;
        if (Objects.isNull(path) || path.isBlank()) {
            // set it to the display name
            String displayName = getDisplayName();
            if (Objects.nonNull(displayName)) {
                path = displayName.toLowerCase(Locale.ENGLISH);
            }
        } else {
            path = path.toLowerCase(Locale.ENGLISH);
        }
        return path;
    }

    public Long getPID() {
        return pid;
    }


    public Long getPPID() {
        return ppid;
    }
    
    public String getParentProcessName() {
        return this.parentProcessName;
    }

    public Boolean isService() {
        return service;
    }
    
    public ToggleValue hasElevatedAdminPriv() {
        return adminPriv;
    }

    @Override
    public boolean isRun() {
        // Every instance of this type reports itself as run, whatever its observation type.
        return true;
    }

    @Override
    public String getItemName() {
        // The name is the path, then a space and the arguments if there are any, then " @ " and
        // the start time if there is one. For example, "c:\x.exe -k svc @ " is followed by the
        // formatted time.
        return this.getPath() + 
                (Objects.nonNull(getArguments()) && getArguments().isPresent() ? 
                    (" " + getArguments().get()) : "")+
                (Objects.nonNull(getStartTime()) ? (" @ " + TimestampUtil.formatForDisplay(getStartTime(), false)) : "");
    }

    public ZonedDateTime getStartTime() {
        return startTime;
    }

    public ZonedDateTime getEndTime() {
        return endTime;
    }

    public ZonedDateTime getCollectionTime() {
        return collectionTime;
    }
    
    /** 
     * Get the argument attribute
     * @return the argument attribute 
     */
    @Override
    public Optional<String> getArguments() {
    	return arguments;
    }
    
    @Override
    public List<TimelineEvent> getTimelineEvents(int type) {
        // There is at most one event, "Process created", and it exists only when a start time is
        // set.
        List<TimelineEvent> evt = new ArrayList<>();
        String shortDescription = "Process created";
        String threatType = "Process";
        if (Objects.nonNull(getStartTime())) {
            evt.add(new TimelineEvent(getStartTime(),
                    this,
                    shortDescription,
                    threatType));
        }
        
        // The filter drops an event whose epoch second is 0 or less, so a start time at or before
        // 1970-01-01T00:00Z gives an empty list.
        return evt.stream().filter(e -> e.getZonedDateTimeUTC().toEpochSecond() > 0).collect(Collectors.toList());
    }

    // get all the dll files that were loaded by this process
    public List<CTFile> getDllFiles() {
        // Each DLL path is lower-cased and looked up in the session cache for this collection.
        // Entries with a null path are skipped. A path that matches several files adds all of
        // them, and a file is added again if two DLL entries resolve to it.
        List<CTFile> results = new ArrayList<>();
        for (CTProcessDllInfo info : getDllInfo()) {
            if (info.getPath() == null) {
                continue;
            }
            results.addAll(CachedSessionItems.getFilesByPath(this.getCollectionId(), info.getPath().toLowerCase()));
        }
        return results;
    }
    
    private List<CTProcessDllInfo> getDllInfo() {
        return this.dllInfoList;
    }
    
    @Override
    public Map<String, DetailNameValuePair<?>> getThreatItemDetails() {
        // A LinkedHashMap keeps rows in the order they are inserted, so the header comes first and
        // the footer last. If a key is put again, its value is replaced but the row keeps its
        // first position.
        LinkedHashMap<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();
        getThreatItemDetailsHeader(detailsMap);
        detailsMap.put(
                "Path",
                new DetailNameValuePair.Bldr<>()
                .labelName("Path")
                .value(getPath())
                .linkURL("fileTab://fileDetailsTab://" + getPath())
                .bld());
	
	this.getArguments().ifPresent(argument -> 
            	detailsMap.put("Arguments", 
            		new DetailNameValuePair.Bldr<>()
					.labelName("Arguments")
					.value(argument)
                    			.bld()));

        // The Date Run row is added even when the start time is null.
        detailsMap.put(
                "Date Run",
                new DetailNameValuePair.Bldr<>()
                .labelName("Date Run")
                .value(TimestampUtil.formatForDisplay(getStartTime()))
                .viewInTimeline(getStartTime(), this)
                .bld());
        

        // The service, PID and PPID rows appear only for live-snapshot observations.
        if (isRunningProcess()) {
            detailsMap.put(
                    "Is Service",
                    new DetailNameValuePair.Bldr<>()
                    .labelName("Is Service")
                    .value(isService())
                    .bld());

            detailsMap.put(
                    "PID",
                    new DetailNameValuePair.Bldr<>()
                    .labelName("PID")
                    .value(pid)
                    .bld());

            // For example, a PPID of 4 with parent name "System" shows as "4 (System)".
            String ppidAndName = String.valueOf(ppid);
            ppidAndName += " (" + this.getParentProcessName() + ")";
            detailsMap.put("PPID",
                    new DetailNameValuePair
                    .Bldr<>("PPID", ppidAndName)
                    .bld());
        }
        // The admin privileges row is left out when the value is UNKNOWN.
        if (hasElevatedAdminPriv() != ToggleValue.UNKNOWN) {
            detailsMap.put(
                    "Admin Privileges",
                    new DetailNameValuePair.Bldr<>()
                    .labelName("Admin Privileges")
                    .value(hasElevatedAdminPriv().getDisplayString())
                    .bld());
        }

        getUser().ifPresent(user -> {
            detailsMap.put("User",
                    new DetailNameValuePair.Bldr<>()
                    .labelName("User")
                    .value(user.getUserInfo())
                    .bld());
        });
        
        // The malware row needs a non-blank path, because that path is also used in the results
        // link.
        if (StringUtils.isNotBlank(getPath())) {
            ScanStatus scanStatus = getFileScannedStatus();
            String iconToUse = "";
            if (scanStatus.isScanned()) {
                // The TSK_MALWARE description followed by ":" is stripped from the front of the
                // status text if present. A NOTABLE score gets the high-threat icon, and any other
                // scanned score gets the gray check.
                String scanStatusDescription = StringUtils.removeStart(scanStatus.getDescription(), CTAnalysisResult.CTAnalysisResultType.TSK_MALWARE.getDescription() + ":");
                iconToUse = scanStatus.getScore().equals(CTScore.NOTABLE) ? "highThreatIcon" : "grayCheckIcon";
                detailsMap.put(
                        "Malware Detected",
                        new DetailNameValuePair.Bldr<>()
                        .labelName("Malware Detected")
                        .labelStyleClassName("scannedIcon")
                        .value(scanStatusDescription)
                        .valueStyleClassName(iconToUse)
                        .linkURL("fileTab://malwareScanResultsTab://" + getPath())
                        .bld());
            } else {
                // An unscanned file shows only the status description, with no icon and no link.
                detailsMap.put(
                        "Malware Detected",
                        new DetailNameValuePair.Bldr<>()
                        .labelName("Malware Detected")
                        .labelStyleClassName("scannedIcon")
                        .value(scanStatus.getDescription())
                        .bld());

            }

        }
        // These rows appear only when a correlated file exists. The leading spaces in the labels
        // indent them under the "File Details" title row.
        getCorrelatedFile().ifPresent(file -> {
            detailsMap.put("File Details", new DetailNameValuePair.Bldr<>().bldTitleRow("File Details"));
            detailsMap.put(
                    "File Creation",
                    new DetailNameValuePair.Bldr<>()
                    .labelName("    File Creation ")
                    .value(TimestampUtil.formatForDisplay(file.getCreateDate()))
                    .valueStyleClassName(file.isTimestampAnomaly(file.getCreateDate(), file.getFNCreateDate()) ? "cautionIcon" : "")
                    .viewInTimeline(file.getCreateDate(),
                    this)
                    .bld());
            detailsMap.put(
                    "FN Created",
                    new DetailNameValuePair.Bldr<>()
                    .labelName("    File Creation (File Name)")
                    .value(TimestampUtil.formatForDisplay(file.getFNCreateDate()))
                    .viewInTimeline(file.getFNCreateDate(),
                    this)
                    .bld());
            file.getPEHeaderInfo().ifPresent(header -> {
                detailsMap.put(
                        "Publisher",
                        new DetailNameValuePair.Bldr<>()
                        .labelName("    Publisher")
                        .value(header.getPublisherName())
                        .bld());
                detailsMap.put(
                        "FileDescription",
                        new DetailNameValuePair.Bldr<>()
                        .labelName("    Description")
                        .value(header.getFileDescription())
                        .bld());
            });

            // The file creation date is in epoch milliseconds and must be above 0. For example, a
            // file created at 10:00 UTC with a process start of 10:05 shows the difference between
            // the two. A start of 09:55 instead shows the warning. Equal times are not "before",
            // so they show the difference.
            if (Objects.nonNull(getStartTime()) && file.getCreateDate() > 0) {
                ZonedDateTime fileCreateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(file.getCreateDate()), ZoneOffset.UTC);
                if (getStartTime().isBefore(fileCreateTime)) {
                    detailsMap.put("Time between creation and run",
                            new DetailNameValuePair.Bldr<>()
                            .labelName("    Time between creation and run")
                            .value("File create time is before execution time.")
                            .valueStyleClassName(CTScore.LIKELY_NOTABLE.getStyleClass())
                            .bld());
                    
                } else {
                    detailsMap.put(
                            "Time between creation and run",
                            new DetailNameValuePair.Bldr<>()
                            .labelName("    Time between creation and run")
                            .value(TimestampUtil.computeTimeDifferenceForDisplay(fileCreateTime, getStartTime()))
                            .bld());
                }
            }

            // If the SID lookup returns a name, the row reads as the SID followed by " (name)". If
            // the name is empty, only the SID is shown.
            if (StringUtils.isNotEmpty(file.getUserSID())) {
                String wellKnown = WellKnownSID.getInstance().getUserNameForSid(file.getUserSID());
                if (StringUtils.isNotEmpty(wellKnown)) {
                    wellKnown = " (" + wellKnown + ")";
                }
                detailsMap.put(
                        "Owner SID",
                        new DetailNameValuePair
                        .Bldr<>("    Owner SID", file.getUserSID() + wellKnown)
                        .bld());
            }
        });

        // The footer rows go last, after every optional section.
        getThreatItemDetailsFooter(detailsMap);

        return detailsMap;
    }

    public CTProcessConfig.ObservationType getObservationType(){
        return this.observationType;
    }
    
    @Override
    public List<WatchlistEntryType> getWhitelistEntryTypes() {
        if (isRunningProcess()) {
            // List.copyOf returns an unmodifiable copy, so callers cannot change the shared static
            // list.
            return List.copyOf(processWhitelistFields);
        } else {
            return List.copyOf(whitelistFields);
        }
    }
    
    @Override
    public List<WatchlistEntryType> getBlacklistEntryTypes() {
        if (isRunningProcess()) {
            return List.copyOf(processBlacklistFields);
        } else {
            return List.copyOf(blacklistFields);
        }
    }
   
    public String getDisplayName() {
        return this.displayName;
    }
    
    @Nullable
    public CTProcessInstance getParent() {
        // Candidates are the cached processes in this collection whose PID equals this instance's
        // PPID.
        CTProcessInstance parentProcess = null;
        List<CTProcessInstance> allCandidates = CachedProcessInstanceItems.get().getProcessesByPID(getCollectionId(), getPPID());
        // A candidate is kept unless it started after this process. A null start time on either
        // side keeps it. For example, if this process started at 10:00 with PPID 500, a PID 500
        // entry that started at 09:00 is kept and one that started at 11:00 is dropped.
        List<CTProcessInstance> candidates = allCandidates.stream()
                .filter(proc ->
                        proc.getStartTime() == null ||
                                this.getStartTime() == null ||
                                (proc.getStartTime() != null && this.getStartTime() != null && !proc.getStartTime().isAfter(this.getStartTime())))
                .collect(Collectors.toList());
        if (candidates.size() == 1) {
            parentProcess = candidates.get(0);
        } else if (candidates.size() > 1){
            // When several candidates remain, the first one that is not a service is used, in the
            // order the cache returned them. If all of them are services, the result is null.
            parentProcess = candidates.stream().filter(proc -> !proc.isService()).findFirst().orElse(null);
        }
        
        // The flag is set when some process had the parent PID but none was chosen, for example
        // because each of them started after this process.
        if(allCandidates.size() > 0 && Objects.isNull(parentProcess)) {
            invalidParentProcessRelation.set(true);
        }
        return parentProcess;
    }

    public boolean isRunningProcess() {
        // Only LIVE_SNAPSHOT counts as running. This check controls the PID and service rows and
        // which watchlist fields are offered.
        return this.getObservationType() == CTProcessConfig.ObservationType.LIVE_SNAPSHOT;
    }

    /**
     * The map is keyed by service name and can be filled while other threads are reading it.
     */
    private final ConcurrentMap<String, CTProcessInstance> hostedSvcsMap= new ConcurrentHashMap<>();

    public synchronized void addHostedService(String serviceName, CTProcessInstance hostedService) {
        
        // putIfAbsent keeps the first process registered under a name, and later ones with the
        // same name are ignored.
        this.hostedSvcsMap.putIfAbsent(serviceName, hostedService);
    }
    
    public Optional<Map<String, CTProcessInstance>> getHostedServices() {
        // The returned map is this instance's own map, so services added later also appear through
        // it.
        if(!this.hostedSvcsMap.isEmpty()) {
            return Optional.of(this.hostedSvcsMap);
        }
        return Optional.empty();
    }
    
    /**
     * pathHash is the upper-case MD5 hex of the trimmed, English-lowercased path. So " C:\A.DLL "
     * and "c:\a.dll" give the same hash. A null path gives an empty hash.
     */
    public static class CTProcessDllInfo implements Comparable<CTProcessDllInfo> {
        private final String path;
        private final String pathHash;

        public CTProcessDllInfo(String path) {
            this.path = path;
            if (path != null) {
                String lcPath = path.trim().toLowerCase(Locale.ENGLISH);
                this.pathHash = DigestUtils.md5Hex(lcPath).toUpperCase();
            } else {
                this.pathHash = "";
            }
        }

        /**
         * The given hash is stored as it is and is not checked against the path.
         */
        public CTProcessDllInfo(String path, String pathHash) {
            this.path = path;
            this.pathHash = pathHash;
        }

        public String getPath() {
            return path;
        }

        public String getPathHash() {
            return pathHash;
        }

        /**
         * Only the path is written. Reading the map back goes through the one-argument
         * constructor, which works out the hash again.
         */
        public Map<String, String> toMap() {
            Map<String, String> dllInfoMap = new HashMap<>();
            dllInfoMap.put(FieldName.PATH.toString(), getPath());
            return dllInfoMap;
        }

        @Override
        public int compareTo(CTProcessDllInfo o) {
            // A null path sorts after any non-null one. Other paths are compared after trimming
            // and English lower-casing, in the same way the hash is normalized.
            if (this.path == null) {
                return 1;
            }
            if (o.path == null) {
                return -1;
            }
            String lcPath = this.path.trim().toLowerCase(Locale.ENGLISH);
            String otherLcPath = o.path.trim().toLowerCase(Locale.ENGLISH);
            return lcPath.compareTo(otherLcPath);
        }
    }
}
