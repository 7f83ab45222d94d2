/*
 * Flags WMI event subscriptions, held as CTScheduledTasks, through per-item calls only; the
 * collection entry point does nothing. There are three independent checks: an enabled
 * subscription, a consumer type other than the command-line and active-script consumers, and a
 * namespace other than \root\subscription. A single item can therefore receive up to three
 * results, and nothing is added unless the license supports analytics.
 */
package com.dorrolia.df.cybertriage.heuristics;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult.CTAnalysisResultType;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTScheduledTasks;
import com.dorrolia.df.cybertriage.license.LicenseManager;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WMIHeuristics extends ItemHeuristicsAbstract<CTScheduledTasks> {

    private static final Logger LOGGER = LoggerFactory.getLogger(WMIHeuristics.class);

    /**
     * This is compared with equals, so a namespace such as "\ROOT\subscription" that differs only
     * in case is still flagged as unexpected.
     */
    private static final String ROOTSUBSCRIPTION = "\\root\\subscription";
    private static final String ACTIVE_SCRIPT_EVENT_CONSUMER = "ActiveScriptEventConsumer";
    private static final String COMMAND_LINE_EVENT_CONSUMER = "CommandLineEventConsumer";

    public WMIHeuristics(Long collectionId) {
        super(collectionId);
    }

    @Override
    public void analyzeAndApplyHeuristic(Collection<CTScheduledTasks> items) {
        //do nothing
    }

    @Override
    public void analyzeAndApplyHeuristic(CTScheduledTasks item) {

        if (!LicenseManager.getInstance().getLicense().supportsAnalytics()) {
            return;
        }

        if (item.getState() == CTConfig.State.ENABLED) {
            // Every enabled subscription is flagged as persistence, whatever its consumer or
            // namespace.
            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(item, CTAnalysisResultType.WMI_EVENTSUB_PERS, CTScore.LIKELY_NOTABLE);
        }

        // A blank consumer type is not flagged. Any other type outside the two named ones scores
        // NOTABLE, and the type is added to the details.
        if (StringUtils.isNotBlank(item.getConsumerType()) &&
                (!item.getConsumerType().equals(COMMAND_LINE_EVENT_CONSUMER) && !item.getConsumerType().equals(ACTIVE_SCRIPT_EVENT_CONSUMER))) {

            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(item, CTAnalysisResultType.WMI_EVENTSUB_CONS_UNEXPECT, CTScore.NOTABLE, "Consumer type "+item.getConsumerType());
        }

        // An absent namespace is not flagged. A present one is flagged, with its value in the
        // details, unless it equals ROOTSUBSCRIPTION exactly.
        if (item.getSourceInfo().getWmiNameSpace().isPresent() && ! item.getSourceInfo().getWmiNameSpace().get().equals(ROOTSUBSCRIPTION)) {
            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(item, CTAnalysisResultType.WMI_EVENTSUB_NAMESPACE_UNEXPECT, CTScore.NOTABLE, "Namespace "+item.getSourceInfo().getWmiNameSpace().get());
        }

    }

}
