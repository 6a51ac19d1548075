/*
 * Builds a model export as a temporary zip file from either raw start point ids or version picker
 * ids, never both. export resolves the input into start points and a picker-to-domain map, then
 * prepareExportToTables fills the export tables through an ordered chain of SQL updates, checks
 * read rights and signatures, and gathers properties. prepareModelDomainXml adds the domain
 * configuration XML and its properties, and the ExportZipper writes everything into the file. One
 * connection, taken in the constructor and shared with the zipper, serves every step, and the
 * picker handling replaces the version pickers held in CallerContext.
 */
package de.vw.exam.server.bo.modelling.modelexporter;

import de.vw.exam.server.bo.authorization.api.IAuthCurrent;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.common.util.ExportImportBase;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.TemporaryTables;
import de.vw.exam.server.data.core.idgenerator.RandomIDGenerator;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.ExportNotPossibleException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.util.TempFileUtil;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.model.ExportOptionsTO;

import java.io.File;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.Checks;

public class ModelExporter extends ExportImportBase {
  private final IModelAPI modelAPI;
  private final IAuthCurrent authCurrent;
  private final ParentHierarchy parentHierarchy;
  private final String userName;
  private final ExportZipper zipper;
  /**
   * Like the two flags below, this stays false until setOptions is called, so an exporter used
   * without options exports the full area, with no report and no domain XML.
   */
  private boolean generateReport;
  private boolean coreOnly;
  private boolean exportDomain;

  private static final ExamLogger LOGGER = ExamLogger.getLogger(ModelExporter.class);

  /**
   * The connection from createCurrentConnection goes to the base class, and every later query,
   * update and the zipper run on it.
   */
  public ModelExporter(final IModelAPI modelAPI, final IAuthCurrent authCurrent,
      final ParentHierarchy parentHierarchy, final IJobProgressMonitor monitor) {
    // will take conn: keep in mind
    super(monitor, createCurrentConnection(), LOGGER, ExportLogCode.EXPORT);
    this.modelAPI = modelAPI;
    this.authCurrent = authCurrent;
    this.parentHierarchy = parentHierarchy;
    final XmAuthUserPO user = this.authCurrent.getCurrentUser();
    // Fails early if the current user has no name, because the name is passed to MetadataCollector
    // for the export properties.
    this.userName = Checks.requireNonNull(user.getName());
    // Built after super, so it gets the same connection, database kind and monitor that the export
    // tables are filled through.
    this.zipper = new ExportZipper(this.conn, this.dbKind, this.monitor);
  }

  /**
   * Returns this for chaining, and must run before export, since export only reads the three
   * flags.
   */
  public ModelExporter setOptions(final ExportOptionsTO options) {
    this.generateReport = options.isCreateReport();
    this.coreOnly = options.isCoreOnly();
    this.exportDomain = options.isExportDomain();
    return this;
  }

  public File export(final List<String> rawStartPoints, final List<String> rawPickerIds,
      final String tmpModelConfigPrefix) {
    // The total covers the preparation steps plus the zipper's own ticks, which depend on whether
    // a report is generated.
    this.monitor.start(42 + ExportZipper.ticks(this.generateReport));
    File tmpFile = null;
    try (final Statement stmt = this.conn.getStatement()) {
      final int pickerCount = CollectionUtil.size(rawPickerIds);
      // Capacity allows one extra entry per picker, because each accepted picker adds its domain
      // id as a start point.
      final List<Long> startPoints = CollectionUtil.newList(CollectionUtil.size(rawStartPoints) + pickerCount);
      final Map<Long, Long> pickerIds = CollectionUtil.newMap(pickerCount);
      prepareStartPointsAndPicker(startPoints, pickerIds, rawStartPoints, rawPickerIds);

      final Map<String, String> props = prepareExportToTables(startPoints);

      // now for Model Domain XML
      final String modelDomainXml = prepareModelDomainXml(props, startPoints, pickerIds, tmpModelConfigPrefix);
      // ok, everything in place, we start zipping now
      nextTask(0, "Zipping...");
      tmpFile = TempFileUtil.getTempFile();
      // A fresh UUID is mapped to the virtual model configuration id only when pickers were given,
      // so that the zip carries a configuration entry for them.
      if (!pickerIds.isEmpty()) {
        // we need to generate a ModelConfiguration entry in the Zip
        final String uuid = RandomIDGenerator.get().randomUUID();
        this.zipper.additionalIdMapEntry(ModelDomainExporter.ID_VIRTUAL_MODELCONFIG, uuid, ElementKind.VERSION_CONFIG);
      }
      this.zipper.go(tmpFile, props, this.coreOnly, this.generateReport, modelDomainXml);
      return tmpFile;

    } catch (final Exception e) {
      // delete the file in case of problems
      TempFileUtil.setFileToDelete(tmpFile);
      // Every failure, including ExportNotPossibleException for bad input, is logged and rethrown
      // as ServerInternalErrorException; tmpFile is still null when the failure comes before the
      // zipping step.
      LOGGER.error(ExportLogCode.EXPORT, e, "%s", e.getMessage());
      throw new ServerInternalErrorException(e.getMessage(), null, e);
    }
  }

