/*
 * Reduces a chord to a root pitch class and a 12-bit set of intervals above that root, and
 * generates the set's rotations so that inversions of one chord can be matched. from(Chord) builds
 * the set from the lowest sounding note, next() rotates it to start at its next interval, and
 * similars() chains next() to collect all rotations. hashCode and equals use root, bits and the
 * original flag, while isSame() ignores the flag.
 */
package com.dalrivo.melmera.Compute.Guitar;

import com.melmera.db.ChordFunctions;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class ChordBitSet {

    final private int root;
    final private BitSet bitset;
    final private boolean original;
    static private final int MAXCHORD = (1 << 12) - 1;
    static public final int MINIMUM_SIZE = 3;

    protected ChordBitSet(int root, BitSet bitset, boolean original) {
        this.root = root;
        this.bitset = bitset;
        this.original = original;
    }

    protected ChordBitSet(int root, int chord, boolean original) {
        this.root = root;
        this.bitset = ChordFunctions.intToBitSet(chord);
        this.original = original;
    }

    static public ChordBitSet from(Chord chord) {
        assert chord != null;
        BitSet bitset = new BitSet(12);
        int lowest_note = Integer.MAX_VALUE;
        for (Integer note : chord.notes) {
            if (note != null) {
                lowest_note = Integer.min(note, lowest_note);
            }
        }
        // Intervals are taken from the lowest note, so bit 0 is set and octave doublings collapse;
        // notes 40, 44, 47 and 52 give root 4 and bits {0,4,7}.
        int root = lowest_note % 12;
        for (Integer note : chord.notes) {
            if (note != null) {
                bitset.set((note - lowest_note) % 12);
            }
        }
        return from(root, bitset, true);
    }

    static protected ChordBitSet from(int root, BitSet bitset, boolean original) {
        // Fewer than MINIMUM_SIZE distinct intervals returns null, which callers must check.
        if (bitset.cardinality() < MINIMUM_SIZE) {
            return null;
        }
        ChordBitSet acc = new ChordBitSet(root, bitset, original);
        if (bitset.get(0)) {
            return acc;
        }
        // Without bit 0 the set is rotated once so that it starts at an interval; the result comes
        // from next() and is therefore marked non-original.
        return acc.next();
    }

    public int getRoot() {
        return root;
    }

    public int getChord() {
        return ChordFunctions.bitSetToInt(bitset);
    }

    public boolean isOriginal() {
        return original;
    }

    public int size() {
        return bitset.cardinality();
    }

    public boolean isValideChord() {
        return bitset.cardinality() >= MINIMUM_SIZE;
    }

    public Set<ChordBitSet> similars() {
        Set<ChordBitSet> similars = new HashSet<>(bitset.cardinality());
        ChordBitSet previous = this;
        similars.add(this);
        // Adds cardinality minus one rotations, each non-original: from {0,4,7} root 4 it adds
        // {0,3,8} root 8 and {0,5,9} root 11.
        for (int i = 1; i < bitset.cardinality(); i++) {
            previous = previous.next();
            similars.add(previous);
        }
        return similars;
    }

    private ChordBitSet next() {
        // Shifts the bits down by the first interval above 0 and adds that interval to the root
        // modulo 12, so {0,4,7} root 4 becomes {0,3,8} root 8.
        int _next = bitset.nextSetBit(1);
        int _root = root + _next;
        if (_root > 11) {
            _root -= 12;
        }
        BitSet _bitset = new BitSet(12);
        for (int i = 0; i < 12; i++) {
            int k = i - _next;
            if (k < 0) {
                k = 12 + k;
            }
            _bitset.set(k, bitset.get(i));
        }
        return new ChordBitSet(_root, _bitset, false);
    }

    public float compareWith(ChordBitSet accord) {
        return ChordFunctions.matchChordsBitSet(root, accord.root, bitset, accord.bitset, original, accord.original);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + this.root;
        hash = 97 * hash + Objects.hashCode(this.bitset);
        hash = 97 * hash + (this.original ? 1 : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ChordBitSet)) {
            return false;
        }
        final ChordBitSet other = (ChordBitSet) obj;
        if (this.root != other.root) {
            return false;
        }
        if (this.original != other.original) {
            return false;
        }
        return Objects.equals(this.bitset, other.bitset);
    }

    public boolean isSame(ChordBitSet other) {
        if (this.root != other.root) {
            return false;
        }
        return Objects.equals(this.bitset, other.bitset);
    }
}
