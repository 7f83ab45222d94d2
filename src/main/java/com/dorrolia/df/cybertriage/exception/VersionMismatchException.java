/*
 * Subtype of CTBaseException that adds nothing beyond passing one message to its parent.
 */
package com.dorrolia.df.cybertriage.exception;

import com.dorrolia.df.cybertriage.core.exception.CTBaseException;

public class VersionMismatchException extends CTBaseException {
  public VersionMismatchException(String msg) {
    super(msg);
  }
}
