/*
 * Rebuilds a TreeTableView of threat entries from grouped data, so that the user's selection and
 * column sorting carry over each rebuild. updateTreeStructure clears the selection and reuses or
 * creates a hidden root. It adds each single-entry group as a top-level row and each larger group
 * as a parent row with its entries beneath, then sets a sort policy and reselects matching rows.
 * Because the rebuilt rows are new objects, reselection matches leaves by record ID and groups by
 * name. visitAllNodes walks every row that holds a value, children before parents.
 */
package com.dorrolia.df.cybertriage.utils;

import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeSortMode;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;

import org.eclipse.fx.ui.controls.tree.SortableTreeItem;
import org.eclipse.fx.ui.controls.tree.TreeItemComparator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeTableHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(TreeTableHelper.class);

    /**
     * Same as the five-argument form, with no listener on group rows.
     */
    public static <X, T extends ThreatItemTableEntry<?>, C extends Collection<T>> void updateTreeStructure(
            TreeTableView<T> treeTableView, Map<X, C> groupedItems, List<TreeItem<T>> selectedItems,
            BiFunction<X, C, T> supplier
    ) {
        updateTreeStructure(treeTableView, groupedItems, selectedItems, supplier,
                Optional.empty());
    }

    /*
    * params:
    * treeTableView: The threat item table view to be updated
    * groupedItems : Map of threat item category -> tree items to be rendered for this category
    * selectedItems : Items which should be selected after the tree is generated
    * T : type of the table entry.
    * C : extending collection of T
    * X : type of key.
    * supplier: A way to create a generic table entry for the type of the threat item
    * listChangeListnerConsumer: The event consumer that fires on a listener change that is added
     */
    public static <X, T extends ThreatItemTableEntry<?>, C extends Collection<T>>
    void updateTreeStructure(TreeTableView<T> treeTableView, Map<X, C> groupedItems, List<TreeItem<T>> selectedItems,
                             BiFunction<X, C, T> supplier, Optional<? extends Consumer<? super TreeItem<T>>> listChangeListnerConsumer) {


        // The total row count streams every group, so it is computed only when debug logging is
        // on.
        if (LOGGER.isDebugEnabled()) {
            long size = groupedItems.entrySet().stream()
                    .flatMap(e -> e.getValue().stream())
                    .count();
            LOGGER.debug("Starting Tree Rendering.. {} , Total Rows : {}", treeTableView.getId(), size);
        }

        long start = Instant.now().toEpochMilli();

        // Selection is cleared first because the rows it points at are about to be replaced.
        // Matching items are reselected afterwards, from a copy, as callers pass the live list.
        selectedItems = selectedItems == null ? null : new ArrayList<>(selectedItems);
        treeTableView.getSelectionModel().clearSelection();

        final TreeItemComparator<T> cmp = new TreeItemComparator<T>() {
            @Override
            public int compare(TreeItem<T> parent, T o1, T o2) {
                return o1.getEntryType().compareTo(o2.getEntryType());
            }
        };

        // Must run before groups are added: it empties a reused root so rows from an earlier call
        // are not kept.
        SortableTreeItem<T> root = setupTreeRoot(treeTableView);

        groupedItems.forEach((key, tableEntries) -> {

            // A group with no entries matches neither branch and gets no row.
            if (tableEntries.size() == 1) {
                // A one-entry group becomes a plain top-level row, with no parent row built by the
                // supplier.
                SortableTreeItem<T> onlyEntry = new SortableTreeItem<>((T) tableEntries.toArray()[0]);
                root.getInternalChildren().add(onlyEntry);
            }

            if (tableEntries.size() > 1) {

                // The supplier builds the parent row's value from the group key and all of its
                // entries.
                SortableTreeItem<T> entryRoot = new SortableTreeItem<>(supplier.apply(key, tableEntries));

                // Children start ordered by entry type; the sort policy set below may reorder them
                // when the user sorts by a column.
                Collection<TreeItem<T>> leafNodes = tableEntries.stream()
                        .map((tableEntry) -> new SortableTreeItem<T>(tableEntry))
                        .sorted((o1, o2) -> (o1.getValue()).getEntryType().
                                compareTo((o2.getValue()).getEntryType()))
                        .collect(Collectors.toList());

                entryRoot.getInternalChildren().addAll(leafNodes);
                root.getInternalChildren().add(entryRoot);

                if (listChangeListnerConsumer.isPresent()) {
                    // Calls the consumer with the group row on any change to that row's children
                    // list.
                    entryRoot.getChildren().addListener((ListChangeListener) c -> {
                        listChangeListnerConsumer.get().accept(entryRoot);
                    });
                }
            }
        });

        // Set on every call; each call replaces the previous policy.
        setTreeSortPolicy(treeTableView);
        if (selectedItems != null) {
            selectedItems.forEach((selectedItem) -> {
                if (selectedItem != null) {
                    // The search starts at the table's root, which was just rebuilt, so old
                    // selected items are matched against the new rows.
                    makeSelection(selectedItem, treeTableView.getRoot(), treeTableView.getSelectionModel());
                }
            });
        }

        LOGGER.info("Rendering {} tree completed in {} ", treeTableView.getId(), (Instant.now().toEpochMilli() - start));
    }

    private static <T extends ThreatItemTableEntry<?>> void setTreeSortPolicy(TreeTableView<T> treeTableView) {
        // Returning false tells the table no sort was done; that happens when there is no root,
        // comparator or sort mode.
        treeTableView.setSortPolicy((TreeTableView<T> table) -> {
            try {
                TreeItem rootItem = table.getRoot();
                if (rootItem == null) {
                    return false;
                }

                if (Objects.isNull(table.getComparator())) {
                    return false;
                }

                TreeSortMode sortMode = table.getSortMode();
                if (sortMode == null) {
                    return false;
                }

                table.getSortOrder();
                // Replace the root's comparator with one that factors in
                // the current sort order when compare() is called.
                //
                if (rootItem instanceof SortableTreeItem) {
                    SortableTreeItem<T> stItem = (SortableTreeItem<T>) rootItem;
                    // Only the root's comparator is replaced; a root that is not a
                    // SortableTreeItem is left as it is, but the sort is still reported as done.
                    stItem.setComparator(new TreeItemComparator<T>() {
                        @Override
                        public int compare(TreeItem<T> parent, T o1, T o2) {
                            try {
                                int result = 0;
                                for (TreeTableColumn<T, ?> treeTableColumn : table.getSortOrder()) {

                                    // Cell values are read through a new TreeItem wrapping each
                                    // entry, so a cell value factory sees an item with no parent.
                                    Object left = treeTableColumn.getCellData(new TreeItem<>(o1));
                                    Object right = treeTableColumn.getCellData(new TreeItem<>(o2));
                                    Comparator columnComparator = treeTableColumn.getComparator();
                                    int mode = treeTableColumn.getSortType() == TreeTableColumn.SortType.ASCENDING ? 1 : -1;
                                    // Columns are compared in sort-order sequence and the first
                                    // non-zero result wins. Example: with Type ascending then Name
                                    // descending, two entries of the same type give 0 on Type, and
                                    // the Name result times -1 decides.
                                    result = columnComparator.compare(left, right) * mode;
                                    if (result != 0) {
                                        return result;
                                    }
                                }
                                return result;
                            } catch (Exception ex) {
                                LOGGER.error("Error in comparison", ex);
                                // A failed comparison counts as equal, so one bad cell does not
                                // stop the whole sort.
                                return 0;
                            }
                        }
                    });
                }
                return true;
            } catch (Exception e) {
                LOGGER.error("Sort Error", e);
                return false;
            }
        });
    }

    /**
     * Depth-first search: a matching node is brought into view and selected, otherwise its
     * children are searched. Children of a match are not searched, and every match is passed to
     * the selection model.
     */
    private static <T extends ThreatItemTableEntry<?>> void makeSelection(TreeItem<T> previouslySelectedItem, TreeItem<T> rootElement,
                                                                          TreeTableView.TreeTableViewSelectionModel<T> selectionModel) {
        if (treeItemComparator(rootElement, previouslySelectedItem)) {
            expandParents(rootElement);
            selectionModel.select(rootElement);
        } else if (!rootElement.isLeaf()) {
            rootElement.getChildren().stream()
                    .forEach((item) -> {
                        makeSelection(previouslySelectedItem, item, selectionModel);
                    });
        }
    }

    private static <T extends ThreatItemTableEntry<?>> boolean treeItemComparator(final TreeItem<T> currentItem, final TreeItem<T> previouslySelectedItem) {

        // The hidden root has a null value, so it never matches.
        if (Objects.isNull(currentItem.getValue())) {
            return false;
        }

        // Both items must be leaves or both groups: leaves match by the backing threat item's
        // record ID, groups by name, and a leaf never matches a group.
        if (previouslySelectedItem.isLeaf() && currentItem.isLeaf()) {
            return previouslySelectedItem.getValue().getBackingThreatItem().getRecordId()
                    .equals(currentItem.getValue().getBackingThreatItem().getRecordId());
        } else if (!previouslySelectedItem.isLeaf() && !currentItem.isLeaf()) {
            return previouslySelectedItem.getValue().getName()
                    .equals(currentItem.getValue().getName());
        } else {
            return false;
        }
    }

    private static <T> void expandParents(TreeItem<T> rootElement) {
        // Stops at the first ancestor that is already expanded and leaves the ones above it
        // unchanged.
        if (rootElement.getParent() != null && !rootElement.getParent().isExpanded()) {
            rootElement.getParent().setExpanded(true);
            expandParents(rootElement.getParent());
        }
    }

    private static <T extends ThreatItemTableEntry<?>> SortableTreeItem<T> setupTreeRoot(TreeTableView<T> treeTableView) {
        // A new root has a null value, is hidden and starts expanded so that top-level rows show.
        if (Objects.isNull(treeTableView.getRoot())) {
            SortableTreeItem<T> root = new SortableTreeItem<>(null);
            root.setExpanded(true);
            treeTableView.setShowRoot(false);
            treeTableView.setRoot(root);
            return root;
        } else {
            // An existing root is taken to be a SortableTreeItem, as created on an earlier call;
            // its children are cleared and the same object is reused.
            SortableTreeItem<T> root = (SortableTreeItem) treeTableView.getRoot();
            root.getInternalChildren().clear();
            return root;
        }
    }

    public static <T extends ThreatItemTableEntry<?>> void visitAllNodes(final TreeTableView<T> treeTableView,
            Consumer<TreeItem<T>> consumer) {
        if (Objects.isNull(treeTableView.getRoot())) {
            return;
        }
        TreeItem<T> root = treeTableView.getRoot();
        visit(root, consumer);
    }

    private static <T extends ThreatItemTableEntry<?>> void visit(TreeItem<T> node, Consumer<TreeItem<T>> consumer) {
        // Children are visited before their parent, so the consumer sees a group's entries before
        // the group itself; nodes with a null value, such as the hidden root, are skipped.
        if (!node.isLeaf()) {
            for (TreeItem<T> cNode : node.getChildren()) {
                visit(cNode, consumer);
            }
        }
        if (node.getValue() != null) {
            consumer.accept(node);
        }
    }

}
