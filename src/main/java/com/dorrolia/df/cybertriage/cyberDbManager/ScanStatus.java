/*
 * Builds an immutable summary of a threat item's malware scan outcome for display. `build` checks
 * the item's analysis results in a fixed order. A hash hit returns the shared NSRL status.
 * Otherwise a malware result is parsed from its JSON extended info. Failing both, the collection's
 * external-scan flag and phase states explain why no result exists. `getDefaultScanStatus` is the
 * final fallback and inspects the correlated file's content. `toString` joins an optional scan
 * time with the description.
 */
package com.dorrolia.df.cybertriage.cyberDbManager;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.PhaseState;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.FileCorrelatedThreat;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.malware.MalwareScanJobMonitor;
import com.dorrolia.df.cybertriage.malware.ServiceProvider;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Optional;

import javax.annotation.concurrent.Immutable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Immutable
public class ScanStatus {

    static private final Logger LOGGER = LoggerFactory.getLogger(ScanStatus.class);
    /**
     * True only for statuses built from a malware analysis result (either the parsed-JSON branch
     * or the blank-extended-info branch); every other path sets it false.
     */
    private final boolean scanned;
    private final CTScore score;
    private final String description;
    private final ServiceProvider serviceProvider;
    /**
     * Holds the JSON text of the "Result" node from the extended info, or "" when no such node
     * exists or the short constructor is used.
     */
    private final String scanResult;
    /**
     * Null unless the "lastScanDate" field was present and parsed successfully.
     */
    private final ZonedDateTime scanTime;


    /**
     * A single shared instance returned for every item with a hash hit; its scannedVersion is the
     * app version at class initialization.
     */
    private static final ScanStatus ON_NSRL = new ScanStatus(false, CTScore.NONE, "Likely Benign (Found in NIST NSRL).", ServiceProvider.NSRL, null);
    
    public static final ScanStatus FILE_RECORD_NOT_FOUND= new ScanStatus(false, CTScore.UNKNOWN, "File record not found.", ServiceProvider.None, null);

    //The version of cybertriage under which this object was serialized. 
    private final String scannedVersion;      
    
    //
    // Constructors
    //
    private ScanStatus(boolean scanned, CTScore score, String description, ServiceProvider serviceProvider, 
            String scanResult, ZonedDateTime scanTime, String scannedVersion) {

        // The full form is used only for parsed malware results, so that the version read from the
        // JSON, rather than the running version, is recorded.
        this.scanned = scanned;
        this.score = score;
        this.description = description;
        this.serviceProvider = serviceProvider;
        this.scanResult = scanResult;
        this.scanTime = scanTime;
        this.scannedVersion = scannedVersion;
    }    

    private ScanStatus(boolean scanned, CTScore score, String description, ServiceProvider serviceProvider, ZonedDateTime scanTime) {
        // The short form always records an empty scanResult and stamps the current application
        // version.
        this(scanned, score, description, serviceProvider, "", scanTime, VersionInfo.getAppVersion().toString());
    }

