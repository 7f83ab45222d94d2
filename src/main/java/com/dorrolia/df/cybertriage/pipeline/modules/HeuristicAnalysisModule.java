/*
 * Routes each pipeline item to the heuristic analyzers that match its runtime type, so that
 * further analysis results can be applied to it. startUp builds every analyzer for the context's
 * collection id, and process must not run before it because the analyzer fields stay null until
 * then. In process, a FileCorrelatedThreat first gets the run-location check. The item then goes
 * through a single if/else-if chain on its concrete type, where at most one branch runs. Whatever
 * the analyzers do, process returns SUCCESS.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTHostAddress;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTScheduledTasks;
import com.dorrolia.df.cybertriage.core.items.type.CTStartupItems;
import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent;
import com.dorrolia.df.cybertriage.core.items.type.FileCorrelatedThreat;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.heuristics.AccessibilityBkdrHeuristics;
import com.dorrolia.df.cybertriage.heuristics.HostHeuristics;
import com.dorrolia.df.cybertriage.heuristics.LogonSessionHeuristics;
import com.dorrolia.df.cybertriage.heuristics.PortHeuristics;
import com.dorrolia.df.cybertriage.heuristics.ProcessHeuristics;
import com.dorrolia.df.cybertriage.heuristics.RecentDownloadHeuristics;
import com.dorrolia.df.cybertriage.heuristics.RunLocationHeuristics;
import com.dorrolia.df.cybertriage.heuristics.ScheduledTaskHeuristics;
import com.dorrolia.df.cybertriage.heuristics.StartupItemHeuristics;
import com.dorrolia.df.cybertriage.heuristics.TimebasedHeuristics;
import com.dorrolia.df.cybertriage.heuristics.WMIHeuristics;
import com.dorrolia.df.cybertriage.heuristics.WindowsEventHeuristics;
import com.dorrolia.df.cybertriage.pipeline.Context;
import com.dorrolia.df.cybertriage.pipeline.Result;
import com.dorrolia.df.cybertriage.pipeline.exception.ModuleInitializeException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PipelineModule that passes ThreatItems to Heurstic objects
 * in order to perform further analysis on these items.
 *
 * Most of the heuristics are found within the heurstics package.
 */
public class HeuristicAnalysisModule implements com.dorrolia.df.cybertriage.pipeline.Module {

    private static final Logger LOGGER = LoggerFactory.getLogger(HeuristicAnalysisModule.class);
    /**
     * Each analyzer field below is assigned once in startUp and read by process. No other code
     * shown writes to these fields.
     */
    private RunLocationHeuristics runLocationHeuristics;
    private PortHeuristics portHeuristics;
    private ProcessHeuristics processHeuristics;
    private LogonSessionHeuristics logonSessionHeuristics;
    private HostHeuristics hostHeuristics;
    private AccessibilityBkdrHeuristics bkdrHeuristics;
    private StartupItemHeuristics startUpItemHeurestics;
    private WMIHeuristics wmiHeuristics;
    private ScheduledTaskHeuristics scheduledTaskHeuristics;
    private TimebasedHeuristics timeBasedHeuristics;
    private WindowsEventHeuristics windowsEventHeuristics;
    private RecentDownloadHeuristics recentDownloadHeuristics;
    
    /**
     * Concurrent map from a string key to copy-on-write lists of file-correlated items, so it can
     * be read and written from several threads without outside locking.
     */
    private final Map<String, CopyOnWriteArrayList<FileCorrelatedThreat>> itemsWaitingOnFileRecord
            = new ConcurrentHashMap<>();
    
    @Override
    public void startUp(Context context) throws ModuleInitializeException {
        // All twelve analyzers get the same collection id, taken once from the context.
        long collectionId = context.getCollectionId();
        runLocationHeuristics = new RunLocationHeuristics(collectionId);
        portHeuristics = new PortHeuristics(collectionId);
        processHeuristics = new ProcessHeuristics(collectionId);
        logonSessionHeuristics = new LogonSessionHeuristics(collectionId);
        hostHeuristics = new HostHeuristics(collectionId);
        bkdrHeuristics = new AccessibilityBkdrHeuristics(collectionId);
        startUpItemHeurestics = new StartupItemHeuristics(collectionId);
        wmiHeuristics = new WMIHeuristics(collectionId);
        scheduledTaskHeuristics = new ScheduledTaskHeuristics(collectionId);
        timeBasedHeuristics = new TimebasedHeuristics(collectionId);
        windowsEventHeuristics = new WindowsEventHeuristics(collectionId);
        recentDownloadHeuristics = new RecentDownloadHeuristics(collectionId);
    }

    @Override
    public void shutdown() {
        // Do nothing for now.
    }

    @Override
    public Result process(ThreatItem threatItem) {
        // This test stands apart from the chain below. A FileCorrelatedThreat that is also one of
        // the chained types gets both the run-location analysis and that type's analysis.
        if (threatItem instanceof FileCorrelatedThreat) {
            runLocationHeuristics.analyzeAndApplyHeuristic((FileCorrelatedThreat) threatItem);
        }
        // The first matching branch wins, so the order of these type tests matters if an item
        // could match more than one of them.
        if (threatItem instanceof CTWindowsEvent) {
            windowsEventHeuristics.analyzeAndApplyHeuristic((CTWindowsEvent) threatItem);
        } else if (threatItem instanceof CTProcessInstance
                && ((CTProcessInstance) threatItem).isRunningProcess()) {
            // Only running process instances are analyzed here. A CTProcessInstance that is not
            // running falls through to the later type tests and, unless it matches one of them,
            // gets no heuristic.
            processHeuristics.analyzeAndApplyHeuristic((CTProcessInstance) threatItem);
        } else if (threatItem instanceof CTLogonSession) {
            logonSessionHeuristics.analyzeAndApplyHeuristic((CTLogonSession) threatItem);
        } else if (threatItem instanceof CTHostAddress) {
            hostHeuristics.analyzeAndApplyHeuristic((CTHostAddress) threatItem);
        } else if (threatItem instanceof CTStartupItems) {
            // A startup item goes through two analyzers in turn: the accessibility-backdoor check
            // first, then the general startup-item heuristics.
            bkdrHeuristics.analyzeAndApplyHeuristic((CTStartupItems) threatItem);
            startUpItemHeurestics.analyzeAndApplyHeuristic((CTStartupItems) threatItem);
        } else if (threatItem instanceof CTScheduledTasks) {
            // Scheduled tasks are split by trigger type: WMI actions go to the WMI analyzer and
            // plain scheduled tasks to the task analyzer. Any other trigger type gets no analysis.
            if (((CTScheduledTasks) threatItem).getTriggeredTaskType() == CTScheduledTasks.TriggeredTaskType.WMI_ACTION){
                wmiHeuristics.analyzeAndApplyHeuristic((CTScheduledTasks) threatItem);
            } else if (((CTScheduledTasks) threatItem).getTriggeredTaskType() == CTScheduledTasks.TriggeredTaskType.SCHEDULED_TASK) {
                scheduledTaskHeuristics.analyzeAndApplyHeuristic((CTScheduledTasks) threatItem);
            }
        } else if (threatItem instanceof CTFile) {
            // Files are tested last, so a CTFile reaches the recent-download check only if none of
            // the earlier types matched.
            recentDownloadHeuristics.analyzeAndApplyHeuristic((CTFile) threatItem);
        }

        // Returns SUCCESS whether or not any branch ran. Items of unhandled types pass through
        // unchanged.
        return Result.SUCCESS;
    }
}
