/*
 * Flags Windows events that record an event log being cleared, with LIKELY_NOTABLE. A set of three
 * event IDs acts as a quick filter, and then the event's ID must also be paired with the right log
 * type. Both entry points share the same check and do nothing unless the license supports
 * analytics.
 */
package com.dorrolia.df.cybertriage.heuristics;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.exception.CTBaseException;
import com.dorrolia.df.cybertriage.core.ingest.windowsevent.WindowsEventType;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult.CTAnalysisResultType;
import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent;
import com.dorrolia.df.cybertriage.license.LicenseManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 Bulk Analysis algorithms executed on all the list of windows event objects will go here.
 */
public class WindowsEventHeuristics extends ItemHeuristicsAbstract<CTWindowsEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsEventHeuristics.class.getName());

    /**
     * Any event whose ID is not in this set returns before the log-type comparisons run.
     */
    private static final Set<Long> EVENTLOG_CLEARED_EVENT_IDS = new HashSet<>(Arrays.asList(
            Long.valueOf(WindowsEventType.EVT_SECURITY_EVENT_LOG_CLEARED.getEventId()),
            Long.valueOf(WindowsEventType.EVTX_SECURITY_EVENT_LOG_CLEARED.getEventId()),
            Long.valueOf(WindowsEventType.EVTX_EVENT_LOG_CLEARED.getEventId())
    ));

    public WindowsEventHeuristics(Long collectionId) {
        super(collectionId);
    }

    @Override
    public void analyzeAndApplyHeuristic(CTWindowsEvent we) {

        if (!LicenseManager.getInstance().getLicense().supportsAnalytics()) {
            return;
        }

        checkForEventlogClearedEvent(we);
    }

    @Override
    public void analyzeAndApplyHeuristic(Collection<CTWindowsEvent> windowsEvents) throws CTBaseException {

        if (!LicenseManager.getInstance().getLicense().supportsAnalytics()) {
            return;
        }

        // An empty collection returns before the stream is built.
        if (windowsEvents.isEmpty()) {
            return;
        }

        // The check is called directly instead of through the per-item method, so the license is
        // checked once for the whole collection.
        windowsEvents.stream().forEach((e) -> {
            checkForEventlogClearedEvent(e);
        });
    }

    private void checkForEventlogClearedEvent(CTWindowsEvent windowsEvent) {

        if (!EVENTLOG_CLEARED_EVENT_IDS.contains(windowsEvent.getEventId()))
            return;

        // An ID in the set only counts when it appears with its own log: the EVTX security ID in
        // SECURITY, the EVTX generic ID in SYSTEM, and the EVT ID in SECURITY_XP. An ID from the
        // set that is paired with any other log name leaves the flag false.
        boolean isLogClearedEvent = false;
        if ((windowsEvent.getLogName() == CTWindowsEvent.LogType.SECURITY) &&(windowsEvent.getEventId() == WindowsEventType.EVTX_SECURITY_EVENT_LOG_CLEARED.getEventId())) {
            isLogClearedEvent= true;
        } else if ((windowsEvent.getLogName() == CTWindowsEvent.LogType.SYSTEM) && (windowsEvent.getEventId() == WindowsEventType.EVTX_EVENT_LOG_CLEARED.getEventId())) {
            isLogClearedEvent= true;
        } else if ((windowsEvent.getLogName() == CTWindowsEvent.LogType.SECURITY_XP) && (windowsEvent.getEventId() == WindowsEventType.EVT_SECURITY_EVENT_LOG_CLEARED.getEventId())) {
            isLogClearedEvent= true;
        }

        if (isLogClearedEvent) {

            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(windowsEvent, CTAnalysisResultType.WIN_EVENT_LOG_CLEARED, CTScore.LIKELY_NOTABLE );
        }
    }

}
