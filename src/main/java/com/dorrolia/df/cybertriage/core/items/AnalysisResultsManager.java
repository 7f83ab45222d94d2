package com.dorrolia.df.cybertriage.core.items;

import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTConclusion;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.exception.AppException;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages Analysis results attached to the threat item. Based on runtime mode  it inject the client or impl class .
 * 
 */
public interface AnalysisResultsManager {
    
    /**
     * Shared by the default overloads below; a field in an interface is implicitly public, static
     * and final.
     */
    static final Logger LOGGER = LoggerFactory.getLogger(AnalysisResultsManager.class);

    /**
     * Adds an analysis result to the threat item object.
     *
     * @param threatItem
     * @param analysisResultType
     * @param score
     */
    default void addAnalysisResultToThreatItem(ThreatItem threatItem,
            CTAnalysisResult.CTAnalysisResultType analysisResultType, CTScore score) {
        // Convenience overload that fills in an empty justification, configuration and extended
        // info with a null conclusion. An AppException is only logged, so callers never see a
        // failure from this overload.
        try {
            addAnalysisResultToThreatItem(threatItem, analysisResultType, score, "", null, "", "");
        } catch (AppException ex) {
            LOGGER.error("Error adding analysis result to threat item. "
                    + "Threat item id {}, collection id {} , analysis result type {}, score {}",
                    threatItem.getRecordId(), threatItem.getCollectionId(), analysisResultType.name(), score, ex);
        }
    }

    /**
     * Same as above but keeps the caller's justification. A failure is still only logged, never
     * thrown.
     */
    default void addAnalysisResultToThreatItem(ThreatItem threatItem,
            CTAnalysisResult.CTAnalysisResultType analysisResultType, CTScore score, String justification) {
        try {
            addAnalysisResultToThreatItem(threatItem, analysisResultType, score, justification, null, "", "");
        } catch (AppException ex) {
            LOGGER.error("Error adding analysis result to threat item. "
                    + "Threat item id {}, collection id {} , analysis result type {}, score {}, justification {}",
                    threatItem.getRecordId(), threatItem.getCollectionId(), analysisResultType.name(), score,
                    justification, ex);
        }
    }
    
    /**
     * Adds an analysis result to the threat item object
     *
     * @param threatItem
     * @param analysisResultType
     * @param score
     * @param justification
     * @param conclusion
     * @param configuration
     * @param extendedInfo
     */
    void addAnalysisResultToThreatItem(ThreatItem threatItem, CTAnalysisResult.CTAnalysisResultType analysisResultType,
            CTScore score, String justification, CTConclusion conclusion, String configuration, String extendedInfo)
            throws AppException;

    /**
     * Removes an analysis result from the threat item object. Note: the
     * threat item and collection id must be set before call.
     *
     * @param threatItem
     * @param analysisResultObjectId
     */
    void removeAnalysisResultFromThreatItem(ThreatItem threatItem, Long analysisResultObjectId) throws AppException;

    /**
     * The parameter annotations mirror the server resource, so the same signature serves both as a
     * REST endpoint and as the client call to it. Failures come back as a status in the result
     * rather than as an exception.
     */
    OperationStatus addAnalysisResultWithThreatId(@NotNull @Positive @PathParam("collectionId") Long collectionId,
                                                  @NotNull @PathParam("threatId") Long threatId,
                                                  @QueryParam("arType") CTAnalysisResult.CTAnalysisResultType analysisResultType,
                                                  @QueryParam("score") CTScore score,
                                                  @QueryParam("justification") String justification);

    /**
     * Every call returns the same instance, chosen once per class loader.
     */
    public static AnalysisResultsManager getInstance() {
        return Holder.instance;
    }

    /**
     * Holder idiom: the static block runs on the first getInstance call, so the runtime config
     * must be loaded before then. Class initialization makes the choice thread-safe.
     */
    static class Holder {

        static final AnalysisResultsManager instance;

        static {
            // CLIENT mode forwards calls over REST; any other mode works on local data directly.
            instance = (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT)
                    ? new AnalysisResultsManagerClientImpl()
                    : new AnalysisResultsManagerServerImpl();
        }
    }
}
