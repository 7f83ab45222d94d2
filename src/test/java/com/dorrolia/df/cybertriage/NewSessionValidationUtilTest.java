/*
 * Checks that the new-session check for a live host lets the JavaFX thread keep handling events
 * while it runs. The test queues a runnable with Platform.runLater and then runs the check, both
 * on the FX thread. A queued runnable only runs when that thread takes its next event, so the flag
 * can be true right after the check only if the check let the thread handle events before
 * returning.
 */
package com.dorrolia.df.cybertriage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.config.DatabaseType;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The checks of the new session wizard before a live host is added.
 */
class NewSessionValidationUtilTest {

    @TempDir
    static Path shared;

    @BeforeAll
    static void start() {
        // The FX toolkit must be running before onFx hands work to its thread.
        TestFx.start();
        TestDatabases.use(DatabaseType.SQLITE, shared);
    }

    @Test
    void theUiKeepsRunningWhileTheTargetHostNameIsChecked() throws Exception {
        AtomicBoolean uiEventRan = new AtomicBoolean();
        boolean[] result = TestFx.onFx(() -> {
            Platform.runLater(() -> uiEventRan.set(true));
            boolean valid = new NewSessionValidationUtil(null, "localhost", SessionIngestType.REMOTE_AGENT_MANUAL, null).isValid();
            // Both values are read on the FX thread before the lambda returns, so the second one
            // shows what the thread did during the check itself.
            return new boolean[]{valid, uiEventRan.get()};
        });
        assertTrue(result[0]);
        assertTrue(result[1], "the UI thread handled no event during the check");
    }
}
