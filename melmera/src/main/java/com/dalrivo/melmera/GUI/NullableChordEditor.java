package com.dalrivo.melmera.GUI;

/**
 * A chord editor whose value can be reset to no chord with a cross button. It is the search editor 
 * of the chords field, where no chord means no criteria.
 */
public class NullableChordEditor extends ChordEditor {
	public NullableChordEditor() {
		// The flag turns on the cross button that resets to no chord.
		super(true);
	}
}
