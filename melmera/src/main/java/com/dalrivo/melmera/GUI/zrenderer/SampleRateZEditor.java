/*
 * Offers common sample rates plus a blank choice in a non-editable combo box, each rendered
 * through SampleRateFormat. getValue maps the selection back to a Float.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import java.awt.Component;
import java.text.Format;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * usage:
 * DefaultTableCellEditor c = new DefaultTableCellEditor(new SampleRateZEditor());
 * c.setClickCountToStart(1); //triggers editting with only one click
 *
 */
public class SampleRateZEditor extends AbstractComboBoxZEditor<Float>{

	public SampleRateZEditor() {
		// The null first item is the blank "no rate" choice.
		super (new Float[]{null, 22050f, 44100f, 48000f, 96000f, 192000f});
		final Format format = SampleRateFormat.getInstance();
		setEditable(false);
		setRenderer(new BasicComboBoxRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				JLabel c = (JLabel) super
						.getListCellRendererComponent(list, value, index, isSelected,
								cellHasFocus);

				// Null shows as an empty cell rather than the format's "--".
				c.setText(value!=null ? format.format(value) : "");
				return c;
			}
		});
	}

	@Override
	public Float getValue() {
		Object item = super.getValue();
		// -999 stays as the result when the item is neither a Float, a blank marker nor numeric
		// text, for example "abc" or a non-String object.
		Float rate=-999f;
		if (item instanceof Float) {
			rate = (Float) item;
		} else if (item == null || "".equals(item) || "--".equals(item)) {
			rate = null;
		} else {
			try {
				rate=Float.valueOf((String)item);
			} catch (NumberFormatException|ClassCastException e) {
				//not a number: keep the invalid marker
			}
		}
		return rate;
	}

	@Override
	public void setValue(Float value) {
		setSelectedItem(value);
	}
	
}
