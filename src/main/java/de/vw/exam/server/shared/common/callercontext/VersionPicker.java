/*
 * Holds one version picker's fixed values: id, name, kind, domain, branch and the invisible flag.
 * It is built through CallerContext.makeVersionPicker and filed under its domain id, which is null
 * for the unversioned picker. persistPickerIds writes its id unless the picker is invisible and
 * invisible pickers are excluded.
 */
package de.vw.exam.server.shared.common.callercontext;

import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

/**
 * A version picker of the caller: which version of a domain's elements the caller sees. The
 * unversioned picker has no domain.
 */
public class VersionPicker {
  private final long id;
  private final String name;
  private final VersionPickerKind pickerKind;
  /**
   * Null for the unversioned picker, which CallerContext then stores under the null key.
   */
  private final Long domainId;
  private final int branchId;
  private final boolean invisible;

  VersionPicker(final long id, final String name, final VersionPickerKind pickerKind, final Long domainId,
      final int branchId, final boolean invisible) {
    this.id = id;
    this.name = name;
    this.pickerKind = pickerKind;
    this.domainId = domainId;
    this.branchId = branchId;
    this.invisible = invisible;
  }

  public long getId() {
    return this.id;
  }

  public VersionPickerKind getPickerKind() {
    return this.pickerKind;
  }

  public Long getDomainId() {
    return this.domainId;
  }

  public boolean isInvisible() {
    return this.invisible;
  }
}
