/*
 * Holds SQL text per database kind; Sql4Db fills and reads it through the raw slot array.
 */
package de.vw.exam.server.data.core.base;

/**
 * A statement text with one slot for each database kind.
 */
public interface IDbSql {
  String get(DatabaseKind dbKind);

  /**
   * The slots, indexed by the ordinal of the database kind.
   */
  String[] getRaw();
}
