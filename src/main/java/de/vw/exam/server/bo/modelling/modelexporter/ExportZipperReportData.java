/*
 * Builds an HTML report inside an export zip. Report rows from the subclass, plus one row per
 * operation argument read from the database, are serialized as a JSON array. Metadata properties
 * become a JSON object, and both are substituted into the HTML template taken from a bundled
 * report archive. The archive's other entries are copied into the output zip unchanged, while
 * three script files are inlined into the HTML. writeReportData appends entries to the caller's
 * open zip stream and does not close it.
 */
package de.vw.exam.server.bo.modelling.modelexporter;

import de.vw.exam.server.common.util.Col;
import de.vw.exam.server.common.util.ExportFile;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.hibernate.ConnectionWrapper;
import de.vw.exam.server.data.design.so.devel.IdUtilSO;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.so.op.OpOperationSO;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.shared.ecore.xml.FastXMLProcessor;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.supercsv.io.CsvListWriter;

public abstract class ExportZipperReportData {

	/**
	 * The template archive is loaded from the classpath root, so it must be packaged at the top
	 * level of the resources.
	 */
	private static final String REPORT_ZIP_NAME = "report.zip";
	private static final String REPORT_HTML_NAME = "report.html";
	private static final String REPORT_JQUERY_NAME = "jquery.js";
	private static final String REPORT_JQUERY_UI_NAME = "jquery-ui.custom.js";
	private static final String REPORT_FANCYTREE_NAME = "fancytree.js";

	protected final ConnectionWrapper conn;
	protected final DatabaseKind dbKind;
	protected final IJobProgressMonitor monitor;

	public ExportZipperReportData(final ConnectionWrapper connection, final DatabaseKind dbKind,
			final IJobProgressMonitor monitor) {
		this.conn = connection;
		this.dbKind = dbKind;
		this.monitor = monitor;
	}

	protected abstract int writeTableAsCsv(final CsvListWriter csvWriter, final ZipOutputStream zipOutput,
			final ExportFile exportFile) throws IOException;

	protected abstract List<ReportData> getReportData(final ExportFile exportFile) throws IOException;

	protected void writeReportData(final Map<String, String> props, final ZipOutputStream zipOutput)
			throws IOException, SQLException {

		this.monitor.beginTask("Writing report framework");

		// The returned list is extended in place with argument rows below, so subclasses must
		// return a mutable list.
		final List<ReportData> dataList = getReportData(ExportFile.REPORTDATA);
		final FastXMLProcessor processor = new FastXMLProcessor();

		// The statement is chosen per database kind; each result row gives the numeric operation
		// id in column 1 and its serialized arguments in column 2.
		final String sql = ESqlPrepareExportData.COLLECT_OPERATION_ARGUMENTS.get(this.dbKind);

		try (final ResultSet resultSet = this.conn.getStatement().executeQuery(sql)) {
			while (resultSet.next()) {
				final long operationId = resultSet.getLong(1);
				final String argsser = resultSet.getString(2);

				// The XML form of the operation id becomes the parent id of every argument row
				// built from it.
				final List<ReportData> argumentData = getArgumentsAsReportData(processor,
						IdUtil.asXML(operationId), argsser);
				dataList.addAll(argumentData);
			}
		}

		// Entries are joined by a comma and CRLF with nothing after the last one, so three rows
		// give "[a,\r\nb,\r\nc]" and an empty list gives "[]".
		final StringBuilder jsonBuilder = new StringBuilder();
		jsonBuilder.append("[");
		for (int i = 0; i < dataList.size(); i++) {
			jsonBuilder.append(dataList.get(i).toJSON());
			if (i != (dataList.size() - 1)) {
				jsonBuilder.append(",\r\n");
			}
		}
		jsonBuilder.append("]");

		// Only METADATA header names are copied from props; a header missing from props stores
		// null, which later renders as JSON null.
		final String[] headers = ExportFile.METADATA.getTableHeader();
		final MetaData metaData = new MetaData();
		for (final String header : headers) {
			metaData.setValueByDBCol(header, props.get(header));
		}

		writeReportHtml(zipOutput, metaData.toJSON(), jsonBuilder.toString());
	}

	private static final String ELEMENT_KIND_ARGUMENT = String.valueOf(ElementKind.ARGUMENT.getValue());

