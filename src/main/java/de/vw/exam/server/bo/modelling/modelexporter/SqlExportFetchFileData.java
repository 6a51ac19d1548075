/*
 * Builds, once at class load, a per-export-file map of fetch queries, each with an Oracle and a
 * PostgreSQL variant. Element-joined files get a generated select: the file's non-obsolete
 * columns, then the shared join of XMEXPORTID and XMEXPORTALLVERSIONS onto the file's table, an
 * optional element-kind filter and an ordering by element id. Other files reuse queries from
 * ESqlPrepareExportData, and METADATA maps to null. getSql looks up the entry and asks it for the
 * text for one database kind.
 */
package de.vw.exam.server.bo.modelling.modelexporter;

import de.vw.exam.server.common.util.Col;
import de.vw.exam.server.common.util.ExportFile;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.IDbSql;
import de.vw.exam.server.data.core.base.Sql4Db;

import java.util.EnumMap;
import java.util.List;

public class SqlExportFetchFileData implements IDbSql {
  /**
   * Filled only in the static block; EnumMap accepts the null value stored for METADATA.
   */
  private static final EnumMap<ExportFile, IDbSql> SQL= new EnumMap<>(ExportFile.class);
  private final String name;

  private static void putExportElementJoinedQueries(final ExportFile ...exportFiles) {
    for(final ExportFile exportFile : exportFiles) {
      putExportElementJoinedQuery(exportFile);
    }
  }
  private static void putExportElementJoinedQuery(final ExportFile exportFile) {
    final StringBuilder postgresBuilder= new StringBuilder(444);
    final StringBuilder oracleBuilder= new StringBuilder(666);
    // Optimizer hint: join in FROM order and use an index on the exported table v.
    postgresBuilder.append("select/*+ ORDERED INDEX(v) */");
    oracleBuilder.append("select/*+ ORDERED INDEX(v) */");
    appendColumns(exportFile, postgresBuilder, oracleBuilder);
    appendFromJoinOrderBy(postgresBuilder, exportFile);
    appendFromJoinOrderBy(oracleBuilder, exportFile);
    final String postgresSql= postgresBuilder.toString();
    String oracleSql= oracleBuilder.toString();
    // The two texts differ only when a CLOB column is present; otherwise the Oracle query reuses
    // the same String instance.
    if(postgresSql.equals(oracleSql)) {
      oracleSql= postgresSql;
    }
    final Sql4Db oracleQuery= new Sql4Db(oracleSql, DatabaseKind.ORACLE);
    final Sql4Db postgresQuery= new Sql4Db(postgresSql, DatabaseKind.POSTGRESQL);
    SQL.put(exportFile, new SqlExportFetchFileData(exportFile.getFileName(), oracleQuery, postgresQuery));
  }
  private static void appendColumns(final ExportFile exportFile, final StringBuilder postgresBuilder, final StringBuilder oracleBuilder) {
    String next= "";
    List<Col> exportFileColumns= exportFile.getExportFileColumns();
    for(Col col : exportFileColumns) {
      if(col.isObsolete()) {
        continue;
      }
      // Each column gets a table alias: SCOPE comes from the export-id table x, UUID from the
      // element table e, and all others from the exported table v.
      String scope= col == Col.SCOPE ? "x." : col == Col.UUID ? "e." : "v.";
      if(col.isCLOB()) {
        // On Oracle a CLOB value whose length is exactly 8000 gets a trailing space appended,
        // while PostgreSQL selects the column unchanged; both keep the column name as alias.
        oracleBuilder.append(next).append("case when length(").append(scope).append(col.col()).append(")=8000 then concat(").append(scope).append(col.col()).append(",' ')else ").
          append(scope).append(col.col()).append(" end ").append(col.col());
        appendDefaultColumn(postgresBuilder, next, col, scope);
      }
      else if(col == Col.ELEMENT_KIND) {
        // Element kinds 3 and 4 are exported as element kind 2.
        appendElementKind4ModelDomains(oracleBuilder, next, col, scope);
        appendElementKind4ModelDomains(postgresBuilder, next, col, scope);
      }
      else {
        appendDefaultColumn(oracleBuilder, next, col, scope);
        appendDefaultColumn(postgresBuilder, next, col, scope);
      }
      // Set only after a column is written, so skipped obsolete columns never produce a leading or
      // doubled comma.
      next= ",";
    }
  }
  private static StringBuilder appendElementKind4ModelDomains(final StringBuilder b, final String next, final Col col, final String scope) {
    // For example a stored kind of 4 yields 2, while 5 stays 5; the result keeps the column name
    // as alias.
    b.append(next).append("case ").append(scope).append(col.col()).append(" when 3 then 2 when 4 then 2 else ");
    return b.append(scope).append(col.col()).append(" end ").append(col.col());
  }
  private static StringBuilder appendDefaultColumn(final StringBuilder b, final String next, final Col col, final String scope) {
    return b.append(next).append(scope).append(col.col());
  }
  private static void appendFromJoinOrderBy(final StringBuilder b, final ExportFile exportFile) {
    b.append(SqlFragment.FROM_EXPORT_JOIN);
    b.append(exportFile.getTable());
    b.append(SqlFragment.V_ON_EBV);
    if(exportFile.isNeedsXmElement()) {
      // Adds the element table under alias e, joined on the element id from x.
      b.append("join XMELMT e on e.id=x.elementid ");
    }
    // A null value means no kind filter; otherwise the value is inserted verbatim into the IN
    // list.
    if(exportFile.getElementKindValues() != null) {
      b.append("where a.elementkind in(").append(exportFile.getElementKindValues()).append(")");
    }
    // Rows come out ordered by element id whether or not the kind filter applies.
    b.append("order by x.elementid");
  }
  static {
    // METADATA has no fetch query.
    SQL.put(ExportFile.METADATA, null);
    SQL.put(ExportFile.REPORTDATA, ESqlPrepareExportData.FETCH_REPORT_DATA);
    putExportElementJoinedQuery(ExportFile.ID_MAP);
    SQL.put(ExportFile.RELATION, ESqlPrepareExportData.FETCH_RELATIONS);
    SQL.put(ExportFile.BLOB_MAP, ESqlPrepareExportData.FETCH_BLOB_IDS);

    putExportElementJoinedQueries(ExportFile.VERSION,
      ExportFile.ADMINCASE,
      ExportFile.ATTACHMENT,
      ExportFile.ATTRIBUTE,
      ExportFile.COMPOSITION,
      ExportFile.ENUM,
      ExportFile.EVENTMAPPING,
      ExportFile.EVENTSTATUSVARIABLE,
      ExportFile.INTERFACE,
      ExportFile.LEGACYAC,
      ExportFile.LEGACYTC,
      ExportFile.ENUMLITERAL,
      ExportFile.MAPPINGCLASS,
      ExportFile.MAPPINGVARIABLE,
      ExportFile.OPDECL,
      ExportFile.OPERATION,
      ExportFile.PACKAGE,
      ExportFile.PARAMETER,
      ExportFile.PARAMETERSET,
      ExportFile.PARAMETERTABLE,
      ExportFile.PLACEHOLDER,
      ExportFile.RELATIONDIAGRAM,
      ExportFile.STEREOTYPE,
      ExportFile.SYNCHRONIZATIONCONFIGURATION,
      ExportFile.SYSTEMCONFIGURATION,
      ExportFile.TAGDEFINITION,
      ExportFile.TESTACTIVITY,
      ExportFile.TESTCAMPAIGN,
      ExportFile.TESTCASE,
      ExportFile.TESTCOMPOSITION,
      ExportFile.TESTGROUP,
      ExportFile.TESTSEQUENCE,
      ExportFile.TESTSPECTOOL,
      ExportFile.TESTSUITE,
      ExportFile.VARIABLEMAPPING);
  }
  /**
   * Returns null for METADATA and for any export file not put in the map; otherwise the text for
   * the given database kind.
   */
  public static String getSql(final ExportFile exportFile, final DatabaseKind dbKind) {
    final IDbSql dbSql= SQL.get(exportFile);
    if(dbSql == null) {
      return null;
    }
    return dbSql.get(dbKind);
  }
  private SqlExportFetchFileData(final String name, final Sql4Db ...sql4Db) {
    this.name= name;
    Sql4Db.setQuery(this, sql4Db);
  }
  @Override
  public String get(final DatabaseKind dbKind) {
    return Sql4Db.get(this, dbKind);
  }
  public String name() {
    return name;
  }
  public String[] getRaw() {
    return raw;
  }
  /**
   * Field initializers run before the constructor body, so this array, with one slot per database
   * kind, already exists when Sql4Db.setQuery receives this.
   */
  private final String[] raw= new String[DatabaseKind.values().length];
}
