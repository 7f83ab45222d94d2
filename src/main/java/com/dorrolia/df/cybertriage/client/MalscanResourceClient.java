/*
 * Sends malware scan results for a collection to be imported, choosing the transport by runtime
 * mode. In CLIENT mode it issues an authenticated PUT to the remote server. Otherwise it calls
 * MalscanResource in the same process. Both paths return the OperationStatus that the resource
 * produces.
 */
package com.dorrolia.df.cybertriage.client;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.api.services.resources.MalscanResource;
import com.dorrolia.df.cybertriage.api.services.security.AuthenticateFilter;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.exception.AppException;

import javax.ws.rs.client.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MalscanResourceClient extends AbstractRESTApiClient {

    final private static Logger LOGGER = LoggerFactory.getLogger( MalscanResourceClient.class );
    private static final String urlTemplate = "https://%s:%s/api/malscan";

    private final String importResultsAction = "import";



    public MalscanResourceClient() throws AppException {
        super( urlTemplate );
    }

    public OperationStatus importMalwareResults(Long collectionId, Boolean markUnknownFileAsSuspicious, String jsonString) {
        OperationStatus operationStatus;

        // In client mode collectionId must be non-null, because its toString forms a path segment.
        // The request goes to /api/malscan/{id}/import. The JSON is sent as text/plain, and the
        // key goes in the restApiKey header that AuthenticateFilter checks.
        if(LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT ) {
            operationStatus = getResourceTarget()
                    .path(collectionId.toString())
                    .path(importResultsAction)
                    .queryParam("markUnknownSuspicious", markUnknownFileAsSuspicious)
                    .request("application/json")
                    .header(AuthenticateFilter.PARAM_API_KEY, GlobalState.getRestAPIKey())
                    .put(Entity.entity(jsonString, "text/plain"), OperationStatus.class);
        } else {
            // The direct call involves no HTTP request, so no request filter or key header
            // applies.
            operationStatus = (new MalscanResource()).importMalwareResults(collectionId, markUnknownFileAsSuspicious, jsonString);
        }

        return operationStatus;
    }
}
