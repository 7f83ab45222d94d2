/*
 * Presents a single threat item, or a group of related item entries, as a JavaFX table row whose
 * columns bind to the observable properties held here. A single-item entry is built by
 * getInstance(item), which constructs the entry and then runs loadBackingThreatItem to copy values
 * from the item according to its concrete subtype. A grouped entry has no backing item; it owns a
 * list of child entries, and when a watched property on any child changes, updatePhantomRowData
 * recomputes the group's values from its children. A score listener keeps the name, path and
 * action-path score pairs in step with the score. Publisher, description, signature status and
 * action count are looked up on a background service, which starts the first time one of their
 * property getters finds the value still unloaded.
 */
package com.dorrolia.df.cybertriage.ui.models;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.type.Action;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTConclusion;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTFileAdapter;
import com.dorrolia.df.cybertriage.core.items.type.CTMountedDrive;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTScheduledTasks;
import com.dorrolia.df.cybertriage.core.items.type.CTUserAccessedData;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.FileCorrelatedThreat;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.UserThreatItemBase;
import com.dorrolia.df.cybertriage.core.items.type.WithActions;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntryManager;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.ui.controls.RecommendThreatControl;
import com.dorrolia.df.cybertriage.utils.FileUtils;
import com.dorrolia.df.cybertriage.utils.ItemDescriptionAdapter;
import com.dorrolia.df.cybertriage.utils.ThrottledAsyncExecutor;
import com.dorrolia.fx.utils.FXService;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.collect.Iterators;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.util.Pair;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.Score;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance is either an item entry with a backing ThreatItem and an empty child list, or a
 * grouped entry with a null backing item and a non-empty child list. Equality compares
 * getThreatUUID and requires the same runtime class.
 */
