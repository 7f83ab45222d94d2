/*
 * Base type for work chosen by a control message, given the collection id, case database and
 * scratch database, and allowed to throw TskCoreException.
 */
package com.dorrolia.df.cybertriage.core.ingest.postprocessor;

import com.dorrolia.df.cybertriage.core.db.ScratchDBManager;

import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;

public abstract class PostProcessor {

    public abstract void process(Long collectionId, SleuthkitCase caseDb,  ScratchDBManager scratchDb) throws TskCoreException;
}
