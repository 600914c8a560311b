/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;

/**
 * Formats a ratio (a Float, 0.9) as a percentage ("90%"); the % sign may be left out when typing.
 */
public class ZPercentFormatterFactory extends DefaultFormatterFactory {

	public ZPercentFormatterFactory() {
		super(new PercentFormatter());
	}

	private static class PercentFormatter extends JFormattedTextField.AbstractFormatter {
		@Override
		public Object stringToValue(String text) throws ParseException {
			String number = (text == null ? "" : text.replaceAll("[\\s\\u00A0\\u202F%]", ""));
			ParsePosition pos = new ParsePosition(0);
			Number value = NumberFormat.getNumberInstance().parse(number, pos);
			if (value == null || pos.getIndex() != number.length())
				throw new ParseException("Not a percentage: " + text, pos.getErrorIndex());
			return value.floatValue() / 100f;
		}

		@Override
		public String valueToString(Object value) {
			return (value == null ? "" : NumberFormat.getPercentInstance().format(value));
		}
	}
}
