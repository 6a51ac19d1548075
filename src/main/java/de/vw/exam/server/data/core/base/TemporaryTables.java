/*
 * Reads the setting that decides whether the export tables are existing tables or session
 * temporary tables.
 */
package de.vw.exam.server.data.core.base;

public final class TemporaryTables {
  /**
   * The setting; when it is on, the export tables are ordinary tables that already exist.
   */
  private static final String PUBLISH_PROPERTY = "exam.publishTemporaryTableData";

  private TemporaryTables() {
  }

  /**
   * Off by default: the export then creates its tables as session temporary tables.
   */
  public static boolean willPublishTemporaryTableData() {
    // Boolean.getBoolean is true only when the system property equals true, ignoring case; a
    // missing property means off.
    return Boolean.getBoolean(PUBLISH_PROPERTY);
  }
}
