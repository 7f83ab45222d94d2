/*
 * Server-side AnalysisResultsManager exposed as JAX-RS endpoints under /api/items, which the
 * client implementation calls over HTTP. Each endpoint first resolves the collection through
 * CachedCollections, then looks the threat item up in CachedSessionItems and, on a miss, loads it
 * through SessionItemsManager, before calling the plain Java methods that delegate to
 * IngestHelper. Storage failures arrive as TskCoreException and are wrapped into AppException with
 * status 500. The endpoints turn any AppException into an OperationStatus instead of letting it
 * propagate.
 */
package com.dorrolia.df.cybertriage.core.items;

import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.api.services.security.Authenticator;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.ingest.IngestHelper;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTConclusion;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.codahale.metrics.annotation.Timed;
import com.google.common.collect.ImmutableSet;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Optional;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation class for Analysis results manager functionality
 * 
 */
@Authenticator
@Produces({MediaType.APPLICATION_JSON})
@Path("/api/items")
public class AnalysisResultsManagerServerImpl implements AnalysisResultsManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnalysisResultsManagerServerImpl.class);

    @POST
    @Timed
    @Path("/{collectionId}/add-analysis-result/{threatId}")
    public OperationStatus addAnalysisResultWithThreatId(
            @NotNull @Positive @PathParam("collectionId") Long collectionId,
            @NotNull @PathParam("threatId") Long threatItemId,
            @QueryParam("arType") CTAnalysisResult.CTAnalysisResultType analysisResultType,
            @QueryParam("score") CTScore score,
            @QueryParam("justification") String justification)  {

        try {
            // An unknown collection id is rejected with 404 before any validation or item lookup,
            // so the item caches are consulted only for known collections.
            Optional<Collection> session = CachedCollections.get().getCollection(collectionId);
            
            if (!session.isPresent()) {
                return new OperationStatus(HttpURLConnection.HTTP_NOT_FOUND,
                        String.format("Collection %d not found", collectionId));
            }
            
            // The checks run in order: a NONE type is rejected before the score is looked at, so
            // NONE combined with score UNKNOWN reports the type error.
            if(analysisResultType == CTAnalysisResult.CTAnalysisResultType.NONE) {
                return new OperationStatus(HttpURLConnection.HTTP_BAD_REQUEST,
                        String.format("Analysis result type is not valid"));
            }
                    
            // UNKNOWN is accepted only with USER_COMMENT: UNKNOWN with USER_COMMENT passes,
            // UNKNOWN with any other type returns 400, and every other score passes this check.
            if(score == CTScore.UNKNOWN && (analysisResultType != CTAnalysisResult.CTAnalysisResultType.USER_COMMENT)) {
                return new OperationStatus(HttpURLConnection.HTTP_BAD_REQUEST,
                        String.format("Score 'Unknown' cannot be assigned manually."));
            }
            
            //First try to find it in cache
            Optional<ThreatItem> threatItem = CachedSessionItems.get().getItemsFromCache(collectionId, threatItemId);
            if (threatItem.isPresent()) {
                // The throwing overload is called, so a storage failure is reported through the
                // catch below and not as the 200.
                addAnalysisResultToThreatItem(threatItem.get(), analysisResultType, score, justification, null, "", "");
            } else {
                // Fallback on a cache miss: the item is fetched by passing its id as a one-element
                // set, and only the first returned item is used.
                List<ThreatItem> threatItems = SessionItemsManager.getInstance().getItems(
                        collectionId, ImmutableSet.of(threatItemId));
                if (!threatItems.isEmpty()) {
                    addAnalysisResultToThreatItem(threatItems.get(0), analysisResultType, score, justification, null, "", "");
                }
            }
        }catch(AppException  ex) {
            LOGGER.error("Error adding analysis result to the threat item", ex);
            // The AppException becomes the returned status, so the endpoint reports failure
            // through OperationStatus rather than by throwing.
            return new OperationStatus(ex);
        }
        return new OperationStatus(HttpURLConnection.HTTP_OK, 
                String.format("Analysis result added to threat item with id %d", threatItemId));
    }


    // Plain Java entry point, also called by the endpoint above; conclusion, configuration and
    // extendedInfo are passed straight to IngestHelper, which performs the write.
    public void addAnalysisResultToThreatItem(ThreatItem threatItem,
            CTAnalysisResult.CTAnalysisResultType analysisResultType, CTScore score, String justification,
            CTConclusion conclusion, String configuration, String extendedInfo) throws AppException {
        
        try {
            IngestHelper.addAnalysisResultToThreatItem(threatItem, analysisResultType, score, justification, conclusion,
                    configuration, extendedInfo);
        } catch (TskCoreException ex) {
            LOGGER.error("Error Adding analysis results to threat item {}", threatItem.toMap());
            // Only TskCoreException is translated, into status 500 with the result type and the
            // item's record id in the message; other runtime exceptions propagate unchanged.
            throw new AppException(HttpURLConnection.HTTP_INTERNAL_ERROR,
                    String.format("Error adding Analysis Result %s to the threat item %d",
                            analysisResultType.name(), threatItem.getRecordId()),
                    ex);
        }
    }


    public void removeAnalysisResultFromThreatItem(ThreatItem threatItem, Long analyisResultObjectId) throws AppException {
        
        // Searches the result list the item already holds and takes the first match, so the item
        // must be loaded with its analysis results for removal to find anything.
        Optional<CTAnalysisResult> ctAnalysisResult = threatItem.getAnalysisResults().stream().filter(ar -> ar.getAnalysisResultObjectId() == analyisResultObjectId).findFirst();
        
        if(ctAnalysisResult.isPresent()) {
            try {
                // Both the removal of the result and the matching update of the threat item are
                // handed to IngestHelper.
                IngestHelper.removeAnalysisResultAndUpdateThreatItem(threatItem, ctAnalysisResult.get());
            } catch (TskCoreException ex) {
                throw new AppException(HttpURLConnection.HTTP_INTERNAL_ERROR,
                        String.format("Error removing Analysis Result %s from the threat item %d",
                                ctAnalysisResult.get().getAnalysisResultType().name(), threatItem.getRecordId()),
                        ex);
            }
        } else {
            // A result id not present on the item raises a 404 AppException, which the delete
            // endpoint returns as its status.
            throw new AppException(HttpURLConnection.HTTP_NOT_FOUND,
                    "Analysis result not found on the threat Item");
         }
    }


    @POST
    @Timed
    @Path("/{collectionId}/delete-analysis-result/{threatId}")
    public OperationStatus removeAnalysisResultWithThreatId(
            @NotNull @Positive @PathParam("collectionId") Long collectionId,
            @NotNull @PathParam("threatId") Long threatItemId,
            @NotNull @QueryParam("arId") Long analyisResultObjId) {
        try {

            // Stays false when the item is found in neither place or carries no matching result;
            // that case leads to the 404 below.
            boolean analysisResultFound = false;

            Optional<Collection> session = CachedCollections.get().getCollection(collectionId);

            if (!session.isPresent()) {
                return new OperationStatus(HttpURLConnection.HTTP_NOT_FOUND,
                        String.format("Collection %d not found",
                                collectionId));
            }

            // Uses the same cache-then-SessionItemsManager lookup as the add endpoint. The result
            // is located here first, so a missing one yields this endpoint's own 404 message;
            // removeAnalysisResultFromThreatItem then searches again by the id it was given.
            Optional<ThreatItem> threatItem = CachedSessionItems.get().getItemsFromCache(collectionId, threatItemId);
            if (session.isPresent() && threatItem.isPresent()) {
                Optional<CTAnalysisResult> ctAnalysisResult = threatItem.get().getAnalysisResults().stream().filter(ar -> ar.getAnalysisResultObjectId() == analyisResultObjId).findFirst();
                if (ctAnalysisResult.isPresent()) {
                    removeAnalysisResultFromThreatItem(threatItem.get(), ctAnalysisResult.get().getAnalysisResultObjectId());
                    analysisResultFound = true;
                }
            } else {
                List<ThreatItem> threatItems = SessionItemsManager.getInstance().getItems(
                        collectionId, ImmutableSet.of(threatItemId));
                if (!threatItems.isEmpty()) {
                    Optional<CTAnalysisResult> ctAnalysisResult = threatItems.get(0).getAnalysisResults().stream().filter(ar -> ar.getAnalysisResultObjectId() == analyisResultObjId).findFirst();
                    if (ctAnalysisResult.isPresent()) {
                        removeAnalysisResultFromThreatItem(threatItems.get(0), ctAnalysisResult.get().getAnalysisResultObjectId());
                        analysisResultFound = true;
                    }
                }
            }

            if(!analysisResultFound) {
                return new OperationStatus(HttpURLConnection.HTTP_NOT_FOUND, "Unable to find given analysis result in the threat item");
            }
        }catch(AppException  ex) {
            LOGGER.error("Error adding analysis result to the threat item", ex);
            // Failures raised by removeAnalysisResultFromThreatItem, such as a 500 from storage,
            // come back as the returned status.
            return new OperationStatus(ex);
        }
        return new OperationStatus(HttpURLConnection.HTTP_OK, String.format("Analysis result removed from the threat item with id %d", threatItemId));
    }
}
