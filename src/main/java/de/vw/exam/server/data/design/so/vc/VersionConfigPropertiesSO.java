/*
 * Maps a configuration's properties to a versionConfigProperties root element.
 */
package de.vw.exam.server.data.design.so.vc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The properties of a model configuration, as serialized in propser.
 */
@XmlRootElement(name = "versionConfigProperties")
@XmlAccessorType(XmlAccessType.FIELD)
public class VersionConfigPropertiesSO {
  @XmlAttribute(name = "abstract")
  private boolean isAbstract;

  public void setAbstract(final boolean isAbstract) {
    this.isAbstract = isAbstract;
  }
}
