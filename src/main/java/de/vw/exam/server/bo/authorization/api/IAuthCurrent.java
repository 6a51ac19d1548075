/*
 * Gives the exporter the current user and a read check over a set of ids; the check signals a
 * refusal by throwing rather than by returning a result.
 */
package de.vw.exam.server.bo.authorization.api;

import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;

import java.util.Set;

/**
 * The server's authorization service for the current caller; handed in by the caller.
 */
public interface IAuthCurrent {
  XmAuthUserPO getCurrentUser();

  /**
   * Throws for an id that the current user may not read.
   */
  void checkReadable(Set<Long> ids);
}
