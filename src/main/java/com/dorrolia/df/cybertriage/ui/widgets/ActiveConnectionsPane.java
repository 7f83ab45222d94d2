/*
 * Shows a machine's active network connections in a JavaFX table. The constructor loads a
 * companion FXML layout with this object as both root and controller, and the loader then calls
 * initialize to bind each column to a property of the row entries and install custom cell
 * renderers. Rows come from a supplier given through setSupplier. initPaintService wraps that
 * supplier in a TableUpdateService, which turns each CTActiveConnection into a table entry paired
 * with the wrapper's listening ports. The lifecycle caller reads the repaint flag and the paint
 * service and decides when to run an update, and setSupplier must be called before that service
 * runs.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.type.CTActiveConnection;
import com.dorrolia.df.cybertriage.cyberDbManager.ConnectionState;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.ui.cells.ConnectionStateCell;
import com.dorrolia.df.cybertriage.ui.cells.DirectionCell;
import com.dorrolia.df.cybertriage.ui.cells.EventTimeFormatCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreCell;
import com.dorrolia.df.cybertriage.ui.cells.UserTableCell;
import com.dorrolia.df.cybertriage.ui.cells.ZeroSuppressionCellFactory;
import com.dorrolia.df.cybertriage.ui.models.ActiveConnectionsWrapper;
import com.dorrolia.df.cybertriage.ui.models.ConnectionTableEntry;
import com.dorrolia.df.cybertriage.ui.models.ConnectionTableEntry.ActiveConnectionTableEntry;
import com.dorrolia.df.cybertriage.ui.widgets.context.AvailableContextMenu;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextTableRowFactory;
import com.dorrolia.df.cybertriage.utils.TableUpdateService;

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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveConnectionsPane extends TableView<ActiveConnectionTableEntry> implements WidgetLifecycle<ActiveConnectionsWrapper> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ActiveConnectionsPane.class);

    /**
     * Shared by every row built in initialize. The no-argument constructor fills it with new
     * AvailableContextMenu(false, true, true).
     */
    private final AvailableContextMenu availableContextMenu;
    @FXML
    private TableView<ActiveConnectionTableEntry> connectionsTable;
    @FXML
    private TableColumn<ActiveConnectionTableEntry, CTScore> connectionAutoFlaggedColumn;
    @FXML
    private TableColumn<ActiveConnectionTableEntry, ZonedDateTime> connectionTimestampColumn;
    @FXML
    private TableColumn<ActiveConnectionTableEntry, String> connectionProcessColumn;
    @FXML
    private TableColumn<ActiveConnectionTableEntry, ConnectionState> connectionStateColumn;
    /**
     * Typed with a wildcard, and initialize gives it no cell value factory; it is only checked for
     * injection.
     */
    @FXML
    private TableColumn<ActiveConnectionTableEntry, ?>      localColumn;
    @FXML
    private TableColumn<ActiveConnectionTableEntry, Number> localPortColumn;
    @FXML
    private TableColumn<ActiveConnectionTableEntry, String> localUserColumn;
    @FXML
    private TableColumn<ActiveConnectionTableEntry, RelativeDirection> directionColumn;
    @FXML
    private TableColumn<ActiveConnectionTableEntry, ?>      remoteColumn;
    @FXML
    private TableColumn<ActiveConnectionTableEntry, Number> remotePortColumn;
    @FXML
    private TableColumn<ActiveConnectionTableEntry, String> remoteHostColumn;
    @FXML
    private TableColumn<ActiveConnectionTableEntry, String> remoteIPColumn;
    @FXML
    private TableColumn<ActiveConnectionTableEntry, String> remoteUserColumn;
    @FXML
    private TableColumn<ActiveConnectionTableEntry, String> notesColumn;

    // per-controller private data
    private final AtomicInteger updateServiceThreadCount = new AtomicInteger(0);
    /**
     * Starts true so the first lifecycle pass paints. shouldRepaint hands out this same object, so
     * a caller that clears it affects this pane directly.
     */
    private AtomicBoolean repaint = new AtomicBoolean(true);
    /**
     * Its result may be an empty Optional, and initPaintService's row supplier handles that case.
     * The field itself must be set before the paint service first runs.
     */
    private Supplier<Optional<ActiveConnectionsWrapper>> activeConnectionsWrapperSupplier;
    /**
     * Volatile so that a service created by initPaintService on one thread is seen by
     * getPaintService on another.
     */
    private volatile Service<Void> paintService;


    public ActiveConnectionsPane(AvailableContextMenu availableContextMenu) {
        this.availableContextMenu = availableContextMenu;
        // getResource resolves the name against this class's own package.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ActiveConnectionsPane.fxml"));
        // Both setRoot and setController must come before load(), so the loader builds into this
        // TableView and injects the fields into this instance.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("ActiveConnectionsPane fxml load failed.", exception);
        }
    }

    public ActiveConnectionsPane() {
        this(new AvailableContextMenu(false, true, true));
    }

    /**
     * FXMLLoader calls this after injection. The asserts below only run when assertions are
     * enabled, so with them off a missing fx:id shows up later as a NullPointerException.
     */
    @FXML
    void initialize() {
        assert connectionsTable != null : "fx:id=\"connectionsTable\" was not injected: check your FXML file 'ActiveConnectionsPane.fxml'.";
        assert connectionTimestampColumn != null : "fx:id=\"connectionTimestampColumn\" was not injected: check your FXML file 'ActiveConnectionsPane.fxml'.";
        assert connectionProcessColumn != null : "fx:id=\"connectionProcessColumn\" was not injected: check your FXML file 'ActiveConnectionsPane.fxml'.";
        assert connectionStateColumn != null : "fx:id=\"connectionStateColumn\" was not injected: check your FXML file 'ActiveConnectionsPane.fxml'.";
        assert localColumn != null : "fx:id=\"localColumn\" was not injected: check your FXML file 'ActiveConnectionsPane.fxml'.";
        assert localPortColumn != null : "fx:id=\"localPortColumn\" was not injected: check your FXML file 'ActiveConnectionsPane.fxml'.";
        assert localUserColumn != null : "fx:id=\"localUserColumn\" was not injected: check your FXML file 'ActiveConnectionsPane.fxml'.";
        assert directionColumn != null : "fx:id=\"directionColumn\" was not injected: check your FXML file 'ActiveConnectionsPane.fxml'.";
        assert remoteColumn != null : "fx:id=\"remoteColumn\" was not injected: check your FXML file 'ActiveConnectionsPane.fxml'.";
        assert remotePortColumn != null : "fx:id=\"remotePortColumn\" was not injected: check your FXML file 'ActiveConnectionsPane.fxml'.";
        assert remoteHostColumn != null : "fx:id=\"remoteHostColumn\" was not injected: check your FXML file 'ActiveConnectionsPane.fxml'.";
        assert remoteIPColumn != null : "fx:id=\"remoteIPColumn\" was not injected: check your FXML file 'ActiveConnectionsPane.fxml'.";
        assert remoteUserColumn != null : "fx:id=\"remoteUserColumn\" was not injected: check your FXML file 'ActiveConnectionsPane.fxml'.";
        assert notesColumn != null : "fx:id=\"notesColumn\" was not injected: check your FXML file 'ActiveConnectionsPane.fxml'.";


        // Each column's cell value factory returns a property of the row entry, so cells follow
        // later changes to that property.
        connectionAutoFlaggedColumn.setCellValueFactory(cellData -> cellData.getValue().scoreProperty());
        ScoreCell<ActiveConnectionTableEntry> scoreCell = new ScoreCell<>();
        // One ScoreCell helper serves the whole column, and its forTable is called again for each
        // cell the table creates.
        connectionAutoFlaggedColumn.setCellFactory(column -> scoreCell.forTable(column));

        connectionTimestampColumn.setCellValueFactory(cellData -> cellData.getValue().timeStampProperty());
        EventTimeFormatCell<ActiveConnectionTableEntry> timestampCell = new EventTimeFormatCell<>();
        connectionTimestampColumn.setCellFactory(column -> timestampCell.forTable(column));

        connectionProcessColumn.setCellValueFactory(cellData -> cellData.getValue().processNameProperty());

        connectionStateColumn.setCellValueFactory(cellData -> cellData.getValue().connectionStateProperty());
        ConnectionStateCell<ActiveConnectionTableEntry> stateCell = new ConnectionStateCell<>();
        connectionStateColumn.setCellFactory(column -> stateCell.forTable(column));

        directionColumn.setCellValueFactory(cellData -> cellData.getValue().directionProperty());
        DirectionCell<ActiveConnectionTableEntry> directionCell = new DirectionCell<>();
        directionColumn.setCellFactory(column -> directionCell.forTable(column));

        localUserColumn.setCellValueFactory(cellData -> cellData.getValue().userProperty());
        // A new UserTableCell is built each time the column needs a cell; no helper object is
        // shared here.
        localUserColumn.setCellFactory(column -> new UserTableCell<>());

        localPortColumn.setCellValueFactory(cellData -> cellData.getValue().localPortProperty());
        // Only the local port column gets this factory, while remotePortColumn keeps the default
        // cell.
        ZeroSuppressionCellFactory<ActiveConnectionTableEntry> factory = new ZeroSuppressionCellFactory<>();
        localPortColumn.setCellFactory(column -> factory.forTable(column));

        remoteHostColumn.setCellValueFactory(cellData -> cellData.getValue().remoteHostProperty());

        remoteUserColumn.setCellValueFactory(cellData -> cellData.getValue().remoteUserProperty());
        remoteUserColumn.setCellFactory(column -> new UserTableCell<>());

        remotePortColumn.setCellValueFactory(cellData -> cellData.getValue().remotePortProperty());
        notesColumn.setCellValueFactory(cellData -> cellData.getValue().autoFlaggedDescriptionProperty());

        // Each row comes from ContextTableRowFactory with the pane's shared menu options.
        setRowFactory(tableView -> new ContextTableRowFactory<>(availableContextMenu));
    }

    @Override
    public void reset() {
        repaint.set(true);
    }

    @Override
    public void setSupplier(Supplier<Optional<ActiveConnectionsWrapper>> supplier) {
        this.activeConnectionsWrapperSupplier = supplier;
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
        paintService = new TableUpdateService<>(this, updateServiceThreadCount, new Supplier<List<ActiveConnectionTableEntry>>() {
            @Override
            public List<ActiveConnectionTableEntry> get() {
                // get() is called again to unwrap the value and once more for each connection to
                // read listening ports. For example, a wrapper with 5 connections means 7 supplier
                // calls in one pass.
                if (activeConnectionsWrapperSupplier.get().isPresent()) {
                    return activeConnectionsWrapperSupplier.get().get().getActiveConnectionsList().stream().map((CTActiveConnection c) -> {
                        // The cast assumes ConnectionTableEntry.newInstance returns an
                        // ActiveConnectionTableEntry when given a CTActiveConnection.
                        return (ActiveConnectionTableEntry) ConnectionTableEntry.newInstance(c, activeConnectionsWrapperSupplier.get().get().getListeningPorts());
                    }).collect(Collectors.toList());
                }
                // An absent wrapper gives a new empty list, so the update sees zero rows instead
                // of null.
                return new ArrayList<>();

            }
        });
        return paintService;
    }

    /**
     * Only hides the column; its cell value factory stays bound and setVisible(true) would bring
     * it back.
     */
    public void hideProcessCol() {
        connectionProcessColumn.setVisible(false);
    }

}
