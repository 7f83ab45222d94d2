/*
 * Builds JavaFX context menus for threat-item rows: a single-item menu, a menu for a tree parent
 * row whose children can all take a whitelist option, and a multi-select menu offering export of
 * collected files. The single-item path appends entries in a fixed order: the optional editor
 * entry, then the score, not-a-threat and blacklist entries gated by AvailableContextMenu and the
 * analytics license, then the user comment entry, then file-related entries chosen by the item's
 * type. For file-correlated items the correlated file is looked up through an FXService, whose
 * callback appends the file entries to the same menu object this class returns.
 * canCollectFileContent decides between offering export of collected content and offering to
 * collect it.
 */
package com.dorrolia.df.cybertriage.ui.widgets.context;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.items.type.Action;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTFileAdapter;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTScheduledTasks;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.FileCorrelatedThreat;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.TimelineEvent;
import com.dorrolia.df.cybertriage.core.items.type.WithActions;
import com.dorrolia.df.cybertriage.cyberDbManager.FileContentStatus;
import com.dorrolia.df.cybertriage.cyberDbManager.MetaType;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.ui.actions.CollectFileContentAction;
import com.dorrolia.df.cybertriage.ui.actions.ExportFileAction;
import com.dorrolia.df.cybertriage.ui.actions.ExportFilesAction;
import com.dorrolia.df.cybertriage.ui.actions.ExtractFilesZipAction;
import com.dorrolia.df.cybertriage.ui.actions.SubmitToRecordedFutureAction;
import com.dorrolia.df.cybertriage.ui.models.TableEntryBase;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.fx.utils.FXService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.action.ActionUtils;

/**
 * Stateless class that constructs the available context menu for a given TableEntry. Serves as the coordinator
 * between the row factories and ContextRowUtil.
 */
public class ContextMenuGenerator {

    /**
     * Constructs the context menu for the TableEntry.
     *
     * @param <T> {@link ThreatItem} backing entry.
     * @param <S> {@link TableEntryBase} based on backing {@link ThreatItem}
     * @param item entry to construct a context menu for.
     * @param editorMenuItem If item results in a {@link ThreatItem} specific editor an option will appear to display
     *                       this editor.
     * @param availableContextMenu determines which context menu options should be displayed.
     * @return constructed {@link ContextMenu} based on passed in parameters.
     */
    protected static <T extends ThreatItem, S extends TableEntryBase<T>> ContextMenu generate(S item, Optional<MenuItem> editorMenuItem, AvailableContextMenu availableContextMenu) {
        // Unwraps the row entry to its backing threat item, so row-based and item-based callers
        // get an identical menu.
        return generate(item.getBackingThreatItem(), editorMenuItem, availableContextMenu);
    }

