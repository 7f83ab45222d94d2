/*
 * Serves the threat-intel REST endpoints under /api/threat-intel and hands the work to
 * DynamicDNSManager and WatchlistEntryManager. Domain names and watchlist field values are checked
 * before anything is stored, and bad input is rejected with an AppException of status 400.
 * Database failures, which surface as TskCoreException, are logged and turned into AppException
 * 500. The two watchlist-changing endpoints fire a watchlist reload event only after their storage
 * step succeeds.
 */
package com.dorrolia.df.cybertriage.core.threatintel;

import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.api.services.security.Authenticator;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.CyberDbEvents;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.utils.CTNameValidator;
import com.codahale.metrics.annotation.Timed;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Authenticator
@Produces(MediaType.APPLICATION_JSON)
@Path("/api/threat-intel")
public class ThreatintelManagerServerImpl implements ThreatintelManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThreatintelManagerServerImpl.class);

    /**
     * ThreatintelManager.Holder creates the instance through this package-private constructor.
     */
    ThreatintelManagerServerImpl() {
    }

    @Override
    @POST
    @Timed
    @Path("add-dns-entry")
    @Consumes(MediaType.APPLICATION_JSON)
    public OperationStatus addDynamicDNSEntry(List<DynamicDNSEntry> dnsEntries) throws AppException {
        // Every domain is checked before any insert, so one bad name rejects the whole batch. For
        // example, a valid name followed by an invalid one returns 400 and stores neither.
        for (DynamicDNSEntry dnsEntry : dnsEntries) {
            if (!CTNameValidator.isValidDomain(dnsEntry.getDomainName())) {
                throw new AppException(400, "Invalid domain name");
            }
        }
        try {
            // DynamicDNSManager stores the list in one transaction, so a failure partway through
            // leaves none of these entries stored.
            DynamicDNSManager.get().addDynamicDNSEntries(dnsEntries);
            return new OperationStatus(200, "Entry Created");
        } catch (TskCoreException ex) {
            LOGGER.error("Error adding dns entries", ex);
            throw new AppException(500, "Error adding dns entries", ex);
        }
    }

    @Override
    @DELETE
    @Path("delete-dns-entry/{domainName}")
    @Timed
    public OperationStatus deleteDynamicDNSEntry(@PathParam("domainName") @NotNull @NotBlank String domainName) throws AppException {
        try {
            // Returns 200 even when no stored entry had this domain name, because the delete's row
            // count is not checked.
            DynamicDNSManager.get().removeDynamicDNSEntry(domainName);
            return new OperationStatus(200, "Entry Deleted");
        } catch (TskCoreException ex) {
            LOGGER.error("Error deleting DNS Entry {}", domainName, ex);
            throw new AppException(500, "Error deleting DNS Entry" + domainName, ex);
        }
    }

    @Override
    @GET
    @Path("list-dns-entries")
    @Timed
    @Produces(MediaType.APPLICATION_JSON)
    public List<DynamicDNSEntry> listDynamicDNSEntries() throws AppException {
        try {
            // May return a partial list, because DynamicDNSManager logs row-reading SQLExceptions
            // instead of throwing them.
            return DynamicDNSManager.get().lookupDynamicDNSEntries();
        } catch (TskCoreException ex) {
            LOGGER.error("Error loading dynamic dns entries list", ex);
            throw new AppException(500, "Error looking up DNS Entries", ex);
        }
    }

    @Override
    @POST
    @Path("add-watchlist-entries")
    @Consumes(MediaType.APPLICATION_JSON)
    @Timed
    public OperationStatus addWatchlistEntries(@NotNull List<WatchlistEntry> entries,
            @QueryParam("collectionId") Long collectionId) throws AppException {

        try {
            // field.isValid returns error text, and a blank result means the value passed. The 400
            // AppException it triggers is not a TskCoreException, so it passes through the catch
            // below unchanged.
            for (WatchlistEntry entry : entries) {
                List<WatchlistEntry.WatchlistField> fields = entry.getWatchlistEntryType().getFields();
                for (WatchlistEntry.WatchlistField field : fields) {
                    String valueInField = entry.getValueInField(field);
                    String inValid = field.isValid(valueInField, entry.getWatchlistEntryType());
                    if (StringUtils.isNotBlank(inValid)) {
                        throw new AppException(400,
                                String.format("Invalid %s in watchlist entry: %s", field.toString(), inValid));
                    }
                }
            }
            // Entries are stored before the collection is looked up, so if the collection is
            // missing they stay stored, the 500 is thrown, and the reload event is not fired.
            WatchlistEntryManager.get().addWatchlistEntry(entries, false);

            for (WatchlistEntry entry : entries) {
                if (Objects.nonNull(collectionId)) {
                    // The collection is looked up again for each entry.
                    Collection currentSession = CachedCollections.get().getCollection(collectionId)
                            .orElseThrow(() -> new AppException(500,
                                    "Collection " + collectionId + " not found"));

                    // Inside this block collectionId is already non-null, so the condition reduces
                    // to a non-null entry whose watchlist type is Badlist.
                    if (null != entry
                            && (entry.getRealm() != null || collectionId != null)
                            && entry.getWatchlistType() == WatchlistEntry.WatchlistType.Badlist) {
                        WatchlistEntryManager.get().propagateBlacklistEntry(entry, entry.getRealm(), currentSession);
                    }
                }
            }
            // Reached only after storing and any propagation have all succeeded.
            CyberDbEvents.fireWatchlistReloadNeeded();

        } catch (TskCoreException ex) {
            LOGGER.error("Error adding watchlist entry {}", entries, ex);
            throw new AppException(500, "Error adding watchlist entry", ex);
        }

        return new OperationStatus(200, "Watchlist entry added");
    }

    @Override
    @DELETE
    @Path("delete-watchlist-entries")
    @Timed
    public OperationStatus deleteWatchlistEntries(@QueryParam("ids") @NotNull List<String> ids) throws AppException {
        try {
            WatchlistEntryManager.get().removeWatchlistEntry(ids, true);
            // The reload event is fired only if the removal did not throw.
            CyberDbEvents.fireWatchlistReloadNeeded();

        } catch (TskCoreException ex) {
            LOGGER.error("Error deleting watchlist entries {}", ids, ex);
            throw new AppException(500, "Error deleting watchlist entries", ex);
        }
        return new OperationStatus(200, "Watchlist entries deleted");
    }

    @Override
    @GET
    @Path("get-watchlist-entries-by-type")
    @Timed
    @Produces(MediaType.APPLICATION_JSON)
    public List<WatchlistEntry> listWatchlistEntries(@NotNull @QueryParam("type")
            WatchlistEntry.WatchlistType type) throws AppException {
        // No try block is needed, so any exception from the lookup propagates unchanged.
        return WatchlistEntryManager.get().getActiveWatchlistEntries(type);
    }

    @Override
    @GET
    @Path("get-watchlist-matches")
    @Timed
    @Produces(MediaType.APPLICATION_JSON)
    public List<WatchlistEntry> getWatchlistMatches(@QueryParam("threatItemId") @NotNull Long threatItemId,
            @QueryParam("collectionId") @NotNull @Positive Long collectionId,
            @QueryParam("type") @NotNull WatchlistEntry.WatchlistType type) throws AppException {
        // The collection itself is discarded; the lookup only rejects an unknown id with 404
        // before any item lookup, and because it sits outside the try, the 404 is not rewrapped.
        CachedCollections.get().getCollection(collectionId)
                .orElseThrow(() -> new AppException(404,
                        String.format("Session not found for session id %d", collectionId)));
        try {
            // Get the threat item
            List<ThreatItem> threatItems = SessionItemsManager.getInstance().getItems(collectionId, ImmutableSet.of(threatItemId));
            if (threatItems.isEmpty()) {
                // This AppException is caught just below and rethrown with the generic message, so
                // the caller sees that message with status 500.
                throw new AppException(500, "Threat Item for " + threatItemId + " not found");
            }
            // Only the first item returned is matched, since the request asks for a single id.
            return WatchlistEntryManager.get().getWatchlistMatches(threatItems.get(0), type);
        } catch (AppException ex) {
            LOGGER.error("Error getting watch list matches for the threat item", ex);
            throw new AppException(500, "Error getting watch list matches for the threat item", ex);
        }
    }
}
