/*
 * Escapes tab characters as an XML character reference, so "First\trelease" becomes
 * "First&#9;release"; the text must not be null.
 */
package de.vw.exam.shared.ecore.converter;

public final class XmlJavaStringConverter {
  private XmlJavaStringConverter() {
  }

  /**
   * Each tab character becomes the text {@code &#9;}.
   */
  public static String convertJavaTab2Xml(final String text) {
    return text.replace("\t", "&#9;");
  }
}
