/*
 * Flags scheduled tasks tied to MEGAcmd. When the license supports analytics, a task whose name or
 * path contains "megacmd", in any case, gets an EXFIL_DOMAIN result scored LIKELY_NOTABLE with a
 * fixed justification. The batch overload does nothing, so only single-item calls add results.
 */
package com.dorrolia.df.cybertriage.heuristics;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTScheduledTasks;
import com.dorrolia.df.cybertriage.license.LicenseManager;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledTaskHeuristics extends ItemHeuristicsAbstract<CTScheduledTasks> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduledTaskHeuristics.class);
    
    
    public ScheduledTaskHeuristics(Long collectionId) {
        super(collectionId);
    }

    
    @Override
    public void analyzeAndApplyHeuristic(Collection<CTScheduledTasks> items) {
     }

    @Override
    public void analyzeAndApplyHeuristic(CTScheduledTasks item) {
        if(! LicenseManager.getInstance().getLicense().supportsAnalytics()) {
            return;
        }
        
        //Special case for MEGAcmd
        if(item.getName().toLowerCase().contains("megacmd") || item.getPath().toLowerCase().contains("megacmd")) {
            
            // The result is added each time a matching task is analysed; this method itself does
            // no check for duplicates.
            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(item, CTAnalysisResult.CTAnalysisResultType.EXFIL_DOMAIN, CTScore.LIKELY_NOTABLE, "Created by file copying tool that attackers use");                                
        }

    }

}
