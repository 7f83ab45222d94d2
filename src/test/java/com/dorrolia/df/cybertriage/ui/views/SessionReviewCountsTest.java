/*
 * Imports a three-process collection and checks that the host review agrees with the threat counts
 * of SessionItemsManager. It reads the numbers of bad and suspicious items first. Then it loads
 * and shows the review on the FX thread, and polls two dashboard labels and two side-menu badges
 * until they match those numbers. The finally block hides the review and stops the databases.
 */
package com.dorrolia.df.cybertriage.ui.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.core.db.TestIngest;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sleuthkit.datamodel.Score;

/**
 * The host review of an imported collection: its dashboard counts and the side menu's badges show
 * as many bad and suspicious items as the Bad and Suspicious tabs list.
 */
class SessionReviewCountsTest {

    /**
     * An instance field, so each run imports into a fresh directory.
     */
    @TempDir
    Path contentDir;

    @Test
    void theDashboardAndTheBadgesCountTheBadAndSuspiciousItems() throws Exception {
        // services.exe started by explorer.exe is bad, a look-alike of svchost.exe in AppData suspicious
        long collectionId = TestIngest.imported(contentDir, TestIngest.collectionJson(List.of(
                TestIngest.process(1200, 1100, "explorer.exe", "/windows/explorer.exe", "bob"),
                TestIngest.process(612, 1200, "services.exe", "/windows/system32/services.exe", "bob"),
                TestIngest.process(3100, 1200, "svchosts.exe", "/users/bob/appdata/roaming/svchosts.exe", "bob"))));
        Stage review = null;
        try {
            // The counts are turned into strings, so they compare directly with the label texts.
            String bad = String.valueOf(SessionItemsManager.getInstance().getThreatItems(collectionId, Score.Significance.NOTABLE).size());
            String suspicious = String.valueOf(SessionItemsManager.getInstance().getThreatItems(collectionId, Score.Significance.LIKELY_NOTABLE).size());
            // This guard stops the test from passing trivially when both counts are zero.
            assertTrue(!bad.equals("0") && !suspicious.equals("0"), bad + " bad, " + suspicious + " suspicious");

            review = TestFx.onFx(() -> {
                // The session is loaded before the review is shown.
                SessionReview.getInstance().loadSession(collectionId);
                SessionReview.getInstance().show();
                // The review stage is found by its known-threats button; get throws if no such
                // window exists.
                return (Stage) Window.getWindows().stream().filter(window -> window.getScene().lookup("#knownThreatsButton") != null)
                        .findFirst().get();
            });
            Scene scene = review.getScene();
            // The order matches the list read below: dashboard bad, dashboard suspicious, bad
            // badge, suspicious badge.
            List<String> expected = List.of(bad, suspicious, bad, suspicious);
            long deadline = System.currentTimeMillis() + 30_000;
            List<String> shown = List.of();
            // The counts are filled in after show returns, so the loop polls every 200 ms for up
            // to 30 seconds.
            while (!shown.equals(expected) && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
                // Arrays.asList is used because badge can return null, and List.of would throw
                // NullPointerException on it.
                shown = TestFx.onFx(() -> Arrays.asList(text(scene, "#highThreatCountLabel"), text(scene, "#suspiciousThreatCountLabel"),
                        badge(scene, "#knownThreatsButton"), badge(scene, "#suspiciousButton")));
            }
            assertEquals(expected, shown);
        } finally {
            if (review != null) {
                Platform.runLater(review::hide);
            }
            TestDatabases.stop();
        }
    }

    private static String text(Scene scene, String labelId) {
        return ((Label) scene.lookup(labelId)).getText();
    }

    private static String badge(Scene scene, String buttonId) {
        Label badge = (Label) scene.lookup(buttonId).lookup("#menuBadgeLabel");
        // Returns null while the button has no badge label, which keeps the polling loop running.
        return badge == null ? null : badge.getText();
    }
}
