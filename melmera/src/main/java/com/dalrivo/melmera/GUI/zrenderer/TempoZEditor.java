package com.dalrivo.melmera.GUI.zrenderer;

import java.text.NumberFormat;

import javax.swing.text.DefaultFormatter;

public class TempoZEditor extends BasicZEditor {
	public TempoZEditor() {
		// Integer parsing drops any fraction the user types.
		super(NumberFormat.getIntegerInstance());
		// the tempo is stored as a Float (the sample rate): the value committed is one
		((DefaultFormatter) getFormatter()).setValueClass(Float.class);
	}
	@Override
	public Float getValue() {
		Object v = super.getValue();
		// Null passes through unchanged. Other Number types, such as a Long from the parser,
		// become a Float; anything else gives null.
		if (v instanceof Float ||  v == null) {
			return (Float) v;
		} else if (v instanceof Number) {
			return ((Number) v).floatValue(); 
		}
		return null;
	}
}
