/*
 * Flags uses of sc.exe found in scheduled task actions, startup programs and process instances.
 * process checks whether an item's path points at sc.exe and, where arguments are available,
 * whether they match the fixed list of standard argument strings. Matching items are recorded by
 * attaching a NOTABLE analysis result through the AnalysisResultsManager singleton. The module
 * keeps no state between items, and every path through process returns SUCCESS, whether or not
 * anything was flagged.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.type.Action;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.pipeline.Context;
import com.dorrolia.df.cybertriage.pipeline.Result;
import com.dorrolia.df.cybertriage.pipeline.exception.ModuleInitializeException;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects use of sc.exe to modify the services (ACTION type content)
 *
 */
public class ScPipelineModule implements com.dorrolia.df.cybertriage.pipeline.Module {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScPipelineModule.class);

    /**
     * Arguments to sc.exe that are treated as standard. Other uses of sc.exe are flagged.
     */
    private static final List<String> standardScUses = Arrays.asList(
            "start sppsvc",
            "start w32time task_started",
            "config upnphost start= auto",
            "start osppsvc",
            "start wuauserv"
    );

    @Override
    public void startUp(Context context) throws ModuleInitializeException {

    }

    @Override
    public void shutdown() {

    }

    @Override
    public Result process(ThreatItem threatItem) {

        if (threatItem instanceof CTConfig) {
            CTConfig configItem = (CTConfig)threatItem;

            if (configItem.getSubType().equals(CTConfig.ConfigItemType.SCHEDULED_TASK) && configItem.getActions().isPresent()) {

                // anyMatch stops at the first sc.exe action whose arguments are not standard.
                // Actions with a null path or no arguments never count.
                boolean anyNonStdActions = configItem.getActions().get().stream().anyMatch((Action action) -> {
                    if (action.getPath() != null && action.getArguments().isPresent()) {
                        String lcPath = action.getPath().toLowerCase();
                        // The path is lowercased first, so "/Windows/System32/SC.EXE" matches
                        // while "/tools/mysc.exe" does not. Any directory is accepted, as is a
                        // bare "sc.exe".
                        if (lcPath.endsWith("/sc.exe") || lcPath.equals("sc.exe")) {
                            // The lookup is an exact, case-sensitive string match, so "START
                            // wuauserv" or "start  wuauserv" with two spaces counts as
                            // non-standard.
                            return !standardScUses.contains(action.getArguments().get());
                        }
                    }
                    return false;
                });

                if (anyNonStdActions) {
                    // The sc.exe command has non-standard arguments.
                    AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(threatItem, CTAnalysisResult.CTAnalysisResultType.TRIGGERED_PATH_SC_UNEXPECT, CTScore.NOTABLE, "Non-standard use of sc.exe in scheduled task action");
                }
                // Only the scheduled-task branch returns here; the startup-program branch falls
                // through to the final return.
                return Result.SUCCESS;

            } else if (configItem.getSubType().equals(CTConfig.ConfigItemType.STARTUP_PROGRAM) && configItem.getPath() != null) {

                // Only the exact system32 path matches, compared case-insensitively, and no
                // arguments are checked here.
                if (configItem.getPath().equalsIgnoreCase("/windows/system32/sc.exe")) {
                    // sc.exe in the startup tasks is flagged regardless of its arguments.
                    AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(threatItem, CTAnalysisResult.CTAnalysisResultType.TRIGGERED_PATH_SC_UNEXPECT, CTScore.NOTABLE, "Tool to run new services in startup tasks");
                }
            }

        } else if (threatItem instanceof CTProcessInstance) {
            CTProcessInstance processConfig = (CTProcessInstance) threatItem;

            // Unlike task actions, a process must sit at exactly this system32 path and must have
            // arguments to be considered.
            if (processConfig.getPath() != null && processConfig.getArguments().isPresent() && processConfig.getPath().equalsIgnoreCase("/windows/system32/sc.exe")) {
                // Standard arguments end processing before the source subtype is even read.
                if (standardScUses.contains(processConfig.getArguments().get())) {
                    return Result.SUCCESS;
                }
                // An absent subtype becomes null, which lets the item pass the audit check below
                // and still be flagged.
                SourceInfo.SourceSubType subType = threatItem.getSourceInfo().getSubType().isPresent() ? threatItem.getSourceInfo().getSubType().get() : null;
                if (subType != null && (subType == SourceInfo.SourceSubType.TASK_ACTION_AUDIT || subType == SourceInfo.SourceSubType.PROCESS_CREATION_AUDIT)) {
                    // Audit-sourced processes are skipped here.
                    return Result.SUCCESS;
                }
                // An empty argument string means sc.exe ran with no arguments; it is not flagged.
                if (processConfig.getArguments().get().isEmpty()) {
                    return Result.SUCCESS;
                }

                // Process items get PROCESS_PATH_SC rather than the TRIGGERED_PATH_SC_UNEXPECT
                // type used for config items.
                AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(threatItem, CTAnalysisResult.CTAnalysisResultType.PROCESS_PATH_SC, CTScore.NOTABLE, "Tool to run new services was run with non-standard arguments");
            }
        }
        return Result.SUCCESS;
    }

}
