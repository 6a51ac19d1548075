/*
 * Adds a log text to per-kind SQL; executeUpdate uses it as the task name and in error logs.
 */
package de.vw.exam.server.data.core.base;

public interface IDbSqlLogging extends IDbSql {
  /**
   * The text that progress and log lines show for this statement.
   */
  String logText();
}
