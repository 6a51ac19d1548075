/*
 * Unchecked exception for an export that cannot go ahead; it keeps the message and the underlying
 * cause.
 */
package de.vw.exam.server.shared.common.exception;

public class ExportNotPossibleException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public ExportNotPossibleException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
