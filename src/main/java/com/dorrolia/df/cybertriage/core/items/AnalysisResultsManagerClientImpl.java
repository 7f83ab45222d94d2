/*
 * Client-side AnalysisResultsManager that sends each call as an HTTP POST to the server's
 * /api/items resource instead of writing to storage itself. Adding a result goes through
 * addAnalysisResultWithThreatId, which builds the request, while addAnalysisResultToThreatItem
 * turns a non-200 OperationStatus into an AppException. Removing a result builds its own request
 * the same way. Every request carries the restApiKey header from GlobalState and an empty text
 * body, so all values travel in the path or the query string.
 */
package com.dorrolia.df.cybertriage.core.items;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.client.AbstractRESTApiClient;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTConclusion;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.google.common.base.Preconditions;

import java.net.HttpURLConnection;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalysisResultsManagerClientImpl extends AbstractRESTApiClient implements AnalysisResultsManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnalysisResultsManagerClientImpl.class);
    
    private static final String urlTemplate = "https://%s:%s/api/items";
 
    public AnalysisResultsManagerClientImpl(){
        super(urlTemplate);
    }
    
    /**
     * These action segments must equal the server's add-analysis-result and delete-analysis-result
     * paths, or the requests miss the endpoints.
     */
    private final String addAnalysisResultAction = "add-analysis-result";
    private final String deleteAnalysisResultAction = "delete-analysis-result";
    
    @Override
    public void addAnalysisResultToThreatItem(ThreatItem threatItem,
            CTAnalysisResult.CTAnalysisResultType analysisResultType, CTScore score, String justification,
            CTConclusion conclusion, String configuration, String extendedInfo) throws AppException {

        // Both ids come from the item; if either is null, the checks in
        // addAnalysisResultWithThreatId throw NullPointerException before any request, and the
        // interface's short overloads do not catch it because they catch only AppException.
        Long collectionId = threatItem.getCollectionId();
        Long threatItemId = threatItem.getRecordId();
        
        OperationStatus operationStatus = addAnalysisResultWithThreatId(collectionId,threatItemId, analysisResultType, score, justification);

        // Only HTTP 200 counts as success; any other status, such as 404 for an unknown collection
        // or 400 for a NONE type, is rethrown with the server's own status and message.
        if (operationStatus.getStatus() != HttpURLConnection.HTTP_OK) 
        {   
            LOGGER.error("Error :: POST add analysis result ");
            throw new AppException(operationStatus.getStatus(),operationStatus.getMessage());                 
        }
    }


    @Override
    public OperationStatus addAnalysisResultWithThreatId(Long collectionId, Long threatItemId,
                                                         CTAnalysisResult.CTAnalysisResultType analysisResultType,
                                                         CTScore score, String justification) {

        // Guava checkNotNull throws NullPointerException with the given message; justification is
        // not checked and may be null.
        Preconditions.checkNotNull (collectionId, "Collection Id cannot be null");
        Preconditions.checkNotNull (threatItemId, "ThreatItem Id cannot be null");
        Preconditions.checkNotNull (analysisResultType, "CTAnalysisResultType cannot be null");
        Preconditions.checkNotNull (score, "Score cannot be null");

        // Example: collection 7 and threat 42 give a POST to <root>/7/add-analysis-result/42, with
        // arType and score set to the enum constant names, which JAX-RS on the server turns back
        // into the same enums.
        OperationStatus operationStatus = getResourceTarget()
                .path(collectionId.toString())
                .path(addAnalysisResultAction)
                .path(String.valueOf(threatItemId))
                .queryParam("arType", analysisResultType.name())
                .queryParam("score", score.name())
                .queryParam("justification",justification)
                .request(MediaType.APPLICATION_JSON)
                .header("restApiKey", GlobalState.getRestAPIKey())
                .post(Entity.text(""), OperationStatus.class);
        return operationStatus;
    }


    @Override
    public void removeAnalysisResultFromThreatItem(ThreatItem threatItem, Long analysisResultObjectId) throws AppException {

        Long collectionId = threatItem.getCollectionId();
        Long threatItemId = threatItem.getRecordId();
        Preconditions.checkNotNull (collectionId, "Collection Id cannot be null");
        Preconditions.checkNotNull (threatItemId, "ThreatItem Id cannot be null");
        Preconditions.checkNotNull (analysisResultObjectId, "ThreatItem Id cannot be null");
        
        // Same shape as the add request, but it posts to delete-analysis-result and sends the
        // result's object id in the arId query parameter.
        OperationStatus operationStatus = getResourceTarget()
                .path(collectionId.toString())
                .path(deleteAnalysisResultAction)
                .path(String.valueOf(threatItemId))
                .queryParam("arId", String.valueOf(analysisResultObjectId))
                .request(MediaType.APPLICATION_JSON)
                .header("restApiKey", GlobalState.getRestAPIKey())
                .post(Entity.text(""), OperationStatus.class);

        if (operationStatus.getStatus() != HttpURLConnection.HTTP_OK) 
        {   
            LOGGER.error("Error :: POST remove analysis result ");
            throw new AppException(operationStatus.getStatus(),operationStatus.getMessage());                 
        }
    }

}
