/*
 * Client-side SessionManager that forwards each query or cancel request over HTTPS REST to the
 * server's /api/collections resource. Each call builds a request from getResourceTarget() and
 * appends an action segment that equals the @Path of the matching SessionManagerServerImpl method.
 * It then adds a restApiKey header from GlobalState and deserialises the JSON reply. A Throwable
 * from the JAX-RS client, including one thrown for a non-success reply, is wrapped in an
 * AppException with status 500. It is logged first in all methods except cancelCollection.
 * cancelCollection alone tries a local cancel through LaunchManager before calling the server.
 */
package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.api.services.model.HostDTO;
import com.dorrolia.df.cybertriage.api.services.model.ResultWrapper;
import com.dorrolia.df.cybertriage.client.AbstractRESTApiClient;
import com.dorrolia.df.cybertriage.core.batching.LaunchManager;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SessionManagerClientImpl extends AbstractRESTApiClient implements SessionManager {

    private final static Logger LOGGER = LoggerFactory.getLogger(SessionManagerClientImpl.class);
    /**
     * Template with two %s slots, for a host and a port, handed to the base client.
     */
    static private final String urlTemplate = "https://%s:%s/api/collections";
    private String getActiveSessionCountAction = "get-active-collection-count";
    private String getSystemActivity = "get-system-activity";
    private String getActiveSessionIdsAction = "get-active-collection-ids";
    private String getPendingCollectionIdsAction = "get-pending-collection-ids";
    private final String getAllHostsAction = "all-hosts";
    private final String cancelPendingSessionAction = "cancel-pending-collection";
    private String propertyUpdateAction = "update-property";
    private String stateUpdateAction = "update-state";
    private String cancelAllActivitiesAction = "cancel-all-activities";
    private String getActivitiesAction = "get-activities";
    private String cancelSession = "cancel-collection";

    SessionManagerClientImpl() {
        super(urlTemplate);
    }

    /**
     * Uses a GenericType so the JSON array is read back as a Set of Long ids of collections that
     * have an activity on the server.
     */
    @Override
    public Set<Long> getActiveCollectionIds() throws AppException {
        try {
            Set<Long> results = getResourceTarget().path(getActiveSessionIdsAction)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<Set<Long>>() {
                    });
            return results;
        } catch (Throwable ex) {
            LOGGER.error("Error :: GET Active active Session Ids. ", ex);
            throw new AppException(500, "Error invoking get active collection ids API", ex);
        }
    }

    /**
     * Same behaviour as the interface default: a null incident name, for which the server does not
     * filter pending sessions by incident.
     */
    @Override
    public List<HostDTO> getAllHosts() throws AppException {
        return getAllHosts(null);
    }

    /**
     * The incident name is sent as the incident query parameter that the server's getAllHosts
     * reads.
     */
    @Override
    public List<HostDTO> getAllHosts(String incidentName) throws AppException {
        try {
            List<HostDTO> allHosts = getResourceTarget().path(getAllHostsAction)
                    .queryParam("incident", incidentName)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<List<HostDTO>>() {
                    });

            return allHosts;
        } catch (Throwable ex) {
            LOGGER.error("Exception while processing request.  ", ex);
            throw new AppException(500, "Unknown error occurred.", ex);
        }
    }

    @Override
    public ResultWrapper<Boolean> cancelPendingCollection(Long collectionId) throws AppException {
        try {
            ResultWrapper<Boolean> resultWrapper = getResourceTarget().path(cancelPendingSessionAction)
                    .queryParam("collectionId", collectionId)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .put(Entity.text(""), ResultWrapper.class);

            return resultWrapper;
        } catch (Throwable ex) {
            LOGGER.error("Error :: Active active Collection Count for collection. ", ex);
            throw new AppException(500, "Error invoking collection state Update API", ex);
        }
    }

    /**
     * Returns the server's map from collection id to its processing activities merged with its
     * item-query activities.
     */
    @Override
    public Map<Long, List<SessionActivity>> getSystemActivity() throws AppException {
        try {
            Map<Long, List<SessionActivity>> results = getResourceTarget().path(getSystemActivity)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<Map<Long, List<SessionActivity>>>() {
                    });
            return results;
        } catch (Throwable ex) {
            LOGGER.error("Error :: GET Active active collection Ids. ", ex);
            throw new AppException(500, "Error invoking get active collection ids API", ex);
        }
    }

    /**
     * Unlike cancelPendingCollection, the id is a path segment placed before the action, so id 42
     * targets 42/cancel-all-activities under the base URL.
     */
    @Override
    public ResultWrapper<Boolean> cancelAllCollectionActivity(Long collectionId) throws AppException {
        try {
            ResultWrapper<Boolean> resultWrapper = getResourceTarget().path(collectionId.toString())
                    .path(cancelAllActivitiesAction)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .put(Entity.text(""), ResultWrapper.class);
            return resultWrapper;
        } catch (Throwable ex) {
            LOGGER.error("Error :: Collection State update ", ex);
            throw new AppException(500, "Error invoking collection state Update API", ex);
        }
    }

    @Override
    public List<SessionActivity> getCollectionActivities(Long collectionId)
            throws AppException {

        // Throws NullPointerException before any request is built, and outside the try, so it is
        // not wrapped in AppException.
        Preconditions.checkNotNull(collectionId, "Collection Id cannot be null");
        List<SessionActivity> activityList = Collections.EMPTY_LIST;
        try {
            activityList = getResourceTarget().path(collectionId.toString())
                    .path(getActivitiesAction)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<List<SessionActivity>>() {
                    });
            return activityList;
        } catch (Throwable ex) {
            LOGGER.error("Error :: Cannot get collection activity list", ex);
            throw new AppException(500, "Error invoking collection activities get api", ex);
        }
    }

    @Override
    public ResultWrapper<Boolean> cancelCollection(Long collectionId) throws AppException {
        try {
            // LaunchManager is tried first; only when it reports false is the server's
            // cancel-collection endpoint called.
            boolean cancelled = LaunchManager.cancelForCollection(collectionId);
            if (cancelled) {
                return new ResultWrapper<>(cancelled);
            } else {
                ResultWrapper<Boolean> resultWrapper = getResourceTarget().path(collectionId.toString())
                        .path(cancelSession)
                        .request(MediaType.APPLICATION_JSON)
                        .header("restApiKey", GlobalState.getRestAPIKey())
                        .put(Entity.text(""), ResultWrapper.class);
                return resultWrapper;
            }
        } catch (Throwable ex) {
            // Errors from the local or the remote attempt are wrapped with the collection id in
            // the message but are not logged here.
            throw new AppException(500, "Error cancelling collection " + collectionId, ex);
        }
    }

    /**
     * Pending ids come from the server, which reads them through its data access service.
     */
    @Override
    public Set<Long> getPendingCollectionIds() throws AppException {
        try {
            Set<Long> results = getResourceTarget().path(getPendingCollectionIdsAction)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<Set<Long>>() {
                    });
            return results;
        } catch (Throwable ex) {
            LOGGER.error("Error :: GET pending collection ids. ", ex);
            throw new AppException(500, "Error invoking get pending collection ids API", ex);
        }
    }
}
