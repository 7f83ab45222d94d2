/*
 * Batches the signatures generated for each threat item and checks them against a correlation
 * database of signatures already judged bad. Items whose signature hashes match get a
 * PREVIOUSLY_MARKED_BAD analysis result with a NOTABLE score. startUp must run first, because it
 * sets the signature generator and the collection that the queries and results are scoped to.
 * process adds signatures to a pending batch and records which item each hash came from. A full
 * batch of 5000 is checked and cleared, and finalizeModule checks whatever is left at the end.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.correlation.BadSignatureMetadata;
import com.dorrolia.df.cybertriage.core.correlation.CorrelationQueryManager;
import com.dorrolia.df.cybertriage.core.correlation.SignatureEntry;
import com.dorrolia.df.cybertriage.core.correlation.SignatureGenerator;
import com.dorrolia.df.cybertriage.core.correlation.SignatureType;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.pipeline.Context;
import com.dorrolia.df.cybertriage.pipeline.Result;
import com.dorrolia.df.cybertriage.pipeline.exception.ModuleInitializeException;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CorrelationDbAnalysisModule implements com.dorrolia.df.cybertriage.pipeline.Module {
    private static final Logger LOGGER = LoggerFactory.getLogger(CorrelationDbAnalysisModule.class);

    /**
     * Pending batch of signatures not yet checked against the correlation database; it is emptied
     * after each check.
     */
    private final List<SignatureEntry> signatures = new ArrayList<>();

    /**
     * Maps each signature hash to the record ids of the items that produced it; one hash can map
     * to several items. The batch is cleared but this map is not, so a match in a later batch also
     * reaches items from earlier batches.
     */
    private final ListMultimap<String, Long> threatIdMap = ArrayListMultimap.create();

    /**
     * Batch size that triggers a database check, which keeps the number of queries down while
     * bounding the pending list.
     */
    private static final int THRESHOLD = 5000;

    private Context context = null;

    private SignatureGenerator signatureGenerator;

    private Collection collection;

    @Override
    public void startUp(Context context) throws ModuleInitializeException {
        this.context = context;
        this.signatureGenerator = new SignatureGenerator();

        // The collection is resolved once here and reused for every query and every result written
        // by this module.
        Optional<Collection> collectionOpt = CachedCollections.get()
            .getCollection(context.getCollectionId());

        if (collectionOpt.isEmpty()) {
            // A missing collection stops start-up with an unchecked IllegalStateException, not a
            // ModuleInitializeException.
            throw new IllegalStateException("Collection Id " + context.getCollectionId()
                + " not found.");
        }

        this.collection = collectionOpt.get();
    }

    @Override
    public Result process(ThreatItem threatItem) {
        List<SignatureEntry> signaturesForItem = this.signatureGenerator.generateSignatures(threatItem);
        // Items with no signatures add nothing to the batch or the hash map.
        if (signaturesForItem.isEmpty()) {
            return Result.SUCCESS;
        }

        this.signatures.addAll(signaturesForItem);

        for (SignatureEntry entry : signaturesForItem) {
            // Each hash is recorded against this item so a bad hash found later can be traced back
            // to it.
            this.threatIdMap.put(entry.getHash(), threatItem.getRecordId());
        }

        // The check runs once the size reaches the threshold, so a batch can go past it: 4998
        // pending plus 3 new signatures gives 5001 checked together.
        if (this.signatures.size() >= THRESHOLD) {
            //check the correlation DB
            checkCorrelationDb(this.signatures);
            this.signatures.clear();
        }

        return Result.SUCCESS;
    }

    @Override
    public void finalizeModule() {
        // Flushes the last partial batch, which never reached the threshold during process.
        if (!this.signatures.isEmpty()) {
            //check the correlation DB
            checkCorrelationDb(this.signatures);
            this.signatures.clear();
        }
    }

    @Override
    public void shutdown() {

    }

    /**
     * Given a list of signatures, check for any signatures that have been
     * deemed to have a bad score.  If there is a match, update the items
     * score and reasons.
     * @param signatures signatures to check
     */
    private void checkCorrelationDb(List<SignatureEntry> signatures) {

        // Signatures marked to ignore score are dropped, and the rest are grouped so the database
        // is queried once per signature type.
        List<BadSignatureMetadata> sigs = new ArrayList<>();
        //Group signatures by type
        Map<SignatureType, List<SignatureEntry>>
            sigsByType = signatures.stream()
            .filter(s -> !s.isIgnoreScore()) //skip ignore score
            .collect(Collectors.groupingBy(SignatureEntry::getSignatureType));

        //check each signature type
        for (Map.Entry<SignatureType, List<SignatureEntry>> entry : sigsByType.entrySet()) {
            try {
                // A failed query for one type is logged, and the other types are still checked.
                sigs.addAll(CorrelationQueryManager.getInstance().getBadSignatures(entry.getKey(),
                    this.collection, entry.getValue()));
            } catch (AppException ex) {
                LOGGER.error("Issue while collecting bad signatures of type {} ", entry.getKey(), ex);
            }
        }

        for (BadSignatureMetadata badSig : sigs) {

            try {
                // The bad signature's value is looked up as a hash key; a hash with no recorded
                // items gives an empty list, so nothing is written.
                List<Long> list = this.threatIdMap.get(badSig.getSignature());
                for (long itemId : list) {
                    // The source host may have been deleted with its correlation data kept; its
                    // names are then left blank.
                    var sourceCollection = IncidentManager.getInstance().getCollection(badSig.getCollectionId());
                    // Without a source collection, both the host name and the incident name become
                    // empty strings in the description.
                    String collectionName = sourceCollection.map(c -> c.getHostName()).orElse("");
                    String incidentName = sourceCollection.map(c -> c.getIncidentName().replace("Incident","")).orElse("");

                    // Get the old analysis result object id if it exists
                    Optional<ThreatItem> threatItem =  CachedSessionItems.get().getItemsFromCache(this.collection.getCollectionId(), itemId);
                    // Any earlier PREVIOUSLY_MARKED_BAD result on the cached item is removed
                    // first, so the new result takes its place. Only the first such result found
                    // is removed.
                    if (threatItem.isPresent()) {
                        Optional<CTAnalysisResult> ctAnalysisResult = threatItem.get()
                            .getAnalysisResults()
                            .stream()
                            .filter(ar -> ar.getAnalysisResultType().equals(CTAnalysisResult.CTAnalysisResultType.PREVIOUSLY_MARKED_BAD))
                            .findFirst();
                        if (ctAnalysisResult.isPresent()) {
                            AnalysisResultsManager.getInstance().removeAnalysisResultFromThreatItem(threatItem.get(), ctAnalysisResult.get().getAnalysisResultObjectId());
                        }
                    }

                    // Add the analysis result and create a new one
                    AnalysisResultsManager.getInstance().addAnalysisResultWithThreatId(this.collection.getCollectionId(), itemId,
                        CTAnalysisResult.CTAnalysisResultType.PREVIOUSLY_MARKED_BAD, CTScore.NOTABLE,
                        "Previously marked as bad " + badSig.getCount()
                            + " times. Last occurence: Incident: " + incidentName + " Collection: " + collectionName);
                }

            } catch (AppException ex) {
                // An AppException ends work on the current bad signature, so its remaining items
                // are skipped, and processing moves on to the next bad signature.
                LOGGER.error("Error trying to provide incident and collection information for a bad item.", ex);
            }
        }
    }
}
