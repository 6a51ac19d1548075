package de.vw.exam.server.bo.modelling.modelexporter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.common.util.ExportFile;
import de.vw.exam.server.shared.common.callercontext.CallerContext;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ReportTest {
  @Test
  void reportHoldsTheMetadataTheElementsAndTheArguments() throws Exception {
    SampleModel.load();
    CallerContext.setCurrentModel("Sa\"m<p\nle T\u00fcr", 600L, "Release");

    final Map<String, String> zip = SampleModel.export(SampleModel.options(true, false, false),
        List.of("121", "112"), null);

    final String html = zip.get("report.html");
    assertFalse(html.contains("%EXAM_"), html);
    assertTrue(html.contains("\"ModelName\":\"Sa'm\\u003cp\\u000ale T\u00fcr\""), html);
    for (final String key : ExportFile.METADATA.getTableHeader()) {
      if (!key.equals("ModelName")) {
        assertTrue(html.contains("\"" + key + "\":\"" + SampleModel.property(zip, key) + "\""), key);
      }
    }
    // every exported element, as the VERSION file lists them
    for (final String id : zip.get("VERSION.csv").lines().skip(1).map(l -> l.split(";")[1]).toList()) {
      assertTrue(html.contains("{\"ELEMENTID\":\"I" + id + "\""), id);
    }
    assertTrue(html.contains("{\"ELEMENTID\":\"I113.doorId\",\"NAME\":\"doorId\",\"ELEMENTKIND\":\"84\","
        + "\"UUID\":\"-\",\"PARENTID\":\"I113\",\"IMPLAS\":\"in\"}"), html);
    assertTrue(html.contains("\"ELEMENTID\":\"I113.isOpen\""), html);
  }
}
