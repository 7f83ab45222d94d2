/*
 * Holds one file or directory record as a threat item: the constructor reads a name-keyed field
 * map into typed fields, and toMap writes them back under the same FieldName keys, so the two must
 * stay in step. The lowercased parent path and file name are joined once at construction into the
 * path that getPath and getItemName return. getThreatItemDetails builds the ordered rows of a
 * details view from the hashes, size, content status, signing result and two sets of timestamps.
 * getTimelineEvents turns the same timestamps into timeline entries, and the analysis results from
 * the base class feed the description and signing status.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.SessionManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.FileContentStatus;
import com.dorrolia.df.cybertriage.cyberDbManager.MetaType;
import com.dorrolia.df.cybertriage.cyberDbManager.ProgramDescriptions;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextMenuGenerator;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.google.common.collect.ImmutableSet;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * File containing various attributes of file.
 */
public class CTFile extends UserThreatItemBase implements ThreatItem, FileCorrelatedThreat {

    // List of file properties that can be white listed.
    private static final List<WatchlistEntry.WatchlistEntryType> whitelistFields = Arrays.asList(WatchlistEntry.WatchlistEntryType.PATH, WatchlistEntry.WatchlistEntryType.HASH);
    /**
     * Same two entry types as the whitelist; each getter hands out a copy, so callers cannot
     * change these shared static lists.
     */
    private static final List<WatchlistEntry.WatchlistEntryType> blacklistFields = Arrays.asList(WatchlistEntry.WatchlistEntryType.PATH, WatchlistEntry.WatchlistEntryType.HASH);
    
    /**
     * Timestamps and attrID start at -1, which the code reads as "not set": isTimestampAnomaly and
     * the timeline only use positive values, and toMap omits attrID while it is -1.
     */
    private long objectId = 0;
    private String parentPath = null;
    private String parentPathNormalized = null;
    private String fileName = null;
    private String fileNameNormalized = null;
    private String absoluteFilePathNormalized = null;
    private String md5Hash = null;
    private String sha1Hash = null;
    private String sha256Hash = null;
    private FileContentStatus fileContentStatus = FileContentStatus.NOT_ATTEMPTED;
    private long fileSize = 0;
    private MetaType metaType = MetaType.REG;
    private long createDate = -1;
    private long accessDate = -1;
    private long modifyDate = -1;
    private long changedDate = -1;
    private long fn_createDate = -1;
    private long fn_accessDate = -1;
    private long fn_modifyDate = -1;
    private long fn_changedDate = -1;
    private boolean isMetaDeleted = false;
    private boolean isNameDeleted = false;
    private long metaDataAddr;
    private long volumeOffset;
    private long attrID = -1;
    private Optional<PEHeaderInfo> pEHeaderInfo = Optional.empty();

    private FileMIMEType fileMIMEType = FileMIMEType.UNKNOWN;

    /**
     * Nothing in this class writes to or reads from this map.
     */
    private final Map<String, Object> otherFields = new HashMap<>();

    public final static String FILE_CONTENTS_WITHHELD = "File contents withheld...";

