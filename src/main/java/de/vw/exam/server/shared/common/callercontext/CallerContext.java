/*
 * Keeps one CallerContext per thread in a ThreadLocal, created on first use. Static methods expose
 * it, and all of them act on the calling thread's instance. Setters fill in the model and
 * configuration, addVersionPicker files pickers under their domain id, and readers such as
 * persistPickerIds walk the live picker map. Work that needs the context must run on the thread
 * that filled it, and a context stays with its thread until it is cleared.
 */
package de.vw.exam.server.shared.common.callercontext;

import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

import java.util.HashMap;
import java.util.Map;

/**
 * The context of the current caller, one for each thread: the model, the model configuration and
 * the version pickers by domain (the null key holds the unversioned picker).
 */
public final class CallerContext {
  private static final ThreadLocal<CallerContext> CURRENT = ThreadLocal.withInitial(CallerContext::new);

  private String modelName;
  private Long modelConfigurationId;
  private String modelConfigurationName;
  /**
   * A HashMap, so the null key of the unversioned picker is allowed. ExportExample fills it as
   * null to 500, 110 to 511 and 120 to 521.
   */
  private final Map<Long, VersionPicker> domain2Picker = new HashMap<>();

  private CallerContext() {
  }

  public static CallerContext getData() {
    return CURRENT.get();
  }

  public Map<Long, VersionPicker> getDomain2Picker() {
    // Returns the live map, so changes made through it reach this thread's context.
    return this.domain2Picker;
  }

  /**
   * Sets the model and the model configuration that the caller works in.
   */
  public static void setCurrentModel(final String modelName, final Long modelConfigurationId,
      final String modelConfigurationName) {
    final CallerContext data = getData();
    data.modelName = modelName;
    data.modelConfigurationId = modelConfigurationId;
    data.modelConfigurationName = modelConfigurationName;
  }

  public static String getCurrentModelName() {
    return getData().modelName;
  }

  public static Long getCurrentModelConfigurationId() {
    return getData().modelConfigurationId;
  }

  public static String getCurrentModelConfigurationName() {
    return getData().modelConfigurationName;
  }

  public static VersionPicker getVersionPickerForDomain(final Long domainId) {
    // Returns null for a domain without a picker; a null id gives the unversioned picker.
    return getData().domain2Picker.get(domainId);
  }

  /**
   * Replaces the picker held for the picker's domain.
   */
  public static void addVersionPicker(final VersionPicker picker) {
    // Adding a second picker for the same domain drops the first.
    getData().domain2Picker.put(picker.getDomainId(), picker);
  }

  public static VersionPicker makeVersionPicker(final long id, final String name, final VersionPickerKind pickerKind,
      final Long domainId, final int branchId, final boolean invisible) {
    // VersionPicker's constructor is package-private, so code outside this package can build
    // pickers only through this method.
    return new VersionPicker(id, name, pickerKind, domainId, branchId, invisible);
  }

  /**
   * Forgets the model configuration and every version picker; the model stays.
   */
  public static void clearCurrentModelConfigurationAndPickers() {
    final CallerContext data = getData();
    // The model name is kept, so setCurrentModel needs to be called again only to change the
    // model.
    data.modelConfigurationId = null;
    data.modelConfigurationName = null;
    data.domain2Picker.clear();
  }
}