    /**
     * The order of checks sets precedence: hash hit, then malware result, then the external-scan
     * flag, then the hash-scan phase state, then the file-based default. Moving a check changes
     * which description wins when several conditions hold.
     */
    public static ScanStatus build(ThreatItem item) {
        Collection session = item.getCollection();
        List<CTAnalysisResult> analysisResults = item.getAnalysisResults();
        
        // A hash hit wins even if a malware result is also present.
        if (analysisResults.stream().anyMatch((ar)-> ar.getType().equals(CTAnalysisResult.CTAnalysisResultType.TSK_HASH_HIT))) {
            return ON_NSRL;
        } 
        
        // If several malware results exist, findAny may return any one of them.
        Optional<CTAnalysisResult> oMalwareAnalysisResult = analysisResults.stream().filter(ar-> ar.getType().equals(CTAnalysisResult.CTAnalysisResultType.TSK_MALWARE)).findAny();
        if (oMalwareAnalysisResult.isPresent()) {
            // A blank or null extended info still counts as scanned, using the result's score and
            // description, but with no provider or scan time.
            if (StringUtils.isNotBlank(oMalwareAnalysisResult.get().getExtendedInfo())) {
                ObjectMapper mapper = new ObjectMapper();
                
                try {
                    // Extract scan details from the extended info
                    JsonNode node = mapper.readTree(oMalwareAnalysisResult.get().getExtendedInfo());
                    // Used as the scanned version when the JSON has no non-null "ct_version".
                    String scannedVersion = "2.11.0";
                    if (node.hasNonNull("ct_version")) {
                        scannedVersion = node.get("ct_version").asText();
                    }
                    
                    // A missing "ServiceProvider" field causes a null dereference, and a name that
                    // matches no constant makes valueOf throw. Both are caught below and yield the
                    // error status.
                    String serviceProviderTxt = node.get("ServiceProvider").asText();
                    ServiceProvider malwareSvcProvider = ServiceProvider.valueOf(serviceProviderTxt);
                    String scanResultString = "";
                    ZonedDateTime scanTime = null;
                    if (node.hasNonNull("Result")) {
                        JsonNode rnode = node.get("Result");
                        // Stores the whole Result object re-serialized as JSON, not just one
                        // field.
                        scanResultString = rnode.toString();
                        if (rnode.hasNonNull("lastScanDate")) {
                            String scanTimeStr = rnode.get("lastScanDate").asText();
                            try {
                                // The date must be ISO local date-time without an offset and is
                                // placed in the system default zone. A parse failure only logs,
                                // and the status is still built with a null scan time.
                                LocalDateTime ldt = LocalDateTime.parse(scanTimeStr, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
                                scanTime = ZonedDateTime.of(ldt, ZoneId.systemDefault());
                            } catch (DateTimeParseException ex) {
                                LOGGER.warn("Error parsing date {}", scanTimeStr, ex);
                            }
                        } 
                    }
                
                    return new ScanStatus(true, oMalwareAnalysisResult.get().getScore(), 
                        oMalwareAnalysisResult.get().getDescription(), 
                        malwareSvcProvider, 
                        scanResultString,
                        scanTime, 
                        scannedVersion);
                } catch (Exception ex) {
                    // Any exception from malformed JSON, a missing provider or an unknown provider
                    // ends here with an unscanned UNKNOWN status.
                    LOGGER.error("Error parsing malware scan response. {}", oMalwareAnalysisResult.get().getExtendedInfo(), ex);
                    return new ScanStatus(false, CTScore.UNKNOWN, "Error processing malware scan result.", ServiceProvider.None, null);                    
                }
                
            } else {
                return new ScanStatus(true, oMalwareAnalysisResult.get().getScore(), 
                        oMalwareAnalysisResult.get().getDescription(), ServiceProvider.None, null);
            }            
        } 
        
        // No malware result, let's figure out why        
        if (!session.isExternalScanRequested()) {
            // Checked before the phase state, so a collection without external scanning never
            // reports progress or cancellation.
            return new ScanStatus(false, CTScore.UNKNOWN, "Unknown. Malware analysis disabled.", ServiceProvider.None, null);
        }

        switch (session.getMalwareHashScanState()) {
            // NOT_STARTED falls through to WAITING and gets the same description.
            case NOT_STARTED: 
            case WAITING:
                return new ScanStatus(false, CTScore.UNKNOWN, "Unknown. Malware analysis not started.", ServiceProvider.None, null);
            case STARTED:
                return new ScanStatus(false, CTScore.UNKNOWN, "Unknown. Analysis in progress. Performing hash lookup.", ServiceProvider.None, null);
            case NOT_REQUESTED:
                return new ScanStatus(false, CTScore.UNKNOWN, "Unknown. Malware analysis disabled.", ServiceProvider.None, null);
            case CANCELED:
                return new ScanStatus(false, CTScore.UNKNOWN, "Unknown. Malware analysis canceled.", ServiceProvider.None, null);
            case COMPLETED:
                // Only file-correlated items get a completed-scan explanation; any other item type
                // is reported as having no file.
                if (item instanceof FileCorrelatedThreat) {
                    FileCorrelatedThreat file = (FileCorrelatedThreat)item;
                    if (file.getCorrelatedFile().isPresent()) {
                        // 100 MB upload limit
                        if (file.getCorrelatedFile().get().getFileSize() > 104857600L
                                && session.isFileContentUploadRequested()) {
                            // Example: a 150 MB file exceeds 104857600 bytes, and when content
                            // upload was requested this message is returned before any
                            // upload-state check.
                            return new ScanStatus(false, CTScore.UNKNOWN, "Unknown. Hash lookup returned no results. File is too big to upload.", ServiceProvider.None, null);
                        }
                        // All three conditions must hold. The MD5 blank check runs first, so the
                        // monitor is never asked about an empty hash. The provider is reported as
                        // CTCloud even though scanned is false.
                        if (session.getMalwareFileUploadState() == PhaseState.STARTED
                                && StringUtils.isNotBlank(file.getCorrelatedFile().get().getMD5Hash())
                                && MalwareScanJobMonitor.get().isAwaitingAnalysisResultLookup(item.getCollectionId(), file.getCorrelatedFile().get().getMD5Hash())) {
                            return new ScanStatus(false, CTScore.UNKNOWN, "Unknown. Malware analysis in progress. Hash lookup returned no results. File has been uploaded for scanning.", ServiceProvider.CTCloud, null);
                        }
                    }
                    
                    // Also reached when the correlated file is absent, which the default then
                    // reports as "File not found".
                    return getDefaultScanStatus(item);
                } else {
                    return new ScanStatus(false, CTScore.UNKNOWN, "Unknown. Item does not have a file to analyze.", ServiceProvider.None, null);
                }
        }
        
        // Reached only for a hash-scan state that none of the switch cases handles.
        return getDefaultScanStatus(item);
    }
    

    /**
     * Explains an unscanned item from its correlated file alone. Collected content is split by EXE
     * MIME type, uncollected content by its content status, and a missing file or non-file item
     * gets a fixed message.
     */
    private static ScanStatus getDefaultScanStatus(ThreatItem item) {
        if (item instanceof FileCorrelatedThreat) {
            Optional<CTFile> oFile = ((FileCorrelatedThreat) item).getCorrelatedFile();
            if (oFile.isPresent()) {
                if (oFile.get().wasContentCollected()) {
                    if (oFile.get().getFileMIMEType() == CTFile.FileMIMEType.EXE) {
                        return new ScanStatus(false, CTScore.UNKNOWN, "Unknown. Not analyzed.", ServiceProvider.None, null);
                    } else {
                        return new ScanStatus(false, CTScore.UNKNOWN, "Unknown. Not analyzed because file is not an executable.", ServiceProvider.None, null);
                    }
                } else {
                    // ONLY_MD5_COLLECTED gets its own message. Every other uncollected status
                    // appends its description lowercased to "File content ".
                    if (oFile.get().getFileContentStatus() == FileContentStatus.ONLY_MD5_COLLECTED) {
                        return new ScanStatus(false, CTScore.UNKNOWN, "Unknown. Hash lookup returned no results. No content to upload for scan.", ServiceProvider.None, null);
                    } else {
                        return new ScanStatus(false, CTScore.UNKNOWN, "Unknown. Not analyzed. File content " + oFile.get().getFileContentStatus().getDescription().toLowerCase(), ServiceProvider.None, null);
                    }
                }
            }
        
            // Reached when the file-correlated item's Optional file is empty.
            return new ScanStatus(false, CTScore.UNKNOWN, "Unknown. Not analyzed. File not found", ServiceProvider.None, null);
        } else {
            return new ScanStatus(false, CTScore.UNKNOWN, "Unknown. Item does not have a file to analyze.", ServiceProvider.None, null);
        }
    }

    //
    // Trivial Accessors
    //
    /**
     * @return the scanned
     */
    public boolean isScanned() {
        return scanned;
    }

    /**
     * @return the score
     */
    public CTScore getScore() {
        return score;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the serviceProvider
     */
    public ServiceProvider getServiceProvider() {
        return serviceProvider;
    }

    /**
     * @return the scanResult
     */
    public String getScanResult() {
        return scanResult;
    }

    /**
     * Returns the JSON "ct_version", the "2.11.0" default, or the app version at construction,
     * depending on how the status was built.
     */
    public String getScannedVersion() {
        return scannedVersion;
    }   
    
    @Override
    public String toString() {
        String result = "";
        // The time prefix appears only when scanned and a scan time was parsed; otherwise only the
        // description is returned.
        if (isScanned() && null != scanTime) {
            result += "Scanned on " + TimestampUtil.formatForDisplay(scanTime) + ". ";
        }
        
        result += getDescription();
        
        return result;
    }
    
}
