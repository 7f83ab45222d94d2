/*
 * JAX-RS resource under /api/generate-report, marked with Authenticator. Each method first looks
 * the id up in the cache and throws a 404 AppException when it is missing, so a bad id fails
 * before any body is written. The returned StreamingOutput builds the report only when the
 * framework writes the response. Session reports in CYBOX format are built from threat items;
 * every other session format goes through SessionReportWriterFactory. Failures during writing
 * become a 500 WebApplicationException.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.api.services.security.Authenticator;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.codahale.metrics.annotation.Timed;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.sleuthkit.datamodel.Score;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/api/generate-report")
@Authenticator
public class ReportManagerServerImpl implements ReportManager {

	private final static Logger LOGGER = LoggerFactory.getLogger(ReportManagerServerImpl.class);

	@Override
	@GET
	@Timed
	@Path("collection/{collectionId}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public StreamingOutput generateSessionReport(@NotNull @Positive @PathParam("collectionId") Long collectionId, @NotNull @QueryParam("format") ReportFormat format) throws AppException {

		final Optional<Collection> sessionOpt = CachedCollections.get().getCollection(collectionId);

		if (!sessionOpt.isPresent()) {
			throw new AppException(404, "Collection " + collectionId + " not found");
		}

		final Collection session = sessionOpt.get();

		StreamingOutput stream = new StreamingOutput() {
			@Override
			public void write(OutputStream out) throws IOException, WebApplicationException {
				try {
					// CYBOX output covers NOTABLE items, followed by LIKELY_NOTABLE items, for
					// this collection.
					if (format == ReportFormat.CYBOX) {
						List<ThreatItem> items = new ArrayList<>();
						items.addAll(SessionItemsManager.getInstance().getThreatItems(session.getCollectionId(), Score.Significance.NOTABLE));
						items.addAll(SessionItemsManager.getInstance().getThreatItems(session.getCollectionId(), Score.Significance.LIKELY_NOTABLE));

						CyboxGenerator.writeCyBOXToOutputStream(items, out);
					} else {
						ReportWriter reportWriter = SessionReportWriterFactory.get(format, session);
						// OutputStreamWriter without a charset encodes with the platform default
						// charset.
						Writer writer = new BufferedWriter(new OutputStreamWriter(out));
						reportWriter.writeReport(writer);
						// An IOException from the final flush is dropped and does not reach the
						// 500 handler below.
						try {
							writer.flush();
						} catch (IOException ignored) {
						}
					}
				} catch (Throwable ex) {
					// Wraps every Throwable, Errors included, in a 500 response whose message
					// names the format label and collection id.
					throw new WebApplicationException(String.format("Error generating %s report for collection %d", format.toString(), collectionId), Response.status(500).build());
				}
			}
		};

		return stream;
	}

	@Override
	@GET
	@Timed
	@Path("incident/{incidentId}")
	@Produces({MediaType.APPLICATION_OCTET_STREAM})
	public StreamingOutput generateIncidentReport(@NotNull @Positive @PathParam("incidentId") Long incidentId, @NotNull @QueryParam("format") ReportFormat format) throws AppException {
		final Optional<Incident> incidentOpt = CachedIncidents.get().getIncident(incidentId);

		if (!incidentOpt.isPresent()) {
			throw new AppException(404, "Incident " + incidentId + " not found");
		}

		final Incident incident = incidentOpt.get();

		StreamingOutput stream = new StreamingOutput() {
			@Override
			public void write(OutputStream out) throws IOException, WebApplicationException {
				try {
					// Every incident report is written by IncidentReportWriter.
					ReportWriter reportWriter = new IncidentReportWriter(incident);
					Writer writer = new BufferedWriter(new OutputStreamWriter(out));
					reportWriter.writeReport(writer);
					writer.flush();
				} catch (Exception ex) {
					// This WebApplicationException constructor gives status 500.
					throw new WebApplicationException(String.format("Error generating report for incident %d", incidentId));
				}
			}
		};

		return stream;
	}
}
