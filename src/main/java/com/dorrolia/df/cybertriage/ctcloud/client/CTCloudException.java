/*
 * Signals a failed request to the cloud service through one ErrorCode. The code's description is
 * passed to the base exception as the message and is also what getErrorDetails returns, so both
 * give the same text. A cause can be attached when the failure came from a lower-level exception.
 */
package com.dorrolia.df.cybertriage.ctcloud.client;

import com.dorrolia.df.cybertriage.core.exception.CTBaseException;

/**
 * Failure of a request to the vendor cloud service, with the kind of failure as an error code.
 */
public class CTCloudException extends CTBaseException {

    /**
     * Kinds of failure, mostly derived from the HTTP status of the answer.
     */
    public enum ErrorCode {
        /**
         * Each constant carries the user-facing text that becomes the message of every exception
         * made with it.
         */
        BAD_REQUEST("The cloud service rejected the request."),
        INVALID_KEY("The license key was not accepted by the cloud service."),
        UN_AUTHORIZED("This license is not authorized to use the cloud service."),
        PROXY_UNAUTHORIZED("The proxy server requires authentication. Check the proxy credentials in the options."),
        TEMP_UNAVAILABLE("The cloud service is temporarily unavailable. Please try again later."),
        GATEWAY_TIMEOUT("The cloud service did not answer in time. Please try again later."),
        NETWORK_ERROR("The cloud service could not be reached. Check the network and proxy settings."),
        UNKNOWN("An unexpected error occurred while contacting the cloud service.");

        private final String description;

        ErrorCode(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    private final ErrorCode errorCode;

    /**
     * errorCode must not be null: its description is read before anything is stored, so null
     * throws a NullPointerException.
     */
    public CTCloudException(ErrorCode errorCode) {
        super(errorCode.getDescription());
        this.errorCode = errorCode;
    }

    public CTCloudException(ErrorCode errorCode, Throwable cause) {
        super(errorCode.getDescription(), cause);
        this.errorCode = errorCode;
    }

    /**
     * @return text for the user that says what went wrong and, where possible, what to do
     */
    public String getErrorDetails() {
        return errorCode.getDescription();
    }
}
