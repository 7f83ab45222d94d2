package com.dorrolia.df.cybertriage.ui.controls;

import com.dorrolia.df.cybertriage.core.items.model.LogonSessionSummaryReport.LogonHistogramData;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Logon histogram of the past twelve months: one row per user and host with the number of logons
 * in each month, shaded by how high the number is compared to the highest month of all rows. A
 * user who logged on from more than MAX_HOSTS_PER_USER hosts keeps the busiest hosts as their own
 * rows; the others are added up in one row whose host is "Various".
 */
public class HistogramControl extends VBox {

    static final int MAX_HOSTS_PER_USER = 5;
    static final String VARIOUS_HOSTS = "Various";
    private static final int MONTHS = 12;
    private static final DateTimeFormatter MONTH_HEADER = DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH);

    private final TableView<HistogramRow> tableView = new TableView<>();

    public HistogramControl() {
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        VBox.setVgrow(tableView, Priority.ALWAYS);
        getChildren().add(tableView);
    }

    public TableView<HistogramRow> getTableView() {
        return tableView;
    }

    /**
     * Removes rows and month columns and shows the given text in the empty table.
     */
    public void clear(String placeholder) {
        tableView.getItems().clear();
        tableView.getColumns().clear();
        tableView.setPlaceholder(new Label(placeholder));
    }

    /**
     * Shows the given histogram data. The twelve months end with the end month of the data (the
     * month of the collection). Counts outside those months are left out.
     */
    public void setItems(List<LogonHistogramData> data) {
        tableView.getItems().clear();
        tableView.getColumns().clear();
        if (data == null || data.isEmpty()) {
            return;
        }
        YearMonth endMonth = data.get(0).getEndYearMonth();
        List<YearMonth> months = new ArrayList<>();
        for (int i = MONTHS - 1; i >= 0; i--) {
            months.add(endMonth.minusMonths(i));
        }

        List<HistogramRow> rows = buildRows(data, months);
        long max = rows.stream().flatMap(row -> row.counts.values().stream()).mapToLong(Long::longValue).max().orElse(0L);

        TableColumn<HistogramRow, String> userColumn = new TableColumn<>("User");
        userColumn.setCellValueFactory(cdf -> new ReadOnlyStringWrapper(cdf.getValue().getUser()));
        TableColumn<HistogramRow, String> hostColumn = new TableColumn<>("Host");
        hostColumn.setCellValueFactory(cdf -> new ReadOnlyStringWrapper(cdf.getValue().getHost()));
        tableView.getColumns().add(userColumn);
        tableView.getColumns().add(hostColumn);
        for (YearMonth month : months) {
            TableColumn<HistogramRow, Long> monthColumn = new TableColumn<>(month.format(MONTH_HEADER));
            monthColumn.setCellValueFactory(cdf -> new ReadOnlyObjectWrapper<>(cdf.getValue().getCount(month)));
            monthColumn.setCellFactory(column -> new MonthCell(max));
            monthColumn.setSortable(false);
            tableView.getColumns().add(monthColumn);
        }
        tableView.getItems().setAll(rows);
    }

    /**
     * Rows sorted by user, each user's hosts by their total count (highest first); "Various" comes
     * last.
     */
    static List<HistogramRow> buildRows(List<LogonHistogramData> data, List<YearMonth> months) {
        Map<String, Map<String, HistogramRow>> rowsByUser = new HashMap<>();
        for (LogonHistogramData item : data) {
            YearMonth month = item.getYearMonth();
            if (!months.contains(month)) {
                continue;
            }
            rowsByUser.computeIfAbsent(Objects.toString(item.getUserName(), ""), user -> new LinkedHashMap<>())
                    .computeIfAbsent(Objects.toString(item.getHostName(), ""), host -> new HistogramRow(item.getUserName(), item.getHostName()))
                    .add(month, item.count());
        }

        List<HistogramRow> result = new ArrayList<>();
        rowsByUser.keySet().stream().sorted(String.CASE_INSENSITIVE_ORDER).forEach(user -> {
            List<HistogramRow> userRows = new ArrayList<>(rowsByUser.get(user).values());
            userRows.sort(Comparator.comparingLong(HistogramRow::getTotal).reversed().thenComparing(row -> Objects.toString(row.getHost(), "")));
            if (userRows.size() > MAX_HOSTS_PER_USER) {
                HistogramRow variousRow = new HistogramRow(userRows.get(0).getUser(), VARIOUS_HOSTS);
                userRows.subList(MAX_HOSTS_PER_USER - 1, userRows.size()).forEach(row
                        -> row.counts.forEach(variousRow::add));
                userRows = new ArrayList<>(userRows.subList(0, MAX_HOSTS_PER_USER - 1));
                userRows.add(variousRow);
            }
            result.addAll(userRows);
        });
        return result;
    }

    /**
     * One user and host with the logon count of each month.
     */
    public static final class HistogramRow {

        private final String user;
        private final String host;
        private final Map<YearMonth, Long> counts = new HashMap<>();

        HistogramRow(String user, String host) {
            this.user = user;
            this.host = host;
        }

        void add(YearMonth month, long count) {
            counts.merge(month, count, Long::sum);
        }

        public String getUser() {
            return user;
        }

        public String getHost() {
            return host;
        }

        public long getCount(YearMonth month) {
            return counts.getOrDefault(month, 0L);
        }

        public long getTotal() {
            return counts.values().stream().mapToLong(Long::longValue).sum();
        }
    }

    /**
     * Month cell: the count, on a red background whose strength follows count / max. Zero shows as
     * an empty cell.
     */
    private static final class MonthCell extends TableCell<HistogramRow, Long> {

        private final long max;

        MonthCell(long max) {
            this.max = max;
            setAlignment(Pos.CENTER);
        }

        @Override
        protected void updateItem(Long count, boolean empty) {
            super.updateItem(count, empty);
            if (empty || count == null || count <= 0 || max <= 0) {
                setText(null);
                setStyle("");
            } else {
                double strength = 0.15 + 0.75 * count / max;
                setText(String.format("%,d", count));
                setStyle(String.format(Locale.ROOT, "-fx-background-color: rgba(204, 51, 51, %.2f);", strength));
            }
        }
    }
}
