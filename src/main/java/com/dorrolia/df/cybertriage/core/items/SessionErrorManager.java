/*
 * Defines the per-collection error log operations and supplies one process-wide implementation. In
 * CLIENT runtime mode that is a REST client; in any other mode it is the server implementation
 * backed by the incident database.
 */
package com.dorrolia.df.cybertriage.core.items;

import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.error.SessionErrorRecord;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

import org.sleuthkit.datamodel.SleuthkitCase;

public interface SessionErrorManager {

    /**
     * Holder idiom: INSTANCE is built the first time getInstance touches Holder. The runtime mode
     * is read once at that moment, and the choice stays fixed afterwards.
     */
    class Holder {

        static final SessionErrorManager INSTANCE
                = (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) ? new SessionErrorManagerClientImpl()
                        : new SessionErrorManagerServerImpl();
    }

    static SessionErrorManager getInstance() {
        return Holder.INSTANCE;
    }

    List<SessionErrorRecord> getErrors(@NotNull @Positive Long collectionId) throws AppException;

    OperationStatus addError(@NotNull SessionErrorRecord record) throws AppException;

    OperationStatus addError(@NotNull SessionErrorRecord record,  SleuthkitCase.CaseDbTransaction caseDbTransaction) throws AppException;

}
