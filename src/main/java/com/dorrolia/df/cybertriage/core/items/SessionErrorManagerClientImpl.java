/*
 * Client side of the error log: each supported call sends a request to the server's /api/errors
 * resource with the restApiKey header from GlobalState and returns the decoded JSON reply.
 */
package com.dorrolia.df.cybertriage.core.items;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.client.AbstractRESTApiClient;
import com.dorrolia.df.cybertriage.core.error.SessionErrorRecord;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.util.List;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

import org.sleuthkit.datamodel.SleuthkitCase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionErrorManagerClientImpl extends AbstractRESTApiClient implements SessionErrorManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionErrorManagerClientImpl.class);
    /**
     * The two %s slots hold the server's host and port; the template is passed to the base-class
     * constructor.
     */
    private static final String URL_TEMPLATE = "https://%s:%s/api/errors";
    /**
     * Path segment that matches the server's POST /add-error route.
     */
    private static final String addErrorAction = "add-error";

    public SessionErrorManagerClientImpl() {
        super(URL_TEMPLATE);
    }

    @Override
    public List<SessionErrorRecord> getErrors(Long collectionId) throws AppException {
        // GETs the base path plus the collection id. The anonymous GenericType subclass keeps the
        // List element type, so the JSON array decodes into SessionErrorRecord objects.
        return getResourceTarget()
                .path(collectionId.toString())
                .request(MediaType.APPLICATION_JSON)
                .header("restApiKey", GlobalState.getRestAPIKey())
                .get(new GenericType<List<SessionErrorRecord>>() {
                });
    }

    @Override
    public OperationStatus addError(SessionErrorRecord record) throws AppException {

        OperationStatus operationStatus = getResourceTarget()
                .path(addErrorAction)
                .request(MediaType.APPLICATION_JSON)
                .header("restApiKey", GlobalState.getRestAPIKey())
                .post(Entity.entity(record, MediaType.APPLICATION_JSON), OperationStatus.class);
        return operationStatus;
    }

    @Override
    public OperationStatus addError(SessionErrorRecord record, SleuthkitCase.CaseDbTransaction caseDbTransaction) throws AppException {
        // The transactional form always throws UnsupportedOperationException, so client-mode
        // callers must use the single-argument addError.
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
