/*
 * Authenticated PUT endpoint that imports malware results sent as a JSON text body for one
 * collection. If the collection is in CachedCollections, it stores acquisition settings and marks
 * the hash-scan state WAITING. It then sets the scan attempt counts and creates a reputation task
 * carrying a SessionMalwareResultImportTask built from the body, then submits it. The outcome is
 * returned as an OperationStatus: 200 once submitted, 404 for an unknown collection and 500 for
 * any throwable.
 */
package com.dorrolia.df.cybertriage.api.services.resources;

import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.api.services.security.Authenticator;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.PhaseState;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.malware.SessionMalwareResultImportTask;
import com.dorrolia.df.cybertriage.malware.SessionMalwareScanManager;
import com.codahale.metrics.annotation.Timed;

import java.util.Optional;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Authenticator
@Produces(MediaType.APPLICATION_JSON)
@Path("/api/malscan")
public class MalscanResource {

    /**
     * The id must be positive and non-null, and the markUnknownSuspicious flag and body are
     * required. A 200 here confirms submission, not that the import has finished.
     */
    @PUT
    @Timed
    @Path("/{collectionId}/import")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public OperationStatus importMalwareResults(@NotNull @Positive @PathParam("collectionId") Long collectionId,
                                     @NotNull @QueryParam("markUnknownSuspicious") Boolean isMarkUnknownFileSuspicious,
                                     @NotNull String jsonString) {

        // Unlike the steps below, this lookup sits outside the try, so an exception from it does
        // not become a 500 OperationStatus.
        Optional<Collection> opSession = CachedCollections.get().getCollection(collectionId);
        try {
            if (opSession.isPresent()) {
                // Passes false in the position where the reputation rescan passes its
                // uploadContent flag. The caller's markUnknownSuspicious flag goes last.
                IncidentManager.getInstance().updateCollectionAcquisitionSettings(collectionId,
                                                                                  true, false,
                                                                                  isMarkUnknownFileSuspicious);
                // Only the hash-scan state is set to WAITING. Unlike the rescan endpoint, no
                // file-upload state is touched.
                IncidentManager.getInstance().setCollectionJobStatus(collectionId,
                                                                     FieldName.MALWARE_SCAN_HASH_STATE.toString(),
                                                                     PhaseState.WAITING.toString());
                // Counts are 1 and 0. The rescan endpoint passes 1 in the last position only when
                // uploading content.
                SessionMalwareScanManager.get().initSessionMalwareScanAttemptCount(collectionId, 1, 0);
                // The body goes into the task as an unparsed string together with the flag and id,
                // so this method never checks that it is valid JSON.
                SessionMalwareResultImportTask sessionMalwareResultImportTask
                    = new SessionMalwareResultImportTask(jsonString, isMarkUnknownFileSuspicious, collectionId);
                // The task is created for the collection first and then submitted. Both calls use
                // the same continuation flag, false.
                SessionMalwareScanManager.get().createReputationTask(collectionId, false, sessionMalwareResultImportTask);
                SessionMalwareScanManager.get().submitReputationTask(collectionId, false);
                return new OperationStatus(200,
                                           String.format("Import Malware Results requested successfully submitted for collection %s ",
                                                         collectionId));
            } else {
                // The status code travels inside an AppException, the same way the 500 case below
                // reports it.
                return new OperationStatus(new AppException(404, "No collection found with id " + collectionId));
            }
        } catch (Throwable ex) {
            // Catching Throwable turns errors as well as exceptions into a 500 status, with the
            // cause attached.
            return new OperationStatus(new AppException(500,
                                                        String.format("Malware result import request could not be completed for collection %s.",
                                                                      collectionId),
                                                        ex));
        }
    }

}
