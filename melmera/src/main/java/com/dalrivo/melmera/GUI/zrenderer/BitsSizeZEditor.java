/*
 * Non-editable combo box of bit sizes: none, 8, 16, 24 and 32. Its list shows each size through
 * the bit-size format, and getValue maps the selection back to an Integer or null.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.melmera.GUI.itMelmeraEditor;

import java.awt.Component;
import java.text.Format;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class BitsSizeZEditor extends AbstractComboBoxZEditor  implements itMelmeraEditor {
	
	public BitsSizeZEditor() {
		super(new Integer[]{null, 8, 16, 24, 32});
		final Format format = BitsSizeFormat.getInstance();
		setEditable(false);
		setRenderer(new BasicComboBoxRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,	cellHasFocus);
				// The null entry shows as empty text rather than the format's "--".
				c.setText(value != null ? format.format(value) : "");
				return c;
			}
		});
	}

	@Override
	public Object getValue() {
		Object item = getSelectedItem();
		Integer size = -999; // fake value, easy to test
			if (item instanceof Integer)
				size = (Integer) item;
			else if ((item == null)||("".equals(item))||("--".equals(item)))
				size = null;
			else
				try {
					// String items are parsed, so "24" gives 24. Text that does not parse, or an
					// item of another type, leaves -999.
					size = Integer.valueOf((String)item);
				} catch (NumberFormatException e) {
					// keep the fake value
				} catch (ClassCastException e) {
					// keep the fake value
				}
			return size;

	}

	@Override
	public void setValue(Object value) {
		// Since the box is not editable, only a value equal to a list item changes the selection.
		setSelectedItem(value);
	}
}
