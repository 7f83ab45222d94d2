/*
 * Server-side SessionManager exposed as a JAX-RS resource under /api/collections, answering the
 * REST calls sent by SessionManagerClientImpl. Activity queries read the lists kept by
 * SessionTasksAdmin. Cancellations go to SessionTasksAdmin or to LiveAutoCollectionJobManager.
 * Host and pending-id queries go through a CollectionDataaccessService over the system database,
 * with TskCoreException mapped to AppException 500. Per-collection endpoints first look the id up
 * in CachedCollections and answer 404 when it is absent.
 */
package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.api.services.model.HostDTO;
import com.dorrolia.df.cybertriage.api.services.model.ResultWrapper;
import com.dorrolia.df.cybertriage.api.services.model.SessionDTO;
import com.dorrolia.df.cybertriage.api.services.security.Authenticator;
import com.dorrolia.df.cybertriage.core.datamodel.PhaseState;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.codahale.metrics.annotation.Timed;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.collections4.ListUtils;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Authenticator
@Produces("application/json")
@Path("/api/collections")
public class SessionManagerServerImpl implements SessionManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionManagerServerImpl.class);
    /**
     * Built once per instance over the system database provider and shared by getAllHosts and
     * getPendingCollectionIds.
     */
    private final CollectionDataaccessService collDataAccessSvc;

    public SessionManagerServerImpl() {
        this.collDataAccessSvc = new CollectionDataaccessService(CoreDatabaseProvider.get().getSystemDdProvider());
    }

    @GET
    @Timed
    @Override
    @Path("/get-active-collection-ids")
    @Produces(MediaType.APPLICATION_JSON)
    public Set<Long> getActiveCollectionIds() throws AppException {
        // Only the activity list is read, so a collection that has only item queries is not
        // reported here, unlike in getSystemActivity.
        return SessionTasksAdmin.getActiveSessionsWithActivityList().stream()
                .map(e -> e.getKey())
                .collect(Collectors.toSet());
    }

    @GET
    @Timed
    @Override
    @Path("/get-system-activity")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<Long, List<SessionActivity>> getSystemActivity() throws AppException {
        Map<Long, List<SessionActivity>> processingActivity = SessionTasksAdmin.getActiveSessionsWithActivityList()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Item-query activities are folded into the processing map. For a key present in both, the
        // lists are joined with ListUtils.union, so collection 7 with processing [A] and queries
        // [Q] yields [A, Q]. A key found only in the query map is added as is.
        Map<Long, List<SessionActivity>> queryActivity = SessionTasksAdmin.getActiveSessionsWithItemQueryList()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // merge the two maps
        queryActivity.forEach((k, v) -> processingActivity.merge(k, v, (v1, v2) -> ListUtils.union(v1, v2)));

        return processingActivity;
    }

    @Override
    @GET
    @Timed
    @Path("/all-hosts")
    @Produces(MediaType.APPLICATION_JSON)
    public List<HostDTO> getAllHosts(@QueryParam(value = "incident") String incidentName) throws AppException {

        // Replaced by the data access result; pending sessions are then merged into this list.
        List<HostDTO> allHosts = ImmutableList.of();
        try {
            allHosts = collDataAccessSvc.getAllHosts(incidentName);
        } catch (TskCoreException ex) {
            throw new AppException(500, "Get all hosts failed", ex);
        }

        List<SessionDTO> pendingSessions = LiveAutoCollectionJobManager.getInstance().getCurrentPendingSessionsList();
        // With an incident name, pending sessions whose incident name is null or different are
        // dropped; with null, every pending session is kept.
        if (Objects.nonNull(incidentName)) {
            pendingSessions = pendingSessions.stream()
                    .filter(session -> {
                        return (Objects.nonNull(session.getIncidentName())
                                && incidentName.equals(session.getIncidentName()));
                    })
                    .collect(Collectors.toList());
        }

        // Indexed by collection id so each pending session can find its host; a repeated id among
        // the hosts makes Collectors.toMap throw IllegalStateException.
        Map<Long, HostDTO> allHostsMap = allHosts.stream().collect(Collectors.toMap(HostDTO::getCollectionId, Function.identity()));
        for (SessionDTO sessionDTO : pendingSessions) {
            // A pending session with no collection id yet becomes a new host entry. One whose id
            // matches a host marks that host as having a pending remote collection. One whose id
            // matches no host is skipped.
            if (sessionDTO.getCollectionId() == null) {
                allHosts.add(new HostDTO(sessionDTO));
            } else {
                if (allHostsMap.containsKey(sessionDTO.getCollectionId())) {
                    HostDTO hostDTO = allHostsMap.get(sessionDTO.getCollectionId());
                    hostDTO.setPendingRemoteCollection(true);
                }
            }

        }

        return allHosts;
    }

    @PUT
    @Timed
    @Path("/cancel-pending-collection")
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public ResultWrapper<Boolean> cancelPendingCollection(
            @NotNull @Positive @QueryParam("collectionId") Long collectionId
    ) throws AppException {
        LOGGER.info("Cancel Pending collection for collectionId: {} ", collectionId);
        // Returns whatever removePendingCollection reports; the id is not looked up in
        // CachedCollections first.
        boolean result = LiveAutoCollectionJobManager.getInstance().removePendingCollection(collectionId);
        return new ResultWrapper<>(result);
    }

    @PUT
    @Timed
    @Path("/{collectionId}/cancel-all-activities")
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public ResultWrapper<Boolean> cancelAllCollectionActivity(
            @NotNull @Positive @PathParam("collectionId") Long collectionId
    ) throws AppException {

        // Throws 404 for an unknown id; once it passes, the lookup below chooses between
        // cancelling the activities and returning true, or returning false.
        CachedCollections.get().getCollection(collectionId).orElseThrow(() -> new AppException(404, "Collection not found " + collectionId));

        if (CachedCollections.get().getCollection(collectionId).isPresent()) {
            SessionTasksAdmin.cancelSessionActivities(collectionId);
            return new ResultWrapper<>(true);
        } else {
            return new ResultWrapper<>(false);
        }
    }

    @GET
    @Timed
    @Path("/{collectionId}/get-activities")
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public List<SessionActivity> getCollectionActivities(
            @NotNull @Positive @PathParam("collectionId") Long collectionId
    ) throws AppException {

        // An unknown id gives 404 rather than an empty list.
        CachedCollections.get().getCollection(collectionId).orElseThrow(() -> new AppException(404, "Collection not found " + collectionId));
        return SessionTasksAdmin.getSessionActivityList(collectionId);
    }

    @PUT
    @Timed
    @Path("/{collectionId}/cancel-collection")
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    @Override
    public ResultWrapper<Boolean> cancelCollection(@NotNull @Positive @PathParam("collectionId") Long collectionId) throws AppException {
        // Checked for existence the same way; the boolean from SessionTasksAdmin.cancelSession
        // becomes the result.
        CachedCollections.get().getCollection(collectionId).orElseThrow(() -> new AppException(404, "Collection not found " + collectionId));
        return new ResultWrapper<>(SessionTasksAdmin.getInstance().cancelSession(collectionId));
    }

    @GET
    @Timed
    @Path("/get-pending-collection-ids")
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public Set<Long> getPendingCollectionIds() throws AppException {

        try {
            return collDataAccessSvc.getPendingCollectionIds();
        } catch (TskCoreException ex) {
            throw new AppException(500, "Get pending collection ids failed", ex);
        }
    }

    /**
     * Returns false for CANCELED, ERROR, COMPLETED and NOT_REQUESTED, and true for any other
     * state; for example, COMPLETED gives false.
     */
    private boolean canTransitionToErrorOrCancelled(PhaseState currentState) {
        return !(currentState == PhaseState.CANCELED || currentState == PhaseState.ERROR
                || currentState == PhaseState.COMPLETED || currentState == PhaseState.NOT_REQUESTED);
    }
}
