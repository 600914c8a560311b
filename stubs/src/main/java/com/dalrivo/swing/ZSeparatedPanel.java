/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A panel showing the separator component between each pair of its children.
 * The separator itself is only painted (as a cell renderer is), so one instance serves every gap.
 */
public class ZSeparatedPanel extends JPanel {
	private final JComponent separator;

	public ZSeparatedPanel(JComponent separator) {
		this(separator, new FlowLayout(FlowLayout.LEADING, 3, 0));
	}

	public ZSeparatedPanel(JComponent separator, LayoutManager layout) {
		super(layout);
		this.separator = separator;
	}

	@Override
	protected void addImpl(Component comp, Object constraints, int index) {
		if (!(comp instanceof Stamp) && index == -1 && getComponentCount() > 0)
			super.addImpl(new Stamp(), null, -1);
		super.addImpl(comp, constraints, index);
	}

	/** Paints the separator where it stands */
	private class Stamp extends JComponent {
		@Override
		public Dimension getPreferredSize() {
			return separator.getPreferredSize();
		}

		@Override
		protected void paintComponent(Graphics g) {
			SwingUtilities.paintComponent(g, separator, this, 0, 0, getWidth(), getHeight());
		}
	}
}