    @SuppressWarnings("unchecked")
    public CTFile(@Nonnull Map<String, Object> inputMap) {
        super(inputMap);
        // Walks every key in the map and handles only recognised FieldName keys; any other key is
        // ignored here. Fields whose key is absent keep their defaults from above.
        for (String name : inputMap.keySet()) {
            if (name.equals(FieldName.OBJECT_ID.toString())) {
                // Numeric fields are cast to Number, so an Integer or a Long both work, but a
                // String value under one of these keys throws ClassCastException.
                this.objectId = ((Number) inputMap.get(name)).longValue();
            }
            else if (name.equals(FieldName.PATH.toString())) {
                // The lowercase copy uses Locale.ENGLISH so the result does not depend on the
                // machine's default locale.
                this.parentPath = (String) inputMap.getOrDefault(name, "");
                this.parentPathNormalized = this.parentPath.toLowerCase(Locale.ENGLISH);
            }
            else if (name.equals(FieldName.FILE_NAME.toString())) {
                this.fileName = (String) inputMap.getOrDefault(name, "");
                this.fileNameNormalized = this.fileName.toLowerCase(Locale.ENGLISH);
            }
            else if (name.equals(FieldName.MD5_HASH.toString())) {
                this.md5Hash = (String) inputMap.get(name);
            }
            else if (name.equals(FieldName.SHA256_HASH.toString())) {
                this.sha256Hash = (String) inputMap.get(name);
            }
            else if (name.equals(FieldName.SHA1_HASH.toString())) {
                this.sha1Hash = (String) inputMap.get(name);
            }
            else if (name.equals(FieldName.FILE_CONTENT_STATUS.toString())) {
                // Both fromString calls turn the stored string back into an enum, matching what
                // toMap writes with toString.
                this.fileContentStatus = FileContentStatus.fromString((String) inputMap.get(name));
            }
            else if (name.equals(FieldName.FILE_SIZE.toString())) {
                this.fileSize = ((Number) inputMap.get(name)).longValue();
            }
            else if (name.equals(FieldName.CREATE_DATE.toString())) {
                this.createDate = ((Number) inputMap.get(name)).longValue();
            }
            else if (name.equals(FieldName.ACCESS_DATE.toString())) {
                this.accessDate = ((Number) inputMap.get(name)).longValue();
            }
            else if (name.equals(FieldName.MODIFY_DATE.toString())) {
                this.modifyDate = ((Number) inputMap.get(name)).longValue();
            }
            else if (name.equals(FieldName.FILE_RECORD_CHANGED_DATE.toString())) {
                this.changedDate = ((Number) inputMap.get(name)).longValue();
            }
            else if (name.equals(FieldName.FN_CREATE_DATE.toString())) {
                this.fn_createDate = ((Number) inputMap.get(name)).longValue();
            }
            else if (name.equals(FieldName.FN_ACCESS_DATE.toString())) {
                this.fn_accessDate = ((Number) inputMap.get(name)).longValue();
            }
            else if (name.equals(FieldName.FN_MODIFY_DATE.toString())) {
                this.fn_modifyDate = ((Number) inputMap.get(name)).longValue();
            }
            else if (name.equals(FieldName.FN_FILE_RECORD_CHANGED_DATE.toString())) {
                this.fn_changedDate = ((Number) inputMap.get(name)).longValue();
            } 
            else if (name.equals(FieldName.METADATA_ADDR.toString())) {
                this.metaDataAddr = ((Number) inputMap.get(name)).longValue();
            } 
            else if (name.equals(FieldName.ATTR_ID.toString())) {
                this.attrID = ((Number) inputMap.get(name)).longValue();
            } 
            else if (name.equals(FieldName.VOLUME_OFFSET.toString())) {
                // Only the volume offset accepts either a numeric string, parsed with
                // Long.valueOf, or a Number; a non-numeric string throws NumberFormatException.
                if (inputMap.get(name) instanceof java.lang.String) {
                    this.volumeOffset = Long.valueOf((String) inputMap.get(name));
                }
                if (inputMap.get(name) instanceof java.lang.Number) {
                    this.volumeOffset = ((Number) inputMap.get(name)).longValue();
                }
            } 
            else if (name.equals(FieldName.IS_DELETED.toString())) {
                // Deleted flags go through getBoolean, so Boolean, "true"/"yes" strings and
                // positive numbers are all accepted.
                this.isMetaDeleted = getBoolean(inputMap.get(name));
            } 
            else if (name.equals(FieldName.IS_NAME_DELETED.toString())) {
                this.isNameDeleted = getBoolean(inputMap.get(name));
            } 
            else if (name.equals(FieldName.META_TYPE.toString())) {
                this.metaType = MetaType.fromString((String) inputMap.get(name));
            } 
            else if (name.equals(FieldName.FILE_MIME_TYPE.toString())) {
                this.fileMIMEType = FileMIMEType.fromString((String) inputMap.get(name));
            } 
            else if (name.equals(FieldName.PE_HEADER_INFO.toString())) {
                // A nested map under this key is parsed into its own object; without the key the
                // Optional stays empty.
                this.pEHeaderInfo = Optional.of(new PEHeaderInfo((Map<String, Object>) inputMap.get(name)));
            }
        }
        
        // No separator is inserted between the two parts, e.g. "C:/Temp/" and "A.exe" give
        // "c:/temp/a.exe"; a missing part counts as an empty string.
        absoluteFilePathNormalized = StringUtils.defaultString(parentPathNormalized) + StringUtils.defaultString(fileNameNormalized);
    }


