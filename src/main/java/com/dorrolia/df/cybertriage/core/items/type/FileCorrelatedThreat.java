package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.cyberDbManager.ScanStatus;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.dorrolia.df.cybertriage.utils.FileUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Interface for a threat item that can be correlated to a file.
 *
 */
public interface FileCorrelatedThreat extends ThreatItem {

    /**
     * Return the path of the file that is correlated.
     *
     * @return
     */
    String getPath();

    /**
     * Depends entirely on what getPath returns.
     */
    default boolean isUNCPath() {
        return FileUtils.isUNCPath(getPath());
    }

    default boolean hasMultipleFiles() {
        return false;
    }

    // For items that refer to more than one path, returns the path for each referenced file.
    // Default implementation just returns the single path returned by getPath implementation
    default List<String> getPaths() {
        // A mutable list that always holds exactly one entry, even when that entry is null.
        List<String> paths = new ArrayList<>();
        paths.add(this.getPath());

        return paths;
    }

    default String getFileName() {
        return FileUtils.splitPath(this.getPath()).getLeft();
    }
    
    /**
     * Returns true if the file has been run (like with UserAssist or Prefetch)
     * otherwise returns false.
     *
     * @return
     */
    boolean isRun();

    /**
     * Return a CTFile instance that correlates with this threat item's path.
     * The default implementation should be sufficient in most cases.
     *
     * @return an optional CTFile instance
     */
    default Optional<CTFile> getCorrelatedFile() {
        // A blank path ends here with a warning, and no lookup is made.
        if (StringUtils.isBlank(getPath())) {
            LOGGER.warn("Threat Item has an empty file path. {} (Record Id: {}) Session Id: {}", this.getItemName(), this.getRecordId(), this.getCollectionId());
            return Optional.empty();
        }

        // Lowercased with a fixed locale so the key does not depend on the default locale. For
        // example, Turkish rules would map "I" to a dotless "ı". Among the matches, the first
        // non-deleted file wins.
        return CachedSessionItems.getFilesByPath(this.getCollectionId(), this.getPath().toLowerCase(Locale.ENGLISH)).stream()
                // exclude deleted files
                .filter(f -> false == f.isDeleted())
                .findFirst();
    }

    /**
     * Get a description of the scan status (not started, verdict, error), and
     * whether the file has already been scanned. Default implementation should
     * suffice.
     *
     * @return
     */
    default ScanStatus getFileScannedStatus() {
        return ScanStatus.build(this);
    }
    
    @Override
    default Map<String, DetailNameValuePair<?>> getThreatItemDetails() {
        
        // Returns an empty map when the path is blank. Otherwise the Path row comes first, then
        // Malware Detected.
        Map<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();
        if(StringUtils.isNotBlank(this.getPath())){
            detailsMap.put("Path", new DetailNameValuePair.Bldr<>()
                    .labelName("Path")
                    .value(this.getPath())
                    .linkURL("fileTab://fileDetailsTab://" +this.getPath())
                    .bld());
            
            // Scan results
            ScanStatus scanStatus = this.getFileScannedStatus();
            // Strips a leading malware-type description plus colon, so only the verdict text that
            // follows is shown.
            String scanStatusDescription = StringUtils.removeStart(scanStatus.getDescription(), CTAnalysisResult.CTAnalysisResultType.TSK_MALWARE.getDescription()+":");
            DetailNameValuePair.Bldr bldr = new DetailNameValuePair.Bldr<>()
                    .labelName("Malware Detected")
                    .labelStyleClassName("scannedIcon")
                    .value(scanStatusDescription);

            // Only a scanned file gets a style and a link. A NOTABLE score shows the high-threat
            // icon; any other score shows the gray check.
            if (scanStatus.isScanned()) {
                bldr.valueStyleClassName(scanStatus.getScore().equals(CTScore.NOTABLE) ? "highThreatIcon" : "grayCheckIcon");
                bldr.linkURL("fileTab://malwareScanResultsTab://" +this.getPath());
            } 
            detailsMap.put("Malware Detected", bldr.bld());
        }
        return detailsMap;

    }
    
}
