/*
 * Flags a regular account whose user ID ends with '$', a suffix that lets it pass for a machine or
 * system account, with LIKELY_NOTABLE. The collection entry point runs the per-user check on each
 * user, so an error on one user is logged and does not stop the rest. Both entry points do nothing
 * unless the license supports analytics.
 */
package com.dorrolia.df.cybertriage.heuristics;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.exception.CTBaseException;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult.CTAnalysisResultType;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.cyberDbManager.AccountType;
import com.dorrolia.df.cybertriage.license.LicenseManager;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 Bulk Analysis algorithms executed on all the list of user objects will go here.
 */
public class UserAccountHeuristics extends ItemHeuristicsAbstract<CTUser> {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserAccountHeuristics.class);

    public UserAccountHeuristics(Long collectionId) {
        super(collectionId);
    }

    @Override
    public void analyzeAndApplyHeuristic(CTUser user) throws CTBaseException {

        if (!LicenseManager.getInstance().getLicense().supportsAnalytics()) {
            return;
        }
        applyAccountNameHeuristics(user);

    }

    @Override
    public void analyzeAndApplyHeuristic(Collection<CTUser> users) throws CTBaseException {

        if (!LicenseManager.getInstance().getLicense().supportsAnalytics()) {
            return;
        }

        if (users.isEmpty()) {
            return;
        }
        // Catching Throwable keeps one failing user from aborting the analysis of the other users.
        users.forEach(u -> {
            try {
                analyzeAndApplyHeuristic(u);
            } catch (Throwable ex) {
                LOGGER.error("Error in analyzing user account {}   {} ", u.getItemName(), ex);
            }

        });

    }

    private void applyAccountNameHeuristics(CTUser user) throws CTBaseException {

        String userId = user.getUserID();

        //message : safeguard - if username is regular for user account but ends with $ /dollar sign then add category - may try to pose as SYSTEM account
        if (((AccountType.REGULAR == user.getAccountType()) && (userId.endsWith("$")))) {

            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(user, CTAnalysisResultType.ACCOUNT_FAKING_ATTEMPT, CTScore.LIKELY_NOTABLE);
        }
    }
}
