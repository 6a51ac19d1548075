/*
 * Pairs each export column with the database column it is read from and the header written to the
 * file, and marks the CLOB columns and the obsolete one. ExportFile lists these constants in file
 * order to build its headers, column names and cell processors.
 */
package de.vw.exam.server.common.util;

/**
 * The columns of the export files: the database column and the header text in the file.
 */
public enum Col {
  ELEMENT_ID("elementid", "ElementId"),
  SCOPE("type", "Scope"),
  UUID("uuid", "Uuid"),
  ELEMENT_KIND("elementkind", "ElementKind"),
  PARENT_ID("parentid", "ParentId"),
  NAME("thename", "Name"),
  REPORT_IMPLAS("implas", "ImplAs"),
  /**
   * DESCRSER and ARGSSER are the only CLOB columns. Each is followed by its signature column, the
   * same pairs that SignatureColumnMeta names.
   */
  DESCRSER("descrser", "Description", true, false),
  DESCRSER_SIGN("descrsersign", "DescriptionSignature"),
  ARGSSER("argsser", "Arguments", true, false),
  ARGSSER_SIGN("argssersign", "ArgumentsSignature"),
  ICON_STEREOTYPE_ID("iconstereotypeid", "IconStereotypeId"),
  /** No longer held in the database; the files keep its header and an empty cell. */
  LOCK_ID("lockid", "LockId", false, true),
  CONTENT_ID("contentid", "ContentId"),
  /**
   * Reads the column id but writes the header ContentId, the same header that CONTENT_ID uses.
   */
  BLOB_ID("id", "ContentId"),
  RELATION_SCOPE("type", "Scope"),
  RELATION_TYPE("relationtype", "RelationType"),
  FROMID("fromid", "FromId"),
  TOID("toid", "ToId"),
  /**
   * The META_ constants use the same text for column and header.
   */
  META_DATE("Date", "Date"),
  META_TOTAL("TotalSize", "TotalSize"),
  META_CORE("CoreSize", "CoreSize"),
  META_USER("ExportedBy", "ExportedBy"),
  META_VERSION("Version", "Version"),
  META_STARTS("StartPointIds", "StartPointIds"),
  META_MODEL("ModelName", "ModelName"),
  META_IMPORTTO("ImportTo", "ImportTo"),
  META_MODELCONFIG("ModelConfiguration", "ModelConfiguration"),
  META_DOMAINEXPORT("ModelDomainExport", "ModelDomainExport");

  private final String col;
  private final String head;
  private final boolean clob;
  private final boolean obsolete;

  /**
   * Constants built with two arguments are neither CLOB nor obsolete.
   */
  Col(final String col, final String head) {
    this(col, head, false, false);
  }

  Col(final String col, final String head, final boolean clob, final boolean obsolete) {
    this.col = col;
    this.head = head;
    this.clob = clob;
    this.obsolete = obsolete;
  }

  public String col() {
    return this.col;
  }

  public String head() {
    return this.head;
  }

  public boolean isObsolete() {
    return this.obsolete;
  }

  public boolean isCLOB() {
    return this.clob;
  }
}
