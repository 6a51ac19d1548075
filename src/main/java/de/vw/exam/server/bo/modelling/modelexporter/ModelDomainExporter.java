/*
 * Builds an XML model export for a set of start-point model domains and writes it, formatted, into
 * a caller-supplied writer. exportConfig drives the flow. It reads the matching domain rows, then
 * fills each domain's baseline and references. It then attaches a model configuration, either read
 * from the database and recursed through its bases or built as a virtual one from picker ids.
 * Every query uses statements prepared through the inherited prepareStatement. Picker kinds are
 * normalized by pickerKindOrId and ranked by modifiedBaselines, and exportConfig returns the
 * highest rank found across the domains.
 */
package de.vw.exam.server.bo.modelling.modelexporter;

import de.vw.exam.server.common.medc.Baseline;
import de.vw.exam.server.common.medc.DomainRef;
import de.vw.exam.server.common.medc.DomainVersion;
import de.vw.exam.server.common.medc.ModelConfiguration;
import de.vw.exam.server.common.medc.ModelDomain;
import de.vw.exam.server.common.medc.ModelDomainKind;
import de.vw.exam.server.common.medc.ModelExport;
import de.vw.exam.server.common.medc.ObjectFactory;
import de.vw.exam.server.common.util.ExportImportBase;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.hibernate.ConnectionWrapper;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.vc.VersionConfigPropertiesSO;
import de.vw.exam.server.data.design.util.SOConverter;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.ExportNotPossibleException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.ILogCode;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ecore.converter.XmlJavaStringConverter;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.FactoryConfigurationError;

import static org.eclipse.jdt.annotation.Checks.requireNonNull;

/**
 * Export data for model domains
 */
public class ModelDomainExporter extends ExportImportBase {

  /**
   * A special value to indicate the virtual/temporary model configuration
   */
  public static final String ID_VIRTUAL_MODELCONFIG = "1111111111111111111";

  /**
   * Constructor
   *
   * @param conn the database connection
   * @param dbKind the database kind
   */
  public ModelDomainExporter(IJobProgressMonitor monitor, ConnectionWrapper conn, DatabaseKind dbKind, ExamLogger logger, ILogCode logCode) {
    // All arguments go to the base class, and every query below is prepared through its inherited
    // prepareStatement.
    super(monitor, conn, dbKind, logger, logCode);
  }

  /**
   * Export the Element for the start points
   *
   * @param startPoints the root for fetching the data
   */
  public int exportConfig(List<Long> startPoints, Map<Long, Long> pickerIds, String tmpModelConfigPrefix, StringWriter sw) throws SQLException{
    final ModelExport modelExport = new ModelExport();
    // Only domains whose id appears in startPoints are added, in query result order rather than
    // startPoints order; a start point with no matching row produces nothing.
    fillModelDomain(modelExport, startPoints);
    int whatWillBeChanged = 0;
    for (ModelDomain domain : modelExport.getDomains()) {
      String domainIdString = domain.getPackageId();
      if (domainIdString == null) {
        // domains without package id are skipped
        continue;
      }
      long domainId = IdUtil.parseLong(domainIdString);
      // Each domain's rank is 0 for kind N, 1 for W or L, 2 for P and 3 for a null or unknown
      // kind; a domain without a baseline row counts as 0. For example, domains ranked N and P
      // make the method return 2.
      final int modifiedBaselines = fillBaseline(domain, domainId);
      whatWillBeChanged = Math.max(whatWillBeChanged, modifiedBaselines);
      fillDomainRefs(domain, domainId);
    }

    // An empty map exports the caller context's current configuration with its whole base chain;
    // otherwise a synthetic configuration is built and only the map's values, which are domain
    // ids, are used.
    if (pickerIds.isEmpty()) {
      fillModelConfigFromDb(modelExport);
    } else {
      fillWithVirtualModelConfig(modelExport, pickerIds, tmpModelConfigPrefix);
    }

    try {
      JAXBContext ctx = JAXBContext.newInstance(ModelExport.class);
      Marshaller ma = ctx.createMarshaller();
      ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      ObjectFactory objFactory = new ObjectFactory();
      ma.marshal(objFactory.createModelExport(modelExport), sw);
      return whatWillBeChanged;
    } catch (FactoryConfigurationError | JAXBException e) {
      // Only marshalling failures are wrapped here; SQL errors from the filling steps propagate as
      // SQLException.
      throw new ExportNotPossibleException("Writing ModelDomain.xml", e);
    }
  }

