/*
 * Contract for forwarding a collection's host activity telemetry JSON, plus a lazily created
 * singleton chosen by runtime mode. CLIENT mode gets the REST client that relays to the server.
 * Any other mode gets the server-side resource that posts to the cloud.
 */
package com.dorrolia.df.cybertriage.telemetry;

import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.exception.AppException;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.PathParam;

public interface TelemetryManager {

    /**
     * A path segment placed after the collection id, shared by the client and server so their URLs
     * match.
     */
    String SEND_HOST_ACTIVITY = "client";

    /**
     *
     * @param telemetryJson host activity telemetry JSON
     * @return status : 200 if successful
     * @throws AppException
     */
    OperationStatus sendHostActivityTelemetry(@NotNull @Positive @PathParam("collectionId") Long collectionId, String telemetryJson) throws AppException;

    public static TelemetryManager getInstance() {
        return Holder.instance;
    }

    public static class Holder {

        /**
         * The Holder class is initialized on the first getInstance call, so the runtime mode is
         * read once and the choice stays fixed.
         */
        static final TelemetryManager instance = LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT
                ? new TelemetryManagerClientImpl() : new TelemetryManagerServerImpl();
    }
}
