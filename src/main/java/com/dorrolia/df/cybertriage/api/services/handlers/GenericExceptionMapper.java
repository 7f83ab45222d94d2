/*
 * Fallback JAX-RS mapper for any Throwable. It counts the error on a meter, logs it with its stack
 * trace, and answers with a JSON OperationStatus carrying error code 5000 and the exception's
 * message. The HTTP status comes from a WebApplicationException's own response, otherwise it is
 * 500.
 */
package com.dorrolia.df.cybertriage.api.services.handlers;

import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericExceptionMapper implements ExceptionMapper<Throwable> {
  private static final Logger LOGGER = LoggerFactory.getLogger(GenericExceptionMapper.class);

  private final Meter exceptions;

  public GenericExceptionMapper(MetricRegistry metrics) {
    this.exceptions = metrics.meter(MetricRegistry.name(getClass(), "exceptions"));
  }

  public Response toResponse(Throwable ex) {
    exceptions.mark();
    OperationStatus errorMessage = new OperationStatus();
    setHttpStatus(ex, errorMessage);
    errorMessage.setErrorCd("5000");
    errorMessage.setMessage(ex.getMessage());
    LOGGER.error("Error occurred while processing request ", ex);
    return Response.status(errorMessage.getStatus()).entity(errorMessage)
      .type(MediaType.APPLICATION_JSON).build();
  }

  private void setHttpStatus(Throwable ex, OperationStatus errorMessage) {
    // A WebApplicationException already carries its intended status, for example 404, and that
    // status is kept instead of becoming 500.
    if (ex instanceof WebApplicationException) {
      errorMessage.setStatus(((WebApplicationException)ex).getResponse().getStatus());
    } else {
      errorMessage.setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
  }
}
