package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.SearchOptions;

import java.util.Collections;

import javax.swing.JComboBox;

/**
 * A drop-down list of the known search options (see {@link SearchOptionsComboBoxModel}), selectable by name
 */
public class SearchOptionsComboBox extends JComboBox<SearchOptions> {

	public SearchOptionsComboBox() {
		// Starts empty. Options are added later through the model, which keeps one per name.
		super(new SearchOptionsComboBoxModel(Collections.emptySet()));
	}

	/**
	 * Selects the search options of the given name. Nothing changes if there are none of that name.
	 * 
	 * @param name the name of the search options, {@code null} for the unnamed ones
	 */
	public void setSelectedLabel(String name) {
		int index = ((SearchOptionsComboBoxModel) getModel()).indexOfLabel(name);
		// An unknown name leaves the current selection as it is rather than clearing it.
		if (index >= 0)
			setSelectedIndex(index);
	}

	/**
	 * @return the name of the selected search options, {@code null} if none is selected or if it is unnamed
	 */
	public String getSelectedLabel() {
		SearchOptions selected = (SearchOptions) getSelectedItem();
		return selected != null ? selected.getName() : null;
	}
}
