/*
 * Serves a JSON REST resource under /api/incidents that creates, finds, lists, updates and deletes
 * incidents and the collections inside them. Incident rows are read and written with SQL through
 * the system database provider. Each collection is backed by an Image data source in its
 * incident's own database, plus a collection row and a job-state row written through
 * CollectionDataaccessService. Work that touches an incident database first takes a shared or
 * exclusive lock from IncidentLockManager, keyed by incident id and a bearer id. Successful
 * changes go into the CachedIncidents and CachedCollections caches and are announced on the async
 * GlobalEventManager. Deletions are queued as tasks on SessionTasksAdmin rather than run inline.
 */
package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.api.services.security.Authenticator;
import com.dorrolia.df.cybertriage.core.batching.CollectionClientBatchManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.ClientBatchJobState;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.PhaseState;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.db.CTAppInfoTable;
import com.dorrolia.df.cybertriage.core.db.DBProvider;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.CollectionUpdatedEvent;
import com.dorrolia.df.cybertriage.core.event.psa.IncidentUpdateEvent;
import com.dorrolia.df.cybertriage.core.event.psa.NewCollectionEvent;
import com.dorrolia.df.cybertriage.core.event.psa.NewIncidentEvent;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.upgrade.IncidentDatabaseUpgrader;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.timeline.TimelineEventPersistenceManager;
import com.dorrolia.df.cybertriage.utils.CTHostIDGenerationUtil;
import com.dorrolia.df.cybertriage.utils.CTNameValidator;
import com.dorrolia.df.cybertriage.utils.FileUtils;
import com.dorrolia.df.cybertriage.utils.JSONUtil;
import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.DataSource;
import org.sleuthkit.datamodel.Host;
import org.sleuthkit.datamodel.HostAddress;
import org.sleuthkit.datamodel.Image;
import org.sleuthkit.datamodel.Score;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every endpoint here produces JSON. One instance holds a single generated bearer id, and the
 * shared locks it takes for its own work are recorded under that id rather than under a caller's.
 */
@Authenticator
@Produces(MediaType.APPLICATION_JSON)
@Path("/api/incidents")
public class IncidentManagerServerImpl implements IncidentManager {

   private static final Logger LOGGER = LoggerFactory.getLogger(IncidentManagerServerImpl.class);
   /**
    * Concatenated into each incident SQL statement below, so all incident reads and updates here
    * go to this one table.
    */
   public final static String INCIDENT_TABLE_NAME = "ct_incident";

   /**
    * The lambda only forwards its six arguments to the Incident constructor; the lookups below
    * reach it through apply with the current result-set row.
    */
   private final IncidentFactory<Incident> incidentFactory = (n, t, id, d, f, db) -> new Incident(n, t, id, d, f, db);
   /**
    * Forwards its twenty arguments, by position, to the Collection constructor. Both addCollection
    * and getCollectionFromImage build collections through it, so their argument order must match
    * CollectionFactory exactly.
    */
   private final CollectionFactory<Collection> sessionFactory = (q, sid, srcId, sName, sDate, toolVersion, ingestType, extAutProgram, 
           collectFiles, markUnknownFiles, ss, ps1, ps2, phaseState3, phaseState4, ipAddr, types, n, s, isRamOn) -> 
           new Collection(q, sid, srcId, sName, sDate, toolVersion, ingestType, extAutProgram, collectFiles, markUnknownFiles, ss, ps1, ps2, phaseState3,
           phaseState4, ipAddr, types, n, s, isRamOn);
   /**
    * Wraps the collection-row and job-state operations. It is built on the same system database
    * provider as the incident queries.
    */
   private final CollectionDataaccessService collectionDataService;

   static final String INCIDENT_NAME_COL = "incident_name";
   
   /**
    * Set once per instance and used as the lock owner whenever this class takes a shared lock for
    * itself. Endpoints that receive a bearerId query parameter shadow this field and lock under
    * the caller's id instead.
    */
   private final String bearerId;
   private final DBProvider dbProvider;
   
   /**
    * The assignment order matters: dbProvider must be set before the CollectionDataaccessService
    * is built, because that service is handed this.dbProvider.
    */
   IncidentManagerServerImpl() {
       this.dbProvider = CoreDatabaseProvider.get().getSystemDdProvider();
       this.bearerId = CTHostIDGenerationUtil.generateBearerIdForClient();
       this.collectionDataService = new CollectionDataaccessService(this.dbProvider);
   }

   /**
    * Runs one parameterised query for the id. Its handler reads at most the first row, so the
    * result is an empty Optional when no row matches. A database failure is logged and also turned
    * into an empty Optional, so callers cannot tell it apart from a missing incident.
    */
   @Override
   @GET
   @Timed
   @Path("get-incident-by-id/{incidentId}")
   public Optional<Incident> getIncident(@NotNull @PathParam("incidentId") long incidentId) throws AppException {
      try {
         return dbProvider.executeQueryStatement("SELECT * FROM " + INCIDENT_TABLE_NAME + " WHERE "
                 + FieldName.INCIDENT_ID.toString() + " = ?", (ps) -> {
                            // Binds the id to the single placeholder, so the id is never spliced
                            // into the SQL text.
                            ps.setLong(1, incidentId);
                         },
                        (ResultSet resultSet) -> {
                           List<Incident> _iList = new ArrayList<>();
                           // Uses if rather than while, so only the first matching row is ever
                           // turned into an Incident.
                           if (resultSet.next()) {
                              Incident _inc = incidentFactory.apply(resultSet);
                              _iList.add(_inc);
                           }
                           return _iList.stream().findFirst();
                        });
      } catch (TskCoreException ex) {
         LOGGER.error("Error looking up incident by id {} ", incidentId, ex);
         return Optional.empty();
      }
   }

   /**
    * Matches names without regard to case: the stored name is lowered in SQL and the argument is
    * lowered and trimmed in Java. For example, " Case-A " is sent as "case-a", which matches a
    * stored "CASE-A".
    */
   @Override
   @GET
   @Timed
   @Path("get-incident-by-name/{incidentName}")
   public Optional<Incident> getIncident(@NotNull @NotBlank @PathParam("incidentName") String incidentName) throws AppException {
      try {
         return dbProvider.executeQueryStatement("SELECT * FROM " + INCIDENT_TABLE_NAME + " WHERE "
                         + "LOWER(" + FieldName.NAME.toString() + ") = ?",
                        (ps) -> {
                           // Lowering in Locale.ENGLISH keeps the match independent of the JVM
                           // default locale; under a Turkish default, for instance, "I" would not
                           // lower to "i".
                           ps.setString(1, incidentName.toLowerCase(Locale.ENGLISH).trim());
                        },
                        (ResultSet resultSet) -> {
                           List<Incident> _iList = new ArrayList<>();
                           if (resultSet.next()) {
                              Incident _inc = incidentFactory.apply(resultSet);
                              _iList.add(_inc);
                           }
                           return _iList.stream().findFirst();
                        }
                );
      } catch (TskCoreException ex) {
         LOGGER.error("Error looking up incident by name {} ", incidentName, ex);
         return Optional.empty();
      }
   }

