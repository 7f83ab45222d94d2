/*
 * A JavaFX table of listening ports whose layout comes from PortsPane.fxml, with this object as
 * both root and controller. Loading that file in the constructor injects the column fields and
 * then calls initialize, which binds each column to a PortTableEntry property and picks its cell
 * renderer. To refresh, setSupplier stores a port-list source and initPaintService builds a
 * TableUpdateService that pulls that list and wraps each port as an entry. The repaint flag and
 * the thread counter are the state that lifecycle shares.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.cells.CorrelationCellFactory;
import com.dorrolia.df.cybertriage.ui.cells.MultiStringCellFactory;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextCell;
import com.dorrolia.df.cybertriage.ui.cells.WhitelistFormatCell;
import com.dorrolia.df.cybertriage.ui.cells.ZeroSuppressionCellFactory;
import com.dorrolia.df.cybertriage.ui.models.PortTableEntry;
import com.dorrolia.df.cybertriage.ui.widgets.context.AvailableContextMenu;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextTableRowFactory;
import com.dorrolia.df.cybertriage.utils.TableUpdateService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleSetProperty;
import javafx.collections.ObservableSet;
import javafx.concurrent.Service;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementing WidgetLifecycle over List<CTListeningPort> fixes the element type that setSupplier
 * and the paint service's supplier deal in.
 */
