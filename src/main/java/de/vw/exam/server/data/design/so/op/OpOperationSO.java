/*
 * Maps the operation root element to its list of arg elements, in list order.
 */
package de.vw.exam.server.data.design.so.op;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The arguments of an operation, as serialized in argsser.
 */
@XmlRootElement(name = "operation")
@XmlAccessorType(XmlAccessType.FIELD)
public class OpOperationSO {
  @XmlElement(name = "arg")
  private final List<OpArgumentSO> args = new ArrayList<>();

  public List<OpArgumentSO> getArgs() {
    return this.args;
  }
}
