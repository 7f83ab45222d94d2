/*
 * Builds the JavaFX context-menu entries shown for threat items and their tables. These entries
 * add items to or remove them from the Good and Bad watchlists, rescore items, copy selected cells
 * to the system clipboard, jump to the timeline or file browser, and open the comment popup. Most
 * builders return an Optional or null so callers can leave out entries that do not apply. The add
 * actions open a dialog, store the entry through ThreatintelManager, and then mark the item
 * through WatchlistEntryManager. All members are static and the class keeps no mutable state.
 */
package com.dorrolia.df.cybertriage.ui.widgets.context;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.error.CTErrorHandler;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.ThreatTypeName;
import com.dorrolia.df.cybertriage.core.items.type.TimelineEvent;
import com.dorrolia.df.cybertriage.core.threatintel.ThreatintelManager;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntryManager;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.ui.actions.JumpToTableAction;
import com.dorrolia.df.cybertriage.ui.actions.ScoreChangeAction;
import com.dorrolia.df.cybertriage.ui.controls.UserScoreAdjustmentControl;
import com.dorrolia.df.cybertriage.ui.models.TableEntryBase;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.ui.widgets.watchlist.WatchlistDialog;
import com.dorrolia.df.cybertriage.ui.widgets.watchlist.WatchlistScope;
import com.dorrolia.df.cybertriage.ui.widgets.watchlist.WhitelistRemoveDialog;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.dorrolia.fx.event.ActivateTableViewEvent;
import com.dorrolia.fx.event.CommentPopupDialogEvent;
import com.google.common.collect.ImmutableList;

import java.text.NumberFormat;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeTablePosition;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.Modality;
import javafx.stage.Window;
import javafx.util.Pair;

import org.controlsfx.control.action.Action;
import org.controlsfx.control.action.ActionUtils;
import org.controlsfx.dialog.ProgressDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class provides method to build ContextMenu
 */
