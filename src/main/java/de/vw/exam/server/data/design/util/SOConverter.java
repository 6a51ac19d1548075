/*
 * Turns any JAXB-annotated object into an XML string.
 */
package de.vw.exam.server.data.design.util;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Writes serialized objects as the XML text that the *ser columns hold.
 */
public class SOConverter {
  public String doSerializeSO(final Object so) throws IOException {
    try {
      final StringWriter sw = new StringWriter();
      // A new context is built on every call from the runtime class, so that class needs
      // @XmlRootElement or marshal throws. Any JAXBException is rethrown as an IOException.
      JAXBContext.newInstance(so.getClass()).createMarshaller().marshal(so, sw);
      return sw.toString();
    } catch (final JAXBException e) {
      throw new IOException("Cannot serialize " + so.getClass().getSimpleName(), e);
    }
  }
}
