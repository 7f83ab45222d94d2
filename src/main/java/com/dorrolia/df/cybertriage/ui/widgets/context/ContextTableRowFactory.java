package com.dorrolia.df.cybertriage.ui.widgets.context;

import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.TableEntryBase;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableRow;

/**
 * {@link javafx.scene.control.Cell} implementation used to construct and display context menus for {@link TableEntryBase}
 *
 * @param <T> {@link ThreatItem} type of the entry.
 * @param <S> {@link TableEntryBase} for which to hang a context menu on.
 */
public class ContextTableRowFactory<T extends ThreatItem, S extends TableEntryBase<T>> extends TableRow<S> {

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
    public ContextTableRowFactory(AvailableContextMenu availableContextMenu){
        //Store the availableContextMenu
        this.availableContextMenu = availableContextMenu;
    }

    /**
     * Used to set defaults for {@link AvailableContextMenu}.
     */
    public ContextTableRowFactory(){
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
                // Null entries are dropped before counting, so the multi-select menu is used only
                // when more than one non-null row is selected.
                List<S> selectedItems =  getTableView().getSelectionModel()
                        .getSelectedItems()
                        .stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                if(selectedItems.size() > 1){
                    ContextMenu multiSelectContextMenu = ContextMenuGenerator.generateMultiSelectMenu(selectedItems);
                    ContextRowUtil.showContextMenu(multiSelectContextMenu, event, getScene().getWindow());
                }
                else {
                    // The single-row path uses the item this row held at its last update, not the
                    // selection.
                    Optional<MenuItem> editorMenuItem = ContextRowUtil.createEditorContextMenuItem(getTableView(), item.getBackingThreatItem().getThreatItemType());
    
                    // Build context menu and show if applicable.
                    ContextMenu contextMenu = ContextMenuGenerator.generate(item, editorMenuItem, availableContextMenu);
                    ContextRowUtil.showContextMenu(contextMenu, event, getScene().getWindow());
                }
            });

        }
    }
}
