/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * A label that can show an error state, with its own error colours.
 */
public class HooverableLabel extends JLabel {
	private boolean error;
	private Color errorForeground;
	private Color errorBackground;

	public HooverableLabel() {
		super();
	}

	/** Shows (or stops showing) the error colours */
	public void setError(boolean error) {
		this.error = error;
		repaint();
	}

	/**
	 * @param foreground text colour in error state, null to keep the normal one
	 * @param background background colour in error state, null to keep the normal one
	 */
	public void setErrorColor(Color foreground, Color background) {
		errorForeground = foreground;
		errorBackground = background;
		repaint();
	}

	@Override
	public Color getForeground() {
		return (error && errorForeground != null ? errorForeground : super.getForeground());
	}

	@Override
	public Color getBackground() {
		return (error && errorBackground != null ? errorBackground : super.getBackground());
	}

	@Override
	public boolean isOpaque() {
		return super.isOpaque() || (error && errorBackground != null);
	}
}
