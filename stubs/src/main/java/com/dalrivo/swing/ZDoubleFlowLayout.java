/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JViewport;

/**
 * A FlowLayout that flows both ways: rows wrap at the available width (the container's, or the
 * viewport's extent when the container is shown in a scroll pane) and its preferred size counts
 * all the rows, not a single one as FlowLayout does; in a scroll pane, the preferred size is one line.
 */
public class ZDoubleFlowLayout extends FlowLayout {

	public ZDoubleFlowLayout(int align) {
		super(align);
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		return layoutSize(target, false);
	}

	private Dimension layoutSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			// inside a viewport, the preferred size is one line: the viewport's width follows it, it can't tell where to wrap
			int available = (target.getParent() instanceof JViewport ? (preferred ? 0 : target.getParent().getWidth()) : target.getWidth());
			if (available <= 0) available = Integer.MAX_VALUE;
			Insets insets = target.getInsets();
			int maxWidth = available - insets.left - insets.right - getHgap() * 2;
			int width = 0, height = 0, rowWidth = 0, rowHeight = 0;
			for (Component c : target.getComponents()) {
				if (!c.isVisible()) continue;
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				if (rowWidth > 0 && rowWidth + d.width > maxWidth) { // the test FlowLayout makes
					width = Math.max(width, rowWidth);
					height += rowHeight + getVgap();
					rowWidth = 0;
					rowHeight = 0;
				}
				rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			width = Math.max(width, rowWidth);
			height += rowHeight;
			return new Dimension(width + insets.left + insets.right + getHgap() * 2,
					height + insets.top + insets.bottom + getVgap() * 2);
		}
	}
}
