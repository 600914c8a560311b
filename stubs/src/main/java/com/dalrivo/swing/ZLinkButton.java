/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.UIManager;

import com.jidesoft.swing.JideButton;

/**
 * A button looking like a hyperlink.
 */
public class ZLinkButton extends JideButton {

	public ZLinkButton(String text) {
		super(text);
		setButtonStyle(HYPERLINK_STYLE);
		Color link = UIManager.getColor("Component.linkColor");
		setForeground(link != null ? link : Color.BLUE);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
}