    @Override
    public Map<String, Object> toMap() {
        // Starts from the base class map and adds this class's fields, so the result can be fed
        // back into the constructor.
        Map<String, Object> objectMap = super.toMap();
        // Blank strings are left out entirely instead of being written empty.
        if (StringUtils.isNotBlank(this.parentPath)) {
            objectMap.put(FieldName.PATH.toString(), this.parentPath);
        }
        if (StringUtils.isNotBlank(this.fileName)) {
            objectMap.put(FieldName.FILE_NAME.toString(), this.fileName);
        }
        if (StringUtils.isNotBlank(this.md5Hash)) {
            objectMap.put(FieldName.MD5_HASH.toString(), this.md5Hash);
        }
        if (StringUtils.isNotBlank(this.sha1Hash)) {
            objectMap.put(FieldName.SHA1_HASH.toString(), this.sha1Hash);
        }
        if (StringUtils.isNotBlank(this.sha256Hash)) {
            objectMap.put(FieldName.SHA256_HASH.toString(), this.sha256Hash);
        }
        // Enums are stored by their toString text; for the MIME type that is the property string
        // that FileMIMEType.fromString parses back.
        objectMap.put(FieldName.FILE_CONTENT_STATUS.toString(), this.fileContentStatus.toString());
        objectMap.put(FieldName.FILE_SIZE.toString(), this.fileSize);
        objectMap.put(FieldName.CREATE_DATE.toString(), this.createDate);
        objectMap.put(FieldName.ACCESS_DATE.toString(), this.accessDate);
        objectMap.put(FieldName.MODIFY_DATE.toString(), this.modifyDate);
        objectMap.put(FieldName.FILE_RECORD_CHANGED_DATE.toString(), this.changedDate);
        objectMap.put(FieldName.FN_CREATE_DATE.toString(), this.fn_createDate);
        objectMap.put(FieldName.FN_ACCESS_DATE.toString(), this.fn_accessDate);
        objectMap.put(FieldName.FN_MODIFY_DATE.toString(), this.fn_modifyDate);
        objectMap.put(FieldName.FN_FILE_RECORD_CHANGED_DATE.toString(), this.fn_changedDate);
        objectMap.put(FieldName.METADATA_ADDR.toString(), this.metaDataAddr);
        objectMap.put(FieldName.VOLUME_OFFSET.toString(), this.volumeOffset);
        // attrID is written only when it has been set; -1 is the "not set" default.
        if(this.attrID > -1) {
            objectMap.put(FieldName.ATTR_ID.toString(), this.attrID);
        }
        
        
        objectMap.put(FieldName.IS_DELETED.toString(), this.isMetaDeleted);
        objectMap.put(FieldName.IS_NAME_DELETED.toString(), this.isNameDeleted);
        objectMap.put(FieldName.META_TYPE.toString(), this.metaType.toString());
        objectMap.put(FieldName.FILE_MIME_TYPE.toString(), this.fileMIMEType.toString());
        
        // The header info is written as its own nested map, the same shape the constructor passes
        // to the PEHeaderInfo constructor.
        if (this.getPEHeaderInfo().isPresent()) {
            objectMap.put(FieldName.PE_HEADER_INFO.toString(), getPEHeaderInfo().get().toMap());
        }
        return objectMap;
    }
    
    
    public long getObjectId() {
        return this.objectId;
    }