  private void fillModelConfigFromDb(ModelExport modelExport) throws SQLException {
    // Both statements are prepared once and shared by the whole recursion in fillModelConfig, then
    // closed after it returns.
    try (PreparedStatement pStmtFetchMC = prepareStatement(ESqlPrepareExportData.FETCH_MODEL_CONFIG)) {
      try (PreparedStatement pStmtFetchBases = prepareStatement(ESqlPrepareExportData.FETCH_MODEL_CONFIG_BASES)) {
        Long configId = CallerContext.getCurrentModelConfigurationId();
        ModelConfiguration modelConfig = fillModelConfig(configId, new HashSet<>(), pStmtFetchMC, pStmtFetchBases);
        modelExport.setConfig(modelConfig);
      }
    }
  }

  /**
   * Kinds N, W and P are returned as they are, L becomes W, and any other kind is replaced by the
   * row id. For example, kind X with id 42 gives "42". A null kind fails at once, and a null id
   * fails only in the default case.
   */
  private static String pickerKindOrId(
    String rawPickerKind,
    String id)
  {
    String pickerKind = requireNonNull(rawPickerKind, "pickerkind");
    switch (pickerKind) {
    case "N":
    case "W":
    case "P":
      return pickerKind;

    case "L":
      return "W";

    default:
      return requireNonNull(id, "id");
    }
  }

  /**
   * Rank 3, which covers a null or unknown kind where the baseline is identified by its id, is the
   * only one for which fillBaseline copies full baseline details.
   */
  private static int modifiedBaselines(String pickerKind) {
    if (pickerKind == null) {
      return 3;
    }
    switch (pickerKind) {
    case "N":
      return 0;

    case "W":
    case "L":
      return 1;

    case "P":
      return 2;

    default:
      return 3;
    }
  }

  private void fillDomainVersion(long configId, ModelConfiguration modelConfig) throws SQLException {
    // Adds one DomainVersion per row for the configuration; each row must have a non-null domain
    // id.
    try (PreparedStatement pStmt = prepareStatement(ESqlPrepareExportData.FETCH_DOMAIN_VERSION)) {
      pStmt.setLong(1, configId);
      try (ResultSet rs = pStmt.executeQuery()) {
        while (rs.next()) {
          DomainVersion domainVersion = new DomainVersion();
          modelConfig.getDomains().add(domainVersion);
          domainVersion.setPackageId(requireNonNull(rs.getString("domainid")));

          String pickerKind = rs.getString("pickerkind");
          String id = rs.getString("id");
          domainVersion.setBaseline(pickerKindOrId(pickerKind, id));
        }
      }
    }
  }

  /**
   * Builds the configuration tree depth first. The done set stops cycles and repeated bases: an id
   * seen a second time gets a stub named Duplicate, marked as not importable and without children.
   * For example, if A has bases B and C and both are based on D, D is exported in full under B and
   * as a stub under C.
   */
  private ModelConfiguration fillModelConfig(
    Long configID,
    Set<Long> done,
    PreparedStatement pStmtFetchMC,
    PreparedStatement pStmtFetchBases)
  throws SQLException
  {
    long configId = configID.longValue();
    ModelConfiguration modelConfig = new ModelConfiguration();
    modelConfig.setId(Long.toString(configId));
    if (!done.add(configID)) {
      modelConfig.setName("Duplicate");
      modelConfig.setCannotBeImported("Duplicate");
      return modelConfig;
    }
    pStmtFetchMC.setLong(1, configId);
    try (ResultSet rs = pStmtFetchMC.executeQuery()) {
      // When no row exists, the configuration keeps only its id, but its bases are still fetched.
      if (rs.next()) {
        modelConfig.setName(rs.getString("thename"));
        modelConfig.setGroup(rs.getString("thegroup"));
        String text = rs.getString("descrser");
        modelConfig.setDescription(convertJavaTab2Xml(text));
        text = rs.getString("propser");
        modelConfig.setProperties(convertJavaTab2Xml(text));

        fillDomainVersion(configId, modelConfig);
      }
    }
    // fetch config bases
    List<Long> baseIds = new ArrayList<>();
    // Base ids are collected completely before recursing, because each recursive call re-executes
    // this same statement, and by JDBC rules that closes the result set still being read.
    pStmtFetchBases.setLong(1, configId);
    try (ResultSet baseRs = pStmtFetchBases.executeQuery()) {
      while (baseRs.next()) {
        baseIds.add(baseRs.getLong(1));
      }
    }
    for (Long baseId : baseIds) {
      modelConfig.getParent().add(fillModelConfig(baseId, done, pStmtFetchMC, pStmtFetchBases));
    }
    return modelConfig;
  }

