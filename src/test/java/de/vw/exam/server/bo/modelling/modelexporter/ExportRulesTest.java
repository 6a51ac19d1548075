/*
 * Checks finer rules of the export against the sample model, which is reloaded before each test.
 * The rules are: how outer levels are scoped in the VERSION entry and how ID_MAP keeps one row per
 * element; which configurations the FETCH_REFERENCED_LINKS query gives for a configuration; and
 * which baseline reference and ImportTo text each picker kind yields.
 */
package de.vw.exam.server.bo.modelling.modelexporter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.exam.example.ExportExample;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExportRulesTest {
  @BeforeEach
  void loadSample() throws Exception {
    SampleModel.load();
  }

  @Test
  void outerLevelsEndAsScopeTwoAndTheIdMapKeepsTheFirstRowOfAnElement() throws Exception {
    final Map<String, String> zip = SampleModel.export(SampleModel.options(false, false, false),
        List.of("113", "120"), null);

    // core 113, 120, 121; levels 2 (112, 101), 3 (111, 100) and 4 (110)
    assertEquals("3", SampleModel.property(zip, "CoreSize"));
    // TotalSize 8 is the 3 core elements plus the 5 outer ones: 112, 101, 111, 100 and 110.
    assertEquals("8", SampleModel.property(zip, "TotalSize"));
    // Every outer element gets scope 2 whatever its level, core rows keep scope 1, and the rows
    // appear in ascending id order.
    assertEquals(List.of("2;100", "2;101", "2;110", "2;111", "2;112", "1;113", "1;120", "1;121"),
        SampleModel.scopesAndIds(zip));
    // 120 comes as kind 2 from the exported rows and as kind 4 from the configuration's links
    assertEquals(List.of("120;00000000-0000-0000-0000-000000000120;2"),
        zip.get("ID_MAP.csv").lines().filter(l -> l.startsWith("120;")).toList());
  }

  @Test
  void referencedLinksNameEachConfigurationOfTheBaseTreeOnce() throws Exception {
    final List<Long> configs = new ArrayList<>();
    try (Connection connection = SampleModel.connect(); Statement statement = connection.createStatement();
        PreparedStatement query = connection.prepareStatement(
            ESqlPrepareExportData.FETCH_REFERENCED_LINKS.get(DatabaseKind.POSTGRESQL))) {
      // Temporary tables live only in their PostgreSQL session, so the table is created on the
      // same connection that then runs the query.
      statement.execute("create temporary table XMEXPORTID(type integer,elementid bigint,elementkind integer)");
      // The single parameter is the configuration to start from, 600.
      query.setLong(1, 600);
      try (ResultSet rs = query.executeQuery()) {
        while (rs.next()) {
          // Only rows of kind VERSION_CONFIG (200) are collected; rows of any other kind are
          // skipped.
          if (rs.getInt("elementkind") == ElementKind.VERSION_CONFIG.getValue()) {
            configs.add(rs.getLong("elementid"));
          }
        }
      }
    }
    // 600 has the bases 610 and 620, and 620 has the base 610 as well
    assertEquals(List.of(600L, 610L, 620L), configs.stream().sorted().toList());
  }

  @Test
  void baselineKindGivesItsReferenceAndImportTo() throws Exception {
    // Adds picker 513 of kind L on domain 110; it pins the same element versions as picker 510.
    SampleModel.execute("insert into XMELMT values(513,'00000000-0000-0000-0000-000000000513',201);"
        + "insert into XMVERSIONPICKER(id,pickerkind,thename,isvisible,domainid) values(513,'L','Local',true,110);"
        + "insert into XMVERSIONRELPICKER2ELEMENT(pickerid,elementid,branchid,versionid)"
        + " select 513,elementid,branchid,versionid from XMVERSIONRELPICKER2ELEMENT where pickerid=510");
    // A local-working picker gives the baseline W and the same ImportTo text as a latest picker.
    assertBaseline(510, VersionPickerKind.LATEST, 110, "N", "latest");
    assertBaseline(513, VersionPickerKind.LOCAL_WORKING, 110, "W", "latest");
    assertBaseline(521, VersionPickerKind.LATEST_PUBLISHED, 120, "P", "latest, latest published");
  }

  private static void assertBaseline(final long pickerId, final VersionPickerKind kind, final long domainId,
      final String baseline, final String importTo) throws Exception {
    ExportExample.fillCallerContext();
    CallerContext.addVersionPicker(CallerContext.makeVersionPicker(pickerId, "picker", kind, domainId, 1, false));
    // The export runs with core-only and domain switched on, for the picker's domain alone.
    final Map<String, String> zip = SampleModel.export(SampleModel.options(false, true, true),
        List.of(String.valueOf(domainId)), null);
    assertEquals(importTo, SampleModel.property(zip, "ImportTo"));
    // Only one domain is exported, so the first domain entry carries this picker's baseline
    // reference.
    assertEquals(baseline, DomainExportTest.modelExport(zip).getDomains().get(0).getBaseline().getId());
  }
}
