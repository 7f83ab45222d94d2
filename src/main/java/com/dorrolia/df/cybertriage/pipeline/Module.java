package com.dorrolia.df.cybertriage.pipeline;

import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.pipeline.exception.ModuleInitializeException;

/**
 * A module joins a pipeline only if it is created and startUp returns without throwing. Its
 * process results are combined by Pipeline.process.
 */
public interface Module {

    /**
     * startup method to Init
     * @param executionContext
     * @exception ModuleInitializeException
     */
    public void startUp(Context executionContext) throws ModuleInitializeException;

    /**
     * The main processing method invoked by the caller to run though the modules
     * for processing
     * @param threatItem
     */
    public Result process(ThreatItem threatItem);
    /**
     * Pipeline.shutdown does not catch exceptions from this method, so one throwing module stops
     * the modules after it from being shut down.
     */
    public void shutdown();

    /**
     * A method to invoke the finalize method within the module.
     * Default is no op
     */
    default void finalizeModule() {
        //default is a no op and not every module will implement this
    }

}
