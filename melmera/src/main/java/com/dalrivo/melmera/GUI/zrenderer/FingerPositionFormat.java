/*
 * Formats finger positions as text and parses them back: whole numbers go through a shared integer
 * NumberFormat, the literal "x" passes through both ways, and null formats to nothing. getInstance
 * creates one instance on first use and returns it afterwards.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class FingerPositionFormat extends Format {

	private static final NumberFormat format = NumberFormat.getIntegerInstance();
	private static FingerPositionFormat instance = null;
	public static final FingerPositionFormat getInstance() {
		if (instance==null) {
			instance = new FingerPositionFormat();
		}
		return instance;
	}
	private FingerPositionFormat () {
		super();
	}
	@Override
	public StringBuffer format(Object value, StringBuffer toAppendTo,
			FieldPosition pos) {
		if (value == null) {
			return toAppendTo;
		} else if ("x".equals(value)) {
			return toAppendTo.append("x");
		} else {
			return format.format(value, toAppendTo, pos);
		}
	}
	@Override
	public Object parseObject(String source, ParsePosition pos) {
		// Setting the index to 1 marks the parse as successful, so the one-argument
		// Format.parseObject returns null for empty text instead of throwing ParseException.
		if (source == null || "".equals(source)) {
			pos.setIndex(1);
			return null;
		} else if ("x".equals(source)) {
			pos.setIndex(1);
			return "x";
		}
		return format.parse(source, pos);
	}
	
	
}