  /**
   * Pickers are handled first and reject any start points; start points alone are parsed with
   * IdUtil.asPONull, and values that give null are skipped.
   */
  private void prepareStartPointsAndPicker(final List<Long> startPoints, final Map<Long, Long> pickerIds,
      final List<String> rawStartPoints, final List<String> rawPickerIds) throws SQLException {

    // 1. we handle the pickers
    if (rawPickerIds != null && !rawPickerIds.isEmpty()) {
      if (rawStartPoints != null && !rawStartPoints.isEmpty()) {
        throw new ExportNotPossibleException("Using both startPoints and pickers is not supported", null);
      }
      // The picker for the null domain is read before the context is cleared, so it is the only
      // earlier picker that survives the reset.
      final VersionPicker unversionedPicker = CallerContext.getVersionPickerForDomain(null);
      CallerContext.clearCurrentModelConfigurationAndPickers();
      CallerContext.addVersionPicker(unversionedPicker);

      // Maps each domain id to the name of the picker that claimed it, so a second picker for the
      // same domain is caught as a duplicate.
      final Map<Long, String> domains = CollectionUtil.newMap(CollectionUtil.size(rawPickerIds));

      final String sql = ESqlPrepareExportData.FETCH_SELECTED_PICKERS.get(this.dbKind);
      try (final PreparedStatement pStmt = this.conn.prepareStatement(sql)) {
        for (final String rawPickerId: rawPickerIds) {
          checkAndAddPicker(pStmt, startPoints, pickerIds, domains, rawPickerId);
        }
      }
    }

    // 2. remaining startpoints
    if (rawStartPoints != null) {
      for (final String rawStartPoint : rawStartPoints) {
        final Long startPoint = IdUtil.asPONull(rawStartPoint);
        if (startPoint != null) {
          startPoints.add(startPoint);
        }
      }
    }
  }

