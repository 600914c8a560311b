package com.dalrivo.melmera.GUI.zrenderer;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * A Format which is expected to format/parse numerical values into musical keys: the pitch class of the key's
 * tonic, from 0 (C) to 11 (B), named as by {@link NoteFormat} without octave.
 * It is expected to encounter the following values:<br/>
 * <li> -1 : no key -> "--"
 * <li> "F#" or "Gb" : the key of F sharp -> 6
 */
public class KeyFormat extends Format {

	private static KeyFormat instance = null;

	public static final KeyFormat getInstance() {
		if (instance == null) {
			instance = new KeyFormat();
		}
		return instance;
	}

	private KeyFormat() {
	}

	@Override
	public StringBuffer format(Object value, StringBuffer toAppendTo, FieldPosition pos) {
		// Null and -1 mean no key. Any other value must be an Integer inside the range of
		// NoteFormat.keys, or it is rejected.
		if (value == null || (value instanceof Integer && (int) value == -1)) {
			return toAppendTo.append("--");
		}
		if (!(value instanceof Integer) || (int) value < 0 || (int) value >= NoteFormat.keys.length) {
			throw new IllegalArgumentException("Cannot find a key for this value: " + value);
		}
		return toAppendTo.append(NoteFormat.keys[(int) value]);
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		// Only the text from the current index onward is read, with surrounding spaces ignored.
		String key = source.substring(pos.getIndex()).trim();
		if ("--".equals(key)) {
			pos.setIndex(source.length());
			return -1;
		}
		for (int i = 0; i < NoteFormat.keys.length; i++) {
			// Sharp and flat spellings of the same key give the same index, and case is ignored.
			if (NoteFormat.keys[i].equalsIgnoreCase(key) || NoteFormat.keysb[i].equalsIgnoreCase(key)) {
				pos.setIndex(source.length());
				return i;
			}
		}
		// The index is left where it was, so parseObject(String) reports the failure.
		pos.setErrorIndex(pos.getIndex());
		return null;
	}
}
