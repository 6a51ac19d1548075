/*
 * Carries an element's XML id for use in messages.
 */
package de.vw.exam.server.shared.common;

/**
 * Names an element by its XML id in messages.
 */
public class FullNameStringFetcher {
  private final String xmlId;

  public FullNameStringFetcher(final String xmlId) {
    this.xmlId = xmlId;
  }

  @Override
  public String toString() {
    // String concatenation shows the id itself; a null id shows the text null.
    return this.xmlId;
  }
}
