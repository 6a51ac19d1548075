package de.vw.exam.shared.ws1.basetypes.devel;

/**
 * Element ids: the XML form is "I" followed by the number; 0 is no id.
 */
public final class IdUtil {
  private IdUtil() {
  }

  public static String asXML(final long id) {
    // For example, 113 gives "I113".
    return "I" + id;
  }

  /**
   * Null for anything that is no id. Takes the XML form or the plain number.
   */
  public static Long asPONull(final String text) {
    try {
      // The text is parsed first and a 0 is then turned into null: " I121 " gives 121, while "no
      // id" fails to parse and gives null.
      return asPO(asVAL(text));
    } catch (final NumberFormatException | NullPointerException e) {
      return null;
    }
  }

  /**
   * Takes the XML form or the plain number; throws NumberFormatException for other text.
   */
  public static long asVAL(final String text) {
    final String trimmed = text.trim();
    return Long.parseLong(trimmed.startsWith("I") ? trimmed.substring(1) : trimmed);
  }

  /**
   * Null for 0, which is what a NULL id column reads as.
   */
  public static Long asPO(final long id) {
    // For example, asPO(0) is null and asPO(7) is 7.
    return id == 0 ? null : Long.valueOf(id);
  }

  public static boolean isNull(final Long id) {
    // Null and 0 both count as no id.
    return id == null || id.longValue() == 0;
  }

  public static long parseLong(final String text) {
    return asVAL(text);
  }
}
