package com.dalrivo.melmera.GUI.zrenderer;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Format which is expected to format/parse numerical values into music notes, like the name of a chord of a string, 
 * with or without alterations (sharps or flats), with an octave index which may be positive or negative.
 * It is expected to encounter the following values:<br/>
 * <li> "--" : no value with this field -> returns "-1" 
 * <li> "A2" : default ascii format, the note A at octave '2' -> returns the proper midi note code for this note
 * 
 *
 */
public class NoteFormat extends Format {
	
    /**
     * The index in this array is the pitch class within an octave (C = 0 to B = 11); format always
     * writes the sharp spelling.
     */
    static String[] keys = new String[]{"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    /**
     * This array is aligned index by index with keys, so a flat spelling parses to the same pitch
     * class as its sharp equivalent.
     */
    static String[] keysb = new String[]{"C", "Db", "D", "Eb", "Fb", "F", "Gb", "G", "Ab", "A", "Bb", "Cb"};
    private static NoteFormat instance = null;
    /**
     * A letter, an optional '#' or 'b', an optional minus sign, then the octave digits. Any letter
     * passes here; only the lookups in keys or keysb reject unknown notes.
     */
    private static Pattern pattern = Pattern.compile("^(([a-zA-Z])([#b]?))(-)?(\\d+)$");
    
	/**
	 * One shared instance, created on the first call.
	 */
	public static final NoteFormat getInstance() {
		if (instance==null) {
			instance = new NoteFormat();
		}
		return instance;
	}
	private NoteFormat () {
	}

	@Override
	public StringBuffer format(Object value, StringBuffer toAppendTo,
			FieldPosition pos) {
		// Null and -1 both format as "--", the same text that parseObject turns back into -1.
		if (value!= null && (int)value != -1) {
			if (value instanceof Integer) {
				// Octave -1 starts at note 0. For example, 45 gives 45/12 - 1 = 2 and 45 % 12 = 9,
				// which is "A2".
				int level= (int)value/12 -1;
				int note = (int)value%12;
				return toAppendTo.append(keys[note]).append(level);
			} else {
				throw new IllegalArgumentException("Cannot find a note for this non int value: " + value);
			}
		}
			
		return toAppendTo.append("--");
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		if ("--".equals(source)) {
			return -1;
		}
		Matcher m = pattern.matcher(source.trim());
		if (m.matches() ) {
			String notestr = m.group(1);
			int noteidx = -1;
			// A flat spelling is looked up in keysb and any other spelling in keys. The match is
			// case-sensitive, so "a2" passes the pattern but throws here.
			if ("b".equalsIgnoreCase(m.group(3))) {
				for (int i = 0; i<keysb.length; i++) {
					if (keysb[i].equals(notestr)) {
						noteidx = i;
						break;
					}
				}
			} else {
				for (int i = 0; i<keys.length; i++) {
					if (keys[i].equals(notestr)) {
						noteidx = i;
						break;
					}
				}
			}
			if (noteidx==-1) {
				throw new IllegalArgumentException("Cannot find the requested note: " + source);
			}
			// The regex group holds only digits; a minus sign, if present, is in group 4.
			int level=Integer.parseInt(m.group(5));
			if ("-".equals(m.group(4))) {
				level*=-1;
			}
			// This is the inverse of format: "A2" gives (2+1)*12 + 9 = 45, and "C-1" gives 0.
			int note = (level+1) * 12 + noteidx;
			// Setting the index to the full length marks the whole source as consumed, so
			// Format.parseObject(String) reports success.
			pos.setIndex(source.length());
			return note;
		}
		throw new IllegalArgumentException("Cannot find the requested note: " + source);
	}
	
}