public class ContextRowUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContextRowUtil.class);
    private final static NumberFormat numberFormatter = NumberFormat.getNumberInstance();
    private final static KeyCodeCombination copyKeyCodeCompination = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_ANY);

    /**
     * Returns a single "Add to Bad List" submenu holding Incident-Level and Global-Level entries.
     * It returns empty when the item is null, when the flag is false, or when the item cannot be
     * blacklisted, because the private overload then yields no children.
     */
    public static Optional<List<MenuItem>> createBlacklistContextMenuItem(ThreatItem item, boolean blacklistMenuAvailable) {
        List<MenuItem> menuItemsList = new ArrayList<>();

        if (item != null && blacklistMenuAvailable) {
            Menu notAThreatmenu = new Menu("Add to Bad List");
            notAThreatmenu.setGraphic(CSSImageView.withStyleClass("blacklistIcon"));

            if (blacklistMenuAvailable) {
                Optional<List<MenuItem>> menuItemList = createBlacklistContextMenuItem(item);
                if (menuItemList.isPresent()) {
                menuItemList.get().stream()
                    .forEach(mi -> notAThreatmenu.getItems().add(mi));
                }
            }

            // An empty submenu is not added, so callers never receive a Bad List menu with nothing
            // to click.
            if (!notAThreatmenu.getItems().isEmpty()) {
                menuItemsList.add(notAThreatmenu);
            }

            if (!menuItemsList.isEmpty()) {
            return Optional.of(menuItemsList);
            }
        }
        return Optional.empty();
    }

    /**
     * Offers the two scope choices only for items that may be whitelisted and are not already on
     * the whitelist; already whitelisted items get the remove entry instead. Both entries share
     * the item and differ only in label and scope.
     */
    private static Optional<List<MenuItem>> createWhitelistContextMenuItem(ThreatItem threatItem) {
        List<MenuItem> menuItemsList = new ArrayList<>();

        if (threatItem != null) {
            if (!threatItem.canBeWhitelisted() || threatItem.isOnWhitelist()) {
                return Optional.empty();
            } else {
                MenuItem menuItem = createWhitelistMenuItem(threatItem, "Incident-Level", WatchlistScope.Incident);
                menuItemsList.add(menuItem);
                menuItem = createWhitelistMenuItem(threatItem, "Global-Level", WatchlistScope.Global);
                menuItemsList.add(menuItem);
                return Optional.of(menuItemsList);
            }
        }
        return Optional.empty();
    }

    /**
     * Yields the Incident-Level and Global-Level Bad List entries when the item allows
     * blacklisting; a null or non-blacklistable item gives empty.
     */
    private static Optional<List<MenuItem>> createBlacklistContextMenuItem(ThreatItem item) {
        List<MenuItem> menuItemsList = new ArrayList<>();
        if (item != null) {
            if (item.canBeBlacklisted()) {
                MenuItem menuItem = createBlacklistMenuItem(item, "Incident-Level", WatchlistScope.Incident);
                menuItemsList.add(menuItem);
                menuItem = createBlacklistMenuItem(item, "Global-Level", WatchlistScope.Global);
                menuItemsList.add(menuItem);
                return Optional.of(menuItemsList);
            } else {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * Mirrors the add check: this entry exists only for whitelistable items that are currently on
     * the whitelist.
     */
    private static Optional<MenuItem> createRemoveFromWhitelistContextMenuItem(ThreatItem threatItem) {
        if (threatItem != null) {
            if (!threatItem.canBeWhitelisted() || !threatItem.isOnWhitelist()) {
                return Optional.empty();
            } else {
                MenuItem menuItem = new MenuItem("Remove from Good List") {
                    {
                        setOnAction(event -> {
                            // Starts as an empty list, so if the lookup below fails, the error
                            // dialog is shown and the removal dialog still opens with no entries.
                            List<WatchlistEntry> goodlistEntries = new ArrayList<>();
                            try {
                                // Looks up the Good List entries matching this item by its record
                                // and collection ids; these are the rows the user can pick from.
                                goodlistEntries = ThreatintelManager.getInstance().getWatchlistMatches(threatItem.getRecordId(), threatItem.getCollectionId(), WatchlistEntry.WatchlistType.Goodlist);
                            }
                            catch (AppException ex) {
                                LOGGER.error("Error getting whitelist entries.");
                                CTErrorHandler.showErrorDialog("Error", "Error getting whitelist entries.", null, ex);
                            }

                            // Only the entries the user confirms reach this consumer. They are
                            // deleted by watchlist id in one call, and a failure there is written
                            // to the log with no dialog.
                            showRemoveWatchlistDialog(goodlistEntries, entriesToRemove  -> {
                                List<String> wids = entriesToRemove.stream()
                                        .map(WatchlistEntry::getWatchlistId)
                                        .collect(Collectors.toList());
                                try {
                                    ThreatintelManager.getInstance().deleteWatchlistEntries(wids);
                                } catch (AppException ex) {
                                    LOGGER.error("Error deleting entry.");
                                }
                            });
                        });
                    }
                };

                menuItem.setGraphic(CSSImageView.withStyleClass("whitelistIcon"));
                return Optional.of(menuItem);
            }
        }
        return Optional.empty();
    }

    /**
     * Builds one Good List menu item for the given scope; nothing is written until the user
     * confirms the dialog that the action opens.
     */
    private static MenuItem createWhitelistMenuItem(ThreatItem threatItem, String itemText, WatchlistScope scope) {
        MenuItem menuItem = new MenuItem(itemText) {
            {
                setOnAction(event -> {
                    // The incident is fetched from the cache by the item's incident id. If it is
                    // not cached, the handler throws IllegalStateException and no dialog opens.
                    Incident currentIncident = CachedIncidents.get().getIncident(threatItem.getCollection().getIncidentId())
                            .orElseThrow(() -> new IllegalStateException("Incident not found for session"));
                    List<WatchlistEntry> tempEntries = new ArrayList<>();
                    // Prefills the dialog with the entries the builder derives from the item,
                    // passing false as the last argument, as the Bad List path also does.
                    tempEntries.addAll( new WatchlistEntry.Builder().build(threatItem, WatchlistEntry.WatchlistType.Goodlist,false));

                    // The dialog preselects Global scope when this item was built for Global and
                    // Incident otherwise; the lambda runs only if the user confirms an entry.
                    showAddWatchlistDialog(WatchlistEntry.WatchlistType.Goodlist, scope == WatchlistScope.Global, tempEntries, currentIncident, Optional.of(threatItem), (newEntry) -> {
                        try {
                            ThreatintelManager.getInstance().addWatchlistEntries(ImmutableList.of(newEntry), null);
                        }
                        catch (AppException ex) {
                            LOGGER.error("error adding watchlist entry ", ex);
                            CTErrorHandler.showErrorDialog("Error", "Error adding entry", null, ex);
                        }
                        // Marks the item and its stored record as whitelisted, using the entry's
                        // user comment. This call sits after the catch, so it runs whether or not
                        // storing the entry threw.
                        WatchlistEntryManager.applyWhitelistToThreatItemAndDatabase(threatItem, newEntry.getUserComment());
                    });
                });
            }
        };
        menuItem.setGraphic(CSSImageView.withStyleClass("whitelistIcon"));
        return menuItem;
    }

    /**
     * Bad List counterpart of the Good List item: it uses the same incident lookup, prefill and
     * dialog flow, but with the Badlist type.
     */
    private static MenuItem createBlacklistMenuItem(ThreatItem threatItem, String itemText, WatchlistScope scope) {
        MenuItem menuItem = new MenuItem(itemText) {
            {
                setOnAction(event -> {
                    Incident currentIncident = CachedIncidents.get().getIncident(threatItem.getCollection().getIncidentId())
                            .orElseThrow(() -> new IllegalStateException("Incident not found for session"));



                    List<WatchlistEntry> tempEntries = new ArrayList<>();
                    tempEntries.addAll( new WatchlistEntry.Builder().build(threatItem, WatchlistEntry.WatchlistType.Badlist,false));

                    showAddWatchlistDialog(WatchlistEntry.WatchlistType.Badlist, scope == WatchlistScope.Global, tempEntries, currentIncident, Optional.of(threatItem), (newEntry) -> {
                        try {
                            ThreatintelManager.getInstance().addWatchlistEntries(ImmutableList.of(newEntry), null);
                        }
                        catch (AppException ex) {
                            LOGGER.error("error adding watchlist entry ", ex);
                            CTErrorHandler.showErrorDialog("Error", "Error adding entry", null, ex);
                        }
                        // Marks the item blacklisted with the user comment and sets it to
                        // CTScore.NOTABLE; as in the Good List path, it runs after the catch.
                        WatchlistEntryManager.applyBlacklistToThreatItemAndDatabase(threatItem, newEntry.getUserComment(),CTScore.NOTABLE);
                    });
                });
            }
        };
        menuItem.setGraphic(CSSImageView.withStyleClass("blacklistIcon"));
        return menuItem;
    }

    /**
     * Creates Context Menu Item for Score Adjustment Options.
     */
    public static Optional<List<MenuItem>> createScoreItemContextMenuItem(ThreatItem threatItem) {

        List<MenuItem> menuItemsList = new ArrayList<>();

        // Always returns one "Score Item As" submenu. For a null item the submenu has no children;
        // otherwise it holds four entries (Good, Bad, Suspicious and Unknown), each either active
        // or disabled.
        Menu notAThreatmenu = new Menu("Score Item As");
        notAThreatmenu.setGraphic(CSSImageView.withStyleClass("stickyNotesIcon"));

        if (Objects.nonNull(threatItem)) {
            // An option is active only when the control allows it and the item does not already
            // hold that score in automatic or manual form. For example, an item scored
            // NOTABLE_MANUAL shows Bad disabled. Choosing an active option sets the manual variant
            // of the score.
            if (UserScoreAdjustmentControl.canEnableGoodItemsButton(threatItem)
                && threatItem.getScore() != CTScore.NONE && threatItem.getScore() != CTScore.NONE_MANUAL) {
                notAThreatmenu.getItems().add(
                    getScoreChangeMnu("Good","greenCheckIcon", CTScore.NONE_MANUAL));
            } else {
                notAThreatmenu.getItems().add(getDisabledScoreChangeMnu("Good","greenCheckIcon"));
            }

            if (UserScoreAdjustmentControl.canEnableBadItemsButton(threatItem)
                && threatItem.getScore() != CTScore.NOTABLE && threatItem.getScore() != CTScore.NOTABLE_MANUAL) {
                notAThreatmenu.getItems().add(
                    getScoreChangeMnu("Bad","highThreatIcon", CTScore.NOTABLE_MANUAL));
            } else {
                notAThreatmenu.getItems().add(getDisabledScoreChangeMnu("Bad","highThreatIcon"));
            }

            if (UserScoreAdjustmentControl.canEnableSuspiciousItemButton(threatItem)
                && threatItem.getScore() != CTScore.LIKELY_NOTABLE && threatItem.getScore() != CTScore.LIKELY_NOTABLE_MANUAL) {
                notAThreatmenu.getItems().add(
                    getScoreChangeMnu("Suspicious","mediumThreatIcon", CTScore.LIKELY_NOTABLE_MANUAL));
            } else {
                notAThreatmenu.getItems().add(getDisabledScoreChangeMnu("Suspicious","mediumThreatIcon"));
            }

            // Unknown has no manual variant, so only CTScore.UNKNOWN itself disables this option.
            if (UserScoreAdjustmentControl.canEnableUnknownButton(threatItem)
                && threatItem.getScore() != CTScore.UNKNOWN) {
                notAThreatmenu.getItems().add(
                    getScoreChangeMnu("Unknown","unknownThreatIcon", CTScore.UNKNOWN));
            } else {
                notAThreatmenu.getItems().add(getDisabledScoreChangeMnu("Unknown","unknownThreatIcon"));
            }

        }
        menuItemsList.add(notAThreatmenu);

        return Optional.of(menuItemsList);

    }

    /**
     * Wraps a ScoreChangeAction in a menu item; the action, not this method, applies the score
     * when clicked.
     */
    public static MenuItem getScoreChangeMnu(String name, String icon, CTScore score) {
        return ActionUtils.createMenuItem(new ScoreChangeAction(name, icon,score));
    }

    /**
     * Builds a disabled entry with the same label and icon as the active one, so the score submenu
     * always lists all four options in the same order.
     */
    public static MenuItem getDisabledScoreChangeMnu(String name, String icon) {
        MenuItem menuItem = new MenuItem(name);
        menuItem.setGraphic(CSSImageView.withStyleClass(icon));
        menuItem.setDisable(true);
        return menuItem;
    }

    /**
     * Builds the Good List menu for a grouped table row: it derives one path expression from the
     * row and offers it at Incident and Global scope. The row must have at least one child entry,
     * since the first child is read with get(0).
     */
    public static <T extends ThreatItem, S extends ThreatItemTableEntry<T>> Optional<List<MenuItem>> createNotAThreatContextMenuItem(S item) {
        List<MenuItem> menuItemsList = new ArrayList<>();

        Menu notAThreatmenu = new Menu("Add to Good List");
        notAThreatmenu.setGraphic(CSSImageView.withStyleClass("greenCheckIcon"));

        // The row's display name is the default expression to add to the Good List.
        String whiteListExpression = item.getName();

        T firstChildThreatItem = (T) item.getChildEntries().get(0).getBackingThreatItem();

        // For scheduled-task config items, the row's action path is used instead of its name.
        if ((firstChildThreatItem instanceof CTConfig)
                && ((CTConfig)(firstChildThreatItem)).getSubType() == CTConfig.ConfigItemType.SCHEDULED_TASK) {
            whiteListExpression = item.actionPathProperty().get();
        }

        // Drops everything from the last "(" onward and trims the rest, so "name.exe (x)" becomes
        // "name.exe"; names without "(" are kept whole.
        if (whiteListExpression.contains("(")) {
            whiteListExpression = whiteListExpression.substring(0, whiteListExpression.lastIndexOf("(")).trim();
        }

        // The incident name comes from the first child and is stored on the entry only when
        // Incident scope is chosen.
        ThreatItem refThreatItem = item.getChildEntries().get(0).getBackingThreatItem();
        String incidentName = refThreatItem.getCollection().getIncidentName();
        MenuItem menuItem = createPathRegExWhitelistMenuItem(item, whiteListExpression, "Incident-Level", WatchlistScope.Incident, incidentName);
        notAThreatmenu.getItems().add(menuItem);
        menuItem = createPathRegExWhitelistMenuItem(item, whiteListExpression, "Global-Level", WatchlistScope.Global, incidentName);
        notAThreatmenu.getItems().add(menuItem);
        menuItemsList.add(notAThreatmenu);
        return Optional.of(menuItemsList);
    }

    /**
     * Builds a menu item that first shows a confirmation alert. On OK it stores a Preset path
     * entry on the Good List and then whitelists every child of the row on a background service
     * tied to a progress dialog.
     */
    private static <T extends ThreatItem, S extends ThreatItemTableEntry<T>> MenuItem createPathRegExWhitelistMenuItem(S item, final String expression, String itemText, WatchlistScope scope, String incidentName) {
        MenuItem menuItem = new MenuItem(itemText) {
            {
                setOnAction(event -> {
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                            alert.setTitle("Cyber Triage " + itemText);
                            alert.setHeaderText("Create a Good List entry for the following path? ");
                            alert.setContentText(expression);

                            // showAndWait blocks until the alert closes; any answer other than OK
                            // leaves the watchlist unchanged.
                            Optional<ButtonType> result = alert.showAndWait();
                            if (result.get() == ButtonType.OK) {
                                // turn the path with '*' wildcards into a quoted regular expression
                                WatchlistEntry.Builder builder = new WatchlistEntry.Builder();
                                String pathRegEx = expression;
                                if (expression.endsWith("*")) {
                                    pathRegEx = Pattern.quote(expression.substring(0, expression.length() - 1)) + ".*";
                                } else if (expression.contains("*")) {
                                    pathRegEx = Arrays.stream(expression.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
                                } else {
                                    // Without any star, the whole path is matched literally.
                                    pathRegEx = Pattern.quote(expression);
                                }
                                Map<WatchlistEntry.WatchlistField, String> fields = new HashMap<>();
                                fields.put(WatchlistEntry.WatchlistField.PATH_FIELD, pathRegEx);
                                // Incident scope ties the entry to the incident name, while Global
                                // passes null; the state marks the entry as entered by the user.
                                WatchlistEntry entry = builder.buildSingleEntry(WatchlistEntry.WatchlistType.Goodlist, WatchlistEntry.WatchlistEntryType.PATH, fields, "Preset", scope == WatchlistScope.Incident ? incidentName : null, expression, WatchlistEntry.WatchlistState.USER_ENTERED);

                                try {
                                    // Storing the entry and whitelisting the children are separate
                                    // steps: a failure here shows an error dialog, and the service
                                    // below is still started afterward.
                                    ThreatintelManager.getInstance().addWatchlistEntries(ImmutableList.of(entry), null);
                                } catch (AppException ex) {
                                    LOGGER.error("error adding watchlist entry ", ex);
                                    CTErrorHandler.showErrorDialog("Error", "Error adding entry", null, ex);
                                }

                                Service<Void> whiteListTheItems = new Service<Void>() {
                                    @Override
                                    protected Task<Void> createTask() {
                                        return new Task<Void>() {
                                            @Override
                                            protected Void call() throws Exception {
                                                // Runs on a background task thread; updateMessage
                                                // publishes each child's name as the progress
                                                // message while that child is processed.
                                                item.getChildEntries().forEach((child) -> {
                                                    updateMessage(child.getName());
                                                    ThreatItem threatItem = child.getBackingThreatItem();
                                                    // Scheduled-task children are whitelisted only if
                                                    // the new entry appears among their Good List
                                                    // matches; all other children are whitelisted
                                                    // without that check.
                                                    if ( (threatItem instanceof CTConfig)
                                                                && ((CTConfig)threatItem).getSubType() ==
                                                                CTConfig.ConfigItemType.SCHEDULED_TASK) {
                                                        if (WatchlistEntryManager.
                                                            get().
                                                            getWatchlistMatches(threatItem,
                                                            WatchlistEntry.WatchlistType.Goodlist).contains(entry)) {
                                                        WatchlistEntryManager.applyWhitelistToThreatItemAndDatabase(child.getBackingThreatItem(), expression);
                                                        }
                                                    }
                                                    else {
                                                        WatchlistEntryManager.applyWhitelistToThreatItemAndDatabase(child.getBackingThreatItem(), expression);
                                                    }
                                                } );
                                                return null;
                                            }

                                            @Override
                                            protected void failed() {
                                                // Any exception thrown from call() is reported as a
                                                // background-task notification bubble rather than a
                                                // modal dialog.
                                                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE, CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE, null, "Error", "Creating a Good List entry failed", "Creating a Good List entry failed", getException()));
                                            }
                                        };
                                    }
                                };

                                // The progress dialog is tied to this service and is application
                                // modal, so other windows cannot be used while it is showing.
                                final ProgressDialog pd = new ProgressDialog(whiteListTheItems);
                                pd.initModality(Modality.APPLICATION_MODAL);
                                pd.setHeaderText("Cyber Triage");
                                pd.setTitle("Please wait...");

                                // A new service is created on each confirmation, so every click
                                // gets its own run and its own task.
                                whiteListTheItems.start();
                            }

                        });
                    }
                };
        menuItem.setGraphic(CSSImageView.withStyleClass("whitelistIcon"));
        return menuItem;
    }

    /**
     * Shorthand that enables only the Good List options and not the false-positive flag.
     */
    public static Optional<List<MenuItem>> createNotAThreatContextMenuItem(ThreatItem item) {
        return createNotAThreatContextMenuItem(item, false , true);
    }

    /**
     * Builds the Good List entries for a single item. If the item is already whitelisted, the
     * result is a top-level "Remove from Good List" item; otherwise it is an "Add to Good List"
     * submenu with both scopes. falsePositiveMenuAvailable only lets the method proceed, and no
     * entry here depends on it.
     */
    public static Optional<List<MenuItem>> createNotAThreatContextMenuItem(ThreatItem threatItem, boolean falsePositiveMenuAvailable, boolean whitelistMenuAvailable) {
        List<MenuItem> menuItemsList = new ArrayList<>();

        if (threatItem != null && (falsePositiveMenuAvailable || whitelistMenuAvailable)) {
            Menu notAThreatmenu = new Menu("Add to Good List");
            notAThreatmenu.setGraphic(CSSImageView.withStyleClass("greenCheckIcon"));

            if (whitelistMenuAvailable) {
                // The remove entry goes straight into the result list rather than into the
                // submenu, so the submenu stays empty and is dropped.
                if (threatItem.canBeWhitelisted() && threatItem.isOnWhitelist()) {
                    Optional<MenuItem> menuItem = createRemoveFromWhitelistContextMenuItem(threatItem);
                    if (menuItem.isPresent()) {
                        menuItemsList.add(menuItem.get());
                    }
                } else {
                    Optional<List<MenuItem>> menuItemList = createWhitelistContextMenuItem(threatItem);
                    if (menuItemList.isPresent()) {
                        menuItemList.get().stream()
                                .forEach(mi -> notAThreatmenu.getItems().add(mi));
                    }
                }
            }

            if (!notAThreatmenu.getItems().isEmpty()) {
                menuItemsList.add(notAThreatmenu);
            }

            if (!menuItemsList.isEmpty()) {
                return Optional.of(menuItemsList);
            }
        }
        return Optional.empty();
    }

    /**
     * Opens the entry dialog with the given prefilled entries and the scope preselected, blocking
     * until it closes. Any type other than Goodlist is labelled "Bad List". The consumer is called
     * once with the confirmed entry and not at all on cancel.
     */
    private static void showAddWatchlistDialog(WatchlistEntry.WatchlistType type,boolean globalscope,  List<WatchlistEntry> entries, Incident currentIncident, Optional<ThreatItem> threatItem, Consumer<WatchlistEntry> consumer) {
        WatchlistDialog whitelistDialog = new WatchlistDialog(type, entries, currentIncident, threatItem,false);
        whitelistDialog.setTitle("Cyber Triage");

        String entryTypeStr = type == WatchlistEntry.WatchlistType.Goodlist ? "Good List" : "Bad List";
        whitelistDialog.setHeaderText(String.format("Create a %s entry", entryTypeStr));
        whitelistDialog.setContentText("Description:");

        if (globalscope) {
            whitelistDialog.selectScope(WatchlistScope.Global);
        } else {
            whitelistDialog.selectScope(WatchlistScope.Incident);

        }

        Optional<WatchlistEntry> result = whitelistDialog.showAndWait();
        result.ifPresent((newEntry) -> consumer.accept(newEntry));
    }

    /**
     * Shows the removal dialog; the consumer receives only the entries the user chose and is
     * skipped on cancel.
     */
    private static void showRemoveWatchlistDialog(List<WatchlistEntry> entries, Consumer<List<WatchlistEntry>> consumer) {
        WhitelistRemoveDialog whitelistDialog = new WhitelistRemoveDialog(entries);
        whitelistDialog.setTitle("Cyber Triage");
        whitelistDialog.setHeaderText("Remove Entries");

        Optional<List<WatchlistEntry>> result = whitelistDialog.showAndWait();
        result.ifPresent((entriesToRemove) -> consumer.accept(entriesToRemove));
    }

    /**
     * Copies the table's selected cells when clicked; consuming the action event stops it from
     * going further.
     */
    public static Optional<MenuItem> createEditorContextMenuItem(TableView<?> item) {
        MenuItem menuItem = new MenuItem("Copy Text to Clipboard") {
            {
                setOnAction(event -> {
                    copySelectionToClipboard(item);
                    event.consume();
                });
            }
        };
        menuItem.setGraphic(CSSImageView.withStyleClass("copyIcon"));
        return Optional.of(menuItem);
    }

    /**
     * Performs the same copy as the plain variant but picks the label from the threat type: user
     * and logon-session types read "Copy User", all others "Copy". The label does not change what
     * is copied, which is always the current cell selection.
     */
    public static Optional<MenuItem> createEditorContextMenuItem(TableView<?> item, ThreatTypeName threatType) {
        MenuItem menuItem = new MenuItem() {
            {
                setOnAction(event -> {
                    copySelectionToClipboard(item);
                    event.consume();
                });
            }
        };

        switch (threatType) {
            case USERS:
            case INBOUND_LOGON_SESSION:
            case OUTBOUND_LOGON_SESSION:
                menuItem.setText("Copy User");
                break;
            default:
                menuItem.setText("Copy");
        }
        menuItem.setGraphic(CSSImageView.withStyleClass("copyIcon"));
        return Optional.of(menuItem);
    }

    /**
     * Tree-table variant whose label depends on the threat type, defaulting to "Copy"; the copy
     * itself still takes all selected cells.
     */
    public static Optional<MenuItem> createEditorContextMenuItem(TreeTableView<?> treetable, ThreatTypeName threatType) {
        MenuItem menuItem = new MenuItem() {
            {
                setOnAction(event -> {
                    copySelectionToClipboard(treetable);
                    event.consume();
                });
            }
        };

        switch (threatType) {
            case PROCESSES_CONFIG:
            case STARTUP_ITEMS:
            case FILES:
                menuItem.setText("Copy Name");
                break;
            case MOUNTED_DRIVE:
            case WEB_ARTIFACTS:
            case DNS_CACHE_ENTRY:
                menuItem.setText("Copy Remote Host");
                break;
            case PROCESSES:
            case ACTIVE_CONNECTION:
            case LISTENING_PORT:
                menuItem.setText("Copy Process Name");
                break;
            case SCHEDULED_TASKS:
                menuItem.setText("Copy Action");
                break;
            case DATA_ACCESSED:
                menuItem.setText("Copy Path");
                break;
            default:
                menuItem.setText("Copy");
        }
        menuItem.setGraphic(CSSImageView.withStyleClass("copyIcon"));
        return Optional.of(menuItem);
    }

    /**
     * Writes the selected cells as tab-separated columns and newline-separated rows, in the order
     * the selection model lists them. For cells (0,A),(0,B),(1,A) the result is A0, a tab, B0, a
     * newline, then A1. An empty selection puts an empty string on the clipboard.
     */
    public static void copySelectionToClipboard(TreeTableView<?> treetable) {
        StringBuilder clipboardString = new StringBuilder();
        ObservableList<? extends TreeTablePosition<?,?>> positionList = treetable.getSelectionModel().getSelectedCells();

        int prevRow = -1;

        for (TreeTablePosition position : positionList) {
            int row = position.getRow();
            // Consecutive cells of the same row are joined with a tab, and a new row starts with a
            // newline except before the first cell. Only adjacent cells are compared, so a row
            // that reappears later in the list starts a new line.
            if (prevRow == row) {
                clipboardString.append('\t');
            } else if (prevRow != -1) {
                clipboardString.append('\n');
            }
            String text = "";
            // Reads the column's underlying value for that row, not the rendered cell text.
            Object value = position.getTableColumn().getCellData(row);
            clipboardString.append(extractTextFromSelectedColumn(value));

            prevRow = row;
        }

        final ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(clipboardString.toString());
        Clipboard.getSystemClipboard().setContent(clipboardContent);
    }

    /**
     * Turns a cell value into clipboard text by checking its runtime type in this order. Null
     * gives "", a set uses its toString, and a Pair uses its key only when that key is a String.
     * The listed scalar and model types use String.valueOf, and ThreatItemTableEntry uses its
     * threat type description. Anything else is logged at debug level and copied as "".
     */
    private static String extractTextFromSelectedColumn(Object value) {
        String text = "";
        if (value == null) {
            text = "";
        } else if (value instanceof ObservableSet) {
            text = ((ObservableSet<?>) value).toString();
        } else if (value instanceof Pair && ((Pair<?, ?>) value).getKey() instanceof String) {
            text = String.valueOf(((Pair<?, ?>) value).getKey());
        } else if (value instanceof String || value instanceof Boolean || value instanceof Long || value instanceof ZonedDateTime || value instanceof CTScore || value instanceof TableEntryBase || value instanceof RelativeDirection) {
            text = String.valueOf(value);
        } else if (value instanceof ThreatItemTableEntry) {
            text = ((ThreatItemTableEntry) value).getThreatTypeDesc();
        } else {
            LOGGER.debug("Unsupported observable value: " + value);
        }
        return text;
    }

    /**
     * Table variant with the same tab and newline joining as the tree-table version; both share
     * extractTextFromSelectedColumn for the cell text.
     */
    public static void copySelectionToClipboard(TableView<?> table) {
        StringBuilder clipboardString = new StringBuilder();
        ObservableList<TablePosition> positionList = table.getSelectionModel().getSelectedCells();

        int prevRow = -1;

        for (TablePosition<?,?> position : positionList) {
            int row = position.getRow();
            if (prevRow == row) {
                clipboardString.append('\t');
            } else if (prevRow != -1) {
                clipboardString.append('\n');
            }
            String text = "";
            Object value = position.getTableColumn().getCellData(row);
            clipboardString.append(extractTextFromSelectedColumn(value));

            prevRow = row;
        }

        final ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(clipboardString.toString());
        Clipboard.getSystemClipboard().setContent(clipboardContent);
    }

    /**
     * Returns null for a zero or negative epoch value, so callers must check the result before
     * adding it to a menu.
     */
    public static MenuItem getTlMnu(long date, ThreatItem item) {
        if(date <= 0L) {
            return null;
        }
        TimelineEvent tevent = new TimelineEvent(date, item, "View in Timeline","");
        return getTlMnu(tevent);
    }

    /**
     * A null date likewise gives a null menu item.
     */
    public static MenuItem getTlMnu(ZonedDateTime date, ThreatItem item) {
        if(Objects.isNull(date)) {
            return null;
        }
        TimelineEvent tevent = new TimelineEvent(date, item, "View in Timeline","");
        return getTlMnu(tevent);
    }

    /**
     * The label is the event's short description, then " : ", then the display-formatted time; the
     * action jumps to the timeline table keyed by the item's record id.
     */
    public static MenuItem getTlMnu(TimelineEvent tevent) {
        return ActionUtils.createMenuItem(new JumpToTableAction<>(tevent.getShortDescription() + " : " + TimestampUtil.formatForDisplay(tevent.getZonedDateTime()),
            ActivateTableViewEvent.Key.TIMELINE_EVENT, Long.valueOf(tevent.getThreatItemRID()), tevent, true));
    }

    /**
     * Uses the same jump action, but with the caller's description in place of the event's own.
     */
    public static MenuItem getTlMnu(TimelineEvent tevent, String menuItemDescription) {
        return ActionUtils.createMenuItem(new JumpToTableAction<>(menuItemDescription + " : " + TimestampUtil.formatForDisplay(tevent.getZonedDateTime()),
            ActivateTableViewEvent.Key.TIMELINE_EVENT, Long.valueOf(tevent.getThreatItemRID()), tevent, true));
    }

    /**
     * LITE licenses get no entry. With no events the result is a disabled plain item; otherwise it
     * is a submenu with one jump entry per event, in list order.
     */
    public static Optional<MenuItem> createOpenInTimelineMenuItem(List<TimelineEvent> events) {
        if(LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.LITE) {
            return Optional.empty();
        }
        MenuItem menuItem = new MenuItem("View in Timeline");
        if (events.isEmpty()) {
            menuItem.setDisable(true);
        } else {
            // Replacing the item with a Menu is what makes the cast in the loop below hold.
            menuItem = new Menu("View in Timeline");
            for(TimelineEvent tevent: events) {
                ((Menu)menuItem).getItems().add(getTlMnu(tevent));
            }
        }
        menuItem.setGraphic(CSSImageView.withStyleClass("timelineIcon"));
        return Optional.of(menuItem);
    }

    /**
     * Jumps to the file browser table, keyed by the file path and the record id.
     */
    public static Optional<MenuItem> createOpenInFileBrowser(String filePath, Long recordId) {
        MenuItem menuItem = ActionUtils.createMenuItem(new JumpToTableAction<>("View File In Directory", ActivateTableViewEvent.Key.FILE_PATH, recordId, filePath, false));
        return Optional.of(menuItem);
    }
    /**
     * Disabled variant: a non-blank reason is appended in parentheses, as in "View File In
     * Directory (x)", while a null or blank reason keeps the plain label. The icon reuses the
     * file-path key's style class.
     */
    public static Optional<MenuItem> createDisabledOpenInFileBrowser(String reason) {
        String text = "View File In Directory";
        if (reason != null && ! reason.isBlank()) {
            text = String.format("%s (%s)", text, reason);
        }

        final Action disabledAction = new Action(text);
        disabledAction.setDisabled(true);
        disabledAction.setGraphic(CSSImageView.withStyleClass(ActivateTableViewEvent.Key.FILE_PATH.getStyleClass()));
        MenuItem menuItem = ActionUtils.createMenuItem(disabledAction);

        return Optional.of(menuItem);
    }

    /**
     * The item is disabled outright for LITE licenses. Otherwise its disable state follows the
     * comment-popup showing property, so it is greyed while a popup is open. A click posts a
     * CommentPopupDialogEvent for the record rather than opening a dialog here.
     */
    public static Optional<MenuItem> createUserCommmentDialog(Long recordId) {
        MenuItem menuItem = new MenuItem("Add/Edit Comment");
        menuItem.setGraphic(CSSImageView.withStyleClass("commentIcon"));
        if(LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.LITE) {
            menuItem.setDisable(true);
        } else {
            menuItem.disableProperty().bind(UserScoreAdjustmentControl.getIsUserCommentPopupShowing());
            menuItem.setOnAction(event -> {
                GlobalEventManager.get().postEvent(new CommentPopupDialogEvent(recordId, event));
                event.consume();
            });
        }

        return Optional.of(menuItem);
    }

    /**
     * Does nothing when the menu has no items, so callers can call it without checking; otherwise
     * it places the menu at the event's screen coordinates before showing it on the window.
     */
    public static void showContextMenu(ContextMenu contextMenu, ContextMenuEvent event, Window window) {
        if (! contextMenu.getItems().isEmpty()) {
            contextMenu.setY(event.getScreenY());
            contextMenu.setX(event.getScreenX());
            contextMenu.show(window);
        }
    }
}
