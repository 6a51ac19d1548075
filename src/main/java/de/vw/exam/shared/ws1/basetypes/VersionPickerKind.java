/*
 * Maps each picker kind to the one-letter literal held in the database and to a display name; get
 * finds the kind for a literal.
 */
package de.vw.exam.shared.ws1.basetypes;

/**
 * Kinds of version pickers, by the literal that the database holds.
 */
public enum VersionPickerKind {
  LATEST("N", "Latest"),
  WORKING("W", "Working"),
  LOCAL_WORKING("L", "Local working"),
  LATEST_PUBLISHED("P", "Latest published"),
  MODEL_DOMAIN_BASELINE("B", "ModelDomainBaseline");

  private final String literal;
  private final String name;

  VersionPickerKind(final String literal, final String name) {
    this.literal = literal;
    this.name = name;
  }

  /**
   * Null for an unknown literal.
   */
  public static VersionPickerKind get(final String literal) {
    // A linear search over the five constants; equals is called on each constant's literal, so a
    // null literal matches nothing and gives null instead of throwing.
    for (final VersionPickerKind kind : values()) {
      if (kind.literal.equals(literal)) {
        return kind;
      }
    }
    return null;
  }

  /**
   * This display name is the text that refusal messages print after "of type", for example "Latest
   * published".
   */
  public String getName() {
    return this.name;
  }

  public String getLiteral() {
    return this.literal;
  }
}
