package de.vw.exam.server.bo.modelling.modelapi.api;

import de.vw.exam.server.data.design.po.ParentHierarchy;

import java.util.Set;

/**
 * The server's model API; handed in by the caller.
 */
public interface IModelAPI {
  /**
   * Adds the ids of the parents of the given elements to ids.
   */
  void addParentHierarchy(Set<Long> ids, ParentHierarchy parentHierarchy);
}
