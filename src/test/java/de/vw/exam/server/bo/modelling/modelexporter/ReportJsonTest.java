package de.vw.exam.server.bo.modelling.modelexporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.common.util.Col;
import de.vw.exam.shared.ecore.xml.FastXMLProcessor;

import org.junit.jupiter.api.Test;

class ReportJsonTest {
  @Test
  void metadataWritesNullsAndEscapesWhatWouldBreakTheScript() {
    final MetaData metaData = new MetaData();
    metaData.setValueByDBCol("Unknown", "ignored");
    metaData.setValueByDBCol(Col.META_MODEL.head(), "a\"b\\c<d>&e\nf");
    assertEquals("{\"Date\":null,\"TotalSize\":null,\"CoreSize\":null,\"ExportedBy\":null,\"Version\":null,"
        + "\"StartPointIds\":null,\"ModelName\":\"a'b\\\\c\\u003cd\\u003e\\u0026e\\u000af\",\"ImportTo\":null,"
        + "\"ModelConfiguration\":null,\"ModelDomainExport\":null}", metaData.toJSON());
  }

  @Test
  void reportRowWritesNullsAndEscapesWhatWouldBreakTheScript() {
    final ReportData row = new ReportData();
    row.setValueByColName("unknown", "ignored");
    row.setValueByColName(Col.NAME.col(), "\"say \"hi\\\n</script>\"");
    assertEquals("{\"ELEMENTID\":null,\"NAME\":\"\\\"say \\\"hi\\\\\\u000a\\u003c/script\\u003e\\\"\",\"ELEMENTKIND\":null,"
        + "\"UUID\":null,\"PARENTID\":null,\"IMPLAS\":null}", row.toJSON());
  }

  @Test
  void argumentsThatCannotBeReadGiveNoRows() {
    final FastXMLProcessor processor = new FastXMLProcessor();
    assertTrue(ExportZipperReportData.getArgumentsAsReportData(processor, "I1", null).isEmpty());
    assertTrue(ExportZipperReportData.getArgumentsAsReportData(processor, "I1", "<operation").isEmpty());
  }

  @Test
  void logCodesCountFromTheirStartValue() {
    assertEquals("MOE0000", ExportLogCode.DBG.code());
    assertEquals("MOE0100", ExportLogCode.EXPORT.code());
  }
}
