/*
 * Server-side ConfigManager, published as a JAX-RS resource under "/api/app-config" that produces
 * JSON. It reads the collection tool port and the REST API key from the system data-definition
 * store behind CoreDatabaseProvider. It compares credentials against the local RuntimeConfig and
 * reports NSRL, version and air-gapped state from their own sources. Only validate-credentials
 * lacks @Authenticator; it returns the stored key once the userId and password match, and the
 * client then sends that key as its restApiKey header.
 */
package com.dorrolia.df.cybertriage.core.config;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.api.services.config.Credential;
import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.api.services.model.ResultWrapper;
import com.dorrolia.df.cybertriage.api.services.security.Authenticator;
import com.dorrolia.df.cybertriage.core.Constants;
import com.dorrolia.df.cybertriage.core.CoreDatabaseProvider;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.malware.NsrlDatabase;
import com.codahale.metrics.annotation.Timed;

import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Produces(MediaType.APPLICATION_JSON)
@Path("/api/app-config")
public class ConfigManagerServerImpl implements ConfigManager {
    private static final Logger LOGGER  = LoggerFactory.getLogger(ConfigManagerServerImpl.class);

    /**
     * Package-private constructor: ConfigManager.Holder builds the instance when the runtime mode
     * is not CLIENT.
     */
    ConfigManagerServerImpl() {

    }

    @Override
    @Authenticator
    @GET
    @Timed
    @Path("collectiontool-comm-port")
    @Produces(MediaType.APPLICATION_JSON)
    public ResultWrapper<Integer> getCollectionToolCommunicationPortNumber() throws AppException {
        /*
        Lookup the port number from the system data-definition category in db.
         */
        Integer portNumber = Constants.DEFAULT_INGEST_PORT;
        // With no database available, the default port is returned instead of an error.
        if (Objects.isNull(CoreDatabaseProvider.get())) return new ResultWrapper<>(portNumber);
        try {
            // A missing, blank or unparsable stored value, or a TskCoreException, leaves the
            // default in place. For example, a stored "abc" logs a NumberFormatException and
            // DEFAULT_INGEST_PORT is returned.
            String pno = CoreDatabaseProvider.get().getSystemDdProvider().getInfoValueString(FieldName.COLLECTION_TOOL_PORT_NUM);
            if (StringUtils.isNotBlank(pno)) {
                try {
                    portNumber = Integer.parseInt(pno);
                } catch(NumberFormatException ex) {
                    LOGGER.error("Error converting portnumber to integer {}", pno, ex);
                }
            }

        } catch (TskCoreException ex) {
            LOGGER.error("Error looking up collection tool communication port number", ex);
        }
        return new ResultWrapper<>(portNumber);

    }

    @Override
    @PUT
    @Timed
    @Path("collectiontool-comm-port")
    @Authenticator
    public OperationStatus updateCollectionToolCommunicationPortNumber(@NotNull @QueryParam("port-number") Integer portNumber) throws AppException {
        // The bounds are exclusive, so the accepted values are 1025 through 65534 plus 80 and 443.
        // For example, 8080 is stored, while 1024 and 65535 take the else branch.
        if (((portNumber > 1024) && (portNumber < 65535))|| (portNumber == 80) || (portNumber == 443)) {
            try {
                // The port is stored as a string under COLLECTION_TOOL_PORT_NUM, which is the same
                // field the getter parses back.
                CoreDatabaseProvider.get().getSystemDdProvider().updateInfoValueString(FieldName.COLLECTION_TOOL_PORT_NUM, String.valueOf(portNumber));
                return new OperationStatus(Response.Status.OK.getStatusCode(), "Port number updated to " + portNumber);
            } catch (TskCoreException ex) {
                LOGGER.error("Error updating collection tool communication port number", ex);
                throw new AppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Error updating collection tool communication port number", ex);
            }
        } else {
            // A rejected port is reported through the returned OperationStatus, which carries code
            // 500, rather than by throwing.
            return new OperationStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Port number is outside of valid range. Please use a port number between 1024 - 65535 or ports 80, 443 ");
        }
    }

    /**
     * Look up the REST-Api-Key for the user upon correct validation of the argument credential object.
     */
    @Override
    @POST
    @Timed
    @Path("validate-credentials")
    @Consumes(MediaType.APPLICATION_JSON)
    public ResultWrapper<String> getRestAPIKey(Credential credential) throws  AppException {
        // Null checks come first so that the equals calls below cannot hit a null credential or a
        // null field.
        if (Objects.isNull(credential) || Objects.isNull(credential.getUserId()) || Objects.isNull(credential.getPassword())) {
            throw new AppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Credentials required for looking up API Key.");
        }
        String serverUserId = LocalRuntimeConfigMgr.getRuntimeConfig().getUserId();
        // The expected password is looked up by the server host name stored in the runtime config.
        String serverPassword = LocalRuntimeConfigMgr.getRuntimeConfig().getPassword(LocalRuntimeConfigMgr.getRuntimeConfig().getServerHostName());
        // Both values must match exactly under String.equals, so case counts; any mismatch is
        // rejected with 401.
        if (!credential.getUserId().equals(serverUserId) || !credential.getPassword().equals(serverPassword)) {
            LOGGER.error("AUTHENTICATION FAILURE. Reason: invalid user credentials - userId or password does not match.");
            throw new AppException(Response.Status.UNAUTHORIZED.getStatusCode(), "Invalid user credentials - userId or password does not match.");
        }
        try {
            String key = CoreDatabaseProvider.get().getSystemDdProvider().getInfoValueString( FieldName.REST_API_KEY);
            // A blank or absent stored key falls through to the final throw, so callers get either
            // a non-blank key or an AppException.
            if (StringUtils.isNotBlank(key)) {
                return new ResultWrapper<>(key);
            }
        } catch (TskCoreException ex) {
            LOGGER.error("Error looking up API Key", ex);
            throw new AppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Error looking up API Key", ex);
        }
        throw new AppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Error looking up Api key");

    }

    @Override
    @Authenticator
    @GET
    @Timed
    @Path("server-version")
    @Produces(MediaType.APPLICATION_JSON)
    public ResultWrapper getServerVersion() {
        // Needs no database: it returns the application version as a string.
        return new ResultWrapper<>(VersionInfo.getAppVersion().toString());
    }

    @Override
    @Authenticator
    @GET
    @Timed
    @Path("nsrl-configured")
    public ResultWrapper<Boolean> isNSRLConfigured() {
        // Returns true when NsrlDatabase reports that a path has been set.
        return new ResultWrapper<>(NsrlDatabase.getInstance().isNSRLPathSet());
    }

    @Override
    @Authenticator
    @GET
    @Timed
    @Path("air-gapped")
    public ResultWrapper<Boolean> isAirGapped() {
        // getRuntimeConfig throws IllegalStateException if LocalRuntimeConfigMgr has not been
        // initialized.
        boolean airGapped = LocalRuntimeConfigMgr.getRuntimeConfig().isAirGapped();
        return new ResultWrapper<>(airGapped);
    }

}
