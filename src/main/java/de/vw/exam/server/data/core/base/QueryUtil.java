/*
 * Reads binary columns the same way on both database kinds.
 */
package de.vw.exam.server.data.core.base;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class QueryUtil {
  private QueryUtil() {
  }

  /**
   * The column's bytes as a stream, null for SQL NULL: bytea on PostgreSQL, a Blob on Oracle.
   */
  public static InputStream getBlobStream(final ResultSet rs, final int column, final DatabaseKind dbKind)
      throws SQLException {
    // Oracle returns a Blob, so a NULL value is caught before getBinaryStream is called. On
    // PostgreSQL, getBinaryStream itself yields null for NULL. The column index is 1-based, as in
    // JDBC.
    if (dbKind == DatabaseKind.ORACLE) {
      final Blob blob = rs.getBlob(column);
      return blob == null ? null : blob.getBinaryStream();
    }
    return rs.getBinaryStream(column);
  }
}
