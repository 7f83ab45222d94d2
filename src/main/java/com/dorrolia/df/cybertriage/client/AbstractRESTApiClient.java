/*
 * Base for clients of the server's REST API. Each subclass passes a URL template with two %s
 * slots, and the constructor fills them with host and port to build a single WebTarget. Subclasses
 * then extend that target with paths. logOperationStatus turns the error body of a failed call
 * into log lines.
 */
package com.dorrolia.df.cybertriage.client;

import com.dorrolia.df.cybertriage.api.services.RestClient;
import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.exception.AppException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractRESTApiClient {

	final private static Logger LOGGER = LoggerFactory.getLogger( AbstractRESTApiClient.class );

	private final String serverHost;
	private final String portNo;
	private final Client restClient;
	private final String resourceURL;
	private final WebTarget resourceTarget;

	/**
	 * When the caller gives none, host and port come from the local runtime config.
	 */
	public AbstractRESTApiClient(String urlTemplate) {
		this(urlTemplate,
				LocalRuntimeConfigMgr.getRuntimeConfig().getServerHostName(),
				LocalRuntimeConfigMgr.getRuntimeConfig().getRestApiPort().toString());
	}
	public AbstractRESTApiClient(String urlTemplate, String serverHost, String portNo) {
		this.serverHost = serverHost;
		this.portNo = portNo;
		restClient = RestClient.get();
		resourceURL = String.format(urlTemplate, serverHost, portNo);
		resourceTarget = restClient.target(resourceURL);
	}

	public WebTarget getResourceTarget() {
		return resourceTarget;
	}

	/**
	 * Reads a body only from a WebApplicationException, as an OperationStatus, and ignores other
	 * exception types. Any failure while reading or logging that body is logged and swallowed
	 * here.
	 */
	void logOperationStatus(Throwable ex) throws AppException {
		if (ex instanceof WebApplicationException ) {
			try {
				OperationStatus os = ((WebApplicationException) ex).getResponse().readEntity(OperationStatus.class);
				LOGGER.error("Operation Error  Code: {}. Status: {}. Msg: {}",os.getErrorCd(), os.getStatus(), os.getMessage());
				LOGGER.debug(os.getDebugStackTraceMessage());
			} catch (Throwable exx) {
			   LOGGER.error("Error ::  ", exx);
			}
		}

	}

}
