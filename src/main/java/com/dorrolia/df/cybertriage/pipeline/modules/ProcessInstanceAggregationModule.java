/*
 * Gathers, for each process configuration, the activity times of the process instances seen in one
 * collection, and writes them out when the pipeline finishes. startUp must run first: it stores
 * the context and resolves the collection and its incident from the caches, throwing
 * IllegalStateException if either is absent. Each process call folds one instance's start time and
 * record id into the aggregate keyed by its process-config object id; other item types, and
 * instances without a start time, are ignored. finalizeModule writes the whole map to the
 * process-config extension table, then copies earliest and latest times and ids onto each cached
 * config that has both, firing a property-update event for it.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.db.CTProcessConfigExtTable;
import com.dorrolia.df.cybertriage.core.event.session.ThreatItemChangeEvent;
import com.dorrolia.df.cybertriage.core.items.cache.CachedProcessConfigItems;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.CyberDbEvents;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.pipeline.Context;
import com.dorrolia.df.cybertriage.pipeline.Result;
import com.dorrolia.df.cybertriage.pipeline.ThreatPipelineProcessorTaskV2;
import com.dorrolia.df.cybertriage.pipeline.exception.ModuleInitializeException;
import com.google.common.collect.ImmutableMap;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessInstanceAggregationModule implements com.dorrolia.df.cybertriage.pipeline.Module {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessInstanceAggregationModule.class);

    private Context context = null;
    private Collection collection = null;
    private Incident incident = null;
    /**
     * Keyed by process-config object id. Entries build up over every process call and are never
     * cleared here, so finalizeModule sees every instance this module was handed.
     */
    private  Map<Long, ProcessInstanceAggregateData> processConfigAggregateDataMap = new HashMap<>();

    @Override
    public void startUp(Context context) throws ModuleInitializeException {
        this.context = context;
        // Both lookups fail with an unchecked IllegalStateException rather than
        // ModuleInitializeException, so a missing collection or incident escapes startUp as a
        // runtime error.
        this.collection = CachedCollections.get()
                .getCollection(context.getCollectionId())
                .orElseThrow(() -> new IllegalStateException("Collection Id " + context.getCollectionId() + " not found"));
        this.incident = CachedIncidents.get()
                .getIncident(collection.getIncidentId())
                .orElseThrow(() -> new IllegalStateException("Incident Id " + collection.getIncidentId() + " not found"));
    }

    @Override
    public Result process(ThreatItem threatItem) {
        if (threatItem instanceof CTProcessInstance instance) {
            if (instance.getStartTime() != null) {
                // getOrDefault builds a new aggregate on every call, even when one already exists.
                // The put below stores a new aggregate, or puts back the existing object. Two
                // instances of one config, started at different times, therefore feed a single
                // aggregate.
                ProcessInstanceAggregateData aggregateData = processConfigAggregateDataMap.getOrDefault(instance.getProcessConfigObjId(), new ProcessInstanceAggregateData());
                aggregateData.updateActivityTimes(instance.getStartTime(), instance.getRecordId());
                processConfigAggregateDataMap.put(instance.getProcessConfigObjId(), aggregateData);
            }
        }
        return Result.SUCCESS;
    }

    @Override
    public void finalizeModule() {
        ThreatPipelineProcessorTaskV2.doUpdateMessage(context.getExecutionPhase().toString(), context.getCollectionId(), "Writing programs run analytics.");
        Instant startTime = Instant.now();
        // The table write gets the whole map, including aggregates that lack an earliest or latest
        // date; only the cache update below skips those.
        CTProcessConfigExtTable.getInstance().updateProcessInstanceAggregateData(context.getCollectionId(), processConfigAggregateDataMap);
        // update earliest/latest activity times on the cached process configs
        for (Map.Entry<Long,ProcessInstanceAggregateData> entry : processConfigAggregateDataMap.entrySet()) {
            ZonedDateTime earliestTime = entry.getValue().getEarliestActivityDate();
            ZonedDateTime latestTime = entry.getValue().getLatestActivityDate();
            // An aggregate without both dates leaves the cached config untouched and fires no
            // event.
            if (earliestTime != null && latestTime != null) {
                Optional<CTProcessConfig> configEntry = CachedProcessConfigItems.get().getItemByRID(this.context.getCollectionId(), entry.getKey());
                if (configEntry.isPresent()) {
                    // Times are stored as epoch milliseconds taken through toInstant, so the zone
                    // of the ZonedDateTime does not change the stored value.
                    configEntry.get().updateActivityTimes(ImmutableMap.of(
                            FieldName.EARLIEST_ACTIVITY.toString(), entry.getValue().getEarliestActivityDate().toInstant().toEpochMilli(),
                            FieldName.LATEST_ACTIVITY.toString(), entry.getValue().getLatestActivityDate().toInstant().toEpochMilli(),
                            FieldName.EARLIEST_ACTIVITY_ID.toString(), entry.getValue().getEarliestInstanceId(),
                            FieldName.LATEST_ACTIVITY_ID.toString(), entry.getValue().getLatestInstanceId()
                            ));
                    // The event fires only when the config was found in the cache and updated. A
                    // config missing from the cache is still written to the table but gets no
                    // event.
                    CyberDbEvents.fireThreatItemChangeEvent(new ThreatItemChangeEvent(context.getCollectionId(), entry.getKey(), ThreatItemChangeEvent.ChangeType.THREAT_ITEM_PROPERTY_UPDATE));
                }
            }
        }
        // The duration is a difference of whole epoch seconds, so a sub-second run may log 0. The
        // count is the map size, not the number of cached configs actually updated.
        LOGGER.info("Process config aggregate data update. completed in {}s. Updated items Count : {}",
                Instant.now().getEpochSecond() - startTime.getEpochSecond(),
                processConfigAggregateDataMap.size()
        );
    }

    @Override
    public void shutdown() {
        // no op
    }

}
