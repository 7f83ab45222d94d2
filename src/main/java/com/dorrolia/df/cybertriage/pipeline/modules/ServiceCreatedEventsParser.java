package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.datamodel.SessionPhase;
import com.dorrolia.df.cybertriage.core.db.ScratchDBManager;
import com.dorrolia.df.cybertriage.core.db.ServiceCreatedEventScratchTable;
import com.dorrolia.df.cybertriage.core.items.cache.CachedConfigItems;
import com.dorrolia.df.cybertriage.core.items.type.Action;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTScheduledTasks;
import com.dorrolia.df.cybertriage.core.items.type.CTStartupItems;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes service created events in the scratch database and creates in-memory
 * service triggered CTScheduledTasks data items.
 *
 */
public class ServiceCreatedEventsParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceCreatedEventsParser.class);

    private final SessionPhase sessionPhase;
    private final Long collectionId;


    /**
     * Class constructor
     *
     * @param collectionId
     * @param sessionPhase
     */
    ServiceCreatedEventsParser(Long collectionId, SessionPhase sessionPhase) {
        // The collection id selects both the scratch database read in getEvents() and the cached
        // startup items matched in process().
        this.collectionId = collectionId;
        this.sessionPhase = sessionPhase;
    }

    /**
     * Gets service created events from the scratch database and analyzes them to create triggered
     * tasks.
     *
     * @return the service triggered tasks
     */
    public List<CTScheduledTasks> process() {

        List<Map<String, Object>> tasksProperties = new ArrayList<>();

        // Get all the relevant events in this data source.
        List<Map<String, Object>> serviceCreatedEvents = getEvents();

        // One failing event is logged and skipped, and the remaining events are still turned into
        // tasks.
        serviceCreatedEvents.forEach(serviceCreatedEvent -> {
          try {
            processServiceCreatedEvent(serviceCreatedEvent, tasksProperties);
          } catch (Throwable ex) {
            LOGGER.error("Error processing Service Created event: {}", serviceCreatedEvent, ex);
          }
        });

        // Index the tasks by service name; a later task with the same name replaces an earlier one.
        Map<String, Map<String, Object>> tasksByServiceName = new HashMap<>();
        tasksProperties.forEach(task -> {
          String serviceName = (String) task.get(FieldName.NAME.toString());
          // A name is null only when the event holds the NAME key with a null value, because a
          // missing key defaults to "". All unnamed events therefore share the "" entry.
          if (serviceName != null) {
              tasksByServiceName.put(serviceName, task);
          }
        });

        // Get all Startup Items. If a triggered task (i.e. service) has a matching service name,
        // set its status to enabled.
        List<CTStartupItems> startupItems = CachedConfigItems.get().getStartupItems(collectionId);
        for (CTStartupItems startupItem : startupItems) {
          // Only the first source of a startup item is examined.
          if (!startupItem.getSources().isEmpty()) {
            SourceInfo sourceInfo = startupItem.getSources().get(0);
            if (sourceInfo.getSourceType() == SourceInfo.SourceType.REGISTRY_KEY) {
              String keyName = sourceInfo.getKeyName().orElse("");
              // Prefix matching is case-sensitive, and a missing key name becomes "", which
              // matches no prefix.
              if (keyName.startsWith("ControlSet001\\Services\\") || keyName.startsWith("ControlSet002\\Services\\") || keyName.startsWith("CurrentControlSet\\Services\\")) {
                // For example, "CurrentControlSet\Services\Foo" gives "Foo", while
                // "ControlSet001\Services\Foo\Parameters" gives "Foo\Parameters" and matches no
                // task.
                String serviceName = keyName
                        .replace("ControlSet001\\Services\\", "")
                        .replace("ControlSet002\\Services\\", "")
                        .replace("CurrentControlSet\\Services\\", "");
                Map<String, Object> triggeredTaskMap = tasksByServiceName.get(serviceName);
                if (triggeredTaskMap != null) {
                    // The index holds the same map objects as tasksProperties, so this change
                    // reaches the tasks built below. When two tasks share a name, only the last
                    // one can become ENABLED.
                    triggeredTaskMap.put(FieldName.STATE.toString(), CTConfig.State.ENABLED.toString());
                }
              }
            } 
          }
        }

        // The conversion must stay after the startup-item pass, or every task keeps the DELETED
        // state.
        List<CTScheduledTasks> serviceTriggeredTasks = tasksProperties.stream()
                .map(properties -> new CTScheduledTasks(properties))
                .collect(Collectors.toList());

        return serviceTriggeredTasks;
    }

    /**
     * Extracts information from the serviceCreatedEvent to build a service triggered
     * task. Adds the task to the taskProperties list.
     *
     * @param serviceCreatedEvent
     * @param taskProperties
     */
    private void processServiceCreatedEvent(Map<String, Object> serviceCreatedEvent, List<Map<String, Object>> taskProperties) {

        // Create the service triggered task.
        Map<String, Object> triggeredTaskMap = createTriggeredTaskFromEvent(serviceCreatedEvent);

        // Add the task to the results list.
        taskProperties.add(triggeredTaskMap);
    }

    /**
     * Creates a service triggered task map of attribute name/value pairs from a service created event.
     *
     * @param serviceCreatedEvent
     * @return the task's attribute map
     */
    private Map<String, Object> createTriggeredTaskFromEvent(Map<String, Object>serviceCreatedEvent) {

        // Get needed info from the event.
        String serviceName = (String)serviceCreatedEvent.getOrDefault(FieldName.NAME.toString(), "");
        // An event without a path yields an action whose path is "".
        String imagePath = (String)serviceCreatedEvent.getOrDefault(FieldName.PATH.toString(), "");

        // Create the service triggered task.
        Map<String, Object> triggeredTaskMap = new HashMap<>();
        triggeredTaskMap.put(FieldName.COLLECTION_ID.toString(), collectionId);
        triggeredTaskMap.put(FieldName.SUB_TYPE.toString(), CTScheduledTasks.TriggeredTaskType.SERVICE.toString());
        triggeredTaskMap.put(FieldName.DESCRIPTION.toString(), "");
        triggeredTaskMap.put(FieldName.TYPE.toString(), DataTypeName.SCHEDULED_TASK.getDisplayName());
        triggeredTaskMap.put(FieldName.NAME.toString(), serviceName);
        triggeredTaskMap.put(FieldName.TRIGGERS.toString(), "");
        // The state stays DELETED unless process() finds a matching service in the startup items.
        triggeredTaskMap.put(FieldName.STATE.toString(), CTConfig.State.DELETED.toString()); // Set to enabled in process() if this service is found in the startup items.

        // Set creation date
        if (serviceCreatedEvent.containsKey(FieldName.TIME.toString())) {
            // The time value is copied as is, with no type conversion.
            triggeredTaskMap.put(FieldName.CREATE_DATE.toString(), serviceCreatedEvent.get(FieldName.TIME.toString()));
        }

        // Add source info.
        Map<String, Object>sourceInfo = createSourceInfoFromEvent(serviceCreatedEvent);
        triggeredTaskMap.put(FieldName.SOURCE_INFO.toString(), sourceInfo);

        // Store the actions.
        Map<String, Object>actionMap = new HashMap<>();
        actionMap.put(FieldName.ACTION_TYPE.toString(), Action.ActionType.EXECUTE.toString());
        actionMap.put(FieldName.PATH.toString(), imagePath);

        // Add all the actions to a list.
        List<Map<String, Object>>actionsMapList = new ArrayList<>();
        actionsMapList.add(actionMap);

        // Add all the actions to the triggered task.
        triggeredTaskMap.put(FieldName.ACTIONS.toString(), actionsMapList);

        return triggeredTaskMap;
    }

    /**
     * Creates SourceInfo from a service created event.
     *
     * @param eventProperties
     * @return the source info attribute map
     */
    private Map<String, Object> createSourceInfoFromEvent(Map<String, Object>eventProperties) {

        Map<String, Object> sourceInfoProperties = new HashMap<>();

        // Type
        sourceInfoProperties.put(FieldName.SOURCE_TYPE.toString(), SourceInfo.SourceType.WINDOWS_EVENT.toString());

        // EVENT_LOG_NAME
        String logName = (String)eventProperties.get(FieldName.LOG_NAME.toString());
        if (logName != null) {
            sourceInfoProperties.put(FieldName.EVENT_LOG_NAME.toString(), logName);
        }

        // EVENT_LOG_RECORD_ID
        Long recordId = (eventProperties.containsKey(FieldName.RECORD_ID.toString())) ? ((Number)eventProperties.get(FieldName.RECORD_ID.toString())).longValue() : null;
        if (recordId != null) {
            sourceInfoProperties.put(FieldName.EVENT_LOG_RECORD_ID.toString(), recordId.toString());
        }

        // EVENT_ID
        Long eventId = (eventProperties.containsKey(FieldName.EVENT_ID.toString())) ? ((Number)eventProperties.get(FieldName.EVENT_ID.toString())).longValue() : null;
        if (eventId != null) {
            sourceInfoProperties.put(FieldName.EVENT_LOG_EVENT_ID.toString(), eventId.toString());
        }

        // SOURCE_OBJ_ID of the original event.
        Long eventArtifactObjId = (eventProperties.containsKey(FieldName.SOURCE_OBJ_ID.toString())) ? ((Number)eventProperties.get(FieldName.SOURCE_OBJ_ID.toString())).longValue() : null;
        if (eventArtifactObjId != null) {
            // Unlike the record and event ids, this id is stored as a Long.
            sourceInfoProperties.put(FieldName.SOURCE_OBJ_ID.toString(), eventArtifactObjId);
        }

        return sourceInfoProperties;
    }


    /**
     * Gets service created events from the scratch database via the ServiceCreatedEventScratchTable.
     *
     * @return the service created events
     */
    private List<Map<String, Object>> getEvents() {

        List<Map<String, Object>> serviceCreatedEvents = new ArrayList<>();

        try {
            ScratchDBManager scratchDb = ScratchDBManager.getInstance(collectionId);
            ServiceCreatedEventScratchTable serviceCreatedEventScratchTable = scratchDb.getServiceCreatedEventScratchTable();

            long offset = 0;
            // Events are read in pages of 2000 until a short page arrives. For example, 4500
            // events are read at offsets 0, 2000 and 4000, and exactly 4000 events take a third,
            // empty query.
            long limit = 2000;
            boolean gotAllEvents = false;

            while (!gotAllEvents) {

                // Get a batch of service created events.
                List<Map<String, Object>> eventsBatch = serviceCreatedEventScratchTable.getEvents(offset, limit);
                long count = eventsBatch.size();

                if (count < limit) {
                    // We've retrieved all events.
                    gotAllEvents = true;
                }

                // Add batch to the results list.
                serviceCreatedEvents.addAll(eventsBatch);

                // Get the next batch.
                offset = offset + limit;
            }
        } catch (Throwable ex) {
            // A failure partway through still returns the events gathered from earlier pages.
            LOGGER.error("Error getting Service Created events.", ex);
        }

        return serviceCreatedEvents;
    }
}
