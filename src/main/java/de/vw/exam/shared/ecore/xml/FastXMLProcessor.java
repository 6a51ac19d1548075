/*
 * Turns XML text back into OpOperationSO or VersionConfigPropertiesSO objects through one JAXB
 * context built when the object is made. Each call creates its own unmarshaller. Null or empty
 * text gives null, and any reading error comes out as an IOException.
 */
package de.vw.exam.shared.ecore.xml;

import de.vw.exam.server.data.design.so.op.OpOperationSO;
import de.vw.exam.server.data.design.so.vc.VersionConfigPropertiesSO;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Reads the XML text of a serialized object back into the object.
 */
public class FastXMLProcessor {
  private final JAXBContext context;

  public FastXMLProcessor() {
    try {
      // Only these two classes are bound in the context.
      this.context = JAXBContext.newInstance(OpOperationSO.class, VersionConfigPropertiesSO.class);
    } catch (final JAXBException e) {
      // If the context cannot be built, the constructor fails with an unchecked exception and no
      // processor exists.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Null for null or empty text; IOException for text that is no serialized object.
   */
  public Object convertToEObject(final String xml) throws IOException {
    if (xml == null || xml.isEmpty()) {
      return null;
    }
    try {
      // A fresh unmarshaller is made on every call, because JAXB unmarshallers are not thread-safe
      // while the shared context is.
      return this.context.createUnmarshaller().unmarshal(new StringReader(xml));
    } catch (final JAXBException e) {
      // Malformed text such as "<operation" ends here, and the JAXB exception is kept as the
      // cause.
      throw new IOException("Cannot read serialized object", e);
    }
  }
}
