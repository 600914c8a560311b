package com.dalrivo.melmera.GUI.zrenderer;

import java.text.NumberFormat;

public class TempoZEditor extends BasicZEditor {
	public TempoZEditor() {
		super(NumberFormat.getIntegerInstance());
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
