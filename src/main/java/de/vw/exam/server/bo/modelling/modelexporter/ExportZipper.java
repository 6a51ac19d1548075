/*
 * Writes a model export as one ZIP file. The entries come in this order: a sorted "properties"
 * entry, the optional report data from the superclass, CSV entries for the ID map, relations and
 * blob map, an optional ModelDomain.xml, the table CSVs in FILES_ORDERED order, and finally one
 * entry per blob. One ZipOutputStream, one UTF-8 writer and one CsvListWriter are shared across
 * all entries, so each writer is flushed before the next putNextEntry. The ID map gets extra rows
 * from several further sources, and a per-run set of element ids drops duplicates among them.
 * Extra ID map entries must be registered through additionalIdMapEntry before go is called.
 */
package de.vw.exam.server.bo.modelling.modelexporter;

import de.vw.exam.server.common.util.Col;
import de.vw.exam.server.common.util.ExportFile;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.QueryUtil;
import de.vw.exam.server.data.core.hibernate.ConnectionWrapper;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.em.ResultMap;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jdt.annotation.Checks;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCsvException;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class ExportZipper extends ExportZipperReportData {

    private static final ExamLogger LOG = ExamLogger.getLogger(ExportZipper.class);

    /**
     * Read by writeIdMapFurtherEntries and set on each go call; when true, the ID map also
     * receives the interface elements after a marker row.
     */
    private boolean coreOnly = false;
    private boolean generateReport = true;

    /**
     * Non-null only while the ID map is being written; writeRow then drops any row whose element
     * id is already in the set, across all queries feeding that one CSV.
     */
    private Set<Long> exportedIdsPerTable;

    /**
     * Each map is keyed by the ID map column names and is written after all database-sourced ID
     * map rows. The shown code never clears this list.
     */
    private final List<Map<String, String>> additionalIdMapEntries = CollectionUtil.newList(1);

    public ExportZipper(ConnectionWrapper conn, DatabaseKind dbKind, IJobProgressMonitor monitor) {
        super(conn, dbKind, monitor);
    }

    /**
     * Sets the entry order of the table CSVs, which follow the ID map, relation and blob map
     * entries; each file adds one progress tick.
     */
    private static final ExportFile[] FILES_ORDERED = {
        ExportFile.VERSION,
        ExportFile.ADMINCASE,
        ExportFile.ATTACHMENT,
        ExportFile.ATTRIBUTE,
        ExportFile.COMPOSITION,
        ExportFile.ENUM,
        ExportFile.EVENTMAPPING,
        ExportFile.EVENTSTATUSVARIABLE,
        ExportFile.INTERFACE,
        ExportFile.ENUMLITERAL,
        ExportFile.LEGACYAC,
        ExportFile.LEGACYTC,
        ExportFile.MAPPINGCLASS,
        ExportFile.MAPPINGVARIABLE,
        ExportFile.OPDECL,
        ExportFile.OPERATION,
        ExportFile.PACKAGE,
        ExportFile.PARAMETER,
        ExportFile.PARAMETERSET,
        ExportFile.PARAMETERTABLE,
        ExportFile.PLACEHOLDER,
        ExportFile.RELATIONDIAGRAM,
        ExportFile.STEREOTYPE,
        ExportFile.SYNCHRONIZATIONCONFIGURATION,
        ExportFile.SYSTEMCONFIGURATION,
        ExportFile.TAGDEFINITION,
        ExportFile.TESTACTIVITY,
        ExportFile.TESTCAMPAIGN,
        ExportFile.TESTCASE,
        ExportFile.TESTCOMPOSITION,
        ExportFile.TESTGROUP,
        ExportFile.TESTSEQUENCE,
        ExportFile.TESTSPECTOOL,
        ExportFile.TESTSUITE,
        ExportFile.VARIABLEMAPPING
    };

    /**
     * Counts 3 ticks for ID map, relation and blob map, one per FILES_ORDERED entry, one for the
     * report if generated, and one for the blobs; with the 35 listed files that is 3+35+1+1 = 40,
     * or 39 without the report.
     */
    public static int ticks(boolean generateReport) {
        return 3 + FILES_ORDERED.length + (generateReport ? 1 : 0) + 1;
    }

    /**
     * Adds an extra entry that is written to the ID map file.
     */
    public void additionalIdMapEntry(String elementId, String uuid, ElementKind elementKind) {
        // The map below is filled by position (element id, uuid, element kind), so any ID map
        // definition with a column count other than three is rejected rather than written
        // mismatched.
        String[] names = ExportFile.ID_MAP.getColumnNames();
        if(names.length != 3) {
            throw new IllegalStateException("Bug! IdMap definition does no longer match");
        }
        Map<String, String> newMap = CollectionUtil.newMap(3);
        newMap.put(names[0], elementId);
        newMap.put(names[1], uuid);
        // The element kind is stored as its numeric value rendered as a string, matching how the
        // CSV cells are written.
        newMap.put(names[2], String.valueOf(elementKind.getValue()));
        this.additionalIdMapEntries.add(newMap);
    }

    @SuppressWarnings("resource")
    public void go(File file, Map<String, String> props, boolean isCoreOnly,boolean isGenerateReport, String modelDomainXML)
            throws IOException, SQLException {
        // These are kept in fields because the ID map code deep in the call chain reads coreOnly
        // without it being passed down.
        this.coreOnly = isCoreOnly;
        this.generateReport = isGenerateReport;

        long start = System.currentTimeMillis();

        LOG.info(ExportLogCode.DBG, "Writing ZIP...");

        try {
            // Try-with-resources closes the CSV writer, the UTF-8 writer and the ZIP stream in
            // reverse order, which also finishes the ZIP file.
            try (ZipOutputStream zipOutput = new ZipOutputStream(new FileOutputStream(file));
                    OutputStreamWriter osw = new OutputStreamWriter(zipOutput, StandardCharsets.UTF_8);
                    CsvListWriter csvListWriter = new CsvListWriter(osw,
                            new CsvPreference.Builder('"', ';', "\r\n").build())) {
                zipOutput.putNextEntry(new ZipEntry("properties"));
                writePropertiesSorted(osw, props);
                if (this.generateReport) {
                    writeReportData(props, zipOutput);
                }
                writeFiles(csvListWriter, zipOutput, modelDomainXML);
            }
        } finally {
            // The connection statement reused by the query methods is closed here whether the ZIP
            // was written or an exception escaped.
            conn.getStatement().close();
        }
        // Integer division yields whole seconds, so 1999 ms is logged as 1.
        LOG.info(ExportLogCode.DBG, "Wrote ZIP in " + (System.currentTimeMillis() - start) / 1000 + " seconds");
    }

    private static void writePropertiesSorted(OutputStreamWriter osw, Map<String, String> props) throws IOException {
        // The buffered writer is only flushed, never closed, because closing it would close the
        // shared ZIP stream.
        BufferedWriter bw = new BufferedWriter(osw);
        // write comment line...
        bw.write("#" + new Date().toString());
        bw.newLine();
        // Keys are sorted so the output order is stable; for keys "b" and "a" the lines are
        // "a=..." then "b=...". A null value is written as the text "null" by string
        // concatenation.
        String[] keys = props.keySet().toArray(new String[props.size()]);
        Arrays.sort(keys);
        for (String key : keys) {
            bw.write(key + "=" + props.get(key));
            bw.newLine();
        }
        bw.flush();
    }

    private void writeFiles(CsvListWriter csvListWriter, ZipOutputStream zipOutput, String modelDomainXML) throws IOException {
        // These three CSVs always come first; the ID map is written before the table files, and
        // its duplicate set is rebuilt for every write.
        writeTableAsCsv(csvListWriter, zipOutput, ExportFile.ID_MAP);
        writeTableAsCsv(csvListWriter, zipOutput, ExportFile.RELATION);
        writeTableAsCsv(csvListWriter, zipOutput, ExportFile.BLOB_MAP);

        // An empty string skips the XML entry entirely; the argument must not be null, since
        // isEmpty is called on it.
        if (!modelDomainXML.isEmpty()) {
            zipOutput.putNextEntry(new ZipEntry("ModelDomain.xml"));
            // This writer is flushed but left open so the ZIP stream stays usable for the
            // following entries.
            OutputStreamWriter osw = new OutputStreamWriter(zipOutput, StandardCharsets.UTF_8);
            osw.write(modelDomainXML);
            osw.flush();
        }

        for (ExportFile exportFile : FILES_ORDERED) {
            writeTableAsCsv(csvListWriter, zipOutput, exportFile);
        }
        // Blobs are written last, after every CSV entry.
        zipBlobs(zipOutput);
    }

    private void zipBlobs(ZipOutputStream zipOutput) throws IOException {
        // The progress tick is reported once after all blob rows, not per blob. SQL failures are
        // logged with the query text and rethrown wrapped; IO failures propagate unchanged.
        monitor.beginTask("Writing Blob files");
        // A single 64 KiB buffer is reused for every blob to avoid a new allocation per row.
        byte[] buffer = new byte[65536];
        String sql = ESqlPrepareExportData.FETCH_BLOBS.get(dbKind);
        try (ResultSet rs = conn.getStatement().executeQuery(sql)) {
            while (rs.next()) {
                zipBlob(zipOutput, buffer, rs);
            }
            monitor.worked(1);
        } catch (SQLException e) {
            LOG.error(ExportLogCode.EXPORT, e, "For '%s', got '%s' when executing SQL '%s'", "fetching blobs", e.getMessage(),
                    sql);
            throw new ServerInternalErrorException("Error when querying the database", null, e);
        }
    }

    @SuppressWarnings("resource")
    private void zipBlob(ZipOutputStream zipOutput, byte[] buffer, ResultSet rs) throws SQLException, IOException {
        // The query result is read by position: column 1 is the content id and column 2 is the
        // blob data.
        long contentId = rs.getLong(1);
        try (InputStream stream = QueryUtil.getBlobStream(rs, 2, dbKind)) {
            // The entry is opened before the null check, so a row without blob data still produces
            // an empty entry; content id 42 becomes "ZIP_LOB_42".
            zipOutput.putNextEntry(new ZipEntry("ZIP_LOB_" + contentId));
            if (stream == null) {
                return;
            }
            // Copying stops as soon as read returns 0 or -1.
            int len = stream.read(buffer);
            while (len > 0) {
                zipOutput.write(buffer, 0, len);
                len = stream.read(buffer);
            }
        }
    }

    @Override
    protected int writeTableAsCsv(CsvListWriter csvListWriter, ZipOutputStream zo, ExportFile exportFile) throws IOException {
        String fileName = exportFile.getFileName();
        monitor.beginTask("Writing file " + fileName);
        String[] tableHeader = exportFile.getTableHeader();
        String[] columnNames = exportFile.getColumnNames();
        int rows = 0;
        // The entry and header are written before the query runs, so a table with no rows still
        // yields a header-only CSV.
        zo.putNextEntry(new ZipEntry(fileName));
        csvListWriter.writeHeader(tableHeader);
        // A missing SQL statement for this file and database kind fails immediately with the file
        // named in the message.
        String sql = Checks.requireNonNull(SqlExportFetchFileData.getSql(exportFile, dbKind), "sql is null for " + exportFile);
        try {
            rows = doWriteTableRows(csvListWriter, exportFile, columnNames, rows, sql);
        } catch (SuperCsvException e) {
            LOG.error(ExportLogCode.EXPORT, e, "For '%s', got '%s'", fileName, e.getMessage());
            throw new ServerInternalErrorException("Error when writing file", fileName, e);
        } catch (SQLException e) {
            LOG.error(ExportLogCode.EXPORT, e, "For '%s', got '%s' when executing SQL '%s'", fileName, e.getMessage(), sql);
            throw new ServerInternalErrorException("Error when querying the database", fileName, e);
        }
        // The flush must happen before the next putNextEntry, otherwise buffered CSV text would
        // land in the following ZIP entry.
        csvListWriter.flush();
        monitor.worked(1);
        LOG.info(ExportLogCode.DBG, "Wrote " + rows + " lines to " + fileName);
        return rows;
    }

    @Override
    protected List<ReportData> getReportData(ExportFile exportFile) throws IOException {
        String fileName = exportFile.getFileName();
        monitor.beginTask("Writing file " + fileName);
        String[] columnNames = exportFile.getColumnNames();
        List<ReportData> rows = new ArrayList<>();
        String sql = Checks.requireNonNull(SqlExportFetchFileData.getSql(exportFile, dbKind), "sql is null for " + exportFile);
        try {
            // The shared statement is not closed here; go closes it in its finally block.
            Statement stmt = conn.getStatement();
            try (ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    addReportData(columnNames, rows, rs);
                }
            }
        } catch (SQLException e) {
            LOG.error(ExportLogCode.EXPORT, e, "For '%s', got '%s' when executing SQL '%s'", fileName, e.getMessage(), sql);
            throw new ServerInternalErrorException("Error when querying the database", fileName, e);
        }
        monitor.worked(1);
        LOG.info(ExportLogCode.DBG, "Wrote " + rows.size() + " lines to " + fileName);
        return rows;
    }

    private static void addReportData(String[] columnNames, List<ReportData> rows, ResultSet rs) {
        ReportData data = new ReportData();
        for (String columnName : columnNames) {
            try {
                // Element and parent ids are read as longs and converted with IdUtil.asXML; all
                // other named columns are copied as strings.
                if (Col.ELEMENT_ID.col().equals(columnName)) {
                    long elementId = rs.getLong(columnName);
                    data.setValueByColName(columnName, IdUtil.asXML(elementId));
                } else if (Col.PARENT_ID.col().equals(columnName)) {
                    long elementId = rs.getLong(columnName);
                    data.setValueByColName(columnName, IdUtil.asXML(elementId));
                } else if (columnName != null) {
                    data.setValueByColName(columnName, rs.getString(columnName));
                }
            } catch (SQLException e) {
                // A failing column only logs a warning, and the row is still added with that
                // column unset.
                LOG.warn(ExportLogCode.EXPORT, e, "Internal Error when reading " + columnName + ": " + e.getMessage());
            }
        }
        rows.add(data);
    }

    private int doWriteTableRows(CsvListWriter csvListWriter, ExportFile exportFile, String[] columnNames, int originalRows,
            String sql) throws SQLException, IOException {
        int rows = originalRows;
        CellProcessor[] cellProcessors = exportFile.getExportCellProcessors();
        Statement stmt = conn.getStatement();
        // The set is created only for the ID map and reset to null for every other file, so
        // deduplication never affects the other tables.
        this.exportedIdsPerTable = exportFile == ExportFile.ID_MAP ? CollectionUtil.newSet(1000) : null;
        try (ResultSet resultSet = stmt.executeQuery(sql)) {
            rows = writeRows(csvListWriter, columnNames, cellProcessors, rows, resultSet);
        }

        // The further sources are appended to the same ID map CSV and share the duplicate set, so
        // an id already written from the main query is not repeated.
        if (exportFile == ExportFile.ID_MAP) {
            rows = writeIdMapFurtherEntries(csvListWriter, columnNames, rows, cellProcessors, stmt);
        }
        return rows;
    }

    private int writeIdMapFurtherEntries(CsvListWriter csvListWriter, String[] columnNames, int originalRows,
            CellProcessor[] cellProcessors, Statement stmt) throws SQLException, IOException {
        int rows = originalRows;

        try (ResultSet rs = stmt.executeQuery(ESqlPrepareExportData.FETCH_DEAD_LINKS.get(dbKind))) {
            rows = writeRows(csvListWriter, columnNames, cellProcessors, rows, rs);
        }

        String sql = ESqlPrepareExportData.FETCH_MISSING_REFERENCED_DOMAINS.get(dbKind);
        try (ResultSet rs = stmt.executeQuery(sql)) {
            rows = writeRows(csvListWriter, columnNames, cellProcessors, rows, rs);
        }

        // Referenced links are added only when the caller context carries a model configuration
        // id, which is bound as the first query parameter.
        Long modelConfigId = CallerContext.getCurrentModelConfigurationId();
        if (modelConfigId != null) {
            sql = ESqlPrepareExportData.FETCH_REFERENCED_LINKS.get(dbKind);
            try (PreparedStatement pStmtFetchReferencedLinks = conn.prepareStatement(sql)) {
                pStmtFetchReferencedLinks.setLong(1, modelConfigId);
                try (ResultSet rs = pStmtFetchReferencedLinks.executeQuery()) {
                    rows = writeRows(csvListWriter, columnNames, cellProcessors, rows, rs);
                }
            }
        }

        // Registered extra entries pass through the same duplicate check, so an entry whose
        // element id was already written is dropped.
        rows = writeRows(csvListWriter, columnNames, cellProcessors, rows, additionalIdMapEntries);

        if (coreOnly) {
            try (ResultSet rs = stmt.executeQuery(ESqlPrepareExportData.FETCH_INTERFACE_ELEMENTS.get(dbKind))) {
                // The marker row "-1;-1;-1" is written only when interface elements exist. It
                // bypasses the duplicate set and is not counted in rows.
                if (rs.isBeforeFirst()) {
                    // marker row written before the interface elements
                    csvListWriter.write(Arrays.asList("-1", "-1", "-1"), cellProcessors);
                }
                rows = writeRows(csvListWriter, columnNames, cellProcessors, rows, rs);
            }
        }
        return rows;
    }

    private int writeRows(CsvListWriter csvListWriter, String[] columnNames, CellProcessor[] cellProcessors, int originalRows,
            List<Map<String, String>> additionals) throws SQLException, IOException {
        // The row list is reused across rows and cleared only after a successful write; a skipped
        // row never reaches buildRow, so the list stays empty for the next one.
        List<String> aRow = CollectionUtil.newList(cellProcessors.length);
        int rows = originalRows;
        for (Map<String, String> additional : additionals) {
            if (writeRow(csvListWriter, columnNames, cellProcessors, key -> additional.get(key), aRow)) {
                rows++;
                aRow.clear();
            }
        }
        return rows;
    }

    private int writeRows(CsvListWriter csvListWriter, String[] columnNames, CellProcessor[] cellProcessors, int originalRows,
            ResultSet rs) throws SQLException, IOException {
        List<String> aRow = CollectionUtil.newList(cellProcessors.length);
        int rows = originalRows;
        while (rs.next()) {
            // The returned count is originalRows plus the rows actually written; skipped
            // duplicates are not counted.
            if (writeRow(csvListWriter, columnNames, cellProcessors, key -> rs.getString(key), aRow)) {
                rows++;
                aRow.clear();
            }
        }
        return rows;
    }

    private boolean writeRow(CsvListWriter csvListWriter, String[] columnNames, CellProcessor[] cellProcessors, ResultMap rs,
            List<String> aRow) throws SQLException, IOException {
        Set<Long> exportedIds = this.exportedIdsPerTable;
        if (exportedIds != null) {
            // Skip elements that have been exported already before
            Long elementId = Long.valueOf(rs.getString(Col.ELEMENT_ID.col()));
            if (!exportedIds.add(elementId)) {
                return false;
            }
        }

        buildRow(aRow, rs, columnNames);
        csvListWriter.write(aRow, cellProcessors);
        return true;
    }

    /** Appends the values of the given columns from {@code rs} to {@code aRow}, empty for missing values */
    private static void buildRow(List<String> aRow, ResultMap rs, String[] columnNames) {
        // Values are appended in columnNames order so they line up with the header and the cell
        // processors. A null column name, or a read that throws SQLException, also ends up as an
        // empty cell.
        for (String columnName : columnNames) {
            String value = null;
            try {
                if (columnName != null) {
                    value = rs.getString(columnName);
                }
            } catch (SQLException e) {
                LOG.warn(ExportLogCode.EXPORT, e, "Internal Error when reading " + columnName + ": " + e.getMessage());
            }
            if (value == null) {
                value = "";
            }
            aRow.add(value);
        }
    }

}