    /**
     * Constructs the context menu for the {@link ThreatItem}
     *
     * @param threatItem input item.
     * @param editorMenuItem If item results in a {@link ThreatItem} specific editor an option will appear to display
     *                       this editor.
     * @param availableContextMenu determines which context menu options should be displayed.
     * @return constructed {@link ContextMenu} based on passed in parameters.
     */
    public static ContextMenu generate(ThreatItem threatItem, Optional<MenuItem> editorMenuItem, AvailableContextMenu availableContextMenu) {

        // A fresh menu is built on every call; nothing is cached between requests, so the menu
        // reflects the license and collection state at request time.
        ContextMenu contextMenu = new ContextMenu();
        // The editor entry, when the caller supplies one, always comes first in the menu.
        if (editorMenuItem.isPresent()) {
            contextMenu.getItems().add(editorMenuItem.get());
        }
                
        // Score entries are offered when either the false-positive or the whitelist flag is set;
        // the blacklist flag alone does not bring them in.
        if (availableContextMenu.falsePositiveMenuAvailable() || availableContextMenu.whiteListMenuAvailable()) {
            Optional<List<MenuItem>> menuItemList = ContextRowUtil.createScoreItemContextMenuItem(threatItem);
            if (menuItemList.isPresent()) {
                menuItemList.get().stream().forEach(mi -> {
                    // Entries stay visible but are disabled when the license lacks analytics
                    // support; the license is re-read for every entry.
                    mi.setDisable(! LicenseManager.getInstance().getLicense().supportsAnalytics());
                    contextMenu.getItems().add(mi);
                });
            }
        }
        
        if (availableContextMenu.falsePositiveMenuAvailable() || availableContextMenu.whiteListMenuAvailable()) {
            // Both flags are passed on so ContextRowUtil can decide which of the not-a-threat
            // variants to return; the list may be absent.
            Optional<List<MenuItem>> menuItemList = ContextRowUtil.createNotAThreatContextMenuItem(threatItem, availableContextMenu.falsePositiveMenuAvailable(), availableContextMenu.whiteListMenuAvailable());
            if (menuItemList.isPresent()) {
                menuItemList.get().stream().forEach(mi -> {
                    mi.setDisable(! LicenseManager.getInstance().getLicense().supportsAnalytics());
                    contextMenu.getItems().add(mi);
                });
            }
        }
        
        if (availableContextMenu.blackListMenuAvailable()) {
            // The flag passed here is always true, because this branch runs only when blacklisting
            // is enabled.
            Optional<List<MenuItem>> menuItemList = ContextRowUtil.createBlacklistContextMenuItem(threatItem, availableContextMenu.blackListMenuAvailable());
            if (menuItemList.isPresent()) {
                menuItemList.get().stream().forEach(mi -> {
                    mi.setDisable(! LicenseManager.getInstance().getLicense().supportsAnalytics());
                    contextMenu.getItems().add(mi);
                });
            }
        }

        // Add user comment option
        // The incoming file record must have a record id in order to be commented around
        if (threatItem.getRecordId() != null) {
            // The comment dialog is keyed by the record id, which is why items without one skip
            // this entry.
            Optional<MenuItem> createCommentDialogMenuItem = ContextRowUtil.createUserCommmentDialog(threatItem.getRecordId());
            if (createCommentDialogMenuItem.isPresent()) {
                contextMenu.getItems().add(createCommentDialogMenuItem.get());
            }
        }
        
        // Items tied to a file by a non-blank path get file entries; a blank or null path falls
        // through to the CTFileAdapter check or the timeline-only branch.
        if (threatItem instanceof FileCorrelatedThreat && StringUtils.isNotBlank(((FileCorrelatedThreat)threatItem).getPath())) {
            FXService<Optional<CTFile>> fileLookup = new FXService<>(() -> {
                // A scheduled task with a default action takes its correlated file from that
                // action rather than from the task itself; a task without one uses its own
                // correlation below.
                if (threatItem instanceof CTScheduledTasks && ((WithActions)threatItem).getDefaultAction().isPresent()) {
                    Optional<CTFile> correlatedFile = ((Action)((WithActions)threatItem).getDefaultAction().get()).getCorrelatedFile();
                    return correlatedFile;
                }
                Optional<CTFile> correlatedFile = ((FileCorrelatedThreat)threatItem).getCorrelatedFile(); 
                return correlatedFile;
            }, oFile -> {
                if (oFile.isPresent()) {
                    CTFile file = oFile.get();
                    Optional<MenuItem> openInFileBrowserMenuItem = ContextRowUtil.createOpenInFileBrowser(file.getPath(), file.getRecordId());
                    if (openInFileBrowserMenuItem.isPresent()) {
                        contextMenu.getItems().add(openInFileBrowserMenuItem.get());
                    }
                    // For a CTFile item only the file's own events are used; for any other item
                    // its own events come first, followed by the file's events, in one
                    // concatenated list.
                    Optional<MenuItem> timelineMenuItem = ContextRowUtil.createOpenInTimelineMenuItem(threatItem instanceof CTFile ? file.getTimelineEvents(2) : 
                            ListUtils.union(getTimelineEvents(threatItem), file.getTimelineEvents(2)));
                    if (timelineMenuItem.isPresent()) {
                        contextMenu.getItems().add(timelineMenuItem.get());
                    }
                    
                    // Collected content allows export, zip extraction and, when not air-gapped and
                    // analytics is licensed, submission; otherwise a collect entry is offered only
                    // if canCollectFileContent agrees.
                    if (file.wasContentCollected()) {
                        contextMenu.getItems().add(ActionUtils.createMenuItem(new ExportFileAction(file)));
                        contextMenu.getItems().add(ActionUtils.createMenuItem(new ExtractFilesZipAction(Arrays.asList(file))));
                        if(!GlobalState.isAirGapped() && LicenseManager.getInstance().getLicense().supportsAnalytics()) {
                                contextMenu.getItems().add(ActionUtils.createMenuItem(new SubmitToRecordedFutureAction(file)));
                        }
                    } else if (canCollectFileContent(file)) {
                        contextMenu.getItems().add(ActionUtils.createMenuItem(new CollectFileContentAction(null, file)));
                    }
                } else {
                    // When no correlated file is found, a disabled browser entry labelled "File
                    // Not Collected" is shown, and the timeline falls back to the item's own
                    // events.
                    Optional<MenuItem> openInFileBrowserMenuItem = ContextRowUtil.createDisabledOpenInFileBrowser("File Not Collected");
                    if (openInFileBrowserMenuItem.isPresent()) {
                        contextMenu.getItems().add(openInFileBrowserMenuItem.get());
                    }
                    Optional<MenuItem> timelineMenuItem = ContextRowUtil.createOpenInTimelineMenuItem(getTimelineEvents(threatItem));
                    if (timelineMenuItem.isPresent()) {
                        contextMenu.getItems().add(timelineMenuItem.get());
                    }
                } 
            }, "ctx-corr-fle");
            // The lookup only begins here; until it calls back, the menu holds just the entries
            // added above.
            fileLookup.start();
        } else if (threatItem instanceof CTFileAdapter && Objects.nonNull(((CTFileAdapter)threatItem).getCtFile())) {
            // Adapter items carry their file directly, so these entries are built synchronously
            // rather than through a lookup.
            CTFile file = ((CTFileAdapter)threatItem).getCtFile();
            Optional<MenuItem> timelineMenuItem = ContextRowUtil.createOpenInTimelineMenuItem(threatItem instanceof CTFile ? file.getTimelineEvents(2) : 
                    ListUtils.union(getTimelineEvents(threatItem), file.getTimelineEvents(2)));
            if (timelineMenuItem.isPresent()) {
                contextMenu.getItems().add(timelineMenuItem.get());
            }
            if (file.wasContentCollected()) {
                contextMenu.getItems().add(ActionUtils.createMenuItem(new ExportFileAction(file)));
                contextMenu.getItems().add(ActionUtils.createMenuItem(new ExtractFilesZipAction(Arrays.asList(file))));
                if(!GlobalState.isAirGapped() && LicenseManager.getInstance().getLicense().supportsAnalytics()) {
                        contextMenu.getItems().add(ActionUtils.createMenuItem(new SubmitToRecordedFutureAction(file)));
                }
            } else if (canCollectFileContent(file)) {
                contextMenu.getItems().add(ActionUtils.createMenuItem(new CollectFileContentAction(null, file)));
            }
            
            // The blacklist and not-a-threat entries for the wrapped file are added whatever the
            // AvailableContextMenu flags say, and they are not disabled by the license check used
            // above.
            Optional<List<MenuItem>> oBlackListMenuItem = ContextRowUtil.createBlacklistContextMenuItem(file, true);
            if (oBlackListMenuItem.isPresent()) {
                contextMenu.getItems().addAll(oBlackListMenuItem.get());
            }
           
            Optional<List<MenuItem>> oWhiteListMenuItem = ContextRowUtil.createNotAThreatContextMenuItem(file);
            if (oWhiteListMenuItem.isPresent()) {
                contextMenu.getItems().addAll(oWhiteListMenuItem.get());
            }
        } else {
            // Items with no associated file get only the timeline entry, when ContextRowUtil
            // returns one.
            Optional<MenuItem> timelineMenuItem = ContextRowUtil.createOpenInTimelineMenuItem(getTimelineEvents(threatItem));
            if (timelineMenuItem.isPresent()) {
                contextMenu.getItems().add(timelineMenuItem.get());
            }
        }        

        return contextMenu;
    }
    
