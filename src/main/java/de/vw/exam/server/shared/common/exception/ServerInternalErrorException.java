/*
 * Unchecked exception whose message is built from a message and an optional detail.
 */
package de.vw.exam.server.shared.common.exception;

/**
 * An internal failure; the detail, where given, follows the message.
 */
public class ServerInternalErrorException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public ServerInternalErrorException(final String message, final String detail, final Throwable cause) {
    // With message "Export failed" and detail "no domain", the text reads "Export failed: no
    // domain"; a null detail leaves the message as it is.
    super(detail == null ? message : message + ": " + detail, cause);
  }
}
