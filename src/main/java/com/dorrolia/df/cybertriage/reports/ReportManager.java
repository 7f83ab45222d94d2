/*
 * Contract for producing a session or incident report as a stream in the chosen format.
 * getInstance returns one shared instance, created on first use through the holder class. In
 * CLIENT mode it is the REST client, and in any other mode it is the server resource.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.exception.AppException;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.StreamingOutput;

public interface ReportManager {

	StreamingOutput generateSessionReport(@NotNull @Positive @PathParam("collectionId") Long sessionId, @NotNull @QueryParam("format") ReportFormat format) throws AppException;

	StreamingOutput generateIncidentReport(@NotNull @Positive @PathParam("incidentId") Long incidentId, @NotNull @QueryParam("format") ReportFormat format) throws AppException;

	static ReportManager getInstance() {
		return Holder.instance;
	}

	static class Holder {
		/**
		 * The runtime mode is read once, when Holder is first initialized, so later mode changes
		 * do not switch the implementation.
		 */
		static ReportManager instance = (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) ? new ReportManagerClientImpl() : new ReportManagerServerImpl();
	}

}
