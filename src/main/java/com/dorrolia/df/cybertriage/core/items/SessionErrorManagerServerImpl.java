/*
 * Server side of the error log: stores SessionErrorRecords in the incident database and exposes
 * them under /api/errors. Each operation first requires the collection to be in CachedCollections
 * and answers 404 otherwise. Reads report database failures as 500. Adds raise a note event for
 * CRITICAL or MAJOR records. When an insert fails, the add fires a note and returns a failed
 * status instead of throwing.
 */
package com.dorrolia.df.cybertriage.core.items;

import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.api.services.security.Authenticator;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.db.IncidentErrorsTable;
import com.dorrolia.df.cybertriage.core.error.ErrorSeverity;
import com.dorrolia.df.cybertriage.core.error.SessionErrorRecord;
import com.dorrolia.df.cybertriage.cyberDbManager.CyberDbEvents;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.codahale.metrics.annotation.Timed;

import java.sql.SQLException;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Authenticator
@Path("/api/errors")

public class SessionErrorManagerServerImpl implements SessionErrorManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionErrorManagerServerImpl.class);

    @Override
    @GET
    @Timed
    @Path("/{collectionId}")
    @Produces("application/json")
    public List<SessionErrorRecord> getErrors(
            @NotNull @Positive @PathParam("collectionId") Long collectionId)
            throws AppException {
        
        CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(),
                        "Collection " + collectionId + " not found"));


        try {
            // TskCoreException and SQLException are both reported as 500 with the cause attached;
            // other exceptions pass through unchanged.
            return IncidentErrorsTable.select(collectionId);
        } catch (TskCoreException | SQLException ex) {
            LOGGER.error("Encountered error getting session errors from the incident database", ex);
            throw new AppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Encountered error getting session errors from the incident database", ex);
        }
    }

    /**
     * Inserts the record using caseDbTransaction, which the POST endpoint passes as null.
     */
    @Override
    public OperationStatus addError(@NotNull SessionErrorRecord record, SleuthkitCase.CaseDbTransaction caseDbTransaction) throws AppException {

    
        CachedCollections.get().getCollection(record.getCollectionId()).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(),
                        "Collection " + record.getCollectionId() + " not found"));


        try {
            IncidentErrorsTable.insert(record,caseDbTransaction);

            ErrorSeverity severity = record.getSeverity();
            // Only CRITICAL and MAJOR errors are echoed as notes for the collection; lower
            // severities are only stored.
            if ( severity.equals(ErrorSeverity.CRITICAL) || severity.equals(ErrorSeverity.MAJOR)) {
                CyberDbEvents.fireNewNote(record.getCollectionId(),
                        record.getTitle(),
                        record.getDescription());

            }
            return new OperationStatus(Response.Status.OK.getStatusCode(), "OK");

        } catch (TskCoreException ex) {
            // An insert failure is not rethrown. The record is logged so its content survives, a
            // note about the failure is fired, and the caller gets an OperationStatus that wraps a
            // 500 AppException.
            LOGGER.error("Failed to insert the error in the TSK database", ex);
            LOGGER.error("Logging original error since insertion failed: {}", record);
            CyberDbEvents.fireNewNote(record.getCollectionId(),
                    "Failed to insert error into database",
                    ex.getLocalizedMessage());
            return new OperationStatus(new AppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    String.format("Unknown Error, Failed to insert error into database"),
                    ex));
        }
    }

    @Override
    @POST
    @Timed
    @Path("/add-error")
    public OperationStatus addError(@NotNull SessionErrorRecord record) throws AppException {

        // The REST entry point has no transaction, so it delegates with null.
        return addError(record, null);
    }
}