    /**
     * Returns the lowercased parent path plus name built in the constructor, not the original
     * casing.
     */
    @Override
    public String getPath() {
        return absoluteFilePathNormalized;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    public String getFileNameNormalized() {
        return fileNameNormalized;
    }
    
    
    public String getParentPath() {
        return parentPath;
    }

    public String getParentPathNormalized() {
        return parentPathNormalized;
    }
    
    @Override
    public boolean isRun() {
        return false;
    }

    public String getMD5Hash() {
        return md5Hash;
    }

    public String getSHA1Hash() {
        return sha1Hash;
    }
    public void setSha1Hash(String sha1Hash) {
        this.sha1Hash = sha1Hash;
    }

    public String getSHA256Hash() {
        return sha256Hash;
    }
    public void setSHA256Hash(String sha256Hash) {
        this.sha256Hash = sha256Hash;
    }
    public long getFileSize() {
        return this.fileSize;
    }

    public boolean wasContentCollected() {
        return (this.fileContentStatus == FileContentStatus.COLLECTED) ? true : false;
    }

    public FileContentStatus getFileContentStatus() {
        return fileContentStatus;
    }
    
    public long getCreateDate() {
        return createDate;
    }

    public long getAccessDate() {
        return accessDate;
    }

    public long getModifyDate() {
        return modifyDate;
    }

    public long getChangedDate() {
        return changedDate;
    }

    public long getFNCreateDate() {
        return fn_createDate;
    }

    public long getFNAccessDate() {
        return fn_accessDate;
    }

    public long getFNModifyDate() {
        return fn_modifyDate;
    }

    public long getFNChangedDate() {
        return fn_changedDate;
    }

    public MetaType getMetaType() {
        return metaType;
    }

    /**
     * True if either the metadata or the name entry is marked deleted.
     */
    public boolean isDeleted() {
        return isMetaDeleted || isNameDeleted;
    }

    /**
     * Builds a comma-separated list from the analysis results, or "Unknown" when there are none.
     */
    public String getDetailedDescription() {
        if (this.getAnalysisResults().isEmpty()) {
            return "Unknown";
        }
        String descStr = "";
        // E.g. an "A" result followed by a scanned-malware result "B" gives "B, A": malware
        // descriptions go to the front, all others are appended.
        for (CTAnalysisResult result : this.getAnalysisResults()) {
            String catDesc = result.getDescription();
            // The skip check is a substring test on the text built so far, so a description
            // already contained in an earlier one is not added again.
            if (!descStr.contains(catDesc)) {
                if (result.getAnalysisResultType().name().contains("SCANNED_MALWARE")) {
                    if (descStr.length() > 0) {
                        descStr = catDesc + ", " + descStr;
                    } else {
                        descStr += catDesc;
                    }
                } else if (result.getAnalysisResultType().name().contains("KNOWN_SUSPICIOUS_PROGRAM_NAME")) {
                    String knownProgDesc = "";
                    // For a known suspicious program name, the text comes from a lookup on the
                    // parent path, with a fixed fallback when that lookup is blank.
                    knownProgDesc = StringUtils.defaultIfBlank(ProgramDescriptions.getProgramDescription(this.parentPath), "Known suspicious program");
                    if (descStr.length() > 0) {
                        descStr += ", ";
                    }
                    descStr += knownProgDesc;
                } else {
                    if (descStr.length() > 0) {
                        descStr += ", ";
                    }
                    descStr += catDesc;
                }
            }
        }
        return descStr;
    }

    /**
     * Flags a standard-information time that is earlier than its file-name time, e.g. 100 against
     * 200 gives true; a zero or unset value on either side gives false.
     */
    public boolean isTimestampAnomaly(long siTS, long fnTS) {
        return siTS > 0 && fnTS > 0 && siTS < fnTS;
    }

    @Override
    public DataTypeName getObjectType() {
        return DataTypeName.FILE;
    }

    @Override
    public List<WatchlistEntry.WatchlistEntryType> getWhitelistEntryTypes() {
        return List.copyOf(whitelistFields);
    }

    @Override
    public List<WatchlistEntry.WatchlistEntryType> getBlacklistEntryTypes() {
        return List.copyOf(blacklistFields);
    }

    @Override
    public boolean canBeWhitelisted() {
        return true;
    }

    public long getMetaDataAddr() {
        return metaDataAddr;
    }
    
    public long getVolumeOffset() {
        return volumeOffset;
    }
    
    /**
     * Rows are added to a LinkedHashMap, so the insertion order below is the order callers get
     * back.
     */
    @Override
    public Map<String, DetailNameValuePair<?>> getThreatItemDetails() {
        Map<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();
        getThreatItemDetailsHeader(detailsMap);

        if (!this.getFileMIMEType().equals(CTFile.FileMIMEType.UNKNOWN)) {
            detailsMap.put("Mime Type", new DetailNameValuePair.Bldr<CTFile.FileMIMEType>("Mime Type", this.getFileMIMEType()).bld());
        }
        
        // Add the correlated threat information
        detailsMap.putAll(FileCorrelatedThreat.super.getThreatItemDetails());

        String md5Hash = this.getMD5Hash();
        if (!StringUtils.isBlank(md5Hash)) {
            detailsMap.put("MD5", new DetailNameValuePair.Bldr<String>("MD5", this.getMD5Hash()).bld());
        }
        String sha1Hash = this.getSHA1Hash();
        if (!StringUtils.isBlank(sha1Hash)) {
            detailsMap.put("SHA-1", new DetailNameValuePair.Bldr<String>("SHA-1", sha1Hash).bld());
        }
        String sha256Hash = this.getSHA256Hash();
        if (!StringUtils.isBlank(sha256Hash)) {
            detailsMap.put("SHA-256", new DetailNameValuePair.Bldr<String>("SHA-256", sha256Hash).bld());
        }
        // Files over 1024 bytes show a short form plus the exact count, e.g. 2048 gives "2 KB
        // (2,048 Bytes)", with grouping from the default locale; 1024 or less shows only "1,024
        // Bytes".
        String sizeStr = (this.getFileSize() > 1024) ? String.format("%s (%s Bytes)", this.humanReadableByteCount(this.getFileSize()), NumberFormat.getNumberInstance().format(this.getFileSize())) : String.format("%s Bytes", NumberFormat.getNumberInstance().format(this.getFileSize()));
        detailsMap.put("Size", new DetailNameValuePair.Bldr<String>("Size", sizeStr).bld());

        if (this.isMetaDeleted) {
            detailsMap.put("MetaDeleted", new DetailNameValuePair.Bldr<String>("Meta Deleted", "Yes").bld());
        }
        if (this.isNameDeleted) {
            detailsMap.put("NameDeleted", new DetailNameValuePair.Bldr<String>("Name Deleted", "Yes").bld());
        }

        // Directories get no content status row, since there is no content to export or collect.
        if (this.getMetaType() != MetaType.DIR) {
            DetailNameValuePair.LinkAction fileContentAction = null;
            // Collected content offers export; otherwise collection is offered only if the context
            // menu generator allows it, else there is no link.
            if (this.wasContentCollected()) {
                        fileContentAction = DetailNameValuePair.LinkAction.EXPORT_FILE;
            } else {
                if (ContextMenuGenerator.canCollectFileContent(this)) {
                    fileContentAction = DetailNameValuePair.LinkAction.COLLECT_FILE_CONTENT;
                }
            }
            // In stand-alone mode the collect link is disabled when one more session would pass
            // the license limit, e.g. 2 active with a limit of 2 gives 3 > 2.
            if(LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.STAND_ALONE)  {
                try {
                    Set<Long> activeSessionIds = SessionManager.getInstance().getActiveCollectionIds();
                    int activeSessionCount = activeSessionIds.size();
                    int maxConcurrentSessions = LicenseManager.getInstance().getLicense().getMaxConcurrentCollections();
            
                    // Only the collect action is limited here; an export link or no link stays
                    // enabled whatever the session count.
                    if(activeSessionCount + 1 > maxConcurrentSessions 
                            && fileContentAction == DetailNameValuePair.LinkAction.COLLECT_FILE_CONTENT)  {
                        detailsMap.put("File Content Status", new DetailNameValuePair.Bldr<String>().labelName("File Content Status").value(this.getFileContentStatus().getDescription())
                            .linkAction(fileContentAction, false).bld());
                    } else {
                        detailsMap.put("File Content Status", new DetailNameValuePair.Bldr<String>().labelName("File Content Status").value(this.getFileContentStatus().getDescription())
                            .linkAction(fileContentAction, true).bld());
                    }
                } catch(AppException ex){
                    // On an AppException the error is logged and the content status row is left
                    // out rather than failing the whole view.
                    LOGGER.error(ex.getMessage(),ex);
                }
            } else {
                detailsMap.put("File Content Status", new DetailNameValuePair.Bldr<String>().labelName("File Content Status").value(this.getFileContentStatus().getDescription())
                            .linkAction(fileContentAction).bld());            
            }                              
        }

        CTConclusion.FileSignConclusion fileSignedStatus = this.getFileSignStatus();
        detailsMap.put("File Signed Status", new DetailNameValuePair.Bldr<String>().labelName("File Signed Status").value(fileSignedStatus.getDescription()).bld());
        
        detailsMap.put("Standard Information Time", new DetailNameValuePair.Bldr<String>().bldTitleRow("Standard Information Time"));

        // Each standard-information time gets a caution style when isTimestampAnomaly finds it
        // earlier than the matching file-name time.
        detailsMap.put("Created", new DetailNameValuePair.Bldr<String>().labelName("    Created")
                .value(TimestampUtil.formatForDisplay(getCreateDate()))
                .valueStyleClassName((isTimestampAnomaly(this.getCreateDate(), this.getFNCreateDate())) ? "cautionIcon" : "")
                .viewInTimeline(this.getCreateDate(), this)
                .bld());

        detailsMap.put("Accessed", new DetailNameValuePair.Bldr<String>().labelName("    Accessed")
                .value(TimestampUtil.formatForDisplay(getAccessDate()))
                .valueStyleClassName((isTimestampAnomaly(this.getAccessDate(), this.getFNAccessDate())) ? "cautionIcon" : "")
                .viewInTimeline(this.getAccessDate(), this)
                .bld());

        detailsMap.put("Modified", new DetailNameValuePair.Bldr<String>().labelName("    Modified")
                .value(TimestampUtil.formatForDisplay(getModifyDate()))
                .valueStyleClassName((isTimestampAnomaly(this.getModifyDate(), this.getFNModifyDate())) ? "cautionIcon" : "")
                .viewInTimeline(this.getModifyDate(), this)
                .bld());

        detailsMap.put("Changed", new DetailNameValuePair.Bldr<String>().labelName("    Changed")
                .value(TimestampUtil.formatForDisplay(getChangedDate()))
                .valueStyleClassName((isTimestampAnomaly(this.getChangedDate(), this.getFNChangedDate())) ? "cautionIcon" : "")
                .viewInTimeline(this.getChangedDate(), this)
                .bld());

        // The file-name time block appears only when the file-name created time is positive; the
        // other three are then shown without that check.
        if ((this.getFNCreateDate()) > 0) {
            detailsMap.put("File Name Time", new DetailNameValuePair.Bldr<String>().bldTitleRow("File Name Time"));
            detailsMap.put("FN Created", new DetailNameValuePair.Bldr<String>().labelName("    Created")
                    .value(TimestampUtil.formatForDisplay(this.getFNCreateDate()))
                    .viewInTimeline(this.getFNCreateDate(), this)
                    .bld());
            detailsMap.put("FN Accessed", new DetailNameValuePair.Bldr<String>().labelName("    Accessed")
                    .value(TimestampUtil.formatForDisplay(this.getFNAccessDate()))
                    .viewInTimeline(this.getFNAccessDate(), this)
                    .bld());
            detailsMap.put("FN Modified", new DetailNameValuePair.Bldr<String>().labelName("    Modified")
                    .value(TimestampUtil.formatForDisplay(this.getFNModifyDate()))
                    .viewInTimeline(this.getFNModifyDate(), this)
                    .bld());
            detailsMap.put("FN Changed", new DetailNameValuePair.Bldr<String>().labelName("    Changed")
                    .value(TimestampUtil.formatForDisplay(this.getFNChangedDate()))
                    .viewInTimeline(this.getFNChangedDate(), this)
                    .bld());
        }

        getThreatItemDetailsFooter(detailsMap);
        return detailsMap;
    }
    
    /**
     * Thresholds are powers of 1024 but the divisors are powers of 1000, and "%.0f" rounds, e.g.
     * 1500 bytes gives "2 KB" and 2048 gives "2 KB".
     */
    private String humanReadableByteCount(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1048576L) {
            return String.format("%.0f KB", bytes / 1000.0);
        }
        if (bytes < 1073741824L) {
            return String.format("%.0f MB", bytes / 1000000.0);
        }
        return String.format("%.0f GB", bytes / 1000000000.0);
    }
    
