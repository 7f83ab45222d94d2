/*
 * Shows logon sessions in a table one page at a time, with page buttons from the FXML layout and
 * the session table added below them. The table update service built by initPaintService asks the
 * supplier, cast to a paged supplier, for one row more than a page at the current offset. That
 * extra row only decides whether the next-page button is enabled and is then dropped. The paging
 * handlers move the shared offset by a page and restart that service. setSupplier and
 * updateDataprovider must both be called before the service fetches, and until initPaintService
 * has run, paging only changes the offset.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.data.LogonSessionItems;
import com.dorrolia.df.cybertriage.ui.controls.suppliers.RelatedUserDataSupplier;
import com.dorrolia.df.cybertriage.ui.models.LogonSessionTableEntry;
import com.dorrolia.df.cybertriage.ui.widgets.context.AvailableContextMenu;
import com.dorrolia.df.cybertriage.ui.widgets.context.ContextTableRowFactory;
import com.dorrolia.df.cybertriage.utils.TableUpdateServiceGeneric;
import com.dorrolia.fx.utils.FXUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javafx.concurrent.Service;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginEventsPane extends VBox implements WidgetLifecycle<List<CTLogonSession>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoginEventsPane.class);

    private final AvailableContextMenu availableContextMenu;
    /**
     * Page size. The supplier is asked for limit + 1 rows, so 1001 with this value.
     */
    private final Long limit =1000L;
    /**
     * Row offset of the current page, shared by the FX-thread button handlers and the background
     * fetch. initPaintService sets it back to 0.
     */
    private final AtomicLong offset = new AtomicLong(0L);

    @FXML
    private Button nextPageButton;

    @FXML
    private Button previousPageButton;

    /**
     * Counter handed to each TableUpdateServiceGeneric this pane creates.
     */
    private final AtomicInteger updateServiceThreadCount = new AtomicInteger(0);
    /**
     * Returned by shouldRepaint and set to true by reset. Nothing in this class clears it.
     */
    private AtomicBoolean repaint = new AtomicBoolean(true);
    /**
     * The paint task casts this to RelatedUserDataSupplier.PagedSupplier, so a supplier of any
     * other type fails with a ClassCastException at fetch time.
     */
    private Supplier<Optional<List<CTLogonSession>>> listSupplier;
    private final RelativeDirection direction;
    private final LogonSessionsTable logonSessionsTable;

    private final boolean local;
    private DataProvider dataprovider;
    /**
     * volatile because initPaintService writes it and the page handlers read it on the FX thread.
     */
    private volatile Service<Void> paintService;
    public LoginEventsPane(AvailableContextMenu availableContextMenu, RelativeDirection direction, boolean local) {
        this.availableContextMenu = availableContextMenu;
        this.direction = direction;
        this.local = local;
        logonSessionsTable = new LogonSessionsTable(null, direction);
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("LoginEventsPane.fxml"));
        // Root and controller are both this pane, so the @FXML buttons and the pageForward and
        // pageBackward handlers bind to this instance.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // A load failure is only logged. The page buttons then stay null and the layout is
            // missing.
            LOGGER.error("LoginEventsPane fxml load failed.", exception);
        }
    }

    @FXML
    void initialize() {
        assert nextPageButton != null : "fx:id=\"nextPageButton\" was not injected: check your FXML file 'LoginEventsPane.fxml'.";
        assert previousPageButton != null : "fx:id=\"previousPageButton\" was not injected: check your FXML file 'LoginEventsPane.fxml'.";

        // Added after the FXML children, so the table sits below the page buttons and Vgrow lets
        // it take the spare height.
        this.getChildren().add(logonSessionsTable.getTableView());
        if (local) {
            logonSessionsTable.hideHostColumn();
        }

        VBox.setVgrow(logonSessionsTable.getTableView(), Priority.ALWAYS);
        // Every row gets a context-menu row built from the shared AvailableContextMenu.
        logonSessionsTable.getTableView().setRowFactory(tableView -> new ContextTableRowFactory<>(availableContextMenu));
    }



    @Override
    public void reset() {
        // Only raises the repaint flag. The page offset is kept until initPaintService resets it.
        repaint.set(true);
    }

    @Override
    public void setSupplier(Supplier<Optional<List<CTLogonSession>>> supplier) {
        this.listSupplier = supplier;
    }

    @Override
    public AtomicBoolean shouldRepaint() {
        return this.repaint;
    }

    @Override
    public Service<Void> getPaintService() {
        return paintService;
    }

    @Override
    public Service<Void> initPaintService() {
        // Each new service starts again from the first page.
        offset.set(0L);
        paintService = new TableUpdateServiceGeneric<>(
                    logonSessionsTable.getTableView(),
                    logonSessionsTable.getObservableList(),
                    updateServiceThreadCount,
                    new Supplier<List<LogonSessionTableEntry>>() {
                        @Override
                        public List<LogonSessionTableEntry> get() {
                            // Previous is disabled at the start of every fetch and re-enabled
                            // below only when the offset is above 0, so the first page never
                            // offers it.
                            FXUtils.executeOnFxThread(() -> previousPageButton.setDisable(true));
                            RelatedUserDataSupplier.PagedSupplier<Optional<List<CTLogonSession>>> supplier = (RelatedUserDataSupplier.PagedSupplier<Optional<List<CTLogonSession>>>) listSupplier;
                            supplier.setOffset(offset.get());
                            // one extra row tells whether a next page exists
                            supplier.setLimit(limit + 1);
                            Optional<List<CTLogonSession>> oLst = supplier.get();
                            if(oLst.isPresent()){
                                List<CTLogonSession> logonSessions = oLst.get();
                                // Example: with limit 1000, a result of 1001 rows means another
                                // page exists, so the row at index 1000 is removed, leaving 1000
                                // to show. A result of 1000 or fewer disables next.
                                if (logonSessions.size() > limit) {
                                    FXUtils.executeOnFxThread(() -> nextPageButton.setDisable(false));
                                    logonSessions.remove(limit.intValue());
                                } else {
                                    FXUtils.executeOnFxThread(() -> nextPageButton.setDisable(true));
                                }
                                if(offset.get() > 0L){
                                    FXUtils.executeOnFxThread(() -> previousPageButton.setDisable(false));
                                }
                                // Converts sessions to table rows through the provider set by
                                // updateDataprovider. If that provider is still null, this throws
                                // a NullPointerException.
                                LogonSessionItems lsi = (LogonSessionItems)dataprovider.getItemProcessor(DataProvider.DataLoadTask.LOGON_SESSIONS);
                                return lsi.getTableEntries(logonSessions);
                            }
                            // An empty supplier result gives an empty table and leaves the next
                            // button in whatever state it had.
                            return new ArrayList<>();
                        }

                    }
        );
        return paintService;
    }

    @FXML
    void pageBackward(ActionEvent event) {
        long currentValue = offset.get();
        // Example: offset 2000 becomes 1000. At 0 the offset stays and the button is disabled, yet
        // the restart below still refetches the first page.
        if(currentValue > 0L){
            offset.getAndAdd(-limit);
        }else {
            previousPageButton.setDisable(true);
        }
        if(Objects.nonNull(paintService)){
            paintService.restart();
        }
    }

    @FXML
    void pageForward(ActionEvent event) {
        // There is no upper bound here. The forward button is enabled only after a fetch saw the
        // extra row, so 0 becomes 1000 only when a second page exists.
        offset.addAndGet(limit);
        if(Objects.nonNull(paintService)){
            paintService.restart();
        }
    }
    /**
     * Must be set before the paint service first fetches.
     */
    public void updateDataprovider(DataProvider dataprovider){
        this.dataprovider = dataprovider;
    }
}
