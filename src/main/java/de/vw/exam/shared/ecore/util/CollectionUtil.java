/*
 * Static helpers for a size that accepts null and for new empty lists, maps and sets with a given
 * initial capacity.
 */
package de.vw.exam.shared.ecore.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CollectionUtil {
  private CollectionUtil() {
  }

  /**
   * 0 for null.
   */
  public static int size(final Collection<?> collection) {
    return collection == null ? 0 : collection.size();
  }

  public static <T> List<T> newList(final int capacity) {
    // The capacity only presizes the backing array: the list starts empty and grows past that size
    // when needed.
    return new ArrayList<>(capacity);
  }

  public static <K, V> Map<K, V> newMap(final int capacity) {
    // For HashMap the capacity is a sizing hint, rounded up to a power of two and resized at the
    // load factor, so it sets no upper limit.
    return new HashMap<>(capacity);
  }

  public static <T> Set<T> newSet(final int capacity) {
    return new HashSet<>(capacity);
  }
}
