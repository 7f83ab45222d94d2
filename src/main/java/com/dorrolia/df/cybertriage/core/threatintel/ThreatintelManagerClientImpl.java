/*
 * Implements the manager as an HTTP client of the server resource. Each method appends an action
 * segment to the threat-intel base URL and sends the REST API key in a restApiKey header. It then
 * maps the JSON reply to an OperationStatus or a typed list. Any Throwable from building, sending
 * or reading a request is logged and rethrown as an AppException with status 500, so callers see a
 * single exception type. The action strings must stay equal to the @Path values on
 * ThreatintelManagerServerImpl.
 */
package com.dorrolia.df.cybertriage.core.threatintel;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.client.AbstractRESTApiClient;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.util.List;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ThreatintelManagerClientImpl extends AbstractRESTApiClient implements ThreatintelManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThreatintelManagerClientImpl.class);
    /**
     * The base URL has two format placeholders and is handed to the superclass, whose
     * getResourceTarget supplies the target that every action segment below is appended to.
     */
    private static final String URL_TEMPLATE = "https://%s:%s/api/threat-intel";

    //dns entry apis
    private final String addDNSAction = "add-dns-entry";
    /**
     * The domain name is appended as a further path segment, which matches the server's
     * delete-dns-entry/{domainName} route.
     */
    private final String deleteDNSAction = "delete-dns-entry";
    private final String listDNSAction = "list-dns-entries";

    //watchlist entries api
    private final String deleteWatchListAction = "delete-watchlist-entries";
    /**
     * Must match the server's get-watchlist-entries-by-type path.
     */
    private final String getWatchListAction = "get-watchlist-entries-by-type";
    private final String addWatchListEntriesAction = "add-watchlist-entries";
    private final String getWatchListMatchesAction = "get-watchlist-matches";

    ThreatintelManagerClientImpl() {
        super(URL_TEMPLATE);
    }

    @Override
    public OperationStatus addDynamicDNSEntry(List<DynamicDNSEntry> dnsEntries) throws AppException {
        try {
            // post(Entity) returns the response without checking its status, so an error reply is
            // still read as an OperationStatus; only a body that cannot be read ends up in the
            // catch.
            OperationStatus operationStatus = getResourceTarget()
                    .path(addDNSAction)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .post(Entity.entity(dnsEntries, MediaType.APPLICATION_JSON))
                    .readEntity(OperationStatus.class);
            return operationStatus;
        } catch (Throwable ex) {
            LOGGER.error("Error :: Error adding dynamic dns entry", ex);
            throw new AppException(500, "Error adding dynamic dns entry", ex);
        }
    }

    @Override
    public OperationStatus deleteDynamicDNSEntry(String domainName) throws AppException {
        try {
            // Unlike post(Entity), the typed delete(Class) throws on a non-success status, and
            // that exception is wrapped here as a 500.
            OperationStatus operationStatus = getResourceTarget()
                    .path(deleteDNSAction)
                    .path(domainName)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .delete(OperationStatus.class);
            return operationStatus;
        } catch (Throwable ex) {
            LOGGER.error("Error :: Error deleting dynamic dns entry", ex);
            throw new AppException(500, "Error deleting dynamic dns entry", ex);
        }
    }

    @Override
    public List<DynamicDNSEntry> listDynamicDNSEntries() throws AppException {
        try {
            // The anonymous GenericType subclass keeps the element type List<DynamicDNSEntry>, so
            // the JSON array is read into typed entries instead of raw maps.
            List<DynamicDNSEntry> dynamicDNSEntries = getResourceTarget()
                    .path(listDNSAction)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<List<DynamicDNSEntry>>() {
                    });
            return dynamicDNSEntries;
        } catch (Throwable ex) {
            LOGGER.error("Error :: Get Dynamic DNS Entries", ex);
            throw new AppException(500, "Error invoking list dynamic dns api", ex);
        }
    }

    @Override
    public OperationStatus addWatchlistEntries(List<WatchlistEntry> entries,
            Long collectionId) throws AppException {
        try {
            OperationStatus operationStatus = getResourceTarget()
                    .path(addWatchListEntriesAction)
                    .queryParam("collectionId", collectionId)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .post(Entity.entity(entries, MediaType.APPLICATION_JSON))
                    .readEntity(OperationStatus.class);
            return operationStatus;
        } catch (Throwable ex) {
            LOGGER.error("Error :: Error adding watchlist entry", ex);
            throw new AppException(500, "Error adding watchlist entry", ex);
        }
    }

    @Override
    public OperationStatus deleteWatchlistEntries(List<String> ids) throws AppException {
        try {
            OperationStatus operationStatus = getResourceTarget()
                    .path(deleteWatchListAction)
                    .queryParam("ids", (Object[]) (ids.toArray()))
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .delete(OperationStatus.class);
            return operationStatus;
        } catch (Throwable ex) {
            LOGGER.error("Error :: Error deleting watchlist entries", ex);
            throw new AppException(500, "Error deleting watchlist entries", ex);
        }
    }

    @Override
    public List<WatchlistEntry> listWatchlistEntries(WatchlistEntry.WatchlistType type) throws AppException {
        try {
            List<WatchlistEntry> watchlistEntries = getResourceTarget()
                    .path(getWatchListAction)
                    .queryParam("type", type)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<List<WatchlistEntry>>() {
                    });
            return watchlistEntries;
        } catch (Throwable ex) {
            LOGGER.error("Error :: Get watchlist Entries", ex);
            throw new AppException(500, "Error invoking get watchlist entries api", ex);
        }
    }

    @Override
    public List<WatchlistEntry> getWatchlistMatches(Long threatItemId,
            Long collectionId,
            WatchlistEntry.WatchlistType type) throws AppException {
        try {
            List<WatchlistEntry> watchlistEntries = getResourceTarget()
                    .path(getWatchListMatchesAction)
                    .queryParam("threatItemId", threatItemId)
                    .queryParam("collectionId", collectionId.toString())
                    .queryParam("type", type)
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<List<WatchlistEntry>>() {
                    });
            return watchlistEntries;
        } catch (Throwable ex) {
            LOGGER.error("Error :: Get watchlist matches for threat item", ex);
            throw new AppException(500, "Error Get watchlist matches for threat item", ex);
        }
    }

}
