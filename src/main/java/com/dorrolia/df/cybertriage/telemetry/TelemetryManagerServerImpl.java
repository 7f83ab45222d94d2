/*
 * Server-side JAX-RS resource under /api/telemetry that takes host activity telemetry for a
 * collection and posts it to the cloud host-activity endpoint through CTCloudApiClient. It answers
 * with an OperationStatus. That status is 200 when sending is skipped because the host is
 * air-gapped or when the post succeeds, 400 for a blank body and 500 when the cloud client throws
 * CTCloudException. The cloud reply is parsed into TeleMetryResultBean, but the returned status
 * depends only on whether the request throws.
 */
package com.dorrolia.df.cybertriage.telemetry;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.api.services.security.Authenticator;
import com.dorrolia.df.cybertriage.ctcloud.client.CTCloudApiClient;
import com.dorrolia.df.cybertriage.ctcloud.client.CTCloudException;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Authenticator
@Produces(MediaType.APPLICATION_JSON)
@Path("/api/telemetry")
public class TelemetryManagerServerImpl implements TelemetryManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(TelemetryManagerServerImpl.class);

    /**
     * A path on the cloud service, given to CTCloudApiClient together with the collection id.
     */
    private static final String HOST_ACTIVITY_TELEMETRY_ENDPOINT = "/_ah/api/telemetry/v1/record/host_activity";

    @Override
    @POST
    @Timed
    @Path("/{collectionId}/" + SEND_HOST_ACTIVITY)
    @Consumes(MediaType.APPLICATION_JSON)
    public OperationStatus sendHostActivityTelemetry(@NotNull @Positive @PathParam("collectionId") Long collectionId, String telemetryJson) throws AppException {
        // Air-gapped mode reports success, so callers treat skipped telemetry the same as sent
        // telemetry.
        if (GlobalState.isAirGapped()) {
            LOGGER.info("Not sending telemetry data because internet connectivity is disabled.");
            return new OperationStatus(HttpStatus.SC_OK, "OK");
        }
        // This check repeats the client-side one because the endpoint can also be called directly
        // over REST.
        if (StringUtils.isBlank(telemetryJson)) {
            LOGGER.warn("Telemetry JSON for collection " + collectionId + " is empty");
            return new OperationStatus(HttpStatus.SC_BAD_REQUEST, "Telemetry JSON is empty");
        }
        try {
            CTCloudApiClient telemetryEndpoint = new CTCloudApiClient(HOST_ACTIVITY_TELEMETRY_ENDPOINT, collectionId);
            // The handler reads the whole response body into a string and maps it to
            // TeleMetryResultBean with a new ObjectMapper for each response.
            CTCloudApiClient.ResponseHandlerFunction<CloseableHttpResponse, TeleMetryResultBean> responseHandler
                = (CloseableHttpResponse response) -> {

                    ObjectMapper mapper = new ObjectMapper();
                    ObjectReader reader  = mapper.reader().forType(TeleMetryResultBean.class);
                    return reader.readValue(EntityUtils.toString(response.getEntity()));
                };

            // Only CTCloudException is caught here; other runtime exceptions pass up to the JAX-RS
            // layer instead of becoming an OperationStatus.
            TeleMetryResultBean bean = telemetryEndpoint.doPostRequest(true, true, telemetryJson, responseHandler);
        } catch (CTCloudException ex) {
            LOGGER.error( "CTCloud request Threat analytics failed. {}", ex.getErrorDetails(), ex);
            // The exception message becomes the status text sent back to the client.
            return new OperationStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
        }
        return new OperationStatus(HttpStatus.SC_OK, "OK");
    }
}
