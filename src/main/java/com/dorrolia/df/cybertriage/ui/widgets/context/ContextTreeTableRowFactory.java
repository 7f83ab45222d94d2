package com.dorrolia.df.cybertriage.ui.widgets.context;

import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.TableEntryBase;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeTableRow;
import javafx.scene.input.ContextMenuEvent;

/**
 * {@link javafx.scene.control.Cell} implementation used to construct and display context menus for {@link TableEntryBase}
 *
 * @param <T> {@link ThreatItem} type of the entry.
 * @param <S> {@link TableEntryBase} for which to hang a context menu on.
 */
public class ContextTreeTableRowFactory<T extends ThreatItem, S extends TableEntryBase<T>> extends TreeTableRow<S> {

    /**
     * Used to determine the context options when requesting a context menu.
     */
    private final AvailableContextMenu availableContextMenu;

    /**
     * Used to specify which context menu options should be displayed. The defaults are listed here.
     *   falsePositiveMenuAvailable -> false
     *   blackListMenuAvailable     -> true
     *   whiteListMenuAvailable     -> true
     * @param availableContextMenu context menu options to display.
     */
    public ContextTreeTableRowFactory(AvailableContextMenu availableContextMenu){
        //Store the availableContextMenu
        this.availableContextMenu = availableContextMenu;
    }

    /**
     * Used to set defaults for {@link AvailableContextMenu}.
     */
    public ContextTreeTableRowFactory() {
        // Score items still appear by default because the whitelist flag is on.
        this(new AvailableContextMenu(false, true, true));
    }

    @Override
    protected void updateItem(S item, boolean empty) {
        // The superclass must record the new item and empty state before the row decides on its
        // menu.
        super.updateItem(item, empty);

        // Rows are recycled across items, so an empty row must drop any menu left from its
        // previous item.
        if (item == null || empty) {
            // Use the default, there is no item
            setContextMenu(null);
            setOnContextMenuRequested(null);

        } else {
            // Bind context request event.
            setOnContextMenuRequested(event -> {
                // The selection holds TreeItems. Null ones are dropped before unwrapping, so only
                // real rows count toward the multi-select threshold.
                List<S> selectedItems =  getTreeTableView().getSelectionModel()
                        .getSelectedItems()
                        .stream()
                        .filter(Objects::nonNull)
                        .map(treeItem -> treeItem.getValue())
                        .collect(Collectors.toList());
                // With more than one row selected, the multi-select menu replaces both the
                // parent-node and single-item menus.
                if(selectedItems.size() > 1){
                    ContextMenu multiSelectContextMenu = ContextMenuGenerator.generateMultiSelectMenu(selectedItems);
                    showContextMenu(multiSelectContextMenu, event);
                }
                else {
                    // A parent row with children gets only the grouped not-a-threat menu: no
                    // editor item and no per-item options from generate.
                    if (item instanceof ThreatItemTableEntry && ((ThreatItemTableEntry)item).hasChildren()) {
                        // Parent node special case.
                        ContextMenu contextMenu = ContextMenuGenerator.generateParentNodeMenu((ThreatItemTableEntry<T>)item);
    
                        showContextMenu(contextMenu, event);
    
                        // Nothing else to do.
                        return;
                    }
    
                    // May or may not be present.
                    Optional<MenuItem> editorMenuItem = ContextRowUtil.createEditorContextMenuItem(getTreeTableView(), item.getBackingThreatItem().getThreatItemType());
    
                    // Build context menu and show if applicable.
                    ContextMenu contextMenu = ContextMenuGenerator.generate(item, editorMenuItem, availableContextMenu);
                    showContextMenu(contextMenu, event);
                }

            });
        }
    }


    /**
     * Sets the {@link ContextMenu#getX()} and {@link ContextMenu#getY()} based on the screen coordinates when the request
     * was made and displays the menu if there are any {@link MenuItem}s.
     *
     * @param contextMenu to show.
     * @param event event that triggered the request.
     */
    private void showContextMenu(ContextMenu contextMenu, ContextMenuEvent event) {
        // An empty menu is never shown. For example, a multi-select that includes an item without
        // collected content opens nothing.
        if (!contextMenu.getItems().isEmpty()) {
            contextMenu.setY(event.getScreenY());
            contextMenu.setX(event.getScreenX());
            contextMenu.show(getScene().getWindow());
        }
    }
}
