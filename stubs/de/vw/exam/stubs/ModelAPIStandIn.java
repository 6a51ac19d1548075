/*
 * Leaves the given id set unchanged on every call.
 */
package de.vw.exam.stubs;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.ParentHierarchy;

import java.util.Set;

/**
 * Stand-in for the server's model API, which is not part of this component: it adds no ids, since
 * the export tables already hold the ancestors of what is exported.
 */
public class ModelAPIStandIn implements IModelAPI {
  @Override
  public void addParentHierarchy(final Set<Long> ids, final ParentHierarchy parentHierarchy) {
    // the export tables already hold the ancestors
  }
}