public class PortsPane extends TableView<PortTableEntry> implements WidgetLifecycle<List<CTListeningPort>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PortsPane.class);
    /**
     * Assigned before the FXML load, because initialize, which runs during that load, builds row
     * factories that capture this menu.
     */
    private final AvailableContextMenu availableContextMenu;


    @FXML
    private TableView<PortTableEntry<CTListeningPort>> portsTable;

    @FXML
    private TableColumn<PortTableEntry<CTListeningPort>, Boolean> whitelistColumn;

    @FXML
    private TableColumn<PortTableEntry<CTListeningPort>, Pair<String, CTScore>> portColumn;

    @FXML
    private TableColumn<PortTableEntry<CTListeningPort>, Number> activeCountColumn;

    @FXML
    private TableColumn<PortTableEntry<CTListeningPort>, String> protocolColumn;

    @FXML
    private TableColumn<PortTableEntry<CTListeningPort>, ObservableSet<String>> usageColumn;

    @FXML
    private TableColumn<PortTableEntry<CTListeningPort>, Supplier<ThreatItem.IsNew>> newColumn;

    @FXML
    private TableColumn<PortTableEntry<CTListeningPort>, String> userColumn;

    @FXML
    private TableColumn<PortTableEntry<CTListeningPort>, String> otherHostsColumn;

    @FXML
    private TableColumn<PortTableEntry<CTListeningPort>, String> otherIncidentHostsColumn;

    /**
     * Two separate instances, so the incident and global correlation columns each get their own
     * cell factory.
     */
    protected final CorrelationCellFactory incidentAnalyticsCellFactory = new CorrelationCellFactory<>();
    protected final CorrelationCellFactory globalAnalyticsCellFactory = new CorrelationCellFactory<>();

    public PortsPane(AvailableContextMenu availableContextMenu) {
        this.availableContextMenu = availableContextMenu;

        // The resource name is relative, so PortsPane.fxml is looked up in this class's package.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("PortsPane.fxml"));
        // With this as root and controller, the loader fills this TableView, injects the @FXML
        // fields and calls initialize before load returns.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // The failure is only logged, so the constructor still returns, with the injected
            // fields left null.
            LOGGER.error("PortsPane fxml load failed.", exception);
        }
    }

    public PortsPane() {
        // The no-argument form supplies a default context menu built with the flags false, true,
        // true.
        this(new AvailableContextMenu(false, true, true));
    }

    @FXML
    void initialize() {
        // These checks run only when assertions are enabled with -ea; otherwise a missing fx:id
        // surfaces as a NullPointerException further down.
        assert portsTable != null : "fx:id=\"portsTable\" was not injected: check your FXML file 'PortsPane.fxml'.";
        assert whitelistColumn != null : "fx:id=\"whitelistColumn\" was not injected: check your FXML file 'PortsPane.fxml'.";
        assert portColumn != null : "fx:id=\"portColumn\" was not injected: check your FXML file 'PortsPane.fxml'.";
        assert activeCountColumn != null : "fx:id=\"activeCountColumn\" was not injected: check your FXML file 'PortsPane.fxml'.";
        assert protocolColumn != null : "fx:id=\"protocolColumn\" was not injected: check your FXML file 'PortsPane.fxml'.";
        assert usageColumn != null : "fx:id=\"usageColumn\" was not injected: check your FXML file 'PortsPane.fxml'.";
        assert newColumn != null : "fx:id=\"newColumn\" was not injected: check your FXML file 'PortsPane.fxml'.";
        assert userColumn != null : "fx:id=\"userColumn\" was not injected: check your FXML file 'PortsPane.fxml'.";
        assert otherHostsColumn != null : "fx:id=\"otherHostsColumn\" was not injected: check your FXML file 'PortsPane.fxml'.";
        assert otherIncidentHostsColumn != null : "fx:id=\"otherIncidentHostsColumn\" was not injected: check your FXML file 'PortsPane.fxml'.";

        portsTable.setRowFactory(tv -> new ContextTableRowFactory<>(availableContextMenu));
        // Single selection means at most one port row is selected at a time.
        portsTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        whitelistColumn.setCellValueFactory(param -> param.getValue().onWhiteListProperty());
        // A single helper instance serves every cell the whitelist column asks for.
        WhitelistFormatCell<PortTableEntry> cell = new WhitelistFormatCell<>();
        whitelistColumn.setCellFactory(column -> cell.forTable(column));
        // The column stays bound to its property even while hidden, so showing it later needs no
        // rebinding.
        whitelistColumn.setVisible(false);

        portColumn.setCellValueFactory(param -> param.getValue().portNumberScoreStringProperty());
        ScoreDecoratedTextCell<PortTableEntry> portCell = new ScoreDecoratedTextCell<>();
        portColumn.setCellFactory(column -> portCell.forTable(column));
        // Adding the port column to the sort order makes the table start out sorted by that
        // column.
        portsTable.getSortOrder().add(portColumn);

        activeCountColumn.setCellValueFactory(param -> param.getValue().activeConnectionCountProperty());
        ZeroSuppressionCellFactory<PortTableEntry> factory = new ZeroSuppressionCellFactory<>();
        activeCountColumn.setCellFactory(column -> factory.forTable(column));

        protocolColumn.setCellValueFactory(param -> param.getValue().protocolProperty());
        userColumn.setCellValueFactory(param -> param.getValue().getUserProperty());

        // Each request for a cell value wraps the entry's service-name set in a fresh
        // SimpleSetProperty.
        usageColumn.setCellValueFactory(param -> new SimpleSetProperty<>(param.getValue().serviceNameProperty()));
        // The newline passed here is the separator argument given to the multi-string cell
        // factory.
        MultiStringCellFactory<PortTableEntry, ObservableSet<String>> usageCellFactory = new MultiStringCellFactory<>("\n");
        usageColumn.setCellFactory(column -> usageCellFactory.forTable(column));

        // The new column is hidden and gets no cell value factory.
        newColumn.setVisible(false);

        if (Objects.nonNull(otherIncidentHostsColumn)) {
            otherIncidentHostsColumn.setCellValueFactory(param -> param.getValue().incidentCorrelationProperty());
            otherIncidentHostsColumn.setCellFactory(column -> incidentAnalyticsCellFactory.forTable(column));
        }

        if (Objects.nonNull(otherHostsColumn)) {
            otherHostsColumn.setCellValueFactory(param -> param.getValue().globalCorrelationProperty());
            otherHostsColumn.setCellFactory(column -> globalAnalyticsCellFactory.forTable(column));
        }

        this.setRowFactory(tv -> new ContextTableRowFactory<>(availableContextMenu));
    }

    /**
     * The counter is handed to the TableUpdateService that initPaintService creates.
     */
    private final AtomicInteger updateServiceThreadCount = new AtomicInteger(0);
    /**
     * The flag starts true, and reset sets it true again. shouldRepaint returns this same
     * instance, so callers can read and change it directly.
     */
    private AtomicBoolean repaint = new AtomicBoolean(true);
    /**
     * This field stays null until setSupplier runs. The paint service's supplier dereferences it
     * on every call, so setSupplier must come first.
     */
    private Supplier<Optional<List<CTListeningPort>>> listSupplier;

    @Override
    public void reset() {
        repaint.set(true);
    }

    @Override
    public void setSupplier(Supplier<Optional<List<CTListeningPort>>> supplier) {
        this.listSupplier = supplier;
    }

    @Override
    public AtomicBoolean shouldRepaint() {
        return repaint;
    }

    /**
     * Volatile, so a service assigned by initPaintService on one thread is seen by getPaintService
     * on another.
     */
    private volatile Service<Void> paintService;

    @Override
    public Service<Void> getPaintService() {
        // Returns null until initPaintService has run.
        return paintService;
    }

    @Override
    public Service<Void> initPaintService() {
        // Wraps the supplied ports as table entries; an empty list when nothing is supplied
        paintService =  new TableUpdateService<>(this, updateServiceThreadCount,
            new Supplier<List<PortTableEntry<CTListeningPort>>>() {
                @Override
                public List<PortTableEntry<CTListeningPort>> get() {
                    // The field is read at call time, so a supplier replaced after
                    // initPaintService is still used. For example, Optional.of a list of three
                    // ports yields three entries in the same order, while Optional.empty yields an
                    // empty ArrayList.
                    Optional<List<CTListeningPort>> optList = listSupplier.get();
                    if (optList.isPresent()) {
                        return optList.get().stream().map(PortTableEntry::getInstance).collect(Collectors.toList());
                    }

                    return new ArrayList<>();
                }
            });

        // Each call replaces the stored service, and getPaintService then returns this newest one.
        return paintService;
    }
}
