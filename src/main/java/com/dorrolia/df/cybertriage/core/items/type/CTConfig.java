/*
 * Turns a persisted map into a configuration item (a registry entry, startup program or scheduled
 * task) and writes it back out with toMap, using the same field names and epoch-millisecond UTC
 * times so the two directions round-trip. The constructor reads TYPE into a ConfigItemType, and
 * that sub type then drives the path, run status, whitelisting and timeline behaviour.
 * CTConfigFactory picks the concrete subclass from the same TYPE label. Scheduled tasks are
 * handled specially: their path comes from the source info, and their timeline merges the
 * correlated file's events with the task's own creation and modification times.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry.WatchlistEntryType;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.dorrolia.df.cybertriage.utils.DataTransferHelper;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a specialized type of Config artifact
 * Config represents a system configuration. This can be triggered automatically to run
 * as scheduled task or service or at other times(e.g. startup).
 */
public abstract class CTConfig extends UserThreatItemBase
                                       implements
                                       FileCorrelatedThreat,
                                       WithArguments,
                                       WithActions {

    private final static Logger LOGGER = LoggerFactory.getLogger(CTConfig.class.getName());
    private final static String SUSPICIOUS_ = "Suspicious ";

    /**
     * Entry types offered for whitelisting; getWhitelistEntryTypes hands out an immutable copy, so
     * callers cannot alter this shared list.
     */
    private final static List<WatchlistEntryType> whitelistFields = Arrays.asList(
    	WatchlistEntry.WatchlistEntryType.PATH,
    	WatchlistEntry.WatchlistEntryType.SCHEDULED_TASK
    	);
    
    /**
     * Entry types offered for blacklisting, copied the same way by getBlacklistEntryTypes.
     */
    private final static List<WatchlistEntryType> blacklistFields = Arrays.asList(
    	WatchlistEntryType.PATH, 
    	WatchlistEntryType.SCHEDULED_TASK
    	);
    
    /**
     * Lifecycle state read from the STATE field; toString gives the lower-case form that toMap
     * stores and setState accepts back, so DISABLED is written as "disabled".
     */
    static public enum State {
        ENABLED,
        DISABLED,
        DELETED;

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    private String name;
    private String triggers;
    private State state;

    private final String description;
    private final String configDetails;
    private final ConfigItemType subType;
    /**
     * Empty when the ARGUMENTS key is missing or maps to null.
     */
    private final Optional<String> arguments;
    /**
     * Assigned only inside the ACTIONS callback in the constructor: empty for an empty record
     * list, otherwise one Action per record.
     */
    private Optional<List<Action>> actions;
    private String consumerType;

    /**
     * These stay null unless the input holds a non-null epoch value; toMap and getTimelineEvents
     * both skip null times.
     */
    @Nullable
    private ZonedDateTime creationtime = null;
    @Nullable
    private ZonedDateTime modifytime = null;

    /**
     * Creates a config item based on map. Each derived class picks and chooses
     * what needs to be mapped and queried.
     *
     * @param inputMap
     */
    public CTConfig(@Nonnull Map<String, Object> inputMap) {

        // The base class is built first, so getCollection() is available when Action objects are
        // created below.
        super(inputMap);
        // If parsing the TYPE throws, the error is logged and subType is left null.
        ConfigItemType tmp = null;
        try {
            tmp = ConfigItemType
                          .fromString((String) inputMap.get(FieldName.TYPE.toString()));
        } catch (IllegalArgumentException | NullPointerException ex) {
            LOGGER.error("unable to parse Config Item Type", ex);
        }

        DataTransferHelper.mapValue(FieldName.NAME, this::setName, null, inputMap);
        DataTransferHelper.mapValue(FieldName.TRIGGERS, this::setTriggers, null, inputMap);

        // STATE is only mapped when the key is present. setState upper-cases with Locale.ENGLISH,
        // so "enabled" becomes ENABLED whatever the default locale is, while text that names no
        // State makes State.valueOf throw IllegalArgumentException.
        if (inputMap.containsKey(FieldName.STATE.toString())) {
            DataTransferHelper.mapValue(FieldName.STATE, this::setState, null, inputMap);
        }

        // Description and details fall back to an empty string only when the key is absent; a key
        // that is present with a null value still yields null.
        description = (String) inputMap
                                       .getOrDefault(FieldName.DESCRIPTION.toString(), "");
        configDetails = (String) inputMap
                                         .getOrDefault(FieldName.DETAILS.toString(), "");
        subType = tmp;
        arguments = Optional
                            .ofNullable(
                                    (String) inputMap
                                                     .get(FieldName.ARGUMENTS.toString()));

        // ACTIONS is a list of record maps, with an empty list as the third argument; an empty
        // list leaves actions empty, which also makes a scheduled task fail canBeWhitelisted.
        DataTransferHelper.mapValue(FieldName.ACTIONS,
                records -> {
                    if (records.isEmpty()) {
                        actions = Optional.empty();
                    } else {
                        actions = Optional.of(new ArrayList<>());
                        for (Map<String, Object> record : records) {
                            actions.get().add(new Action(record, getCollection()));
                        }
                    }
                },
                Collections.<Map<String, Object>>emptyList(),
                inputMap
        );

        DataTransferHelper.mapValue(FieldName.CONSUMER_TYPE, this::setConsumerType, null, inputMap);
        // Times arrive as epoch milliseconds in any Number type and are pinned to UTC; for
        // example, 86400000 becomes 1970-01-02T00:00Z.
        DataTransferHelper.mapValue(FieldName.CREATE_DATE, epoch -> {
            if (Objects.nonNull(epoch)) {
                this.creationtime = Instant.ofEpochMilli(((Number) epoch).longValue()).atZone(ZoneId.of("UTC"));
            }
        }, null, inputMap
        );

        DataTransferHelper.mapValue(FieldName.MODIFY_DATE, epoch -> {
            if (Objects.nonNull(epoch)) {
                this.modifytime = Instant.ofEpochMilli(((Number) epoch).longValue()).atZone(ZoneId.of("UTC"));
            }
        }, null, inputMap
        );

    }

    /**
     * Convert the Config item into a map that can be used for persistence in
     * the database etc.
     *
     * @return
     */
    @Override
    public Map<String, Object> toMap() {
        // Starts from the base class map and adds only non-null or present fields, so absent
        // values are left out rather than written as null.
        Map<String, Object> objectMap = super.toMap();

        // getName falls back to description, so when no name was read the description is stored
        // under NAME as well, and a reload then reads it back as the name.
        if (getName() != null) {
            objectMap.put(FieldName.NAME.toString(), getName());
        }
        if (getTriggers() != null) {
            objectMap.put(FieldName.TRIGGERS.toString(), getTriggers());
        }
        if (getState() != null) {
            objectMap.put(FieldName.STATE.toString(), getState().toString());
        }

        if (getDescription() != null) {
            objectMap.put(FieldName.DESCRIPTION.toString(), getDescription());
        }
        if (getConfigDetails() != null) {
            objectMap.put(FieldName.DETAILS.toString(), getConfigDetails());
        }
        if (getSubType() != null) {
            objectMap.put(FieldName.TYPE.toString(), getSubType().toString());
        }
        if (getArguments().isPresent()) {
            objectMap.put(FieldName.ARGUMENTS.toString(), getArguments().get());
        }
        if (getActions().isPresent()) {
            // Each Action is written back as its own map, in the same record-list shape the
            // constructor reads.
            objectMap.put(FieldName.ACTIONS.toString(),
                    getActions().get().stream()
                                 .map(Action::toMap)
                                 .collect(Collectors.toList()));
        }
        if (getConsumerType() != null) {
            objectMap.put(FieldName.CONSUMER_TYPE.toString(), getConsumerType());
        }
        // Times are stored as epoch milliseconds, the form the constructor parses.
        if (getCreationTime() != null) {
            objectMap.put(FieldName.CREATE_DATE.toString(), getCreationTime().toInstant().toEpochMilli());
        }
        if (modifytime != null) {
            objectMap.put(FieldName.MODIFY_DATE.toString(), modifytime.toInstant().toEpochMilli());
        }
        return objectMap;
    }

   
    /**
     *
     * @return String consumerType
     */
    public String getConsumerType() {
        return consumerType;
    }
    
    /**
     * Set the consumer type of CTConfig
     *
     * @param consumerType
     */
    public void setConsumerType(String consumerType) {
        this.consumerType = consumerType;
    }

    private void setName(String name) {
        this.name = name;
    }

    private void setTriggers(String triggers) {
        this.triggers = triggers;
    }

    private void setState(String state) {
        this.state = State.valueOf(state.toUpperCase(Locale.ENGLISH));
    }

    /**
     * If name is provided return that
     * else the description
     * @return
     */
    public String getName() {
        return name != null ? name : description;
    }

    public String getTriggers() {
        return triggers;
    }

    public State getState() {
        return state;
    }

    public String getDescription() {
        return description;
    }

    /**
     * NOTE:Name displayed to the user depends on the context you are using the config
     * item in, this is a more generic one to use in lists etc. Prefer using
     * getDescription() if you have context.
     *
     * @return
     */
    @Override
    public String getItemName() {
        // Uses the sub type label, such as "Startup Program", rather than the item's own name.
        return subType.toString();
    }

    @Override
    public DataTypeName getObjectType() {
        return DataTypeName.CONFIG_ITEM;
    }

    @Override
    public String getPath() {

        // Only a scheduled task with a source path uses that path, with one leading slash removed,
        // so "/Tasks/Update" becomes "Tasks/Update"; every other case, including a task without a
        // source path, returns the description.
        if (subType == ConfigItemType.SCHEDULED_TASK) {
            if (getSourceInfo().getPath().isPresent()) {
                if (getSourceInfo().getPath().get().startsWith("/")) {
                    return getSourceInfo().getPath().get().substring(1);
                }
                return getSourceInfo().getPath().get();
            }
        }

        return description;
    }

    @Override
    public boolean isRun() {
        // Only scheduled tasks and startup programs count as run; registry entries do not.
        return subType.equals(ConfigItemType.SCHEDULED_TASK)
                || subType.equals(ConfigItemType.STARTUP_PROGRAM);
    }


    /**
     * Details associated with the config item.
     *
     * @return
     */
    public String getConfigDetails() {
        return configDetails;
    }

    /**
     * Config item can be of a different sub type. This identifies the sub type.
     *
     * @return
     */
    public ConfigItemType getSubType() {
        return subType;
    }

    @Override
    public String getSubTypeDesc() {
        return subType.toString();
    }

    /**
     *
     * @return creation time
     */
    @Nullable
    public ZonedDateTime getCreationTime() {
        return this.creationtime;
    }

    /**
     *
     * @return modify time
     */
    @Nullable
    public ZonedDateTime getModifytime() {
        return this.modifytime;
    }

    @Override
    public Map<String, DetailNameValuePair<?>> getThreatItemDetails() {
        // Insertion order is kept, with base class details first and then the file-correlation
        // details; a key present in both keeps its first position but takes the later value.
        Map<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();
        detailsMap.putAll(super.getThreatItemDetails());
        detailsMap.putAll(FileCorrelatedThreat.super.getThreatItemDetails());

        return detailsMap;
    }


    @Override
    public String getStyleClass() {
        return "configIcon";
    }

    @Override
    public ThreatFactory<? extends CTConfig> getFactory() {
        // Each call returns a new factory, which holds no state.
        return new CTConfigFactory();
    }

    @Override
    public String toString() {
        return "CTConfig{" + "description=" + description + ", configDetails=" + configDetails + ", type=" + subType + '}';
    }

    /**
     * Startup programs can always be whitelisted; scheduled tasks only if they
     * have actions.
     *
     * @return
     */
    @Override
    public boolean canBeWhitelisted() {
        // Registry entries, and any other sub type, fall through to false.
        if (getSubType() == ConfigItemType.STARTUP_PROGRAM) {
            return true;
        }
        if (getSubType() == ConfigItemType.SCHEDULED_TASK) {
            if (actions.isPresent()) {
                return true;
            }

        }
        return false;
    }

    @Override
    public List<WatchlistEntryType> getWhitelistEntryTypes() {
    	return List.copyOf(whitelistFields);
    }
    
    @Override
    public List<WatchlistEntryType> getBlacklistEntryTypes() {
    	return List.copyOf(blacklistFields);
    }

    @Override
    public Optional<String> getArguments() {
        return this.arguments;
    }

    @Override
    public Optional<List<Action>> getActions() {
        return this.actions;
    }
    
    /**
     * CTConfigFactory to return the actual config object based on subtype
     *
     */
    public static class CTConfigFactory implements ThreatFactory<CTConfig> {

        @Override
        public CTConfig newThreatItem(@Nonnull Map<String, Object> inputMap) throws IllegalArgumentException {
            // Dispatches on the exact, case-sensitive TYPE label: "Scheduled Task" yields
            // CTScheduledTasks, while "scheduled task" matches no label, so fromString returns
            // null.
            ConfigItemType fromString = ConfigItemType
                                                .fromString((String) inputMap.get(FieldName.TYPE.toString()));
            switch (fromString) {
                case REGISTRY_ENTRY:
                    return new CTRegistryEntry(inputMap);
                case STARTUP_PROGRAM:
                    return new CTStartupItems(inputMap);
                case SCHEDULED_TASK:
                    return new CTScheduledTasks(inputMap);
            }
            return null;
        }
    }

    public static enum ConfigItemType {
        REGISTRY_ENTRY("Registry Entry"),
        STARTUP_PROGRAM("Startup Program"),
        SCHEDULED_TASK("Scheduled Task");

        /**
         * Reverse lookup from label to constant, filled once in the static block after all
         * constants exist.
         */
        private final static Map<String, ConfigItemType> labelMap = new HashMap<>();

        private final String label;

        static {
            for (ConfigItemType type : ConfigItemType.values()) {
                labelMap.put(type.label, type);
            }
        }

        @Override
        public String toString() {
            return label;
        }

        private ConfigItemType(String label) {
            this.label = label;
        }

        /**
         * A plain map lookup: an unknown or null label returns null rather than throwing.
         */
        static ConfigItemType fromString(String s) throws IllegalArgumentException {
            return labelMap.get(s);
        }
    }

    /**
     * For scheduled tasks, the timeline includes the events of the correlated
     * file (unless it is a WMI task) and the task's creation and modification times.
     */
    @Override
    public List<TimelineEvent> getTimelineEvents(int type) {
        List<TimelineEvent> evt = new ArrayList<>();
        switch (type) {
            // Only view type 1 pulls in the correlated file's events, and only for scheduled tasks
            // whose source subtype is not WMI_TASK; a missing source subtype counts as non-WMI.
            case 1:
                if ((this.getSubType() == ConfigItemType.SCHEDULED_TASK)) {
                    boolean wmiTask = getSourceInfo().getSubType().isPresent()
                                              && getSourceInfo().getSubType().get() == SourceInfo.SourceSubType.WMI_TASK;
                    if (!wmiTask) {
                        Optional<CTFile> stCfgFile = getCorrelatedFile();
                        if (stCfgFile.isPresent()) {
                            evt.addAll(stCfgFile.get().getTimelineEvents(type));
                        }
                    }
                }
                break;
        }
        // The task's created and modified events are added for scheduled tasks whatever the type
        // argument is, as long as the times are set.
        if (this.getSubType() == ConfigItemType.SCHEDULED_TASK) {
            if ((Objects.nonNull(getCreationTime()))) {
                evt.add(new TimelineEvent(getCreationTime(), this, "Task Created", "Triggered Task"));
            }

            if (Objects.nonNull(getModifytime())) {
                evt.add(new TimelineEvent(getModifytime(), this, "Task Modified", "Triggered Task"));
            }
        }
        // Drops events at or before the Unix epoch: a time read from epoch 0 has toEpochSecond() 0
        // and is removed, while one 1000 seconds later is kept.
        return evt.stream()
                       .filter(e -> e.getZonedDateTimeUTC().toEpochSecond() > 0)
                       .collect(Collectors.toList());
    }


}
