/*
 * Turns a tuning and per-string position offsets into absolute note numbers, one per string, and
 * keeps the chord's name and explicit flag; from() copies these fields out of a ChordInfo.
 */
package com.dalrivo.melmera.Compute.Guitar;

import com.dalrivo.melmera.Compute.analyzers.ChordInfo;

public class Chord {

    final public int[] tuning;
    final public Integer[] notes;
    final public Integer[] positions;
    final public String chordName;
    final public boolean explicit;

    public Chord(int[] tuning, Integer[] positions, String name, boolean explicit) {
        assert tuning != null;
        assert positions != null;
        assert tuning.length > 0;
        assert tuning.length == positions.length;
        this.tuning = tuning;
        this.positions = positions;
        notes = new Integer[tuning.length];
        // A null position leaves that string's note null; for example, tuning 40 with position 3
        // gives note 43.
        for (int i = 0; i < positions.length; i++) {
            Integer position = positions[i];
            if (position != null) {
                notes[i] = tuning[i] + position;
            }
        }
        this.chordName = name;
        this.explicit = explicit;
    }

    static public Chord from(ChordInfo info){
        assert info!=null;
        return new Chord(info.tuning, info.positions, info.chordName, info.explicit);
    }

}
