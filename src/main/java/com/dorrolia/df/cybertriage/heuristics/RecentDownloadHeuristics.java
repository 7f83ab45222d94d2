/*
 * Flags a single file as recently downloaded when three things hold: its normalized name ends in
 * .lnk or .iso, it was created less than 30 days before the collection time, and its parent path
 * matches a user Downloads folder. The Windows NT version from the cached host info chooses which
 * Downloads pattern applies. The collection overload records nothing and only logs a warning, so
 * files must be passed one at a time.
 */
package com.dorrolia.df.cybertriage.heuristics;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTHostInfo;
import com.dorrolia.df.cybertriage.license.LicenseManager;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Heuristic class for recent lnk and iso files stored in Downloads dir.
 *
 */
public class RecentDownloadHeuristics extends ItemHeuristicsAbstract<CTFile> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RecentDownloadHeuristics.class.getName());

    // Example file path that matches is
    // /users/sample/Downloads/example.lnk
    private static final String DOWNLOADS_PATH_REGEX = "^/users/(.*)/downloads/(.*)";
    /**
     * Used for hosts below NT 6.0. The leading (.*) lets any prefix before /my
     * documents/downloads/ match, and in both patterns the greedy groups can span several folders.
     */
    private static final String DOWNLOADS_PATH_XP_REGEX = "(.*)/my documents/downloads/(.*)";

    /**
     * Kept here for the host-info lookup; the same id also goes to the superclass.
     */
    private final Long collectionId;
    
    public RecentDownloadHeuristics(Long collectionId) {
        super(collectionId);
        this.collectionId = collectionId;
    }

    @Override
    public void analyzeAndApplyHeuristic(CTFile file) {
        
        if (! LicenseManager.getInstance().getLicense().supportsAnalytics()){
            return;
        }

        // Case-insensitive, so Downloads and DOWNLOADS both match. The pattern is compiled again
        // on each call.
        Pattern downloadsPathPattern = Pattern.compile(DOWNLOADS_PATH_REGEX, Pattern.CASE_INSENSITIVE);        
        Optional<CTHostInfo> hostInfo = CachedHostInfo.get().getHostInfo(this.collectionId);
        
        // hosts older than NT 6.0 keep downloads under "my documents"
        if (hostInfo.isPresent()) {
            String winNtVer = hostInfo.get().getWinNTVersion();
            // A blank version keeps the modern pattern. Otherwise "5.1" parses below 6 and
            // switches to the older layout, while "6.1" or "10.0" does not.
            if (!winNtVer.isBlank() && Double.valueOf(winNtVer) < 6) {
                downloadsPathPattern = Pattern.compile(DOWNLOADS_PATH_XP_REGEX, Pattern.CASE_INSENSITIVE);
            }
        }
        
        boolean isLnkFile = false;
        boolean isIsoFile = false;
        // A null name leaves both flags false, so the file is skipped.
        String fileNameNormalized = file.getFileNameNormalized();
        if (Objects.nonNull(fileNameNormalized)) {
            // The suffix test is case-sensitive on the normalized name.
            isLnkFile = fileNameNormalized.endsWith(".lnk");
            isIsoFile = fileNameNormalized.endsWith(".iso");
        }

        if (isLnkFile || isIsoFile) {
            ZonedDateTime collectionTime = getCollectionDateTime();

            // Thirty days before collection, in epoch milliseconds. The creation date must use the
            // same unit and be strictly later, so a file created exactly 30 days earlier is not
            // flagged.
            long referenceDate = collectionTime.minusDays(30).toInstant().toEpochMilli();
            long creationDate = file.getCreateDate();
            if (creationDate > referenceDate) {
                // Verify downloads dir path.
                boolean isFromDownloads = false;
                String parentPath = file.getParentPathNormalized();
                if (Objects.nonNull(parentPath)) {
                    // matches() needs the whole parent path to fit the pattern, and a null parent
                    // path counts as not from Downloads.
                    isFromDownloads = downloadsPathPattern.matcher(parentPath).matches();
                }

                if (isFromDownloads) {
                    String justification = "";
                    if (isLnkFile) {
                        justification = "LNK files can be used to launch malware and used in attacks";
                    } else if (isIsoFile) {
                        justification = "ISO files can contain malware and used in attacks";
                    }

                    AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(file, 
                                CTAnalysisResult.CTAnalysisResultType.RECENTLY_DOWNLOADED,
                                CTScore.LIKELY_NOTABLE,
                                justification);
                }
            }
        }

    }

    @Override
    public void analyzeAndApplyHeuristic(Collection<CTFile> files) {
        if (! LicenseManager.getInstance().getLicense().supportsAnalytics()){
            return;
        }
        LOGGER.warn("calling RecentDownloadHeuristics with a collection of files is an unsupported operation");
    }

}
