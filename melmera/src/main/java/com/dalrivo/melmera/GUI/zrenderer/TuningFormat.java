/*
 * Converts guitar tunings, arrays of MIDI note codes, to text and back. Formatting uses a known
 * tuning's label when KnownTunings matches the array, and otherwise joins each note's NoteFormat
 * text with "-". Parsing tries the known labels first, then splits on "-". Null and "--" mean no
 * tuning both ways.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.melmera.Compute.Guitar.KnownTuning;
import com.dalrivo.melmera.Compute.Guitar.KnownTunings;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * A Format which is expected to format / parse int[] arrays (referencing the midi codes for pitch, 
 * used as the tuning that the a guitar is tuned to) 
 *
 */
public class TuningFormat extends Format {

	private static TuningFormat instance = null;
	private static final String separateur = "-";
	
	public static final TuningFormat getInstance() {
		if (instance==null) {
			instance = new TuningFormat();
		}
		return instance;
	}
	
	private TuningFormat () {
		super();
	}
	
	@Override
	public StringBuffer format(Object value, StringBuffer toAppendTo,
			FieldPosition pos) {
		if (value == null) {
			return toAppendTo.append("--");
		} else if (!(value instanceof int[])) {
			throw new IllegalArgumentException("Incorrect tuning: " + value);
		}
		int[] tuning = (int[])value;
		KnownTuning k = KnownTunings.getInstance().getTuning(tuning);
		if (k!=null) {
			toAppendTo.append(k.getLabel());
		} else {
			// Each code becomes its note text: 40 gives octave 40/12-1 = 2 and note 40%12 = 4,
			// "E2", so {40, 45} formats as "E2-A2".
			for (int i=0; i < tuning.length; i++) {
				if (i>0) {
					toAppendTo.append(separateur);
				}
				toAppendTo.append(NoteFormat.getInstance().format(tuning[i]));
			}
		}
		return toAppendTo;
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		if ("--".equals(source)) {
			pos.setIndex(source.length());
			return null;
		}

		// Labels must match exactly, including case.
		for (KnownTuning kt : KnownTunings.getInstance().getAll()) {
			if (kt.getLabel().equals(source)) {
				pos.setIndex(source.length());
				return kt.getNotes();
			}
		}

		
		// "E2-A2" splits into "E2" and "A2", which NoteFormat turns into (2+1)*12+4 = 40 and
		// (2+1)*12+9 = 45.
		String[] notes = source.split(separateur);
		int[] tuning = new int[notes.length];
		for (int i=0; i<tuning.length; i++) {
			try {
				// A ParseException is rethrown as IllegalArgumentException naming the whole
				// source, so bad input reaches callers as IllegalArgumentException.
				tuning[i] = (int) NoteFormat.getInstance().parseObject(notes[i]);
			} catch (ParseException ex) {
				throw new IllegalArgumentException("Cannot parse tuning \"" + source + "\"", ex);
			}
		}
		pos.setIndex(source.length());
		return tuning;
	}

	

}
