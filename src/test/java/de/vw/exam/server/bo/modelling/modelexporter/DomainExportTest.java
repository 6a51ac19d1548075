/*
 * Checks a domain export of the sample model by exporting packages 120 and 110 with only the
 * domain switch on. It then compares the properties entry, the ModelDomain.xml entry read back
 * through JAXB, and ID_MAP.csv against the sample's values. These cover both domains with their
 * baselines, and the caller's configuration 600 with its base configurations and their own bases.
 */
package de.vw.exam.server.bo.modelling.modelexporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.common.medc.ModelConfiguration;
import de.vw.exam.server.common.medc.ModelDomain;
import de.vw.exam.server.common.medc.ModelDomainKind;
import de.vw.exam.server.common.medc.ModelExport;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

class DomainExportTest {
  /**
   * Unmarshals the ModelDomain.xml entry as a ModelExport; ExportRulesTest and PickerExportTest
   * use it too. If the entry is missing, get gives null and the StringReader constructor throws.
   */
  static ModelExport modelExport(final Map<String, String> zip) throws Exception {
    return JAXBContext.newInstance(ModelExport.class).createUnmarshaller()
        .unmarshal(new StreamSource(new StringReader(zip.get("ModelDomain.xml"))), ModelExport.class).getValue();
  }

  @Test
  void writesTheDomainsAndTheCallersModelConfiguration() throws Exception {
    SampleModel.load();
    // The start points are given as 120 and then 110, yet domain 110 comes first below, so the
    // written order does not follow the order of the start points.
    final Map<String, String> zip = SampleModel.export(SampleModel.options(false, false, true),
        List.of("120", "110"), null);

    assertEquals("Yes", SampleModel.property(zip, "ModelDomainExport"));
    assertEquals("latest, latest published, ModelDomainBaseline", SampleModel.property(zip, "ImportTo"));
    final ModelExport export = modelExport(zip);
    final ModelDomain library = export.getDomains().get(0);
    assertEquals("110", library.getPackageId());
    assertEquals("100.101", library.getParentHierarchy());
    assertEquals(ModelDomainKind.LIBRARY, library.getType());
    assertEquals("511", library.getBaseline().getId());
    assertEquals("alice", library.getBaseline().getAuthor());
    assertEquals(1767225600000L, library.getBaseline().getCreationDate());
    // The tab in the stored description comes out as the text &#9;.
    assertEquals("<text>First&#9;release</text>", library.getBaseline().getDescription());
    final ModelDomain tests = export.getDomains().get(1);
    assertEquals(ModelDomainKind.TEST_LOGIC, tests.getType());
    // Domain 120 uses picker 521 of kind latest published, so its baseline is only the literal P
    // and not a picker id.
    assertEquals("P", tests.getBaseline().getId());
    assertNull(tests.getBaseline().getName(), "a latest-published picker gives only its reference");
    assertEquals("110", tests.getRefs().get(0).getPackageId());

    final ModelConfiguration config = export.getConfig();
    assertEquals("600", config.getId());
    assertEquals("Release", config.getName());
    assertEquals("Delivery", config.getGroup());
    assertEquals("<text>Release&#9;configuration</text>", config.getDescription());
    // The stored configuration is not abstract; the configuration that PickerExportTest makes up
    // for its pickers has abstract="true".
    assertEquals("<versionConfigProperties abstract=\"false\"/>", config.getProperties());
    // Each domain of the configuration as package=baseline: 110 is pinned to picker 511, and 120
    // to the latest-published literal.
    assertEquals(List.of("110=511", "120=P"),
        config.getDomains().stream().map(d -> d.getPackageId() + "=" + d.getBaseline()).toList());
    assertEquals("610", config.getParent().get(0).getId());
    // The second base configuration is followed one level further, to its own parent.
    final ModelConfiguration published = config.getParent().get(1);
    assertEquals("Published", published.getName());
    assertEquals("Duplicate", published.getParent().get(0).getName());
    // That parent is named Duplicate, and the same text is its CannotBeImported value.
    assertEquals("Duplicate", published.getParent().get(0).getCannotBeImported());

    // Besides the exported element 110, ID_MAP must list the pickers and configurations that the
    // domain part brings in.
    final List<String> ids = SampleModel.firstColumn(zip, "ID_MAP.csv");
    assertTrue(ids.containsAll(List.of("110", "510", "511", "512", "520", "521", "600", "610", "620")), ids.toString());
  }
}
