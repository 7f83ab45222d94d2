/*
 * Triggers the reputation, badlist and yara rescans of a collection, choosing the transport by
 * runtime mode. In CLIENT mode each method sends an authenticated PUT with an empty text body to
 * /api/rescan/{collectionId}/{action}. Otherwise it calls RescanResource directly in the same
 * process. Each returns the OperationStatus that the resource produces.
 */
package com.dorrolia.df.cybertriage.client;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.api.services.resources.RescanResource;
import com.dorrolia.df.cybertriage.api.services.security.AuthenticateFilter;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.exception.AppException;

import javax.ws.rs.client.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RescanResourceClient extends AbstractRESTApiClient {

    final private static Logger LOGGER = LoggerFactory.getLogger(RescanResourceClient.class);
    private static final String urlTemplate = "https://%s:%s/api/rescan";

    /**
     * The last path segment for each rescan action, appended after the collection id.
     */
    private final String rescanReputation = "reputation";
    private final String rescanYara = "yara";
    private final String rescanBadlist = "badlist";

    public RescanResourceClient() throws AppException {
        super(urlTemplate);
    }

    /**
     * In client mode collectionId must be non-null, because its toString builds the path. For
     * example, id 42 with flags true, false, false gives
     * .../api/rescan/42/reputation?uploadContent=true&markUnknownSuspicious=false&isContinuation=false.
     */
    public OperationStatus rescanReputation(Long collectionId, Boolean uploadFileContent, Boolean markUnknownFileAsSuspicious, Boolean isContinuation) {
        OperationStatus operationStatus;
        if(LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
            
            operationStatus = getResourceTarget()
                    .path(collectionId.toString())
                    .path(rescanReputation)
                    .queryParam("uploadContent", uploadFileContent)
                    .queryParam("markUnknownSuspicious", markUnknownFileAsSuspicious)
                    .queryParam("isContinuation", isContinuation)
                    .request("application/json")                
                    .header(AuthenticateFilter.PARAM_API_KEY, GlobalState.getRestAPIKey())
                    .put(Entity.text(""), OperationStatus.class);
        } else {
            // This path passes the same four arguments straight to RescanResource.rescan, with no
            // HTTP round trip.
            operationStatus = (new RescanResource()).rescan(collectionId, uploadFileContent, markUnknownFileAsSuspicious, isContinuation);                
        }
        return operationStatus;        
    }

    /**
     * Follows the same pattern but sends no query parameters. In client mode it PUTs to
     * /{id}/badlist; otherwise it calls RescanResource.rescanBadlist.
     */
    public OperationStatus rescanBadList(Long collectionId) {
        OperationStatus operationStatus;
        if(LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
            operationStatus = getResourceTarget()
                    .path(collectionId.toString())
                    .path(rescanBadlist)

                    .request("application/json")
                    .header(AuthenticateFilter.PARAM_API_KEY, GlobalState.getRestAPIKey())
                    .put(Entity.text(""), OperationStatus.class);        
        } else {
            operationStatus = (new RescanResource()).rescanBadlist(collectionId);               
        } 
        return operationStatus;
    }

    /**
     * Mirrors rescanBadList, using the yara segment and RescanResource.rescanYara.
     */
    public OperationStatus rescanYara(Long collectionId) {
        OperationStatus operationStatus;
        if(LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
            operationStatus = getResourceTarget()
                    .path(collectionId.toString())
                    .path(rescanYara)

                    .request("application/json")
                    .header(AuthenticateFilter.PARAM_API_KEY, GlobalState.getRestAPIKey())
                    .put(Entity.text(""), OperationStatus.class);        
        } else {
            operationStatus = (new RescanResource()).rescanYara(collectionId);               
        } 
        return operationStatus;        
    }
}
