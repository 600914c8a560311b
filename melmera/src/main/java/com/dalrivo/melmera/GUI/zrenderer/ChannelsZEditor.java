/*
 * Combo-box editor offering no channel count, 1, 2, 4 or 8, with each item drawn through the
 * channel format so 1 and 2 read as mono and stereo. The box is editable, so getValue also turns
 * typed text back into a count.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import java.awt.Component;
import java.text.Format;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
* Channels (int) editor.
* Consists of a combobox.
*/

public class ChannelsZEditor extends AbstractComboBoxZEditor {

	public ChannelsZEditor() {
		super(new Integer[] {null, 1, 2, 4, 8});
		Format format = ChannelsFormat.getInstance();
		setEditable(true);
		setRenderer(new BasicComboBoxRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list,
														  Object value, int index, boolean isSelected,
														  boolean cellHasFocus) {
				JLabel c = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				c.setText(value!=null ? format.format(value) : "");
				return c;
			}
		});
	}
	
	@Override
	public Object getValue() {
		Object ch = super.getValue();
		// -999 remains only when the value is a string that is not empty, not "--" and not a whole
		// number, e.g. a hand-typed label such as the stereo text.
		Integer channels = -999;
		if(ch instanceof Integer) {
			channels = (Integer)ch;
		} else if(ch==null || "".equals(ch) || "--".equals(ch)) {
			channels = null;
		} else try {
			channels = Integer.valueOf((String) ch);
		} catch(NumberFormatException | ClassCastException ignore) {}
		return channels;
	}

	@Override
	public void setValue(Object value) {
		setSelectedItem(value);
	}
	
}