	/**
	 * Parses the serialized operation and creates one row per argument, with a "-" UUID and the
	 * operation id as parent. A null parse result or an IOException yields an empty list instead
	 * of failing the export.
	 */
	protected static List<ReportData> getArgumentsAsReportData(final FastXMLProcessor processor,
			final String operationId, final String argsser) {
		final List<ReportData> dataList = new ArrayList<>();

		try {
			final OpOperationSO operationSO = (OpOperationSO) processor.convertToEObject(argsser);
			if (operationSO == null) {
				return dataList;
			}

			for (final OpArgumentSO argumentSO : operationSO.getArgs()) {
				final ReportData data = new ReportData();
				data.setValueByColName(Col.ELEMENT_ID.col(), IdUtilSO.convertArgumentId2XML(operationId, argumentSO));
				data.setValueByColName(Col.NAME.col(), argumentSO.getName());
				data.setValueByColName(Col.ELEMENT_KIND.col(), ELEMENT_KIND_ARGUMENT);
				data.setValueByColName(Col.UUID.col(), "-");
				data.setValueByColName(Col.PARENT_ID.col(), operationId);
				data.setValueByColName(Col.REPORT_IMPLAS.col(), argumentSO.getMechanism().getName());

				dataList.add(data);
			}
		} catch (final IOException ex) {
			//noop
		}

		return dataList;
	}

	private void writeReportHtml(final ZipOutputStream zos, final String metaData, final String reportData)
			throws IOException {
		// One 64 KiB buffer is reused for every entry read and copied.
		final byte[] buffer = new byte[1024 * 64];

		String html = "";
		// This default name is used if the template archive holds no report.html; when one is
		// found, its name is matched case-insensitively and kept with its original casing.
		String htmlEntryName = ExportZipperReportData.REPORT_HTML_NAME;
		String jQuery = "";
		String jQueryUI = "";
		String fancytree = "";

		try(final InputStream reportZipIs = getClass().getResourceAsStream("/" + ExportZipperReportData.REPORT_ZIP_NAME)) {
			try (final ZipInputStream zis = new ZipInputStream(reportZipIs)) {

				for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
					if (entry.getName().equalsIgnoreCase(ExportZipperReportData.REPORT_HTML_NAME)) {
						htmlEntryName = entry.getName();
						html = readStringFromZip(zis, buffer);
						// Insert dynamic data
						html = html.replace("%EXAM_REPORTDATA%", reportData);
						html = html.replace("%EXAM_METADATA%", metaData);
					} else if (entry.getName().endsWith(ExportZipperReportData.REPORT_JQUERY_NAME)) {
						jQuery = readStringFromZip(zis, buffer);
					} else if (entry.getName().endsWith(ExportZipperReportData.REPORT_JQUERY_UI_NAME)) {
						jQueryUI = readStringFromZip(zis, buffer);
					} else if (entry.getName().endsWith(ExportZipperReportData.REPORT_FANCYTREE_NAME)) {
						fancytree = readStringFromZip(zis, buffer);
					} else {
						// Any entry that is not the HTML or one of the three scripts is streamed
						// into the output under the same name.
						zos.putNextEntry(new ZipEntry(entry.getName()));
						int length;
						for (length = zis.read(buffer); length > 0; length = zis.read(buffer)) {
							zos.write(buffer, 0, length);
						}
					}
				} // end for

				// Each insertion lands before the first "<script" present at that moment.
				// Inserting fancytree, then jQuery UI, then jQuery therefore leaves them ordered
				// jQuery, jQuery UI, fancytree, all ahead of the template's own scripts.
				html = insertJavaScript(html, fancytree);
				html = insertJavaScript(html, jQueryUI);
				html = insertJavaScript(html, jQuery);

				// The finished HTML is written only after every other entry has been copied,
				// because the scripts must be collected first.
				zos.putNextEntry(new ZipEntry(htmlEntryName));
				zos.write(html.getBytes(StandardCharsets.UTF_8));
			} // end try ZipInputStream
		} // end try InputStream
	}

	private static String insertJavaScript(final String into, final String script) {
		final int headIdx = into.indexOf("<script");
		final String scriptWithTags = "<script type=\"text/javascript\">" + script + "</script>";
		return insertString(into, scriptWithTags, headIdx);
	}

	private static String insertString(final String originalString, final String stringToBeInserted,
			final int index) {
		return originalString.substring(0, index) + stringToBeInserted
				+ originalString.substring(index);
	}

	/**
	 * Reads until the current zip entry ends (read returns -1), not the whole archive, and decodes
	 * the bytes as UTF-8.
	 */
	private static String readStringFromZip(final ZipInputStream zis, final byte[] buffer) throws IOException {

		int length;
		final ByteArrayOutputStream result = new ByteArrayOutputStream();
		for (length = zis.read(buffer); length != -1; length = zis.read(buffer)) {
			result.write(buffer, 0, length);
		}
		return result.toString(StandardCharsets.UTF_8.name());
	}
}