    /**
     * Chooses one of four icon classes from the directory type and whether either deleted flag is
     * set.
     */
    @Override
    public String getStyleClass() {
        if (this.metaType == MetaType.DIR) {
            return (isMetaDeleted || isNameDeleted) ? "folderDeletedIcon" : "folderIcon";
        } else {
            return (isMetaDeleted || isNameDeleted) ? "fileDeletedIcon" : "fileIcon";
        }
    }

    @Override
    public ThreatFactory<CTFile> getFactory() {
        // The constructor reference lets a factory rebuild a CTFile from a field map such as the
        // one toMap produces.
        return CTFile::new;
    }
    
    /**
     * Requires more than two bytes, so a two-byte array returns false even when both bytes match;
     * a null array throws NullPointerException.
     */
    public static boolean isEXE(byte[] fileContent) {
        return (fileContent.length > 2 && fileContent[0] == 0x4D && fileContent[1] == 0x5A);
    }
    
    public Optional<PEHeaderInfo> getPEHeaderInfo() {
        return this.pEHeaderInfo;
    }

    /**
     * Uses the conclusion of any EXE_SIGNATURE result, compared by enum name; with no such result,
     * or one without a conclusion, the answer is UNKNOWN.
     */
    public CTConclusion.FileSignConclusion getFileSignStatus() {
        return this.getAnalysisResults().stream().filter(result -> result.getAnalysisResultType().name().equals(CTAnalysisResult.CTAnalysisResultType.EXE_SIGNATURE.name()))
                .findAny().map(result -> (CTConclusion.FileSignConclusion) result.getConclusion().orElse(CTConclusion.FileSignConclusion.UNKNOWN))
                .orElse(CTConclusion.FileSignConclusion.UNKNOWN);
    }
    
