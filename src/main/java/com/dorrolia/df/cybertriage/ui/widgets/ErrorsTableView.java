/*
 * Shows a session's error records in a table loaded from the FXML file next to this class, with
 * this instance as both root and controller. initialize sets up the columns and a row factory.
 * Error rows get a title tooltip and a context menu, and rows whose severity is not a comment are
 * tinted. load stores the collection, then on the FX thread cancels any fill still running and
 * calls update. update starts a fresh background service that clears the table, reads the
 * collection's cached errors, keeps those whose level is displayed and posts them back unless
 * cancelled meanwhile.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.Note;
import com.dorrolia.df.cybertriage.core.error.SessionErrorRecord;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextRowUtil;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.dorrolia.fx.utils.FXUtils;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorsTableView extends TableView<Note> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ErrorsTableView.class.getName());
    /**
     * Must be set by load before update runs, because the fill task reads its collection id from
     * this field.
     */
    private Collection session;

    @FXML
    private TableView<Note> errorTable;
    @FXML
    private TableColumn<Note, String> noteTimeStampColumn;
    @FXML
    private TableColumn<Note, String> noteTextColumn;
    @FXML
    private TableColumn<Note, String> noteLevelColumn;

    /**
     * Latest fill service. Each update replaces it, so load can only cancel the most recent run;
     * null until the first update.
     */
    Service<Void> errorTableService = null;

    public ErrorsTableView() {
        // Loading with this widget as root and controller injects the fields and then calls
        // initialize; an IOException is only logged and the constructor still returns.
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("ErrorsTableView.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            LOGGER.error("Loading failed for errors and comments", ex);
        }
    }

    @FXML
    void initialize() {
        assert errorTable != null : "fx:id=\"notesTable\" was not injected: check your FXML file 'ErrorsAndComments.fxml'.";
        assert noteTimeStampColumn != null : "fx:id=\"noteTimeStampColumn\" was not injected: check your FXML file 'ErrorsAndComments.fxml'.";
        assert noteLevelColumn != null : "fx:id=\"noteLevelColumn\" was not injected: check your FXML file 'ErrorsAndComments.fxml'.";
        assert noteTextColumn != null : "fx:id=\"noteTextColumn\" was not injected: check your FXML file 'ErrorsAndComments.fxml'.";

        // Timestamps are formatted into display strings each time the column asks for a cell
        // value.
        noteTimeStampColumn.setCellValueFactory(cellData
                -> new SimpleStringProperty(TimestampUtil.formatForDisplay(cellData.getValue().getTimestamp())));
        noteTextColumn.setCellValueFactory(cellData
                -> new SimpleStringProperty(cellData.getValue().getText()));
        noteTextColumn.setCellFactory(column -> {
            // wrap the note text to the column width
            TableCell<Note, String> cell = new TableCell<>();
            // A Text node is used as the graphic because its wrapping width can follow the cell
            // width, and with a computed preferred height the row grows to fit the wrapped lines.
            Text text = new Text();
            cell.setGraphic(text);
            cell.setPrefHeight(Region.USE_COMPUTED_SIZE);
            text.wrappingWidthProperty().bind(cell.widthProperty());
            // Binding to the item property makes a reused cell show the text of whatever note it
            // is given next.
            text.textProperty().bind(cell.itemProperty());
            return cell;
        });
        // Shown whenever the table has no items, including right after a fill run clears it.
        errorTable.setPlaceholder(new Label("No Errors Occured"));
        errorTable.setRowFactory(new Callback<TableView<Note>, TableRow<Note>>() {
            @Override
            public TableRow<Note> call(TableView<Note> param) {
                return new TableRow<Note>() {
                    @Override
                    protected void updateItem(Note item, boolean empty) {

                        super.updateItem(item, empty);
                        // The table reuses rows for different items, so every branch sets both the
                        // tooltip and the context menu; otherwise an empty or non-error row would
                        // keep the menu of the error it showed last.
                        if (empty || (item == null)) {
                            setTooltip(null);
                            setContextMenu(null);
                        } else if (item.isError()) {
                            // The cast relies on isError marking notes that are SessionErrorRecord
                            // instances.
                            SessionErrorRecord error = (SessionErrorRecord) item;
                            setTooltip(new Tooltip(error.getTitle()));
                            // The editor item is optional, so the menu is empty when there is
                            // neither a stack trace nor an editor item.
                            Optional<MenuItem> editorMenuItem = ContextRowUtil.createEditorContextMenuItem(this.getTableView());
                            ContextMenu contextMenu = new ContextMenu();
                            if (error.hasStackTrace()) {
                                MenuItem menuItem = new MenuItem("Copy stack trace to clipboard ") {
                                    {
                                        // The lambda captures this row's error when the menu is
                                        // built, and copies its stack trace as plain text to the
                                        // system clipboard.
                                        setOnAction(t -> {

                                            final ClipboardContent clipboardContent = new ClipboardContent();
                                            clipboardContent.putString(error.getStackTrace());
                                            Clipboard.getSystemClipboard().setContent(clipboardContent);
                                            t.consume();
                                        });
                                    }
                                };
                                menuItem.setGraphic(CSSImageView.withStyleClass("copyIcon"));
                                contextMenu.getItems().add(menuItem);
                            }
                            if (editorMenuItem.isPresent()) {
                                contextMenu.getItems().add(editorMenuItem.get());
                            }
                            setContextMenu(contextMenu);
                        } else {
                            setContextMenu(null);
                            setTooltip(null);
                        }
                    }
                };
            }
        });

        noteLevelColumn.setCellValueFactory(cellData
                -> new SimpleStringProperty(cellData.getValue().getSeverityString()));
        // The level cell styles its whole row: any severity other than "comment", compared
        // ignoring case, gets a translucent red background, so "Error" tints and "COMMENT" does
        // not.
        noteLevelColumn.setCellFactory(column -> new TableCell<Note, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells clear the row style too, since a reused row would otherwise keep the
                // red tint from its previous item.
                if (empty || (item == null)) {
                    setText("");
                    TableRow<?> tableRow = getTableRow();

                    // we need to check whatever is it a valid table row ?
                    if (tableRow != null) {
                        tableRow.setStyle("");
                    }
                } else {
                    setText(item);
                    if (!("comment").equalsIgnoreCase(item)) {
                        TableRow<?> tableRow = getTableRow();

                        // we need to check whatever is it a valid table row ?
                        if (tableRow != null) {
                            tableRow.setStyle("-fx-background-color:rgba(255,0,0,.2); ");
                        }
                    } else {

                        //else if its comment ensure no color change persists.
                        TableRow<?> tableRow = getTableRow();

                        // we need to check whatever is it a valid table row ?
                        if (tableRow != null) {
                            tableRow.setStyle("");
                        }
                    }
                }
            }
        });
    }

    public void load(Collection session, Incident incident) {
        // The collection is stored before the update is queued, so the task started there reads
        // this collection.
        this.session = session;
        FXUtils.executeOnFxThread(() -> {
            // Cancelling keeps a slower earlier run from overwriting the new list, because that
            // run's final post checks isCancelled.
            if (null != errorTableService && errorTableService.isRunning()) {
                errorTableService.cancel();
            }
            update();
        });
    }

    public void update() {
        // A new service is built on every call. Service.start must run on the FX application
        // thread, which load provides by queueing this call there.
        errorTableService = new Service<Void>() {

            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {

                    @Override
                    protected Void call() throws Exception {

                        FXUtils.executeOnFxThread(() -> {
                            // Emptying first means a run that is cancelled or fails leaves an
                            // empty table rather than the previous collection's errors.
                            errorTable.getItems().clear();
                        });

                        if (isCancelled()) {
                            return null;
                        }

                        // Only records whose level is displayed are kept; for example, of five
                        // cached errors of which two are at hidden levels, three reach the table.
                        List<SessionErrorRecord> errors = CachedSessionItems.getErrors(session.getCollectionId())
                                .stream()
                                .filter(SessionErrorRecord::isLevelDisplayed)
                                .collect(Collectors.toList());

                        if (isCancelled()) {
                            return null;
                        }

                        FXUtils.executeOnFxThread(() -> {
                            // Checked again here because a cancel can arrive after the read but
                            // before the FX thread runs this action.
                            if (!isCancelled()) {
                                errorTable.getItems().setAll(errors);
                            }
                        });

                        return null;
                    }

                    @Override
                    protected void failed() {
                        // Failures such as an exception from the cache read are only logged; the
                        // table keeps whatever the earlier clear left.
                        LOGGER.error("Error during fx task Execution ", getException());
                    }
                };
            }
        };

        errorTableService.start();
    }
}
