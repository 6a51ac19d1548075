/*
 * Builds the single-language text form that the descrser columns hold.
 */
package de.vw.exam.server.data.design.util;

import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public final class SOGetterSetter {
  private SOGetterSetter() {
  }

  /**
   * A text in one language, in the form that the descrser columns hold: {@code <text>...</text>}.
   */
  public static String serializeSingleLangText(final String text) {
    final StringWriter sw = new StringWriter();
    try {
      final XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
      // writeStartDocument is never called, so no XML declaration is written. writeCharacters
      // escapes markup, so a<b becomes <text>a&lt;b</text>.
      writer.writeStartElement("text");
      writer.writeCharacters(text);
      writer.writeEndElement();
      writer.close();
    } catch (final XMLStreamException e) {
      // The exception is wrapped as unchecked, so callers need no catch.
      throw new IllegalStateException(e);
    }
    return sw.toString();
  }
}
