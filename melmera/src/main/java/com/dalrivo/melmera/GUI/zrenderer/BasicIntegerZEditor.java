/*
 * Formatted-field editor for integers that uses the shared integer format; getValue returns only
 * an Integer or null.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import javax.swing.text.DefaultFormatter;

public class BasicIntegerZEditor extends BasicZEditor {

	public BasicIntegerZEditor() {
		super(BasicIntegerFormat.getInstance());
		// the value committed is an Integer, as getValue() gives it
		((DefaultFormatter) getFormatter()).setValueClass(Integer.class);
	}

	@Override
	public Integer getValue() {
		Object value = super.getValue();
		if ((value instanceof Integer) || (value == null))
			return (Integer) value;
		// Other numbers, such as the Long the number parser gives, are narrowed to int; anything
		// else gives null.
		if ( value instanceof Number)
			return ((Number)value).intValue();
		return null;
	}

}
