/*
 * Deletes, from time to time, the incident database files listed in the incident delete history.
 * Any path it cannot delete is put back into that history, stamped with the current time.
 */
package com.dorrolia.df.cybertriage.services;

import com.dorrolia.df.cybertriage.core.local.IncidentConfiguration;

import java.io.File;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task to delete incident database of previously closed incidents
 */
public class IncidentDatabaseDeletionTask implements PeriodicExecTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(IncidentDatabaseDeletionTask.class);

    /**
     * count from object initiation
     */
    AtomicInteger count = new AtomicInteger(0);
    
    /**
     * Task is invoked every 90 seconds.
     */
    @Override
    public void execute() {

        // getAndIncrement returns the old count, so the work runs on the first call and then on
        // every 90th; at one call every 90 seconds that is about every 2 hours 15 minutes.
        if ( count.getAndIncrement() % 90 == 0) {
            List<String> incidentDBFiles =   IncidentConfiguration.getIncidentDeleteHistory();
            incidentDBFiles.forEach(
                incidentDBFile -> {
                    LOGGER.info("Deleting incident database file {}", incidentDBFile);
                    boolean deleted = FileUtils.deleteQuietly(new File(incidentDBFile));
                    if (deleted == false) {
                        IncidentConfiguration.addIncidentDBForDeletion(Instant.now().toEpochMilli(), incidentDBFile);
                    }
                }
            );
        }
    }

}
