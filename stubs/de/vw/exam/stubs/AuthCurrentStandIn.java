/*
 * Returns a new user object on each call, and read checks never throw.
 */
package de.vw.exam.stubs;

import de.vw.exam.server.bo.authorization.api.IAuthCurrent;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;

import java.util.Set;

/**
 * Stand-in for the server's authorization service, which is not part of this component: the
 * current user is named by the setting exam.user (else the operating system's user), and every
 * id is readable.
 */
public class AuthCurrentStandIn implements IAuthCurrent {
  @Override
  public XmAuthUserPO getCurrentUser() {
    return new XmAuthUserPO(System.getProperty("exam.user", System.getProperty("user.name")));
  }

  @Override
  public void checkReadable(final Set<Long> ids) {
    // every id is readable
  }
}
