/*
 * Reports heap usage and ingest throughput through a logger supplied by the caller. usedMemory
 * derives used heap as the runtime's total minus free memory, and logUsedMemory logs it at trace
 * level. logIngestStats acts only when the logger has debug enabled: it appends one tab-separated
 * line to ingeststat.csv under the local app data path and prints the same line to standard
 * output.
 */
package com.dorrolia.df.cybertriage.utils;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;

public class StatsMonitor {

    private static final int MB = 1024 * 1024;

    /**
     * Method to return current used memory on heap.
     *
     * @return double value in MB
     */
    public static double usedMemory() {
        Runtime instance = Runtime.getRuntime();
        return (instance.totalMemory() - instance.freeMemory()) / MB;
    }

    /**
     * Logs the current used heap memory at trace level.
     */
    public static void logUsedMemory(Logger LOGGER) {
        // Calls usedMemory only when the line is written; the value is computed as an argument
        // before the logger checks the trace level.
        LOGGER.trace("Used Memory : {}Mb.", usedMemory());
    }

    /**
     * Appends ingest statistics to the ingest stats file and prints them, when
     * debug logging is enabled.
     *
     * @param metrics
     */
    synchronized public static void logIngestStats(Logger LOGGER, long[] metrics) {
        // Returning here skips all file I/O and formatting whenever debug logging is off.
        if (!LOGGER.isDebugEnabled()) {
            return;
        }
        // The file sits under var/log below the local app data path taken from the runtime config.
        Path path = Paths.get(LocalRuntimeConfigMgr.getRuntimeConfig().getLocalAppDataPath(), "var", "log", "ingeststat.csv");
        // Synchronized on the class so concurrent callers append whole lines without interleaving;
        // the second writer argument appends rather than truncating.
        try (FileWriter writer = new FileWriter(path.toFile(), true);) {
            // Writes the content to the file
            writer.write(String.format("%d\t\t%.2f\t%d\n", metrics[0], metrics[0] / (float) (metrics[1] + metrics[2]) * 1000, (metrics[1] + metrics[2]) / 1000));

        } catch (IOException ex) {
            LOGGER.error("Failed to write metirc ", ex);
        }
        // Printed even when the file write failed. For metrics {500, 200, 300}: 500 / 500 * 1000
        // gives 1000.00, and the long division 500 / 1000 gives 0; a sum of 0 makes the float
        // division yield Infinity or NaN, not an exception.
        System.out.println(String.format("%d\t\t%.2f\t%d", metrics[0], metrics[0] / (float) (metrics[1] + metrics[2]) * 1000, (metrics[1] + metrics[2]) / 1000));

    }

}