  /**
   * Either registers the picker in CallerContext and returns, or throws
   * ExportNotPossibleException; the maps, start points and baseline id entries are filled before
   * the checks, so a rejected picker still leaves its entries behind.
   */
  private void checkAndAddPicker(final PreparedStatement pStmt, final List<Long> startPoints,
      final Map<Long, Long> pickerIds, final Map<Long, String> domains, final String rawPickerId) throws SQLException {

    final long pId = IdUtil.asVAL(rawPickerId);

    String pName = null;
    // Starts at 1 so that an id with no matching row is not also reported as not visible.
    int isVisible = 1;
    VersionPickerKind pKind = null;
    Long domainId = null;
    String otherName = null;

    pStmt.setLong(1, pId);
    try (final ResultSet rs = pStmt.executeQuery()) {
      if (rs.next()) {
        pKind = VersionPickerKind.get(rs.getString("pickerkind"));
        pName = rs.getString("thename");
        domainId = IdUtil.asPO(rs.getLong("domainid"));
        pickerIds.put(IdUtil.asPO(pId), domainId);
        startPoints.add(domainId);
        // put returns the earlier name for this domain; for example, if pickers 7 and 9 both point
        // to domain 100, the put for 9 returns 7's name and picker 9 fails as a duplicate.
        otherName = domains.put(domainId, pName);
        isVisible = rs.getInt("isvisible");
        final int branchId = rs.getInt("branchid");

        // Add the ModelDomainBaseline-Picker ids to the id map for Zip archive
        final boolean isBaseline = pKind == VersionPickerKind.MODEL_DOMAIN_BASELINE;
        // Only baseline pickers get an id map entry from their id to their uuid.
        if (isBaseline) {
          this.zipper.additionalIdMapEntry(String.valueOf(pId), rs.getString("uuid"), ElementKind.VERSION_PICKER);
        }

        // only remember the picker, if it does not cause issues
        if (otherName == null && isVisible == 1 && !IdUtil.isNull(domainId) && (isBaseline || //
            pKind == VersionPickerKind.LATEST_PUBLISHED)) {
          // Reached only if the picker is visible, has a domain, is not a duplicate and is a
          // baseline or latest published picker; any other kind falls through to the error with
          // only its name and type.
          final VersionPicker vp = CallerContext.makeVersionPicker(pId, pName, pKind, domainId, branchId, false);
          CallerContext.addVersionPicker(vp);
          return;
        }
      }
    }

    // unknown picker or picker that would cause issues
    final StringBuilder sb = new StringBuilder(222).append("Invalid PickerId ").append(rawPickerId).append(" \"")
        .append(pName);
    // The first reason follows a colon and later ones follow a comma, e.g. "...: not visible, no
    // domain".
    String separator = ": ";
    sb.append("\" of type ").append(pKind != null ? pKind.getName() : "?");
    if (isVisible != 1) {
      sb.append(separator).append(" not visible");
      separator = ", ";
    }
    if (IdUtil.isNull(domainId)) {
      sb.append(separator).append(" no domain");
      separator = ", ";
    }
    if (otherName != null) {
      sb.append(separator).append(" duplicate to ").append(otherName);
      separator = ", ";

    }
    throw new ExportNotPossibleException(sb.toString(), null);
  }


  /**
   * Without exportDomain the returned XML is empty and ImportTo is "latest"; with it,
   * ModelDomainExporter writes the configuration and its result 2 or 3 widens ImportTo, while any
   * other value keeps "latest".
   */
  private String prepareModelDomainXml(final Map<String, String> map, final List<Long> startPoints,
      final Map<Long, Long> pickerIds, final String tmpModelConfigPrefix) throws SQLException {
    String isModelDomain;
    String importTo;
    final StringWriter sw = new StringWriter();
    if (this.exportDomain) {
      isModelDomain = "Yes";
      final ModelDomainExporter modelDomainExporter = new ModelDomainExporter(this.monitor, this.conn, this.dbKind,
          this.logger, this.logCode);
      final int maxBaselines = modelDomainExporter.exportConfig(startPoints, pickerIds, tmpModelConfigPrefix, sw);
      if (maxBaselines == 2) {
        importTo = "latest, latest published";
      } else if (maxBaselines == 3) {
        importTo = "latest, latest published, ModelDomainBaseline";
      } else {
        importTo = "latest";
      }
    } else {
      importTo = "latest";
      isModelDomain = "No";
    }

    map.put("ModelDomainExport", isModelDomain);
    map.put("ImportTo", importTo);

    return sw.toString();
  }

  /**
   * The order is properties, table setup, area calculation, rights check and then signature check,
   * because the two checks read rows that the calculation writes.
   */
  private Map<String, String> prepareExportToTables(final List<Long> startPoints) throws Exception {

    nextTask(1, "Calculating properties...");
    final MetadataCollector collector = new MetadataCollector();
    final Map<String, String> props = collector.getProperties(this.userName);

    // First, initialize the database
    if (this.dbKind == DatabaseKind.POSTGRESQL) {
      // On PostgreSQL the tables are created by script only when willPublishTemporaryTableData is
      // false, and are cleared in both cases; Oracle tables are only cleared, and any other
      // database kind runs no script.
      if (!TemporaryTables.willPublishTemporaryTableData()) {
        executeScriptLineByLine("/createExportTablesPostgreSQL.sql", false);
      }

      executeScriptLineByLine("/clearExportTablesPostgreSQL.sql", false);

    } else if (this.dbKind == DatabaseKind.ORACLE) {
      executeScriptLineByLine("/clearExportTablesOracle.sql", true);
    }

    // Index 0 holds the core area size and index 1 the outer area size, which stays 0 for
    // core-only exports.
    final int[] sizes = processExportCrunching(startPoints);
    props.put("StartPoints", String.valueOf(startPoints.size()));
    // Ids get an "I" prefix, so start points [5, 8] become "I5,I8".
    props.put("StartPointIds", toCommaSeparatedString(startPoints, true));
    props.put("CoreSize", String.valueOf(sizes[0]));
    // With coreOnly set, TotalSize equals CoreSize, because sizes[1] was never filled.
    props.put("TotalSize", String.valueOf(sizes[0] + sizes[1]));

    // Runs after the tables are filled, since the rights query reads the rows chosen for export.
    checkUserRightsRules();

    nextTask(10, "Checking Signatures...");
    LOGGER.info(ExportLogCode.DBG, "Checking Signatures...");
    final int cnt = new ExportSignaturesChecker(this.conn).go(this.dbKind);
    LOGGER.info(ExportLogCode.DBG, "Checked " + cnt + " Signatures");

    return props;
  }

