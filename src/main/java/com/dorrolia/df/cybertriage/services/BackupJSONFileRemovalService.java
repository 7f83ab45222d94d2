/*
 * Deletes everything under the session files directory once the configured number of days has
 * passed since the last cleanup, and keeps the time of that cleanup in module preferences. Run
 * reads both the frequency and the timestamp on every call, so a change to either takes effect at
 * the next run.
 */
package com.dorrolia.df.cybertriage.services;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.prefs.Preferences;

import org.openide.util.NbPreferences;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupJSONFileRemovalService implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupJSONFileRemovalService.class);
    private static final Preferences PREFERENCES = NbPreferences.forModule(BackupJSONFileRemovalService.class);
    private static final String LAST_CLEANUP_TIME = "last_backupJson_cleanup_time";
    private static final String BACKUP_JSON_CLEANUP_FREQUENCY = "backupJson_cleanup_frequency";

    private long backupDays;
    private long lastCleanupEpoch;

    @Override
    public void run() {

        // A frequency of zero, the default, turns cleanup off.
        backupDays = PREFERENCES.getLong(BACKUP_JSON_CLEANUP_FREQUENCY, 0);
        // A missing timestamp counts as now and is stored, so elapsed days are counted from then.
        lastCleanupEpoch = PREFERENCES.getLong(LAST_CLEANUP_TIME, new Date().getTime());
        if (backupDays != 0 && PREFERENCES.get(LAST_CLEANUP_TIME, null) == null) {
            PREFERENCES.putLong(LAST_CLEANUP_TIME, lastCleanupEpoch);
        }

        Instant now = Instant.now();
        Instant lastCleanup = Instant.ofEpochMilli(lastCleanupEpoch);

        // DAYS.between counts whole 24-hour periods, so with a frequency of 7 a cleanup 6 days 23
        // hours ago does not qualify, while one exactly 7 days ago does.
        if (ChronoUnit.DAYS.between(lastCleanup, now) >= backupDays && backupDays != 0) {
            try {
                // Reverse path order puts each child before its parent, so files go before their
                // directories, which must be empty before File.delete can remove them; the root
                // directory itself comes last.
                Files.walk(Paths.get(LocalRuntimeConfigMgr.getRuntimeConfig().getSessionFilesDirectoryPath())).
                        map(Path::toFile).
                        sorted((o1, o2) -> -o1.compareTo(o2)).
                        forEach(File::delete);

                // The timestamp moves only when the walk finishes without an IOException, so a
                // failed walk is tried again on the next run.
                PREFERENCES.putLong(LAST_CLEANUP_TIME, new Date().getTime());
            } catch (IOException ex) {
                LOGGER.error("Error occured while attempting to clear backed up JSON objects at specified frequency", ex);
            }
        }
    }
}
