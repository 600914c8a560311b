package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.MyApp;

import java.awt.Window;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * A dialog showing the fields that a sample panel does not show in its rows ("more..." button):
 * one line per field, its label and its renderer. The renderers stay those of the panel, so they show
 * the values of the samples in display.
 */
public class MissingFieldsDialog extends JDialog {

	/**
	 * @param owner the window of the sample panel, may be {@code null}
	 * @param fields the labelled renderers of the fields to show
	 */
	public MissingFieldsDialog(Window owner, Set<LabelledItem<itMelmeraRenderer>> fields) {
		super(owner, MyApp.getInstance().getLabel("title"));
		JPanel panFields = new JPanel(new MigLayout("wrap 2", "[][grow,fill]"));
		for (LabelledItem<itMelmeraRenderer> field : fields) {
			// A field without a label spans both columns.
			if (field.getLabel() != null) {
				panFields.add(field.getLabel());
				panFields.add(field.asJComponent());
			} else {
				panFields.add(field.asJComponent(), "span 2");
			}
		}
		// Scrolls when the fields do not fit.
		getContentPane().add(new JScrollPane(panFields));
	}

	/**
	 * Fits the dialog to the current values and places it over its owner before showing it
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Packed at each showing because the renderers' sizes follow the current values.
			pack();
			setLocationRelativeTo(getOwner());
		}
		super.setVisible(visible);
	}
}