  /**
   * The updates depend on each other, so their order must be kept: picker ids, visible elements,
   * user selection and core area come first, then the outer area or the core-only parents, then
   * post-processing.
   */
  private int[] processExportCrunching(final List<Long> startPoints) throws SQLException {
    int cnt;
    final int[] sizes = { 0, 0 };
    // Set all assets from Pickers with visible=0 to hidden=1 as we will not export them
    persistPickerIds(false);

    cnt = executeUpdate(0, ESqlPrepareExportData.INITIALIZE_VISIBLE_ELEMENTS);
    LOGGER.info(ExportLogCode.DBG, "Found " + cnt + " elementversions in ModelConfiguration");

    persistUserSelection(startPoints);

    cnt = executeUpdate(2, ESqlPrepareExportData.DETERMINE_CORE_AREA);
    LOGGER.info(ExportLogCode.DBG, "Core area contains " + cnt + " elements");
    sizes[0] = cnt;

    // Core-only runs the same four relation steps as determineOuterArea, but in place of the outer
    // area loop it adds the packages needed to reach the root.
    if (!this.coreOnly) {
      sizes[1] = determineOuterArea();
    } else {
      cnt = executeUpdate(5, ESqlPrepareExportData.COLLECT_NAVIGABLE_RELATIONS);
      LOGGER.info(ExportLogCode.DBG, "Collected " + cnt + " navigable relations");

      cnt = executeUpdate(1, ESqlPrepareExportData.AUGMENT_RELATIONS);
      LOGGER.info(ExportLogCode.DBG, "Collected " + cnt + " mandatory child relations");

      // Special: Relations for Icons in Plantuml-Stereotypes
      // First pass
      cnt = executeUpdate(0, ESqlPrepareExportData.AUGMENT_RELATIONS_ICONSTEREOTYPE);
      LOGGER.info(ExportLogCode.DBG, "Collected " + cnt + " Icon relations");

      // Parent/Package-Relations
      cnt = executeUpdate(1, ESqlPrepareExportData.AUGMENT_RELATIONS_PARENT);
      LOGGER.info(ExportLogCode.DBG, "Collected " + cnt + " Parent relations");

      cnt = executeUpdate(12, ESqlPrepareExportData.ADD_PARENTS_FOR_CORE_ONLY);
      LOGGER.info(ExportLogCode.DBG, "Added Packages to reach Root: " + cnt);
    }

    // ****************************************************************************
    // post-processing

    cnt = executeUpdate(0, ESqlPrepareExportData.CLEARSTARTINGPOINTS);
    LOGGER.info(ExportLogCode.DBG, "Root core elements removed: " + cnt);

    cnt = executeUpdate(1, ESqlPrepareExportData.RELATIONS);
    LOGGER.info(ExportLogCode.DBG, "Added relations: " + cnt);

    // Dead relationships
    cnt = executeUpdate(1, ESqlPrepareExportData.RELATIONS_TO_DEADLINKS);
    LOGGER.info(ExportLogCode.DBG, "Added DeadLinks: " + cnt);

    nextTask(0, null);
    return sizes;
  }

