/*
 * Wraps one JDBC connection. It detects the database kind once, from the URL, and hands out one
 * reusable statement alongside fresh prepared statements.
 */
package de.vw.exam.server.data.core.hibernate;

import de.vw.exam.server.data.core.base.DatabaseKind;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One JDBC connection, the kind of its database and the statement that its users share.
 */
public class ConnectionWrapper {
  private final Connection connection;
  private final DatabaseKind dbKind;
  private Statement statement;

  public ConnectionWrapper(final Connection connection) throws SQLException {
    this.connection = connection;
    final String url = connection.getMetaData().getURL();
    // Detection goes by URL prefix: jdbc:postgresql:... gives POSTGRESQL. Any other driver,
    // jdbc:h2: for example, makes construction fail with SQLException.
    if (url.startsWith("jdbc:oracle:")) {
      this.dbKind = DatabaseKind.ORACLE;
    } else if (url.startsWith("jdbc:postgresql:")) {
      this.dbKind = DatabaseKind.POSTGRESQL;
    } else {
      throw new SQLException("Unsupported database: " + url);
    }
  }

  public DatabaseKind getDatabaseKind() {
    return this.dbKind;
  }

  /**
   * The shared statement; once a user has closed it, the next call creates a new one.
   */
  public Statement getStatement() throws SQLException {
    // The statement is created lazily and remade once closed, so a user who closes it does not
    // break later callers.
    if (this.statement == null || this.statement.isClosed()) {
      this.statement = this.connection.createStatement();
    }
    return this.statement;
  }

  public PreparedStatement prepareStatement(final String sql) throws SQLException {
    // Each call returns a new statement that the caller owns and must close.
    return this.connection.prepareStatement(sql);
  }
}
