package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.clArchiveEntry;

import java.util.Collection;
import java.util.List;

/**
 * Computes the value(s) to show for a data field from a list of samples.
 *
 * @param <T> the type of the values
 */
public interface ValueBuilder<T> {

	/**
	 * Returns a collection, since the samples may give more than one value.
	 */
	Collection<T> buildValue(DataField<T> dataField, List<clArchiveEntry> samples);
}
