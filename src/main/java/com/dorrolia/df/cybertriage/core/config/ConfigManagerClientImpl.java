/*
 * Client-side ConfigManager that answers every call by sending HTTPS requests to the server's
 * "/api/app-config" resource, adding a per-method action path segment. Every request except
 * credential validation carries the "restApiKey" header taken from GlobalState. getRestAPIKey
 * posts the credential without that header, because that call is how the key is obtained in the
 * first place. The port, key and version methods turn any failure into an AppException with status
 * 500. The NSRL and air-gapped checks log the failure and return false instead.
 */
package com.dorrolia.df.cybertriage.core.config;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.api.services.config.Credential;
import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.api.services.model.ResultWrapper;
import com.dorrolia.df.cybertriage.client.AbstractRESTApiClient;
import com.dorrolia.df.cybertriage.exception.AppException;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConfigManagerClientImpl extends AbstractRESTApiClient implements ConfigManager {
    private static final Logger LOGGER  = LoggerFactory.getLogger(ConfigManagerClientImpl.class);
    /**
     * Format string with two %s slots. The two-argument constructor hands it to the base class
     * together with the host and port.
     */
    private static final String urlTemplate = "https://%s:%s/api/app-config";
    private final String serverVersionAction = "server-version";
    private final String validateCredentialsAction = "validate-credentials";
    private final String collectionToolPortAction = "collectiontool-comm-port";
    private final String nsrlConfiguredAction = "nsrl-configured";
    private final String airGappedAction = "air-gapped";

    /**
     * Used by ConfigManager.Holder in CLIENT mode; only the template is passed here, so host and
     * port come from the base class.
     */
    ConfigManagerClientImpl() {
        super(urlTemplate);
    }
    /**
     * Used by ConfigManager.getClientInstance when the caller names the server host and port
     * explicitly.
     */
    ConfigManagerClientImpl(String serverHost, String portNo) {
        super(urlTemplate,serverHost, portNo);
    }

    @Override
    public ResultWrapper<Integer> getCollectionToolCommunicationPortNumber() throws AppException {
        try {

            // The response is read as the raw ResultWrapper class, so the Integer type argument is
            // not enforced on the payload at this point.
            ResultWrapper<Integer > resultWrapper
                    = getResourceTarget()
                    .path(collectionToolPortAction)
                    .request(MediaType.APPLICATION_JSON).header("restApiKey", GlobalState.getRestAPIKey())
                    .get(ResultWrapper.class);
            return resultWrapper;

        } catch (Throwable ex) {
            LOGGER.error("Error :: Get CollectionTool Communication Port Number", ex);
            throw new AppException(500, "Error invoking Collection Tool Communication Port API", ex);
        }
    }

    @Override
    public OperationStatus updateCollectionToolCommunicationPortNumber(Integer portNumber) throws AppException{
        try {
            // The port goes in the "port-number" query parameter with an empty text body.
            // String.valueOf on a null Integer sends the text "null".
            OperationStatus operationStatus = getResourceTarget()
                    .path(collectionToolPortAction)
                    .queryParam("port-number", String.valueOf(portNumber))
                    .request(MediaType.APPLICATION_JSON).header("restApiKey", GlobalState.getRestAPIKey())
                    .put(Entity.text(""), OperationStatus.class);
            return operationStatus;
        } catch (Throwable ex) {
            LOGGER.error("Error :: Error updating collection tool communication port number. ", ex);
            throw new AppException(500, "Error updating collection tool communication port number.", ex);
        }
    }

    @Override
    public ResultWrapper<String> getRestAPIKey(Credential credential) throws AppException {
        try {
            // No restApiKey header is sent: this request is the one that exchanges a userId and
            // password for the key.
            Invocation.Builder ib = getResourceTarget()
                    .path(validateCredentialsAction)
                    .request(MediaType.APPLICATION_JSON);
            ResultWrapper resp =  ib.post(Entity.entity(credential, MediaType.APPLICATION_JSON), ResultWrapper.class);
            return resp;
       } catch(Throwable ex) {
            LOGGER.error("Error :: Error validating credentials. ", ex);
            throw new AppException(500, "Error validating credentials", ex);
        }
    }

    @Override
    public ResultWrapper<String> getServerVersion() throws AppException {
        try {
            ResultWrapper<String> resultWrapper
                    = getResourceTarget()
                    .path(serverVersionAction)
                    .request(MediaType.APPLICATION_JSON).header("restApiKey", GlobalState.getRestAPIKey())
                    .get(ResultWrapper.class);
            return resultWrapper;
        } catch (Throwable ex) {
            LOGGER.error("Error :: Server version. ", ex);
            throw new AppException(500, "Error invoking server version API", ex);
        }
    }

    @Override
    public ResultWrapper<Boolean> isNSRLConfigured() {
        // Any failure yields false rather than an exception, so an unreachable server reads as
        // NSRL not configured.
        try {
            ResultWrapper<Boolean> resultWrapper
                    = getResourceTarget()
                    .path(nsrlConfiguredAction)
                    .request(MediaType.APPLICATION_JSON).header("restApiKey", GlobalState.getRestAPIKey())
                    .get(ResultWrapper.class);
            return resultWrapper;
        } catch (Throwable ex) {
            LOGGER.error("Error :: GET Local NSRL status. ", ex);
            return new ResultWrapper<>(Boolean.FALSE);
        }
    }

    @Override
    public ResultWrapper<Boolean> isAirGapped() {
        // As with the NSRL check, an error is reported to the caller as not air-gapped.
        try {
            ResultWrapper<Boolean> resultWrapper
                    = getResourceTarget()
                    .path(airGappedAction)
                    .request(MediaType.APPLICATION_JSON).header("restApiKey", GlobalState.getRestAPIKey())
                    .get(ResultWrapper.class);
            return resultWrapper;
        } catch (Throwable ex) {
            LOGGER.error("Error :: GET air gapped status. ", ex);
            return new ResultWrapper<>(Boolean.FALSE);
        }
    }
}
