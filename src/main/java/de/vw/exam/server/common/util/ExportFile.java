/*
 * Describes every file of an export archive: the CSV name taken from the constant, the table it is
 * filled from, whether its query joins XMELMT, an optional element-kind filter and the ordered
 * columns. Headers, database column names and cell processors are all derived from the one column
 * list, so the three arrays line up index by index. Most constants use the short constructor and
 * so read the detail table XMELMT plus their own name.
 */
package de.vw.exam.server.common.util;

import java.util.List;

import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ift.CellProcessor;

/**
 * The files of an export archive, each with the table it is read from and its columns.
 */
public enum ExportFile {
  /**
   * ID_MAP, REPORTDATA and VERSION all read XMELMTVERSION with the XMELMT join and differ only in
   * their columns and column order.
   */
  ID_MAP("XMELMTVERSION", true, null, Col.ELEMENT_ID, Col.UUID, Col.ELEMENT_KIND),
  RELATION("XMEXPORTRELATION", false, null, Col.RELATION_SCOPE, Col.RELATION_TYPE, Col.FROMID, Col.TOID),
  BLOB_MAP("XMSHAREDBLOB", false, null, Col.BLOB_ID),
  METADATA(null, false, null, Col.META_DATE, Col.META_TOTAL, Col.META_CORE, Col.META_USER, Col.META_VERSION,
      Col.META_STARTS, Col.META_MODEL, Col.META_IMPORTTO, Col.META_MODELCONFIG, Col.META_DOMAINEXPORT),
  REPORTDATA("XMELMTVERSION", true, null, Col.ELEMENT_ID, Col.NAME, Col.ELEMENT_KIND, Col.UUID, Col.PARENT_ID,
      Col.REPORT_IMPLAS),
  VERSION("XMELMTVERSION", true, null, Col.SCOPE, Col.ELEMENT_ID, Col.UUID, Col.ELEMENT_KIND, Col.PARENT_ID,
      Col.NAME, Col.DESCRSER, Col.DESCRSER_SIGN, Col.ICON_STEREOTYPE_ID, Col.LOCK_ID),
  ADMINCASE(Col.ELEMENT_ID, Col.REPORT_IMPLAS),
  ATTACHMENT(Col.ELEMENT_ID, Col.CONTENT_ID),
  ATTRIBUTE(Col.ELEMENT_ID),
  COMPOSITION(Col.ELEMENT_ID),
  ENUM(Col.ELEMENT_ID),
  EVENTMAPPING(Col.ELEMENT_ID),
  EVENTSTATUSVARIABLE(Col.ELEMENT_ID),
  INTERFACE(Col.ELEMENT_ID),
  ENUMLITERAL(Col.ELEMENT_ID),
  LEGACYAC(Col.ELEMENT_ID, Col.REPORT_IMPLAS),
  LEGACYTC(Col.ELEMENT_ID, Col.REPORT_IMPLAS),
  MAPPINGCLASS(Col.ELEMENT_ID),
  MAPPINGVARIABLE(Col.ELEMENT_ID),
  OPDECL(Col.ELEMENT_ID, Col.ARGSSER),
  OPERATION(Col.ELEMENT_ID, Col.REPORT_IMPLAS, Col.ARGSSER, Col.ARGSSER_SIGN),
  PACKAGE(Col.ELEMENT_ID),
  PARAMETER(Col.ELEMENT_ID),
  /** Parameter sets and parameter tables share one table and differ by element kind. */
  PARAMETERSET("XMELMTPARAMETERSET", false, "25", Col.ELEMENT_ID),
  PARAMETERTABLE("XMELMTPARAMETERSET", false, "26", Col.ELEMENT_ID),
  PLACEHOLDER(Col.ELEMENT_ID),
  RELATIONDIAGRAM(Col.ELEMENT_ID),
  STEREOTYPE(Col.ELEMENT_ID),
  SYNCHRONIZATIONCONFIGURATION(Col.ELEMENT_ID),
  SYSTEMCONFIGURATION(Col.ELEMENT_ID),
  TAGDEFINITION(Col.ELEMENT_ID),
  TESTACTIVITY(Col.ELEMENT_ID),
  TESTCAMPAIGN(Col.ELEMENT_ID),
  TESTCASE(Col.ELEMENT_ID, Col.REPORT_IMPLAS),
  TESTCOMPOSITION(Col.ELEMENT_ID),
  TESTGROUP(Col.ELEMENT_ID),
  TESTSEQUENCE(Col.ELEMENT_ID),
  TESTSPECTOOL(Col.ELEMENT_ID),
  TESTSUITE(Col.ELEMENT_ID),
  VARIABLEMAPPING(Col.ELEMENT_ID);

  private final String table;
  private final boolean needsXmElement;
  private final String elementKindValues;
  private final List<Col> columns;

  /**
   * A file of the detail table whose name is XMELMT followed by the constant's name.
   */
  ExportFile(final Col... columns) {
    this(null, false, null, columns);
  }

  ExportFile(final String table, final boolean needsXmElement, final String elementKindValues,
      final Col... columns) {
    // A null table falls back to XMELMT plus the constant name, so TESTCASE reads XMELMTTESTCASE.
    // An explicit name such as XMELMTPARAMETERSET is kept as given.
    this.table = table == null ? "XMELMT" + name() : table;
    this.needsXmElement = needsXmElement;
    this.elementKindValues = elementKindValues;
    // List.of copies the varargs into an unmodifiable list, so getExportFileColumns can hand it
    // out directly. A null column would throw here while the enum loads.
    this.columns = List.of(columns);
  }

  public String getFileName() {
    // The name is the constant plus .csv, for example OPERATION.csv.
    return name() + ".csv";
  }

  public String getTable() {
    return this.table;
  }

  public List<Col> getExportFileColumns() {
    return this.columns;
  }

  public String[] getTableHeader() {
    return this.columns.stream().map(Col::head).toArray(String[]::new);
  }

  /**
   * The database column of each header, null for an obsolete column.
   */
  public String[] getColumnNames() {
    // For VERSION the tenth entry is null because LOCK_ID is obsolete, while getTableHeader still
    // yields LockId at that same index.
    return this.columns.stream().map(c -> c.isObsolete() ? null : c.col()).toArray(String[]::new);
  }

  public CellProcessor[] getExportCellProcessors() {
    // Each column gets its own Super CSV Optional processor, which lets a null cell through. The
    // array has one entry per header.
    return this.columns.stream().map(c -> new Optional()).toArray(CellProcessor[]::new);
  }

  /**
   * Whether the file's query joins XMELMT, which holds the uuid.
   */
  public boolean isNeedsXmElement() {
    return this.needsXmElement;
  }

  /**
   * The element kinds, as an SQL list, of a file that takes only some kinds of its table; else null.
   */
  public String getElementKindValues() {
    return this.elementKindValues;
  }
}
