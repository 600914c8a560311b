/*
 * Shows sample rates stored in hertz as kilohertz text and parses such text back to hertz as a
 * Float, with -1 and "--" marking no rate both ways. getInstance creates one instance on first
 * use.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class SampleRateFormat extends Format {

	private static NumberFormat format = null;
	private static SampleRateFormat instance = null;
	
	
	public static final SampleRateFormat getInstance() {
		if (instance==null) {
			instance = new SampleRateFormat();
		}
		return instance;
	}
	
	
	private SampleRateFormat () {
		super();
		// The shared static NumberFormat is only set up here, so getInstance must run before
		// format or parse.
		format = NumberFormat.getNumberInstance();
		format.setGroupingUsed(false);
		if (format instanceof DecimalFormat ) {
			((DecimalFormat) format).applyPattern("0.###' kHz'");
			((DecimalFormat) format).setDecimalSeparatorAlwaysShown(false);
		} 
	}
	@Override
	public StringBuffer format(Object value, StringBuffer toAppendTo,
			FieldPosition pos) {
		// The value must be a Float; the cast rejects other types.
		if (value != null && (float)value != -1) {
			return format.format(((float)value)/1000, toAppendTo, pos);
		}
			
		return toAppendTo.append("--");
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		if ("--".equals(source)) {
			pos.setIndex(source.length());
			return -1f;
		}
		// the parser yields a Long or a Double, never a Float
		Number rate = format.parse(source, pos);
		// A failed parse returns null; otherwise the kilohertz number is scaled back, 44.1 giving
		// about 44100.
		return rate != null ? rate.floatValue()*1000 : null;
	}
	
	
}
