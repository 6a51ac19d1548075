package de.vw.exam.server.bo.modelling.modelexporter;

import de.vw.exam.server.common.util.Col;
import de.vw.exam.server.common.util.ExportFile;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds one report row keyed by database column name and renders it as a fixed JSON object.
 */
public class ReportData {
  private Map<String, String> valuesByDBColumn = new HashMap<String, String>();

  public ReportData() {
    // Pre-filled with null so that every field exists before any value is set.
    valuesByDBColumn.put(Col.ELEMENT_ID.col(), null);
    valuesByDBColumn.put(Col.NAME.col(), null);
    valuesByDBColumn.put(Col.ELEMENT_KIND.col(),  null);
    valuesByDBColumn.put(Col.UUID.col(), null);
    valuesByDBColumn.put(Col.PARENT_ID.col(), null);
    valuesByDBColumn.put(Col.REPORT_IMPLAS.col(), null);
  }
  
  public String toJSON() {
    StringBuilder builder = new StringBuilder();
    
    builder.append("{")
      .append("\"ELEMENTID\":").append(getStringOrNull(getValueByColName(Col.ELEMENT_ID.col()))).append(",")
      .append("\"NAME\":").append(getStringOrNull(getValueByColName(Col.NAME.col()))).append(",")
      .append("\"ELEMENTKIND\":").append(getStringOrNull(getValueByColName(Col.ELEMENT_KIND.col()))).append(",")
      .append("\"UUID\":").append(getStringOrNull(getValueByColName(Col.UUID.col()))).append(",")
      .append("\"PARENTID\":").append(getStringOrNull(getValueByColName(Col.PARENT_ID.col()))).append(",")
      .append("\"IMPLAS\":").append(getStringOrNull(getValueByColName(Col.REPORT_IMPLAS.col())))
      .append("}");
    
    return builder.toString();
  }
  
  public String getValueByColName(String colName) {
    String value = null;
    
    // Returns null both for unknown columns and for values that were never set.
    if(valuesByDBColumn.containsKey(colName)) {
      value = valuesByDBColumn.get(colName);
    }
    
    return value;
  }
  
  public void setValueByColName(String colName, String value) {
    // Names that are not REPORTDATA columns are ignored without an error.
    if(Arrays.asList(ExportFile.REPORTDATA.getColumnNames()).contains(colName)) {
      valuesByDBColumn.put(colName, value);
    }
  }
  
  /**
   * A null value is written as JSON null. Any other value is quoted and escaped as in MetaData, so
   * that a line break or a tag in a name keeps the report's script valid; unlike there, a double
   * quote stays one, escaped, instead of turning into an apostrophe.
   */
  private static String getStringOrNull(String value) {
    if(value == null) {
      return "null";
    }
    return Arrays.stream(value.split("\"", -1)).map(MetaData::getStringOrNull)
        .map(part -> part.substring(1, part.length() - 1)).collect(Collectors.joining("\\\"", "\"", "\""));
  }
}
