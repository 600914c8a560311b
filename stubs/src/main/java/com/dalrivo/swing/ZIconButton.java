/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing;

import java.awt.Insets;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A flat button showing only an icon, its text going to the tooltip.
 */
public class ZIconButton extends JButton {

	public ZIconButton(Action action) {
		super(action);
		setFlat();
	}

	public ZIconButton(Action action, String tooltip) {
		this(action);
		setToolTipText(tooltip);
	}

	public ZIconButton(String tooltip, Icon icon) {
		super(icon);
		setToolTipText(tooltip);
		setFlat();
	}

	private void setFlat() {
		setHideActionText(true);
		setMargin(new Insets(0, 0, 0, 0));
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
	}
}
