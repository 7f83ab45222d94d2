/*
 * Unchecked exception for transform failures; each of the four constructors hands its message and
 * cause, when given, directly to RuntimeException.
 */
package com.dorrolia.df.cybertriage.core.exception;

public class CTTransformException extends RuntimeException {
    public CTTransformException()                                        {}
    public CTTransformException(String message)                          { super(message); }
    public CTTransformException(Throwable cause)                         { super(cause); }
    public CTTransformException(String message, Throwable cause)         { super(message, cause); }
}