   /**
    * Returns the existing incident when one with the same name, ignoring case and surrounding
    * spaces, is already stored. Otherwise it creates the incident database, caches the new
    * incident and posts a NewIncidentEvent. Calling it twice with the same name therefore yields
    * the same incident.
    */
   @Override
   @POST
   @Timed
   @Path("add-incident")
   public Incident addIncident(@NotNull @NotBlank @FormParam("incident-name") String incidentName,
           @FormParam("description") String description) throws AppException {
      // The raw, untrimmed name is validated, and a rejected name fails with status 500 before any
      // lock or database work.
      if (!CTNameValidator.isValidIncidentName(incidentName)) {
         throw new AppException(500,
                 "Incident creation failed." + " Incident Name contains characters that are not allowed.\nAllowed characters are A-Za-z0-9-_()"); //NON-NLS
      }
      
      try {
          // The name check and the creation share this block, so two concurrent calls on one
          // instance cannot both create the same name. The block uses the same monitor as the
          // synchronized addCollection, so incident creation and collection creation run one at a
          // time on this instance.
          synchronized(IncidentManagerServerImpl.this) {
              String normalizedIncidentName = incidentName.trim();
              // Uses the case-insensitive name lookup. Adding "Alpha" after "alpha" exists returns
              // the stored "alpha" incident unchanged, and its description is not updated.
              Optional<Incident> _inc = getIncident(normalizedIncidentName);
              if (_inc.isPresent()) {
                 return _inc.get();
              }

              // The cache is filled before the event is posted, so the new incident is already in
              // CachedIncidents when NewIncidentEvent goes out.
              Incident newIncident = IncidentDatabaseProvider.getInstance().createIncidentDatabase(normalizedIncidentName, description);
              CachedIncidents.get().addIncident(newIncident);
              GlobalEventManager.getAsync().postEvent(new NewIncidentEvent(newIncident.getIncidentId()));
              return newIncident;
          }
      } catch (UnsatisfiedLinkError ule) {
          LOGGER.error("Error Creating incident, Name: {}, Description : {} ", incidentName, description, ule);
          throw new AppException(500,
                  " Incident Creation Failed." + " \nPlease close all other Cyber Triage or Autopsy instances"
                          + " and restart this application.", ule); // NON-NLS
      } catch (Throwable ex) {
          LOGGER.error("Error Creating incident, Name: {}, Description : {} ", incidentName, description, ex);
          throw new AppException(500,
                  "Incident creation failed", ex);                                                 // NON-NLS
      }
   }

   /**
    * Returns only rows whose active flag equals 1. A database failure is logged and turned into an
    * empty list, which looks the same as having no incidents.
    */
   @Override
   @GET
   @Timed
   @Path("list-incidents")
   public List<Incident> listIncidents() {
      try {
         LOGGER.debug("SELECT * FROM {}", INCIDENT_TABLE_NAME); //NON-NLS
         List<Incident> incidents = dbProvider.executeQueryString(
                 " SELECT * "
                 + " FROM " + INCIDENT_TABLE_NAME + " WHERE " + FieldName.IS_ACTIVE.toString() + " = 1",
                 (resultSet) -> {
                    List<Incident> _iList = new ArrayList<>();
                    //check records
                    while (resultSet.next()) {
                       Incident _inc = incidentFactory.apply(resultSet);
                       _iList.add(_inc);
                    }
                    return _iList;
                 });
         return incidents;
      } catch (TskCoreException ex) {
         LOGGER.error("Error looking up incident list", ex); //NON-NLS
         return Collections.EMPTY_LIST;
      }
   }

   /**
    * Answers 404 when the incident is missing. Otherwise it tries an exclusive lock under the
    * caller's bearer id. On success it queues an IncidentDeletionTask and answers 202, meaning the
    * deletion runs later. The exclusive lock is not released here; the bearer id is handed to the
    * task.
    */
   @Override
   @DELETE
   @Timed
   @Path("delete-incident/{incidentId}")
   public OperationStatus deleteIncident(@NotNull @PathParam("incidentId") long incidentId,
                                         @QueryParam("bearerId") String bearerId,
                                         @NotNull @QueryParam("deleteCorrelation") boolean deleteCorrelation) throws AppException {
      Incident incident = getIncident(incidentId).orElseThrow(() -> new AppException(404,
              String.format("Incident not found for id %d", incidentId)));

      // The exclusive lock is refused while any other holder, such as an addCollection in
      // progress, holds a lock on this incident.
      boolean canDeleteIncident = IncidentLockManager.get().tryExclusive(incidentId, bearerId);
      if (canDeleteIncident) {
         IncidentDeletionTask incidentDeletionTask = new IncidentDeletionTask(incident, deleteCorrelation, bearerId);
          SessionTasksAdmin.getInstance().submitTask(incidentDeletionTask);
          return new OperationStatus(202, "Incident marked for deletion");
      } else {
          // Logs the current lock table so the cause of the 409 conflict can be traced.
          IncidentLockManager.get().logLocks();
          return new OperationStatus(
                  409,
                  String.format("Unable to delete incident %s as another Collection is being processed for this incident. \n\nPlease try again after some time.", incident.getName())
          );
      }
   }

   /**
    * Builds the JSON stored as an image's acquisition-tool settings. It starts from a copy of the
    * given map, or an empty map when null, then overwrites four keys and serialises the result.
    * For example, {"tool":"x"} with true, false, true and "LIVE" becomes a five-key JSON object.
    * Null Boolean arguments are stored as null values.
    */
   private String generateAcquisitionSettingsStr(Map<String, Object> acquisitionToolSettings, Boolean externalScanRequested, 
           Boolean fileContentUploadRequested, Boolean markUnknownFIlesSuspicious, String ingestType) 
           throws JsonProcessingException {
       
       if (acquisitionToolSettings == null) {
           acquisitionToolSettings = new HashMap<>();
       } else {
           // Copying keeps the caller's map unchanged and also works when the caller passed an
           // unmodifiable map.
           acquisitionToolSettings = new HashMap<>(acquisitionToolSettings);
       }
       
       acquisitionToolSettings.put("externalScanRequested", externalScanRequested);
       acquisitionToolSettings.put("fileContentUploadRequested", fileContentUploadRequested);
       acquisitionToolSettings.put("markUnknownFilesSuspicious", markUnknownFIlesSuspicious);
       acquisitionToolSettings.put("ingestType", ingestType);
       
       String json = JSONUtil.toString(acquisitionToolSettings);
       return json;
   }
   
