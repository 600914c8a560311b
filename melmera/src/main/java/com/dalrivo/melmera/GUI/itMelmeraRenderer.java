package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.clArchiveEntry;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A component that shows the value(s) of a {@link DataField} for the selected samples.
 * <p>
 * An implementer overrides at least one of {@link #setValue(Object)} and {@link #setValues(Collection)}:
 * each default falls back on the other.
 *
 * @param <T> the type of the values shown
 */
public interface itMelmeraRenderer<T> {

	void setDataField(DataField d);

	DataField getDataField();

	/**
	 * Shows the values that the given samples hold for the data field.
	 */
	void setSamples(List<clArchiveEntry> samples);

	void setEnabled(boolean enabled);

	/**
	 * Shows the first of the given values, or none.
	 */
	default void setValues(Collection<T> values) {
		// Null and empty both show none. Only the first value in iteration order is shown.
		setValue(values == null || values.isEmpty() ? null : values.iterator().next());
	}

	/**
	 * Shows the given value alone, or none when it is {@code null}.
	 */
	default void setValue(T value) {
		// This relies on setValues being overridden; if neither default is overridden, the two
		// call each other without end.
		setValues(value == null ? null : Collections.singleton(value));
	}
}
