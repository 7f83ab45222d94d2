/*
 * Post-processing step that does nothing; the factory returns it for any control message other
 * than log-parsing or user-login completion.
 */
package com.dorrolia.df.cybertriage.core.ingest.postprocessor;

import com.dorrolia.df.cybertriage.core.db.ScratchDBManager;

import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;

public class DefaultPostProcessor extends PostProcessor {

    @Override
    public void process(Long collectionId, SleuthkitCase caseDb, ScratchDBManager scratchDb) throws TskCoreException {
        // do nothing
    }

}
