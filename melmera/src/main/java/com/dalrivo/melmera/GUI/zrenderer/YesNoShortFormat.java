/*
 * Maps Booleans to the application's short yes and no labels and back, with null shown as "--".
 * getInstance creates one instance on first use.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.melmera.Compute.MyApp;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * A Format which formats booleans into the short yes / no labels of the application
 *
 */
public class YesNoShortFormat extends Format {

	private static YesNoShortFormat instance = null;
	/**
	 * Both labels are read once, when the class is initialised, so later label changes are not
	 * picked up.
	 */
	private static final String CHECKED=MyApp.getInstance().getLabel("labYesShort");
	private static final String UNCHECKED=MyApp.getInstance().getLabel("labNoShort");

	public static final YesNoShortFormat getInstance() {
		if (instance==null) {
			instance = new YesNoShortFormat();
		}
		return instance;
	}
	
	private YesNoShortFormat () {
		super();
	}
	
	@Override
	public StringBuffer format(Object value, StringBuffer toAppendTo,
			FieldPosition pos) {
		if (value == null) {
			return toAppendTo.append("--");
		} else if ((Boolean)value) {
			return toAppendTo.append(CHECKED);
		}
		return toAppendTo.append(UNCHECKED);
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		// Labels match case-insensitively. Any other text, including "--", returns null without
		// moving pos, which the one-argument Format.parseObject turns into a ParseException.
		if (CHECKED.equalsIgnoreCase(source)) {
			pos.setIndex(source.length());
			return true;
		} else if (UNCHECKED.equalsIgnoreCase(source)) {
			pos.setIndex(source.length());
			return false;
		} 
		//TODO: catch other values looking like true and false
		return null;
	}

}
