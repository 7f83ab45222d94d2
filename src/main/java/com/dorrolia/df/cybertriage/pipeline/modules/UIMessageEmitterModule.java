package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.pipeline.Context;
import com.dorrolia.df.cybertriage.pipeline.Result;
import com.dorrolia.df.cybertriage.pipeline.ThreatPipelineProcessorTaskV2;
import com.dorrolia.df.cybertriage.pipeline.exception.ModuleInitializeException;

/**
 * Sends progress messages to the UI.
 */
public class UIMessageEmitterModule implements com.dorrolia.df.cybertriage.pipeline.Module {
    private Context context;

    @Override
    public void startUp(Context context) throws ModuleInitializeException {
        // startUp must run before process, which reads the phase and collection id from this
        // context.
        this.context = context;
    }

    /*
     * Updates the UI message every 200 processed items.
     */

    int itmCnt = 0;
    @Override
    public Result process(ThreatItem threatItem) {
        itmCnt++;
        // A message is sent on every 200th item this instance processes. Resetting the counter
        // keeps it between 0 and 199.
        if( (itmCnt %200) ==0 ){
                    // Add a message letting the user know what is happening.
                    ThreatPipelineProcessorTaskV2.doUpdateMessage(context.getExecutionPhase().toString(), context.getCollectionId(), "Targeted Analysis");
                    itmCnt = 0;
        }
        return Result.SUCCESS;
    }

    @Override
    public void shutdown() {

    }
    
}
