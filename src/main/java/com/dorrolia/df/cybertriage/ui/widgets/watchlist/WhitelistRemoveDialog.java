/*
 * Lists watchlist entries in a multi-select table and returns the original entries the user
 * selected when Remove is pressed. Each row wraps one entry and shows its type, printable rule,
 * realm and comment; a missing realm is shown as "(Global)". The Remove button starts disabled,
 * and a listener on the selected items turns it on whenever anything is selected. The result
 * converter builds a fresh list each time it runs, and it is empty unless the Remove button closed
 * the dialog.
 */
package com.dorrolia.df.cybertriage.ui.widgets.watchlist;

import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry;
import com.sun.javafx.scene.control.skin.resources.ControlResources;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.NamedArg;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;

/**
 * Dialog to select whitelist entries to remove. The result is the list of
 * selected entries, or an empty list if the dialog is cancelled.
 *
 */
public class WhitelistRemoveDialog extends Dialog<List<WatchlistEntry>> {
    
    private final GridPane grid;
    /**
     * This is initialised before the constructor body runs and is the same pane that
     * getDialogPane() returns elsewhere in the class.
     */
    final DialogPane dialogPane = getDialogPane();  
    private TableView<TableEntry> wlTable;    
    private TableColumn<TableEntry, String> typeColumn;
    private TableColumn<TableEntry, String> ruleColumn;
    private TableColumn<TableEntry, String> hostColumn;
    private TableColumn<TableEntry, String> commentColumn;    
    /**
     * Kept as a field so that tableListener can look up the button and change whether it is
     * enabled.
     */
    ButtonType removeButtonType;
    /**
     * Shown in the Incident column when an entry's realm is null or empty.
     */
    static final String globalStr = "(Global)";

    /**
     * The constructor. Shows the given entries in a table from which the user
     * can select the ones to remove <p>
     * @param entries - existing white list entries
     */    
    public WhitelistRemoveDialog(@NamedArg("entries") List<WatchlistEntry> entries) {
        grid = new GridPane();
        grid.setVgap(10);
        grid.setMaxWidth(Double.MAX_VALUE);
        grid.setAlignment(Pos.BASELINE_LEFT);
      
        // The rows are built once from the given list, so later changes to the caller's list do
        // not reach the table.
        ObservableList<TableEntry> tableEntries = FXCollections.observableArrayList();
        for (WatchlistEntry e:entries) {
            tableEntries.add(new TableEntry(e));
        }

        wlTable = new TableView<>();
        // Multiple selection is what lets the result hold more than one entry.
        wlTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        wlTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        wlTable.setMinWidth(700);
        // The fixed row height feeds the preferred-height binding below.
        wlTable.setFixedCellSize(25);

        typeColumn = new TableColumn<>("Type");
        typeColumn.setMinWidth(50);
        typeColumn.setCellValueFactory((CellDataFeatures<TableEntry, String> p) -> p.getValue().typeProperty());     
        wlTable.getColumns().add(typeColumn);
        
        ruleColumn = new TableColumn<>("Rule");
        ruleColumn.setMinWidth(300);
        ruleColumn.setCellValueFactory((CellDataFeatures<TableEntry, String> p) -> p.getValue().ruleProperty());     
        wlTable.getColumns().add(ruleColumn);

        hostColumn = new TableColumn<>("Incident");
        hostColumn.setMinWidth(100);
        hostColumn.setCellValueFactory((CellDataFeatures<TableEntry, String> p) -> p.getValue().hostProperty());     
        wlTable.getColumns().add(hostColumn);

        commentColumn = new TableColumn<>("Comments");
        commentColumn.setMinWidth(200);
        commentColumn.setCellValueFactory((CellDataFeatures<TableEntry, String> p) -> p.getValue().commentProperty());     
        wlTable.getColumns().add(commentColumn);

        wlTable.setItems(tableEntries);
        // The preferred height tracks the number of rows as the row count times 25, plus 50. For
        // example, 4 entries give 4 × 25 + 50 = 150 pixels.
        wlTable.prefHeightProperty().bind(Bindings.size(wlTable.getItems()).multiply(wlTable.getFixedCellSize()).add(50));
        grid.add(wlTable, 0, 1);
        
        // Instruction label shown above the table
        Label label = createContentLabel("Select the whitelist entries to delete (ctrl + right click to select multiple entries):");
        grid.add(label, 0, 0);
 
        // Everything goes into the content panel
        getDialogPane().setContent(grid);
        // Uses the standard JavaFX confirm-dialog title and header text.
        setTitle(ControlResources.getString("Dialog.confirm.title")); //NOI18N
        dialogPane.setHeaderText(ControlResources.getString("Dialog.confirm.header")); //NOI18N
        dialogPane.getStyleClass().add("text-input-dialog"); //NOI18N

        // Here we define the buttons that will be shown at the bottom of the dialog.
        removeButtonType = new ButtonType("Remove", ButtonBar.ButtonData.OK_DONE);
        dialogPane.getButtonTypes().addAll(removeButtonType, ButtonType.CANCEL);
        // Disabled at first because nothing is selected when the dialog opens.
        dialogPane.lookupButton(removeButtonType).setDisable(true);

        wlTable.getSelectionModel().getSelectedItems().addListener(new ListChangeListener<TableEntry>() {
            @Override
            public void onChanged(ListChangeListener.Change<? extends TableEntry> pChange) {
                // Runs on every change to the selection, re-evaluating whether Remove should be
                // enabled.
                tableListener();
            }
        });
        
        // Return the selected entries when Remove is pressed
        setResultConverter((dialogButton) -> {
            // A null button is mapped to null data, which leads to an empty result.
            ButtonBar.ButtonData data = dialogButton == null ? null : dialogButton.getButtonData();
            List<WatchlistEntry> selectedEntries = new ArrayList<>();
            // Only the Remove button, whose data is OK_DONE, collects the selection. Cancel
            // returns an empty list, never null.
            if (data == ButtonBar.ButtonData.OK_DONE) {
                for (TableEntry entry : wlTable.getSelectionModel().getSelectedItems()) {
                    selectedEntries.add(entry.origEntry);
                }
            }
            return selectedEntries;
        });
       
    }

