/*
 * Gives the text value of one result row's column, looked up by the column's name.
 */
package de.vw.exam.server.shared.common.em;

import java.sql.SQLException;

/**
 * One row's values by column name.
 */
@FunctionalInterface
public interface ResultMap {
  String getString(String columnName) throws SQLException;
}
