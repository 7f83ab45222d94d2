/*
 * REST client that downloads reports from the server's /api/generate-report endpoints. Each method
 * sends the GET request right away, sending the REST API key header, and wraps the response body
 * in a StreamingOutput. That output copies the body in 1 MiB chunks to whatever stream the caller
 * supplies. Request errors surface at call time as an AppException with status 500; read errors
 * surface later, from write.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.client.AbstractRESTApiClient;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportManagerClientImpl extends AbstractRESTApiClient implements ReportManager {

	private final static Logger LOGGER = LoggerFactory.getLogger(ReportManagerClientImpl.class);

	/**
	 * Template with two %s placeholders, handed to the base client.
	 */
	private final static String urlTemplate = "https://%s:%s/api/generate-report";

	public ReportManagerClientImpl() {
		super(urlTemplate);
	}

	public ReportManagerClientImpl(String serverHost, String portNo) {
		super(urlTemplate, serverHost, portNo);
	}

	@Override
	public StreamingOutput generateSessionReport(Long collectionId, ReportFormat format) throws AppException {
		try {
			// Requests collection/<id>?format=<format>, the same path the server resource maps as
			// collection/{collectionId}.
			final InputStream inputStream = getResourceTarget().path("collection").path(collectionId.toString()).queryParam("format", format).request().header("restApiKey", GlobalState.getRestAPIKey())
					.get(InputStream.class);

			return new StreamingOutput() {

				@Override
				public void write(OutputStream out) throws IOException, WebApplicationException {
					try {
						// A fresh 1048576-byte (1 MiB) buffer is allocated for each write call.
						byte[] buffer = new byte[1048576];
						int bytesRead = 0;
						while ((bytesRead = inputStream.read(buffer)) != -1) {
							out.write(buffer, 0, bytesRead);
							// Flushing after each chunk pushes data on to the caller as it
							// arrives.
							out.flush();
						}
					} catch (IOException e) {
						// Read errors are logged and rethrown, so the caller does not see a
						// truncated report as a normal end. The input is always closed.
						LOGGER.error("Error :: Get IOException when reading report input stream", e);
						throw e;
					} finally {
						inputStream.close();
					}
				}
			};
		} catch (Throwable ex) {
			LOGGER.error("Error :: Get Error downloading collection report from server", ex);
			throw new AppException(500, "Error downloading collection report from server", ex);
		}
	}

	@Override
	public StreamingOutput generateIncidentReport(Long incidentId, ReportFormat format) throws AppException {
		try {
			// Same flow as generateSessionReport, but for incident/<id>.
			final InputStream inputStream = getResourceTarget().path("incident").path(String.valueOf(incidentId)).queryParam("format", format).request().header("restApiKey", GlobalState.getRestAPIKey())
					.get(InputStream.class);

			return new StreamingOutput() {

				@Override
				public void write(OutputStream out) throws IOException, WebApplicationException {
					try {
						byte[] buffer = new byte[1048576];
						int bytesRead = 0;
						while ((bytesRead = inputStream.read(buffer)) != -1) {
							out.write(buffer, 0, bytesRead);
							out.flush();
						}
					} catch (IOException e) {
						LOGGER.error("Error :: Get IOException when reading report input stream", e);
						throw e;
					} finally {
						inputStream.close();
					}
				}
			};
		} catch (Throwable ex) {
			LOGGER.error("Error :: Get Error downloading incident report from server", ex);
			throw new AppException(500, "Error downloading incident report from server", ex);
		}
	}
}
