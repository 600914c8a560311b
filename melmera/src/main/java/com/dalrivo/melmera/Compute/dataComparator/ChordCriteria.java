/*
 * Chord comparisons used as search criteria. Both compare two chords position by position over
 * their notes arrays, and chords with different lengths never match. One constant requires
 * identical entries. The other allows a total pitch distance of up to 18.
 */
package com.dalrivo.melmera.Compute.dataComparator;

import com.dalrivo.melmera.Compute.AdhocCriteria;
import com.dalrivo.melmera.Compute.Guitar.Chord;

import java.util.Objects;

public abstract class ChordCriteria extends AdhocCriteria implements DataCriteria<Chord> {
	public static final ChordCriteria CHORD_EQUAL_CRITERIA = new ChordCriteria("=", "=") {

		@Override
		public boolean compareData(Chord value, Chord criteria) {
			// Nulls compare equal to nulls through Objects.equals, so an unset position must be
			// unset in both chords.
			if (value.notes.length != criteria.notes.length)
				return false;
			for (int i = 0; i < value.notes.length; i++) {
				if (!Objects.equals(value.notes[i], criteria.notes[i]))
					return false;
			}
			return true;
		}
	};

	public static final ChordCriteria CHORD_LIKE_CRITERIA = new ChordCriteria("like","<html>&#8776;</html>") {

		@Override
		public boolean compareData(Chord value, Chord criteria) {
			if (value.notes.length != criteria.notes.length)
				return false;
			int delta = 0;
			for (int i = 0; i < value.notes.length; i++) {
				// A null position in one chord must be null in the other. Otherwise the chords
				// differ immediately, without adding to delta.
				if (Objects.isNull(value.notes[i]) != Objects.isNull(criteria.notes[i]))
					return false;
				if (!Objects.isNull(value.notes[i])) {
					delta += Math.abs(value.notes[i] - criteria.notes[i]);
				}
			}
			// Sums absolute per-position differences, for example [0,2,2,1,0,0] against
			// [0,2,2,0,0,0] gives delta 1 and matches, while a total of 19 does not.
			return (delta <= 18);
		}
	};

	public ChordCriteria(String pDescription, String pLabel) {
		super(pDescription, pLabel);
	}
}
