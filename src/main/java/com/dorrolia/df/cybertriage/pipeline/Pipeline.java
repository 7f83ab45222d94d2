/*
 * Runs one item through a fixed, ordered list of modules and folds their results into a single
 * status. The list is copied at construction, so later changes to the caller's list have no
 * effect. A shutdown request from another thread stops processing after the current module, and
 * shutdown and finalize are passed to the modules in the same order.
 */
package com.dorrolia.df.cybertriage.pipeline;

import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pipeline {

    private static final Logger LOGGER = LoggerFactory.getLogger(Pipeline.class);
    private final List<Module> pipelineModules;
    /**
     * Volatile so that a shutdown set on another thread is seen by the loop in process.
     */
    private volatile boolean isShutdownRequested = false;
    private final Context executionContext;
    private final String pipelinePhaseName;

    public Pipeline(List<Module> modules, Context executionContext) {
        pipelineModules = List.copyOf(modules);
        this.executionContext = executionContext;
        this.pipelinePhaseName = this.executionContext.getExecutionPhase().toString();
    }

    public Result process(ThreatItem item) {
        // Starts at SUCCESS and becomes ERROR once any module returns ERROR; later results never
        // reset it, so SUCCESS, ERROR, SUCCESS yields ERROR. A module that throws is logged and
        // leaves the status unchanged.
        Result rResult = Result.SUCCESS;
        for (Module pipelineModule : pipelineModules) {
            try {
                //process each module and if any returns an error include that in return status
                rResult = (pipelineModule.process(item) == Result.ERROR) ? Result.ERROR : rResult;
            } catch (Throwable ex) {
                LOGGER.error("Error encountered while processing {} - {} in module {}. Item {}",
                        item.getObjectType(), item.getItemName(), pipelineModule.getClass().getName(),
                        item.toString(), ex);
            }
            // Checked after each module, so the running module finishes, the rest are skipped, and
            // the status so far is returned.
            if (isShutdownRequested) {
                //check for abort processing condition
                break;
            }
        }
        return rResult;
    }

    public void shutdown() {
        isShutdownRequested = true;
        LOGGER.info("Shutting down pipeline modules");
        for (Module pipelineModule : pipelineModules) {
            pipelineModule.shutdown();
        }
    }

    public void finalizePipelineData() {
        LOGGER.info("Finalize data in pipeline modules");
        for (Module pipelineModule : pipelineModules) {
            // Each call has its own try, so one module's failure is logged and the remaining
            // modules still finalize.
            try {
                pipelineModule.finalizeModule();
            } catch (Throwable ex) {
                LOGGER.error("Error encountered while finalizing Pipeline Data  In module {}",
                        pipelineModule.getClass().getName(), ex);
            }
        }
    }
}
