/*
 * Declares the incident and collection operations, with JAX-RS annotations naming each path, query
 * or form parameter and Bean Validation constraints on their values. Callers get the
 * implementation through getInstance, which Holder picks once from the runtime mode: a client
 * implementation in CLIENT mode, a server implementation otherwise. The default addCollection
 * combines the name lookup, addIncident and the id-based addCollection into one find-or-create
 * step. IncidentFactory turns the current row of a JDBC ResultSet into an incident object by
 * reading named columns and passing them to create.
 */
package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeConfig;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.FormParam;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.slf4j.LoggerFactory;

public interface IncidentManager {

    /**
     * Numeric-id lookup, bound to the incidentId path parameter and required to be non-null.
     */
    Optional<Incident> getIncident(@NotNull @PathParam("incidentId") long incidentId) throws AppException;

    /**
     * The default addCollection uses this name lookup and creates the incident when the Optional
     * is empty; the name must be non-null and not blank.
     */
    Optional<Incident> getIncident(@NotNull @NotBlank @PathParam("incidentName") String incidentName) throws AppException;

    /**
     * Key and incident id come from path parameters and the new value from the value query
     * parameter; the value must be non-null but, unlike the key, may be blank.
     */
    OperationStatus updateIncidentProperty(@NotNull @PathParam("incidentId") long incidentId,
            @NotNull @NotBlank @PathParam("propertyKey") String propertyKey,
            @NotNull @QueryParam("value") String value) throws AppException;

    /**
     * The name from the incident-name form field must be non-blank; the description has no
     * constraint.
     */
    Incident addIncident(@NotNull @NotBlank @FormParam("incident-name") String incidentName, @FormParam("description") String description)
            throws AppException;

    /**
     * Takes the same three inputs IncidentDeletionTask is built from: the incident id, the bearer
     * id and the deleteCorrelation flag.
     */
    OperationStatus deleteIncident(@NotNull @PathParam("incidentId") long incidentId,
            @QueryParam("bearerId") String bearerId, @NotNull @QueryParam("deleteCorrelation") boolean deleteCorrelation) throws AppException;

    List<Incident> listIncidents() throws AppException;

    /**
     * Id-based overload that the name-based default addCollection delegates to once the incident
     * is known.
     */
    Collection addCollection(Long incidentId,
            String hostName,
            Long createDateTime,
            boolean externalScanRequested,
            boolean fileContentUploadRequested,
            boolean markUnknownFilesSuspicious,
            SessionIngestType source,
            Map<String, Object> acquisitionToolSettings) throws AppException;

    /**
     * Check if the incident exists - if not create it
     * Add the collection data
     *
     *
     * @param incidentName
     * @param incidentDescription
     * @param hostName
     * @param createDateTime
     * @param externalScanRequested
     * @param fileContentUploadRequested
     * @param markUnknownFilesSuspicious
     * @param source
     * @param acquisitionToolSettings
     * @throws AppException
     */
    default Collection addCollection(String incidentName, String incidentDescription, String hostName,
            Long createDateTime,
            boolean externalScanRequested,
            boolean fileContentUploadRequested,
            boolean markUnknownFilesSuspicious,
            SessionIngestType source,
            Map<String, Object> acquisitionToolSettings) throws AppException {

        // Makes the check and the create one step for callers of this method on the same instance,
        // so two concurrent calls with the same new name do not both reach addIncident through
        // here.
        synchronized (this) {
            Incident inc = null;
            Optional<Incident> oInc = getIncident(incidentName);
            if (!oInc.isPresent()) {
                // Creation goes through the object from getInstance rather than through this,
                // while the lock above is held on this.
                inc = IncidentManager.getInstance().addIncident(incidentName, incidentDescription);
            } else {
                inc = oInc.get();
            }
            // Found and newly created incidents both reach this call, and the collection is added
            // under that incident's id.
            return addCollection(inc.getIncidentId(), hostName,
                    createDateTime,
                    externalScanRequested,
                    fileContentUploadRequested,
                    markUnknownFilesSuspicious,
                    source,
                    acquisitionToolSettings);
        }
    }

    /**
     * The collection id is required and must be positive.
     */
    Optional<Collection> getCollection(@NotNull @Positive @PathParam("collectionId") Long collectionId) throws AppException;

    /**
     * Delete the collection
     *
     * @param collectionId
     * @param bearerId
     * @param deleteCorrelation - if true, delete collection info from the correlation DB
     *
     * @return operation status
     * @throws AppException
     */
    OperationStatus deleteCollection(@NotNull @Positive @PathParam("collectionId") Long collectionId,
            @QueryParam("bearerId") String bearerId, @NotNull @QueryParam("deleteCorrelation") Boolean deleteCorrelation) throws AppException;

