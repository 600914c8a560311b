package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.SearchOptions;

import java.util.Comparator;
import java.util.Objects;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;

/**
 * The model of a {@link SearchOptionsComboBox}: the known search options, one per name, sorted by name 
 * (the unnamed one first). An added search options replaces the one of the same name, and removing
 * a search options removes the one of its name.
 */
public class SearchOptionsComboBoxModel extends DefaultComboBoxModel<SearchOptions> {

	public SearchOptionsComboBoxModel(Set<SearchOptions> options) {
		// Sorted only here: options added later go at the end unless they replace one of the same
		// name. Null names sort first.
		super(options.stream()
				.sorted(Comparator.comparing(SearchOptions::getName, Comparator.nullsFirst(Comparator.naturalOrder())))
				.toArray(SearchOptions[]::new));
	}

	/**
	 * @param name a name of search options, may be {@code null}
	 * @return the index of the search options of that name, or -1
	 */
	public int indexOfLabel(String name) {
		for (int i = 0; i < getSize(); i++) {
			if (Objects.equals(name, getElementAt(i).getName()))
				return i;
		}
		return -1;
	}

	/**
	 * @param name a name of search options, may be {@code null}
	 * @return true if search options of that name are in the model
	 */
	public boolean containsLabel(String name) {
		return indexOfLabel(name) >= 0;
	}

	@Override
	public void addElement(SearchOptions options) {
		// Null names are matched too, so there is at most one unnamed entry.
		int index = indexOfLabel(options.getName());
		if (index < 0) {
			super.addElement(options);
		} else {
			// Inserting before removing keeps the slot: replacing at 2 inserts at 2 and shifts the
			// old one to 3. If the old one was selected, removing it moves the selection to the
			// new one just before it.
			insertElementAt(options, index);
			removeElementAt(index + 1);
		}
	}

	@Override
	public void removeElement(Object options) {
		// Matched by name, not equality, so the options of that name are removed; the argument
		// must be a SearchOptions.
		int index = indexOfLabel(((SearchOptions) options).getName());
		if (index >= 0)
			removeElementAt(index);
	}
}
