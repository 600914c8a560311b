/*
 * Converts a channel count to display text and back. Null or -1 shows as "--", 1 and 2 show as the
 * localized mono and stereo labels, and any other count goes through a shared integer number
 * format. Parsing maps those three texts back to -1, 1 and 2 before falling back to the number
 * format.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.melmera.Compute.MyApp;

import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
* Renderer / editor for Channels (int).
* 
*/

public class ChannelsFormat extends Format {
	/**
	 * Both labels are read once, when the class is loaded, so a later change of language does not
	 * reach them.
	 */
	private static final String MONO = MyApp.getInstance().getLabel("labMono");
	private static final String STEREO = MyApp.getInstance().getLabel("labStereo");
	private static NumberFormat format = null;
	
	private static ChannelsFormat instance = null;
	
	public static final ChannelsFormat getInstance() {
		if( instance==null ) {
			instance = new ChannelsFormat();
		}
		return instance;
	}
	
	private ChannelsFormat() {
		format = NumberFormat.getIntegerInstance();
	}
	
	/**
	 * Renderer
	 */
	@Override
	public StringBuffer format(Object value, StringBuffer toAppendTo,
			FieldPosition pos) {
		if( value==null || (Integer) value == -1 )		
			return toAppendTo.append("--");

		// Example: 4 passes both checks and is rendered by the number format as "4".
		if ((Integer) value == 1)
			return toAppendTo.append(MONO);
		else if( (Integer) value == 2 )
			return toAppendTo.append(STEREO);
		
		return format.format(value, toAppendTo, pos);
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		if( "--".equals(source) )
			return -1;
		if( MONO.equals(source) )
			return 1;
		if( STEREO.equals(source) )
			return 2;
		return format.parse(source, pos);
	}

}
