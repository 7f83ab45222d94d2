/*
 * Rejects REST requests that lack the right API key. filter reads the restApiKey header and
 * answers 400 with a JSON error body when the header is missing or empty. It answers 401 when the
 * value does not equal the key held in GlobalState. Requests that pass are left untouched and go
 * on to their resource.
 */
package com.dorrolia.df.cybertriage.api.services.security;

import com.dorrolia.df.cybertriage.GlobalState;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Authenticator
public class AuthenticateFilter implements ContainerRequestFilter {

    final private static Logger LOGGER = LoggerFactory.getLogger(AuthenticateFilter.class);

    public static final String PARAM_API_KEY = "restApiKey";

    @Override
    public void filter(ContainerRequestContext context) throws IOException {

        String auth = context.getHeaders().getFirst(PARAM_API_KEY);

        // A missing header reaches this branch as null from getFirst, and an empty value reaches
        // it as "". Both get the 400 response, not the 401.
        if(StringUtils.isEmpty(auth)) {
            context.abortWith(responseMissingParameter(PARAM_API_KEY));
            // Without this return, authenticate would still run and a second abort would be
            // attempted.
            return;
        }

        boolean isAuthenticated = authenticate(auth);
        if (! isAuthenticated) {
            LOGGER.error("AUTHENTICATION FAILURE. Reason: invalid REST Api key.");
            context.abortWith(responseUnauthorized());
        }
    }

    private Response responseMissingParameter(String name) {
        return Response
                .status(Response.Status.BAD_REQUEST)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(String.format("{\"Error\" : \"%s\"}", "Header Parameter "+ name + " is required.")).build();
    }
    
    private Response responseUnauthorized() {
        return Response
                .status(Response.Status.UNAUTHORIZED)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(String.format("{\"Error\" : \"%s\"}", "Unauthorized.")).build();
    }

    /**
     * Passes only when both strings are non-blank and exactly equal. If the key in GlobalState is
     * blank, every request that sends a key gets 401.
     */
    private boolean authenticate(String auth) {
        String restApiKey = GlobalState.getRestAPIKey();
        return StringUtils.isNoneBlank(auth, restApiKey)
                && auth.equals(restApiKey);
    }
   
}
