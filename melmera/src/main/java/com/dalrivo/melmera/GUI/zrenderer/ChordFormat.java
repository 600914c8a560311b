/*
 * Renders a chord as its positions joined by "-", with "x" for a null position, and renders null
 * as "--". Parsing accepts only "--", which yields null, and rejects any other text.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.melmera.Compute.Guitar.Chord;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class ChordFormat extends Format {
	private static ChordFormat instance = null;
	private static final String separateur = "-"; 
	
	public static final ChordFormat getInstance() {
		if( instance==null ) {
			instance = new ChordFormat();
		}
		return instance;
	}
	
	private ChordFormat() {
	}
	
	@Override
	public StringBuffer format(Object value, StringBuffer toAppendTo,
			FieldPosition pos) {
		if ( value == null )
			return toAppendTo.append("--");
		if( !(value instanceof Chord) )
			throw new IllegalArgumentException("Incorrect chord: "+value);
		// Example: positions {null, 3, 2, 0, 1, 0} become "x-3-2-0-1-0".
		Integer[] positions = ((Chord) value).positions;
		for (int i = 0; i < positions.length; i++) {
			if( i>0 )
				toAppendTo.append(separateur);
			toAppendTo.append(positions[i] == null ? "x" : positions[i]);
		}

		return toAppendTo;
	}
	@Override
	public Object parseObject(String source, ParsePosition pos) {
		if( "--".equals(source) ) {
			// Moving the index to the end marks the whole text as consumed, so
			// Format.parseObject(String) does not report a parse error for "--".
			pos.setIndex(source.length());
			return null;
		}
		
		throw new UnsupportedOperationException("Cannot parse String into Chord object");
	}

}
