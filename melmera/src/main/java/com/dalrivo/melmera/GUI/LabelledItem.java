package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.DataField;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A renderer of a data field, with the label shown before it and its layout constraints in a row.
 *
 * @param <V> the kind of renderer
 */
public class LabelledItem<V extends itMelmeraRenderer> {

	/**
	 * Public and final, the same value that getValueRenderer returns.
	 */
	public final V valueRenderer;
	private final DataField dataField;
	private final JLabel label;
	private final String layoutConstraints;

	/**
	 * @param dataField the field shown
	 * @param label the label shown before the renderer, may be {@code null}
	 * @param valueRenderer the renderer, a {@link JComponent}
	 * @param layoutConstraints the MigLayout constraints of the renderer, may be {@code null}
	 */
	public LabelledItem(DataField dataField, JLabel label, V valueRenderer, String layoutConstraints) {
		this.dataField = dataField;
		this.label = label;
		this.valueRenderer = valueRenderer;
		this.layoutConstraints = layoutConstraints;
	}

	public V getValueRenderer() {
		return valueRenderer;
	}

	public DataField getDataField() {
		return dataField;
	}

	/**
	 * @return the label, or {@code null} when there is none
	 */
	public JLabel getLabel() {
		return label;
	}

	public String getLayoutConstraints() {
		return layoutConstraints;
	}

	/**
	 * @return the component to place after the label
	 */
	public JComponent asJComponent() {
		// The cast requires the renderer to be a JComponent, otherwise a ClassCastException is
		// thrown here.
		return (JComponent) valueRenderer;
	}
}