  /**
   * Returns the sum of the rows added over all outer levels, which becomes sizes[1].
   */
  private int determineOuterArea() {
    int cnt;
    cnt = executeUpdate(5, ESqlPrepareExportData.COLLECT_NAVIGABLE_RELATIONS);
    LOGGER.info(ExportLogCode.DBG, "Collected " + cnt + " navigable relations");

    cnt = executeUpdate(1, ESqlPrepareExportData.AUGMENT_RELATIONS);
    LOGGER.info(ExportLogCode.DBG, "Collected " + cnt + " mandatory child relations");

    // Special: Relations for Icons in Plantuml-Stereotypes
    // First pass
    cnt = executeUpdate(0, ESqlPrepareExportData.AUGMENT_RELATIONS_ICONSTEREOTYPE);
    LOGGER.info(ExportLogCode.DBG, "Collected " + cnt + " Icon relations");

    // Parent/Package-Relations
    cnt = executeUpdate(1, ESqlPrepareExportData.AUGMENT_RELATIONS_PARENT);
    LOGGER.info(ExportLogCode.DBG, "Collected " + cnt + " Parent relations");

    LOGGER.info(ExportLogCode.DBG, "Collecting outer area...");

    int level = 2;
    int outerSize = 0;
    int countedSteps = 5;
    // The loop only ends on a pass that adds no rows; checkCancel lets a long run stop between
    // passes.
    do {
      this.monitor.checkCancel();
      // countedSteps falls to 4, 3, 2, 1, 0 on the first five passes, which pass 1, and from the
      // sixth pass on it is negative, so 0 is passed.
      cnt = executeUpdate(--countedSteps >= 0 ? 1 : 0, ESqlPrepareExportData.DETERMINE_NEXT_OUTER_AREA);
      // Levels are logged from 2, the first level beyond the core area.
      LOGGER.info(ExportLogCode.DBG, "Level " + (level++) + ": " + cnt);
      outerSize += cnt;

    } while (cnt > 0);

    // Run once after the loop, so every outer level found is covered.
    cnt = executeUpdate(0, ESqlPrepareExportData.UNIFY_TYPE_OF_OUTER_AREA);
    LOGGER.info(ExportLogCode.DBG, "Outer area distance is now 2 for: " + cnt);
    return outerSize;
  }

  /**
   * Collects every id returned by the rights query into a set, which drops duplicates, widens the
   * set with the parent hierarchy and then checks that all of them are readable by the current
   * user.
   */
  private void checkUserRightsRules() throws SQLException {
    nextTask(1, ESqlPrepareExportData.SQL_RIGHTS_RULES.logText());
    final Set<Long> allExportedIds = new HashSet<>();
    try (Statement stmt = this.conn.getStatement()) {
      final String sqlAssertRights = ESqlPrepareExportData.SQL_RIGHTS_RULES.get(this.dbKind);
      try (ResultSet rsRight = stmt.executeQuery(sqlAssertRights)) {
        while (rsRight.next()) {
          allExportedIds.add(rsRight.getLong(1));
        }
      }
      // The parents are added before checkReadable, so the check also covers the ancestors of
      // every exported element.
      this.modelAPI.addParentHierarchy(allExportedIds, this.parentHierarchy);
      this.authCurrent.checkReadable(allExportedIds);
    }
    LOGGER.info(ExportLogCode.DBG, "Checked " + allExportedIds.size() + " rights");
  }

  /**
   * Joins ids with commas and no trailing comma, prefixing each with "I" when withId is true; an
   * empty list gives an empty string.
   */
  private static String toCommaSeparatedString(final List<Long> list, final boolean withId) {
    final int size = list.size();
    final StringBuilder str = new StringBuilder(size * 15);
    for (int i = 0; i < size; i++) {
      str.append(withId ? "I" + list.get(i) : String.valueOf(list.get(i)));
      if (i < size - 1) {
        str.append(',');
      }
    }
    return str.toString();
  }

  /**
   * Sends the inserts in batches of 1000, and the final executeBatch sends the rest; for 2500 ids,
   * batches go at 1000 and 2000, and the last call sends 500.
   */
  private void persistUserSelection(final List<Long> inputList) throws SQLException {
    int cnt = 0;
    final int batchSize = 1000;
    try (final PreparedStatement pStmt = prepareStatement(ESqlPrepareExportData.ADD_USER_SELECTION)) {
      for (final Long id: inputList) {
        pStmt.setLong(1, id);
        pStmt.addBatch();
        cnt++;
        if (cnt % batchSize == 0) {
          pStmt.executeBatch();
        }
      }
      pStmt.executeBatch();
    }
    LOGGER.info(ExportLogCode.DBG, "Starting with " + cnt + " root core elements");
  }
}
