/*
 * Checks a plain export and a core-only export of the sample model. It covers the counts and
 * metadata in the properties entry, that ID_MAP lists no element twice, the relation and blob
 * rows, the stored LOB entry, and that every CSV entry starts with its header line.
 */
package de.vw.exam.server.bo.modelling.modelexporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.common.util.ExportFile;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ModelExporterTest {
  @BeforeEach
  void loadSample() throws Exception {
    SampleModel.load();
  }

  @Test
  void exportsStartPointsWithTheirOuterArea() throws Exception {
    final Map<String, String> zip = SampleModel.export(SampleModel.options(false, false, false),
        Arrays.asList("I121", "", "no id", "112"), null);

    assertEquals("2", SampleModel.property(zip, "StartPoints"));
    // The ids are written back in XML form, in the order they were given.
    assertEquals("I121,I112", SampleModel.property(zip, "StartPointIds"));
    // core: 121, 112 and its children 113, 114; outer: 120, 111, 110, 101, 100
    assertEquals("4", SampleModel.property(zip, "CoreSize"));
    assertEquals("9", SampleModel.property(zip, "TotalSize"));
    assertEquals("latest", SampleModel.property(zip, "ImportTo"));
    assertEquals("No", SampleModel.property(zip, "ModelDomainExport"));
    // ExportedBy is the user.name system property of the running JVM.
    assertEquals(System.getProperty("user.name"), SampleModel.property(zip, "ExportedBy"));
    assertEquals("Sample", SampleModel.property(zip, "ModelName"));
    assertEquals("Release", SampleModel.property(zip, "ModelConfiguration"));

    final List<String> ids = SampleModel.firstColumn(zip, "ID_MAP.csv");
    // Comparing the list with a set of the same ids proves that no element is listed twice.
    assertEquals(ids.size(), new HashSet<>(ids).size(), "each element once");
    assertTrue(ids.containsAll(List.of("100", "112", "114", "121", "199", "511", "600")), ids.toString());
    final List<String> relations = zip.get("RELATION.csv").lines().toList();
    // Relation rows are compared as whole lines, so the field order and the ; separators must
    // match exactly.
    assertTrue(relations.contains("1;1;121;113"), relations.toString());
    assertTrue(relations.contains("9;1;121;199"), relations.toString());
    assertEquals(List.of("900"), SampleModel.firstColumn(zip, "BLOB_MAP.csv"));
    // Blob 900, listed in BLOB_MAP, is stored as its own entry named ZIP_LOB_900.
    assertEquals("door specification", zip.get("ZIP_LOB_900"));
    for (final ExportFile file : ExportFile.values()) {
      // METADATA and REPORTDATA are skipped; every other entry must begin with its header columns
      // joined by ; and ended by CRLF.
      if (file != ExportFile.METADATA && file != ExportFile.REPORTDATA) {
        assertTrue(zip.get(file.getFileName()).startsWith(String.join(";", file.getTableHeader()) + "\r\n"),
            file.getFileName());
      }
    }
  }

  @Test
  void coreOnlyAddsTheParentsUpToTheRoot() throws Exception {
    final Map<String, String> zip = SampleModel.export(SampleModel.options(false, true, false), List.of("113"),
        null);

    // Both sizes are 1: the parents added to VERSION are not counted in CoreSize or TotalSize.
    assertEquals("1", SampleModel.property(zip, "CoreSize"));
    assertEquals("1", SampleModel.property(zip, "TotalSize"));
    // scope and id of each VERSION row: the start point in the core, its parents added as scope 2
    assertEquals(List.of("2;100", "2;101", "2;110", "2;111", "2;112", "1;113"),
        SampleModel.scopesAndIds(zip));
  }
}
