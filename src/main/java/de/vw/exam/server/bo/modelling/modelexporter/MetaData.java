/*
 * Holds export metadata values keyed by column header and renders them as a JSON object with fixed
 * property names. Writes are limited to the METADATA table headers, while toJSON reads ten fixed
 * headers and emits null for any unset one.
 */
package de.vw.exam.server.bo.modelling.modelexporter;

import de.vw.exam.server.common.util.Col;
import de.vw.exam.server.common.util.ExportFile;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MetaData {

	private Map<String, String> valuesByDBColumn = new HashMap<>();

	/**
	 * Every header toJSON reads is pre-seeded with null, so unset values render as JSON null.
	 */
	public MetaData() {
		this.valuesByDBColumn.put(Col.META_DATE.head(), null);
		this.valuesByDBColumn.put(Col.META_TOTAL.head(), null);
		this.valuesByDBColumn.put(Col.META_CORE.head(), null);
		this.valuesByDBColumn.put(Col.META_USER.head(), null);
		this.valuesByDBColumn.put(Col.META_VERSION.head(), null);
		this.valuesByDBColumn.put(Col.META_STARTS.head(), null);
		this.valuesByDBColumn.put(Col.META_MODEL.head(), null);
		this.valuesByDBColumn.put(Col.META_IMPORTTO.head(), null);
		this.valuesByDBColumn.put(Col.META_MODELCONFIG.head(), null);
		this.valuesByDBColumn.put(Col.META_DOMAINEXPORT.head(), null);
	}

	/**
	 * The key order is fixed, and each value passes through getStringOrNull, so strings are quoted
	 * and escaped while missing values stay unquoted null.
	 */
	public String toJSON() {
		final StringBuilder builder = new StringBuilder();
		builder.append("{")
			.append("\"Date\":").append(getStringOrNull(this.getValueByColHeader(Col.META_DATE.head())))
			.append(",\"TotalSize\":").append(getStringOrNull(this.getValueByColHeader(Col.META_TOTAL.head())))
			.append(",\"CoreSize\":").append(getStringOrNull(this.getValueByColHeader(Col.META_CORE.head())))
			.append(",\"ExportedBy\":").append(getStringOrNull(this.getValueByColHeader(Col.META_USER.head())))
			.append(",\"Version\":").append(getStringOrNull(this.getValueByColHeader(Col.META_VERSION.head())))
			.append(",\"StartPointIds\":").append(getStringOrNull(this.getValueByColHeader(Col.META_STARTS.head())))
			.append(",\"ModelName\":").append(getStringOrNull(this.getValueByColHeader(Col.META_MODEL.head())))
			.append(",\"ImportTo\":").append(getStringOrNull(this.getValueByColHeader(Col.META_IMPORTTO.head())))
			.append(",\"ModelConfiguration\":").append(getStringOrNull(this.getValueByColHeader(Col.META_MODELCONFIG.head())))
			.append(",\"ModelDomainExport\":").append(getStringOrNull(this.getValueByColHeader(Col.META_DOMAINEXPORT.head())))
			.append("}");

		return builder.toString();
	}

	public String getValueByColHeader(final String colHeader) {
		if (this.valuesByDBColumn.containsKey(colHeader)) {
			return this.valuesByDBColumn.get(colHeader);
		}
		return null;
	}

	public void setValueByDBCol(final String col, final String value) {
		// Headers outside the METADATA table header are silently ignored rather than stored.
		if (Arrays.asList(ExportFile.METADATA.getTableHeader()).contains(col)) {
			this.valuesByDBColumn.put(col, value);
		}
	}

	static String getStringOrNull(final String value) {
		if (value == null) {
			return "null";
		}
		final String text = value.replace("\"", "'");
		final StringBuilder builder = new StringBuilder(text.length() + 2);
		builder.append('"');
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (c == '\\') {
				builder.append("\\\\");
			} else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029) {
				builder.append(String.format("\\u%04x", (int) c));
			} else {
				builder.append(c);
			}
		}
		builder.append('"');
		return builder.toString();
	}
}