  /**
   * Uses the fixed virtual id and names the configuration after the prefix followed by the current
   * local time in yyyy.MM.dd HH:mm:ss form. The group is the bare prefix, and an empty or missing
   * prefix falls back to ServiceRemoteTransfer.
   */
  private static void fillWithVirtualModelConfig(ModelExport modelExport, Map<Long, Long> pickerIds, String tmpModelConfigPrefix) {
    ModelConfiguration modelConfig = new ModelConfiguration();
    modelExport.setConfig(modelConfig);
    modelConfig.setId(ID_VIRTUAL_MODELCONFIG);
    String prefix = StringUtil.isEmpty(tmpModelConfigPrefix) ? "ServiceRemoteTransfer" : tmpModelConfigPrefix;
    modelConfig.setName(prefix + new SimpleDateFormat(" yyyy.MM.dd HH:mm:ss").format(new Date()));
    modelConfig.setGroup(prefix);
    String doc = SOGetterSetter.serializeSingleLangText("Ad hoc ModelConfiguration, created by Service Export. Intended "
      + "as base for inheritance and not for direct use.");
    modelConfig.setDescription(convertJavaTab2Xml(doc));
    try {
      // The properties are an empty version-config properties object marked abstract and
      // serialized; a serialization failure is rethrown as ExportNotPossibleException.
      VersionConfigPropertiesSO vcPropSO = EmptySOFactory.getEmptyVersionConfigPropertiesSO();
      vcPropSO.setAbstract(true);
      String vcPropSOStr = new SOConverter().doSerializeSO(vcPropSO);
      modelConfig.setProperties(convertJavaTab2Xml(vcPropSOStr));
    } catch (IOException e) {
      throw new ExportNotPossibleException("Failed to create virtual ModelConfig", e);
    }
    Map<Long, VersionPicker> domain2Picker = CallerContext.getData().getDomain2Picker();
    for (Map.Entry<Long, Long> entry : pickerIds.entrySet()) {
      DomainVersion domainVersion = new DomainVersion();
      modelConfig.getDomains().add(domainVersion);
      Long domainId = entry.getValue();
      domainVersion.setPackageId(domainId.toString());
      // Each domain id in the map values must have an entry in the caller context's
      // domain-to-picker map; the picker's kind literal and id are normalized the same way as
      // database rows.
      VersionPicker versionPicker = domain2Picker.get(domainId);
      domainVersion.setBaseline(pickerKindOrId(versionPicker.getPickerKind().getLiteral(),
        String.valueOf(versionPicker.getId())));
    }
  }

  private void fillDomainRefs(ModelDomain domain, long packageId) throws SQLException {

    // One update statement is prepared per domain and reused for every reference row of that
    // domain.
    try (PreparedStatement pStmtFetchDomainRef = prepareStatement(ESqlPrepareExportData.FETCH_DOMAIN_REF)) {

      try (PreparedStatement pStmtAddMissingExportId = prepareStatement(ESqlPrepareExportData.ADD_MISSING_REFERENCED_DOMAIN)) {

        pStmtFetchDomainRef.setLong(1, packageId);
        try (ResultSet rs = pStmtFetchDomainRef.executeQuery()) {
          while (rs.next()) {
            DomainRef domainRef = new DomainRef();
            domain.getRefs().add(domainRef);
            long toDomainId = rs.getLong("todomainid");

            // The export ID of the referenced model domain is also needed/used.
            pStmtAddMissingExportId.setLong(1, toDomainId);
            // Parameters 1 and 3 both take the referenced domain id, and parameter 2 takes the
            // constant 3; the update runs once per reference, before the reference is recorded.
            pStmtAddMissingExportId.setLong(2, 3L);
            pStmtAddMissingExportId.setLong(3, toDomainId);
            pStmtAddMissingExportId.executeUpdate();
            domainRef.setPackageId(requireNonNull(String.valueOf(toDomainId)));
          }
        }
      }
    }
  }

