/*
 * Format for bit sizes: null and -1 show as "--", and other values use the integer format. "--"
 * parses back to -1.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class BitsSizeFormat extends Format {

	/**
	 * Static, but assigned in the private constructor, so it is set once the singleton is first
	 * created.
	 */
	private static NumberFormat format = null;
	private static BitsSizeFormat instance = null;

	public static final BitsSizeFormat getInstance() {
		if (instance == null)
			instance = new BitsSizeFormat();
		return instance;
	}

	private BitsSizeFormat() {
		format = NumberFormat.getIntegerInstance();
	}

	@Override
	public StringBuffer format(Object value, StringBuffer toAppendTo,
			FieldPosition pos) {
		// The value is cast to Integer, so only an Integer or null is expected; 16 shows as "16".
		if ((value == null) || ((Integer)value == -1))
			return toAppendTo.append("--");
		return format.format(value, toAppendTo, pos);
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		if ("--".equals(source))
			return -1;
		return format.parse(source, pos);
	}

}
