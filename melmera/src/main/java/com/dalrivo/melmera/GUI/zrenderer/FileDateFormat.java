/*
 * Renders timestamps as day, abbreviated month and year through one shared date format, and shows
 * "--" for null or any non-Timestamp value. Parsing turns text back into a date, except "--",
 * which gives null.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import java.sql.Timestamp;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/**
 * {@code DateFormat} used to render File dates.
 * This format uses "d-MMM-yyyy" format.
 * 
 */

public class FileDateFormat extends Format {
	private static FileDateFormat instance = null;
	private static final SimpleDateFormat format = new SimpleDateFormat("d-MMM-yyyy");

	public static FileDateFormat getInstance() {
		if (instance == null) 
			instance = new FileDateFormat();
		return instance;
	}
	
	private FileDateFormat() {
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos){
		if (obj==null || !(obj instanceof Timestamp))
			return toAppendTo.append("--");
		return format.format(obj, toAppendTo, pos);
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		if ("--".equals(source))
			return null;
		// Parsing returns a plain Date, not a Timestamp, so format renders a reparsed value as
		// "--".
		return format.parseObject(source, pos);
	}
}
