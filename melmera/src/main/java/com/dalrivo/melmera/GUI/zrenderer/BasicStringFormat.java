/*
 * Text format that prints any object by its string form and null as empty. Parsing turns "--" or
 * empty text into null and any other text into itself.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

public class BasicStringFormat extends Format {
	
	private static BasicStringFormat instance = null;

	public static BasicStringFormat getInstance() {
		if (instance == null)
			instance = new BasicStringFormat();
		return instance;
	}

	private BasicStringFormat() {}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo,	FieldPosition pos) {
		return	toAppendTo.append( obj != null? obj : "");
	}

	@Override
	public Object parseObject(String source) throws ParseException {
		// Overridden so empty input gives null without a ParseException; the index stays 0 for "",
		// which Format's default would treat as a failure.
		ParsePosition pos = new ParsePosition(0);
		return parseObject(source, pos);
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		// The index is set to the end of the source, or to 1 for null, marking the whole input as
		// consumed.
		pos.setIndex(source != null? source.length() : 1 );
		if ( ("--".equals(source)) || ("".equals(source)) )
			return null;
		return source;
	}

}
