/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * A combo box whose values may be shown by labels: when its model is a {@link clComboBoxModel},
 * each value is rendered with the text and icon of its label.
 */
public class clComboBox extends JComboBox<Object> {

	public clComboBox() {
		setRenderer(new LabelRenderer());
	}

	public clComboBox(Object[] items) {
		super(items);
		setRenderer(new LabelRenderer());
	}

	/**
	 * @param values the values to choose from
	 * @param labels the label showing each value (same order)
	 */
	public clComboBox(Object[] values, JLabel[] labels) {
		this();
		Map<Object, JLabel> map = new LinkedHashMap<>();
		for (int i = 0; i < values.length; i++)
			map.put(values[i], labels[i]);
		setModel(new clComboBoxModel(map));
	}

	private class LabelRenderer extends BasicComboBoxRenderer {
		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			JLabel label = (clComboBox.this.getModel() instanceof clComboBoxModel ? ((clComboBoxModel) clComboBox.this.getModel()).getLabel(value) : null);
			if (label != null) {
				setText(label.getText());
				setIcon(label.getIcon());
			}
			return this;
		}
	}
}