    /**
     * If no row selected, then disable the remove button
     */
    private void tableListener() {
        // An empty set of selected cells means no row is selected, so Remove stays disabled.
        if (wlTable.getSelectionModel().getSelectedCells().isEmpty()) {
            dialogPane.lookupButton(removeButtonType).setDisable(true);
        } else {
            dialogPane.lookupButton(removeButtonType).setDisable(false);
        }
    }



    // create the label shown above the table
    private Label createContentLabel(String contentText) {
        Label label = new Label(contentText);
        // The label is allowed to grow to the width of the grid, and wrapping keeps the long
        // instruction inside it.
        label.setMaxWidth(Double.MAX_VALUE);
        label.setMaxHeight(Double.MAX_VALUE);
        label.getStyleClass().add("content"); //NOI18N
        label.setWrapText(true);
        return label;
    }

    /**
     * Row of the table
     */
    private class TableEntry {
        /**
         * Returned unchanged in the dialog result, so callers get back the same objects they
         * passed in.
         */
        private WatchlistEntry origEntry;      
        private final StringProperty type;
        private final StringProperty rule;
        private final StringProperty host;
        private final StringProperty comment;

        TableEntry(WatchlistEntry entry) {
            origEntry = entry;
            type = new SimpleStringProperty(entry.getWatchlistEntryType().toString());
            rule = new SimpleStringProperty(entry.getPrintableRuleString());
            // A null or empty realm is shown as the global marker instead of an incident name.
            if ((entry.getRealm() == null) || entry.getRealm().isEmpty()) {
                host = new SimpleStringProperty(globalStr);
            } else {
                host = new SimpleStringProperty(entry.getRealm());
            }
            comment = new SimpleStringProperty(entry.getUserComment());
        }

        String getType() {
            return type.get();
        }

        /**
         * Each cell value factory binds its column to one of these property accessors.
         */
        StringProperty typeProperty() {
            return type;
        }

        String getRule() {
            return rule.get();
        }

        StringProperty ruleProperty() {
            return rule;
        }

        String getHost() {
            return host.get();
        }

        StringProperty hostProperty() {
            return host;
        }

        String getComment() {
            return comment.get();
        }

        StringProperty commentProperty() {
            return comment;
        }
    }
}
