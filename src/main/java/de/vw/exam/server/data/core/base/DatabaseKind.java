/*
 * The database kinds the code supports. Each ordinal indexes a slot of IDbSql, so the slot arrays
 * need one entry per constant.
 */
package de.vw.exam.server.data.core.base;

public enum DatabaseKind {
  ORACLE, POSTGRESQL
}
