/*
 * Shows the startup-program entries of a configuration list in a table with columns for score,
 * executable path, arguments, user, malware scan result and source. The constructor loads the FXML
 * with this object as both root and controller, which injects the fields and calls initialize to
 * bind each column to a property of ThreatItemTableEntry. Callers set a supplier, then call
 * initPaintService, which hands the table, a thread counter and a row supplier to
 * TableUpdateService. That row supplier keeps only STARTUP_PROGRAM items and puts the pair's key
 * into the title label.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.ui.cells.ScannedCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreCell;
import com.dorrolia.df.cybertriage.ui.cells.StartupItemSourceCell;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.ui.widgets.context.AvailableContextMenu;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextTableRowFactory;
import com.dorrolia.df.cybertriage.utils.TableUpdateService;
import com.dorrolia.fx.utils.FXUtils;

import java.io.IOException;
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

public class StartupItemsPane extends VBox implements WidgetLifecycle<Pair<String, List<CTConfig>>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(StartupItemsPane.class);

    @FXML
    private Label titleText;

    @FXML
    private TableView<ThreatItemTableEntry<CTConfig>> startupItemsTable;

    @FXML
    private TableColumn<ThreatItemTableEntry<CTConfig>, CTScore> itemScoreColumn;

    @FXML
    private TableColumn<ThreatItemTableEntry<CTConfig>, String> exeNameCol;

    @FXML
    private TableColumn<ThreatItemTableEntry<CTConfig>, String> argsColumn;

    @FXML
    private TableColumn<ThreatItemTableEntry<CTConfig>, String> userCol;

    @FXML
    private TableColumn<ThreatItemTableEntry<CTConfig>, CTScore> malwareScanResultCol;

    @FXML
    private TableColumn<ThreatItemTableEntry<CTConfig>, SourceInfo> sourceCol;

    /**
     * This class only passes the counter to TableUpdateService and never reads or changes it
     * itself.
     */
    private final AtomicInteger updateServiceThreadCount = new AtomicInteger(0);

    /**
     * Starts true, the same value reset restores; shouldRepaint hands out this very object.
     */
    private AtomicBoolean repaint = new AtomicBoolean(true);

    /**
     * Must be set through setSupplier before the paint service's row supplier runs, because that
     * supplier calls get on it without a null check.
     */
    private Supplier<Optional<Pair<String, List<CTConfig>>>> listSupplier;

    private final AvailableContextMenu availableContextMenu;

    /**
     * Null until initPaintService runs; volatile so a thread other than the assigning one sees the
     * latest service.
     */
    private volatile Service<Void> paintService;

    public StartupItemsPane(AvailableContextMenu availableContextMenu) {
        this.availableContextMenu = availableContextMenu;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("StartupItemsPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        // A load failure is only logged and not rethrown, so the pane is still built even though
        // its injected fields may be null.
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("StartupItemsPane fxml load failed." , exception);
        }
    }

    public StartupItemsPane() {
        // Uses fixed context-menu settings for this pane; the other constructor takes them from
        // the caller.
        this(new AvailableContextMenu(false, true, true));
    }

    @FXML
    void initialize() {
        assert titleText != null : "fx:id=\"titleText\" was not injected: check your FXML file 'StartupItemsPane.fxml'.";
        assert startupItemsTable != null : "fx:id=\"startupItemsTable\" was not injected: check your FXML file 'StartupItemsPane.fxml'.";
        assert itemScoreColumn != null : "fx:id=\"itemScoreColumn\" was not injected: check your FXML file 'StartupItemsPane.fxml'.";
        assert exeNameCol != null : "fx:id=\"exeNameCol\" was not injected: check your FXML file 'StartupItemsPane.fxml'.";
        assert userCol != null : "fx:id=\"userCol\" was not injected: check your FXML file 'StartupItemsPane.fxml'.";
        assert malwareScanResultCol != null : "fx:id=\"malwareScanResultCol\" was not injected: check your FXML file 'StartupItemsPane.fxml'.";
        assert sourceCol != null : "fx:id=\"sourceCol\" was not injected: check your FXML file 'StartupItemsPane.fxml'.";

        // Each value factory returns an observable property of the row's ThreatItemTableEntry, so
        // a cell follows later changes to that property.
        itemScoreColumn.setCellValueFactory(features -> features.getValue().scoreProperty());
        // One ScoreCell helper serves the whole column; its forTable is called each time the table
        // needs a new cell.
        ScoreCell scoreCell = new ScoreCell<>();
        itemScoreColumn.setCellFactory(column -> scoreCell.forTable(column));

        exeNameCol.setCellValueFactory(features -> features.getValue().pathProperty());
        argsColumn.setCellValueFactory(features -> features.getValue().argumentsProperty());

        malwareScanResultCol.setCellValueFactory(features -> features.getValue().malwareScanScoreProperty());
        ScannedCell scannedCell = new ScannedCell<>();
        malwareScanResultCol.setCellFactory(column -> scannedCell.forTable(column));

        userCol.setCellValueFactory(features -> features.getValue().userProperty());

        sourceCol.setCellValueFactory(features -> features.getValue().sourceInfoProperty());
        StartupItemSourceCell sourceCell = new StartupItemSourceCell<>();
        sourceCol.setCellFactory(column -> sourceCell.forTable(column));

        // Every row gets its own ContextTableRowFactory built from the one AvailableContextMenu
        // passed to the constructor.
        startupItemsTable.setRowFactory(tv -> new ContextTableRowFactory<>(availableContextMenu));
    }

    @Override
    public void reset() {
        repaint.set(true);
    }

    @Override
    public void setSupplier(Supplier<Optional<Pair<String, List<CTConfig>>>> supplier) {
        this.listSupplier = supplier;
    }

    @Override
    public AtomicBoolean shouldRepaint() {
        // Returns the live flag rather than its value, so a caller's set or compareAndSet changes
        // the same state that reset writes.
        return repaint;
    }

    @Override
    public Service<Void> getPaintService() {
        return paintService;
    }

    @Override
    public Service<Void> initPaintService() {
        // Each call replaces the previous service with a new one, so callers must fetch it again
        // through getPaintService.
        paintService = new TableUpdateService<>(startupItemsTable, updateServiceThreadCount,
                new Supplier<List<ThreatItemTableEntry<CTConfig>>>() {
                    @Override
                    public List<ThreatItemTableEntry<CTConfig>> get() {
                        if (listSupplier.get().isPresent()) {
                            final Pair<String, List<CTConfig>> items = listSupplier.get().get();
                            // Example: a pair whose list holds five configs, two of subtype
                            // STARTUP_PROGRAM, yields two rows and sets the title to the pair's
                            // key; if none match, the rows are empty and the title says no startup
                            // items were found.
                            List<ThreatItemTableEntry<CTConfig>> tableItems = items.getValue().stream()
                                    .filter(p -> p.getSubType().equals(CTConfig.ConfigItemType.STARTUP_PROGRAM))
                                    .map(ThreatItemTableEntry::getInstance)
                                    .collect(Collectors.toList());
                            if (tableItems.size() > 0) {
                                // The label is updated through FXUtils.executeOnFxThread rather
                                // than directly, because this supplier is called by the update
                                // service.
                                FXUtils.executeOnFxThread(() -> titleText.setText(items.getKey()));
                            } else {
                                FXUtils.executeOnFxThread(() -> titleText.setText("No startup items found."));
                            }
                            return tableItems;
                        } else {
                            // An absent pair gives the same empty rows and title as a pair that
                            // holds no startup programs.
                            FXUtils.executeOnFxThread(() -> titleText.setText("No startup items found."));
                            return new ArrayList<>();
                        }
                    }
                });
        return paintService;
    }
}
