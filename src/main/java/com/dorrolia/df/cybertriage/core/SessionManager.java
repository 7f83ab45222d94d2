package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.api.services.model.HostDTO;
import com.dorrolia.df.cybertriage.api.services.model.ResultWrapper;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

/**
 * Service which exposes methods to query current session state
 */
public interface SessionManager {

    /**
     * Get the set of all active collection IDs
     *
     * @return the Set of all active collection Ids
     * @throws com.dorrolia.df.cybertriage.exception.AppException
     */
    Set<Long> getActiveCollectionIds() throws AppException;

    /**
     * Get the activities of all active collections
     *
     * @return map of collection id to its activities
     * @throws AppException
     */
    Map<Long, List<SessionActivity>> getSystemActivity() throws AppException;

    /**
     * Get a list of all hosts from CTS.
     *
     * @return list of all hosts
     * @throws AppException
     */
    default List<HostDTO> getAllHosts() throws AppException {
        // A null incident name means no incident filter. The server implementation filters only
        // when a name is given.
        return getAllHosts(null);
    }

    /**
     * Get a list of all hosts for an incident from CTS.
     *
     * @param incidentName The name of the incident.
     *
     * @return list of all hosts
     * @throws AppException
     */
    List<HostDTO> getAllHosts(@QueryParam(value = "incident") String incidentName) throws AppException;

    /**
     * Cancel pending collection
     *
     * @param collectionId the id of a collection to cancel
     * @return whether the pending collection was cancelled
     * @throws AppException
     */
    ResultWrapper<Boolean> cancelPendingCollection(
            @NotNull @Positive @QueryParam("collectionId") Long collectionId
    ) throws AppException;

    /**
     * Cancel all collections activity with given Id. Collection is not deleted
     *
     * @param collectionId collection id
     * @return whether the activities were cancelled
     * @throws AppException
     */
    ResultWrapper<Boolean> cancelAllCollectionActivity(
            @NotNull @Positive @PathParam("collectionId") Long collectionId
    ) throws AppException;

    /**
     * Get the list of active activities of given collection
     *
     * @param collectionId collection id
     * @return the list of activities of a collection
     * @throws AppException
     */
    List<SessionActivity> getCollectionActivities(@NotNull @Positive @PathParam("collectionId") Long collectionId
    ) throws AppException;

    /**
     * cancel running collection with given Id
     *
     * @param collectionId collection id
     * @return whether the collection was cancelled
     * @throws AppException
     */
    @Deprecated
    ResultWrapper<Boolean> cancelCollection(
            @NotNull @Positive @PathParam("collectionId") Long collectionId
    ) throws AppException;

    /**
     * Get the set of all pending collection ids.
     *
     * @return set of pending collection ids
     * @throws AppException
     */
    Set<Long> getPendingCollectionIds() throws AppException;

    /**
     * Get a SessionManager instance for client or server
     *
     * @return the SessionManager for the current runtime mode
     */
    public static SessionManager getInstance() {
        // Holder is initialized on the first call, and JVM class initialization makes that lazy
        // and thread-safe. The runtime mode is read once at that point, so later mode changes do
        // not switch the implementation.
        return Holder.instance;
    }

    static class Holder {

        /**
         * CLIENT mode calls the server over REST. Every other mode uses the server implementation,
         * which reads the local system database.
         */
        static SessionManager instance
                = LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT
                        ? new SessionManagerClientImpl()
                        : new SessionManagerServerImpl();
    }
}
