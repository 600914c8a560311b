/*
 * Edits a musical key through the shared KeyFormat and returns its value as an Integer; other
 * numbers go through intValue, and anything else becomes null.
 */
package com.dalrivo.melmera.GUI.zrenderer;

/**
 * A basic editor using the key format
 */
public class KeyZEditor extends BasicZEditor {

	public KeyZEditor() {
		super(KeyFormat.getInstance());
	}

	@Override
	public Integer getValue() {
		Object value = super.getValue();
		if ((value instanceof Integer) || (value == null))
			return (Integer) value;
		if (value instanceof Number)
			return ((Number) value).intValue();
		return null;
	}

}
