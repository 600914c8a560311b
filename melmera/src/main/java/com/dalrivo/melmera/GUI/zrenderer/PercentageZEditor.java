/*
 * An integer editor with a percent formatter factory whose getValue turns any Number into a Float
 * and any other value into null.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.swing.ZPercentFormatterFactory;

import java.text.NumberFormat;

public class PercentageZEditor extends BasicZEditor {
	public PercentageZEditor() {
		super(NumberFormat.getIntegerInstance());
		setFormatterFactory(new ZPercentFormatterFactory());
	}
	@Override
	public Float getValue() {
		Object v = super.getValue();
		if (v instanceof Float ||  v == null) {
			return (Float) v;
		} else if (v instanceof Number) {
			return ((Number) v).floatValue(); 
		}
		return null;
	}
}