  private int fillBaseline(ModelDomain domain, long packageId) throws SQLException {

    // Only the first baseline row is used; with no row the domain gets no baseline and its rank is
    // 0.
    try (PreparedStatement pStmt = prepareStatement(ESqlPrepareExportData.FETCH_BASELINE)) {
      pStmt.setLong(1, packageId);
      try (ResultSet rs = pStmt.executeQuery()) {
        if (rs.next()) {
          return fillBaseline(domain, rs);
        }
      }
    }
    return 0;
  }

  private static int fillBaseline(ModelDomain domain, ResultSet rs) throws SQLException {
    Baseline baseline = new Baseline();
    domain.setBaseline(baseline);
    String pickerKind = rs.getString("pickerkind");
    String id = rs.getString("id");
    baseline.setId(pickerKindOrId(pickerKind, id));
    int modifiedBaselines = modifiedBaselines(pickerKind);
    // Author, last write date, name, description and properties are copied only at rank 3; named
    // picker kinds carry nothing but the normalized kind as their id.
    if (modifiedBaselines == 3) {
      baseline.setAuthor(rs.getString("lastwriteby"));
      baseline.setCreationDate(rs.getLong("lastwritedate"));
      baseline.setName(rs.getString("thename"));
      String text = rs.getString("descrser");
      baseline.setDescription(convertJavaTab2Xml(text));
      text = rs.getString("propser");
      baseline.setProperties(convertJavaTab2Xml(text));
    }
    return modifiedBaselines;
  }

  private void fillModelDomain(ModelExport modelExport, List<Long> startPoints) throws SQLException {

    // The domain query takes no parameters, so every row is read and filtered in Java; contains
    // boxes the long id, so it compares by value.
    try (PreparedStatement pStmtFetchModelDomain = prepareStatement(ESqlPrepareExportData.FETCH_MODEL_DOMAIN)) {

      try (PreparedStatement pStmtFetchHierarchy = prepareStatement(ESqlPrepareExportData.FETCH_DOMAIN_HIERARCHY)) {

        try (ResultSet rs = pStmtFetchModelDomain.executeQuery()) {
          while (rs.next()) {
            long domainId = rs.getLong("id");
            if (!startPoints.contains(domainId)) {
              continue;
            }
            // The hierarchy statement is re-executed for each kept domain while the outer result
            // set is still open; the two are separate statements.
            String parentHierarchy = fetchDomainHierarchy(pStmtFetchHierarchy, domainId);
            fillModelDomain(modelExport, parentHierarchy, rs);
          }
        }
      }
    }
  }

  private static void fillModelDomain(ModelExport modelExport, String parentHierarchy, ResultSet rs) throws SQLException {
    ModelDomain md = new ModelDomain();
    modelExport.getDomains().add(md);
    md.setPackageId(requireNonNull(rs.getString("id")));
    md.setParentHierarchy(parentHierarchy);
    int elementKind = rs.getInt("elementkind");
    // Element kind 4 maps to test logic; any other value, including 0, which getInt returns for
    // SQL NULL, maps to library.
    switch (elementKind) {
    case 4:
      md.setType(ModelDomainKind.TEST_LOGIC);
      break;

    default:
      md.setType(ModelDomainKind.LIBRARY);
      break;
    }
  }

  /**
   * Joins the elementid values with dots in row order and stops at the row holding the domain
   * itself. For example, rows 1, 7 and 12 for domain 12 give "1.7". With no rows the result is
   * empty, and if the domain never appears, every row is included.
   */
  private static String fetchDomainHierarchy(PreparedStatement pStmtFetchDomainHierarchy, long domainId) throws SQLException {
    StringBuilder sb = new StringBuilder();
    pStmtFetchDomainHierarchy.setLong(1, domainId);
    try (ResultSet rs = pStmtFetchDomainHierarchy.executeQuery()) {
      while (rs.next()) {
        long parentId = rs.getLong("elementid");
        if (parentId == domainId) {
          break;
        }

        if (sb.length() > 0) {
          sb.append('.');
        }
        sb.append(parentId);
      }
    }
    return sb.toString();
  }

  private static String convertJavaTab2Xml(String text) {
    // A null text is converted as an empty string, and the converted result is passed through
    // asNull before it is returned.
    String converted = StringUtil.nonNull(text);
    converted = XmlJavaStringConverter.convertJavaTab2Xml(converted);
    return StringUtil.asNull(converted);
  }

}
