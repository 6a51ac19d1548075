/*
 * Checks exports driven by picker ids instead of start points. With pickers 511 and 521, their
 * domains become the start points, the caller context's domain-to-picker map is filled, and a
 * made-up configuration with a fixed id is written to ModelDomain.xml and ID_MAP. The second test
 * checks the exact refusal message for each kind of invalid picker.
 */
package de.vw.exam.server.bo.modelling.modelexporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.example.ExportExample;
import de.vw.exam.server.common.medc.ModelConfiguration;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PickerExportTest {
  @BeforeEach
  void loadSample() throws Exception {
    SampleModel.load();
  }

  @Test
  void exportsTheDomainsOfTwoPickersWithAVirtualConfiguration() throws Exception {
    // The start points are null; "I511" and "521" show that both the XML form and the plain number
    // are accepted.
    final Map<String, String> zip = SampleModel.export(SampleModel.options(false, false, true), null,
        List.of("I511", "521"));

    // The start points are the pickers' domains, 110 and 120, in XML form.
    assertEquals("I110,I120", SampleModel.property(zip, "StartPointIds"));
    // Besides 511 and 521, the map also holds picker 500, which neither given id names.
    assertEquals(List.of(500L, 511L, 521L),
        CallerContext.getData().getDomain2Picker().values().stream().map(p -> p.getId()).sorted().toList());
    final ModelConfiguration config = DomainExportTest.modelExport(zip).getConfig();
    assertEquals(ModelDomainExporter.ID_VIRTUAL_MODELCONFIG, config.getId());
    // The name is the prefix "Test" passed to export, followed by a timestamp in the form
    // yyyy.MM.dd HH:mm:ss.
    assertTrue(config.getName().matches("Test \\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"), config.getName());
    assertEquals("Test", config.getGroup());
    assertTrue(config.getDescription().contains("Ad hoc ModelConfiguration"), config.getDescription());
    assertTrue(config.getProperties().contains("abstract=\"true\""), config.getProperties());
    assertEquals(List.of("110=511", "120=P"), config.getDomains().stream()
        .map(d -> d.getPackageId() + "=" + d.getBaseline()).sorted().toList());

    final List<String> idMap = zip.get("ID_MAP.csv").lines().toList();
    // Picker 511 appears in ID_MAP with kind 201, VERSION_PICKER.
    assertTrue(idMap.contains("511;00000000-0000-0000-0000-000000000511;201"), idMap.toString());
    // The made-up configuration gets an ID_MAP row under its fixed id, ending in 200,
    // VERSION_CONFIG.
    assertTrue(idMap.stream().anyMatch(l -> l.startsWith(ModelDomainExporter.ID_VIRTUAL_MODELCONFIG + ";") && l.endsWith(";200")),
        idMap.toString());
  }

  @Test
  void refusesAPickerNamingItAndEveryReason() throws Exception {
    // An unknown id prints null as the name and ? as the type.
    assertRefused(List.of("9999"), "Invalid PickerId 9999 \"null\" of type ?:  no domain");
    assertRefused(List.of("500"), "Invalid PickerId 500 \"Unversioned\" of type Latest:  no domain");
    // Picker 510 is refused with no reason text after its type.
    assertRefused(List.of("510"), "Invalid PickerId 510 \"Library latest\" of type Latest");
    // Given together with 511, picker 512 is refused as a duplicate to Library Release 1.
    assertRefused(List.of("511", "512"),
        "Invalid PickerId 512 \"Library published\" of type Latest published:  duplicate to Library Release 1");
    // Hiding picker 521 in the database is enough for it to be refused.
    SampleModel.execute("update XMVERSIONPICKER set isvisible=false where id=521");
    assertRefused(List.of("521"), "Invalid PickerId 521 \"Tests published\" of type Latest published:  not visible");
  }

  private static void assertRefused(final List<String> pickerIds, final String message) {
    ExportExample.fillCallerContext();
    final ServerInternalErrorException e = assertThrows(ServerInternalErrorException.class,
        () -> SampleModel.export(SampleModel.options(false, false, true), null, pickerIds));
    // The whole message must match, which fixes the wording and the spacing, including the two
    // spaces after the colon.
    assertEquals(message, e.getMessage());
  }
}
