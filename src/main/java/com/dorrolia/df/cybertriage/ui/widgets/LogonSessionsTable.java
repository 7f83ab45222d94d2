/*
 * Builds and owns a TableView of LogonSessionTableEntry rows. The constructor makes the columns,
 * choosing source or destination accessors by direction, and chains observableList, a FilteredList
 * and a SortedList into the view. Callers add rows to observableList, may attach a search field
 * with initSearchBinding, and get a background CSV export from getExportService. Filtering and
 * sorting affect only the displayed list; observableList keeps the rows as added.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.ui.cells.EventTimeFormatCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreCell;
import com.dorrolia.df.cybertriage.ui.cells.ScoreDecoratedTextCell;
import com.dorrolia.df.cybertriage.ui.models.LogonSessionTableEntry;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;

/**
 * Table of logon sessions seen from one direction. For inbound sessions the remote side is the
 * source and the local side the destination; for outbound sessions it is the other way round.
 * Rows go into getObservableList(); the table shows them through an optional search filter and
 * its own sort order.
 */
public class LogonSessionsTable {

    private final TableView<LogonSessionTableEntry> tableView = new TableView<>();
    private final ObservableList<LogonSessionTableEntry> observableList = FXCollections.observableArrayList();
    /**
     * With no predicate set, the filtered list passes every row through until initSearchBinding
     * installs one.
     */
    private final FilteredList<LogonSessionTableEntry> filteredList = new FilteredList<>(observableList);
    /**
     * Kept as fields so that hideHostColumn can reach them after construction.
     */
    private final TableColumn<LogonSessionTableEntry, String> remoteHostColumn = new TableColumn<>("Remote Host");
    private final TableColumn<LogonSessionTableEntry, String> remoteCountryColumn = new TableColumn<>("Country");

    /**
     * @param stage     window the table is shown in; the table opens no windows of its own
     * @param direction direction of the sessions; null counts as inbound
     */
    public LogonSessionsTable(Stage stage, RelativeDirection direction) {
        this(stage, direction, "No Logon Sessions");
    }

    public LogonSessionsTable(Stage stage, RelativeDirection direction, String placeholder) {
        // A null direction counts as inbound.
        boolean outgoing = direction == RelativeDirection.OUTGOING;

        // The score column has no header text, only a 40-pixel width for the icon.
        TableColumn<LogonSessionTableEntry, CTScore> scoreColumn = new TableColumn<>();
        scoreColumn.setCellValueFactory(cdf -> cdf.getValue().scoreProperty());
        ScoreCell<LogonSessionTableEntry> scoreCell = new ScoreCell<>();
        scoreColumn.setCellFactory(scoreCell::forTable);
        // Without this comparator, clicking the header would fall back to the table's default
        // ordering rather than score order.
        scoreColumn.setComparator(CTScore.getScoreComparator());
        scoreColumn.setPrefWidth(40);

        TableColumn<LogonSessionTableEntry, ZonedDateTime> startColumn = new TableColumn<>("Logon Time");
        startColumn.setCellValueFactory(cdf -> cdf.getValue().getStartTime());
        EventTimeFormatCell<LogonSessionTableEntry> startCell = new EventTimeFormatCell<>();
        startColumn.setCellFactory(startCell::forTable);

        TableColumn<LogonSessionTableEntry, ZonedDateTime> endColumn = new TableColumn<>("Logoff Time");
        endColumn.setCellValueFactory(cdf -> cdf.getValue().getEndTime());
        EventTimeFormatCell<LogonSessionTableEntry> endCell = new EventTimeFormatCell<>();
        endColumn.setCellFactory(endCell::forTable);

        TableColumn<LogonSessionTableEntry, Pair<String, CTScore>> localUserColumn = new TableColumn<>("Local User");
        // The local user is the destination for inbound sessions and the source for outbound ones;
        // the remote columns below take the other side.
        localUserColumn.setCellValueFactory(cdf -> outgoing ? cdf.getValue().getSrcUserScorePair() : cdf.getValue().getDstUserScorePair());
        ScoreDecoratedTextCell<LogonSessionTableEntry> localUserCell = new ScoreDecoratedTextCell<>();
        localUserColumn.setCellFactory(localUserCell::forTable);
        // Sorts by user name alone, ignoring case and the score. Null pairs or names are passed as
        // null, which StringUtils.compareIgnoreCase orders before any text, so rows without a
        // local user come first in ascending order.
        localUserColumn.setComparator((p1, p2) -> StringUtils.compareIgnoreCase(p1 == null ? null : p1.getKey(), p2 == null ? null : p2.getKey()));

        TableColumn<LogonSessionTableEntry, String> remoteUserColumn = new TableColumn<>("Remote User");
        remoteUserColumn.setCellValueFactory(cdf -> outgoing ? cdf.getValue().getDstUsername() : cdf.getValue().getSrcUsername());

        remoteHostColumn.setCellValueFactory(cdf -> outgoing ? cdf.getValue().getDstHostname() : cdf.getValue().getSrcHostname());
        remoteCountryColumn.setCellValueFactory(cdf -> outgoing ? cdf.getValue().getDstCountry() : cdf.getValue().getSrcCountry());

        TableColumn<LogonSessionTableEntry, String> typeColumn = new TableColumn<>("Logon Type");
        typeColumn.setCellValueFactory(cdf -> cdf.getValue().getLogonType());

        TableColumn<LogonSessionTableEntry, String> statusColumn = new TableColumn<>("Status");
        statusColumn.setCellValueFactory(cdf -> cdf.getValue().getLogonStatus());

        // The column order here is the order shown on screen.
        tableView.getColumns().addAll(List.of(scoreColumn, startColumn, endColumn, localUserColumn, remoteUserColumn,
                remoteHostColumn, remoteCountryColumn, typeColumn, statusColumn));
        tableView.setPlaceholder(new Label(placeholder));

        // Binding to the table's comparator makes header clicks reorder only this view;
        // observableList and the filter keep their order.
        SortedList<LogonSessionTableEntry> sortedList = new SortedList<>(filteredList);
        sortedList.comparatorProperty().bind(tableView.comparatorProperty());
        tableView.setItems(sortedList);
    }

