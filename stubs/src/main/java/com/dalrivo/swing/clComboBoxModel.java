/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;

/**
 * A combo box model of values, each shown by its label (see {@link clComboBox}).
 * The values are the keys of the map, in its order; null is a valid value.
 */
public class clComboBoxModel extends DefaultComboBoxModel<Object> {
	private final Map<Object, JLabel> labels;

	public clComboBoxModel(Map<?, JLabel> valueToLabel) {
		super(valueToLabel.keySet().toArray());
		labels = new LinkedHashMap<>(valueToLabel);
	}

	/** @return the label showing a value, or null if the value has none */
	public JLabel getLabel(Object value) {
		return labels.get(value);
	}
}
