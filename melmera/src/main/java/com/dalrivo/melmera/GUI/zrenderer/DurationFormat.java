package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.melmera.Compute.MyApp;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Renderer / editor for Duration (float, in seconds).
 * Formats are: 
 * <ul>
 *  <li>h:mm:ss if >= 1h</li>
 *  <li>m:ss (if < 1h)</li>
 *  <li>s\" (if < 1mn)</li>
 * </ul>
 * 
 */

public class DurationFormat extends Format {
	DateFormat fmtH = null;
	DateFormat fmtM = null;
	DateFormat fmtS = null;

	private static DurationFormat instance = null;

	public static final DurationFormat getInstance() {
		if (instance == null) {
			instance = new DurationFormat();
		}
		return instance;
	}

	/**
	 * The locale is read once, when the shared instance is first built.
	 */
	private DurationFormat() {
		fmtH = new SimpleDateFormat("H:mm:ss", MyApp.getInstance().getLocale());
		fmtM = new SimpleDateFormat("m:ss", MyApp.getInstance().getLocale());
		fmtS = new SimpleDateFormat("s", MyApp.getInstance().getLocale());
		// a duration, not a time of day: no time zone shift
		for (DateFormat fmt : new DateFormat[] { fmtH, fmtM, fmtS })
			fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	@Override
	public StringBuffer format(Object value, StringBuffer toAppendTo, FieldPosition pos){
		// The value must be a Float, or the cast throws. Null and -1 both show as "--".
		if (value == null || (Float) value == -1)
			return toAppendTo.append("--");

		// Seconds become rounded milliseconds. For example, 42.6f gives 42600 ms and "42\"", 75.4f
		// gives 75400 ms and "1:15", and 3725f gives "1:02:05".
		long time = Math.round(1000f * (Float) value);
		if (time >= 3600000L) {
			// 1 heure
			return fmtH.format(time, toAppendTo, pos);
		} else if (time >= 60000) {
			// 1 minute
			return fmtM.format(time, toAppendTo, pos);
		} else {
			return fmtS.format(time, toAppendTo, pos).append("\"");
		}
	}

	/**
	 * Parsing into a {@code Float}
	 */
	@Override
	public Object parseObject(String source, ParsePosition pos) {
		if (source == null)
			return null;
		if ("".equals(source.trim()) || "--".equals(source.trim()))
			return null;

		// on vire les " (s) tant qu'on y est
		source = source.replace("\"", "").trim();

		// aucun, un ou deux ":" ?
		int idx = source.indexOf(":");
		Date time;
		// The number of ':' picks the pattern: none means seconds, one means m:ss, two or more
		// means H:mm:ss.
		if (idx == -1 || source.lastIndexOf(":") == idx) {
			// un seul ":" au plus
			// il n'y a pas de "h"
			if (idx != -1) {
				// idx=-1 ceres la seule seconde
				time = fmtM.parse(source, pos);
			} else {
				time = fmtS.parse(source, pos);
			}
		} else {
			time = fmtH.parse(source, pos);
		}
		// Parsed in UTC, the millisecond count is the duration itself, so "1:15" gives 75000 ms
		// and returns 75.0f.
		return time != null ? time.getTime() / 1000.0F : null;
	}
}
