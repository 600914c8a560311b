package com.dalrivo.melmera.Compute.ExtraData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/**
 * Data as a plug-in builds it, on a data type of its own (run with assertions on, as Maven runs tests).
 */
class DataTest {

	/** @return a data type holding values of the class given, several values a data */
	private static <T> DataType<T> type(Class<T> valueClass) {
		return new DataType<T>() {
			public Class<T> getValueClass() { return valueClass; }
			public String getName() { return valueClass.getSimpleName(); }
			public boolean isModifiable() { return true; }
			public boolean isMultiple() { return true; }
			public String formatValue(T value) { return value.toString(); }
			public T parseValue(String text) { throw new UnsupportedOperationException(); }
		};
	}

	@Test
	void dataHoldingOneValueDiffersFromDataHoldingItAndMore() {
		DataType<String> keys = type(String.class);
		// A lone value picks the single-value constructor, not the varargs one.
		Data<String> one = new Data<>(keys, "C");
		Data<String> two = new Data<>(keys, "C", "G");
		// Sizes differ (1 against 2), so equality fails in both directions.
		assertNotEquals(one, two);
		assertNotEquals(two, one);
	}

	@Test
	void equalDataHaveOneHashCodeWhateverTheOrderOfTheirValues() {
		DataType<String> keys = type(String.class);
		Data<String> cg = new Data<>(keys, "C", "G");
		Data<String> gc = new Data<>(keys, "G", "C");
		// Insertion order differs, but equals() checks containment and hashCode() sums, so both
		// agree.
		assertEquals(cg, gc);
		assertEquals(cg.hashCode(), gc.hashCode());
	}

}