   /**
    * Creates an image table within the incident database that can be used to
    * store files. Also creates an entry in the collection table for the incident database.
    *
    * @param incidentId Incident Id
    * @param hostName
    * @return Session object with entry in collection table and file table
    * @throws AppException
    */
   @Override
   public synchronized Collection addCollection(Long incidentId, String hostName, Long collectionTimestamp, 
           boolean externalScanRequested, boolean fileContentUploadRequested, boolean markUnknownFilesSuspicious, 
           SessionIngestType ingestType, Map<String, Object> acquisitionToolSettings) throws AppException {
      // Guava throws NullPointerException here, not AppException, so a null id or host fails
      // before any disk, lock or database work.
      Preconditions.checkNotNull(incidentId, "Non null incident Id is required. Null was passed in.");
      Preconditions.checkNotNull(hostName, "Non null hostName is required. Null was passed in.");
      
      // Checked before the lock and before any rows are written, so a low-disk rejection leaves
      // nothing to undo.
      if(!FileUtils.isMinIngestDiskSpaceAvailable()){
            LOGGER.error("Error creating collection. Not enough disk space");
            throw new AppException(500, 
                    "Add collection failed. System is low on disk space. Cyber Triage requires at least 3GB of free space."); //NON-NLS
      }
      
      // The lower-cased, trimmed host name is the one used for the collection row, the image and
      // the returned Collection; " WS-01 " becomes "ws-01".
      final String normalizedHostname = hostName.toLowerCase(Locale.ENGLISH).trim();
      
      // A shared lock under this server's own bearer id is held while the collection is built. A
      // concurrent exclusive request such as deleteIncident is refused with 409 in the meantime.
      // Once granted, the lock is released in the finally block on every path.
      if (!IncidentLockManager.get().tryNonExclusive(incidentId, this.bearerId)) {
         IncidentLockManager.get().logLocks();
         throw new AppException(409, "Add collection failed. The incident is locked by another operation."); //NON-NLS
      }

      // The outer try turns database and JSON failures into a 500 AppException, and its finally
      // releases the shared lock taken just above.
      try {
         // The settings JSON is built before any insert, so a serialisation failure leaves no
         // collection row behind.
         String acquisitionSettings = generateAcquisitionSettingsStr(acquisitionToolSettings, externalScanRequested,
                 fileContentUploadRequested, markUnknownFilesSuspicious, ingestType.name());
         // The collection row is inserted first because its generated id is needed to create the
         // image and the job row.
         Long collectionId = collectionDataService.insertCollection(incidentId,
                 normalizedHostname, collectionTimestamp); 
         // The inner try deletes the collection row if creating the image or the job row fails,
         // then rethrows the exception so the outer catch reports it.
         try {      
            // Creates the Image data source in the incident database and tags it with the
            // collection id and the settings JSON; the image id then links back to the collection
            // row.
            Image image = IncidentDatabaseProvider.getInstance().createCollectionImage(incidentId, normalizedHostname, 
                    collectionId, acquisitionSettings);

            // commit to the collection/incident db
            collectionDataService.updateDatasrcId(collectionId, image.getId());
    
            // Sets the starting states. Phase 1 is NOT_STARTED and phase 2 is UNKNOWN. The
            // hash-scan and upload phases are NOT_STARTED only when requested, otherwise
            // NOT_REQUESTED. For example, external scan true and upload false give ms NOT_STARTED
            // and fileUpload NOT_REQUESTED.
            SessionState sessionState = SessionState.CREATED;
            PhaseState p1 = PhaseState.NOT_STARTED;
            PhaseState p2 = PhaseState.UNKNOWN;
            PhaseState ms = externalScanRequested ? PhaseState.NOT_STARTED : PhaseState.NOT_REQUESTED;
            PhaseState fileUpload = fileContentUploadRequested ? PhaseState.NOT_STARTED : PhaseState.NOT_REQUESTED;
                    
            // insert entry in job tracking table for the collection. 
            collectionDataService.insertCollectionJob(collectionId, sessionState, p1, p2, ms, fileUpload,
                externalScanRequested, fileContentUploadRequested);

            // Nothing has been collected yet, so the IP address is null, the data-type list is
            // empty, both score counts are 0 and skip-file-contents is false.
            Collection newCollection = sessionFactory.create(incidentId, collectionId, image.getId(), normalizedHostname,
                     collectionTimestamp, image.getAcquisitionToolVersion(), ingestType, externalScanRequested, 
                    fileContentUploadRequested, markUnknownFilesSuspicious, sessionState, p1, p2, ms, fileUpload, null,
                     Collections.EMPTY_LIST, 0L, 0L, false);
            // The collection is cached and its timeline database is ensured before
            // NewCollectionEvent is posted, so both exist when the event goes out.
            CachedCollections.get().addNewSession(newCollection);

            TimelineEventPersistenceManager.createDatabaseIfNotExists(newCollection);
            GlobalEventManager.getAsync().postEvent(new NewCollectionEvent(newCollection.getCollectionId()));
            return newCollection;
         } catch (TskCoreException ex) {
            LOGGER.error("TSK Core Exception raised", ex);
            //cleanup
            try {
               // A failure during cleanup is only logged, so the original exception, not the
               // cleanup one, is the one rethrown.
               collectionDataService.deleteCollection(collectionId);
            } catch (TskCoreException exx) {
               LOGGER.error("TSK Core Exception raised", exx);
            }
            throw ex;
         }
      } catch (TskCoreException | JsonProcessingException ex) {
         LOGGER.error("Error creating collection", ex); //NON-NLS
         throw new AppException(500, "Add collection failed. ", ex);                                                                                                                                        //NON-NLS
      } finally {
         // Runs on every path after the lock was granted, success or failure, so the incident is
         // never left with this instance's shared lock.
         IncidentLockManager.get().releaseNonExclusive(incidentId, this.bearerId);
      }
   }

