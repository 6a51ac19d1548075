/*
 * Holds a user's name, fixed at construction; the authorization service returns it as the current
 * user.
 */
package de.vw.exam.server.data.design.po.authorization;

public class XmAuthUserPO {
  private final String name;

  public XmAuthUserPO(final String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }
}