    /**
     * Type 1 gives separate created and modified events, types 2 and 3 give merged entries that
     * differ only in the leading "File " text, and any other type gives an empty list.
     */
    @Override
    public List<TimelineEvent> getTimelineEvents(int type) {
        List<TimelineEvent> evt = new ArrayList<>();
        // Nothing is produced unless both the standard created and modified times are positive.
        if (getCreateDate() > 0 && getModifyDate() > 0) {
            if (type == 1) {
                evt.add(new TimelineEvent(getCreateDate(), this, "File Created", "File"));
                evt.add(new TimelineEvent(getModifyDate(), this, "File Modified", "File"));
                // The file-name created time is added only when it differs from the standard one,
                // to avoid a duplicate event.
                if (getCreateDate() != getFNCreateDate()) {
                    evt.add(new TimelineEvent(getFNCreateDate(), this, "$FILE_NAME Created Date", "File"));
                }
            }
            if (type == 2) {
               evt = getCompressedFileTimestamps("File $SI[%s%s%s%s]  $FN[%s%s%s%s]");
            }
            if (type == 3) {
                evt = getCompressedFileTimestamps("$SI[%s%s%s%s]  $FN[%s%s%s%s]");
            }
        }
        // Drops any event at or before the epoch, so an unset file-name time never reaches the
        // timeline.
        return evt.stream().filter(e -> e.getZonedDateTimeUTC().toEpochSecond() > 0).collect(Collectors.toList());
    }
    
