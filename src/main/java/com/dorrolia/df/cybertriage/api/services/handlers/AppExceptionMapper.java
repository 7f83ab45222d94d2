/*
 * Turns an AppException thrown by a JAX-RS resource into a JSON response. The HTTP status comes
 * from the exception, the body is an OperationStatus built from it, and each mapped exception is
 * counted on a metrics meter.
 */
package com.dorrolia.df.cybertriage.api.services.handlers;

import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

public class AppExceptionMapper implements  ExceptionMapper<AppException> {

  private final Meter exceptions;

  public AppExceptionMapper(MetricRegistry metrics) {
    this.exceptions = metrics.meter(MetricRegistry.name(getClass(), "app.exceptions"));
  }

  @Override
  public Response toResponse(AppException ex) {
    exceptions.mark();
    return Response.status(ex.getStatus()).entity(new OperationStatus(ex))
      .type(MediaType.APPLICATION_JSON).build();
  }
}
