/*
 * A pipeline module that does no analysis. It counts how many items it is given, always returns
 * success, and logs the total at shutdown.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.pipeline.Context;
import com.dorrolia.df.cybertriage.pipeline.Result;
import com.dorrolia.df.cybertriage.pipeline.exception.ModuleInitializeException;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoOpPipelineModule implements com.dorrolia.df.cybertriage.pipeline.Module {
    private static final Logger LOGGER = LoggerFactory.getLogger(NoOpPipelineModule.class);

    /**
     * The count is atomic so it stays exact if process is called from several threads. It is read
     * only in shutdown.
     */
    AtomicInteger hitCounter = new AtomicInteger(0);

    @Override
    public void startUp(Context context) throws ModuleInitializeException {

    }

    @Override
    public void shutdown() {
        LOGGER.info("No Op Module invoked {} times.", hitCounter.get());
    }

    @Override
    public Result process(ThreatItem threatItem) {
        hitCounter.getAndIncrement();
        return Result.SUCCESS;
    }
}
