/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing.utilities;

/**
 * Builds the HTML text of a label: the parts appended are HTML, the whole is wrapped in &lt;html&gt;.
 */
public class HtmlLabel {
	private final StringBuilder text;

	public HtmlLabel(String text) {
		this.text = new StringBuilder(text);
	}

	public HtmlLabel append(String part) {
		text.append(part);
		return this;
	}

	/** @return the label's text, wrapped in &lt;html&gt; */
	@Override
	public String toString() {
		return finalize(text);
	}

	/** @return the HTML text wrapped in &lt;html&gt; */
	public static String finalize(StringBuilder text) {
		return "<html>" + text + "</html>";
	}
}
