/*
 * Lists files as table rows, one ThreatItemTableEntry per CTFile, in a single column showing each
 * entry's name. The table is loaded from FXML with this object as root and controller; initialize
 * wires the column's value factory and a row factory built from the context-menu settings.
 * Painting is handed to TableUpdateService, which receives this table, a shared counter and a
 * supplier that converts the list from setSupplier into table entries. setSupplier must be called
 * before the service runs; an empty result from that supplier gives an empty table list.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.ui.widgets.context.AvailableContextMenu;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextTableRowFactory;
import com.dorrolia.df.cybertriage.utils.TableUpdateService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.concurrent.Service;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DllPane displays a list of DLL files in a table.
 *
 */
public class DllPane extends TableView<ThreatItemTableEntry<CTFile>> implements WidgetLifecycle<List<CTFile>> {

    private final static Logger LOGGER = LoggerFactory.getLogger(DllPane.class);
    /**
     * Assigned in the constructor before the FXML loads, because initialize, run during load,
     * passes it to the row factory.
     */
    private final AvailableContextMenu availableContextMenu;
    @FXML // fx:id="dllTable"
    private TableView<ThreatItemTableEntry<CTFile>> dllTable;

    @FXML // fx:id="pathColumn"
    private TableColumn<ThreatItemTableEntry<CTFile>, String> pathColumn;
    /**
     * Shared with every TableUpdateService created by initPaintService, since it is passed to each
     * one.
     */
    private final AtomicInteger updateServiceThreadCount = new AtomicInteger(0);
    /**
     * Starts true so a new table reports that it needs painting; reset sets it back to true.
     */
    private AtomicBoolean repaint = new AtomicBoolean(true);

    private Supplier<Optional<List<CTFile>>> listSupplier;

    private volatile Service<Void> paintService;

    @FXML // This method is called by the FXMLLoader when initialization is complete
    void initialize() {
        assert dllTable != null : "fx:id=\"dllTable\" was not injected: check your FXML file 'DllPane.fxml'.";
        assert pathColumn != null : "fx:id=\"nameColumn\" was not injected: check your FXML file 'DllPane.fxml'.";
        // Each cell shows the entry's getName value, wrapped as a read-only string property.
        pathColumn.setCellValueFactory(p -> {
            return new ReadOnlyStringWrapper(p.getValue().getName());
        });
        // Every row gets its own ContextTableRowFactory, all sharing the same context-menu
        // settings.
        this.setRowFactory(tv -> new ContextTableRowFactory<>(availableContextMenu));
    }

    public DllPane(
            AvailableContextMenu availableContextMenu
    ) {
        this.availableContextMenu = availableContextMenu;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("DllPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            // A load failure is only logged, leaving the injected fields null.
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("DllPane fxml load failed.", exception);
        }
    }

    public DllPane() {
        // Uses a default context-menu configuration built from three fixed flags.
        this(new AvailableContextMenu(false, true, true));
    }

    @Override
    public void reset() {
        repaint.set(true);
    }

    @Override
    public void setSupplier(Supplier<Optional<List<CTFile>>> supplier
    ) {
        this.listSupplier = supplier;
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
        // Each call replaces the stored service with a new TableUpdateService around the same
        // table and counter.
        paintService = new TableUpdateService(this, updateServiceThreadCount,
                new Supplier<List<ThreatItemTableEntry<CTFile>>>() {
            @Override
            public List<ThreatItemTableEntry<CTFile>> get() {
                // The list supplier is called here and again for the value, so it runs twice per
                // paint.
                if (listSupplier.get().isPresent()) {
                    List<CTFile> items = listSupplier.get().get();
                    List<ThreatItemTableEntry<CTFile>> tableItems = items.stream()
                    .map(ThreatItemTableEntry::getInstance)
                    .collect(Collectors.toList());
                    return tableItems;
                }
                // An empty list lets the table be updated to no rows instead of keeping the old
                // ones.
                return new ArrayList<>();
            }
        });
        return paintService;
    }
}
