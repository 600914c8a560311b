/*
 * Fixes LabelledItem to itMelmeraRenderer, so sample panels can hold their labelled rows under one
 * plain type.
 */
package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.DataField;

import javax.swing.JLabel;

/**
 * A labelled renderer of the sample panels.
 */
public class LabelledRenderer extends LabelledItem<itMelmeraRenderer> {

	public LabelledRenderer(DataField dataField, JLabel label, itMelmeraRenderer renderer, String layoutConstraints) {
		super(dataField, label, renderer, layoutConstraints);
	}
}
