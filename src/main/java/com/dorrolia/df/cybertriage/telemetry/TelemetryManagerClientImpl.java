/*
 * Client-mode TelemetryManager that relays the payload over REST to the server's telemetry
 * resource. It posts the JSON to the collection's client path with the restApiKey header and
 * returns the OperationStatus read from the response. Any failure during the request or the
 * reading of the reply is logged and rethrown as an AppException with status 500, so callers see a
 * single exception type.
 */
package com.dorrolia.df.cybertriage.telemetry;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.client.AbstractRESTApiClient;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.google.common.base.Preconditions;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelemetryManagerClientImpl extends AbstractRESTApiClient implements TelemetryManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(TelemetryManagerClientImpl.class);

    /**
     * The two placeholders are filled through the superclass, which builds the resource target
     * from this template.
     */
    private static final String urlTemplate = "https://%s:%s/api/telemetry";

    public TelemetryManagerClientImpl() {
        super(urlTemplate);
    }

    @Override
    public OperationStatus sendHostActivityTelemetry(Long collectionId, String telemetryJson) throws AppException {
        // Null arguments fail with NullPointerException before any request is made, outside the
        // try block.
        Preconditions.checkNotNull(collectionId, "Collection Id cannot be null");
        Preconditions.checkNotNull(telemetryJson, "telemetry JSON cannot be null");
        try {
            // For collection id 42 this posts to the base URL plus /42/client, matching the
            // server's /{collectionId}/client path.
            OperationStatus operationStatus = getResourceTarget()
                .path(collectionId.toString())
                .path(SEND_HOST_ACTIVITY)
                .request(MediaType.APPLICATION_JSON)
                .header("restApiKey", GlobalState.getRestAPIKey())
                .post(Entity.entity(telemetryJson, MediaType.APPLICATION_JSON))
                .readEntity(OperationStatus.class);
            return operationStatus;
        } catch (Throwable ex) {
            LOGGER.error("Error :: Cannot get Items by object id for collection {}", collectionId, ex);
            throw new AppException(HttpStatus.SC_INTERNAL_SERVER_ERROR, "Error invoking get Items by Object Id. Collection Id: " + collectionId, ex);
        }
    }
}
