/*
 * Static helpers that treat null and the empty string alike: isEmpty tests for either, nonNull
 * turns null into empty, and asNull turns empty into null.
 */
package de.vw.exam.shared.common.util;

public final class StringUtil {
  private StringUtil() {
  }

  public static boolean isEmpty(final String text) {
    return text == null || text.isEmpty();
  }

  /**
   * The empty string for null.
   */
  public static String nonNull(final String text) {
    return text == null ? "" : text;
  }

  /**
   * Null for an empty string.
   */
  public static String asNull(final String text) {
    return isEmpty(text) ? null : text;
  }
}
