/*
 * Integer kind of extra value, written and read with the default locale's integer format.
 */
package com.dalrivo.melmera.Compute.ExtraData;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class IntegerDataType extends AbstractDataType<Integer> {
	/**
	 * May add grouping separators, such as "1,234" in an English locale; parsing reads them back.
	 */
	private static final NumberFormat format = NumberFormat.getIntegerInstance(Locale.getDefault());

	public IntegerDataType(String name, boolean multiple, boolean modifiable) {
		super(Integer.class,  name, multiple, modifiable);
	}

	@Override
	public String formatValue(Integer data) {
		return format.format(data);
	}

	@Override
	public Integer parseValue(String valueString) {
		// Reads the leading number and ignores the rest, so "12abc" gives 12; text with no leading
		// number gives 0.
		try {
			return format.parse(valueString).intValue();
		} catch (ParseException ex) {
			ex.printStackTrace();
			return 0;
		}
	}


}