   /**
    * Delete collection and all associated tracking information. Files and folders
    * will be delete asynchronously
    * 
    * @param collectionId Collection Id
    * @throws AppException 
    */
    @Override
    @DELETE
    @Timed
    @Path("delete-collection/{collectionId}")
    public OperationStatus deleteCollection(@NotNull @Positive @PathParam("collectionId") Long collectionId,
                                             @QueryParam("bearerId") String bearerId,
                                             @NotNull @QueryParam("deleteCorrelation") Boolean deleteCorrelation) throws AppException {

        // Collections are looked up only in CachedCollections; a collection missing from the cache
        // gets a 404 even if it is stored.
        Collection session = CachedCollections.get().getCollection(collectionId)
                .orElseThrow(() -> new AppException(404, String.format("Collection not found for collection id %d", collectionId)));

        // Two gates must both pass: an exclusive lock on the owning incident under the caller's
        // bearer id, then a free processing slot.
        if (IncidentLockManager.get().tryExclusive(session.getIncidentId(), bearerId)) {

            // When no slot is free, the exclusive lock just taken is released before answering
            // 429, so a busy system does not leave the incident locked.
            if (SessionTasksAdmin.tryReserveSessionSpotIfBandwidthAvailable(collectionId)) {
                // On success the exclusive lock stays held and the caller's bearer id goes to the
                // task, as in deleteIncident.
                SessionDeletionTask sessionDeletionTask = new SessionDeletionTask(session, deleteCorrelation, bearerId);
                SessionTasksAdmin.getInstance().submitTask(sessionDeletionTask);
                return new OperationStatus(202, "Host marked for deletion"); //NON-NLS
            } else {
                IncidentLockManager.get().releaseExclusive(session.getIncidentId(), bearerId);
                LOGGER.warn("Collection delete request rejected, Not enough bandwidth to delete collection");
                return new OperationStatus(
                        429, //NON-NLS
                        String.format("Unable to delete Host %s (Collection Id: %d) as the system has reached the maximum simultaneous processing limits.\n\nPlease try again after some time.",
                                session.getHostName(), collectionId, session.getIncidentName()));
            }
        } else {
            IncidentLockManager.get().logLocks();
            return new OperationStatus(409,
                    String.format("Unable to delete Host %s (Collection Id: %d) as another Collection is being processed for this incident(%s). \n\nPlease try again after some time.",
                            session.getHostName(), collectionId, session.getIncidentName()));
        }

    }
      
    /**
     * Reads the image's stored settings JSON, replaces the three flags while keeping the stored
     * ingestType and any other keys, and writes it back with the same tool name and version. Only
     * then does it copy the flags onto the cached Collection and post a CollectionUpdatedEvent.
     */
    @Override
    public OperationStatus updateCollectionAcquisitionSettings(Long collectionId, Boolean externalScanRequested, 
            Boolean fileContentUploadRequested, Boolean markUnknownFilesSuspicious) throws AppException {
        Collection session = CachedCollections.get()
                .getCollection(collectionId)
                .orElseThrow(() -> new AppException(404, String.format("Collection not found for collection id %d", collectionId)));
        
        try {
            IncidentLockManager.get().tryNonExclusive(session.getIncidentId(), this.bearerId);

            Image image = IncidentDatabaseProvider.getInstance().getCollectionImage(collectionId);
            String currentSettings = image.getAcquisitionToolSettings();
            String mName = image.getAcquisitionToolName();
            String mVer = image.getAcquisitionToolVersion();

            // toMap throws IOException when the stored settings cannot be parsed; that is reported
            // as a 500 together with database failures.
            Map<String, Object> settingsmap = JSONUtil.toMap(currentSettings);
            // ingestType is read back from the stored map and written again, so an update never
            // changes a collection's ingest type.
            String settings = generateAcquisitionSettingsStr(settingsmap, externalScanRequested, fileContentUploadRequested, 
                    markUnknownFilesSuspicious, (String)settingsmap.get("ingestType"));

            image.setAcquisitionToolDetails(mName, mVer, settings);

            // The cached object is changed only after the image write succeeds, so a failed write
            // leaves the cached flags as they were.
            session.setExternalScanRequested(externalScanRequested);
            session.setFileContentUploadRequested(fileContentUploadRequested);
            session.setMarkUnknownFilesSuspicious(markUnknownFilesSuspicious);

            GlobalEventManager.getAsync().postEvent(new CollectionUpdatedEvent(collectionId, session));

            return new OperationStatus(200, "OK");
        }  catch (TskCoreException | IOException ex) {
            LOGGER.error("Error updating the acquisition settings collections id", collectionId, ex);
            throw new AppException(500, "Settings update failed", ex);
        } finally {
            // Releases this instance's shared lock on the incident whether the update succeeded or
            // failed.
            IncidentLockManager.get().releaseNonExclusive(session.getIncidentId(), this.bearerId);
        }
    }

    /**
     * Cancels the collection's processing and marks its states as cancelled.
     *
     * @param collectionId
     */
   @Override
   @PUT
   @Timed
   @Path("cancel-collection/{collectionId}")
   public OperationStatus cancelCollection(@NotNull @Positive @PathParam("collectionId") Long collectionId) throws AppException {
       // Changes the cached Collection first: the ingest state is set to CANCELED before and after
       // SessionTasksAdmin cancels the running work, then all four phases are set to CANCELED.
       // After that it writes the cancelled states to the job table and posts an update event.
       Collection session = CachedCollections.get()
               .getCollection(collectionId)
               .orElseThrow(() -> new AppException(404, String.format("Collection not found for collection id %d", collectionId)));
      session.setIngestState(SessionState.CANCELED);
      SessionTasksAdmin.getInstance().cancelSession(collectionId);
      session.setIngestState(SessionState.CANCELED);
      session.setPhase1State(PhaseState.CANCELED);
      session.setPhase2State(PhaseState.CANCELED);
      session.setMalwareHashScanState(PhaseState.CANCELED);
      session.setMalwareFileUploadState(PhaseState.CANCELED);
      
      try {
          // If this write fails, the cached Collection already shows CANCELED while the stored
          // states are unchanged, and the caller gets an AppException instead of the 200 status.
          this.collectionDataService.updateJobStatesToCancelled(collectionId);
          GlobalEventManager.getAsync().postEvent(new CollectionUpdatedEvent(collectionId, session));
      } catch (TskCoreException ex) {
          LOGGER.error("Error updating job status Collection id {} status cancelled", collectionId);
          throw new AppException("Error cancelling collection " + collectionId );        // NON-NLS
      }
      
      return new OperationStatus(200, "OK"); //NON-NLS
   }

    /**
     * When the collection state transition process encounters an unexpected
     * error and cannot be recovered, calling this method will set the collection
     * state as error. Application processes running in the background will stop that
     * collection from being in processed/
     *
     * @param collectionId
     */
   @Override
   @PUT
   @Timed
   @Path("move-collection-to-error/{collectionId}")
   public OperationStatus moveCollectionToError(@NotNull @Positive @PathParam("collectionId") Long collectionId) throws AppException {
       // Stops any running work first, then puts the ingest state and all four phases of the
       // cached collection into ERROR, stores those states and posts an update event.
       LOGGER.info("Moving collection {} to error.", collectionId);
       Collection session = CachedCollections.get()
               .getCollection(collectionId)
               .orElseThrow(() -> new AppException(404, String.format("Collection not found for collection id %d", collectionId)));
      SessionTasksAdmin.getInstance().cancelSession(collectionId);
      session.setIngestState(SessionState.ERROR);
      session.setPhase1State(PhaseState.ERROR);
      session.setPhase2State(PhaseState.ERROR);
      session.setMalwareHashScanState(PhaseState.ERROR);
      session.setMalwareFileUploadState(PhaseState.ERROR);
      
      try {
          this.collectionDataService.updateJobStatesToError(collectionId);
          GlobalEventManager.getAsync().postEvent(new CollectionUpdatedEvent(collectionId, session));
      } catch (TskCoreException ex) {
          LOGGER.error("Error updating job status Collection id {} status cancelled", collectionId);
          throw new AppException("Error when changing collection state" + collectionId );
      }
      
      // Only in STAND_ALONE mode is the client batch job for the collection also set to ERROR. A
      // null job means none is tracked, and that step is skipped.
      if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.STAND_ALONE) {
         try {
            CollectionClientBatchManager.Job job = CollectionClientBatchManager.getInstance().getJob(collectionId);
            if(job != null)  {
               CollectionClientBatchManager.getInstance().updateState(job.getId(), ClientBatchJobState.ERROR);
            }
         } catch (TskCoreException ex) {
            LOGGER.error("Error updating job status for collection id {} status cancelled", collectionId);
            throw new AppException("Error when changing job state for collection " + collectionId);
         }
      }
      
