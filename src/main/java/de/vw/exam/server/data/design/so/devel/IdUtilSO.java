/*
 * Builds the XML ids of operation arguments.
 */
package de.vw.exam.server.data.design.so.devel;

import de.vw.exam.server.data.design.so.op.OpArgumentSO;

public final class IdUtilSO {
  private IdUtilSO() {
  }

  /**
   * The argument's XML id: its operation's XML id, a dot and its name.
   */
  public static String convertArgumentId2XML(final String operationXmlId, final OpArgumentSO argument) {
    // For operation id Pkg.Op and argument x, the result is Pkg.Op.x. A null name gives the text
    // null.
    return operationXmlId + "." + argument.getName();
  }
}
