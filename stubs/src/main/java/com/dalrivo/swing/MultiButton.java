/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A button showing a drop-down menu of its items when clicked.
 */
public class MultiButton extends JButton {
	private final JPopupMenu menu = new JPopupMenu();

	public MultiButton(Icon icon) {
		super(icon);
		addActionListener(e -> menu.show(this, 0, getHeight()));
	}

	public MultiButton(String text) {
		super(text);
		addActionListener(e -> menu.show(this, 0, getHeight()));
	}

	/** Adds an item to the drop-down menu */
	public JMenuItem add(JMenuItem item) {
		return menu.add(item);
	}

	/** Removes all the items of the drop-down menu */
	@Override
	public void removeAll() {
		menu.removeAll();
	}
}