      return new OperationStatus(200, "OK"); //NON-NLS
   }

    /**
     * Sets one state field of a collection. jobName picks which of the five state columns to
     * change, and status is parsed into that column's enum. For example, the JSON name of
     * PHASE1_STATE with status CANCELED sets phase 1 in the cache, then stores it in the job table
     * under fn.toString().
     */
    @Override
    @PUT
    @Timed
    @Path("setCollectionJobStatus/{collectionId}/{jobName}/{status}")
    public OperationStatus setCollectionJobStatus(@NotNull @Positive @PathParam("collectionId") Long collectionId,
                                                  @NotNull @NotBlank @PathParam("jobName") String jobName,
                                                  @NotNull @NotBlank @PathParam("status") String status) throws AppException {
        Collection collection = CachedCollections.get()
                .getCollection(collectionId)
                .orElseThrow(() -> new AppException(404, String.format("Collection not found for collection id %d", collectionId)));

        try {
            FieldName fn = FieldName.fromJSONString(jobName);
            // Starts blank; each case in the switch either assigns it or throws, so a blank value
            // skips the database write below.
            String _st = "";
            switch (fn) {
                case COLLECTION_STATE:
                    // Ingest states use SessionState.valueOf, which needs the exact constant name,
                    // so a lowercase or unknown status throws IllegalArgumentException and ends as
                    // a 500. Phase states go through PhaseState.stringToEnum instead.
                    _st = SessionState.valueOf(status).toString();
                    LOGGER.info("Setting collection ingest state to {}", _st);
                    collection.setIngestState(SessionState.valueOf(status));
                    break;
                case PHASE1_STATE:
                    _st = PhaseState.stringToEnum(status).toString();
                    collection.setPhase1State(PhaseState.stringToEnum(status));
                    break;
                case PHASE2_STATE:
                    _st = PhaseState.stringToEnum(status).toString();
                    collection.setPhase2State(PhaseState.stringToEnum(status));
                    break;
                case MALWARE_SCAN_HASH_STATE:
                    _st = PhaseState.stringToEnum(status).toString();
                    collection.setMalwareHashScanState(PhaseState.stringToEnum(status));
                    break;
                case MALWARE_SCAN_FILE_UPLOAD_STATE:
                    _st = PhaseState.stringToEnum(status).toString();
                    collection.setMalwareFileUploadState(PhaseState.stringToEnum(status));
                    break;
                default:
                    // Any field other than the five state columns is refused with 400.
                    throw new AppException(400, String.format("Invalid job name %s", jobName));
            }

            if (StringUtils.isNotBlank(_st)) {
                try {
                    collectionDataService.updateJobStatus(collectionId, fn.toString(), _st);
                    GlobalEventManager.getAsync().postEvent(new CollectionUpdatedEvent(collectionId, collection));
                } catch (TskCoreException ex) {
                    LOGGER.error("Error updating job status Collection id {} status cancelled", collectionId);
                    throw new AppException("Error cancelling collection " + collectionId);        // NON-NLS
                }
            }
            return new OperationStatus(200, "OK"); //NON-NLS
        } catch (AppException ex) {
            throw ex;
        } catch (Throwable ex) {
            LOGGER.error("Error updating staus collection id {}. jobName {} ,status {}", collectionId, jobName, status);
            throw new AppException(500, "Error updating collection status for collection " + collectionId, ex); //NON-NLS
        }
    }
    
   /**
    * Answers 404 for an incident missing from CachedIncidents. Otherwise it walks every data
    * source in the incident's case database and builds a Collection for each image whose id is in
    * the active data-source set. The result follows the order of getDataSources, and inactive
    * images are left out.
    */
   @Override
   @GET
   @Timed
   @Path("list-collections-by-incident/{incidentId}")
   public List<Collection> listCollections(@NotNull @PathParam("incidentId") long incidentId) throws AppException {
      CachedIncidents.get().getIncident(incidentId)
              .orElseThrow(() -> new AppException(404, "Incident " + incidentId + " not found"));

      IncidentLockManager.get().tryNonExclusive(incidentId, this.bearerId);
      List<Collection> _sList = new ArrayList<>();
      try {
         SleuthkitCase incDb = IncidentDatabaseProvider.getInstance().getTskCaseForIncident(incidentId);
         Set<Long> activeDatasourceIds = IncidentDatabaseProvider.getInstance().getActiveDatasourceIds(incidentId);
         for (DataSource dataSource : incDb.getDataSources()) {
            Image img = (Image) dataSource;
            if (activeDatasourceIds.contains(img.getId())) {
               _sList.add(getCollectionFromImage(incidentId, img));
            }
         }
      } catch (TskCoreException | IOException ex) {
         throw new AppException(500, "Collections lookup for incident failed", ex);
      } finally {
         // The shared lock taken before the loop is released on every path, including when
         // building a collection fails.
         IncidentLockManager.get().releaseNonExclusive(incidentId, this.bearerId);
      }
      return _sList;
   }

   @Override
   public OperationStatus moveCollection(long srcIncidentId, long targetIncidentId) {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   @GET
   @Timed
   @Path("list-collections")
   public List<Collection> listAllCollections() throws AppException {
       throw new AppException(501, "Not supported yet. ");
   }
   
    @Override
    @GET
    @Timed
    @Path("get-collection-by-id/{collectionId}")
    public Optional<Collection> getCollection(@NotNull @Positive @PathParam("collectionId") Long collectionId) throws AppException {
        // A non-positive id raises an AppException here, whereas an unknown positive id gives an
        // empty Optional below.
        if (collectionId <= 0) {
            throw new AppException("Collection by Id: " + collectionId + " not found.");
        }
        /* As collection Id is unique across incidents, inorder to get collections, get incident id then
           do all the lined of listing collection from a specific incident.
        */

        Long incidentId = null;
        try {
            // A lookup failure and a null incident id both give an empty Optional before any lock
            // is taken, so the finally block below never runs with a null id.
            incidentId = IncidentDatabaseProvider.getInstance().getIncidentId(collectionId);
        } catch (TskCoreException ex) {
            /**
             * TskCoreException means that Incident/Collection was not found. It
             * is possible that user has deleted the incident before being able
             * to click the add tag/note button. For this reason, we return an
             * empty result.
             */
            LOGGER.error("Incident not found for collection {}. Likely reason is that the collection/incident was deleted etc.", collectionId);
            return Optional.empty();
        }
        if (Objects.isNull(incidentId)) {
            /* Or in some circumstances it is possible that incident exists
             * but isn't yet added to the incidents table of the CoreDatabase
             * potentially getting null for the incident id.  For this reason
             * we need to check the incidentId is not null.
             */
            LOGGER.error("Incident not found for collection {}. Likely reason is that the collection/incident was deleted etc.", collectionId);
            return Optional.empty();
        }

        // Takes this instance's shared lock on the owning incident while the image is read and
        // turned into a Collection, and releases it in the finally block.
        try {
            IncidentLockManager.get().tryNonExclusive(incidentId, this.bearerId);
            Image image = IncidentDatabaseProvider.getInstance().getCollectionImage(collectionId);            
            Collection collection = getCollectionFromImage(incidentId, image);
            
            if (Objects.nonNull(collection)) {
                try {
                    // A failure to create the timeline database is only logged; the collection is
                    // still returned.
                    TimelineEventPersistenceManager.createDatabaseIfNotExists(collection);
                } catch (AppException ae) {
                   LOGGER.error("Error creating timeline database for collection {}", collectionId);
                }
                return Optional.of(collection);
            }
            
            LOGGER.error("Error looking up collection by id {}, Null collection object returned ", collectionId); //NON-NLS
        } catch (TskCoreException  ex) {
            LOGGER.error("Error looking up collection by id {} ", collectionId, ex);//NON-NLS
        } catch (IOException ex) {
            LOGGER.error("Error processing acquisition settings for collection - id {} ", collectionId, ex);//NON-NLS
        } finally {
            IncidentLockManager.get().releaseNonExclusive(incidentId, this.bearerId);
        }
        // Reached when building the collection failed with a database or settings-parsing error;
        // those errors are logged, not thrown.
        return Optional.empty();
    }
    
    /**
     * Builds a Collection from four sources. The image's settings JSON gives the ingest type and
     * three flags. The host and address managers give the first IP address. The collection row
     * gives the states, host name, timestamp and id. The image's acquisition-details JSON gives
     * the collected data types and the skip flag. Score counts come from the case's scoring
     * manager.
     */
    private Collection getCollectionFromImage(Long incidentId, Image image) throws TskCoreException, IOException {
        Long dataSrcId = image.getId();
        String acqusitionSettings = image.getAcquisitionToolSettings();
        Map<String, Object> acqSettingsmap = JSONUtil.toMap(acqusitionSettings);
        SessionIngestType ingestType = SessionIngestType.fromName((String) acqSettingsmap.get("ingestType"));
        // A missing flag key reads as false, so images stored without these keys load as "not
        // requested".
        boolean externalScanRequested = (Boolean) acqSettingsmap.getOrDefault("externalScanRequested", Boolean.FALSE);
        boolean fileContentUploadRequested = (Boolean) acqSettingsmap.getOrDefault("fileContentUploadRequested", Boolean.FALSE);
        boolean markUnknownFilesSuspicious = (Boolean) acqSettingsmap.getOrDefault("markUnknownFilesSuspicious", Boolean.FALSE);
        
        Host host = image.getSleuthkitCase().getHostManager().getHostByDataSource(image);
        List<HostAddress> ipAddresses = image.getSleuthkitCase().getHostAddressManager().getIpAddress(host.getName());
        // Only the first address recorded for the host is used; a host with none gets a null IP
        // address.
        String ipAddr = ipAddresses.size() > 0 ? ipAddresses.get(0).getAddress() : null;
        
        Map<String, Object> colValues = this.collectionDataService.getCollectionObjectMap(incidentId, dataSrcId);
        
        // Missing columns fall back to defaults: no collection state reads as ERROR, and each
        // missing phase reads as UNKNOWN.
        SessionState sessionState = SessionState.fromName((String) colValues.getOrDefault(FieldName.COLLECTION_STATE.toString(), "ERROR"));       
        PhaseState p1 = PhaseState.stringToEnum((String) colValues.getOrDefault(FieldName.PHASE1_STATE.toString(), "UNKNOWN"));
        PhaseState p2 = PhaseState.stringToEnum((String) colValues.getOrDefault(FieldName.PHASE2_STATE.toString(), "UNKNOWN"));
        PhaseState ms = PhaseState.stringToEnum((String) colValues.getOrDefault(FieldName.MALWARE_SCAN_HASH_STATE.toString(), "UNKNOWN"));
        PhaseState fileUpload = PhaseState.stringToEnum((String) colValues.getOrDefault(FieldName.MALWARE_SCAN_FILE_UPLOAD_STATE.toString(), "UNKNOWN"));

        String hostname = (String)colValues.getOrDefault(FieldName.COLLECTION_HOST_NAME.toString(), "");
        // Reading through Number accepts either Integer or Long values from the row map. A missing
        // timestamp or id becomes -1.
        Long timestamp = ((Number)colValues.getOrDefault(FieldName.COLLECTION_TIMESTAMP.toString(), -1L)).longValue();
        // The collection id comes from the stored row, not from any argument, so a row without it
        // yields a Collection with id -1.
        Long collectionId = ((Number)colValues.getOrDefault(FieldName.COLLECTION_ID.toString(), -1L)).longValue();
        
        String acquisitionDetails = image.getAcquisitionDetails();
        
        Map<String, Object> currentAcq = null;
        boolean skipFileContentCollection = false;
        List<ScanOption> types = Collections.EMPTY_LIST;
        // Any parse failure in the acquisition details is ignored, leaving the data-type list
        // empty and skip-file-contents false.
        try {
            if (StringUtils.isNotBlank(acquisitionDetails)) {
                currentAcq = JSONUtil.toMap(acquisitionDetails);
                if (currentAcq.containsKey(FieldName.COLLECTED_DATA_TYPES.toString())) {
                    String collectedDataTypes = (String)currentAcq.getOrDefault(FieldName.COLLECTED_DATA_TYPES.toString(), ""); // NON-NLS
                    if (StringUtils.isNotBlank(collectedDataTypes)) {
                        // Splits on a comma followed by one space, so "X, Y" gives two entries;
                        // each is trimmed before ScanOption.fromName.
                        String[] typesCollected = collectedDataTypes.split(", "); // NON-NLS
                        types = Arrays.stream(typesCollected)
                                .map(tc -> ScanOption.fromName(tc.trim()))
                                .collect(Collectors.toList());
                    }
                }
                // The params value is itself a JSON string and is parsed a second time. The skip
                // flag is set only when skip_file_contents is exactly "yes"; a missing key counts
                // as "no".
                if (currentAcq.containsKey(DataTypeName.PARAMS.toString())) {
                    Map<String, Object> paramMap = JSONUtil.toMap((String)currentAcq.get(DataTypeName.PARAMS.toString())); // NON-NLS
                    if (paramMap.getOrDefault("skip_file_contents", "no").equals("yes")) { // NON-NLS
                        skipFileContentCollection = true;
                    }    
                }
            }
        } catch (IOException ignore) {
        }
        // notableCount counts this data source's content with NOTABLE significance and suspCount
        // counts LIKELY_NOTABLE, both through the case's scoring manager.
        Long notableCount = image.getSleuthkitCase().getScoringManager().getContentCount(dataSrcId, Score.Significance.NOTABLE);
        Long suspCount = image.getSleuthkitCase().getScoringManager().getContentCount(dataSrcId, Score.Significance.LIKELY_NOTABLE);
        Collection newSession = sessionFactory.create(incidentId, collectionId, image.getId(), hostname,
                timestamp, image.getAcquisitionToolVersion(), ingestType, externalScanRequested, 
                fileContentUploadRequested, markUnknownFilesSuspicious, 
                sessionState, p1, p2, ms, fileUpload, ipAddr, types, notableCount, suspCount, skipFileContentCollection);

        return newSession;
    }

    /**
     * Fixes the positional order of the twenty values used to build a Collection. Both calls to
     * sessionFactory depend on this order, so adding or moving a parameter means updating both
     * calls.
     */
    interface CollectionFactory<T> {
      T create(Long incidentId, Long collectionId, Long datasourceId, String hostName, Long createDateTime, 
              String acquisitionToolVersion, SessionIngestType ingestType, boolean externalScanRequested, boolean fileContentUploadRequested,
              boolean markUnknownFilesSuspicious, SessionState ingestState, PhaseState phase1State,
              PhaseState phase2State, PhaseState malwareScanState, PhaseState malwareFileUploadState,
              String ipAddress, List<ScanOption> dataTypes, Long notableCount, Long suspiciousCount, boolean skipFileContentCollection);
    }
    
   /**
    * Only the name and description columns can be changed. The key must equal one of those column
    * names after trimming, and only then is it placed into the SQL, while the value is bound as a
    * parameter. The cached incident is reloaded afterwards. A disallowed key or a failed update
    * returns a 500 status rather than throwing.
    */
   @Override
   @POST
   @Timed
   @Path("update-incident/{incidentId}/{propertyKey}")
   public OperationStatus updateIncidentProperty(@NotNull @PathParam("incidentId") long incidentId, 
           @NotNull @NotBlank @PathParam("propertyKey") String propertyKey,
           @NotNull @QueryParam("value") String propertyValue) throws AppException {

      CachedIncidents.get().getIncident(incidentId)
              .orElseThrow(() -> new AppException(404, "Incident " + incidentId + " not found"));
      // This allowlist is the only guard before the key is concatenated into the UPDATE statement,
      // so the column name can only be NAME or DESCRIPTION.
      if (StringUtils.equalsAny(
              propertyKey.trim(),
              FieldName.NAME.toString(),
              FieldName.DESCRIPTION.toString())) {
         try {
            String updateSql = "UPDATE " + INCIDENT_TABLE_NAME + " SET " + propertyKey.trim() + " = ?" 
                    + " WHERE " + FieldName.INCIDENT_ID.toString() + " = ?";
            LOGGER.debug("UPDATE Incident  {}", updateSql); //NON-NLS
            dbProvider.executeUpdate(updateSql,
                            (ps) -> {
                               ps.setString(1, propertyValue);
                               ps.setLong(2, incidentId);
                            });

            // Reloads the incident from storage so the cached copy shows the new value.
            CachedIncidents.get().loadIncident(incidentId);

            // The update event is posted only in SERVER mode; in other modes only the cache is
            // refreshed.
            if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.SERVER) {
               GlobalEventManager.getAsync().postEvent(new IncidentUpdateEvent(incidentId));
            }

            return new OperationStatus(200, "OK");                                                 // NON-NLS
         } catch (TskCoreException ex) {
            LOGGER.error("Error updating property {} value {} incident by id {} ", propertyKey, propertyValue, incidentId, ex);
         }
      }
      return new OperationStatus(500,
              "Failed. Cannot update property " + propertyKey + " for incident id " + incidentId);
   }

   /**
    * Takes a shared lock under the caller's bearer id and keeps it when the call succeeds;
    * closeIncident is the call that releases it. It then checks the schema version the incident
    * was created with. A missing version, or one newer than the application's schema, returns 500.
    * An equal or older version returns 200.
    */
   @Override
   @POST
   @Timed
   @Path("open-incident/{incidentId}")
   public OperationStatus openIncident(@PathParam("incidentId") @NotNull Long incidentId,
                                       @QueryParam("bearerId") @NotNull String bearerId) throws AppException {


      // A missing incident raises an AppException here, without a 404 status.
      Incident incident = CachedIncidents.get().getIncident(incidentId)
              .orElseThrow(() -> new AppException(String.format("Incident not found for id %d", incidentId)));

      boolean canOpenIncident = IncidentLockManager.get().tryNonExclusive(incidentId, bearerId);
      if (canOpenIncident) {
          try {
              SleuthkitCase tskCaseDb = IncidentDatabaseProvider.getInstance().getTskCaseForIncident(incidentId);
              Optional<String> dbSchemaCurrentVerStr = CTAppInfoTable.getAppInfoByName(FieldName.SCHEMA_CREATED_VERSION.name(), tskCaseDb);
              if (!dbSchemaCurrentVerStr.isPresent()) {
                  throw new TskCoreException("Failed to get Schema version for the incident.");
              }
              VersionString dbSchemaCurrentVer = new VersionString(dbSchemaCurrentVerStr.get());

              // compareTo above zero means the incident database was created with a newer schema
              // than this application supports.
              if (dbSchemaCurrentVer.compareTo(VersionInfo.getSchemaVersion()) > 0) {
                  /**
                   * Scenario
                   * 1. User migrates to a new system with newer version of core db
                   * 2. User then migrates the script to a different system with the older core db with older version
                   * 3. User will have a newer version of incident db and older core db
                   */
                  return new OperationStatus(500,
                          String.format("Incident %s was created with a newer version of schema (%s) than the schema version of Cyber Triage (%s)",
                                  incident.getName(),
                                  dbSchemaCurrentVer.toString(),
                                  VersionInfo.getSchemaVersion().toString()));
              } else {
                  return new OperationStatus(200, "Non exclusive lock acquired for incident " + incident.getName());
              }
          } catch (TskCoreException ex) {
              LOGGER.error(String.format("Error while closing the incident %d for %s, ex = %s", incidentId, bearerId, ex.getLocalizedMessage()));
              return new OperationStatus(500, "Unable to validate the schema version for incident " + incident.getName());
          }
      } else {
         IncidentLockManager.get().logLocks();
         return new OperationStatus(500, "Unable to acquire non exclusive lock for incident " + incident.getName());
      }
   }

   /**
    * Releases the caller's shared lock and then closes the incident database. The database is
    * closed even when the release reports failure, and the returned status reflects only the
    * release. Any exception, including the not-found AppException, is caught below and returned as
    * a 500 status.
    */
   @Override
   @POST
   @Timed
   @Path("close-incident/{incidentId}")
   public OperationStatus closeIncident(@PathParam("incidentId") @NotNull Long incidentId,
                                        @QueryParam("bearerId") @NotNull String bearerId) throws AppException {
      try {
         CachedIncidents.get().getIncident(incidentId).orElseThrow(
                 () -> new AppException(String.format("Incident not found for id %d", incidentId)));

         boolean closedIncident = IncidentLockManager.get().releaseNonExclusive(incidentId, bearerId);
         IncidentDatabaseProvider.getInstance().closeIncidentDatabase(incidentId, true, true);

         if (closedIncident) {
            return new OperationStatus(200, String.format("Incident closed %d by client %s", incidentId, bearerId));
         } else {
            IncidentLockManager.get().logLocks();
            return new OperationStatus(500, String.format("Error when closing incident %d for %s", incidentId, bearerId));
         }
      } catch (Throwable ex) {
          LOGGER.debug(String.format("Error while closing the incident %d for %s, ex = %s", incidentId, bearerId, ex.getLocalizedMessage()));
          return new OperationStatus(500, "Error while closing the incident");
      }
   }


   /**
    * Refreshes the caller's lock on the incident. Any failure is wrapped into the returned
    * OperationStatus instead of being thrown; only a missing incident throws, with 404.
    */
   @Override
   @POST
   @Timed
   @Path("update-lock/{incidentId}")
   public OperationStatus updateLock(@PathParam("incidentId") @NotNull Long incidentId,
                                     @QueryParam("bearerId") String bearerId) throws AppException {
      CachedIncidents.get().getIncident(incidentId).orElseThrow(() -> new AppException(404,
              String.format("Incident not found for id %d", incidentId)));

      try {
         IncidentLockManager.get().updateLock(incidentId, bearerId);
         return new OperationStatus(200, "Lock updated");
      } catch (Throwable ex) {
         return new OperationStatus(new AppException(500,
                 String.format("Error while updating the lock for incident id %d.", incidentId), ex));
      }
   }


   /**
    * Opens the image and closes it. If you call this method and it is ok, you can be pretty
    * confident that it is going to be ok to open the image in a bit.
    *
    * @param incidentId
    * @return
    */
   @Override
   @GET
   @Timed
   @Path("/{incidentId}/incident-connection")
   public OperationStatus testConnectToIncident(
           @NotNull @PathParam("incidentId") Long incidentId) throws AppException {
      CachedIncidents.get().getIncident(incidentId)
              .orElseThrow(() -> new AppException(404, "Incident " + incidentId + " not found"));

      // Takes this instance's shared lock only for the connection test; the finally block releases
      // it whether the test passes or fails.
      IncidentLockManager.get().tryNonExclusive(incidentId, this.bearerId);

      try {
         // A connection failure comes back as a 500 status carrying the exception message, not as
         // a thrown exception.
         IncidentDatabaseProvider.getInstance().testConnect(incidentId);
         return new OperationStatus(200, "OK");     //NON-NLS
      } catch (TskCoreException ex) {
         LOGGER.error("connection to incident failed", ex);
         return new OperationStatus(500, ex.getMessage());
      } finally {
         IncidentLockManager.get().releaseNonExclusive(incidentId, this.bearerId);
      }

   }


   /**
    * Resolves the folder from the configured incident-database folder plus the incident's own
    * folder name, and creates it when absent. The shared lock is held only around this step.
    */
   @Override
   @GET
   @Timed
   @Path("/{incidentId}/incident-create-folder")
   public OperationStatus createDatabaseFolderIfNotExists(@NotNull @PathParam("incidentId") Long incidentId) throws AppException {
      Incident incident = CachedIncidents.get().getIncident(incidentId)
              .orElseThrow(() -> new AppException(404, "Incident " + incidentId + " not found"));

      IncidentLockManager.get().tryNonExclusive(incidentId, this.bearerId);

      try {
          java.nio.file.Path dbFolderPath = Paths.get(LocalRuntimeConfigMgr.getRuntimeConfig().getIncidentDBFolderPath(), incident.getDatabaseFolderName());
          if (!Files.exists(dbFolderPath)) {
              // Files.createDirectory creates only the last path element, so the configured parent
              // folder must already exist; otherwise the IOException becomes a 500 with its
              // message.
              Files.createDirectory(dbFolderPath);
          }
          return new OperationStatus(200, "OK");     //NON-NLS
      } catch (IOException ex) {
          LOGGER.error("Error creating database directory for incident", ex);
          return new OperationStatus(500, ex.getMessage());
      } finally {
          IncidentLockManager.get().releaseNonExclusive(incidentId, this.bearerId);
      }
   }

   /**
    * Always returns a present Optional, wrapping whatever flag the upgrader reports for the
    * incident.
    */
   @GET
   @Timed
   @Path("/{incidentId}/is-upgrading")
   @Override
   public Optional<Boolean> isIncidentUpgrading(@NotNull @PathParam("incidentId") Long incidentId) throws AppException {
       boolean isUpgrading = IncidentDatabaseUpgrader.isIncidentUpgrading(incidentId);
       return Optional.of(isUpgrading);
   }

   /**
    * Maps a collection id to its incident id. A null result or a lookup failure both give an empty
    * Optional; only a non-positive id throws.
    */
   @Override
   @GET
   @Timed
   @Path("/get-incident-id/{collectionId}")
   public Optional<Long> getIncidentId(@NotNull @Positive @PathParam("collectionId") Long collectionId) throws AppException {
      if (collectionId <= 0) {
         throw new AppException("Collection by Id: " + collectionId + " not found.");
      }

      Long incidentId = null;
      try {
         incidentId = IncidentDatabaseProvider.getInstance().getIncidentId(collectionId);
         return Optional.ofNullable(incidentId);
      } catch (TskCoreException ex) {
         /**
          * TskCoreException means that a datbase for incident containing the collection couldn't be found
          */
         LOGGER.error("Error looking up incident id by collection id {} ", collectionId, ex);
         return Optional.empty();
      }
   }


}
