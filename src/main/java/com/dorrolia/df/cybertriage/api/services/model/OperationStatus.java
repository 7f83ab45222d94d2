/*
 * Plain Jackson bean: the no-argument constructor and the setters let clients read the JSON back,
 * and the getters name the four JSON keys. The two other constructors let server code set status
 * and message directly, or copy them from an AppException.
 */
package com.dorrolia.df.cybertriage.api.services.model;

import com.dorrolia.df.cybertriage.exception.AppException;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Outcome of a REST operation: the HTTP status, a message and, for failures, an error code and
 * the stack trace of the cause. It is the JSON body of the operations that return no data and of
 * every error answer (AppExceptionMapper, GenericExceptionMapper); clients read it back with
 * readEntity(OperationStatus.class).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OperationStatus {

    /**
     * The HTTP status code, for example 404; it is 0 in an object made with the no-argument
     * constructor until setStatus runs.
     */
    private int status;
    private String message;
    private String errorCd;
    private String debugStackTraceMessage;

    public OperationStatus() {
    }

    public OperationStatus(int status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * Status and message are taken from the exception, and its stack trace is kept for debugging.
     */
    public OperationStatus(AppException ex) {
        this.status = ex.getStatus();
        this.message = ex.getMessage();
        // errorCd stays null on this path, and the full stack trace text, cause chain included,
        // goes into the body.
        this.debugStackTraceMessage = ExceptionUtils.getStackTrace(ex);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorCd() {
        return errorCd;
    }

    public void setErrorCd(String errorCd) {
        this.errorCd = errorCd;
    }

    public String getDebugStackTraceMessage() {
        return debugStackTraceMessage;
    }

    public void setDebugStackTraceMessage(String debugStackTraceMessage) {
        this.debugStackTraceMessage = debugStackTraceMessage;
    }
}
