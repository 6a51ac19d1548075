/*
 * Pins the exact SQL text the export builds for each database kind by comparing whole generated
 * strings with expected ones, so any change of spacing or order in the builders fails here. The
 * shared fragments JOIN and ON hold the join chain from the export id table through the
 * all-versions table to a versioned table. That leaves each expected query to spell out only its
 * column list, table name and tail. The tests cover per-file fetch queries from
 * SqlExportFetchFileData and prepared statements from ESqlPrepareExportData, on Oracle and
 * PostgreSQL.
 */
package de.vw.exam.server.bo.modelling.modelexporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.common.util.ExportFile;
import de.vw.exam.server.data.core.base.DatabaseKind;

import org.junit.jupiter.api.Test;

class SqlTextTest {
  /**
   * Begins with a space and ends with "join ", so a versioned table name is appended straight
   * after it, followed by ON.
   */
  private static final String JOIN = " from XMEXPORTID x join XMEXPORTALLVERSIONS a on x.elementid=a.elementid join ";
  /**
   * Starts with the alias v and matches the versioned row on the element, branch and version ids
   * of the all-versions row a.
   */
  private static final String ON = " v on a.elementid=v.elementid and a.branchid=v.branchid and a.versionid=v.versionid";

  @Test
  void fileQueriesWriteDomainKindsAsPackagesAndJoinXmElementForTheUuid() {
    final String expected = "select/*+ ORDERED INDEX(v) */v.elementid,e.uuid,"
        + "case v.elementkind when 3 then 2 when 4 then 2 else v.elementkind end elementkind" + JOIN + "XMELMTVERSION"
        + ON + " join XMELMT e on e.id=x.elementid order by x.elementid";
    // The same text is expected for both kinds, so this query has no database-specific part.
    assertEquals(expected, SqlExportFetchFileData.getSql(ExportFile.ID_MAP, DatabaseKind.POSTGRESQL));
    assertEquals(expected, SqlExportFetchFileData.getSql(ExportFile.ID_MAP, DatabaseKind.ORACLE));
    // A file without a fetch query yields null here, not an empty string.
    assertNull(SqlExportFetchFileData.getSql(ExportFile.METADATA, DatabaseKind.POSTGRESQL));
    // Report data reuses the prepared statement text for the same kind instead of a query of its
    // own.
    assertEquals(ESqlPrepareExportData.FETCH_REPORT_DATA.get(DatabaseKind.POSTGRESQL),
        SqlExportFetchFileData.getSql(ExportFile.REPORTDATA, DatabaseKind.POSTGRESQL));
  }

  @Test
  void fileQueriesPadClobsOnOracleOnlyAndLeaveObsoleteColumnsOut() {
    // On Oracle a value of exactly 8000 characters gets one space appended; the PostgreSQL text
    // below selects the column unchanged.
    assertEquals("select/*+ ORDERED INDEX(v) */v.elementid,v.implas,"
        + "case when length(v.argsser)=8000 then concat(v.argsser,' ')else v.argsser end argsser,v.argssersign" + JOIN
        + "XMELMTOPERATION" + ON + " order by x.elementid",
        SqlExportFetchFileData.getSql(ExportFile.OPERATION, DatabaseKind.ORACLE));
    assertEquals("select/*+ ORDERED INDEX(v) */v.elementid,v.implas,v.argsser,v.argssersign" + JOIN
        + "XMELMTOPERATION" + ON + " order by x.elementid",
        SqlExportFetchFileData.getSql(ExportFile.OPERATION, DatabaseKind.POSTGRESQL));
    final String version = SqlExportFetchFileData.getSql(ExportFile.VERSION, DatabaseKind.POSTGRESQL);
    assertTrue(version.startsWith("select/*+ ORDERED INDEX(v) */x.type,v.elementid,e.uuid,"), version);
    assertTrue(version.contains(",v.iconstereotypeid from "), version);
    assertFalse(version.contains("lockid"), version);
  }

  @Test
  void fileQueryOfSomeKindsOfATableFiltersByKind() {
    // This table holds several kinds, so the where clause keeps only rows of element kind 26.
    assertEquals("select/*+ ORDERED INDEX(v) */v.elementid" + JOIN + "XMELMTPARAMETERSET" + ON
        + " where a.elementkind in(26)order by x.elementid",
        SqlExportFetchFileData.getSql(ExportFile.PARAMETERTABLE, DatabaseKind.POSTGRESQL));
  }

  @Test
  void signatureQueryUnitesTheVersionedColumnsForEachKind() {
    final String branches = "descrser val,descrsersign sha,%s kind,'Description' field" + JOIN + "XMELMTVERSION" + ON
        + " union all select x.elementid,argsser,argssersign,'Operation','Arguments'" + JOIN.trim() + " XMELMTOPERATION" + ON;
    // The PostgreSQL text formats the kind with a '9999' mask and aliases the derived table as s;
    // the Oracle text has neither.
    assertEquals("select id,kind,field,sha,val from(select x.elementid id,"
        + String.format(branches, "to_char(v.elementkind,'9999')") + ")s",
        ESqlPrepareExportData.FETCH_SIGNATURES_DATA.get(DatabaseKind.POSTGRESQL));
    // Only the Oracle text also selects the value length as len and pads 8000-character values.
    assertEquals("select id,kind,field,length(val)len,sha,case when length(val)=8000 then concat(val,' ')else val end "
        + "val from(select x.elementid id," + String.format(branches, "to_char(v.elementkind)") + ")",
        ESqlPrepareExportData.FETCH_SIGNATURES_DATA.get(DatabaseKind.ORACLE));
  }

  @Test
  void statementsWithoutKindServeEveryKind() {
    assertEquals(ESqlPrepareExportData.RELATIONS.get(DatabaseKind.ORACLE),
        ESqlPrepareExportData.RELATIONS.get(DatabaseKind.POSTGRESQL));
    // Core-area determination is expected to differ between the kinds, unlike the relations
    // statement.
    assertNotEquals(ESqlPrepareExportData.DETERMINE_CORE_AREA.get(DatabaseKind.ORACLE),
        ESqlPrepareExportData.DETERMINE_CORE_AREA.get(DatabaseKind.POSTGRESQL));
  }
}
