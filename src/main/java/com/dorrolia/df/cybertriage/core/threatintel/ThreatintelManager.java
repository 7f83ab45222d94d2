/*
 * Declares the threat-intel operations on dynamic DNS entries and watchlist entries, shared by a
 * REST client and a server resource. getInstance hands out one implementation per process, chosen
 * when the nested Holder class is first initialized. In CLIENT runtime mode that is
 * ThreatintelManagerClientImpl; in every other mode it is ThreatintelManagerServerImpl. The
 * parameter annotations here carry the same path, query and validation rules that the server
 * resource declares.
 */
package com.dorrolia.df.cybertriage.core.threatintel;

import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

/**
 * Interface for the Threat Intel Manager.
 *
 */
public interface ThreatintelManager {

    /**
     * Takes a whole list, which the server stores in one transaction after checking every domain
     * name.
     */
    OperationStatus addDynamicDNSEntry(List<DynamicDNSEntry> dnsEntry) throws AppException;

    /**
     * The domain name travels as a path segment of the request URL.
     */
    OperationStatus deleteDynamicDNSEntry(@PathParam("domainName") @NotNull @NotBlank String domainName) throws AppException;

    List<DynamicDNSEntry> listDynamicDNSEntries() throws AppException;

    OperationStatus addWatchlistEntries(@NotNull List<WatchlistEntry> entries, @QueryParam("collectionId") Long collectionId) throws AppException;

    OperationStatus deleteWatchlistEntries(@QueryParam("ids") @NotNull List<String> ids) throws AppException;

    List<WatchlistEntry> listWatchlistEntries(@QueryParam("type")
            @NotNull WatchlistEntry.WatchlistType type) throws AppException;

    /**
     * All three values are required, and collectionId must be greater than zero.
     */
    List<WatchlistEntry> getWatchlistMatches(@QueryParam("threatItemId") @NotNull Long threatItemId,
            @QueryParam("collectionId") @NotNull @Positive Long collectionId,
            @QueryParam("type") @NotNull WatchlistEntry.WatchlistType type) throws AppException;

    /**
     * Gets the instance of ThreatintelManager from the application.
     */
    static ThreatintelManager getInstance() {
        // The first call triggers Holder's class initialization, so the runtime mode is read once,
        // at that moment; a later mode change does not swap the implementation.
        return Holder.instance;
    }

    /**
     * Provide lazy initialization of the instance.
     *
     */
    static class Holder {

        /**
         * The JVM runs this initializer once, even under concurrent first calls, so every caller
         * shares the same instance.
         */
        static ThreatintelManager instance = LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT
                ? new ThreatintelManagerClientImpl()
                : new ThreatintelManagerServerImpl();
    }
}
