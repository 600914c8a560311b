/*
 * In-memory predicates that test a value against a criteria value. DefaultDataCriteria wraps a
 * BiPredicate together with the description and label of SearchCriteria, and the constants cover
 * tri-state booleans, strings and numbers. Each constant fixes its own rule for nulls, and those
 * rules differ.
 */
package com.dalrivo.melmera.Compute.dataComparator;

import java.util.Objects;
import java.util.function.BiPredicate;

public interface DataCriteria<T> {
	
	boolean compareData(T value, T criteria);

	public static class DefaultDataCriteria<T> extends SearchCriteria implements DataCriteria<T> {
		private final BiPredicate<T, T> comparator;

		protected DefaultDataCriteria(String description, String Label, BiPredicate<T, T> comparator) {
			super(description, Label);
			this.comparator = comparator;
		}

		@Override
		public boolean compareData(T value, T criteria) {
			return comparator.test(value, criteria);
		}
	}

	public static final DefaultDataCriteria<Boolean> BOOLEAN_TRISTATE_EQUAL = new DefaultDataCriteria<Boolean>("=", "=",
			new BiPredicate<Boolean, Boolean>() {
				@Override
				public boolean test(Boolean value, Boolean criteria) {
					// A null criteria means no filter, so every value, including null, matches.
					if (criteria == null)
						return true;
					return criteria.equals(value);
				}
			});

	public static final DefaultDataCriteria<String> STRING_EQUAL = new DefaultDataCriteria<String>("=", "=",
			new BiPredicate<String, String>() {
				@Override
				public boolean test(String value, String criteria) {
					// Either side null never matches, and otherwise the comparison ignores case.
					if ((value == null) || (criteria == null))
						return false;
					return value.equalsIgnoreCase(criteria);
				}
			});

	public static final DefaultDataCriteria<String> STRING_SIMILAR = new DefaultDataCriteria<String>("like",
			"<html>&#8776;</html>", new BiPredicate<String, String>() {
				@Override
				public boolean test(String value, String criteria) {
					if ((value == null) || (criteria == null))
						return false;
					String v = value.toLowerCase();
					String c = criteria.toLowerCase();
					// Case-insensitive substring test, so "Rock" matches criteria "ROC".
					return v.contains(c);
				}
			});

	public static final DefaultDataCriteria<String> IN = new DefaultDataCriteria<String>("in",
			"<html>&#8838;</html>", new BiPredicate<String, String>() {
				@Override
				public boolean test(String value, String criteria) {
					if ((value == null) || (criteria == null))
						return false;
					// Both sides are wrapped in semicolons so that only whole items match. Value
					// "mp3" against "MP3;wav" tests ";mp3;wav;" for ";mp3;" and is true, while
					// value "mp" is false.
					String v = ";" + value.toLowerCase() + ";";
					String c = ";" + criteria.toLowerCase() + ";";
					return c.contains(v);
				}
			});

	public static final DefaultDataCriteria<Number> NUMBER_EQUAL = new DefaultDataCriteria<Number>("=", "=",
			new BiPredicate<Number, Number>() {
				@Override
				public boolean test(Number value, Number criteria) {
					// Two nulls are equal and one null is not. Otherwise both are compared as
					// doubles, so Integer 3 equals Double 3.0.
					if ((criteria == null) || (value == null))
						return (Objects.equals(value, criteria));
					Double d = value.doubleValue();
					// Double.compareTo treats NaN as equal to itself and 0.0 as different from
					// -0.0.
					return (d.compareTo(criteria.doubleValue()) == 0);
				}
			});

	public static final DefaultDataCriteria<Number> NUMBER_NOTEQUAL = new DefaultDataCriteria<Number>("<>",
			"<html>&#8800;</html>", new BiPredicate<Number, Number>() {
				@Override
				public boolean test(Number value, Number criteria) {
					// The exact negation of NUMBER_EQUAL, so a null against a non-null counts as
					// not equal.
					return (!NUMBER_EQUAL.compareData(value, criteria));
				}
			});

	public static final DefaultDataCriteria<Number> NUMBER_GREATEROREQUAL = new DefaultDataCriteria<Number>(">=",
			"<html>&#8805;</html>", new BiPredicate<Number, Number>() {
				@Override
				public boolean test(Number value, Number criteria) {
					// Ordering tests reject any null on either side.
					if ((criteria == null) || (value == null))
						return false;
					Double d = value.doubleValue();
					return (d.compareTo(criteria.doubleValue()) >= 0);
				}
			});

	public static final DefaultDataCriteria<Number> NUMBER_LESSOREQUAL = new DefaultDataCriteria<Number>("<=",
			"<html>&#8804;</html>", new BiPredicate<Number, Number>() {
				@Override
				public boolean test(Number value, Number criteria) {
					if ((criteria == null) || (value == null))
						return false;
					Double d = value.doubleValue();
					return (d.compareTo(criteria.doubleValue()) <= 0);
				}
			});

}