    /**
     * Figure out the conditions required to enable collecting the file content.
     * 
     * @param file file whose content would be collected.
     * @return true if collecting the file content can be offered.
     */
    public static boolean canCollectFileContent(CTFile file) {
        // Lite licenses never offer collection, whatever the file's state.
        if(LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.LITE) {
            return false;
        }
        
        // Enable if collected via auto agent, or via disk image, KAPE collection or logical directory in stand alone mode
        Optional<Collection> session = CachedCollections.get().getCollection(file.getCollectionId());
        if(session.isPresent()) {
            // Only regular, non-deleted files qualify.
            if(file.getMetaType() == MetaType.REG && !file.isDeleted()) {
                // Because && binds tighter than ||, REMOTE_AGENT_AUTO qualifies in any runtime
                // mode, while DISK_IMAGE, KAPE_COLLECTION and LOGICAL_DIRECTORY qualify only in
                // STAND_ALONE mode; for example, a disk image file in another mode returns false.
                if((session.get().getIngestType() == SessionIngestType.REMOTE_AGENT_AUTO) ||
                        (session.get().getIngestType() == SessionIngestType.DISK_IMAGE || session.get().getIngestType() == SessionIngestType.KAPE_COLLECTION || session.get().getIngestType() == SessionIngestType.LOGICAL_DIRECTORY) &&
                        LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.STAND_ALONE)
                {
                    // Only these four statuses, meaning not yet tried or previously failed, allow
                    // another attempt; any other status returns false.
                    if(file.getFileContentStatus() == FileContentStatus.UNKNOWN ||
                            file.getFileContentStatus() == FileContentStatus.NOT_ATTEMPTED ||
                            file.getFileContentStatus() == FileContentStatus.READ_ERROR ||
                            file.getFileContentStatus() == FileContentStatus.SAVE_ERROR)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Constructs the context menu for the root of a tree table row. Requests a whitelist context menu item if the
     * children of the TableEntry all support that option.
     *
     * @param <T> {@link ThreatItem} backing entry
     * @param <S> {@link ThreatItemTableEntry} based in backing {@link ThreatItem}
     * @param item entry to construct a context menu for.
     * @return construct {@link ContextMenu} based on passed in parameters.
     */
    protected static <T extends ThreatItem, S extends ThreatItemTableEntry<T>> ContextMenu generateParentNodeMenu(S item) {

        // Construct the context menu bundle
        ContextMenu contextMenu = new ContextMenu();

        // Find if we need to show WL parent node options
        if(item.getChildEntries().stream()
                .allMatch(entry ->
                        isWLMenuAvailableForGroupedItem(entry.getBackingThreatItem()))){
            
                // Create whitelist option and add.
                Optional<List<MenuItem>> menuItemList = ContextRowUtil.createNotAThreatContextMenuItem(item);
                // allMatch above also yields true for an entry with no children, in which case the
                // whitelist request is still made.
                if(menuItemList.isPresent()){
                    menuItemList.get().stream().forEach(mi -> {
                        // Same license rule as the single-item menu: the entries are shown but
                        // disabled without analytics support.
                        mi.setDisable(! LicenseManager.getInstance().getLicense().supportsAnalytics());
                        contextMenu.getItems().add(mi);
                    });
                }
        }
        // If any child is not eligible, the menu is returned empty.
        return contextMenu;
    }

    /**
     * Builds bulk export and zip entries, offered only when every selected item resolves to a file
     * whose content was collected.
     */
    public static <T extends ThreatItem, S extends TableEntryBase<T>> ContextMenu generateMultiSelectMenu(List<S> items) {
        // Construct the context menu bundle
        ContextMenu contextMenu = new ContextMenu();
        // Each selected item adds at most one file here, so the size comparison below works as an
        // "all items qualified" test.
        List<CTFile> selectedContentCollectedFiles = new ArrayList<>();
        for (S item : items) {
            if (item.getBackingThreatItem() instanceof CTFile) {
                CTFile file = (CTFile)item.getBackingThreatItem();
                if (file.wasContentCollected()) {
                    selectedContentCollectedFiles.add(file);
                }                
            } else if (item.getBackingThreatItem() instanceof FileCorrelatedThreat && StringUtils.isNotBlank(((FileCorrelatedThreat)item.getBackingThreatItem()).getPath())) {
                // Unlike the single-item menu, the correlated file is resolved inline on the
                // calling thread.
                Optional<CTFile> oFile = Optional.empty(); 
                // Same scheduled-task rule as generate: a task with a default action takes its
                // file from that action.
                if (item.getBackingThreatItem() instanceof CTScheduledTasks && ((WithActions)item.getBackingThreatItem()).getDefaultAction().isPresent()) {                    
                    oFile = ((Action)((WithActions)item.getBackingThreatItem()).getDefaultAction().get()).getCorrelatedFile();
                } else {
                    oFile = ((FileCorrelatedThreat)item.getBackingThreatItem()).getCorrelatedFile(); 
                }
                if (oFile.isPresent()) {
                    CTFile file = oFile.get();
                    if (file.wasContentCollected()) {
                        selectedContentCollectedFiles.add(file);
                    }
                }
            } else if (item.getBackingThreatItem() instanceof CTFileAdapter && Objects.nonNull(((CTFileAdapter)item.getBackingThreatItem()).getCtFile())) {           
                // Adapter items contribute their wrapped file directly.
                CTFile file = ((CTFileAdapter)item.getBackingThreatItem()).getCtFile();
                if (file.wasContentCollected()) {
                    selectedContentCollectedFiles.add(file);
                }
            }
        }
        
        // Example: three selected rows with two collected files gives 2 != 3, so no entries are
        // added; an empty selection also adds none because of the size > 0 check.
        if (selectedContentCollectedFiles.size() > 0 && selectedContentCollectedFiles.size() == items.size()) {
            contextMenu.getItems().add(ActionUtils.createMenuItem(new ExportFilesAction(selectedContentCollectedFiles)));
            contextMenu.getItems().add(ActionUtils.createMenuItem(new ExtractFilesZipAction(selectedContentCollectedFiles)));
        }

        // The menu may be empty; the tree row factory shows it only when it has entries.
        return contextMenu;
    }


    /**
     * Decides whether a child of a grouped parent allows the grouped whitelist option: only
     * file-correlated items qualify, and web artifacts are excluded even though they are
     * file-correlated.
     */
    private static boolean isWLMenuAvailableForGroupedItem(ThreatItem item) {
        if (item instanceof FileCorrelatedThreat) {
            if (item instanceof CTWebArtifact) {
                // web artifacts correlated with files do not get the WL menu.
                return false;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Gathers an item's timeline events for the timeline entry, calling getTimelineEvents with 1
     * for CTProcessConfig and with 2 for every other type.
     */
    private static List<TimelineEvent> getTimelineEvents(ThreatItem item) {
        if(Objects.nonNull(item)) {
            if(item instanceof CTProcessConfig) {
                return item.getTimelineEvents(1);
            }
            else {
                return item.getTimelineEvents(2);
            }
        }
        // A null item yields the shared immutable empty list; ListUtils.union builds a new list,
        // so callers in this class never modify it.
        return Collections.EMPTY_LIST;
    }
}
