/*
 * Maps one arg element, with name and mechanism attributes, through JAXB field access.
 */
package de.vw.exam.server.data.design.so.op;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One argument of an operation, as serialized in argsser.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OpArgumentSO {
  @XmlAttribute
  private String name;
  @XmlAttribute
  private ArgumentMechanism mechanism;

  public String getName() {
    return this.name;
  }

  public ArgumentMechanism getMechanism() {
    return this.mechanism;
  }
}
