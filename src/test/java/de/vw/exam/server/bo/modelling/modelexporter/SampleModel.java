/*
 * Every test calls load first: it rebuilds the tables from the schema resource and
 * example/sample.sql, then refills the caller context. export writes a real archive through
 * ModelExporter, reads every entry into memory as text and deletes the file. After that, tests
 * only see the name-to-text map, which property, firstColumn and scopesAndIds pick apart. The
 * database is the one named by the ExportImportBase system properties.
 */
package de.vw.exam.server.bo.modelling.modelexporter;

import de.vw.exam.example.ExportExample;
import de.vw.exam.server.bo.authorization.api.IAuthCurrent;
import de.vw.exam.server.common.util.ExportImportBase;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.shared.ws1.model.ExportOptionsTO;
import de.vw.exam.stubs.AuthCurrentStandIn;
import de.vw.exam.stubs.ModelAPIStandIn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads the schema and the sample model into the test database, fills the caller context as the
 * example does, and exports through ModelExporter.
 */
final class SampleModel {
  private SampleModel() {
  }

  static void load() throws IOException, SQLException {
    final String schema;
    try (InputStream in = SampleModel.class.getResourceAsStream("/createModelTablesPostgreSQL.sql")) {
      // A missing resource leaves in null, and readAllBytes then throws.
      schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    // The schema and the sample run in one execute call on one connection; the sample path is
    // relative to the working directory.
    execute(schema + Files.readString(Path.of("example/sample.sql")));
    // The caller context is refilled after loading, so each test starts from the example's state.
    ExportExample.fillCallerContext();
  }

  static void execute(final String sql) throws SQLException {
    // Each call opens a new connection and closes it, so nothing session-bound survives; temporary
    // tables need their own connection from connect.
    try (Connection connection = connect(); Statement statement = connection.createStatement()) {
      statement.execute(sql);
    }
  }

  static Connection connect() throws SQLException {
    return DriverManager.getConnection(System.getProperty(ExportImportBase.DB_URL),
        System.getProperty(ExportImportBase.DB_USER), System.getProperty(ExportImportBase.DB_PASSWORD));
  }

  static ExportOptionsTO options(final boolean report, final boolean coreOnly, final boolean domain) {
    // The arguments are report, core only, domain, in that order; for example, options(false,
    // true, true) exports only the core, with domains.
    final ExportOptionsTO options = new ExportOptionsTO();
    options.setCreateReport(report);
    options.setCoreOnly(coreOnly);
    options.setExportDomain(domain);
    return options;
  }

  static Map<String, String> export(final ExportOptionsTO options, final List<String> startPoints,
      final List<String> pickerIds) throws IOException {
    // RefusalTest calls the other overload directly to pass its own authorization.
    return export(new AuthCurrentStandIn(), options, startPoints, pickerIds);
  }

  /**
   * The archive's entries by name, each as UTF-8 text; the archive is deleted.
   */
  static Map<String, String> export(final IAuthCurrent authCurrent, final ExportOptionsTO options,
      final List<String> startPoints, final List<String> pickerIds) throws IOException {
    // "Test" is the name prefix that PickerExportTest finds on the made-up configuration.
    final File archive = new ModelExporter(new ModelAPIStandIn(), authCurrent, new ParentHierarchy(),
        new ExportExample.PrintingMonitor()).setOptions(options).export(startPoints, pickerIds, "Test");
    // A LinkedHashMap keeps the entries in the order the archive lists them.
    final Map<String, String> entries = new LinkedHashMap<>();
    try (ZipFile zip = new ZipFile(archive)) {
      for (final ZipEntry entry : Collections.list(zip.entries())) {
        try (InputStream in = zip.getInputStream(entry)) {
          // Every entry is decoded as UTF-8, including the LOB entries.
          entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
      }
    }
    // Removing the archive here keeps repeated test runs from filling the temporary directory.
    Files.delete(archive.toPath());
    return entries;
  }

  /**
   * The value of a key in the properties entry.
   */
  static String property(final Map<String, String> entries, final String key) {
    // The first line starting with key= wins: for the line "CoreSize=4", the key CoreSize gives
    // "4". Null means no line matched.
    for (final String line : entries.get("properties").split("\n")) {
      if (line.startsWith(key + "=")) {
        return line.substring(key.length() + 1);
      }
    }
    return null;
  }

  /**
   * The first cell of each data row of a CSV entry.
   */
  static List<String> firstColumn(final Map<String, String> entries, final String name) {
    // skip(1) drops the header line; each row is cut at its ; separators.
    return entries.get(name).lines().skip(1).map(l -> l.split(";")[0]).toList();
  }

  /**
   * "scope;id" of each row of the VERSION entry.
   */
  static List<String> scopesAndIds(final Map<String, String> entries) {
    // The cut ends at the first ; found from index 2 onward, so a one-character scope is assumed:
    // "2;100;..." gives "2;100".
    return entries.get("VERSION.csv").lines().skip(1).map(l -> l.substring(0, l.indexOf(';', 2))).toList();
  }
}