    OperationStatus cancelCollection(@NotNull @Positive @PathParam("collectionId") Long collectionId) throws AppException;

    OperationStatus moveCollectionToError(@NotNull @Positive @PathParam("collectionId") Long collectionId) throws AppException;

    /**
     * Job name and status are both path parameters and must be non-blank strings.
     */
    OperationStatus setCollectionJobStatus(@NotNull @Positive @PathParam("collectionId") Long collectionId,
            @NotNull @NotBlank @PathParam("jobName") String jobName,
            @NotNull @NotBlank @PathParam("status") String status) throws AppException;

    OperationStatus updateCollectionAcquisitionSettings(Long collectionId, Boolean externalScanRequested, Boolean fileContentUploadRequested, Boolean markUnknownFilesSuspicious) throws AppException;

    List<Collection> listCollections(@NotNull @PathParam("incidentId") long incidentId) throws AppException;

    /**
     * Both ids are primitives, so neither can be null, and no validation annotations apply.
     */
    OperationStatus moveCollection(long collectionId, long targetIncidentId) throws AppException;

    List<Collection> listAllCollections() throws AppException;

    /**
     * Move the given incident from closed to open state
     *
     *
     * @param incidentId
     * @param bearerId
     * @throws AppException
     */
    OperationStatus openIncident(@PathParam("incidentId") @NotNull Long incidentId,
            @QueryParam("bearerId") @NotNull String bearerId
    ) throws AppException;

    /**
     * Move the given incident to closed state and return the status
     *
     * @param incidentId id of the incident
     * @param bearerId   id making call
     *
     * @return success/failure
     * @throws AppException
     */
    OperationStatus closeIncident(@PathParam("incidentId") @NotNull Long incidentId,
            @QueryParam("bearerId") @NotNull String bearerId) throws AppException;

    /**
     * Keep alive for the incident lock
     *
     * @param incidentId
     * @param bearerId
     * @throws AppException
     */
    OperationStatus updateLock(@PathParam("incidentId") @NotNull Long incidentId,
            @QueryParam("bearerId") String bearerId) throws AppException;

    /**
     * Create incident database folder if not exists.
     *
     * @throws AppException
     */
    OperationStatus createDatabaseFolderIfNotExists(@NotNull @PathParam("incidentId") Long incidentId) throws AppException;

    OperationStatus testConnectToIncident(@NotNull @PathParam("incidentId") Long incidentId) throws AppException;

    /**
     * Check if the Incident is being upgraded
     *
     * @param incidentId
     * @throws AppException
     */
    Optional<Boolean> isIncidentUpgrading(@NotNull @PathParam("incidentId") Long incidentId) throws AppException;

    /**
     * Looks up an incident id from a collection id, which must be positive.
     */
    Optional<Long> getIncidentId(@NotNull @Positive @PathParam("collectionId") Long collectionId) throws AppException;

    /**
     * Holder idiom: the static block runs when Holder is first initialized, normally on the first
     * getInstance call, and the JVM runs it only once even under concurrent access.
     */
    class Holder {

        static IncidentManager instance;

        static {
            RuntimeConfig conf = LocalRuntimeConfigMgr.getRuntimeConfig();
            // Only RuntimeMode.CLIENT selects the client implementation; every other mode gets the
            // server implementation.
            if (conf.getMode() == RuntimeMode.CLIENT) {
                instance = new IncidentManagerClientImpl();
            } else {
                instance = new IncidentManagerServerImpl();
            }
        }

    }

    static IncidentManager getInstance() {
        // Returns the same object on every call; the mode is read only once, so a later config
        // change does not switch implementations.
        return Holder.instance;
    }

    /**
     * The type parameter named Incident shadows the imported Incident class, so inside this
     * interface Incident means whatever type the factory produces.
     */
    interface IncidentFactory<Incident> extends Function<ResultSet, Incident> {

        @Override
        default Incident apply(ResultSet resultSet) {
            try {
                return create(
                        resultSet.getString(FieldName.NAME.toString()),
                        resultSet.getLong(FieldName.TIMESTAMP.toString()),
                        resultSet.getLong(FieldName.INCIDENT_ID.toString()),
                        resultSet.getString(FieldName.DESCRIPTION.toString()),
                        resultSet.getString(FieldName.DATABASE_FOLDER.toString()),
                        resultSet.getString(FieldName.DATABASE_NAME.toString())
                );
            } catch (SQLException ex) {
                // An SQLException, such as a missing column, is logged and turned into a null
                // result, so callers must check for null.
                LoggerFactory.getLogger(IncidentFactory.class).error("Error loading incident ", ex);
            }

            return null;
        }

        /**
         * Receives values in the order apply reads them: name, timestamp, id, description,
         * database folder, database name.
         */
        Incident create(String name, long timestamp, long incidentId, String description, String databaseFolder, String databaseName);
    }
}
