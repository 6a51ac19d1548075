/*
 * Gives each log-code constant a code string: the prefix plus a four-digit number, counting on
 * from the start value of the nearest earlier constant that sets one.
 */
package de.vw.exam.server.bo.modelling.modelexporter;

import de.vw.exam.server.shared.common.log.ILogCode;

import java.util.ArrayList;
import java.util.List;

public enum ExportLogCode implements ILogCode {

	// logging with a reserved startValue and ordinal=0 needs to be the first entry
	DBG(0), EXPORT(100), ;

	public static final String PREFIX = "MOE";

	/**
	 * The nested holder lets constructors reach the list, which an enum's own static field would
	 * not allow.
	 */
	private interface Helper {
		List<ExportLogCode> VALUES = new ArrayList<>(2);
	}

	private final String code;
	private final int startValue;
	private final int baseOrdinal;

	/**
	 * A constant with no start value continues its predecessor's range: after EXPORT (ordinal 1,
	 * start 100), ordinal 2 would yield MOE0101.
	 */
	ExportLogCode() {
		final ExportLogCode predecessor = Helper.VALUES.get(ordinal() - 1);
		startValue = predecessor.startValue;
		baseOrdinal = predecessor.baseOrdinal;
		final int value = ordinal() - baseOrdinal + startValue;
		code = calculateInitialCode(value);
	}

	ExportLogCode(final int startValue) {
		this.startValue = startValue;
		baseOrdinal = ordinal();
		code = calculateInitialCode(startValue);
	}

	private String calculateInitialCode(final int value) {
		Helper.VALUES.add(ordinal(), this);
		return PREFIX + String.format("%04d", value);
	}

	public String code() {
		return code;
	}
}
