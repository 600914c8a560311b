/*
 * Holds the small-text threshold preference as an integer, keeping a parsed copy in intValue
 * beside the stored value; setValue updates both, and getValue parses the stored value again on
 * each call.
 */
package com.dalrivo.melmera.Compute;

import com.dalrivo.melmera.GUI.zrenderer.BasicIntegerZEditor;

public class SmallTextOption extends ApplicationOption {
	public final static String PREFERENCE_KEY="texts.ismall";
	private int intValue;
			
	/**
	 * @param advanced
	 */
	public SmallTextOption(boolean advanced) {
		super(PREFERENCE_KEY, "labSmallTextTreshold", advanced, BasicIntegerZEditor.class);
		Object value = super.getValue();
		try {
			this.intValue = Integer.valueOf(value.toString()).intValue();
		} catch (NumberFormatException ex) {
			// A stored value that is not an integer, such as "abc", is replaced by 20, which also
			// sets intValue through the overridden setValue.
			setValue(Integer.valueOf (20));
		}
	}

	/* (non-Javadoc)
	 * @see com.dalrivo.melmera.Compute.ApplicationOption#setValue(java.lang.Object)
	 */
	@Override
	public void setValue(Object value) {
		intValue = Integer.valueOf(value.toString()).intValue();
		super.setValue(intValue);
	}

	public int getIntValue() {
		return intValue;
	}

	@Override
	public Object getValue() {
		Object value = super.getValue();
		try {
			int i = Integer.valueOf(value.toString()).intValue();
			return   Integer.valueOf(i);
		} catch (NumberFormatException ex) {
			// A stored value that does not parse as an integer is reported as -1 instead of
			// throwing.
			return -1;
		}
	}



}
