/*
 * Implements the incident manager interface as a REST client. Each network method takes the target
 * from getResourceTarget(), appends an action segment and usually an id, sends the API key from
 * GlobalState in a restApiKey header, and maps the JSON reply to a model type. Failures are
 * handled in one of three ways, depending on the method: lookups log and return an empty Optional
 * or list, open, close, lock and property updates return an OperationStatus with code 500, and the
 * rest wrap the cause in an AppException. Operations the client refuses throw at once without a
 * request. Cancelling a collection, or moving it to error, first stops local activity and only
 * then contacts the server.
 */
package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.client.AbstractRESTApiClient;
import com.dorrolia.df.cybertriage.core.batching.CollectionClientBatchManager;
import com.dorrolia.df.cybertriage.core.batching.LaunchManager;
import com.dorrolia.df.cybertriage.core.datamodel.ClientBatchJobState;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class IncidentManagerClientImpl extends AbstractRESTApiClient implements IncidentManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(IncidentManagerClientImpl.class);
    /**
     * Handed unformatted to the base class constructor; its two %s slots are not filled in this
     * class.
     */
    private static final String urlTemplate = "https://%s:%s/api/incidents";

    /**
     * Each action string is the URL path segment of one server endpoint. The fields named after
     * sessions map to collection endpoints, e.g. getSessionByIdAction is get-collection-by-id.
     */
    private final String addIncidentAction = "add-incident";
    private final String listIncidentsAction = "list-incidents";
    private final String getIncidentByIdAction = "get-incident-by-id";
    private final String getIncidentByNameAction = "get-incident-by-name";
    private final String getSessionByIdAction = "get-collection-by-id";
    private final String listSessionsAction = "list-collections";
    private final String listSessionsByIncidentAction = "list-collections-by-incident";
    private final String deleteSessionAction = "delete-collection";
    private final String deleteIncidentAction = "delete-incident";
    private final String updateLockAction = "update-lock";
    private final String cancelSessionAction = "cancel-collection";
    private final String moveSessionToErrorAction = "move-collection-to-error";
    private final String getIncidentIdByCollectionAction = "get-incident-id";
    
    IncidentManagerClientImpl() {
        super(urlTemplate);
    }

    /**
     * Sends GET get-incident-by-id/{id} and reads the body as an Optional<Incident>. Any
     * Throwable, including connection and parsing errors, is caught, logged and turned into an
     * empty result, so a caller cannot tell a missing incident from a failed call.
     */
    @Override
    public Optional<Incident> getIncident(long incidentId) {
        try {
            return getResourceTarget()
                    .path(getIncidentByIdAction)
                    .path(String.valueOf(incidentId))
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<Optional<Incident>>() {
                    });

        } catch (Throwable ex) {
            LOGGER.error("Error :: GET getIncident by incident id. {}", incidentId, ex);
        }
        return Optional.empty();
    }

    /**
     * Same lookup keyed by name. The name becomes a path segment through String.valueOf, so a null
     * name is sent as the text "null".
     */
    @Override
    public Optional<Incident> getIncident(String incidentName) {

        try {

            return getResourceTarget()
                    .path(getIncidentByNameAction)
                    .path(String.valueOf(incidentName))
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<Optional<Incident>>() {
                    });

        } catch (Throwable ex) {
            LOGGER.error("Error :: GET getIncident by name {}", incidentName, ex);
        }

        return Optional.empty();
    }

    /**
     * Posts name and description as a form-encoded body to add-incident and reads the created
     * Incident from the reply. Unlike the lookups, a failure is logged with both inputs and
     * rethrown as an AppException with code 500 that wraps the cause.
     */
    @Override
    public Incident addIncident(String incidentName, String description) throws AppException {

        try {

            Form form = new Form();
            form.param("incident-name", incidentName);
            form.param("description", description);

            return getResourceTarget()
                    .path(addIncidentAction)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE),
                            Incident.class);

        } catch (Throwable ex) {
            LOGGER.error("Error :: GET addIncident Incident Name {}, Descr {}", incidentName, description, ex);
            throw new AppException(HttpURLConnection.HTTP_INTERNAL_ERROR, "Add incident failed", ex);
        }
    }

    /**
     * Issues DELETE delete-incident/{id}, with bearerId and deleteCorrelation as query parameters;
     * the boolean is sent as the text true or false. Any error becomes an AppException whose
     * message names the incident id.
     */
    @Override
    public OperationStatus deleteIncident(long incidentId, String bearerId, boolean deleteCorrelation) throws AppException {
        try {
            OperationStatus operationStatus = getResourceTarget()
                    .path(deleteIncidentAction)
                    .path(String.valueOf(incidentId))
                    .queryParam("bearerId", bearerId)
                    .queryParam("deleteCorrelation", deleteCorrelation)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .delete(OperationStatus.class);

            return operationStatus;

        } catch (Throwable ex) {
            LOGGER.error("Error :: DELETE delete incident by incidentId ", ex);
            throw new AppException(HttpURLConnection.HTTP_INTERNAL_ERROR, String.format("Error deleting incident %d", incidentId), ex);
        }
    }

    /**
     * Fetches all incidents as a JSON list. On any failure it logs and returns
     * Collections.EMPTY_LIST, which is immutable, so a caller cannot add to the failure result.
     */
    @Override
    public List<Incident> listIncidents() {

        try {

            return getResourceTarget()
                    .path(listIncidentsAction)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<List<Incident>>() {
                    });

        } catch (Throwable ex) {
            LOGGER.error("Error :: GET listIncidents. ", ex);
        }

        return Collections.EMPTY_LIST;
    }

    /**
     * Always throws UnsupportedOperationException before any request is built.
     */
    @Override
    public Collection addCollection(Long incidentId, String hostName, Long createDateTime,
            boolean externalScanRequested, boolean fileContentUploadRequested, boolean markUnknownFilesSuspicious,
            SessionIngestType source, Map<String, Object> acquisitionToolSettings) throws AppException {
        throw new UnsupportedOperationException("Access Forbidden. Cannot add collection from client.");
    }

    /**
     * Sends GET get-collection-by-id/{id}. A null collectionId fails at toString() inside the try,
     * so the catch swallows it and the result is empty.
     */
    @Override
    public Optional<Collection> getCollection(Long collectionId) throws AppException {

        try {

            return getResourceTarget()
                    .path(getSessionByIdAction)
                    .path(collectionId.toString())
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<Optional<Collection>>() {
                    });

        } catch (Throwable ex) {
            LOGGER.error("Error :: GET getCollection by collection id {}. ", collectionId, ex);
        }

        return Optional.empty();
    }
    
    /**
     * Same request shape as deleteIncident, sent to delete-collection. A null collectionId fails
     * inside the try and surfaces as an AppException.
     */
    @Override
    public OperationStatus deleteCollection(Long collectionId, String bearerId, Boolean deleteCorrelation) throws AppException {
        try {
            OperationStatus operationStatus = getResourceTarget()
                    .path(deleteSessionAction)
                    .path(collectionId.toString())
                    .queryParam("bearerId", bearerId)
                    .queryParam("deleteCorrelation", deleteCorrelation)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .delete(OperationStatus.class);
            return operationStatus;

        } catch (Throwable ex) {
            LOGGER.error("Error :: DELETE delete session by sessionId ", ex);
            throw new AppException(HttpURLConnection.HTTP_INTERNAL_ERROR, String.format("Error deleting collection %d", collectionId), ex);
        }
    }
    
    /**
     * Lists one incident's collections through list-collections-by-incident/{id}. Unlike
     * listAllCollections, it rethrows failures as AppException, so an empty list here is what the
     * server returned.
     */
    @Override
    public List<Collection> listCollections(long incidentId) throws AppException {

        try {

            return getResourceTarget()
                    .path(listSessionsByIncidentAction)
                    .path(String.valueOf(incidentId))
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<List<Collection>>() {
                    });

        } catch (Throwable ex) {
            LOGGER.error("Error :: GET listAllSessions. {} ", incidentId, ex);
            throw new AppException(HttpURLConnection.HTTP_INTERNAL_ERROR, "Collections lookup for incident failed", ex);
        }
    }

    @Override
    public OperationStatus moveCollection(long srcIncidentId, long targetIncidentId) throws AppException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * Sends GET list-collections. A failure is logged and gives the immutable empty list instead
     * of an exception.
     */
    @Override
    public List<Collection> listAllCollections() {
        try {

            return getResourceTarget()
                    .path(listSessionsAction)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<List<Collection>>() {
                    });

        } catch (Throwable ex) {
            LOGGER.error("Error :: GET listAllSessions. ", ex);
        }

        return Collections.EMPTY_LIST;      
    }

    /**
     * LaunchManager.cancelForCollection and SessionTasksAdmin.cancelSessionActivities run before
     * the server call. Local work therefore stops even when the PUT below fails, and that failure,
     * thrown as an AppException, does not undo them.
     */
    @Override
    public OperationStatus cancelCollection(Long collectionId) throws AppException {

        // call canceling in the batch manager right away
        LaunchManager.cancelForCollection(collectionId);
        SessionTasksAdmin.cancelSessionActivities(collectionId);

        try {
            // The JAX-RS put call takes an entity, so an empty text body is sent to
            // cancel-collection/{id}. The reply is read as the OperationStatus.
            OperationStatus operationStatus = getResourceTarget()
                    .path(cancelSessionAction)
                    .path(collectionId.toString())
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .put(Entity.text(""), OperationStatus.class);

            return operationStatus;

        } catch (Throwable ex) {
            LOGGER.error("Error :: PUT cancel session by sessionId ", ex);
            throw new AppException(HttpURLConnection.HTTP_INTERNAL_ERROR, String.format("Error cancel collection %d", collectionId), ex);
        }
    }

    @Override
    public OperationStatus setCollectionJobStatus(Long collectionId, String jobName, String status) throws AppException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
    private final String updateIncidentAction = "update-incident";

    /**
     * POSTs an empty body to update-incident/{id}/{propertyKey} and puts the new value in the
     * value query parameter. Errors are not thrown: they come back as an OperationStatus with code
     * 500, so callers must check the returned code.
     */
    @Override
    public OperationStatus updateIncidentProperty(long incidentId, String propertyKey, String propertyValue) throws AppException {
        try {
            OperationStatus operationStatus = getResourceTarget()
                    .path(updateIncidentAction)
                    .path(String.valueOf(incidentId))
                    .path(propertyKey)
                    .queryParam("value", propertyValue)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .post(Entity.text(""), OperationStatus.class);

            return operationStatus;

        } catch (Throwable ex) {
            LOGGER.error("Error :: POST update incident property ", ex);
            return new OperationStatus(HttpURLConnection.HTTP_INTERNAL_ERROR, "Error updating incident property");
        }
    }

    private final String openIncidentAction = "open-incident";

    private final String closeIncidentAction = "close-incident";
    
    /**
     * Always throws IllegalStateException, not the UnsupportedOperationException used by
     * addCollection, so a caller that catches only the latter will not catch this.
     */
    @Override
    public OperationStatus updateCollectionAcquisitionSettings(Long collectionId, Boolean externalScanRequested, Boolean fileContentUploadRequested, Boolean markUnknownFilesSuspicious) throws AppException {
        throw new IllegalStateException("API unavailable in the client");
    }
    
    /**
     * POSTs an empty body to open-incident/{id} with a bearerId query parameter. Like
     * closeIncident and updateLock, it reports errors as a 500 OperationStatus rather than
     * throwing.
     */
    @Override
    public OperationStatus openIncident(Long incidentId, String bearerId) throws AppException {
        try {
            OperationStatus operationStatus = getResourceTarget()
                    .path(openIncidentAction)
                    .path(String.valueOf(incidentId))
                    .queryParam("bearerId", bearerId)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .post(Entity.text(""), OperationStatus.class);

            return operationStatus;

        } catch (Throwable ex) {
            LOGGER.error("Error :: POST open incident ", ex);
            return new OperationStatus(HttpURLConnection.HTTP_INTERNAL_ERROR, "Error open incident");
        }
    }

    /**
     * Same request as openIncident, sent to close-incident/{id}.
     */
    @Override
    public OperationStatus closeIncident(Long incidentId, String bearerId) throws AppException {
        try {
            OperationStatus operationStatus = getResourceTarget()
                    .path(closeIncidentAction)
                    .path(String.valueOf(incidentId))
                    .queryParam("bearerId", bearerId)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .post(Entity.text(""), OperationStatus.class);

            return operationStatus;

        } catch (Throwable ex) {
            LOGGER.error("Error :: POST close incident ", ex);
            return new OperationStatus(HttpURLConnection.HTTP_INTERNAL_ERROR, "Error close incident");
        }
    }

    /**
     * Sends the bearerId to update-lock/{id}. A failed call yields a 500 status instead of an
     * exception, so the caller must inspect the code.
     */
    @Override
    public OperationStatus updateLock(Long incidentId, String bearerId) throws AppException {
        try {
            OperationStatus operationStatus = getResourceTarget()
                    .path(updateLockAction)
                    .path(String.valueOf(incidentId))
                    .queryParam("bearerId", bearerId)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .post(Entity.text(""), OperationStatus.class);

            return operationStatus;

        } catch (Throwable ex) {
            LOGGER.error("Error :: POST update lock ", ex);
            return new OperationStatus(HttpURLConnection.HTTP_INTERNAL_ERROR, "Error update lock");
        }
    }
    
    
    /**
     * Three steps run in order. Session activities are cancelled locally. The server is then asked
     * by PUT to move the collection to its error state. Only after that succeeds is any queued
     * batch job for the collection marked ERROR. A server failure throws before the job is
     * touched, but the local cancellation has already happened.
     */
    @Override
    public OperationStatus moveCollectionToError(Long sessionId) throws AppException {
        // cancel the session's activities right away
        SessionTasksAdmin.cancelSessionActivities(sessionId);

        // Declared outside the first try so the second block can return it once the job state has
        // been updated.
        OperationStatus operationStatus;
        try {
            operationStatus = getResourceTarget()
                    .path(moveSessionToErrorAction)
                    .path(sessionId.toString())
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .put(Entity.text(""), OperationStatus.class);

        } catch (Throwable ex) {
            LOGGER.error("Error :: PUT move session to errorred state ", ex);
            throw new AppException(HttpURLConnection.HTTP_INTERNAL_ERROR, String.format("Error moving collection %s to errored state", sessionId), ex);
        }

        // getJob returns null when no job is queued for the collection, and the update is then
        // skipped; the server's status is returned in both cases.
        try {
            // If job had been queued up already, then update job status, so next jobs can be processed.
            CollectionClientBatchManager.Job job = CollectionClientBatchManager.getInstance().getJob(sessionId);
            if (job != null) {
                CollectionClientBatchManager.getInstance().updateState(job.getId(), ClientBatchJobState.ERROR);
            }
            return operationStatus;
        } catch (TskCoreException ex) {
            // A TskCoreException from the batch manager becomes an AppException, even though the
            // server-side move has already succeeded.
            LOGGER.error("Error updating job status for collection id {} status cancelled", sessionId);
            throw new AppException("Error when changing job state for collection " + sessionId);
        }
    }

    private final String createFolderAction = "incident-create-folder";
    
    /**
     * Unlike most actions, the id comes before the action segment: GET
     * {incidentId}/incident-create-folder. Any error, including a null incidentId failing at
     * toString(), becomes an AppException.
     */
    @Override
    public OperationStatus createDatabaseFolderIfNotExists(Long incidentId) throws AppException{
        try {
            OperationStatus operationStatus = getResourceTarget()
                    .path(incidentId.toString())
                    .path(createFolderAction)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(OperationStatus.class);

            return operationStatus;

        } catch (Throwable ex) {
            LOGGER.error("Error :: invoking incident create database folder API ", ex);
            throw new AppException(HttpURLConnection.HTTP_INTERNAL_ERROR, "Error invoking create database folder .", ex);
        }
    }
    
    private final String canConnectAction = "incident-connection";

    /**
     * Sends GET {incidentId}/incident-connection and returns the server's OperationStatus. If the
     * call itself fails it throws an AppException instead, so callers must handle both a returned
     * status and an exception.
     */
    @Override
    public OperationStatus testConnectToIncident(Long incidentId) throws AppException {
        try {
            return getResourceTarget()
                    .path(incidentId.toString())
                    .path(canConnectAction)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(OperationStatus.class);
        } catch (Throwable ex) {
            LOGGER.error("Error :: invoking incident connection API ", ex);
            throw new AppException(HttpURLConnection.HTTP_INTERNAL_ERROR, "Error invoking check incident connection.", ex);
        }
    }
    
    private final String isUpgradingAction = "is-upgrading";

    /**
     * Sends GET {incidentId}/is-upgrading. Any failure is logged and gives an empty Optional, so
     * empty means the answer is unknown, not false.
     */
    @Override
    public Optional<Boolean> isIncidentUpgrading(Long incidentId) throws AppException {
        try {
            return getResourceTarget()
                    .path(incidentId.toString())
                    .path(isUpgradingAction)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<Optional<Boolean>>() {
                    });
        } catch (Throwable ex) {
            LOGGER.error("Error :: invoking isIncidentUpgrading API ", ex);
        }
        
        return Optional.empty();
    }
    
    /**
     * Resolves the incident that owns a collection through get-incident-id/{collectionId}. Both
     * errors and a null id give an empty Optional.
     */
    @Override
    public Optional<Long> getIncidentId(Long collectionId) throws AppException {
        try {
            return getResourceTarget()
                    .path(getIncidentIdByCollectionAction)
                    .path(collectionId.toString())
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<Optional<Long>>() {
                    });
        } catch (Throwable ex) {
            LOGGER.error("Error :: GET getIncidentId by collection id {}. ", collectionId, ex);
        }
        
        return Optional.empty();
    }
}
