/*
 * Holds one chord shape: a tuning array, a positions array of the same length, a name and an
 * explicit flag, with equality and hashing by value over all four fields.
 */
package com.dalrivo.melmera.Compute.analyzers;

import java.util.Arrays;
import java.util.Objects;

public class ChordInfo {

    public final String chordName;
    public final int[] tuning;
    public final Integer[] positions;
    public final boolean explicit;

    public ChordInfo(int[] tuning, Integer[] positions, String name,
	    boolean explicit) {
	assert (tuning != null);
	assert (positions != null);
	// These checks are asserts, so they run only when assertions are enabled: both arrays must be
	// non-null and non-empty, and their lengths must match.
	assert (tuning.length > 0);
	assert (tuning.length == positions.length);
	this.tuning = tuning;
	this.positions = positions;
	// A null name is stored as empty, so null and empty names compare equal.
	this.chordName = name == null ? "" : name;
	this.explicit = explicit;
    }

    @Override
    public int hashCode() {
	int hash = 7;
	hash = 43 * hash + Objects.hashCode(this.chordName);
	hash = 43 * hash + Arrays.hashCode(this.tuning);
	hash = 43 * hash + Arrays.deepHashCode(this.positions);
	return hash * 43 + (this.explicit ? 1 : 0);
    }

    @Override
    public boolean equals(Object obj) {
	if (obj == null) return false;
	if (getClass() != obj.getClass()) return false;
	final ChordInfo other = (ChordInfo) obj;
	if (!Objects.equals(this.chordName, other.chordName)) return false;
	if (!Arrays.equals(this.tuning, other.tuning)) return false;
	if (!Arrays.deepEquals(this.positions, other.positions)) return false;
	return (this.explicit == other.explicit);
    }

}
