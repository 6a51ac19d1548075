/*
 * Builds statement text per database kind: each Sql4Db pairs a text with its kinds, and setQuery
 * writes the text into an IDbSql's slots.
 */
package de.vw.exam.server.data.core.base;

/**
 * One statement text and the database kinds it is meant for; no kind means every kind.
 */
public class Sql4Db {
  private final String sql;
  private final DatabaseKind[] dbKinds;

  public Sql4Db(final String sql, final DatabaseKind... dbKinds) {
    this.sql = sql;
    // An empty kind list is replaced by all kinds via values().
    this.dbKinds = dbKinds.length == 0 ? DatabaseKind.values() : dbKinds;
  }

  /**
   * Fills the target's slots; a later text for the same kind replaces an earlier one.
   */
  public static void setQuery(final IDbSql target, final Sql4Db... sqls) {
    // The writes go into the array that getRaw returns. For example, setQuery(t, new Sql4Db("A"),
    // new Sql4Db("B", POSTGRESQL)) leaves A for Oracle and B for PostgreSQL.
    final String[] raw = target.getRaw();
    for (final Sql4Db sql4Db : sqls) {
      for (final DatabaseKind dbKind : sql4Db.dbKinds) {
        raw[dbKind.ordinal()] = sql4Db.sql;
      }
    }
  }

  public static String get(final IDbSql target, final DatabaseKind dbKind) {
    return target.getRaw()[dbKind.ordinal()];
  }
}