    /**
     * Collapses the eight timestamps into one event per distinct second, each labelled with the
     * MACB letters of the times that fall in that second.
     */
    private List<TimelineEvent> getCompressedFileTimestamps(String format) {
        // Times are divided by 1000, so they are in milliseconds; ImmutableSet removes equal
        // seconds and keeps first-seen order. An unset -1 becomes 0 through integer division and
        // is later filtered out.
        Set<Long> uniqTimes = ImmutableSet.of(getCreateDate() / 1000, getModifyDate() / 1000, getAccessDate() / 1000, getChangedDate() / 1000, 
                                            getFNCreateDate() / 1000, getFNModifyDate() / 1000, getFNAccessDate() / 1000, getFNChangedDate() / 1000);
        return uniqTimes.stream().map(time -> {
            // E.g. created and modified both at 1,000,000 ms fall in second 1000, so one event is
            // made with "M..B" in the standard group; the time is multiplied back to milliseconds.
            return new TimelineEvent(time * 1000,this, 
                    String.format(format, 
                    (time == (getModifyDate() / 1000)) ? "M" : ".", 
                    (time == (getAccessDate() / 1000)) ? "A" : ".", 
                    (time == (getChangedDate() / 1000)) ? "C" : ".", 
                    (time == (getCreateDate() / 1000)) ? "B" : ".", 
                    (time == (getFNModifyDate() / 1000)) ? "M" : ".", 
                    (time == (getFNAccessDate() / 1000)) ? "A" : ".", 
                    (time == (getFNChangedDate() / 1000)) ? "C" : ".", 
                    (time == (getFNCreateDate() / 1000)) ? "B" : "."), "File");
            }).collect(Collectors.toList());
    }

