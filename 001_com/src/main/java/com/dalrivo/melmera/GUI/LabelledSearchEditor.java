package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.DataField;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A labelled search editor: the choice of the search criteria, then the searched value.
 */
public class LabelledSearchEditor extends LabelledItem<itMelmeraEditor> {

	private final JComboBox comparatorRenderer;
	private final JPanel panel = new JPanel(new BorderLayout(5, 0));

	public LabelledSearchEditor(DataField dataField, JLabel label, itMelmeraEditor editor,
			JComboBox comparatorRenderer, String layoutConstraints) {
		super(dataField, label, editor, layoutConstraints);
		this.comparatorRenderer = comparatorRenderer;
		panel.add(comparatorRenderer, BorderLayout.WEST);
		panel.add((JComponent) editor, BorderLayout.CENTER);
	}

	/**
	 * @return the combo box of the search criteria
	 */
	public JComboBox getComparatorRenderer() {
		return comparatorRenderer;
	}

	/**
	 * @return the criteria and the editor together
	 */
	@Override
	public JComponent asJComponent() {
		return panel;
	}
}
