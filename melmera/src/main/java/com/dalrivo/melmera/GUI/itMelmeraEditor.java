package com.dalrivo.melmera.GUI;

import java.util.Collection;
import java.util.Collections;

/**
 * A renderer whose value(s) can be changed by the user.
 * <p>
 * An implementer overrides at least one of {@link #getValue()} and {@link #getValues()}:
 * each default falls back on the other.
 *
 * @param <T> the type of the values edited
 */
public interface itMelmeraEditor<T> extends itMelmeraRenderer<T> {

	/**
	 * @return the first edited value, or {@code null}
	 */
	default T getValue() {
		Collection<T> values = getValues();
		// Null and empty both give null. With several values, this is the first in the
		// collection's iteration order.
		return values == null || values.isEmpty() ? null : values.iterator().next();
	}

	/**
	 * @return the edited value alone, or {@code null}
	 */
	default Collection<T> getValues() {
		T value = getValue();
		// A null value gives null, not an empty collection.
		return value == null ? null : Collections.singleton(value);
	}
}
