package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.dataComparator.ColumnCriteria;

public class DefaultDataComparatorComboBox extends clDataComparatorComboBox {

	/**
	 * {@inheritDoc}
	 * <div style="background-color: #FFFFE0; font-family:courier, mono;"> <span style="color: #999988;
	 * font-style: italic">
	 * {@code // Don't use the model anyMore}
	 * <br/>
	 * </span>
	 * <span style="font-weight: bold; ">
	 *      {@code return}
	 * </span>
	 * ColumnCriteria.EQUAL;
	 * </div>
	 */
	@Override
	public Object getSelectedItem() {
		// Always EQUAL, whatever the model holds or the user picked, so callers always compare by
		// equality.
		return ColumnCriteria.EQUAL;
	}

}