    public TableView<LogonSessionTableEntry> getTableView() {
        return tableView;
    }

    /**
     * The rows of the table, before search filtering and sorting.
     */
    public ObservableList<LogonSessionTableEntry> getObservableList() {
        return observableList;
    }

    public void clear() {
        // Removing the rows also empties the filtered and sorted views, so the placeholder is
        // shown.
        observableList.clear();
    }

    /**
     * Hides the remote host columns, for sessions that all happened on the local host.
     */
    public void hideHostColumn() {
        remoteHostColumn.setVisible(false);
        remoteCountryColumn.setVisible(false);
    }

    /**
     * Shows only rows where a user name, host name or the logon type contains the text of the
     * search field (ignoring case). An empty field shows all rows.
     */
    public void initSearchBinding(TextField searchField) {
        // The binding depends on the text property, so every keystroke builds a new predicate and
        // the FilteredList re-evaluates all rows.
        filteredList.predicateProperty().bind(Bindings.createObjectBinding(() -> entry -> {
            String text = searchField.getText();
            if (StringUtils.isEmpty(text)) {
                return true;
            }
            // Both the source and destination names and hosts are searched, whatever the table's
            // direction, so a match may be in a column that is not shown.
            List<Function<LogonSessionTableEntry, ObservableValue<String>>> fields = List.of(
                    LogonSessionTableEntry::getSrcUsername, LogonSessionTableEntry::getDstUsername,
                    LogonSessionTableEntry::getSrcHostname, LogonSessionTableEntry::getDstHostname,
                    LogonSessionTableEntry::getLogonType);
            // Example: the text "adm" matches a row whose source user is "Administrator";
            // StringUtils.containsIgnoreCase gives false for a null value, so a missing field does
            // not match.
            return fields.stream().anyMatch(field -> StringUtils.containsIgnoreCase(field.apply(entry).getValue(), text));
        }, searchField.textProperty()));
    }

    /**
     * A service that turns the current rows (all of them, not only the filtered ones) into CSV
     * records, one map of detail name to value per session.
     */
    public Service<List<Map<String, String>>> getExportService() {
        // The rows are copied when the service is created, so rows added or removed later are not
        // in the export, even if the service is restarted.
        List<LogonSessionTableEntry> entries = new ArrayList<>(observableList);
        return new Service<List<Map<String, String>>>() {
            @Override
            protected Task<List<Map<String, String>>> createTask() {
                return new Task<List<Map<String, String>>>() {
                    @Override
                    protected List<Map<String, String>> call() throws Exception {
                        List<Map<String, String>> csvData = new ArrayList<>();
                        for (LogonSessionTableEntry entry : entries) {
                            ThreatItem threat = entry.getBackingThreatItem();
                            // Each row becomes one map from detail name to resolved string; the
                            // keys come from a map, so they never repeat, and Collectors.toMap
                            // makes no promise about key order.
                            csvData.add(threat.getThreatItemDetails().entrySet().stream()
                                    .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().getResolvedStringValue())));
                        }
                        return csvData;
                    }
                };
            }
        };
    }
}
