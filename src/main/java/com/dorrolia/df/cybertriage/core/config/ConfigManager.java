package com.dorrolia.df.cybertriage.core.config;

import com.dorrolia.df.cybertriage.api.services.config.Credential;
import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.api.services.model.ResultWrapper;
import com.dorrolia.df.cybertriage.exception.AppException;

import javax.validation.constraints.NotNull;
import javax.ws.rs.QueryParam;

public interface ConfigManager {

    ResultWrapper<Integer> getCollectionToolCommunicationPortNumber() throws AppException;

    OperationStatus updateCollectionToolCommunicationPortNumber(@NotNull @QueryParam("port-number") Integer portNumber) throws AppException;

    /**
     * Look up the REST-Api-Key for the user upon correct validation of the argument credential object.
     * @param credential -- incoming credential object for validation
     * @return -- containing the rest API Key.
     * @throws AppException
     */

    ResultWrapper<String> getRestAPIKey(Credential credential) throws  AppException;

    ResultWrapper<String> getServerVersion() throws AppException;

    ResultWrapper<Boolean> isNSRLConfigured();

    ResultWrapper<Boolean> isAirGapped();

    /**
     * Returns the singleton instance, client or server depending on the runtime mode.
     * @return ConfigManager - singleton
     */
    static ConfigManager getInstance() {
        // Holder is initialized on first call, so LocalRuntimeConfigMgr must already be
        // initialized; otherwise getRuntimeConfig throws IllegalStateException.
        return Holder.instance;
    }

    /**
     * Builds a fresh client bound to the given host and port on every call; this is not the shared
     * singleton.
     */
    static ConfigManager getClientInstance(String serverHost, String portNo) {
        return new ConfigManagerClientImpl(serverHost, portNo);
    }



    /**
     * The runtime mode is read once, so a later mode change does not swap the instance.
     */
    static class Holder {
        static ConfigManager instance = (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) ?
                new ConfigManagerClientImpl() : new ConfigManagerServerImpl();
    }

}
