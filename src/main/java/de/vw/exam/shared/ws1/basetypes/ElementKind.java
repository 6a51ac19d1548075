/*
 * Element kinds with the numeric codes that rows carry in the export; for example, an ID_MAP row
 * for a picker ends in 201 and one for a configuration ends in 200.
 */
package de.vw.exam.shared.ws1.basetypes;

/**
 * Element kinds that the exporter writes itself.
 */
public enum ElementKind {
  ARGUMENT(84), VERSION_CONFIG(200), VERSION_PICKER(201);

  private final int value;

  ElementKind(final int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }
}
