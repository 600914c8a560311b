/*
 * Turns archive entries into their display labels: a group shows its file name, and any other
 * entry shows its first ISTR1 value, or the file name when that value is null. Anything that is
 * not an entry formats as "??", and parsing returns the text unchanged.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.melmera.Compute.ColumnField;
import com.dalrivo.melmera.Compute.clArchiveEntry;

import java.sql.SQLException;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

import org.apache.log4j.Logger;

public class TextFileNameFormat extends Format {

	private static TextFileNameFormat instance = null;
	public static TextFileNameFormat getInstance() {
		if (instance==null) {
			instance = new TextFileNameFormat();
		}
		return instance;
	}
	
	protected static Logger logger = Logger
			.getLogger(TextFileNameFormat.class);

	
	private TextFileNameFormat () {
	}

	/* (non-Javadoc)
	 * @see java.text.Format#format(java.lang.Object, java.lang.StringBuffer, java.text.FieldPosition)
	 */
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo,
			FieldPosition pos) {
		if (!(obj instanceof clArchiveEntry)) {
			toAppendTo.append("??");
			return toAppendTo;
		}
		try {
			if (((clArchiveEntry)obj).isGroup()) { 
				return toAppendTo.append(((clArchiveEntry)obj).getFilename());
			} else {
				// an entry without title shows its file name
				Object title = ((clArchiveEntry)obj).getValue(ColumnField.ISTR1).iterator().next();
				return toAppendTo.append(title != null ? title : ((clArchiveEntry)obj).getFilename());	
			}
		} catch (SQLException ex) {
			logger.error("while reading archive",ex);
			return toAppendTo;
		}
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		return source;
	}
	
	
}
