/*
 * Shows a table of user-accessed data items, each with a score, path, user and access time, under
 * a title label. The constructor loads the FXML with this pane as both root and controller, and
 * `initialize()` then wires each column to a property of `ThreatItemTableEntry`. The caller hands
 * in a supplier with `setSupplier` before calling `initPaintService`. That method builds a
 * `TableUpdateService` whose supplier turns the supplied (title, items) pair into table rows and
 * sets the title text. `reset()` and `shouldRepaint()` share one `AtomicBoolean` that tells the
 * lifecycle when a new paint is needed.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.type.CTUserAccessedData;
import com.dorrolia.df.cybertriage.ui.cells.EventTimeFormatCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreCell;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.ui.widgets.context.AvailableContextMenu;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextTableRowFactory;
import com.dorrolia.df.cybertriage.utils.TableUpdateService;
import com.dorrolia.fx.utils.FXUtils;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.utils.StringUtils;

public class UserAccessedDataPane extends VBox implements WidgetLifecycle<Pair<String, List<CTUserAccessedData>>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserAccessedDataPane.class);

    @FXML // fx:id="titleText"
    private Label titleText; // Value injected by FXMLLoader

    @FXML // fx:id="userAccessedDataTable"
    private TableView<ThreatItemTableEntry<CTUserAccessedData>> userAccessedDataTable; // Value injected by FXMLLoader

    @FXML // fx:id="itemScoreColumn"
    private TableColumn<ThreatItemTableEntry<CTUserAccessedData>, CTScore> itemScoreColumn; // Value injected by FXMLLoader

    @FXML // fx:id="pathColumn"
    private TableColumn<ThreatItemTableEntry<CTUserAccessedData>, String> pathColumn; // Value injected by FXMLLoader

    @FXML // fx:id="accessTimeColumn"
    private TableColumn<ThreatItemTableEntry<CTUserAccessedData>, ZonedDateTime> accessTimeColumn; // Value injected by FXMLLoader

    @FXML // fx:id="userColumn"
    private TableColumn<ThreatItemTableEntry<CTUserAccessedData>, String> userColumn; // Value injected by FXMLLoader

    /**
     * Counter handed to the `TableUpdateService` created in `initPaintService`; this class never
     * reads or changes it itself.
     */
    private final AtomicInteger updateServiceThreadCount = new AtomicInteger(0);
    /**
     * Starts true so a new pane is painted at least once. `reset()` raises it again, and
     * `shouldRepaint()` returns this same instance, so callers can test and clear it directly.
     */
    private AtomicBoolean repaint = new AtomicBoolean(true);
    /**
     * Must be set through `setSupplier` before the paint service calls its supplier, because the
     * supplier dereferences it without a null check.
     */
    private Supplier<Optional<Pair<String, List<CTUserAccessedData>>>> listSupplier;
    private final AvailableContextMenu availableContextMenu;
    /**
     * Volatile because it is written in `initPaintService` and may be read through
     * `getPaintService` from another thread, which then sees the latest assignment.
     */
    private volatile Service<Void> paintService;

    public UserAccessedDataPane(AvailableContextMenu availableContextMenu) {
        this.availableContextMenu = availableContextMenu;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("UserAccessedDataPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            // On an `IOException` the error is only logged, so the pane is still built but its
            // injected controls stay null.
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("UserAccessedDataPane fxml load failed.", exception);
        }
    }

    public UserAccessedDataPane() {
        // Uses a fixed set of context menu options for callers that supply none.
        this(new AvailableContextMenu(false, true, true));
    }

    @FXML
        // This method is called by the FXMLLoader when initialization is complete
    void initialize() {
        assert titleText != null : "fx:id=\"titleText\" was not injected: check your FXML file 'UserAccessedDataPane.fxml'.";
        assert userAccessedDataTable != null : "fx:id=\"userAccessedDataTable\" was not injected: check your FXML file 'UserAccessedDataPane.fxml'.";
        assert itemScoreColumn != null : "fx:id=\"itemScoreColumn\" was not injected: check your FXML file 'UserAccessedDataPane.fxml'.";
        assert pathColumn != null : "fx:id=\"pathColumn\" was not injected: check your FXML file 'UserAccessedDataPane.fxml'.";
        assert accessTimeColumn != null : "fx:id=\"accessTimeColumn\" was not injected: check your FXML file 'UserAccessedDataPane.fxml'.";
        assert userColumn != null : "fx:id=\"userCol\" was not injected: check your FXML file 'UserAccessedDataPane.fxml'.";

        // The score column reads each row's score property, so the displayed value follows later
        // score changes.
        itemScoreColumn.setCellValueFactory(cellData -> cellData.getValue().scoreProperty());
        {
            //CHECKSTYLE:OFF
            ScoreCell<ThreatItemTableEntry<CTUserAccessedData>> cell = new ScoreCell<>();
            // The lambda reuses the one `ScoreCell` created in this block for every call the
            // column makes.
            itemScoreColumn.setCellFactory(column -> cell.forTable(column));
            //CHECKSTYLE:ON
        }

        pathColumn.setCellValueFactory(cellData -> cellData.getValue().pathProperty());

        userColumn.setCellValueFactory(cellData -> cellData.getValue().userProperty());

        accessTimeColumn.setCellValueFactory(cellData -> cellData.getValue().timeStampProperty());
        {
            //CHECKSTYLE:OFF
            EventTimeFormatCell<ThreatItemTableEntry<CTUserAccessedData>> cell = new EventTimeFormatCell<>();
            accessTimeColumn.setCellFactory(column -> cell.forTable(column));
            //CHECKSTYLE:ON
        }
        //CHECKSTYLE:OFF
        userAccessedDataTable.setRowFactory(tv -> new ContextTableRowFactory<>(availableContextMenu));
        //CHECKSTYLE:ON
    }

    @Override
    public void reset() {
        // Only raises the repaint flag; the table contents are left as they are until the next
        // paint.
        repaint.set(true);
    }

    @Override
    public void setSupplier(Supplier<Optional<Pair<String, List<CTUserAccessedData>>>> supplier) {
        listSupplier = supplier;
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
        // The anonymous supplier below is what the service pulls rows from. Each row is made with
        // `ThreatItemTableEntry.getInstance`, and every title change goes through
        // `FXUtils.executeOnFxThread`.
        paintService = new TableUpdateService<>(userAccessedDataTable, updateServiceThreadCount,
                new Supplier<List<ThreatItemTableEntry<CTUserAccessedData>>>() {

                    @Override
                    public List<ThreatItemTableEntry<CTUserAccessedData>> get() {
                        if (listSupplier.get().isPresent()) {
                            Pair<String, List<CTUserAccessedData>> items = listSupplier.get().get();
                            List<ThreatItemTableEntry<CTUserAccessedData>> tableItems =
                                    items.getValue().stream().map(ThreatItemTableEntry::getInstance).collect(Collectors.toList());

                            // A non-empty list always shows the pair's key as the title, even if
                            // it is blank.
                            if (tableItems.size() > 0) {
                                FXUtils.executeOnFxThread(()->titleText.setText(items.getKey()));
                            } else {
                                // An empty list keeps a non-blank key as the title and otherwise
                                // shows the fallback message. For example, ("", []) shows "No user
                                // accessed data items found.".
                                FXUtils.executeOnFxThread(() -> {
                                    if (StringUtils.isNotBlank(items.getKey())) {
                                        titleText.setText(items.getKey());
                                    } else {
                                        titleText.setText("No user accessed data items found.");
                                    }
                                });

                            }
                            return tableItems;
                        } else {
                            // With no value from the supplier, the title falls back to the message
                            // and the table gets an empty list.
                            FXUtils.executeOnFxThread(() -> titleText.setText("No user accessed data items found."));
                            return new ArrayList<>();
                        }
                    }
                });

        return paintService;
    }
}
