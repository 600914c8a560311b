/*
 * Integer format in which null, non-numbers and -1 all show as "--". Parsing turns "--" or empty
 * text into null and otherwise uses the locale integer format.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class BasicIntegerFormat extends Format {
	
	private static BasicIntegerFormat instance = null;

	public static BasicIntegerFormat getInstance() {
		if (instance == null)
			instance = new BasicIntegerFormat();
		return instance;
	}
	
	private static final NumberFormat format = NumberFormat.getIntegerInstance();

	private BasicIntegerFormat() {}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo,	FieldPosition pos) {
		if ((obj == null) || (!(obj instanceof Number)))
			return toAppendTo.append("--");
		// Example: 2.7 is cut to 2 and shows as "2"; -1 shows as "--".
		obj = ((Number)obj).intValue();
		if (((int)obj) == -1)
			return toAppendTo.append("--"); 
		return format.format(obj, toAppendTo, pos);
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		if ("--".equals(source)) {
			// The index is moved past the text so Format.parseObject(String) counts this as a
			// successful parse and returns null instead of throwing.
			pos.setIndex(pos.getIndex() + 2);
			return null;
		}
		else		if ("".equals(source) || (source == null)) {
			pos.setIndex(pos.getIndex() + 1);
			return null;
		}
		return format.parseObject(source, pos);
	}

}