    public FileMIMEType getFileMIMEType() {
        return fileMIMEType;
    }

    @Override
    public String getItemName() {
        return this.getPath();
    }

    @Override
    public ThreatTypeName getThreatItemType() {
        return ThreatTypeName.FILES;
    }
    
    /**
     * Null and any unhandled type give false; strings match "true" or "yes" ignoring case, and
     * numbers count as true when above zero.
     */
    private Boolean getBoolean(final Object inp) {

        // check for null
        if (Objects.nonNull(inp)) {
            if (inp instanceof Boolean) {
                return (Boolean) inp;
            }
            if (inp instanceof String) {
                return StringUtils.equalsAnyIgnoreCase((String) inp, "true", "yes");
            }
            if (inp instanceof Number) {
                return ((Number) inp).longValue() > 0;
            }
        }
        return false;
    }
    /**
     * toString returns the property string, which is what toMap stores and fromString reads back.
     */
    public static enum FileMIMEType {
        EXE("application/vnd.microsoft.portable-executable"), UNKNOWN("unknown");
        private final String property;
        private FileMIMEType(String property) {
            this.property = property;
        }

        public String getProperty() {
            return this.property;
        }

        @Override
        public String toString() {
            return property;
        }
        

        /**
         * Matches on the property string ignoring case, not on the constant name; a value that
         * matches no property throws IllegalArgumentException.
         */
        public static FileMIMEType fromString(String name) {
            return Arrays.stream(values())
                        .filter(fmt -> fmt.getProperty().equalsIgnoreCase(name))
                        .findFirst().orElseThrow(() -> new IllegalArgumentException("File mime type not found for property " + name.trim()));
        }
    }
}
