/*
 * Holds what every export step needs: the monitor, the wrapped connection with its database kind,
 * and the logger with the log code it reports under. Subclasses run SQL through this class.
 * executeUpdate picks the text for the connection's database kind and counts progress.
 * executeScriptLineByLine feeds a resource script through the connection's shared statement.
 * persistPickerIds copies the caller's picker ids into a table. createCurrentConnection reads the
 * connection settings from system properties.
 */
package de.vw.exam.server.common.util;

import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.IDbSql;
import de.vw.exam.server.data.core.base.IDbSqlLogging;
import de.vw.exam.server.data.core.hibernate.ConnectionWrapper;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.ILogCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Base of the exporter's parts: the connection, its database kind, the progress monitor and the
 * logger, with the steps that they share.
 */
public abstract class ExportImportBase {
  /** The settings that name the database: JDBC URL, user and password. */
  public static final String DB_URL = "exam.db.url";
  public static final String DB_USER = "exam.db.user";
  public static final String DB_PASSWORD = "exam.db.password";

  /**
   * The statement is bound once per picker and sent as a single batch by persistPickerIds.
   */
  private static final String INSERT_PICKER = "insert into XMEXPIMPPICKER(pickerid)values(?)";

  protected final IJobProgressMonitor monitor;
  protected final ConnectionWrapper conn;
  protected final DatabaseKind dbKind;
  protected final ExamLogger logger;
  protected final ILogCode logCode;

  protected ExportImportBase(final IJobProgressMonitor monitor, final ConnectionWrapper conn, final ExamLogger logger,
      final ILogCode logCode) {
    // Uses the kind that ConnectionWrapper detected from the connection URL. The other constructor
    // lets a caller supply the kind directly.
    this(monitor, conn, conn.getDatabaseKind(), logger, logCode);
  }

  protected ExportImportBase(final IJobProgressMonitor monitor, final ConnectionWrapper conn,
      final DatabaseKind dbKind, final ExamLogger logger, final ILogCode logCode) {
    this.monitor = monitor;
    this.conn = conn;
    this.dbKind = dbKind;
    this.logger = logger;
    this.logCode = logCode;
  }

  /**
   * Opens the connection that the settings name.
   */
  protected static ConnectionWrapper createCurrentConnection() {
    try {
      // The system properties are read on every call. An unsupported URL also ends up in the
      // catch, because the ConnectionWrapper constructor throws SQLException for it. In both cases
      // the result is a ServerInternalErrorException carrying the URL.
      return new ConnectionWrapper(DriverManager.getConnection(System.getProperty(DB_URL),
          System.getProperty(DB_USER), System.getProperty(DB_PASSWORD)));
    } catch (final SQLException e) {
      throw new ServerInternalErrorException("Cannot connect to the database", System.getProperty(DB_URL), e);
    }
  }

  /**
   * Counts the ticks of the finished work and names the next task; a null name names none.
   */
  protected void nextTask(final int ticks, final String taskName) {
    // Ticks are reported before the new task name, so they count toward the task that just
    // finished.
    this.monitor.worked(ticks);
    if (taskName != null) {
      this.monitor.beginTask(taskName);
    }
  }

  /**
   * Runs the statement for this database kind and returns the count of rows it changed.
   */
  protected int executeUpdate(final int ticks, final IDbSqlLogging sql) {
    // The statement's log text doubles as the next task name, so the monitor shows which statement
    // is running.
    nextTask(ticks, sql.logText());
    final String text = sql.get(this.dbKind);
    try {
      // Runs on the connection's shared statement, which is not closed here and serves later
      // calls.
      return this.conn.getStatement().executeUpdate(text);
    } catch (final SQLException e) {
      // The failing SQL text goes only into the log; the exception carries just the log text.
      this.logger.error(this.logCode, e, "For '%s', got '%s' when executing SQL '%s'", sql.logText(), e.getMessage(),
          text);
      throw new ServerInternalErrorException("Error when updating the database", sql.logText(), e);
    }
  }

  protected PreparedStatement prepareStatement(final IDbSql sql) throws SQLException {
    // Unlike executeUpdate, this returns a new statement that the caller must close.
    return this.conn.prepareStatement(sql.get(this.dbKind));
  }

  /**
   * Runs a classpath script, one statement a line; blank lines and lines starting with -- are
   * passed over. With ignoreErrors a failing statement is logged and the next one runs.
   */
  protected void executeScriptLineByLine(final String resource, final boolean ignoreErrors)
      throws IOException, SQLException {
    // The resource name is resolved as Class.getResourceAsStream does: relative to this class's
    // package unless it starts with a slash.
    try (InputStream in = ExportImportBase.class.getResourceAsStream(resource);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        // Trimming before the tests means indented comment lines are skipped too. A statement
        // spread over several lines is not joined, so each line runs as a separate piece.
        final String statement = line.trim();
        if (statement.isEmpty() || statement.startsWith("--")) {
          continue;
        }
        try {
          // Every line of the script runs on the one shared statement.
          this.conn.getStatement().execute(statement);
        } catch (final SQLException e) {
          if (!ignoreErrors) {
            throw e;
          }
          this.logger.warn(this.logCode, e, "Ignored failure of '" + statement + "' in " + resource);
        }
      }
    }
  }

  /**
   * Writes the id of each version picker of the caller context into XMEXPIMPPICKER; without
   * withInvisible, the invisible pickers are left out.
   */
  protected void persistPickerIds(final boolean withInvisible) throws SQLException {
    try (PreparedStatement pStmt = this.conn.prepareStatement(INSERT_PICKER)) {
      // Walks the values of the domain map, so there is one picker per domain, in HashMap order.
      // The sample context of ExportExample inserts all three pickers, since none of them is
      // invisible.
      for (final VersionPicker picker : CallerContext.getData().getDomain2Picker().values()) {
        if (withInvisible || !picker.isInvisible()) {
          pStmt.setLong(1, picker.getId());
          pStmt.addBatch();
        }
      }
      // With no pickers, nothing has been added to the batch.
      pStmt.executeBatch();
    }
  }
}
