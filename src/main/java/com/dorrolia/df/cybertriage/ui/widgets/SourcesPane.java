/*
 * Shows where a selected threat item came from: a JavaFX pane with a title label and a details
 * view, filled by a background paint task. The task reads the current item from the supplier given
 * to setSupplier, updates the title, and hands the details view a supplier that builds one block
 * of labelled rows per source before calling paint. For a process configuration, the sources are
 * gathered from every process instance linked to it, with unknown types dropped, repeated file
 * paths removed and the list capped. setSupplier and initPaintService must both be called before
 * the paint service is started, because the task reads threatSupplier and the service field
 * directly.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.dorrolia.df.cybertriage.utils.ArtifactDetailsURLFactory;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.utils.FXUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourcesPane extends VBox implements InterComponentEventSubscriber, WidgetLifecycle<ThreatItem> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SourcesPane.class.getName());
    
    /**
     * Starts true, and reset sets it back to true; shouldRepaint hands out this same
     * AtomicBoolean, so callers can read and clear the flag.
     */
    private AtomicBoolean repaint = new AtomicBoolean(true);

    /**
     * Called from the paint task, not the FX thread; an empty Optional makes the task stop after
     * clearing the details view.
     */
    private Supplier<Optional<ThreatItem>> threatSupplier;

    /**
     * Created in initialize and shared by every paint task, which resets it, gives it a new row
     * supplier and paints it.
     */
    private DetailsViewPane detailsPane;

    @FXML // fx:id="titleText"
    private Label titleText; // Value injected by FXMLLoader

    @FXML // fx:id="mainStackPane"
    private StackPane mainStackPane; // Value injected by FXMLLoader

    /**
     * Assigned by initPaintService and read through getPaintService, possibly from other threads;
     * volatile makes the newest service visible to them.
     */
    private volatile Service<Void> paintService;


    /**
     * FXMLLoader runs this during load() in the constructor, so detailsPane already exists when
     * the constructor returns, provided the load succeeded.
     */
    @FXML // This method is called by the FXMLLoader when initialization is complete
    void initialize() {        
        assert titleText != null : "fx:id=\"titleText\" was not injected: check your FXML file 'SourcesPane.fxml'.";
        assert mainStackPane != null : "fx:id=\"mainStackPane\" was not injected: check your FXML file 'SourcesPane.fxml'.";
        detailsPane = new DetailsViewPane(false);
        // The details view is added to the stack pane here; the paint task later calls toFront on
        // it to keep it on top.
        mainStackPane.getChildren().add(detailsPane);
        detailsPane.reset();
        titleText.setText("Source details");
    }
    
    public SourcesPane() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("SourcesPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            // If loading fails, the error is only logged and the pane is still built, with the
            // injected fields and detailsPane left null.
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("SourcesPane fxml load failed.", exception);
        }
    }

    @Override
    public void reset() {
        // Only marks the pane as needing a repaint; nothing is cleared or repainted here.
        repaint.set(true);
    }

    @Override
    public AtomicBoolean shouldRepaint() {
        return repaint;
    }

    @Override
    public Service<Void> getPaintService() {
        return paintService;
    }


    @Override
    public Service<Void> initPaintService() {
        // Each call replaces the stored service, and every run of it makes a fresh Task through
        // createTask.
        paintService = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    Node oldPh;

                    @Override
                    protected Void call() throws Exception {
                        // The view is cleared and raised before the cancel check, so even a
                        // cancelled run leaves an empty view instead of the previous item's rows.
                        detailsPane.reset();
                        FXUtils.executeOnFxThread(() -> {
                            detailsPane.toFront();
                        });
                        if (isCancelled()) {
                            return null;
                        }
                        // The supplier is called twice, once to test and once to read, so it
                        // should give the same item both times.
                        if (threatSupplier.get().isPresent()) {
                            ThreatItem threatItem = threatSupplier.get().get();
                            // Label changes go through FXUtils.executeOnFxThread because this code
                            // runs on the service's worker thread.
                            FXUtils.executeOnFxThread(() -> {
                                titleText.setText("Source details for " + threatItem.getItemName());
                            });

                            detailsPane.reset();
                            FXUtils.executeOnFxThread(() -> {
                                detailsPane.toFront();
                            });

                            // The lambda only builds the rows when the details view calls it; any
                            // exception inside it is logged and becomes Optional.empty(), so it
                            // never reaches the task's failed handler.
                            detailsPane.setSupplier(() -> {
                                try {
                                    boolean moreSourcesNotShown = false; //were additional source values omitted
                                    List<SourceInfo> sources;
                                    // Process configurations have no sources of their own in this
                                    // path; their sources are collected from the process instances
                                    // whose config object ID equals this item's record ID.
                                    if (threatItem instanceof CTProcessConfig) {
                                        // Limit the number of sources, and don't show unknown source types
                                        final long maxSources = 20;
                                        // The sources are those of the process instances of this configuration.
                                        List<CTProcessInstance> processInstances = SessionItemsManager.getInstance().getItems(threatItem.getCollectionId(), DataTypeName.PROCESS_INSTANCE).stream()
                                            .map(pi -> (CTProcessInstance) pi).filter(pi -> threatItem.getRecordId().equals(pi.getProcessConfigObjId()))
                                            .collect(Collectors.toList());
                                        // The sources of all matching instances are flattened into
                                        // one list in instance order, and UNKNOWN types are
                                        // dropped before any counting.
                                        sources = processInstances.stream().map(pi -> pi.getSources())
                                            .flatMap(Collection::stream)
                                            .filter(si -> si.getSourceType() != SourceInfo.SourceType.UNKNOWN)
                                            .collect(Collectors.toList());

                                        //Get rid of duplicates if the type is file and the path is the same
                                        Set<String> sourceFilePaths = new HashSet<>();
                                        // The first file source for a path is kept and later ones
                                        // are removed; sources that are not files, or have no
                                        // path, are never removed. For example, file paths A, B, A
                                        // become A, B.
                                        for (ListIterator<SourceInfo> sourcesIter = sources.listIterator(); sourcesIter.hasNext();) {
                                            SourceInfo sourceInfo = sourcesIter.next();
                                            if (sourceInfo.getSourceType() == SourceInfo.SourceType.FILE && sourceInfo.getPath().isPresent()) {
                                                String sourcePath = sourceInfo.getPath().get();
                                                if (sourceFilePaths.contains(sourcePath)) {
                                                    sourcesIter.remove();
                                                } else {
                                                    sourceFilePaths.add(sourcePath);

                                                }
                                            }
                                        }
                                        // The notice is also set when there are more than 20
                                        // instances, even if their sources fit. For example, 25
                                        // distinct sources leave the first 20 and set the flag.
                                        if (sources.size() > maxSources
                                                || processInstances.size() > maxSources) {
                                            moreSourcesNotShown = true;
                                        }
                                        // The int cast cannot overflow, because the minimum is
                                        // never larger than the list size.
                                        sources = sources.subList(0, (int) Math.min(sources.size(), maxSources));
                                    } else {
                                        sources = threatItem.getSources();
                                    }
                                    // Get the object associated with the source object ID
                                    Set<Long> sourceObjectIds = sources.stream()
                                            .filter(s -> s.getSourceObjectId().isPresent())
                                            .map( s -> s.getSourceObjectId().get() ).collect(Collectors.toSet());
                                    List<ThreatItem> sourceObjects = SessionItemsManager.getInstance().getItems(threatItem.getCollectionId(), sourceObjectIds);
                                    // Collectors.toMap throws IllegalStateException if two fetched
                                    // items share a record ID, which the catch below turns into an
                                    // empty result.
                                    Map<Long, ThreatItem> sourceObjectMap = sourceObjects.stream()
                                            .collect(Collectors.toMap(ThreatItem::getRecordId, Function.identity()));
                                    List<DetailNameValuePair<?>> details = new ArrayList<>();

                                    // Because i counts every list entry, a skipped UNKNOWN entry
                                    // still uses up a number. For example, [UNKNOWN, FILE] labels
                                    // the file "Source #2".
                                    for (int i = 0; i < sources.size(); i++) { // num details is one based
                                        SourceInfo sourceInfo = sources.get(i);
                                        if (sourceInfo.getSourceType() == SourceInfo.SourceType.UNKNOWN) {
                                            continue; // suppress source type unknown
                                        }
                                        // A row with only a label and no value acts as the heading
                                        // for the indented rows that follow it.
                                        details.add(new DetailNameValuePair.Bldr().labelName("Source #"+ (i+1)).bld());

                                        if (sourceInfo.getSubType().isPresent()) {
                                            // An artifact type row is shown only when the source
                                            // has a subtype; it becomes a link only when the
                                            // factory returns a URL for this source.
                                            Optional<String> artifactDetailsURL = ArtifactDetailsURLFactory.getInstance().getURL(sourceInfo);
                                            if (artifactDetailsURL.isPresent()) {
                                                details.add(new DetailNameValuePair.Bldr().labelName("    Artifact Type").value(sourceInfo.getSubType().get().getDisplayString())
                                                    .linkAction(DetailNameValuePair.LinkAction.BROWSE_URL, i).bld());
                                                // This pair carries the URL under the URL metadata
                                                // name and the same index i as the BROWSE_URL link
                                                // on the row above, so both are tied to the same
                                                // source.
                                                details.add(new DetailNameValuePair.Bldr(DetailNameValuePair.ActionMetadata.URL.name(), artifactDetailsURL.get(), true, i).bld());
                                            } else {
                                                details.add(new DetailNameValuePair.Bldr().labelName("    Artifact Type").value(sourceInfo.getSubType().get().getDisplayString()).bld());
                                            }
                                        }
                                        details.add(new DetailNameValuePair.Bldr().labelName("    Source Type").value(sourceInfo.getSourceType().toString()).bld());
                                        // The event-object rows are used only when the referenced
                                        // object was actually fetched; otherwise a WINDOWS_EVENT
                                        // source falls through to the generic rows built from the
                                        // SourceInfo's own fields.
                                        if (sourceInfo.getSourceType() == SourceInfo.SourceType.WINDOWS_EVENT 
                                            && sourceInfo.getSourceObjectId().isPresent() 
                                            && sourceObjectMap.containsKey(sourceInfo.getSourceObjectId().get()) ) {
                                            // Special handling for windows event log
                                            CTWindowsEvent windowsEvent = (CTWindowsEvent) sourceObjectMap.get(sourceInfo.getSourceObjectId().get());
                                            String description = windowsEvent.getDescription();
                                            // A missing or blank description is left out, while
                                            // log name, event ID and time are always added for a
                                            // fetched event.
                                            if (description != null && !description.isBlank())
                                                details.add(new DetailNameValuePair.Bldr().labelName("    Description").value(description).bld());
                                            details.add(new DetailNameValuePair.Bldr().labelName("    Event Log Name").value(windowsEvent.getLogName()).bld());
                                            details.add(new DetailNameValuePair.Bldr().labelName("    Event Log Event Id").value(windowsEvent.getEventId()).bld());
                                            details.add(new DetailNameValuePair.Bldr().labelName("    Event Time").value(TimestampUtil.formatForDisplay(windowsEvent.getTimestamp())).bld());

                                            DetailNameValuePair.Bldr recordIdDetailsBldr = new DetailNameValuePair.Bldr<>()
                                                .labelName("    Event Log Record Id").value(windowsEvent.getEventRecordId());
                                            
                                            // The record ID row gets a SHOW_EVENT_DETAILS link
                                            // only when the event has a non-empty payload, and in
                                            // that case the event's metadata pair is added before
                                            // the record ID row.
                                            if (windowsEvent.getPayload() != null && !windowsEvent.getPayload().isEmpty()) {
                                                recordIdDetailsBldr.linkAction(DetailNameValuePair.LinkAction.SHOW_EVENT_DETAILS, i);
                                                details.add(new DetailNameValuePair.Bldr(DetailNameValuePair.ActionMetadata.WINDOWS_EVENT.name(), windowsEvent, true, i).bld());
                                            }
                                                                                        
                                            details.add(recordIdDetailsBldr.bld());

                                        } else {
                                            // The lambdas below need an effectively final copy of
                                            // the loop index.
                                            int idx = i;
                                            sourceInfo.getPath().ifPresent(value -> {
        
                                                // When several cached files share the path, the
                                                // first one is linked and the others are ignored.
                                                List<CTFile> files = CachedSessionItems.getFilesByPath(threatItem.getCollectionId(), value);
                                                if (!files.isEmpty()) {
                                                    CTFile file = files.get(0);
                                                    details.add(new DetailNameValuePair.Bldr().labelName("    Source Path").value(value)
                                                        .linkAction(DetailNameValuePair.LinkAction.JUMP_TO_FILE_TBL, idx).bld());
                                                    // The matched CTFile travels in a metadata pair with
                                                    // the same index as the JUMP_TO_FILE_TBL link on the
                                                    // Source Path row.
                                                    details.add(new DetailNameValuePair.Bldr(DetailNameValuePair.ActionMetadata.CTITEM.name(), file, true, idx).bld());
        
                                                } else {
                                                    details.add(new DetailNameValuePair.Bldr().labelName("    Source Path").value(value).bld());
                                                }
                                            });
                                            sourceInfo.getKeyName().ifPresent(value -> {
                                                details.add(new DetailNameValuePair.Bldr().labelName("    Key Name").value(value).bld());
                                            });
                                            sourceInfo.getValueName().ifPresent(value -> {
                                                // An empty value name is skipped, while a key name
                                                // is shown whenever it is present.
                                                if (!value.isEmpty()) {
                                                    details.add(new DetailNameValuePair.Bldr().labelName("    Value Name").value(value).bld());
                                                }
                                            });

                                            sourceInfo.getEventLogName().ifPresent(value -> {
                                                details.add(new DetailNameValuePair.Bldr().labelName("    Event Log Name").value(value).bld());
                                            });
                                            sourceInfo.getEventLogEventId().ifPresent(value -> {
                                                details.add(new DetailNameValuePair.Bldr().labelName("    Event Log Event Id").value(value).bld());
                                            });
                                            sourceInfo.getEventLogRecordId().ifPresent(value -> {
                                                details.add(new DetailNameValuePair.Bldr().labelName("    Event Log Record Id").value(value).bld());
                                            });

                                            // Last write time is shown only for REGISTRY_KEY
                                            // sources, even if other source types carry one.
                                            if (sourceInfo.getSourceType() == SourceInfo.SourceType.REGISTRY_KEY) {
                                                sourceInfo.getLastWriteTimestamp().ifPresent(value -> {
                                                    details.add(new DetailNameValuePair.Bldr().labelName("    Last Write Time").value(TimestampUtil.formatForDisplay(value)).bld());
                                                });
                                            }
                                            
                                        }
                                        // Separators go only between blocks, so the last source
                                        // has none; an UNKNOWN entry skipped by continue adds no
                                        // separator either.
                                        if (i + 1 < sources.size()) {
                                            details.add(new DetailNameValuePair.Bldr().bldBlankRow());
                                        }
                                    }
                                    // The notice follows its own blank row, since the last source
                                    // block did not add one.
                                    if (moreSourcesNotShown){
                                        details.add(new DetailNameValuePair.Bldr().bldBlankRow());
                                        details.add(new DetailNameValuePair.Bldr().bldTitleRow("There are additional sources not shown."));
                                    }
                                    
                                    return Optional.of(details);
                                } catch (Exception e) {
                                    LOGGER.error("Error getting sources", e);
                                    return Optional.empty();
                                }
                            });
                            // paint is called only after the new supplier is set, so the view
                            // builds its rows from this item.
                            detailsPane.paint();
                        }

                        return null;
                    }


                    @Override
                    protected void failed() {
                        // Called for exceptions thrown by call itself, such as from reading the
                        // supplier.
                        LOGGER.error("Error painting the Sources pane ", getException());
                    }
                };
            }
        };
        return paintService;
    }

    @Override
    public void setSupplier(Supplier<Optional<ThreatItem>> supplier) {
        // The supplier is read only when a paint task runs, so replacing it affects the next run,
        // not one already running.
        this.threatSupplier = supplier;
    }

}
