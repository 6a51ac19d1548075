/*
 * Collects export metadata into a map keyed by header name: a fixed version, the caller name, the
 * current model and configuration names when the caller context has them, and the current time in
 * epoch milliseconds.
 */
package de.vw.exam.server.bo.modelling.modelexporter;

import de.vw.exam.server.shared.common.callercontext.CallerContext;

import java.util.HashMap;
import java.util.Map;

public class MetadataCollector {

	/**
	 * Gathers the meta data props
	 */
	public Map<String, String> getProperties(final String callerName) {
		final Map<String, String> map = new HashMap<>();

		map.put("Version", String.valueOf(5000));
		map.put("ExportedBy", callerName);

		String name = CallerContext.getCurrentModelName();
		if (name != null) {
			map.put("ModelName", name);
		}
		name = CallerContext.getCurrentModelConfigurationName();
		if (name != null) {
			map.put("ModelConfiguration", name);
		}

		map.put("Date", String.valueOf(System.currentTimeMillis()));

		return map;
	}

}
