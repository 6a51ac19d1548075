/*
 * Builds empty serialized objects.
 */
package de.vw.exam.server.data.design.so.common;

import de.vw.exam.server.data.design.so.vc.VersionConfigPropertiesSO;

public final class EmptySOFactory {
  private EmptySOFactory() {
  }

  public static VersionConfigPropertiesSO getEmptyVersionConfigPropertiesSO() {
    // Returns a new object on each call, with abstract left false because that is the field's
    // default.
    return new VersionConfigPropertiesSO();
  }
}
