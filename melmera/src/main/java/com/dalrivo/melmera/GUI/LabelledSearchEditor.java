package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.ValidationResult;
import com.dalrivo.melmera.Compute.dataComparator.SearchCriteria;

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
	private final String tooltip;

	public LabelledSearchEditor(DataField dataField, JLabel label, itMelmeraEditor editor,
			JComboBox comparatorRenderer, String layoutConstraints) {
		super(dataField, label, editor, layoutConstraints);
		this.comparatorRenderer = comparatorRenderer;
		panel.add(comparatorRenderer, BorderLayout.WEST);
		panel.add((JComponent) editor, BorderLayout.CENTER);
		// Unlike in LabelledItem, the label must not be null here. Its initial tooltip is kept so
		// it can be restored when every validator succeeds.
		tooltip = label.getToolTipText();
		// Validation runs again whenever the criteria or the editor's "value" property changes.
		comparatorRenderer.addActionListener(e -> applySearchValidators());
		((JComponent) editor).addPropertyChangeListener("value", e -> applySearchValidators());
	}

	/**
	 * Greys out the label when a search validator of the field's format finds the criteria unused, and tells why in its tooltip
	 */
	private void applySearchValidators() {
		DataFieldFormat dff = MyApp.getInstance().mode.getFieldFormat(getDataField());
		// The first result that is not SUCCESS wins. With no validators, or none failing, the
		// label stays enabled.
		ValidationResult failed = dff.searchValidators_stream()
				.map(v -> v.apply((SearchCriteria) comparatorRenderer.getSelectedItem(), getValueRenderer().getValue()))
				.filter(r -> !ValidationResult.Criticity.SUCCESS.equals(r.result))
				.findFirst().orElse(null);
		getLabel().setEnabled(failed == null);
		// The failure message is a label key, resolved here.
		getLabel().setToolTipText(failed == null ? tooltip : MyApp.getInstance().getLabel(failed.message));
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
		// The combo box sits on the west side of the panel and the editor in its centre.
		return panel;
	}
}
