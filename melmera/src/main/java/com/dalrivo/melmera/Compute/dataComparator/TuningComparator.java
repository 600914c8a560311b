/*
 * Comparisons of tunings stored as int arrays. They are built on DefaultDataCriteria with
 * array-wise equality.
 */
package com.dalrivo.melmera.Compute.dataComparator;

import java.util.Arrays;
import java.util.function.BiPredicate;

public class TuningComparator extends DataCriteria.DefaultDataCriteria<int[]> {

	protected TuningComparator(String description, String Label, BiPredicate<int[], int[]> comparator) {
		super(description, Label, comparator);
	}

	public static final TuningComparator EQUAL = new TuningComparator("=", "=",
			new BiPredicate<int[], int[]>() {
				@Override
				public boolean test(int[] value, int[] criteria) {
					// Arrays.equals matches two nulls and requires the same length and order.
					return (Arrays.equals(value,criteria));
				}
			});

	public static final TuningComparator DIFFERENT = new TuningComparator("<>", "<html>&#8800;</html>",
			new BiPredicate<int[], int[]>() {
				@Override
				public boolean test(int[] value, int[] criteria) {
					// Tunings with different lengths, such as a 4-string and a 6-string tuning,
					// return false here rather than counting as different.
					if (value.length != criteria.length)
						return false;
					return !Arrays.equals(value,criteria);
				}
			});

}
