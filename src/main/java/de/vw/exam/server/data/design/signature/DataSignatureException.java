/*
 * An unchecked error for a signature check that failed.
 */
package de.vw.exam.server.data.design.signature;

import de.vw.exam.server.shared.common.FullNameStringFetcher;

/**
 * A signed column whose data no longer matches its signature.
 */
public class DataSignatureException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public DataSignatureException(final FullNameStringFetcher element, final String kind, final String field,
      final Throwable cause) {
    // For element Pkg.Op, kind Operation and field Arguments, the message reads: Invalid signature
    // of element Pkg.Op (Operation), column Arguments.
    super("Invalid signature of element " + element + " (" + kind + "), column " + field, cause);
  }
}
