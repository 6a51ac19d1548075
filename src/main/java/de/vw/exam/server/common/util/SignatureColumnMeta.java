/*
 * Lists each column that is stored together with a signature. For each it gives the table, the
 * data column, the signature column, display names for the data and its owner type, and two flags
 * about the table's shape. getAll returns the constants as an unmodifiable list in declaration
 * order.
 */
package de.vw.exam.server.common.util;

import java.util.List;

/**
 * The signed columns of the schema: each data column and the column that holds its signature.
 */
public enum SignatureColumnMeta {
  /**
   * The first two pairs are the ones Col exposes as DESCRSER/DESCRSER_SIGN and
   * ARGSSER/ARGSSER_SIGN. The configuration properties have no Col constant.
   */
  VERSION_DESCRIPTION("XMELMTVERSION", "descrser", "descrsersign", "Description", "Element", true, false),
  OPERATION_ARGUMENTS("XMELMTOPERATION", "argsser", "argssersign", "Arguments", "Operation", true, true),
  /**
   * This is the only table that is neither versioned nor a detail table.
   */
  MODEL_CONFIGURATION_PROPERTIES("XMVERSIONCONFIG", "propser", "propsersign", "Properties", "ModelConfiguration",
      false, false);

  private final String tableName;
  private final String dataColName;
  private final String signColName;
  private final String dataName;
  private final String typeName;
  private final boolean versioned;
  private final boolean inDetail;

  SignatureColumnMeta(final String tableName, final String dataColName, final String signColName,
      final String dataName, final String typeName, final boolean versioned, final boolean inDetail) {
    this.tableName = tableName;
    this.dataColName = dataColName;
    this.signColName = signColName;
    this.dataName = dataName;
    this.typeName = typeName;
    this.versioned = versioned;
    this.inDetail = inDetail;
  }

  public static List<SignatureColumnMeta> getAll() {
    return List.of(values());
  }

  /** Whether the table holds a row for each element version. */
  public boolean isVersioned() {
    return this.versioned;
  }

  /** Whether the table is the detail table of one kind of element. */
  public boolean isInDetail() {
    return this.inDetail;
  }

  public String getTableName() {
    return this.tableName;
  }

  public String getDataColName() {
    return this.dataColName;
  }

  public String getSignColName() {
    return this.signColName;
  }

  public String getDataName() {
    return this.dataName;
  }

  public String getTypeName() {
    return this.typeName;
  }
}
