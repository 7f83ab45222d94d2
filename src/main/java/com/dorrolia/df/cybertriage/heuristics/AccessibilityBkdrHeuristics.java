/*
 * Flags startup items whose registry key name points at Image File Execution Options entries. Each
 * item's key name is lowercased with the English locale and first compared exactly against a fixed
 * set of key paths for accessibility executables, under both the native and Wow6432Node branches.
 * An exact hit records a remote accessibility backdoor result rated NOTABLE and stops. Otherwise
 * any key name containing the Image File Execution Options segment, except one ending in
 * taskmgr.exe, records an image file execution result rated LIKELY_NOTABLE. Only the single-item
 * method does work, and it does nothing without an analytics-capable license.
 */
package com.dorrolia.df.cybertriage.heuristics;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTStartupItems;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

public class AccessibilityBkdrHeuristics extends ItemHeuristicsAbstract<CTStartupItems> {

    /**
     * Lowercased once here so the substring test against the lowercased key name ignores case.
     */
    private final static String IMG_FLE_EXE_OPT = "Image File Execution Options".toLowerCase(Locale.ENGLISH);  //NON-NLS

    private final static String TSK_MGR = "taskmgr.exe";

    /**
     * Each entry is lowercased when the set is built because lookups use exact membership of the
     * lowercased key name; a path with an extra prefix or a trailing segment is not in the set and
     * falls through to the broader substring check below.
     */
    private final static Set<String> BAD_IMG_FLE_EXE_PATH_SET = ImmutableSet.of(
            "Microsoft\\Windows NT\\CurrentVersion\\Image File Execution Options\\sethc.exe".toLowerCase(Locale.ENGLISH),
            "Microsoft\\Windows NT\\CurrentVersion\\Image File Execution Options\\utilman.exe".toLowerCase(Locale.ENGLISH),
            "Microsoft\\Windows NT\\CurrentVersion\\Image File Execution Options\\osk.exe".toLowerCase(Locale.ENGLISH),
            "Microsoft\\Windows NT\\CurrentVersion\\Image File Execution Options\\narrator.exe".toLowerCase(Locale.ENGLISH),
            "Microsoft\\Windows NT\\CurrentVersion\\Image File Execution Options\\magnify.exe".toLowerCase(Locale.ENGLISH),
            "Microsoft\\Windows NT\\CurrentVersion\\Image File Execution Options\\displayswitch.exe".toLowerCase(Locale.ENGLISH),
            "Microsoft\\Windows NT\\CurrentVersion\\Image File Execution Options\\AtBroker.exe".toLowerCase(Locale.ENGLISH),
            "Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion\\Image File Execution Options\\sethc.exe".toLowerCase(Locale.ENGLISH),
            "Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion\\Image File Execution Options\\utilman.exe".toLowerCase(Locale.ENGLISH),
            "Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion\\Image File Execution Options\\osk.exe".toLowerCase(Locale.ENGLISH),
            "Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion\\Image File Execution Options\\narrator.exe".toLowerCase(Locale.ENGLISH),
            "Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion\\Image File Execution Options\\magnify.exe".toLowerCase(Locale.ENGLISH),
            "Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion\\Image File Execution Options\\displayswitch.exe".toLowerCase(Locale.ENGLISH),
            "Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion\\Image File Execution Options\\AtBroker.exe".toLowerCase(Locale.ENGLISH)
    );

    @SuppressWarnings("omit.shadowing")
    public AccessibilityBkdrHeuristics(Long collectionId){
        super(collectionId);
    }

    @Override
    public void analyzeAndApplyHeuristic(CTStartupItems item) {
        
        if (LicenseManager.getInstance().getLicense().supportsAnalytics() == false)
            return;
        
        // Items with no key name get no result at all.
        if (item.getSourceInfo().getKeyName().isPresent()) {
            String keyNameLower = item.getSourceInfo().getKeyName().get().toLowerCase(Locale.ENGLISH);
            
            // The early return makes the exact match win, so a backdoor key never also gets the
            // CONFIG_IMG_FILE_EXE result.
            if (BAD_IMG_FLE_EXE_PATH_SET.contains(keyNameLower)) {
                AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(item, 
                        CTAnalysisResult.CTAnalysisResultType.CONFIG_REMOTE_ACCESSIBILITY_BACKDOOR, CTScore.NOTABLE);
                return;
            }
              
            // Example: a key ending in \image file execution options\notepad.exe contains the
            // lowercased segment and does not end in taskmgr.exe, so it gets CONFIG_IMG_FILE_EXE
            // with LIKELY_NOTABLE; a key outside that segment gets nothing.
            if (keyNameLower.contains(IMG_FLE_EXE_OPT)) {
                /* Keys for taskmgr.exe are not flagged. */
                if (keyNameLower.endsWith(TSK_MGR) == false) {
                    AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(item,
                            CTAnalysisResult.CTAnalysisResultType.CONFIG_IMG_FILE_EXE, CTScore.LIKELY_NOTABLE);
                }
            }
        }
    }
    
    /**
     * Startup items get no cross-item checks; all scoring happens per item in the method above.
     */
    @Override
    public void analyzeAndApplyHeuristic(Collection<CTStartupItems> items) {
    }
}
