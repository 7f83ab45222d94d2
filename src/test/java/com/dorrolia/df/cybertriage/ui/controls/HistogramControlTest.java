/*
 * Checks that the logon histogram keeps separate rows for data that differ only in a missing host
 * name. The items are set on the FX thread, and a copy of the table's rows is taken there before
 * it is counted.
 */
package com.dorrolia.df.cybertriage.ui.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.core.items.model.LogonSessionSummaryReport.LogonHistogramData;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The logon histogram as the logon summary views fill it.
 */
class HistogramControlTest {

    @Test
    void aHostWithoutANameTiedWithAnotherHostIsShown() throws Exception {
        TestFx.start();
        List<HistogramControl.HistogramRow> rows = TestFx.onFx(() -> {
            HistogramControl histogram = new HistogramControl();
            // The two records are equal in every field except the host, which is null in the
            // second, and both must reach the table.
            histogram.setItems(List.of(new LogonHistogramData(1, "alice", "ws01", 3, 2024, 6, 2024, 4),
                    new LogonHistogramData(1, "alice", null, 3, 2024, 6, 2024, 4)));
            // The copy is made on the FX thread so the list can still be read once the test is
            // back off that thread.
            return List.copyOf(histogram.getTableView().getItems());
        });
        assertEquals(2, rows.size());
    }
}
