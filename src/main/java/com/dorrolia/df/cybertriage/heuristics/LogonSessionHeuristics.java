/*
 * Checks each logon session on its own. A local/remote user mismatch reported by the session adds
 * a remote-execution user mismatch result, and an interactive logon, local or remote, by a user ID
 * ending in '$' adds a fake-account result; both can apply to the same session. The collection
 * method does nothing, and nothing is added without an analytics-capable license.
 */
package com.dorrolia.df.cybertriage.heuristics;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.exception.CTBaseException;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.license.LicenseManager;

import java.util.Collection;

public class LogonSessionHeuristics extends ItemHeuristicsAbstract<CTLogonSession> {

    @SuppressWarnings("omit.shadowing")
    public LogonSessionHeuristics(Long collectionId){
        super(collectionId);
    }
    
    
    @Override
    public void analyzeAndApplyHeuristic(CTLogonSession event) {
        
        if (LicenseManager.getInstance().getLicense().supportsAnalytics() == false)
            return;
        
        if (event.hasLRUserMismatch()) {
            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(event, 
                    CTAnalysisResult.CTAnalysisResultType.REMEXEC_USERID_MISMATCH, CTScore.LIKELY_NOTABLE);
        }
        
        /* Interactive logon with an account name ending in '$' */
        if (event.getLocalUser().isPresent()) {
            // Example: user ID HOST01$ with LT_REMOTE_INTERACTIVE is flagged; the same ID with a
            // network or service logon type, or the ID admin with any type, is not.
            if (event.getLocalUser().get().getUserID().endsWith("$") &&
                (CTLogonSession.LogonType.LT_LOCAL_INTERACTIVE == event.getLogonType() ||
                    CTLogonSession.LogonType.LT_REMOTE_INTERACTIVE == event.getLogonType())) {

                AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(event,
                        CTAnalysisResult.CTAnalysisResultType.INTERACTIVE_LOGON_ACCOUNT_FAKE, CTScore.LIKELY_NOTABLE);
            }
        }
    }
    
    /**
     * No cross-session checks are made.
     */
    @Override
    public void analyzeAndApplyHeuristic(Collection<CTLogonSession> items) throws CTBaseException {
    }
    
}
