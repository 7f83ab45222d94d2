/*
 * Backs the healthcheck.mustache page in a Dropwizard app, whose template reads these getters. The
 * getters run the registered health checks, list active session activity, and split the hosts from
 * SessionManager into pending collections and recent non-pending ones. Both host lists use
 * isCollectionPending as the dividing test, so a host appears in at most one of them. If loading
 * hosts fails, the page gets an empty list and a log entry rather than an error.
 */
package com.dorrolia.df.cybertriage.api.services.view;

import com.dorrolia.df.cybertriage.api.services.model.HostDTO;
import com.dorrolia.df.cybertriage.core.SessionActivity;
import com.dorrolia.df.cybertriage.core.SessionManager;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.codahale.metrics.health.HealthCheck;

import io.dropwizard.setup.Environment;
import io.dropwizard.views.View;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthView extends View {

    final private static Logger LOGGER = LoggerFactory.getLogger(HealthView.class);

    private final Environment environment;

    public HealthView(Environment environment) {
        super("healthcheck.mustache");
        this.environment = environment;
    }

    /**
     * Runs every registered health check again on each call, so each page render pays for all the
     * checks.
     */
    public Set<Map.Entry<String,HealthCheck.Result>> getResults() {
        return this.environment.healthChecks().runHealthChecks().entrySet();
    }

    /**
     * The collections that are not pending and are from the last two days, sorted.
     * 
     * @return the matching collections, or an empty list on error
     */
    public List<HostDTO> getCollections() {
        try {
            List<HostDTO> hosts = SessionManager.getInstance().getAllHosts();
            // The cutoff is now minus 48 hours in epoch milliseconds, and host timestamps are
            // compared in that unit. A host stamped 47 hours ago is kept; one stamped 49 hours ago
            // is dropped.
            long referenceTimestamp = Instant.now().minus(2, ChronoUnit.DAYS).toEpochMilli();
            hosts = hosts.stream()
                    .filter(Predicate.not(HealthView::isCollectionPending))
                    .filter(h -> h.getTimestamp() >= referenceTimestamp)
                    .sorted()
                    .collect(Collectors.toList());
            return hosts;
        } catch (AppException ex) {
            LOGGER.error("Error getting collections", ex);
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * @see SessionTasksAdmin
     */
    public Set<Map.Entry<Long, List<SessionActivity>>> getSessionsActivityList() {
        return SessionTasksAdmin.getActiveSessionsWithActivityList();
    } 
    
    public List<HostDTO> getPendingCollections() {
        try {
            List<HostDTO> hosts = SessionManager.getInstance().getAllHosts();
            hosts = hosts.stream()
                    .filter(HealthView::isCollectionPending)
                    .sorted()
                    .collect(Collectors.toList());
            return hosts;
        } catch (AppException ex) {
            LOGGER.error("Error getting pending collections", ex);
            return Collections.EMPTY_LIST;
        }
    } 
    /**
     * A collection is considered to be pending if its state is 
     * CREATED, STREAM_TO_DISK_IN_PROGRESS, STREAM_TO_DISK_COMPLETE
     * or isPendingRemoteCollection==true.
     * 
     * @param hostDTO
     * @return 
     */
    private static boolean isCollectionPending( HostDTO hostDTO ) {        
        // A pending remote collection counts as pending whatever state string it carries.
        if (hostDTO.isPendingRemoteCollection()) return true;
        SessionState sessionState = null;
        try {
            sessionState = SessionState.valueOf(hostDTO.getCollectionState());
        } catch (IllegalArgumentException ex) {
            LOGGER.error("Couldn't parse SessionState enum: " + hostDTO.getCollectionState());
        }
        return sessionState == SessionState.CREATED
                || sessionState == SessionState.STREAM_TO_DISK_IN_PROGRESS
                || sessionState == SessionState.STREAM_TO_DISK_COMPLETE;
    }    
}
