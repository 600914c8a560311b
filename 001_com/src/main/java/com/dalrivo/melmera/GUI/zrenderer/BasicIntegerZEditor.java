package com.dalrivo.melmera.GUI.zrenderer;

public class BasicIntegerZEditor extends BasicZEditor {

	public BasicIntegerZEditor() {
		super(BasicIntegerFormat.getInstance());
	}

	@Override
	public Integer getValue() {
		Object value = super.getValue();
		if ((value instanceof Integer) || (value == null))
			return (Integer) value;
		if ( value instanceof Number)
			return ((Number)value).intValue();
		return null;
	}

}
