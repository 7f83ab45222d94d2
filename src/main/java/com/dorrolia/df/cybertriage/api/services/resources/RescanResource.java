/*
 * Authenticated PUT endpoints under /api/rescan that rerun analyses of one collection: reputation
 * (malware hash) rescans, YARA rescans and bad-list rescans. Each looks the collection up in
 * CachedCollections and reports through OperationStatus: 200 when scheduled, 404 when missing and
 * 500 on any throwable. The YARA and bad-list endpoints first require a license with analytics and
 * answer 406 otherwise. A bad-list rescan reuses or creates a RESCAN-phase
 * ThreatPipelineProcessorTaskV2. A background task then feeds it every kind of session item, with
 * files read in pages, and always ends by calling finishedAddingData.
 */
package com.dorrolia.df.cybertriage.api.services.resources;

import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.api.services.security.Authenticator;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.PhaseState;
import com.dorrolia.df.cybertriage.core.datamodel.SessionPhase;
import com.dorrolia.df.cybertriage.core.items.PagedFilesQueryHelper;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedFileItems;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.model.ProcessQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTDNSCacheEntry;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.CTUserAccessedData;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.NetworkConnectionDescriptor;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItemBase;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.malware.SessionMalwareScanManager;
import com.dorrolia.df.cybertriage.malware.SessionYaraScanManager;
import com.dorrolia.df.cybertriage.pipeline.ThreatPipelineProcessorTaskV2;
import com.codahale.metrics.annotation.Timed;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Authenticator
@Produces(MediaType.APPLICATION_JSON)
@Path("/api/rescan")
public class RescanResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(RescanResource.class);

    /**
     * All three query flags are required. A 200 means the reputation task was submitted, not that
     * scanning finished.
     */
    @PUT
    @Timed
    @Path("/{collectionId}/reputation")
    @Produces(MediaType.APPLICATION_JSON)
    public OperationStatus rescan(@NotNull @Positive @PathParam("collectionId") Long collectionId,
                           @NotNull @QueryParam("uploadContent") Boolean uploadContent,
                           @NotNull @QueryParam("markUnknownSuspicious") Boolean isMarkUnknownFileSuspicious,
                           @NotNull @QueryParam("isContinuation") Boolean isContinuation) {

        try {
            Optional<Collection> opSession = CachedCollections.get().getCollection(collectionId);
            if (opSession.isPresent()) {
                // The caller's uploadContent and markUnknownSuspicious flags are stored on the
                // collection before any task is created.
                IncidentManager.getInstance().updateCollectionAcquisitionSettings(collectionId,
                                                                                  true, uploadContent,
                                                                                  isMarkUnknownFileSuspicious);
                IncidentManager.getInstance().setCollectionJobStatus(collectionId,
                                                                     FieldName.MALWARE_SCAN_HASH_STATE.toString(),
                                                                     PhaseState.WAITING.toString());
                // The upload state is marked WAITING only when content will be uploaded, matching
                // the second attempt count below.
                if (uploadContent) {
                    IncidentManager.getInstance().setCollectionJobStatus(collectionId,
                                                                         FieldName.MALWARE_SCAN_FILE_UPLOAD_STATE.toString(),
                                                                         PhaseState.WAITING.toString());
                }
                // Example: uploadContent true gives counts 1 and 1, false gives 1 and 0.
                SessionMalwareScanManager.get().initSessionMalwareScanAttemptCount(collectionId, 1, uploadContent ? 1 : 0);
                // Passes null where the import endpoint passes its import task. isContinuation
                // goes to both the create and the submit call.
                SessionMalwareScanManager.get().createReputationTask(collectionId, isContinuation, null);
                SessionMalwareScanManager.get().submitReputationTask(collectionId, isContinuation);
                return new OperationStatus(200,
                                           String.format("Malware Rescan requested successfully submitted for collection %s ",
                                                         collectionId));
            } else {
                return new OperationStatus(new AppException(404, "No collection found with id " + collectionId));
            }
        } catch (Throwable ex) {
            return new OperationStatus(new AppException(500,
                                                        String.format("Malware rescan request could not be completed for collection %s.",
                                                                      collectionId),
                                                        ex));
        }
    }

    @PUT
    @Timed
    @Path("/{collectionId}/yara")
    @Produces(MediaType.APPLICATION_JSON)
    public OperationStatus rescanYara(@NotNull @Positive @PathParam("collectionId") Long collectionId) {

        // return 406 error if analytics is not allowed by the current license.
        if (!LicenseManager.getInstance().getLicense().supportsAnalytics()) {
            // The license check comes before the collection lookup, so an unlicensed request gets
            // 406 even for an unknown id.
            return new OperationStatus(new AppException(406,
                                                 String.format("Yara rescan request could not be completed for collection %s.",
                                                               collectionId)));
        }

        try {
            Optional<Collection> opSession = CachedCollections.get().getCollection(collectionId);
            if (opSession.isPresent()) {
                LOGGER.info("Scheduling Yara Re-Scan");
                // The scan is only requested from the YARA manager. This method returns without
                // waiting for the scan.
                SessionYaraScanManager.get().requestYaraScan(collectionId);
                return new OperationStatus(200, String.format("Yara Rescan requested successfully submitted for collection %s ", collectionId));

            } else {
                return new OperationStatus(new AppException(404, "No collection found with id " + collectionId));
            }
        } catch (Throwable ex) {
            return new OperationStatus(new AppException(500,
                                                        String.format("Yara rescan request could not be completed for collection %s.",
                                                                      collectionId),
                                                        ex));
        }
    }

    @PUT
    @Timed
    @Path("/{collectionId}/badlist")
    @Produces(MediaType.APPLICATION_JSON)
    public OperationStatus rescanBadlist(@NotNull @Positive @PathParam("collectionId") Long collectionId) {

        // return 406 error if analytics is not allowed by the current license.
        if (!LicenseManager.getInstance().getLicense().supportsAnalytics()) {
            // As with YARA, the 406 is decided before the collection is looked up.
            return new OperationStatus(new AppException(406, String.format("Badlist rescan request could not be completed for collection %s.",
                                                                    collectionId)));
        }
        try {
            Optional<Collection> opSession = CachedCollections.get().getCollection(collectionId);
            if (opSession.isPresent()) {
                LOGGER.info("Scheduling Badlist Re-Scan");
                // Returns once the pipeline exists and the queuing task is submitted, so the 200
                // below means scheduled, not done.
                submitBadlistScanJob(collectionId);
                return new OperationStatus(200, String.format("Bad list Rescan requested successfully submitted for collection %s ", collectionId));
            } else {
                return new OperationStatus(new AppException(404, "No collection found with ID" + collectionId));
            }
        } catch (Throwable ex) {
            return new OperationStatus(new AppException(500,
                                                        String.format("Bad list rescan request could not be completed for collection %s.",
                                                                      collectionId), ex));
        }
    }

    /**
     * Public entry point for a bad-list rescan. It gets or creates the collection's RESCAN
     * pipeline on the calling thread. Then it hands all item loading to a SessionTasksAdmin task,
     * so the caller returns before any item is queued.
     */
    public void submitBadlistScanJob(Long collectionId) {

        ThreatPipelineProcessorTaskV2 existingTpp = null;
        try {
            // An IllegalStateException from get is treated as meaning no RESCAN pipeline exists
            // for this collection yet.
            existingTpp = ThreatPipelineProcessorTaskV2.get(collectionId, SessionPhase.RESCAN);
        } catch (IllegalStateException iex) {
            // A new pipeline is built with two null arguments, submitted, and then started, in
            // that order, before any items are queued.
            existingTpp = ThreatPipelineProcessorTaskV2.build(collectionId, SessionPhase.RESCAN, null, null).submit();
            existingTpp.startPipeline();
        }

        // The lambda below needs an effectively final reference, and existingTpp is reassigned in
        // the catch.
        final ThreatPipelineProcessorTaskV2 tpp = existingTpp;

        // Loading runs on a background task, so the HTTP thread never waits on the item queries
        // below.
        SessionTasksAdmin.getInstance().submitTask(() -> {
            try {
                // The progress message is keyed by the pipeline's phase name and the collection
                // id.
                ThreatPipelineProcessorTaskV2.doUpdateMessage(tpp.getPhase().toString(),
                                                              collectionId,
                                                              "Bad List Rescan in progress...");
                // Add DNS items
                List<CTDNSCacheEntry> dnsItems = CachedSessionItems.getDNSEntries(collectionId);
                // Item kinds are queued in a fixed order: DNS entries, users, process instances,
                // network connections, configs, web artifacts, cached files, paged files and
                // accessed data.
                for (CTDNSCacheEntry dnsItem : dnsItems) {
                    tpp.queueThreatItem(dnsItem);
                }

                // USERS
                List<CTUser> userItems = CachedSessionItems.getUsers(collectionId);
                for (CTUser userItem : userItems) {
                    tpp.queueThreatItem(userItem);
                }

                // PROCESS INSTANCES
                loadAndQueueProcessInstances(collectionId, tpp);

                // NETWORK CONNECTIONS
                List<NetworkConnectionDescriptor> nwItems = CachedSessionItems.getNWConnectionDescriptors(collectionId);
                // Process instances were already queued by the helper call above, which pages them
                // itself.
                for (NetworkConnectionDescriptor itm : nwItems) {
                    tpp.queueThreatItem(itm);
                }

                // WINDOWS CONFIGS (not files)
                List<CTConfig> confItems = CachedSessionItems.getConfigItems(collectionId);
                for (CTConfig itm : confItems) {
                    tpp.queueThreatItem(itm);
                }

                // Web artifacts
                List<CTWebArtifact> webItems = CachedSessionItems.getWebArtifacts(collectionId);
                for (CTWebArtifact itm : webItems) {
                    tpp.queueThreatItem(itm);
                }

                // Queue all cached files
                List<CTFile> cachedFiles = CachedFileItems.get().getAll(collectionId);

                // Cached files go first. Their record ids are then collected so the paged query
                // below can skip them and no file is queued twice.
                for (CTFile itm : cachedFiles) {
                    tpp.queueThreatItem(itm);
                }

                // Queue remaining files through paging helper, making sure not to queue any CTFile items that have already been queued
                Set<Long> cachedFileIds = cachedFiles.stream().map(ThreatItemBase::getRecordId).collect(Collectors.toSet());
                // filesCount holds the size of the latest page and decides whether another page is
                // fetched.
                int filesCount = 0;
                // Paging is by record id, not offset. Each full page moves referenceObjId to the
                // last file's record id, and the next query starts from there.
                long referenceObjId = 0;
                do {
                    // Each call excludes the cached file ids. The loop relies on the helper
                    // returning at most 1000 files per page.
                    List<CTFile> files = PagedFilesQueryHelper.getPagedFiles(referenceObjId, collectionId, cachedFileIds);
                    files.forEach(file -> {
                        tpp.queueThreatItem(file);
                    });
                    filesCount = files.size();
                    // A full page of 1000 may mean more remain. With 2500 uncached files the pages
                    // hold 1000, 1000 and 500, and the loop stops after 500. With exactly 2000, a
                    // third call returns 0 and ends it.
                    if (filesCount == 1000) {
                        referenceObjId = files.get(files.size() - 1).getRecordId();
                    }
                } while (filesCount == 1000);

                // ACCESSED FILES ITEMS
                List<CTUserAccessedData> userAccessedDataItems = CachedSessionItems.getUserAccessedDataItems(collectionId);
                // Accessed-data items are queued last, after every file has been queued.
                for (CTUserAccessedData itm : userAccessedDataItems) {
                    tpp.queueThreatItem(itm);
                }

                tpp.finishedAddingData(); // This signifies to the pipeline that we have finished adding data
            } catch (Throwable ex) {
                LOGGER.error("Error during badlist rescan", ex);
                // Also called on the error path, so the pipeline is told input has ended even when
                // not every item was queued.
                tpp.finishedAddingData();
            }
        });
    }

    /**
     * Pages through the collection's process instances 1000 at a time by offset and queues each
     * one on the given pipeline.
     */
    private List<CTProcessInstance> loadAndQueueProcessInstances(final long collectionId, ThreatPipelineProcessorTaskV2 tpp) {
        List<CTProcessInstance> results = new ArrayList<>();
        try {
            // One constraints object is reused for every page, and its limit and offset are reset
            // on each pass.
            ProcessQueryConstraints constraints = new ProcessQueryConstraints();
            Long limit = 1000l;
            Long offset = 0l;
            int numRetrieved = 0;

            do {
                constraints.setLimit(limit);
                constraints.setOffset(offset);
                List<CTProcessInstance> processes = SessionItemsManager.getInstance()
                    .getProcessInstance(collectionId, new ProcessQueryConstraints.JSONParamAdaptor(constraints));
                numRetrieved = processes.size();
                // The offset advances by the number actually returned. With 2300 instances,
                // queries run at offsets 0, 1000 and 2000, and the third returns 300, which ends
                // the loop.
                offset = offset + numRetrieved;
                for (final CTProcessInstance itm : processes) {
                    tpp.queueThreatItem(itm);
                }
            } while (numRetrieved >= limit);

        } catch (AppException e) {
            // An AppException is logged and stops paging. Instances already queued stay queued,
            // and the bad-list job goes on to network connections.
            LOGGER.error("Error getting process instances", e);
        }
        // The returned list is ignored by submitBadlistScanJob.
        return results;
    }

}
