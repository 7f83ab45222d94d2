/*
 * Exposes two admin endpoints under /api/admin. One asks the service to shut down by posting an
 * event to the global event manager and answers at once. The other reports health from the
 * Dropwizard environment supplied at construction.
 */
package com.dorrolia.df.cybertriage.api.services.resources;

import com.dorrolia.df.cybertriage.api.services.view.HealthView;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.CTServiceShutdownRequestEvent;
import com.codahale.metrics.annotation.Timed;

import io.dropwizard.setup.Environment;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/api/admin")
public class AdminResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdminResource.class);
    /**
     * Kept so that every status request can build a new HealthView from the live environment.
     */
    private final Environment environment;

    /**
     * Constructor
     */
    public AdminResource(Environment environment) {
        this.environment = environment;
    }

    /**
     * Request shutdown of service
     *
     * @return Response
     */
    @GET
    @Timed
    @Path("/service-shutdown")
    public Response requestServiceShutdown() {

        // The shutdown is only requested here. The event is posted and this method returns without
        // waiting for anything to stop.
        GlobalEventManager.get().postEvent(new CTServiceShutdownRequestEvent());
        // 202 Accepted means the request was taken, not that the service has already stopped.
        return Response.status(Response.Status.ACCEPTED).type(MediaType.TEXT_PLAIN).entity("Shutdown request accepted.").build();
    }

    /**
     * Gets Health of service
     *
     * @return Response
     */
    @GET
    @Timed
    @Path("/service-status")
    public HealthView requestServiceStatus() {

        // A new view is built on each call, so the report reflects the environment at request
        // time.
        return new HealthView(environment);
    }
}
