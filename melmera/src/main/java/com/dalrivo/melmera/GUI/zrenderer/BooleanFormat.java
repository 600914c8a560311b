/*
 * Format that shows a boolean as the localized checked or unchecked label and null as "--".
 * Parsing maps each label back to true or false and any other text to null.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.melmera.Compute.MyApp;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class BooleanFormat extends Format {
	
	private static BooleanFormat instance = null;
	
	/**
	 * Both labels are read once at class load, so MyApp must already answer getLabel by then.
	 */
	private static final String CHECKED = MyApp.getInstance().getLabel("labBooleanChecked");
	private static final String UNCHECKED = MyApp.getInstance().getLabel("labBooleanUnChecked");


	public static final BooleanFormat getInstance() {
		if (instance == null)
			instance = new BooleanFormat();
		return instance;
	}

	private BooleanFormat() {}

	@Override
	public StringBuffer format(Object value, StringBuffer toAppendTo,
			FieldPosition pos) {
		if (value == null)
			return toAppendTo.append("--");
		if ((Boolean)value)
			return toAppendTo.append(CHECKED);
		else return toAppendTo.append(UNCHECKED);
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		// Exact, case-sensitive match against the two labels; "--" or any other text gives null.
		return (CHECKED.equals(source))? true : ((UNCHECKED.equals(source))? false : null);
	}

}