public class ThreatItemTableEntry<T extends ThreatItem> extends TableEntryBase<T> implements WhitelistableTableEntry {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThreatItemTableEntry.class);

    /**
     * Random per entry and passed as the submission key to the shared throttled executor, so each
     * grouped entry submits under its own key even though every grouped entry uses the same
     * executor.
     */
    private final String uuid = UUID.randomUUID().toString();
    
    private final ReadOnlyBooleanWrapper onWhiteList = new ReadOnlyBooleanWrapper();
    private final ReadOnlyStringWrapper name = new ReadOnlyStringWrapper();
    /**
     * A lower-cased copy of name that setName refreshes on every call; it starts as an empty
     * string, so it is never null after construction.
     */
    private String normalizedName = ""; // for quick search

    // File path
    private final ReadOnlyStringWrapper path = new ReadOnlyStringWrapper();
    private final ReadOnlyStringWrapper description = new ReadOnlyStringWrapper();
    private final ReadOnlyStringWrapper userComment = new ReadOnlyStringWrapper();
    private final ReadOnlyStringWrapper user = new ReadOnlyStringWrapper();
    
    /**
     * Holds the item's analysis results as a whole list; loadBackingThreatItem sets it and grouped
     * entries leave it null.
     */
    private final ReadOnlyObjectWrapper<List<CTAnalysisResult>> categoriesList = new ReadOnlyObjectWrapper<>();
    private final ReadOnlyObjectWrapper<DataTypeName> threatType = new ReadOnlyObjectWrapper<>();
    private final ReadOnlyStringWrapper threatTypeDesc = new ReadOnlyStringWrapper();
    
    // Start-up item start time or file modified time.    
    private final SimpleObjectProperty<ZonedDateTime> timestamp = new SimpleObjectProperty<>();

    // Creation time for config items, files etc
    private final SimpleObjectProperty<ZonedDateTime> createdTimestamp = new SimpleObjectProperty<>();

    private final ReadOnlyObjectWrapper<SourceInfo.SourceType> sourceType = new ReadOnlyObjectWrapper<>();
    private final ReadOnlyObjectWrapper<SourceInfo.SourceSubType> sourceSubType = new ReadOnlyObjectWrapper<>();
    private final ReadOnlyObjectWrapper<SourceInfo> sourceInfo = new ReadOnlyObjectWrapper<>();

    /**
     * Pairs the current name with the current score for cells that need both; updateNameScorePair
     * rebuilds it whenever the name or the score changes.
     */
    private final SimpleObjectProperty<Pair<String, CTScore>> nameScorePair = new SimpleObjectProperty<>();

    /**
     * Starts as an empty string, and its setter ignores null, so it never holds null.
     */
    private final SimpleStringProperty relationStringProperty = new SimpleStringProperty(("")); 

    /**
     * Starts at NO_CHANGE; loadBackingThreatItem raises it to SUSPICIOUS or BAD depending on the
     * item.
     */
    private final SimpleObjectProperty<RecommendThreatControl.MarkAsOption> markAsOptionProperty = new SimpleObjectProperty<>(RecommendThreatControl.MarkAsOption.NO_CHANGE);

    /**
     * Filled only for CTProcessConfig items; it stays null for every other type.
     */
    private SimpleObjectProperty<ZonedDateTime> earliestActivityDate = new SimpleObjectProperty<>();
    private SimpleObjectProperty<ZonedDateTime> latestActivityDate = new SimpleObjectProperty<>();

    private final SimpleStringProperty arguments = new SimpleStringProperty();
    
    private final ReadOnlyStringWrapper triggeredTaskType = new ReadOnlyStringWrapper();

    private final SimpleStringProperty parentProcessName = new SimpleStringProperty();

    private final ReadOnlyStringWrapper sourceName = new ReadOnlyStringWrapper();
    private final ReadOnlyStringWrapper eventTypeDescription = new ReadOnlyStringWrapper();

    // Property for publisher of the EXE
    private ReadOnlyStringWrapper exePublisher = new ReadOnlyStringWrapper("Pending"); // NON-NLS
    /**
     * The literal "Pending" is a sentinel: exePublisherProperty, exeDescriptionProperty and
     * actionsCountProperty compare against it to decide whether the background lookup still has to
     * start.
     */
    private ReadOnlyStringWrapper exeDescription = new ReadOnlyStringWrapper("Pending");  // NON-NLS
    private final ReadOnlyStringWrapper exeSignStatus = new ReadOnlyStringWrapper("Pending"); // NON-NLS
    /**
     * Tracks whether a signature status has been loaded, separately from the visible exeSignStatus
     * text. It only becomes non-null when the lookup result contains a sign-status key, so for
     * items that are not FileCorrelatedThreat it stays null and exeSignStatusProperty keeps
     * calling the lazy loader. The started flag in the lazy loader stops that from starting the
     * service twice.
     */
    private String _exeSignStatus = null; // NON-NLS
    private ReadOnlyStringWrapper actionsCount = new ReadOnlyStringWrapper("Pending"); // NON-NLS
    
    // Location
    protected final ReadOnlyStringWrapper location = new ReadOnlyStringWrapper("pending"); // NON-NLS
    private final ReadOnlyStringWrapper actionPath = new ReadOnlyStringWrapper();    
    /**
     * Built and refreshed by setActionPath and the score listener; it stays null until an action
     * path is set.
     */
    private final SimpleObjectProperty<Pair<String, CTScore>> actionPathScorePair = new SimpleObjectProperty();
    private final ReadOnlyStringWrapper state = new ReadOnlyStringWrapper();
    /**
     * An item entry takes this from its first TSK_MALWARE or TSK_HASH_HIT analysis result. A
     * grouped entry aggregates it from its children.
     */
    private final ReadOnlyObjectWrapper<CTScore> malwareScanScore = new ReadOnlyObjectWrapper<>();
    private final SimpleObjectProperty<Pair<String, CTScore>> pathScorePair = new SimpleObjectProperty();

    // Observable child list and respective notification properties
    private final ObservableList<ThreatItemTableEntry<? extends ThreatItem>> observableChildren = FXCollections.observableArrayList(tableEntry -> new Observable[]{
        tableEntry.scoreProperty(),
        tableEntry.onWhiteList,
        tableEntry.autoFlaggedProperty(),
        tableEntry.malwareScanScore,
        tableEntry.description,
        tableEntry.exeSignStatus,
        tableEntry.globalCorrelation,
        tableEntry.incidentCorrelation
    });
    
    /**
     * One executor shared by every entry constructed with a null item, so throttled grouped-row
     * updates from all groups pass through the same instance.
     */
    private static final ThrottledAsyncExecutor PhantomRowThrottledUpdater = new ThrottledAsyncExecutor(1500, "Phanthom-Row-Update"); // NON-NLS  

    /**
     * Set to the shared executor when the constructor receives a null item, and to null otherwise;
     * the grouped constructor always passes null, so grouped entries always hold the shared
     * executor.
     */
    private final ThrottledAsyncExecutor phantomRowThrottledUpdater;

    public SimpleStringProperty getRelationStringProperty() {
        return relationStringProperty;
    }
    
    public SimpleObjectProperty<RecommendThreatControl.MarkAsOption> getMarkAsOptionProperty() {
        return markAsOptionProperty;
    }
    
    /**
     * Sets the mark-as choice directly, overriding whatever loadBackingThreatItem derived from the
     * item.
     */
    public void setMarkAsOptionProperty(RecommendThreatControl.MarkAsOption option) {
        markAsOptionProperty.set(option);
    }

    /**
     * A null argument is ignored, and the previous relation text is kept.
     */
    public void setRelationStringProperty(String relationString) {
        if (Objects.nonNull(relationString)) {
            relationStringProperty.set(relationString);
        }
    }
    
    /**
     * Registers the score listener before any data is loaded, so later setScore calls, including
     * those from updatePhantomRowData, refresh the pairs. The path and action-path pairs are
     * rebuilt only when their strings are non-null, so entries without a path keep a null pair.
     */
    ThreatItemTableEntry(T item) {
        super(item);

        // Keep the score pairs in sync with the score
        scoreProperty().addListener((observable, oldValue, newValue) -> {
            updateNameScorePair();
            if (Objects.nonNull(actionPath.get())) {
                updateActionPathScorePair();
            }
            if (Objects.nonNull(path.get())) {
                updatePathScorePair();
            }
        });

        // A null item marks a grouped entry, which takes the shared throttled executor.
        if (Objects.isNull(item)) {
            // No backing item, its a phantom row
            phantomRowThrottledUpdater = PhantomRowThrottledUpdater;          
        } else {

            phantomRowThrottledUpdater = null;
        }
    }
    
    /**
     * Preconditions: items must be non-empty, because the first child is read to build the name,
     * and that child's name must be non-null. The children are added before the listener is
     * attached, so the initial fill triggers no update; the grouped factory runs the first
     * aggregation itself.
     */
    ThreatItemTableEntry(Collection<? extends ThreatItemTableEntry<? extends ThreatItem>> items, boolean isPhantomRoot) {
        this((T)null);

        observableChildren.addAll(items);
        observableChildren.addListener((ListChangeListener.Change<? extends ThreatItemTableEntry<? extends ThreatItem>> change) -> {
            // Monitor all notifications
            boolean dataChanged = false;
            // Only update changes count, which means changes reported through the child extractor
            // properties (score, whitelist, auto-flag, malware score, description, signature,
            // correlations). Additions, removals and permutations do not trigger aggregation.
            // Scanning stops at the first update found.
            while (change.next()) {
                LOGGER.trace("Change detected : {}", change); // NON-NLS
                if (change.wasUpdated()) {
                    dataChanged = true;
                    break;
                }
            }
            if (dataChanged) {
                // Throttled update will happen only one per some duration
                if (Objects.nonNull(phantomRowThrottledUpdater)) {
                    // The throttled task hops back to the FX thread before aggregating, because
                    // updatePhantomRowData writes properties that table cells observe.
                    phantomRowThrottledUpdater.submit(uuid, () -> FXUtils.executeOnFxThread(() -> updatePhantomRowData()));
                } else {
                    updatePhantomRowData();
                }
            }
        });

        // A group whose first child is a scheduled-task config gets an empty name. Any other group
        // takes the first child's lower-cased name plus the child count twice. For example, three
        // children whose first child is named "Svchost.exe" produce "svchost.exe (3/3)".
        if((observableChildren.get(0).getBackingThreatItem() instanceof CTConfig) && 
            (((CTConfig)observableChildren.get(0).getBackingThreatItem()).getSubType() == CTConfig.ConfigItemType.SCHEDULED_TASK)){
            setName("");
        } else {
            setName(observableChildren.get(0).name.get().toLowerCase()+" ("+ observableChildren.size()+"/"+observableChildren.size()+")");
        }
    }

    /**
     * Recomputes every group-level value from the children. It reads each child's backing item, so
     * every child must be an item entry. Some fields blank when the children disagree, and others
     * keep their earlier value, as the comments below explain. The location becomes the distinct
     * child locations joined with commas, for example "a,b" for children with locations a, a and
     * b.
     */
    protected void updatePhantomRowData() {
        LOGGER.trace("Child row updated - updating parent row"); // NON-NLS

        // Update whitelist flag
        if (observableChildren.stream().allMatch(item -> item.getBackingThreatItem().isOnWhitelist())) {
            // The whitelist and auto-flag values are only raised here, never lowered; a group
            // keeps true once it has been set.
            setWhitelistStatus(true);
        }

        if (observableChildren.stream().anyMatch(item -> item.isAutoFlagged())) {
            setAutoFlagged(true);
        }
        
        // Update score
        if (observableChildren.stream().map(item -> item.scoreProperty().get())
                .allMatch(score -> score.getSignificance() == Score.Significance.NONE)) {
            // If all the scores are NONE, pick the one with lowest confidence as the representative score.
            observableChildren.stream()
                    .map(item -> item.scoreProperty().get())
                    .min((s1, s2) -> s1.compareTo(s2))
                    .ifPresent(_score -> setScore(_score));
        } else {
          // When every child score is NONE, the lowest by compareTo is used. Otherwise the NONE
          // scores are dropped and the highest remaining by getScoreComparator wins. For example,
          // children scored NONE and NOTABLE yield NOTABLE, because the NONE score is filtered out
          // before the comparison.
          observableChildren.stream()
                    .map(item -> item.scoreProperty().get())
                    .filter(score -> score.getSignificance() != Score.Significance.NONE)
                    .max(CTScore.getScoreComparator())                
                    .ifPresent(_score -> setScore(_score));            
        }

        // Update the malware scan score
        observableChildren.stream()
                    .map(item -> item.malwareScanScore.get())
                    .filter(Objects::nonNull)
                    .filter(score -> score.getSignificance() != Score.Significance.NONE)
                    .max(CTScore.getScoreComparator())
                    .ifPresent(_score -> malwareScanScore.set(_score)); 
        
        // The first step keeps the highest non-NONE child malware score. This step sets NONE only
        // when every child has a non-null NONE score. With children [NONE, null], neither step
        // applies, so the previous group value remains.
        if (observableChildren.stream().map(item -> item.malwareScanScore.get())
                .allMatch(score -> Objects.nonNull(score) && score.getSignificance() == Score.Significance.NONE)) {
            malwareScanScore.set(CTScore.NONE);
        }
        
        // Update the description
        Set<String> descriptions = observableChildren.stream().map(i -> i.getDescription()).collect(Collectors.toSet());
        // A shared description is shown only when all children agree. For example, "A" and "A"
        // give "A", while "A" and "B" give an empty string.
        if (descriptions.size() == 1) {
            description.set(Iterators.getOnlyElement(descriptions.iterator()));
        } else {
            description.set("");
        }

        // Update the signature
        Set<String> signatures = observableChildren.stream().map(i -> i.exeSignStatus.get()).collect(Collectors.toSet());
        // The signature follows the same rule as the description: a single distinct child value is
        // shown, and anything else blanks it.
        if (signatures.size() == 1) {
            exeSignStatus.set(Iterators.getOnlyElement(signatures.iterator()));
        } else {
            exeSignStatus.set("");
        }        
        
        // Update the location
        location.set(observableChildren.stream().filter(Objects::nonNull).map(i -> i.location.get()).distinct().collect(Collectors.joining(",")));
        
        // update user 
        Set<String> usersSet = observableChildren.stream()
                    .map(item -> item.userProperty().get())
                    .collect(Collectors.toSet());
        // Unlike description and signature, the user is only written when all children agree; if
        // they differ, the group keeps its previous user value rather than being blanked.
        if(usersSet.size() == 1){
            user.set(Iterators.getOnlyElement(usersSet.iterator()));
        }

        // Update time last modified
        Optional<ZonedDateTime> latestTime = observableChildren.stream()
                    .filter(t -> Objects.nonNull(t.timeStampProperty()) && Objects.nonNull(t.timeStampProperty().get()))
                    .map(t -> t.timeStampProperty().get())
                    .max(ObjectUtils::compare);
        
        // flag it with the latest one
        if (latestTime.isPresent()) {
            // The group takes the latest non-null child timestamp. If no child has a timestamp,
            // the group's own timestamp is left untouched.
            setTimeStamp(latestTime.get());
        }

        // Update global correlation stats
        Set<String> globalStats = observableChildren.stream().map(i -> i.globalCorrelation.get()).collect(Collectors.toSet());
        // Global and incident correlation text is shown only when every child reports the same
        // string, and is blanked otherwise.
        if (globalStats.size() == 1) {
            setGlobalCorrelation(Iterators.getOnlyElement(globalStats.iterator()));
        } else {
            setGlobalCorrelation("");
        }
        // Update incident correlation stats
        Set<String> incStats = observableChildren.stream().map(i -> i.incidentCorrelation.get()).collect(Collectors.toSet());
        if (incStats.size() == 1) {
            setIncidentCorrelation(Iterators.getOnlyElement(incStats.iterator()));
        } else {
            setIncidentCorrelation("");
        }
        
        // for scheduled tasks, update the triggered task type
        Set<String> triggeredTaskTypeSet = observableChildren.stream()
                    .map(item -> item.triggeredTaskTypeProperty().get())
                    .collect(Collectors.toSet());
        
        // With several distinct task types, they are joined with commas in the iteration order of
        // the collected set, which is not guaranteed to follow child order.
        if(triggeredTaskTypeSet.size()==1){
            triggeredTaskType.set(Iterators.getOnlyElement(triggeredTaskTypeSet.iterator()));
        } else { //if more than one task types found, set the string with ,
            triggeredTaskType.set(String.join(",",triggeredTaskTypeSet));
        }


    }

    /**
     * Construction alone leaves every column at its default; loadBackingThreatItem is what copies
     * the item's values into the properties.
     */
    public static <T extends ThreatItem> ThreatItemTableEntry<T> getInstance(T item) {
        ThreatItemTableEntry<T> entry = new ThreatItemTableEntry(item);
        entry.loadBackingThreatItem(item);
        return entry;
    }

    /**
     * Runs the first aggregation synchronously on the caller's thread, because the constructor's
     * listener only reacts to child updates made later.
     */
    public static ThreatItemTableEntry getInstance(Collection<? extends ThreatItemTableEntry<? extends ThreatItem>> items) {
        ThreatItemTableEntry entry = new ThreatItemTableEntry(items, true);
        entry.updatePhantomRowData();
        return entry;
    }
    
    /**
     * Fills properties only when the base class's load returns true; otherwise nothing changes and
     * false is returned. Several blocks overwrite earlier ones, so the last matching type wins.
     * The name is replaced for scheduled tasks and process instances. The timestamp is set for
     * mounted drives, process instances and user-accessed data. The created timestamp is set for
     * scheduled tasks, CTFile and CTFileAdapter.
     */
    @Override
    public boolean loadBackingThreatItem(T item) {

        if (super.loadBackingThreatItem(item)) {
            // This reads the backing item only after super.loadBackingThreatItem has run, so the
            // whitelist status comes from the item just loaded.
            setWhitelistStatus(getBackingThreatItem().isOnWhitelist());
            setName(item.getItemName());
            userComment.set(item.getUserComment());
            
            // Initializing the description with the highest scoring analysis 
            // result's description
            CTScore itemScore = item.getScore();
            // Only NOTABLE and LIKELY_NOTABLE items get an initial description; for other
            // significances it stays at its default until updateDescription is called.
            if (itemScore.getSignificance() == Score.Significance.NOTABLE
                    || itemScore.getSignificance() == Score.Significance.LIKELY_NOTABLE) {
                String resultDescr = ItemDescriptionAdapter.getHighestScoringAnalysisResultsDescription(item);
                description.set(resultDescr);
            }
            
            if (item.isSuspicious()) {
                markAsOptionProperty.set(RecommendThreatControl.MarkAsOption.SUSPICIOUS);
            }
            
            // Runs after the suspicious check, so an item that is both suspicious and NOTABLE ends
            // up as BAD.
            if (item.getScore().getSignificance() == Score.Significance.NOTABLE) {
                markAsOptionProperty.set(RecommendThreatControl.MarkAsOption.BAD);
            }
            
            if (item instanceof UserThreatItemBase) {
                user.set(((UserThreatItemBase) item).getUserInfo());
            }
            if (item instanceof CTMountedDrive) {
                timestamp.set(((CTMountedDrive) item).getTime());
            }
            threatType.set(item.getObjectType());
            threatTypeDesc.set(item.getThreatItemType().getDisplayName());
            
            //Adding analysis result categories list.
            categoriesList.set(item.getAnalysisResults());

            // Assumes every scheduled-task config is a CTScheduledTasks; the cast throws
            // ClassCastException otherwise.
            if (item instanceof CTConfig && ((CTConfig) item).getSubType() == CTConfig.ConfigItemType.SCHEDULED_TASK) {
                CTScheduledTasks triggeredTask = (CTScheduledTasks) item;
                triggeredTaskType.set(triggeredTask.getTriggeredTaskType().toString());

                // Set the defaultActionPath for BITS, otherwise the name
                if(triggeredTask.getTriggeredTaskType() == CTScheduledTasks.TriggeredTaskType.BITS_JOB) {
                    setName(triggeredTask.getDefaultActionPath());
                } else {
                    // Non-BITS tasks are named by the left element of the pair that
                    // FileUtils.splitPath returns for the config name.
                    setName(FileUtils.splitPath(((CTConfig) item).getName()).getLeft());
                }
                
                state.set(StringUtils.capitalize(((CTConfig) item).getState().toString()));
                // Goes through setActionPath rather than the wrapper, so the action-path score
                // pair is rebuilt at the same time.
                setActionPath(((CTConfig) item).getDefaultActionPath());
                
                // Creation time
                createdTimestamp.set(((CTConfig) item).getCreationTime());
            }
            
            if (item instanceof CTConfig && ((CTConfig) item).getSubType() == CTConfig.ConfigItemType.STARTUP_PROGRAM) {
                if (((CTConfig) item).getArguments().isPresent()) {
                    arguments.set(((CTConfig) item).getArguments().get());
                }
            }
            
            // The create date is in epoch milliseconds; zero or negative values count as absent
            // and leave the created timestamp unset. "Etc/GMT" has a zero offset.
            if (item instanceof CTFile && ((CTFile) item).getCreateDate() > 0) {
                createdTimestamp.set(ZonedDateTime.ofInstant(Instant.ofEpochMilli(((CTFile) item).getCreateDate()), ZoneId.of("Etc/GMT")));
            }
            
            // Checked after the CTFile branch, so an item of both types ends up with its crtime
            // when that value is positive.
            if (item instanceof CTFileAdapter && ((CTFileAdapter) item).getCrtime() > 0) {
                createdTimestamp.set(ZonedDateTime.ofInstant(Instant.ofEpochMilli(((CTFileAdapter) item).getCrtime()), ZoneId.of("Etc/GMT")));;
            }
            
            if (item instanceof FileCorrelatedThreat) {
                path.set(((FileCorrelatedThreat) item).getPath());
            } 
            
            // Without source info, only a warning is logged, and the source type, subtype, name
            // and info properties stay null.
            if (Objects.nonNull(item.getSourceInfo())) {
                sourceInfo.set(item.getSourceInfo());
                sourceType.set(item.getSourceInfo().getSourceType());
                sourceName.set(item.getSourceInfo().getDisplayName());
                item.getSourceInfo().getSubType().ifPresent(subType -> sourceSubType.set(subType));
            } else {
                LOGGER.warn("No Source info found for Item {}", item);
            }
            
            // Null times are written explicitly, so the activity-date columns show no value
            // instead of keeping an old date.
            if (item instanceof CTProcessConfig) {
                if (null != (((CTProcessConfig) item).getEarliestTime())) {
                    earliestActivityDate.set(((CTProcessConfig) item).getEarliestTime());
                } else {
                    earliestActivityDate.set(null);
                }
                
                if (null != (((CTProcessConfig) item).getLatestTime())) {
                    latestActivityDate.set(((CTProcessConfig) item).getLatestTime());
                } else {
                    latestActivityDate.set(null);
                }

                if (((CTProcessConfig) item).getArguments().isPresent()) {
                    arguments.set(((CTProcessConfig) item).getArguments().get());
                }
            }

            // A process instance's start time becomes the row timestamp, and its name becomes the
            // path followed by a space and the arguments when they are present. For example, path
            // a.exe with arguments -k gives the name "a.exe -k".
            if (item instanceof CTProcessInstance) {
                final CTProcessInstance procInstance = (CTProcessInstance) item;
                timestamp.set(procInstance.getStartTime());    
                if (procInstance.getArguments().isPresent()) {
                    arguments.set(procInstance.getArguments().get());
                }
                setPath(procInstance.getPath());
                parentProcessName.set(procInstance.getParentProcessName());

                final String nameWithoutTimestamp = procInstance.getPath()
                        +  ((Objects.nonNull(procInstance.getArguments())
                                && procInstance.getArguments().isPresent()) ? " " + procInstance.getArguments().get() : "");
                setName(nameWithoutTimestamp);
            }
            
            // Recently accessed files
            if (item instanceof CTUserAccessedData) {
                if (((CTUserAccessedData) item).getAccessDate().isPresent()) {
                    // The access date is in epoch milliseconds and is shown in UTC.
                    timestamp.set(ZonedDateTime.ofInstant(Instant.ofEpochMilli(((CTUserAccessedData) item).getAccessDate().get()), ZoneOffset.UTC));
                }
            }

            // Update malware scan score. Category comes from either the malware file scanning
            // or a hash hit.
            item.getAnalysisResults()
                    .stream()
                    .filter(cat ->  cat.getType().equals(CTAnalysisResult.CTAnalysisResultType.TSK_MALWARE) || cat.getType().equals(CTAnalysisResult.CTAnalysisResultType.TSK_HASH_HIT))
                    .findFirst()
                    .ifPresent(malwareCat -> malwareScanScore.set(malwareCat.getScore()));
            
            // The preceding stream takes the malware scan score from the first TSK_MALWARE or
            // TSK_HASH_HIT result in list order, not from the highest-scoring one.
            return true;
        }
        return false; // Object was already loaded
    }

    public void updateNameScorePair() {
        // A new Pair is built from the current name and score each time, and the JavaFX Pair class
        // is immutable, so the pair has to be replaced rather than edited.
        nameScorePair.set(new Pair(name.get(), getScore()));
    }

    public void updateActionPathScorePair() {
        actionPathScorePair.set(new Pair(actionPath.get(), getScore()));
    }

    public void updatePathScorePair() {
        pathScorePair.set(new Pair(path.get(), getScore()));
    }

    protected void updateDescription(String description) {
        this.description.set(description);
    }

    /**
     * Item entries have an empty list, so this is true only for grouped entries.
     */
    public boolean hasChildren() {
        return observableChildren != null && !observableChildren.isEmpty();
    }

    /**
     * Returns the live observable list, not a copy. Updates reported through the child extractor
     * properties trigger the group's aggregation listener.
     */
    public List<? extends ThreatItemTableEntry<? extends ThreatItem>> getChildEntries() {
        return observableChildren;
    }

    public String getName() {
        return name.get();
    }

    public String getNormalizedName() {
        return this.normalizedName;
    }

    /**
     * Final because the constructors call it. A null name throws in toLowerCase. It keeps
     * normalizedName and the name-score pair in step with the name.
     */
    public final void setName(String name) {
        this.name.set(name);
        this.normalizedName = name.toLowerCase();
        updateNameScorePair();
    }

    public final void setPath(String name) {
        this.path.set(name);
        updatePathScorePair();
    }

    public String getDescription() {
        return description.get();
    }

    public String getUserComment() {
        return userComment.get();
    }
    
    public String getUser() {
        return this.user.get();
    }

    public String getTriggeredTaskType(){
        return this.triggeredTaskType.get();
    }

    protected void setUser(String userInfo) {
        this.user.set(userInfo);
    }
    
    @Override
    public String getEntryType() {
        // threatType is filled only by loadBackingThreatItem, so this requires an entry whose item
        // has been loaded; on a grouped entry getObjectType returns null and toString throws.
        return getObjectType().toString();
    }
    
    public DataTypeName getObjectType() {
        return threatType.get();
    }

    public String getThreatTypeDesc() {
        return threatTypeDesc.get();
    }

    public ReadOnlyObjectProperty<List<CTAnalysisResult>> categorizerProperty() {
        return categoriesList.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty descriptionProperty() {
        return description.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty userCommentProperty() {
        return userComment.getReadOnlyProperty();
    }
    
    public ReadOnlyStringProperty userProperty() {
        return user.getReadOnlyProperty();
    }
    
    public ReadOnlyStringProperty sourceNameProperty() {
        return sourceName.getReadOnlyProperty();
    }
    
    public ReadOnlyStringProperty eventTypeDescriptionProperty() {
        return eventTypeDescription.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty parentProcessNameProperty() {
        return parentProcessName;
    }

    public ReadOnlyStringProperty nameProperty() {
        // A grouped entry returns a new lower-cased wrapper on every call, which does not follow
        // later name changes. An item entry returns the live read-only view.
        if (hasChildren()) {
            return new ReadOnlyStringWrapper(getName().toLowerCase());
        }
        return name.getReadOnlyProperty();
    }

    public SimpleObjectProperty<ZonedDateTime> timeStampProperty() {
        return timestamp;
    }

    public SimpleObjectProperty<ZonedDateTime> createdTimestampProperty() {
        return createdTimestamp;
    }
    
    public ReadOnlyStringWrapper exePublisherProperty() {
        // The first read while the value is still the "Pending" sentinel starts the background
        // lookup; later reads return the same wrapper, which the lookup fills in.
        if (exePublisher.get().equals("Pending")) {
            lazyLoadCorrelatedFileInfoFields();
        }
        return exePublisher;
    }
    
    public ReadOnlyStringWrapper exeDescriptionProperty() {
        if (exeDescription.get().equals("Pending")) {
            lazyLoadCorrelatedFileInfoFields();
        }
        return exeDescription;
    }
            
    public ReadOnlyStringWrapper exeSignStatusProperty() {
        
        // Checks the loaded-status field rather than the displayed text, because
        // updatePhantomRowData can overwrite the displayed text on grouped entries.
        if (_exeSignStatus == null) {
            lazyLoadCorrelatedFileInfoFields();
        }
        return exeSignStatus;
    }
    
    public ReadOnlyStringProperty actionsCountProperty() {
        // Action counts load through the same lazy lookup. Items that are not FileCorrelatedThreat
        // end up with an empty string, and file items get at least "0".
        if (actionsCount.get().equals("Pending")) {
            lazyLoadCorrelatedFileInfoFields();
        }
        return actionsCount;
    }
    
    public SimpleObjectProperty<Pair<String, CTScore>> nameScorePairProperty() {
        return nameScorePair;
    }

    public SimpleObjectProperty<Pair<String, CTScore>> actionPathScorePairProperty() {
        return actionPathScorePair;
    }

    public SimpleObjectProperty<Pair<String, CTScore>> pathScorePairProperty() {
        return pathScorePair;
    }

    public final void setTimeStamp(ZonedDateTime _timestamp) {
        timestamp.set(_timestamp);
    }

    public ZonedDateTime getTimeStamp() {
        return timestamp.get();
    }
    
    // File path
    public ReadOnlyStringProperty pathProperty() {
        return path.getReadOnlyProperty();
    }
    
    // triggered task type
    public ReadOnlyStringProperty triggeredTaskTypeProperty(){
        return this.triggeredTaskType.getReadOnlyProperty();
    }

    /**
     * Final because loadBackingThreatItem calls it while the entry is being filled; it always
     * refreshes the action-path score pair along with the path.
     */
    public final void setActionPath(String actionPath) {
        this.actionPath.set(actionPath);
        updateActionPathScorePair();
    }

    public ReadOnlyStringProperty actionPathProperty() {
        return actionPath.getReadOnlyProperty();
    }
    
    public ReadOnlyStringWrapper  locationProperty() {
        return this.location;
    }

    protected String loadGeoLocationDetails() {
        // The base implementation has no location data and returns an empty string.
        return "";
    }

    public ReadOnlyStringProperty stateProperty() {
        return state.getReadOnlyProperty();
    }
    
    public ReadOnlyObjectProperty<CTScore> malwareScanScoreProperty() {
        // The license is checked on every call. Without malware-scan support, callers get a new
        // detached wrapper fixed at UNKNOWN, which never reflects the stored score.
        if (!LicenseManager.getInstance().getLicense().supportsMalwareScan()) {
            return new ReadOnlyObjectWrapper<>(CTScore.UNKNOWN);
        }
        return malwareScanScore.getReadOnlyProperty();
    }
    
    public SimpleObjectProperty<ZonedDateTime> earliestActivityDateProperty() {
        return earliestActivityDate;
    }
    
    public SimpleObjectProperty<ZonedDateTime> latestActivityDateProperty() {
        return latestActivityDate;
    }


    @Override
    public int hashCode() {
        // The hash is derived only from the backing item, seeded with 7 and multiplied by 97.
        // Grouped entries have a null item, so they all hash alike.
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(getBackingThreatItem());
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ThreatItemTableEntry<?> other = (ThreatItemTableEntry<?>) obj;
        // Entries are equal when they share a runtime class and their getThreatUUID values are
        // equal, as Objects.equals decides.
        return Objects.equals(getThreatUUID(), other.getThreatUUID());
    }
    
    public ReadOnlyObjectProperty<SourceInfo.SourceType> sourceTypeProperty() {
        return sourceType;
    }
    
    public ReadOnlyObjectProperty<SourceInfo> sourceInfoProperty() {
        return sourceInfo;
    }
    
    public ReadOnlyObjectProperty<SourceInfo.SourceSubType> sourceSubTypeProperty(){
        return sourceSubType;
    }

    //ws - whitelist support
    @Override
    public ReadOnlyBooleanProperty onWhiteListProperty() {
        return onWhiteList.getReadOnlyProperty();
    }
    
    /**
     * The whitelist matches for the backing threat item.
     * @return List of matching whitelist entries
     */
    @Override
    public List<WatchlistEntry> getWhitelistMatches() {
        // Delegates to the backing item, so it needs an item entry; on a grouped entry the backing
        // item is null.
        return getBackingThreatItem().getWhitelistMatches();
    }

    public SimpleStringProperty argumentsProperty() {
        return arguments;
    }
    
    //ws - whitelist support
    @Override
    public final void setWhitelistStatus(boolean status) {
        onWhiteList.set(status);
    }

    @Override
    public final void whitelistBackingThreatItem(String comment) {
        // Persists the whitelist entry first, then sets the local flag, so the row shows the new
        // state without reloading the item.
        WatchlistEntryManager.applyWhitelistToThreatItemAndDatabase(getBackingThreatItem(), comment);
        setWhitelistStatus(true);
    }

    public void badlistBackingThreatItem(String comment, CTScore score) {
        // Records the badlist entry through the manager; no property on this entry is changed
        // here.
        WatchlistEntryManager.applyBlacklistToThreatItemAndDatabase(getBackingThreatItem(), comment, score);
    }

    /**
     * The first lambda builds a map of column values from the backing item, and the second copies
     * that map into the properties. For items that are not FileCorrelatedThreat the map is empty,
     * so the count, publisher and description become empty strings and the signature fields are
     * left alone.
     */
    private final FXService<Map<String, Object>> CORRELATED_FILE_INFO_LOOKUP_SERVICE
            = new FXService<>(
                    () -> {
                        Map<String, Object> fileCorrelatedInfoMap = new HashMap<>();

                        if (getBackingThreatItem() instanceof FileCorrelatedThreat) {

                            // The count defaults to "0" and is overwritten only when the item has
                            // actions.
                            fileCorrelatedInfoMap.put("ACTIONS_COUNT", "0");
                            Optional<CTFile> correlatedFile = Optional.empty();
                            if ((getBackingThreatItem() instanceof WithActions)
                                    && ((WithActions) getBackingThreatItem()).getActions().isPresent()) {
                                List<Action> actions = ((WithActions) getBackingThreatItem()).getActions().get();
                                // A correlated file is taken from the actions only when there is
                                // exactly one. With three actions, for example, ACTIONS_COUNT
                                // becomes "3" and the publisher, description and signature fall
                                // back to their defaults.
                                if(actions.size() == 1) {
                                    correlatedFile = actions.get(0).getCorrelatedFile();
                                } 
                                fileCorrelatedInfoMap.put("ACTIONS_COUNT", String.valueOf(actions.size()));
                            } else if(Objects.nonNull(((FileCorrelatedThreat) getBackingThreatItem()).getPath())) {
                               // Items without actions use their own correlated file, but only
                               // when they have a non-null path.
                               correlatedFile =  ((FileCorrelatedThreat) getBackingThreatItem()).getCorrelatedFile();
                            }

                            // Missing files or missing PE header information both yield an empty
                            // publisher; the description below follows the same rule.
                            fileCorrelatedInfoMap.put("FILE_PUBLISHER_NAME",
                                    correlatedFile
                                            .map(file -> file.getPEHeaderInfo().map(header -> header.getPublisherName()).orElse(""))
                                            .orElse(""));

                            fileCorrelatedInfoMap.put("FILE_EXE_DESCRIPTION",
                                    correlatedFile
                                            .map(file -> file.getPEHeaderInfo().map(header -> header.getFileDescription()).orElse(""))
                                            .orElse(""));

                            // Without a correlated file, the status is recorded as UNKNOWN, so
                            // file items always get a sign-status key.
                            fileCorrelatedInfoMap.put("FILE_EXE_SIGN_STATUS",
                                    correlatedFile
                                            .map(file -> file.getFileSignStatus())
                                            .orElse(CTConclusion.FileSignConclusion.UNKNOWN)
                                            .toString());

                        }

                        return fileCorrelatedInfoMap;

                    },
                    fileCorrelatedInfoMap -> {
                        
                        actionsCount.set((String) fileCorrelatedInfoMap.getOrDefault("ACTIONS_COUNT", ""));
                        exePublisher.set((String) fileCorrelatedInfoMap.getOrDefault("FILE_PUBLISHER_NAME", ""));
                        exeDescription.set((String) fileCorrelatedInfoMap.getOrDefault("FILE_EXE_DESCRIPTION", ""));
                        // The key is present only for FileCorrelatedThreat items, so only they
                        // mark the signature as loaded.
                        if (fileCorrelatedInfoMap.containsKey("FILE_EXE_SIGN_STATUS")) {
                            _exeSignStatus = (String) fileCorrelatedInfoMap.get("FILE_EXE_SIGN_STATUS");
                            exeSignStatus.set(_exeSignStatus);
                        }
                    },
                    "ld-tbl-cr-fl",
                    FXService.ThreadGroupType.CORRELATED_FILE);

    // Whether the file info loading service has been started
    private final AtomicBoolean CORRELATED_FILE_INFO_SVS_STARTED = new AtomicBoolean(false);
    
    /**
     * Synchronized, and guarded by a compare-and-set on the started flag, so each entry starts its
     * lookup service at most once. An entry with no backing item blanks its publisher, description
     * and count directly. A grouped entry then recurses into its children so that each child
     * starts its own lookup; their results reach the group through updatePhantomRowData.
     */
    protected final synchronized void lazyLoadCorrelatedFileInfoFields() {
        if (Objects.nonNull(getBackingThreatItem())) {
            if (CORRELATED_FILE_INFO_SVS_STARTED.compareAndSet(false, true)) {
                CORRELATED_FILE_INFO_LOOKUP_SERVICE.start();
            }
        } else {
            exePublisher.set("");
            exeDescription.set("");
            actionsCount.set("");
        }
        if (hasChildren()) {
            observableChildren.stream().forEach(child -> child.lazyLoadCorrelatedFileInfoFields());
        }
    }    

}
